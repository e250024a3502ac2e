/*
 * Runs the chat screen of one thread: it keeps the thread's messages in a map keyed by local id,
 * sorts them by creation time and turns them into a flat list of date headers and typed message
 * rows for ChatRecyclerAdapter. Text, voice notes, picked files and forwards are written to the
 * local Database first, queued as Queue entries for a server endpoint, and shown at once through
 * addChatItem or addChatItems. updateChats reads pages from the Database, while checkUpdatedChats
 * runs a server sync off the main thread and posts back to updateChats on the main looper. The
 * same fragment drives a voice recorder bar with a one-second Timer and an audio playback dialog
 * whose controls follow AudioPlayer callbacks. The host activity must implement
 * OnFragmentInteractionListener, and onActivityCreated has to run before any method that touches
 * the views.
 */
package com.melsalin.zala.ui;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.google.gson.Gson;
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiPopup;
import com.vanniktech.emoji.listeners.OnSoftKeyboardCloseListener;
import com.melsalin.zala.R;
import com.melsalin.zala.adaptors.ChatRecyclerAdapter;
import com.melsalin.zala.adaptors.ForwardThreadsAdapter;
import com.melsalin.zala.adaptors.GridViewAttachAdapter;
import com.melsalin.zala.adaptors.GridViewOptionsAdapter;
import com.melsalin.zala.helpers.AttachmentsHelper;
import com.melsalin.zala.helpers.BackgroundProcessThread;
import com.melsalin.zala.helpers.BackgroundService;
import com.melsalin.zala.helpers.CheckPermission;
import com.melsalin.zala.helpers.CommonHelper;
import com.melsalin.zala.helpers.Database;
import com.melsalin.zala.helpers.DownloadFile;
import com.melsalin.zala.helpers.EndlessRecyclerScroll;
import com.melsalin.zala.helpers.EndlessScrollInterface;
import com.melsalin.zala.helpers.ImageOverlayView;
import com.melsalin.zala.helpers.Recorder;
import com.melsalin.zala.libs.FrescoImageViewer.ImageViewer;
import com.melsalin.zala.models.Attachments;
import com.melsalin.zala.models.ChatMessage;
import com.melsalin.zala.models.Queue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the callback target for the chat adapter, the endless scroll helper, the attachment
 * grid, the recorder, the audio player service and the attachment dialog, so events from those
 * helpers land in the methods of this class.
 */
public class ChatFragmentNew extends Fragment implements ChatRecyclerAdapter.LoadMoreChats, EndlessScrollInterface, GridViewAttachAdapter.RemoveAttachment, Recorder.AudioControls, AudioPlayerService.AudioPlayerListener, AttachmentsHelper.OnCompleteListener {
    private static final String TAG = ChatFragmentNew.class.getSimpleName();
    /**
     * Full path of the recording in progress; the record button sets it just before startTimer
     * hands it to Recorder.
     */
    private String mFileName = "";
    private TextView timerView;
    private static final int REQUEST_DOWNLOAD_FILE = 8;
    /**
     * Seconds shown on the recorder bar; it is advanced on the UI thread by updateTimer or
     * updateTimerData and set back to 0 by stopTimer.
     */
    private int recorderSecondsElapsed;
    /**
     * Set once the first server sync in checkUpdatedChats has answered with anything but 403.
     */
    boolean isFirstCallDone = false;
    private Timer timer;
    private RecyclerView chatView;
    /**
     * Request code CheckPermission is given for the microphone and storage check; when it comes
     * back fully granted, onRequestPermissionsResult clicks the record button again.
     */
    private static final int MULTIPLE_AUDIO_PERMISSIONS = 10222;
    /**
     * Request code for the storage check in showPicker; a full grant re-runs showPicker with the
     * saved openPickerForThis.
     */
    private static final int MULTIPLE_READ_WRITE_PERMISSIONS_CHAT = 10230;
    private boolean startRecording = true;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1, mParam2;
    private EmojiEditText chatInput;
    private OnFragmentInteractionListener mListener;
    private ImageButton createChat, audioCreateButton, attachToChat;
    ImageButton openEmoticons;
    FragmentManager fm;
    /**
     * Attachment dialog; built once in onActivityCreated and kept across view re-creation, it also
     * receives this fragment's activity results and the permission results that are not chat
     * codes.
     */
    AttachmentsHelper dFragment;
    /**
     * filePaths, fileData and fileIndex are rebuilt together by showPicker: the first two are
     * parallel lists indexed by viewer position, and fileIndex maps a message's local id to that
     * position.
     */
    private ArrayList<String> filePaths = new ArrayList<>();
    private ArrayList<JSONObject> fileData = new ArrayList<>();
    private Map<Integer, Integer> fileIndex = new HashMap<>();
    Gson gson;
    ChatRecyclerAdapter chatAdapter;
    /**
     * Cache of phone number to display name, filled from Database.getUserName during redraws so a
     * number is looked up in the Database once per fragment instance.
     */
    private Map<String, String> phoneNumberToName = new HashMap<>();
    /**
     * Flat list handed to ChatRecyclerAdapter: date headers (type 1) and message rows carrying
     * type, showName, name and chatMessage keys.
     */
    List<JSONObject> pageElements = new ArrayList<JSONObject>();
    private GridViewOptionsAdapter gridAdapter;
    private ListView attachListView;
    private GridView gridView;
    private GridViewAttachAdapter gridAttachAdapter;
    LinearLayout chatContainer, loadingContainer, audioRecorderContainer, createChatContainer, playerContainer, downloadContainer, replyingToContainer;
    TextView replyingToMessage;
    /**
     * Message quoted by the next text message; set and cleared through replyTo.
     */
    ChatMessage replyingTo;
    FrameLayout loadingBarContainer;
    ProgressBar loadingBar;
    boolean seekbarTouched = false;
    TextView loadingError, txtDuration, txtCurrentDuration, aPlayerTitle;
    SeekBar seekBar;
    /**
     * messages, keyed by local id, is what every redraw starts from; messageList is a sorted
     * snapshot rebuilt from its values, so putting the same local id twice replaces the older
     * entry.
     */
    List<ChatMessage> messageList;
    Map<Integer, ChatMessage> messages;
    private ImageViewer imageViewer;
    DownloadFile downloadFile;
    LinearLayoutManager llm;
    EndlessRecyclerScroll recyclerScroll;
    ImageButton closeRecorder, btnPlay, btnPrev, btnNext, closeRecording;
    Button sendRecord;
    private boolean isPlaying = false, isRecording;
    private int playerSecondsElapsed, playerDuration = 0;
    SharedPreferences sharedPreferences;
    boolean showMore = false;
    /**
     * limit is the page size passed to Database.getChats; it starts from R.integer.chatLimit and
     * is widened for single calls by checkForNewMessages, updateChatData and updateChats with
     * source 1. isGroup 1 makes rows from other members show sender names.
     */
    private int threadId = 0, limit = 40, isGroup = 0;
    private String chatMessage = "";
    /**
     * beforeId holds the smallest server id among loaded messages and is the cursor for loading
     * older pages; openPickerForThis remembers which message the gallery should open on when
     * showPicker has to wait for permission.
     */
    private int afterId = 0, beforeId = 0, openPickerForThis = 0;
    private String imageFilePath = "";
    String mCurrentPhotoPath;
    SharedPreferences.Editor editor;
    private int currentUserId = 0;
    private String PREF_NAME = "USER_PREFERENCES", currentUserNumber = "";
    /**
     * Keeps checkUpdatedChats from starting a second sync; set on the background thread when a
     * sync starts and cleared by the response handler or the error paths.
     */
    boolean isChatCallRunning = false;
    int imageCount = 0;
    ArrayList<Attachments> localAttachments = new ArrayList<>();
    ImageOverlayView imageOverlay;
    private boolean addMore = false;
    private Timer playerTimer;
    Recorder mRecorder;
    AlertDialog attachmentDialog, recordDialog, playingDialog, forwardDialog;
    ProgressBar downloadProgressBar;
    /**
     * mWakeLock keeps the screen dimly on during recording, pWakeLock while the playback dialog is
     * open; both are created in onActivityCreated.
     */
    PowerManager.WakeLock mWakeLock, pWakeLock;
    /**
     * header is inflated without a parent and detached from the list by updateChats and
     * removeChatHeader; rootView anchors the emoji popup.
     */
    View header, currentPlayerView, rootView;
    private EmojiPopup emojiPopup;
    AudioPlayer aPlayer;
    AudioManager am;
    /**
     * Chooses which text view of currentPlayerView setDuration writes to: the left-side one when
     * true.
     */
    boolean wasLeft;
    String currentPlayerUrl;
    /**
     * State values compared with mRecorder.state() in dismissAR and stopPlayer.
     */
    public static final int IDLE_STATE = 0;
    public static final int RECORDING_STATE = 1;
    public static final int PLAYING_STATE = 2;

