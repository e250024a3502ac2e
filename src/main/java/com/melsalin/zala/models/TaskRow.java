/*
 * Holds one display row for a task as a mutable bean: each field has a getter and setter that
 * store or return it unchanged, with no validation. Most fields start at Java defaults, but
 * taskStatus starts at -1, priority at 2, listTasksVisible at true and assignedUsers at an empty
 * list. Related values such as lid and localListId, or position and taskPosition, are stored
 * separately and never synced.
 */
package com.melsalin.zala.models;

import java.util.ArrayList;
import java.util.List;

public class TaskRow {
    /**
     * An int, not a boolean, even though its getter is named isHeader(); it defaults to 0.
     */
    private int isHeader;
    private String name;
    private int tid;
    private int lid;
    private int taskId;
    private int localTaskId;
    private String description;
    /**
     * An int, while position below is a String; neither is converted into the other.
     */
    private int taskPosition;
    /**
     * Raw long like time, created and closedOn; each is 0 until set, and this class fixes no unit.
     */
    private long due;
    /**
     * Separate from the closed field below; setting one leaves the other unchanged.
     */
    private int isClosed;
    private int closedBy;
    private String closedByName;
    /**
     * Two plain strings kept apart from assignedUsers; none of the three is derived from the
     * others.
     */
    private String assigned;
    private String assignedTo;
    private long time;
    private long created;
    private long closedOn;
    private int attachments;
    private int creator;
    private int archived;
    private int taskArchived;
    /**
     * open, closed and archived sit beside taskArchived and isClosed as separate ints with no link
     * between them.
     */
    private int open;
    private int closed;
    private String position;
    /**
     * Both default to 0 and are only stored; nothing in this class reacts when they change.
     */
    private int reorderedLocalListId;
    private int reorderedTaskPosition;
    /**
     * Starts as an empty ArrayList, so the getter returns null only after setAssignedUsers is
     * given null.
     */
    private List<ThreadUsers> assignedUsers = new ArrayList<>();
    /**
     * Starts at -1 rather than 0, so a row whose status was never set reads -1.
     */
    private int taskStatus = -1;
    private int priority = 2;
    /**
     * Defaults to false, whereas listTasksVisible below defaults to true.
     */
    private boolean showCompleted;
    /**
     * Defaults to false; nothing here sets it from the other fields.
     */
    private boolean emptyTask = false;
    private boolean listTasksVisible = true;
    /**
     * Both totals start at 0 and are never computed here; they hold only what a setter stores.
     */
    private int totalTasksCount = 0;
    private int totalComments = 0;
    /**
     * Kept apart from lid above; either can be set without the other.
     */
    private int localListId;

    /**
     * Returns the raw int, so callers must compare it to a value rather than use it as a
     * condition.
     */
    public int isHeader() {
        return isHeader;
    }

    public void setHeader(int header) {
        isHeader = header;
    }

    public int getLocalListId() {
        return localListId;
    }

    public void setLocalListId(int localListId) {
        this.localListId = localListId;
    }

    public int getLocalTaskId() {
        return localTaskId;
    }

    public void setLocalTaskId(int localTaskId) {
        this.localTaskId = localTaskId;
    }

    public int getTaskId() {
        return taskId;
    }

    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    public int getTid() {
        return tid;
    }

    public void setTid(int tid) {
        this.tid = tid;
    }

    public int getLid() {
        return lid;
    }

    public void setLid(int lid) {
        this.lid = lid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getTaskPosition() {
        return taskPosition;
    }

    public void setTaskPosition(int taskPosition) {
        this.taskPosition = taskPosition;
    }

    public long getDue() {
        return due;
    }

    public void setDue(long due) {
        this.due = due;
    }

    public int getIsClosed() {
        return isClosed;
    }

    public void setIsClosed(int isClosed) {
        this.isClosed = isClosed;
    }

    public int getClosedBy() {
        return closedBy;
    }

    public void setClosedBy(int closedBy) {
        this.closedBy = closedBy;
    }

    public int getAttachments() {
        return attachments;
    }

    public void setAttachments(int attachments) {
        this.attachments = attachments;
    }

    public int getCreator() {
        return creator;
    }

    public void setCreator(int creator) {
        this.creator = creator;
    }

    public String getClosedByName() {
        return closedByName;
    }

    public void setClosedByName(String closedByName) {
        this.closedByName = closedByName;
    }

    public String getAssigned() {
        return assigned;
    }

    public void setAssigned(String assigned) {
        this.assigned = assigned;
    }

    public String getAssignedTo() {
        return assignedTo;
    }

    public void setAssignedTo(String assignedTo) {
        this.assignedTo = assignedTo;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public long getClosedOn() {
        return closedOn;
    }

    public void setClosedOn(long closedOn) {
        this.closedOn = closedOn;
    }

    public int getTaskArchived() {
        return taskArchived;
    }

    public void setTaskArchived(int taskArchived) {
        this.taskArchived = taskArchived;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public int getReorderedLocalListId() {
        return reorderedLocalListId;
    }

    public void setReorderedLocalListId(int reorderedLocalListId) {
        this.reorderedLocalListId = reorderedLocalListId;
    }

    public int getReorderedTaskPosition() {
        return reorderedTaskPosition;
    }

    public void setReorderedTaskPosition(int reorderedTaskPosition) {
        this.reorderedTaskPosition = reorderedTaskPosition;
    }

    public int getOpen() {
        return open;
    }

    public void setOpen(int open) {
        this.open = open;
    }

    public int getClosed() {
        return closed;
    }

    public void setClosed(int closed) {
        this.closed = closed;
    }

    public int getArchived() {
        return archived;
    }

    public void setArchived(int archived) {
        this.archived = archived;
    }

    public List<ThreadUsers> getAssignedUsers() {
        return assignedUsers;
    }

    /**
     * Keeps the caller's list reference without copying, so later changes to that list show
     * through this row.
     */
    public void setAssignedUsers(List<ThreadUsers> assignedUsers) {
        this.assignedUsers = assignedUsers;
    }

    public int getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(int taskStatus) {
        this.taskStatus = taskStatus;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public boolean isShowCompleted() {
        return showCompleted;
    }

    public void setShowCompleted(boolean showCompleted) {
        this.showCompleted = showCompleted;
    }

    public boolean isEmptyTask() {
        return emptyTask;
    }

    public void setEmptyTask(boolean emptyTask) {
        this.emptyTask = emptyTask;
    }

    public boolean isListTasksVisible() {
        return listTasksVisible;
    }

    public void setListTasksVisible(boolean listTasksVisible) {
        this.listTasksVisible = listTasksVisible;
    }

    public int getTotalTasksCount() {
        return totalTasksCount;
    }

    public void setTotalTasksCount(int totalTasksCount) {
        this.totalTasksCount = totalTasksCount;
    }

    public int getTotalComments() {
        return totalComments;
    }

    public void setTotalComments(int totalComments) {
        this.totalComments = totalComments;
    }
}
