/*
 * Holds one blocked user's ids, name parts, picture, phone fields, an int isOnZala value and a
 * color in plain fields. Setters assign as given and getters return the stored value, with no
 * checks, derivation or copying. Until set, int fields read 0 and String fields null, except
 * color.
 */
package com.melsalin.zala.models;

/**
 * A user the current user has blocked: a row of the blockedUsers table, filled from
 * users/blocked (data.contacts).
 */
public class BlockedUser {
    /**
     * id and uid are separate ints, and setting one never changes the other.
     */
    private int id;
    private int uid;
    /**
     * fullName, firstName, lastName, initials and nameMid are stored apart and none is built from
     * the others, so a change to one name part must also be set on each field that should follow
     * it.
     */
    private String fullName;
    private String firstName;
    private String lastName;
    private String initials;
    private String nameMid;
    private String picture;
    /**
     * countryCode, number and phoneNumber are three independent strings; setPhoneNumber neither
     * splits into nor joins from the other two.
     */
    private String countryCode;
    private String number;
    private String phoneNumber;
    private int isOnZala;
    /**
     * color is optional in users/blocked, and addBlockedUsers binds it with no null check, so it
     * starts as "".
     */
    private String color = "";

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    public int getIsOnZala() {
        return isOnZala;
    }

    public void setIsOnZala(int isOnZala) {
        this.isOnZala = isOnZala;
    }

    public String getColor() {
        return color;
    }

    /**
     * Assigns as given, so setColor(null) puts null back in place of the "" default.
     */
    public void setColor(String color) {
        this.color = color;
    }
}
