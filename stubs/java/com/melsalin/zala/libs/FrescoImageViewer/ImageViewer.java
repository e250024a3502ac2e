/*
 * Small working replacement for the full-screen image viewer library: a full-screen Dialog holding
 * a ViewPager of SimpleDraweeViews (one per image url, drawn with the caller's hierarchy) under the
 * overlay view the caller gives. Paging tells the OnImageChangeListener which image is shown.
 */
package com.melsalin.zala.libs.FrescoImageViewer;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class ImageViewer {
    private final Builder builder;
    private Dialog dialog;

    public interface OnImageChangeListener {
        void onImageChange(int position);
    }

    private ImageViewer(Builder builder) {
        this.builder = builder;
    }

    public void show() {
        final Context context = builder.context;
        ViewPager pager = new ViewPager(context);
        pager.setBackgroundColor(Color.BLACK);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return builder.urls.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Each page is a plain SimpleDraweeView in this stub, so images cannot be
                // pinch-zoomed; the full-screen viewer library shows its images in zoomable drawee
                // views.
                SimpleDraweeView image = new SimpleDraweeView(context);
                if (builder.hierarchyBuilder != null) {
                    image.setHierarchy(builder.hierarchyBuilder.build());
                }
                image.setImageURI(builder.urls.get(position));
                container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.setCurrentItem(builder.startPosition, false);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (builder.imageChangeListener != null) {
                    builder.imageChangeListener.onImageChange(position);
                }
            }
        });

        // The viewer can be closed only by the back key (the Dialog is cancelable by default) or
        // by onDismiss here; the full viewer library also closes on a vertical swipe.
        FrameLayout root = new FrameLayout(context);
        root.addView(pager, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (builder.overlayView != null) {
            if (builder.overlayView.getParent() != null) {
                ((ViewGroup) builder.overlayView.getParent()).removeView(builder.overlayView);
            }
            root.addView(builder.overlayView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        dialog = new Dialog(context, builder.hideStatusBar
                ? android.R.style.Theme_Black_NoTitleBar_Fullscreen : android.R.style.Theme_Black_NoTitleBar);
        dialog.setContentView(root);
        dialog.show();
        // The overlay is told about the first image too, as about every image paged to later.
        if (builder.imageChangeListener != null && builder.startPosition < builder.urls.size()) {
            builder.imageChangeListener.onImageChange(builder.startPosition);
        }
    }

    /**
     * Closes the viewer.
     */
    public void onDismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public static class Builder {
        private final Context context;
        private final List<String> urls;
        private int startPosition;
        private boolean hideStatusBar;
        private OnImageChangeListener imageChangeListener;
        private View overlayView;
        private GenericDraweeHierarchyBuilder hierarchyBuilder;

        public Builder(Context context, List<String> urls) {
            this.context = context;
            this.urls = urls;
        }

        public Builder setStartPosition(int startPosition) {
            this.startPosition = startPosition;
            return this;
        }

        public Builder hideStatusBar(boolean hideStatusBar) {
            this.hideStatusBar = hideStatusBar;
            return this;
        }

        public Builder setImageChangeListener(OnImageChangeListener imageChangeListener) {
            this.imageChangeListener = imageChangeListener;
            return this;
        }

        public Builder setOverlayView(View overlayView) {
            this.overlayView = overlayView;
            return this;
        }

        public Builder setCustomDraweeHierarchyBuilder(GenericDraweeHierarchyBuilder hierarchyBuilder) {
            this.hierarchyBuilder = hierarchyBuilder;
            return this;
        }

        public ImageViewer build() {
            return new ImageViewer(this);
        }
    }
}
