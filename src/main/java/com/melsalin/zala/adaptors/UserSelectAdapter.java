/*
 * Binds a list of ThreadUsers to checkable rows, each showing the user's name and either a picture
 * loaded from a URI or a generated letter tile. Each row's checked state is restored from a
 * uid-keyed map supplied by the caller. Every check change is reported to the hosting Context
 * through UserAdapterCallback, and the adapter itself never writes to that map. A Cell holder is
 * created for each newly inflated row, stored as the row's tag, and reused when the list recycles
 * the view.
 */
package com.melsalin.zala.adaptors;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.melsalin.zala.R;
import com.melsalin.zala.helpers.CommonHelper;
import com.melsalin.zala.helpers.LetterTileProvider;
import com.melsalin.zala.models.ThreadUsers;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserSelectAdapter extends BaseAdapter {

    private static final String TAG = "UserSelectAdapter";

    private Context context;
    private List<ThreadUsers> selectUsers;
    private UserAdapterCallback callback;
    /**
     * Keyed by uid, and only membership is read, to decide a row's checked state. The constructor
     * replaces this empty map with the caller's map.
     */
    Map<Integer,Integer> selectedUsers = new HashMap<Integer, Integer>();
    Handler handler;
    int count = 0;
    LayoutInflater inflater;
    Resources res;
    LetterTileProvider tileProvider;
    int tileSize;

    /**
     * Implemented by the Context passed to the constructor. selectedUser receives the uid, the
     * full name, and 1 for checked or 0 for unchecked.
     */
    public interface UserAdapterCallback{
        public void selectedUser(int uid, String fullName, int isSelected);
        public void setUsers(Map<Integer,Integer> users);
    }

    public UserSelectAdapter(Context context, List<ThreadUsers> select_users, Map<Integer,Integer> selectedusers) {
        super();
        this.context = context;

        this.selectUsers = select_users;
        this.selectedUsers = selectedusers;

        Log.d("TaskDetails","Users List size => "+ this.selectUsers.size());
        Log.d("TaskDetails","Selected Users List size => "+ this.selectedUsers.size());

        // The Context must implement UserAdapterCallback, otherwise construction fails with a
        // RuntimeException.
        if (context instanceof UserAdapterCallback) {
            callback = (UserAdapterCallback) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

        res = context.getResources();
        // Tiles are drawn square, tileSize pixels on each side, with a font size of 10 dp
        // converted to pixels.
        this.tileSize = res.getDimensionPixelSize(R.dimen.letter_tile_size);
        float fontSize = CommonHelper.convertDpToPixel(context, 10);
        this.tileProvider = new LetterTileProvider(context,fontSize,true);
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
    public View getView(int position, View convertView, ViewGroup parent) {
        // position indexes selectUsers directly, so it must be below getCount().
        final ThreadUsers user = selectUsers.get(position);
        count++;
        Cell cell;
        View vi = convertView;

        if (convertView==null){
            cell = new Cell(context);
            vi = LayoutInflater.from(context).inflate(R.layout.select_user_item,null);

            // Initialize Holders
            cell.name = (TextView)vi.findViewById(R.id.listUserName);
            cell.picture = (ImageView)vi.findViewById(R.id.userPicture);
            cell.select = (CheckBox) vi.findViewById(R.id.selectUser);
            cell.threadPicture = (SimpleDraweeView) vi.findViewById(R.id.threadPicture);

        }else{
            // A recycled row carries the Cell that a previous bind stored as its tag.
            cell = (Cell) vi.getTag();
        }

        cell.name.setText(user.getFullName());
        cell.picture.setImageResource(R.drawable.ic_account_circle_black_48dp);

        boolean isImaged = false;

        // A non-empty picture string is parsed as a URI and shown in the SimpleDraweeView. Both
        // views' visibility is set in each branch because a recycled row may still be showing the
        // other one.
        if (user.getPicture() != null && !user.getPicture().matches("")){
            Uri uri = Uri.parse(user.getPicture());
            cell.threadPicture.setImageURI(uri);
            cell.threadPicture.setVisibility(View.VISIBLE);
            cell.picture.setVisibility(View.GONE);
            isImaged = true;
        }

        if (!isImaged){
            cell.picture.setVisibility(View.VISIBLE);
            cell.threadPicture.setVisibility(View.GONE);

            String color = "";

            // A stored colour gets a '#' prefix, so "3F51B5" becomes "#3F51B5". A null or empty
            // colour leaves color empty, and then the getLetterTile overload without a colour is
            // used.
            if (user.getColor() != null && !user.getColor().matches("")){
                color = "#"+user.getColor();
            }

            if (color.matches(""))
            {
                final Bitmap bitmap = tileProvider.getLetterTile(user.getFullName(), "key", tileSize, tileSize);
                cell.picture.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
            }else{
                final Bitmap bitmap = tileProvider.getLetterTile(user.getFullName(), "key", tileSize, tileSize, color);
                cell.picture.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
            }

        }

        // A new listener is set on every bind, so a recycled checkbox reports the user now shown
        // in this row. It is set before the checked state is restored below, so restoring a state
        // that differs from the recycled box's also calls selectedUser.
        cell.select.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    callback.selectedUser(user.getUid(),user.getFullName(),1);

                }else{
                    callback.selectedUser(user.getUid(),user.getFullName(),0);
                }
            }
        });

        // Membership is tested by uid only; the map's values are not read here.
        if (selectedUsers.containsKey(user.getUid())){
            cell.select.setChecked(true);
        }else{
            cell.select.setChecked(false);
        }

        vi.setTag(cell);

        // A tap anywhere on the row is handled by Cell.onClick.
        vi.setOnClickListener(cell);

        Date d = new Date();
        Log.d("TaskDetails", d.getTime()+" ====> Item Format");

        return vi;
    }

    /**
     * Holds the views of one row so findViewById runs only when a row is first inflated.
     */
    static class Cell implements View.OnClickListener {
        public TextView name;
        public CheckBox select;
        public ImageView picture;
        public SimpleDraweeView threadPicture;

        public Context innerContext;

        public Cell(Context context) {
            this.innerContext = context;
        }

        @Override
        public void onClick(View v) {
            Log.d("TaskDetails","ONCLICK");
            // Toggling the checkbox fires its change listener, so a row tap reaches the callback
            // the same way a tap on the box does.
            CheckBox checkBox = (CheckBox) v.findViewById(R.id.selectUser);
            if (checkBox.isChecked()){
                checkBox.setChecked(false);
            }else{
                checkBox.setChecked(true);
            }
        }
    }
}
