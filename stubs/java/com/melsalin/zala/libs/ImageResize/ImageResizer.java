/*
 * Small working replacement for the image resizer library: resize scales a Bitmap with
 * Bitmap.createScaledBitmap. FIT_TO_WIDTH takes the asked width and the height that keeps the
 * source's aspect ratio.
 */
package com.melsalin.zala.libs.ImageResize;

import android.graphics.Bitmap;

import com.melsalin.zala.libs.ImageResize.operations.ResizeMode;

public class ImageResizer {

    private ImageResizer() {
    }

    public static Bitmap resize(Bitmap source, int width, int height, ResizeMode mode) {
        int targetWidth = Math.max(1, width);
        int targetHeight = Math.max(1, height);
        if (mode == ResizeMode.FIT_TO_WIDTH) {
            targetHeight = Math.max(1, Math.round((float) source.getHeight() * targetWidth / source.getWidth()));
        }
        if (targetWidth == source.getWidth() && targetHeight == source.getHeight()) {
            return source;
        }
        return Bitmap.createScaledBitmap(source, targetWidth, targetHeight, true);
    }
}
