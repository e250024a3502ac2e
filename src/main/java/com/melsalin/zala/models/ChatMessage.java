/*
 * Holds one chat message as a mutable bean: every field is private and has a matching getter and
 * setter, with no validation or other logic. The message, creatorName, creatorNumber and
 * formattedMessage strings start null, while the attachment, email, task-name, alternate-message
 * and reply strings start empty, so only the first group needs a null check unless a setter is
 * handed null. Flags and ids are ints that default to zero, apart from the boolean download flag.
 */
package com.melsalin.zala.models;

public class ChatMessage {

    private int localId;     //Local
    private int id;          //Zala ID
    /**
     * Defaults to 0 like both ids above; nothing here links it to either of them.
     */
    private int tid;
    private String message;
    private int attachmentId;
    private int creatorId;
    /**
     * Raw long with no unit fixed by this class; createdTimeLive below is a separate field, and
     * neither setter keeps the two in step.
     */
    private long createdTime;
    /**
     * Int flag rather than boolean; nothing here limits it to 0 or 1, and archivedOn is not set
     * when it changes.
     */
    private int archived;
    /**
     * Int defaulting to 0; the class gives it no fixed set of values.
     */
    private int sync;
    private long archivedOn;
    private String creatorName;
    private String creatorNumber;
    /**
     * Empty by default, so it never reads as null unless setThumb is passed null; the same holds
     * for url and localFileurl.
     */
    private String thumb="";
    private String url="";
    private String localFileurl="";
    /**
     * Int rather than boolean, so callers compare it to a value; it is 0 until set.
     */
    private int isImage = 0;
    private String attachmentData = "";
    /**
     * Independent of message: setting either one leaves the other unchanged.
     */
    private String formattedMessage;
    private boolean isDownloading = false;
    /**
     * Unbounded int; nothing here clamps it to a percentage or ties it to isDownloading.
     */
    private int progress = 0;
    /**
     * Accepts any int; this class attaches no meaning to its values.
     */
    private int type = 0;
    /**
     * Kept beside localTaskId and taskName; all three are set separately, and none is derived from
     * another.
     */
    private int taskId = 0;
    private int localTaskId = 0;
    private String taskName = "";
    private String altMessage = "";
    private int emailFId = 0;
    private String emailFrom = "";
    private String emailUrl = "";
    private String localEmailUrl = "";
    /**
     * Int flag defaulting to 0; setting it does not shorten message.
     */
    private int truncated = 0;
    private long createdTimeLive;
    /**
     * Stored as a string, not an int id, and empty by default.
     */
    private String replyTo = "";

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

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(int attachmentId) {
        this.attachmentId = attachmentId;
    }

    public int getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(int creatorId) {
        this.creatorId = creatorId;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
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

    public long getArchivedOn() {
        return archivedOn;
    }

    public void setArchivedOn(long archivedOn) {
        this.archivedOn = archivedOn;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public String getCreatorNumber() {
        return creatorNumber;
    }

    public void setCreatorNumber(String creatorNumber) {
        this.creatorNumber = creatorNumber;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLocalFileurl() {
        return localFileurl;
    }

    public void setLocalFileurl(String localFileurl) {
        this.localFileurl = localFileurl;
    }

    public int getIsImage() {
        return isImage;
    }

    public void setIsImage(int isImage) {
        this.isImage = isImage;
    }

    public String getAttachmentData() {
        return attachmentData;
    }

    public void setAttachmentData(String attachmentData) {
        this.attachmentData = attachmentData;
    }

    public String getFormattedMessage() {
        return formattedMessage;
    }

    public void setFormattedMessage(String formattedMessage) {
        this.formattedMessage = formattedMessage;
    }

    /**
     * The boolean uses the is/set bean pattern, so its derived property name is downloading rather
     * than isDownloading.
     */
    public boolean isDownloading() {
        return isDownloading;
    }

    public void setDownloading(boolean downloading) {
        isDownloading = downloading;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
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

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public String getAltMessage() {
        return altMessage;
    }

    public void setAltMessage(String altMessage) {
        this.altMessage = altMessage;
    }

    public int getEmailFId() {
        return emailFId;
    }

    public void setEmailFId(int emailFId) {
        this.emailFId = emailFId;
    }

    public String getEmailFrom() {
        return emailFrom;
    }

    public void setEmailFrom(String emailFrom) {
        this.emailFrom = emailFrom;
    }

    public String getEmailUrl() {
        return emailUrl;
    }

    public void setEmailUrl(String emailUrl) {
        this.emailUrl = emailUrl;
    }

    public String getLocalEmailUrl() {
        return localEmailUrl;
    }

    public void setLocalEmailUrl(String localEmailUrl) {
        this.localEmailUrl = localEmailUrl;
    }

    public int getTruncated() {
        return truncated;
    }

    public void setTruncated(int truncated) {
        this.truncated = truncated;
    }

    public long getCreatedTimeLive() {
        return createdTimeLive;
    }

    public void setCreatedTimeLive(long createdTimeLive) {
        this.createdTimeLive = createdTimeLive;
    }

    public String getReplyTo() {
        return replyTo;
    }

    public void setReplyTo(String replyTo) {
        this.replyTo = replyTo;
    }
}
