/*
 * Looks up ConnectivityManager from the stored context on every call, caching nothing, and returns
 * true only for an active network that is connected.
 */
package com.melsalin.zala.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network at the moment of the call.
 */
public class NetworkConnectivity {

    private static final String TAG = NetworkConnectivity.class.getSimpleName();
    private Context context;

    public NetworkConnectivity(Context context) {
        this.context = context;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null service is treated as no network.
        if (connectivityManager == null) {
            return false;
        }
        // Null when there is no default network, which also gives false.
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
