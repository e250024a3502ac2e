/*
 * Holds one member row of a thread as a mutable bean, with getters and setters and no checks or
 * derived values. Names come in several forms side by side (fullName, firstName, lastName,
 * initials, nameMid), and the phone comes as countryCode, number and phoneNumber; the class builds
 * none of them from the others. Flags such as archived, isOnZala, isOnline and admin are plain
 * ints. Unset int and long fields read 0 and unset Strings read null, and color is the only field
 * given a starting value.
 */
package com.melsalin.zala.models;

/**
 * A member of a thread: a row of the threadUsers table joined with usersPerThread (admin), filled
 * from the users of threads/get and threads/info. isHeader marks the extra rows of the members list.
 */
public class ThreadUsers {
    /**
     * id and uid are separate ints; nothing in the class ties one to the other.
     */
    private int id;
    private int threadId;
    private int uid;
    private String fullName;
    private String firstName;
    private String lastName;
    private String initials;
    private String nameMid;
    private String picture;
    private String countryCode;
    private String number;
    /**
     * Stored apart from countryCode and number; setting those does not update it.
     */
    private String phoneNumber;
    private int archived;
    /**
     * isOnZala and isOnline are separate ints, and neither is inferred from the other.
     */
    private int isOnZala;
    private int isOnline;
    /**
     * A long that reads 0 until setLastActive is called.
     */
    private long lastActive;
    /**
     * A user's color is optional in the API, and addUsers binds it with no null check, so it
     * starts as "".
     */
    private String color = "";
    private int admin;
    /**
     * 0 for a member row; 1, 2 and 3 are the extra rows of the members list.
     */
    private int isHeader;
    private int isInContacts;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getThreadId() {
        return threadId;
    }

    public void setThreadId(int threadId) {
        this.threadId = threadId;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getInitials() {
        return initials;
    }

    public void setInitials(String initials) {
        this.initials = initials;
    }

    public String getNameMid() {
        return nameMid;
    }

    public void setNameMid(String nameMid) {
        this.nameMid = nameMid;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public int getArchived() {
        return archived;
    }

    public void setArchived(int archived) {
        this.archived = archived;
    }

    public int getIsOnZala() {
        return isOnZala;
    }

    public void setIsOnZala(int isOnZala) {
        this.isOnZala = isOnZala;
    }

    public int getIsOnline() {
        return isOnline;
    }

    public void setIsOnline(int isOnline) {
        this.isOnline = isOnline;
    }

    public long getLastActive() {
        return lastActive;
    }

    public void setLastActive(long lastActive) {
        this.lastActive = lastActive;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        // Accepts null, which would bring back the null that the "" default keeps away from
        // callers.
        this.color = color;
    }

    public int getAdmin() {
        return admin;
    }

    public void setAdmin(int admin) {
        this.admin = admin;
    }

    public int getIsHeader() {
        return isHeader;
    }

    public void setIsHeader(int isHeader) {
        // No range check: any int is stored, not only 0 to 3.
        this.isHeader = isHeader;
    }

    public int getIsInContacts() {
        return isInContacts;
    }
}
