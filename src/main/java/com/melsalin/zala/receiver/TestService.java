/*
 * Minimal service that logs that it started and its package name on creation and logs again on
 * bind; onBind returns null, so no client can bind to it.
 */
package com.melsalin.zala.receiver;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

public class TestService extends Service {
    private static final String TAG = "TestService";
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG,"Service Started");
        Log.d(TAG,getApplicationContext().getPackageName());
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG,"Service Bind");
        Log.d(TAG,getApplicationContext().getPackageName());
        return null;
    }
}
