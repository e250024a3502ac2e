/*
 * Polls a server every 15 seconds for the online status of users in one-on-one threads and writes
 * the results into the local threadUsers table. One Runnable runs on a Handler bound to the Looper
 * of the thread that built this object. It checks the network, screen state and whether a process
 * labelled "Zala" is in the foreground, then sends the thread user ids with a stored token to
 * api/online. Each branch ends by scheduling the same Runnable again, and the static processFlag
 * only makes a tick skip its work. A successful response puts Firebase online and refreshes active
 * Home and Conversation views, while a failed request puts it offline.
 */
package com.melsalin.zala.crons;

import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;
import com.melsalin.zala.AppClass;
import com.melsalin.zala.helpers.CommonHelper;
import com.melsalin.zala.helpers.Database;
import com.melsalin.zala.helpers.NetworkConnectivity;
import com.melsalin.zala.helpers.ZDBHelper;
import com.melsalin.zala.ui.Conversation;
import com.melsalin.zala.ui.Home;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ProcessCheckOnlineUsers {

    private static final String TAG = ProcessCheckOnlineUsers.class.getSimpleName();

    /**
     * Both fields are static and shared by every instance. isStarted starts false and is set only
     * by the constructor. processFlag starts true and is changed by the static stop and resume
     * methods.
     */
    private static boolean isStarted,processFlag = true;

    private static final String PREF_NAME = "USER_PREFERENCES";
    SharedPreferences sharedPreferences;
    /**
     * One editor is shared by both OkHttp callbacks to write the FBOFFLINE flag.
     */
    SharedPreferences.Editor editor;

    private Context context;
    private NetworkConnectivity networkConnectivity;
    /**
     * Delay in milliseconds between ticks on most paths. The no-network path uses 5000 instead,
     * and the paused path uses 10000.
     */
    private int interval = 15*1000; // Check every 15 secs
    /**
     * Created on the constructing thread, so that thread needs a Looper. Every repost, including
     * those made from OkHttp callbacks, runs the Runnable back on that thread.
     */
    final Handler handler = new Handler();
    private int count = 0;
    Gson gson = new Gson();
    String uid = "";

    ZDBHelper dbHelper;

    public ProcessCheckOnlineUsers(Context c) {
        this.context = c;

        networkConnectivity = new NetworkConnectivity(context);
        dbHelper = new ZDBHelper();
        isStarted = true;

        sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        // Falls back to "0" when no UID is stored.
        uid = sharedPreferences.getString("UID","0");
    }

    /**
     * startProcessQueue builds the polling Runnable, sets processFlag to true, and schedules the
     * first tick.
     */
    public void startProcessQueue(){
        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                // While paused, a tick only reschedules itself after 10 s, so resumeProcessQueue
                // takes effect within that delay without starting a new chain.
                if (processFlag){

                    try{
                        count++;

                        // Check for connectivity
                        if (networkConnectivity.isNetworkAvailable()){

                            boolean screenOn = false;
                            boolean keypadLocked = false;
                            String packageName = "";

                            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                            // isInteractive exists only from API 20, so older devices use
                            // isScreenOn. keypadLocked is simply the inverse of screenOn; no
                            // lock-screen state is read.
                            if (Build.VERSION.SDK_INT < 20) {
                                screenOn = pm.isScreenOn();

                                if (screenOn) {
                                    Log.d(TAG,"Keypad Not Locked");
                                    keypadLocked = false;
                                } else {
                                    Log.d(TAG,"Keypad Locked");
                                    keypadLocked = true;
                                }

                            } else {
                                screenOn = pm.isInteractive();

                                if (screenOn) {
                                    Log.d(TAG,"Keypad Not Locked");
                                    keypadLocked = false;
                                } else {
                                    Log.d(TAG,"Keypad Locked");
                                    keypadLocked = true;
                                }

                            }

                            // Find a foreground process labelled "Zala"
                            List<ActivityManager.RunningAppProcessInfo> list = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
                            Iterator<ActivityManager.RunningAppProcessInfo> i = list.iterator();
                            PackageManager pManager = context.getPackageManager();

                            // getApplicationInfo throws for process names that are not installed
                            // package names, and the catch for each process lets the scan
                            // continue. packageName ends up holding the label "Zala", not a
                            // package name, and only when that process has foreground importance.
                            while(i.hasNext()) {
                                ActivityManager.RunningAppProcessInfo info = i.next();
                                try {
                                    CharSequence processName = pManager.getApplicationLabel(pManager.getApplicationInfo(info.processName, PackageManager.GET_META_DATA));
                                    if (processName.toString().equals("Zala")){
                                        if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
                                            packageName = processName.toString();
                                        }
                                    }

                                } catch(Exception e) {
                                    e.printStackTrace();
                                }

                            }

                            Log.d(TAG,"XXXXX -> "+packageName);

                            //Check the result which is running application package name
                            if(packageName.equals("Zala") && !keypadLocked)
                            {
                                // Both references are read once per tick and may be null. The
                                // callbacks below use these captured values, not fresh reads.
                                Home cHome = ((AppClass) context.getApplicationContext()).home;
                                Conversation conversation = ((AppClass) context.getApplicationContext()).mainConversation;

                                // Database is initiated on every qualifying tick, before any of
                                // the Database calls below.
                                Database.initiate(context);
                                String token = sharedPreferences.getString("onlineRequestToken", "");

                                // Without a stored onlineRequestToken no request is sent, and the
                                // tick reschedules itself.
                                if (!token.matches("")){

                                    Integer[] threadResponse;

                                    // Check for the view is active
                                    boolean viewActive = (conversation != null)? conversation.isConversationViewActive() : false;

                                    if (!viewActive){
                                        threadResponse = Database.getOneOnOneThreads(0);
                                    }else{
                                        threadResponse = Database.getOneOnOneThreads(conversation.getThreadId());
                                    }

                                    if (threadResponse != null){

                                        if (threadResponse.length > 0){

                                            // Ids are joined with underscores, so {12, 40, 7}
                                            // gives "12_40_7".
                                            String uids = TextUtils.join("_", threadResponse);

                                            JSONObject params = new JSONObject();

                                            try {

                                                Log.d(TAG,"UIDS => "+uids);

                                                params.put("uids",uids);
                                                params.put("uid", CommonHelper.getCurrentUserId(context));
                                                params.put("key", token);
                                                params.put("lastActive",1);

                                                // getCall may return null, and then no request is
                                                // sent and the tick reschedules itself at the normal
                                                // interval.
                                                Call call = dbHelper.getCall(context, "api/online", params);

                                                if (call != null){

                                                    // Each async path reposts this runnable exactly
                                                    // once, so there is only one
                                                    // pending poll chain. Any added path must do the
                                                    // same, or polling stops or doubles.
                                                    final Runnable self = this;
                                                    call.enqueue(new Callback() {
                                                        @Override
                                                        public void onFailure(Call call, IOException e) {
                                                            // A failed request puts Firebase offline and sets
                                                            // FBOFFLINE to 1, so that the success path later
                                                            // knows to clear it.
                                                            call.cancel();
                                                            e.printStackTrace();
                                                            Log.d(TAG, "" + e.getMessage());

                                                            // Inside the Callback, this refers to the Callback,
                                                            // so self holds the outer Runnable. r only runs it
                                                            // again on the handler's thread after 15 s.
                                                            final Runnable r = new Runnable() {
                                                                public void run() {
                                                                    self.run();
                                                                }
                                                            };

                                                            // Set databace to offline mode
                                                            FirebaseDatabase.getInstance().goOffline();

                                                            editor.putInt("FBOFFLINE",1);
                                                            editor.commit();
                                                            editor.apply();

                                                            Log.d("CommonHelper:CONN","FBOFFLINE SET");

                                                            handler.postDelayed(r, interval);
                                                        }

                                                        @Override
                                                        public void onResponse(Call call, Response response) throws IOException {
                                                            try {
                                                                // string() reads the whole body once, and the
                                                                // response is closed before the text is parsed.
                                                                String data = response.body().string();
                                                                Log.d(TAG,"==="+data);

                                                                response.body().close();

                                                                JSONObject result = new JSONObject(data);

                                                                // Check for the response status
                                                                String status = result.getString("status");
                                                                // Only a "success" status updates anything. Any
                                                                // other status goes straight to rescheduling.
                                                                if (status.matches("success")){

                                                                    // Set databace to online mode
                                                                    FirebaseDatabase.getInstance().goOnline();

                                                                    // Check for firebase offline
                                                                    int fbOffline = sharedPreferences.getInt("FBOFFLINE",0);
                                                                    // goOnline is called on every success, but the
                                                                    // stored flag is rewritten only when it was 1.
                                                                    if (fbOffline == 1){
                                                                        Log.d("CommonHelper:CONN","GO ONLINE FROM online status checker");
                                                                        editor.putInt("FBOFFLINE",0);
                                                                        editor.commit();
                                                                        editor.apply();
                                                                    }

                                                                    // Fetch the data
                                                                    JSONObject resultData = result.getJSONObject("data");
                                                                    // "data" must hold a "lastActive" object. If either
                                                                    // is missing, the exception goes to the catch below
                                                                    // and no rows are updated.
                                                                    JSONObject lastActive = resultData.getJSONObject("lastActive");

                                                                    // Iterate through the resultData
                                                                    Iterator<String> iterator = resultData.keys();
                                                                    while (iterator.hasNext()){

                                                                        String key = (String) iterator.next();

                                                                        // Keys named lastActive and zalaVersion are skipped,
                                                                        // and every other key is treated as a user entry.
                                                                        if (!key.matches("lastActive")){

                                                                            // The key's first character is dropped and the rest
                                                                            // is parsed as the user id, so a key "u42" gives 42,
                                                                            // and its value must be an int status. A key that
                                                                            // does not parse throws and ends the loop, leaving
                                                                            // any remaining keys unprocessed.
                                                                            if (!key.matches("zalaVersion")){
                                                                                // Fetch the UserId
                                                                                int threadUserId = Integer.parseInt(key.substring(1));
                                                                                int status_val = resultData.getInt(key);
                                                                                long lastActiveTime = 0;
                                                                                try{
                                                                                    // A user without a lastActive entry is stored with
                                                                                    // 0.
                                                                                    lastActiveTime = lastActive.getLong(key);
                                                                                }catch (Exception ee){
                                                                                }

                                                                                // Updaet the thread user data
                                                                                ContentValues contentValues = new ContentValues();
                                                                                contentValues.put("isOnline",status_val);
                                                                                contentValues.put("lastActive",lastActiveTime);
                                                                                // The threadUsers row with that id gets the new
                                                                                // isOnline and lastActive values.
                                                                                Database.exeUpdateQuery("threadUsers",contentValues, "id = "+threadUserId);
                                                                            }

                                                                        }
                                                                    }

                                                                    // Update threads list
                                                                    if (cHome != null){
                                                                        // Home receives the whole data object, including the
                                                                        // lastActive and zalaVersion keys, and only while
                                                                        // its view is active.
                                                                        if (cHome.isHomeViewActive()){
                                                                            cHome.updateStatus(resultData);
                                                                        }
                                                                    }

                                                                    // Update thread list
                                                                    if (conversation != null){
                                                                        if (conversation.isConversationViewActive()){
                                                                            // The conversation re-reads thread status only while
                                                                            // its view is active.
                                                                            conversation.updateThreadStatus();
                                                                        }
                                                                    }

                                                                }

                                                            } catch (Exception e) {
                                                                Log.d(TAG, "ERROR");
                                                                e.printStackTrace();
                                                            }

                                                            final Runnable r = new Runnable() {
                                                                public void run() {
                                                                    self.run();
                                                                }
                                                            };
                                                            // Scheduled after the try block, so polling
                                                            // continues whether or not the response parsed.
                                                            handler.postDelayed(r, interval);

                                                        }
                                                    });
                                                }else{
                                                    handler.postDelayed(this, interval);
                                                }

                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                // A JSON or IO error while building the request
                                                // still reschedules the tick at the normal interval.
                                                handler.postDelayed(this, interval);
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                                handler.postDelayed(this, interval);
                                            }

                                        }else{
                                            // With no thread user ids there is nothing to ask for,
                                            // so the tick waits for the next one.
                                            handler.postDelayed(this, interval);
                                        }

                                    }else{
                                        Log.d(TAG,"Threads Response NULL");
                                        handler.postDelayed(this, interval);
                                    }

                                }else{
                                    Log.d(TAG,"Token Error");
                                    handler.postDelayed(this, interval);
                                }

                            }else{
                                handler.postDelayed(this, interval);
                            }

                        }else{
                            Log.d(TAG, "Queue Processing (CONNECTIVITY ERROR) "+count);
                            // Without a network the check is retried sooner, after 5 s.
                            handler.postDelayed(this, 5000);
                        }

                    }catch (Exception e){
                        Log.e(TAG,"ProcessCheckOnlineUsers Queue error");
                        e.printStackTrace();
                        Log.d(TAG, "Queue Processing "+count);
                        // An unexpected error in the synchronous part still reschedules, so one
                        // failing tick does not end polling.
                        handler.postDelayed(this, interval);
                    }


                }else{
                    Log.d(TAG, "****** Processing Paused");
                    handler.postDelayed(this, 10000);
                }

            }
        };

        // Each call starts a new chain with its first run after 1 s. Calling it again would run
        // chains side by side.
        processFlag = true;
        handler.postDelayed(runnable, 1000);
    }

    /**
     * Only sets the shared flag, which affects every instance's chain. The chain keeps running and
     * checks the flag every 10 s.
     */
    public static void stopProcessQueue(){
        processFlag = false;
    }

    /**
     * The next paused tick, within 10 s, sees the flag and goes back to normal polling.
     */
    public static void resumeProcessQueue(){
        processFlag = true;
    }

    /**
     * Returns isStarted, which the constructor sets and nothing here clears, so it stays true
     * after stopProcessQueue. processFlag is not consulted.
     */
    public static boolean isProcessQueueRunning(){
        return isStarted;
    }

}
