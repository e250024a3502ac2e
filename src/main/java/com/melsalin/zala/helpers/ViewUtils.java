/*
 * Tests whether a point in the parent's coordinates lies inside a view's layout bounds shifted by
 * its translation.
 */
package com.melsalin.zala.helpers;

import android.support.v4.view.ViewCompat;
import android.view.View;

public class ViewUtils {

    public static boolean hitTest(View v, int x, int y) {
        // Adding 0.5 before the cast rounds positive offsets to the nearest pixel, so 2.6 becomes
        // 3.
        final int tx = (int) (ViewCompat.getTranslationX(v) + 0.5f);
        final int ty = (int) (ViewCompat.getTranslationY(v) + 0.5f);

        final int left = v.getLeft() + tx;
        final int right = v.getRight() + tx;
        final int top = v.getTop() + ty;
        final int bottom = v.getBottom() + ty;

        // Edges are inclusive, so a point exactly on right or bottom counts as a hit.
        return (x >= left) && (x <= right) && (y >= top) && (y <= bottom);
    }
}
