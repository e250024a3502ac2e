/*
 * Runs the screen for one conversation thread: a two-page ViewPager with a checklist fragment at
 * position 0 and a chat fragment at position 1, under a header that shows the thread name,
 * picture, and online or typing status. onCreate reads the launching intent's extras and wires the
 * views. onResume reloads the thread and its participants from Database, rebuilds the header and
 * invite state, clears unread counts, and picks the page to show. Most interface callbacks forward
 * to the fragment that owns the feature. Menu actions either change the local Database and queue a
 * server request as a Queue item, or call the server directly through dbHelper.formSubmit.
 * Downloads share one ProgressDialog and store a pending request so continueDownload can replay it
 * once storage permission is granted.
 */
package com.melsalin.zala.ui;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.melsalin.zala.AppClass;
import com.melsalin.zala.R;
import com.melsalin.zala.adaptors.ChatRecyclerAdapter;
import com.melsalin.zala.adaptors.ChecklistOldRecyclerAdapter;
import com.melsalin.zala.adaptors.ForwardThreadsAdapter;
import com.melsalin.zala.adaptors.GridViewAttachAdapter;
import com.melsalin.zala.adaptors.ListSelectAdapter;
import com.melsalin.zala.adaptors.PriorityItemsAdapter;
import com.melsalin.zala.adaptors.UserSelectAdapter;
import com.melsalin.zala.helpers.AttachmentsHelper;
import com.melsalin.zala.helpers.BackgroundProcessThread;
import com.melsalin.zala.helpers.BackgroundService;
import com.melsalin.zala.helpers.CheckPermission;
import com.melsalin.zala.helpers.CommonHelper;
import com.melsalin.zala.helpers.Database;
import com.melsalin.zala.helpers.DateTimePicker;
import com.melsalin.zala.helpers.DownloadFile;
import com.melsalin.zala.helpers.Invitation;
import com.melsalin.zala.helpers.LetterTileProvider;
import com.melsalin.zala.helpers.NetworkConnectivity;
import com.melsalin.zala.helpers.Recorder;
import com.melsalin.zala.helpers.ZDBHelper;
import com.melsalin.zala.libs.RingProgress.RingProgress;
import com.melsalin.zala.models.Attachments;
import com.melsalin.zala.models.ChatMessage;
import com.melsalin.zala.models.MyLists;
import com.melsalin.zala.models.MyThreads;
import com.melsalin.zala.models.PriorityItem;
import com.melsalin.zala.models.Queue;
import com.melsalin.zala.models.ThreadUsers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The chatFragment and checklistFragment fields are set only when SectionsPagerAdapter.getItem
 * builds a fragment. After the activity is recreated, FragmentPagerAdapter reuses fragments the
 * FragmentManager already holds and does not call getItem, so the fields can be null while the
 * fragments exist. For that reason many callbacks below scan
 * getSupportFragmentManager().getFragments() and cache each match they find. Other callbacks only
 * check the cached field and do nothing when it is null.
 */
public class Conversation extends AppCompatActivity implements ChecklistFragment.OnFragmentInteractionListener, ChatFragmentNew.OnFragmentInteractionListener, ChatRecyclerAdapter.LoadMoreChats, ChecklistOldRecyclerAdapter.TaskRowAdapterCallback, ListSelectAdapter.ListsAdapterCallback, UserSelectAdapter.UserAdapterCallback, DateTimePicker.OnDateTimeSetListener, Home.UpdateConversationData, GridViewAttachAdapter.RemoveAttachment, Recorder.AudioControls, AudioPlayerService.AudioPlayerListener, AttachmentsHelper.OnCompleteListener, ForwardThreadsAdapter.ShareThreadsCallback {

    private static final String TAG = "Conversation";
    private static final String PREF_NAME        = "USER_PREFERENCES";
    /**
     * These request codes go to CheckPermission. onRequestPermissionsResult handles
     * EXPORT_CHAT_PERMISSION and EXPORT_CHECKLIST_PERMISSION itself and passes any other code,
     * REQUEST_DOWNLOAD_FILE included, to the cached chat fragment.
     */
    private static final int MULTIPLE_READ_WRITE_PERMISSIONS_CHAT = 10230;
    private static final int MULTIPLE_READ_WRITE_PERMISSIONS_CHECKLIST = 20230;
    private static final int EXPORT_CHAT_PERMISSION = 901;
    private static final int EXPORT_CHECKLIST_PERMISSION = 902;
    private static final int REQUEST_DOWNLOAD_FILE = 8;
    /**
     * When this menu item is non-null, the handler in checkUpdatedChats makes it visible again
     * after each chat sync reply.
     */
    MenuItem forceRefresh;
    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager mViewPager;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    /**
     * Loaded from Database in onResume and reloaded after a pin change in the popup. The popup,
     * the exports, the header and the typing code all dereference it, so they expect onResume to
     * have run first.
     */
    MyThreads threadInfo;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    /**
     * Taken from the "id" intent extra, which defaults to 0. It keys the local thread rows, the
     * per-thread preferences such as VISIBLE_FRAG_ and INVITE_OPENED, and every server request
     * this screen builds.
     */
    int threadId                         = 0;
    /**
     * onResume sets this to 1 for group threads. getItem copies it into the fragment arguments, so
     * a fragment built before that point receives the earlier value.
     */
    int isGroup                          = 0;
    int afterId                          = 0;
    boolean isArchived                   = false;
    String chatMessage                   = "";
    /**
     * Guards checkUpdatedChats against starting a second sync. The background runnable sets it,
     * and the main-looper handler or the catch blocks clear it.
     */
    boolean isChatCallRunning            = false;
    int currentUserId                    = 0;
    NetworkConnectivity connectivity;
    ZDBHelper dbHelper                   = new ZDBHelper();
    Intent previousIntent;
    RelativeLayout headerLayout;
    LetterTileProvider tileProvider;
    int tileSize;
    PhoneNumberUtil phoneUtil;
    /**
     * showInvite becomes true when any participant's getIsOnZala() is not 1. inviteUsers and
     * inviteNumbers hold those participants' first names and their phone numbers joined with ";".
     * onResume rebuilds both lists but only ever sets showInvite to true.
     */
    private boolean showInvite                 = false;
    private List<String> inviteUsers             = new ArrayList<>();
    private String inviteNumbers               = "";
    TabLayout tabLayout;
    TextView headerName;
    ImageView profilePicture;
    SimpleDraweeView profileImage;
    TextView threadStatus;
    TextView typingContainer;
    FrameLayout backToHome;
    ImageView backToHomeImage;
    TextView offlineIndicator;
    Home homeActivity;
    int selectedPage = 0;
    String countryCode = "";
    Resources res;
    boolean fromShare = false;

    /**
     * Set from the isImageUploading and picture extras. While set, onResume shows the local file
     * as the header image instead of the stored thread picture.
     */
    boolean picUploading = false;
    String uploadingPicPath = "";
    private boolean isActiveActivity;
    ChatFragmentNew chatFragment;
    ChecklistFragment checklistFragment;
    Gson gson = new Gson();
    ProgressDialog mProgressDialog;

    /**
     * Holds the download that the progress dialog's Cancel button targets, plus the request that
     * was blocked on permission. continueDownload replays that request from downloadFinalFilePath,
     * downloadAttachment, downloadLocalChatId and downloadIsEmail. Each download entry point
     * clears these four fields first.
     */
    DownloadFile downloadFile;
    int downloadLocalChatId = 0;
    String downloadFinalFilePath;
    Attachments downloadAttachment;
    boolean downloadIsEmail = false;
    private boolean showChecklistTab = false;

    /**
     * Captured when the instance is constructed, before onCreate. onCreate and onResume log the
     * elapsed uptime in milliseconds from this point.
     */
    final long startTime = SystemClock.uptimeMillis();
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The night theme must be set before super.onCreate and setContentView so that the
        // inflated views use its attributes.
        if(((AppClass) getApplicationContext()).isNightModeEnabled()){
            Conversation.this.setTheme(R.style.NightAppTheme);
        }

        super.onCreate(savedInstanceState);

