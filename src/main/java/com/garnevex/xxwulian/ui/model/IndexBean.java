package com.garnevex.xxwulian.ui.model;

/**
 * One tile of the home grid: icon resource and label.
 */
public class IndexBean {
    private int image;
    private String name;

    public IndexBean(int image, String name) {
        this.image = image;
        this.name = name;
    }

    public int getImage() {
        return image;
    }

    public String getName() {
        return name;
    }
}
