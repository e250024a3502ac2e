package com.melsalin.zala.adaptors;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.common.util.UriUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.vanniktech.emoji.EmojiTextView;
import com.melsalin.zala.R;
import com.melsalin.zala.helpers.CommonHelper;
import com.melsalin.zala.helpers.Database;
import com.melsalin.zala.libs.RingProgress.RingProgress;
import com.melsalin.zala.models.Attachments;
import com.melsalin.zala.models.ChatMessage;
import com.melsalin.zala.ui.TaskDetails;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the row list by reference and reads it on every bind, so the host changes rows by editing
 * that list or by passing a new one to setData, and then notifying the adapter. Every row type,
 * whatever its layout, is resolved through the single ChatViewHolder class.
 */
public class ChatRecyclerAdapter extends RecyclerView.Adapter<ChatRecyclerAdapter.ChatViewHolder> {
    private static final String TAG = "ChatRecyclerAdapter";

    /**
     * Each row needs an int "type"; rows of types 2 to 13 and 99 also need a ChatMessage stored
     * under "chatMessage", which bindChat reads back with get() and a cast.
     */
    List<JSONObject> messages;
    private Context context;
    int threadId = 0;
    SharedPreferences sharedPreferences;
    /**
     * Handle on the USER_PREFERENCES file; it is read only in the constructor, for the user id and
     * the phone number.
     */
    SharedPreferences sharedPreference;
    //Preferences
    private static final String PREF_NAME = "USER_PREFERENCES";
    /**
     * Id of the signed-in user, parsed from the "UID" string preference. A missing value gives 0,
     * and a value that is not an integer makes the constructor throw NumberFormatException. Type 2
     * rows compare it with the message creator to pick the own side or the other side.
     */
    private int currentUserId = 0;
    /**
     * Country code and phone number joined, with one leading '+' removed; for example "+12" and
     * "345" become "12345". Reply headers compare sender numbers, stripped the same way, against
     * this value.
     */
    private String currentUserNumber = "0";
    /**
     * Cache of reply sender names keyed by number without '+'. It is filled on the first lookup
     * through Database.getUserName and kept for the adapter's lifetime, so each number is looked
     * up in the database at most once while the adapter lives.
     */
    private Map<String, String> phoneNumberToName = new HashMap<>();
    /**
     * Local ids of chat messages to highlight; bindChat paints a message row with the selection
     * colour when its message's local id is in this list.
     */
    List<Integer> selectedChats = new ArrayList<>();
    /**
     * Turns a message's attachment and reply JSON strings into JSONObject instances during
     * binding, and serialises rows for debug logging.
     */
    Gson gson = new Gson();
    /**
     * Shared extension-to-MIME lookup, used when a downloaded attachment is handed to another app.
     */
    MimeTypeMap mime = MimeTypeMap.getSingleton();
    LayoutInflater inflater;
    /**
     * The host Context cast to LoadMoreChats. Every delegated action goes through it, and none of
     * its methods returns a value to the adapter.
     */
    private LoadMoreChats callback;
    /**
     * Set just before onLoadMoreChat is called and cleared by resetLoadingFlags or setData; while
     * it is true, further binds of the top rows make no new requests.
     */
    boolean isLoading = false;
    /**
     * While false, binding the top rows requests nothing; setDataFinished writes it.
     */
    boolean isMoreDataAvailable = true;

    /**
     * Actions the host Context must implement. The adapter calls them from click handlers and from
     * paging in onBindViewHolder and never waits on them, so any change to the list that follows
     * is the host's job.
     */
    public interface LoadMoreChats {
        void loadMoreChats();
        /**
         * Receives the local id of the image message that was tapped, not its server id.
         */
        void showPicker(int chatId);
        /**
         * Called just before TaskDetails is started from a task update row.
         */
        void setChatNotificationFlag();
        /**
         * Called from the long-press menu with the row's ChatMessage.
         */
        void forwardMessage(ChatMessage chatMessage);
        /**
         * Receives the whole row object from the long-press menu, not only its ChatMessage.
         */
        void replyTo(JSONObject message);
        /**
         * The path is the bare local file path when the file exists on the device, otherwise the
         * remote or thumbnail URL; every call in this adapter passes hasFocus as false.
         */
        void playAudio(String fileUrl, boolean isDownloaded, Attachments attachments, boolean hasFocus);
        //Called when more chats need to be fetched
        void onLoadMoreChat();

        /**
         * Called when the invite row (type 99) is tapped anywhere.
         */
        void launchInviteDialog();
        /**
         * Called when the "Read More" span of a long text message is tapped.
         */
        void showFullMessage(ChatMessage chatMessage);

        /**
         * Gets the attachment's "url", an Attachments built from the message's local id, name,
         * photo flag and creation time, and that local id once more.
         */
        void downloadFile(String fileUrl, Attachments attachments, int localId);
        /**
         * Called with the message's email URL and local id when no usable local email file is
         * stored.
         */
        void emailDownload(String emailUrl, int localId);
        void openEmail(String emailUrl);
        void openImage(String photoUrl);
        /**
         * Called from the "load next" button of a type 100 row, after the row has switched to its
         * loading view.
         */
        void loadNextBatch();
        /**
         * Called from the "load recent" button of a type 100 row, after the same switch to the
         * loading view.
         */
        void loadRecent();
    }

    /**
     * Needs a Context that implements LoadMoreChats; any other Context makes it throw
     * RuntimeException before any preference is read.
     */
    public ChatRecyclerAdapter(Context context, List<JSONObject> data, int threadId) {
        this.context = context;
        this.messages = data;
        this.threadId = threadId;
        this.isLoading = false;

        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The check has to come before the cast below, which would otherwise fail with a
        // ClassCastException instead of this clearer message.
        if (!(context instanceof LoadMoreChats)) {
            throw new RuntimeException(context.toString()+" must implement OnFragmentInteractionListener");
        }
        this.callback = (LoadMoreChats) context;

        //Getting Preferences
        this.sharedPreference = context.getSharedPreferences(PREF_NAME, 0);
        // The id is stored as a string, so it is parsed here once rather than on every bind.
        this.currentUserId = Integer.parseInt(this.sharedPreference.getString("UID","0"));
        this.currentUserNumber = sharedPreference.getString("RETURN_COUNTRY_CODE","")+sharedPreference.getString("PHONE_NUMBER","");

        // The length check keeps charAt(0) from throwing when neither preference is set and the
        // joined number is empty.
        if(this.currentUserNumber.length() > 0 && this.currentUserNumber.charAt(0) == '+') {
            this.currentUserNumber = this.currentUserNumber.substring(1, this.currentUserNumber.length());
        }

    }

