/*
 * Turns each ImageItem in the list into a grid cell with an icon and a label, inflating the layout
 * given at construction or reusing a recycled cell.
 */
package com.melsalin.zala.adaptors;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsalin.zala.R;

import java.util.ArrayList;

/**
 * Shows the attachment options (camera, gallery, video, audio, files) as icon and label cells.
 */
public class GridViewOptionsAdapter extends ArrayAdapter<ImageItem> {

    private static final String TAG = GridViewOptionsAdapter.class.getSimpleName();
    /**
     * The cell layout must contain grid_option_image and grid_option_text, which getView looks up
     * in every cell.
     */
    private int layoutResourceId;

    public GridViewOptionsAdapter(Context context, int layoutResourceId, ArrayList<ImageItem> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View row = convertView;
        // The grid passes a recycled cell when one is free, so inflation happens only for new
        // cells.
        if (row == null) {
            // Passing false leaves adding the cell to the grid; parent only supplies its layout
            // params.
            row = LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);
        }
        ImageItem item = getItem(position);
        ((ImageView) row.findViewById(R.id.grid_option_image)).setImageDrawable(item.getImage());
        ((TextView) row.findViewById(R.id.grid_option_text)).setText(item.getTitle());
        return row;
    }
}
