/*
 * Shows the same arrow indicator as the animated version, but without animation. onInit inflates
 * the shared layout into the indicator and keeps its image view.
 */
package com.melsalin.zala.helpers;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.melsalin.zala.R;

class ExpandableItemIndicatorImplNoAnim extends ExpandableItemIndicator.Impl {

    private AppCompatImageView mImageView;

    @Override
    public void onInit(Context context, AttributeSet attrs, int defStyleAttr, ExpandableItemIndicator view) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.widget_expandable_item_indicator, view, true);
        mImageView = (AppCompatImageView) view.findViewById(R.id.image_view);
    }

    @Override
    public void setExpandedState(boolean expanded, boolean animate) {
        // The animate flag is ignored, so both calls show the static arrow for the state.
        mImageView.setImageResource(expanded ? R.drawable.ic_expand_less : R.drawable.ic_expand_more);
    }
}
