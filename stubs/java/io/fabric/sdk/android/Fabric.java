/*
 * Stand-in for the crash-reporting SDK's entry point: with() takes the app's kits and reports
 * nothing anywhere. Crash reporting is an outside service and is not rebuilt.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private static final String TAG = "Fabric";
    private static Fabric instance;

    private Fabric() {
    }

    /**
     * Kits are only counted here; the real SDK starts each one.
     */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (instance == null) {
            instance = new Fabric();
            Log.d(TAG, "started with " + kits.length + " kit(s); no reports leave the device");
        }
        return instance;
    }
}
