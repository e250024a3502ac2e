/*
 * Describes one pending server request by its endpoint, method and params. It also holds the local
 * row to update, upload and pause values, the owning task and thread ids, the creation time and
 * chunk counts. Every field has a getter and a setter that pass values through unchanged, so
 * nothing here validates the method or endpoint or advances the chunk count.
 */
package com.melsalin.zala.models;

/**
 * A request waiting to be sent to the server (queue table). source and sourceId name the local row
 * that the reply updates.
 */
public class Queue {
    private int id;
    private String endpoint;
    private String method;
    /**
     * params is kept as one String; nothing here builds or parses it.
     */
    private String params;
    private String source;
    private int sourceId;
    /**
     * isFileUpload and isPaused are ints, not booleans, so any int set is stored.
     */
    private int isFileUpload;
    private int isPaused;
    private int taskId;
    private int threadId;
    /**
     * created is a long, 0 until set.
     */
    private long created;
    /**
     * totalChunks and chunkCount are independent ints; nothing here keeps chunkCount within
     * totalChunks.
     */
    private int totalChunks;
    private int chunkCount;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public int getSourceId() {
        return sourceId;
    }

    public void setSourceId(int sourceId) {
        this.sourceId = sourceId;
    }

    public int getIsFileUpload() {
        return isFileUpload;
    }

    public void setIsFileUpload(int isFileUpload) {
        this.isFileUpload = isFileUpload;
    }

    public int getIsPaused() {
        return isPaused;
    }

    public void setIsPaused(int isPaused) {
        this.isPaused = isPaused;
    }

    public int getTaskId() {
        return taskId;
    }

    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    public int getThreadId() {
        return threadId;
    }

    public void setThreadId(int threadId) {
        this.threadId = threadId;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public int getTotalChunks() {
        return totalChunks;
    }

    public void setTotalChunks(int totalChunks) {
        this.totalChunks = totalChunks;
    }

    public int getChunkCount() {
        return chunkCount;
    }

    public void setChunkCount(int chunkCount) {
        this.chunkCount = chunkCount;
    }
}
