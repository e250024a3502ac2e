package com.melsalin.zala.adaptors;

import android.graphics.drawable.Drawable;

/**
 * One option of the attachment grid: its icon, its label and the option id that the grid's click
 * handler switches on.
 */
public class ImageItem {

    /**
     * Set once in the constructor and never changed, so a grid item stays as built.
     */
    private Drawable image;
    private String title;
    private int type;

    public ImageItem(Drawable image, String title, int type) {
        this.image = image;
        this.title = title;
        this.type = type;
    }

    public Drawable getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }
}
