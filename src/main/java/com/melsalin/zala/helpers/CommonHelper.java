package com.melsalin.zala.helpers;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;
import com.melsalin.zala.AppClass;
import com.melsalin.zala.R;
import com.melsalin.zala.crons.ProcessCheckOnlineUsers;
import com.melsalin.zala.crons.ProcessFilesQueue;
import com.melsalin.zala.crons.ProcessQueue;
import com.melsalin.zala.crons.PubNubReauth;
import com.melsalin.zala.ui.CCUpdate;
import com.melsalin.zala.ui.Home;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.UserAttributes;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers shared by the whole app: formatting, unit conversion, files and paths, dialogs,
 * analytics, the background crons and the plan checks. Settings are read from the same
 * "USER_PREFERENCES" file as the rest of the app.
 */
public class CommonHelper {

    private static final String TAG = CommonHelper.class.getSimpleName();
    private static final String PREF_NAME = "USER_PREFERENCES";
    private static final String APP_FOLDER = "Zala";

    /**
     * Attachment types as stored in isPhoto / isImage and sent as "type": 0 is a plain message.
     */
    private static final int ATTACHMENT_IMAGE = 1;
    private static final int ATTACHMENT_VIDEO = 2;
    private static final int ATTACHMENT_DOCUMENT = 3;
    private static final int ATTACHMENT_AUDIO = 4;

    private static final List<String> IMAGE_EXTENSIONS = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");
    private static final List<String> VIDEO_EXTENSIONS = Arrays.asList("mp4", "3gp", "mkv", "mov", "avi", "webm", "m4v");
    private static final List<String> AUDIO_EXTENSIONS = Arrays.asList("mp3", "m4a", "aac", "wav", "amr", "ogg", "flac");

    private CommonHelper() {
    }

    /* ================= Formatting (times are epoch seconds) ================= */

    private static String format(String pattern, long seconds) {
        // Epoch seconds become milliseconds in long arithmetic, so no overflow. The device locale
        // and zone shape the text.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(seconds * 1000));
    }

