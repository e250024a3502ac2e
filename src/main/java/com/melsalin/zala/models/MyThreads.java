/*
 * Holds one thread's name, members, picture, last message, counts, times, flags, color, email and
 * filters in plain fields with setters, most also with a getter. It formats its time for the list
 * through CommonHelper.formatSmartTime. Setters store values as given and nothing is derived from
 * another field, so code that builds a thread must set each value it later reads. Until set, ints
 * and longs read 0 and Strings read null, except color and chatEmail.
 */
package com.melsalin.zala.models;

import com.melsalin.zala.helpers.CommonHelper;

/**
 * A thread (conversation) as the threads table holds it and threads/get returns it. isGroup is
 * "1" for a group, else the peer's number; isOnline and isTyping are only held for display.
 */
public class MyThreads {
    private int id;
    private String name;
    /**
     * numbers is one String; nothing here splits it or checks its format.
     */
    private String numbers;
    private String picture;
    private String message;
    /**
     * total and completed are separate ints; nothing here keeps completed within total.
     */
    private int total;
    /**
     * time, pinned, lastDataUpdateTime and lastActive are longs, so values past the int range
     * (2,147,483,647) fit.
     */
    private long time;
    private long pinned;
    private long lastDataUpdateTime;
    /**
     * unread and unreadNotifications are independent counts; setting one leaves the other
     * unchanged.
     */
    private int unread;
    private int completed;
    private int archived;
    /**
     * Kept as a String, so a group test compares text, e.g. "1".equals(getIsGroup()), rather than
     * a number.
     */
    private String isGroup;
    /**
     * sync, status, isOnline and isMuted are plain ints with no range check, so any int set is
     * returned.
     */
    private int sync;
    private int status;
    private int isOnline;
    private long lastActive;
    private int isMuted;
    /**
     * color and chatEmail start as "", as addThreads binds them with no null check and a thread
     * made from a threads/create reply sets neither.
     */
    private String color = "";
    private int lastMessageCreatorId;
    private String chatEmail = "";
    private int sortCheckLists;
    /**
     * filters is held as one String and is not parsed here.
     */
    private String filters;
    private int unreadNotifications;
    /**
     * isTyping is an int like isOnline, read and written only through its getter and setter.
     */
    private int isTyping;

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

    public String getNumbers() {
        return numbers;
    }

    public void setNumbers(String numbers) {
        this.numbers = numbers;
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

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getPinned() {
        return pinned;
    }

    public void setPinned(long pinned) {
        this.pinned = pinned;
    }

    public long getLastDataUpdateTime() {
        return lastDataUpdateTime;
    }

    public void setLastDataUpdateTime(long lastDataUpdateTime) {
        this.lastDataUpdateTime = lastDataUpdateTime;
    }

    public int getUnread() {
        return unread;
    }

    public void setUnread(int unread) {
        this.unread = unread;
    }

    public int getCompleted() {
        return completed;
    }

    public void setCompleted(int completed) {
        this.completed = completed;
    }

    public int getArchived() {
        return archived;
    }

    public void setArchived(int archived) {
        this.archived = archived;
    }

    public String getIsGroup() {
        return isGroup;
    }

    public void setIsGroup(String isGroup) {
        this.isGroup = isGroup;
    }

    public int getSync() {
        return sync;
    }

    public void setSync(int sync) {
        this.sync = sync;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getIsOnline() {
        return isOnline;
    }

    public void setIsOnline(int isOnline) {
        this.isOnline = isOnline;
    }

    public void setLastActive(long lastActive) {
        this.lastActive = lastActive;
    }

    public int getIsMuted() {
        return isMuted;
    }

    public void setIsMuted(int isMuted) {
        this.isMuted = isMuted;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getLastMessageCreatorId() {
        return lastMessageCreatorId;
    }

    public void setLastMessageCreatorId(int lastMessageCreatorId) {
        this.lastMessageCreatorId = lastMessageCreatorId;
    }

    public String getChatEmail() {
        return chatEmail;
    }

    /**
     * Assigns as given, so setChatEmail(null), like setColor(null), replaces the "" default with
     * null.
     */
    public void setChatEmail(String chatEmail) {
        this.chatEmail = chatEmail;
    }

    public void setSortCheckLists(int sortCheckLists) {
        this.sortCheckLists = sortCheckLists;
    }

    public String getFilters() {
        return filters;
    }

    public void setFilters(String filters) {
        this.filters = filters;
    }

    public int getUnreadNotifications() {
        return unreadNotifications;
    }

    public void setUnreadNotifications(int unreadNotifications) {
        this.unreadNotifications = unreadNotifications;
    }

    public int getIsTyping() {
        return isTyping;
    }

    public void setIsTyping(int isTyping) {
        this.isTyping = isTyping;
    }

    /**
     * The thread's last activity time as the thread list shows it.
     */
    public String formatTime() {
        // Formats on each call from the current time field; while time is still 0, it passes 0.
        return CommonHelper.formatSmartTime(time);
    }
}
