/*
 * Stores one queued notification's id, title, content, thread and task ints, time, type and extra
 * JSON as plain fields. Setters assign as given, and nothing is parsed or checked.
 */
package com.melsalin.zala.models;

/**
 * A push notification kept until it is read (notificationQueue table); type is the push's
 * category and extra its extra JSON.
 */
public class Notifications {
    private int id;
    private String title;
    private String content;
    private int tid;
    /**
     * time is a long, 0 until set.
     */
    private long time;
    /**
     * type is a String, so categories are matched as text.
     */
    private String type;
    /**
     * extra stays unparsed text here, so reading its keys needs a separate parse.
     */
    private String extra;
    private int taskId;

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getTid() {
        return tid;
    }

    public void setTid(int tid) {
        this.tid = tid;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public int getTaskId() {
        return taskId;
    }

    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }
}