    private static boolean sameYear(long seconds) {
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(seconds * 1000);
        // Both years are taken in the default time zone, so a time near midnight on New Year's Eve
        // follows the device's zone.
        return then.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);
    }

    /**
     * Date header of the chat and upload date of an attachment, for example "Fri, Jan 5, 2018".
     */
    public static String formatDate(long seconds) {
        return format("EEE, MMM d, yyyy", seconds);
    }

    /**
     * Short due date of a task row: "Jan 5, 3:30 PM" this year, "Jan 5, 2017" in another year.
     */
    public static String formatDueDate(long seconds) {
        return sameYear(seconds) ? format("MMM d, h:mm a", seconds) : format("MMM d, yyyy", seconds);
    }

    /**
     * Full due or creation date, for example "Fri, Jan 5, 2018 at 3:30 PM".
     */
    public static String fullFormatDueDate(long seconds) {
        return format("EEE, MMM d, yyyy 'at' h:mm a", seconds);
    }

    /**
     * The due value as the backend takes it: a date and time read as UTC. The callers pass the due
     * less the zone's offset, so the local wall time of that value is the due's UTC time.
     */
    public static String formatTime(long seconds) {
        // Locale.US keeps the digits ASCII whatever the device language, so the backend can parse
        // the value.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(seconds * 1000));
    }

    public static String formatOnlyDate(long seconds) {
        return format("MMM d, yyyy", seconds);
    }

    public static String formatOnlyTime(long seconds) {
        return format("h:mm a", seconds);
    }

    /**
     * The time for today's items, the day for this year's, the full date for older ones.
     */
    public static String formatSmartTime(long seconds) {
        // isToday checks the local calendar day, not the last 24 hours.
        if (DateUtils.isToday(seconds * 1000)) {
            return formatOnlyTime(seconds);
        }
        // "Jan 5" within this year, "Jan 5, 2017" for earlier years.
        return sameYear(seconds) ? format("MMM d", seconds) : formatOnlyDate(seconds);
    }

    /**
     * Recorder and player clock, for example 75 gives "00:01:15".
     */
    public static String formatSeconds(int seconds) {
        // Hours do not wrap at 24: 3725 gives "01:02:05" and 90000 gives "25:00:00".
        return String.format(Locale.getDefault(), "%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }

    /**
     * Logged time is kept in minutes: 135 gives "2 h 15 mins". Nothing logged gives "".
     */
    public static String formatLoggedHour(int minutes) {
        if (minutes <= 0) {
            return "";
        }
        String text = "";
        // 60 gives "1 h", 1 gives "1 min", 61 gives "1 h 1 min".
        if (minutes / 60 > 0) {
            text = (minutes / 60) + " h";
        }
        if (minutes % 60 > 0) {
            text += (text.equals("") ? "" : " ") + (minutes % 60) + (minutes % 60 == 1 ? " min" : " mins");
        }
        return text;
    }

    /**
     * Last-seen line of a one-to-one thread, for example "last seen 5 minutes ago".
     */
    public static String timeAgo(Context context, long millis) {
        // Minute resolution, so spans under a minute are not reported in seconds.
        return "last seen " + DateUtils.getRelativeTimeSpanString(millis, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
    }

    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        // Below one unit the count is printed raw, as in "999 B".
        if (bytes < unit) {
            return bytes + " B";
        }
        // exp is the power of the unit: 1536 bytes with si false gives exp 1, prefix "Ki" and "1.5
        // KiB"; 1500 with si true gives "1.5 kB".
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.getDefault(), "%.1f %sB", bytes / Math.pow(unit, exp), prefix);
    }

    public static String implodeIntList(List<Integer> list, String glue) {
        return TextUtils.join(glue, list);
    }

    public static String implodeStrList(List<String> list, String glue) {
        return TextUtils.join(glue, list);
    }

    /**
     * Reads the first "%||...||%" placeholder of a system message. The placeholder holds a number,
     * optionally followed by "||" and a display name: it gives {number, name}, the number standing
     * in for a missing name. Null when no placeholder is left, which ends the callers' loops.
     */
    public static String[] getUserName(String message) {
        if (message == null) {
            return null;
        }
        int start = message.indexOf("%||");
        int end = message.indexOf("||%");
        // Both markers are found by their first occurrence. A "||%" that comes before the first
        // "%||" gives null.
        if (start < 0 || end < start + 3) {
            return null;
        }
        // The limit of 2 keeps a name that itself contains "||" whole. "%||12||%" gives {"12",
        // "12"}.
        String[] parts = message.substring(start + 3, end).split("\\|\\|", 2);
        return new String[]{parts[0], parts.length > 1 ? parts[1] : parts[0]};
    }

    /* ================= Units ================= */

    public static int convertDpToPixel(Context context, float dp) {
        // 16 dp at density 3 gives 48 px, rounded to the nearest pixel.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int convertPixelsToDp(Context context, float px) {
        // 48 px at density 2 gives 24 dp.
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    public static int convertSpToPixel(Context context, int sp) {
        // Unlike dp, sp also follows the user's font scale setting.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics()));
    }

    /**
     * Scale for a notification's large icon, 1 on an xxhdpi screen.
     */
    public static float getImageFactor(Resources resources) {
        // An hdpi screen (density 1.5) gives 0.5.
        return resources.getDisplayMetrics().density / 3f;
    }

    /* ================= Files ================= */

    /**
     * Lower-case hex MD5 of the stream, which is read to its end and closed.
     */
    public static String md5(FileInputStream inputStream) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // The stream is read in 8 KB chunks, so a large file is never held in memory.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // "%02x" keeps each byte's leading zero, so the result is always 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Wrapped so that callers handle a single exception type.
            throw new IOException(e);
        } finally {
            // Closed even when reading fails, so the caller must not reuse the stream.
            inputStream.close();
        }
    }

    private static File appFolder(String name) {
        File folder = new File(Environment.getExternalStorageDirectory(), APP_FOLDER + File.separator + name);
        // A failed mkdirs is only logged; the folder is returned anyway and may not exist. Parent
        // folders such as Zala are created too.
        if (!folder.exists() && !folder.mkdirs()) {
            Log.d(TAG, "Could not create " + folder.getAbsolutePath());
        }
        return folder;
    }

    /**
     * Makes sure Zala/Files exists on external storage.
     */
    public static void checkAppFolder() {
        appFolder("Files");
    }

    /**
     * Zala/Files, where downloads and recordings are kept.
     */
    public static File getDownloadFolder() {
        return appFolder("Files");
    }

    /**
     * Zala/Temp, for intermediate files such as compressed videos.
     */
    public static File getTempFolder() {
        return appFolder("Temp");
    }

    /**
     * The extension with its dot, ".pdf" for "report.pdf"; "" when there is none.
     */
    public static String getExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // Only the last dot counts: "archive.tar.gz" gives ".gz".
        return dot >= 0 ? fileName.substring(dot) : "";
    }

    /**
     * The lower-case extension without its dot, "pdf" for "Report.PDF"; "" when there is none.
     */
    public static String getExtensionFromName(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot >= 0 ? fileName.substring(dot + 1).toLowerCase(Locale.US) : "";
    }

    /**
     * The name without its extension, "clip" for "clip.mp4".
     */
    public static String getOnlyName(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // dot > 0 keeps a name that starts with a dot, such as ".nomedia", whole.
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    /**
     * Attachment type of an extension (with or without its dot): 1 image, 2 video, 4 audio, and 3
     * for any other document.
     */
    public static int getAttachmentType(String extension) {
        // Null or blank input falls through to 3, a document.
        String ext = extension == null ? "" : extension.trim().toLowerCase(Locale.US);
        if (ext.startsWith(".")) {
            ext = ext.substring(1);
        }
        if (IMAGE_EXTENSIONS.contains(ext)) {
            return ATTACHMENT_IMAGE;
        } else if (VIDEO_EXTENSIONS.contains(ext)) {
            return ATTACHMENT_VIDEO;
        } else if (AUDIO_EXTENSIONS.contains(ext)) {
            return ATTACHMENT_AUDIO;
        }
        return ATTACHMENT_DOCUMENT;
    }

    /**
     * Shown when no installed app opens a file of this extension.
     */
    public static String errorMessage(String extension) {
        return "No app found to open ." + extension + " files";
    }

    /**
     * A file system path for a content, document or file Uri; null when the provider keeps no file
     * path (the caller then copies the stream).
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            // Document ids look like "primary:DCIM/a.jpg" or "image:42": a volume or media kind, a
            // colon, then the rest.
            String[] split = docId.split(":");
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                // Only the primary volume is mapped to a path; other volumes give null.
                if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                    return Environment.getExternalStorageDirectory() + File.separator + split[1];
                }
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                if (docId.startsWith("raw:")) {
                    // A "raw:" id already carries the file path after its four-character prefix.
                    return docId.substring(4);
                }
                try {
                    // Any other download id must be numeric. A non-numeric id gives null rather
                    // than throwing.
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                    return getDataColumn(context, contentUri, null, null);
                } catch (NumberFormatException e) {
                    return null;
                }
            } else if ("com.android.providers.media.documents".equals(uri.getAuthority()) && split.length > 1) {
                Uri contentUri = null;
                if ("image".equals(split[0])) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(split[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                // "image:42" is looked up as _id 42 in the images table. Other media kinds give
                // null.
                return contentUri == null ? null : getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
            }
            return null;
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(context, uri, null, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    private static String getColumn(Context context, Uri uri, String column, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{column}, selection, selectionArgs, null);
            // Only the first row is read. Any failure, or a column the provider lacks, gives null.
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                return index >= 0 ? cursor.getString(index) : null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed on every path, including after an exception.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        return getColumn(context, uri, MediaStore.MediaColumns.DATA, selection, selectionArgs);
    }

    /**
     * The display name that the content provider gives the Uri, or null.
     */
    public static String getDisplayNameColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        return getColumn(context, uri, OpenableColumns.DISPLAY_NAME, selection, selectionArgs);
    }

    /**
     * Decodes the image and turns it upright as its EXIF orientation says. Null when the file is
     * not an image.
     */
    public static Bitmap checkImageRotation(Context context, String path) {
        // The full-size image is decoded before rotating, so large photos need that much memory.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return null;
        }
        int degrees = 0;
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                degrees = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                degrees = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                degrees = 270;
            }
        } catch (IOException e) {
            // Unreadable EXIF leaves degrees at 0, and the bitmap is returned as decoded.
            e.printStackTrace();
        }
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // createBitmap can return the source itself. Only a new bitmap allows recycling the
        // original.
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    /* ================= Device ================= */

    public static boolean isDeviceSupportCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    public static boolean isEmulator() {
        // These are build values that emulators commonly report. logAnalytics uses this to keep
        // emulator events out of Mixpanel.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT);
    }

    public static boolean appInstalledOrNot(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens this app's page in the system settings, where denied permissions can be granted.
     */
    public static void openAppSettingsPage(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        // Needed to start an activity from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /* ================= Messages ================= */

    /**
     * An error the user has to acknowledge. Must be called on the UI thread.
     */
    public static void showError(Context context, String message) {
        new MaterialDialog.Builder(context)
                .content(message)
                .positiveText("Okay")
                .show();
    }

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showNotice(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /* ================= User and settings ================= */

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The signed-in user's id from the UID setting, 0 when nobody is signed in.
     */
    public static int getCurrentUserId(Context context) {
        try {
            // UID is stored as a string. A missing or non-numeric value gives 0.
            return Integer.parseInt(preferences(context).getString("UID", "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Developer accounts (setting IS_DEVELOPER = 1) get the work files, exports, filters and the
     * calendar mirror.
     */
    public static boolean checkIfDeveloper(Context context) {
        return preferences(context).getInt("IS_DEVELOPER", 0) == 1;
    }

    /**
     * Sends the NAME setting to support chat as the user's name.
     */
    public static void updateIntercomName(Context context) {
        String name = preferences(context).getString("NAME", "");
        // An empty NAME is not sent, so an existing name in support chat is not cleared.
        if (!name.equals("")) {
            Intercom.client().updateUser(new UserAttributes.Builder().withName(name).build());
        }
    }

    /**
     * Counts the event for the user in Mixpanel (not from emulators) and in Facebook's app events.
     */
    public static void logAnalytics(Context context, String event, String userId) {
        try {
            MixpanelAPI mixpanelAPI = MixpanelAPI.getInstance(context, context.getString(R.string.mixpanel_token));
            if (mixpanelAPI != null && !isEmulator()) {
                JSONObject properties = new JSONObject();
                properties.put("platform", "Android");
                // identify runs before track so the event is counted for this user.
                mixpanelAPI.identify(userId);
                mixpanelAPI.track(event, properties);
            }
            // Facebook events are logged from emulators too. Every exception is swallowed so
            // analytics can never break the caller.
            AppEventsLogger.setUserID(userId);
            AppEventsLogger.newLogger(context).logEvent(event);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* ================= Background work ================= */

    /**
     * Starts each cron that has not been started in this process: the queue of writes, the
     * upload queue, the online-status poll and the PubNub key renewal. They run on the main
     * looper, so this is called from the UI thread.
     */
    public static void checkCrons(Context context) {
        // The crons outlive the calling screen, so they hold the application context and not an
        // activity.
        final Context appContext = context.getApplicationContext();
        if (!ProcessQueue.isProcessQueueRunning()) {
            new ProcessQueue(appContext).startProcessQueue();
        }
        if (!ProcessFilesQueue.isProcessQueueRunning()) {
            new ProcessFilesQueue(appContext).startProcessQueue();
        }
        if (!ProcessCheckOnlineUsers.isProcessQueueRunning()) {
            new ProcessCheckOnlineUsers(appContext).startProcessQueue();
        }
        if (!PubNubReauth.isPubNubQueueRunning()) {
            // A rejected session (403, code 0002) logs out the way the write queue does.
            Handler reauthHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (msg.what == 403 && appContext instanceof AppClass) {
                        Home home = ((AppClass) appContext).home;
                        // home is null when the Home screen is not live. The 403 is then dropped.
                        if (home != null) {
                            home.triggerLogout();
                        }
                    }
                    // Returning true marks the message handled for every what value.
                    return true;
                }
            });
            new PubNubReauth(appContext, reauthHandler).startProcessQueue();
        }
    }

    /**
     * Removes tasks stored more than once under the same server id in this thread, keeping the
     * first stored row of each.
     */
    public static void checkForDuplicateItems(Context context, int tid) {
        Database.initiate(context);
        // Type 1: tasks, the one kind of item the database checks.
        List<Integer> duplicateIds = Database.getDuplicateItems(1);
        for (int id : duplicateIds) {
            Log.d(TAG, "Duplicate task " + id + " in thread " + tid);
            // For each id the row with the smallest localid is kept and the others in this thread
            // are deleted.
            Database.deleteQuery("tasks", "id = ? AND tid = ? AND localid != (SELECT MIN(localid) FROM tasks WHERE id = ?)",
                    new String[]{String.valueOf(id), String.valueOf(tid), String.valueOf(id)});
        }
    }

    /**
     * Connects the realtime database when a screen that uses it opens (online = 1); any other value
     * disconnects it and forgets the app's listeners.
     */
    public static void firebaseAuth(Context context, int online) {
        try {
            if (online == 1) {
                FirebaseDatabase.getInstance().goOnline();
            } else {
                FirebaseDatabase.getInstance().goOffline();
                if (context.getApplicationContext() instanceof AppClass) {
                    AppClass app = (AppClass) context.getApplicationContext();
                    // Clearing the listeners and isFirebaseEventsBound lets the next screen bind
                    // its events again.
                    app.childEventListener = null;
                    app.valueEventListener = null;
                    app.myAppDbReference = null;
                    app.isFirebaseEventsBound = 0;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* ================= Plan ================= */

    /**
     * True only when the billing data that threads/get returned (setting BILLING_INFO) names a
     * plan for a paying customer, read the same way as the plan page reads it.
     */
    public static boolean isProPlan(Context context) {
        try {
            // An empty or unreadable BILLING_INFO throws inside the try and gives false.
            JSONObject billingObj = new Gson().fromJson(preferences(context).getString("BILLING_INFO", ""), JSONObject.class);
            // plan must be non-empty and isCustomer exactly "yes".
            return !billingObj.isNull("plan") && !billingObj.isNull("isCustomer")
                    && !billingObj.getString("plan").equals("")
                    && billingObj.getString("isCustomer").equals("yes");
        } catch (Exception e) {
            return false;
        }
    }

    private static void openPlanPage(Context context, String redirectUrl) {
        Intent intent = new Intent(context, CCUpdate.class);
        intent.putExtra("redirectUrl", redirectUrl);
        context.startActivity(intent);
    }

    /**
     * Offers the plan page for a feature that needs a paid plan; feature tells the page which one
     * (2 exports, 5 recurrence, 6 time tracking).
     */
    public static void upgrade(final Context context, final int feature) {
        // context and feature are final so the click callback can capture them.
        new MaterialDialog.Builder(context)
                .title("Upgrade to Zala Pro")
                .content("This feature is available on Zala Pro.")
                .positiveText("Upgrade")
                .negativeText("Not now")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // For example, feature 5 opens "billing/upgrade/5".
                        openPlanPage(context, "billing/upgrade/" + feature);
                    }
                })
                .show();
    }

    /**
     * Opens the plan page for a team subscription with one seat per picked member.
     */
    public static void updateSubscription(Context context, ArrayList<String> names, ArrayList<String> numbers) {
        Log.d(TAG, "Subscription for " + TextUtils.join(", ", names));
        // The seat count is the number of entries in numbers: three entries open
        // "billing/subscription/3".
        openPlanPage(context, "billing/subscription/" + numbers.size());
    }
}
