/*
 * Carries one file's ids, caption, params, paths, thumbnails, name, type, extension, size and
 * pixel dimensions as plain fields. Each field has a getter and a setter that store and return
 * values unchanged. Nothing is computed from another field, so code filling an item must set every
 * value it later reads.
 */
package com.melsalin.zala.models;

/**
 * A file of a thread's files page (files table, filled from files/get).
 */
public class FileItem {
    /**
     * localId, id, tid and fileConnectId are four independent ints, each 0 until set.
     */
    private int localId;
    private int id;
    private int tid;
    private int fileConnectId;
    private String caption;
    /**
     * params is kept as a single String; nothing here parses it.
     */
    private String params;
    /**
     * path, fullPath and localPath are not linked: setting path leaves fullPath and localPath as
     * they were.
     */
    private String path;
    private String fullPath;
    /**
     * The underscore carries into the accessors, getThumb_m and getThumb_l.
     */
    private String thumb_m;
    private String thumb_l;
    private String name;
    private int type;
    private String extension;
    /**
     * size is a long, so values past Integer.MAX_VALUE (2,147,483,647) fit; width and height are
     * ints and stay 0 until set.
     */
    private long size;
    private int width;
    private int height;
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

    public int getFileConnectId() {
        return fileConnectId;
    }

    public void setFileConnectId(int fileConnectId) {
        this.fileConnectId = fileConnectId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getFullPath() {
        return fullPath;
    }

    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }

    public String getThumb_m() {
        return thumb_m;
    }

    public void setThumb_m(String thumb_m) {
        this.thumb_m = thumb_m;
    }

    public String getThumb_l() {
        return thumb_l;
    }

    public void setThumb_l(String thumb_l) {
        this.thumb_l = thumb_l;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }
}
