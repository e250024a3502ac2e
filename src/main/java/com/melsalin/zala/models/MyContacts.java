/*
 * Holds one contact's id, name, number, email, organization, picture and its isZala, synced and
 * type values, plus two public list flags, and carries all of them through a Parcel. writeToParcel
 * and the Parcel constructor go field by field in the same order. CREATOR hands that constructor
 * to Android when an instance is rebuilt.
 */
package com.melsalin.zala.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A phone contact (contacts table, synced through contacts/sync). type sets the row kind in the
 * contact lists. Parcelable, so a selection can go through an Intent or a saved state.
 */
public class MyContacts implements Parcelable {
    /**
     * Public flags read and set directly by the contact lists: isHeader marks a section header row,
     * isclicked a contact already picked.
     */
    public boolean isHeader;
    public boolean isclicked;
    /**
     * id is a long, wider than the int ids of the other models, and 0 until set.
     */
    private long id;
    private String name;
    private String number;
    private String email;
    private String organization;
    private String picture;
    private int isZala;
    private int synced;
    private int type;

    /**
     * Leaves every field at its default: id 0, Strings null, ints 0 and both flags false.
     */
    public MyContacts() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: a long, five Strings, three ints, then two
     * bytes. A field added or moved in one method must match in the other, or later reads pick up
     * the wrong values.
     */
    protected MyContacts(Parcel in) {
        id = in.readLong();
        name = in.readString();
        number = in.readString();
        email = in.readString();
        organization = in.readString();
        picture = in.readString();
        isZala = in.readInt();
        synced = in.readInt();
        type = in.readInt();
        // Any nonzero byte reads back as true, matching the 1 or 0 that writeToParcel writes.
        isHeader = in.readByte() != 0;
        isclicked = in.readByte() != 0;
    }

    public static final Creator<MyContacts> CREATOR = new Creator<MyContacts>() {
        @Override
        public MyContacts createFromParcel(Parcel in) {
            return new MyContacts(in);
        }

        @Override
        public MyContacts[] newArray(int size) {
            // Returns an array of nulls, sized as asked, for the Parcel code to fill.
            return new MyContacts[size];
        }
    };

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public int getIsZala() {
        return isZala;
    }

    public void setIsZala(int isZala) {
        this.isZala = isZala;
    }

    public int getSynced() {
        return synced;
    }

    public void setSynced(int synced) {
        this.synced = synced;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public int describeContents() {
        // 0 means no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(number);
        dest.writeString(email);
        dest.writeString(organization);
        dest.writeString(picture);
        dest.writeInt(isZala);
        dest.writeInt(synced);
        dest.writeInt(type);
        dest.writeByte((byte) (isHeader ? 1 : 0));
        dest.writeByte((byte) (isclicked ? 1 : 0));
    }
}
