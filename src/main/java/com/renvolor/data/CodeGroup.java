/*
 * Describes one remote code set: a name, a comma-separated codes string, an alias, a description
 * and an optional extra, plus a code count.
 */
package com.renvolor.data;

/**
 * 遥控码集描述信息
 */
public class CodeGroup {
    /**
     * 遥控码数量
     */

    private int count = 0;

    /**
     * 遥控码集
     */
    private String name;

    /**
     * 遥控码列表
     */
    private String codes;


    /**
     * 控码别名
     */
    private String alias;

    /**
     * 控码描述信息
     */
    private String description;

    private String extra;


    /**
     * Takes count as given and leaves name null; count is not checked against codes.
     */
    public CodeGroup(int count, String codes, String alias, String description) {
        this.count = count;
        this.codes = codes;
        this.alias = alias;
        this.description = description;
    }

    public CodeGroup(String name, String codes, String alias, String description) {
        this.name = name;
        this.codes = codes;
        this.alias = alias;
        this.description = description;
        // Count comes from splitting on commas: "a,b,c" gives 3, "a,b," gives 2 since trailing
        // empties are dropped, and "" gives 1; null codes throw. setCodes does not recompute it.
        this.count = codes.split(",").length;
    }

    public String getName() {
        return name;
    }

    public void setName(String last_conv_name) {
        this.name = last_conv_name;
    }

    public String getCodes() {
        return codes;
    }

    public void setCodes(String codes) {
        this.codes = codes;
    }

    public String getAlias() {
        return this.alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getCount() {
        return count;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getExtra() {
        return extra;
    }
}
