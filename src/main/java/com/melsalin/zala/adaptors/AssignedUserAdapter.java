/*
 * Supplies ListView rows for users given as JSON objects. Each row shows the "name" value and
 * either the image at "picture" or a letter tile drawn from the name, tinted by the "color" value
 * when one is present. The views of each inflated row are found once, kept in a Cell stored as the
 * row's tag, and reused when the list hands back a recycled row.
 */
package com.melsalin.zala.adaptors;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.melsalin.zala.R;
import com.melsalin.zala.helpers.CommonHelper;
import com.melsalin.zala.helpers.LetterTileProvider;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AssignedUserAdapter extends BaseAdapter {

    List<JSONObject> users = new ArrayList<JSONObject>();
    Context context;
    LetterTileProvider tileProvider;
    Resources res;
    int tileSize;
    SharedPreferences sharedPreferences;
    private static final String PREF_NAME = "USER_PREFERENCES";

    static class Cell {
        public TextView name;
        public ImageView picture;
        public SimpleDraweeView threadPicture;
    }

    public AssignedUserAdapter(Context context,List<JSONObject> users){
        this.users = users;
        this.context = context;
        res = context.getResources();
        tileSize = res.getDimensionPixelSize(R.dimen.letter_tile_size);
        float cornerRadius = CommonHelper.convertDpToPixel(context, 10);
        tileProvider = new LetterTileProvider(context, cornerRadius, true);
        sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so the list cannot tell rows apart by id.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        JSONObject user = users.get(position);
        View rowView = convertView;
        Cell cell;
        // A fresh row is inflated and its views are looked up only when there is no recycled row
        // to reuse.
        if(rowView == null){
            cell = new Cell();
            rowView = LayoutInflater.from(context).inflate(R.layout.selected_user, null);
            cell.name = (TextView)rowView.findViewById(R.id.listUserName);
            cell.picture = (ImageView)rowView.findViewById(R.id.userPicture);
            cell.threadPicture = (SimpleDraweeView)rowView.findViewById(R.id.threadPicture);
            rowView.setTag(cell);
        }else{
            cell = (Cell)rowView.getTag();
        }
        // JSONObject.getString throws when a key is missing. The catch prints the error, and the
        // row keeps whatever was set before that key, which can include the recycled row's old
        // picture state.
        try
        {
            cell.name.setText(user.getString("name"));
            cell.picture.setImageResource(R.drawable.ic_account_circle_black_48dp);

            boolean hasPicture = false;
            // A non-empty picture URL shows the remote image and hides the tile view; both views
            // are set each time because rows are reused.
            if(user.getString("picture") != null && !user.getString("picture").matches("")){
                hasPicture=true;
                Uri imageUri = Uri.parse(user.getString("picture"));
                cell.threadPicture.setImageURI(imageUri);
                cell.threadPicture.setVisibility(View.VISIBLE);
                cell.picture.setVisibility(View.GONE);
            }

            if(!hasPicture)
            {
                cell.picture.setVisibility(View.VISIBLE);
                cell.threadPicture.setVisibility(View.GONE);
                String colorCode = "";
                // The color is stored without a leading '#', so "ff8800" becomes "#ff8800" and is
                // passed to the tile provider. An empty value falls back to the provider's default
                // tile.
                if(user.getString("color") != null && !user.getString("color").matches("")){
                    colorCode = "#"+user.getString("color");
                }

                if(colorCode.matches("")){
                    Bitmap letterTile = tileProvider.getLetterTile(user.getString("name"), "key", tileSize, tileSize);
                    Drawable d = new BitmapDrawable(context.getResources(), letterTile);
                    cell.picture.setImageDrawable(d);
                }else{
                    Bitmap letterTile = tileProvider.getLetterTile(user.getString("name"), "key", tileSize, tileSize,colorCode);
                    Drawable d = new BitmapDrawable(context.getResources(), letterTile);
                    cell.picture.setImageDrawable(d);
                }


            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return rowView;
    }
}