    /**
     * Only param1 and param2 are stored; onActivityCreated also reads threadId, isGroup,
     * chatMessage and afterId from the arguments, so a caller has to add those keys, and getInt
     * yields 0 for any that are missing.
     */
    public static ChatFragmentNew newInstance(String param1, String param2) {
        ChatFragmentNew fragment = new ChatFragmentNew();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public ChatFragmentNew() {
        // Shared Gson used to write and read the JSON strings stored in messages and queue
        // entries.
        gson = new Gson();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent, so this method attaches it nowhere.
        header = inflater.inflate(R.layout.chat_view_header, null);
        // This local shadows the rootView field; the view returned here is what getView() gives
        // onActivityCreated.
        View rootView = inflater.inflate(R.layout.fragment_chat, container, false);
        return rootView;
    }

    /**
     * Does all view lookup and wiring here because getView() is ready; the layout manager and
     * scroll helper are made first since later code relies on them, and the method ends by asking
     * the host to start loading.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //Create LinearLayoutManager
        llm = new LinearLayoutManager(getActivity());
        llm.setSmoothScrollbarEnabled(false);
        // Stacks items from the bottom, so a short conversation sits against the input bar with
        // the newest message last.
        llm.setStackFromEnd(true);

        limit = getContext().getResources().getInteger(R.integer.chatLimit);

        // Wraps llm so it can watch the scroll position; it reports back through the
        // EndlessScrollInterface methods of this class.
        recyclerScroll = new EndlessRecyclerScroll(llm, this);

        Log.d("ChatFragment:TEST", "Time 1 => " + new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date()));

        sharedPreferences = getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        //Retrieve Variables
        currentUserId = Integer.parseInt(sharedPreferences.getString("UID", "0"));
        // Country code and phone number joined, e.g. "44" and "12345" give "4412345"; updateView
        // uses it to spot the current user in placeholders.
        currentUserNumber = sharedPreferences.getString("RETURN_COUNTRY_CODE", "") + sharedPreferences.getString("PHONE_NUMBER", "");
        // Missing keys give 0 for the ints and null for chatMessage.
        threadId = getArguments().getInt("threadId");
        isGroup = getArguments().getInt("isGroup");
        chatMessage = getArguments().getString("chatMessage");
        afterId = getArguments().getInt("afterId");

        //Set UI Elements
        chatView = (RecyclerView) getView().findViewById(R.id.listsContainer);
        chatView.setOnScrollListener(recyclerScroll);

        chatInput = (EmojiEditText) getView().findViewById(R.id.edtInput);
        openEmoticons = (ImageButton) getView().findViewById(R.id.openEmoticons);
        rootView = getView().findViewById(R.id.root_view);

        createChat = (ImageButton) getView().findViewById(R.id.chatCreateButton);
        audioCreateButton = (ImageButton) getView().findViewById(R.id.audioCreateButton);
        attachToChat = (ImageButton) getView().findViewById(R.id.attachToChat);
        attachToChat.setColorFilter(getContext().getResources().getColor(R.color.colorPrimary));

        loadingBarContainer = (FrameLayout) getView().findViewById(R.id.loadingBarContainer);
        loadingBar = (ProgressBar) getView().findViewById(R.id.loadingBar);
        loadingError = (TextView) getView().findViewById(R.id.loadingError);
        loadingContainer = (LinearLayout) getView().findViewById(R.id.loadingContainer);
        chatContainer = (LinearLayout) getView().findViewById(R.id.chatContainer);
        createChatContainer = (LinearLayout) getView().findViewById(R.id.createChatContainer);
        audioRecorderContainer = (LinearLayout) getView().findViewById(R.id.audio_recorder_container);
        closeRecorder = (ImageButton) getView().findViewById(R.id.close_recorder);
        sendRecord = (Button) getView().findViewById(R.id.send_record);
        replyingToContainer = (LinearLayout) getView().findViewById(R.id.replying_to_container);
        replyingToMessage = (TextView) getView().findViewById(R.id.replying_to_message);
        // Cancelling the quote clears replyingTo and hides its bar.
        getView().findViewById(R.id.cancel_reply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                replyTo(null);
            }
        });

        chatInput.requestFocus();

        //Setup Layout
        RecyclerView.ItemAnimator animator = new DefaultItemAnimator();
        ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        chatView.setItemAnimator(animator);


        //Attachment Dialog create
        fm = getActivity().getSupportFragmentManager();

        // A helper kept from an earlier view is reused; only an active one is given the new
        // context.
        if (dFragment == null) {
            Log.d("AttachmentsHelper", "Came Here NULL...");
            dFragment = new AttachmentsHelper(getContext(), 1, threadId, localAttachments, false);
        } else {
            Log.d("AttachmentsHelper", "Came Here...");
            if (dFragment.isActive()) {
                dFragment.setContext(getContext());
            }
        }

        // The emoji button shows the mood icon in gray while the popup is closed.
        Drawable drawable = AppCompatResources.getDrawable(getContext(), R.drawable.ic_mood_black_24dp);
        drawable.setColorFilter(getContext().getResources().getColor(android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
        openEmoticons.setImageDrawable(drawable);

        // The popup sits on root_view and types into chatInput; when the soft keyboard closes the
        // popup is dismissed and the button goes back to the mood icon.
        emojiPopup = EmojiPopup.Builder.fromRootView(rootView).setOnSoftKeyboardCloseListener(new OnSoftKeyboardCloseListener() {
            @Override
            public void onKeyboardClose() {
                if (emojiPopup != null) {
                    emojiPopup.dismiss();
                    Drawable drawable = AppCompatResources.getDrawable(getContext(), R.drawable.ic_mood_black_24dp);
                    drawable.setColorFilter(getContext().getResources().getColor(android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                    openEmoticons.setImageDrawable(drawable);
                }
            }
        }).build(chatInput);

        openEmoticons.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon shows what the next tap brings: the keyboard icon while emojis are
                // about to show, the mood icon when they are about to hide.
                if (emojiPopup.isShowing()) {
                    Drawable drawable = AppCompatResources.getDrawable(getContext(), R.drawable.ic_mood_black_24dp);
                    drawable.setColorFilter(getContext().getResources().getColor(android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                    openEmoticons.setImageDrawable(drawable);
                } else {
                    Drawable drawable = AppCompatResources.getDrawable(getContext(), R.drawable.ic_keyboard_black_24dp);
                    drawable.setColorFilter(getContext().getResources().getColor(android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                    openEmoticons.setImageDrawable(drawable);
                }
                emojiPopup.toggle();
            }
        });

        // Discards the recording: stopTimer stops the Recorder and the counter before delete
        // removes the file, then the input bar returns.
        closeRecorder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopTimer();
                mRecorder.delete();
                if (mWakeLock.isHeld()) {
                    mWakeLock.release();
                }
                createChatContainer.setVisibility(View.VISIBLE);
                audioRecorderContainer.setVisibility(View.GONE);
            }
        });

        // Stops recording first so the file is complete when sendVoiceNote reads its size and
        // checksum.
        sendRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopTimer();
                sendVoiceNote(mRecorder.sampleFile().getAbsolutePath());
                mWakeLock.release();
                createChatContainer.setVisibility(View.VISIBLE);
                audioRecorderContainer.setVisibility(View.GONE);
            }
        });

        // Both locks are made once here and reused by the acquire and release calls elsewhere.
        try {
            PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Recorder");
            pWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "AudioPlayer");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Swaps the send button with the microphone and attach buttons: any text, even spaces,
        // shows send; an empty field shows the other two.
        chatInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    createChat.setVisibility(View.VISIBLE);
                    audioCreateButton.setVisibility(View.GONE);
                    attachToChat.setVisibility(View.GONE);
                } else {
                    audioCreateButton.setVisibility(View.VISIBLE);
                    attachToChat.setVisibility(View.VISIBLE);
                    createChat.setVisibility(View.GONE);

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Starts a recording once microphone and storage access are held; otherwise the permission
        // result for MULTIPLE_AUDIO_PERMISSIONS brings the flow back here.
        audioCreateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Closes a leftover record dialog; when none exists the call throws and the catch
                // ignores it.
                try {
                    recordDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String permissions[] = {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
                CheckPermission checkPermission = new CheckPermission(getContext(), ChatFragmentNew.MULTIPLE_AUDIO_PERMISSIONS);
                // multiProcess is given every permission, and hasPermissions then decides whether
                // to record now.
                checkPermission.multiProcess(permissions);

                if (checkPermission.hasPermissions(getContext(), permissions)) {

                    //Check if File Exists
                    CommonHelper.checkAppFolder();
                    // The file name carries the start time to the second, so two recordings
                    // started in the same second would share one path.
                    mFileName = Environment.getExternalStorageDirectory() + File.separator + "ZALA" + File.separator + "Files" + File.separator + "ZALA-REC-" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".m4a";
                    timerView = (TextView) ChatFragmentNew.this.getView().findViewById(R.id.timerData);
                    ImageView currentStatus = (ImageView) getView().findViewById(R.id.currentStatus);
                    // The status dot turns red and blinks while recording.
                    currentStatus.setColorFilter(getContext().getResources().getColor(android.R.color.holo_red_dark));

                    Animation anim = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.blink);
                    currentStatus.startAnimation(anim);

                    audioRecorderContainer.setVisibility(View.VISIBLE);
                    createChatContainer.setVisibility(View.GONE);

                    // startTimer is where the Recorder actually starts.
                    startTimer();
                } else {
                    // With access still missing, the settings dialog is offered only on API 23 or
                    // later, when the helper's isDNDOn is true and no rationale is to be shown.
                    if (checkPermission.isDNDOn() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!ChatFragmentNew.this.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                            DialogInterface.OnClickListener settingsListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    CommonHelper.openAppSettingsPage(getContext());
                                }
                            };
                            AlertDialog dialog = new AlertDialog.Builder(getContext())
                                    .setMessage(getString(R.string.grantAccessMicAndStorage))
                                    .setPositiveButton("Go to Settings", settingsListener)
                                    .setNegativeButton("Cancel", null)
                                    .create();

                            dialog.show();

                        }
                    }
                }
            }
        });

        // Sends a text message: it is stored locally first, then a POST to api/chat/create is
        // queued for it, and the row is shown at once; nothing happens when no host is attached or
        // the text is only whitespace.
        createChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    String comment = chatInput.getText().toString();
                    if (comment.trim().length() > 0) {
                        ChatMessage msg = new ChatMessage();
                        msg.setTid(threadId);
                        msg.setMessage(comment.trim());
                        msg.setAttachmentId(0);
                        msg.setCreatorId(currentUserId);
                        // Seconds since the epoch; updateView multiplies by 1000 to get
                        // milliseconds.
                        msg.setCreatedTime((new Date().getTime()) / 1000);
                        if (replyingTo != null) {
                            try {
                                // The quote is kept in the form chat/get gives a reply, which the
                                // adapter shows.
                                msg.setReplyTo(gson.toJson(new JSONObject().put("id", replyingTo.getId()).put("message", replyingTo.getMessage()).put("name", replyingTo.getCreatorName()).put("number", replyingTo.getCreatorNumber()).put("thumb", replyingTo.getThumb()).put("url", replyingTo.getUrl())));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Returns the new row id, or -1 when the insert fails.
                        long chatId = Database.addChatMessage(msg);

                        // The emoji popup closes even when the insert fails.
                        dismissEmoji();
                        // On -1 nothing is queued or shown and the typed text stays in the field.
                        if (chatId != -1) {
                            int localId = (int) chatId;
                            msg.setLocalId(localId);
                            Queue[] queue = new Queue[1];
                            JSONObject queueParams = new JSONObject();
                            try {
                                queueParams.put("tid", threadId);
                                queueParams.put("message", comment);
                                queueParams.put("z", 1);
                                // ProcessQueue sends the quoted message's server id for this local id.
                                queueParams.put("replyTo", replyingTo == null ? 0 : replyingTo.getLocalId());

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Stored as Gson's JSON for the JSONObject, the same way as every
                            // other queue entry built in this class.
                            String queueTaskParams = new Gson().toJson(queueParams, JSONObject.class);

                            Queue p = new Queue();
                            // sourceId is the local message id, which lets the queue processor
                            // find the row this request belongs to.
                            p.setSourceId(localId);
                            p.setSource("threads");
                            p.setMethod("POST");
                            p.setEndpoint("api/chat/create");
                            p.setParams(queueTaskParams);
                            p.setThreadId(threadId);

                            queue[0] = p;

                            // addQueueItems takes an array so several requests can be stored at
                            // once, as onFilesAttachedToChat does.
                            Database.addQueueItems(queue);

                            // Shown straight away under its local id; later status changes arrive
                            // through updateChatStatus and updateChatStatusData.
                            addChatItem(msg);
                            chatInput.setText("");
                            chatInput.requestFocus();
                            // Cleared only after queueParams has read replyingTo.
                            replyTo(null);
                            mListener.checkInviteFlag();
                        }

                    }
                }
            }
        });


        // Dismissing first keeps the helper from being shown while it is still showing; any
        // exception from dismiss is ignored.
        attachToChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    dFragment.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dFragment.show(fm, "Dialog Fragment");
            }
        });

        Log.d("ChatFragment:TEST", "Time 2 => " + new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date()));

        // A non-blank chatMessage argument is placed in the field as a draft with the cursor after
        // its last character.
        if (chatMessage != null && !chatMessage.trim().matches("")) {
            chatInput.setText(chatMessage);

            //Move cursor
            chatInput.setSelection(chatMessage.length());
        }

        // The host starts the first load; onAttach guarantees mListener is set while attached.
        mListener.fireChatUpdateCall();

    }

    /**
     * Turns a finished recording into an outgoing file message: an Attachments row and a
     * ChatMessage row are saved, the message is shown, and an upload to api/uploads is queued that
     * points back to the message through innerChatId.
     */
    private void sendVoiceNote(String mFileVoiceNote) {

        File f = new File(mFileVoiceNote);

        String sourceFileUri = f.getAbsolutePath();

        Attachments attachments = new Attachments();
        // For a name ending in ".m4a" the extension is "m4a"; MimeTypeMap gives null for an
        // extension it does not know.
        String fileExtension = getFileExt(f.getName());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);

        attachments.setLocalPath(sourceFileUri);
        // size is the length cast to int; totalSize keeps the full length as text.
        attachments.setSize((int) f.length());
        attachments.setTotalSize("" + f.length());
        attachments.setName(f.getName());
        attachments.setArchived(0);
        attachments.setCaption("");
        attachments.setExtension(fileExtension);
        attachments.setIsPhoto(0);
        attachments.setTid(threadId);
        attachments.setMimeType(mimeType);
        attachments.setThumbPath("drawable://2131232799");
        attachments.setCreator(currentUserId);
        attachments.setTid(threadId);
        attachments.setTaskId(0);

        long attachmentId = Database.addAttachment(attachments);


        ChatMessage msg = new ChatMessage();
        msg.setTid(threadId);
        msg.setMessage(attachments.getName());
        msg.setAttachmentId(0);
        msg.setLocalFileurl(attachments.getLocalPath());
        // getAttachmentType's result picks the row type in updateView: 1 gets the image row, 4 its
        // own row, and other non-zero values a shared file row.
        msg.setIsImage(CommonHelper.getAttachmentType(attachments.getExtension()));
        String attachmentData = "";
        CommonHelper.getAttachmentType(attachments.getExtension());
        try {
            JSONObject obj = new JSONObject();
            obj.put("width", "" + attachments.getImageWidth());
            obj.put("height", "" + attachments.getImageHeight());
            obj.put("thumb", attachments.getLocalPath());
            obj.put("url", attachments.getLocalPath());
            obj.put("extension", attachments.getExtension());
            obj.put("size", attachments.getTotalSize());
            obj.put("type", "" + CommonHelper.getAttachmentType(attachments.getExtension()));

            attachmentData = gson.toJson(obj);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d(TAG, "Test the Attachment Response");
        Log.d(TAG, attachmentData);

        msg.setAttachmentData(attachmentData);
        msg.setCreatorId(currentUserId);
        msg.setCreatedTime((new Date().getTime()) / 1000);

        long chatId = Database.addChatMessage(msg);
        msg.setLocalId((int) chatId);

        addChatItem(msg);
        mListener.checkInviteFlag();

        Queue[] queue = new Queue[1];
        // The upload below is queued only when the chat insert succeeded.
        if (chatId != -1) {
            Queue p = new Queue();
            JSONObject fileMetaMatrix = new JSONObject();
            try {
                // The checksum is computed from the file on disk.
                fileMetaMatrix.put("md5", CommonHelper.md5(new FileInputStream(attachments.getLocalPath())));
                fileMetaMatrix.put("extension", attachments.getExtension());
                fileMetaMatrix.put("name", attachments.getName());
                fileMetaMatrix.put("size", attachments.getTotalSize());
                fileMetaMatrix.put("localFilePath", attachments.getLocalPath());
                fileMetaMatrix.put("tid", attachments.getTid());
                fileMetaMatrix.put("isChat", 1);
                fileMetaMatrix.put("callbackUrl", "chat");
                fileMetaMatrix.put("innerChatId", chatId);

                String params = gson.toJson(fileMetaMatrix, JSONObject.class);
                // sourceId is the attachment row while innerChatId carries the chat row, tying the
                // upload to both.
                p.setSourceId((int) attachmentId);
                p.setIsFileUpload(1);
                p.setSource("attachments");
                p.setMethod("POST");
                p.setEndpoint("api/uploads");
                p.setParams(params);
                p.setThreadId(threadId);

                queue[0] = p;
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (queue.length > 0) {
                Database.addQueueItems(queue);
            }
        }
    }


    /**
     * Begins a recording: stopTimer clears any earlier recorder and counter, the recording wake
     * lock is taken, a new Recorder writes MPEG-4 audio to mFileName, and a Timer ticks every 1000
     * ms starting at once. timerView must already be found, which the record button does before
     * calling this.
     */
    private void startTimer() {
        isRecording = true;
        stopTimer();
        mWakeLock.acquire();
        mRecorder = new Recorder(getContext());
        mRecorder.startRecording(MediaRecorder.OutputFormat.MPEG_4, ".m4a", getContext(), mFileName);

        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                updateTimer();
            }
        }, 0, 1000);
    }

    /**
     * Stops the recorder, zeroes the display and counter, and cancels the Timer; isRecording is
     * left as it is. Errors from the recorder are printed and the rest still runs.
     */
    private void stopTimer() {
        try {
            if (mRecorder != null)
                mRecorder.stopRecording();
        } catch (Exception e) {
            e.printStackTrace();
        }
        timerView.setText("00:00:00");
        recorderSecondsElapsed = 0;
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * Runs on the Timer's thread, so it posts to the UI thread; once the fragment has left its
     * activity getActivity() is null and the exception is caught. The value is shown before it is
     * raised, so the first tick shows 0 seconds, the second 1, and so on.
     */
    private void updateTimer() {
        try {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (isRecording) {
                        String hms = CommonHelper.formatSeconds(recorderSecondsElapsed);

                        timerView.setText(hms);

                        recorderSecondsElapsed++;
                    }
                }
            });
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * stopTimer already stops the recorder, so any error from stopping it again is ignored.
     */
    private void cancelRecording() {
        try {
            stopTimer();
            mRecorder.stopRecording();
        } catch (Exception e) {

        }
    }

    /**
     * Keeps the overlay in step with the viewer: the position indexes filePaths and fileData,
     * which showPicker fills in the same pass.
     */
    private ImageViewer.OnImageChangeListener getImageChangeListener() {
        return new ImageViewer.OnImageChangeListener() {
            @Override
            public void onImageChange(int position) {
                String filePath = filePaths.get(position);
                imageOverlay.setFileUri(filePath);

                JSONObject data = fileData.get(position);
                imageOverlay.setData(data);
            }
        };
    }

    /**
     * Opens the thread's images in a full-screen gallery starting at the message with local id
     * openPickerForThis. Each image message from Database.getAttachmentImages becomes one viewer
     * entry using the local file when it exists, otherwise the stored thumb or url. If that id is
     * not among the entries, nothing opens.
     */
    @Override
    public void showPicker(int openPickerForThis) {
        // Saved so the permission result can re-open the same image.
        this.openPickerForThis = openPickerForThis;

        String permissions[] = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        CheckPermission checkPermission = new CheckPermission(getContext(), ChatFragmentNew.MULTIPLE_READ_WRITE_PERMISSIONS_CHAT);
        checkPermission.multiProcess(permissions);

        if (checkPermission.hasPermissions(getContext(), permissions)) {

            // New collections on each call keep positions matching the current query.
            filePaths = new ArrayList<>();
            fileData = new ArrayList<>();
            fileIndex = new HashMap<>();

            imageCount = 0;

            //Populate the Attachment lists with image attachments
            List<ChatMessage> imageAtt = Database.getAttachmentImages(threadId, 0);

            if (imageAtt.size() > 0) {
                for (int c = 0; c < imageAtt.size(); c++) {
                    try {
                        String url = "", localPath = "";
                        boolean isLocal = false;


                        JSONObject data = new JSONObject();

                        // Reads back the JSON that the send paths write with gson.toJson.
                        data = gson.fromJson(imageAtt.get(c).getAttachmentData(), JSONObject.class);

                        // A local copy counts only when the path names an existing regular file.
                        if (!imageAtt.get(c).getLocalFileurl().matches("")) {
                            File f = new File(imageAtt.get(c).getLocalFileurl());

                            if (f.exists() && f.isFile()) {
                                url = "file://" + imageAtt.get(c).getLocalFileurl();
                                localPath = imageAtt.get(c).getLocalFileurl();

                                isLocal = true;
                            }
                        }


                        if (url.matches("")) {
                            // GIFs use the full url instead of the thumb; a missing extension key
                            // throws and that message is skipped.
                            if (data.has("thumb") && !data.getString("extension").matches("gif")) {
                                url = data.getString("thumb");
                            } else {
                                if (data.has("url")) {
                                    url = data.getString("url");
                                }
                            }
                        }

                        // Messages with no usable url are skipped, so positions stay dense: if the
                        // second of three images has none, the first and third get positions 0 and
                        // 1, and fileIndex maps their local ids to those.
                        if (!url.matches("")) {
                            JSONObject jo = new JSONObject();
                            Attachments att = new Attachments();
                            try {
                                // Falls back to the message text when the stored JSON has no name.
                                att.setName(data.getString("name").trim());
                            } catch (JSONException e) {
                                att.setName(imageAtt.get(c).getMessage().trim());
                                e.printStackTrace();
                            }
                            att.setId(imageAtt.get(c).getLocalId());
                            att.setTime(imageAtt.get(c).getCreatedTime());
                            att.setIsPhoto(imageAtt.get(c).getIsImage());
                            // Overlay data: whether the file is on the device, its path, the
                            // remote url and an Attachments summary; downloadUrl needs a url key,
                            // so a message without one is skipped even with a local file.
                            jo.put("isDownloaded", isLocal);
                            jo.put("filePath", localPath);
                            jo.put("downloadUrl", data.getString("url"));
                            jo.put("attachment", att);

                            filePaths.add(imageCount, url);
                            fileData.add(imageCount, jo);
                            fileIndex.put(imageAtt.get(c).getLocalId(), imageCount);

                            imageCount++;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Opens only when the requested message made it into the list.
            if (fileIndex.get(openPickerForThis) != null) {
                imageOverlay = new ImageOverlayView(getContext(), fileData.get(fileIndex.get(openPickerForThis)));

                GenericDraweeHierarchyBuilder builder = GenericDraweeHierarchyBuilder.newInstance(getContext().getResources())
                        .setFailureImage(R.drawable.image_failed_white)
                        .setProgressBarImage(R.drawable.image_loading_white)
                        .setPlaceholderImage(R.drawable.image_loading_white)
                        .setFailureImage(R.drawable.image_failed_white)
                        .setFailureImageScaleType(ScalingUtils.ScaleType.CENTER_INSIDE)
                        .setRetryImage(R.drawable.ic_retry)
                        .setRetryImageScaleType(ScalingUtils.ScaleType.CENTER_INSIDE);

                // The previous viewer is dismissed so only one is on screen.
                if (imageViewer != null) {
                    imageViewer.onDismiss();
                }

                imageViewer = new ImageViewer.Builder(getContext(), filePaths)
                        .setStartPosition(fileIndex.get(openPickerForThis))
                        .hideStatusBar(true)
                        .setImageChangeListener(getImageChangeListener())
                        .setOverlayView(imageOverlay)
                        .setCustomDraweeHierarchyBuilder(builder)
                        .build();

                imageViewer.show();
            }
        } else {
            // Without storage access, the settings dialog is offered on API 23 or later when the
            // helper's isDNDOn is true.
            if (checkPermission.isDNDOn() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                DialogInterface.OnClickListener settingsListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CommonHelper.openAppSettingsPage(getContext());
                    }
                };
                AlertDialog dialog = new AlertDialog.Builder(getContext())
                        .setMessage(getString(R.string.grantAccessStorage))
                        .setPositiveButton("Go to Settings", settingsListener)
                        .setNegativeButton("Cancel", null)
                        .create();

                dialog.show();

            }
        }


    }

    @Override
    public void downloadFile(String url, Attachments attachment, int openThis) {

    }


    /**
     * Lists the user's threads; Send queues a copy of the message (chat/copy of its server id)
     * into each chosen thread.
     */
    @Override
    public void forwardMessage(final ChatMessage msg) {
        // The dialog's list is a plain RecyclerView built here; the adapter tracks which threads
        // are ticked.
        final ForwardThreadsAdapter forwardAdapter = new ForwardThreadsAdapter(Database.getAllForwardThreads(""), getContext(), 0);
        RecyclerView threadsList = new RecyclerView(getContext());
        threadsList.setLayoutManager(new LinearLayoutManager(getContext()));
        threadsList.setAdapter(forwardAdapter);
        forwardDialog = new AlertDialog.Builder(getContext())
                .setTitle("Forward to")
                .setView(threadsList)
                .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        List<Integer> tids = forwardAdapter.getSelectedThreads();
                        // One queue entry per chosen thread: sourceId is the original message's
                        // local id, threadId the target thread, and mid the original's server id.
                        Queue[] queue = new Queue[tids.size()];
                        for (int i = 0; i < tids.size(); i++) {
                            JSONObject queueParams = new JSONObject();
                            try {
                                queueParams.put("mid", msg.getId());
                                queueParams.put("tid", tids.get(i));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            queue[i] = new Queue();
                            queue[i].setSourceId(msg.getLocalId());
                            queue[i].setSource("threads");
                            queue[i].setMethod("POST");
                            queue[i].setEndpoint("api/chat/copy");
                            queue[i].setParams(new Gson().toJson(queueParams, JSONObject.class));
                            queue[i].setThreadId(tids.get(i));
                        }
                        Database.addQueueItems(queue);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
        // Runs after show(), since AlertDialog.getButton returns null before the dialog is shown;
        // with nothing selected Send starts disabled.
        updateCounts(forwardAdapter.getSelectedThreads());
    }

    /**
     * Send is enabled while at least one thread is chosen.
     */
    public void updateCounts(List<Integer> selectedThreads) {
        // forwardDialog must already be showing.
        forwardDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(selectedThreads.size() > 0);
    }

    /**
     * Opens one image, such as the photo a reply quotes, in the full-screen viewer.
     */
    @Override
    public void openImage(String url) {
        if (imageViewer != null) {
            imageViewer.onDismiss();
        }
        // A one-image viewer with the default overlay and drawee hierarchy.
        imageViewer = new ImageViewer.Builder(getContext(), Collections.singletonList(url))
                .hideStatusBar(true)
                .build();
        imageViewer.show();
    }

    @Override
    public void openEmail(String Email) {

    }

    @Override
    public void emailDownload(String emailUrl, int emailThreadId) {

    }


    /**
     * Switches the open playback dialog from its download view to the player and starts url. It
     * relies on the dialog views found by the four-argument playAudio and plays only when audio
     * focus is granted. The context is cast to AudioPlayerService.AudioPlayerListener, so the host
     * activity has to implement it; a failed cast lands in the catch and nothing plays.
     */
    public void playAudio(String url) {
        downloadContainer.setVisibility(View.GONE);
        playerContainer.setVisibility(View.VISIBLE);

        try {
            aPlayer = new AudioPlayer(getContext(), (AudioPlayerService.AudioPlayerListener) getContext());
            aPlayer.registerServiceListener((AudioPlayerService.AudioPlayerListener) getContext());

            am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            // Requests lasting focus on the music stream; the focus listener ignores later
            // changes.
            int result = am.requestAudioFocus(new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                }
            }, // Use the music stream.
                    AudioManager.STREAM_MUSIC,
                    // Request permanent focus.
                    AudioManager.AUDIOFOCUS_GAIN);
            // Start playback.

            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                aPlayer.playAudio(url);

                // btnPlay's tag is the play state: the pause icon id means playing. The click
                // handler and the onPaused, onPlaying, onContinueAudio and onCompletedAudio
                // callbacks keep it current.
                btnPlay.setTag(R.drawable.ic_pause_black_32dp);

                // The seek bar counts seconds, as onPreparedAudio sets its max to duration / 1000;
                // a user move to 75 seeks the player to 75 and shows 75000 ms as 01:15.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (aPlayer != null && fromUser) {
                            try {
                                aPlayer.seekTo(progress);
                                onTimeChanged(progress * 1000L);
                                seekBar.setProgress(progress);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // While the thumb is held, onTimeChanged stops moving it.
                        seekbarTouched = true;
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        seekbarTouched = false;
                    }
                });

                btnPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (btnPlay.getTag().equals(R.drawable.ic_pause_black_32dp)) {

                            Log.d(TAG, "Came Here in play and pause button");

                            aPlayer.pauseAudio();
                        } else {
                            aPlayer.continueAudio();
                        }
                    }
                });
                btnPrev.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // onPlaying is called right away so the button shows pause after a skip.
                        aPlayer.movePrevious(10000);
                        onPlaying();
                    }
                });
                btnNext.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        aPlayer.moveNext(10000);
                        onPlaying();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the playback dialog for an attachment. Unless canRestart, an open dialog is closed
     * first; any player is killed, a fresh dialog is shown and the playback wake lock taken. A
     * downloaded file plays at once; otherwise, with storage access, DownloadFile fetches it while
     * the dialog shows progress and cannot be cancelled.
     */
    @Override
    public void playAudio(String url, boolean downloadedAlready, Attachments attachments, boolean canRestart) {

        if (!canRestart) {
            try {
                // The wake lock is released only when the old dialog was showing, since pWakeLock
                // is taken whenever a dialog opens here.
                if (playingDialog.isShowing()) {
                    pWakeLock.release();
                }
                playingDialog.dismiss();
            } catch (Exception e) {

            }
        }

        // The previous player is stopped whether or not a dialog was open; a null player throws
        // and is ignored.
        try {
            aPlayer.kill();
        } catch (Exception e) {

        }


        View convertView = LayoutInflater.from(getContext()).inflate(R.layout.audio_play, null);


        //AlertDialog
        AlertDialog.Builder b = new AlertDialog.Builder(getContext());

        pWakeLock.acquire();
        // Close stops playback, cancels any download and calls deleteDownloadedFile, then resets
        // the display and releases the playback wake lock; it serves both the download and the
        // player state.
        b.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Delete File Here
                try {
                    aPlayer.kill();
                    downloadFile.cancel(true);
                    deleteDownloadedFile(url);
                } catch (Exception e) {

                }
                resetPlayerInfo();
                pWakeLock.release();
                playingDialog.dismiss();
            }
        });

        b.setView(convertView);
        b.setCancelable(true);

        // show() returns the dialog, which the cancel listener and later calls need.
        playingDialog = b.show();

        // Back or an outside tap does the same clean-up as Close, apart from the
        // deleteDownloadedFile call.
        playingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                try {
                    aPlayer.kill();
                    downloadFile.cancel(true);
                } catch (Exception e) {

                }
                resetPlayerInfo();
                pWakeLock.release();
                playingDialog.dismiss();
            }
        });

        // Views are looked up in the new layout on each call, so callbacks such as onTimeChanged
        // update the dialog that is currently open.
        btnNext = (ImageButton) convertView.findViewById(R.id.btn_next);
        btnPrev = (ImageButton) convertView.findViewById(R.id.btn_prev);
        btnPlay = (ImageButton) convertView.findViewById(R.id.btn_play);
        aPlayerTitle = (TextView) convertView.findViewById(R.id.audio_player_title);

        downloadContainer = (LinearLayout) convertView.findViewById(R.id.downloadContainer);
        playerContainer = (LinearLayout) convertView.findViewById(R.id.player_container);

        downloadProgressBar = (ProgressBar) convertView.findViewById(R.id.audio_download_bar);
        downloadProgressBar.setProgress(0);
        downloadProgressBar.setMax(100);


        txtDuration = (TextView) convertView.findViewById(R.id.txt_total_duration);
        txtCurrentDuration = (TextView) convertView.findViewById(R.id.txt_current_duration);
        seekBar = (SeekBar) convertView.findViewById(R.id.seek_bar);

        // resetPlayerInfo needs seekBar and both duration texts, so it runs after the lookups.
        resetPlayerInfo();

        //Play or Download File

        if (downloadedAlready) {
            // A playing dialog can be cancelled; a downloading one cannot, below.
            playingDialog.setCancelable(true);
            downloadContainer.setVisibility(View.GONE);
            playerContainer.setVisibility(View.VISIBLE);

            aPlayer = new AudioPlayer(getContext(), (AudioPlayerService.AudioPlayerListener) getContext());

            aPlayer.registerServiceListener((AudioPlayerService.AudioPlayerListener) getContext());

            try {
                AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
                int result = am.requestAudioFocus(new AudioManager.OnAudioFocusChangeListener() {
                    @Override
                    public void onAudioFocusChange(int focusChange) {
                    }
                }, // Use the music stream.
                        AudioManager.STREAM_MUSIC,
                        // Request permanent focus.
                        AudioManager.AUDIOFOCUS_GAIN);


                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {

                    try {
                        aPlayer.playAudio(url);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    btnPlay.setTag(R.drawable.ic_pause_black_32dp);
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (aPlayer != null && fromUser) {
                                try {
                                    aPlayer.seekTo(progress);
                                    onTimeChanged(progress * 1000L);
                                    seekBar.setProgress(progress);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            seekbarTouched = true;
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            seekbarTouched = false;
                        }
                    });

                    btnPlay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (btnPlay.getTag().equals(R.drawable.ic_pause_black_32dp)) {

                                Log.d(TAG, "Came Here in play and pause button");

                                aPlayer.pauseAudio();
                            } else {
                                aPlayer.continueAudio();
                            }
                        }
                    });

                    btnPrev.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            aPlayer.movePrevious(10000);
                            onPlaying();
                        }
                    });
                    btnNext.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            aPlayer.moveNext(10000);
                            onPlaying();
                        }
                    });
                } else {
                    Log.d(TAG, "AUDIO MANAGER ACCESS DENIED");
                }
            } catch (Exception e) {

            }
        } else {
            // Writing the download needs storage access; REQUEST_DOWNLOAD_FILE comes back to
            // onRequestPermissionsResult, which asks the host to continue the download.
            CheckPermission checkPermission = new CheckPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE, ChatFragmentNew.REQUEST_DOWNLOAD_FILE);

            if (checkPermission.hasPermission()) {
                playingDialog.setCancelable(false);
                downloadContainer.setVisibility(View.VISIBLE);
                playerContainer.setVisibility(View.GONE);

                // DownloadFile reports into downloadProgressBar, whose range is set to 0–100
                // above.
                downloadFile = new DownloadFile(getContext(), attachments, downloadProgressBar);
                downloadFile.execute(url);
            } else {
                if (checkPermission.isDNDOn() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        DialogInterface.OnClickListener settingsListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                CommonHelper.openAppSettingsPage(getContext());
                            }
                        };
                        AlertDialog dialog = new AlertDialog.Builder(getContext())
                                .setMessage(getString(R.string.grantAccessStorage))
                                .setPositiveButton("Go to Settings", settingsListener)
                                .setNegativeButton("Cancel", null)
                                .create();
                        dialog.show();
                    }
                }
            }


        }

    }

    private void deleteDownloadedFile(String url) {

    }


    /**
     * Quotes a row's message above the input; the next sent message replies to it. null clears
     * the quote.
     */
    @Override
    public void replyTo(JSONObject userToReplyTo) {
        // The row's element built by updateView carries the ChatMessage under chatMessage; a row
        // without it clears the quote too.
        replyingTo = userToReplyTo == null ? null : (ChatMessage) userToReplyTo.opt("chatMessage");
        replyingToContainer.setVisibility(replyingTo == null ? View.GONE : View.VISIBLE);
        if (replyingTo != null) {
            replyingToMessage.setText(replyingTo.getMessage());
            chatInput.requestFocus();
        }
    }

    /**
     * The list reached its top: syncs the messages older than beforeId, and updateChats shows
     * them above.
     */
    @Override
    public void onLoadMore() {
        checkUpdatedChats(beforeId, 0);
    }

    @Override
    public void loadMoreChats() {
        Toast.makeText(getContext(), "TE STS ET  SETSE", Toast.LENGTH_SHORT).show();
        // Waits one second before syncing the page older than beforeId.
        chatView.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "BEFORE ID => " + beforeId);
                Toast.makeText(getContext(), "This is test", Toast.LENGTH_SHORT).show();
                checkUpdatedChats(beforeId, 0);
            }
        }, 1000);
    }

    @Override
    public void loadNextBatch() {
    }

    /**
     * Needs the player views from a playback dialog; before the first dialog they are null.
     */
    public void resetPlayerInfo() {
        seekBar.setProgress(0);

        txtCurrentDuration.setText("00:00");
        txtDuration.setText("00:00");
    }

    @Override
    public void setOverScrollColour() {

    }

    /**
     * Drops null entries from the snapshot and returns the same list.
     */
    private List<ChatMessage> cleanList(List<ChatMessage> arr) {
        arr.removeAll(Collections.singleton(null));
        return arr;
    }

    /**
     * Adds several outgoing messages with one redraw and a scroll to the end; null slots in the
     * array are skipped.
     */
    private void addChatItems(ChatMessage[] chatMessages) {
        // Sending into the thread asks the host to take it out of the archive.
        mListener.unarchiveThread();
        if (messages == null) {
            messages = new HashMap<>();
        }

        if (messageList == null) {
            messageList = new ArrayList<>();
        }

        for (int i = 0; i < chatMessages.length; i++) {
            if (chatMessages[i] != null) {
                ChatMessage msg = chatMessages[i];

                messages.put(msg.getLocalId(), msg);
            }
        }

        updateView(1);
    }

    /**
     * Rebuilds pageElements from messages without reading the Database: messages are sorted by
     * creation time and walked in order, a date header (type 1) goes before the first one and
     * before any that starts a new calendar day, and each message becomes a typed row. newMessage
     * 1 also scrolls to the end. E.g. three messages where the third is from the next day give
     * header, row, row, header, row.
     */
    public void updateView(int newMessage) {
        Log.d("ProcessQueue", "Update View Called");

        messageList = Arrays.asList(messages.values().toArray(new ChatMessage[0]));

        messageList = cleanList(messageList);

        // Oldest first; equal times keep the order the map returned them in, as Collections.sort
        // is stable.
        Collections.sort(messageList, new Comparator<ChatMessage>() {
            @Override
            public int compare(ChatMessage o1, ChatMessage o2) {
                if (o1.getCreatedTime() < o2.getCreatedTime()) {
                    return -1;
                } else if (o1.getCreatedTime() > o2.getCreatedTime()) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });

        // lastDate is in milliseconds; 0 means no message has been placed yet, which forces the
        // first header.
        long lastDate = 0;
        pageElements = new ArrayList<JSONObject>();

        try {
            int position = 0, lastCreator = 0;

            for (int i = 0; i < messageList.size(); i++) {
                long tmpTimeBtw = 0;
                if (lastDate > 0) {
                    tmpTimeBtw = messageList.get(i).getCreatedTime() * 1000;
                    // getDate() is the day of the month. A date header (type 1) is inserted when the
                    // day of month, month or year differs from the previous message.
                    if (new Date(lastDate).getDate() != new Date(tmpTimeBtw).getDate() || new Date(lastDate).getMonth() != new Date(tmpTimeBtw).getMonth() || new Date(lastDate).getYear() != new Date(tmpTimeBtw).getYear()) {
                        JSONObject date = new JSONObject();
                        String dateStr = CommonHelper.formatDate(tmpTimeBtw / 1000);
                        date.put("type", 1);
                        date.putOpt("date", dateStr);
                        pageElements.add(position, date);

                        position++;
                    }
                } else {
                    JSONObject date = new JSONObject();
                    String dateStr = CommonHelper.formatDate(messageList.get(i).getCreatedTime());
                    date.put("type", 1);
                    date.putOpt("date", dateStr);
                    pageElements.add(position, date);

                    position++;
                }

                lastDate = messageList.get(i).getCreatedTime() * 1000;
                JSONObject element = new JSONObject();

                messageList.get(i).setFormattedMessage(messageList.get(i).getMessage().trim() + " " + getContext().getString(R.string.chat_message_suffix));
                // The formatted text is the trimmed message, a space and a suffix string that
                // differs for own messages and others'.
                if (messageList.get(i).getCreatorId() == currentUserId) {
                    messageList.get(i).setFormattedMessage(messageList.get(i).getMessage().trim() + " " + getContext().getString(R.string.chat_message_suffix));
                } else {
                    messageList.get(i).setFormattedMessage(messageList.get(i).getMessage().trim() + " " + getContext().getString(R.string.chat_message_suffix_from_other));
                }

                element.put("type", 2);

                // Row types from others: 3 for text, 4 for isImage 1, 5 for isImage 4, 6 for any
                // other non-zero isImage; own messages use 7, 8, 9 and 10 the same way.
                if (messageList.get(i).getCreatorId() != currentUserId) {
                    element.put("type", 3);
                    if (messageList.get(i).getIsImage() == 1) {
                        element.put("type", 4);
                    } else if (messageList.get(i).getIsImage() == 4) {
                        element.put("type", 5);
                    } else if (messageList.get(i).getIsImage() != 0) {
                        element.put("type", 6);
                    }
                } else {
                    element.put("type", 7);
                    if (messageList.get(i).getIsImage() == 1) {
                        element.put("type", 8);
                    } else if (messageList.get(i).getIsImage() == 4) {
                        element.put("type", 9);
                    } else if (messageList.get(i).getIsImage() != 0) {
                        element.put("type", 10);
                    }
                }

                int encodedType = 0; //No Encoding

                // A non-zero getType replaces that choice: types 2, 3, 6, 7 and 8 become row 11
                // after placeholder substitution, any other type becomes 12 from others or 13 for
                // own messages.
                if (messageList.get(i).getType() != 0) {
                    encodedType = 11;

                    if (messageList.get(i).getType() == 2 || messageList.get(i).getType() == 3 || messageList.get(i).getType() == 6 || messageList.get(i).getType() == 7 || messageList.get(i).getType() == 8) {
                        // Replace every %||number||% placeholder with the matching user name
                        int isLooping = 1;
                        String messageToIterate = messageList.get(i).getMessage();
                        try {
                            while (isLooping != 0) {
                                // getUserName gives the number and name of the first remaining
                                // placeholder, or no pair when none is left, which ends the loop.
                                // replace swaps every copy of that placeholder, so "%||5||% added
                                // %||6||%" takes two passes.
                                String[] chars = CommonHelper.getUserName(messageToIterate);

                                if (chars != null && chars.length == 2) {
                                    String value;
                                    // A plain substring test: a placeholder number found anywhere
                                    // inside currentUserNumber shows as You.
                                    if (currentUserNumber.toString().contains("" + chars[0].toString())) {
                                        value = "You";
                                    } else if (phoneNumberToName.containsKey(chars[0])) {
                                        value = phoneNumberToName.get(chars[0]);
                                    } else {
                                        value = Database.getUserName(chars[1], chars[0], 1);

                                        phoneNumberToName.put(chars[0], value);
                                    }

                                    int start = messageToIterate.indexOf("%||");
                                    int end = messageToIterate.indexOf("||%");
                                    messageToIterate = messageToIterate.replace("%||" + messageToIterate.substring(start + 3, end).toString() + "||%", value);
                                } else {
                                    isLooping = 0;
                                }
                            }

                            // The substituted text is written back into the stored ChatMessage, so
                            // later redraws find no placeholders; on any error the message falls
                            // back to getAltMessage.
                            messageList.get(i).setMessage(messageToIterate);
                        } catch (Exception e) {
                            e.printStackTrace();
                            messageList.get(i).setMessage(messageList.get(i).getAltMessage());
                        }

                        element.put("type", encodedType);
                    } else {

                        if (messageList.get(i).getCreatorId() != currentUserId) {
                            encodedType = 12;
                            element.put("type", encodedType);
                        } else {
                            element.put("type", 13);
                            encodedType = 13;
                        }
                    }


                }


                element.putOpt("chatMessage", messageList.get(i));

                // Names show only in group threads, on others' messages, when the sender differs
                // from the previous row's sender or the row is type 12; e.g. of two messages in a
                // row from one member, only the first names them.
                if (isGroup == 1 && messageList.get(i).getCreatorId() != currentUserId) {
                    if (lastCreator != messageList.get(i).getCreatorId() || encodedType == 12) {
                        element.put("showName", 1);
                        String name = "";
                        try {
                            //Check if phone number is already mapped to name
                            if (phoneNumberToName.containsKey(messageList.get(i).getCreatorNumber())) {
                                name = phoneNumberToName.get(messageList.get(i).getCreatorNumber());
                            } else {
                                // A failed lookup leaves the name empty.
                                name = Database.getUserName(messageList.get(i).getCreatorName(), messageList.get(i).getCreatorNumber(), 1);

                                phoneNumberToName.put(messageList.get(i).getCreatorNumber(), name);
                            }
                        } catch (Exception e) {
                        }

                        element.put("name", name);
                    } else {
                        element.put("showName", 0);
                        element.put("name", "");
                    }
                } else {
                    element.put("showName", 0);
                    element.put("name", "");
                }

                // Date headers don't reset lastCreator, so a run from one sender across midnight
                // still names them once.
                lastCreator = messageList.get(i).getCreatorId();

                pageElements.add(position, element);
                position++;
            }

            // Keeps the list from taking focus.
            chatView.setFocusable(false);

            // The adapter and layout manager are attached on the first redraw; later ones swap the
            // data.
            if (chatAdapter == null) {
                chatAdapter = new ChatRecyclerAdapter(getContext(), pageElements, threadId);
                chatView.setAdapter(chatAdapter);
                chatView.setLayoutManager(llm);

            } else {
                Log.d("Conversation", "Messages Size in Fragment (Update 1)=> " + messages.size());
                chatAdapter.setData(pageElements);

            }

            chatAdapter.notifyDataSetChanged();

            if (newMessage == 1) {
                chatView.smoothScrollToPosition(chatAdapter.getItemCount());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds one message and redraws with a scroll to the end; an existing entry with the same local
     * id is replaced.
     */
    public void addChatItem(ChatMessage msg) {
        mListener.unarchiveThread();

        if (messages == null) {
            messages = new HashMap<>();
        }

        if (messageList == null) {
            messageList = new ArrayList<>();
        }

        Log.d("ProcessQueue", "Local Chat Id => " + msg.getLocalId());
        Log.d("ProcessQueue", "Messages Size => " + messages.size());
        messages.put(msg.getLocalId(), msg);

        updateView(1);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Rejects a host that does not implement OnFragmentInteractionListener, so the code above can
     * call mListener while attached.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Results go to the attachment helper, which started the pickers; its errors are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            dFragment.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {

        }
    }


    /**
     * Text after the last dot: "voice.note.m4a" gives "m4a"; a name with no dot gives the whole
     * name, as lastIndexOf returns -1.
     */
    public static String getFileExt(String path) {
        int i = path.lastIndexOf(".");
        String e = path.substring(i + 1, path.length());
        return e;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Reloads the list from the Database and redraws it. before 0 reads the newest page, otherwise
     * the page older than beforeId; full 1 drops what is loaded first; source 1 widens the page to
     * cover what is loaded; scroll 1 starts a server sync afterwards; fromCall 1 detaches the
     * header. The sync response calls back with source 2, fromCall 1 and scroll 0, so it starts no
     * further sync.
     */
    public void updateChats(int source, int before, int fromCall, int full, int scroll) {
        Log.d("ChatFragment:TEST", "Time 3 => " + new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date()));

        loadingBarContainer.setVisibility(View.GONE);
        loadingBar.setVisibility(View.GONE);
        loadingError.setVisibility(View.GONE);
        loadingContainer.setVisibility(View.GONE);
        chatContainer.setVisibility(View.VISIBLE);

        try {
            // Row count before this load, used below to keep the reader's place when older rows
            // are added on top.
            int lastSize = 0;
            if (chatAdapter != null) {
                lastSize = chatAdapter.getItemCount();
            }

            if (fromCall == 1) {
                try {
                    chatView.removeView(header);
                } catch (Exception e) {
                }
            }

            Database.initiate(getContext());
            showMore = false;

            if (messages == null) {
                messages = new HashMap<>();
            } else if (source == 1) {
                if (messages.size() > 0) {
                    limit = messages.size() + 1;
                }
            }


            if (messageList == null) {
                messageList = new ArrayList<>();
            }


            List<ChatMessage> chats;
            // getChats with 0 gives the newest page.
            if (before == 0) {
                chats = Database.getChats(threadId, limit, 0);
            } else {
                chats = Database.getChats(threadId, limit, beforeId);
            }

            if (chats == null) {
                Log.d("ChatFragment:TEST", "Null Response");
            } else {
                // full 1 starts again from this page alone and resets the older-page cursor.
                if (full == 1) {
                    messages = new HashMap<>();
                    messageList = new ArrayList<>();

                    beforeId = 0;
                }
                for (int i = 0; i < chats.size(); i++) {
                    messages.put(chats.get(i).getLocalId(), chats.get(i));
                }

                // A full page hints that older messages may exist.
                if (chats.size() == limit) {
                    showMore = true;
                } else {
                    showMore = false;
                }

                messageList = Arrays.asList(messages.values().toArray(new ChatMessage[0]));

                messageList = cleanList(messageList);

                Collections.sort(messageList, new Comparator<ChatMessage>() {
                    @Override
                    public int compare(ChatMessage o1, ChatMessage o2) {
                        if (o1.getCreatedTime() < o2.getCreatedTime()) {
                            return -1;
                        } else if (o1.getCreatedTime() > o2.getCreatedTime()) {
                            return 1;
                        } else {
                            return 0;
                        }
                    }
                });

                pageElements = new ArrayList<JSONObject>();
                long lastDate = 0;

                //Iterate and see if any date object is needed
                int position = 0, lastCreator = 0;

                try {
                    for (int i = 0; i < messageList.size(); i++) {

                        //Add new Chat items.
                        long tmpTimeBtw = 0;
                        if (lastDate > 0) {
                            tmpTimeBtw = messageList.get(i).getCreatedTime() * 1000;
                            if (new Date(lastDate).getDate() != new Date(tmpTimeBtw).getDate() || new Date(lastDate).getMonth() != new Date(tmpTimeBtw).getMonth() || new Date(lastDate).getYear() != new Date(tmpTimeBtw).getYear()) {
                                JSONObject date = new JSONObject();
                                String dateStr = CommonHelper.formatDate(tmpTimeBtw / 1000);
                                date.put("type", 1);
                                date.putOpt("date", dateStr);
                                pageElements.add(position, date);

                                position++;
                            }
                        } else {
                            JSONObject date = new JSONObject();
                            String dateStr = CommonHelper.formatDate(messageList.get(i).getCreatedTime());
                            date.put("type", 1);
                            date.putOpt("date", dateStr);
                            pageElements.add(position, date);

                            position++;
                        }

                        lastDate = messageList.get(i).getCreatedTime() * 1000;

                        JSONObject element = new JSONObject();


                        // beforeId tracks the smallest server id seen: with ids 120, 118 and 125
                        // it ends at 118. Only full 1 resets it, so it keeps shrinking as older
                        // pages arrive.
                        if (beforeId == 0) {
                            beforeId = messageList.get(i).getId();
                        }

                        if (beforeId > messageList.get(i).getId()) {
                            beforeId = messageList.get(i).getId();
                        }

                        if (messageList.get(i).getCreatorId() == currentUserId) {
                            messageList.get(i).setFormattedMessage(messageList.get(i).getMessage().trim() + " " + getContext().getString(R.string.chat_message_suffix));
                        } else {
                            messageList.get(i).setFormattedMessage(messageList.get(i).getMessage().trim() + " " + getContext().getString(R.string.chat_message_suffix_from_other));
                        }

                        element.put("type", 2);

                        if (messageList.get(i).getCreatorId() != currentUserId) {
                            element.put("type", 3);
                            if (messageList.get(i).getIsImage() == 1) {
                                element.put("type", 4);
                            } else if (messageList.get(i).getIsImage() == 4) {
                                element.put("type", 5);
                            } else if (messageList.get(i).getIsImage() != 0) {
                                element.put("type", 6);
                            }
                        } else {
                            element.put("type", 7);
                            if (messageList.get(i).getIsImage() == 1) {
                                element.put("type", 8);
                            } else if (messageList.get(i).getIsImage() == 4) {
                                element.put("type", 9);
                            } else if (messageList.get(i).getIsImage() != 0) {
                                element.put("type", 10);
                            }
                        }

                        int encodedType = 0; //No Encoding

                        if (messageList.get(i).getType() != 0) {
                            encodedType = 11;

                            if (messageList.get(i).getType() == 2 || messageList.get(i).getType() == 3 || messageList.get(i).getType() == 6 || messageList.get(i).getType() == 7 || messageList.get(i).getType() == 8) {
                                // Replace every %||number||% placeholder with the matching user name
                                int isLooping = 1;
                                String messageToIterate = messageList.get(i).getMessage();
                                try {
                                    while (isLooping != 0) {
                                        String[] chars = CommonHelper.getUserName(messageToIterate);

                                        if (chars != null && chars.length == 2) {
                                            String value;
                                            if (currentUserNumber.toString().contains("" + chars[0].toString())) {
                                                value = "You";
                                            } else if (phoneNumberToName.containsKey(chars[0])) {
                                                value = phoneNumberToName.get(chars[0]);
                                            } else {
                                                value = Database.getUserName(chars[1], chars[0], 1);

                                                phoneNumberToName.put(chars[0], value);
                                            }

                                            int start = messageToIterate.indexOf("%||");
                                            int end = messageToIterate.indexOf("||%");
                                            messageToIterate = messageToIterate.replace("%||" + messageToIterate.substring(start + 3, end).toString() + "||%", value);
                                        } else {
                                            isLooping = 0;
                                        }
                                    }

                                    messageList.get(i).setMessage(messageToIterate);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    messageList.get(i).setMessage(messageList.get(i).getAltMessage());
                                }

                                element.put("type", encodedType);
                            } else {

                                if (messageList.get(i).getCreatorId() != currentUserId) {
                                    encodedType = 12;
                                    element.put("type", encodedType);
                                } else {
                                    element.put("type", 13);
                                    encodedType = 13;
                                }
                            }


                        }

                        element.putOpt("chatMessage", messageList.get(i));

                        if (isGroup == 1 && messageList.get(i).getCreatorId() != currentUserId) {
                            if (lastCreator != messageList.get(i).getCreatorId() || encodedType == 12) {
                                element.put("showName", 1);
                                String name = "";
                                try {
                                    //Check if phone number is already mapped to name
                                    if (phoneNumberToName.containsKey(messageList.get(i).getCreatorNumber())) {
                                        name = phoneNumberToName.get(messageList.get(i).getCreatorNumber());
                                    } else {
                                        name = Database.getUserName(messageList.get(i).getCreatorName(), messageList.get(i).getCreatorNumber(), 1);

                                        phoneNumberToName.put(messageList.get(i).getCreatorNumber(), name);
                                    }
                                } catch (Exception e) {
                                }

                                element.put("name", name);
                            } else {
                                element.put("showName", 0);
                                element.put("name", "");
                            }
                        } else {
                            element.put("showName", 0);
                            element.put("name", "");
                        }

                        lastCreator = messageList.get(i).getCreatorId();

                        pageElements.add(position, element);
                        position++;
                    }
                } catch (JSONException e) {
                    // Keep the elements built so far
                }

                if (chatAdapter == null) {
                    Log.d("ChatFragment:TEST", "Null chatAdapter");
                    chatAdapter = new ChatRecyclerAdapter(getContext(), pageElements, threadId);
                    chatView.setAdapter(chatAdapter);

                } else {

                    Log.d("ChatFragment:TEST", "Not Null chatAdapter");
                    // Pixel offset of the first visible row, kept to restore the view after older
                    // rows are added above it.
                    int index = chatView.getChildAt(0) == null ? 0 : chatView.getChildAt(0).getTop();
                    chatAdapter.setData(pageElements);
                    chatAdapter.notifyDataSetChanged();
                    // A full reload from the sync response jumps to the end.
                    if (source == 2 && full == 1) {
                        llm.scrollToPosition(pageElements.size());
                        chatView.scrollToPosition(pageElements.size() - 1);
                    } else {
                        if (before == 0) {
                            llm.scrollToPosition(pageElements.size() - 1);

                        } else {
                            // Rows added above push the old first row down by the difference:
                            // going from 40 to 75 rows scrolls to position 35 at the saved offset,
                            // so the reader sees the same row where it was.
                            int difference = chatAdapter.getItemCount() - lastSize + 0;
                            int scrollTo = difference;

                            if (full == 0) {
                                //Scroll to the relevant item here
                                llm.scrollToPositionWithOffset(scrollTo, index);
                            } else if (full == 1) {
                                llm.scrollToPosition(limit);
                            } else {
                                llm.scrollToPosition(pageElements.size() - 1);
                            }
                        }
                    }
                }

                chatView.setLayoutManager(llm);

                chatView.setFocusable(false);
            }

            if (scroll == 1) {
                Log.d("ChatFragment:TEST", "Time 4 => " + new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date()));

                // With scroll 1 an empty thread shows the loading view until the sync answers.
                if (messages.size() == 0) {
                    chatContainer.setVisibility(View.GONE);
                    loadingContainer.setVisibility(View.VISIBLE);

                } else {
                    loadingContainer.setVisibility(View.GONE);
                    chatContainer.setVisibility(View.VISIBLE);
                }

                // Fetches newer data from the server with the same before and full values.
                checkUpdatedChats(before, full);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // A full reload asks the host to refresh its checklist, even when loading threw.
            if (full == 1) {
                try {
                    mListener.fireChecklistUpdateCall();
                } catch (Exception e) {
                }
            }
        }
    }

    public void removeChatHeader() {
        try {
            chatView.removeView(header);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called with the local path of a downloaded attachment: the path is stored on the loaded
     * message and the list redrawn without scrolling. Images then open in the gallery; other files
     * open in an outside app by MIME type, or show Unsupported file type. A local id that is not
     * loaded goes straight to showPicker.
     */
    public void updateChatItem(String url, int localId) {


        if (messages != null && messages.size() > 0) {
            try {
                ChatMessage msg;
                if (messages.containsKey(localId)) {
                    msg = messages.get(localId);
                    msg.setLocalFileurl(url);
                    messages.put(localId, msg);

                    updateView(0);

                    if (msg.getIsImage() == 1) {
                        showPicker(localId);
                    } else {
                        MimeTypeMap myMime = MimeTypeMap.getSingleton();
                        JSONObject attDataObj = new JSONObject();

                        if (!msg.getAttachmentData().matches("")) {
                            try {
                                attDataObj = gson.fromJson(msg.getAttachmentData(), JSONObject.class);
                            } catch (Exception e) {

                            }
                        }

                        // The MIME type comes from the name stored in attachmentData; no name key
                        // throws and the outer catch drops the request.
                        String name = attDataObj.getString("name");
                        String extension = getFileExt(name);

                        String mimetype = myMime.getMimeTypeFromExtension(extension);

                        if (mimetype != null) {
                            if (!mimetype.matches("")) {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    File file = new File(msg.getLocalFileurl());
                                    // The authority has to match a FileProvider declared for the
                                    // app, or getUriForFile throws and the toast shows.
                                    Uri uri = FileProvider.getUriForFile(getContext().getApplicationContext(),
                                            "com.melsalin.zala.libs.FilePicker.provider",
                                            file);

                                    intent.setDataAndType(uri, mimetype);
                                    // The receiving app gets read access to this one uri.
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    getContext().startActivity(intent);
                                } catch (Exception e) {
                                    Toast.makeText(getContext(), "Unsupported file type", Toast.LENGTH_SHORT).show();
                                    e.printStackTrace();
                                }
                            } else {
                                Toast.makeText(getContext(), "Unsupported file type", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getContext(), "Unsupported file type", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    showPicker(localId);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Sets the sync state of a loaded message and redraws without scrolling; ids not loaded are
     * ignored.
     */
    public void updateChatStatus(int localId, int sync) {

        Log.d("ProcessQueue", "Local Chat Id in update Chat Status => " + localId);

        if (messages != null) {
            Log.d("ProcessQueue", "STEP 1 => " + localId);
            if (messages.size() > 0) {
                Log.d("ProcessQueue", "STEP 2 => " + localId);
                if (messages.containsKey(localId)) {
                    Log.d("ProcessQueue", "STEP 3 => " + localId);
                    ChatMessage msg = messages.get(localId);
                    msg.setSync(sync);
                    messages.put(localId, msg);

                    updateView(0);
                }
            }
        }
    }

    /**
     * Takes the server id and sync status stored for the message with server id chatId, and the
     * server's time, into the loaded message and redraws without scrolling. Messages that are not
     * loaded are ignored.
     */
    public void updateChatStatusData(int chatId, int time) {
        // The map is keyed by local id, so the stored row is fetched to learn it.
        ChatMessage stored = Database.getChatMessage(chatId);
        if (messages != null && stored != null && messages.containsKey(stored.getLocalId())) {
            ChatMessage msg = messages.get(stored.getLocalId());
            msg.setId(chatId);
            msg.setSync(stored.getSync());
            msg.setCreatedTimeLive(time);

            updateView(0);
        }
    }

    /**
     * On coming back to the screen: reloads the newest page, grown to cover what is loaded, from
     * the Database, then syncs with the server. Later paging keeps the configured size.
     */
    public void checkForNewMessages() {
        updateChats(1, 0, 0, 0, 1);
        limit = getResources().getInteger(R.integer.chatLimit);
    }

    /**
     * Reloads, as one full page, as many messages as are loaded, capped at 500, without a server
     * sync, then restores the configured page size; e.g. with 620 loaded the newest 500 come back.
     * messages must exist, so this follows a first load.
     */
    public void updateChatData() {
        limit = messages.size();
        if(limit > 500) {
            limit = 500;
        }

        updateChats(0, 0, 0, 1, 0);
        limit = getResources().getInteger(R.integer.chatLimit);
    }

    private void enableAttachmentsIcon() {
    }

    private void updatePlayerTimer() {

    }

    public void emptyView() {
        try {
            chatView.removeAllViews();
        } catch (Exception e) {

        }
    }

    /**
     * Starts a server sync for the thread unless one is running. The work runs through
     * BackgroundService; results come back on the main looper, where what 403 asks the host to log
     * out and anything else clears the flag and redraws through updateChats with scroll 0.
     */
    public void checkUpdatedChats(int before, int full) {
        if(!isChatCallRunning) {
            BackgroundProcessThread startSync = new BackgroundProcessThread(getContext());
            // Create the Handler object on the main thread
            Handler handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message message) {
                    if (message.what != 403) {
                        isChatCallRunning = false;
                        isFirstCallDone = true;

                        message.getData();

                        //Update List
                        updateChats(2, before, 1, full, 0);
                    } else {

                        //Cause Logout
                        try {
                            mListener.triggerLogout();
                        } catch (Exception e) {

                        }


                    }
                }
            };

            BackgroundService.execute(new Runnable() {
                @Override
                public void run() {

                    // The flag is set inside the background task, once it starts.
                    isChatCallRunning = true;
                    try {
                        // updateChat is given the handler to post its result to, along with
                        // afterId from the arguments.
                        startSync.updateChat(threadId, before, handler, false, afterId);
                    } catch (JSONException e) {
                        Log.d(TAG, "ERRRRRRRRR");
                        isChatCallRunning = false;
                        e.printStackTrace();
                    } catch (IOException e) {
                        Log.d(TAG, "IO ERRRRRRRRR");
                        isChatCallRunning = false;
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Stops whatever the recorder is doing, kills the audio player, then stops timers and the
     * record dialog; each group sits in its own try so a missing object skips only its group.
     */
    public void dismissAR() {
        try {
            if (mRecorder.state() == RECORDING_STATE) {
                mRecorder.stopRecording();
            } else if (mRecorder.state() == PLAYING_STATE) {
                mRecorder.stopPlayback();
            }
        } catch (Exception e) {

        }

        try {
            aPlayer.kill();
        } catch (Exception e) {

        }

        try {
            stopTimer();
            stopPlayerTimer();
            stopPlayer();
            recordDialog.dismiss();
        } catch (Exception e) {

        }
    }

    /**
     * Stops recorder playback only when its state is PLAYING_STATE.
     */
    private void stopPlayer() {
        try {
            if (mRecorder.state() == PLAYING_STATE) {
                mRecorder.stopPlayback();
                mRecorder.stop();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Shows the recorder's own progress rather than the tick counter, which still advances.
     */
    public void updateTimerData() {
        if (isRecording) {
            recorderSecondsElapsed++;
            String hms = CommonHelper.formatSeconds(mRecorder.progress());
            timerView.setText(hms);
        }
    }

    @Override
    public void getPlayerState() {

    }

    @Override
    public void playerStopped() {
    }


    public void startPlayerTimer() {
        // Stops any earlier player timer first, so only one runs.
        stopPlayerTimer();

        playerTimer = new Timer();
        playerTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                updatePlayerTimer();
            }
        }, 0, 1000);
    }

    /**
     * Also stops recorder playback and clears isPlaying.
     */
    private void stopPlayerTimer() {
        try {
            mRecorder.stopPlayback();
        } catch (Exception e) {

        }
        playerSecondsElapsed = 0;
        isPlaying = false;
        if (playerTimer != null) {
            playerTimer.cancel();
            playerTimer.purge();
            playerTimer = null;
        }

    }

    /**
     * Takes milliseconds: 95000 gives playerDuration 95, and the row's text becomes the zero time,
     * a slash and 95 seconds as formatted by formatSeconds.
     */
    @Override
    public void setDuration(int duration) {
        String time = "00:00";
        playerDuration = duration / 1000;

        if (currentPlayerView != null) {
            TextView activityContent;
            if (wasLeft) {
                activityContent = (TextView) currentPlayerView.findViewById(R.id.activityContentLeft);
            } else {
                activityContent = (TextView) currentPlayerView.findViewById(R.id.activityContent);
            }
            time = CommonHelper.formatSeconds(0) + "/" + CommonHelper.formatSeconds(playerDuration);
            activityContent.setText(time);
            activityContent.setVisibility(View.VISIBLE);
        }

    }

    /**
     * duration is in milliseconds: 95000 gives 95 s, 1 minute, 0 hours and 35 seconds, shown as
     * 01:35 because an hour of 00 is dropped. The seek bar gets 95 steps, one per second, and the
     * button switches to pause.
     */
    @Override
    public void onPreparedAudio(final String text, int duration) {
        long seconds1 = duration / 1000;
        Log.d(TAG, "AUX => " + seconds1);

        long minutes = seconds1 / 60;
        int hours = (int) (minutes / 60);

        minutes = (int) minutes;

        seconds1 = seconds1 % 60;

        final String sHours, sMinutes, sSeconds;
        resetPlayerInfo();

        if (hours < 10) {
            sHours = ("0" + hours);
        } else {
            sHours = (hours + "");
        }

        if (minutes < 10) {
            sMinutes = ("0" + minutes);
        } else {
            sMinutes = (minutes + "");
        }

        if (seconds1 < 10) {
            sSeconds = ("0" + seconds1);
        } else {
            sSeconds = (seconds1 + "");
        }

        seekBar.setMax(duration / 1000);
        // Posted to the view's queue, so the text is set on the UI thread.
        txtDuration.post(new Runnable() {
            @Override
            public void run() {
                if (sHours.matches("00")) {
                    txtDuration.setText(String.valueOf(sMinutes + ":" + sSeconds));
                } else {
                    txtDuration.setText(String.valueOf(sHours + ":" + sMinutes + ":" + sSeconds));
                }

            }
        });

        btnPlay.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_pause_black_32dp, null));
        btnPlay.setTag(R.drawable.ic_pause_black_32dp);
    }

    /**
     * Resets the player to the start; the play tag makes the next tap call continueAudio.
     */
    @Override
    public void onCompletedAudio() {
        seekBar.setProgress(0);

        txtCurrentDuration.setText("00:00");

        btnPlay.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_play_arrow_black_32dp, null));
        btnPlay.setTag(R.drawable.ic_play_arrow_black_32dp);
        btnPlay.setTag(R.drawable.ic_play_arrow_black_32dp);

        aPlayer.seekTo(0);
    }

    /**
     * The play icon and tag make the next tap resume. The recording wake lock is released if held;
     * playback's own lock is pWakeLock.
     */
    @Override
    public void onPaused() {
        try {
            btnPlay.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_play_arrow_black_32dp, null));
            btnPlay.setTag(R.drawable.ic_play_arrow_black_32dp);
        } catch (Exception e) {

        }

        try {
            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPlaying() {
        btnPlay.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_pause_black_32dp, null));
        btnPlay.setTag(R.drawable.ic_pause_black_32dp);
    }

    @Override
    public void onContinueAudio() {
        btnPlay.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_pause_black_32dp, null));
        btnPlay.setTag(R.drawable.ic_pause_black_32dp);
    }

    /**
     * progress is in milliseconds: 75000 gives 01:15. The thumb moves only while the user is not
     * dragging it.
     */
    @Override
    public void onTimeChanged(long progress) {
        long seconds1 = progress / 1000;
        long minutes = seconds1 / 60;
        int hours = (int) (minutes / 60);
        minutes = (int) minutes;
        seconds1 = seconds1 % 60;

        final String sHours, sMinutes, sSeconds;

        if (hours < 10) {
            sHours = ("0" + hours);
        } else {
            sHours = (hours + "");
        }

        if (minutes < 10) {
            sMinutes = ("0" + minutes);
        } else {
            sMinutes = (minutes + "");
        }

        if (seconds1 < 10) {
            sSeconds = ("0" + seconds1);
        } else {
            sSeconds = (seconds1 + "");
        }

        if (!seekbarTouched) {
            seekBar.setProgress((int) (progress / 1000));
        }

        txtCurrentDuration.post(new Runnable() {
            @Override
            public void run() {
                if (sHours.matches("00")) {
                    txtCurrentDuration.setText(String.valueOf(sMinutes + ":" + sSeconds));
                } else {
                    txtCurrentDuration.setText(String.valueOf(sHours + ":" + sMinutes + ":" + sSeconds));
                }
            }
        });
    }

    @Override
    public void updateTitle(String title) {
        // The title view exists only after a playback dialog was built.
        if (aPlayerTitle != null) {
            aPlayerTitle.setText(title);
        }
    }

    private void showProgressBar() {
        btnPlay.setVisibility(View.GONE);
        btnNext.setClickable(false);
        btnPrev.setClickable(false);
    }

    private void dismissProgressBar() {
        btnPlay.setVisibility(View.VISIBLE);
        btnNext.setClickable(true);
        btnPrev.setClickable(true);
    }

    @Override
    public void showFullMessage(ChatMessage message) {

    }


    @Override
    public void RemoveAtt(final int position, final int id) {
    }


    /**
     * Resets the emoji button to the mood icon and closes the popup; the send button calls it
     * after a text message is stored.
     */
    public void dismissEmoji() {
        if (emojiPopup != null) {
            Drawable drawable = AppCompatResources.getDrawable(getContext(), R.drawable.ic_mood_black_24dp);
            drawable.setColorFilter(getContext().getResources().getColor(android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
            openEmoticons.setImageDrawable(drawable);
            emojiPopup.dismiss();
        }
    }

    @Override
    public void setChatNotificationFlag() {
    }

    /**
     * When an already visible fragment becomes the user's page, VISIBLE_FRAG_ plus the thread id
     * is stored as 0, e.g. VISIBLE_FRAG_42 for thread 42; isVisible() is false before the view is
     * attached, so early calls write nothing.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (this.isVisible()) {
            // we check that the fragment is becoming visible
            if (isVisibleToUser) {

                Log.d(TAG, "Chat is visible to user");


                editor.putInt("VISIBLE_FRAG_" + threadId, 0);
                // commit writes at once and apply then queues the same state.
                editor.commit();
                editor.apply();

            } else {

                Log.d(TAG, "Chat is not visible to user");

            }
        }
    }

    /**
     * Stores the flag on the loaded message so the rebuilt rows carry it; ids not loaded are
     * ignored.
     */
    public void setDownloadStatus(boolean newStatus, int localId) {
        if (messages.get(localId) != null) {
            messages.get(localId).setDownloading(newStatus);

            updateView(0);
            chatAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Stores the progress on the loaded message so the rebuilt row shows it; ids not loaded are
     * ignored.
     */
    public void setDownloadProgress(Integer newProgress, int localId) {
        if (messages.get(localId) != null) {
            messages.get(localId).setProgress(newProgress);

            updateView(0);
            chatAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoadMoreChat() {
        Toast.makeText(getContext(), "Previous Message", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void launchInviteDialog() {

    }

    @Override
    public void loadRecent() {
    }


    /**
     * Codes other than the two chat ones go to the attachment helper first, REQUEST_DOWNLOAD_FILE
     * included. For the chat codes, the blocked action is retried only when every result is
     * granted; an empty result, as from a cancelled request, retries nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != ChatFragmentNew.MULTIPLE_AUDIO_PERMISSIONS && requestCode != ChatFragmentNew.MULTIPLE_READ_WRITE_PERMISSIONS_CHAT) {
            try {
                if (dFragment != null) {
                    dFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            } catch (Exception e) {

            }
        }

        boolean grantAccess = true;

        switch (requestCode) {
            case ChatFragmentNew.MULTIPLE_AUDIO_PERMISSIONS:
                if (grantResults.length > 0) {
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                            grantAccess = false;
                        }
                    }
                    if (grantAccess) {
                        audioCreateButton.performClick();
                    }
                }
                break;

            case ChatFragmentNew.MULTIPLE_READ_WRITE_PERMISSIONS_CHAT:
                if (grantResults.length > 0) {
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                            grantAccess = false;
                        }
                    }
                    if (grantAccess) {
                        showPicker(openPickerForThis);
                    }
                }
                break;

            case ChatFragmentNew.REQUEST_DOWNLOAD_FILE:
                // The host replays the download that waited for storage access.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mListener.continueDownload();
                }
                break;
        }
    }

    /**
     * Sends files picked in the attachment dialog: for each one an Attachments row and a
     * ChatMessage row are saved and an api/uploads entry is built, then all entries are queued
     * together and the messages shown in one redraw. The caller's list is emptied afterwards.
     */
    @Override
    public void onFilesAttachedToChat(ArrayList<Attachments> attachments, int threadId) {
        Log.d("AttachmentsHelper", "Attachment Size in Frag => " + attachments.size());
        if (attachments.size() > 0) {
            Queue[] queue = new Queue[attachments.size()];
            ChatMessage[] msgs = new ChatMessage[attachments.size()];

            for (int c = 0; c < attachments.size(); c++) {
                Log.d("AttachmentsHelper", "Attachment Number => " + c);
                Attachments att = attachments.get(c);
                att.setTid(threadId);
                att.setTaskId(0);

                long id = Database.addAttachment(att);

                ChatMessage msg = new ChatMessage();
                msg.setTid(threadId);
                msg.setMessage(att.getName());
                msg.setAttachmentId(0);
                msg.setLocalFileurl(att.getLocalPath());
                msg.setIsImage(CommonHelper.getAttachmentType(att.getExtension()));
                String attachmentData = "";
                CommonHelper.getAttachmentType(att.getExtension());
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("width", "" + att.getImageWidth());
                    obj.put("height", "" + att.getImageHeight());
                    obj.put("thumb", "file://" + att.getLocalPath());
                    obj.put("url", "file://" + att.getLocalPath());
                    obj.put("extension", att.getExtension());
                    obj.put("size", att.getTotalSize());
                    obj.put("name", att.getName());
                    obj.put("type", CommonHelper.getAttachmentType(att.getExtension()));

                    attachmentData = gson.toJson(obj);
                } catch (Exception e) {

                }

                msg.setAttachmentData(attachmentData);
                msg.setCreatorId(currentUserId);
                msg.setCreatedTime((new Date().getTime()) / 1000);

                long chatId = Database.addChatMessage(msg);
                msg.setLocalId((int) chatId);

                msgs[c] = msg;

                // An upload entry is built only for a message that was stored.
                if (chatId != -1) {
                    Queue p = new Queue();
                    JSONObject fileMetaMatrix = new JSONObject();
                    try {
                        fileMetaMatrix.put("md5", CommonHelper.md5(new FileInputStream(att.getLocalPath())));
                        fileMetaMatrix.put("extension", att.getExtension());
                        fileMetaMatrix.put("name", att.getName());
                        fileMetaMatrix.put("size", att.getTotalSize());
                        fileMetaMatrix.put("localFilePath", att.getLocalPath());
                        fileMetaMatrix.put("tid", att.getTid());
                        fileMetaMatrix.put("isChat", 1);
                        fileMetaMatrix.put("callbackUrl", "chat");
                        fileMetaMatrix.put("innerChatId", chatId);

                        String params = gson.toJson(fileMetaMatrix, JSONObject.class);
                        p.setSourceId((int) id);
                        p.setIsFileUpload(1);
                        p.setSource("attachments");
                        p.setMethod("POST");
                        p.setEndpoint("api/uploads");
                        p.setParams(params);
                        p.setThreadId(threadId);

                        queue[c] = p;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (attachments.size() > 0) {
                attachments.clear();
            }

            Log.d("AttachmentsHelper", "Messages Item => " + msgs.length);
            Database.initiate(getContext());
            Database.addQueueItems(queue);
            addChatItems(msgs);

            mListener.checkInviteFlag();
        }
    }

    @Override
    public void onFilesAttachedToComment(ArrayList<Attachments> attachments, int commentId) {

    }

    /**
     * Host contract checked in onAttach; this fragment calls fireChatUpdateCall at setup,
     * checkInviteFlag after each send, unarchiveThread on new outgoing messages,
     * fireChecklistUpdateCall after full reloads, triggerLogout on a 403 sync and continueDownload
     * after storage access is granted.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);

        void fireChatUpdateCall();

        void fireChecklistUpdateCall();

        void checkUpdatedChats(int beforeId, int i);

        void checkInviteFlag();

        void updateVisualiser(byte[] waveform);

        void updateTimer();

        void triggerInvite();

        void triggerLogout();

        void unarchiveThread();

        void removeUnreadIcon();

        boolean isInviteShowing();

        String getInviteUsers();

        void updateThreadAction(int type);

        void continueDownload();
    }
}
