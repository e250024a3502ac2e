/*
 * Fills a ListView with team members held as JSONObjects that carry fullName, picture,
 * phoneNumber, zala and id keys. Each row shows the name, the phone number with a plus sign, a
 * badge when zala is "1", and a picture or letter tile. A remove icon opens a confirmation
 * MaterialDialog. On Yes it parses the member id and passes it to Callback.remove, which the
 * hosting Context must implement. Row views are cached in a Cell stored as the view tag, so
 * lookups happen only when a row is first inflated.
 */
package com.melsalin.zala.adaptors;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.melsalin.zala.R;
import com.melsalin.zala.helpers.CommonHelper;
import com.melsalin.zala.helpers.LetterTileProvider;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TeamMembersAdapter extends BaseAdapter {

    private Context context;
    /**
     * The constructor stores the caller's list as given; getCount and getView read it directly.
     */
    List<JSONObject> contacts = new ArrayList<JSONObject>();
    LayoutInflater inflater;
    private Callback callback;
    LetterTileProvider tileProvider;
    int tileSize;
    Resources res;

    /**
     * Tile resources are set up before the Callback check, which throws a RuntimeException when
     * the Context does not implement Callback.
     */
    public TeamMembersAdapter(Context context, List<JSONObject> contacts) {
        this.context = context;
        this.contacts = contacts;

        res = context.getResources();
        tileSize = res.getDimensionPixelSize(R.dimen.letter_tile_size);

        float offset = CommonHelper.convertDpToPixel(context, 10);
        tileProvider = new LetterTileProvider(context, offset, true);

        if (!(context instanceof TeamMembersAdapter.Callback)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        callback = (TeamMembersAdapter.Callback) context;
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public interface Callback {

        void remove(int id);
    }

    /**
     * View references kept in the row's tag so a recycled row skips findViewById.
     */
    static class Cell {
        public TextView name;
        public ImageView image;
        public SimpleDraweeView contactImage;
        public TextView number;
        public TextView zalaUser;
        public ImageView remove;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Cell cell;
        final JSONObject contact = contacts.get(position);
        // A null convertView means a fresh row must be inflated and its Cell built; otherwise the
        // Cell saved in the tag is reused.
        if (convertView == null) {
            cell = new Cell();
            convertView = LayoutInflater.from(context).inflate(R.layout.member_item, null);
            cell.name = (TextView) convertView.findViewById(R.id.contactName);
            cell.contactImage = (SimpleDraweeView) convertView.findViewById(R.id.threadPicture);
            cell.image = (ImageView) convertView.findViewById(R.id.contactPicture);
            cell.number = (TextView) convertView.findViewById(R.id.status);
            cell.remove = (ImageView) convertView.findViewById(R.id.remove);
            cell.zalaUser = (TextView) convertView.findViewById(R.id.zalaUser);

            convertView.setTag(cell);
        } else {
            cell = (Cell) convertView.getTag();
        }
        // Every JSON read is inside this try; if a key is missing, getString throws, binding stops
        // at that point and the exception is only logged.
        try {
            cell.name.setText(contact.getString("fullName"));
            // Default icon set first; the branches below then choose which image view is visible.
            cell.image.setImageResource(R.drawable.ic_person_black_60dp);

            boolean hasPicture = false;

            // isNull is true for an absent key or a JSON null, so the remote picture is used only
            // when the value is present and non-empty.
            if (!contact.isNull("picture") && !contact.getString("picture").matches("")) {
                hasPicture = true;
                cell.image.setVisibility(View.GONE);
                cell.contactImage.setVisibility(View.VISIBLE);

                Uri uri = Uri.parse(contact.getString("picture"));
                cell.contactImage.setImageURI(uri);
            }
            if (!hasPicture) {
                cell.contactImage.setVisibility(View.GONE);
                cell.image.setVisibility(View.VISIBLE);

                Bitmap letter = tileProvider.getLetterTile(contact.getString("fullName"), "key", tileSize, tileSize);
                cell.image.setImageDrawable(new BitmapDrawable(context.getResources(), letter));
            }
            // A stored value of "123" shows as "+123".
            cell.number.setText("+"+contact.getString("phoneNumber"));

            // Compared as a string, so only the exact text "1" shows the badge and any other value
            // hides it.
            if (contact.getString("zala").equals("1")) {
                cell.zalaUser.setVisibility(View.VISIBLE);
            } else {
                cell.zalaUser.setVisibility(View.GONE);
            }

            // The listener is set again on every bind so its closure holds the contact for this
            // position and not one from an earlier use of a recycled row.
            cell.remove.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    try {
                        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                                .title("Confirm")
                                .titleColor(context.getResources().getColor(android.R.color.black))
                                .positiveText("Yes")
                                .negativeText("No")
                                .content("Are you sure you want to remove " + contact.getString("fullName") + " from your team?")
                                .negativeColor(context.getResources().getColor(android.R.color.black))
                                .positiveColor(context.getResources().getColor(android.R.color.holo_red_dark))
                                .onPositive(new MaterialDialog.SingleButtonCallback() {

                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        dialog.dismiss();
                                        try {
                                            // The id string is parsed to an int (for example "42"
                                            // becomes 42) and passed to the host; this adapter
                                            // does not remove the entry from its own list.
                                            callback.remove(Integer.parseInt(contact.getString("id")));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                })
                                .onNegative(new MaterialDialog.SingleButtonCallback() {

                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        dialog.dismiss();
                                    }
                                });
                        final MaterialDialog dialog = builder.build();
                        // A separate try keeps a failure in show from reaching the outer handler;
                        // it is only logged.
                        try {
                            dialog.show();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }
}
