/*
 * Pages through the images of a list of ChatMessage entries in a ViewPager, one page per message.
 * Each page loads the message's URL into an ImageView sized from the constructor's width and
 * height, which are converted from dp to pixels. instantiateItem adds each page to the container
 * and returns its root as the page key. isViewFromObject and destroyItem cast that key back to
 * LinearLayout, so the page layout's root must be a LinearLayout and the container a ViewPager.
 */
package com.melsalin.zala.adaptors;

import android.content.Context;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melsalin.zala.R;
import com.melsalin.zala.helpers.CommonHelper;
import com.melsalin.zala.models.ChatMessage;

import java.util.List;

public class FullScreenImageAdapter extends PagerAdapter {

    private Context context;
    private List<ChatMessage> _imagePaths;
    private  int width,height;
    private LayoutInflater inflater;

    // constructor
    public FullScreenImageAdapter(Context context, List<ChatMessage> imagePaths, int width, int height) {
        this.context = context;
        this._imagePaths = imagePaths;
        this.width = width;
        this.height = height;
    }

    @Override
    public int getCount() {
        return this._imagePaths.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((LinearLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewLayout = inflater.inflate(R.layout.layout_fullscreen_image, container,
                false);

        ImageView imgDisplay = (ImageView) viewLayout.findViewById(R.id.imgDisplay);
        ViewGroup.LayoutParams params = imgDisplay.getLayoutParams();
        params.width = CommonHelper.convertDpToPixel(context, width);
        params.height = CommonHelper.convertDpToPixel(context, height);
        imgDisplay.setLayoutParams(params);


        // The message URL is parsed as-is and set directly on the plain ImageView.
        Uri imageUri = Uri.parse(_imagePaths.get(position).getUrl());
        imgDisplay.setImageURI(imageUri);
        ((ViewPager) container).addView(viewLayout);

        return viewLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((LinearLayout) object);

    }
}
