package com.renvolor.data;

import com.renvolor.app.ServiceLocator;

/**
 * Channel row; register saves it through the repository held by ServiceLocator.
 */
public class ChannelRecord {
    private DataRepository store;

    /**
     * -1 marks a record without an assigned id; neither constructor sets it.
     */
    private Long id = ((long) -1);

    private int channelNo = 0;

    private String name = null;
    private String pinyin = null;

    private String shortName = null;
    private String url = null;
    private String logo = null;

    private int sortOrder = 0;

    private int groupId = 0;

    private String description = null;

    public ChannelRecord() {
    }

    /**
     * Argument order differs from field order: description comes before group_id and sort_order.
     */
    public ChannelRecord(int channelNo, String name, String pinyin, String shortName, String url, String logo, String description, int group_id, int sort_order) {
        this.channelNo = channelNo;
        this.name = name;
        this.pinyin = pinyin;
        this.shortName = shortName;
        this.url = url;
        this.logo = logo;
        this.description = description;
        this.groupId = group_id;
        this.sortOrder = sort_order;

    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getId() {
        return this.id;
    }

    public void setChannelNo(int channelNo) {
        this.channelNo = channelNo;
    }

    public int getChannelNo() {
        return this.channelNo;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }


    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public String getPinyin() {
        return this.pinyin;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getShortName() {
        return this.shortName;
    }


    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return this.url;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getLogo() {
        return this.logo;
    }

    public void setSortOrder(int sort_order) {
        this.sortOrder = sort_order;
    }

    public int getSortOrder() {
        return this.sortOrder;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public int getGroupId() {
        return this.groupId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return this.description;
    }

    /**
     * Fetches the store on every call, so a store replaced through setStore is used from then on.
     */
    public void register() {
        this.store = ServiceLocator.getInstance().getStore();
        this.store.saveClock(this);
    }

}
