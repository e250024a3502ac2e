/*
 * Receives content that another app shares through ACTION_SEND or ACTION_SEND_MULTIPLE, lists the
 * local threads so the user can pick a target, and then hands the content to that thread. onCreate
 * sorts the intent by MIME type, keeps the text or URI(s) in fields, sets the isImageFile or
 * isOtherFile flag, reads the user id and upload limit from preferences, and fills the searchable
 * list through fillThreads. The ShareThreadsCallback methods receive the chosen thread's id and
 * name. Text opens a chat or checklist screen directly. AddImage turns each shared URI into a
 * local File, checks its size and builds Attachments, and onFilesAttachedToChat stores them as
 * chat messages and queues their uploads before the conversation opens.
 */
package com.melsalin.zala.ui;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.design.widget.AppBarLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.miguelcatalan.materialsearchview.MaterialSearchView;
import com.melsalin.zala.R;
import com.melsalin.zala.adaptors.ShareContactsAdapter;
import com.melsalin.zala.helpers.CheckPermission;
import com.melsalin.zala.helpers.CommonHelper;
import com.melsalin.zala.helpers.Database;
import com.melsalin.zala.helpers.NetworkConnectivity;
import com.melsalin.zala.models.Attachments;
import com.melsalin.zala.models.ChatMessage;
import com.melsalin.zala.models.Queue;
import com.melsalin.zala.models.ShareThreads;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the adapter's ShareThreadsCallback, so the target-selection handlers below run after
 * the user taps a thread in the list that fillThreads builds.
 */
public class ThreadsActivity extends AppCompatActivity implements ShareContactsAdapter.ShareThreadsCallback  {

    AppBarLayout appBarlayout;
    NetworkConnectivity connectivity;
    FrameLayout searchContainer;
    MaterialSearchView searchView;
    ShareContactsAdapter threadsAdapter;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    /**
     * Parsed from the "UID" preference in onCreate and stamped as creator on every attachment and
     * chat message built here; it stays 0 when the preference is absent.
     */
    private int currentUserId = 0;


    private final static String PREF_NAME = "USER_PREFERENCES";
    private static final String TAG = "ThreadsActivity";

    /**
     * Set in onCreate when the shared MIME type starts with "image/", for single and multiple
     * sends; together with isOtherFile it decides whether storage permission is requested and how
     * the adapter is constructed.
     */
    boolean isImageFile = false;
    /**
     * Set in onCreate for video and every other non-text, non-image single share; AddImage takes
     * its file branch only when imageUri is null and this flag is true.
     */
    boolean isOtherFile = false;

    Gson gson = new Gson();

    /**
     * Only the field matching the incoming intent gets a value: text/plain fills sharedText, a
     * single image fills imageUri, other single files fill otherUri, and multiple images fill
     * imageUris; the rest stay null.
     */
    String sharedText = null;
    Uri imageUri = null;
    Uri otherUri = null;
    ArrayList<Uri> imageUris = null;

    Attachments imageAttachment = new Attachments();

    /**
     * Byte limit read from the "UPLOAD_LIMIT" preference; -1, the default when the preference is
     * missing, skips the size check in every AddImage branch.
     */
    private long maxFileSize = (long) 0;
    /**
     * Request code passed to CheckPermission and matched again in onRequestPermissionsResult.
     */
    private static final int MULTIPLE_PERMISSIONS = 10238;

    /**
     * Accumulates the attachments built by AddImage; onFilesAttachedToChat empties it after
     * storing them, so each share starts from an empty list.
     */
    ArrayList<Attachments> localAttachments = new ArrayList<>();

