/*
 * Stand-in for the support chat's user registration: carries the user id that AppClass registers.
 * The support chat is an outside service and is not rebuilt.
 */
package io.intercom.android.sdk.identity;

public class Registration {
    private String userId;

    private Registration() {
    }

    public static Registration create() {
        return new Registration();
    }

    public Registration withUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public String getUserId() {
        return userId;
    }
}
