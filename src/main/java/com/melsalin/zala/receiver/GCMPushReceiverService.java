/*
 * Turns each incoming GCM push into the app's Android notifications. onMessageReceived parses the
 * bundle's message, title and JSON extra, then drops the push when registration is unfinished, no
 * user id is stored, or the user is already viewing that thread. Otherwise it hands the push to
 * sendTempNotification for a global create-conversation push, or to sendNotification for
 * everything else. sendNotification writes most pushes into the local notificationQueue table and
 * refreshes the Home screen and launcher badge. It then redraws the visible notifications from the
 * whole queue, grouped under one key, with a summary posted as id 0. The sharedPreferences and
 * editor fields are filled in onMessageReceived and read by sendNotification, so that order of
 * calls is required.
 */
package com.melsalin.zala.receiver;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.gson.Gson;
import com.melsalin.zala.AppClass;
import com.melsalin.zala.R;
import com.melsalin.zala.helpers.CommonHelper;
import com.melsalin.zala.helpers.Database;
import com.melsalin.zala.models.MyThreads;
import com.melsalin.zala.models.Notifications;
import com.melsalin.zala.models.PushNotificationExtra;
import com.melsalin.zala.ui.Conversation;
import com.melsalin.zala.ui.Home;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONObject;

/**
 * GCM delivers each push by calling onMessageReceived on this service, with the push fields in a
 * Bundle.
 */
public class GCMPushReceiverService extends GcmListenerService {
    public static final String PRIMARY_CHANNEL = "default";
    private static final String TAG = GCMPushReceiverService.class.getSimpleName();
    private static final String PREF_NAME = "USER_PREFERENCES";
    /**
     * Assigned in onMessageReceived for every push; sendNotification reads and writes the last
     * sound time through them, so they are null until the first push has been handled.
     */
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    Gson gson = new Gson();
    /**
     * Every notification built here carries this group key, which lets the id-0 summary gather the
     * per-thread notifications into one bundle.
     */
    private static final String GROUP_KEY_EMAILS = "group_key_emails";
    private static final String KEY_TEXT_REPLY = "key_text_reply";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Either value may be null when the push omits it; the logging below is wrapped in try
        // blocks so a failure there does not end the handler.
        String message = data.getString("message");
        String title = data.getString("title");
        PushNotificationExtra pushNotificationExtra = null;
        // The extra arrives as a JSON string and Gson maps it onto PushNotificationExtra; when the
        // key is absent the object stays null and later uses guard against that. Malformed JSON
        // makes Gson throw, and the exception leaves this method before anything is posted.
        if (data.containsKey("extra")) {
            pushNotificationExtra = gson.fromJson((String) data.getSerializable("extra"), PushNotificationExtra.class);
        }

        JSONObject payloadJson = new JSONObject();
        if (data.containsKey("data")) {
            payloadJson = gson.fromJson((String) data.getSerializable("data"), JSONObject.class);
            Log.d(TAG,"DATA => "+gson.toJson(pushNotificationExtra));
        }
        try {
            Log.d(TAG, message);
            Log.d(TAG, title);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Log.d(TAG, "EXTRA => " + gson.toJson(pushNotificationExtra));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reloaded for each push. The "0" and "UID" defaults below stand for registration not
        // finished and no stored user id, and either one blocks every notification for this push.
        sharedPreferences = getApplicationContext().getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        editor = sharedPreferences.edit();
        boolean sendNotification = true;
        String registerProcessCompleted = sharedPreferences.getString("REGISTER_PROCESS_COMPLETE", "0");
        String uid = sharedPreferences.getString("UID", "UID");
        // tid stays 0 when the push has no extra or carries no thread id.
        int tid = 0;
        if (pushNotificationExtra != null) {
            if (pushNotificationExtra.getTid() != 0) {
                tid = pushNotificationExtra.getTid();
            }
        }
        // The push is silenced only when the app's current Conversation screen is active and shows
        // the same thread id as the push. A push without a thread id (tid 0) is therefore also
        // silenced while a conversation whose thread id is 0 is open.
        AppClass appClass = ((AppClass) getApplicationContext());
        Conversation conversation = appClass.mainConversation;
        if (conversation != null) {
            if (conversation.isConversationViewActive()) {
                if (conversation.getThreadId() == tid) {
                    sendNotification = false;
                }
            }
        }

        // The temporary path is taken only for a ZALAGLOBAL push whose tCreate is 1. A null extra
        // or null category throws here, is caught, and leaves the flag false, so such pushes go to
        // sendNotification. matches is a whole-string regular expression match, which for these
        // literal patterns behaves like equals.
        boolean checkTempFlag = false;
        try {
            if (pushNotificationExtra.getCategory().matches("ZALAGLOBAL") && pushNotificationExtra.gettCreate() == 1) {
                checkTempFlag = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Integer.parseInt expects the stored UID to be numeric; any other value throws
        // NumberFormatException out of this method. sendTempNotification always receives a
        // non-null extra, because checkTempFlag can only become true after the extra was read.
        if (sendNotification && !registerProcessCompleted.matches("0") && !uid.matches("UID")) {
            if (checkTempFlag) {
                sendTempNotification(message, title, pushNotificationExtra, Integer.parseInt(uid));
            } else {
                sendNotification(message, title, pushNotificationExtra, Integer.parseInt(uid));
            }

        }

    }

    /**
     * Posts one standalone notification for a global push that starts a conversation with its
     * sender, and marks that sender as on Zala in the local threadUsers table. Nothing is written
     * to notificationQueue, the badge is untouched, and the grouped notifications are not redrawn.
     */
    private void sendTempNotification(String message, String title, PushNotificationExtra pushNotificationExtra, int uid) {
        Intent intent = new Intent(this, Home.class);
        // The sender's uid is the PendingIntent request code, so each sender gets its own
        // PendingIntent. FLAG_UPDATE_CURRENT below replaces the extras of an existing one for the
        // same sender rather than creating a second.
        int requestCode = pushNotificationExtra.getUid();
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String channelId = "zala";
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.zala_notification_icon)
                        .setColor(getResources().getColor(R.color.colorPrimary))
                        .setContentTitle(title)
                        .setContentText(message)
                        .setChannelId(channelId)
                        .setGroup(GROUP_KEY_EMAILS)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(message))
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                        .setAutoCancel(true);
        notificationBuilder.setSound(defaultSoundUri);
        // The database is initiated with the base context before the update runs; the where clause
        // is built by concatenating the sender uid, an int, into "uid = N".
        Database.initiate(getBaseContext());
        ContentValues cvUser = new ContentValues();
        cvUser.put("isOnZala", 1);
        Database.exeUpdateQuery("threadUsers", cvUser, "uid = " + pushNotificationExtra.getUid());
        // Home receives the sender uid under "id" together with createConversation and
        // fromNotification, so a tap opens a new conversation with that user.
        intent.putExtra("name", "Zala");
        intent.putExtra("id", pushNotificationExtra.getUid());
        intent.putExtra("fromNotification", 1);
        intent.putExtra("createConversation", 1);
        NotificationCompat.InboxStyle notification = new NotificationCompat.InboxStyle();
        // NEW_TASK is needed to start an activity from a service context, and CLEAR_TASK replaces
        // whatever task the app already had open.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent activity = PendingIntent.getActivity(this, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(activity);
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is the sender uid plus the low 32 bits of the current time in milliseconds, and
        // the sum can wrap to a negative value. Because the id changes on every call, each
        // temporary push adds a new notification instead of replacing an earlier one.
        mNotificationManager.notify(pushNotificationExtra.getUid() +(int)new Date().getTime(), notificationBuilder.build());
    }


