/*
 * Broadcast receiver that shows a short toast with fixed text for every intent it gets, ignoring
 * the intent's contents.
 */
package com.melsalin.zala.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class GCMTokenReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Toast.makeText(context,"GCMTokenReceiver on receiver",Toast.LENGTH_SHORT).show();
    }
}
