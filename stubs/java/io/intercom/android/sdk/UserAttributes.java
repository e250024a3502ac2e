/*
 * Stand-in for the support chat's user attributes: carries the name that CommonHelper sends. The
 * support chat is an outside service and is not rebuilt.
 */
package io.intercom.android.sdk;

public class UserAttributes {
    private final String name;

    private UserAttributes(Builder builder) {
        this.name = builder.name;
    }

    public String getName() {
        return name;
    }

    public static class Builder {
        private String name;

        public Builder withName(String name) {
            this.name = name;
            return this;
        }

        public UserAttributes build() {
            return new UserAttributes(this);
        }
    }
}