    /**
     * Sets up the toolbar and search, then classifies the share intent before reading preferences
     * and doing the first list fill, so the flags are known when fillThreads builds the adapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_threads);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // From Lollipop on, the window draws the status bar itself so it can take the header
        // color; older versions keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.superHeaderColor));
        }

        this.appBarlayout = (AppBarLayout) findViewById(R.id.app_bar_layout);
        this.searchContainer = (FrameLayout) this.findViewById(R.id.searchContainer);
        this.searchView = (MaterialSearchView) this.findViewById(R.id.search_view);

        // One tinted arrow drawable serves both as the toolbar's up indicator and as the search
        // view's back icon.
        Drawable upArrow = AppCompatResources.getDrawable(this, R.drawable.ic_arrow_back_black_24dp);
        upArrow.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        this.searchView.setVoiceSearch(true);
        this.searchView.setBackIcon(upArrow);
        this.searchView.setCursorDrawable(R.drawable.primary_cursor);

        // Every text change re-queries the thread list with the typed filter; submit does the
        // same, drops focus, and returns true to mark the event handled.
        this.searchView.setOnQueryTextListener((MaterialSearchView.OnQueryTextListener) new MaterialSearchView.OnQueryTextListener() {

            public boolean onQueryTextSubmit(String query) {
                fillThreads(query);
                searchView.clearFocus();
                return true;
            }

            public boolean onQueryTextChange(String newText) {
                fillThreads(newText);
                return false;
            }
        });

        // While the search view is open, the app bar is hidden and collapsed without animation,
        // and the search container is raised above it; closing reverses this with an animated
        // expand.
        this.searchView.setOnSearchViewListener((MaterialSearchView.SearchViewListener) new MaterialSearchView.SearchViewListener() {

            public void onSearchViewShown() {
                searchView.setVisibility(View.VISIBLE);
                appBarlayout.setVisibility(View.INVISIBLE);
                appBarlayout.setExpanded(false, false);
                searchContainer.bringToFront();
            }

            public void onSearchViewClosed() {
                appBarlayout.setVisibility(View.VISIBLE);
                appBarlayout.setExpanded(true, true);
                searchView.setVisibility(View.INVISIBLE);
            }
        });

        this.setTitle("Send to...");

        // Below Lollipop, the action bar gets a bottom-shadow drawable as its background.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            getSupportActionBar().setBackgroundDrawable(AppCompatResources.getDrawable(this, R.drawable.bottom_shadow));
        }


        // A null action or type leaves every flag false and every source null. Example: type
        // "application/pdf" with ACTION_SEND goes to the final else, sets isOtherFile, and stores
        // EXTRA_STREAM in otherUri. A multiple send whose type does not start with "image/" sets
        // nothing.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                handleSendText(intent); // Handle text being sent
            } else if (type.startsWith("image/")) {
                Log.d(TAG, "Image Share");
                isImageFile = true;
                handleSendImage(intent); // Handle single image being sent
            } else if (type.startsWith("video/")) {
                Log.d(TAG, "VIDEO Share");
                isOtherFile = true;
                handleSendFile(intent); // Handle single file being sent
            } else {
                Log.d(TAG, "OTHER FILE Share");
                isOtherFile = true;
                handleSendFile(intent); // Handle single file being sent
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                isImageFile = true;
                handleSendMultipleImages(intent); // Handle multiple images being sent
            }
        }

        CommonHelper.checkCrons(this);


        // Storage permission is only requested when a file or image is being shared; plain text
        // skips it.
        if (isImageFile || isOtherFile) {
            String[] permissions = new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };

            CheckPermission checkPermission = new CheckPermission(this, MULTIPLE_PERMISSIONS);

            checkPermission.multiProcess(permissions);
            // The settings dialog appears only when the permission is still missing after
            // multiProcess, checkPermission.isDNDOn() is true, and the device runs Marshmallow or
            // later.
            if (!checkPermission.hasPermissions(this, permissions) && checkPermission.isDNDOn()
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Opens the app's system settings page so the user can grant the
                        // permission by hand.
                        CommonHelper.openAppSettingsPage(ThreadsActivity.this);
                    }
                };
                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.grantAccessCameraAndStorage))
                        .setPositiveButton("Go to Settings", listener)
                        .setNegativeButton("Cancel", null)
                        .create()
                        .show();
            }
        }


        // The editor created here is shared by the callback methods, which write VISIBLE_FRAG_
        // keys through it.
        this.sharedPreferences = this.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        this.editor = this.sharedPreferences.edit();
        // Both stored values are strings and must hold decimal numbers; parseInt and parseLong
        // throw NumberFormatException otherwise.
        this.currentUserId = Integer.parseInt(this.sharedPreferences.getString("UID", "0"));
        this.maxFileSize = Long.parseLong(this.sharedPreferences.getString("UPLOAD_LIMIT", "-1"));

        // The first fill uses an empty filter; later fills come from the search listener.
        fillThreads("");
    }

    @Override
    protected void onResume() {
        // Connectivity is checked again on every resume, and a notice is shown when offline; the
        // screen keeps working either way.
        connectivity = new NetworkConnectivity(this);
        if (!connectivity.isNetworkAvailable()) {
            CommonHelper.showNotice(this, "No Internet. Offline mode");
        }
        super.onResume();
    }


    /**
     * Only results for MULTIPLE_PERMISSIONS with at least one entry are examined, and
     * permissionGranted stays true only if every entry equals PERMISSION_GRANTED.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == MULTIPLE_PERMISSIONS && grantResults.length > 0) {
            boolean permissionGranted = true;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = false;
                    break;
                }
            }
            if (!permissionGranted) {

            }
        }
    }

    /**
     * Queries Database.getAllSharedThreads with the filter and shows either the list or the empty
     * view. The views are looked up on each call, so it can run from onCreate and from every
     * search keystroke.
     */
    public void fillThreads(String filter) {
        Log.d("Home", "FILLING THREADS?");
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_recycler_view);
        LinearLayout emptyThreadsView = (LinearLayout) findViewById(R.id.emptyThreadsView);
        TextView message = (TextView) findViewById(R.id.no_threads);
        ProgressBar loaderThreads = (ProgressBar) findViewById(R.id.loading_threads);

