package com.renvolor.data;

/**
 * Remote key description. enabled defaults to true with the no-arg constructor; the full
 * constructor sets it explicitly.
 */
public class RemoteKeyEntry {

    private String brand;

    private String model;

    private String codeSet;

    private String remark;

    /**
     * The string fields stay null until set.
     */
    private boolean enabled = true;

    public RemoteKeyEntry() {
    }

    public RemoteKeyEntry(String brand, String model, String codeSet, String remark, boolean enabled) {
        this.brand = brand;
        this.model = model;
        this.codeSet = codeSet;
        this.remark = remark;
        this.enabled = enabled;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getRemark() {
        return remark;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getCodeSet() {
        return this.codeSet;
    }

    public void setCodeSet(String codeSet) {
        this.codeSet = codeSet;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
