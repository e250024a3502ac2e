/*
 * Feeds a RecyclerView of message search results, each row a JSONObject whose optional "viewType"
 * of 0 marks a loading row and anything else a chat row. A chat row shows a picture or letter
 * tile, the message prefixed by its sender, a formatted time and a title picked from thread or
 * sender name. Binding the last position fires the load-more listener once, and `isLoading` stays
 * set until `updateFlags` clears it. Tapping a chat row, when the network is up, writes a
 * preference flag and opens `Conversation` at that thread and message.
 */
package com.melsalin.zala.adaptors;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.vanniktech.emoji.EmojiTextView;
import com.melsalin.zala.R;
import com.melsalin.zala.helpers.CommonHelper;
import com.melsalin.zala.helpers.LetterTileProvider;
import com.melsalin.zala.helpers.NetworkConnectivity;
import com.melsalin.zala.helpers.ZDBHelper;
import com.melsalin.zala.ui.Conversation;

import java.util.ArrayList;

import org.json.JSONObject;

public class MessageSearchAdapter extends RecyclerView.Adapter<MessageSearchAdapter.SearchViewHolder> {
    private final static String TAG = MessageSearchAdapter.class.getSimpleName();
    /**
     * Rows as raw JSON; the constructor and `update` replace this reference rather than copying,
     * so the caller's list is the one read here.
     */
    ArrayList<JSONObject> searchItems = new ArrayList<>();
    LetterTileProvider tileProvider;
    int tileSize;
    /**
     * Guards against asking for more data again while a request is already running; it is reset
     * only by `updateFlags`.
     */
    boolean isLoading = false;
    /**
     * Once false, reaching the end of the list no longer calls the load-more listener.
     */
    boolean isMoreDataAvailable = true;
    OnLoadMoreListener loadMoreListener;
    Resources res;
    private Context context;
    /**
     * User id read from preferences, compared with each row's "creator" to tell the current user's
     * own messages apart.
     */
    int currentUserId = 0;
    private static final String PREF_NAME = "USER_PREFERENCES";
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    boolean onBind = false;
    ZDBHelper dbHelper = new ZDBHelper();
    Gson gson = new Gson();

    public MessageSearchAdapter(Context context, ArrayList<JSONObject> searchItems) {
        this.context = context;
        this.searchItems = searchItems;

        //  set up the letter tile provider used when a chat has no picture
        tileSize = context.getResources().getDimensionPixelSize(R.dimen.letter_tile_size);
        // 10dp converted to pixels for the current screen density before being handed to the tile
        // provider.
        float offset = CommonHelper.convertDpToPixel(context, 10);
        tileProvider = new LetterTileProvider(context, offset, true);

        //get userdetails from shared preferences
        sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        // A missing "UID" falls back to "0", giving 0; a stored non-numeric value makes `parseInt`
        // throw `NumberFormatException` and the constructor fails.
        currentUserId = Integer.parseInt(sharedPreferences.getString("UID", "0"));
    }

    @Override
    public SearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = null;

        // The type comes from `getItemViewType`: 1 inflates a chat row, 0 the loading layout.
        if (viewType == 1) {
            itemView = LayoutInflater.from(context).inflate(R.layout.chat_search_item, null);
        } else {
            itemView = LayoutInflater.from(context).inflate(R.layout.loading_layout, null);
        }

