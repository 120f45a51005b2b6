package com.garnevex.xxwulian.ui.frag;

/**
 * One banner image for ImageAdapter; redirectUrl is "" when the image opens nothing.
 */
public class ImageData {
    private String imageUrl;
    private String redirectUrl;

    public ImageData(String imageUrl, String redirectUrl) {
        this.imageUrl = imageUrl;
        this.redirectUrl = redirectUrl == null ? "" : redirectUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }
}
