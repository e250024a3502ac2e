/*
 * Backs a list view with an array of JSON objects, one row per object, each row showing the
 * object's "name" string in a user_action_view layout.
 */
package com.melsalin.zala.adaptors;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melsalin.zala.R;

import org.json.JSONException;
import org.json.JSONObject;

public class UserOptions extends BaseAdapter {
    private Context context;
    private JSONObject[] items;

    static class Cell {
        public TextView actionName;
    }

    public UserOptions(Context context, JSONObject items[]) {
        this.context = context;
        this.items = items;
    }

    /**
     * A null or empty array gives zero rows.
     */
    public int getCount() {
        if (items != null && items.length > 0) {
            return items.length;
        }
        return 0;
    }

    public Object getItem(int position) {
        return items[position];
    }

    /**
     * The position doubles as the row id.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * New rows are inflated and their TextView kept in a Cell tag, which recycled rows reuse; if
     * an object has no "name" string the JSONException is printed and the row keeps its previous
     * text.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        Cell cell;
        JSONObject item = items[position];
        if (convertView == null) {
            cell = new Cell();
            view = LayoutInflater.from(context).inflate(R.layout.user_action_view, null);
            cell.actionName = (TextView) view.findViewById(R.id.action_name_text);
            view.setTag(cell);
        } else {
            view = convertView;
            cell = (Cell) view.getTag();
        }
        try {
            cell.actionName.setText(item.getString("name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return view;
    }
}
