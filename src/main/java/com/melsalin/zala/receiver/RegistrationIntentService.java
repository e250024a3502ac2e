/*
 * Fetches an instance ID token on the IntentService worker thread and reports the outcome through
 * a local broadcast. The token is requested for the sender id held in a string resource. On
 * success the broadcast has action REGISTRATION_SUCCESS and carries the token in the "token"
 * extra; on any exception it has action REGISTRATION_ERROR and no extra. A failure while
 * broadcasting is logged and swallowed, so no exception escapes the service.
 */
package com.melsalin.zala.receiver;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.melsalin.zala.R;

public class RegistrationIntentService extends IntentService {
    public static final String TAG = "RegistrationIntentService";
    /**
     * Action names of the two result broadcasts; a receiver must register a filter for these exact
     * strings to hear the outcome.
     */
    public static final String REGISTRATION_SUCCESS = "RegistrationSuccess";
    public static final String REGISTRATION_ERROR = "RegistrationError";


    public RegistrationIntentService() {
        super("");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent registrationComplete;
        try {
            // getToken does blocking network work, which is allowed here because onHandleIntent
            // runs off the main thread.
            String token = InstanceID.getInstance(getApplicationContext()).getToken(getString(R.string.gcm_defaultSenderId), "GCM", null);
            Log.d(TAG, "token received");
            registrationComplete = new Intent(REGISTRATION_SUCCESS);
            registrationComplete.putExtra("token", token);
        } catch (Exception e) {
            Log.d(TAG, "Registration error");
            registrationComplete = new Intent(REGISTRATION_ERROR);
        }
        // Notify UI that registration has completed.
        try{
            Log.d(TAG, "GCMRegIntentService");
            Log.d(TAG, this.toString());
            // registrationComplete is always assigned by one of the two branches above, and
            // LocalBroadcastManager delivers it only to receivers inside this app.
            LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
        }
        catch (Exception e)
        {
            Log.d(TAG, "Error while sending Broadcast");
            e.printStackTrace();
        }
    }

    /**
     * Repeats the fetch-and-broadcast steps of onHandleIntent, minus the log line with the
     * service's own description.
     */
    private void registerGCM()
    {
        Intent registrationComplete;
        String token;
        try {
            token = InstanceID.getInstance(getApplicationContext()).getToken(getString(R.string.gcm_defaultSenderId), "GCM", null);
            Log.d(TAG, "token received");
            registrationComplete = new Intent(REGISTRATION_SUCCESS);
            registrationComplete.putExtra("token", token);
        } catch (Exception e) {
            Log.d(TAG, "Registration error");
            registrationComplete = new Intent(REGISTRATION_ERROR);
        }
        // Notify UI that registration has completed.
        try{
            Log.d(TAG, "GCMRegIntentService");
            LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
        }
        catch (Exception e){
            Log.d(TAG, "Error while sending Broadcast");
            e.printStackTrace();
        }
    }

}
