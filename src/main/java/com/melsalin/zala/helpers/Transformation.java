/*
 * Contract pairing a Bitmap-to-Bitmap transform with a String key.
 */
package com.melsalin.zala.helpers;

import android.graphics.Bitmap;

public interface Transformation {
    Bitmap transform(Bitmap source);

    String key();
}
