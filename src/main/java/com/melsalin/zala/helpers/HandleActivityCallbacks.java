/*
 * Tracks app usage sessions from activity lifecycle callbacks, keeping an in-background flag and a
 * session-active flag in the "UserSessionActivity" preferences file. Each resume calls
 * startSession, which starts a timed "App Open" analytics event only when the app is marked as in
 * the background and no session is active; it then clears the background flag. A stop that leaves
 * the app in the background, or a pause while the screen is not interactive, sets the background
 * flag and calls stopSession. stopSession sends the timed event if a session was active and always
 * clears the active flag. The Firebase database connection goes online on every resume and offline
 * whenever a session is stopped.
 */
package com.melsalin.zala.helpers;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.database.FirebaseDatabase;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.melsalin.zala.R;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class HandleActivityCallbacks implements Application.ActivityLifecycleCallbacks {
    /**
     * Used as the log tag and also as the name of the preferences file that onActivityCreated
     * writes to.
     */
    private static String TAG = "HandleActivityCallbacks";
    private static final String KEY_APP_IN_BACKGROUND = "AppInBackground";
    private static final String KEY_APP_SESSION_ACTIVE = "AppSessionActive";
    /**
     * Serves both as the preference key and as the default main class name stored when none is
     * present.
     */
    private static final String KEY_MAIN_ACTIVITY_NAME = "Home";

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        SharedPreferences sp = activity.getSharedPreferences(TAG, 0);
        if (isCurrentActivityMainActivity(activity)) {
            Log.d("ActivityTracking", "isCurrentActivityMainActivity" + " => " + activity.getClass().getSimpleName());
            // Written to the preferences file named by TAG; commit writes it synchronously before
            // the callback returns.
            sp.edit().putBoolean(KEY_APP_IN_BACKGROUND, true).commit();
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Runs on every resume, including moves between this app's own screens; startSession
        // decides whether a new session actually begins.
        startSession(activity);
    }

    /**
     * Returns true if the given activity's class name matches the stored
     * main activity name, false otherwise.
     */
    private boolean isCurrentActivityMainActivity(Activity activity) {
        SharedPreferences sp_activity = activity.getSharedPreferences("UserSessionActivity", 0);
        boolean mainActivityDestroyed = false;
        // getClassName gives the fully qualified name, and equals needs the stored value to match
        // it exactly.
        String className = activity.getComponentName().getClassName();
        String mainClassName = sp_activity.getString(KEY_MAIN_ACTIVITY_NAME, null);

        if (mainClassName == null) {
            // No main activity name stored yet, fall back to the default
            mainClassName = KEY_MAIN_ACTIVITY_NAME;
            // On the first call with nothing stored, the default is written so later calls read
            // the same string and skip this branch.
            sp_activity.edit().putString(KEY_MAIN_ACTIVITY_NAME, KEY_MAIN_ACTIVITY_NAME).commit();
        }


        if (className != null && className.equals(mainClassName)) {
            mainActivityDestroyed = true;
        }

        return mainActivityDestroyed;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Determine if user has locked the phone.
        Log.d("ActivityTracking", "Check phone locked => " + activity.getClass().getSimpleName());
        // A pause with the screen still on, such as switching to another activity, leaves the
        // session running; only a pause with the screen off ends it here.
        boolean locked = isPhoneLocked(activity);
        if (locked) {
            SharedPreferences sp_activity = activity.getSharedPreferences("UserSessionActivity", 0);
            sp_activity.edit().putBoolean(KEY_APP_IN_BACKGROUND, true).commit();
            stopSession(activity);
        }
    }

    /**
     * Returns true if the phone is locked, false otherwise.
     */
    private boolean isPhoneLocked(Activity activity) {
        boolean locked;
        PowerManager pm = (PowerManager) activity.getSystemService(Activity.POWER_SERVICE);
        // isScreenOn is used below API 20 and isInteractive from API 20; in both cases "locked"
        // means the screen is not interactive, not that a keyguard is shown.
        if (Build.VERSION.SDK_INT < 20) {

            if (!pm.isScreenOn()) {
                Log.d("ActivityTracking", "Keypad Locked");
                locked = true;
            } else {
                Log.d("ActivityTracking", "Keypad Not Locked");
                locked = false;
            }
        } else {
            if (pm.isInteractive()) {
                Log.d("ActivityTracking", "Keypad Not Locked");
                locked = false;

            } else {
                Log.d("ActivityTracking", "Keypad Locked");
                locked = true;
            }
        }
        return locked;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The next activity of this app is resumed before the current one stops, so moving between
        // the app's own screens finds the app still in the foreground and keeps the session.
        if (isApplicationBroughtToBackground(activity)) {
            SharedPreferences sp_activity = activity.getSharedPreferences("UserSessionActivity", 0);
            sp_activity.edit().putBoolean(KEY_APP_IN_BACKGROUND, true).commit();
            stopSession(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    private void startSession(Activity activity) {

        Log.d("ActivityTracking", "******** Session Started");

        try {
            // Any failure here is only printed, so the session flags below are still checked and
            // updated.
            FirebaseDatabase.getInstance().goOnline();
        } catch (Exception e) {
            e.printStackTrace();
        }

        SharedPreferences sp_activity = activity.getSharedPreferences("UserSessionActivity", 0);
        SharedPreferences sp = activity.getSharedPreferences("USER_PREFERENCES", 0);
        // Defaults to true, so on a fresh install the first resume counts as a return from the
        // background and opens a session.
        boolean onBackground = sp_activity.getBoolean(KEY_APP_IN_BACKGROUND, true);
        boolean sessionActive;
        if (onBackground) {

            Log.d("ActivityTracking", "******** IF PART");
            sessionActive = sp_activity.getBoolean(KEY_APP_SESSION_ACTIVE, false);

            if (!sessionActive) {

                Log.d("ActivityTracking", "Track Time Start" + " => " + new Date().getTime());

                try {
                    MixpanelAPI mixpanelAPI = MixpanelAPI.getInstance(activity, activity.getString(R.string.mixpanel_token));
                    if (mixpanelAPI != null && !CommonHelper.isEmulator()) {
                        Log.d("ActivityTracking", "Mixpanel Start Tracking...");
                        // timeEvent only starts a timer; stopSession later tracks the same "App
                        // Open" name, which sends the event with its elapsed duration.
                        mixpanelAPI.timeEvent("App Open");
                    }
                    // With no UID stored, the default "UID" fails to parse. The exception is
                    // caught after the Mixpanel timer has started, so only the Facebook event is
                    // skipped and the flags below are still written; a UID of 0 also skips it.
                    if (Integer.parseInt(sp.getString("UID", "UID")) != 0) {
                        AppEventsLogger.setUserID(sp.getString("UID","UID"));

                        AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                        logger.logEvent("App Open");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }


                // Both flags are set in one commit, so later resumes in the same session take the
                // else branches and do not restart the timer.
                sp_activity.edit().putBoolean(KEY_APP_SESSION_ACTIVE, true).putBoolean(KEY_APP_IN_BACKGROUND, false).commit();

            } else {
                Log.d("ActivityTracking", "Error: Starting session, but a session is already active.");
            }
        } else {
            Log.d("ActivityTracking", "******** ELSE PART");
        }

    }

    private void stopSession(Activity activity) {

        Log.d("ActivityTracking", "******** Session Stopped");

        try {
            FirebaseDatabase.getInstance().goOffline();
        } catch (Exception e) {
            e.printStackTrace();
        }


        try {

            SharedPreferences sp_activity = activity.getSharedPreferences("UserSessionActivity", 0);

            boolean sessionActive = sp_activity.getBoolean(KEY_APP_SESSION_ACTIVE, false);
            if (sessionActive) {

                    MixpanelAPI mixpanelAPI = MixpanelAPI.getInstance(activity, activity.getString(R.string.mixpanel_token));
                    if (mixpanelAPI != null && !CommonHelper.isEmulator()) {
                        Log.d("ActivityTracking", "onTerminate" + " => " + new Date().getTime());
                        Log.d("ActivityTracking", "Mixpanel App Closed...");
                        JSONObject properties = new JSONObject();
                        properties.put("platform", "Android");
                        // Sending the name that timeEvent started closes the timed event; platform
                        // is the only added property.
                        mixpanelAPI.track("App Open", properties);
                    }


            } else {

                Log.e(TAG, "Error: Ending session, but no session is active.");
            }


            // Cleared even when no session was active, so the next resume that finds the
            // background flag set can open a new session.
            sp_activity.edit().putBoolean(KEY_APP_SESSION_ACTIVE, false).commit();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Checks to see if the user is still on the application. The home button
     * was pressed if they are not.
     */
    private boolean isApplicationBroughtToBackground(Activity context) {
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21 getRunningTasks only returns this app's own tasks, so the importance of
            // this process decides whether the app is still in the foreground.
            List<ActivityManager.RunningAppProcessInfo> processes = mActivityManager.getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo process : processes) {
                    if (process.pid == android.os.Process.myPid()) {
                        // Only this process's entry decides the result: any importance other than
                        // foreground, such as visible or service, counts as background.
                        return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                    }
                }
            }
            // A null process list, or one without this process, is treated as the app being in the
            // background.
            return true;
        }
        try {
            tasks = mActivityManager.getRunningTasks(1);
        } catch (SecurityException e) {
            Log.e(TAG, "Missing required permission: \"android.permission.GET_TASKS\".", e);
            // Without the permission the app is taken to be in the foreground, so no session is
            // stopped here.
            return false;
        }
        if (tasks != null && !tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);

                // The app counts as foreground if the top task's top activity is one of this
                // package's declared activities; an empty or null task list falls through to true.
                for (ActivityInfo activityInfo : info.activities) {
                    if (topActivity.getClassName().equals(activityInfo.name)) {
                        return false;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Package name not found: " + context.getPackageName());
                // An unknown package name is also treated as foreground.
                return false;
            }
        }
        return true;

    }
}
