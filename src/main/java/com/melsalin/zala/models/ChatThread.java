package com.melsalin.zala.models;

/**
 * Paging marks of one thread's chat (chatThreads table): the first and last loaded chat ids,
 * the previous mark and whether older chats need no more calls.
 */
public class ChatThread {
    private int id;
    /**
     * All marks are plain ints that start at 0, and setting one never moves another; nothing here
     * checks that first, last and previous are in order.
     */
    private int first;
    private int last;
    private int previous;
    private int stopBeforeCall;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getFirst() {
        return first;
    }

    public void setFirst(int first) {
        this.first = first;
    }

    public int getLast() {
        return last;
    }

    public void setLast(int last) {
        this.last = last;
    }

    public int getPrevious() {
        return previous;
    }

    public void setPrevious(int previous) {
        this.previous = previous;
    }

    public int getStopBeforeCall() {
        return stopBeforeCall;
    }

    public void setStopBeforeCall(int stopBeforeCall) {
        this.stopBeforeCall = stopBeforeCall;
    }
}
