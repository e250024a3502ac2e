/*
 * Binds weekday entries, each a JSONObject with a "name" string and an integer "id", to checkable
 * rows. This adapter records selection itself. Checking a row puts its id into the map given to
 * the constructor, and unchecking removes it, so the caller's map and getSelectedDays() are the
 * same live object. Rows reuse a Cell holder stored as the view tag, and tapping a row toggles its
 * checkbox.
 */
package com.melsalin.zala.adaptors;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.melsalin.zala.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class WeekdaySelectAdapter extends BaseAdapter {

    private static final String TAG = UserSelectAdapter.class.getSimpleName();

    private Context context;
    private List<JSONObject> selectUsers;
    private WeekdayAdapterCallback callback;
    /**
     * Key and value are both the weekday id. The constructor replaces this map with the caller's
     * map, which is then changed in place.
     */
    Map<Integer,Integer> selectedUsers = new HashMap<Integer, Integer>();
    Handler handler;
    int count = 0;
    LayoutInflater inflater;

    public interface WeekdayAdapterCallback{
        public void selectedDay(int day, int isSelected);
    }

    public WeekdaySelectAdapter(Context context, List<JSONObject> select_users, Map<Integer,Integer> selectedusers) {
        super();
        this.context = context;

        this.selectUsers = select_users;
        this.selectedUsers = selectedusers;

        Log.d("TaskDetails","Users List size => "+ this.selectUsers.size());
        Log.d("TaskDetails","Selected Users List size => "+ this.selectedUsers.size());

        // Construction throws a RuntimeException unless the Context implements
        // WeekdayAdapterCallback.
        if (context instanceof WeekdayAdapterCallback) {
            callback = (WeekdayAdapterCallback) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

    }

    @Override
    public int getCount() {
        return selectUsers.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final JSONObject weekday = selectUsers.get(position);
        count++;
        Cell cell;
        View vi = convertView;

        if (convertView==null){
            cell = new Cell(context);
            vi = LayoutInflater.from(context).inflate(R.layout.select_weekday_item,null);

            // Initialize Holders
            cell.name = (TextView)vi.findViewById(R.id.weekday_name);
            cell.select = (CheckBox) vi.findViewById(R.id.selectWeekDay);

        }else{
            cell = (Cell) vi.getTag();
        }

        // A missing "name" or "id", or an id that is not an integer, is printed, and the rest of
        // this block is skipped for the row.
        try {
            cell.name.setText(weekday.getString("name"));

            // A new listener is set on every bind, so a recycled checkbox updates the id of the
            // weekday now shown in this row.
            cell.select.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    try {
                        if (isChecked){
                            // The containsKey guards make a call that repeats the current state
                            // harmless. This matters because setChecked below can fire this
                            // listener while binding.
                            if (!selectedUsers.containsKey(weekday.getInt("id"))){
                                selectedUsers.put(weekday.getInt("id"),weekday.getInt("id"));
                            }

                        }else{
                            if (selectedUsers.containsKey(weekday.getInt("id"))){
                                // Map.remove takes an Object, so the int id is boxed and removed
                                // as a key rather than used as an index.
                                selectedUsers.remove(weekday.getInt("id"));
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // The box reflects whether the id is already in the shared map, for example a day
            // preselected by the caller.
            if (selectedUsers.containsKey(weekday.getInt("id"))){
                cell.select.setChecked(true);
            }else{
                cell.select.setChecked(false);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        vi.setTag(cell);

        vi.setOnClickListener(cell);

        return vi;
    }

    static class Cell implements View.OnClickListener {
        public TextView name;
        public CheckBox select;

        public Context innerContext;

        public Cell(Context context) {
            this.innerContext = context;
        }

        @Override
        public void onClick(View v) {
            Log.d("TaskDetails","ONCLICK");
            // Toggling the checkbox fires its change listener, which updates the selection map.
            CheckBox checkBox = (CheckBox) v.findViewById(R.id.selectWeekDay);
            if (checkBox.isChecked()){
                checkBox.setChecked(false);
            }else{
                checkBox.setChecked(true);
            }
        }
    }

    /**
     * Returns the live map, not a copy, so later checks and unchecks keep changing it.
     */
    public Map<Integer,Integer> getSelectedDays(){
        return selectedUsers;
    }
}
