/*
 * Stand-in for Play services' push listener: a Service that takes each intent it is started with
 * as one push message (the intent's extras are the message's data, "from" the sender) and calls
 * onMessageReceived with it on a worker thread, one message after another, then stops itself.
 * Google's push service is an outside service and is not rebuilt: whatever plays the host starts
 * this service with the message intent, as Play services would.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class GcmListenerService extends Service {
    private static final String TAG = "GcmListenerService";
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Called on a worker thread, so the receiver may block (it downloads pictures) and post
     * notifications.
     */
    public abstract void onMessageReceived(String from, Bundle data);

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Bundle data = intent != null ? intent.getExtras() : null;
                    // Any start with extras counts as a message here; Play services' listener also
                    // checks the intent's action.
                    if (data != null) {
                        data = new Bundle(data);
                        String from = data.getString("from");
                        data.remove("from");
                        onMessageReceived(from, data);
                    } else {
                        Log.d(TAG, "start without a message");
                    }
                } finally {
                    stopSelf(startId);
                }
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }
}
