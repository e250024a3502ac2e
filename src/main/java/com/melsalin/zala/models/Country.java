package com.melsalin.zala.models;

/**
 * A country of the sign-up number picker: ISO code, name and dial code.
 */
public class Country {
    private String code;
    private String name;
    /**
     * Held as a String, so a dial code keeps any leading "+" or zero that an int would drop.
     */
    private String dialCode;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDialCode() {
        return dialCode;
    }

    public void setDialCode(String dialCode) {
        this.dialCode = dialCode;
    }
}
