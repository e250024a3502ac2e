/*
 * Callback contract a scroll helper uses to request more items when the list nears its loading
 * threshold.
 */
package com.melsalin.zala.helpers;

public interface EndlessScrollInterface {
    void onLoadMore();
    void setOverScrollColour();
}
