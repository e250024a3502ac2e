/*
 * Shows one TextView row per MyLists entry, holding that list's name, inflated from
 * select_list_item. The Context must implement ListsAdapterCallback, and setCallback can replace
 * it later.
 */
package com.melsalin.zala.adaptors;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melsalin.zala.R;
import com.melsalin.zala.models.MyLists;

import java.util.List;

public class ListSelectAdapter extends BaseAdapter {
    private static final String TAG = ListSelectAdapter.class.getSimpleName();
    public interface  ListsAdapterCallback{
        public void selectedList(int listId,String Name);
    }
    private List<MyLists> selectLists;
    private Context context;
    private ListsAdapterCallback callback;

    private Handler handler;

    public ListSelectAdapter(Context context,List<MyLists> selectLists) {
        this.context = context;
        this.selectLists = selectLists;

        // A Context without ListsAdapterCallback makes construction throw a RuntimeException.
        if (context instanceof ListsAdapterCallback) {
            this.callback = (ListsAdapterCallback) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    public void setCallback(ListsAdapterCallback callback) {
        this.callback = callback;
    }

    @Override
    public int getCount() {
        return selectLists.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns null and id 0 for every row, so callers must look items up in their own list by
        // position.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final MyLists list = (MyLists) selectLists.get(i);
        Cell cell = null;
        // A Cell is built only when a new view is inflated; a recycled view brings back the Cell
        // that was stored in its tag.
        if (view == null) {
            cell = new Cell();
            view = LayoutInflater.from(context).inflate(R.layout.select_list_item, null);
            cell.name = (TextView) view.findViewById(R.id.selectListName);
        }
        else {
            cell = (Cell) view.getTag();
        }

        cell.name.setText(list.getName());
        // The tag is set again on every bind, which also covers views inflated just above.
        view.setTag(cell);
        return view;
    }

    static class Cell {
        public TextView name;
    }
}
