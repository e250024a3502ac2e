/*
 * Keeps a PubNub auth key fresh by checking its stored expiry on a timer and asking the backend
 * for a new key shortly before it runs out. startProcessQueue posts a runnable on a Handler bound
 * to the Looper of the thread that built this object. Each run reads the expiry from the
 * USER_PREFERENCES store, calls the token endpoint when due, and reposts itself every minute. The
 * asynchronous response writes the new key and expiry back to those preferences and reports to
 * callbackHandler. The static flags are shared by every instance and let outside code pause or
 * query the loop.
 */
package com.melsalin.zala.crons;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.melsalin.zala.helpers.NetworkConnectivity;
import com.melsalin.zala.helpers.ZDBHelper;

import java.io.IOException;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class PubNubReauth {
    /**
     * Created on the thread that constructs this object, so that thread needs a Looper, and every
     * check runs there.
     */
    final Handler handler = new Handler();

    private static final String TAG = "PubNubReauth";
    private static final String PREF_NAME = "USER_PREFERENCES";
    Handler callbackHandler;

    /**
     * Static, so stopping or resuming affects the loop of every instance. Once a run sees it
     * false, the runnable does not repost, so resumePubNubProcess alone does not restart polling;
     * startProcessQueue must be called again.
     */
    private static boolean processFlag = true;
    private static boolean isStarted = false;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;

    ZDBHelper dbHelper;
    private final int interval = 30000;
    private int count = 0;

    private NetworkConnectivity networkConnectivity;
    private Context context;
    int currentUserId = 0;

    public PubNubReauth(Context cxt, Handler hn) {
        super();
        this.context = cxt;
        this.networkConnectivity = new NetworkConnectivity(cxt);
        this.dbHelper = new ZDBHelper();
        // Marks the queue as started for isPubNubQueueRunning as soon as any instance exists, even
        // before startProcessQueue is called.
        this.isStarted = true;

        this.callbackHandler = hn;
        sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

    }

    public void startProcessQueue() {
        Log.d(TAG + ":PUBNUB", "PNRAuth queue started");
        final Gson gson = new Gson();
        final Runnable r = new Runnable() {
            @Override
            public void run() {

                if (processFlag) {
                    count++;
                    try {
                        Long timeNowSec = ((new Date()).getTime() / 1000);
                        Long timeExpirySec = 0L;

                        try {
                            // With no stored expiry the default is the current time, so the check
                            // time falls 180 s in the past and the first run requests a key.
                            timeExpirySec = sharedPreferences.getLong("pubnubTokenValidity", (new Date()).getTime() / 1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // A UID that is not an integer throws here; the outer catch skips the
                        // request, but the repost below still happens.
                        currentUserId = Integer.parseInt(sharedPreferences.getString("UID", "0"));

                        // Reauthenticate 180 seconds before the token expires
                        Long checkTimeSec = timeExpirySec.longValue() - 180;
                        Log.d(TAG + ":PUBNUB", "HERE PubNub check " + count + " <==> " + timeNowSec.toString() + " <===> " + checkTimeSec.toString());
                        // Example: a stored expiry of 10,000 gives a check time of 9,820, so any
                        // run at now 9,820 or later requests a new key.
                        if (checkTimeSec <= timeNowSec) {
                            Log.d(TAG + ":PUBNUB", "Calling Pubnub Reauth");
                            JSONObject param = new JSONObject();
                            try {
                                // An empty JSON body is sent; if the helper returns a null call,
                                // the request waits for the next run.
                                Call call = dbHelper.getCall(context, "api/users/tokens/subscribe", param);
                                if (call != null) {
                                    call.enqueue(new okhttp3.Callback() {
                                        @Override
                                        public void onFailure(Call call, IOException e) {

                                        }

                                        @Override
                                        public void onResponse(Call call, Response response) throws IOException {
                                            // Runs on OkHttp's callback thread rather than the
                                            // handler thread, which is why results go back as
                                            // Messages.
                                            String res = response.body().string();
                                            response.body().close();

                                            // Store the new PubNub auth key and its expiry time
                                            try {
                                                JSONObject json = new JSONObject(res);

                                                // matches needs the whole string to fit the pattern,
                                                // so only an exact "success" counts. A missing
                                                // pubnubTokenValidity or pubnubAuthKey throws
                                                // JSONException, and then nothing is stored.
                                                if (json.getString("status").matches("success")) {
                                                    JSONObject data = json.getJSONObject("data");
                                                    int resSec = data.getInt("pubnubTokenValidity");

                                                    int exdays = 1440;
                                                    if (data.has("expiresIn"))
                                                        exdays = data.getInt("expiresIn");
                                                    else
                                                        exdays = 1440;

                                                    // The expiry is worked out locally from expiresIn
                                                    // minutes, not from the validity the server
                                                    // returned. Example: the default 1440 minutes gives
                                                    // now + 86,400 s, one day ahead.
                                                    Long exSec = ((new Date()).getTime() / 1000) + (exdays * 60);

                                                    Log.d(TAG + ":PUBNUB", "--------- Pubnub reauth response");
                                                    Log.d(TAG + ":PUBNUB", "--------- EX time => " + exSec);

                                                    editor.putString("PNAUTHKEY", data.getString("pubnubAuthKey"));
                                                    editor.putLong("pubnubTokenValidity", exSec);

                                                    // Reset the count
                                                    editor.putInt("PN_RECONNECT_COUNT", 0);

                                                    editor.apply();
                                                    editor.commit();
                                                    Message msgReauth = new Message();
                                                    // A new Message has what 0, which the receiver can
                                                    // tell apart from the 403 case below.
                                                    callbackHandler.sendMessage(msgReauth);

                                                } else if (json.getString("code").matches("0002")) {
                                                    // Code 0002 is reported as what 403, and the stored
                                                    // key is left unchanged. If the response has no code
                                                    // field, getString throws and nothing is sent.
                                                    Message msgReauth = new Message();
                                                    msgReauth.what = 403;
                                                    callbackHandler.sendMessage(msgReauth);
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            } catch (org.json.JSONException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Reposts every 60 s even after an exception in this run, for as long as
                    // processFlag stays true.
                    handler.postDelayed(this, 1 * 60 * 1000);
                }
            }
        };

        // The first check runs one second after start.
        handler.postDelayed(r, 1000);

    }

    public static void stopPubNubProcess() {
        processFlag = false;
    }

    public static boolean isPubNubQueueRunning() {
        // True once an instance was constructed and polling has not been stopped; it does not show
        // whether a run is actually pending.
        return isStarted && processFlag;
    }

    public static void resumePubNubProcess() {
        processFlag = true;
    }

}
