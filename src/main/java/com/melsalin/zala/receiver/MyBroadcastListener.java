/*
 * Broadcast receiver that shows a short toast with fixed text for every intent it receives,
 * without reading the intent.
 */
package com.melsalin.zala.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class MyBroadcastListener extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Toast.makeText(context,"Hello???",Toast.LENGTH_SHORT).show();
    }
}
