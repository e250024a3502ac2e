/*
 * Sets up process-wide services when the app starts: crash reporting, deep links, emoji rendering,
 * the Facebook SDK, the Fresco image pipeline over an OkHttp client, an Android notification
 * channel, a download manager and Intercom. Saved values in the "USER_PREFERENCES" file set the
 * night-mode flag and decide whether the stored user is registered with Intercom, and the result
 * is written back as "INTERCOM_REGISTERED". Public fields let other code keep Firebase listeners,
 * a database reference, screen instances and a nested map on the single application object, so
 * they outlive any one screen.
 */
package com.melsalin.zala;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.backends.okhttp3.OkHttpImagePipelineConfigFactory;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.one.EmojiOneProvider;
import com.melsalin.zala.helpers.CommonHelper;
import com.melsalin.zala.helpers.Database;
import com.melsalin.zala.helpers.HandleActivityCallbacks;
import com.melsalin.zala.libs.DownloadManager.DownloadConfiguration;
import com.melsalin.zala.libs.DownloadManager.DownloadManager;
import com.melsalin.zala.ui.ActivityPage;
import com.melsalin.zala.ui.CompletedTasks;
import com.melsalin.zala.ui.Conversation;
import com.melsalin.zala.ui.Home;
import com.melsalin.zala.ui.Settings;
import com.melsalin.zala.ui.SignUp;
import com.melsalin.zala.ui.TaskDetails;
import com.melsalin.zala.ui.ThreadInfo;

import io.branch.referral.Branch;
import io.fabric.sdk.android.Fabric;
import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;

import java.util.HashMap;

import okhttp3.OkHttpClient;

public class AppClass extends MultiDexApplication {

    public AppClass() {
    }

    private static final String TAG = "Splash";
    /**
     * Firebase listener and reference slots, null until other code assigns them; nothing in this
     * class reads them.
     */
    public ChildEventListener childEventListener = null;
    public ValueEventListener valueEventListener = null;
    public DatabaseReference myAppDbReference = null;
    /**
     * Screen instances kept on the application object; this class never sets or reads them.
     */
    public Conversation mainConversation;
    public ThreadInfo threadInfo;
    public SignUp signUp;
    public TaskDetails taskDetails;
    public AppHome appHome;
    public Home home;
    public CompletedTasks completedTasks;
    public ActivityPage activityPage;
    public Settings settings;

    SharedPreferences sharedPreferences;
    private static final String PREF_NAME = "USER_PREFERENCES";

    /**
     * Two-level map from int keys to a Long, empty at start and shared through this object.
     */
    public HashMap<Integer,HashMap<Integer, Long>> typingObject = new HashMap<Integer,HashMap<Integer,Long>>();
    public int isFirebaseEventsBound = 0;
    public boolean isNightModeEnabled = false;

    SharedPreferences.Editor editor;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("Splash", "Activity onCreate");
         /*=========Fabric============*/
        Fabric.with(this, new Crashlytics());
        /*=========Branch============*/
        Branch.getAutoInstance(this);
        EmojiManager.install(new EmojiOneProvider());

        sharedPreferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        // A missing key gives false, so night mode is off on a first launch.
        isNightModeEnabled = sharedPreferences.getBoolean("NIGHT_MODE",false);

        Intercom.initialize(this,
                "YOUR_INTERCOM_API_KEY",
                "YOUR_INTERCOM_APP_ID");

        // Each default is a marker meaning "not saved yet", and the registration check below
        // compares against these exact strings. The result of the NAME read is discarded.
        String registerProcess = sharedPreferences.getString("REGISTER_PROCESS_COMPLETE","0");
        String userID = sharedPreferences.getString("UID", "UID");
        String phno = sharedPreferences.getString("PHONE_NUMBER", "PHNO");
        String cc = sharedPreferences.getString("RETURN_COUNTRY_CODE", "CD");
        sharedPreferences.getString("NAME","UN");

        // The same client is handed to Fresco below, so image downloads go through it.
        OkHttpClient okHttpClient = new OkHttpClient();
        Database.initiate(AppClass.this);
        okHttpClient.cache();
        okHttpClient.followRedirects();
        okHttpClient.followSslRedirects();
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
        Fresco.initialize(this, OkHttpImagePipelineConfigFactory.newBuilder(this, okHttpClient)
                .setDownsampleEnabled(true).build());

        // Create the Notification channel
        // Required only if you target Android Oreo and want to display alerts notifications
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // NotificationChannel exists only from API 26. Notifications must use the id "zala" to
            // land in this channel, and creating it again with an existing id keeps the importance
            // the user chose.
            String channelId = "zala"; // The Channel ID. Can be any string
            String channelName = "Zala"; // User-visible name of the channel.
            String channelDescription = "Zala"; // User-visible description of the channel.
            int channelImportance = NotificationManager.IMPORTANCE_MAX;

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, channelImportance);
            notificationChannel.setDescription(channelDescription);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A downloader failure is printed and swallowed, so startup still reaches the Intercom
        // registration and the lifecycle callbacks.
        try
        {
            initDownloader();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        Log.d("AppHome.this","This is test");
        // All three values must differ from their markers. String.matches tests the whole string
        // as a regex, and the markers hold no special characters, so this works as equality. The
        // Intercom user id is the country code plus the phone number when a code is saved: code
        // "44" with number "5550100" gives "445550100", and with code "CD" it is just "5550100".
        if(!registerProcess.matches("0") && !userID.matches("UID") && !phno.matches("PHNO"))
        {
            editor.putString("INTERCOM_REGISTERED", "1");
            editor.commit();
            editor.apply();
            String uName = phno;
            if(!cc.matches("CD"))
            {
                uName = cc+phno;
            }
            Intercom.client().registerIdentifiedUser(Registration.create().withUserId(uName));
            CommonHelper.updateIntercomName(AppClass.this);
        }
        else
        {
            // Written on every launch, so the flag reflects the current saved state rather than an
            // earlier one.
            editor.putString("INTERCOM_REGISTERED", "0");
            editor.commit();
            editor.apply();
        }

        // Registered after every SDK setup call in this method.
        registerActivityLifecycleCallbacks(new HandleActivityCallbacks());
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        try {
            MultiDex.install(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isNightModeEnabled() {
        return isNightModeEnabled;
    }

    /**
     * Changes the in-memory flag only; "NIGHT_MODE" in preferences is not updated.
     */
    public void setIsNightModeEnabled(boolean isNightModeEnabled) {
        this.isNightModeEnabled = isNightModeEnabled;
    }

    /**
     * Starts with 3 download threads and allows at most 10, and passes the application context so
     * the manager does not hold an activity.
     */
    private void initDownloader() {
        DownloadConfiguration downloadConfiguration = new DownloadConfiguration();
        downloadConfiguration.setMaxThreadNum(10);
        downloadConfiguration.setThreadNum(3);
        DownloadManager.getInstance().init(getApplicationContext(), downloadConfiguration);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }
}
