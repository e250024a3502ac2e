/*
 * Plain fields with getters and setters and no logic; which fields are filled depends on whether
 * the object came from the database, the server or the device's file picker. DownloadFile reads
 * id, localId, name, isComment, launchShare and the email flag to choose the table, the column and
 * the callback after a download.
 */
package com.melsalin.zala.models;

/**
 * A file on a task, a comment or a chat message: a row of the attachments table, an attachment
 * from the server (A in the API: id, fullPath, name, extension, size, isPhoto...) or a file picked
 * on the device before it is uploaded (actualPath, mimeType, totalSize, image size).
 */
public class Attachments {
    /**
     * DownloadFile finds task attachment, comment and email rows by this value, with the column
     * name varying in case between localid and localId.
     */
    private int localId;
    /**
     * For chat downloads DownloadFile matches chats.localId against this value, not against
     * localId.
     */
    private int id;
    private int tid;
    private int taskId;
    private String path;
    private String name;
    private String localPath;
    private String actualPath;
    private String caption;
    private int creator;
    private String extension;
    /**
     * An int count, while totalSize is kept as a String.
     */
    private int size;
    private String totalSize;
    private String uploadedBy;
    /**
     * Int flag like isComment and launchShare; only email is a boolean.
     */
    private int isPhoto;
    private long time;
    private int sync;
    private int archived;
    private String attachmentData;
    private int isUploading;
    private String mimeType;
    /**
     * Has a setter but no getter, so it cannot be read back through this class.
     */
    private String thumbPath;
    private int imageWidth;
    private int imageHeight;
    /**
     * 1 makes DownloadFile store the path in taskComments.localPath instead of
     * attachments.localPath, unless the email flag is also set.
     */
    private int isComment;
    /**
     * 1 makes TaskDetails share the file after saving via removeProgressDialogAndShare; the email
     * flag is checked first and wins.
     */
    private int launchShare;
    private boolean email;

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

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getActualPath() {
        return actualPath;
    }

    public void setActualPath(String actualPath) {
        this.actualPath = actualPath;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public int getCreator() {
        return creator;
    }

    public void setCreator(int creator) {
        this.creator = creator;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(String totalSize) {
        this.totalSize = totalSize;
    }

    public String getUploadedBy() {
        return uploadedBy;
    }

    public void setUploadedBy(String uploadedBy) {
        this.uploadedBy = uploadedBy;
    }

    public int getIsPhoto() {
        return isPhoto;
    }

    public void setIsPhoto(int isPhoto) {
        this.isPhoto = isPhoto;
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

    public String getAttachmentData() {
        return attachmentData;
    }

    public void setAttachmentData(String attachmentData) {
        this.attachmentData = attachmentData;
    }

    public int getIsUploading() {
        return isUploading;
    }

    public void setIsUploading(int isUploading) {
        this.isUploading = isUploading;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    public int getIsComment() {
        return isComment;
    }

    public void setIsComment(int isComment) {
        this.isComment = isComment;
    }

    public int getLaunchShare() {
        return launchShare;
    }

    public void setLaunchShare(int launchShare) {
        this.launchShare = launchShare;
    }

    public boolean isEmail() {
        return email;
    }

    public void setEmail(boolean email) {
        this.email = email;
    }
}