    /**
     * Returns the row's "type" as the view type, so the same int selects both the layout and the
     * bindChat branch. A row without an integer "type" logs the JSONException and falls back to 1,
     * the date separator layout.
     */
    @Override
    public int getItemViewType(int position) {
        int messageType = 1;
        try {
            messageType = this.messages.get(position).getInt("type");
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return messageType;
    }
    /**
     * Maps each view type to its layout: 1 date separator, 2 combined message, 3 to 6 other
     * people's text, image, audio and file rows, 7 to 10 the same for the user's own messages, 11
     * thread update, 12 and 13 task updates, 14 loading, 99 invite, 100 load-more buttons.
     */
    @Override
    public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // This first inflation is the fallback: any type not listed below keeps the combined
        // message layout.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_new_view, parent, false);

        if (viewType == 1) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_date_separator, parent, false);
        } else if (viewType == 2) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_new_view, parent, false);
        } else if (viewType == 3) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_you_normal_message, parent, false);
        } else if (viewType == 4) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_you_image_attachment, parent, false);
        } else if (viewType == 5) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_you_audio_note, parent, false);
        } else if (viewType == 6) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_you_other_attachments, parent, false);
        } else if (viewType == 7) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_me_normal_message, parent, false);
        } else if (viewType == 8) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_me_image_attachment, parent, false);
        } else if (viewType == 9) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_me_audio_note, parent, false);
        } else if (viewType == 10) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_me_other_attachments, parent, false);
        } else if (viewType == 11) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_thread_updates_row, parent, false);
        } else if (viewType == 12) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.task_thread_updates_row_you, parent, false);
        } else if (viewType == 13) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.task_thread_updates_row_me, parent, false);
        } else if (viewType == 14) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading_layout, parent, false);
        } else if (viewType == 99 ) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.show_invite_block, parent, false);
        } else if (viewType == 100) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.show_view_more_chats, parent, false);
        }

        // Every layout goes through the same holder, which looks up all ids; ids absent from the
        // inflated layout leave the matching fields null.
        return new ChatViewHolder(v);
    }

    /**
     * Binds the row first, then decides whether to request more rows, then for message types
     * attaches the long-press menu.
     */
    @Override
    public void onBindViewHolder(final ChatViewHolder holder, int position) {
        JSONObject rowObj = this.messages.get(position);

        holder.bindChat(rowObj, position);
        //Loading more chats
        if(this.messages.size() >= 40) {
            // Positions 0 to 4 are the first five rows. For example, with 60 rows loaded, binding
            // position 3 while more data is available and nothing is loading sends one request;
            // binding position 2 right after sends none, because isLoading is now true.
            if((position <= 4) && this.isMoreDataAvailable == true && this.isLoading == false) {
                if (this.callback != null) {
                    // The flag is set before the call, so a bind that happens while the host is
                    // still loading cannot send a second request.
                    this.isLoading = true;
                    Log.d("ChatFragment:LOAD", "God damnit...");
                    this.callback.onLoadMoreChat();
                }
            }
        }

        // Any exception while setting up the menu, such as a row without "type" or "chatMessage",
        // is dropped and the row gets no new long-press listener.
        try {
            int messageType = rowObj.getInt("type");
            // Types 3 to 10 are the text, image, audio and file bubbles, the only rows with a
            // copy, reply and forward menu.
            if (messageType == 3 || messageType == 4 || messageType == 5 || messageType == 6 || messageType == 7 || messageType == 8 || messageType == 9 || messageType == 10) {
                final ChatMessage chatMessage = (ChatMessage) rowObj.get("chatMessage");
                // The listener sits on the row's root view; inner views of these rows pass their
                // own long presses on to it with performLongClick.
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        //Only allowing the user to copy the message once it has been synced to our server
                        if(chatMessage.getId() != 0) {
                            // Text types 3 and 7 get three options; the other types drop "Copy
                            // Message Text", so their indices shift down by one.
                            CharSequence[] options = {"Copy Message Text", "Reply", "Forward"};
                            if (messageType != 3 && messageType != 7) {
                                //Disabling Copy if message is an attachment
                                options = new CharSequence[]{"Reply","Forward"};
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setItems(options, new DialogInterface.OnClickListener() {
                                // The item index means different actions per type: for text, 0
                                // copies, 1 replies and 2 forwards; for attachments, 0 replies and
                                // 1 forwards. For example, a photo (type 4) with "Forward" picked
                                // gives item 1, which goes to forwardMessage.
                                @Override
                                public void onClick(DialogInterface dialog, int item) {
                                    if(item == 0) {
                                        if(messageType == 3 || messageType == 7) {
                                            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                            // Copies the raw message text, trimmed, not the
                                            // formatted text shown in the bubble.
                                            clipboard.setText(chatMessage.getMessage().trim());
                                        } else {
                                            //Will add to Reply To Bubble
                                            callback.replyTo(rowObj);
                                            return;
                                        }
                                    } else if(item == 1) {
                                        if(messageType == 3 || messageType == 7) {
                                            //Will add to Reply To Bubble
                                            callback.replyTo(rowObj);
                                        } else {
                                            //Forward the message
                                            callback.forwardMessage(chatMessage);
                                            return;
                                        }
                                    } else if(item == 2) {
                                        if(messageType == 3 || messageType == 7) {
                                            //Forward the message
                                            callback.forwardMessage(chatMessage);
                                        }
                                    }
                                }
                            });
                            builder.show();
                        }
                        // Returning false reports the long press as not handled, whether or not a
                        // menu was shown.
                        return false;
                    }
                });
            }
        }catch(Exception e) {

        }
    }

    private void toolbarUpdate() {
        this.selectedChats.size();
    }

    @Override
    public int getItemCount() {
        return this.messages.size();
    }

    /**
     * Stores the argument as the "more data available" flag; passing false stops every later
     * paging request, and passing true allows them again.
     */
    public void setDataFinished(boolean finished) {
        this.isMoreDataAvailable = finished;
    }

    /**
     * The host calls this once a load finishes; until then no further onLoadMoreChat request is
     * made.
     */
    public void resetLoadingFlags() {
        this.isLoading = false;
    }

    /**
     * One holder type serves every layout. Its fields are looked up once per inflated view, and
     * each branch of bindChat touches only the fields its layout provides; a field whose id the
     * layout lacks is null.
     */
    public class ChatViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public RelativeLayout loadingContainer;
        public LinearLayout actionContainer;
        public Button loadNext;
        public Button loadRecent;

        public ImageView messageStatusLeft;
        public TextView readMoreAction;
        /**
         * Fields ending in Left belong to the other person's side of the combined type 2 layout;
         * the fields without the suffix serve the user's own side and the single-sided layouts.
         */
        public RelativeLayout chatContainerLeft;
        public TextView activityContentLeft;
        public FrameLayout imageWrapperLeft;
        public TextView createdTimeLeft;
        public SimpleDraweeView imageContainerLeft;
        public ImageButton downloadLeft;
        public TextView creatorNameLeft;
        public LinearLayout audioPlayerContainerLeft;
        public ImageButton playAndPauseLeft;
        public TextView audioSeekBarLeft;
        //Thread update fields
        public LinearLayout dateContainer;
        public TextView dateHeader;
        /**
         * Shares its view id with taskName, so both fields point to the same TextView in any
         * layout that has it.
         */
        public TextView threadsUpdateText;
        public LinearLayout normalMessageContainer;
        /**
         * Tap target of the task update rows (types 12 and 13).
         */
        public LinearLayout bubbleLayoutLeft;
        //Reply to block
        public LinearLayout replyToContainer;
        public LinearLayout replyToSenderNameContainer;
        public TextView replyToCreatorName;
        /**
         * Marker shown over images whose attachment extension is exactly "gif".
         */
        public TextView gifPlayer;
        public EmojiTextView replyToMessage;
        public SimpleDraweeView replyToImage;
        public TextView replyFileName;
        //Caption fields
        public LinearLayout captionContainer;
        public EmojiTextView captionContent;
        /**
         * Text of the invite row (type 99).
         */
        public TextView threadsInviteText;

        //Normal chat message
        public EmojiTextView emojiContent;
        public RelativeLayout chatContainer;
        public TextView createdTime;
        public TextView activityContent;
        public TextView creatorName;
        public ImageView messageStatus;
        public FrameLayout imageWrapper;
        public SimpleDraweeView imageContainer;
        /**
         * Download button; every branch that has it hides it once the file is on the device.
         */
        public ImageButton download;

        //Audio player components
        public RelativeLayout audioPlayerContainer;
        public ImageButton playAndPause;
        public TextView audioSeekBar;

        //Thread updates
        public LinearLayout chatSenderNameContainer;
        public RingProgress updateProgress;
        public TextView createTime;
        public TextView activityContentView;
        public TextView taskName;
        public EmojiTextView commentContent;
        public ImageView actionIcon;

        //File container fields
        public SimpleDraweeView fileExtension;
        public TextView fileName;
        /**
         * fileSize and fileSizeTxt are looked up from the same id, so writes to either land in the
         * same TextView.
         */
        public TextView fileSize;
        public TextView fileSizeTxt;
        /**
         * Upper-cased extension, or "VIDEO", shown next to the file icon.
         */
        public TextView fileNameExtension;
        /**
         * Tap target of file rows: it opens the local file or starts its download.
         */
        public FrameLayout fileContainer;

        public ChatViewHolder(View itemView) {
            super(itemView);
            normalMessageContainer = (LinearLayout) itemView.findViewById(R.id.normal_message_container);
            dateContainer = (LinearLayout) itemView.findViewById(R.id.dateContainer);
            dateHeader = (TextView) itemView.findViewById(R.id.dateHeader);

            chatContainerLeft = (RelativeLayout) itemView.findViewById(R.id.activity_comment_itemLeft);
            createdTimeLeft = (TextView) itemView.findViewById(R.id.createdDateLeft);
            activityContentLeft = (TextView) itemView.findViewById(R.id.activityContentLeft);
            imageWrapperLeft = (FrameLayout) itemView.findViewById(R.id.imageContainerLeft);
            imageContainerLeft = (SimpleDraweeView) itemView.findViewById(R.id.chatImageLeft);
            downloadLeft = (ImageButton) itemView.findViewById(R.id.downloadFileLeft);
            creatorNameLeft = (TextView) itemView.findViewById(R.id.creatorNameLeft);
            audioPlayerContainerLeft = (LinearLayout) itemView.findViewById(R.id.audio_player_seekbarLeft);
            playAndPauseLeft = (ImageButton) itemView.findViewById(R.id.play_and_pauseLeft);
            audioSeekBarLeft = (TextView) itemView.findViewById(R.id.audio_file_nameLeft);
            //Logic to show Updates in thread
            threadsUpdateText = (TextView) itemView.findViewById(R.id.update_text);
            //Reply to
            replyToContainer = (LinearLayout) itemView.findViewById(R.id.reply_to_container);
            replyToSenderNameContainer = (LinearLayout) itemView.findViewById(R.id.reply_to_sender_name_container);
            replyToCreatorName = (TextView) itemView.findViewById(R.id.chat_reply_to_creator_name);
            replyToMessage = (EmojiTextView) itemView.findViewById(R.id.reply_to_formatted_message);
            replyToImage = (SimpleDraweeView) itemView.findViewById(R.id.reply_to_image);
            gifPlayer = (TextView) itemView.findViewById(R.id.gif_player);
            replyFileName = (TextView) itemView.findViewById(R.id.reply_file_name);
            //Caption
            captionContainer = (LinearLayout) itemView.findViewById(R.id.caption_container);
            captionContent = (EmojiTextView) itemView.findViewById(R.id.caption);
            threadsInviteText = (TextView) itemView.findViewById(R.id.invite_text);

            //normal row
            emojiContent = (EmojiTextView) itemView.findViewById(R.id.emojiContent);
            chatContainer = (RelativeLayout) itemView.findViewById(R.id.activity_comment_item);
            createdTime = (TextView) itemView.findViewById(R.id.createdDate);
            activityContent = (TextView) itemView.findViewById(R.id.activityContent);
            creatorName = (TextView) itemView.findViewById(R.id.creatorName);
            messageStatus = (ImageView) itemView.findViewById(R.id.messageStatus);
            imageWrapper = (FrameLayout) itemView.findViewById(R.id.imageContainer);
            imageContainer = (SimpleDraweeView) itemView.findViewById(R.id.chatImage);

            download = (ImageButton) itemView.findViewById(R.id.downloadFile);

            //Audio player components
            audioPlayerContainer = (RelativeLayout) itemView.findViewById(R.id.audio_player_seekbar);
            playAndPause = (ImageButton) itemView.findViewById(R.id.play_and_pause);
            audioSeekBar = (TextView) itemView.findViewById(R.id.audio_file_name);

            //Thread updates
            chatSenderNameContainer = (LinearLayout) itemView.findViewById(R.id.chat_sender_name_container);
            updateProgress = (RingProgress) itemView.findViewById(R.id.updateProgress);
            createTime = (TextView) itemView.findViewById(R.id.createTime);
            activityContentView = (TextView) itemView.findViewById(R.id.activity_action);
            taskName = (TextView) itemView.findViewById(R.id.update_text);
            commentContent = (EmojiTextView) itemView.findViewById(R.id.comment_content);
            actionIcon = (ImageView) itemView.findViewById(R.id.action_icon);

            //File container fields
            fileExtension = (SimpleDraweeView) itemView.findViewById(R.id.file_extension_image);
            fileName = (TextView) itemView.findViewById(R.id.file_name);
            fileSize = (TextView) itemView.findViewById(R.id.file_size);
            fileSizeTxt = (TextView) itemView.findViewById(R.id.file_size);
            fileNameExtension = (TextView) itemView.findViewById(R.id.file_extension_name);
            fileContainer = (FrameLayout) itemView.findViewById(R.id.file_description_container);
            //Thread updates
            bubbleLayoutLeft = (LinearLayout) itemView.findViewById(R.id.bubble_layoutLeft);

            // These two buttons and the two containers below belong to the type 100 row.
            loadNext = (Button) itemView.findViewById(R.id.load_next);
            loadRecent = (Button) itemView.findViewById(R.id.load_recent);
            actionContainer = (LinearLayout) itemView.findViewById(R.id.action_container);
            loadingContainer = (RelativeLayout) itemView.findViewById(R.id.loading_container);
        }

        @Override
        public void onClick(View v) {
        }

        /**
         * Fills the holder from one row: highlight for message rows, then one branch per "type",
         * then the reply header and the sent-status icon for the types that have them. Any
         * exception while binding is caught at the end and logged. Views already set before it
         * keep their new state, and the rest keep what the reused view last showed.
         */
        public void bindChat(final JSONObject rowObject, int position) {
            try {
                // The listed types are the non-message rows; all others, meaning types 3 to 10 and
                // any unknown type, go through selection highlighting.
                if (rowObject.getInt("type") != 1 && rowObject.getInt("type") != 2 && rowObject.getInt("type") != 11 && rowObject.getInt("type") != 12 && rowObject.getInt("type") != 13 && rowObject.getInt("type") != 14 && rowObject.getInt("type") != 99 && rowObject.getInt("type") != 100) {
                    // A row reaching here without "chatMessage" is logged for debugging; the get()
                    // below then throws and the bind stops.
                    if (!rowObject.has("chatMessage")) {
                        Log.d(TAG, gson.toJson(rowObject));
                    }

                    //Highlight selected chats
                    ChatMessage message = (ChatMessage) rowObject.get("chatMessage");
                    // The background is set in both cases because holders are reused: without the
                    // transparent branch, a highlight from an earlier row would stay.
                    if (selectedChats.indexOf(message.getLocalId()) != -1) {
                        itemView.setBackgroundColor(context.getResources().getColor(R.color.chat_select));
                    } else {
                        itemView.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
                    }
                }

                //Determine type from message obj
                if (rowObject.getInt("type") == 1) {
                    String date = rowObject.getString("date");
                    dateHeader.setText(date);
                } else if (rowObject.getInt("type") == 2) {
                    //Hiding all chat objects
                    chatContainerLeft.setVisibility(View.GONE);
                    // Type 2 uses one layout for both sides; all three containers are hidden
                    // first, and only the side chosen below is made visible again.
                    chatContainer.setVisibility(View.GONE);
                    dateContainer.setVisibility(View.GONE);

                    final ChatMessage chatMessage = (ChatMessage) rowObject.get("chatMessage");
                    String filePath = "";
                    JSONObject attachmentData = new JSONObject();
                    // matches("") is true only for an empty string, so parsing is skipped for
                    // messages without attachment data and attachmentData stays an empty object.
                    if ( !chatMessage.getAttachmentData().matches("") ) {
                        try {
                            // A failed parse leaves the empty object, so has("url") is false and
                            // the row is drawn as plain text.
                            attachmentData = gson.fromJson(chatMessage.getAttachmentData(), JSONObject.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    boolean isDownloaded = false;
                    // The shown file is picked in this order: the local file when it exists as a
                    // regular file, then "thumb", then "url". For example, a downloaded file that
                    // was later deleted falls back to the thumbnail. When "url" is present,
                    // "thumb" must be too, since getString throws on a missing key and ends the
                    // bind.
                    if(attachmentData.has("url")) {
                        //Logic to determine if file has been downloaded
                        File fileCheck;
                        if(chatMessage.getLocalFileurl() != null && !chatMessage.getLocalFileurl().matches("")) {
                            fileCheck = new File(chatMessage.getLocalFileurl());
                            if(fileCheck.exists() && fileCheck.isFile()) {
                                filePath = "file://" + chatMessage.getLocalFileurl();
                                isDownloaded = true;
                            }
                        }

                        if(filePath.matches("") && (attachmentData.getString("thumb") != null && !attachmentData.getString("thumb").matches("")) ) {
                            filePath = attachmentData.getString("thumb");
                        }

                        if(filePath.matches("") && (attachmentData.getString("url") != null && !attachmentData.getString("url").matches("")) ) {
                            filePath = attachmentData.getString("url");
                        }
                    }

                    // Both audio players start hidden, and only the audio-note branch shows one
                    // again, so a reused row doesn't keep a player from an earlier message.
                    audioPlayerContainerLeft.setVisibility(View.GONE);
                    audioPlayerContainer.setVisibility(View.GONE);

                    // Messages created by the signed-in user go on the own side; all others go on
                    // the Left side.
                    if (chatMessage.getCreatorId() == currentUserId) {
                        chatContainer.setVisibility(View.VISIBLE);
                        int attachmentType = 0;
                        if (!filePath.matches("")) {
                            // Photos load through a Fresco controller with animation autoplay off
                            // and tap-to-retry on, and the text view is hidden so only the image
                            // shows.
                            if (chatMessage.getIsImage() == 1) {
                                imageWrapper.setVisibility(View.VISIBLE);
                                imageContainer.setVisibility(View.VISIBLE);
                                // matches is a full, case-sensitive regex match, so "GIF" or
                                // "gifv" does not show the marker.
                                if(attachmentData.getString("extension").matches("gif")) {
                                    gifPlayer.setVisibility(View.VISIBLE);
                                } else {
                                    gifPlayer.setVisibility(View.GONE);
                                }
                                Uri uri = Uri.parse(filePath);
                                AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                                        .setUri(uri)
                                        .setAutoPlayAnimations(false)
                                        .setTapToRetryEnabled(true)
                                        .build();
                                imageContainer.setController(controller);
                                activityContent.setVisibility(View.GONE);
                            } else {
                                CommonHelper.getExtensionFromName(filePath);
                                imageWrapper.setVisibility(View.VISIBLE);
                                imageContainer.setVisibility(View.VISIBLE);
                                // The attachment "type" may arrive as an Integer, a Double or
                                // text; a Double is cut to its integer part (2.0 gives 2), and
                                // text is parsed ("2" gives 2).
                                if (attachmentData.get("type") instanceof Integer) {
                                    attachmentType = attachmentData.getInt("type");
                                } else if(attachmentData.get("type") instanceof Float) {
                                    attachmentType = ((Integer) attachmentData.get("type")).intValue();
                                } else if(attachmentData.get("type") instanceof Double) {
                                    attachmentType = (int) attachmentData.getDouble("type");
                                } else {
                                    attachmentType = Integer.parseInt(attachmentData.getString("type"));
                                }

                                // Type 2 gets a camera icon, 4 (audio note) hides the image view,
                                // and 3, 5, 6 and 7 get a paper-clip icon; any other value sets no
                                // icon here.
                                if (attachmentType == 2) {
                                    Uri uri = new Uri.Builder()
                                            .scheme(UriUtil.LOCAL_RESOURCE_SCHEME) // "res"
                                            .path(String.valueOf(R.drawable.ic_videocam_black_24dp))
                                            .build();
                                    imageContainer.setImageURI(uri);
                                } else if (attachmentType == 4) {
                                    imageContainer.setVisibility(View.GONE);
                                } else if (attachmentType == 5 || attachmentType == 6 || attachmentType == 7 || attachmentType == 3) {
                                    Uri uri = new Uri.Builder()
                                            .scheme(UriUtil.LOCAL_RESOURCE_SCHEME) // "res"
                                            .path(String.valueOf(R.drawable.ic_attach_file_black_40dp))
                                            .build();
                                    imageContainer.setImageURI(uri);
                                }

                                // Attachments other than audio notes show the formatted message
                                // text below the icon.
                                if (attachmentType != 4) {
                                    activityContent.setVisibility(View.VISIBLE);
                                    activityContent.setText(chatMessage.getFormattedMessage());
                                } else {
                                    //Audio note
                                    download.setVisibility(View.GONE);
                                    activityContent.setVisibility(View.GONE);
                                    audioPlayerContainer.setVisibility(View.VISIBLE);
                                    audioSeekBar.setText(chatMessage.getFormattedMessage());

                                    final String finalAudioFilePath = isDownloaded ? chatMessage.getLocalFileurl().trim() : filePath.trim();
                                    final boolean finalIsDownloaded2 = isDownloaded;
                                    final JSONObject finalAttachmentData5 = attachmentData;
                                    playAndPause.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Attachments attachment = new Attachments();
                                            attachment.setId(chatMessage.getLocalId());
                                            try {
                                                attachment.setName(finalAttachmentData5.getString("name").trim());
                                            } catch (JSONException e) {
                                                attachment.setName(chatMessage.getFormattedMessage().trim());
                                            }
                                            attachment.setIsPhoto(chatMessage.getIsImage());
                                            callback.playAudio(finalAudioFilePath.trim(), finalIsDownloaded2, attachment, false);
                                        }
                                    });
                                }
                            }

                            // Audio notes (type 4) never show the download button; other
                            // attachments show it until their file exists locally.
                            if (isDownloaded) {
                                download.setVisibility(View.GONE);
                            } else if (attachmentType != 4) {
                                download.setVisibility(View.VISIBLE);
                                final JSONObject finalAttachmentData3 = attachmentData;
                                download.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The outer try covers getString("url"); without a "url"
                                        // key the tap does nothing.
                                        try {
                                            Attachments attachment = new Attachments();
                                            attachment.setId(chatMessage.getLocalId());
                                            try {
                                                attachment.setName(finalAttachmentData3.getString("name"));
                                            } catch (JSONException e) {
                                                attachment.setName(chatMessage.getFormattedMessage().trim());
                                            }
                                            attachment.setIsPhoto(chatMessage.getIsImage());
                                            attachment.setTime(chatMessage.getCreatedTime());
                                            callback.downloadFile(finalAttachmentData3.getString("url"), attachment, chatMessage.getLocalId());
                                        } catch (JSONException e) { }
                                    }
                                });
                            }

                            final String finalFilePath1 = filePath;
                            final boolean finalIsDownloaded1 = isDownloaded;
                            final JSONObject finalAttachmentData2 = attachmentData;
                            // Tapping the attachment opens the image picker for photos; for other
                            // files it downloads them, or opens them in another app once they are
                            // on the device.
                            imageWrapper.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // An empty path means there is no attachment to act on, so the
                                    // tap is ignored.
                                    if (!finalFilePath1.matches("")) {
                                        if (chatMessage.getIsImage() == 1) {
                                            callback.showPicker(chatMessage.getLocalId());
                                        } else {
                                            //Download if File has not been downloaded yet
                                            if (!finalIsDownloaded1) {
                                                Attachments attachment = new Attachments();
                                                attachment.setId(chatMessage.getLocalId());
                                                try {
                                                    attachment.setName(finalAttachmentData2.getString("name"));
                                                } catch (JSONException e) {
                                                    attachment.setName(chatMessage.getFormattedMessage().trim());
                                                }
                                                attachment.setIsPhoto(chatMessage.getIsImage());
                                                attachment.setTime(chatMessage.getCreatedTime());
                                                try {
                                                    callback.downloadFile(finalAttachmentData2.getString("url"), attachment, chatMessage.getLocalId());
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            } else {
                                                String fileType = null;
                                                try {
                                                    // The MIME type comes from the attachment's
                                                    // "extension" field, for example "pdf" gives
                                                    // "application/pdf"; an unknown extension gives
                                                    // null, and the tap then does nothing.
                                                    fileType = mime.getMimeTypeFromExtension(finalAttachmentData2.getString("extension"));
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                if (fileType != null && !fileType.matches("")) {
                                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                                    File takenPhotoUri = new File(chatMessage.getLocalFileurl());
                                                    // The local path is turned into a content URI
                                                    // through the app's FileProvider, and the
                                                    // read-permission flag lets the receiving app open
                                                    // that URI.
                                                    intent.setDataAndType(FileProvider.getUriForFile(context.getApplicationContext(), "com.melsalin.zala.libs.FilePicker.provider", takenPhotoUri), fileType);
                                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                    try {
                                                        // Starting the viewer can fail, for example when no
                                                        // installed app handles the type; the error is only
                                                        // logged.
                                                        context.startActivity(intent);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            });
                        } else {
                            // Without any file path the message is plain text, so the attachment
                            // area is hidden.
                            imageWrapper.setVisibility(View.GONE);
                            activityContent.setVisibility(View.VISIBLE);
                            activityContent.setText(chatMessage.getFormattedMessage());
                        }

                        createdTime.setText(CommonHelper.formatOnlyTime(chatMessage.getCreatedTime()));
                        // Sync values pick the status icon: 0 hourglass, 1 single tick, 5 double
                        // tick, 6 highlighted double tick; any other value leaves the icon as it
                        // was.
                        if (chatMessage.getSync() == 1) {
                            messageStatus.setImageResource(R.drawable.ic_done_black_8dp);
                        } else if (chatMessage.getSync() == 5) {
                            messageStatus.setImageResource(R.drawable.ic_done_all_black_8dp);
                        } else if (chatMessage.getSync() == 6) {
                            messageStatus.setImageResource(R.drawable.ic_done_all_black_8dp_active);
                        } else if (chatMessage.getSync() == 0) {
                            messageStatus.setImageResource(R.drawable.ic_hourglass_empty_black_8dp);
                        }
                    } else {
                        int attachmentType = 0;
                        chatContainerLeft.setVisibility(View.VISIBLE);
                        // A showName of 0 hides the sender label; any other value shows the row's
                        // "name".
                        if(rowObject.getInt("showName") == 0) {
                            creatorNameLeft.setVisibility(View.GONE);
                        } else {
                            creatorNameLeft.setVisibility(View.VISIBLE);
                            String senderName = rowObject.getString("name");
                            creatorNameLeft.setText(senderName);
                        }

                        if (!filePath.matches("")) {
                            if (chatMessage.getIsImage() == 1) {
                                imageWrapperLeft.setVisibility(View.VISIBLE);
                                imageContainerLeft.setVisibility(View.VISIBLE);
                                // Unlike the own side, the image is set directly by URI, without
                                // the controller that turns autoplay off and tap-to-retry on.
                                Uri uri = Uri.parse(filePath);
                                imageContainerLeft.setImageURI(uri);
                                activityContentLeft.setVisibility(View.GONE);
                            } else {
                                CommonHelper.getExtensionFromName(filePath);
                                imageWrapperLeft.setVisibility(View.VISIBLE);
                                imageWrapperLeft.setVisibility(View.VISIBLE);
                                if (attachmentData.get("type") instanceof Integer) {
                                    attachmentType = attachmentData.getInt("type");
                                } else if(attachmentData.get("type") instanceof Float) {
                                    attachmentType = ((Integer) attachmentData.get("type")).intValue();
                                } else if(attachmentData.get("type") instanceof Double) {
                                    attachmentType = (int) attachmentData.getDouble("type");
                                } else {
                                    attachmentType = Integer.parseInt(attachmentData.getString("type"));
                                }

                                if (attachmentType == 2) {
                                    Uri uri = new Uri.Builder()
                                            .scheme(UriUtil.LOCAL_RESOURCE_SCHEME) // "res"
                                            .path(String.valueOf(R.drawable.ic_videocam_black_24dp))
                                            .build();
                                    imageContainerLeft.setImageURI(uri);
                                } else if (attachmentType == 4) {
                                    imageContainerLeft.setVisibility(View.GONE);
                                } else if (attachmentType == 5 || attachmentType == 6 || attachmentType == 7 || attachmentType == 3) {
                                    Uri uri = new Uri.Builder()
                                            .scheme(UriUtil.LOCAL_RESOURCE_SCHEME) // "res"
                                            .path(String.valueOf(R.drawable.ic_attach_file_black_40dp))
                                            .build();
                                    imageContainerLeft.setImageURI(uri);
                                }

                                if (attachmentType != 4) {
                                    activityContentLeft.setVisibility(View.VISIBLE);
                                    activityContentLeft.setText(chatMessage.getFormattedMessage());
                                } else {
                                    //Audio note
                                    downloadLeft.setVisibility(View.GONE);
                                    activityContentLeft.setVisibility(View.GONE);
                                    audioPlayerContainerLeft.setVisibility(View.VISIBLE);
                                    audioSeekBarLeft.setText(chatMessage.getFormattedMessage());

                                    // Same choice as the own side: the bare local path when
                                    // downloaded, else the thumb or url value.
                                    final String finalFilePath = isDownloaded ? chatMessage.getLocalFileurl().trim() : filePath.trim();
                                    final boolean finalIsDownloaded3 = isDownloaded;
                                    final JSONObject finalAttachmentData1 = attachmentData;
                                    playAndPauseLeft.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Attachments attachment = new Attachments();
                                            attachment.setId(chatMessage.getLocalId());
                                            try {
                                                attachment.setName(finalAttachmentData1.getString("name").trim());
                                            } catch (JSONException e) {
                                                // Falls back to the raw message text, not the
                                                // formatted text, when "name" is missing.
                                                attachment.setName(chatMessage.getMessage().trim());
                                                e.printStackTrace();
                                            }
                                            attachment.setIsPhoto(chatMessage.getIsImage());
                                            callback.playAudio(finalFilePath.trim(), finalIsDownloaded3, attachment, false);
                                        }
                                    });
                                }
                            }

                            if (isDownloaded) {
                                downloadLeft.setVisibility(View.GONE);
                            } else if (attachmentType != 4) {
                                downloadLeft.setVisibility(View.VISIBLE);
                                final JSONObject finalAttachmentData4 = attachmentData;
                                downloadLeft.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            Attachments attachment = new Attachments();
                                            attachment.setId(chatMessage.getLocalId());
                                            try {
                                                attachment.setName(finalAttachmentData4.getString("name").trim());
                                            } catch (JSONException e) {
                                                attachment.setName(chatMessage.getMessage().trim());
                                                e.printStackTrace();
                                            }
                                            attachment.setIsPhoto(chatMessage.getIsImage());
                                            attachment.setTime(chatMessage.getCreatedTime());
                                            callback.downloadFile(finalAttachmentData4.getString("url"), attachment, chatMessage.getLocalId());
                                        } catch (JSONException e) { }
                                    }
                                });
                            }

                            final String finalFilePath1 = filePath;
                            final boolean finalIsDownloaded = isDownloaded;
                            final JSONObject finalAttachmentData = attachmentData;
                            imageWrapperLeft.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (!finalFilePath1.matches("")) {
                                        if (chatMessage.getIsImage() == 1) {
                                            callback.showPicker(chatMessage.getLocalId());
                                        } else {
                                            //Download if File has not been downloaded yet
                                            if (!finalIsDownloaded) {
                                                Attachments attachment = new Attachments();
                                                attachment.setId(chatMessage.getLocalId());
                                                // In this branch the download is named after the
                                                // formatted message text, not the attachment's
                                                // "name".
                                                attachment.setName(chatMessage.getFormattedMessage());
                                                attachment.setIsPhoto(chatMessage.getIsImage());
                                                attachment.setTime(chatMessage.getCreatedTime());
                                                try {
                                                    callback.downloadFile(finalAttachmentData.getString("url"), attachment, chatMessage.getLocalId());
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            } else {
                                                String fileType = null;
                                                try {
                                                    fileType = mime.getMimeTypeFromExtension(finalAttachmentData.getString("extension"));
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                if (fileType != null && !fileType.matches("")) {
                                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                                    File takenPhotoUri = new File(chatMessage.getLocalFileurl());
                                                    intent.setDataAndType(FileProvider.getUriForFile(context.getApplicationContext(), "com.melsalin.zala.libs.FilePicker.provider", takenPhotoUri), fileType);
                                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                    try {
                                                        context.startActivity(intent);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            });
                        } else {
                            imageWrapperLeft.setVisibility(View.GONE);
                            activityContentLeft.setVisibility(View.VISIBLE);
                            activityContentLeft.setText(chatMessage.getFormattedMessage());
                        }
                        // Messages from others get a time but no sync status icon.
                        createdTimeLeft.setText(CommonHelper.formatOnlyTime(chatMessage.getCreatedTime()));
                    }
                } else if (rowObject.getInt("type") == 3) {
                    // Type 3: a text message from another user.
                    final ChatMessage chatMessage = (ChatMessage) rowObject.get("chatMessage");

                    // Messages over 500 characters are cut to their first 500, followed by "...
                    // Read More " and the chat_message_suffix string.
                    if(chatMessage.getMessage().length() > 500 || chatMessage.getTruncated() == 1) {
                        String truncatedMessagePlaceholder = "... Read More ";
                        String shortMessage = chatMessage.getMessage().substring(0, 500) + truncatedMessagePlaceholder + context.getString(R.string.chat_message_suffix);

                        String truncatedMessage = shortMessage;
                        SpannableString ss = new SpannableString(truncatedMessage);
                        // The span covers characters 504 up to 513 of the cut text: positions 500
                        // to 503 hold "... ", and "Read More" fills the next nine, so neither the
                        // message nor the suffix is clickable. Tapping it sends the whole
                        // ChatMessage to showFullMessage.
                        ClickableSpan clickableSpan = new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                callback.showFullMessage(chatMessage);
                            }
                        };
                        //Only "Read More" is clickable
                        ss.setSpan(clickableSpan, 504, 513, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        emojiContent.setText(ss);
                        // A ClickableSpan only receives taps when its TextView has
                        // LinkMovementMethod; the highlight colour tints the span while it is
                        // pressed.
                        emojiContent.setMovementMethod(LinkMovementMethod.getInstance());
                        emojiContent.setHighlightColor(context.getResources().getColor(R.color.colorPrimary));
                    } else {
                        emojiContent.setText(chatMessage.getFormattedMessage());
                    }
                    createdTime.setText(CommonHelper.formatOnlyTime(chatMessage.getCreatedTime()));

                    //Capture long press on card
                    normalMessageContainer.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            itemView.performLongClick();
                            return false;
                        }
                    });

                    // The container and the text view each pass long presses on to the row root,
                    // where onBindViewHolder attached the copy, reply and forward menu, so a long
                    // press on them opens the same menu as one on the row.
                    emojiContent.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            itemView.performLongClick();
                            return false;
                        }
                    });

                    // A showName of 0 hides both the label and its container; otherwise the row's
                    // "name" is shown.
                    if(rowObject.getInt("showName") == 0) {
                        creatorName.setVisibility(View.GONE);
                        chatSenderNameContainer.setVisibility(View.GONE);
                    } else {
                        String senderName = rowObject.getString("name");
                        creatorName.setText(senderName);
                        chatSenderNameContainer.setVisibility(View.VISIBLE);
                        creatorName.setVisibility(View.VISIBLE);
                    }
                } else if (rowObject.getInt("type") == 4) {
                    // Type 4: an image from another user.
                    final ChatMessage chatMessage = (ChatMessage) rowObject.get("chatMessage");
                    Log.d(TAG,gson.toJson(rowObject));
                    String filePath = "";
                    JSONObject attachmentData = new JSONObject();
                    if ( !chatMessage.getAttachmentData().matches("") ) {
                        try {
                            attachmentData = gson.fromJson(chatMessage.getAttachmentData(), JSONObject.class);
                        } catch (Exception e) { }
                    }
                    int isDownloaded = 0;
                    if(attachmentData.has("url")) {
                        // Unlike type 2, the thumbnail wins here even when the file is on the
                        // device; the local file is used only when there is no thumbnail, and the
                        // full url comes last.
                        if( (attachmentData.getString("thumb") != null && !attachmentData.getString("thumb").matches("")) ) {
                            filePath = attachmentData.getString("thumb");
                        }

                        //Logic to determine if file has been downloaded
                        File fileCheck;
                        if(chatMessage.getLocalFileurl() != null && !chatMessage.getLocalFileurl().matches("")) {
                            fileCheck = new File(chatMessage.getLocalFileurl());
                            if(fileCheck.exists() && fileCheck.isFile()) {
                                isDownloaded = 1;
                            }
                        }

                        if(filePath.matches("") && (chatMessage.getLocalFileurl() != null && !chatMessage.getLocalFileurl().matches("")) ) {
                            fileCheck = new File(chatMessage.getLocalFileurl());
                            if(fileCheck.exists() && fileCheck.isFile()) {
                                filePath = "file://" + chatMessage.getLocalFileurl();
                            }
                        }

                        if(filePath.matches("") && (attachmentData.getString("url") != null && !attachmentData.getString("url").matches("")) ) {
                            filePath = attachmentData.getString("url");
                        }

                        if(attachmentData.getString("extension").matches("gif")) {
                            gifPlayer.setVisibility(View.VISIBLE);
                        } else {
                            gifPlayer.setVisibility(View.GONE);
                        }
                        // Autoplay is on for this row, so animated images start playing once
                        // loaded, while the own-side image row keeps it off.
                        Uri uri = Uri.parse(filePath);
                        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                                .setUri(uri)
                                .setAutoPlayAnimations(true)
                                .setTapToRetryEnabled(true)
                                .build();
                        imageContainer.setController(controller);
                        //Showing Dialog on Click
                        imageContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                callback.showPicker(chatMessage.getLocalId());
                            }
                        });

                        imageContainer.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                itemView.performLongClick();
                                return false;
                            }
                        });

                        // The download button is hidden in both cases; its listener builds the
                        // Attachments and calls downloadFile only if the button is pressed.
                        if (isDownloaded == 1) {
                            download.setVisibility(View.GONE);
                        } else {
                            download.setVisibility(View.GONE);
                            final JSONObject finalAttachmentData1 = attachmentData;
                            download.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        Attachments attachment = new Attachments();
                                        attachment.setId(chatMessage.getLocalId());
                                        try {
                                            attachment.setName(finalAttachmentData1.getString("name").trim());
                                        } catch (JSONException e) {
                                            attachment.setName(chatMessage.getMessage().trim());
                                            e.printStackTrace();
                                        }

                                        attachment.setIsPhoto(chatMessage.getIsImage());
                                        attachment.setTime(chatMessage.getCreatedTime());

                                        callback.downloadFile(finalAttachmentData1.getString("url"), attachment, chatMessage.getLocalId());
                                    } catch (JSONException e) { }
                                }
                            });
                        }
                    }
                    // The caption views are hidden first so a reused row doesn't show an old
                    // caption; they come back only for a non-empty "caption".
                    captionContent.setVisibility(View.GONE);
                    captionContainer.setVisibility(View.GONE);
                    try {
                        if(attachmentData.has("caption")) {
                            if(attachmentData.get("caption") != null && !attachmentData.getString("caption").matches("")) {
                                captionContainer.setVisibility(View.VISIBLE);
                                captionContent.setVisibility(View.VISIBLE);
                                captionContent.setText(attachmentData.getString("caption"));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    createdTime.setText(CommonHelper.formatOnlyTime(chatMessage.getCreatedTime()));
                    if(rowObject.getInt("showName") == 0) {
                        creatorName.setVisibility(View.GONE);
                        chatSenderNameContainer.setVisibility(View.GONE);
                    } else {
                        chatSenderNameContainer.setVisibility(View.VISIBLE);
                        creatorName.setVisibility(View.VISIBLE);
                        String senderName = rowObject.getString("name");
                        creatorName.setText(senderName);
                    }
                } else if (rowObject.getInt("type") == 5) {
                    // Type 5: an audio note from another user.
                    final ChatMessage chatMessage = (ChatMessage) rowObject.get("chatMessage");
                    Log.d(TAG,gson.toJson(rowObject));
                    String filePath = "";
                    JSONObject attachmentData = new JSONObject();
                    if ( !chatMessage.getAttachmentData().matches("") ) {
                        try {
                            attachmentData = gson.fromJson(chatMessage.getAttachmentData(), JSONObject.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    boolean isDownloaded = false;
                    if(attachmentData.has("url")) {
                        //Logic to determine if file has been downloaded
                        File fileCheck;
                        if(chatMessage.getLocalFileurl() != null && !chatMessage.getLocalFileurl().matches("")) {
                            fileCheck = new File(chatMessage.getLocalFileurl());
                            if(fileCheck.exists() && fileCheck.isFile()) {
                                filePath = "file://" + chatMessage.getLocalFileurl();
                                isDownloaded = true;
                            }
                        }

                        if(filePath.matches("") && (attachmentData.getString("url") != null && !attachmentData.getString("url").matches("")) ) {
                            filePath = attachmentData.getString("url");
                        }

                    }

                    // The player label shows the raw message text, trimmed.
                    audioSeekBar.setText(chatMessage.getMessage().trim());
                    createdTime.setText(CommonHelper.formatOnlyTime(chatMessage.getCreatedTime()));

                    String finalAudioFilePath = filePath.trim();
                    if(isDownloaded == true) {
                        download.setVisibility(View.GONE);
                        finalAudioFilePath = chatMessage.getLocalFileurl().trim();
                    } else {
                        download.setVisibility(View.GONE);
                    }

                    // The size is a byte count, as text or as a number (2048 or 2048.0). A missing
                    // or non-numeric value only leaves the size text unchanged.
                    try {
                        if(attachmentData.getString("size") != null && !attachmentData.getString("size").matches("")) {
                            fileSize.setText(CommonHelper.humanReadableByteCount((long) Double.parseDouble(attachmentData.getString("size")), true));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    final String finalFilePath = finalAudioFilePath;
                    final boolean finalIsDownloaded = isDownloaded;
                    final JSONObject finalAttachmentData = attachmentData;
                    playAndPause.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Attachments attachment = new Attachments();
                            attachment.setId(chatMessage.getLocalId());
                            try {
                                attachment.setName(finalAttachmentData.getString("name").trim());
                            } catch (JSONException e) {
                                attachment.setName(chatMessage.getFormattedMessage().trim());
                            }
                            attachment.setIsPhoto(chatMessage.getIsImage());
                            callback.playAudio(finalFilePath, finalIsDownloaded, attachment, false);
                        }
                    });

                    // The download button, when shown, just triggers the play button, so both go
                    // through playAudio with the same path and flag.
                    download.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            playAndPause.performClick();
                        }
                    });

                    captionContent.setVisibility(View.GONE);
                    captionContainer.setVisibility(View.GONE);
                    try {
                        if(attachmentData.has("caption")) {
                            if(attachmentData.get("caption") != null && !attachmentData.getString("caption").matches("")) {
                                captionContainer.setVisibility(View.VISIBLE);
                                captionContent.setVisibility(View.VISIBLE);
                                captionContent.setText(attachmentData.getString("caption"));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if(rowObject.getInt("showName") == 0) {
                        creatorName.setVisibility(View.GONE);
                        chatSenderNameContainer.setVisibility(View.GONE);
                    } else {
                        String senderName = rowObject.getString("name");
                        creatorName.setText(senderName);
                        chatSenderNameContainer.setVisibility(View.VISIBLE);
                        creatorName.setVisibility(View.VISIBLE);
                    }
                } else if (rowObject.getInt("type") == 6) {
                    // Type 6: a file from another user, shown with an icon picked from its
                    // extension, its name and its size.
                    final ChatMessage chatMessage = (ChatMessage) rowObject.get("chatMessage");
                    Log.d(TAG,gson.toJson(rowObject));
                    String filePath = "";
                    JSONObject attachmentData = new JSONObject();
                    if ( !chatMessage.getAttachmentData().matches("") ) {
                        try {
                            attachmentData = gson.fromJson(chatMessage.getAttachmentData(), JSONObject.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    int isDownloaded = 0;
                    if(attachmentData.has("url")) {
                        //Logic to determine if file has been downloaded
                        File fileCheck;
                        if(chatMessage.getLocalFileurl() != null && !chatMessage.getLocalFileurl().matches("")) {
                            fileCheck = new File(chatMessage.getLocalFileurl());
                            if(fileCheck.exists() && fileCheck.isFile()) {
                                filePath = "file://" + chatMessage.getLocalFileurl();
                                isDownloaded = 1;
                            }
                        }

                        if(filePath.matches("") && (attachmentData.getString("url") != null && !attachmentData.getString("url").matches("")) ) {
                            filePath = attachmentData.getString("url");
                        }

                    }

                    //Choosing which file icon to use for a specific extension
                    int attachment_type = 0;
                    // Same handling of "type" as the type 2 row: an Integer is used as is, a
                    // Double is cut, text is parsed.
                    if (attachmentData.get("type") instanceof Integer) {
                        attachment_type = attachmentData.getInt("type");
                    } else if(attachmentData.get("type") instanceof Float) {
                        attachment_type = ((Integer) attachmentData.get("type")).intValue();
                    } else if(attachmentData.get("type") instanceof Double) {
                        attachment_type = (int) attachmentData.getDouble("type");
                    } else {
                        attachment_type = Integer.parseInt(attachmentData.getString("type"));
                    }
                    // Attachment type 2 is labelled "VIDEO" and uses the generic file icon.
                    if(attachment_type == 2) {
                        //Is a video
                        Uri uri = new Uri.Builder()
                                .scheme(UriUtil.LOCAL_RESOURCE_SCHEME) // "res"
                                .path(String.valueOf(R.drawable.ic_file))
                                .build();
                        Log.d(TAG,"IS VIDEO => "+uri.toString()+" |||| CAME HERE");
                        fileExtension.setImageURI(uri);
                        fileNameExtension.setText("VIDEO");
                    } else {
                        Uri uri = new Uri.Builder()
                                .scheme(UriUtil.LOCAL_RESOURCE_SCHEME) // "res"
                                .path(String.valueOf(R.drawable.ic_file))
                                .build();
                        // Extensions are matched exactly against these lower-case lists, so "PDF"
                        // falls through to the generic file icon while its label still reads
                        // "PDF".
                        List<String> pdf = new ArrayList<String>();
                        pdf.add("pdf");
                        List<String> word = new ArrayList<String>();
                        word.add("doc");
                        word.add("docx");
                        word.add("dot");
                        word.add("dotx");
                        List<String> ppt = new ArrayList<String>();
                        ppt.add("ppt");
                        ppt.add("pptx");
                        List<String> excel = new ArrayList<String>();
                        excel.add("xls");
                        excel.add("xlsx");
                        List<String> txt = new ArrayList<String>();
                        txt.add("txt");

                        if(pdf.contains(attachmentData.getString("extension"))) {
                            uri = new Uri.Builder()
                                    .scheme(UriUtil.LOCAL_RESOURCE_SCHEME) // "res"
                                    .path(String.valueOf(R.drawable.ic_pdf))
                                    .build();
                        } else if(word.contains(attachmentData.getString("extension"))) {
                            uri = new Uri.Builder()
                                    .scheme(UriUtil.LOCAL_RESOURCE_SCHEME) // "res"
                                    .path(String.valueOf(R.drawable.ic_word))
                                    .build();
                        } else if(ppt.contains(attachmentData.getString("extension"))) {
                            uri = new Uri.Builder()
                                    .scheme(UriUtil.LOCAL_RESOURCE_SCHEME) // "res"
                                    .path(String.valueOf(R.drawable.ic_ppt))
                                    .build();
                        } else if(excel.contains(attachmentData.getString("extension"))) {
                            uri = new Uri.Builder()
                                    .scheme(UriUtil.LOCAL_RESOURCE_SCHEME) // "res"
                                    .path(String.valueOf(R.drawable.ic_excel))
                                    .build();
                        } else if(txt.contains(attachmentData.getString("extension"))) {
                            uri = new Uri.Builder()
                                    .scheme(UriUtil.LOCAL_RESOURCE_SCHEME) // "res"
                                    .path(String.valueOf(R.drawable.ic_txt))
                                    .build();
                        }

                        fileExtension.setImageURI(uri);
                        fileNameExtension.setText(attachmentData.getString("extension").toUpperCase());

                    }

                    // A missing "name" ends the bind here, after the icon and label are already
                    // set.
                    fileName.setText(attachmentData.getString("name"));

                    // The size must be a whole count in text form; a value such as "2048.0" fails
                    // Long.parseLong and leaves the size text unchanged.
                    if(attachmentData.getString("size") != null && !attachmentData.getString("size").matches("")) {
                        try {
                            fileSizeTxt.setText(CommonHelper.humanReadableByteCount(Long.parseLong(attachmentData.getString("size")), true));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // A local file opens through openFile, which takes the MIME type from the
                    // attachment name; otherwise a tap on the file box starts the download.
                    if(isDownloaded == 1) {
                        download.setVisibility(View.GONE);

                        Log.d(TAG,"FILE UPDATE 1");
                        Log.d(TAG, gson.toJson(chatMessage));

                        final String name = attachmentData.getString("name");
                        fileContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openFile(context, chatMessage.getLocalFileurl(), name);
                            }
                        });
                    } else {
                        //Download if File has not been downloaded yet
                        download.setVisibility(View.GONE);

                        final JSONObject finalAttachmentData3 = attachmentData;
                        // Downloads from this box build the same Attachments as elsewhere: local
                        // id, "name" or the formatted text, the photo flag and the creation time.
                        fileContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    Attachments attachment = new Attachments();
                                    attachment.setId(chatMessage.getLocalId());
                                    try {
                                        attachment.setName(finalAttachmentData3.getString("name"));
                                    } catch (JSONException e) {
                                        attachment.setName(chatMessage.getFormattedMessage().trim());
                                    }
                                    attachment.setIsPhoto(chatMessage.getIsImage());
                                    attachment.setTime(chatMessage.getCreatedTime());
                                    callback.downloadFile(finalAttachmentData3.getString("url"), attachment, chatMessage.getLocalId());
                                } catch (JSONException e) { }
                            }
                        });

                    }

                    // A long press on the file box reaches the row's copy, reply and forward menu.
                    fileContainer.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            itemView.performLongClick();
                            return false;
                        }
                    });

                    captionContent.setVisibility(View.GONE);
                    captionContainer.setVisibility(View.GONE);
                    try {
                        if(attachmentData.has("caption")) {
                            if(attachmentData.get("caption") != null && !attachmentData.getString("caption").matches("")) {
                                captionContainer.setVisibility(View.VISIBLE);
                                captionContent.setVisibility(View.VISIBLE);
                                captionContent.setText(attachmentData.getString("caption"));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if(rowObject.getInt("showName") == 0) {
                        creatorName.setVisibility(View.GONE);
                        chatSenderNameContainer.setVisibility(View.GONE);
                    } else {
                        String senderName = rowObject.getString("name");
                        creatorName.setText(senderName);
                        chatSenderNameContainer.setVisibility(View.VISIBLE);
                        creatorName.setVisibility(View.VISIBLE);
                    }

                    createdTime.setText(CommonHelper.formatOnlyTime(chatMessage.getCreatedTime()));
                } else if (rowObject.getInt("type") == 7) {
                    // Type 7: the user's own text message; it follows type 3 except that it has no
                    // sender label.
                    final ChatMessage chatMessage = (ChatMessage) rowObject.get("chatMessage");

                    if(chatMessage.getMessage().length() > 500 || chatMessage.getTruncated() == 1) {
                        String truncatedMessagePlaceholder = "... Read More ";
                        String shortMessage = chatMessage.getMessage().substring(0, 500) + truncatedMessagePlaceholder + context.getString(R.string.chat_message_suffix);

                        String truncatedMessage = shortMessage;
                        SpannableString ss = new SpannableString(truncatedMessage);
                        ClickableSpan clickableSpan = new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                callback.showFullMessage(chatMessage);
                            }

                            // Keeps the default link colour but drops the underline, so "Read
                            // More" is not underlined on the own side.
                            @Override
                            public void updateDrawState(TextPaint ds) {
                                super.updateDrawState(ds);
                                ds.setUnderlineText(false);
                            }
                        };
                        //Only "Read More" is clickable
                        ss.setSpan(clickableSpan, 504, 513, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        emojiContent.setText(ss);
                        emojiContent.setMovementMethod(LinkMovementMethod.getInstance());
                        emojiContent.setHighlightColor(context.getResources().getColor(R.color.colorPrimary));
                    } else {
                        emojiContent.setText(chatMessage.getFormattedMessage());
                    }
                    createdTime.setText(CommonHelper.formatOnlyTime(chatMessage.getCreatedTime()));

                    //Capture long press on card
                    normalMessageContainer.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            itemView.performLongClick();
                            return false;
                        }
                    });

                    emojiContent.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            itemView.performLongClick();
                            return false;
                        }
                    });
                } else if (rowObject.getInt("type") == 8) {
                    // Type 8: the user's own image.
                    final ChatMessage chatMessage = (ChatMessage) rowObject.get("chatMessage");

                    String filePath = "";
                    JSONObject attachmentData = new JSONObject();
                    if ( !chatMessage.getAttachmentData().matches("") ) {
                        try {
                            attachmentData = gson.fromJson(chatMessage.getAttachmentData(), JSONObject.class);
                        } catch (Exception e) {
                        }
                    }
                    int isDownloaded = 0;
                    if(attachmentData.has("url")) {
                        // For a GIF the thumbnail is skipped, so the image comes from the local
                        // file or the full url; for example, extension "gif" with both a thumb and
                        // a local file loads the local file.
                        if( (attachmentData.getString("thumb") != null && !attachmentData.getString("thumb").matches("")) && !attachmentData.getString("extension").matches("gif")) {
                            filePath = attachmentData.getString("thumb");
                        }

                        //Logic to determine if file has been downloaded
                        File fileCheck;
                        if(chatMessage.getLocalFileurl() != null && !chatMessage.getLocalFileurl().matches("")) {
                            fileCheck = new File(chatMessage.getLocalFileurl());
                            if(fileCheck.exists() && fileCheck.isFile()) {
                                isDownloaded = 1;
                            }
                        }

                        if(filePath.matches("") && (chatMessage.getLocalFileurl() != null && !chatMessage.getLocalFileurl().matches("")) ) {
                            fileCheck = new File(chatMessage.getLocalFileurl());
                            if(fileCheck.exists() && fileCheck.isFile()) {
                                filePath = "file://" + chatMessage.getLocalFileurl();
                            }
                        }

                        if(filePath.matches("") && (attachmentData.getString("url") != null && !attachmentData.getString("url").matches("")) ) {
                            filePath = attachmentData.getString("url");
                        }

                        if(attachmentData.getString("extension").matches("gif")) {
                            gifPlayer.setVisibility(View.VISIBLE);
                        } else {
                            gifPlayer.setVisibility(View.GONE);
                        }
                        Uri uri = Uri.parse(filePath);
                        // Autoplay is off here, so animated images do not start on their own.
                        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                                .setUri(uri)
                                .setAutoPlayAnimations(false)
                                .setTapToRetryEnabled(true)
                                .build();
                        imageContainer.setController(controller);
                        //Showing Dialog on Click
                        imageContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                callback.showPicker(chatMessage.getLocalId());
                            }
                        });

                        imageContainer.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                itemView.performLongClick();
                                return false;
                            }
                        });

                        if (isDownloaded == 1) {
                            download.setVisibility(View.GONE);
                        } else {
                            download.setVisibility(View.GONE);
                            final JSONObject finalAttachmentData1 = attachmentData;
                            download.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        Attachments attachment = new Attachments();
                                        attachment.setId(chatMessage.getLocalId());

                                        try {
                                            attachment.setName(finalAttachmentData1.getString("name").trim());
                                        } catch (JSONException e) {
                                            attachment.setName(chatMessage.getMessage().trim());
                                            e.printStackTrace();
                                        }

                                        attachment.setTime(chatMessage.getCreatedTime());
                                        attachment.setIsPhoto(chatMessage.getIsImage());
                                        callback.downloadFile(finalAttachmentData1.getString("url"), attachment, chatMessage.getLocalId());
                                    } catch (JSONException e) {
                                    }
                                }
                            });
                        }
                    }

                    captionContent.setVisibility(View.GONE);
                    captionContainer.setVisibility(View.GONE);
                    try {
                        if(attachmentData.has("caption")) {
                            if(attachmentData.get("caption") != null && !attachmentData.getString("caption").matches("")) {
                                captionContainer.setVisibility(View.VISIBLE);
                                captionContent.setVisibility(View.VISIBLE);
                                captionContent.setText(attachmentData.getString("caption"));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    createdTime.setText(CommonHelper.formatOnlyTime(chatMessage.getCreatedTime()));
                } else if (rowObject.getInt("type") == 9) {
                    // Type 9: the user's own audio note.
                    final ChatMessage chatMessage = (ChatMessage) rowObject.get("chatMessage");

                    String filePath = "";
                    JSONObject attachmentData = new JSONObject();
                    if ( !chatMessage.getAttachmentData().matches("") ) {
                        try {
                            attachmentData = gson.fromJson(chatMessage.getAttachmentData(), JSONObject.class);
                        } catch (Exception e) {
                        }
                    }

                    boolean isDownloaded = false;
                    if(attachmentData.has("url")) {
                        //Logic to determine if file has been downloaded
                        File fileCheck;
                        if(chatMessage.getLocalFileurl() != null && !chatMessage.getLocalFileurl().matches("")) {
                            fileCheck = new File(chatMessage.getLocalFileurl());
                            if(fileCheck.exists() && fileCheck.isFile()) {
                                filePath = "file://" + chatMessage.getLocalFileurl();
                                isDownloaded = true;
                            }
                        }

                        if(filePath.matches("") && (attachmentData.getString("url") != null && !attachmentData.getString("url").matches("")) ) {
                            filePath = attachmentData.getString("url");
                        }

                    }

                    audioSeekBar.setText(chatMessage.getMessage().trim());
                    createdTime.setText(CommonHelper.formatOnlyTime(chatMessage.getCreatedTime()));

                    String finalAudioFilePath = filePath.trim();
                    // The outer check reads "size" as text, so the key must exist. Integer sizes
                    // are used as is, Float or Double ones are cut to whole bytes (2048.7 gives
                    // 2048), and text is parsed as a long.
                    if(attachmentData.getString("size") != null && !attachmentData.getString("size").matches("")) {
                        try {
                            if(attachmentData.get("size") instanceof Integer) {
                                fileSize.setText(CommonHelper.humanReadableByteCount(attachmentData.getInt("size"), true));
                            } else if (attachmentData.get("size") instanceof Float || attachmentData.get("size") instanceof Double) {
                                fileSize.setText(CommonHelper.humanReadableByteCount((long) attachmentData.getDouble("size"), true));
                            }else {
                                fileSize.setText(CommonHelper.humanReadableByteCount(Long.parseLong(attachmentData.getString("size")), true));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if(isDownloaded == true) {
                        download.setVisibility(View.GONE);
                        finalAudioFilePath = chatMessage.getLocalFileurl().trim();
                    } else {
                        download.setVisibility(View.GONE);
                    }

                    final String finalFilePath = finalAudioFilePath;
                    final boolean finalIsDownloaded = isDownloaded;
                    final JSONObject finalAttachmentData = attachmentData;
                    playAndPause.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Attachments attachment = new Attachments();
                            attachment.setId(chatMessage.getLocalId());
                            try {
                                attachment.setName(finalAttachmentData.getString("name").trim());
                            } catch (JSONException e) {
                                attachment.setName(chatMessage.getFormattedMessage().trim());
                            }
                            attachment.setIsPhoto(chatMessage.getIsImage());
                            callback.playAudio(finalFilePath, finalIsDownloaded, attachment, false);
                        }
                    });

                    download.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            playAndPause.performClick();
                        }
                    });

                    captionContent.setVisibility(View.GONE);
                    captionContainer.setVisibility(View.GONE);
                    try {
                        if(attachmentData.has("caption")) {
                            if(attachmentData.get("caption") != null && !attachmentData.getString("caption").matches("")) {
                                captionContainer.setVisibility(View.VISIBLE);
                                captionContent.setVisibility(View.VISIBLE);
                                captionContent.setText(attachmentData.getString("caption"));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    createdTime.setText(CommonHelper.formatOnlyTime(chatMessage.getCreatedTime()));
                } else if (rowObject.getInt("type") == 10) {
                    // Type 10: the user's own file.
                    final ChatMessage chatMessage = (ChatMessage) rowObject.get("chatMessage");
                    String filePath = "";
                    JSONObject attachmentData = new JSONObject();
                    if ( !chatMessage.getAttachmentData().matches("") ) {
                        try {
                            attachmentData = gson.fromJson(chatMessage.getAttachmentData(), JSONObject.class);
                        } catch (Exception e) {
                        }
                    }
                    int isDownloaded = 0;
                    if(attachmentData.has("url")) {
                        File fileCheck;
                        if(chatMessage.getLocalFileurl() != null && !chatMessage.getLocalFileurl().matches("")) {
                            fileCheck = new File(chatMessage.getLocalFileurl());
                            if(fileCheck.exists() && fileCheck.isFile()) {
                                filePath = "file://" + chatMessage.getLocalFileurl();
                                isDownloaded = 1;
                            }
                        }

                        if(filePath.matches("") && (attachmentData.getString("url") != null && !attachmentData.getString("url").matches("")) ) {
                            filePath = attachmentData.getString("url");
                        }

                    } else {
                        //Double check if file exists
                        if(chatMessage.getLocalFileurl() != null && !chatMessage.getLocalFileurl().matches("")) {
                            // Even without a "url", an existing local file is looked for, so the
                            // row can still open the file from the device.
                            File fileCheck;
                            fileCheck = new File(chatMessage.getLocalFileurl());
                            if(fileCheck.exists() && fileCheck.isFile()) {
                                filePath = "file://" + chatMessage.getLocalFileurl();
                                isDownloaded = 1;
                            }
                        }
                    }

                    //Choosing which file icon to use for a specific extension
                    int attachment_type = 0;
                    if (attachmentData.get("type") instanceof Integer) {
                        attachment_type = attachmentData.getInt("type");
                    } else if(attachmentData.get("type") instanceof Float) {
                        attachment_type = ((Integer) attachmentData.get("type")).intValue();
                    } else if(attachmentData.get("type") instanceof Double) {
                        attachment_type = (int) attachmentData.getDouble("type");
                    } else {
                        attachment_type = Integer.parseInt(attachmentData.getString("type"));
                    }
                    if(attachment_type == 2) {
                        //Is a video
                        Uri uri = new Uri.Builder()
                                .scheme(UriUtil.LOCAL_RESOURCE_SCHEME) // "res"
                                .path(String.valueOf(R.drawable.ic_file))
                                .build();
                        Log.d(TAG,"12 IS VIDEO => "+uri.toString()+" |||| CAME HERE");
                        fileExtension.setImageURI(uri);
                        fileNameExtension.setText("VIDEO");
                    } else {
                        Uri uri = new Uri.Builder()
                                .scheme(UriUtil.LOCAL_RESOURCE_SCHEME) // "res"
                                .path(String.valueOf(R.drawable.ic_file))
                                .build();
                        List<String> pdf = new ArrayList<String>();
                        pdf.add("pdf");
                        List<String> word = new ArrayList<String>();
                        word.add("doc");
                        word.add("docx");
                        word.add("dot");
                        word.add("dotx");
                        List<String> ppt = new ArrayList<String>();
                        ppt.add("ppt");
                        ppt.add("pptx");
                        List<String> excel = new ArrayList<String>();
                        excel.add("xls");
                        excel.add("xlsx");
                        List<String> txt = new ArrayList<String>();
                        txt.add("txt");

                        if(pdf.contains(attachmentData.getString("extension"))) {
                            uri = new Uri.Builder()
                                    .scheme(UriUtil.LOCAL_RESOURCE_SCHEME) // "res"
                                    .path(String.valueOf(R.drawable.ic_pdf))
                                    .build();
                        } else if(word.contains(attachmentData.getString("extension"))) {
                            uri = new Uri.Builder()
                                    .scheme(UriUtil.LOCAL_RESOURCE_SCHEME) // "res"
                                    .path(String.valueOf(R.drawable.ic_word))
                                    .build();
                        } else if(ppt.contains(attachmentData.getString("extension"))) {
                            uri = new Uri.Builder()
                                    .scheme(UriUtil.LOCAL_RESOURCE_SCHEME) // "res"
                                    .path(String.valueOf(R.drawable.ic_ppt))
                                    .build();
                        } else if(excel.contains(attachmentData.getString("extension"))) {
                            uri = new Uri.Builder()
                                    .scheme(UriUtil.LOCAL_RESOURCE_SCHEME) // "res"
                                    .path(String.valueOf(R.drawable.ic_excel))
                                    .build();
                        } else if(txt.contains(attachmentData.getString("extension"))) {
                            uri = new Uri.Builder()
                                    .scheme(UriUtil.LOCAL_RESOURCE_SCHEME) // "res"
                                    .path(String.valueOf(R.drawable.ic_txt))
                                    .build();
                        }

                        fileExtension.setImageURI(uri);
                        fileNameExtension.setText(attachmentData.getString("extension").toUpperCase());
                    }

                    fileName.setText(attachmentData.getString("name"));

                    try {
                        // A numeric size is shown only when above zero and a text size only when
                        // non-empty; for example 1536.0 is passed on as 1536 bytes. A Long or any
                        // other type leaves the size text unchanged.
                        if (!attachmentData.isNull("size")) {
                            if(attachmentData.get("size") instanceof Double) {
                                double size = attachmentData.getDouble("size");
                                if(size > 0) {
                                    fileSizeTxt.setText(CommonHelper.humanReadableByteCount((long) attachmentData.getDouble("size"), true));
                                }
                            } else if (attachmentData.get("size") instanceof String) {
                                if(!attachmentData.getString("size").matches("")) {
                                    fileSizeTxt.setText(CommonHelper.humanReadableByteCount(Long.parseLong(attachmentData.getString("size")), true));
                                }
                            } else if (attachmentData.get("size") instanceof Integer) {
                                if(attachmentData.getInt("size") > 0) {
                                    fileSizeTxt.setText(CommonHelper.humanReadableByteCount(attachmentData.getInt("size"), true));
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if(isDownloaded == 1) {
                        download.setVisibility(View.GONE);

                        Log.d(TAG,"FILE UPDATE 2");
                        Log.d(TAG, gson.toJson(chatMessage));

                        // Both the error text and the MIME type come from the extension of the
                        // attachment name, worked out at bind time; for example
                        // "report.final.docx" gives "docx".
                        final String error_message = CommonHelper.errorMessage(getFileExt(attachmentData.getString("name")));
                        final String mimeType = mime.getMimeTypeFromExtension(getFileExt(attachmentData.getString("name")));
                        fileContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (mimeType != null) {
                                    if (!mimeType.matches("")) {
                                        try {
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            File takenPhotoUri = new File(chatMessage.getLocalFileurl());

                                            // FLAG_ACTIVITY_NEW_TASK allows the start from a
                                            // Context that is not an Activity. A failure to start,
                                            // or a null or empty MIME type, shows the error toast.
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            intent.setDataAndType(FileProvider.getUriForFile(context.getApplicationContext(), "com.melsalin.zala.libs.FilePicker.provider", takenPhotoUri), mimeType);
                                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                            context.startActivity(intent);
                                        } catch (Exception e) {
                                            Toast.makeText(context, error_message, Toast.LENGTH_SHORT).show();
                                            e.printStackTrace();
                                        }
                                    } else {
                                        Toast.makeText(context, error_message, Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(context, error_message, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } else {
                        //Download if File has not been downloaded yet
                        download.setVisibility(View.GONE);

                        final JSONObject finalAttachmentData3 = attachmentData;
                        fileContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    Attachments attachment = new Attachments();
                                    attachment.setId(chatMessage.getLocalId());
                                    try {
                                        attachment.setName(finalAttachmentData3.getString("name"));
                                    } catch (JSONException e) {
                                        attachment.setName(chatMessage.getFormattedMessage().trim());
                                    }
                                    attachment.setIsPhoto(chatMessage.getIsImage());
                                    attachment.setTime(chatMessage.getCreatedTime());
                                    callback.downloadFile(finalAttachmentData3.getString("url"), attachment, chatMessage.getLocalId());
                                } catch (JSONException e) { }
                            }
                        });
                    }

                    fileContainer.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            itemView.performLongClick();
                            return false;
                        }
                    });

                    captionContent.setVisibility(View.GONE);
                    captionContainer.setVisibility(View.GONE);
                    try {
                        if(attachmentData.has("caption")) {
                            if(attachmentData.get("caption") != null && !attachmentData.getString("caption").matches("")) {
                                captionContainer.setVisibility(View.VISIBLE);
                                captionContent.setVisibility(View.VISIBLE);
                                captionContent.setText(attachmentData.getString("caption"));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    createdTime.setText(CommonHelper.formatOnlyTime(chatMessage.getCreatedTime()));
                } else if (rowObject.getInt("type") == 11) {
                    // Type 11: a thread update line showing the message text as is.
                    ChatMessage message = (ChatMessage) rowObject.get("chatMessage");
                    threadsUpdateText.setText(message.getMessage());
                } else if (rowObject.getInt("type") == 12) {
                    // Type 12: a task update from another user; the ChatMessage's own type picks
                    // the label and the icon.
                    final ChatMessage chatMessage = (ChatMessage) rowObject.get("chatMessage");

                    commentContent.setVisibility(View.GONE);

                    String actionName;
                    // 14 is item created, 31 a comment, 21 item complete and 55 message via email,
                    // each with a gray-tinted icon. Any other value is labelled "Action -> " and
                    // the number, for example "Action -> 40", and keeps whatever icon the view
                    // last had.
                    if(chatMessage.getType() == 14) {
                        actionName = "Item Created";

                        Drawable drawable = AppCompatResources.getDrawable(context, R.drawable.ic_add_box_black_32dp);
                        drawable.setColorFilter(context.getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP);
                        actionIcon.setImageDrawable(drawable);
                    } else if (chatMessage.getType() == 31) {
                        actionName = "Commented on an Item";

                        commentContent.setVisibility(View.VISIBLE);
                        commentContent.setText(chatMessage.getMessage());
                        // Linkify.ALL turns web addresses, email addresses, phone numbers and map
                        // addresses in the comment into links; only this side of the task rows
                        // does it.
                        Linkify.addLinks(commentContent, Linkify.ALL);

                        Drawable drawable = AppCompatResources.getDrawable(context, R.drawable.ic_sms_failed_black_32dp);
                        drawable.setColorFilter(context.getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP);
                        actionIcon.setImageDrawable(drawable);

                    } else if (chatMessage.getType() == 21) {
                        actionName = "Item Complete";

                        Drawable drawable = AppCompatResources.getDrawable(context, R.drawable.ic_check_box_black_32dp);
                        drawable.setColorFilter(context.getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP);
                        actionIcon.setImageDrawable(drawable);
                    } else if (chatMessage.getType() == 55) {
                        actionName = "Message via Email";

                        Drawable drawable = AppCompatResources.getDrawable(context, R.drawable.ic_email_black_32dp);
                        drawable.setColorFilter(context.getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP);
                        actionIcon.setImageDrawable(drawable);
                    } else {
                        actionName = "Action -> " + chatMessage.getType();
                    }

                    String description;
                    // A non-empty task name is shown as the description; otherwise the message
                    // text is.
                    if(!chatMessage.getTaskName().matches("")) {
                        description = chatMessage.getTaskName();
                    } else {
                        description = chatMessage.getMessage();
                    }
                    activityContentView.setText(actionName);
                    taskName.setText(description);

                    if(rowObject.getInt("showName") == 0) {
                        creatorName.setVisibility(View.GONE);
                        chatSenderNameContainer.setVisibility(View.GONE);
                    } else {
                        String senderName = rowObject.getString("name");
                        creatorName.setText(senderName);
                        chatSenderNameContainer.setVisibility(View.VISIBLE);
                        creatorName.setVisibility(View.VISIBLE);
                    }

                    createTime.setText(CommonHelper.formatOnlyTime(chatMessage.getCreatedTime()));

                    // Updates other than email open TaskDetails; email updates open the stored
                    // email or download it.
                    bubbleLayoutLeft.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (chatMessage.getType() != 55) {
                                callback.setChatNotificationFlag();

                                Intent intent = new Intent(context, TaskDetails.class);
                                intent.putExtra("tid", chatMessage.getTid());
                                Database.initiate(context);
                                // getLocalTaskId returns 0 when the task is not stored locally;
                                // then the server task id is passed with isLive set to 1,
                                // otherwise only the local id is passed.
                                int localArrayId = Database.getLocalTaskId(chatMessage.getTaskId());
                                if(localArrayId == 0) {
                                    intent.putExtra("taskId", chatMessage.getTaskId());
                                    intent.putExtra("isLive", 1);
                                }else {
                                    intent.putExtra("taskId", localArrayId);
                                }
                                context.startActivity(intent);
                            } else {
                                //Email object
                                if(chatMessage.getLocalEmailUrl() != null) {
                                    // Here only a non-empty path is required; the file itself is
                                    // not checked, unlike in the type 13 row.
                                    if(!chatMessage.getLocalEmailUrl().trim().matches("")) {
                                        callback.openEmail("file://" + chatMessage.getLocalEmailUrl());
                                    } else {
                                        callback.emailDownload(chatMessage.getEmailUrl(), chatMessage.getLocalId());
                                    }
                                } else {
                                    callback.emailDownload(chatMessage.getEmailUrl(), chatMessage.getLocalId());
                                }
                            }
                        }
                    });
                } else if (rowObject.getInt("type") == 13) {
                    // Type 13: the user's own task update; same labels and taps as type 12, but
                    // without the sender label and without links in the comment.
                    final ChatMessage chatMessage = (ChatMessage) rowObject.get("chatMessage");
                    commentContent.setVisibility(View.GONE);

                    String actionName;
                    if(chatMessage.getType() == 14) {
                        actionName = "Item Created";
                        Drawable drawable = AppCompatResources.getDrawable(context, R.drawable.ic_add_box_black_32dp);
                        drawable.setColorFilter(context.getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP);
                        actionIcon.setImageDrawable(drawable);

                    } else if (chatMessage.getType() == 31) {
                        actionName = "Commented on an Item";

                        commentContent.setVisibility(View.VISIBLE);
                        commentContent.setText(chatMessage.getMessage());

                        Drawable drawable = AppCompatResources.getDrawable(context, R.drawable.ic_sms_failed_black_32dp);
                        drawable.setColorFilter(context.getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP);
                        actionIcon.setImageDrawable(drawable);

                    } else if (chatMessage.getType() == 21) {
                        actionName = "Item Complete";

                        Drawable drawable = AppCompatResources.getDrawable(context, R.drawable.ic_check_box_black_32dp);
                        drawable.setColorFilter(context.getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP);
                        actionIcon.setImageDrawable(drawable);

                    } else if (chatMessage.getType() == 55) {
                        actionName = "Message via Email";

                        Drawable drawable = AppCompatResources.getDrawable(context, R.drawable.ic_email_black_32dp);
                        drawable.setColorFilter(context.getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP);
                        actionIcon.setImageDrawable(drawable);
                    } else {
                        actionName = "Action -> " + chatMessage.getType();
                    }

                    String description;
                    if(!chatMessage.getTaskName().matches("")) {
                        description = chatMessage.getTaskName();
                    } else {
                        description = chatMessage.getMessage();
                    }
                    activityContentView.setText(actionName);
                    taskName.setText(description);

                    createTime.setText(CommonHelper.formatOnlyTime(chatMessage.getCreatedTime()));

                    bubbleLayoutLeft.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (chatMessage.getType() != 55) {
                                callback.setChatNotificationFlag();

                                Intent intent = new Intent(context, TaskDetails.class);
                                intent.putExtra("tid", chatMessage.getTid());
                                Database.initiate(context);
                                int localArrayId = Database.getLocalTaskId(chatMessage.getTaskId());
                                if(localArrayId == 0) {
                                    intent.putExtra("taskId", chatMessage.getTaskId());
                                    intent.putExtra("isLive", 1);
                                }else {
                                    intent.putExtra("taskId", localArrayId);
                                }
                                context.startActivity(intent);
                            } else {
                                //Email object
                                if(chatMessage.getLocalEmailUrl() != null) {
                                    if(!chatMessage.getLocalEmailUrl().trim().matches("")) {
                                        // The email opens from disk only while the stored path
                                        // still points to an existing file; otherwise it is
                                        // downloaded again.
                                        File file = new File(chatMessage.getLocalEmailUrl().trim());
                                        if(file.exists() && file.isFile() == true) {

                                            callback.openEmail("file://" + chatMessage.getLocalEmailUrl());
                                        } else {
                                            callback.emailDownload(chatMessage.getEmailUrl(), chatMessage.getLocalId());
                                        }
                                    } else {
                                        callback.emailDownload(chatMessage.getEmailUrl(), chatMessage.getLocalId());
                                    }
                                } else {
                                    callback.emailDownload(chatMessage.getEmailUrl(), chatMessage.getLocalId());
                                }
                            }
                        }
                    });
                } else if(rowObject.getInt("type") == 14) {
                    //Loading row, nothing to bind
                } else if(rowObject.getInt("type") == 99) {
                    // Type 99: the invite row; its text comes from the message, and a tap anywhere
                    // on it launches the invite dialog.
                    final ChatMessage message = (ChatMessage) rowObject.get("chatMessage");
                    Log.d(TAG + "INVITE", "MESSAGE=> " + message.getMessage());
                    threadsInviteText.setText(message.getMessage());

                    this.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            //Launch invite dialog
                            callback.launchInviteDialog();
                        }
                    });
                } else if(rowObject.getInt("type") == 100) {
                    // The buttons are made visible again on each bind, since a reused row may
                    // still show the spinner from an earlier tap.
                    this.actionContainer.setVisibility(View.VISIBLE);
                    this.loadingContainer.setVisibility(View.GONE);
                    this.loadNext.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The buttons give way to the spinner before the host is called, so
                            // they can't be tapped again while the batch loads.
                            loadingContainer.setVisibility(View.VISIBLE);
                            actionContainer.setVisibility(View.GONE);
                            callback.loadNextBatch();
                        }
                    });
                    this.loadRecent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loadingContainer.setVisibility(View.VISIBLE);
                            actionContainer.setVisibility(View.GONE);
                            callback.loadRecent();
                        }
                    });
                }


                //Handling Replies
                if(rowObject.getInt("type") == 3 || rowObject.getInt("type") == 4 || rowObject.getInt("type") == 5 || rowObject.getInt("type") == 6 || rowObject.getInt("type") == 7 || rowObject.getInt("type") == 8 || rowObject.getInt("type") == 9 || rowObject.getInt("type") == 10) {
                    // The reply header is drawn for message types 3 to 10; its views are hidden
                    // first so a reused row never shows a reply from an earlier message.
                    ChatMessage message = (ChatMessage) rowObject.get("chatMessage");
                    try {
                        //Clear reply box state after every refresh
                        replyToContainer.setVisibility(View.GONE);
                        replyToSenderNameContainer.setVisibility(View.GONE);
                        replyToMessage.setVisibility(View.GONE);
                        replyToImage.setVisibility(View.GONE);
                        replyToCreatorName.setVisibility(View.GONE);
                        replyFileName.setVisibility(View.GONE);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // replyTo is a JSON string that may hold "name", "number", "thumb",
                        // "caption", "url", "message" and "id"; a null or empty value means the
                        // message is not a reply.
                        String replyTo = message.getReplyTo();
                        if(replyTo != null && !replyTo.matches("")) {
                            Log.d(TAG, replyTo);
                            JSONObject replyObj = gson.fromJson(replyTo, JSONObject.class);
                            //Showing Reply To View
                            replyToContainer.setVisibility(View.VISIBLE);

                            // The sender line is shown only when both "name" and "number" exist;
                            // the number, without one leading '+', is checked against the user's
                            // own number, then the cache, then the database, and the database
                            // answer is cached.
                            if(replyObj.has("name") && replyObj.has("number")) {
                                String replyName = replyObj.getString("name");
                                String replyNumber = replyObj.getString("number");

                                // An empty number keeps the name from the reply data unchanged.
                                if(replyNumber.length() > 0) {
                                    if(replyNumber.charAt(0) == '+') {
                                        replyNumber = replyNumber.substring(1, replyNumber.length());
                                    }
                                    // matches treats replyNumber as a pattern that must cover the
                                    // whole string, so for digits only it is an exact comparison:
                                    // "12345" against "12345" gives "You", while "1234" does not.
                                    if(currentUserNumber.matches(replyNumber)) {
                                        replyName = "You";
                                    } else {
                                        if(phoneNumberToName.containsKey(replyNumber)) {
                                            replyName = phoneNumberToName.get(replyNumber);
                                        }else {
                                            replyName = Database.getUserName(replyName, replyNumber, 0);
                                            phoneNumberToName.put(replyNumber, replyName);
                                        }
                                    }
                                }

                                replyToSenderNameContainer.setVisibility(View.VISIBLE);
                                replyToCreatorName.setText(replyName);
                                replyToCreatorName.setVisibility(View.VISIBLE);
                            }

                            boolean hasImage = false;
                            String finalPhotoUrl = "";
                            // A non-empty "thumb" marks an image reply: the thumbnail is shown,
                            // and its URL is the default tap target.
                            if(replyObj.has("thumb") && !replyObj.getString("thumb").matches("")) {
                                //Is an attachment reply
                                hasImage = true;
                                Uri uri = Uri.parse(replyObj.getString("thumb"));
                                finalPhotoUrl = replyObj.getString("thumb");
                                replyToImage.setImageURI(uri);
                                replyToImage.setVisibility(View.VISIBLE);
                                if(replyObj.has("caption") && !replyObj.getString("caption").matches("")) {
                                    replyToMessage.setText(replyObj.getString("caption"));
                                    replyToMessage.setVisibility(View.VISIBLE);
                                }
                            }

                            boolean isAttachment = false;
                            // A non-empty "url" marks an attachment reply; image replies are
                            // handled first, so the file branch below runs only when there is no
                            // thumbnail.
                            if(replyObj.has("url") && !replyObj.getString("url").matches("")) {
                                isAttachment = true;
                            }

                            // Image replies show the caption, or "📷 Photo" when the caption is
                            // missing or empty.
                            if(hasImage) {
                                //Is an image attachment reply
                                if(replyObj.has("caption")) {
                                    if(replyObj.get("caption") != null && !replyObj.getString("caption").matches("")) {
                                        //Showing Caption
                                        replyToMessage.setText(replyObj.getString("caption"));
                                        replyToMessage.setVisibility(View.VISIBLE);
                                    } else {
                                        replyToMessage.setText("📷 Photo");
                                        replyToMessage.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    replyToMessage.setText("📷 Photo");
                                    replyToMessage.setVisibility(View.VISIBLE);
                                }

                                // When the replied-to message is in the local database with a
                                // stored file, a tap opens that file instead of the thumbnail URL.
                                // A missing "id" makes getInt throw, and the catch around the
                                // reply block then leaves the header partly filled.
                                ChatMessage replyMessage = Database.getChatMessage(replyObj.getInt("id"));
                                if(replyMessage != null) {
                                    if (replyMessage.getLocalFileurl() != null && !replyMessage.getLocalFileurl().matches("")) {
                                        finalPhotoUrl = "file://" + replyMessage.getLocalFileurl();
                                    }
                                }
                                if(!finalPhotoUrl.matches("")) {
                                    final String finalPhotoUrl1 = finalPhotoUrl;
                                    replyToImage.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Log.d(TAG, "Photo Url => "+finalPhotoUrl1);
                                            callback.openImage(finalPhotoUrl1);
                                        }
                                    });
                                }
                            } else if (isAttachment) {
                                //Is a Non image attachment reply
                                int type = 3;

                                try {
                                    // The extension is taken from the reply's "message" text and
                                    // loses one leading dot, so ".pdf" becomes "pdf" and picks the
                                    // PDF icon. An empty result makes charAt(0) throw, and the
                                    // catch below then leaves the icon unset.
                                    String extension = CommonHelper.getExtension(replyObj.getString("message"));
                                    if(extension.charAt(0) == '.') {
                                        extension = extension.substring(1, extension.length());
                                    }

                                    //Choosing which file icon to use for a specific extension
                                    Uri uri = new Uri.Builder()
                                            .scheme(UriUtil.LOCAL_RESOURCE_SCHEME) // "res"
                                            .path(String.valueOf(R.drawable.ic_file))
                                            .build();
                                    List<String> pdf = new ArrayList<String>();
                                    pdf.add("pdf");
                                    List<String> word = new ArrayList<String>();
                                    word.add("doc");
                                    word.add("docx");
                                    word.add("dot");
                                    word.add("dotx");
                                    List<String> ppt = new ArrayList<String>();
                                    ppt.add("ppt");
                                    ppt.add("pptx");
                                    List<String> excel = new ArrayList<String>();
                                    excel.add("xls");
                                    excel.add("xlsx");
                                    List<String> txt = new ArrayList<String>();
                                    txt.add("txt");

                                    // Same exact, lower-case matching as the file rows; an
                                    // extension in none of the lists keeps the generic file icon.
                                    if(pdf.contains(extension)) {
                                        uri = new Uri.Builder()
                                                .scheme(UriUtil.LOCAL_RESOURCE_SCHEME) // "res"
                                                .path(String.valueOf(R.drawable.ic_pdf))
                                                .build();
                                    } else if(word.contains(extension)) {
                                        uri = new Uri.Builder()
                                                .scheme(UriUtil.LOCAL_RESOURCE_SCHEME) // "res"
                                                .path(String.valueOf(R.drawable.ic_word))
                                                .build();
                                    } else if(ppt.contains(extension)) {
                                        uri = new Uri.Builder()
                                                .scheme(UriUtil.LOCAL_RESOURCE_SCHEME) // "res"
                                                .path(String.valueOf(R.drawable.ic_ppt))
                                                .build();
                                    } else if(excel.contains(extension)) {
                                        uri = new Uri.Builder()
                                                .scheme(UriUtil.LOCAL_RESOURCE_SCHEME) // "res"
                                                .path(String.valueOf(R.drawable.ic_excel))
                                                .build();
                                    } else if(txt.contains(extension)) {
                                        uri = new Uri.Builder()
                                                .scheme(UriUtil.LOCAL_RESOURCE_SCHEME) // "res"
                                                .path(String.valueOf(R.drawable.ic_txt))
                                                .build();
                                    }
                                    replyToImage.setImageURI(uri);
                                    replyToImage.setVisibility(View.VISIBLE);
                                    type = CommonHelper.getAttachmentType(extension);
                                    Log.d(TAG,"Extension => "+extension);
                                    Log.d(TAG,"ATTACHMENT TYPE => "+type);

                                    if(replyObj.has("caption") && !replyObj.getString("caption").matches("")) {
                                        //Showing Caption
                                        replyToMessage.setText(replyObj.getString("caption"));
                                        replyToMessage.setVisibility(View.VISIBLE);
                                    }

                                    //Showing Message Title
                                    if (replyObj.has("message") && !replyObj.getString("message").matches("")) {
                                        replyFileName.setVisibility(View.VISIBLE);
                                        replyFileName.setText(replyObj.getString("message"));
                                    }
                                }catch(Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // With neither a thumbnail nor a url the reply is plain text, and its
                            // "message" is shown when present.
                            if(!hasImage && !isAttachment) {
                                if(replyObj.has("message")) {
                                    replyToMessage.setText(replyObj.getString("message"));
                                    replyToMessage.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                //Handling Message Status Indicator
                if(rowObject.getInt("type") == 7 || rowObject.getInt("type") == 8 || rowObject.getInt("type") == 9 || rowObject.getInt("type") == 10) {
                    ChatMessage message = (ChatMessage) rowObject.get("chatMessage");
                    if (message.getSync() == 1) {
                        Drawable drawable = AppCompatResources.getDrawable(context, R.drawable.ic_done_black_8dp);
                        drawable.setColorFilter(context.getResources().getColor(android.R.color.black), PorterDuff.Mode.SRC_ATOP);
                        messageStatus.setImageDrawable(drawable);
                    } else if(message.getSync() == 5) {
                        Drawable drawable = AppCompatResources.getDrawable(context, R.drawable.ic_done_all_black_8dp);
                        drawable.setColorFilter(context.getResources().getColor(android.R.color.black), PorterDuff.Mode.SRC_ATOP);
                        messageStatus.setImageDrawable(drawable);
                    } else if(message.getSync() == 6){
                        messageStatus.setImageResource(R.drawable.ic_done_all_black_8dp_active);
                    } else if (message.getSync() == 0) {
                        Drawable drawable = AppCompatResources.getDrawable(context, R.drawable.ic_hourglass_empty_black_8dp);
                        drawable.setColorFilter(context.getResources().getColor(android.R.color.black), PorterDuff.Mode.SRC_ATOP);
                        messageStatus.setImageDrawable(drawable);
                    }
                }

            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces the list and clears isLoading, so the next bind of a top row can request again; it
     * does not notify the RecyclerView, so the caller has to.
     */
    public void setData(List<JSONObject> data) {
        this.messages = data;
        this.isLoading = false;
    }

    /**
     * Hands a downloaded file to a viewer through the FileProvider. The MIME type is taken from the
     * file name's extension, not from an "extension" field: "notes.v2.txt" gives "txt". A null or
     * empty MIME type shows the error toast instead of trying to open the file.
     */
    public static void openFile(Context context, String path, String name) {
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFileExt(name));
        if (mimeType != null && !mimeType.matches("")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(FileProvider.getUriForFile(context.getApplicationContext(), "com.melsalin.zala.libs.FilePicker.provider", new File(path)), mimeType);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The Context is used as given, with no FLAG_ACTIVITY_NEW_TASK; any failure to
                // start, such as no app for the type, is only logged.
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(context, CommonHelper.errorMessage(getFileExt(name)), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the text after the last dot: "a.b.pdf" gives "pdf". With no dot, lastIndexOf gives
     * -1, so the whole string comes back ("README" gives "README"), and a trailing dot gives "". A
     * null name throws NullPointerException.
     */
    public static String getFileExt(String fileURL) {
        return fileURL.substring(fileURL.lastIndexOf(".") + 1, fileURL.length());
    }

    private String removeEmojiAndSymbolFromString(String sourceString) {
        String data = "";

        try {
            byte[] byteArray = sourceString.getBytes("UTF-8");
            data = new String(byteArray, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // replace all the emojis and symbols
        String regexToBeReplaced = "[\ud83c\udc00-\ud83c\udfff]|[\ud83d\udc00-\ud83d\udfff]|[\u2600-\u27ff]";
        Pattern UNICODE_PATTERN = Pattern.compile(regexToBeReplaced, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.CANON_EQ);
        data = UNICODE_PATTERN.matcher(data).replaceAll(" ");
        return data;
    }
}