    /**
     * Reposts a single group summary under id 0 whose inbox lines are the content of every queued
     * notification, with "You have N notifications" as summary text. Nothing is posted when
     * Database.getNotifications returns null or an empty list.
     */
    public void updateNotifications() {

        Intent intent = new Intent(this, Home.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_ONE_SHOT, so this PendingIntent can be sent only once.
        PendingIntent activity = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        String channelId = "zala";
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Dismissing the summary broadcasts deleteIntent to MyBroadcastReceiver.
        Intent deleteIntent = new Intent(GCMPushReceiverService.this, MyBroadcastReceiver.class);
        PendingIntent pendingDeleteintent = PendingIntent.getBroadcast(getApplicationContext(), 0, deleteIntent, 0);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.zala_notification_icon)
                        .setSound(sound)
                        .setColor(getResources().getColor(R.color.colorPrimary))
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setAutoCancel(true)
                        .setChannelId(channelId)
                        .setGroup(GROUP_KEY_EMAILS)
                        .setContentIntent(activity)
                        .setDeleteIntent(pendingDeleteintent);
        List<Notifications> notifications = Database.getNotifications();
        if (notifications != null) {
            Map<Integer, List<Notifications>> map = new HashMap<>();
            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notifications.size() > 0) {

                notificationBuilder.setGroup(GROUP_KEY_EMAILS);
                notificationBuilder.setGroupSummary(true);
                NotificationCompat.InboxStyle mInboxStyle = new NotificationCompat.InboxStyle();

                // One line per queued row, in the order Database.getNotifications returns them;
                // three rows give three lines and "You have 3 notifications".
                for (int itr = 0; itr < notifications.size(); itr++) {
                    mInboxStyle.addLine(notifications.get(itr).getContent());
                }

                mInboxStyle.setSummaryText("You have " + notifications.size() + " notifications");
                notificationBuilder.setStyle(mInboxStyle);
                // Id 0 is the id the summaries in sendNotification use, so this replaces any
                // summary already showing.
                mNotificationManager.notify(0, notificationBuilder.build());
            }
        }


    }

    /**
     * True only when the audio mode is MODE_IN_CALL; every other mode, including
     * MODE_IN_COMMUNICATION used by VoIP calls, gives false.
     */
    public boolean isCallActive(Context context) {
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return manager.getMode() == AudioManager.MODE_IN_CALL;
        //true if this is the case, otherwise false


    }

    /**
     * Queues the push, updates the Home list and the launcher badge, then redraws notifications
     * from the whole queue in a layout chosen by API level. On Oreo and later there is one
     * notification per thread plus a summary posted first. On Nougat it is the same layout with a
     * four-second sound throttle and the summary posted last. Below Nougat a single inbox
     * notification with id 0 is used. It reads the sharedPreferences and editor fields set by
     * onMessageReceived, so it must run after that method.
     */
    private void sendNotification(String message, String title, PushNotificationExtra pushNotificationExtra, int uid) {
        Intent intent = new Intent(this, Home.class);
        // Home may be null when that screen does not exist; each refresh below checks it together
        // with isHomeViewActive.
        Home home = ((AppClass) getApplicationContext()).home;
        int tid = 0;
        String extra = "";
        String type = "";
        Gson gson = new Gson();
        if (pushNotificationExtra != null) {
            if (pushNotificationExtra.getTid() != 0) {
                tid = pushNotificationExtra.getTid();
            }
        }
        // With a null extra, getCategory throws inside this try and type stays "". The push then
        // follows the non-silent, non-chat path and is queued with tid 0.
        try {
            extra = gson.toJson(pushNotificationExtra, PushNotificationExtra.class);
            if (pushNotificationExtra.getCategory() != null) {
                type = pushNotificationExtra.getCategory();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        Log.d(TAG, "TITLE => " + title);
        Log.d(TAG, "MESSAGE => " + message);
        Log.d(TAG, "currentApiVersion => " + currentapiVersion);
        Log.d(TAG, "OREO VERSION => "+Build.VERSION_CODES.O);
        //Normal notification
        if(type.matches("ZALACHAT")){
            if (!title.matches("Zala")) {
                if (currentapiVersion < Build.VERSION_CODES.N) {
                    message = title + ": " + message;
                }
            }
        }else{
            // On Nougat and later, non-chat text loses its " @ <thread name>:" part; the
            // per-thread notification below already uses that name as its title. For thread "Ops",
            // "Lead @ Ops: done" becomes "Lead: done". String.replace is literal, so the name
            // needs no escaping.
            if (currentapiVersion >= Build.VERSION_CODES.N) {
                MyThreads myThreads = Database.getThreadInfo(tid);
                String primaryAdmin = null;
                if (myThreads != null) {
                    if (!myThreads.getName().matches("")) {
                        primaryAdmin = myThreads.getName();
                    }
                }
                if (primaryAdmin != null) {
                    message = message.replace(" @ " + primaryAdmin + ":", ":");
                }
            }
        }

        // Stored in seconds since the epoch. The 0 default puts the first push outside any
        // throttle window, so it may sound.
        long lastNotificationTime = sharedPreferences.getLong("lastNotificationTime", 0);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String channelId = "zala";
        // Only the pre-Nougat branch posts this builder; the Oreo and Nougat branches build their
        // own summary and per-thread notifications from the queue.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.zala_notification_icon)
                        .setColor(getResources().getColor(R.color.colorPrimary))
                        .setContentTitle(title)
                        .setContentText(message)
                        .setGroup(GROUP_KEY_EMAILS)
                        .setChannelId(channelId)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setAutoCancel(true);
        // cvUser becomes the notificationQueue row. Its title and content are the values after the
        // rewrites above.
        Database.initiate(getBaseContext());
        ContentValues cvUser = new ContentValues();
        cvUser.put("title", title);
        cvUser.put("content", message);
        intent.putExtra("fromNotification", 1);


        // getTaskId is reached only for ZALATASK, a type that can only come from a non-null extra.
        if (type.matches("ZALATASK")) {
            cvUser.put("taskId", pushNotificationExtra.getTaskId());
        }
        Log.d(TAG, "THREAD ID ==========>>>>>>>>>>" + tid);
        boolean callStatus = isCallActive(getBaseContext());
        boolean allowVibrate = false;
        // Every type except the silent ZALAS is queued and may alert. ZALAGLOBAL rows are stored
        // with tid -1, so all global pushes share one queue key and one per-thread notification
        // id. The time is saved in seconds and later becomes the notification's when field.
        if (!type.matches("ZALAS")) {
            allowVibrate = true;
            if (type.matches("ZALAGLOBAL")) {
                tid = -1;
            }
            Log.d(TAG, gson.toJson(pushNotificationExtra));
            cvUser.put("extra", extra);
            cvUser.put("type", type);
            cvUser.put("tid", tid);
            cvUser.put("time", new Date().getTime() / 1000);
            Database.insertNotification("notificationQueue", cvUser);
            // Home is told about the thread with 1 for a newly queued notification; the ZALAS
            // branch below passes 0.
            if (home != null && home.isHomeViewActive()) {
                home.updateSingleThreadFromNotification(tid, 1);
            }
        } else {
            notificationBuilder.setSound(null);
            notificationBuilder.setVibrate(null);
            boolean updateSingle = false;
            try {
                // A null extra throws here and is caught, leaving updateSingle and allowVibrate
                // false.
                if (uid == pushNotificationExtra.getUid()) {
                    if (pushNotificationExtra.getIsRead() == 1) {
                        updateSingle = true;
                        allowVibrate = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (updateSingle) {
                Database.deleteNotifications(tid);
            }
            if (home != null && home.isHomeViewActive()) {
                home.updateSingleThreadFromNotification(tid, 0);
            }
        }

        // The badge shows Database's unread count; zero or less removes it. Any exception from
        // ShortcutBadger or the count query is caught, so the redraw below still runs.
        try {
            int unread = Database.getUnreadNotificationsCount();
            Log.d(TAG + ":UNREAD", "UNREAD THREADS -> " + unread);
            if (unread > 0) {
                ShortcutBadger.applyCount(getApplicationContext(), unread);
            } else {
                ShortcutBadger.removeCount(getApplicationContext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // allowVibrate gates every redraw below. It is false only for a ZALAS push that did not
        // mark one of the current user's threads as read.
        if (allowVibrate) {
            // On Oreo and later a channel must exist before posting to it. Its id and visible name
            // are both the default_notification_channel_id string, and it is created with default
            // importance.
            String notificationChannel = getString(R.string.default_notification_channel_id);
            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannelFirst = new NotificationChannel(notificationChannel, notificationChannel, NotificationManager.IMPORTANCE_DEFAULT);
                mNotificationManager.createNotificationChannel(notificationChannelFirst);
            }
            // A silent status push clears its thread through the Nougat branch's else, on Oreo too.
            if (currentapiVersion >= Build.VERSION_CODES.O && !type.matches("ZALAS")) {
                if (!type.matches("ZALAS")) {
                    Log.d(TAG+"TMP","ONLY FOR OREO");
                    List<Integer> notifIds = new ArrayList<>();
                    boolean matchOldNotification = false;
                    // When any notification of this app is already showing, only the queued rows
                    // of the current push's thread are rebuilt, and other threads keep their
                    // posted notifications. With nothing showing, every thread is rebuilt.
                    if(mNotificationManager.getActiveNotifications().length > 0){
                        matchOldNotification = true;
                    }
                    List<Notifications> notifications = Database.getNotifications();

                    if(notifications != null && notifications.size() > 0){
                        Map<Integer, List<Notifications>> notificationMap = new HashMap<>();
                        int size = notifications.size();
                        Map<Integer,Integer> groupSummaryMap = new HashMap<>();
                        Map<Integer,String> groupSummaryTitle = new HashMap<>();
                        // Rows are grouped by thread id, with 0 for rows without one.
                        // groupSummaryMap collects every thread id, filtered or not, so the
                        // summary counts all conversations. For example, queued tids 5, 5 and -1,
                        // with a notification already showing and a push for thread 5, give
                        // notificationMap {5: two rows} and the summary "2 Conversations, 3
                        // Notifications".
                        for(int itr=0;itr<notifications.size();itr++){
                                int notifTid = 0;
                                if(notifications.get(itr).getTid() != 0){
                                    notifTid = notifications.get(itr).getTid();
                                }
                                boolean needToAdd = true;
                                if(matchOldNotification && notifTid != tid){
                                    needToAdd = false;
                                }
                                if(needToAdd){
                                    List<Notifications> notif = new ArrayList<>();
                                    if(notificationMap.containsKey(notifTid)){
                                        notif = notificationMap.get(notifTid);
                                    }
                                    notif.add(notifications.get(itr));
                                    notificationMap.put(notifTid, notif);
                                }
                                groupSummaryMap.put(notifTid,notifTid);

                        }

                        //Summary Notification code
                        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        // The summary takes the current push's title and text, is marked as group
                        // summary, and is built silent and not auto-cancelled. Posting it with id
                        // 0 replaces the previous summary.
                        NotificationCompat.Builder summaryNotificationBuilder = new NotificationCompat.Builder(this, notificationChannel)
                                .setSmallIcon(R.drawable.zala_notification_icon)
                                .setColor(getResources().getColor(R.color.colorPrimary))
                                .setContentTitle(title)
                                .setContentText(message)
                                .setGroup(GROUP_KEY_EMAILS)
                                .setAutoCancel(false)
                                .setChannelId(notificationChannel)
                                .setPriority(NotificationCompat.PRIORITY_MAX)
                                .setVibrate(null)
                                .setSound(null)
                                .setGroupSummary(true);
                        NotificationCompat.InboxStyle mInboxStyle = new NotificationCompat.InboxStyle();
                        String coversConunt = "";
                        // Plural endings: one conversation and one row give "1 Conversation, 1
                        // Notification".
                        if(groupSummaryMap.size() > 1){
                            coversConunt = "s";
                        }
                        String notonv = "";
                        if(size > 1){
                            notonv = "s";
                        }
                        mInboxStyle.setSummaryText(groupSummaryMap.size()+" Conversation"+coversConunt+", "+size+" Notification"+notonv);
                        summaryNotificationBuilder.setStyle(mInboxStyle);
                        Intent summaryIntent = new Intent(this, Home.class);
                        summaryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        PendingIntent summaryActivity = PendingIntent.getActivity(this, 0, summaryIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        summaryNotificationBuilder.setContentIntent(summaryActivity);
                        summaryNotificationBuilder.setChannelId(notificationChannel);
                        // On Oreo the summary is posted before the per-thread notifications; the
                        // Nougat branch posts it after them.
                        mNotificationManager.notify(0,summaryNotificationBuilder.build());
                        //end summary notification code

                        for (Map.Entry<Integer, List<Notifications>> entry: notificationMap.entrySet()) {
                            int notificationId = entry.getKey();
                            Log.d(TAG+"TMP","Came Here in => "+notificationId);
                            List<Notifications> value = entry.getValue();
                            if(value.size() > 0){
                                Log.d(TAG+"TMP","STEP 1 => "+value.size());
                                // Built silent, with the first queued row's content as collapsed
                                // text; the title is replaced below once the thread is looked up.
                                NotificationCompat.Builder threadNotificationBuilder = new NotificationCompat.Builder(this, notificationChannel)
                                        .setSmallIcon(R.drawable.zala_notification_icon)
                                        .setColor(getResources().getColor(R.color.colorPrimary))
                                        .setContentTitle("Zala")
                                        .setContentText(value.get(0).getContent())
                                        .setVibrate(null)
                                        .setSound(null)
                                        .setAutoCancel(false)
                                        .setGroup(GROUP_KEY_EMAILS);
                                Log.d(TAG+"TMP","TID -> "+tid);
                                Log.d(TAG+"TMP","notificationId -> "+notificationId);
                                try{
                                    // whenTime ends as the newest row time, in seconds, across
                                    // this thread's rows.
                                    long whenTime = 0;
                                    // Global rows (-1) are titled "Zala". setBigContentTitle runs
                                    // for each of the first ten rows and each call overwrites the
                                    // previous one. The expanded title is therefore the content of
                                    // the last of those rows, such as row three when there are
                                    // three rows.
                                    if(notificationId == -1){
                                        Log.d(TAG+"TMP","STEP 2 => "+notificationId);
                                        NotificationCompat.InboxStyle threadInbox = new NotificationCompat.InboxStyle();
                                        String threadTitle = "Zala";
                                        whenTime = 0;
                                        for(int innerItr = 0; innerItr < value.size(); innerItr++){
                                            if(threadTitle.matches("")){
                                                threadTitle = value.get(innerItr).getTitle();
                                            }
                                            if(value.get(innerItr).getTime() > whenTime){
                                                whenTime = value.get(innerItr).getTime();
                                            }
                                            if(innerItr < 10){
                                                threadInbox.setBigContentTitle(value.get(innerItr).getContent());
                                            }
                                        }

                                        String offset = "";
                                        if(value.size() > 1){
                                            offset = "s";
                                        }
                                        threadInbox.setSummaryText(value.size()+" Notification"+offset);
                                        threadNotificationBuilder.setContentTitle(threadTitle);
                                        threadNotificationBuilder.setStyle(threadInbox);
                                        //Attach Intent
                                        Intent threadIntent = new Intent(this, Home.class);
                                        threadIntent.putExtra("name", threadTitle);
                                        threadIntent.putExtra("id", notificationId);
                                        // clickedFrom is 2 for global and unknown threads, 3 for
                                        // known threads with openConversation, and 12 for the
                                        // pre-Nougat combined notification; Home receives it as an
                                        // extra.
                                        threadIntent.putExtra("clickedFrom", 2);
                                        threadIntent.putExtra("fromNotification", 1);
                                        threadIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        PendingIntent activity = PendingIntent.getActivity(this, notificationId, threadIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                        threadNotificationBuilder.setContentIntent(activity);
                                    }else{
                                        // For a thread found locally, a non-empty name becomes the
                                        // title. A non-empty picture URL is downloaded on the
                                        // calling thread and scaled by
                                        // CommonHelper.getImageFactor. A failed download or decode
                                        // is caught, and the notification goes out without a large
                                        // icon.
                                        MyThreads myThreads = Database.getThreadInfo(notificationId);
                                        if(myThreads != null) {
                                            Log.d(TAG+"TMP","Inside thread Data");
                                            String title_data = "Zala";
                                            if(!myThreads.getName().matches("")){
                                                title_data = myThreads.getName();
                                            }
                                            if(!myThreads.getPicture().matches("")){
                                                Bitmap bmp;
                                                try {
                                                    URL url = new URL(myThreads.getPicture());
                                                    bmp = BitmapFactory.decodeStream(url.openConnection().getInputStream());
                                                    float f = CommonHelper.getImageFactor(getResources());
                                                    threadNotificationBuilder.setLargeIcon(Bitmap.createScaledBitmap(bmp, (int) (bmp.getWidth() * f), (int) (bmp.getHeight() * f), false));

                                                } catch (Exception ie) {
                                                    ie.printStackTrace();
                                                }
                                            }
                                            NotificationCompat.InboxStyle threadInbox = new NotificationCompat.InboxStyle();
                                            whenTime = 0;
                                            // Only the first ten rows become inbox lines, while
                                            // the summary counts them all; twelve rows give ten
                                            // lines and "12 Notifications".
                                            for(int innerItr = 0; innerItr < value.size(); innerItr++){
                                                if(title_data.matches("")){
                                                    title_data = value.get(innerItr).getTitle();
                                                }
                                                if(value.get(innerItr).getTime() > whenTime){
                                                    whenTime = value.get(innerItr).getTime();
                                                }
                                                if(innerItr < 10){
                                                    threadInbox.addLine(value.get(innerItr).getContent());
                                                }
                                            }
                                            String offset = "";
                                            if(value.size() > 1){
                                                offset = "s";
                                            }
                                            threadInbox.setSummaryText(value.size()+" Notification"+offset);
                                            threadNotificationBuilder.setContentTitle(title_data);
                                            threadNotificationBuilder.setStyle(threadInbox);
                                            //Attach Intent
                                            Intent threadIntent = new Intent(this, Home.class);
                                            threadIntent.putExtra("name", title_data);
                                            threadIntent.putExtra("id", notificationId);
                                            threadIntent.putExtra("fromNotification", 1);
                                            threadIntent.putExtra("clickedFrom", 3);
                                            threadIntent.putExtra("openConversation", 1);
                                            threadIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            PendingIntent activity = PendingIntent.getActivity(this, notificationId, threadIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                            threadNotificationBuilder.setContentIntent(activity);

                                        }else{

                                            Log.d(TAG+"TMP","STEP 3 ****** HELL => "+notificationId);
                                            NotificationCompat.InboxStyle threadInbox = new NotificationCompat.InboxStyle();
                                            String threadTitle = "Zala";
                                            whenTime = 0;
                                            for(int innerItr = 0; innerItr < value.size(); innerItr++){
                                                if(threadTitle.matches("")){
                                                    threadTitle = value.get(innerItr).getTitle();
                                                }
                                                if(value.get(innerItr).getTime() > whenTime){
                                                    whenTime = value.get(innerItr).getTime();
                                                }
                                                if(innerItr < 10){
                                                    threadInbox.setBigContentTitle(value.get(innerItr).getContent());
                                                }
                                            }

                                            String offset = "";
                                            if(value.size() > 1){
                                                offset = "s";
                                            }
                                            threadInbox.setSummaryText(value.size()+" Notification"+offset);
                                            threadNotificationBuilder.setContentTitle(threadTitle);
                                            threadNotificationBuilder.setStyle(threadInbox);
                                            //Attach Intent
                                            Intent threadIntent = new Intent(this, Home.class);
                                            threadIntent.putExtra("name", threadTitle);
                                            threadIntent.putExtra("id", notificationId);
                                            threadIntent.putExtra("clickedFrom", 2);
                                            threadIntent.putExtra("fromNotification", 1);
                                            threadIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            PendingIntent activity = PendingIntent.getActivity(this, notificationId, threadIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                            threadNotificationBuilder.setContentIntent(activity);
                                        }
                                    }
                                    // If no row carried a time, now is used. setWhen takes
                                    // milliseconds, hence the multiplication of the stored
                                    // seconds.
                                    if(whenTime == 0){
                                        whenTime = new Date().getTime()/1000;
                                    }
                                    threadNotificationBuilder.setWhen(whenTime*1000);
                                    threadNotificationBuilder.setShowWhen(true);
                                    // A failure while building one thread's notification is caught
                                    // here, so the remaining threads are still posted.
                                    mNotificationManager.notify(notificationId, threadNotificationBuilder.build());
                                }catch (Exception e1){
                                    e1.printStackTrace();
                                }
                            }
                        }
                    }

                }
            } else if (currentapiVersion >= Build.VERSION_CODES.N) {
                if (!type.matches("ZALAS")) {
                    List<Integer> notifIds = new ArrayList<>();
                    boolean matchOldNotification = false;
                    if(mNotificationManager.getActiveNotifications().length > 0){
                        matchOldNotification = true;
                    }
                    List<Notifications> notifications = Database.getNotifications();
                    // Grouping, filtering and summary text work as in the Oreo branch. A null or
                    // empty queue instead clears every notification.
                    if(notifications != null){
                        if(notifications.size() > 0){
                            Map<Integer, List<Notifications>> map = new HashMap<>();
                            int size = notifications.size();
                            Map<Integer,Integer> groupSummaryMap = new HashMap<>();
                            for(int itr=0;itr<notifications.size();itr++){
                                int notifTid = 0;
                                if(notifications.get(itr).getTid() != 0){
                                    notifTid = notifications.get(itr).getTid();
                                }
                                boolean needToAdd = true;
                                if(matchOldNotification && notifTid != tid){
                                    needToAdd = false;
                                }
                                if(needToAdd){
                                    List<Notifications> notif = new ArrayList<>();
                                    if(map.containsKey(notifTid)){
                                        notif = map.get(notifTid);
                                    }
                                    notif.add(notifications.get(itr));
                                    map.put(notifTid, notif);
                                }
                                groupSummaryMap.put(notifTid,notifTid);
                            }
                            Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            // This summary is auto-cancelled and posted with id 0 only after every
                            // thread notification.
                            NotificationCompat.Builder summaryNotificationBuilder = new NotificationCompat.Builder(this, notificationChannel)
                                    .setSmallIcon(R.drawable.zala_notification_icon)
                                    .setColor(getResources().getColor(R.color.colorPrimary))
                                    .setContentTitle(title)
                                    .setContentText(message)
                                    .setGroup(GROUP_KEY_EMAILS)
                                    .setAutoCancel(true)
                                    .setChannelId(notificationChannel)
                                    .setVibrate(null)
                                    .setSound(null)
                                    .setGroupSummary(true);
                            NotificationCompat.InboxStyle mInboxStyle = new NotificationCompat.InboxStyle();
                            String coversConunt = "";
                            if(groupSummaryMap.size() > 1){
                                coversConunt = "s";
                            }
                            String notonv = "";
                            if(size > 1){
                                notonv = "s";
                            }
                            mInboxStyle.setSummaryText(groupSummaryMap.size()+" Conversation"+coversConunt+", "+size+" Notification"+notonv);
                            summaryNotificationBuilder.setStyle(mInboxStyle);
                            Intent summaryIntent = new Intent(this, Home.class);
                            summaryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            PendingIntent summaryActivity = PendingIntent.getActivity(this, 0, summaryIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            summaryNotificationBuilder.setContentIntent(summaryActivity);
                            summaryNotificationBuilder.setChannelId(notificationChannel);
                            for (Map.Entry<Integer, List<Notifications>> entry: map.entrySet()) {
                                int notificationId = entry.getKey();
                                Log.d(TAG,"Came Here in => "+notificationId);
                                List<Notifications> value = entry.getValue();
                                if(value.size() > 0){
                                    Log.d(TAG,"STEP 1 => "+value.size());
                                    NotificationCompat.Builder threadNotificationBuilder = new NotificationCompat.Builder(this, notificationChannel)
                                            .setSmallIcon(R.drawable.zala_notification_icon)
                                            .setColor(getResources().getColor(R.color.colorPrimary))
                                            .setContentTitle("Zala")
                                            .setChannelId(notificationChannel)
                                            .setContentText(value.get(0).getContent())
                                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                                            .setGroup(GROUP_KEY_EMAILS);
                                    Log.d(TAG,"TID -> "+tid);
                                    Log.d(TAG,"notificationId -> "+notificationId);
                                    // Only the notification for the current push's own thread may
                                    // sound, and only if the last sound was more than four seconds
                                    // ago. With lastNotificationTime 1000, a push at 1003 is
                                    // silent (1000 >= 999), while one at 1005 sounds and stores
                                    // 1005. Global pushes qualify too, because their tid and
                                    // notification id are both -1.
                                    if(tid == notificationId && notificationId != 0){
                                        if(lastNotificationTime >= (new Date().getTime() / 1000)-4){
                                            threadNotificationBuilder.setVibrate(null);
                                            threadNotificationBuilder.setSound(null);
                                        }else{
                                            try{
                                                // The new time is persisted through editor, so the
                                                // next push within four seconds stays silent.
                                                editor.putLong("lastNotificationTime", new Date().getTime() / 1000);
                                                editor.apply();
                                                editor.commit();
                                            }catch (Exception e){
                                                e.printStackTrace();
                                            }

                                            if(!type.matches("ZALAS")){
                                                threadNotificationBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
                                                threadNotificationBuilder.setSound(sound);
                                            }else{
                                                threadNotificationBuilder.setVibrate(null);
                                                threadNotificationBuilder.setSound(null);
                                            }
                                        }
                                    }else{
                                        threadNotificationBuilder.setVibrate(null);
                                        threadNotificationBuilder.setSound(null);
                                    }
                                    try {
                                        if(notificationId == -1){
                                            Log.d(TAG,"STEP 2 => "+notificationId);
                                            NotificationCompat.InboxStyle threadInbox = new NotificationCompat.InboxStyle();
                                            String threadTitle = "Zala";
                                            for(int innerItr = 0; innerItr < value.size(); innerItr++){
                                                if(threadTitle.matches("")){
                                                    threadTitle = value.get(innerItr).getTitle();
                                                }

                                                if(innerItr < 10){
                                                    threadInbox.setBigContentTitle(value.get(innerItr).getContent());
                                                }
                                            }
                                            String offset = "";
                                            if(value.size() > 1){
                                                offset = "s";
                                            }
                                            threadInbox.setSummaryText(value.size()+" Notification"+offset);
                                            threadNotificationBuilder.setContentTitle(threadTitle);
                                            threadNotificationBuilder.setStyle(threadInbox);
                                            //Attach Intent
                                            Intent threadIntent = new Intent(this, Home.class);
                                            threadIntent.putExtra("name", threadTitle);
                                            threadIntent.putExtra("id", notificationId);
                                            threadIntent.putExtra("clickedFrom", 2);
                                            threadIntent.putExtra("fromNotification", 1);
                                            threadIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            PendingIntent activity = PendingIntent.getActivity(this, notificationId, threadIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                            threadNotificationBuilder.setContentIntent(activity);
                                            // This part runs only below Oreo, because on Oreo
                                            // ZALAS pushes are the only ones reaching this branch
                                            // and they skip it; channel ids are ignored there.
                                            threadNotificationBuilder.setChannelId("zala");
                                            mNotificationManager.notify(notificationId, threadNotificationBuilder.build());
                                        }else{
                                            MyThreads myThreads = Database.getThreadInfo(notificationId);
                                            if(myThreads != null) {
                                                String title_data = "Zala";
                                                if(!myThreads.getName().matches("")){
                                                    title_data = myThreads.getName();
                                                }
                                                if(!myThreads.getPicture().matches("")){
                                                    Bitmap bmp;
                                                    try {
                                                        URL url = new URL(myThreads.getPicture());
                                                        bmp = BitmapFactory.decodeStream(url.openConnection().getInputStream());
                                                        float f = CommonHelper.getImageFactor(getResources());
                                                        threadNotificationBuilder.setLargeIcon(Bitmap.createScaledBitmap(bmp, (int) (bmp.getWidth() * f), (int) (bmp.getHeight() * f), false));

                                                    } catch (Exception ie) {
                                                        ie.printStackTrace();
                                                    }
                                                }
                                                NotificationCompat.InboxStyle threadInbox = new NotificationCompat.InboxStyle();
                                                for(int innerItr = 0; innerItr < value.size(); innerItr++){
                                                    if(title_data.matches("")){
                                                        title_data = value.get(innerItr).getTitle();
                                                    }

                                                    if(innerItr < 10){
                                                        threadInbox.addLine(value.get(innerItr).getContent());
                                                    }
                                                }
                                                String offset = "";
                                                if(value.size() > 1){
                                                    offset = "s";
                                                }
                                                threadInbox.setSummaryText(value.size()+" Notification"+offset);
                                                threadNotificationBuilder.setContentTitle(title_data);
                                                threadNotificationBuilder.setStyle(threadInbox);
                                                //Attach Intent
                                                Intent threadIntent = new Intent(this, Home.class);
                                                threadIntent.putExtra("name", title_data);
                                                threadIntent.putExtra("id", notificationId);
                                                threadIntent.putExtra("fromNotification", 1);
                                                threadIntent.putExtra("clickedFrom", 3);
                                                threadIntent.putExtra("openConversation", 1);
                                                threadIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                PendingIntent activity = PendingIntent.getActivity(this, notificationId, threadIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                                threadNotificationBuilder.setContentIntent(activity);
                                                threadNotificationBuilder.setChannelId("zala");
                                                threadNotificationBuilder.setGroup(GROUP_KEY_EMAILS);
                                                mNotificationManager.notify(notificationId, threadNotificationBuilder.build());
                                            }else{
                                                Log.d(TAG,"STEP 3 ****** HELL => "+notificationId);
                                                NotificationCompat.InboxStyle threadInbox = new NotificationCompat.InboxStyle();
                                                String threadTitle = "Zala";
                                                for(int innerItr = 0; innerItr < value.size(); innerItr++){
                                                    if(threadTitle.matches("")){
                                                        threadTitle = value.get(innerItr).getTitle();
                                                    }

                                                    // Unknown threads use only the first four rows for
                                                    // the overwritten expanded title, so it ends as the
                                                    // content of the last of those four.
                                                    if(innerItr < 4){
                                                        threadInbox.setBigContentTitle(value.get(innerItr).getContent());
                                                    }
                                                }

                                                String offset = "";
                                                if(value.size() > 1){
                                                    offset = "s";
                                                }
                                                threadInbox.setSummaryText(value.size()+" Notification"+offset);
                                                threadNotificationBuilder.setContentTitle(threadTitle);
                                                threadNotificationBuilder.setStyle(threadInbox);
                                                //Attach Intent
                                                Intent threadIntent = new Intent(this, Home.class);
                                                threadIntent.putExtra("name", threadTitle);
                                                threadIntent.putExtra("id", notificationId);
                                                threadIntent.putExtra("clickedFrom", 2);
                                                threadIntent.putExtra("fromNotification", 1);
                                                threadIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                PendingIntent activity = PendingIntent.getActivity(this, notificationId, threadIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                                threadNotificationBuilder.setContentIntent(activity);
                                                threadNotificationBuilder.setChannelId("zala");
                                                mNotificationManager.notify(notificationId, threadNotificationBuilder.build());
                                            }


                                        }
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }

                            }
                            // Posted after the loop, so the id-0 summary reflects a queue whose
                            // thread notifications are already up.
                            mNotificationManager.notify(0,summaryNotificationBuilder.build());
                        }else{
                            // An empty or null queue means nothing is pending, and cancelAll
                            // removes every notification of this app, the summary included.
                            mNotificationManager.cancelAll();
                        }

                    }else{
                        mNotificationManager.cancelAll();
                    }


                }else{
                    // A read-status push removes its thread's notification by id. When at most one
                    // notification remains afterwards, cancelAll clears it as well, so a lone id-0
                    // summary is also removed.
                    mNotificationManager.cancel(tid);
                    if(mNotificationManager.getActiveNotifications().length == 0){
                        mNotificationManager.cancelAll();
                    }else if(mNotificationManager.getActiveNotifications().length == 1){
                        mNotificationManager.cancelAll();
                    }
                }
            } else {
                List<Notifications> notifications = Database.getNotifications();
                if (notifications != null) {
                    Map<Integer, List<Notifications>> map = new HashMap<>();
                    notificationBuilder.setGroup(GROUP_KEY_EMAILS);
                    notificationBuilder.setGroupSummary(true);
                    NotificationCompat.InboxStyle mInboxStyle = new NotificationCompat.InboxStyle();
                    Map<String, Integer> summMap = new HashMap<>();
                    String updatedLine = "Zala";
                    boolean allTasksSame = true;
                    int taskId = 0;
                    boolean allThreadSame = true;
                    int threadId = 0;
                    // summMap is keyed on the current push's type, not each row's. It keeps the
                    // first row's task or thread id, and only rows whose own type is set are
                    // considered.
                    for (int itr = 0; itr < notifications.size(); itr++) {
                        if (notifications.get(itr).getType() != null) {
                            if (type.matches("ZALATASK")) {
                                if (!summMap.containsKey("ZALATASK")) {
                                    summMap.put("ZALATASK", notifications.get(itr).getTaskId());

                                } else {
                                    int data = summMap.get("ZALATASK");
                                    if (data == notifications.get(itr).getTaskId()) {

                                    }
                                }
                            } else if (type.matches("ZALACHAT")) {
                                if (!summMap.containsKey("ZALACHAT")) {
                                    summMap.put("ZALACHAT", notifications.get(itr).getTid());

                                } else {
                                    int data = summMap.get("ZALACHAT");
                                    if (data == notifications.get(itr).getTid()) {

                                    }
                                }
                            } else if (type.matches("ZALAL")) {
                                if (!summMap.containsKey("ZALAL")) {
                                    summMap.put("ZALAL", notifications.get(itr).getTid());

                                } else {
                                    int data = summMap.get("ZALAL");
                                    if (data == notifications.get(itr).getTid()) {

                                    }
                                }
                            }
                        }
                        // allThreadSame stays true only while every row has a non-zero tid equal
                        // to the first. updatedLine takes the title of each row checked while the
                        // flag holds, and is set before the comparison. Rows with tids 7, 7, 9, 9
                        // and titles A, B, C, D give the line prefixes A, B, C, C.
                        if (notifications.get(itr).getTid() != 0 && allThreadSame) {
                            if (threadId == 0) {
                                threadId = notifications.get(itr).getTid();
                            }

                            updatedLine = notifications.get(itr).getTitle();
                            if (threadId != notifications.get(itr).getTid()) {
                                allThreadSame = false;
                            }
                        } else {
                            allThreadSame = false;
                        }
                        // allTasksSame follows the same rule for task ids: every row needs a
                        // non-zero task id equal to the first.
                        if (notifications.get(itr).getTaskId() != 0 && allTasksSame) {
                            if (taskId == 0) {
                                taskId = notifications.get(itr).getTaskId();
                            }

                            if (taskId != notifications.get(itr).getTaskId()) {
                                allTasksSame = false;
                            }
                        } else {
                            allTasksSame = false;
                        }
                        mInboxStyle.addLine(updatedLine + ": " + notifications.get(itr).getContent());
                    }
                    notificationBuilder.setContentTitle("Zala");
                    mInboxStyle.setSummaryText("You have " + notifications.size() + " notifications");
                    notificationBuilder.setStyle(mInboxStyle);


                    // A shared task wins over a shared thread. With an empty queue both flags stay
                    // true, so the task branch runs with taskId and threadId 0.
                    if (allThreadSame == true || allTasksSame == true) {
                        if (allTasksSame == true) {
                            // A local task id of 0 means the task is not stored locally. The
                            // server id is then passed with isLive 1; otherwise the local id is
                            // passed.
                            int localTaskId = Database.getLocalTaskId(taskId);
                            intent.putExtra("tid", threadId);
                            intent.putExtra("openTaskDetails", 1);
                            if (localTaskId == 0) {
                                intent.putExtra("taskId", taskId);
                                intent.putExtra("isLive", 1);
                            } else {
                                intent.putExtra("taskId", localTaskId);
                            }

                        } else if (allThreadSame == true) {
                            // The conversation opens only when the current push itself has a
                            // thread id. The title then switches from the last matching row's
                            // title to the stored thread name, when one exists, and the thread
                            // picture is fetched as in the Nougat branch.
                            if (tid != 0) {
                                intent.putExtra("name", updatedLine);
                                intent.putExtra("id", threadId);
                                intent.putExtra("openConversation", 1);
                                MyThreads myThreads = Database.getThreadInfo(threadId);
                                if (myThreads != null) {
                                    if (!myThreads.getName().matches("")) {
                                        updatedLine = myThreads.getName();
                                    }
                                    if (!myThreads.getPicture().matches("")) {
                                        Bitmap bmp;
                                        try {
                                            URL url = new URL(myThreads.getPicture());
                                            bmp = BitmapFactory.decodeStream(url.openConnection().getInputStream());
                                            float f = CommonHelper.getImageFactor(getResources());
                                            notificationBuilder.setLargeIcon(Bitmap.createScaledBitmap(bmp, (int) (bmp.getWidth() * f), (int) (bmp.getHeight() * f), false));

                                        } catch (Exception ie) {
                                        }
                                    }
                                }
                                notificationBuilder.setContentTitle(updatedLine);
                            }
                        }
                    }
                    intent.putExtra("clickedFrom", 12);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // Request code 0 with FLAG_UPDATE_CURRENT, so the extras set above replace
                    // those of the previous combined notification's PendingIntent.
                    PendingIntent activity = PendingIntent.getActivity(this, 0, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    notificationBuilder.setContentIntent(activity);
                    if (!type.matches("ZALAS")) {
                        notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                        notificationBuilder.setVibrate(new long[1000]);
                    } else {
                        notificationBuilder.setSound(null);
                        notificationBuilder.setVibrate(null);
                    }
                    Log.d(TAG, "Last Notification time => " + lastNotificationTime);
                    Log.d(TAG, "Current - 5 => " + ((new Date().getTime() / 1000) - 5));
                    // A five-second throttle overrides the sound and vibration set just above.
                    // With lastNotificationTime 1000, a push at 1005 stays silent (1000 >= 1000),
                    // while one at 1006 alerts and stores 1006. A ZALAS push that gets this far
                    // also stores the time while staying silent.
                    if (lastNotificationTime >= (new Date().getTime() / 1000) - 5) {
                        Log.d(TAG, "Came Here in no vibrate and sound");
                        notificationBuilder.setSound(null);
                        notificationBuilder.setVibrate(null);
                    } else {
                        Log.d(TAG, "Came Here in vibrate and sound ****");
                        try {
                            editor.putLong("lastNotificationTime", new Date().getTime() / 1000);
                            editor.apply();
                            editor.commit();
                        } catch (Exception e) {
                        }

                        if (!type.matches("ZALAS")) {
                            notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                            notificationBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
                        } else {
                            notificationBuilder.setVibrate(null);
                            notificationBuilder.setSound(null);
                        }
                    }

                    // getActiveNotifications needs Marshmallow, so below it the notification is
                    // always posted. On Marshmallow and later a ZALAS push posts id 0 only when
                    // some notification of this app is already showing. It uses
                    // Database.getLastUnreadNotification as the text when that is non-empty, and
                    // never brings up a new notification.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!type.matches("ZALAS")) {
                            mNotificationManager.notify(0, notificationBuilder.build());
                        } else {
                            if (mNotificationManager.getActiveNotifications().length > 0) {
                                String lastUnreadData = Database.getLastUnreadNotification();
                                if (lastUnreadData != null) {
                                    if (!lastUnreadData.matches("")) {
                                        notificationBuilder.setContentText(lastUnreadData);
                                    }
                                }
                                mNotificationManager.notify(0, notificationBuilder.build());
                            }
                        }
                    } else {
                        mNotificationManager.notify(0, notificationBuilder.build());
                    }

                }else{
                    // A null queue clears every notification of this app.
                    mNotificationManager.cancelAll();
                }
            }
        }
        Log.d(TAG,"**********    END    **********");
    }

}
