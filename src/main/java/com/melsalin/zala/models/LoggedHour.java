/*
 * Stores one logged entry's ids, amount, comment, creator details, timestamps and archived and
 * sync values in plain fields. Each field has a getter and a setter that pass values through
 * unchanged. The creator's name, picture, number and info are held next to the creator id rather
 * than looked up, so they stay as set even if the creator id changes.
 */
package com.melsalin.zala.models;

/**
 * Time logged on a task (loggedHours table, tasks/log and the task's logs): log is the logged
 * amount, with its comment and creator.
 */
public class LoggedHour {
    /**
     * localId, id, tid and taskId are four separate ints. None is derived from another, and all
     * read 0 until set.
     */
    private int localId;
    private int id;
    private int tid;
    private int taskId;
    /**
     * log is an int, so a fractional amount cannot be held. No range is enforced, so 0 or a
     * negative value is stored as given.
     */
    private int log;
    private String comment;
    private int creator;
    private String creatorName;
    private String creatorPicture;
    private String creatorNumber;
    /**
     * created and updated are longs set independently; nothing here orders one against the other.
     */
    private long created;
    private long updated;
    /**
     * archived and sync are plain ints with no range check, so any int set is returned.
     */
    private int archived;
    private int sync;
    private String creatorInfo;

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

    public int getLog() {
        return log;
    }

    public void setLog(int log) {
        this.log = log;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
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

    public String getCreatorNumber() {
        return creatorNumber;
    }

    public void setCreatorNumber(String creatorNumber) {
        this.creatorNumber = creatorNumber;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public long getUpdated() {
        return updated;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    public int getArchived() {
        return archived;
    }

    public void setArchived(int archived) {
        this.archived = archived;
    }

    public int getSync() {
        return sync;
    }

    public void setSync(int sync) {
        this.sync = sync;
    }

    public String getCreatorInfo() {
        return creatorInfo;
    }

    public void setCreatorInfo(String creatorInfo) {
        this.creatorInfo = creatorInfo;
    }
}
