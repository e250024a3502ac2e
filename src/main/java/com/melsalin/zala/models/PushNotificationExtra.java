package com.melsalin.zala.models;

/**
 * The extra JSON of a push, filled by Gson: the field names are the push's keys (tCreate 1 asks to
 * create a conversation, isRead 1 on a silent push clears that thread's notifications).
 */
public class PushNotificationExtra {
    /**
     * Gson sets these fields by reflection, so there are no setters, and renaming a field stops it
     * matching its key. A key missing from the JSON leaves 0 or null.
     */
    private int tid;
    private int uid;
    private int isRead;
    private int taskId;
    private String category;
    private int tCreate;

    public int getTid() {
        return tid;
    }

    public int getUid() {
        return uid;
    }

    public int getIsRead() {
        return isRead;
    }

    public int getTaskId() {
        return taskId;
    }

    public String getCategory() {
        return category;
    }

    public int gettCreate() {
        return tCreate;
    }
}
