/*
 * Stand-in for Play services' token refresh listener: each start of this Service is a token
 * refresh. The old tokens are dropped and onTokenRefresh is called, then the service stops itself.
 * Google's push service is an outside service and is not rebuilt: whatever plays the host starts
 * this service to trigger a refresh.
 */
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        InstanceID.getInstance(this).deleteTokens();
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
