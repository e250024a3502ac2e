package com.melsalin.zala.models;

/**
 * One entry of the file browser list: its name, details, date and the name of its icon drawable.
 */
public class Item {
    private String name;
    private String data;
    /**
     * date is a String, so any ordering or format of dates is left to whoever fills it.
     */
    private String date;
    private String image;

    public String getName() {
        return name;
    }

    public String getData() {
        return data;
    }

    public String getDate() {
        return date;
    }

    public String getImage() {
        return image;
    }
}
