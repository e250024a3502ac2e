/*
 * Fills a ListView with participant contacts, reusing row views through a `Cell` holder stored as
 * each row's tag. Each row shows the name, number, a picture or a letter tile, a remove or add
 * icon chosen by `isclicked`, and a marker when `getIsZala()` is 1. Tapping remove deletes that
 * contact from the same list the adapter was given and refreshes the view. `onSavedState` hands
 * back that live list, and `updateContacts` swaps it without notifying.
 */
package com.melsalin.zala.adaptors;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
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
import com.melsalin.zala.models.MyContacts;

import java.util.List;

public class ParticipantsAdapter extends BaseAdapter {
    private Context context;
    LayoutInflater inflater;
    List<MyContacts> contacts;
    Handler handler;

    LetterTileProvider tileProvider;
    int tileSize;
    Resources res;


    public ParticipantsAdapter(Context context, List<MyContacts> contacts) {
        this.context = context;
        // Kept by reference, so removals made by the remove button change the caller's list as
        // well.
        this.contacts = contacts;
        this.handler = handler;
        this.res = context.getResources();

        //  set up the letter tile provider used when a contact has no picture
        tileSize = res.getDimensionPixelSize(R.dimen.letter_tile_size);

        // 10dp converted to pixels for the tile provider.
        float offset = CommonHelper.convertDpToPixel(context, 10);
        tileProvider = new LetterTileProvider(context, offset, true);

    }

    /**
     * Cached child views of one row, attached as the row's tag so recycled rows skip
     * `findViewById`.
     */
    static class Cell {
        public TextView name;
        public ImageView image;
        public SimpleDraweeView contactImage;
        public TextView number;
        public ImageView remove;
        public ImageView addUser;
        public TextView zalaUser;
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

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final MyContacts rowItem = this.contacts.get(position);
        final Cell cell;
        View contactRowView;

        // A null `convertView` means a fresh row to inflate and cache; otherwise the recycled row
        // and its cached `Cell` are reused.
        if (convertView == null) {
            cell = new Cell();
            contactRowView = LayoutInflater.from(context).inflate(R.layout.participant_item, null);
            cell.name = (TextView) contactRowView.findViewById(R.id.contactName);
            cell.contactImage = (SimpleDraweeView) contactRowView.findViewById(R.id.threadPicture);
            cell.image = (ImageView) contactRowView.findViewById(R.id.contactPicture);
            cell.number = (TextView) contactRowView.findViewById(R.id.status);
            cell.remove = (ImageView) contactRowView.findViewById(R.id.remove);
            cell.addUser = (ImageView) contactRowView.findViewById(R.id.add_user);
            cell.zalaUser = (TextView) contactRowView.findViewById(R.id.zalaUser);
            contactRowView.setTag(cell);
        } else {
            contactRowView = convertView;
            cell = (Cell) contactRowView.getTag();
        }

        cell.name.setText(rowItem.getName());

        // Resets the recycled image first; it is then replaced by a letter tile or hidden if a
        // picture exists.
        cell.image.setImageResource(R.drawable.ic_person_black_60dp);
        boolean picureExists = false;

        /* contact picture */
        if (rowItem.getPicture() != null && !rowItem.getPicture().matches("")) {
            cell.image.setVisibility(View.GONE);
            cell.contactImage.setVisibility(View.VISIBLE);
            Uri imageUri = Uri.parse(rowItem.getPicture());
            cell.contactImage.setImageURI(imageUri);
            picureExists = true;
        } else {
            picureExists = false;
        }

        if (!picureExists) {
            cell.contactImage.setVisibility(View.GONE);
            cell.image.setVisibility(View.VISIBLE);
            final Bitmap letterTile = tileProvider.getLetterTile(rowItem.getName(), "key", tileSize, tileSize);
            cell.image.setImageDrawable(new BitmapDrawable(context.getResources(), letterTile));
        }

        cell.number.setText(rowItem.getNumber());

        // Selected contacts show the remove icon and unselected ones the add icon, so the same row
        // layout covers both states.
        if (rowItem.isclicked) {
            cell.remove.setVisibility(View.VISIBLE);
            cell.addUser.setVisibility(View.GONE);
        } else {
            cell.remove.setVisibility(View.GONE);
            cell.addUser.setVisibility(View.VISIBLE);
        }

        if (rowItem.getIsZala() == 1) {
            cell.zalaUser.setVisibility(View.VISIBLE);
        } else {
            cell.zalaUser.setVisibility(View.GONE);
        }

        // A new listener is attached on every bind and captures this bind's position. With three
        // contacts, tapping remove on row 1 removes index 1 and the list becomes two rows. Any
        // exception, such as an out-of-range index, is caught silently.
        cell.remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    contacts.get(position).isclicked = false;
                    contacts.remove(position);
                    notifyDataSetChanged();
                } catch (Exception e) {
                }
            }
        });

        return contactRowView;
    }

    /**
     * Returns the same list instance the adapter works on, including any removals.
     */
    public List<MyContacts> onSavedState() {
        return contacts;
    }


    /**
     * No notify here; the caller refreshes the view.
     */
    public void updateContacts(List<MyContacts> contacts) {
        this.contacts = contacts;
    }

}
