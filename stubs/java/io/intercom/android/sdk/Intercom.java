/*
 * Stand-in for the support chat SDK: initialize, client(), registerIdentifiedUser and updateUser
 * keep the user's id and name in memory and send nothing. The support chat is an outside service
 * and is not rebuilt.
 */
package io.intercom.android.sdk;

import android.app.Application;
import android.util.Log;

import io.intercom.android.sdk.identity.Registration;

public class Intercom {
    private static final String TAG = "Intercom";
    private static Intercom client;
    private String userId;
    private String userName;

    private Intercom() {
    }

    public static synchronized void initialize(Application application, String apiKey, String appId) {
        if (client == null) {
            client = new Intercom();
            Log.d(TAG, "initialized for app " + appId);
        }
    }

    /**
     * Throws until initialize has run, as the app starts the client in AppClass.onCreate.
     */
    public static synchronized Intercom client() {
        if (client == null) {
            throw new IllegalStateException("Intercom.initialize has not been called");
        }
        return client;
    }

    public void registerIdentifiedUser(Registration registration) {
        userId = registration.getUserId();
        Log.d(TAG, "registered user " + userId);
    }

    public void updateUser(UserAttributes userAttributes) {
        userName = userAttributes.getName();
        Log.d(TAG, "updated user " + userId + " name " + userName);
    }
}
