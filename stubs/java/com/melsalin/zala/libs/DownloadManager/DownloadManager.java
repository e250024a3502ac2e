/*
 * Stand-in for the download library's manager: the app only initialises it (AppClass) and runs its
 * downloads through helpers/DownloadFile, so init only takes note of the settings and starts no
 * download of its own.
 */
package com.melsalin.zala.libs.DownloadManager;

import android.content.Context;
import android.util.Log;

public class DownloadManager {
    private static final String TAG = "DownloadManager";
    private static DownloadManager instance;

    private DownloadManager() {
    }

    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    public void init(Context context, DownloadConfiguration configuration) {
        Log.d(TAG, "init: " + configuration.threadNum + " thread(s), at most " + configuration.maxThreadNum);
    }
}
