/*
 * Holds one program's name, url, icon path, title, subtitle and timestamp list, plus parent, left
 * and right links that let nodes form a tree. Only getters and setters are present and none keeps
 * links consistent, so setLeft or setRight does not set the child's parent.
 */
package com.renvolor.data;

import java.util.List;

public class ProgramNode {
    /**
     * Fields are package-private, so other classes in com.renvolor.data can read or write them
     * without the accessors.
     */
    Integer index = Integer.valueOf(0);

    String name;
    String url;
    String iconPath;
    String title;
    List<Long> timestamps;

    /**
     * Leaves title, subtitle, timestamps and all links null; index starts at 0.
     */
    public ProgramNode(String name, String url, String iconPath) {
        this.name = name;
        this.url = url;
        this.iconPath = iconPath;
    }

    ProgramNode parent;
    ProgramNode left;
    ProgramNode right;
    String subtitle;

    public ProgramNode() {
    }

    public Integer getIndex() {
        return this.index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }


    public String getIconPath() {
        return this.iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }


    public List<Long> getTimestamps() {
        // Returns the stored list itself, so changes made through it affect this node.
        return this.timestamps;
    }

    public void setTimestamps(List<Long> timestamps) {
        this.timestamps = timestamps;
    }

    public ProgramNode getParent() {
        return this.parent;
    }

    public void setParent(ProgramNode parent) {
        this.parent = parent;
    }


    public ProgramNode getLeft() {

        return this.left;
    }


    public void setLeft(ProgramNode left) {
        this.left = left;
    }


    public ProgramNode getRight() {

        return this.right;
    }


    public void setRight(ProgramNode right) {
        this.right = right;
    }


    public String getSubtitle() {
        return this.subtitle;
    }


    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

}
