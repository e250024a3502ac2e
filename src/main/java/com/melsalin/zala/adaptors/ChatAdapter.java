/*
 * Renders a chat conversation as list rows, where each JSON entry is either a date separator (type
 * 1) or a message (type 2) carrying a ChatMessage object under "chatMessage". getView inflates one
 * layout per row, caches its subviews in a Cell holder and reuses it on recycled views, hiding all
 * three sections before showing the right one. Messages whose creator id equals the user id read
 * from shared preferences go in the right-hand container, and all others go in the left-hand one.
 * Attachments resolve to a local file, a thumbnail or a remote url, and images are scaled to fit
 * the layout width. Download and image taps go to the hosting Context through LoadMoreChats, and
 * setData swaps the list and redraws.
 */
package com.melsalin.zala.adaptors;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.melsalin.zala.R;
import com.melsalin.zala.helpers.CommonHelper;
import com.melsalin.zala.helpers.ImageOverlayView;
import com.melsalin.zala.libs.RingProgress.RingProgress;
import com.melsalin.zala.models.Attachments;
import com.melsalin.zala.models.ChatMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatAdapter extends BaseAdapter {

    private static final String TAG = "Conversation";
    /**
     * Name of the private preferences file that the constructor reads once to get the logged-in
     * user id under the key "UID".
     */
    private static final String PREF_NAME = "USER_PREFERENCES";
    Context context;
    LayoutInflater inflater;
    /**
     * Rows are read by index in getView; every entry needs an int "type", and type 2 entries hold
     * a ChatMessage instance stored directly in the JSONObject, so the cast in getView depends on
     * that.
     */
    List<JSONObject> messages;


    int threadId = 0;
    /**
     * The hosting Context cast to LoadMoreChats; every image tap and download tap in getView is
     * forwarded through it.
     */
    private LoadMoreChats callback;
    /**
     * Compared with each message's creator id to choose the right-hand or left-hand layout; it
     * stays 0 when the "UID" preference is missing.
     */
    private int currentUserId = 0;
    private ArrayList<String> filePaths = new ArrayList<String>();
    private Map<Integer, Integer> fileIndex = new HashMap<Integer, Integer>();
    Gson gson = new Gson();

    /**
     * Contract the hosting Context must implement; getView calls showPicker with the message's
     * local id and downloadFile with the attachment url, an Attachments built from the message,
     * the row position, the row view and "" for the user's own messages or "left" for others.
     */
    public interface LoadMoreChats{
        void loadMoreChats();
        void showPicker(int pictureIndex);
        void downloadFile(String file, Attachments attachments, int position, View vi, String element);
    }

    SharedPreferences sharedPreference;

    /**
     * Incremented on each getView call made on this adapter instance.
     */
    int count = 0;

    ImageOverlayView imageOverlay;

    /**
     * The Context doubles as the callback, so it must implement LoadMoreChats or construction
     * throws a RuntimeException before any preferences are read.
     */
    public ChatAdapter(Context context, List<JSONObject> messages, int threadId) {
        this.context = context;
        this.messages = messages;
        this.threadId = threadId;


        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (context instanceof LoadMoreChats) {
            callback = (LoadMoreChats) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

        sharedPreference = context.getSharedPreferences(
                PREF_NAME, Context.MODE_PRIVATE);
        // The id is stored as a string, so a missing key gives "0" and user id 0, while a
        // non-numeric value makes parseInt throw and the adapter is never built.
        currentUserId = Integer.parseInt(sharedPreference.getString("UID", "0"));

    }

    @Override
    public int getCount() {
        // Reads the current list, so the count follows whatever list setData last installed.
        return this.messages.size();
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
    public View getView(final int position, View vi, ViewGroup parent) {

        final Cell cell;
        JSONObject obj = messages.get(position);
        // On first inflation every subview is looked up once and cached in Cell, which is stored
        // as the view's tag so recycled rows skip findViewById.
        if (vi == null) {
            cell = new Cell();
            vi = inflater.inflate(R.layout.chat_new_view, null);

            cell.dateContainer = (LinearLayout) vi.findViewById(R.id.dateContainer);
            cell.dateHeader = (TextView) vi.findViewById(R.id.dateHeader);

            cell.chatContainerLeft = (RelativeLayout) vi.findViewById(R.id.activity_comment_itemLeft);
            cell.createdTimeLeft = (TextView) vi.findViewById(R.id.createdDateLeft);
            cell.activityContentLeft = (TextView) vi.findViewById(R.id.activityContentLeft);
            cell.imageWrapperLeft = (FrameLayout)vi.findViewById(R.id.imageContainerLeft);
            cell.imageContainerLeft = (SimpleDraweeView) vi.findViewById(R.id.chatImageLeft);
            // The layout-file width is captured now because getView later writes each image's own
            // size into these same layout params, so reading them on a later call would return the
            // previous message's size instead of the cap.
            cell.imageWidthLeft = cell.imageContainerLeft.getLayoutParams().width;
            cell.downloadLeft = (ImageButton) vi.findViewById(R.id.downloadFileLeft);
            cell.creatorNameLeft = (TextView) vi.findViewById(R.id.creatorNameLeft);
            cell.downloadProgress = (RingProgress)vi.findViewById(R.id.updateProgress);


            cell.chatContainer = (RelativeLayout) vi.findViewById(R.id.activity_comment_item);
            cell.createdTime = (TextView) vi.findViewById(R.id.createdDate);
            cell.activityContent = (TextView) vi.findViewById(R.id.activityContent);
            cell.messageStatus = (ImageView) vi.findViewById(R.id.messageStatus);
            cell.imageWrapper = (FrameLayout)vi.findViewById(R.id.imageContainer);
            cell.imageContainer = (SimpleDraweeView) vi.findViewById(R.id.chatImage);
            cell.imageWidth = cell.imageContainer.getLayoutParams().width;
            cell.download = (ImageButton) vi.findViewById(R.id.downloadFile);
            // All three sections start hidden; each branch below turns on only the section it
            // fills.
            cell.chatContainerLeft.setVisibility(View.GONE);
            cell.chatContainer.setVisibility(View.GONE);
            cell.dateContainer.setVisibility(View.GONE);
            vi.setTag(cell);
        } else {
            cell = (Cell) vi.getTag();
            // Recycled views may still show a date header or the other side's bubble from their
            // last row, so everything is hidden again before binding.
            cell.chatContainerLeft.setVisibility(View.GONE);
            cell.chatContainer.setVisibility(View.GONE);
            cell.dateContainer.setVisibility(View.GONE);

        }
        View row = vi;
        count++;
        // Any failure while binding, such as a missing key, a bad cast or a non-numeric size, ends
        // up in the catch at the bottom, and the row is returned partly bound.
        try {
            // Type 1 rows show only the date header with the "date" string.
            if (obj.getInt("type") == 1) {
                cell.dateContainer.setVisibility(View.VISIBLE);
                String text = obj.getString("date");
                cell.dateHeader.setText(text);
            } else if (obj.getInt("type") == 2) {
                final ChatMessage chatMessage = (ChatMessage) obj.get("chatMessage");
                String file = "";
                int localFile = 0;
                JSONObject attachmentObject = new JSONObject();

                // matches("") is true only for an empty string, so parsing runs only when
                // attachment data is present; a parse failure is swallowed and leaves the empty
                // object, which makes has("url") false and the message shows as plain text.
                if (!chatMessage.getAttachmentData().matches("")) {
                    try {
                        attachmentObject = gson.fromJson(chatMessage.getAttachmentData(), JSONObject.class);
                    } catch (Exception e) {
                    }
                }

                if (attachmentObject.has("url")) {
                    //Check if local file url exists and is valid and the file exists
                    if (chatMessage.getLocalFileurl() != null && !chatMessage.getLocalFileurl().matches("")) {
                        File imageFile = new File(chatMessage.getLocalFileurl());
                        if(imageFile.exists() && imageFile.isFile()) {
                            file = "file://" + chatMessage.getLocalFileurl();
                            localFile = 1;
                        }
                    }

                    if (file.matches("") && attachmentObject.getString("thumb") != null && !attachmentObject.getString("thumb").matches("")) {
                        file = attachmentObject.getString("thumb");
                    }
                    if (file.matches("") && attachmentObject.getString("url") != null && !attachmentObject.getString("url").matches("")) {
                        file = attachmentObject.getString("url");
                    }
                }


                // Messages created by the logged-in user go in the right-hand container and show a
                // sync status icon.
                if (chatMessage.getCreatorId() == currentUserId) {

                    cell.chatContainer.setVisibility(View.VISIBLE);

                    // Without a resolved file the bubble shows only the formatted text.
                    if (!file.matches("")) {

                        // Only messages flagged as images get the sized image view; other
                        // attachments show their text inside the clickable wrapper.
                        if (chatMessage.getIsImage() == 1) {
                            cell.imageWrapper.setVisibility(View.VISIBLE);
                            cell.imageContainer.setVisibility(View.VISIBLE);

                            int width = 0;
                            int height = 0;

                            // The stored width and height may be JSON strings or numbers, so each
                            // is parsed accordingly before converting from pixels to dp.
                            if (attachmentObject.get("width") instanceof String) {
                                width = CommonHelper.convertPixelsToDp(this.context, Integer.parseInt(attachmentObject.getString("width")));
                            } else {
                                width = CommonHelper.convertPixelsToDp(this.context, attachmentObject.getInt("width"));
                            }

                            if (attachmentObject.get("height") instanceof String) {
                                height = CommonHelper.convertPixelsToDp(this.context, Integer.parseInt(attachmentObject.getString("height")));
                            } else {
                                height = CommonHelper.convertPixelsToDp(this.context, attachmentObject.getInt("height"));
                            }

                            ViewGroup.LayoutParams params = cell.imageContainer.getLayoutParams();
                            // The cap is the width from the layout file, kept when the cell was
                            // made, since params are written back below.
                            int layoutWidth = CommonHelper.convertPixelsToDp(this.context, cell.imageWidth);

                            // Wider images are scaled down keeping their aspect ratio. For
                            // example, 1200 by 800 dp against a 300 dp cap gives height 800 / 1200
                            // * 300 = 200 and width 300; images already narrower than the cap keep
                            // their size.
                            if (width > layoutWidth) {
                                height = (int) ((((float) height) / ((float) width)) * layoutWidth);
                                width = layoutWidth;
                            }

                            // The sizes go back to pixels because layout params are in pixels.
                            width = CommonHelper.convertDpToPixel(this.context, width);
                            height = CommonHelper.convertDpToPixel(this.context, height);

                            params.width = width;
                            params.height = height;


                            cell.imageContainer.setLayoutParams(params);


                            Uri uri = Uri.parse(file);

                            cell.imageContainer.setImageURI(uri);
                            cell.activityContent.setVisibility(View.GONE);
                        } else {
                            // For non-image attachments the formatted message text is shown in
                            // place of the image.
                            cell.activityContent.setVisibility(View.VISIBLE);
                            cell.imageContainer.setVisibility(View.GONE);
                            cell.activityContent.setText(chatMessage.getFormattedMessage());
                            cell.imageWrapper.setVisibility(View.VISIBLE);
                        }

                        // A local copy needs no download, so the button is hidden; otherwise it is
                        // shown and wired to the callback.
                        if (localFile != 0) {
                            cell.download.setVisibility(View.GONE);
                        } else {
                            cell.download.setVisibility(View.VISIBLE);

                            // Final copies let the anonymous listener capture the attachment and
                            // row view as they were when the row was bound.
                            final JSONObject finalAttachmentObject = attachmentObject;
                            final View finalRow = row;
                            cell.download.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    try {
                                        Attachments attachment = new Attachments();

                                        attachment.setId(chatMessage.getLocalId());
                                        attachment.setName(chatMessage.getFormattedMessage());
                                        attachment.setIsPhoto(chatMessage.getIsImage());
                                        // The url is read when the tap happens; a missing "url"
                                        // key raises JSONException, which is swallowed so the tap
                                        // does nothing.
                                        callback.downloadFile(finalAttachmentObject.getString("url"), attachment, position, finalRow, "");
                                    } catch (JSONException e) {

                                    }

                                }
                            });
                        }

                        //view data

                        final String finalFile = file;
                        // Tapping the wrapper opens the picker only for image messages, keyed by
                        // the message's local id.
                        cell.imageWrapper.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!finalFile.matches("")) {

                                    if (chatMessage.getIsImage() == 1) {
                                        callback.showPicker(chatMessage.getLocalId());
                                    }

                                }
                            }
                        });


                        //END view data
                    } else {
                        cell.imageWrapper.setVisibility(View.GONE);
                        cell.activityContent.setVisibility(View.VISIBLE);
                        cell.activityContent.setText(chatMessage.getFormattedMessage());
                    }

                    // Only the time of day is shown in the bubble; the date appears in type 1
                    // separator rows.
                    cell.createdTime.setText(CommonHelper.formatOnlyTime(chatMessage.getCreatedTime()));

                    // Sync value 0 shows an hourglass, 1 a single tick, 5 a double tick and 6 the
                    // active double tick; other values set no icon here.
                    if (chatMessage.getSync() == 1) {
                        cell.messageStatus.setImageResource(R.drawable.ic_done_black_8dp);
                    } else if (chatMessage.getSync() == 5) {
                        cell.messageStatus.setImageResource(R.drawable.ic_done_all_black_8dp);
                    } else if (chatMessage.getSync() == 6) {
                        cell.messageStatus.setImageResource(R.drawable.ic_done_all_black_8dp_active);
                    } else if (chatMessage.getSync() == 0) {
                        cell.messageStatus.setImageResource(R.drawable.ic_hourglass_empty_black_8dp);
                    }

                } else {
                    cell.chatContainerLeft.setVisibility(View.VISIBLE);
                    // showName 0 hides the sender label; any other value reads the "name" key,
                    // which must then be present.
                    if (obj.getInt("showName") == 0) {
                        cell.creatorNameLeft.setVisibility(View.GONE);
                    } else {
                        cell.creatorNameLeft.setVisibility(View.VISIBLE);
                        String name = obj.getString("name");
                        cell.creatorNameLeft.setText(name);
                    }


                    if (!file.matches("")) {


                        // Same sizing as the right-hand branch, but against the left image view's
                        // captured layout width.
                        if (chatMessage.getIsImage() == 1) {
                            cell.imageWrapperLeft.setVisibility(View.VISIBLE);
                            cell.imageContainerLeft.setVisibility(View.VISIBLE);

                            int width = 0;
                            int height = 0;

                            if (attachmentObject.get("width") instanceof String) {
                                width = CommonHelper.convertPixelsToDp(this.context, Integer.parseInt(attachmentObject.getString("width")));
                            } else {
                                width = CommonHelper.convertPixelsToDp(this.context, attachmentObject.getInt("width"));
                            }

                            if (attachmentObject.get("height") instanceof String) {
                                height = CommonHelper.convertPixelsToDp(this.context, Integer.parseInt(attachmentObject.getString("height")));
                            } else {
                                height = CommonHelper.convertPixelsToDp(this.context, attachmentObject.getInt("height"));
                            }

                            ViewGroup.LayoutParams params = cell.imageContainerLeft.getLayoutParams();
                            int layoutWidth = CommonHelper.convertPixelsToDp(this.context, cell.imageWidthLeft);

                            // Worked example: 900 by 600 dp against a 250 dp cap gives height 600
                            // / 900 * 250 = 166 after truncation, and width 250.
                            if (width > layoutWidth) {
                                float heightFloat = (float) height;
                                float widthFloat = (float) width;
                                height = (int) ((heightFloat / widthFloat) * (float) layoutWidth);
                                width = layoutWidth;
                            }

                            width = CommonHelper.convertDpToPixel(this.context, width);
                            height = CommonHelper.convertDpToPixel(this.context, height);

                            params.width = width;
                            params.height = height;


                            cell.imageContainerLeft.setLayoutParams(params);


                            Uri uri = Uri.parse(file);

                            cell.imageContainerLeft.setImageURI(uri);
                            cell.activityContentLeft.setVisibility(View.GONE);
                        } else {
                            cell.activityContentLeft.setVisibility(View.VISIBLE);
                            cell.imageContainerLeft.setVisibility(View.GONE);
                            cell.activityContentLeft.setText(chatMessage.getFormattedMessage());
                            cell.imageWrapperLeft.setVisibility(View.VISIBLE);
                        }


                        // Same download rule as the right-hand branch, applied to the left-hand
                        // button.
                        if (localFile != 0) {
                            cell.downloadLeft.setVisibility(View.GONE);
                        } else {
                            cell.downloadLeft.setVisibility(View.VISIBLE);

                            final JSONObject finalAttachmentObject = attachmentObject;
                            final View finalRow = row;
                            cell.downloadLeft.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    try {
                                        Attachments attachment = new Attachments();

                                        attachment.setId(chatMessage.getLocalId());
                                        attachment.setName(chatMessage.getFormattedMessage());
                                        attachment.setIsPhoto(chatMessage.getIsImage());
                                        // "left" tells the host which side's views to update for
                                        // this download.
                                        callback.downloadFile(finalAttachmentObject.getString("url"), attachment, position, finalRow, "left");
                                    } catch (JSONException e) {

                                    }

                                }
                            });
                        }

                        //view data

                        final String finalFile = file;
                        // Tapping a left-hand image opens the picker for that message, as on the
                        // right-hand side.
                        cell.imageWrapperLeft.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!finalFile.matches("")) {
                                    if (chatMessage.getIsImage() == 1) {
                                        callback.showPicker(chatMessage.getLocalId());
                                    }
                                }
                            }
                        });


                        //END view data

                    } else {
                        cell.imageWrapperLeft.setVisibility(View.GONE);
                        cell.activityContentLeft.setVisibility(View.VISIBLE);
                        cell.activityContentLeft.setText(chatMessage.getFormattedMessage());

                    }

                    // While a download runs, the progress ring shows the message's progress and
                    // cell.download is hidden; otherwise the ring is hidden and cell.download
                    // shown.
                    if(chatMessage.isDownloading()){
                        try {
                            cell.downloadProgress.setVisibility(View.VISIBLE);
                            cell.download.setVisibility(View.GONE);
                            cell.downloadProgress.setProgress(chatMessage.getProgress());
                        }catch(Exception e){
                            //ignore failures while updating the progress view
                        }
                    }else{
                        cell.download.setVisibility(View.VISIBLE);
                        cell.downloadProgress.setVisibility(View.GONE);
                    }


                    // The time label is filled for the left-hand bubble in the same format as on
                    // the right.
                    cell.createdTimeLeft.setText(CommonHelper.formatOnlyTime(chatMessage.getCreatedTime()));

                    // Returning false leaves the long click unconsumed, so it still reaches other
                    // handlers.
                    row.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            return false;
                        }
                    });

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return row;
    }


    /**
     * View holder stored as the row's tag, holding both bubbles, the date header and the progress
     * ring, plus the layout-file image widths read at inflation.
     */
    static class Cell {

        public TextView createdTimeLeft;
        public TextView activityContentLeft;

        public RelativeLayout chatContainerLeft;
        public FrameLayout imageWrapperLeft;
        public ImageView messageStatusLeft;
        public SimpleDraweeView imageContainerLeft;
        /**
         * Width from the layout file, recorded once at inflation as the left-hand image cap.
         */
        public int imageWidthLeft;

        //left
        public ImageButton downloadLeft;
        public TextView creatorNameLeft;
        //right
        public RelativeLayout chatContainer;
        public FrameLayout imageWrapper;
        public TextView createdTime;
        public TextView activityContent;
        public ImageView messageStatus;
        public SimpleDraweeView imageContainer;
        /**
         * Width from the layout file, recorded once at inflation as the right-hand image cap.
         */
        public int imageWidth;
        public ImageButton download;

        public LinearLayout dateContainer;
        public TextView dateHeader;

        public RingProgress downloadProgress;
    }

    /**
     * Replaces the list reference and tells the list view to rebind, so getCount and getView read
     * the new list from the next layout pass on.
     */
    public void setData(List<JSONObject> messages) {
        this.messages = messages;
        notifyDataSetChanged();
    }

}
