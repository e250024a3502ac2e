package com.melsalin.zala.host;

import android.content.Context;

import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in: a device unpacks Fresco's native libraries and SoLoader finds them through
 * ApplicationInfo.nativeLibraryDir, which Robolectric leaves unset. Here SoLoader goes to its test
 * mode instead, so AppClass's Fresco.initialize runs as written.
 */
@Implements(SoLoader.class)
public class ShadowSoLoader {
    /**
     * Both overloads ignore their arguments; nothing is located.
     */
    @Implementation
    protected static void init(Context context, int flags) {
        SoLoader.setInTestMode();
    }

    @Implementation
    protected static void init(Context context, boolean nativeExopackage) {
        SoLoader.setInTestMode();
    }
}
