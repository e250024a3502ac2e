/*
 * Shows file entries (Item objects) in a list, reusing row views where it can and filling a name,
 * a data and a date text plus an icon for each row.
 */
package com.melsalin.zala.adaptors;

import android.content.Context;
import android.support.v7.content.res.AppCompatResources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsalin.zala.R;
import com.melsalin.zala.models.Item;

import java.util.List;

/**
 * File ArrayAdapter for files
 */
public class FileArrayAdapter extends ArrayAdapter<Item> {

    private Context c;
    private int id;
    private List<Item> items;

    public FileArrayAdapter(Context context, int textViewResourceId, List<Item> objects) {
        super(context, textViewResourceId, objects);
        c = context;
        id = textViewResourceId;
        items = objects;
    }

    /**
     * Reads from the list given to the constructor, so an out-of-range index throws.
     */
    public Item getItem(int i) {
        return items.get(i);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // Inflates the row layout given to the constructor only when there is no view to reuse.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(id, null);
        }
        final Item o = items.get(position);
        if (o != null) {

            TextView print01 = (TextView) v.findViewById(R.id.TextView01);
            TextView print02 = (TextView) v.findViewById(R.id.TextView02);
            TextView date = (TextView) v.findViewById(R.id.TextViewDate);

            try {
                ImageView iv = (ImageView) v.findViewById(R.id.fd_Icon1);
                // The icon is looked up by name as a drawable resource in this package; for
                // example an image of folder becomes drawable/folder. Any exception while loading
                // it is printed and the row still gets its text.
                String img = "drawable/" + o.getImage();
                int imageResource = c.getResources().getIdentifier(img, null, c.getPackageName());
                iv.setImageDrawable(AppCompatResources.getDrawable(c,imageResource));

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Each text field is filled only if the layout contains it, so layouts may leave any
            // of them out.
            if (print01 != null) {
                print01.setText(o.getName());
            }
            if (print02 != null) {

                print02.setText(o.getData());
            }
            if (date != null) {

                date.setText(o.getDate());
            }

        }
        return v;
    }
}
