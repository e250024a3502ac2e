/*
 * Feeds a RecyclerView of conversation threads, where each row shows the thread's name, its last
 * message or a blinking typing notice, the time, a picture or colored letter tile, and pinned,
 * online, muted, unread and sent-status indicators. onCreateViewHolder inflates the row, and
 * onBindViewHolder passes the list item to ThreadsViewHolder.bindThread and makes a tap open
 * Conversation. A long press offers archive, unarchive, favorite, mute and leave actions. Archive,
 * unarchive and pin first update the local Database, then queue a server POST through
 * Database.addQueueItems, then report to the host through ThreadsCallback. The context must
 * implement ThreadsCallback.
 */
package com.melsalin.zala.adaptors;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.vanniktech.emoji.EmojiTextView;
import com.melsalin.zala.AppClass;
import com.melsalin.zala.R;
import com.melsalin.zala.helpers.CommonHelper;
import com.melsalin.zala.helpers.Database;
import com.melsalin.zala.helpers.LetterTileProvider;
import com.melsalin.zala.models.MyThreads;
import com.melsalin.zala.models.Queue;
import com.melsalin.zala.ui.Conversation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ThreadsAdapter extends RecyclerView.Adapter<ThreadsAdapter.ThreadsViewHolder> {

    /**
     * Holds a row's views, found once per inflated row, so rebinding a recycled row only changes
     * their contents; this is why most indicators below are explicitly set to visible or gone,
     * since a recycled row keeps the previous thread's state otherwise.
     */
    public class ThreadsViewHolder extends RecyclerView.ViewHolder {

        public EmojiTextView threadName;
        public EmojiTextView lastMessage;
        public TextView date;
        public SimpleDraweeView picture;
        public ImageView letterPicture;
        public TextView unreadNotificationBadge;
        public TextView typingContainer;
        public ImageView pinnedStatus;
        public ImageView onlineStatus;
        public ImageView mute;
        public ImageView lastMessageStatus;

        public ThreadsViewHolder(View view) {
            super(view);
            threadName = (EmojiTextView) view.findViewById(R.id.threadName);
            lastMessage = (EmojiTextView) view.findViewById(R.id.lastMessage);
            typingContainer = (TextView) view.findViewById(R.id.typing_container);
            date = (TextView) view.findViewById(R.id.updatedDate);
            picture = (SimpleDraweeView) view.findViewById(R.id.threadPicture);
            letterPicture = (ImageView) view.findViewById(R.id.threadLetterPic);
            unreadNotificationBadge = (TextView) view.findViewById(R.id.unreadNotification);
            pinnedStatus = (ImageView) view.findViewById(R.id.pinnedStatus);
            onlineStatus = (ImageView) view.findViewById(R.id.onlineUser);
            mute = (ImageView) view.findViewById(R.id.mute_icon);
            lastMessageStatus = (ImageView) view.findViewById(R.id.lastMessageStatus);
        }
        /**
         * Copies one thread's fields onto the row and attaches its long-press menu, reading the
         * adapter's context, currentUserId, tileProvider and tileSize set up by the constructors.
         */
        public void bindThread(MyThreads thread){
            threadName.setText(thread.getName());
            boolean hasThreadPicture = false;
            int completed = 0, total = 0;
            if(thread.getCompleted() > 0){
                completed = thread.getCompleted();
            }
            if(thread.getTotal() > 0){
                total = thread.getTotal();
            }
            // A null message is replaced on the thread object itself, so the matches calls below
            // and later binds never meet null.
            if(thread.getMessage()==null){
                thread.setMessage("");
            }
            // matches("") is true only for the empty string, which shows the placeholder instead
            // of a blank line.
            if(thread.getMessage().matches("")){
                lastMessage.setText("No message");
            }else{
                lastMessage.setText(thread.getMessage());
            }
            // Group threads are flagged by the string "1"; they never show the sent-status icon,
            // and their typing notice names who is typing.
            if(thread.getIsGroup().matches("1")){
                lastMessageStatus.setVisibility(View.GONE);
                if (thread.getIsTyping() == 1) {
                    Log.d("CommonHelper:THREAD", "Typing... 123");
                    String iT = "";
                    // typingObject is shared application state keyed by thread id, each value
                    // mapping a user id to a timestamp; only the user ids are used here.
                    HashMap<Integer, HashMap<Integer, Long>> typingObj = ((AppClass)context.getApplicationContext()).typingObject;
                    boolean isTyping = false;
                    int typers = 0;
                    if(typingObj.containsKey(thread.getId())){
                        Object threadObj = typingObj.get(thread.getId());
                        HashMap<Integer, Long> threadTyping = (HashMap<Integer, Long>) threadObj;
                        Log.d("CommonHelper:THREAD", "Typing... 1234 => "+threadTyping.size());
                        if(threadTyping.size() > 0) {
                            Log.d("CommonHelper:THREAD", "Typing... 12345");
                            final Iterator it = threadTyping.entrySet().iterator();
                            List<String> alST = new ArrayList<String>();
                            while (it.hasNext()) {
                                Log.d("CommonHelper:THREAD", "Typing... 123456");
                                Map.Entry<Integer, Long> pairs = (Map.Entry<Integer, Long>)it.next();
                                // Only the first word of a non-empty user name is shown, so "Ann
                                // Lee" contributes "Ann"; a name starting with a space splits into
                                // an empty first word and is skipped.
                                String uName = Database.getThreadUserName(pairs.getKey());
                                if(!uName.matches("")) {
                                    String[] names = uName.split(" ");
                                    if(!names[0].matches("")){
                                        typers++;
                                        isTyping = true;
                                        alST.add(names[0]);
                                    }
                                    Log.d("CommonHelper:THREAD", "Typing... " + uName);
                                }
                                // Each entry is removed from the shared map once read, so a later
                                // bind of the same thread shows no typers unless new entries were
                                // added meanwhile.
                                it.remove();
                            }
                            if(alST.size() > 0){
                                // implode is reached only with a non-empty list, which it needs
                                // because it always reads the last element.
                                iT = implode(", ", alST);
                            }
                        }
                    }
                    if(isTyping){
                       // One typer gives "Ann is typing...", two or more give "Ann, Bob are
                       // typing..."; when every typer was skipped the last message stays visible
                       // instead.
                       String is = (typers > 1) ? " are " : " is ";
                       typingContainer.setVisibility(View.VISIBLE);
                       typingContainer.setText(iT +is+ "typing...");
                       lastMessage.setVisibility(View.GONE);
                       Animation anim = AnimationUtils.loadAnimation(context.getApplicationContext(), R.anim.blink);
                       typingContainer.startAnimation(anim);
                    }else{
                       lastMessage.setVisibility(View.VISIBLE);
                       typingContainer.setText("");
                       typingContainer.setVisibility(View.GONE);
                    }
                } else {
                    lastMessage.setVisibility(View.VISIBLE);
                    typingContainer.setText("");
                    typingContainer.setVisibility(View.GONE);
                }
            }else{
                // Non-group threads show an unnamed typing notice with the same blink animation.
                if (thread.getIsTyping() == 1) {
                    typingContainer.setVisibility(View.VISIBLE);
                    typingContainer.setText("typing...");
                    lastMessage.setVisibility(View.GONE);
                    Animation anim = AnimationUtils.loadAnimation(context.getApplicationContext(), R.anim.blink);
                    typingContainer.startAnimation(anim);
                } else {
                    lastMessage.setVisibility(View.VISIBLE);
                    typingContainer.setText("");
                    typingContainer.setVisibility(View.GONE);
                }
                try {
                    // The icon starts hidden, so a status other than 1, 5 or 6, a last message
                    // from someone else, a creator id of 0, or an exception in this block all
                    // leave it hidden.
                    lastMessageStatus.setVisibility(View.GONE);

                        Log.d(TAG, "STEP 1");

                    if(thread.getLastMessageCreatorId() != 0){
                        Log.d(TAG, "STEP 2");
                        // Ticks apply only to messages the current user sent; currentUserId comes
                        // from the "UID" preference read in the constructor.
                        if(thread.getLastMessageCreatorId() == currentUserId){
                            Log.d(TAG, "STEP 3 => "+thread.getStatus());
                            // Status 0 hides the icon, 1 shows a single tick, 5 a double tick and
                            // 6 the active double-tick drawable.
                            if (thread.getStatus() == 0) {
                                lastMessageStatus.setVisibility(View.GONE);
                            } else if(thread.getStatus() == 1){
                                lastMessageStatus.setImageResource(R.drawable.ic_done_black_8dp);
                                lastMessageStatus.setVisibility(View.VISIBLE);
                            }else if(thread.getStatus() == 5){
                                lastMessageStatus.setImageResource(R.drawable.ic_done_all_black_8dp);
                                lastMessageStatus.setVisibility(View.VISIBLE);
                            }else if(thread.getStatus() == 6){
                                lastMessageStatus.setImageResource(R.drawable.ic_done_all_black_8dp_active);
                                lastMessageStatus.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            date.setText(thread.formatTime());

            // A non-empty picture string is parsed as a URI and loaded by the drawee view;
            // hasThreadPicture then stops the letter tile below from replacing it.
            if(thread.getPicture() != null && !thread.getPicture().matches("")) {
                letterPicture.setVisibility(View.GONE);
                picture.setVisibility(View.VISIBLE);
                hasThreadPicture = true;
                Uri uri = Uri.parse(thread.getPicture());
                picture.setImageURI(uri);
            }


            // Pinned threads show a star tinted golden; SRC_ATOP keeps the icon's shape and
            // replaces its color.
            if(thread.getPinned() > 0){
                pinnedStatus.setVisibility(View.VISIBLE);
                Drawable drawable = AppCompatResources.getDrawable(context, R.drawable.ic_star_black_18dp);
                drawable.setColorFilter(context.getResources().getColor(R.color.golden_color), PorterDuff.Mode.SRC_ATOP);
                pinnedStatus.setImageDrawable(drawable);
            }else{
                pinnedStatus.setVisibility(View.GONE);
            }

            if(thread.getIsOnline() == 1){
                onlineStatus.setVisibility(View.VISIBLE);
            }else{
                onlineStatus.setVisibility(View.GONE);
            }

           // Without a picture, a letter tile is drawn from the thread name at tileSize pixels
           // square; a stored color such as "3f51b5" becomes "#3f51b5" and goes to the
           // five-argument getLetterTile, otherwise the four-argument form is used.
           if(!hasThreadPicture) {
               picture.setVisibility(View.GONE);
               letterPicture.setVisibility(View.VISIBLE);
               String color = "";
               Log.d(TAG, "TEST => "+thread.getColor());
               if(thread.getColor() != null && !thread.getColor().matches("")){
                   color = "#" + thread.getColor();
               }
               Log.d(TAG, "COLOR => "+color);
                Bitmap bm;
               if(color.matches("")) {
                   bm = tileProvider.getLetterTile(thread.getName(), "key", tileSize, tileSize);
                   letterPicture.setImageDrawable(new BitmapDrawable(context.getResources(), bm));
               }else{
                   bm = tileProvider.getLetterTile(thread.getName(), "key", tileSize, tileSize, color);
                   letterPicture.setImageDrawable(new BitmapDrawable(context.getResources(), bm));
               }
           }

           // Muted threads (isMuted 1) show a gray notifications-off icon.
           if(thread.getIsMuted() == 1){
               Drawable drawable = AppCompatResources.getDrawable(context, R.drawable.ic_notifications_off_black_18dp);
               drawable.setColorFilter(context.getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP);
               mute.setImageDrawable(drawable);
               mute.setVisibility(View.VISIBLE);
           }else{
               mute.setVisibility(View.GONE);
           }
            // With unread notifications the badge is fixed at 12sp square with 1px padding and the
            // date and name take stronger colors; otherwise the badge is emptied and collapsed to
            // zero width and padding.
            if (thread.getUnreadNotifications() > 0) {
                unreadNotificationBadge.setMinWidth(CommonHelper.convertSpToPixel(context, 12));
                unreadNotificationBadge.setMinHeight(CommonHelper.convertSpToPixel(context, 12));
                unreadNotificationBadge.setMaxWidth(CommonHelper.convertSpToPixel(context, 12));
                unreadNotificationBadge.setMaxHeight(CommonHelper.convertSpToPixel(context, 12));
                unreadNotificationBadge.setPadding(1, 1, 1, 1);

                date.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                threadName.setTextColor(Color.BLACK);
            } else {
                date.setTextColor(context.getResources().getColor(R.color.threads_time_color));
                unreadNotificationBadge.setText("");
                unreadNotificationBadge.setMinWidth(0);
                unreadNotificationBadge.setPadding(0, 0, 0, 0);
                threadName.setTextColor(context.getResources().getColor(R.color.thread_name_color));
            }
            // The listener is replaced on every bind, so it acts on the thread now shown in the
            // row; returning true consumes the long press so no tap is delivered after it.
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
               @Override
               public boolean onLongClick(View view) {
                   // Archived threads (archived 1) get a one-item menu whose only action is
                   // unarchiving, and the method returns before the regular menu is built.
                   if(thread.getArchived() == 1){
                       CharSequence pContent[];
                       pContent = new CharSequence[]{"Unarchive" };
                       AlertDialog.Builder builder = new AlertDialog.Builder(context);
                       builder.setItems(pContent, new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int which) {
                               // First item: unarchive
                               if(which == 0){
                                   // Local state changes first, then a POST to
                                   // api/threads/unarchive carrying tid and z is queued, then the
                                   // host is told through archiveThread, the same callback the
                                   // archive action uses.
                                   Database.unarchiveThread(thread.getId());
                                   Queue queues[] = new Queue[1];
                                   JSONObject queueParams = new JSONObject();
                                   try {
                                       queueParams.put("tid", thread.getId());
                                       queueParams.put("z", 1);
                                   }catch (JSONException e){
                                       e.printStackTrace();
                                   }
                                   Gson gson = new Gson();
                                   // The JSONObject is serialized with Gson and stored as the
                                   // queue item's params string; a JSONException while filling it
                                   // is only printed, so the item is still queued.
                                   String json  = gson.toJson(queueParams, JSONObject.class);
                                   Queue queue = new Queue();
                                   queue.setSource("threads");
                                   queue.setMethod("POST");
                                   queue.setEndpoint("api/threads/unarchive");
                                   queue.setParams(json);
                                   queue.setThreadId(thread.getId());
                                   queues[0] = queue;
                                   Database.addQueueItems(queues);
                                   callback.archiveThread(thread.getId());
                               }
                           }
                       });

                       builder.show();
                       return true;
                   }
                   CharSequence pContent[];
                   // Menu indices are fixed: 0 archive, 1 favorite toggle, 2 mute toggle, and 3
                   // leave, present only for groups; labels 1 and 2 are swapped below to match the
                   // current state.
                   if(thread.getIsGroup().matches("1")) {
                       pContent = new CharSequence[]{"Archive", "Mark as Favorite", "Mute", "Leave Project"};
                   }else{
                       pContent = new CharSequence[]{"Archive", "Mark as Favorite", "Mute"};
                   }
                   if(thread.getPinned() > 0){
                       pContent[1] = "Remove from Favorite";
                   }
                   if(thread.getIsMuted() == 1){
                       pContent[2] = "Unmute";
                   }
                   AlertDialog.Builder builder = new AlertDialog.Builder(context);
                   builder.setItems(pContent, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int which) {
                           // Archiving mirrors unarchiving: local update, a queued POST to
                           // api/threads/archive, then the archiveThread callback.
                           if (which == 0) {
                               Database.archiveThread(thread.getId());
                               Queue queues[] = new Queue[1];
                               JSONObject queueParams = new JSONObject();
                               try {
                                   queueParams.put("tid", thread.getId());
                                   queueParams.put("z", 1);
                               }catch (JSONException e){
                                   e.printStackTrace();
                               }
                               Gson gson = new Gson();
                               String json  = gson.toJson(queueParams, JSONObject.class);
                               Queue queue = new Queue();
                               queue.setSource("threads");
                               queue.setMethod("POST");
                               queue.setEndpoint("api/threads/archive");
                               queue.setParams(json);
                               queue.setThreadId(thread.getId());
                               queues[0] = queue;
                               Database.addQueueItems(queues);
                               callback.archiveThread(thread.getId());
                           } else if(which == 1){
                               String endpoint = "";
                               boolean isPinned = false;
                               // The current pinned state picks both the endpoint and the local
                               // update, so a thread with pinned 2 is unpinned through
                               // api/threads/unpin, and the host then gets unpinThread or
                               // pinThread to match.
                               if (thread.getPinned() > 0) {
                                   endpoint = "api/threads/unpin";
                                   isPinned = true;
                               }else{
                                   endpoint = "api/threads/pin";
                               }
                               if(isPinned){
                                   Database.unpinThread(thread.getId());
                               }else {
                                   Database.pinThread(thread.getId());
                               }

                               Queue queues[] = new Queue[1];
                               JSONObject queueParams = new JSONObject();
                               try {
                                   queueParams.put("tid", thread.getId());
                                   queueParams.put("z", 1);
                               }catch (JSONException e){
                                   e.printStackTrace();
                               }
                               Gson gson = new Gson();
                               String json  = gson.toJson(queueParams, JSONObject.class);
                               Queue queue = new Queue();
                               queue.setSource("threads");
                               queue.setMethod("POST");
                               queue.setEndpoint(endpoint);
                               queue.setParams(json);
                               queue.setThreadId(thread.getId());
                               queues[0] = queue;
                               Database.addQueueItems(queues);
                               if(isPinned){
                                   callback.unpinThread(thread.getId());
                               }else {
                                   callback.pinThread(thread.getId());
                               }
                           }else if(which == 2){
                               // Mute toggling goes through the adapter's helpers, which queue a
                               // server request only when the local row changed; the host is then
                               // notified through unpinThread.
                               if(thread.getIsMuted() == 1){
                                   unmuteThread(thread.getId());
                               }else {
                                   muteThread(thread.getId());
                               }
                               callback.unpinThread(thread.getId());
                           }else if(which == 3){
                               // Leaving needs a second confirmation; only the positive button
                               // acts, calling leaveGroup with no local update or queued request
                               // here.
                               DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                   @Override
                                   public void onClick(DialogInterface dialog, int which) {
                                       switch (which){
                                           case DialogInterface.BUTTON_POSITIVE:
                                               callback.leaveGroup(thread.getId());
                                               break;

                                           case DialogInterface.BUTTON_NEGATIVE:
                                               dialog.dismiss();
                                               break;
                                       }
                                   }
                               };
                               AlertDialog.Builder builder = new AlertDialog.Builder(context);
                               builder.setMessage("Are you sure you want to Leave this Project?").setPositiveButton("Leave", dialogClickListener)
                                       .setNegativeButton("Cancel", dialogClickListener);
                               final AlertDialog leaveDialog = builder.create();
                               // Button colors are set in onShow because an AlertDialog's buttons
                               // are only available once it is shown.
                               leaveDialog.setOnShowListener( new DialogInterface.OnShowListener() {
                                   @Override
                                   public void onShow(DialogInterface arg0) {
                                       leaveDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
                                       leaveDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(context.getResources().getColor(R.color.colorPrimary));
                                   }
                               });
                               leaveDialog.show();
                           }
                       }
                   });
                   builder.show();
                   return true;
               }
           });

        }
    }
    /**
     * Preferences file holding the signed-in user's id under "UID".
     */
    private static final String PREF_NAME = "USER_PREFERENCES";

    /**
     * Signed-in user's id from preferences, 0 when absent; compared with each thread's
     * last-message creator id.
     */
    private int currentUserId = 0;
    /**
     * Rows are bound from this list; getItemCount and onBindViewHolder both read it.
     */
    private List<MyThreads> threadsList;
    private MyThreads threads[];
    /**
     * Cast to ThreadsCallback in the constructors and also used to build dialogs and start
     * Conversation.
     */
    private Context context;
    /**
     * Letter tile edge in pixels, from the letter_tile_size dimension.
     */
    int tileSize;
    SharedPreferences sharedPreferences;
    private ThreadsCallback callback;
    /**
     * Draws letter tiles with a 10dp corner radius converted to pixels.
     */
    LetterTileProvider tileProvider;
    Gson gson = new Gson();
    Resources res;
    private static final String TAG = ThreadsAdapter.class.getSimpleName();

    /**
     * Throws RuntimeException when the context does not implement ThreadsCallback, and
     * Integer.parseInt throws NumberFormatException if the stored UID is not a number.
     */
    public ThreadsAdapter(List<MyThreads> threadsList, Context context) {
        this.threadsList = threadsList;
        this.context = context;

        tileSize = context.getResources().getDimensionPixelSize(R.dimen.letter_tile_size);
        if (context instanceof ThreadsCallback) {
            callback = (ThreadsCallback) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
        float cornerRadius = CommonHelper.convertDpToPixel(context, 10);
        tileProvider = new LetterTileProvider(context, cornerRadius, true);
        sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        currentUserId = Integer.parseInt(sharedPreferences.getString("UID", "0"));
    }
    /**
     * Same setup and checks as the list constructor; threadsList stays null here, which
     * getItemCount turns into an empty list.
     */
    public ThreadsAdapter(MyThreads threads[], Context context) {
        this.threads = threads;
        this.context = context;

        if (context instanceof ThreadsCallback) {
            callback = (ThreadsCallback) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
        tileSize = context.getResources().getDimensionPixelSize(R.dimen.letter_tile_size);
        float cornerRadius = CommonHelper.convertDpToPixel(context, 10);
        tileProvider = new LetterTileProvider(context, cornerRadius, true);
        sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        currentUserId = Integer.parseInt(sharedPreferences.getString("UID", "0"));
    }
    @Override
    public ThreadsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View itemLayoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.thread, parent, false);

        ThreadsViewHolder vh = new ThreadsViewHolder(itemLayoutView);

        return vh;
    }
    @Override
    public void onBindViewHolder(ThreadsViewHolder holder, int position) {
        // The row is bound first, then the tap listener captures the same thread to pass its name,
        // id and picture to Conversation as intent extras.
        holder.bindThread(threadsList.get(position));
        final MyThreads threadData = threadsList.get(position);
       holder.itemView.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               Intent intent = new Intent(context, Conversation.class);
               intent.putExtra("name", threadData.getName());
               intent.putExtra("id", threadData.getId());
               intent.putExtra("picture", threadData.getPicture());
               context.startActivity(intent);
           }
       });
    }

    /**
     * Joins entries with the separator, dropping entries that are empty or only spaces except the
     * last, which is trimmed and added with no trailing separator; ["Ann", " ", "Bob"] gives "Ann,
     * Bob". An empty list throws IndexOutOfBoundsException at data.get(size - 1).
     */
    public static String implode(String separator, List<String> data) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.size() - 1; i++) {
            if(data.get(i).matches(" *")){
                // skip blank entries
            }else{
                sb.append(data.get(i));
                sb.append(separator);
            }
        }
        sb.append(data.get(data.size() - 1).trim());
        return sb.toString();
    }

    @Override
    public int getItemCount() {
        // A null list is replaced with an empty one, so the adapter reports zero rows instead of
        // failing.
        if (this.threadsList == null) {
            this.threadsList = new ArrayList<MyThreads>();
        }
        return this.threadsList.size();
    }

    public void refill(MyThreads[] threads) {
        this.threads = threads;
        notifyDataSetChanged();
    }
    /**
     * Keeps the caller's list itself and rebinds every row, so later changes to that list show on
     * the next bind.
     */
    public void refillList(List<MyThreads> threadsList) {
        this.threadsList = threadsList;
        notifyDataSetChanged();
    }

    /**
     * Sets isMute to 0 on the threads row whose id is cacheId; a pushNotification POST with
     * disable 0 is queued only when the update touched at least one row, so an unknown id queues
     * nothing.
     */
    private void unmuteThread(int cacheId) {
        Database.initiate(context);
        ContentValues cv = new ContentValues();
        cv.put("isMute", 0);
        Log.d("ADDTHREADS", "FROM 9");
        int updated = Database.exeUpdateQuery("threads", cv, "id = " + cacheId);
        if (updated != 0) {
            Queue queues[] = new Queue[1];
            JSONObject queueParams = new JSONObject();
            try {
                queueParams.put("tid", cacheId);
                queueParams.put("disable", 0);
                queueParams.put("z", 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Gson gson = new Gson();
            String json = gson.toJson(queueParams, JSONObject.class);
            Queue queue = new Queue();
            queue.setSource("threads");
            queue.setMethod("POST");
            queue.setEndpoint("api/threads/pushNotification");
            queue.setParams(json);
            queue.setThreadId(cacheId);
            queues[0] = queue;
            Database.addQueueItems(queues);
        }
    }

    /**
     * Counterpart of unmuteThread: sets isMute to 1 and queues the same POST with disable 1, again
     * only when a row changed.
     */
    private void muteThread(int cacheId) {
        Database.initiate(context);
        ContentValues cv = new ContentValues();
        cv.put("isMute", 1);
        Log.d("ADDTHREADS", "FROM 8");
        int updated = Database.exeUpdateQuery("threads", cv, "id = " + cacheId);
        if (updated != 0) {
            Queue queues[] = new Queue[1];
            JSONObject queueParams = new JSONObject();
            try {
                queueParams.put("tid", cacheId);
                queueParams.put("disable", 1);
                queueParams.put("z", 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Gson gson = new Gson();
            String json = gson.toJson(queueParams, JSONObject.class);
            Queue queue = new Queue();
            queue.setSource("threads");
            queue.setMethod("POST");
            queue.setEndpoint("api/threads/pushNotification");
            queue.setParams(json);
            queue.setThreadId(cacheId);
            queues[0] = queue;
            Database.addQueueItems(queues);
        }
    }
    /**
     * Implemented by the context given to either constructor; the long-press menu calls
     * archiveThread, pinThread, unpinThread and leaveGroup after its own local and queued changes.
     */
    public interface ThreadsCallback{
        void archiveThread(int threadId);
        void pinThread(int threadId);
        void unpinThread(int threadId);
        void leaveGroup(int threadId);
        void updateData();
    }
}
