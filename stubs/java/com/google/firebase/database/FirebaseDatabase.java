/*
 * Stand-in for the realtime database client: goOnline/goOffline only log, as no realtime database
 * is reached. The realtime database is an outside service and is not rebuilt.
 */
package com.google.firebase.database;

import android.util.Log;

public class FirebaseDatabase {
    private static final String TAG = "FirebaseDatabase";
    private static FirebaseDatabase instance;

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public void goOnline() {
        Log.d(TAG, "online");
    }

    public void goOffline() {
        Log.d(TAG, "offline");
    }
}