        // setHasFixedSize tells RecyclerView that item changes do not resize the view itself.
        recyclerView.setHasFixedSize(true);
        recyclerView.setFocusable(true);

        this.sharedPreferences = this.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        // Chooses what the empty view shows: a value of 1 shows the no-threads message, and any
        // other value, including the default 0, shows the loading spinner.
        int firstThreadSync = this.sharedPreferences.getInt("FIRST_THREAD_SYNC", 0);
        ShareThreads[] threads = null;
        try {
            threads = Database.getAllSharedThreads(filter);
            Log.d(TAG, "THREADS");
            Log.d(TAG, gson.toJson(threads));
            if (threads != null) {
                Log.d(TAG, "Total Length => " + threads.length);
                if (threads.length > 0) {
                    recyclerView.setVisibility(View.VISIBLE);
                    emptyThreadsView.setVisibility(View.INVISIBLE);
                    // The adapter is created only on the first non-empty result; later calls pass
                    // the new array to refill on the existing adapter. If early results are empty,
                    // creation waits until a later call returns threads.
                    if (this.threadsAdapter != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        ((ShareContactsAdapter) adapter).refill(threads);
                    } else {
                        // The third argument is true whenever an image or other file is being
                        // shared, and false for text.
                        this.threadsAdapter = new ShareContactsAdapter(threads, this, (isImageFile || isOtherFile) ? true : false);
                        recyclerView.setAdapter(this.threadsAdapter);
                        this.threadsAdapter.notifyDataSetChanged();

                        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
                        recyclerView.setLayoutManager(layoutManager);

                        final DividerItemDecoration itemDecoration = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
                    }
                } else {
                    // An empty array and a null result are handled the same way, switching between
                    // message and spinner on firstThreadSync.
                    recyclerView.setVisibility(View.INVISIBLE);
                    emptyThreadsView.setVisibility(View.VISIBLE);

                    if (firstThreadSync == 1) {
                        message.setVisibility(View.VISIBLE);
                        loaderThreads.setVisibility(View.GONE);
                    } else {
                        message.setVisibility(View.GONE);
                        loaderThreads.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                recyclerView.setVisibility(View.INVISIBLE);
                emptyThreadsView.setVisibility(View.VISIBLE);

                if (firstThreadSync == 1) {
                    message.setVisibility(View.VISIBLE);
                    loaderThreads.setVisibility(View.GONE);
                } else {
                    message.setVisibility(View.GONE);
                    loaderThreads.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            // On any exception the list and the spinner are both hidden and the empty view is
            // shown; the message view keeps its previous visibility.
            Log.d(TAG, e.toString());
            e.printStackTrace();
            recyclerView.setVisibility(View.INVISIBLE);
            emptyThreadsView.setVisibility(View.VISIBLE);

            loaderThreads.setVisibility(View.GONE);
        }
    }

    /**
     * Each handleSend method copies its extra into the matching field only when the extra is
     * present, so a missing extra leaves the field null.
     */
    void handleSendImage(Intent intent) {
        Uri imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (imageUri != null) {
            this.imageUri = imageUri;
        }
    }

    void handleSendText(Intent intent) {
        String receivedText = "";
        receivedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (receivedText != null) {
            this.sharedText = receivedText;
        }

    }

    void handleSendMultipleImages(Intent intent) {
        ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (imageUris != null) {
            this.imageUris = imageUris;
        }
    }

    void handleSendFile(Intent intent) {
        Uri file = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (file != null) {
            otherUri = file;
        }
    }


    /**
     * Home acts as back. The search item is handed to the search view so tapping it opens the
     * search bar. The method always returns false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                break;

            case R.id.action_search:
                this.searchView.setMenuItem(item);
                break;
        }
        return false;
    }

    /**
     * Rebuilds the menu from R.menu.main and tints the search icon with the primary color. Any
     * failure is printed and ignored, and true is still returned so the menu is displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            menu.clear();
            this.getMenuInflater().inflate(R.menu.main, menu);
            MenuItem searchItem = menu.findItem(R.id.action_search);
            Drawable icon = AppCompatResources.getDrawable(this, R.drawable.ic_action_action_search);
            icon.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
            searchItem.setIcon(icon);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Opens the conversation with the shared text as a pre-filled message. VISIBLE_FRAG_<threadId>
     * is set to 0 here and to 1 in AddTextAsChecklist; for thread 42 the key is "VISIBLE_FRAG_42".
     * NEW_TASK|CLEAR_TOP plus finish() keeps this share screen out of the back stack.
     */
    @Override
    public void AddTextAsChat(int threadId, String name) {
        Intent intent = new Intent(this, Conversation.class);
        intent.putExtra("id", threadId);
        intent.putExtra("fromShare", 1);
        intent.putExtra("chatMessage", sharedText);
        intent.putExtra("name", name);
        this.editor.putInt("VISIBLE_FRAG_" + threadId, 0);
        this.editor.commit();
        this.editor.apply();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Opens task creation for the thread with the shared text as the task name, storing 1 under
     * the thread's VISIBLE_FRAG_ key.
     */
    @Override
    public void AddTextAsChecklist(int threadId, String name) {
        Intent intent = new Intent(this, TaskCreateNew.class);
        intent.putExtra("tid", threadId);
        intent.putExtra("name", name);
        intent.putExtra("fromShare", 1);
        intent.putExtra("taskName", sharedText);
        this.editor.putInt("VISIBLE_FRAG_" + threadId, 1);
        this.editor.commit();
        this.editor.apply();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Handles file shares. A stored single image URI is used first, then the single file when
     * isOtherFile is set, and otherwise the multiple-image list. Each URI becomes a readable File
     * outside the app's data directory and no larger than maxFileSize. Only after an attachment is
     * stored does the conversation open.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public void AddImage(int threadId, String name) {
        if (this.imageUri != null) {
            Log.d(TAG, "Image URI => " + this.imageUri.getPath());
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String mimeType;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeFile only reads the image header into outWidth
            // and outHeight without allocating pixels; for an undecodable file both are -1.
            options.inJustDecodeBounds = true;
            try {

                File decodedImageFile = new File(this.imageUri.getPath());
                if (!decodedImageFile.exists()) {
                    String imagePath = null;
                    try {
                        imagePath = CommonHelper.getPath(this, this.imageUri);
                    } catch (Exception e) {
                        imagePath = null;
                        e.printStackTrace();
                    }
                    if (imagePath != null) {
                        Log.d(TAG, imagePath + " +++++ ====");
                        decodedImageFile = new File(imagePath);
                    } else {
                        String fileName = CommonHelper.getDisplayNameColumn(this, this.imageUri, null, null);
                        Log.d(TAG, "FILE NAME => " + fileName);
                        // The extension comes from the resolver's MIME type. For example,
                        // "image/jpeg" gives "jpg" and the copy is named with suffix ".jpg". An
                        // unknown type makes the extension null, so the suffix becomes ".null".
                        String extension = mime.getExtensionFromMimeType(this.getContentResolver().getType(this.imageUri));
                        Log.d(TAG, "Extension => " + extension);

                        InputStream iStream = this.getContentResolver().openInputStream(this.imageUri);

                        // Copy the shared content into a local file
                        decodedImageFile = createImageFile("." + extension);
                        OutputStream o = new FileOutputStream(decodedImageFile);
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = iStream.read(buf)) != -1) {
                            o.write(buf, 0, len);
                        }
                        o.close();
                        Log.d(TAG, decodedImageFile.getAbsolutePath());
                    }
                }
                // Files inside the app's own data directory are rejected along with missing ones.
                // Both cases lead to the same "not exists" toast.
                if (decodedImageFile.exists() && !isAppPrivateFile(decodedImageFile)) {
                    boolean hasLimit = false;
                    // Example: with a limit of 10485760 and a 12000000-byte file, the toast shows
                    // the limit in readable form and nothing is attached or opened.
                    if (maxFileSize != -1 && maxFileSize < decodedImageFile.length()) {
                        Toast.makeText(this, "This version of Zala supports file sizes of upto " + CommonHelper.humanReadableByteCount(maxFileSize, true), Toast.LENGTH_SHORT).show();
                        hasLimit = true;
                    }

                    if (!hasLimit) {
                        mimeType = mime.getMimeTypeFromExtension(getFileExt(decodedImageFile.getName()));
                        BitmapFactory.decodeFile(decodedImageFile.getAbsolutePath(), options);
                        int imageHeight = options.outHeight;
                        int imageWidth = options.outWidth;
                        String encodedImagePath = decodedImageFile.getAbsolutePath();

                        Attachments attachment = new Attachments();
                        attachment.setLocalPath(encodedImagePath);
                        // setSize gets the length cast to int, which wraps for lengths above
                        // 2147483647 bytes; setTotalSize keeps the full length as a decimal
                        // string.
                        attachment.setSize((int) decodedImageFile.length());
                        attachment.setTotalSize(decodedImageFile.length() + "");
                        attachment.setName(decodedImageFile.getName());
                        attachment.setArchived(0);
                        attachment.setCaption("");
                        attachment.setExtension(getFileExt(decodedImageFile.getName()));
                        attachment.setIsPhoto(1);
                        attachment.setTid(threadId);
                        attachment.setMimeType(mimeType);
                        attachment.setCreator(currentUserId);
                        attachment.setImageHeight(imageHeight);
                        attachment.setImageWidth(imageWidth);

                        this.localAttachments.add(attachment);
                        Log.d(TAG, this.gson.toJson(attachment));

                        // Stores the attachment and queues its upload before navigating.
                        // onFilesAttachedToChat also empties localAttachments.
                        onFilesAttachedToChat(this.localAttachments, threadId);


                        Intent intent = new Intent(this, Conversation.class);
                        intent.putExtra("fromShare", 1);
                        intent.putExtra("id", threadId);
                        intent.putExtra("name", name);
                        this.editor.putInt("VISIBLE_FRAG_" + threadId, 0);
                        this.editor.commit();
                        this.editor.apply();
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();

                    }
                } else {
                    Toast.makeText(this, "Something went wrong! IMG not exists", 0).show();
                }

            } catch (Exception e) {
                Toast.makeText(this, "Something went wrong! Image not exists", 0).show();
                e.printStackTrace();
            }
        } else if (this.isOtherFile) {
            if (this.otherUri != null) {
                Log.d(TAG, "Image URI => " + this.otherUri.getPath());
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                String mimeType;
                try {

                    File decodedImageFile = new File(this.otherUri.getPath());
                    if (!decodedImageFile.exists()) {
                        String imagePath = null;
                        try {
                            imagePath = CommonHelper.getPath(this, this.otherUri);
                        } catch (Exception e) {
                            imagePath = null;
                            e.printStackTrace();
                        }
                        if (imagePath != null) {
                            Log.d(TAG, imagePath + " +++++ ====");
                            decodedImageFile = new File(imagePath);
                        } else {
                            String fileName = CommonHelper.getDisplayNameColumn(this, this.otherUri, null, null);
                            Log.d(TAG, "FILE NAME => " + fileName);
                            String extension = mime.getExtensionFromMimeType(this.getContentResolver().getType(this.otherUri));
                            Log.d(TAG, "Extension => " + extension);

                            InputStream iStream = this.getContentResolver().openInputStream(this.otherUri);

                            decodedImageFile = createImageFile("." + extension);
                            OutputStream o = new FileOutputStream(decodedImageFile);
                            byte[] buf = new byte[1024];
                            int len;
                            while ((len = iStream.read(buf)) != -1) {
                                o.write(buf, 0, len);
                            }
                            o.close();
                            Log.d(TAG, decodedImageFile.getAbsolutePath());
                        }
                    }
                    if (decodedImageFile.exists() && !isAppPrivateFile(decodedImageFile)) {
                        boolean hasLimit = false;
                        if (maxFileSize != -1 && maxFileSize < decodedImageFile.length()) {
                            Toast.makeText(this, "This version of Zala supports file sizes of upto " + CommonHelper.humanReadableByteCount(maxFileSize, true), Toast.LENGTH_SHORT).show();
                            hasLimit = true;
                        }

                        if (!hasLimit) {
                            mimeType = mime.getMimeTypeFromExtension(getFileExt(decodedImageFile.getName()));
                            String encodedImagePath = decodedImageFile.getAbsolutePath();

                            Attachments attachment = new Attachments();
                            // The photo flag comes from CommonHelper.getAttachmentType on the
                            // extension instead of being fixed at 1. Width and height are stored
                            // as 0 because the file is never decoded.
                            int isPhoto = CommonHelper.getAttachmentType(getFileExt(decodedImageFile.getName()));
                            attachment.setLocalPath(encodedImagePath);
                            attachment.setActualPath(encodedImagePath);
                            attachment.setSize((int) decodedImageFile.length());
                            attachment.setTotalSize(decodedImageFile.length() + "");
                            attachment.setName(decodedImageFile.getName());
                            attachment.setArchived(0);
                            attachment.setCaption("");
                            attachment.setExtension(getFileExt(decodedImageFile.getName()));
                            attachment.setIsPhoto(isPhoto);
                            attachment.setTid(threadId);
                            attachment.setMimeType(mimeType);
                            attachment.setCreator(currentUserId);
                            attachment.setImageHeight(0);
                            attachment.setImageWidth(0);

                            this.localAttachments.add(attachment);

                            onFilesAttachedToChat(this.localAttachments, threadId);

                            Intent intent = new Intent(this, Conversation.class);
                            intent.putExtra("fromShare", 1);
                            intent.putExtra("id", threadId);
                            intent.putExtra("name", name);
                            this.editor.putInt("VISIBLE_FRAG_" + threadId, 0);
                            this.editor.commit();
                            this.editor.apply();
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();

                        }
                    } else {
                        Toast.makeText(this, "Something went wrong! file not exists", 0).show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, "Something went wrong! file not exists", 0).show();
                }
            }
        } else {
            // Each URI is processed in its own try block, so a failing or oversized item is
            // skipped and the rest still go through. An oversized item shows its toast and the
            // loop continues.
            if (this.imageUris.size() > 0) {
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                String mimeType;
                BitmapFactory.Options options = new BitmapFactory.Options();
                // imagePath is declared outside the loop and reset before each item's lookup, so a
                // failed lookup never reuses the path of an earlier item.
                String imagePath = null;
                options.inJustDecodeBounds = true;
                for (int i = 0; i < this.imageUris.size(); i++) {
                    try {

                        // The same bounds-only options object is reused for every image;
                        // decodeFile overwrites outWidth and outHeight on each call.
                        File decodedImageFile = new File(this.imageUris.get(i).getPath());
                        Log.d(TAG + ":TEST", this.imageUris.get(i).getPath() + " +++++ ====");
                        if (!decodedImageFile.exists()) {
                            imagePath = null;
                            try {
                                imagePath = CommonHelper.getPath(this, this.imageUris.get(i));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (imagePath != null) {
                                Log.d(TAG, imagePath + " +++++ ====");
                                decodedImageFile = new File(imagePath);
                            } else {
                                String fileName = CommonHelper.getDisplayNameColumn(this, this.imageUris.get(i), null, null);
                                Log.d(TAG, "FILE NAME => " + fileName);
                                String extension = mime.getExtensionFromMimeType(this.getContentResolver().getType(this.imageUris.get(i)));
                                Log.d(TAG, "Extension => " + extension);

                                InputStream iStream = this.getContentResolver().openInputStream(this.imageUris.get(i));

                                decodedImageFile = createImageFile("." + extension);
                                OutputStream o = new FileOutputStream(decodedImageFile);
                                byte[] buf = new byte[1024];
                                int len;
                                while ((len = iStream.read(buf)) != -1) {
                                    o.write(buf, 0, len);
                                }
                                o.close();
                                Log.d(TAG, decodedImageFile.getAbsolutePath());
                            }
                        }
                        if (decodedImageFile.exists() && !isAppPrivateFile(decodedImageFile)) {
                            boolean hasLimit = false;
                            if (maxFileSize != -1 && maxFileSize < decodedImageFile.length()) {
                                Toast.makeText(this, "This version of Zala supports file sizes of upto " + CommonHelper.humanReadableByteCount(maxFileSize, true), Toast.LENGTH_SHORT).show();
                                hasLimit = true;
                            }

                            if (!hasLimit) {
                                mimeType = mime.getMimeTypeFromExtension(getFileExt(decodedImageFile.getName()));
                                BitmapFactory.decodeFile(decodedImageFile.getAbsolutePath(), options);
                                int imageHeight = options.outHeight;
                                int imageWidth = options.outWidth;
                                String encodedImagePath = decodedImageFile.getAbsolutePath();

                                Attachments attachment = new Attachments();
                                attachment.setLocalPath(encodedImagePath);
                                attachment.setSize((int) decodedImageFile.length());
                                attachment.setTotalSize(decodedImageFile.length() + "");
                                attachment.setName(decodedImageFile.getName());
                                attachment.setArchived(0);
                                attachment.setCaption("");
                                attachment.setExtension(getFileExt(decodedImageFile.getName()));
                                attachment.setIsPhoto(1);
                                attachment.setTid(threadId);
                                attachment.setMimeType(mimeType);
                                attachment.setCreator(currentUserId);
                                attachment.setImageHeight(imageHeight);
                                attachment.setImageWidth(imageWidth);

                                this.localAttachments.add(attachment);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                // The conversation opens only if at least one image produced an attachment; if
                // none did, the share screen stays open.
                if (this.localAttachments.size() > 0) {
                    onFilesAttachedToChat(this.localAttachments, threadId);
                    Intent intent = new Intent(this, Conversation.class);
                    intent.putExtra("fromShare", 1);
                    intent.putExtra("id", threadId);
                    intent.putExtra("name", name);
                    this.editor.putInt("VISIBLE_FRAG_" + threadId, 0);
                    this.editor.commit();
                    this.editor.apply();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            }
        }
    }

    /**
     * Creates a new empty file under a fixed app folder and its Files subfolder at the root of
     * external storage. The name is a fixed prefix, a yyyyMMdd_HHmmss timestamp and "_", then
     * random characters added by createTempFile, then the given suffix. The folders are made one
     * level at a time, parent first, because mkdir creates only the last path element.
     */
    private File createImageFile(String extension) throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "ZALA_" + timeStamp + "_";
        File storageDir = new File(Environment.getExternalStorageDirectory() + "/Zala");
        if (!storageDir.exists()) {
            storageDir.mkdir();
        }
        storageDir = new File(Environment.getExternalStorageDirectory() + "/Zala/Files");
        if (!storageDir.exists()) {
            storageDir.mkdir();
        }
        // createTempFile picks a name that does not exist yet, so two copies made in the same
        // second still get distinct files.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                extension,         /* suffix */
                storageDir      /* directory */
        );
        return image;
    }

    /**
     * Returns true only for document URIs whose COLUMN_FLAGS value includes FLAG_VIRTUAL_DOCUMENT.
     * Non-document URIs and an empty cursor, where flags stay 0, give false.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private boolean isVirtualFile(Uri uri) {
        if (!DocumentsContract.isDocumentUri(this, uri)) {
            return false;
        }

        Cursor cursor = getContentResolver().query(
                uri,
                new String[]{DocumentsContract.Document.COLUMN_FLAGS},
                null, null, null);

        int flags = 0;
        if (cursor.moveToFirst()) {
            flags = cursor.getInt(0);
        }

        cursor.close();

        return (flags & DocumentsContract.Document.FLAG_VIRTUAL_DOCUMENT) != 0;
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before matching.
     * The separator in the prefix stops a sibling from matching. Example: with data dir
     * "/data/user/0/pkg", "/data/user/0/pkg2/f" is false and "/data/user/0/pkg/f" is true.
     */
    private boolean isAppPrivateFile(File file) throws IOException {
        String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
    }

    /**
     * Returns the text after the last dot, for example "gz" for "a.tar.gz" and "JPG" for
     * "photo.JPG" with case kept. A name without a dot makes lastIndexOf return -1, so the whole
     * name comes back.
     */
    public static String getFileExt(String fileName) {
        return fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
    }


    /**
     * For each attachment it inserts the attachment row, then a chat message pointing at the local
     * file, then builds an upload queue entry tied to both ids. Afterwards the list is cleared and
     * all queue entries are added in one Database.addQueueItems call.
     */
    public void onFilesAttachedToChat(ArrayList<Attachments> attachments, int tid) {
        Log.d("AttachmentsHelper", "Attachment Size in Frag => " + attachments.size());
        if (attachments.size() > 0) {
            Queue[] queues = new Queue[attachments.size()];
            ChatMessage[] chatMessages = new ChatMessage[attachments.size()];
            for (int i = 0; i < attachments.size(); i++) {
                Log.d("AttachmentsHelper", "Attachment Number => " + i);
                Attachments attachment = attachments.get(i);
                // Thread id and task id 0 are set here regardless of what the caller stored, so
                // every attachment in the list belongs to tid.
                attachment.setTid(tid);
                attachment.setTaskId(0);
                long attachmentId = Database.addAttachment(attachment);


                ChatMessage chatMessage = new ChatMessage();
                chatMessage.setTid(tid);
                // The message text is the file name, and the attachment id on the message is 0.
                // The local file path and the JSON below let the chat show the file before any
                // upload.
                chatMessage.setMessage(attachment.getName());
                chatMessage.setAttachmentId(0);
                chatMessage.setLocalFileurl(attachment.getLocalPath());

                String json = "";
                int isImage = CommonHelper.getAttachmentType(attachment.getExtension());
                chatMessage.setIsImage(isImage);
                try {
                    org.json.JSONObject attachmentData = new org.json.JSONObject();
                    attachmentData.put("width", "" + attachment.getImageWidth());
                    attachmentData.put("height", "" + attachment.getImageHeight());
                    attachmentData.put("thumb", "file://" + attachment.getLocalPath());
                    attachmentData.put("url", "file://" + attachment.getLocalPath());
                    attachmentData.put("extension", attachment.getExtension());
                    attachmentData.put("size", attachment.getTotalSize() + "");
                    attachmentData.put("type", isImage);
                    attachmentData.put("name", attachment.getName());
                    json = this.gson.toJson(attachmentData);
                } catch (Exception e) {
                }
                Log.d(TAG, json);
                chatMessage.setAttachmentData(json);
                chatMessage.setCreatorId(this.currentUserId);
                // Creation time is in whole seconds: milliseconds divided by 1000, truncated, so
                // 12345 ms gives 12.
                chatMessage.setCreatedTime(new Date().getTime() / 1000);
                long messageId = Database.addChatMessage(chatMessage);
                chatMessage.setLocalId((int) messageId);
                chatMessages[i] = chatMessage;
                // An upload is queued only when addChatMessage returns an id other than -1.
                // Otherwise the slot in queues stays null.
                if (messageId != -1) {
                    Queue queue = new Queue();
                    org.json.JSONObject json_obj = new org.json.JSONObject();
                    try {
                        // The params record the file's md5, its path and innerChatId, the local
                        // message id, so the upload can later be matched to the chat message.
                        // sourceId links it to the attachment row.
                        json_obj.put("md5", CommonHelper.md5(new FileInputStream(attachment.getLocalPath())));
                        json_obj.put("extension", attachment.getExtension());
                        json_obj.put("name", attachment.getName());
                        json_obj.put("size", attachment.getTotalSize() + "");
                        json_obj.put("localFilePath", attachment.getLocalPath());
                        json_obj.put("tid", attachment.getTid());
                        json_obj.put("isChat", 1);
                        json_obj.put("callbackUrl", "chat");
                        json_obj.put("innerChatId", messageId);
                        String params = this.gson.toJson(json_obj, org.json.JSONObject.class);

                        queue.setSourceId((int) attachmentId);
                        queue.setIsFileUpload(1);
                        queue.setSource("attachments");
                        queue.setMethod("POST");
                        queue.setEndpoint("api/uploads");
                        queue.setParams(params);
                        queue.setThreadId(attachment.getTid());
                        // If any step above throws, queues[i] is not set, so the array handed to
                        // addQueueItems can hold nulls for failed items.
                        queues[i] = queue;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Clearing the caller's list here is what resets localAttachments between shares.
            attachments.clear();

            Log.d("AttachmentsHelper", "Messages Item => " + chatMessages.length);
            // Database.initiate is called with this activity just before the queue items are
            // written.
            Database.initiate(this);
            Database.addQueueItems(queues);
        }
    }


}
