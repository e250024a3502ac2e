/*
 * Holds one thread's display data for the forward list, plus a selected flag that starts false. A
 * new instance is therefore unpicked until setSelected(true) is called. formatTime turns the
 * stored time into text through CommonHelper.formatSmartTime. The other members store and return
 * values unchanged.
 */
package com.melsalin.zala.models;

import com.melsalin.zala.helpers.CommonHelper;

/**
 * A thread offered as a target when forwarding a message (read from the threads table); selected
 * marks the threads picked in the list.
 */
public class ForwardThreads {
    private int id;
    private String name;
    private String picture;
    private String message;
    private String numbers;
    private int total;
    private int completed;
    /**
     * time has no getter here; formatTime is how it is read back, and it reads 0 until setTime
     * runs.
     */
    private long time;
    private int archived;
    private String isGroup;
    private long lastDataUpdateTime;
    private long pinned;
    private int isOnline;
    private long lastActive;
    private int unreadNotifications;
    /**
     * Defaults to false and only setSelected changes it. Selection therefore lives on this
     * instance alone, and a new instance built from the table starts unpicked again.
     */
    private boolean selected;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setNumbers(String numbers) {
        this.numbers = numbers;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getCompleted() {
        return completed;
    }

    public void setCompleted(int completed) {
        this.completed = completed;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setArchived(int archived) {
        this.archived = archived;
    }

    public void setIsGroup(String isGroup) {
        this.isGroup = isGroup;
    }

    public void setLastDataUpdateTime(long lastDataUpdateTime) {
        this.lastDataUpdateTime = lastDataUpdateTime;
    }

    public long getPinned() {
        return pinned;
    }

    public void setPinned(long pinned) {
        this.pinned = pinned;
    }

    public void setIsOnline(int isOnline) {
        this.isOnline = isOnline;
    }

    public void setLastActive(long lastActive) {
        this.lastActive = lastActive;
    }

    public void setUnreadNotifications(int unreadNotifications) {
        this.unreadNotifications = unreadNotifications;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * The thread's last activity time as the list shows it.
     */
    public String formatTime() {
        // Formats at call time rather than caching, so a later setTime shows on the next call.
        return CommonHelper.formatSmartTime(time);
    }
}
