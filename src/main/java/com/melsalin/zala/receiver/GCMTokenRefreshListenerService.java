/*
 * When the token refresh callback fires, starts RegistrationIntentService, which fetches a fresh
 * token and reports the result by local broadcast.
 */
package com.melsalin.zala.receiver;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class GCMTokenRefreshListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
