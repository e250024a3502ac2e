/*
 * Fills a list or spinner from a `PriorityItem` array, reusing rows through a `Cell` holder. Each
 * row shows its text and, unless `hideIcons` is set, a flag icon. The four texts "Low", "Normal",
 * "High" and "Urgent" get fixed tinted flags; any other text uses the item's own icon, tinted for
 * five known resources. A check mark appears when the item's id equals its `selectedItem` and
 * isn't -1.
 */
package com.melsalin.zala.adaptors;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.content.res.AppCompatResources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsalin.zala.R;
import com.melsalin.zala.models.PriorityItem;

public class PriorityItemsAdapter extends BaseAdapter {
    private Context context;
    private PriorityItem[] priorityArray;
    private boolean hideIcons = false;

    /**
     * Use `hideIcons` true to hide the flag column on every row.
     */
    public PriorityItemsAdapter(Context context, PriorityItem[] priorityArray, boolean hideIcons) {
        this.context = context;
        this.priorityArray = priorityArray;
        this.hideIcons = hideIcons;
    }

    /**
     * Leaves `hideIcons` false, so flags are shown.
     */
    public PriorityItemsAdapter(Context context, PriorityItem[] priorityArray) {
        this.context = context;
        this.priorityArray = priorityArray;
    }

    static class Cell {
        public TextView priorityName;
        public ImageView priorityFlag;
        public ImageView sortSelected;
    }

    @Override
    public int getCount() {
        // A null or empty array yields zero rows, so `getView` is never reached with a null array.
        if (priorityArray != null && priorityArray.length > 0)
            return priorityArray.length;
        else
            return 0;
    }

    @Override
    public Object getItem(int position) {
        return priorityArray[position];
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Cell cell;
        View row;
        final PriorityItem rowItem = this.priorityArray[position];

        // A null `convertView` inflates and caches a new row; otherwise the cached views are
        // reused and fully rebound below.
        if (convertView == null) {
            cell = new Cell();
            row = LayoutInflater.from(context).inflate(R.layout.priority_item_view, null);

            cell.priorityName = (TextView) row.findViewById(R.id.priority_name_text);
            cell.priorityFlag = (ImageView) row.findViewById(R.id.priority_flag);
            cell.sortSelected = (ImageView) row.findViewById(R.id.is_this_selected);
            row.setTag(cell);
        } else {
            row = convertView;
            cell = (Cell) row.getTag();
        }

        cell.priorityName.setText(rowItem.text);

        if (!hideIcons) {
            cell.priorityFlag.setVisibility(View.VISIBLE);
            // `String.matches` is a whole-string regex test, so for these plain words it is exact
            // equality: "Low" matches, "low" or "Lower" fall to the icon branch.
            if (rowItem.text.matches("Low")) {
                Drawable drawable = AppCompatResources.getDrawable(context, R.drawable.ic_flag_blue_14dp);
                drawable.setColorFilter(context.getResources().getColor(R.color.task_priority_low), PorterDuff.Mode.SRC_ATOP);
                cell.priorityFlag.setImageDrawable(drawable);
            } else if (rowItem.text.matches("Normal")) {
                Drawable drawable = AppCompatResources.getDrawable(context, R.drawable.ic_flag_green_14dp);
                drawable.setColorFilter(context.getResources().getColor(R.color.task_priority_normal), PorterDuff.Mode.SRC_ATOP);
                cell.priorityFlag.setImageDrawable(drawable);
            } else if (rowItem.text.matches("High")) {
                Drawable drawable = AppCompatResources.getDrawable(context, R.drawable.ic_flag_orange_14dp);
                drawable.setColorFilter(context.getResources().getColor(R.color.task_priority_high), PorterDuff.Mode.SRC_ATOP);
                cell.priorityFlag.setImageDrawable(drawable);
            } else if (rowItem.text.matches("Urgent")) {
                Drawable drawable = AppCompatResources.getDrawable(context, R.drawable.ic_flag_red_14dp);
                drawable.setColorFilter(context.getResources().getColor(R.color.task_priority_urgent), PorterDuff.Mode.SRC_ATOP);
                cell.priorityFlag.setImageDrawable(drawable);
            } else {
                // Any other text loads `rowItem.icon`. Only the five ids in the switch get a tint;
                // any other icon is shown untinted.
                Drawable drawable = AppCompatResources.getDrawable(context, rowItem.icon);

                switch (rowItem.icon) {
                    case R.drawable.ic_today_black_36dp:
                        drawable = AppCompatResources.getDrawable(context, rowItem.icon);
                        drawable.setColorFilter(context.getResources().getColor(android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                        break;
                    case R.drawable.ic_access_time_black_24dp:
                        drawable = AppCompatResources.getDrawable(context, rowItem.icon);
                        drawable.setColorFilter(context.getResources().getColor(android.R.color.holo_green_dark), PorterDuff.Mode.SRC_ATOP);
                        break;
                    case R.drawable.ic_sort_black_24dp:
                        drawable = AppCompatResources.getDrawable(context, rowItem.icon);
                        drawable.setColorFilter(context.getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
                        break;
                    case R.drawable.ic_sort_by_alpha_black_24dp:
                        drawable = AppCompatResources.getDrawable(context, rowItem.icon);
                        drawable.setColorFilter(context.getResources().getColor(R.color.task_priority_high), PorterDuff.Mode.SRC_ATOP);
                        break;
                    case R.drawable.ic_flag_red_14dp:
                        drawable = AppCompatResources.getDrawable(context, rowItem.icon);
                        drawable.setColorFilter(context.getResources().getColor(R.color.task_priority_urgent), PorterDuff.Mode.SRC_ATOP);
                        break;
                }

                cell.priorityFlag.setImageDrawable(drawable);
            }
        }else{
            cell.priorityFlag.setVisibility(View.GONE);
        }

        // An id of -1 never shows the check, even when `selectedItem` is also -1. Otherwise the
        // check shows only for an exact match, e.g. id 2 with `selectedItem` 2.
        if (rowItem.id != -1) {
            if (rowItem.id == rowItem.selectedItem) {
                cell.sortSelected.setVisibility(View.VISIBLE);
            } else {
                cell.sortSelected.setVisibility(View.GONE);
            }
        } else {
            cell.sortSelected.setVisibility(View.GONE);
        }

        return row;
    }

}
