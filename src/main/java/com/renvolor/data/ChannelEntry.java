/*
 * Plain holder for one channel: an id, a title and a favourite flag set through the three-argument
 * constructor or setters, plus label and detail text.
 */
package com.renvolor.data;

/**
 * 频道基本信息
 */
public class ChannelEntry {
    private Integer id;

    /**
     * 频道标题
     */
    private String title;
    /**
     * 个人喜好
     */
    private Boolean favorite;

    /**
     * label and detail start as empty strings, while id, title and favorite stay null until set.
     */
    private String label = "";

    private String detail = "";

    public ChannelEntry() {
    }

    public ChannelEntry(Integer id, String title, Boolean favorite) {
        this.id = id;
        this.title = title;
        this.favorite = favorite;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public Boolean getFavorite() {
        return favorite;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setFavorite(Boolean favorite) {
        this.favorite = favorite;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }


    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }
}
