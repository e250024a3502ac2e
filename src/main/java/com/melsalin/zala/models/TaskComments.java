/*
 * Carries one task comment or event as a mutable bean: each field has a getter and a setter, and
 * no value is checked, converted or derived. It holds two id pairs, localId with id and
 * localTaskId with taskId, beside the thread id tid, so one object can carry both kinds of key.
 * Unset int and long fields read 0 and unset Strings read null, so a 0 id cannot be told apart
 * from one that was never set.
 */
package com.melsalin.zala.models;

/**
 * A comment or event on a task (taskComments table, tasks/comments and tasks/comment); isComment
 * tells comments from logged events, info holds the event's details.
 */
public class TaskComments {
    private int localId;
    private int id;
    private int tid;
    private int taskId;
    private int localTaskId;
    /**
     * An int, not a boolean: the class accepts any value and compares it with nothing.
     */
    private int isComment;
    private String comment;
    private String info;
    /**
     * Position is text here, not a number, and is returned exactly as set.
     */
    private String position;
    /**
     * creator is an int id, and the name, picture and info Strings are held beside it; nothing
     * here keeps them in step.
     */
    private int creator;
    private String creatorName;
    private String creatorPicture;
    private long time;
    /**
     * sync and archived are plain ints that the class never changes on its own.
     */
    private int sync;
    private int archived;
    private String creatorInfo;
    /**
     * Stays null until setLocalPath is called; nothing here checks that the path exists.
     */
    private String localPath;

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

    public int getLocalTaskId() {
        return localTaskId;
    }

    public void setLocalTaskId(int localTaskId) {
        this.localTaskId = localTaskId;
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

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }
}
