/*
 * An AsyncTask that does no work beyond logging once on its worker thread and once more on the
 * main thread when it finishes.
 */
package com.melsalin.zala.helpers;

import android.os.AsyncTask;
import android.util.Log;

public class BackgroundService extends AsyncTask<Void, Void, Void> {
    private static final String TAG = "BackgroundService";

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Void doInBackground(Void... params) {

        Log.d(TAG, "************ RUNNING");
        return(null);
    }

    @Override
    protected void onPostExecute(Void result) {
        Log.d(TAG, "************ HERE BACKGROUND PROCESS EXECUTED");
    }
}
