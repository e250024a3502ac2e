/*
 * Stand-in for the crash-reporting kit that AppClass hands to Fabric.with. Crash reporting is an
 * outside service and is not rebuilt.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
