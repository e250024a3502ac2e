package com.melsalin.zala.models;

import com.melsalin.zala.helpers.CommonHelper;

/**
 * A row of the activity table: one entry of a thread's or task's activity feed (activity/index),
 * with its creator's name, picture and info copied in. type is 1 for an entry and 2 for the loading
 * row the activity page appends; threadName is only held for display.
 */
public class Activity {
    private int localId;
    private int id;
    private int tid;
    private int taskId;
    private int isComment;
    private String comment;
    private String info;
    private String position;
    private int creator;
    private String creatorName;
    private String creatorPicture;
    /**
     * Epoch seconds, the unit formatTime expects.
     */
    private long time;
    private int sync;
    private int archived;
    private String creatorInfo;
    private int fromMailCall;
    /**
     * Not a column of the activity table; it is only filled in for display.
     */
    private String threadName;
    /**
     * Rows read from the database are entries, so type starts at 1; only the loading row sets 2.
     */
    private int type = 1;

    public int getLocalId() {
        return localId;
    }

    public void setLocalId(int localId) {
        this.localId = localId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getTid() {
        return tid;
    }

    public void setTid(int tid) {
        this.tid = tid;
    }

    public int getTaskId() {
        return taskId;
    }

    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    public int getIsComment() {
        return isComment;
    }

    public void setIsComment(int isComment) {
        this.isComment = isComment;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public int getCreator() {
        return creator;
    }

    public void setCreator(int creator) {
        this.creator = creator;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public String getCreatorPicture() {
        return creatorPicture;
    }

    public void setCreatorPicture(String creatorPicture) {
        this.creatorPicture = creatorPicture;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getSync() {
        return sync;
    }

    public void setSync(int sync) {
        this.sync = sync;
    }

    public int getArchived() {
        return archived;
    }

    public void setArchived(int archived) {
        this.archived = archived;
    }

    public String getCreatorInfo() {
        return creatorInfo;
    }

    public void setCreatorInfo(String creatorInfo) {
        this.creatorInfo = creatorInfo;
    }

    public int getFromMailCall() {
        return fromMailCall;
    }

    public void setFromMailCall(int fromMailCall) {
        this.fromMailCall = fromMailCall;
    }

    public String getThreadName() {
        return threadName;
    }

    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * The entry's time (epoch seconds) as the feed shows it.
     */
    public String formatTime(long time) {
        // This formats the argument, not the time field.
        return CommonHelper.formatSmartTime(time);
    }
}
