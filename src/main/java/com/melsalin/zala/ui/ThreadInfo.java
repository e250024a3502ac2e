package com.melsalin.zala.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.melsalin.zala.AppClass;
import com.melsalin.zala.R;
import com.melsalin.zala.adaptors.ThreadUsersAdapter;
import com.melsalin.zala.helpers.BackgroundProcessThread;
import com.melsalin.zala.helpers.CommonHelper;
import com.melsalin.zala.helpers.Database;
import com.melsalin.zala.helpers.LetterTileProvider;
import com.melsalin.zala.libs.FilePicker.FilePickerBuilder;
import com.melsalin.zala.models.ChatMessage;
import com.melsalin.zala.models.MyThreads;
import com.melsalin.zala.models.Queue;
import com.melsalin.zala.models.ThreadUsers;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * A thread's details: its picture and name, and its members through ThreadUsersAdapter, whose rows
 * report back here (add people, leave or delete the group, admin changes). Every change is made
 * locally first and queued for the server, as the other thread actions are.
 */
public class ThreadInfo extends AppCompatActivity implements ThreadUsersAdapter.ThreadUserActions {

    private static final String TAG = "ThreadInfo";
    private static final String PREF_NAME = "USER_PREFERENCES";
    private int threadId = 0;
    private int currentUserId = 0;
    private MyThreads thread;
    private boolean isGroup = false;
    private boolean isAdmin = false;
    private HashMap<Integer, String> added = new HashMap<>();
    private ThreadUsersAdapter adapter;
    private RecyclerView participantsView;
    private SimpleDraweeView threadPicture;
    private ImageView threadLetterPicture;
    private TextView threadName, changePicture;
    private LetterTileProvider tileProvider;
    private int tileSize;
    SharedPreferences sharedPreferences;
    Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thread_info);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Drawable arrow = AppCompatResources.getDrawable(this, R.drawable.ic_arrow_back_black_24dp);
        arrow.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(arrow);

        threadId = getIntent().getIntExtra("id", 0);
        sharedPreferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        currentUserId = Integer.parseInt(sharedPreferences.getString("UID", "0"));
        Database.initiate(this);

        tileSize = getResources().getDimensionPixelSize(R.dimen.letter_tile_size);
        tileProvider = new LetterTileProvider(this, CommonHelper.convertDpToPixel(this, 10), true);
        threadPicture = findViewById(R.id.threadPicture);
        threadLetterPicture = findViewById(R.id.threadLetterPicture);
        threadName = findViewById(R.id.threadName);
        changePicture = findViewById(R.id.changePicture);
        participantsView = findViewById(R.id.participants);
        participantsView.setLayoutManager(new LinearLayoutManager(this));

        changePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new FilePickerBuilder()
                        .setMaxCount(1)
                        .showGifs(false)
                        .enableCameraSupport(false)
                        .setActivityTheme(R.style.LibAppTheme)
                        .pickPhoto(ThreadInfo.this);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((AppClass) getApplicationContext()).threadInfo = this;
        loadThread();

        // The members come from threads/info; code 200 means they were stored, so the list is
        // read again.
        try {
            new BackgroundProcessThread(this).updateThreadsData(threadId, new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 200) {
                        loadThread();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the stored thread and its members. Groups get the extra rows of the adapter: add
     * people and delete for admins, leave for every member.
     */
    private void loadThread() {
        thread = Database.getThreadInfo(threadId);
        if (thread == null) {
            return;
        }
        isGroup = thread.getIsGroup() != null && thread.getIsGroup().matches("1");
        threadName.setText(thread.getName());
        changePicture.setVisibility(isGroup ? View.VISIBLE : View.GONE);
        showPicture(thread.getPicture());

        List<ThreadUsers> usersList = new ArrayList<>();
        added = new HashMap<>();
        isAdmin = false;
        ThreadUsers[] participants = Database.getParticipents(threadId);
        if (participants != null) {
            for (ThreadUsers user : participants) {
                // The one-to-one thread with each other member backs the adapter's "Start
                // Conversation" and "View Profile".
                if (user.getUid() != currentUserId) {
                    user.setThreadId(Database.getCommonThread(user.getUid()));
                } else if (isGroup && user.getAdmin() == 1) {
                    isAdmin = true;
                }
                usersList.add(user);
                added.put(user.getUid(), user.getPhoneNumber());
            }
        }
        if (isGroup) {
            if (isAdmin) {
                usersList.add(0, headerRow(1));
            }
            usersList.add(headerRow(3));
            if (isAdmin) {
                usersList.add(headerRow(2));
            }
        }

        if (adapter == null) {
            adapter = new ThreadUsersAdapter(usersList, this, isAdmin, threadId, isGroup);
            participantsView.setAdapter(adapter);
        } else {
            adapter.setData(usersList, isAdmin);
            adapter.notifyDataSetChanged();
        }
    }

    private ThreadUsers headerRow(int type) {
        ThreadUsers row = new ThreadUsers();
        row.setIsHeader(type);
        return row;
    }

    /**
     * The thread's picture, or a letter tile in the thread's colour (stored without "#").
     */
    private void showPicture(String picture) {
        if (picture != null && !picture.trim().matches("")) {
            threadLetterPicture.setVisibility(View.GONE);
            threadPicture.setVisibility(View.VISIBLE);
            threadPicture.setImageURI(Uri.parse(picture));
        } else {
            threadPicture.setVisibility(View.GONE);
            threadLetterPicture.setVisibility(View.VISIBLE);
            Bitmap letterTile;
            if (thread.getColor() != null && !thread.getColor().matches("")) {
                letterTile = tileProvider.getLetterTile(thread.getName(), "key", tileSize, tileSize, "#" + thread.getColor());
            } else {
                letterTile = tileProvider.getLetterTile(thread.getName(), "key", tileSize, tileSize);
            }
            threadLetterPicture.setImageDrawable(new BitmapDrawable(getResources(), letterTile));
        }
    }

    @Override
    public void addPeople() {
        Intent intent = new Intent(ThreadInfo.this, AddPeopleToConversation.class);
        intent.putExtra("tid", threadId);
        intent.putExtra("threadName", thread.getName());
        intent.putExtra("added", added);
        startActivity(intent);
    }

    /**
     * Adds a local "You left" message and queues api/threads/leave with that message as its
     * source, so the queue gives the message the server's chat id when the reply comes.
     */
    @Override
    public void leaveGroup() {
        ChatMessage msg = new ChatMessage();
        msg.setTid(threadId);
        msg.setMessage("You left");
        msg.setAttachmentId(0);
        msg.setCreatorId(currentUserId);
        msg.setCreatedTime(new Date().getTime() / 1000);
        long chatId = Database.addChatMessage(msg);
        queueThreadAction("api/threads/leave", (int) chatId, 0);
        finish();
    }

    @Override
    public void deleteGroup() {
        queueThreadAction("api/threads/delete", threadId, 0);
        Database.deleteThreads(String.valueOf(threadId));
        Intent intent = new Intent(ThreadInfo.this, Home.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void addAsAdmin(int uid) {
        updateMember(uid, 0, 1);
        queueThreadAction("api/threads/addAdmin", threadId, uid);
    }

    @Override
    public void removeAsAdmin(int uid) {
        updateMember(uid, 0, 0);
        queueThreadAction("api/threads/removeAdmin", threadId, uid);
    }

    @Override
    public void removeFromGroup(int uid) {
        updateMember(uid, 1, 0);
        queueThreadAction("api/threads/removeUser", threadId, uid);
    }

    /**
     * Rewrites the member's usersPerThread row (archived hides it from the list) and shows the
     * list again.
     */
    private void updateMember(int uid, int archived, int admin) {
        int connectId = Database.getLocalUsersConnectId(threadId, uid);
        if (connectId > 0) {
            ThreadUsers connection = new ThreadUsers();
            connection.setId(connectId);
            connection.setThreadId(threadId);
            connection.setUid(uid);
            connection.setArchived(archived);
            connection.setAdmin(admin);
            Database.updateConnections(new ThreadUsers[]{connection});
        }
        loadThread();
    }

    /**
     * Queues a thread request with tid, the member's uid when given, and z for the thread summary.
     */
    private void queueThreadAction(String endpoint, int sourceId, int uid) {
        JSONObject data = new JSONObject();
        try {
            data.put("tid", threadId);
            if (uid != 0) {
                data.put("uid", uid);
            }
            data.put("z", 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Queue queue = new Queue();
        queue.setSourceId(sourceId);
        queue.setSource("threads");
        queue.setMethod("POST");
        queue.setEndpoint(endpoint);
        queue.setParams(gson.toJson(data, JSONObject.class));
        queue.setThreadId(threadId);
        Database.addQueueItems(new Queue[]{queue});
    }

    /**
     * The picked photo is queued for upload with callbackUrl "threads": once uploaded, the files
     * queue stores its path on the thread and queues api/threads/updatePicture.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != FilePickerBuilder.REQUEST_CODE_PHOTO || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        ArrayList<String> paths = data.getStringArrayListExtra(FilePickerBuilder.KEY_SELECTED_PHOTOS);
        if (paths == null || paths.isEmpty()) {
            return;
        }
        File file = new File(paths.get(0));
        try {
            JSONObject params = new JSONObject();
            params.put("md5", CommonHelper.md5(new FileInputStream(file)));
            params.put("extension", CommonHelper.getExtensionFromName(file.getName()));
            params.put("name", file.getName());
            params.put("size", file.length());
            params.put("localFilePath", file.getAbsolutePath());
            params.put("tid", threadId);
            params.put("callbackUrl", "threads");

            Queue queue = new Queue();
            queue.setSourceId(threadId);
            queue.setIsFileUpload(1);
            queue.setSource("threads");
            queue.setMethod("POST");
            queue.setEndpoint("api/uploads");
            queue.setParams(gson.toJson(params, JSONObject.class));
            queue.setThreadId(threadId);
            Database.addQueueItems(new Queue[]{queue});
            showPicture(Uri.fromFile(file).toString());
        } catch (Exception e) {
            Log.d(TAG, "Picture not queued");
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
