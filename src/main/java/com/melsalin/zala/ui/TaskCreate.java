/*
 * Runs the screen that composes a new task inside a thread, whose rows are a list of JSON row
 * descriptors in pageElements that fillData builds and TaskCreateRecyclerAdapter draws. Draft
 * name, description, due date and priority are read from the TASK_PREFERENCES file when rows are
 * built and written back there on back press, and the file is cleared after the add button passes
 * the adapter's task to Tasks.createTask. The attachments list is shared state: AttachmentsHelper
 * callbacks, removals and the image viewer all read or replace it, then call fillData so the
 * attachment rows match it. Picker, date and user callbacks are forwarded to the adapter, which
 * holds the edited values.
 */
package com.melsalin.zala.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.google.gson.Gson;
import com.melsalin.zala.R;
import com.melsalin.zala.adaptors.GridViewAttachAdapter;
import com.melsalin.zala.adaptors.ListSelectAdapter;
import com.melsalin.zala.adaptors.TaskCreateRecyclerAdapter;
import com.melsalin.zala.adaptors.UserSelectAdapter;
import com.melsalin.zala.helpers.AttachmentsHelper;
import com.melsalin.zala.helpers.CommonHelper;
import com.melsalin.zala.helpers.Database;
import com.melsalin.zala.helpers.DateTimePicker;
import com.melsalin.zala.helpers.ImageOverlayView;
import com.melsalin.zala.helpers.NetworkConnectivity;
import com.melsalin.zala.libs.FrescoImageViewer.ImageViewer;
import com.melsalin.zala.models.Attachments;
import com.melsalin.zala.models.MyLists;
import com.melsalin.zala.models.MyThreads;
import com.melsalin.zala.models.Tasks;
import com.melsalin.zala.models.ThreadUsers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskCreate extends AppCompatActivity implements TaskCreateRecyclerAdapter.TaskCreateAdapterCallback,ListSelectAdapter.ListsAdapterCallback, DateTimePicker.OnDateTimeSetListener, UserSelectAdapter.UserAdapterCallback, GridViewAttachAdapter.RemoveAttachment, AttachmentsHelper.OnCompleteListener {

    private static final String TAG = TaskCreate.class.getSimpleName();

    private static final String PREF_NAME = "USER_PREFERENCES";
    private static final String TASK_PREF_NAME = "TASK_PREFERENCES";
    /**
     * Row descriptors in display order, each with an integer "type" that the adapter uses to
     * choose the row; fillData clears and refills it in place.
     */
    List<JSONObject> pageElements = new ArrayList<>();

    RecyclerView mainListContainer;
    TaskCreateRecyclerAdapter taskCreateAdapter;
    LinearLayoutManager llm;
    AttachmentsHelper attachmentHelper;
    Button taskAddButton;
    FragmentManager fm;
    SharedPreferences sharedPreference;
    SharedPreferences taskSharedPreference;
    NetworkConnectivity connectivity;
    SharedPreferences.Editor editor;
    SharedPreferences.Editor taskPrefEditor;
    Gson gson = new Gson();
    /**
     * Thread id from the launching intent; 0 means no rows are built in onCreate, so
     * taskCreateAdapter stays null.
     */
    private int tid = 0;
    int currentUserId = 0;
    int listId = 0;
    /**
     * Thread users loaded by fillData and handed to the assign-users row (type 4) under
     * "threadUsers".
     */
    Map<Integer,ThreadUsers> users = new HashMap<Integer, ThreadUsers>();
    List<Integer> globalApiUsers = new ArrayList<>();
    MyThreads threadData = new MyThreads();
    /**
     * Incremented on each toolbar add action; it is not read anywhere else in this class.
     */
    int count = 1;
    boolean fromShare = false;
    String threadName = "";
    String taskNameStr = null;
    /**
     * Attachments shown as type 8 rows; stays null until fillData or updateAttachments sets it.
     */
    List<Attachments> attachments;
    ArrayList<Attachments> localAttachments = new ArrayList<>();

    private ImageViewer imageViewer;
    ImageOverlayView imageOverlay;

    /**
     * filePaths, fileData and fileIndex are rebuilt together by showImagePopup: the URL and the
     * JSON details for image i share index i, and fileIndex maps a file path back to that index.
     */
    List<String> filePaths = new ArrayList<>();
    List<JSONObject> fileData = new ArrayList<>();
    Map<String, Integer> fileIndex = new HashMap<>();
    int imageCount = 0;





    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dim-behind flag set here is cleared again below on Lollipop and later, so only older
        // devices keep it.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        setContentView(R.layout.activity_task_create);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        taskAddButton = (Button) findViewById(R.id.add_task);
        // Starts disabled and is enabled only through enableAddButton, so a screen whose adapter
        // never calls it cannot submit.
        taskAddButton.setEnabled(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decor = findViewById(R.id.appHomeLayout);
            if (decor != null) {
                decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setStatusBarColor(Color.WHITE);
        }

        Drawable drawable = AppCompatResources.getDrawable(this, R.drawable.ic_arrow_back_black_24dp);
        drawable.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(drawable);

        sharedPreference = getSharedPreferences(PREF_NAME, TaskCreate.MODE_PRIVATE);
        editor = sharedPreference.edit();
        taskSharedPreference = getSharedPreferences(TASK_PREF_NAME, TaskCreate.MODE_PRIVATE);
        taskPrefEditor = taskSharedPreference.edit();
        // A stored UID that is not an integer string makes parseInt throw NumberFormatException; a
        // missing UID gives 0.
        currentUserId = Integer.parseInt(sharedPreference.getString("UID", "0"));

        Database.initiate(this);
        mainListContainer = (RecyclerView)findViewById(R.id.mainListContainer);

        Intent intent = getIntent();

        tid = intent.getIntExtra("tid", 0);
        listId = intent.getIntExtra("listId" , 0);
        // Only an extra equal to 1 marks a launch from a share; this decides where the home button
        // goes.
        if(intent.getIntExtra("fromShare",0) == 1)
            fromShare = true;
        taskNameStr = intent.getStringExtra("taskName");
        threadName = intent.getStringExtra("name");
        // Rows are built only for a nonzero thread id; with tid 0 the list stays empty and
        // onBackPressed falls through to the default behaviour.
        if(tid != 0)
            fillData();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            getSupportActionBar().setBackgroundDrawable(AppCompatResources.getDrawable(this,R.drawable.bottom_shadow));

        // The helper gets the same localAttachments list and this thread id; it reports results
        // back through onFilesAttachedToChat and the other helper callbacks.
        if(attachmentHelper==null)
            attachmentHelper = new AttachmentsHelper(this, 2, tid, localAttachments,false);
        else
        {
            if(attachmentHelper.isActive())
                attachmentHelper.setContext(this);
        }
        fm = getSupportFragmentManager();


        taskAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the current edits from the adapter, since the row views hold them and not
                // this activity.
                Tasks task = taskCreateAdapter.getDataOfTask();

                Tasks.createTask(TaskCreate.this,task, attachments);
                // Clearing TASK_PREFERENCES after the task is handed off means the next visit to
                // this screen starts with an empty draft instead of the one just submitted.
                taskPrefEditor.clear();
                taskPrefEditor.apply();
                taskPrefEditor.commit();
                TaskCreate.this.finish();
            }
        });
    }

    /**
     * Rebuilds every row from the database, the saved draft and the current attachments, and is
     * called again after each attachment change. With no lists for the thread it shows a dialog
     * instead, and dismissing or cancelling that dialog leaves the screen through onBackPressed.
     */
    private void fillData()
    {
        Log.d(TAG,"FILL DATA ====>>>>");
        Database.initiate(this);
        Gson gson = new Gson();
        pageElements.clear();
        Map<Integer, MyLists> lists;
        threadData = Database.getThreadInfo(tid);
        if(tid!=0)
            lists = Database.getLists(tid,0);
        else
            lists = Database.getLists(tid,0);
        if(lists==null)
        {
            lists = new HashMap<Integer, MyLists>();
        }
        if(lists.size() == 0)
        {
            new MaterialDialog.Builder(TaskCreate.this)
                    .title("Oh!!!")
                    .titleColor(getResources().getColor(R.color.colorPrimary))
                    .content("We could not find selected list or list is deleted. Please create the list and try adding item again")
                    .negativeText("Okay")
                    .negativeColor(getResources().getColor(android.R.color.black))
                    .cancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            onBackPressed();
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback(){
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which){
                            dialog.dismiss();
                            onBackPressed();
                        }} )
                    .build()
                    .show();
        }
        else {
            // Draft values saved by onBackPressed; missing keys fall back to an empty name and
            // description, due date 0 and priority 2, and the adapter receives them as its task
            // info.
            Tasks temp = new Tasks();
            temp.setName(taskSharedPreference.getString("TASK_NAME",""));
            temp.setDescription(taskSharedPreference.getString("TASK_DESCRIPTION", ""));
            temp.setDue(taskSharedPreference.getLong("TASK_DUE_DATE",0));
            temp.setPriority(taskSharedPreference.getInt("TASK_PRIORITY",2));

            if(tid!=0)
                users = Database.getThreadUsers(tid,0);
            else
                users = Database.getThreadUsers(tid,0);

            // A requested list that is no longer in the map is dropped, and the first key from the
            // map's iteration takes its place. For example listId 7 with lists {3, 5} becomes 0,
            // then whichever of 3 or 5 the HashMap yields first, not the lowest position.
            if(listId!=0 && !lists.containsKey(listId))
            {
                listId = 0;
            }
            if(listId==0)
            {
                listId = lists.entrySet().iterator().next().getKey();
            }
            if(attachments == null)
                attachments = new ArrayList<>();
            MyLists[] myListsArray = lists.values().toArray(new MyLists[0]);
            // Removing null values first keeps the comparator below from being handed a null
            // element.
            myListsArray = cleanListArray(myListsArray);
            LinkedList<MyLists> listsSort = new LinkedList<>(Arrays.asList(myListsArray));
            // Orders lists by ascending getPosition for the list picker; equal positions keep
            // their relative order because Collections.sort is stable.
            Collections.sort(listsSort, new Comparator<MyLists>() {
                @Override
                public int compare(MyLists o1, MyLists o2) {
                    if(o1.getPosition() > o2.getPosition())
                        return 1;
                    else if(o1.getPosition() < o2.getPosition())
                        return -1;
                    else
                        return 0;
                }
            });
            try{
                JSONObject header = new JSONObject();
                header.put("type",0);
                header.put("name","");
                if(taskNameStr != null) {
                    // matches("") is true only for an empty string, so a name that is blank after
                    // trimming is stored as "" and so is a null name.
                    if(!taskNameStr.trim().matches(""))
                        header.put("taskName", taskNameStr.trim());
                    else
                        header.put("taskName", "");
                }
                else
                    header.put("taskName", "");
                pageElements.add(0, header);
                JSONObject elements = new JSONObject();
                elements.put("type",1);
                elements.put("headerName","Details");
                pageElements.add(1, elements);
                elements = new JSONObject();
                elements.put("type",2);
                // Safe to dereference here because the earlier steps guarantee listId is a key of
                // lists.
                elements.put("listName",lists.get(listId).getName());
                elements.put("listId",listId);
                elements.putOpt("lists",listsSort);
                pageElements.add(2, elements);
                elements = new JSONObject();
                elements.put("type",3);
                elements.put("dueDate",0);
                pageElements.add(3, elements);
                elements = new JSONObject();
                elements.put("type",12);
                elements.put("priority",2);
                pageElements.add(4, elements);
                elements = new JSONObject();
                elements.put("type",4);
                elements.put("assignedUsers","");
                elements.putOpt("threadUsers", users);
                pageElements.add(5, elements);
                elements = new JSONObject();
                elements.put("type",5);
                elements.put("note","");
                pageElements.add(6, elements);
                elements = new JSONObject();
                elements.put("type",1);
                elements.put("headerName","Attachments");
                pageElements.add(7, elements);
                // Rows 0 to 7 are fixed, attachments follow from index 8, and the type 9 row is
                // always last. With two attachments they take 8 and 9 and the type 9 row lands at
                // 10; with none it lands at 8.
                int position = 8;
                if(attachments.size() > 0){
                    for(int i=0; i < attachments.size(); i++){
                        elements = new JSONObject();
                        elements.put("type", 8);
                        elements.put("attachment", attachments.get(i));
                        pageElements.add(position, elements);
                        position++;
                    }
                }
                elements = new JSONObject();
                elements.put("type", 9);
                pageElements.add(position, elements);

            }catch (JSONException e){
                // A JSON failure is only logged, so the adapter then receives whatever rows were
                // added before the exception.
                Log.d(TAG, "Came Here");
                Log.d(TAG, e.toString());
            }
            // The adapter and layout manager are created once; later calls swap in the rebuilt
            // rows and redraw, and the draft task info is not passed again.
            if(taskCreateAdapter==null) {
                taskCreateAdapter = new TaskCreateRecyclerAdapter(this, pageElements, tid, temp);
                mainListContainer.setAdapter(taskCreateAdapter);
                llm = new LinearLayoutManager(this);
                llm.setSmoothScrollbarEnabled(true);
                llm.scrollToPosition(0);
                mainListContainer.setLayoutManager(llm);
            }
            else{
                taskCreateAdapter.setData(pageElements);
                taskCreateAdapter.notifyDataSetChanged();
            }
            mainListContainer.setFocusable(false);
        }
    }

    /**
     * Returns a new array with every null entry removed and the others in their original order; an
     * empty or all-null input gives an empty array.
     */
    public static MyLists[] cleanListArray(MyLists[] arr) {
        // Creating a List of MyLists values from array
        List<MyLists> temp = new ArrayList<>(Arrays.asList(arr));

        // Removing all the objects from temp array list of type null
        temp.removeAll(Collections.singleton(null));

        // Returning the List back into MyLists[] array
        return temp.toArray(new MyLists[temp.size()]);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Connectivity is checked on every resume, so the offline notice appears again each time
        // the screen returns without a network.
        connectivity = new NetworkConnectivity(this);
        if (!connectivity.isNetworkAvailable()) {
            CommonHelper.showNotice(this, "No Internet. Offline mode");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case android.R.id.home:
                // After a share launch, going up opens the conversation for this thread with the
                // share flag and thread name, clearing activities above it, instead of returning
                // to the previous screen. That path skips onBackPressed, so no draft is saved.
                if(fromShare) {
                    Intent i = new Intent(this, Conversation.class);
                    i.putExtra("id", tid);
                    i.putExtra("fromShare", 1);
                    i.putExtra("name", threadName);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.startActivity(i);
                    finish();
                }
                else{
                    onBackPressed();
                }
                break;
            case R.id.action_task_add:
                count += 1;
                // Adding another task row is delegated to the adapter; taskCreateAdapter is only
                // set once fillData has run.
                taskCreateAdapter.addTask();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onBackPressed() {
        if(taskCreateAdapter == null) {
            super.onBackPressed();
            return;
        }
        Tasks taskInfo = taskCreateAdapter.getUpdatedTaskInfo();
        // A null name leaves the previously stored TASK_NAME unchanged, while a blank one
        // overwrites it with "".
        if(taskInfo.getName() != null) {
            if(!taskInfo.getName().trim().matches(""))
                taskPrefEditor.putString("TASK_NAME",taskInfo.getName().trim());
            else
                taskPrefEditor.putString("TASK_NAME","");
        }
        // Only a non-blank description is written, so a null or cleared description leaves the
        // earlier stored TASK_DESCRIPTION in place.
        if(taskInfo.getDescription() != null && !taskInfo.getDescription().trim().matches("")) {
            if(!taskInfo.getDescription().trim().matches(""))
                taskPrefEditor.putString("TASK_DESCRIPTION",taskInfo.getDescription().trim());
            else
                taskPrefEditor.putString("TASK_DESCRIPTION","");
        }
        taskPrefEditor.putInt("TASK_PRIORITY",taskInfo.getPriority());
        // Any due value of 0 or below is stored as 0, the same default that fillData reads back.
        if(taskInfo.getDue() > 0)
            taskPrefEditor.putLong("TASK_DUE_DATE",taskInfo.getDue());
        else
            taskPrefEditor.putLong("TASK_DUE_DATE",0);

        boolean show_info_popup = false;

        if((taskInfo.getAssignedTo()!= null && !taskInfo.getAssignedTo().matches("")) || (attachments != null && attachments.size() > 0))
            show_info_popup = true;

        // The draft is written before the warning dialog, so name, description, priority and due
        // date persist whichever button the user picks.
        taskPrefEditor.apply();
        taskPrefEditor.commit();
        if(show_info_popup)
        {
            new MaterialDialog.Builder(TaskCreate.this)
                    .title("Warning")
                    .titleColor(getResources().getColor(R.color.task_priority_high))
                    .content(getString(R.string.task_create_back_press_warning))
                    .positiveText("Cancel")
                    .cancelable(true)
                    .negativeText("Discard")
                    .onPositive(new MaterialDialog.SingleButtonCallback(){
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which){
                            dialog.dismiss();
                        }} )

                    .onNegative(new MaterialDialog.SingleButtonCallback(){
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which){
                            // Discard empties the assignee and the attachments and then calls
                            // onBackPressed again. That second pass finds nothing to warn about
                            // and goes back, for example assignee "4" with one attachment first
                            // shows the dialog, then after Discard exits directly.
                            taskInfo.setAssignedTo("");
                            attachments = new ArrayList<>();
                            taskCreateAdapter.setTaskInfo(taskInfo);
                            onBackPressed();
                        }} )
                    .build()
                    .show();
        }
        else
            super.onBackPressed();
    }

    /**
     * Finds the last attachment whose local id matches, removes it by index, and rebuilds the rows
     * so the removed attachment row disappears.
     */
    @Override
    public void RemoveAtt(int localId) {
        if(attachments.size() > 0){
            int removePosition = -1;
            for(int i=0; i < attachments.size(); i++)
            {
                if(attachments.get(i).getLocalId() == localId)
                    removePosition = i;
            }
            attachments.remove(removePosition);
        }
        fillData();
    }
    @Override
    public void disableAddButton() {
        taskAddButton.setEnabled(false);
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 9999 results go to the adapter, and every other code goes to the attachment
        // helper.
        if(requestCode == 9999)
            taskCreateAdapter.onActivityResult(requestCode, resultCode, data);
        else
            attachmentHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The helper sees the permission result before the superclass handles it.
        attachmentHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void setUsers(Map<Integer, Integer> usersMap) {
    }

    @Override
    public void enableAddButton() {
        taskAddButton.setEnabled(true);
    }

    @Override
    public void updateAttachments(List<Attachments> attachmentsArray) {
        // Replaces the shared list reference rather than copying it, then rebuilds the rows from
        // it.
        attachments = attachmentsArray;
        fillData();
    }

    @Override
    public void launchAttachmentSelector() {

        // Any exception from dismissing the helper is swallowed so that show is always reached.
        try {
            attachmentHelper.dismiss();
        }catch (Exception e){
        }
        attachmentHelper.show(fm, "Dialog Fragment");
    }

    @Override
    public void RemoveAtt(int aid, int localId) {

    }

    @Override
    public void showImagePopup(String localPath) {
        filePaths =  new ArrayList<>();
        fileData = new ArrayList<>();
        fileIndex = new HashMap<>();
        imageCount = 0;

        if(attachments.size() > 0){
            for(int i=0; i < attachments.size(); i++)
            {
                try{
                    if(attachments.get(i).getIsPhoto() == 1)
                    {
                        String downloadUrl = "";
                        JSONObject response = new JSONObject();
                        response = gson.fromJson(attachments.get(i).getAttachmentData(), JSONObject.class);
                        boolean isDownloaded = false;
                        String filePath = "";
                        File file;
                        //Local file first
                        if(!attachments.get(i).getLocalPath().matches("")){
                            //check if exists
                            file = new File(attachments.get(i).getLocalPath());
                            if(file.exists() && file.isFile()){
                                filePath = attachments.get(i).getLocalPath();
                                downloadUrl = "file://" + attachments.get(i).getLocalPath();
                                isDownloaded = true;
                            }
                        }
                        // The thumbnail is used only when no existing local file supplied a URL,
                        // so a local copy always wins.
                        if(downloadUrl.matches(""))
                        {
                            if(response.has("thumb_m")){
                                downloadUrl = response.getString("thumb_m");
                                filePath = response.getString("thumb_m");
                            }
                        }
                        if(!downloadUrl.matches("")) {
                            JSONObject imageSetData = new JSONObject();
                            Attachments a = attachments.get(i);
                            imageSetData.put("isDownloaded", isDownloaded);
                            imageSetData.put("filePath", filePath);
                            imageSetData.put("downloadUrl",downloadUrl);
                            imageSetData.put("attachment", a);
                            filePaths.add(imageCount, downloadUrl);
                            fileData.add(imageCount, imageSetData);
                            // The key is the local path or the thumbnail URL, so a remote-only
                            // image can be opened only when localPath equals that URL; a repeated
                            // path keeps the later index.
                            fileIndex.put(filePath,imageCount);
                            ++imageCount;
                        }
                    }
                }catch (Exception e){
                    // A failure while reading one attachment skips only that attachment, so the
                    // rest of the gallery is still built.
                    e.printStackTrace();
                }
            }
        }
        // When localPath names no collected image, no viewer is opened.
        if(fileIndex.get(localPath)!= null){
            imageOverlay = new ImageOverlayView(this,fileData.get(fileIndex.get(localPath)));
            GenericDraweeHierarchyBuilder builder =
                    GenericDraweeHierarchyBuilder.newInstance(getResources())
                            .setFailureImage(R.drawable.image_failed_white)
                            .setProgressBarImage(R.drawable.image_loading_white)
                            .setPlaceholderImage(R.drawable.image_loading_white)
                            .setFailureImage(R.drawable.image_failed_white)
                            .setFailureImageScaleType(ScalingUtils.ScaleType.CENTER_INSIDE)
                            .setRetryImage(R.drawable.ic_retry)
                            .setRetryImageScaleType(ScalingUtils.ScaleType.CENTER_INSIDE);
            // Any earlier viewer is dismissed before a new one replaces the field.
            if(imageViewer!=null)
                imageViewer.onDismiss();
            imageViewer = new ImageViewer.Builder(this, filePaths)
                    .setStartPosition(fileIndex.get(localPath))
                    .hideStatusBar(true)
                    .setImageChangeListener(getImageChangeListener())
                    .setOverlayView(imageOverlay)
                    .setCustomDraweeHierarchyBuilder(builder)
                    .build();
            imageViewer.show();
        }
    }
    /**
     * Returns a listener that points the overlay at the URL and JSON details of the image now
     * shown. It indexes filePaths and fileData as left by the latest showImagePopup, which built
     * the gallery from those same lists.
     */
    private ImageViewer.OnImageChangeListener getImageChangeListener() {
        return new ImageViewer.OnImageChangeListener() {
            @Override
            public void onImageChange(int position) {
                String url = filePaths.get(position);
                imageOverlay.setFileUri(url);
                JSONObject  d = fileData.get(position);
                imageOverlay.setData(d);
            }
        };
    }

    @Override
    public void selectedList(int id, String name) {
        // Only the id is kept; the next fillData call uses it to choose the list row.
        listId = id;
    }

    @Override
    public void selectedUser(int iAssignedId, String iAssignedName, int resetOptions) {
        // The adapter owns the assignee row, so the selection and resetOptions are passed to it
        // unchanged.
        taskCreateAdapter.selectedUser(iAssignedId, iAssignedName, resetOptions);
    }

    @Override
    public void DateTimeSet(Date dateTime) {
        // The chosen date goes straight to the adapter, which keeps the due date.
        taskCreateAdapter.DateTimeSet(dateTime);
    }

    @Override
    public void ClearDateTime() {
        // Clearing the date is likewise left to the adapter.
        taskCreateAdapter.ClearDateTime();
    }

    @Override
    public void onFilesAttachedToChat(ArrayList<Attachments> attached, int tid) {
        for(int i=0; i<attached.size(); i++)
        {
            attachments.add(attached.get(i));
        }
        attached.clear();
        fillData();
    }

    @Override
    public void onFilesAttachedToComment(ArrayList<Attachments> attached, int tid) {

    }
}
