/*
 * Stand-in for Play services' instance ID: getToken makes a token of its own, a random UUID per
 * sender and scope kept in its own SharedPreferences until the token is refreshed. Google's push
 * service is an outside service and is not rebuilt.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private static final String PREF_NAME = "com.google.android.gms.iid.InstanceID";
    private static InstanceID instance;
    private final SharedPreferences tokens;

    private InstanceID(Context context) {
        tokens = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized InstanceID getInstance(Context context) {
        if (instance == null) {
            instance = new InstanceID(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty()) {
            throw new IOException("no sender id");
        }
        String key = authorizedEntity + "/" + scope;
        String token = tokens.getString(key, null);
        if (token == null) {
            // A local random UUID; Play services gets the token from Google's servers over the
            // network.
            token = UUID.randomUUID().toString();
            tokens.edit().putString(key, token).commit();
        }
        return token;
    }

    /**
     * Drops every token, so the next getToken makes a new one; used when a refresh is triggered.
     */
    synchronized void deleteTokens() {
        tokens.edit().clear().commit();
    }
}
