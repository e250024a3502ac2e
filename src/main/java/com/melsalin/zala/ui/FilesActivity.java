package com.melsalin.zala.ui;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.melsalin.zala.R;
import com.melsalin.zala.adaptors.ChatRecyclerAdapter;
import com.melsalin.zala.adaptors.FilesAdapter;
import com.melsalin.zala.adaptors.FilesGridAdapter;
import com.melsalin.zala.helpers.BackgroundProcessThread;
import com.melsalin.zala.helpers.CommonHelper;
import com.melsalin.zala.helpers.Database;
import com.melsalin.zala.helpers.DownloadFile;
import com.melsalin.zala.libs.FrescoImageViewer.ImageViewer;
import com.melsalin.zala.models.Attachments;
import com.melsalin.zala.models.FileItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A thread's files ("tid", "tName"): those stored in the files table are shown at once, then
 * files/get brings the newer ones. They show as a list (FilesAdapter) or a grid (FilesGridAdapter).
 */
public class FilesActivity extends AppCompatActivity {

    private static final String TAG = "FilesActivity";
    private static final int LIST_VIEW = 1;
    private static final int GRID_VIEW = 2;
    private int threadId = 0;
    private int selectedView = LIST_VIEW;
    private List<FileItem> files = new ArrayList<>();
    private RecyclerView filesList;
    private GridView filesGrid;
    private TextView noFiles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_files);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Drawable arrow = AppCompatResources.getDrawable(this, R.drawable.ic_arrow_back_black_24dp);
        arrow.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(arrow);

        threadId = getIntent().getIntExtra("tid", 0);
        if (getIntent().getStringExtra("tName") != null) {
            getSupportActionBar().setTitle(getIntent().getStringExtra("tName"));
            getSupportActionBar().setSubtitle("Files");
        }
        filesList = findViewById(R.id.files_list);
        filesList.setLayoutManager(new LinearLayoutManager(this));
        filesGrid = findViewById(R.id.files_grid);
        noFiles = findViewById(R.id.no_files);

        Database.initiate(this);
        showFiles();

        // 200 means new files were stored; 201 that there was nothing new.
        new BackgroundProcessThread(this).getFiles(threadId, 0, 0, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 200) {
                    showFiles();
                }
            }
        });
    }

    /**
     * Reads every stored file of the thread (Database.getFiles hands its arguments on in
     * DatabaseHandler.getFiles' order: tid, type, offset, count; a count of -1 has no limit).
     */
    private void showFiles() {
        List<FileItem> stored = Database.getFiles(threadId, 0, 0, -1);
        files = stored != null ? stored : new ArrayList<FileItem>();
        noFiles.setVisibility(files.isEmpty() ? View.VISIBLE : View.GONE);
        if (selectedView == GRID_VIEW) {
            filesList.setVisibility(View.GONE);
            filesGrid.setVisibility(View.VISIBLE);
            filesGrid.setAdapter(new FilesGridAdapter(this, files, selectedView));
        } else {
            filesGrid.setVisibility(View.GONE);
            filesList.setVisibility(View.VISIBLE);
            filesList.setAdapter(new FilesAdapter(this, files, selectedView));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_files_action, menu);
        menu.findItem(R.id.action_files_view).setTitle(selectedView == GRID_VIEW ? "List" : "Grid");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.action_files_view) {
            selectedView = selectedView == GRID_VIEW ? LIST_VIEW : GRID_VIEW;
            item.setTitle(selectedView == GRID_VIEW ? "List" : "Grid");
            showFiles();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A row's tap, as in the chat: a photo opens in the image viewer; any other file is handed to a
     * viewer, downloaded first (DownloadFile opens it then) when the download folder lacks it.
     */
    public void openFile(FileItem fileItem) {
        File local = new File(CommonHelper.getDownloadFolder(), fileItem.getName());
        if (fileItem.getType() == 1) {
            new ImageViewer.Builder(this, Collections.singletonList(fileItem.getFullPath())).hideStatusBar(true).build().show();
        } else if (local.exists()) {
            ChatRecyclerAdapter.openFile(this, local.getPath(), fileItem.getName());
        } else {
            Attachments attachments = new Attachments();
            attachments.setName(fileItem.getName());
            new DownloadFile(this, attachments).execute(fileItem.getFullPath());
        }
    }
}
