/*
 * Chooses an Impl once at construction by the running SDK level and forwards every
 * setExpandedState call to it, so the view keeps no expanded state of its own. Each of the three
 * constructors ends in onInit, which passes this view to the Impl to fill in its children.
 */
package com.melsalin.zala.helpers;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The arrow of an expandable group row. Lollipop and later animate between the two states; older
 * versions swap static icons.
 */
public class ExpandableItemIndicator extends FrameLayout {

    private static final String TAG = ExpandableItemIndicator.class.getSimpleName();

    /**
     * Inflates the indicator's content into the view and shows a state.
     */
    static abstract class Impl {
        /**
         * thiz is the indicator itself, into which the implementation puts its content.
         */
        public abstract void onInit(Context context, AttributeSet attrs, int defStyleAttr, ExpandableItemIndicator thiz);

        public abstract void setExpandedState(boolean isExpanded, boolean animate);
    }

    /**
     * Assigned by onInit, which every constructor calls, so it is set before setExpandedState can
     * be reached.
     */
    private Impl mImpl;

    public ExpandableItemIndicator(Context context) {
        super(context);
        onInit(context, null, 0);
    }

    public ExpandableItemIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        onInit(context, attrs, 0);
    }

    public ExpandableItemIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        onInit(context, attrs, defStyleAttr);
    }

    private void onInit(Context context, AttributeSet attrs, int defStyleAttr) {
        // A runtime check, so one build picks the animated or static version on each device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mImpl = new ExpandableItemIndicatorImplAnim();
        } else {
            mImpl = new ExpandableItemIndicatorImplNoAnim();
        }
        mImpl.onInit(context, attrs, defStyleAttr, this);
    }

    public void setExpandedState(boolean isExpanded, boolean animate) {
        mImpl.setExpandedState(isExpanded, animate);
    }
}
