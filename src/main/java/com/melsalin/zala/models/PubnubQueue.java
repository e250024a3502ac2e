/*
 * Keeps one queued realtime message as an id, its data text, a long time and an int ignore value;
 * setters store values unchanged.
 */
package com.melsalin.zala.models;

/**
 * A realtime message waiting to be applied (pubnubQueue table).
 */
public class PubnubQueue {
    private int id;
    /**
     * data is stored as one String and is not parsed here.
     */
    private String data;
    private long time;
    private int ignore;

    public void setId(int id) {
        this.id = id;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getIgnore() {
        return ignore;
    }

    public void setIgnore(int ignore) {
        this.ignore = ignore;
    }
}