        return new SearchViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final SearchViewHolder holder, int position) {

        // With 20 rows, binding position 19 meets 19 >= 19 and triggers a load. `isLoading` is set
        // before the call so later binds of the same last row don't fire again. With no listener
        // set, the flag stays false.
        if ((position >= getItemCount() - 1) && isMoreDataAvailable && !isLoading) {
            if (loadMoreListener != null) {
                isLoading = true;
                loadMoreListener.onLoadMore();
            }
        }

        // Loading rows also reach `bindChat`, which does nothing for view type 0.
        final JSONObject rowObj = searchItems.get(position);
        onBind = true;
        holder.bindChat(rowObj, position);
        onBind = false;


        try {
            if (!rowObj.isNull("viewType")) {
                int intType = rowObj.getInt("viewType");
            }
        } catch (Exception e) {
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A missing or null "viewType" gives 1, 0 gives 0, and any other number gives 1. A value
        // that isn't an int throws, is caught, and leaves 1.
        JSONObject tempObj = searchItems.get(position);
        int viewType = 1;
        try {
            if (!tempObj.isNull("viewType")) {
                int type = tempObj.getInt("viewType");
                if (type == 0) {
                    viewType = 0;
                } else {
                    viewType = 1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return viewType;
    }


    @Override
    public int getItemCount() {
        return searchItems.size();
    }

    /**
     * Only swaps the reference; the caller has to notify the adapter for the RecyclerView to
     * redraw.
     */
    public void update(ArrayList<JSONObject> data) {
        this.searchItems = data;
    }

    /**
     * Called after a load finishes. Clearing `isLoading` lets the next bind at the end trigger
     * again, and passing false stops further requests.
     */
    public void updateFlags(boolean isMoreDataAvailable) {
        this.isLoading = false;
        this.isMoreDataAvailable = isMoreDataAvailable;
    }

    public void setLoadMoreListener(OnLoadMoreListener listener) {
        this.loadMoreListener = listener;
    }

    /**
     * Inner class, so it uses the adapter's context, tile provider, preferences editor and current
     * user id.
     */
    public class SearchViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView picture;
        public EmojiTextView userName;
        public EmojiTextView emojiContent;
        public ImageView letterPicture;
        public TextView messageTime;

        public SearchViewHolder(View itemView) {
            super(itemView);
            picture = (SimpleDraweeView) itemView.findViewById(R.id.threadPicture);
            letterPicture = (ImageView) itemView.findViewById(R.id.threadLetterPic);
            userName = (EmojiTextView) itemView.findViewById(R.id.user_and_thread_name);
            emojiContent = (EmojiTextView) itemView.findViewById(R.id.emojiContent);
            messageTime = (TextView) itemView.findViewById(R.id.message_time);
        }

        /**
         * Derives the view type the same way `getItemViewType` does, so loading rows skip all
         * binding below.
         */
        public void bindChat(final JSONObject rowObj, final int position) {

            int viewType = 1;
            try {
                if (!rowObj.isNull("viewType")) {
                    int type = rowObj.getInt("viewType");
                    if (type == 0) {
                        viewType = 0;
                    } else {
                        viewType = 1;
                    }
                }
            } catch (Exception e) {

            }

            if (viewType == 1) {
                // Any missing key, such as "creator" or "time", throws inside this block and is
                // logged. Views set after the failing step keep whatever a recycled holder showed
                // before.
                try {
                    boolean picureExists = false;

                /* chat picture */
                    if (!rowObj.isNull("picture") && !rowObj.getString("picture").matches("")) {
                        letterPicture.setVisibility(View.GONE);
                        picture.setVisibility(View.VISIBLE);
                        Uri imageUri = Uri.parse(rowObj.getString("picture"));
                        picture.setImageURI(imageUri);

                        picureExists = true;
                    } else {
                        picureExists = false;
                    }

                    // Without a picture, a letter tile is drawn from "name". The stored colour has
                    // no '#', so for example "FF5722" becomes "#FF5722".
                    if (!picureExists) {
                        picture.setVisibility(View.GONE);
                        letterPicture.setVisibility(View.VISIBLE);
                        String chatColor = "";
                        if (!rowObj.isNull("color") && !rowObj.getString("color").matches("")) {
                            chatColor = "#" + rowObj.getString("color");
                        }
                        Log.d(TAG, "COLOR => " + chatColor);

                        // An empty colour uses the provider's overload without a colour argument.
                        if (chatColor.matches("")) {
                            Bitmap tempBitmap = tileProvider.getLetterTile(rowObj.getString("name"), "key", tileSize, tileSize);
                            letterPicture.setImageDrawable(new BitmapDrawable(context.getResources(), tempBitmap));
                        } else {
                            Bitmap tempBitmap = tileProvider.getLetterTile(rowObj.getString("name"), "key", tileSize, tileSize, chatColor);
                            letterPicture.setImageDrawable(new BitmapDrawable(context.getResources(), tempBitmap));
                        }
                    }

                    // "creator" is stored as a string and parsed to compare with the current user.
                    // Own messages read "You: text"; others read "Name: text".
                    if (Integer.parseInt(rowObj.getString("creator")) == currentUserId) {
                        emojiContent.setText("You: " + rowObj.getString("message"));
                    } else {
                        emojiContent.setText(rowObj.getString("name") + ": " + rowObj.getString("message"));
                    }

            /* linkify links */
                    Linkify.addLinks(emojiContent, Linkify.ALL);

                    // "time" must be readable as a long; it is shown through
                    // `CommonHelper.formatSmartTime`.
                    messageTime.setText(CommonHelper.formatSmartTime(rowObj.getLong("time")));

                    // Groups (isGroup == 1) always show "threadName". In every other case (isGroup
                    // not 1, null or absent), the row shows "threadName" when the current user is
                    // the creator and "name" otherwise.
                    if (rowObj.has("isGroup")) {

                        if (!rowObj.isNull("isGroup")) {
                            if (rowObj.getInt("isGroup") == 1) {
                                userName.setText(rowObj.getString("threadName"));
                            } else if (Integer.parseInt(rowObj.getString("creator")) == currentUserId) {
                                userName.setText(rowObj.getString("threadName"));
                            } else {
                                userName.setText(rowObj.getString("name"));
                            }
                        } else {
                            if (Integer.parseInt(rowObj.getString("creator")) == currentUserId) {
                                userName.setText(rowObj.getString("threadName"));
                            } else {
                                userName.setText(rowObj.getString("name"));
                            }
                        }

                    } else {
                        if (Integer.parseInt(rowObj.getString("creator")) == currentUserId) {
                            userName.setText(rowObj.getString("threadName"));
                        } else {
                            userName.setText(rowObj.getString("name"));
                        }
                    }

                /* set click listeners for the main view item */
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Connectivity is checked at tap time, not at bind time.
                            NetworkConnectivity networkConnectivity = new NetworkConnectivity(context);

                            if (networkConnectivity.isNetworkAvailable()) {

                                Log.d(TAG, gson.toJson(rowObj));
                                try {
                                    Intent chatIntent = new Intent(context, Conversation.class);
                                    // "tid" (thread) and "id" (message) are strings parsed to
                                    // ints. A bad value throws and is logged, and no activity
                                    // starts.
                                    chatIntent.putExtra("id", Integer.parseInt(rowObj.getString("tid")));
                                    chatIntent.putExtra("afterId", Integer.parseInt(rowObj.getString("id")));
                                     /* To Open chat Automatically */
                                    chatIntent.putExtra("openChat", 1);

                                    // Stores 0 under a per-thread key, e.g. "VISIBLE_FRAG_42" for
                                    // thread 42, before the conversation opens.
                                    editor.putInt("VISIBLE_FRAG_" + Integer.parseInt(rowObj.getString("tid")), 0);
                                    editor.commit();
                                    editor.apply();

                                    context.startActivity(chatIntent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            } else {
                                Toast.makeText(context, "You need an Active Internet Connection to open this Conversation", Toast.LENGTH_SHORT).show();
                            }

                        }
                    });

                    // Taps on the name and message text are forwarded to the row so they open the
                    // same conversation.
                    userName.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            itemView.performClick();
                        }
                    });

                    emojiContent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            itemView.performClick();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /* interface for a scroll listener */
    public interface OnLoadMoreListener {
        /**
         * Called from `onBindViewHolder` when the last row binds; the implementer fetches more
         * rows and then calls `updateFlags`.
         */
        void onLoadMore();
    }

}