        long endTime = SystemClock.uptimeMillis();
        Log.d("OPTIMIZATION", "transcoding took "+(endTime - startTime)+"ms");
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // From Lollipop on, setStatusBarColor only takes effect when
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is added and FLAG_TRANSLUCENT_STATUS is cleared, so
        // the two flag calls must come before the colour is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();

            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // finally change the color
            window.setStatusBarColor(getResources().getColor(R.color.superHeaderColor));
        }

        // These pixel sizes feed the letter tile that onResume draws in place of a profile picture
        // when the thread has none.
        tileSize = (int)getResources().getDimensionPixelSize(R.dimen.small_letter_tile_size);
        int fontSize = (int)getResources().getDimensionPixelSize(R.dimen.small_letter_font_size);
        tileProvider = new LetterTileProvider(Conversation.this, 10, true, fontSize);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        toolbar.setOverScrollMode(View.OVER_SCROLL_ALWAYS);

        // The Home activity reference is read from the application object and may be null.
        // onResume checks it before use, and triggerLogout catches any exception.
        homeActivity = ((AppClass)getApplicationContext()).home;
        sharedPreferences   = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor              = sharedPreferences.edit();

        phoneUtil = PhoneNumberUtil.getInstance();
        // The user id is stored as a string preference. A value that is not numeric makes parseInt
        // throw here, in onCreate.
        currentUserId = Integer.parseInt(sharedPreferences.getString("UID", "0"));

        // The SIM country ISO is only a fallback, used when no COUNTRY_CODE preference has been
        // saved.
        String isoCountryCode = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso().toUpperCase();
        countryCode = sharedPreferences.getString("COUNTRY_CODE", isoCountryCode);


        previousIntent = getIntent();
        threadId = previousIntent.getIntExtra("id", 0);

        // Both conditions are required: the isImageUploading flag must equal 1 and a non-empty
        // picture extra must be present. Only then does the header show the file being uploaded.
        if(previousIntent.getIntExtra("isImageUploading", 0) == 1){
            if(previousIntent.hasExtra("picture") && !previousIntent.getStringExtra("picture").matches("")){
                picUploading = true;
                uploadingPicPath = previousIntent.getStringExtra("picture");
            }
        }

        // A nonzero afterId is passed to the chat fragment's arguments and to
        // BackgroundProcessThread.updateChat. Zero keeps the field's default.
        if(previousIntent.getIntExtra("afterId", 0) != 0){
            afterId = previousIntent.getIntExtra("afterId", 0);
        }

        // When the screen was opened from a share, the back control restarts Home with CLEAR_TOP
        // and NEW_TASK instead of popping back, because no earlier screen of this app may be on
        // the stack.
        if(previousIntent.getIntExtra("fromShare", 0) == 1){
            fromShare = true;
        }

        // The showChecklist extra forces the checklist page in onResume until removeUnreadIcon
        // clears showChecklistTab.
        if(previousIntent.hasExtra("showChecklist") && previousIntent.getIntExtra("showChecklist", 0) == 1){
            showChecklistTab = true;
        }

        // Create the adapter that will return a fragment for each of the two
        // primary sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        headerLayout        = (RelativeLayout) findViewById(R.id.dummyToolBar);
        headerName          = (TextView) findViewById(R.id.thread_name);
        backToHome          = (FrameLayout) findViewById(R.id.back_to_home);
        backToHomeImage     = (ImageView) findViewById(R.id.back_to_home_image);
        profilePicture      = (ImageView) findViewById(R.id.profile_image);
        profileImage        = (SimpleDraweeView) findViewById(R.id.threadPicture);
        threadStatus        = (TextView) findViewById(R.id.thread_status);
        typingContainer     = (TextView) findViewById(R.id.typing_container);
        offlineIndicator    = (TextView) findViewById(R.id.offline_indicator);

        Drawable backIcon = AppCompatResources.getDrawable(Conversation.this, R.drawable.ic_keyboard_arrow_left_black_24dp);
        backIcon.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
        backToHomeImage.setImageDrawable(backIcon);


        // The emoji panel is dismissed before leaving so that it does not stay attached. The
        // fromShare branch replaces the back stack with Home, and the other branch uses the normal
        // back handling, which also finishes this activity.
        backToHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(chatFragment != null){
                    chatFragment.dismissEmoji();
                }
                if(fromShare){
                    Intent homePage = new Intent(Conversation.this, Home.class);
                    homePage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(homePage);
                    finish();

                }
                else{
                    onBackPressed();
                }
            }
        });

        // The back arrow and both avatar views forward to backToHome with performClick, so all of
        // them share a single back behaviour.
        backToHomeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backToHome.performClick();
            }
        });

        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backToHome.performClick();
            }
        });

        profilePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backToHome.performClick();
            }
        });

        // Tapping the header opens ThreadInfo for this thread. Only an id of -1 is skipped, so the
        // default id of 0 is still passed on.
        headerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent threadInfoIntent = new Intent(Conversation.this, ThreadInfo.class);
                if (threadId != -1) {
                    threadInfoIntent.putExtra("id", threadId);
                    startActivity(threadInfoIntent);
                }
            }
        });

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // setupWithViewPager creates one tab per adapter page and takes each tab's text from
        // getPageTitle, giving "Checklists" and then "Messages".
        tabLayout.setupWithViewPager(mViewPager);
        // Below Lollipop the tab bar gets a shadow drawable as its background and 2 px of bottom
        // padding.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            tabLayout.setBackgroundDrawable(AppCompatResources.getDrawable(Conversation.this, R.drawable.bottom_shadow));
            tabLayout.setPadding(0, 0, 0, 2);
        }

        getLayoutInflater().inflate( R.layout.download_progress, null);
        // One dialog is shared by every full-screen download. The Cancel button calls
        // cancelDownload on whatever downloadFile holds at that moment. Before the first download
        // that field is null, and the catch keeps the click from crashing. The dialog cannot be
        // dismissed by a touch or by back, so Cancel is the only way out during a download.
        mProgressDialog = new ProgressDialog(Conversation.this);
        mProgressDialog.setMessage("Downloading...");
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setButton(android.app.AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                try{
                    downloadFile.cancelDownload();
                }catch(Exception e){
                    e.printStackTrace();
                }
                mProgressDialog.dismiss();
            }});

        isActiveActivity = true;

    }

    /**
     * Replaces the DownloadFile that the progress dialog's Cancel button will stop.
     */
    public void updateDownloadObject(DownloadFile downloadFile){
        this.downloadFile = downloadFile;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    /**
     * Builds the overflow menu for the visible page: position 1 inflates the chat actions and any
     * other position inflates the checklist actions. Item visibility then depends on showInvite,
     * the developer check, and threadInfo's archived and pinned values. The click listener runs
     * each action against threadId and threadInfo.
     */
    public void showPopup(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        MenuInflater inflater = popup.getMenuInflater();

        if(mViewPager.getCurrentItem() == 1){
            inflater.inflate(R.menu.activity_thread_action, popup.getMenu());
        }
        else{
            inflater.inflate(R.menu.activity_checklist_action, popup.getMenu());
        }
        Menu menu = popup.getMenu();

        MenuItem notifIcon = menu.findItem(R.id.action_notifications);
        Drawable notifDrawableIcon = AppCompatResources.getDrawable(Conversation.this, R.drawable.ic_notifications_black_24dp);
        notifDrawableIcon.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
        notifIcon.setIcon(notifDrawableIcon);

        MenuItem inviteIcon = menu.findItem(R.id.action_invite);
        if(showInvite){
            inviteIcon.setVisible(true);
        }
        else{
            inviteIcon.setVisible(false);
        }

        MenuItem workFiles = menu.findItem(R.id.action_files);
        if(CommonHelper.checkIfDeveloper(Conversation.this)){
            workFiles.setVisible(true);
        }
        else{
            workFiles.setVisible(false);
        }

        // Each menu resource is looked up only for its own export item, because findItem returns
        // null for an id that the inflated menu does not contain.
        if(mViewPager.getCurrentItem() == 1) {
            MenuItem exportChat = menu.findItem(R.id.action_export_chat);
            if (!CommonHelper.checkIfDeveloper(Conversation.this)) {
                exportChat.setVisible(false);
            } else {
                exportChat.setVisible(true);
            }
        }
        else{
            MenuItem exportList = menu.findItem(R.id.action_export_checklist);
            if (!CommonHelper.checkIfDeveloper(Conversation.this)) {
                exportList.setVisible(false);
            } else {
                exportList.setVisible(true);
            }
        }

        MenuItem archiveIcon = menu.findItem(R.id.action_archive);
        // threadInfo is null until onResume loads it. The catch then leaves the archive item with
        // the visibility from the menu resource.
        try {
            if (threadInfo.getArchived() == 1) {
              archiveIcon.setVisible(false);
            } else {
                archiveIcon.setVisible(true);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }

        MenuItem favoriteIcon = menu.findItem(R.id.mark_as_favorite);
        try {
            if (threadInfo.getPinned() > 0) {
                favoriteIcon.setTitle("Remove from Favorite");
            } else {
                favoriteIcon.setTitle("Mark as Favorite");
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }


        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {
                    case android.R.id.home:
                        Conversation.this.onBackPressed();
                        break;
                    case R.id.action_info:
                        Intent threadInfoIntent = new Intent(Conversation.this, ThreadInfo.class);
                        if (threadId != -1) {
                            threadInfoIntent.putExtra("id", threadId);
                            startActivity(threadInfoIntent);
                        } else {
                            Toast.makeText(Conversation.this, "Invalid id got from home activity in intent", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case R.id.customer_support:
                        openSupportChat();
                        break;
                    // The target state comes from the current pinned value: a value above 0
                    // unpins, anything else pins. The local Database changes first so the UI
                    // reflects it at once. A Queue item then carries the matching endpoint for
                    // later sending. threadInfo is reloaded last so the next popup shows the right
                    // "Favorite" title.
                    case R.id.mark_as_favorite:
                        String url = "";
                        boolean isRemove = false;

                        if(threadInfo.getPinned() > 0){
                            url = "api/threads/unpin";
                            isRemove = true;
                        }
                        else{
                            url = "api/threads/pin";
                            isRemove = false;
                        }

                        if(isRemove){
                            Database.unpinThread(threadInfo.getId());
                        }
                        else {
                            Database.pinThread(threadInfo.getId());
                        }

                        // Database.addQueueItems takes an array, so the single request is wrapped
                        // in a one-element array. The params are the JSON data passed through
                        // Gson, and the queue row records the thread id.
                        Queue queue[] = new Queue[1];
                        JSONObject data = new JSONObject();
                        try {
                            data.put("tid", threadInfo.getId());
                            data.put("z", 1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        Gson gson = new Gson();
                        String jsonObject = gson.toJson(data, JSONObject.class);
                        Queue zQueue = new Queue();
                        zQueue.setSource("threads");
                        zQueue.setMethod("POST");
                        zQueue.setEndpoint(url);
                        zQueue.setParams(jsonObject);
                        zQueue.setThreadId(threadInfo.getId());
                        queue[0] = zQueue;

                        Database.addQueueItems(queue);

                        threadInfo = Database.getThreadInfo(threadId);
                        break;
                    case R.id.action_invite:
                        openInviteDialog();
                        break;

                    case R.id.action_files:
                        if(CommonHelper.checkIfDeveloper(Conversation.this)) {
                            Intent workIntent = new Intent(Conversation.this, FilesActivity.class);
                            workIntent.putExtra("tid", threadId);
                            workIntent.putExtra("tName", threadInfo.getName());
                            startActivity(workIntent);
                        }
                        break;


                    // Archives the thread locally, then queues the archive endpoint for the
                    // server. It finishes by restarting Home with CLEAR_TOP and finishing this
                    // screen, because an archived thread is no longer shown here. Any exception
                    // along the way is caught, and the activity then stays open.
                    case R.id.action_archive:
                        try {
                            Database.archiveThread(threadId);

                            Queue pQueue[] = new Queue[1];

                            JSONObject data1 = new JSONObject();

                            try {
                                data1.put("tid", threadId);
                                data1.put("z", 1);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            Gson gson1 = new Gson();
                            String jsonObject1 = gson1.toJson(data1, JSONObject.class);
                            Queue archiveQueue = new Queue();
                            archiveQueue.setSource("threads");
                            archiveQueue.setMethod("POST");
                            archiveQueue.setEndpoint("api/threads/archive");
                            archiveQueue.setParams(jsonObject1);
                            archiveQueue.setThreadId(threadId);
                            pQueue[0] = archiveQueue;

                            Database.addQueueItems(pQueue);
                            Intent intent = new Intent(Conversation.this, Home.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;
                    case R.id.action_notifications:
                        Intent activityPage = new Intent(Conversation.this, ActivityPage.class);
                        activityPage.putExtra("tid", threadId);
                        startActivity(activityPage);
                        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                        break;
                    // Asks for a list name in a dialog. Only a non-empty name creates the list
                    // through MyLists.createList. After that the checklist fragment re-checks the
                    // invite prompt, hides the keyboard and reloads with updateThread(0). Cancel
                    // and dismissal also hide the keyboard.
                    case R.id.add_checklist:
                        LayoutInflater factory = LayoutInflater.from(Conversation.this);
                        final View createListLayout = factory.inflate(R.layout.create_list, null);
                        final EditText input = (EditText) createListLayout.findViewById(R.id.input);

                        MaterialDialog createListDialog = new MaterialDialog.Builder(Conversation.this)
                                .title("What do you want to call this list?")
                                .titleColor(getResources().getColor(android.R.color.black))
                                .customView(createListLayout, true)
                                .positiveColor(getResources().getColor(R.color.colorPrimary))
                                .positiveText("CREATE")
                                .negativeText("Cancel")
                                .negativeColor(getResources().getColor(R.color.colorPrimary))
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        String listName = input.getText().toString();

                                        if (!listName.matches("")) {
                                            MyLists myLists = new MyLists();
                                            myLists.createList(Conversation.this, listName, threadId);
                                            checklistFragment.checkInviteFlag();
                                            checklistFragment.hideKeyboard();
                                            checklistFragment.updateThread(0);
                                            dialog.dismiss();
                                        }
                                        else{
                                            Toast.makeText(Conversation.this, getString(R.string.no_list_name_error), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                })
                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        checklistFragment.hideKeyboard();
                                        dialog.dismiss();
                                    }
                                })
                                .cancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        checklistFragment.hideKeyboard();
                                    }
                                })
                                .showListener(new DialogInterface.OnShowListener() {
                                    @Override
                                    public void onShow(DialogInterface dialog) {
                                        // The soft keyboard request is posted so that it runs
                                        // after the dialog window is shown. Requesting it during
                                        // onShow can happen before the EditText can take input
                                        // focus.
                                        input.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                                imm.showSoftInput(input, 0);
                                                input.requestFocus();
                                            }
                                        }, 1);
                                    }
                                })
                                .build();
                        createListDialog.show();
                        break;

                    // The five rows have ids 0 to 4: Created, Custom, Priority, Due, Alphabetical.
                    // The dialog passes the tapped row index straight to sortItemsBy. For example,
                    // tapping "Due" calls sortItemsBy(3). Every row also receives the fragment's
                    // current flag from getWhichFlag.
                    case R.id.sort_checklist_items:
                        final int selectedSort[] = new int[1];
                        selectedSort[0] = 1;
                        int flag = checklistFragment.getWhichFlag();

                        AlertDialog.Builder builder = new AlertDialog.Builder(Conversation.this);

                        PriorityItem[] list = new PriorityItem[]{
                                new PriorityItem(0, "Created", R.drawable.ic_today_black_36dp, flag),
                                new PriorityItem(1, "Custom", R.drawable.ic_sort_black_24dp, flag),
                                new PriorityItem(2, "Priority", R.drawable.ic_flag_red_14dp, flag),
                                new PriorityItem(3, "Due", R.drawable.ic_access_time_black_24dp, flag),
                                new PriorityItem(4, "Alphabetical", R.drawable.ic_sort_by_alpha_black_24dp, flag)
                        };

                        LayoutInflater headerInflator = LayoutInflater.from(Conversation.this);
                        final View headerView = headerInflator.inflate(R.layout.sort_header, null);

                        final PriorityItemsAdapter priorityItemsAdapter = new PriorityItemsAdapter(Conversation.this, list);

                        builder.setTitle("Sort items by...");
                        builder.setCustomTitle(headerView);


                        builder.setAdapter(priorityItemsAdapter,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        checklistFragment.sortItemsBy(which);

                                    }
                                });

                        // Display the alert dialog
                        builder.show();
                        break;

                    // Exports right away when storage permission is already held. Otherwise, if
                    // CheckPermission.isDNDOn() is true on API 23 or later and the system will not
                    // show a rationale, the user is sent to the app settings page. A later grant
                    // under EXPORT_CHAT_PERMISSION reaches onRequestPermissionsResult, which then
                    // calls exportChat.
                    case R.id.action_export_chat:
                        CheckPermission exportChat = new CheckPermission(Conversation.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, EXPORT_CHAT_PERMISSION);
                        if (exportChat.hasPermission()) {
                            exportChat();
                        } else {
                            if (exportChat.isDNDOn()) {
                                // Check if we should still show the rationale or not
                                if(Build.VERSION.SDK_INT >= 23) {
                                    if(!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                                        DialogInterface.OnClickListener goToAppSettings = new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                CommonHelper.openAppSettingsPage(Conversation.this);
                                            }
                                        };
                                        AlertDialog builderDialog = new AlertDialog.Builder(Conversation.this)
                                                .setMessage(getString(R.string.grantAccessStorage))
                                                .setPositiveButton("Go to Settings", goToAppSettings)
                                                .setNegativeButton("Cancel", null)
                                                .create();
                                        builderDialog.show();
                                    }
                                }

                            }
                        }

                        break;

                    // This branch mirrors the chat export. A grant under
                    // EXPORT_CHECKLIST_PERMISSION leads onRequestPermissionsResult to call
                    // exportChecklist.
                    case R.id.action_export_checklist:
                        CheckPermission exportChecklist = new CheckPermission(Conversation.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, EXPORT_CHECKLIST_PERMISSION);
                        if (exportChecklist.hasPermission()) {
                            exportChecklist();
                        } else {
                            if (exportChecklist.isDNDOn()) {
                                // Check if we should still show the rationale or not
                                if(Build.VERSION.SDK_INT >= 23) {
                                    if(!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                        DialogInterface.OnClickListener goToAppSettings = new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                CommonHelper.openAppSettingsPage(Conversation.this);
                                            }
                                        };
                                        AlertDialog builderDialog = new AlertDialog.Builder(Conversation.this)
                                                .setMessage(getString(R.string.grantAccessStorage))
                                                .setPositiveButton("Go to Settings", goToAppSettings)
                                                .setNegativeButton("Cancel", null)
                                                .create();
                                        builderDialog.show();
                                    }
                                }

                            }
                        }

                        break;
                }

                // The listener returns false for every item, including the ones it handled.
                return false;
            }
        });

    }

    /**
     * Needs a network connection. The user picks All, Open or Completed. Picking Open sets status
     * 1 and sends {tid, status:1} to api/tasks/export, then the reply is written to a file named
     * with the fixed prefix, "open-items-", the thread name and ".csv". Picking All leaves status
     * at 0, sends no status key, and uses "all-items-".
     */
    private void exportChecklist(){
        final JSONObject data = new JSONObject();
        NetworkConnectivity connectivity = new NetworkConnectivity(Conversation.this);

        if(connectivity.isNetworkAvailable()){
            AlertDialog.Builder builder = new AlertDialog.Builder(Conversation.this);

            PriorityItem[] list = new PriorityItem[]{
                    new PriorityItem(0, "All", android.R.drawable.radiobutton_off_background, -1),
                    new PriorityItem(1, "Open", android.R.drawable.radiobutton_off_background, -1),
                    new PriorityItem(2, "Completed", android.R.drawable.radiobutton_off_background, -1),
            };

            LayoutInflater headerInflator = LayoutInflater.from(Conversation.this);
            final View headerView = headerInflator.inflate(R.layout.export_header, null);

            final PriorityItemsAdapter priorityItemsAdapter = new PriorityItemsAdapter(Conversation.this, list, true);

            builder.setTitle("Export Checklist");
            builder.setCustomTitle(headerView);
            builder.setAdapter(priorityItemsAdapter,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            int status = 0;

                            switch(which){
                                case 1:
                                    status = 1;
                                    break;
                                case 2:
                                    status = 2;
                                    break;
                            }

                            try {
                                data.put("tid", threadId);

                                if(status != 0) {
                                    data.put("status", status);
                                }

                                // formSubmit may return null, and then no request is made and no
                                // progress dialog is shown. The request is enqueued, so its
                                // callbacks run on OkHttp's background thread, not on the UI
                                // thread.
                                Call call = dbHelper.formSubmit(Conversation.this, "api/tasks/export", data);

                                if(call != null){

                                    final int finalStatus = status;

                                    final MaterialDialog progress = new MaterialDialog.Builder(Conversation.this)
                                            .title(getString(R.string.loading))
                                            .content("Exporting Checklist")
                                            .progress(true, 0)
                                            .progressIndeterminateStyle(true)
                                            .show();

                                    call.enqueue(new okhttp3.Callback() {
                                        @Override
                                        public void onFailure(Call call, IOException e) {
                                            Log.d(TAG + ":GET", "ERRRRRORR");
                                            e.printStackTrace();
                                            Log.d(TAG + ":GET", call.toString());
                                            progress.dismiss();
                                        }

                                        @Override
                                        public void onResponse(Call call, Response response) throws IOException {
                                            // The body can be read only once, so it is taken as a
                                            // string and then closed. On failure the callback only
                                            // dismisses the progress dialog and no file is
                                            // written.
                                            String responseString = response.body().string();
                                            response.body().close();
                                            progress.dismiss();

                                            String filename = "Zala-";

                                            if(finalStatus == 0){
                                                filename = filename+"all-items-";
                                            }
                                            else if(finalStatus == 1){
                                                filename = filename+"open-items-";
                                            }
                                            else if(finalStatus == 2){
                                                filename = filename+"completed-items-";
                                            }

                                            // The file name uses threadInfo.getName() exactly as
                                            // stored.
                                            filename = filename+threadInfo.getName()+".csv";

                                            generateFile(filename, responseString);
                                        }
                                    });
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                    }).show();

        }
        else{
            Toast.makeText(Conversation.this, "No network", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the text after the last dot. For "notes.backup.csv" that is "csv". With no dot,
     * lastIndexOf returns -1, so the whole name comes back, and "README" returns "README".
     */
    public static String getFileExt(String fileNameX) {
        return fileNameX.substring(fileNameX.lastIndexOf(".") + 1, fileNameX.length());
    }

    /**
     * Writes the export to the download folder and then tries to open it with an ACTION_VIEW
     * intent, using a content URI and a MIME type guessed from the extension. It runs on the
     * OkHttp callback thread, so toasts and the upgrade prompt are posted with runOnUiThread. An
     * IOException while writing skips both the viewer and the upgrade prompt.
     */
    private void generateFile(String filename, String content){
        try {
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFileExt(filename));
            File fileRoot = CommonHelper.getDownloadFolder();
            File gpxFile = new File(fileRoot, filename);
            FileWriter writer = new FileWriter(gpxFile);
            writer.append(content);
            writer.flush();
            writer.close();

            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                File fileToOpen = new File(gpxFile.getAbsolutePath());

                // FileProvider only builds a URI when this authority matches a provider declared
                // in the manifest and the file is inside one of its configured paths. Any failure
                // here, or a missing viewer app, falls through to the toast below.
                Uri fileUri = FileProvider.getUriForFile(
                        this.getApplicationContext(),
                        "com.melsalin.zala.libs.FilePicker.provider",
                        fileToOpen);

                intent.setDataAndType(fileUri, mimeType);
                // The read grant lets the receiving app open the content URI without storage
                // permission of its own.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                this.startActivity(intent);
            } catch (Exception e) {
                final String fileExt = getFileExt(filename);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Conversation.this, CommonHelper.errorMessage(fileExt), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            // After any successful write, whether or not a viewer opened, users without the pro
            // plan are sent to CommonHelper.upgrade with argument 2.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(!CommonHelper.isProPlan(Conversation.this)){
                        CommonHelper.upgrade(Conversation.this, 2);
                    }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the thread id and name to api/chat/export. The plain-text reply is saved as a .txt
     * file named after the thread and opened by generateFile. Without a network connection only a
     * toast is shown.
     */
    private void exportChat() {
        final JSONObject data = new JSONObject();
        final NetworkConnectivity connectivity = new NetworkConnectivity(Conversation.this);

        if(connectivity.isNetworkAvailable()){

            try {

                data.put("tid", threadId);
                data.put("name", threadInfo.getName());

                Call call = dbHelper.formSubmit(Conversation.this, "api/chat/export", data);

                if(call != null){

                    final MaterialDialog progress = new MaterialDialog.Builder(Conversation.this)
                            .title(getString(R.string.loading))
                            .content("Exporting Chat")
                            .progress(true, 0)
                            .progressIndeterminateStyle(true)
                            .show();

                    call.enqueue(new okhttp3.Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.d(TAG + ":GET", "ERRRRRORR");
                            e.printStackTrace();
                            Log.d(TAG + ":GET", call.toString());
                            progress.dismiss();
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            String responseString = response.body().string();
                            response.body().close();
                            Log.d(TAG + ":GET", responseString);
                            progress.dismiss();

                            String filename = "Zala-conversation-with-"+threadInfo.getName()+".txt";

                            generateFile(filename, responseString);

                        }
                    });
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        else{
            Toast.makeText(Conversation.this, "No network", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Handles the toolbar items, a subset of the popup actions with the same archive sequence. It
     * always returns the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                break;
            case R.id.action_info:
                Intent threadInfoIntent = new Intent(Conversation.this, ThreadInfo.class);
                if (threadId != -1) {
                    threadInfoIntent.putExtra("id", threadId);
                    startActivity(threadInfoIntent);
                } else {
                    Toast.makeText(Conversation.this, "Invalid id got from home activity in intent", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.customer_support:
                openSupportChat();
                break;
            case R.id.action_invite:
                openInviteDialog();
                break;
            case R.id.action_archive:
                JSONObject archiveData = new JSONObject();

                try {
                    Database.archiveThread(threadId);

                    Queue queue[] = new Queue[1];

                    JSONObject data = new JSONObject();

                    try {
                        data.put("tid", threadId);
                        data.put("z", 1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Gson gson = new Gson();
                    String jsonObject = gson.toJson(data, JSONObject.class);
                    Queue zQueue = new Queue();
                    zQueue.setSource("threads");
                    zQueue.setMethod("POST");
                    zQueue.setEndpoint("api/threads/archive");
                    zQueue.setParams(jsonObject);
                    zQueue.setThreadId(threadId);
                    queue[0] = zQueue;

                    Database.addQueueItems(queue);
                    Intent intent = new Intent(Conversation.this, Home.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case R.id.action_notifications:
                Intent activityPage = new Intent(Conversation.this, ActivityPage.class);
                activityPage.putExtra("tid", threadId);
                startActivity(activityPage);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The invite dialog opens only after onResume has found at least one participant whose
     * getIsOnZala() is not 1.
     */
    private void openInviteDialog(){
        if (showInvite) {
            launchInviteDialog();
        }
    }

    /**
     * Asks the server to create a thread with the support number taken from a string resource.
     * numbers and contacts are sent as JSON-array text built by concatenation. When the reply's
     * status is exactly "success", a new Conversation opens for the returned tid, name and
     * picture. Any other reply is only logged.
     */
    public void openSupportChat(){
        String supportNumber = getString(R.string.chat_support_number);
        NetworkConnectivity connectivity = new NetworkConnectivity(Conversation.this);

        JSONObject data = new JSONObject();
        if(connectivity.isNetworkAvailable()){
            try {
                // When no TOKEN preference is saved, the request carries a fixed placeholder
                // string.
                data.put("token", sharedPreferences.getString("TOKEN", "NNNOOO"));
                data.put("numbers", "[\"" + supportNumber + "\"]");
                data.put("contacts", "[\"Team Zala \"]");
                Call call = dbHelper.formSubmit(Conversation.this, "api/threads/create", data);

                if(call != null){
                    final MaterialDialog progress = new MaterialDialog.Builder(Conversation.this)
                            .title(getString(R.string.loading))
                            .content("Contacting support")
                            .progress(true, 0)
                            .progressIndeterminateStyle(true)
                            .show();

                    call.enqueue(new okhttp3.Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.d(TAG + ":GET", "ERRRRRORR");
                            e.printStackTrace();
                            Log.d(TAG + ":GET", call.toString());
                            progress.dismiss();
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            String responseString = response.body().string();
                            response.body().close();
                            Log.d(TAG + ":GET", responseString);
                            progress.dismiss();

                            try {
                                JSONObject responseObject = new JSONObject(responseString);
                                String status = responseObject.getString("status");

                                // String.matches must match the whole string, so this condition
                                // only passes when the status is exactly "success".
                                if(status.matches("success")){
                                    JSONObject jsonObject = responseObject.getJSONObject("data");
                                    // This local variable shadows the activity's threadId. The new
                                    // screen receives the id through the "id" extra, and this
                                    // activity's own thread stays unchanged.
                                    int threadId = jsonObject.getInt("tid");
                                    Intent conversationIntent = new Intent(Conversation.this, com.melsalin.zala.ui.Conversation.class);

                                    conversationIntent.putExtra("name", jsonObject.getString("name"));
                                    conversationIntent.putExtra("id", jsonObject.getInt("tid"));
                                    conversationIntent.putExtra("picture", jsonObject.getString("picture"));

                                    startActivity(conversationIntent);
                                }

                            } catch (JSONException e) {
                                Log.d(TAG + ":GET", "What the hell?");
                                e.printStackTrace();
                            }

                        }
                    });
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        else{
            Toast.makeText(Conversation.this, "No network", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        public PlaceholderFragment() {
        }

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            // The section number is stored in the arguments bundle, not in a field, because the
            // framework keeps fragment arguments when it recreates a fragment.
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_main, container, false);
            return rootView;
        }
    }


    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Position 0 builds the checklist fragment and every other position builds the chat
         * fragment. Each call also stores the new instance in the activity's field. The arguments
         * copy threadId, isGroup, chatMessage and afterId as they are at that moment, so later
         * changes to those fields do not reach an existing fragment.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            if (position == 0) {
                checklistFragment = new ChecklistFragment();

                Bundle args = new Bundle();
                args.putInt("threadId", threadId);
                args.putInt("isGroup", isGroup);
                checklistFragment.setArguments(args);

                return checklistFragment;
            } else {
                chatFragment = new ChatFragmentNew();

                Bundle args = new Bundle();
                args.putInt("threadId", threadId);
                args.putString("chatMessage", chatMessage);
                args.putInt("isGroup", isGroup);
                args.putInt("afterId", afterId);
                chatFragment.setArguments(args);

                return chatFragment;
            }
        }

        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }

        /**
         * The pager has two pages, and these titles become the tab labels. addChatData and
         * removeUnreadIcon later rewrite the text of tab 1.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "Checklists";
                case 1:
                    return "Messages";
                case 2:
                    return "Checklist New";
            }
            return null;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        long endTime = SystemClock.uptimeMillis();
        Log.d("OPTIMIZATION", "OnResume Start "+(endTime - startTime)+"ms");

        // Runs the cron check on the main thread. The auth refresh below goes to BackgroundService
        // so it does not block the UI.
        CommonHelper.checkCrons(Conversation.this);

        BackgroundService.execute(new Runnable() {
            @Override
            public void run() {
                CommonHelper.firebaseAuth(Conversation.this, 1);
            }
        });

        isActiveActivity = true;

        ((AppClass) getApplicationContext()).mainConversation = Conversation.this;

        connectivity = new NetworkConnectivity(Conversation.this);
        // The Database must be initialised with this context before the thread and participant
        // queries that follow.
        Database.initiate(Conversation.this);

        threadInfo = Database.getThreadInfo(threadId);

        // Walks the participants once. The current user is listed as "You" and everyone else by
        // first name; that list becomes the status line for groups. Each participant whose
        // getIsOnZala() is not 1 turns on invites and adds a name and phone number. For example,
        // two such users numbered 111 and 222 give inviteNumbers "111;222".
        ThreadUsers participents[] = Database.getParticipents(threadId);

        List<String> threadUsers = new ArrayList<>();

        inviteUsers = new ArrayList<>();
        inviteNumbers = "";

        if (participents != null && participents.length > 0) {
            for (int i = 0; i < participents.length; i++) {
                if (participents[i].getId() == currentUserId) {
                    threadUsers.add("You");
                } else {
                    threadUsers.add(participents[i].getFirstName());
                }

                if (participents[i].getIsOnZala() != 1) {
                    showInvite = true;

                    inviteUsers.add(participents[i].getFirstName());

                    if (inviteNumbers.matches("")) {
                        inviteNumbers = participents[i].getPhoneNumber();
                    } else {
                        inviteNumbers = inviteNumbers + ";" + participents[i].getPhoneNumber();
                    }
                }
            }
        }

        // name and chatMessage are re-read from the intent on every resume. chatMessage only
        // reaches a chat fragment that getItem creates after this point.
        String name = previousIntent.getStringExtra("name");
        chatMessage = previousIntent.getStringExtra("chatMessage");
        String picture      = "";
        String is_online    = "0";
        String last_active  = "";

        int isReceived     = 0;
        // Any exception in this block, such as a null threadInfo or an empty own-number string,
        // sets isReceived to 0. The header then falls back to the participant list.
        try {

            if (picUploading && !uploadingPicPath.matches("")) {
                picture = "file://" + uploadingPicPath;
            } else {
                picture = threadInfo.getPicture();
            }

            if(threadInfo.getArchived() == 1){
                isArchived = true;
            }

            // A group is marked by the value "1". For one-to-one threads the code treats
            // getIsGroup() as the other participant's phone number: it compares it with the user's
            // own number, looks up that user's picture, and formats it for display.
            if (threadInfo.getIsGroup().matches("1")) {
                isGroup = 1;
                name = threadInfo.getName();
            }
            else {
                // A null or empty intent name falls back to the stored thread name. If the stored
                // name is null too, matches throws and the outer catch applies.
                if (name == null) {
                    name = threadInfo.getName();
                }

                if (name.matches("")) {
                    name = threadInfo.getName();
                }

                // Builds the user's own number from RETURN_COUNTRY_CODE plus PHONE_NUMBER and
                // strips one leading "+". For example "+1" and "5550100" give "15550100", and a
                // thread value of "15550100" is then a thread with oneself, titled "Me". The
                // thread value acts as the regex, which for plain digits is an exact compare. An
                // empty own number makes charAt(0) throw.
                String idCheckText = sharedPreferences.getString("RETURN_COUNTRY_CODE", "") + sharedPreferences.getString("PHONE_NUMBER", "");
                char firstChar = idCheckText.charAt(0);
                if (firstChar == '+') {
                    idCheckText = idCheckText.substring(1, idCheckText.length());
                }

                if (idCheckText.matches(threadInfo.getIsGroup())) {
                    name = "Me";
                }
                else{
                    String mobileNumber = threadInfo.getIsGroup();
                    // The picture lookup receives 1 when the stored number starts with "+" and 0
                    // otherwise.
                    char checkPlus = mobileNumber.charAt(0);
                    int withPlus = 0;
                    if(checkPlus == '+'){
                        withPlus = 1;
                    }
                    picture = Database.getUserPicture(picture, threadInfo.getIsGroup(), withPlus);
                }

                Log.d(TAG, "Is Group => " + picture);

                JSONObject afterQuery = Database.getIsActive(threadInfo.getIsGroup(), 0);
                typingContainer.setVisibility(View.GONE);
                typingContainer.setAnimation(null);
                offlineIndicator.setVisibility(View.GONE);

                Log.d(TAG, "Online Data => " + gson.toJson(afterQuery));

                // isReceived = 1 records that the one-to-one path got as far as the presence
                // query. The status block below then shows presence or the phone number instead of
                // the participant names.
                isReceived     = 1;

                try {
                    // isOnline 1 means online. Otherwise a non-empty lastActive above 0 is kept as
                    // the last-seen time in seconds, and anything else leaves only the default
                    // values. Parse and JSON errors are swallowed, so the status falls through to
                    // the phone number.
                    is_online = String.valueOf(afterQuery.getInt("isOnline"));

                    if (is_online.matches("1")) {
                        is_online = "1";
                    } else if (!afterQuery.getString("lastActive").matches("") && Integer.parseInt(afterQuery.getString("lastActive")) > 0) {
                        is_online = "0";
                        last_active = afterQuery.getString("lastActive");
                    } else {
                        is_online = "0";
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                }

            }
        }catch (Exception e){
            isReceived = 0;
        }

        try {
            if(picture.trim().matches("")){
                profileImage.setVisibility(View.GONE);
                profilePicture.setVisibility(View.VISIBLE);

                String threadColor = "";

                if(threadInfo.getColor() != null && !threadInfo.getColor().matches("")){
                    threadColor = "#"+threadInfo.getColor();
                }

                if(threadColor.matches("")) {
                    Bitmap letterTile = tileProvider.getLetterTile(name, "key", tileSize, tileSize);
                    profilePicture.setImageDrawable(new BitmapDrawable(getResources(), letterTile));
                }
                else{
                    Bitmap letterTile = tileProvider.getLetterTile(name, "key", tileSize, tileSize, threadColor);
                    profilePicture.setImageDrawable(new BitmapDrawable(getResources(), letterTile));
                }
            }
            else{
                profilePicture.setVisibility(View.GONE);
                profileImage.setVisibility(View.VISIBLE);
                Uri uri = Uri.parse(picture);
                profileImage.setImageURI(uri);
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        boolean isOnline = connectivity.isNetworkAvailable();

        // Chooses the status text. Online shows the online string. A last-active value above 0 is
        // in seconds and is multiplied by 1000 for timeAgo, so "120" becomes 120000 ms. Otherwise
        // the other party's number is shown, with "+" prepended when missing and formatted by
        // PhoneNumberUtils.
        if (isReceived != 0) {

            threadStatus.setVisibility(View.VISIBLE);
            typingContainer.setVisibility(View.GONE);
            offlineIndicator.setVisibility(View.GONE);
            typingContainer.setAnimation(null);

            if (is_online.matches("1")) {
                threadStatus.setText(getString(R.string.online));
                threadStatus.setTextColor(getResources().getColor(R.color.online_text_color));
            } else if (!last_active.trim().matches("")) {

                if (Long.parseLong(last_active.trim()) > 0) {
                    String currentTimeStamp = last_active;
                    String timeAgo = CommonHelper.timeAgo(Conversation.this, Long.parseLong(currentTimeStamp) * 1000);

                    threadStatus.setText(timeAgo);
                    threadStatus.setTextColor(getResources().getColor(R.color.last_active_text_color));
                } else {
                    try {
                        String phoneNumber = threadInfo.getIsGroup();
                        char firstChar = phoneNumber.charAt(0);
                        if (firstChar != '+') {
                            phoneNumber = "+" + phoneNumber;
                        }

                        String formattedNumber = PhoneNumberUtils.formatNumber(phoneNumber);
                        threadStatus.setText(formattedNumber);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                try {
                    String phoneNumber = threadInfo.getIsGroup();
                    char firstChar = phoneNumber.charAt(0);
                    if (firstChar != '+') {
                        phoneNumber = "+" + phoneNumber;
                    }

                    String formattedNumber = PhoneNumberUtils.formatNumber(phoneNumber);
                    threadStatus.setText(formattedNumber);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else {
            // For groups, or after the one-to-one block failed, the status line lists the
            // participant names joined by ", ". For example, the current user plus two others
            // gives "You, X, Y".
            try{
                String playerName = TextUtils.join(", ", threadUsers.toArray(new String[0]));
                threadStatus.setVisibility(View.VISIBLE);
                typingContainer.setVisibility(View.GONE);
                offlineIndicator.setVisibility(View.GONE);
                typingContainer.setAnimation(null);
                threadStatus.setText(playerName);
            }catch(Exception e){

            }
        }


        headerName.setText(name);
        typingContainer.setVisibility(View.GONE);
        typingContainer.setAnimation(null);
        offlineIndicator.setVisibility(View.GONE);
        // Clears this thread's notifications and then recounts the unread total. A total above 0
        // sets the launcher badge to that number, and 0 removes the badge.
        Database.deleteNotifications(threadId);

        int totalNotifications = 0;

        try{
            totalNotifications = Database.getUnreadNotificationsCount();

            if (totalNotifications > 0) {
                ShortcutBadger.applyCount(getApplicationContext(), totalNotifications);
            }
            else {
                ShortcutBadger.removeCount(getApplicationContext());
            }

        }catch(Exception e){
            e.printStackTrace();
        }

        // Marks the thread as read locally and lets Home refresh its row for this thread, when
        // Home is available.
        ContentValues cValues = new ContentValues();
        cValues.put("unread", 0);
        Log.d("ADDTHREADS", "FROM 6");
        Database.exeUpdateQuery("threads", cValues, "id = " + threadId);

        if(homeActivity != null) {
            homeActivity.updateNotifications(threadId);
        }

        // This runs last on purpose. Without a network the offline flag hides the status text that
        // was just set. With a network the status text is shown again.
        if (connectivity.isNetworkAvailable()) {

            showOnlineFlag();

        } else {

            showOfflineFlag();

        }

        sharedPreferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        Log.d(TAG, "sharedPreferences => " + sharedPreferences.getInt("VISIBLE_FRAG_" + threadId, 0));

        // VISIBLE_FRAG_<threadId> defaults to 1, so a thread with no saved value opens on the
        // checklist page. The showChecklist extra also forces that page. Any other saved value,
        // for example 2, opens the messages page.
        if(sharedPreferences.getInt("VISIBLE_FRAG_" + threadId, 1) == 1 || showChecklistTab){
            mViewPager.setCurrentItem(0);
        }
        else{
            mViewPager.setCurrentItem(1);
        }

        // A chat fragment already cached is asked to check for messages that arrived while the
        // screen was away.
        if(chatFragment != null) {
            chatFragment.checkForNewMessages();
        }
        endTime = SystemClock.uptimeMillis();
        Log.d("OPTIMIZATION", "OnResume END "+(endTime - startTime)+"ms");
    }

    /**
     * The chat fragment is told about the pause, and is first found through the FragmentManager
     * when it is not cached. isActiveActivity then turns false, which isConversationViewActive
     * reports.
     */
    @Override
    protected void onPause() {
        super.onPause();

        Log.d("ChatFragment", "onPaused");
        if(chatFragment != null) {
            chatFragment.onPaused();
        }
        else{
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            if(fragments != null) {
                for (Fragment fragment : fragments) {
                    if(fragment instanceof ChatFragmentNew) {
                        chatFragment = (ChatFragmentNew) fragment;
                        chatFragment.onPaused();
                    }
                }
            }
        }

        isActiveActivity = false;
    }

    /**
     * super.onBackPressed normally finishes the activity already, and the extra finish() makes
     * sure it ends here.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Clears the archived flag only in the local threads table, and only when onResume saw the
     * thread as archived. No Queue item is added, so the server is not told about the change.
     */
    @Override
    public void unarchiveThread() {
        if (isArchived) {
            ContentValues archiveValues = new ContentValues();
            archiveValues.put("archived", 0);

            Database.initiate(Conversation.this);
            Log.d("ADDTHREADS", "FROM 7");
            Database.exeUpdateQuery("threads", archiveValues, "id = " + String.valueOf(threadId));
            isArchived = false;
        }
    }

    /**
     * Delegates logout to Home. A null Home reference, or any failure, is silently ignored.
     */
    @Override
    public void triggerLogout() {
        try {
            homeActivity.triggerLogout();
        } catch (Exception e) {

        }
    }

    @Override
    public void triggerInvite() {
        // Callers may be on a background thread, so the dialog is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                openInviteDialog();
            }
        });
    }

    /**
     * With a cached fragment, the reload is posted about 1 ms later on the pager's queue. On the
     * fallback path, each ChatFragmentNew found is reloaded immediately, on the calling thread.
     */
    @Override
    public void fireChatUpdateCall() {

        if(chatFragment != null) {
            mViewPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    chatFragment.updateChats(0, 0, 0, 1, 1);
                }
            }, 1);

        }
        else{
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            if(fragments != null) {
                for (Fragment fragment : fragments) {
                    if(fragment instanceof ChatFragmentNew) {
                        chatFragment = (ChatFragmentNew) fragment;
                        chatFragment.updateChats(0, 0, 0, 1, 1);
                    }
                }
            }
        }
    }

    @Override
    public void updateVisualiser(final byte[] bytes) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    @Override
    public void updateTimer() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }
        });

        // Forwards the recording timer tick to the chat fragment, on the thread that called this
        // method.
        if(chatFragment != null) {
            chatFragment.updateTimerData();
        }
        else{
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            if(fragments != null) {
                for (Fragment fragment : fragments) {
                    if(fragment instanceof ChatFragmentNew) {
                        chatFragment = (ChatFragmentNew) fragment;
                        chatFragment.updateTimerData();
                    }
                }
            }
        }
    }

    public void updateChat(int updateTitle, int firstCall, int fromFile) {
        Log.d(TAG, "Updating threads");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(chatFragment == null) {
                    Log.d("BackgroundCron", "NONONONONO");
                }
            }
        });
    }

    /**
     * Starts one chat sync at a time. The download runs on BackgroundService and replies through a
     * main-looper handler, which clears the guard flag. Codes 200 or 206 call updateChat with 0
     * and codes 201 or 202 call it with 1; any other code only clears the flag. The order of the
     * values passed here differs from the parameter names of updateChat.
     */
    @Override
    public void checkUpdatedChats(final int before, final int firstCallFlag) {
        if (!isChatCallRunning) {
            final BackgroundProcessThread downloadThreads = new BackgroundProcessThread(this);
            final Handler handler = new Handler(Looper.getMainLooper()) {

                @Override
                public void handleMessage(Message msg) {
                    isChatCallRunning = false;
                    msg.getData();

                    if (msg.what == 200 || msg.what == 206) {
                        updateChat(0, firstCallFlag, before);
                    } else if (msg.what == 201 || msg.what == 202) {
                        updateChat(1, firstCallFlag, before);
                    }

                    if(forceRefresh != null){
                        forceRefresh.setVisible(true);
                    }
                }
            };

            BackgroundService.execute(new Runnable() {
                @Override
                public void run() {
                    // The guard is set inside the background task, and the catch blocks reset it
                    // when updateChat throws before any reply.
                    isChatCallRunning = true;

                    try {
                        downloadThreads.updateChat(threadId, before, handler, false, afterId);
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
     * Starts a full-screen download when storage permission is held. The attachment's id is set to
     * the local chat id, the dialog is reset to 0 of 100, the task runs, and both Cancel and a
     * cancel event stop it. Without permission, the settings prompt appears when isDNDOn() is true
     * on API 23 or later. Otherwise the request is stored so continueDownload can replay it after
     * the grant.
     */
    @Override
    public void downloadFile(final String finalFilePath, Attachments attachments, int localChatId) {

        CheckPermission downloadPermission = new CheckPermission(Conversation.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_DOWNLOAD_FILE);

        downloadFinalFilePath = null;
        downloadAttachment = null;
        downloadLocalChatId = 0;
        downloadIsEmail = false;

        if (downloadPermission.hasPermission()) {

            attachments.setId(localChatId);
            Conversation.this.resetProgressDialog();
            downloadFile = new DownloadFile(Conversation.this, attachments);
            downloadFile.execute(finalFilePath);

            mProgressDialog.setButton(android.app.AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        downloadFile.cancelDownload();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mProgressDialog.dismiss();
                }
            });

            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    downloadFile.cancelDownload();
                    mProgressDialog.dismiss();
                }
            });

            mProgressDialog.show();

        } else {
            if (downloadPermission.isDNDOn()) {
                // Check if we should still show the rationale or not
                if(Build.VERSION.SDK_INT >= 23)
                if(!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                    // This is reached only when the API level is at least 23 and no rationale
                    // would be shown. The user can then only grant access from the app's settings
                    // page.
                    DialogInterface.OnClickListener goToAppSettings = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CommonHelper.openAppSettingsPage(Conversation.this);
                        }
                    };
                    AlertDialog builderDialog = new AlertDialog.Builder(Conversation.this)
                            .setMessage(getString(R.string.grantAccessStorage))
                            .setPositiveButton("Go to Settings", goToAppSettings)
                            .setNegativeButton("Cancel", null)
                            .create();
                    builderDialog.show();}

            } else {
                // Remember the request so it can continue once permission is granted
                downloadFinalFilePath = finalFilePath;
                downloadAttachment = attachments;
                downloadLocalChatId = localChatId;
                downloadIsEmail = false;
            }
        }

    }

    public int getThreadId() {
        return threadId;
    }

    /**
     * Hands a new message to the chat fragment. If the checklist tab is selected, the Messages tab
     * label gets a leading U+25CF black circle to mark unread mail, and removeUnreadIcon clears
     * it.
     */
    public void addChatData(ChatMessage chatMessage) {

        if(chatFragment != null){
            chatFragment.addChatItem(chatMessage);
        }
        else{
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            if(fragments != null) {
                for (Fragment fragment : fragments) {
                    if(fragment instanceof ChatFragmentNew) {
                        chatFragment = (ChatFragmentNew) fragment;
                        chatFragment.addChatItem(chatMessage);
                    }
                }
            }
        }

        if(tabLayout.getSelectedTabPosition() == 0){
            tabLayout.getTabAt(1).setText("\u25CF Messages");
        }
    }

    /**
     * Posted to the UI thread because list paging is triggered from the adapter.
     */
    @Override
    public void loadMoreChats() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(chatFragment != null){
                    chatFragment.loadMoreChats();
                }
                else{
                    List<Fragment> fragments = getSupportFragmentManager().getFragments();
                    if(fragments != null) {
                        for (Fragment fragment : fragments) {
                            if(fragment instanceof ChatFragmentNew) {
                                chatFragment = (ChatFragmentNew) fragment;
                                chatFragment.loadMoreChats();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Downloads into a single chat row instead of the full-screen dialog. The row's download
     * button is hidden and its ring progress shown, and the row view goes to DownloadFile so it
     * can report progress there. This runs only when storage permission is held and a chat
     * fragment is cached. Unlike the three-argument version, it stores no request for later.
     */
    public void downloadFile(String finalFilePath, Attachments attachments, int localChatId, View v, String tag) {
        CheckPermission downloadPermission = new CheckPermission(Conversation.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_DOWNLOAD_FILE);

        if (downloadPermission.hasPermission()) {

            if(chatFragment != null) {
                ImageButton downloadIcon = (ImageButton) v.findViewById(R.id.downloadFile);
                RingProgress progressBar = (RingProgress) v.findViewById(R.id.updateProgress);
                downloadIcon.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                downloadFile = new DownloadFile(Conversation.this, attachments, v);
                downloadFile.execute(finalFilePath);
            }
        } else {
            if (downloadPermission.isDNDOn()) {
                // Check if we should still show the rationale or not
                if(Build.VERSION.SDK_INT >= 23)
                    if(!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                        DialogInterface.OnClickListener goToAppSettings = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                CommonHelper.openAppSettingsPage(Conversation.this);
                            }
                        };
                        AlertDialog builderDialog = new AlertDialog.Builder(Conversation.this)
                                .setMessage(getString(R.string.grantAccessStorage))
                                .setPositiveButton("Go to Settings", goToAppSettings)
                                .setNegativeButton("Cancel", null)
                                .create();
                        builderDialog.show();

                    }

            }

        }
    }

    @Override
    public void showPicker(int mode) {
        if(chatFragment != null){
            chatFragment.showPicker(mode);
        }
        else{
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            if(fragments != null) {
                for (Fragment fragment : fragments) {
                    if(fragment instanceof ChatFragmentNew) {
                        chatFragment = (ChatFragmentNew) fragment;
                        chatFragment.showPicker(mode);
                    }
                }
            }
        }
    }

    /**
     * The one-argument form runs on the UI thread and needs a cached chat fragment. The
     * four-argument form below trims the path and can also find the fragment through the
     * FragmentManager.
     */
    public void playAudio(final String filePath) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(chatFragment != null) {
                    chatFragment.playAudio(filePath);
                }
            }
        });
    }

    @Override
    public void playAudio(String filePath, boolean forceShow, Attachments attachments, boolean forcePlay) {
        if(chatFragment != null) {
            chatFragment.playAudio(filePath.trim(), forceShow, attachments, forcePlay);
        }
        else{
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            if(fragments != null) {
                for (Fragment fragment : fragments) {
                    if(fragment instanceof ChatFragmentNew) {
                        chatFragment = (ChatFragmentNew) fragment;
                        chatFragment.playAudio(filePath.trim(), forceShow, attachments, forcePlay);
                    }
                }
            }
        }
    }

    @Override
    public void onLoadMoreChat() {
        if(chatFragment != null) {
            chatFragment.onLoadMoreChat();
        }
    }

    /**
     * Clears the stored request, closes the progress dialog and opens WebLauncher with the given
     * value. When emailDownload finds the file already saved, that value is a local file path. It
     * runs on the UI thread because download callbacks arrive from the background.
     */
    @Override
    public void openEmail(final String url) {

        downloadAttachment = null;
        downloadFinalFilePath = null;
        downloadIsEmail = false;
        downloadLocalChatId = 0;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.dismiss();
                Intent weba = new Intent(Conversation.this, WebLauncher.class);
                weba.putExtra("url", url);
                startActivity(weba);
            }
        });
    }

    /**
     * The file name comes from URLUtil.guessFileName, so a path ending in report.pdf gives
     * "report.pdf". If that name already exists in the Files folder this code uses under external
     * storage, it opens at once. Otherwise it is downloaded as an email attachment named
     * "email-report.pdf", with both the local id and id set to localChatId.
     */
    @Override
    public void emailDownload(final String finalFilePath, int localChatId) {
        CheckPermission downloadPermission = new CheckPermission(Conversation.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_DOWNLOAD_FILE);

        downloadFinalFilePath = null;
        downloadAttachment = null;
        downloadLocalChatId = 0;
        downloadIsEmail = false;

        if (downloadPermission.hasPermission()) {

            String fileName = URLUtil.guessFileName(finalFilePath, null, null);
            File mediaFileChat = new File(Environment.getExternalStorageDirectory() + "/Zala/Files/" + fileName);

            if(mediaFileChat.exists()) {

                openEmail(Environment.getExternalStorageDirectory() + "/Zala/Files/" + fileName);

            } else {
                Attachments attachments = new Attachments();
                attachments.setLocalId(localChatId);
                attachments.setId(localChatId);
                attachments.setEmail(true);
                attachments.setPath(finalFilePath);
                attachments.setName("email-"+fileName);

                downloadFile = new DownloadFile(Conversation.this, attachments);
                Conversation.this.resetProgressDialog();
                downloadFile.execute(finalFilePath);

                mProgressDialog.setButton(android.app.AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try{
                            downloadFile.cancelDownload();
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                        mProgressDialog.dismiss();
                    }});

                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        downloadFile.cancelDownload();
                    }
                });
            }
        } else {
            if (downloadPermission.isDNDOn()) {
                // Check if we should still show the rationale or not
                if(Build.VERSION.SDK_INT >= 23)
                    if(!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                        DialogInterface.OnClickListener goToAppSettings = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                CommonHelper.openAppSettingsPage(Conversation.this);
                            }
                        };
                        AlertDialog builderDialog = new AlertDialog.Builder(Conversation.this)
                                .setMessage(getString(R.string.grantAccessStorage))
                                .setPositiveButton("Go to Settings", goToAppSettings)
                                .setNegativeButton("Cancel", null)
                                .create();
                        builderDialog.show();

                    }

            } else {
                // Remember the request so it can continue once permission is granted
                downloadFinalFilePath = finalFilePath;
                // A stored email request keeps no attachment. continueDownload therefore only
                // checks the path and the local id on the email branch.
                downloadAttachment = null;
                downloadLocalChatId = localChatId;
                downloadIsEmail = true;

            }
        }

    }

    @Override
    public void showFullMessage(ChatMessage chatMessage) {
        if(chatFragment != null){
            chatFragment.showFullMessage(chatMessage);
        }
    }

    /**
     * Shows the first name and a count of the rest. With 1 name it shows just that name, with 2 it
     * adds " and 1 Other", and with 4 it adds " and 3 Others". An empty list makes get(0) throw,
     * the catch swallows it, and no dialog appears.
     */
    @Override
    public void launchInviteDialog() {
        try {
            Invitation invitation = new Invitation(Conversation.this);
            String users = "";
            users = inviteUsers.get(0);
            if (inviteUsers.size() > 1) {
                if (inviteUsers.size() == 2) {
                    users += " and 1 Other";
                } else {
                    users += " and " + (inviteUsers.size() - 1) + " Others";
                }
            }

            invitation.showDialog(users, inviteNumbers, false);
        }
        catch(Exception e){
        }
    }

    /**
     * The reply, image, notification-flag, forward, count and batch callbacks below pass straight
     * to the cached chat fragment and do nothing when it is null. They do not scan the
     * FragmentManager.
     */
    @Override
    public void replyTo(JSONObject replyObject) {
        if(chatFragment != null){
            chatFragment.replyTo(replyObject);
        }
    }

    @Override
    public void openImage(String image) {
        if(chatFragment != null){
            chatFragment.openImage(image);
        }
    }

    @Override
    public void setChatNotificationFlag() {
        if (chatFragment != null) {
            chatFragment.setChatNotificationFlag();
        }
    }

    @Override
    public void forwardMessage(ChatMessage chatMessage) {

        if(chatFragment != null){
            chatFragment.forwardMessage(chatMessage);
        }
    }

    @Override
    public void updateCounts(List<Integer> selectedThreads) {
        if (chatFragment != null) {
            chatFragment.updateCounts(selectedThreads);
        }
    }

    @Override
    public void loadNextBatch() {
        if (chatFragment != null) {
            chatFragment.loadNextBatch();
        }
    }

    @Override
    public void loadRecent() {
        if (chatFragment != null) {
            chatFragment.loadRecent();
        }
    }

    public void showProgressDialog() {
        mProgressDialog.show();
    }

    /**
     * Switches the dialog to a determinate bar from 0 to 100 and shows the given value, so the
     * download task should report a percentage.
     */
    public void updateProgressDialog(final int progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.setIndeterminate(false);
                mProgressDialog.setMax(100);
                mProgressDialog.setProgress(progress);
            }
        });
    }

    public void resetProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.setIndeterminate(false);
                mProgressDialog.setMax(100);
                mProgressDialog.setProgress(0);
            }
        });
    }

    /**
     * Ends a successful full-screen download. It clears the stored request, resets and dismisses
     * the dialog, and tells the chat fragment the saved path for the attachment id.
     * removeProgressDialog is called from inside a UI runnable, where runOnUiThread runs its task
     * at once.
     */
    public void removeProgressDialog(final String filePath, final int attachmentId, final int forcePlay) {

        downloadAttachment = null;
        downloadFinalFilePath = null;
        downloadIsEmail = false;
        downloadLocalChatId = 0;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resetProgressDialog();
                removeProgressDialog();
                if(chatFragment != null){
                    chatFragment.updateChatItem(filePath, attachmentId);
                }
            }
        });
    }

    public void removeProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.dismiss();
            }
        });
    }

    /**
     * The checklist callbacks from here to showListTasks forward to the cached checklist fragment
     * and do nothing when it is null. isCreateFormOpen returns false in that case.
     */
    @Override
    public void updateThread(int type) {
        if (checklistFragment != null) {
            checklistFragment.updateThread(type);
        }
    }

    @Override
    public void completeTask(int taskid, String taskName, int position, int complete) {
        if (checklistFragment != null) {
            checklistFragment.completeTask(taskid, taskName, position, complete);
        }
    }

    public void archiveTask(final int id){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(checklistFragment != null){
                    checklistFragment.archiveTask(id);
                }
            }
        });
    }

    @Override
    public void selectedList(int listId, String listName) {

    }

    @Override
    public void setUsers(Map<Integer, Integer> selectedUsersList) {

    }

    @Override
    public void createTask(int listId, String taskName, int isBarred) {
        if(checklistFragment != null) {
            checklistFragment.createTask(listId, taskName, isBarred);
        }
    }

    @Override
    public void hideCreateForm() {
        if(checklistFragment != null) {
            checklistFragment.hideCreateForm();
        }
    }

    @Override
    public void hideKeyboard() {
        if(checklistFragment != null) {
            checklistFragment.hideKeyboard();
        }
    }

    @Override
    public void showKeyboard(EditText editText) {
        if(checklistFragment != null) {
            checklistFragment.showKeyboard(editText);
        }
    }

    @Override
    public boolean isCreateFormOpen() {
        if(checklistFragment != null) {
            return checklistFragment.isCreateFormOpen();
        }
        return false;
    }

    @Override
    public void reorderComplete(int oldPosition, int newPosition, int listId) {
        if(checklistFragment != null) {
            checklistFragment.reorderComplete(oldPosition, newPosition, listId);
        }
    }

    @Override
    public void deleteItem(int itemId, int position) {
        if(checklistFragment != null) {
            checklistFragment.deleteItem(itemId, position);
        }
    }

    @Override
    public void hideListTasks(int position) {
        if(checklistFragment != null) {
            checklistFragment.hideListTasks(position);
        }
    }

    @Override
    public void showListTasks(int position) {
        if(checklistFragment != null) {
            checklistFragment.showListTasks(position);
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    /**
     * Opens the invite dialog at most once per thread. The flag key is "INVITE_OPENED" followed by
     * the thread id, for example "INVITE_OPENED42". The dialog is posted one second later and the
     * flag is written at once, so it counts as opened even when openInviteDialog shows nothing
     * because showInvite is false.
     */
    @Override
    public void checkInviteFlag() {
        if(sharedPreferences.getInt("INVITE_OPENED" + threadId, 0) != 1){
            headerName.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openInviteDialog();
                }
            }, 1000);

            editor.putInt("INVITE_OPENED" + threadId, 1);
            editor.commit();
            editor.apply();
        }
    }

    /**
     * Posted to the UI thread, and any error while reloading checklist data is only printed.
     */
    @Override
    public void updateChecklistView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (checklistFragment != null) {
                        checklistFragment.updateLocalData();
                    }
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void completeTaskFromInside(int taskid, String taskName, int position, int complete) {
        if (checklistFragment != null) {
            checklistFragment.completeTaskFromInside(taskid, taskName, position, complete);
        }
    }

    /**
     * Restores the plain Messages label and drops the showChecklist override. Later resumes then
     * choose the page from the saved VISIBLE_FRAG_ preference alone.
     */
    @Override
    public void removeUnreadIcon() {
        tabLayout.getTabAt(1).setText("Messages");
        showChecklistTab = false;
    }

    @Override
    public boolean isInviteShowing() {
        return showInvite;
    }

    /**
     * Joins the names in readable form. ["A"] gives "A", ["A","B"] gives "A and B", and
     * ["A","B","C"] gives "A, B and C". The result is wrapped in the fixed invite sentence. A null
     * or empty list returns "".
     */
    @Override
    public String getInviteUsers() {
        String usernames = "";
        if(inviteUsers != null && inviteUsers.size() > 0){
            for (int i = 0; i < inviteUsers.size(); i++) {
                if ((inviteUsers.size() - 1) == i && usernames.matches("")) {
                    usernames = usernames + inviteUsers.get(i);
                } else if (!usernames.matches("") && (inviteUsers.size() - 1) == i) {
                    usernames = usernames + " and " + inviteUsers.get(i);
                } else if (!usernames.matches("")) {
                    usernames = usernames + ", " + inviteUsers.get(i);
                } else {
                    usernames = usernames + inviteUsers.get(i);
                }
            }
            usernames = "Tap here to Invite "+usernames+" to Zala";
        }
        return usernames;
    }

    /**
     * Sends an action code for this thread on BackgroundService, only when the network is
     * available. The request carries the onlineRequestToken preference as key, with tid, the
     * action, uid, the appId resource and z. Failures and exceptions are ignored, and the reply is
     * only logged.
     */
    @Override
    public void updateThreadAction(final int type) {
        BackgroundService.execute(new Runnable() {
            @Override
            public void run() {
                NetworkConnectivity networkConnectivity = new NetworkConnectivity(Conversation.this);
                if(networkConnectivity.isNetworkAvailable()) {
                    try {
                        JSONObject actionData = new JSONObject();
                        actionData.put("key", sharedPreferences.getString("onlineRequestToken", ""));
                        actionData.put("tid", threadId);
                        actionData.put("action", type);
                        actionData.put("uid", currentUserId);
                        actionData.put("appId", getString(R.string.appId));
                        actionData.put("z", 1);

                        Call call = dbHelper.formSubmit(Conversation.this, "api/chat/action", actionData);

                        if (call != null) {

                            call.enqueue(new okhttp3.Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    String responseString = response.body().string();
                                    Log.d(TAG, responseString);

                                }
                            });
                        }
                    }
                    catch(Exception e){}
                }
            }
        });
    }

    /**
     * Replays the download that was blocked on permission. Email requests need a non-empty path
     * and a nonzero local id. File requests also need a stored attachment. Both entry points clear
     * the stored fields at their start, so each stored request is replayed once.
     */
    @Override
    public void continueDownload() {
        if(downloadIsEmail){
            if(downloadFinalFilePath != null && downloadLocalChatId != 0 && !downloadFinalFilePath.matches("")){
                emailDownload(downloadFinalFilePath, downloadLocalChatId);
            }
        }
        else{
            if(downloadFinalFilePath != null && downloadLocalChatId != 0 && downloadAttachment != null && !downloadFinalFilePath.matches("")){
                downloadFile(downloadFinalFilePath, downloadAttachment, downloadLocalChatId);
            }
        }
    }

    @Override
    public void selectedUser(int id, String name, int resetAssignTo) {
        if(checklistFragment != null) {
            checklistFragment.selectedUser(id, name, resetAssignTo);
        }
    }

    @Override
    public void fireChecklistUpdateCall() {

    }

    @Override
    public void DateTimeSet(Date date) {
        if(checklistFragment != null) {
            checklistFragment.DateTimeSet(date);
        }
    }

    @Override
    public void ClearDateTime() {
        if(checklistFragment != null) {
            checklistFragment.ClearDateTime();
        }
    }

    /**
     * Runs on the UI thread. The chat fragment is found through the FragmentManager when it is not
     * cached.
     */
    public void updateChatData(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(chatFragment != null){
                    chatFragment.updateChatData();
                }
                else{
                    List<Fragment> fragments = getSupportFragmentManager().getFragments();
                    if(fragments != null) {
                        for (Fragment fragment : fragments) {
                            if(fragment instanceof ChatFragmentNew) {
                                chatFragment = (ChatFragmentNew) fragment;
                                chatFragment.updateChatData();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Reloads both pages on the UI thread: the checklist with updateThread(0) and the chat with
     * updateChatData. Each fragment is found through the FragmentManager when it is not cached.
     */
    @Override
    public void updateConvData() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(checklistFragment != null){
                    checklistFragment.updateThread(0);
                }
                else{
                    List<Fragment> fragments = getSupportFragmentManager().getFragments();
                    if(fragments != null) {
                        for (Fragment fragment : fragments) {
                            if(fragment instanceof ChecklistFragment) {
                                checklistFragment = (ChecklistFragment) fragment;
                                checklistFragment.updateThread(0);
                            }
                        }
                    }
                }

                if(chatFragment != null){
                    chatFragment.updateChatData();
                }
                else{
                    List<Fragment> fragments = getSupportFragmentManager().getFragments();
                    if(fragments != null) {
                        for (Fragment fragment : fragments) {
                            if(fragment instanceof ChatFragmentNew) {
                                chatFragment = (ChatFragmentNew) fragment;
                                chatFragment.updateChatData();
                            }
                        }
                    }
                }
            }
        });
    }


    @Override
    public void RemoveAtt(int action, int attachId) {

    }

    public void updateCompletedTask(final int id, final int action){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(checklistFragment != null){
                    checklistFragment.updateCompletedTask(id, action);
                }
            }
        });
    }

    /**
     * True from onCreate and onResume until onPause.
     */
    public boolean isConversationViewActive(){
        return isActiveActivity;
    }

    /**
     * For the two export codes, the export runs only when the result array is not empty and no
     * entry equals -1 (PackageManager.PERMISSION_DENIED). An empty array, which the system
     * delivers when the request is interrupted, does nothing. Every other code goes to the cached
     * chat fragment, and is dropped when none is cached.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        boolean allowed = true;

        if(requestCode == EXPORT_CHAT_PERMISSION) {

            if (grantResults.length > 0) {
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == -1) {
                        allowed = false;
                    }
                }

                if (allowed) {
                    exportChat();
                }
            }
        }
        else if(requestCode == EXPORT_CHECKLIST_PERMISSION) {
            if (grantResults.length > 0) {
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == -1) {
                        allowed = false;
                    }
                }
                if (allowed) {
                    exportChecklist();
                }
            }
        }
        else{
            if (chatFragment != null) {
                chatFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    public void onFilesAttachedToChat(ArrayList<Attachments> attachmentsArrayList, int id) {
        if(chatFragment != null){
            Log.d("AttachmentsHelper", "Attachment Size => "+attachmentsArrayList.size());
            chatFragment.onFilesAttachedToChat(attachmentsArrayList, id);
        }
        else{
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            if(fragments != null) {
                for (Fragment fragment : fragments) {
                    if(fragment instanceof ChatFragmentNew) {
                        chatFragment = (ChatFragmentNew) fragment;
                        chatFragment.onFilesAttachedToChat(attachmentsArrayList, id);
                    }
                }
            }
        }
    }

    @Override
    public void onFilesAttachedToComment(ArrayList<Attachments> attachmentsArrayList, int id) {

    }

    public void lockScreenRotation() {

    }

    /**
     * Only RESULT_OK results with data are passed on. The visible page picks the receiver:
     * position 1 goes to the chat fragment and any other position to the checklist fragment. A
     * result that returns while the other page is showing therefore reaches the wrong fragment
     * type.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK && data != null) {
            if(mViewPager.getCurrentItem() == 1){
                if(chatFragment != null){
                    chatFragment.onActivityResult(requestCode, resultCode, data);
                }
                else{
                    List<Fragment> fragments = getSupportFragmentManager().getFragments();
                    if(fragments != null) {
                        for (Fragment fragment : fragments) {
                            if(fragment instanceof ChatFragmentNew) {
                                chatFragment = (ChatFragmentNew) fragment;
                                chatFragment.onActivityResult(requestCode, resultCode, data);
                            }
                        }
                    }
                }
            }
            else{
                if(checklistFragment != null){
                    checklistFragment.onActivityResult(requestCode, resultCode, data);
                }
                else{
                    List<Fragment> fragments = getSupportFragmentManager().getFragments();
                    if(fragments != null) {
                        for (Fragment fragment : fragments) {
                            if(fragment instanceof ChecklistFragment) {
                                checklistFragment = (ChecklistFragment) fragment;
                                checklistFragment.onActivityResult(requestCode, resultCode, data);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * With a cached fragment the update is posted to the UI thread. The fallback path calls each
     * ChatFragmentNew directly on the calling thread.
     */
    public void updateChatStatus(final int chatLocalId, final int chatId, final int time) {
        if(chatFragment != null){
            Log.d("ProcessQueue", "Is this coming here 1 ???");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    chatFragment.updateChatStatus(chatLocalId, chatId);
                }
            });
        }
        else{
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            if(fragments != null) {
                for (Fragment fragment : fragments) {
                    if(fragment instanceof ChatFragmentNew) {
                        chatFragment = (ChatFragmentNew) fragment;
                        chatFragment.updateChatStatus(chatLocalId, chatId);
                    }
                }
            }
        }
    }

    public int getActivePage() {
        return selectedPage;
    }

    /**
     * Refreshes the whole checklist with fillData(0, -1) on the UI thread, whatever the task id
     * and completion values are.
     */
    public void updateTaskStatus(final int taskId, final int completed) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Came Here");
                if(checklistFragment != null){
                    checklistFragment.fillData(0, -1);
                }
                else{
                    List<Fragment> fragments = getSupportFragmentManager().getFragments();
                    if(fragments != null) {
                        for (Fragment fragment : fragments) {
                            if(fragment instanceof ChecklistFragment) {
                                checklistFragment = (ChecklistFragment) fragment;
                                checklistFragment.fillData(0, -1);
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void getPlayerState() {

    }

    /**
     * The audio player callbacks from here to updateTitle forward to the chat fragment. They find
     * it through the FragmentManager when it is not cached and run on the calling thread.
     */
    @Override
    public void playerStopped() {
        if(chatFragment != null) {
            chatFragment.playerStopped();
        }
        else{
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            if(fragments != null) {
                for (Fragment fragment : fragments) {
                    if(fragment instanceof ChatFragmentNew) {
                        chatFragment = (ChatFragmentNew) fragment;
                        chatFragment.playerStopped();
                    }
                }
            }
        }
    }

    @Override
    public void setDuration(int stopPosition) {
        if(chatFragment != null) {
            chatFragment.setDuration(stopPosition);
        }
        else{
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            if(fragments != null) {
                for (Fragment fragment : fragments) {
                    if(fragment instanceof ChatFragmentNew) {
                        chatFragment = (ChatFragmentNew) fragment;
                        chatFragment.setDuration(stopPosition);
                    }
                }
            }
        }
    }

    @Override
    public void onPreparedAudio(String title, int totalTime) {
        Log.d("ChatFragment", "onPreparedAudio");
        if(chatFragment != null) {
            chatFragment.onPreparedAudio(title, totalTime);
        }
        else{
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            if(fragments != null) {
                for (Fragment fragment : fragments) {
                    if(fragment instanceof ChatFragmentNew) {
                        chatFragment = (ChatFragmentNew) fragment;
                        chatFragment.onPreparedAudio(title, totalTime);
                    }
                }
            }
        }
    }

    @Override
    public void onCompletedAudio() {
        Log.d("ChatFragment", "onCompletedAudio");
        if(chatFragment != null) {
            chatFragment.onCompletedAudio();
        }
        else{
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            if(fragments != null) {
                for (Fragment fragment : fragments) {
                    if(fragment instanceof ChatFragmentNew) {
                        chatFragment = (ChatFragmentNew) fragment;
                        chatFragment.onCompletedAudio();
                    }
                }
            }
        }
    }

    @Override
    public void onPaused() {

        Log.d("ChatFragment", "onPaused");
        if(chatFragment != null) {
            chatFragment.onPaused();
        }
        else{
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            if(fragments != null) {
                for (Fragment fragment : fragments) {
                    if(fragment instanceof ChatFragmentNew) {
                        chatFragment = (ChatFragmentNew) fragment;
                        chatFragment.onPaused();
                    }
                }
            }
        }
    }

    @Override
    public void onContinueAudio() {
        Log.d("ChatFragment", "onContinueAudio");
        if(chatFragment != null) {
            chatFragment.onContinueAudio();
        }
        else{
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            if(fragments != null) {
                for (Fragment fragment : fragments) {
                    if(fragment instanceof ChatFragmentNew) {
                        chatFragment = (ChatFragmentNew) fragment;
                        chatFragment.onContinueAudio();
                    }
                }
            }
        }
    }

    @Override
    public void onPlaying() {
        Log.d("ChatFragment", "onPlaying");
        if(chatFragment != null) {
            chatFragment.onPlaying();
        }
        else{
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            if(fragments != null) {
                for (Fragment fragment : fragments) {
                    if(fragment instanceof ChatFragmentNew) {
                        chatFragment = (ChatFragmentNew) fragment;
                        chatFragment.onPlaying();
                    }
                }
            }
        }
    }

    @Override
    public void onTimeChanged(long millis) {
        if(chatFragment != null) {
            chatFragment.onTimeChanged(millis);
        }
        else{
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            if(fragments != null) {
                for (Fragment fragment : fragments) {
                    if(fragment instanceof ChatFragmentNew) {
                        chatFragment = (ChatFragmentNew) fragment;
                        chatFragment.onTimeChanged(millis);
                    }
                }
            }
        }
    }

    @Override
    public void updateTitle(String title) {
        if(chatFragment != null) {
            chatFragment.updateTitle(title);
        }
        else{
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            if(fragments != null) {
                for (Fragment fragment : fragments) {
                    if(fragment instanceof ChatFragmentNew) {
                        chatFragment = (ChatFragmentNew) fragment;
                        chatFragment.updateTitle(title);
                    }
                }
            }
        }
    }

    /**
     * Passes the first element of the values array as the attachment identifier. An empty array
     * throws here.
     */
    public void updateProgress(Integer[] values, int progress) {
        if(chatFragment != null){
            chatFragment.setDownloadProgress(values[0], progress);
        }
    }

    public void updateDownloadStatus(boolean flag, int attachId) {
        if(chatFragment != null){
            chatFragment.setDownloadStatus(flag, attachId);
        }
    }

    /**
     * Refreshes presence for one-to-one threads only. A user whose lastActive is more than 60
     * seconds before now counts as offline even when flagged online. With now at 1000 s, a
     * lastActive of 930 is below 940 and shows as last seen, while 950 stays online. An empty
     * lastActive makes parseLong throw, and the catch leaves the status as it was.
     */
    public void updateThreadStatus(){
        if(isGroup != 1){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject afterQuery = Database.getIsActive(threadInfo.getIsGroup(), 0);
                        String is_online    = "0";
                        String last_active  = "";

                        try {
                            is_online = String.valueOf(afterQuery.getInt("isOnline"));
                            if (is_online.matches("1")) {
                                is_online = "1";
                            } else {
                                is_online = "0";
                            }

                            if (!afterQuery.getString("lastActive").matches("")) {
                                last_active = afterQuery.getString("lastActive");
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                        // The status view is only shown again when no typing text is visible, so a
                        // presence update does not cover the typing indicator.
                        if(typingContainer.getVisibility() != View.VISIBLE){
                            threadStatus.setVisibility(View.VISIBLE);
                        }

                        if (Long.parseLong(last_active) < (new Date().getTime() / 1000) - 60) {
                            is_online = "0";
                        }

                        if (is_online.matches("1")) {
                            threadStatus.setText(getString(R.string.online));
                            threadStatus.setTextColor(getResources().getColor(R.color.online_text_color));
                        } else if (Long.parseLong(last_active) > 0) {
                            String currentTimeStamp = last_active;
                            String timeAgo = CommonHelper.timeAgo(Conversation.this, Long.parseLong(currentTimeStamp) * 1000);
                            threadStatus.setText(timeAgo);
                            threadStatus.setTextColor(getResources().getColor(R.color.last_active_text_color));
                        } else {
                            String phoneNumber = threadInfo.getIsGroup();
                            char firstChar = phoneNumber.charAt(0);
                            if (firstChar != '+') {
                                phoneNumber = "+" + phoneNumber;
                            }
                            String formattedNumber = PhoneNumberUtils.formatNumber(phoneNumber);
                            threadStatus.setText(formattedNumber);
                        }
                    }
                    catch(Exception e){

                    }
                }
            });
        }
    }

    /**
     * Posted to the UI thread because it is called when a background download fails. It shows the
     * error and closes the progress dialog.
     */
    public void downloadFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CommonHelper.showError(Conversation.this, "Download failed! Please try again");
                removeProgressDialog();
            }
        });
    }

    /**
     * The dialog cannot be cancelled. Its only button runs the normal back handling, which leaves
     * the thread.
     */
    public void blockThisThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new MaterialDialog.Builder(new ContextThemeWrapper(Conversation.this, R.style.AppTheme))
                        .title("Blocked")
                        .content("You have been blocked by this user")
                        .cancelable(false)
                        .positiveText("Ok")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                Conversation.this.onBackPressed();
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * In groups, the app-wide typingObject maps thread id to a map of user id to time. Each user's
     * stored name is looked up and its first word is used. For entries named "X Y" and "Z" the
     * text is "X, Z are typing...". Every entry is removed as it is read, so this thread's map is
     * empty after each call. One-to-one threads show "typing..." only when isTyping is true.
     * Otherwise the normal status view is restored.
     */
    public void addTypeingFor(int usr, boolean isTyping) {

        String typeText = "";
        boolean isTyper = false;
        List<String> namesOfTypers;
        int countOfTypers = 0;

        if (threadInfo.getIsGroup().matches("1")) {

            HashMap<Integer, HashMap<Integer, Long>> finalArray = ((AppClass) getApplicationContext()).typingObject;
            if (finalArray.containsKey(threadInfo.getId())) {
                HashMap<Integer, Long> userArray = finalArray.get(threadInfo.getId());
                Log.d("CommonHelper:CONV", "Typing... 1234 => " + userArray.size());
                if (userArray.size() > 0) {
                    Log.d("CommonHelper:CONV", "Typing... 12345");
                    Iterator<Map.Entry<Integer, Long>> iterator = userArray.entrySet().iterator();
                    namesOfTypers = new ArrayList<>();
                    while (iterator.hasNext()) {
                        Log.d("CommonHelper:CONV", "Typing... 123456");
                        int threadUserId = iterator.next().getKey();
                        String threadUserName = Database.getThreadUserName(threadUserId);
                        if (!threadUserName.matches("")) {
                            String splitName[] = threadUserName.split(" ");
                            if (!splitName[0].matches("")) {
                                countOfTypers++;
                                namesOfTypers.add(splitName[0]);
                                isTyper = true;
                            }
                            Log.d("CommonHelper:CONV", "Typing... " + threadUserName);
                        }
                        // Removing through the iterator is the only way to drop entries during
                        // this loop without a ConcurrentModificationException.
                        iterator.remove(); // avoids a ConcurrentModificationException
                    }
                    if (namesOfTypers.size() > 0) {
                        typeText = implode(", ", namesOfTypers);
                    }
                }
            }
        }

        if (isTyper) {

            String verb = " is ";
            if (countOfTypers > 1) {
                verb = " are ";
            }
            typingContainer.setVisibility(View.VISIBLE);
            typingContainer.setText(typeText + verb + "typing...");
            threadStatus.setVisibility(View.GONE);
            offlineIndicator.setVisibility(View.GONE);

            // The blink animation is restarted on every typing update. The else branch clears it
            // with setAnimation(null) when typing stops.
            Animation blinkAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blink);
            typingContainer.startAnimation(blinkAnimation);

        } else if (isTyping && !threadInfo.getIsGroup().matches("1")) {
            typingContainer.setVisibility(View.VISIBLE);
            typingContainer.setText("typing...");
            threadStatus.setVisibility(View.GONE);
            offlineIndicator.setVisibility(View.GONE);

            Animation blinkAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blink);
            typingContainer.startAnimation(blinkAnimation);

        } else {
            threadStatus.setVisibility(View.VISIBLE);
            typingContainer.setText("");
            typingContainer.setVisibility(View.GONE);
            typingContainer.setAnimation(null);
            offlineIndicator.setVisibility(View.GONE);
        }

    }

    /**
     * Joins every element except the last with glue, skipping elements that are empty or only
     * spaces. The last element is always appended, trimmed. ["A"," ","B"] with ", " gives "A, B".
     * An empty list makes get(-1) throw.
     */
    public static String implode(String glue, List<String> pieces)
    {
        StringBuilder ret = new StringBuilder();
        for(int i=0; i<pieces.size()-1; i++) {
            if(!pieces.get(i).matches(" *")){
                ret.append(pieces.get(i));
                ret.append(glue);
            }
        }
        return ret.append(((String)pieces.get(pieces.size()-1)).trim()).toString();
    }

    /**
     * Only group threads take a new name here. One-to-one headers keep the name chosen in
     * onResume.
     */
    public void updateThreadName(String name){
        if(threadInfo.getIsGroup().matches("1")){
            headerName.setText(name);
        }
    }

    public void updateConvDataWithRefresh() {
        if(checklistFragment != null){
            checklistFragment.updateConvDataWithRefresh();
        }
    }

    /**
     * NEW_TASK together with CLEAR_TASK replaces the whole task with Home, so this screen is
     * removed without a finish() call. The dialog cannot be cancelled, so the user must confirm.
     */
    public void deleteFromThisThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new MaterialDialog.Builder(new ContextThemeWrapper(Conversation.this, R.style.AppTheme))
                        .title("Warning")
                        .titleColor(getResources().getColor(android.R.color.holo_orange_dark))
                        .content("You have been removed from this Conversation")
                        .cancelable(false)
                        .positiveText("Ok")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                Intent home = new Intent(Conversation.this, Home.class);
                                home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(home);
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * This uses the same non-cancellable dialog and the same task reset as deleteFromThisThread,
     * with a different message.
     */
    public void deleteGroup() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new MaterialDialog.Builder(new ContextThemeWrapper(Conversation.this, R.style.AppTheme))
                        .title("Warning")
                        .titleColor(getResources().getColor(android.R.color.holo_orange_dark))
                        .content("Administrator deleted this Conversation")
                        .cancelable(false)
                        .positiveText("Ok")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                Intent home = new Intent(Conversation.this, Home.class);
                                home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(home);
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Offline mode shows only the offline indicator. showOnlineFlag below brings the status text
     * back and hides the other two views.
     */
    public void showOfflineFlag(){
        typingContainer.setVisibility(View.GONE);
        threadStatus.setVisibility(View.GONE);
        offlineIndicator.setVisibility(View.VISIBLE);
    }

    public void showOnlineFlag(){
        typingContainer.setVisibility(View.GONE);
        offlineIndicator.setVisibility(View.GONE);
        threadStatus.setVisibility(View.VISIBLE);
    }

    /**
     * Like updateChatStatus, the cached path posts to the UI thread and the fallback calls each
     * found ChatFragmentNew on the calling thread.
     */
    public void updateChatStatusData(final int chatId, final int time){
        if(chatFragment != null){
            Log.d("ProcessQueue", "Is this coming here 1 ???");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    chatFragment.updateChatStatusData(chatId, time);
                }
            });
        }
        else{
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            if(fragments != null) {
                for (Fragment fragment : fragments) {
                    if(fragment instanceof ChatFragmentNew) {
                        chatFragment = (ChatFragmentNew) fragment;
                        chatFragment.updateChatStatusData(chatId, time);
                    }
                }
            }
        }
    }

}
