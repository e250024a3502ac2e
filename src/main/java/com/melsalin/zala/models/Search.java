/*
 * Holds one search result's id, label, picture, number, type, archived value and color. Setters
 * store values as given, and getters return them unchanged.
 */
package com.melsalin.zala.models;

/**
 * One row of the search results: type 1 is a thread, 3 a contact; label is the name shown.
 */
public class Search {
    private int id;
    private String label;
    private String picture;
    /**
     * number is a String kept as given, with no format check.
     */
    private String number;
    /**
     * type is a plain int, so values other than 1 and 3 are stored without any check.
     */
    private int type;
    private int archived;
    private String color;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getArchived() {
        return archived;
    }

    public void setArchived(int archived) {
        this.archived = archived;
    }

    public String getColor() {
        return color;
    }
}
