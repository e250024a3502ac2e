/*
 * Shows an expand or collapse arrow for an expandable item indicator, with an animated transition
 * between states. onInit must run first: it inflates the shared indicator layout into the given
 * view and keeps its image view. setExpandedState then either plays a transition drawable for the
 * new state or, without animation, shows the static arrow.
 */
package com.melsalin.zala.helpers;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Animatable;
import android.os.Build;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.melsalin.zala.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
class ExpandableItemIndicatorImplAnim extends ExpandableItemIndicator.Impl {

    private AppCompatImageView mImageView;

    @Override
    public void onInit(Context context, AttributeSet attrs, int defStyleAttr, ExpandableItemIndicator view) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Attaching to the indicator makes the image view its child, so findViewById on the
        // indicator can locate it.
        inflater.inflate(R.layout.widget_expandable_item_indicator, view, true);
        mImageView = (AppCompatImageView) view.findViewById(R.id.image_view);
    }

    @Override
    public void setExpandedState(boolean expanded, boolean animate) {
        if (animate) {
            // Each transition drawable goes from the old arrow to the new one, and it is started
            // straight after being set so the change plays once.
            mImageView.setImageResource(expanded ? R.drawable.ic_expand_more_to_expand_less : R.drawable.ic_expand_less_to_expand_more);
            ((Animatable)mImageView.getDrawable()).start();
        } else {
            mImageView.setImageResource(expanded ? R.drawable.ic_expand_less : R.drawable.ic_expand_more);
        }
    }
}
