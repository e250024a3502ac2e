/*
 * Shows one task as a scrolling list of rows and lets the user edit the task from menus, dialogs
 * and adapter callbacks. fillData rebuilds the rows from the local Database into pageElements, and
 * TaskDetailsRecyclerAdapter draws each row by its "type". Each edit updates the local tables
 * first and then adds a Queue entry (endpoint, method and JSON params) for later sync. onResume
 * starts loading: a local task gets formatComments and fillData(1), which calls refreshData, while
 * a live task shows a progress dialog and calls refreshData directly. Comments are cached in
 * commentsMap, commentsList and commentAttachments, which formatComments fills and fillData and
 * the image viewers read. Download progress and completion come back through the public progress
 * methods, which post their work to the UI thread.
 */
package com.melsalin.zala.ui;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.google.gson.Gson;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.melsalin.zala.AppClass;
import com.melsalin.zala.R;
import com.melsalin.zala.adaptors.GridViewAttachAdapter;
import com.melsalin.zala.adaptors.ListSelectAdapter;
import com.melsalin.zala.adaptors.PriorityItemsAdapter;
import com.melsalin.zala.adaptors.TaskDetailsRecyclerAdapter;
import com.melsalin.zala.adaptors.UserSelectAdapter;
import com.melsalin.zala.adaptors.WeekdaySelectAdapter;
import com.melsalin.zala.helpers.AttachmentsHelper;
import com.melsalin.zala.helpers.BackgroundProcessThread;
import com.melsalin.zala.helpers.BackgroundService;
import com.melsalin.zala.helpers.CheckPermission;
import com.melsalin.zala.helpers.CommonHelper;
import com.melsalin.zala.helpers.Database;
import com.melsalin.zala.helpers.DateTimePicker;
import com.melsalin.zala.helpers.DownloadFile;
import com.melsalin.zala.helpers.ImageOverlayView;
import com.melsalin.zala.helpers.LetterTileProvider;
import com.melsalin.zala.helpers.NetworkConnectivity;
import com.melsalin.zala.helpers.SimpleDateTimePicker;
import com.melsalin.zala.libs.FrescoImageViewer.ImageViewer;
import com.melsalin.zala.models.Attachments;
import com.melsalin.zala.models.LoggedHour;
import com.melsalin.zala.models.MyLists;
import com.melsalin.zala.models.MyThreads;
import com.melsalin.zala.models.PriorityItem;
import com.melsalin.zala.models.Queue;
import com.melsalin.zala.models.TaskComments;
import com.melsalin.zala.models.Tasks;
import com.melsalin.zala.models.ThreadUsers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the callback interfaces of the list, user and weekday adapters, the date picker, the
 * attachment helper and the calendar, so those components can call back into the activity and
 * change its task state.
 */
public class TaskDetails extends AppCompatActivity implements
		ListSelectAdapter.ListsAdapterCallback,
		DateTimePicker.OnDateTimeSetListener,
		TaskDetailsRecyclerAdapter.TaskDetailsAdapterCallback,
		UserSelectAdapter.UserAdapterCallback,
		AttachmentsHelper.OnCompleteListener,
		GridViewAttachAdapter.RemoveAttachment,
		WeekdaySelectAdapter.WeekdayAdapterCallback,
		OnDateSelectedListener {
	/**
	 * The single RecyclerView that shows every row built by fillData.
	 */
	RecyclerView mainListContainer;
	Typeface fontAwesomeFont;
	/**
	 * Created on the first fillData call that finds lists. Later calls reuse it through setData
	 * and notifyDataSetChanged.
	 */
	TaskDetailsRecyclerAdapter taskDetailsAdapter;
	View rootView;
	private Toolbar toolbar;
	private Toolbar optionsToolbar;
	LetterTileProvider tileProvider;
	int tileSize;
	SharedPreferences sharedPreference;
	SharedPreferences.Editor editor;
	/**
	 * Log tag for the Log calls in this class.
	 */
	private static final String TAG = TaskDetails.class
			.getSimpleName();
	/**
	 * Name of the shared preferences file that holds the signed-in user's id, name, picture and
	 * phone fields.
	 */
	private static final String PREF_NAME = "USER_PREFERENCES";
	/**
	 * Request code that showPicker gives to CheckPermission. onRequestPermissionsResult matches
	 * the same code before it retries the viewer.
	 */
	private static final int MULTIPLE_READ_WRITE_PERMISSIONS = 10230;
	/**
	 * Local task id in most cases. When isLive is 1 it holds a server id until refreshData's
	 * success handler swaps in the local id. A value of 0 makes onResume reject the task.
	 */
	private int taskId = 0;
	/**
	 * 1 when the intent passed a server task id, 0 for a local id. refreshData sets it to 0 once
	 * the task exists locally, and later loads then take the local path.
	 */
	private int isLive = 0;
	/**
	 * Activity's copy of the task row. Adapter callbacks replace it through getUpdatedTaskInfo
	 * after each edit so menus and dialogs read current values.
	 */
	Tasks taskInfo = new Tasks();
	MyThreads threadData = new MyThreads();
	List<ThreadUsers> threadUsersList;
	/**
	 * Page size sent to the server comment fetch. formatComments raises its local read limit to at
	 * least 20, so this value matters only for remote paging.
	 */
	int commentsLimit = 10;
	/**
	 * Thread id. It starts from the intent and is replaced by taskInfo.getTid() on each fillData,
	 * so queue entries use the task's own thread.
	 */
	private int tid = 0;
	private EditText commentContent;
	private Button createComment;
	private ImageView commentAttachmentButton;
	ProgressDialog progress;
	DownloadFile downloadFile;
	ProgressDialog mProgressDialog;
	Resources res;
	/**
	 * When set to 1 by setNoUpdateFlag, the next onResume calls fillData(0) and skips the server
	 * refresh. onResume clears it again at its end.
	 */
	private int noUpdate = 0;
	
	/**
	 * Assigned user ids, each stored as both key and value. UserSelectAdapter receives this map
	 * and toggles entries in it.
	 */
	Map<Integer, Integer> selectedUsers = new HashMap<>();
	/**
	 * Thread members keyed by user id, reloaded in fillData and used to check that parsed assignee
	 * ids still belong to the thread.
	 */
	Map<Integer, ThreadUsers> users = new HashMap<>();
	/**
	 * Ids known to be assigned. updateUsers sends them to the removeUsers endpoint when every
	 * assignee is cleared, then empties the list.
	 */
	List<Integer> globalApiUsers = new ArrayList<>();
	
	/**
	 * End date for recurrence in epoch seconds. onDateSelected sets it only for dates after today,
	 * and the calendar dialog's Done button reads it.
	 */
	private long recurrenceEndsOn = 0;
	
	List<TaskComments> commentsList = new ArrayList<>();
	/**
	 * Comments keyed by local id. Reloading the same comment replaces its entry instead of adding
	 * a duplicate row.
	 */
	Map<Integer, TaskComments> commentsMap = new HashMap<>();
	private int selectedListId = 0;
	/**
	 * Set by onFilesAttachedToChat so the onResume after the picker closes skips reloading; that
	 * method already refilled the rows.
	 */
	private boolean onResumeAfterAttAdd = false;
	private List<Attachments> attachments = new ArrayList<>();
	private List<LoggedHour> loggedHours = new ArrayList<>();
	int currentUserId = 0;
	/**
	 * Parsed info JSON for attachment comments, keyed by comment local id. formatComments adds
	 * entries, and openImageViewer removes each entry as it reads it.
	 */
	HashMap<Integer, JSONObject> commentAttachments = new HashMap<>();
	/**
	 * Working state for the recurrence dialog. "type" is 1 to 4 (daily, weekly, monthly, yearly),
	 * "endsOn" is 0 never, 1 after a count, or 2 on a date, and "endsAfter" holds the count or
	 * date as text.
	 */
	JSONObject recurrenceObject = new JSONObject();
	RelativeLayout recurrenceType, recurrenceRepeats, recurrenceRepeatsOn, recurrenceEnd;
	TextView recurrenceTypeValue, recurrenceRepeatsValue, recurrenceRepeatsOnValue, recurrenceEndValue;
	TextView recurrenceTypeIcon, recurrenceRepeatsIcon, recurrenceRepeatsOnIcon, recurrenceEndIcon;
	/**
	 * List handed to AttachmentsHelper at construction. The helper's own code decides how it uses
	 * the list.
	 */
	ArrayList <Attachments> localAttachments = new ArrayList<>();
	AttachmentsHelper dFragment;
	FragmentManager fm;
	/**
	 * Attachment id saved by showPicker so onRequestPermissionsResult can reopen the same image
	 * once permissions are granted.
	 */
	private int openPickerForThis = 0;
	/**
	 * True between onResume and onPause. isTaskInfoViewActive exposes it.
	 */
	private boolean isActiveActivity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_task_details);
		
		// The light status bar flag and status bar colour calls need API 21 or later, so older
		// devices keep the default bar.
		if (Build.VERSION.SDK_INT >= 21) {
			View decor0 = findViewById(R.id.appHomeLayout);
			if (decor0 != null) {
				decor0.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
			}
			
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			window.setStatusBarColor(getResources().getColor(android.R.color.white));
		}
		
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		optionsToolbar = (Toolbar) findViewById(R.id.headerOptions);
		setSupportActionBar(toolbar);
		Drawable upArrow = AppCompatResources.getDrawable(this, R.drawable.ic_arrow_back_black_24dp);
		upArrow.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(upArrow);
		
		
		Drawable drawable = AppCompatResources.getDrawable(this, R.drawable.ic_more_vert_black_24dp);
		drawable.setColorFilter(getResources().getColor(android.R.color.black), PorterDuff.Mode.SRC_ATOP);
		toolbar.setOverflowIcon(drawable);
		
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		
		AppBarLayout topLayout = (AppBarLayout) findViewById(R.id.appbar);
		
		DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
		int screenHeight = displaymetrics.heightPixels;
		CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) topLayout
				.getLayoutParams();
		
		// Font Awesome typeface, used later for the icon TextViews in the recurrence dialog.
		fontAwesomeFont = Typeface.createFromAsset(getAssets(),
				"fontawesome-webfont.ttf");
		sharedPreference = getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		editor = sharedPreference.edit();
		// The stored user id is a string. A missing key gives "0", and any non-numeric value would
		// throw NumberFormatException here.
		currentUserId = Integer.parseInt(sharedPreference.getString("UID", "0"));
		Database.initiate(this);
		mainListContainer = (RecyclerView) findViewById(R.id.mainListContainer);
		rootView = (View) findViewById(R.id.appHomeLayout);
		
		commentContent = (EditText) findViewById(R.id.commentContent);
		createComment = (Button) findViewById(R.id.createComment);
		commentAttachmentButton = (ImageView) findViewById(R.id.commentAttachments);
		res = getResources();
		tileSize = res.getDimensionPixelSize(R.dimen.letter_tile_size);
		tileProvider = new LetterTileProvider(TaskDetails.this);
		
		Intent intent = getIntent();
		// All three extras default to 0. onResume treats a taskId of 0 as an invalid task and
		// leaves the screen.
		taskId = intent.getIntExtra("taskId", 0);
		tid = intent.getIntExtra("tid", 0);
		isLive = intent.getIntExtra("isLive", 0);
		progress = new ProgressDialog(this);
		
		// Dialog for file downloads. It starts indeterminate; resetProgressDialog and
		// updateProgressDialog switch it to a 0 to 100 bar.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("Downloading...");
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// downloadFile is null until the first download starts, so the cancel call sits in
				// a try and any failure is ignored before the dialog is reset and dismissed.
				try {
					downloadFile.cancelDownload();
				} catch (Exception ignored) {
				}
				resetProgressDialog();
				removeProgressDialog();
			}
		});
		
		// Two hide calls cover both window tokens, and the focus on the comment box is cleared 200
		// ms later so the keyboard does not open when the screen appears.
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(commentContent.getWindowToken(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mainListContainer.getWindowToken(), 0);
			commentContent.postDelayed(new Runnable() {
				public void run() {
					commentContent.clearFocus();
				}
			}, 200);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Builds the attachment picker dialog with the current tid and localAttachments. The task
		// menu calls setFrom(2) before showing it and the comment paths call setFrom(3).
		if(dFragment == null){
			dFragment = new AttachmentsHelper(TaskDetails.this, 2,tid,localAttachments,false);
		} else {
			if(dFragment.isActive()){
				dFragment.setContext(TaskDetails.this);
			}
		}
		fm = getSupportFragmentManager();
		
		// Sends a typed comment. The box is cleared first, the comment is stored locally with the
		// sender's details, and a POST to the comment endpoint is queued. The list is then rebuilt
		// so the new comment shows before any sync.
		createComment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String content = commentContent.getText().toString();
				
				commentContent.setText("");
				commentContent.findFocus();
				
				if (content != null) {
					
					// An empty string shows a toast and nothing is stored.
					if (!content.matches("")) {
						Database.initiate(TaskDetails.this);
						TaskComments commentInfo = new TaskComments();
						String full_name = sharedPreference.getString("NAME", "");
						String picture = sharedPreference.getString("USER_PICTURE", "");
						String userNUmber = sharedPreference.getString("PHONE_NUMBER", "");
						String countryCode = sharedPreference.getString("RETURN_COUNTRY_CODE", "");
						
						String creatorInfo = "";
						// Sender snapshot stored with the comment. formatComments later reads
						// "phoneNumber" from it to look up the current name and picture.
						JSONObject creatorObject = new JSONObject();
						try {
							creatorObject.put("picture", picture);
							creatorObject.put("fullName", full_name);
							creatorObject.put("number", userNUmber);
							creatorObject.put("countryCode", countryCode);
							creatorObject.put("phoneNumber", countryCode + userNUmber);
							creatorInfo = gson.toJson(creatorObject);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						commentInfo.setLocalTaskId(taskId);
						// The comment keeps both ids: the local task id and the server id that
						// Database maps from it.
						commentInfo.setTaskId(Database.getLiveTaskId(taskId));
						commentInfo.setTid(taskInfo.getTid());
						commentInfo.setComment(content);
						commentInfo.setIsComment(1);
						commentInfo.setCreator(currentUserId);
						commentInfo.setCreatorName(full_name);
						commentInfo.setCreatorPicture(picture);
						commentInfo.setCreatorInfo(creatorInfo);
						commentInfo.setInfo("");
						// Comment times are epoch seconds, which matches the seconds comparison in
						// the comment sort.
						commentInfo.setTime((new Date().getTime() / 1000));
						commentInfo.setPosition("");
						// A return of -1 means the row was not stored, so no queue item is added
						// and the list is not refreshed.
						int responseId = Database.addTaskComment(commentInfo);
						if (responseId != -1) {
							Queue[] queue = new Queue[1];
							JSONObject params = new JSONObject();
							
							String param = "";
							try {
								params.put("taskId", taskId);
								params.put("comment", content);
								
								params.put("callbackUrl", "taskComments");
								// localCommentId lets the "taskComments" callback tie the server
								// reply to this local row.
								params.put("localCommentId", responseId);
								params.put("z", 1);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							param = new Gson().toJson(params,
									JSONObject.class);
							
							Queue q = new Queue();
							q.setSourceId(responseId);
							q.setSource("taskComments");
							q.setMethod("POST");
							q.setEndpoint("api/tasks/comment");
							q.setParams(param);
							q.setThreadId(tid);
							queue[0] = q;
							Database.addQueueItems(queue);
							if (commentsList == null) {
								commentsList = new ArrayList<TaskComments>();
							}
							
							// Offset 0 rebuilds the cache from scratch. The limit is the current
							// count plus one so the new row fits, and formatComments raises any
							// limit below 20 to 20; for example 5 comments gives 6, which becomes
							// 20.
							formatComments(0, commentsList.size() + 1, 0);
							
							fillData(0);
							
							commentContent.performClick();
						}
					
						commentContent.findFocus();
					} else {
						commentContent.findFocus();
						Toast.makeText(TaskDetails.this,
								"Please enter comment", Toast.LENGTH_SHORT)
								.show();
					}
				} else {
					commentContent.findFocus();
					Toast.makeText(TaskDetails.this,
							"Please enter comment", Toast.LENGTH_SHORT)
							.show();
				}
			}
		});
		
		// Any earlier instance is dismissed inside a try, because it may not be showing. The
		// dialog is then reopened in comment mode (3) with refreshed local data.
		commentAttachmentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					dFragment.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				dFragment.setFrom(3);
				dFragment.setLocalAttachmentData();
				dFragment.show(fm, "Dialog Fragment");
			}
		});
		
		// Only shows a notice when offline. Edits still go to the local tables and the sync queue.
		connectivity = new NetworkConnectivity(TaskDetails.this);
		
		if (!connectivity.isNetworkAvailable()) {
			CommonHelper.showNotice(TaskDetails.this,
					"No Internet. Offline mode");
		}
	}
	
	/**
	 * Pulls the task from the server in the background. The reply comes back to a main-thread
	 * Handler, which reloads the local view on success or shows an error dialog that leaves the
	 * screen.
	 */
	private void refreshData() {
		final BackgroundProcessThread startSync = new BackgroundProcessThread(
				this);
		
		// The Handler uses the main Looper so handleMessage can touch views and dialogs whichever
		// thread sends the message.
		final Handler handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				msg.getData();
				Log.d(TAG, "handleMessage");
				
				try {
					// Hides the loading dialog that onResume shows for live tasks. The call is
					// harmless when the dialog was never shown.
					progress.hide();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// A what of 999 shows the connection error dialog, 200 reloads the data, and any
				// other value shows the "deleted or no longer accessible" dialog. Both dialogs
				// call onBackPressed when closed.
				if (msg.what == 999) {
					try {
						new MaterialDialog.Builder(TaskDetails.this)
								.title("Error!!!")
								.titleColor(
										getResources().getColor(
												R.color.colorPrimary))
								.content(
										"Unable to connect to server. Please try again after some time.")
								.negativeText("Okay")
								.negativeColor(
										getResources().getColor(
												android.R.color.black))
								.cancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										onBackPressed();
									}
								})
								.onNegative(
										new MaterialDialog.SingleButtonCallback() {
											@Override
											public void onClick(
													@NonNull MaterialDialog dialog,
													@NonNull DialogAction which) {
												dialog.dismiss();
												onBackPressed();
											}
										}).build().show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					if (msg.what == 200) {
						// After the first successful sync of a live task, taskId becomes the local
						// id and isLive becomes 0. Later loads then read local rows directly.
						if (isLive == 1) {
							taskId = Database.getLocalTaskId(taskId);
							isLive = 0;
						}
						
						// Clears assignees so updateAssignedUsers parses them again from the
						// refreshed assignedTo field.
						selectedUsers = new HashMap<>();
						
						formatComments(0, commentsLimit, 0);
						
						fillData(0);
					} else {
						try {
							new MaterialDialog.Builder(TaskDetails.this)
									.title("Error!!!")
									.titleColor(
											getResources().getColor(
													R.color.colorPrimary))
									.content(
											"The Checklist Item was deleted or is no longer accessible.")
									.negativeText("Okay")
									.negativeColor(
											getResources().getColor(
													android.R.color.black))
									.cancelListener(
											new DialogInterface.OnCancelListener() {
												@Override
												public void onCancel(
														DialogInterface dialog) {
													onBackPressed();
												}
											})
									.onNegative(
											new MaterialDialog.SingleButtonCallback() {
												@Override
												public void onClick(
														@NonNull MaterialDialog dialog,
														@NonNull DialogAction which) {
													dialog.dismiss();
													onBackPressed();
												}
											}).build().show();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		};
		
		// Runs on the background executor. For a local task (isLive 0) the id sent is the server
		// id from getLiveTaskId; for a live task taskId is already the server id.
		BackgroundService.execute(new Runnable() {
			public void run() {
				Database.initiate(TaskDetails.this);
				int localTaskId = 0;
				if (isLive == 0) {
					localTaskId = Database.getLiveTaskId(taskId);
				} else {
					localTaskId = taskId;
				}
				startSync.updateTaskInfo(handler, localTaskId);
			}
		});
	}
	
	/**
	 * Rebuilds every row from the local Database. Rows 0 to 8 are fixed (name, header, list, due,
	 * priority, assignees, note, creator, link); optional email rows, developer rows, attachments,
	 * time tracking and comments follow. refresh 1 also starts refreshData after the local build.
	 */
	private void fillData(int refresh) {
		Log.d(TAG, "Fill Data Called...");
		Database.initiate(TaskDetails.this);
		Gson gson = new Gson();
		
		// A null task leaves the rows and adapter as they are.
		taskInfo = Database.getTaskInfo(taskId);
		Log.d(TAG + ":INFO", "Fill data ***** ");
		Log.d(TAG + ":INFO", gson.toJson(taskInfo));
		
		if (taskInfo != null) {
			ThreadUsers creatorData = Database.getThreadUserInfo(taskInfo.getCreator());
			// Rows are cleared before the list check. If the thread has no lists, pageElements
			// stays empty and the adapter is not told.
			pageElements.clear();
			
			
			int localListId = taskInfo.getLid();
			tid = taskInfo.getTid();
			threadData = Database.getThreadInfo(tid);
			if (taskInfo.getDue() > 0) {
				selectedDueDate = new Date(taskInfo.getDue());
			}
			
			Map<Integer, MyLists> taskLists = Database.getLists(tid, 0);
			if (taskLists != null && taskLists.size() > 0) {
				users = Database.getThreadUsers(tid, 0);
				attachments = Database.getTaskAttachments(taskId, false);
				loggedHours = Database.getLoggedHoursList(taskId);
				if (attachments == null) {
					attachments = new ArrayList<Attachments>();
				}
				
				if (loggedHours == null) {
					loggedHours = new ArrayList<LoggedHour>();
				}
				
				// Lists are copied into an array so cleanListArray can drop null values before
				// they reach the list selector.
				try {
					MyLists[] tempLists = taskLists.values().toArray(new MyLists[0]);
					tempLists = cleanListArray(tempLists);
					testLists = new LinkedList<>(Arrays.asList(tempLists));
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Sorts lists by position ascending; updateList shows them in this order.
				Collections.sort(testLists, new Comparator<MyLists>() {
					@Override
					public int compare(MyLists s1, MyLists s2) {
						if (s1.getPosition() > s2.getPosition()) {
							return +1;
						} else if (s1.getPosition() < s2.getPosition()) {
							return -1;
						} else {
							return 0;
						}
					}
				});
				
				try {
					// "type" selects the row layout the adapter uses for each page element
					JSONObject taskNameJSON = new JSONObject();
					taskNameJSON.put("type", 0);
					taskNameJSON.put("name", taskInfo.getName());
					pageElements.add(0, taskNameJSON);

					JSONObject headerJSON = new JSONObject();
					headerJSON.put("type", 1);
					headerJSON.put("headerName", "Details");
					pageElements.add(1, headerJSON);
					
					JSONObject listJSON = new JSONObject();

					// Used when the task's list id is not among the thread's lists, for example
					// after that list was removed.
					String listName = "Deleted List";
					if (taskLists.containsKey(localListId)) {
						try {
							listName = taskLists.get(localListId).getName();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					listJSON.put("type", 2);
					listJSON.put("listName", listName);
					listJSON.put("listId", localListId);
					listJSON.putOpt("lists", testLists);
					pageElements.add(2, listJSON);
					
					JSONObject dueJSON = new JSONObject();
					dueJSON.put("type", 3);
					dueJSON.put("dueDate", taskInfo.getDue());
					pageElements.add(3, dueJSON);
					
					JSONObject priorityJSON = new JSONObject();
					priorityJSON.put("type", 12);
					priorityJSON.put("priority", taskInfo.getPriority());
					pageElements.add(4, priorityJSON);

					JSONObject assignedToJSON = new JSONObject();
					assignedToJSON.put("type", 4);
					assignedToJSON.put("assignedUsers", taskInfo.getAssignedTo());
					assignedToJSON.putOpt("threadUsers", users);
					
					pageElements.add(5, assignedToJSON);

					JSONObject descriptionJSON = new JSONObject();
					descriptionJSON.put("type", 5);
					descriptionJSON.put("note", taskInfo.getDescription());
					pageElements.add(6, descriptionJSON);
					
					JSONObject creatorJSON = new JSONObject();
					creatorJSON.put("type", 15);
					
					if (creatorData != null) {
						
						if (creatorData.getFullName() != null) {
							if (!creatorData.getFullName().trim().matches("")) {
								creatorJSON.put("creatorName", creatorData.getFullName()
										.trim());
							} else {
								creatorJSON.put("creatorName",
										taskInfo.getCreatedByName());
							}
						} else {
							creatorJSON.put("creatorName", taskInfo.getCreatedByName());
						}
						
						if (creatorData.getPicture() != null) {
							if (!creatorData.getPicture().trim().matches("")) {
								creatorJSON.put("creatorPicture", creatorData.getPicture().trim());
							} else {
								creatorJSON.put("creatorPicture", "");
							}
						} else {
							creatorJSON.put("creatorPicture", "");
						}
					} else {
						creatorJSON.put("creatorName", taskInfo.getCreatedByName());
						creatorJSON.put("creatorPicture", "");
					}
					pageElements.add(7, creatorJSON);

					JSONObject taskUrlJSON = new JSONObject();
					taskUrlJSON.put("type", 18);
					taskUrlJSON.put("id", taskInfo.getId());
					// Web link built from the appWebUrl string, the thread id and the task id.
					taskUrlJSON.put("url", getString(R.string.appWebUrl) + "thread/" + threadData.getId() + "/task/" + taskInfo.getId());
					pageElements.add(8, taskUrlJSON);
		
					// indexId is the next insert position after the fixed rows. With both an email
					// URL and a sender, rows 9 to 11 are added and it becomes 12. With only a
					// sender, rows 9 and 10 are added and it becomes 11. Otherwise it stays at 9.
					int indexId = 11;
					
					if(taskInfo.getEmailUrl() != null && taskInfo.getEmailFrom() != null){
						// The text "null" counts as missing here, the same as an empty string.
						if(!taskInfo.getEmailUrl().matches("") && !taskInfo.getEmailUrl().matches("null") && !taskInfo.getEmailFrom().matches("") && !taskInfo.getEmailFrom().matches("null")) {
							JSONObject emailHeaderJSON = new JSONObject();
							emailHeaderJSON.put("type", 1);
							emailHeaderJSON.put("headerName", "Email");
							pageElements.add(9, emailHeaderJSON);
							
							JSONObject emailBodyJSON = new JSONObject();
							emailBodyJSON.put("type", 13);
							pageElements.add(10, emailBodyJSON);
							
							JSONObject emailFooterJSON = new JSONObject();
							emailFooterJSON.put("type", 14);
							pageElements.add(11, emailFooterJSON);
							
							indexId = 12;
						} else {
							if(!taskInfo.getEmailFrom().matches("") && !taskInfo.getEmailFrom().matches("null")) {
								JSONObject emailHeaderJSON = new JSONObject();
								emailHeaderJSON.put("type", 1);
								emailHeaderJSON.put("headerName", "Email");
								pageElements.add(9, emailHeaderJSON);
								
								JSONObject emailFooterJSON = new JSONObject();
								emailFooterJSON.put("type", 14);
								pageElements.add(10, emailFooterJSON);
								
								indexId = 11;
							} else {
								indexId = 9;
							}
						}
					} else {
						// Reached when the URL or the sender is null. A sender alone still gives
						// the header and footer rows.
						if(taskInfo.getEmailFrom() != null && !taskInfo.getEmailFrom().matches("") && !taskInfo.getEmailFrom().matches("null")) {
							JSONObject emailHeaderJSON = new JSONObject();
							emailHeaderJSON.put("type", 1);
							emailHeaderJSON.put("headerName", "Email");
							pageElements.add(9, emailHeaderJSON);
							
							JSONObject emailFooterJSON = new JSONObject();
							emailFooterJSON.put("type", 14);
							pageElements.add(10, emailFooterJSON);
							
							indexId = 11;
						} else {
							indexId = 9;
						}
					}
					
					// The recurrence row (type 21) and the time tracking block are shown only when
					// the IS_DEVELOPER preference is 1.
					if (sharedPreference.getInt("IS_DEVELOPER", 0) == 1) {
						Log.d(TAG + ":TEST", "TEST");
						Log.d(TAG + ":TEST", gson.toJson(taskInfo));
						JSONObject recurringJSON = new JSONObject();
						recurringJSON.put("type", 21);
						recurringJSON.put("dueDate", taskInfo.getIsRecurring());
						pageElements.add(indexId, recurringJSON);
						indexId++;
					}
					
					
					JSONObject attachmentHeaderJSON = new JSONObject();
					attachmentHeaderJSON.put("type", 1);
					attachmentHeaderJSON.put("headerName", "Attachments");
					pageElements.add(indexId, attachmentHeaderJSON);
					
					indexId++;

					 // One type 8 row per attachment, placed between the Attachments header and
					 // its type 9 footer.
					 if (attachments.size() > 0) {
					 	for(int i = 0; i < attachments.size(); i++){
							JSONObject attachmentsJSON = new JSONObject();
							attachmentsJSON.put("type", 8);
							attachmentsJSON.put("attachment", attachments.get(i));
							pageElements.add(indexId, attachmentsJSON);
							indexId++;
						}
					 }
					
					JSONObject attachmentFooterJSON = new JSONObject();
					attachmentFooterJSON.put("type", 9);
					pageElements.add(indexId, attachmentFooterJSON);
					indexId++;

					
					
					if (sharedPreference.getInt("IS_DEVELOPER", 0) == 1) {
						
						JSONObject attachmentSubHeaderJSON = new JSONObject();
						// Adds the logged minutes of every entry, for example 90 and 45 give 135.
						// The total is set on taskInfo before it is formatted into the header's
						// subHeader.
						int totalTime = 0;
						
						if (loggedHours.size() > 0) {
							for(int i = 0; i < loggedHours.size(); i++){
								totalTime = totalTime + loggedHours.get(i).getLog();
							}
						}
						
						taskInfo.setLoggedTime(totalTime);
						
						String logHoursText = "";
						if (taskInfo.getLoggedTime() > 0) {
							logHoursText = CommonHelper.formatLoggedHour(taskInfo.getLoggedTime());
							if (!logHoursText.equals("")) {
								logHoursText = "Total: " + logHoursText;
							}
						}
						
						attachmentSubHeaderJSON.put("type", 1);
						attachmentSubHeaderJSON.put("headerName", "Time Tracking");
						
						
						attachmentSubHeaderJSON.put("subHeader", logHoursText);
						pageElements.add(indexId, attachmentSubHeaderJSON);
						commentHeaderIndex = indexId;
						indexId++;
						
						if (loggedHours.size() > 0) {
							for(int i = 0; i < loggedHours.size(); i++){
								JSONObject attachmentSubJSON = new JSONObject();
								attachmentSubJSON.put("type", 20);
								attachmentSubJSON.put("log", loggedHours.get(i));
								pageElements.add(indexId, attachmentSubJSON);
								indexId++;
							}
						}
						
						JSONObject timeTrackingFooter = new JSONObject();
						timeTrackingFooter.put("type", 19);
						pageElements.add(indexId, timeTrackingFooter);
						indexId++;
					
					}
					
					// commentHeaderIndex ends as the position of the Comments header, since this
					// assignment runs last.
					JSONObject commentHeaderJSON = new JSONObject();
					commentHeaderJSON.put("type", 1);
					commentHeaderJSON.put("headerName", "Comments");
					pageElements.add(indexId, commentHeaderJSON);
					commentHeaderIndex = indexId;
					indexId++;
					
					JSONObject commentJSON = new JSONObject();
					commentJSON.put("type", 6);
					pageElements.add(indexId, commentJSON);
					indexId++;
					
					// With no cached comments a single type 16 row is shown. Otherwise each
					// comment gets a type 7 row, or a type 17 row when its text is empty, which is
					// how attachment comments are stored.
					if (commentsList.size() == 0) {
						JSONObject noCommentJSON = new JSONObject();
						noCommentJSON.put("type", 16);
						pageElements.add(indexId, noCommentJSON);
					} else {
						for(int i =0; i < commentsList.size(); i++){
							commentsList.get(i).getTime();
							JSONObject commentsJSON = new JSONObject();
							commentsJSON.put("type", 7);
							
							if (commentsList.get(i).getComment().matches("")) {
								commentsJSON.put("type", 17);
							}
							
							commentsJSON.putOpt("commentObject", commentsList.get(i));
							pageElements.add(indexId, commentsJSON);
							indexId++;
						}
					}
					
					// The local rows are built first, so the screen shows stored data while the
					// server refresh runs.
					if(refresh == 1) {
						refreshData();
					}
					
				} catch (JSONException e) {

					Log.d(TAG, "Came Here");
					Log.d(TAG, e.toString());
					
				}
				
				// The adapter and layout manager are created once. Later calls give the adapter
				// the new list, task and root view and redraw it.
				if (taskDetailsAdapter == null) {
					
					taskDetailsAdapter = new TaskDetailsRecyclerAdapter(this,
							pageElements, taskId, taskInfo, rootView);
					mainListContainer.setAdapter(taskDetailsAdapter);
					
					llm = new LinearLayoutManager(this);
					llm.setSmoothScrollbarEnabled(true);
					llm.scrollToPosition(0);
					mainListContainer.setLayoutManager(llm);

				} else {
					taskDetailsAdapter.setData(pageElements, taskInfo, rootView);
					taskDetailsAdapter.notifyDataSetChanged();
					
				}
				
				mainListContainer.setFocusable(false);
				// Replaces any earlier scroll listener. The task name appears in the title only
				// after the name row (position 0) has scrolled out of view.
				mainListContainer.setOnScrollListener(new RecyclerView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
						super.onScrollStateChanged(recyclerView, newState);
					}
					
					@Override
					public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
						super.onScrolled(recyclerView, dx, dy);
						if (llm.findFirstVisibleItemPosition() >= 1) {
							setTitle(taskInfo.getName());
						} else {
							setTitle("");
						}
					}
				});
			}
		}
	}
	
	/**
	 * Reads up to limit comments from the local table starting at offset and merges them into
	 * commentsMap by local id. It then rebuilds commentsList newest first. refresh 1 also fetches
	 * comments from the server and repeats the format on success. offset is captured by the
	 * anonymous classes below, so it must stay unassigned in this method.
	 */
	private List<TaskComments> formatComments(int offset, int limit, int refresh) {
		Gson gson = new Gson();
		
		// The local read never asks for fewer than 20 rows. For example updateComments with 3
		// comments passes 4, and 20 are read.
		if (limit < 20) {
			limit = 20;
		}
		
		Log.d("BackgroundProcessTh:COM", "Offset = " + offset + " |||| Limit = " + limit + " |||| ThreadId = " + tid + " |||| TaskID = " + taskId);
		
		List<TaskComments> tasksComments = Database.getTasksComments(tid, taskId, offset, limit);
		
		// Offset 0 is a full reload, so the old cache is dropped. A positive offset keeps earlier
		// entries and adds the new page.
		if (offset == 0) {
			commentsMap = new HashMap<>();
			commentsList = new ArrayList<>();
		}
		
		lastCommentsResponseSize = 0;
		
		Log.d("BackgroundProcessTh:COM", "IN Formatter function. Refresh Flag => " + refresh);
		
		if (tasksComments != null) {
			
			Log.d("BackgroundProcessTh:COM", "Comments Size => " + tasksComments.size());
			lastCommentsResponseSize = tasksComments.size();
			if (tasksComments.size() > 0) {
				for (int i = 0; i < tasksComments.size(); i++) {
					
					TaskComments tempComment = tasksComments.get(i);
					
					String creator_name = tempComment.getCreatorName();
					String creator_picture = tempComment.getCreatorPicture();
					
					try {
						
						// When a creator snapshot exists, its phoneNumber is used to look up the
						// current name and picture. Any failure leaves the stored values.
						if (tempComment.getCreatorInfo() != null) {
							JSONObject creatorInfo = gson.fromJson(tempComment.getCreatorInfo(), JSONObject.class);
							creator_name = Database.getUserName(creator_name, creatorInfo.getString("phoneNumber"), 1);
							creator_picture = Database.getUserPicture(creator_picture, creatorInfo.getString("phoneNumber"), 1);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					if (tempComment.getComment().matches("") && tempComment.getInfo() != null) {
						try {
							JSONObject commentInfoJSON = gson.fromJson(tempComment.getInfo(), JSONObject.class);
							if (tempComment.getLocalPath() != null && !tempComment.getLocalPath().matches("")) {
								if(tempComment.getLocalPath().indexOf("file://") == 0){
									tempComment.setLocalPath(tempComment.getLocalPath().replace("file://", ""));
								}
								commentInfoJSON.put("localPath", tempComment.getLocalPath());
							}
							commentInfoJSON.put("time", tempComment.getTime());
							commentAttachments.put(tempComment.getLocalId(), commentInfoJSON);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					tempComment.setCreatorName(creator_name);
					tempComment.setCreatorPicture(creator_picture);
					commentsMap.put(tempComment.getLocalId(), tempComment);
				}
				
				// HashMap values have no defined order, so the list is sorted below.
				TaskComments[] tempCommentsContainer = commentsMap.values().toArray(new TaskComments[0]);
				commentsList = new ArrayList<>(Arrays.asList(tempCommentsContainer));
				
				// When paging, the list is capped at offset plus limit entries; for example offset
				// 30 and limit 20 keep at most 50.
				if (offset > 0) {
					if (commentsList.size() > limit + offset) {
						commentsList.subList(limit + offset, commentsList.size()).clear();
					}
				}
				
				// Sorts by time descending so the newest comment comes first and the last element
				// is the oldest.
				Collections.sort(commentsList,
						new Comparator<TaskComments>() {
							@Override
							public int compare(TaskComments s1, TaskComments s2) {
								if (s1.getTime() < s2.getTime()) {
									return +1;
								} else if (s1.getTime() > s2.getTime()) {
									return -1;
								} else {
									return 0;
								}
							}
						});
			}
		}
		
		if (refresh == 1) {
			final BackgroundProcessThread startSync = new BackgroundProcessThread(this);
			
			final Handler handler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					// Cleared on any reply. Only a what of 200 rebuilds from the same offset with
					// the page size and redraws.
					commentsCallInProgress = false;
					if (msg.what == 200) {
						formatComments(offset, commentsLimit, 0);
						fillData(0);
					}
				}
			};
			
			BackgroundService.execute(new Runnable() {
				public void run() {
					commentsCallInProgress = true;
					Database.initiate(TaskDetails.this);
					int localId = taskId;
					if (isLive == 0) {
						localId = Database.getLiveTaskId(taskId);
					}
					// For paging the server cursor is the server id of the oldest cached comment.
					// A first load (offset 0) passes 0.
					if (commentsList.size() > 0 && offset != 0) {
						TaskComments startId = commentsList.get(commentsList.size() - 1);
						startSync.getTaskComments(tid, localId, startId.getId(), handler, commentsLimit);
					} else {
						startSync.getTaskComments(tid, localId, 0, handler, commentsLimit);
					}
				}
			});
		}
		
		return commentsList;
	}
	
	
	/**
	 * Ordered rows for the RecyclerView. Each JSONObject's "type" picks the row layout, and the
	 * other keys carry that row's data.
	 */
	List<JSONObject> pageElements = new ArrayList<>();
	Date selectedDueDate;
	LinearLayoutManager llm;
	Gson gson = new Gson();
	List<MyLists> testLists = new ArrayList<>();
	NetworkConnectivity connectivity;
	/**
	 * Set true by the comment fetch runnables and false by their handlers when the reply arrives.
	 */
	boolean commentsCallInProgress = true;
	int commentHeaderIndex = 0;
	/**
	 * Number of rows the last local comment read returned, 0 when the read gave null.
	 */
	int lastCommentsResponseSize = 0;
	
	/**
	 * Returns a new array without null entries; for example [a, null, b] becomes [a, b].
	 */
	public static MyLists[] cleanListArray(MyLists[] mArray) {
		List<MyLists> mList = new ArrayList<>(
				Arrays.asList(mArray));
		mList.removeAll(Collections.singleton(null));
		return mList.toArray(new MyLists[mList.size()]);
	}
	
	// Image Viewer
	private ImageViewer imageViewer;
	private ImageViewer commentImageViewer;
	ImageOverlayView imageOverlay;
	ImageOverlayView commentImageOverlay;
	/**
	 * filePaths and fileData are parallel lists indexed by viewer position. fileIndex maps an
	 * attachment's local id to that position.
	 */
	private ArrayList<String> filePaths = new ArrayList<>();
	private ArrayList<JSONObject> fileData = new ArrayList<>();
	private Map<Integer, Integer> fileIndex = new HashMap<>();
	int imageCount = 0;
	
	/**
	 * Same parallel structure for images attached to comments, built by openImageViewer.
	 */
	List<String> commentFiles = new ArrayList<>();
	private ArrayList<JSONObject> commentFileData = new ArrayList<>();
	private Map<Integer, Integer> commentFileIndex = new HashMap<>();
	
	/**
	 * Keeps the overlay's file and data in step with the swiped image. It relies on filePaths and
	 * fileData having the same order.
	 */
	private ImageViewer.OnImageChangeListener getImageChangeListener() {
		return new ImageViewer.OnImageChangeListener() {
			@Override
			public void onImageChange(int position) {
				
				String imageUrl = filePaths.get(position);
				imageOverlay.setFileUri(imageUrl);
				
				JSONObject adapterData = fileData.get(position);
				imageOverlay.setData(adapterData);
			}
		};
	}
	
	/**
	 * Opens the full-screen viewer on the task image whose local id is id. It reloads attachments
	 * and collects every photo that has a usable URL, then starts at that image. shareAlso 1
	 * builds the overlay with its three-argument constructor.
	 */
	@Override
	public void showPicker(int id, int shareAlso){
		attachments = Database.getTaskAttachments(taskId, false);
		if (attachments == null) {
			attachments = new ArrayList<>();
		}
		
		// Saved so onRequestPermissionsResult can reopen the same image after the user grants
		// storage access.
		openPickerForThis = id;
		
		String[] permissions = {android.Manifest.permission.READ_EXTERNAL_STORAGE,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE
		};
		
		CheckPermission check = new CheckPermission(TaskDetails.this, MULTIPLE_READ_WRITE_PERMISSIONS);
		
		check.multiProcess(permissions);
		if (check.hasPermissions(TaskDetails.this, permissions)) {
			// The viewer lists are rebuilt on each call so they match the attachments just read.
			filePaths = new ArrayList<>();
			fileData = new ArrayList<>();
			fileIndex = new HashMap<>();
			imageCount = 0;
			
			Log.d(TAG, "Attachments Size => " + attachments.size());
			
			if (attachments.size() > 0) {
				for(int i = 0; i < attachments.size(); i++){
					try{
						if(attachments.get(i).getIsPhoto() == 1){
							String imageUrl = "";
							JSONObject tempData = new JSONObject();
							tempData = gson.fromJson(attachments.get(i).getAttachmentData(), JSONObject.class);
							Log.d(TAG, tempData.toString());
							boolean isDownloaded = false;
							String filePath = "";
							
							// A local file that exists wins and is marked as downloaded. Otherwise
							// the URL comes from thumb_l, then thumb_m, then fullPath. GIF files
							// skip the thumbnails and fall through to fullPath.
							if (!attachments.get(i).getLocalPath().matches("")) {
								File f = new File(attachments.get(i).getLocalPath());
								if (f.exists() && f.isFile()) {
									imageUrl = "file://" + attachments.get(i).getLocalPath();
									filePath = attachments.get(i).getLocalPath();
									isDownloaded = true;
								}
							}
							
							if (imageUrl.matches("")) {
								if (tempData.has("thumb_l") && !tempData.getString("extension").matches("gif")) {
									imageUrl = tempData.getString("thumb_l");
								} else if (tempData.has("thumb_m") && !tempData.getString("extension").matches("gif")) {
									imageUrl = tempData.getString("thumb_m");
								} else {
									if (tempData.has("fullPath")) {
										imageUrl = tempData.getString("fullPath");
									}
								}
							}
							
							if (!imageUrl.matches("")) {
								
								JSONObject data = new JSONObject();
								Attachments tempAttachment = attachments.get(i);
								// "IMAGE" is the fallback name. It is replaced by the JSON "name"
								// when present, and a missing key is only logged.
								tempAttachment.setName("IMAGE");
								
								try {
									if (!tempData.isNull("caption") && tempData.has("caption") && !tempData.isNull("caption") && !tempData.getString("caption").matches("")) {
										tempAttachment.setCaption(tempData.getString("caption"));
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								
								try {
									tempAttachment.setName(tempData.getString("name").trim());
								} catch (JSONException e) {
									e.printStackTrace();
								}


								data.put("isDownloaded", isDownloaded);
								data.put("filePath", filePath);

								// The overlay's download URL is the server fullPath when known,
								// otherwise the local path.
								if(tempData != null && tempData.has("fullPath")){
									data.put("downloadUrl", tempData.getString("fullPath"));
								} else {
									data.put("downloadUrl", filePath);
								}
								
								data.put("attachment", tempAttachment);
								
								filePaths.add(imageCount, imageUrl);
								fileData.add(imageCount, data);
								fileIndex.put(attachments.get(i).getLocalId(), imageCount);
								
								Log.d(TAG, "Count and localId => " + attachments.get(i).getLocalId() + " |||| " + imageCount);
								
								imageCount++;
							}
						}
					}catch (Exception e){
						e.printStackTrace();
					}
				}
			}
			
			// If the requested id is not a photo with a URL, no viewer opens.
			if(fileIndex.get(id) != null) {
				if(shareAlso == 1){
					imageOverlay = new ImageOverlayView(TaskDetails.this, fileData.get(fileIndex.get(id)), 1);
				} else {
					imageOverlay = new ImageOverlayView(TaskDetails.this, fileData.get(fileIndex.get(id)));
				}
				
				GenericDraweeHierarchyBuilder hierarchyBuilder =
						GenericDraweeHierarchyBuilder.newInstance(getResources())
								.setFailureImage(R.drawable.image_failed_white)
								.setProgressBarImage(R.drawable.image_loading_white)
								.setPlaceholderImage(R.drawable.image_loading_white)
								.setFailureImage(R.drawable.image_failed_white)
								.setFailureImageScaleType(ScalingUtils.ScaleType.CENTER_INSIDE)
								.setRetryImage(R.drawable.ic_retry)
								.setRetryImageScaleType(ScalingUtils.ScaleType.CENTER_INSIDE);
				
				// Any viewer still open is dismissed before the new one is built.
				if (imageViewer != null) {
					imageViewer.onDismiss();
				}
				
				imageViewer = new ImageViewer.Builder(TaskDetails.this, filePaths)
						.setStartPosition(fileIndex.get(id))
						.hideStatusBar(true)
						.setImageChangeListener(getImageChangeListener())
						.setOverlayView(imageOverlay)
						.setCustomDraweeHierarchyBuilder(hierarchyBuilder)
						.build();
				imageViewer.show();
			}
		} else {
			// Without permission, the settings shortcut is shown only on API 23 and later when
			// CheckPermission.isDNDOn() is true.
			if (check.isDNDOn() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				DialogInterface.OnClickListener goToSettings = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						CommonHelper.openAppSettingsPage(TaskDetails.this);
					}
				};
				
				AlertDialog.Builder builder = new AlertDialog.Builder(TaskDetails.this);
				builder.setMessage(getString(R.string.grantAccessStorage))
						.setPositiveButton("Go to Settings", goToSettings)
						.setNegativeButton("Cancel", null)
						.create()
						.show();
			}
		}
	}
	
	@Override
	public void selectedList(int id, String name) {
		
	}
	
	/**
	 * Shows the thread's lists (testLists from the last fillData). Picking one moves the task to
	 * the end of that list locally, queues a move request and redraws.
	 */
	@Override
	public void updateList() {
		
		
		LayoutInflater mInflater = LayoutInflater.from(TaskDetails.this);
		
		View v = mInflater.inflate(R.layout.lists_selector, null);
		
		AlertDialog.Builder mBuilder = new AlertDialog.Builder(TaskDetails.this);
		mBuilder.setView(v);
		
		mBuilder.setCancelable(true);
		final AlertDialog mDialog = mBuilder.show();
		
		ListView addUserDialog = (ListView) v.findViewById(R.id.listSelectorOptions);
		
		ListSelectAdapter listsAdapter = new ListSelectAdapter(TaskDetails.this, testLists);
		addUserDialog.setAdapter(listsAdapter);
		
		addUserDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				
				MyLists tempList = testLists.get(i);
				selectedListId = tempList.getLocalid();
				
				try {
					ContentValues updateValues = new ContentValues();
					int newPosition = 0;
					newPosition = Database.getNextPositionForTask(selectedListId);
					updateValues.put("lid", selectedListId);
					// A -1 from getNextPositionForTask becomes position 0.
					if (newPosition == -1) {
						newPosition = 0;
					}
					updateValues.put("position", newPosition);
					
					int updateResponse = Database.exeUpdateQuery("tasks", updateValues, "localid = " + taskId);
					// Zero updated rows means no local change, so nothing is queued and the view
					// is not redrawn.
					if (updateResponse != 0) {
						JSONObject params = new JSONObject();
						Queue[] queue = new Queue[1];
						params.put("taskId", taskId);
						params.put("toList", selectedListId);
						params.put("position", newPosition);
						String param = new Gson().toJson(params, JSONObject.class);
						
						Queue q = new Queue();
						q.setSourceId(taskId);
						q.setSource("tasks");
						q.setMethod("POST");
						q.setEndpoint("api/tasks/move");
						q.setParams(param);
						q.setThreadId(tid);
						queue[0] = q;
						Database.addQueueItems(queue);
						
						fillData(0);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				mDialog.dismiss();
			}
		});
	}
	
	private static final int REQUEST_DOWNLOAD_FILE = 8;
	
	/**
	 * Starts an async download of a task attachment when write permission is held, with the
	 * progress bar reset to 0 first. Results come back through updateProgressDialog,
	 * removeProgressDialog or downloadFailed.
	 */
	@Override
	public void fileDownload(String name, Attachments attachment) {
		CheckPermission permission = new CheckPermission(
				TaskDetails.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
				REQUEST_DOWNLOAD_FILE);
		if (permission.hasPermission()) {
			downloadFile = new DownloadFile(TaskDetails.this, attachment);
			resetProgressDialog();
			downloadFile.execute(name);
			
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					downloadFile.cancel(true); //cancel the task
				}
			});
			
		} else {
			if (permission.isDNDOn() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// On API 23 and later, shouldShowRequestPermissionRationale returns false when the
				// user has never been asked or has chosen not to be asked again. Only then is the
				// user sent to the settings page.
				if (!shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					DialogInterface.OnClickListener goToSettings = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							CommonHelper.openAppSettingsPage(TaskDetails.this);
						}
					};
					
					AlertDialog.Builder builder = new AlertDialog.Builder(TaskDetails.this);
					builder.setMessage(getString(R.string.grantAccessStorage))
							.setPositiveButton("Go to Settings", goToSettings)
							.setNegativeButton("Cancel", null)
							.create()
							.show();
				}
			}
		}
	}
	
	/**
	 * Downloads an email file by URL. The file name is guessed from the URL and prefixed, so a URL
	 * ending in report.pdf saves as "email-report.pdf", and the task's local id and the email flag
	 * are set on the attachment.
	 */
	@Override
	public void emailDownload(String name) {
		CheckPermission permission = new CheckPermission(
				TaskDetails.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
				REQUEST_DOWNLOAD_FILE);
		if (permission.hasPermission()) {
			
			final Attachments attachment = new Attachments();
			final String fileUrl = name;
			final String fileName = URLUtil.guessFileName(fileUrl, null, null);
			
			attachment.setLocalId(taskInfo.getLocalid());
			attachment.setEmail(true);
			attachment.setPath(fileUrl);
			attachment.setName("email-" + fileName);
			downloadFile = new DownloadFile(TaskDetails.this, attachment);
			resetProgressDialog();
			downloadFile.execute(fileUrl);
			
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					downloadFile.cancel(true); //cancel the task
				}
			});
			
		} else {
			if (permission.isDNDOn() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (!shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					DialogInterface.OnClickListener goToSettings = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							CommonHelper.openAppSettingsPage(TaskDetails.this);
						}
					};
					
					AlertDialog.Builder builder = new AlertDialog.Builder(TaskDetails.this);
					builder.setMessage(getString(R.string.grantAccessStorage))
							.setPositiveButton("Go to Settings", goToSettings)
							.setNegativeButton("Cancel", null)
							.create()
							.show();
				}
			}
		}
	}
	
	/**
	 * The adapter owns the due date edit. The activity then takes the adapter's updated task so
	 * later dialogs see the new value.
	 */
	@Override
	public void DateTimeSet(Date selectedDate) {
		taskDetailsAdapter.DateTimeSet(selectedDate);
		taskInfo = taskDetailsAdapter.getUpdatedTaskInfo();
	}
	
	@Override
	public void ClearDateTime() {
		taskDetailsAdapter.ClearDateTime();
		taskInfo = taskDetailsAdapter.getUpdatedTaskInfo();
	}
	
	/**
	 * Replaces the main toolbar with the save and cancel bar while the name is edited. The button
	 * handlers are set again on each call and forward to the adapter.
	 */
	@Override
	public void hideMainToolbar() {
		toolbar.setVisibility(View.GONE);
		optionsToolbar.setVisibility(View.VISIBLE);
		
		Button saveNameButton = (Button) findViewById(R.id.saveName);
		Button cancelNameButton = (Button) findViewById(R.id.cancelNameEdit);
		
		saveNameButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				taskDetailsAdapter.updateName();
			}
		});
		
		cancelNameButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				taskDetailsAdapter.cancelNameUpdate();
			}
		});
	}
	
	/**
	 * Routes menu items. Completing a task is followed by invalidateOptionsMenu so
	 * onPrepareOptionsMenu can change the item's title.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		if (id == android.R.id.home) {
			onBackPressed();
		} else if (id == R.id.action_notifications) {
			
			Intent taskActivityPageOpen = new Intent(TaskDetails.this, ActivityPage.class);
			taskActivityPageOpen.putExtra("tid", tid);
			// ActivityPage receives the server task id, not the local one.
			taskActivityPageOpen.putExtra("taskId", Database.getLiveTaskId(taskId));
			startActivity(taskActivityPageOpen);
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		} else if (id == R.id.action_complete_task) {
			completeItem();
			invalidateOptionsMenu();
		} else if (id == R.id.action_change_list) {
			updateList();
		} else if (id == R.id.action_update_due) {
			updateDueDate();
		} else if (id == R.id.action_assign_to) {
			updateAssignedUsers();
		} else if (id == R.id.action_change_priority) {
			updatePriority();
		} else if (id == R.id.action_add_attachment) {
			launchAttachmentSelector();
		} else if (id == R.id.action_delete_item) {
			deleteTask();
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Opens the assignee picker. assignedTo is stored like "|3|7|"; splitting on "|" gives "",
	 * "3", "7", and empty parts are skipped. Only ids that are still thread members are
	 * preselected and recorded in globalApiUsers.
	 */
	@Override
	public void updateAssignedUsers() {
		
		selectedUsers = new HashMap<>();
		
		if (taskInfo.getAssignedTo() != null && !taskInfo.getAssignedTo().matches("")) {
			String[] tempSplit = taskInfo.getAssignedTo().split("\\|");
			if (tempSplit.length > 0) {
				for (int x = 0; x < tempSplit.length; x++) {
					if (tempSplit[x] != null && !tempSplit[x].matches("")) {
						int tempId = Integer.parseInt(tempSplit[x]);
						if (users != null && users.containsKey(tempId)) {
							if (!selectedUsers.containsKey(tempId)) {
								selectedUsers.put(tempId, tempId);
							}
							if (!globalApiUsers.contains(tempId)) {
								globalApiUsers.add(tempId);
							}
						}
					}
				}
			}
		}
		
		LayoutInflater mInflater = LayoutInflater.from(TaskDetails.this);
		
		View v = mInflater.inflate(R.layout.users_selector, null);
		
		AlertDialog.Builder mBuilder = new AlertDialog.Builder(TaskDetails.this);
		mBuilder.setView(v);
		
		mBuilder.setCancelable(true);
		final AlertDialog mDialog = mBuilder.show();
		
		ListView addUserDialog = (ListView) v.findViewById(R.id.userSelectorOptions);
		
		Button completeNameSelection = (Button) v.findViewById(R.id.userSelectionComplete);
		Button cancelNameSelection = (Button) v.findViewById(R.id.userSelectionCancel);
		
		addUserDialog.setDivider(null);
		addUserDialog.setDividerHeight(0);
		
		// Back or an outside tap lets the adapter undo pending selections, and the task copy is
		// refreshed from it.
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				
				taskDetailsAdapter.assignedUserDialogDismiss();
				taskInfo = taskDetailsAdapter.getUpdatedTaskInfo();
				
			}
		});
		
		// The member list is loaded once per activity and then reused. If the first read gives
		// nothing, the same read is tried again.
		if (threadUsersList == null) {
			users = Database.getThreadUsers(taskInfo.getTid(), 0);
			if (users != null && users.size() > 0) {
				ThreadUsers[] tempLabels = users.values().toArray(new ThreadUsers[0]);
				tempLabels = cleanUsersArray(tempLabels);
				threadUsersList = new LinkedList<>(
						Arrays.asList(tempLabels));
			}
			
			if (threadUsersList == null || threadUsersList.size() == 0) {
				Map<Integer, ThreadUsers> tempUsers = Database.getThreadUsers(taskInfo.getTid(), 0);
				if (tempUsers != null && tempUsers.size() > 0) {
					ThreadUsers[] tempLabels = tempUsers.values().toArray(new ThreadUsers[0]);
					tempLabels = cleanUsersArray(tempLabels);
					threadUsersList = new LinkedList<>(
							Arrays.asList(tempLabels));
				}
			}
		}
		
		if (threadUsersList != null && threadUsersList.size() > 0) {
			// Sorted by full name, ignoring case.
			Collections.sort(threadUsersList, new Comparator<ThreadUsers>() {
				@Override
				public int compare(ThreadUsers s1, ThreadUsers s2) {
					return s1.getFullName().compareToIgnoreCase(s2.getFullName());
				}
			});
			
			// The adapter gets the same selectedUsers map, so its toggles change this activity's
			// selection directly.
			final UserSelectAdapter listsAdapter = new UserSelectAdapter(
					TaskDetails.this, threadUsersList, selectedUsers);
			addUserDialog.setAdapter(listsAdapter);
			
			completeNameSelection.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Log.d(TAG, "Selected Users size => " + selectedUsers.size());
					
					try {
						taskDetailsAdapter.updateUsers(1);
					} catch (Exception e) {
						e.printStackTrace();
					}
					taskInfo = taskDetailsAdapter.getUpdatedTaskInfo();
					
					mDialog.dismiss();
				}
			});
			
			cancelNameSelection.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					taskDetailsAdapter.assignedUserDialogDismiss();
					taskInfo = taskDetailsAdapter.getUpdatedTaskInfo();
					mDialog.dismiss();
				}
			});
		}
	}
	
	/**
	 * Shows the four priority levels. The tapped position plus one is the stored priority, so
	 * tapping "High" at position 2 saves 3 through setPriority and tells the adapter.
	 */
	@Override
	public void updatePriority() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				TaskDetails.this);
		
		PriorityItem[] prioritySelector = {
				new PriorityItem(1, "Low", R.drawable.ic_flag_blue_14dp,
						taskInfo.getPriority()),
				new PriorityItem(2, "Normal", R.drawable.ic_flag_green_14dp,
						taskInfo.getPriority()),
				new PriorityItem(3, "High", R.drawable.ic_flag_orange_14dp,
						taskInfo.getPriority()),
				new PriorityItem(4, "Urgent", R.drawable.ic_flag_red_14dp,
						taskInfo.getPriority()) };
		
		PriorityItemsAdapter prioritySelectorAdapter = new PriorityItemsAdapter(
				TaskDetails.this, prioritySelector);
		
		builder.setAdapter(prioritySelectorAdapter,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int pos) {
						if (pos == 0) {
							setPriority(pos + 1);
							taskDetailsAdapter.updatePriority(pos + 1);
						} else if (pos == 1) {
							setPriority(pos + 1);
							taskDetailsAdapter.updatePriority(pos + 1);
						} else if (pos == 2) {
							setPriority(pos + 1);
							taskDetailsAdapter.updatePriority(pos + 1);
						} else if (pos == 3) {
							setPriority(pos + 1);
							taskDetailsAdapter.updatePriority(pos + 1);
						}
					}
				}).show();
		
		taskInfo = taskDetailsAdapter.getUpdatedTaskInfo();
	}
	
	@Override
	public void setNoUpdateFlag() {
		// Read and reset by the next onResume.
		noUpdate = 1;
	}
	
	/**
	 * Dialog that logs time with hour (0 to 99) and minute (0 to 59) pickers. Done stores a
	 * LoggedHour locally with sync 0, queues a POST to the log endpoint and redraws the rows.
	 * autoDismiss is off so a zero entry keeps the dialog open with a toast.
	 */
	@Override
	public void launchTimeLog() {
		
		// Single-element arrays let the anonymous picker listeners write values that the Done
		// handler reads.
		final int[] hourValue = {0};
		final int[] minuteValue = {0};
		
		final View dialogView = getLayoutInflater().inflate(R.layout.log_hours_container, null);
		
		MaterialDialog mDialog = new MaterialDialog.Builder(TaskDetails.this)
				.title("Add Time Log")
				.titleColor(
						getResources().getColor(
								R.color.colorPrimary))
				.customView(dialogView, true)
				.positiveText("Done")
				.autoDismiss(false)
				.negativeText("Cancel")
				.negativeColor(
						getResources().getColor(
								android.R.color.black))
				.positiveColor(
						getResources().getColor(
								R.color.colorPrimary))
				.onPositive(
						new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(
									@NonNull MaterialDialog dialog,
									@NonNull DialogAction which) {
								// Logging goes ahead on a paid plan. Otherwise the upgrade
								// screen opens with code 6.
								if(CommonHelper.isProPlan(TaskDetails.this)) {
									// Minutes = hours × 60 + minutes; for example 2 h and 15 mins
									// give 135.
									int totalMinutes = hourValue[0] * 60;
									totalMinutes += minuteValue[0];
									
									if (totalMinutes > 0) {
										LoggedHour createData = new LoggedHour();
										String full_name = sharedPreference.getString("NAME", "");
										String picture = sharedPreference.getString("USER_PICTURE", "");
										String userNUmber = sharedPreference.getString("PHONE_NUMBER", "");
										String countryCode = sharedPreference.getString("RETURN_COUNTRY_CODE", "");
										
										String creatorInfo = "";
										JSONObject creatorObject = new JSONObject();
										
										EditText comment = (EditText) dialogView.findViewById(R.id.log_comment);
										
										try {
											creatorObject.put("picture", picture);
											creatorObject.put("fullName", full_name);
											creatorObject.put("number", userNUmber);
											creatorObject.put("countryCode", countryCode);
											creatorObject.put("phoneNumber", countryCode + userNUmber);
											creatorInfo = gson.toJson(creatorObject);
											
										} catch (JSONException e) {
											e.printStackTrace();
										}
										
										if (!comment.getText().toString().trim().equals("")) {
											createData.setComment(comment.getText().toString().trim());
										}
										
										createData.setId(0);
										createData.setTaskId(taskId);
										createData.setComment("");
										createData.setTid(tid);
										createData.setLog(totalMinutes);
										createData.setCreator(currentUserId);
										createData.setCreatorName(full_name);
										createData.setCreatorPicture(picture);
										createData.setCreatorNumber(countryCode + userNUmber);
										createData.setCreatorInfo(creatorInfo);
										createData.setSync(0);
										createData.setArchived(0);
										createData.setCreated((new Date().getTime() / 1000));
										createData.setUpdated(0L);
										
										// A -1 means the log was not stored, so nothing is queued.
										// The dialog closes either way.
										int responseId = Database.addTimeLog(createData);
										if (responseId != -1) {
											Queue[] queue = new Queue[1];
											JSONObject params = new JSONObject();
											
											String param = "";
											try {
												params.put("taskId", taskId);
												params.put("log", totalMinutes);
												
												if (!comment.getText().toString().trim().equals("")) {
													params.put("comment", comment.getText()
															.toString()
															.trim());
												}
												
												params.put("callbackUrl", "taskLog");
												params.put("localCommentId", responseId);
												params.put("z", 1);
											} catch (JSONException e) {
												e.printStackTrace();
											}
											param = new Gson().toJson(params,
													JSONObject.class);
											
											Queue q = new Queue();
											q.setSourceId(responseId);
											q.setSource("taskLog");
											q.setMethod("POST");
											q.setEndpoint("api/tasks/log");
											q.setParams(param);
											q.setThreadId(tid);
											queue[0] = q;
											Database.addQueueItems(queue);
											
											fillData(0);
										}
										
										dialog.dismiss();
									} else {
										Toast.makeText(TaskDetails.this,
												"Log time should be greater than 0",
												Toast.LENGTH_SHORT).show();
									}
								} else {
									CommonHelper.upgrade(TaskDetails.this, 6);
								}
							}
						})
				.onNegative(
						new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
								dialog.dismiss();
							}
						})
				.showListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialogInterface) {
						NumberPicker hours = (NumberPicker) dialogView.findViewById(R.id.hours);
						NumberPicker minutes = (NumberPicker) dialogView.findViewById(R.id.minutes);
						final TextView valueIndicator = (TextView) dialogView.findViewById(R.id.value_indicator);
						
						// Display strings are indexed by picker value, so displayHours[2] is "2
						// h". The indicator joins both, for example "2 h, 15 mins".
						String[] displayHours = new String[100];
						for(int i = 0; i < 100; i++) {
							displayHours[i] = i + " h";
						}
						
						String[] displayMinutes = new String[60];
						for(int i = 0; i < 60; i++) {
							displayMinutes[i] = i + " mins";
						}
						
						hours.setMinValue(0);
						hours.setMaxValue(99);
						hours.setWrapSelectorWheel(true);
						hours.setDisplayedValues(displayHours);
						hours.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
							@Override
							public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
								hourValue[0] = newVal;
								valueIndicator.setText(displayHours[hourValue[0]] + ", " + displayMinutes[minuteValue[0]]);
							}
						});
						
						minutes.setMinValue(0);
						minutes.setMaxValue(59);
						minutes.setWrapSelectorWheel(true);
						minutes.setDisplayedValues(displayMinutes);
						minutes.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
							@Override
							public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
								minuteValue[0] = newVal;
								valueIndicator.setText(displayHours[hourValue[0]] + ", " + displayMinutes[minuteValue[0]]);
							}
						});
					}
				})
				.build();
		
		try {
			mDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Edits a task's recurrence. It needs a due date; without one it offers to set one.
	 * recurrenceObject is filled with defaults, then overwritten from the task when it already
	 * recurs. The dialog rows edit that object and updateView shows it. Done saves it, Cancel
	 * removes recurrence after a confirm, and Close dismisses.
	 */
	@Override
	public void openRecurringPopup() {
		
		if (taskInfo.getDue() > 0) {
			
			recurrenceObject = new JSONObject();
			// Weekday names indexed by weekday id minus 1, so id 1 is Monday and id 7 is Sunday.
			// updateView also reads this array.
			final String[] days = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};
			
			try {
				recurrenceObject.put("type", 1);
				recurrenceObject.put("repeatsEveryDay", 1);
				recurrenceObject.put("repeatsEveryWeek", 1);
				recurrenceObject.put("repeatsEveryMonth", 1);
				recurrenceObject.put("repeatsEveryYear", 1);
				recurrenceObject.put("repeatsOn", "");
				recurrenceObject.put("repeatsOnMonth", 1);
				recurrenceObject.put("endsOn", 0);
				recurrenceObject.put("endsAfter", "");
				
				if(taskInfo.getIsRecurring() == 1) {
					recurrenceObject.put("type", taskInfo.getRecurrencePattern());
					// A recurring task's repeatsEvery is copied into repeatsEveryDay and into the
					// field for its own pattern. recurrenceDaysStr goes to repeatsOn for weekly
					// and to repeatsOnMonth for monthly.
					recurrenceObject.put("repeatsEveryDay", taskInfo.getRepeatsEvery());
					
					if(taskInfo.getRecurrencePattern() == 2) {
						recurrenceObject.put("repeatsEveryWeek", taskInfo.getRepeatsEvery());
						recurrenceObject.put("repeatsOn", taskInfo.getRecurrenceDaysStr());
					} else if(taskInfo.getRecurrencePattern() == 3) {
						recurrenceObject.put("repeatsEveryMonth", taskInfo.getRepeatsEvery());
						recurrenceObject.put("repeatsOnMonth", taskInfo.getRecurrenceDaysStr());
					} else if(taskInfo.getRecurrencePattern() == 4) {
						recurrenceObject.put("repeatsEveryYear", taskInfo.getRepeatsEvery());
					}
					
					
					if(taskInfo.getRecurrenceEndType() > 0) {
						recurrenceObject.put("endsOn", taskInfo.getRecurrenceEndType());
						recurrenceObject.put("endsAfter", taskInfo.getRecurrenceEndValue());
					}
				}
				
				final View dialogView = getLayoutInflater().inflate(R.layout.recurring_container, null);
				MaterialDialog mDialog = new MaterialDialog.Builder(TaskDetails.this)
						.customView(dialogView, false)
						.positiveText("Done")
						.autoDismiss(false)
						.canceledOnTouchOutside(false)
						.negativeText("Close")
						.neutralText("Cancel")
						.neutralColorRes(android.R.color.holo_red_light)
						.negativeColor(getResources().getColor(android.R.color.black))
						.positiveColor(getResources().getColor(R.color.colorPrimary))
						.onNeutral(
								new MaterialDialog.SingleButtonCallback() {
									@Override
									public void onClick(@NonNull final MaterialDialog dialog, @NonNull DialogAction which) {
										// Removal needs a pro plan; otherwise the upgrade screen
										// opens with code 5. For a task that doesn't recur, the
										// button does nothing.
										if(CommonHelper.isProPlan(TaskDetails.this)) {
											if(taskInfo.getIsRecurring() == 1) {
												new MaterialDialog.Builder(TaskDetails.this)
														.title("Remove Recurrence")
														.content("Are you sure you want to Remove Recurrence from this Item?")
														.positiveText("Remove")
														.negativeText("Cancel")
														.cancelable(true)
														.positiveColor(TaskDetails.this.getResources().getColor(android.R.color.holo_red_dark))
														.onPositive(
																new MaterialDialog.SingleButtonCallback() {
																	@Override
																	public void onClick(@NonNull MaterialDialog confirmDialog, @NonNull DialogAction which) {
																		try {
																			Queue[] queue = new Queue[1];
																			JSONObject params = new JSONObject();
																			
																			ContentValues updateValues = new ContentValues();
																			
																			params.put("taskId", taskId);
																			params.put("isArchive", 1);
																			
																			// Every recurrence column is reset locally before
																			// the request with isArchive 1 is queued. Both
																			// dialogs then close and the rows are rebuilt.
																			updateValues.put("recurrencePattern", 0);
																			updateValues.put("isRecurring", 0);
																			updateValues.put("recurrenceFrom", "");
																			updateValues.put("recurrenceCount", "");
																			updateValues.put("repeatsEvery", 0);
																			updateValues.put("recurrenceEndType", 0);
																			updateValues.put("recurrenceEndValue", "");
																			updateValues.put("recurrenceDaysStr", "");
																			
																			int updatedTask = Database.exeUpdateQuery("tasks", updateValues, "localid = " + taskId);
																			
																			params.put("z", 1);
																			
																			Log.d(TAG, "PARAMS");
																			Log.d(TAG, gson.toJson(params));
																			
																			String param = new Gson().toJson(params, JSONObject.class);
																			
																			Queue q = new Queue();
																			q.setSource("tasks");
																			q.setMethod("POST");
																			q.setEndpoint("api/tasks/recurrence");
																			q.setParams(param);
																			q.setThreadId(taskInfo.getTid());
																			queue[0] = q;
																			Database.addQueueItems(queue);
																			confirmDialog.dismiss();
																			
																			dialog.dismiss();
																			fillData(0);
																		} catch (JSONException e) {
																			e.printStackTrace();
																		}
																	}
																})
														.onNegative(
																new MaterialDialog.SingleButtonCallback() {
																	@Override
																	public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
																		dialog.dismiss();
																	}
																}).build().show();
												
											}
										} else {
											CommonHelper.upgrade(TaskDetails.this, 5);
										}
									}
								})
						.onPositive(
								new MaterialDialog.SingleButtonCallback() {
									@Override
									public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
										// Saving needs a pro plan. The request params and the
										// local row values are built side by side so both get the
										// same pattern, interval, end and days.
										if(CommonHelper.isProPlan(TaskDetails.this)) {
											
											try {
												Queue[] queue = new Queue[1];
												JSONObject params = new JSONObject();
												
												ContentValues updateValues = new ContentValues();
												
												params.put("taskId", taskId);
												params.put("recurrencePattern", recurrenceObject.getInt("type"));
												updateValues.put("recurrencePattern", recurrenceObject.getInt("type"));
												updateValues.put("isRecurring", 1);
												
												// Only the interval field for the chosen type is
												// sent. For example type 2 with repeatsEveryWeek 3
												// sends repeatsEvery 3.
												if(recurrenceObject.getInt("type") == 1) {
													params.put("repeatsEvery", recurrenceObject.getInt("repeatsEveryDay"));
													updateValues.put("repeatsEvery", recurrenceObject.getInt("repeatsEveryDay"));
												} else if(recurrenceObject.getInt("type") == 2) {
													params.put("repeatsEvery", recurrenceObject.getInt("repeatsEveryWeek"));
													updateValues.put("repeatsEvery", recurrenceObject.getInt("repeatsEveryWeek"));
												} else if(recurrenceObject.getInt("type") == 3) {
													params.put("repeatsEvery", recurrenceObject.getInt("repeatsEveryMonth"));
													updateValues.put("repeatsEvery", recurrenceObject.getInt("repeatsEveryMonth"));
												} else if(recurrenceObject.getInt("type") == 4) {
													params.put("repeatsEvery", recurrenceObject.getInt("repeatsEveryYear"));
													updateValues.put("repeatsEvery", recurrenceObject.getInt("repeatsEveryYear"));
												}
												
												if(recurrenceObject.getInt("endsOn") > 0) {
													params.put("recurrenceEndType", recurrenceObject.getInt("endsOn"));
													params.put("recurrenceEndValue", recurrenceObject.getString("endsAfter"));
													
													updateValues.put("recurrenceEndType", recurrenceObject.getInt("endsOn"));
													updateValues.put("recurrenceEndValue", recurrenceObject.getInt("endsAfter"));
													
													// A date end (endsOn 2) stores the raw epoch seconds
													// locally, but the server gets the date as formatted
													// by CommonHelper.formatOnlyDate.
													if(recurrenceObject.getInt("endsOn") == 2) {
														params.put("recurrenceEndValue", CommonHelper.formatOnlyDate(Long.parseLong(recurrenceObject.getString("endsAfter"))));
													}
												}
												
												// Weekly sends the "_"-joined weekday ids and
												// monthly sends the day of month. Daily and yearly
												// send no days.
												if(recurrenceObject.getInt("type") == 2) {
													params.put("recurrenceDays", recurrenceObject.getString("repeatsOn"));
													updateValues.put("recurrenceDaysStr", recurrenceObject.getString("repeatsOn"));
												}else if(recurrenceObject.getInt("type") == 3) {
													params.put("recurrenceDays", recurrenceObject.getString("repeatsOnMonth"));
													updateValues.put("recurrenceDaysStr", recurrenceObject.getString("repeatsOnMonth"));
												}
												
												int updatedTask = Database.exeUpdateQuery("tasks", updateValues, "localid = " + taskId);
												
												params.put("z", 1);
												
												Log.d(TAG, "PARAMS");
												Log.d(TAG, gson.toJson(params));
												
												String param = new Gson().toJson(params, JSONObject.class);
												
												Queue q = new Queue();
												q.setSource("tasks");
												q.setMethod("POST");
												q.setEndpoint("api/tasks/recurrence");
												q.setParams(param);
												q.setThreadId(taskInfo.getTid());
												queue[0] = q;
												Database.addQueueItems(queue);
												
												dialog.dismiss();
												fillData(0);
											} catch (JSONException e) {
												e.printStackTrace();
											}
										} else {
											CommonHelper.upgrade(TaskDetails.this, 5);
										}
									}
								})
						.onNegative(
								new MaterialDialog.SingleButtonCallback() {
									@Override
									public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
										dialog.dismiss();
									}
								})
						.showListener(new DialogInterface.OnShowListener() {
							@Override
							public void onShow(DialogInterface dialogInterface) {
								
								// Stores the dialog's row and text views in fields so the click
								// handlers and updateView can reach them.
								recurrenceType = (RelativeLayout) dialogView.findViewById(R.id.recurrence_type);
								recurrenceRepeats = (RelativeLayout) dialogView.findViewById(R.id.recurrence_repeats);
								recurrenceRepeatsOn = (RelativeLayout) dialogView.findViewById(R.id.recurrence_repeats_on);
								recurrenceEnd = (RelativeLayout) dialogView.findViewById(R.id.recurrence_end);
								
								recurrenceTypeValue = (TextView) dialogView.findViewById(R.id.recurrence_type_value);
								recurrenceRepeatsValue = (TextView) dialogView.findViewById(R.id.recurrence_repeats_value);
								recurrenceRepeatsOnValue = (TextView) dialogView.findViewById(R.id.recurrence_repeats_on_value);
								recurrenceEndValue = (TextView) dialogView.findViewById(R.id.recurrence_end_value);
								
								recurrenceTypeIcon = (TextView) dialogView.findViewById(R.id.recurrence_type_icon);
								recurrenceRepeatsIcon = (TextView) dialogView.findViewById(R.id.recurrence_repeats_icon);
								recurrenceRepeatsOnIcon = (TextView) dialogView.findViewById(R.id.recurrence_repeats_on_icon);
								recurrenceEndIcon = (TextView) dialogView.findViewById(R.id.recurrence_end_icon);
								
								recurrenceTypeIcon.setTypeface(fontAwesomeFont);
								recurrenceRepeatsIcon.setTypeface(fontAwesomeFont);
								recurrenceRepeatsOnIcon.setTypeface(fontAwesomeFont);
								recurrenceEndIcon.setTypeface(fontAwesomeFont);
								
								try {
									// Picking from the list sets type to position plus one.
									// Picking Weekly (position 1) opens the weekday picker
									// straight away so at least one day can be chosen.
									recurrenceType.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View view) {
											final CharSequence[] option = {"Daily", "Weekly", "Monthly", "Yearly"};
											AlertDialog.Builder builder = new AlertDialog.Builder(TaskDetails.this);
											builder.setTitle("Select Recurrence Interval");
											builder.setItems(option, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													try {
														recurrenceObject.put("type", which+1);
														
														updateView();
														
														if(which == 1) {
															recurrenceRepeatsOn.performClick();
														}
														
													} catch (Exception e) {
														e.printStackTrace();
													}
												}
											});
											builder.show();
										}
									});
									
									// Weekly opens a multi-select of the seven weekdays, preloaded
									// from repeatsOn; for example "1_3" checks Monday and
									// Wednesday. Monthly opens a single pick of day 1 to 31.
									recurrenceRepeatsOn.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View view) {
											
											try {
												if(recurrenceObject.getInt("type") == 2) {
													final Map<Integer, Integer> selectedWeekdays = new HashMap<>();
													
													if(!recurrenceObject.getString("repeatsOn").equals("")) {
														String[] tempSplit = recurrenceObject.getString("repeatsOn").split("_");
														if (tempSplit.length > 0) {
															for (int x = 0; x < tempSplit.length; x++) {
																
																selectedWeekdays.put(Integer.parseInt(tempSplit[x]), Integer.parseInt(tempSplit[x]));
															}
														}
													}
													LayoutInflater mInflater = LayoutInflater.from(TaskDetails.this);
													
													View v = mInflater.inflate(R.layout.weekday_selector, null);
													
													AlertDialog.Builder mBuilder = new AlertDialog.Builder(TaskDetails.this);
													mBuilder.setView(v);
													
													mBuilder.setCancelable(true);
													final AlertDialog mDialog = mBuilder.show();
													
													ListView addUserDialog = (ListView) v.findViewById(R.id.userSelectorOptions);
													
													Button completeNameSelection = (Button) v.findViewById(R.id.userSelectionComplete);
													Button cancelNameSelection = (Button) v.findViewById(R.id.userSelectionCancel);
													
													addUserDialog.setDivider(null);
													addUserDialog.setDividerHeight(0);
													
													List<JSONObject> weekDays = new ArrayList<>();
													
													for(int i = 0; i < 7; i++) {
														try {
															JSONObject weekdayJson = new JSONObject();
															
															weekdayJson.put("id", i+1);
															weekdayJson.put("name", days[i]);
															
															weekDays.add(weekdayJson);
														} catch (Exception e) {
															e.printStackTrace();
														}
													}
													
													// Back on the weekday picker with no days saved, or
													// with a type that is no longer weekly, falls back
													// to Daily so the settings stay complete.
													mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
														@Override
														public void onCancel(DialogInterface dialogInterface) {
															try {
																if (recurrenceObject.getInt("type") == 2) {
																	if(recurrenceObject.getString("repeatsOn").equals("")) {
																		recurrenceObject.put("type", 1);
																	}
																} else {
																	recurrenceObject.put("type", 1);
																}
																updateView();
															} catch (Exception e) {
																e.printStackTrace();
															}
															dialogInterface.dismiss();
														}
													});
													
													final WeekdaySelectAdapter listsAdapter = new WeekdaySelectAdapter(TaskDetails.this, weekDays, selectedWeekdays);
													addUserDialog.setAdapter(listsAdapter);
													
													completeNameSelection.setOnClickListener(new View.OnClickListener() {
														@Override
														public void onClick(View view) {
															
															// The selected values are moved out of the adapter's
															// map (the iterator empties it), sorted ascending
															// and joined with "_". For example {5, 1, 3} becomes
															// "1_3_5". Saving with nothing selected shows a
															// toast.
															final Map<Integer, Integer> selectedWeekdays = listsAdapter.getSelectedDays();
															
															List<Integer> weekdaysList = new ArrayList<>();
															
															if (selectedWeekdays.size() > 0) {
																Iterator<Map.Entry<Integer, Integer>> iter = selectedWeekdays.entrySet().iterator();
																while (iter.hasNext()) {
																	Map.Entry<Integer, Integer> entry = iter.next();
																	weekdaysList.add(entry.getValue());
																	iter.remove();
																}
																
																Collections.sort(weekdaysList, new Comparator<Integer>() {
																	@Override
																	public int compare(Integer s1, Integer s2) {
																		if (s1 > s2) {
																			return +1;
																		} else if (s1 < s2) {
																			return -1;
																		} else {
																			return 0;
																		}
																	}
																});
																
																
																String recurranceOnValue = TextUtils.join("_", weekdaysList);
																
																try {
																	
																	recurrenceObject.put("repeatsOn", recurranceOnValue);
																} catch (Exception e) {
																	e.printStackTrace();
																}
																
																updateView();
																mDialog.dismiss();
															} else {
																Toast.makeText(TaskDetails.this, "Please select at least one day", Toast.LENGTH_SHORT).show();
															}
														}
													});
													
													cancelNameSelection.setOnClickListener(new View.OnClickListener() {
														@Override
														public void onClick(View view) {
															try {
																if (recurrenceObject.getInt("type") == 2) {
																	if(recurrenceObject.getString("repeatsOn").equals("")) {
																		recurrenceObject.put("type", 1);
																	}
																} else {
																	recurrenceObject.put("type", 1);
																}
																updateView();
															} catch (Exception e) {
																e.printStackTrace();
															}
															mDialog.dismiss();
														}
													});
												} else if(recurrenceObject.getInt("type") == 3) {
													// Ordinal labels: positions 0, 20 and 30 get "st", 1
													// and 21 get "nd", 2 and 22 get "rd", all others
													// "th". Position plus one is the stored day.
													final String[] days = new String[31];
													
													for(int i = 0; i < 31; i++) {
														if(i == 0 || i == 20 || i == 30) {
															days[i] = i+1 + "st of the month";
														} else if(i == 1 || i == 21) {
															days[i] = i+1 + "nd of the month";
														} else if(i == 2 || i == 22) {
															days[i] = i+1 + "rd of the month";
														} else {
															days[i] = i+1 + "th of the month";
														}
													}
													
													AlertDialog.Builder builder = new AlertDialog.Builder(TaskDetails.this);
													builder.setTitle("Select Day");
													builder.setItems(days, new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															try {
																recurrenceObject.put("repeatsOnMonth", which+1);
																updateView();
															} catch (Exception e) {
																e.printStackTrace();
															}
														}
													});
													builder.setNegativeButton("Close",
															new DialogInterface.OnClickListener() {
																@Override
																public void onClick(DialogInterface dialog, int which) {
																	dialog.dismiss();
																}
															});
													
													builder.show();
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									});
									
									// Offers intervals of 1 to 30 in the current unit, singular
									// for 1. Picking one resets all four interval fields to 1,
									// then sets the current type's field. For example "3 Weeks"
									// stores repeatsEveryWeek 3.
									recurrenceRepeats.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View view) {
											try {
												
												String interval = "Days";
												String intervalSingle = "Day";
												if(recurrenceObject.getInt("type") == 2) {
													interval = "Weeks";
													intervalSingle = "Week";
												} else if(recurrenceObject.getInt("type") == 3) {
													interval = "Months";
													intervalSingle = "Month";
												} else if(recurrenceObject.getInt("type") == 4) {
													interval = "Years";
													intervalSingle = "Year";
												}
												
												final String[] days = new String[30];
												for(int i = 0; i < 30; i++) {
													if(i == 0) {
														days[i] = i+1 + " " + intervalSingle;
													} else {
														days[i] = i+1 + " " + interval;
													}
												}
												
												AlertDialog.Builder builder = new AlertDialog.Builder(TaskDetails.this);
												builder.setTitle("Repeats Every");
												builder.setItems(days, new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														try {
															recurrenceObject.put("repeatsEveryDay", 1);
															recurrenceObject.put("repeatsEveryWeek", 1);
															recurrenceObject.put("repeatsEveryMonth", 1);
															recurrenceObject.put("repeatsEveryYear", 1);
															
															if(recurrenceObject.getInt("type") == 1) {
																recurrenceObject.put("repeatsEveryDay", which+1);
															} else if(recurrenceObject.getInt("type") == 2) {
																recurrenceObject.put("repeatsEveryWeek", which+1);
															} else if(recurrenceObject.getInt("type") == 3) {
																recurrenceObject.put("repeatsEveryMonth", which+1);
															} else if(recurrenceObject.getInt("type") == 4) {
																recurrenceObject.put("repeatsEveryYear", which+1);
															}
															
															updateView();
														} catch (Exception e) {
															e.printStackTrace();
														}
													}
												});
												builder.setNegativeButton("Close",
														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(DialogInterface dialog, int which) {
																dialog.dismiss();
															}
														});
												
												builder.show();
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									});
									
									recurrenceEnd.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View view) {
											final CharSequence[] option = {"Never", "Number of occurrences", "On Date"};
											AlertDialog.Builder builder = new AlertDialog.Builder(TaskDetails.this);
											builder.setTitle("Recurrence Ends");
											builder.setItems(option, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													try {
														// Option positions match endsOn codes: 0 Never, 1
														// count, 2 date. Never is kept at once; a count or
														// date is kept when chosen in the follow-up picker.
														if (which == 0) {
															recurrenceObject.put("endsOn", which);
														}
														
														switch (which) {
															case 0:
																updateView();
																break;
															
															case 1:
																dialog.dismiss();
																
																// Count choices 1 to 30. The pick stores endsOn 1
																// and the count as text in endsAfter.
																final String[] occurrences = new String[30];
																for(int i = 0; i < 30; i++) {
																	if(i == 0) {
																		occurrences[i] = i+1 + " Occurrence";
																	} else {
																		occurrences[i] = i+1 + " Occurrences";
																	}
																}
																
																AlertDialog.Builder builder = new AlertDialog.Builder(TaskDetails.this);
																builder.setTitle("Repeats Every");
																builder.setItems(occurrences, new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(DialogInterface dialog, int which) {
																		try {
																			recurrenceObject.put("endsOn", 1);
																			recurrenceObject.put("endsAfter", (which+1) + "");
																			
																			updateView();
																		} catch (Exception e) {
																			e.printStackTrace();
																		}
																	}
																});
																builder.setNegativeButton("Close",
																		new DialogInterface.OnClickListener() {
																			@Override
																			public void onClick(DialogInterface dialog, int which) {
																				dialog.dismiss();
																			}
																		});
																final AlertDialog occ = builder.create();
																
																occ.setOnShowListener(new DialogInterface.OnShowListener() {
																	@Override
																	public void onShow(DialogInterface arg0) {
																		occ.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(android.R.color.black));
																	}
																});
																
																occ.show();
																break;
															
															case 2:
																dialog.dismiss();
																
																View mView = getLayoutInflater().inflate(R.layout.basic_calendar_dialog, null);
																MaterialCalendarView widget = (MaterialCalendarView) mView.findViewById(R.id.calendarView);
																Calendar cal = Calendar.getInstance();
																int year = cal.get(Calendar.YEAR);
																int month = cal.get(Calendar.MONTH)+1;
																int day = cal.get(Calendar.DAY_OF_MONTH);
																
																Log.d(TAG, CalendarDay.from(year, month, day).toString());
																
																// The calendar starts today, then moves to the due
																// date if one is set, then to an existing end date
																// in endsAfter if it is positive. If endsAfter can't
																// be parsed, the earlier choice stays.
																long recurrenceEndIn = CalendarDay.from(year, month-1, day).getDate().getTime() / 1000;
																
																try {
																	if(taskInfo.getDue() > 0) {
																		recurrenceEndIn = taskInfo.getDue();
																	}
																	
																	if(Long.parseLong(recurrenceObject.getString("endsAfter")) > 0) {
																		recurrenceEndIn = Long.parseLong(recurrenceObject.getString("endsAfter"));
																	}
																} catch (Exception e) {
																	
																}
																
																widget.setCurrentDate(new Date(recurrenceEndIn*1000));
																widget.setSelectionMode(MaterialCalendarView.SELECTION_MODE_SINGLE);
																widget.setSelectionColor(getResources().getColor(R.color.colorPrimary));
																widget.setOnDateChangedListener(TaskDetails.this);
																
																final AlertDialog dateDialog = new AlertDialog.Builder(TaskDetails.this)
																		.setView(mView)
																		.setPositiveButton("Done",
																				new DialogInterface.OnClickListener() {
																					@Override
																					public void onClick(DialogInterface dialog, int which) {
																						Log.d(TAG, "E -> " + recurrenceEndsOn);
																						// recurrenceEndsOn is set by onDateSelected only for
																						// dates after today. If no such date was picked, or
																						// the date is not after the due date, the end falls
																						// back to Never.
																						if(recurrenceEndsOn > 0) {
																							if(recurrenceEndsOn > taskInfo.getDue()) {
																								//SET RECURRENCE END ON DATE
																								try {
																									recurrenceObject.put("endsOn", 2);
																									recurrenceObject.put("endsAfter", recurrenceEndsOn + "");
																									updateView();
																								} catch (Exception e) {
																									e.printStackTrace();
																								}
																							} else {
																								//SET RECURRENCE END ON NEVER
																								try {
																									recurrenceObject.put("endsOn", 0);
																									recurrenceObject.put("endsAfter", "0");
																								} catch (Exception e) {
																									e.printStackTrace();
																								}
																								updateView();
																								Toast.makeText(TaskDetails.this, "Recurrence end date should be greator than due date", Toast.LENGTH_SHORT).show();
																							}
																						} else {
																							//SET RECURRENCE END ON NEVER
																							try {
																								recurrenceObject.put("endsOn", 0);
																								recurrenceObject.put("endsAfter", "0");
																							} catch (Exception e) {
																								e.printStackTrace();
																							}
																							
																							updateView();
																						}
																					}
																				}).setNegativeButton("Close",
																				new DialogInterface.OnClickListener() {
																					@Override
																					public void onClick(DialogInterface dialog, int which) {
																						dialog.dismiss();
																					}
																				}).setCancelable(false)
																		.create();
																
																
																dateDialog.setOnShowListener(new DialogInterface.OnShowListener() {
																	@Override
																	public void onShow(DialogInterface arg0) {
																		dateDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
																		dateDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(android.R.color.black));
																	}
																});
																
																dateDialog.show();
																break;
															default:
																break;
														}
														
													} catch (Exception e) {
														e.printStackTrace();
													}
												}
											});
											
											builder.show();
										}
									});
								} catch (Exception e) {
									e.printStackTrace();
								}
								// Fills the labels once so the dialog opens with the current
								// settings.
								updateView();
							}
							
							// Refreshes every label from recurrenceObject. It also clears
							// repeatsOn for the daily, monthly and yearly types, so only weekly
							// keeps a weekday string. For weekly, "1_7" is shown as "Monday,
							// Sunday" through the outer days array.
							private void updateView() {
								
								try {
									
									String interval = "Days";
									String intervalSingle = "Day";
									if(recurrenceObject.getInt("type") == 2) {
										interval = "Weeks";
										intervalSingle = "Week";
									} else if(recurrenceObject.getInt("type") == 3) {
										interval = "Months";
										intervalSingle = "Month";
									} else if(recurrenceObject.getInt("type") == 4) {
										interval = "Years";
										intervalSingle = "Year";
									}
									
									if(recurrenceObject.getInt("endsOn") == 0) {
										recurrenceEndValue.setText("Never");
									} else if(recurrenceObject.getInt("endsOn") == 1) {
										recurrenceEndValue.setText("After " + recurrenceObject.getString("endsAfter") + " occurrences");
									} else if(recurrenceObject.getInt("endsOn") == 2) {
										recurrenceEndValue.setText("On " + CommonHelper.formatOnlyDate(Long.parseLong(recurrenceObject.getString("endsAfter"))));
									}
									
									switch (recurrenceObject.getInt("type")) {
										case 1:
											recurrenceTypeValue.setText("Daily");
											recurrenceRepeatsOn.setVisibility(View.GONE);
											recurrenceObject.put("repeatsOn", "");
											if(recurrenceObject.getInt("repeatsEveryDay") == 1) {
												recurrenceRepeatsValue.setText(recurrenceObject.getInt("repeatsEveryDay") + " " + intervalSingle);
											} else {
												recurrenceRepeatsValue.setText(recurrenceObject.getInt("repeatsEveryDay") + " " + interval);
											}
											break;
										
										case 2:
											recurrenceTypeValue.setText("Weekly");
											
											recurrenceRepeatsOn.setVisibility(View.VISIBLE);
											
											List<String> daysList = new ArrayList<String>();
											
											if(!recurrenceObject.getString("repeatsOn").equals("")) {
												String[] tempSplit = recurrenceObject.getString("repeatsOn").split("_");
												if (tempSplit.length > 0) {
													for (int x = 0; x < tempSplit.length; x++) {
														daysList.add(days[Integer.parseInt(tempSplit[x]) - 1]);
													}
												}
												recurrenceRepeatsOnValue.setText(TextUtils.join(", ", daysList));
											}
											
											if(recurrenceObject.getInt("repeatsEveryWeek") == 1) {
												recurrenceRepeatsValue.setText(recurrenceObject.getInt("repeatsEveryWeek") + " " + intervalSingle);
											} else {
												recurrenceRepeatsValue.setText(recurrenceObject.getInt("repeatsEveryWeek") + " " + interval);
											}
											
											break;
										
										case 3:
											recurrenceTypeValue.setText("Monthly");
											
											recurrenceRepeatsOn.setVisibility(View.VISIBLE);
											recurrenceObject.put("repeatsOn", "");
											if(recurrenceObject.getInt("repeatsEveryMonth") == 1) {
												recurrenceRepeatsValue.setText(recurrenceObject.getInt("repeatsEveryMonth") + " " + intervalSingle);
											} else {
												recurrenceRepeatsValue.setText(recurrenceObject.getInt("repeatsEveryMonth") + " " + interval);
											}
											
											// Same ordinal rule as the day picker: 1, 21 and 31
											// take "st", 2 and 22 take "nd", 3 and 23 take "rd",
											// all others "th".
											if(recurrenceObject.getInt("repeatsOnMonth") == 1 || recurrenceObject.getInt("repeatsOnMonth") == 21 || recurrenceObject.getInt("repeatsOnMonth") == 31) {
												recurrenceRepeatsOnValue.setText(recurrenceObject.getInt("repeatsOnMonth") + "st of the month");
											} else if(recurrenceObject.getInt("repeatsOnMonth") == 2 || recurrenceObject.getInt("repeatsOnMonth") == 22) {
												recurrenceRepeatsOnValue.setText(recurrenceObject.getInt("repeatsOnMonth") + "nd of the month");
											} else if(recurrenceObject.getInt("repeatsOnMonth") == 3 || recurrenceObject.getInt("repeatsOnMonth") == 23) {
												recurrenceRepeatsOnValue.setText(recurrenceObject.getInt("repeatsOnMonth") + "rd of the month");
											} else {
												recurrenceRepeatsOnValue.setText(recurrenceObject.getInt("repeatsOnMonth") + "th of the month");
											}
											
											break;
										
										case 4:
											recurrenceTypeValue.setText("Yearly");
											recurrenceRepeatsOn.setVisibility(View.GONE);
											recurrenceObject.put("repeatsOn", "");
											if(recurrenceObject.getInt("repeatsEveryYear") == 1) {
												recurrenceRepeatsValue.setText(recurrenceObject.getInt("repeatsEveryYear") + " " + intervalSingle);
											} else {
												recurrenceRepeatsValue.setText(recurrenceObject.getInt("repeatsEveryYear") + " " + interval);
											}
											break;
										
										default:
											break;
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}).build();
				
				try {
					mDialog.show();
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			new MaterialDialog.Builder(TaskDetails.this)
					.content("Please set a due date on this item to enable recurrence")
					.positiveText(
							"Set Due Date")
					.negativeText("Cancel")
					.cancelable(true)
					.positiveColor(
							getResources().getColor(
									R.color.colorPrimary))
					.onPositive(
							new MaterialDialog.SingleButtonCallback() {
								@Override
								public void onClick(
										@NonNull MaterialDialog dialog,
										@NonNull DialogAction which) {
									updateDueDate();
								}
							})
					.onNegative(
							new MaterialDialog.SingleButtonCallback() {
								@Override
								public void onClick(
										@NonNull MaterialDialog dialog,
										@NonNull DialogAction which) {
									dialog.dismiss();
								}
							}).build().show();
		}
	}
	
	/**
	 * Copies the array without null entries, like cleanListArray, so the user sort doesn't meet
	 * null elements.
	 */
	private ThreadUsers[] cleanUsersArray(ThreadUsers[] usersListArray) {
		List<ThreadUsers> usersList = new ArrayList<>(
				Arrays.asList(usersListArray));
		usersList.removeAll(Collections.singleton(null));
		return usersList.toArray(new ThreadUsers[usersList.size()]);
	}
	
	/**
	 * Saves the assignee selection. With users selected it stores "|3|7|" locally and queues "3_7"
	 * to the assign endpoint. With none it clears the column, sends the ids in globalApiUsers to
	 * the remove endpoint and forgets them.
	 */
	private void updateUsers(int newStateForRemovedUsers) {
		List<Integer> usersListIds = new ArrayList<>();
		Integer[] selectedUsersRaw = selectedUsers.values().toArray(new Integer[0]);
		
		ContentValues updateValues = new ContentValues();
		
		String usersList = "";
		String userIds = "";
		
		Log.d(TAG, "Selected Users size => " + selectedUsers.size());
		
		if (selectedUsers.size() > 0) {
			
			globalApiUsers = new ArrayList<Integer>(Arrays.asList(selectedUsers.values().toArray(new Integer[0])));
			selectedUsersRaw = selectedUsers.values().toArray(new Integer[0]);
			// Pipes on both ends let a stored value be matched by a whole id; the split in
			// updateAssignedUsers skips the empty leading part.
			userIds = "|" + implodeIntArray(selectedUsersRaw, "|") + "|";
			usersList = implodeIntArray(selectedUsersRaw, "_");
			updateValues.put("assignedTo", userIds);
			
			int updateResponse = Database.exeUpdateQuery("tasks",
					updateValues, "localid = " + taskId);
			if (updateResponse != 0) {
				try {
					JSONObject params = new JSONObject();
					Queue[] queue = new Queue[1];
					
					params.put("taskId", taskId);
					params.put("uids", usersList);
					
					String param = new Gson().toJson(params, JSONObject.class);
					
					Queue q = new Queue();
					q.setSourceId(taskId);
					q.setSource("tasks");
					q.setMethod("POST");
					q.setEndpoint("api/tasks/assignTo");
					q.setParams(param);
					q.setThreadId(taskInfo.getTid());
					queue[0] = q;
					Database.addQueueItems(queue);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			updateValues.put("assignedTo", "");
			
			int updateResponse = Database.exeUpdateQuery("tasks",
					updateValues, "localid = " + taskId);
			
			List<Integer> locRemovedUsers = new ArrayList<>();
			Map<Integer, ThreadUsers> tempLabels = users;
			for (Integer i : tempLabels.keySet()) {
				locRemovedUsers.add(i);
			}
			
			// The ids sent for removal are the ones recorded as assigned before the clear. No
			// request is queued when that list is empty.
			Integer[] removedUsers = globalApiUsers.toArray(new Integer[0]);
			usersList = implodeIntArray(removedUsers, "_");
			globalApiUsers = new ArrayList<>();
			
			if (updateResponse != 0) {
				try {
					if (removedUsers.length > 0) {
						JSONObject params = new JSONObject();
						Queue[] queue = new Queue[1];
						
						params.put("taskId", taskId);
						params.put("uids", usersList);
						
						String param = new Gson().toJson(
								params, JSONObject.class);
						
						Queue q = new Queue();
						q.setSourceId(taskId);
						q.setSource("tasks");
						q.setMethod("POST");
						q.setEndpoint("api/tasks/removeUsers");
						q.setParams(param);
						q.setThreadId(taskInfo.getTid());
						queue[0] = q;
						Database.addQueueItems(queue);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Joins ids with the separator; for example [3, 7] with "|" gives "3|7". An empty array gives
	 * "".
	 */
	public static String implodeIntArray(Integer[] ids, String str) {
		String implodeOutput = "";
		if (ids.length > 0) {
			StringBuilder sb = new StringBuilder();
			sb.append(ids[0]);
			for (int i = 1; i < ids.length; i++) {
				sb.append(str);
				sb.append(ids[i]);
				
			}
			implodeOutput = sb.toString();
		}
		return implodeOutput;
	}
	
	/**
	 * Opens the due date picker. The stored due is in seconds, so it is multiplied by 1000 for the
	 * Date default; with no due the default is now.
	 */
	private void updateDueDate() {
		Date defVal = new Date();
		if (taskInfo.getDue() > 0) {
			long d = taskInfo.getDue();
			defVal = new Date(d * 1000);
		}
		SimpleDateTimePicker dueDate =
				SimpleDateTimePicker.make("Due", new Date(),
						TaskDetails.this, getSupportFragmentManager(), defVal, new Date());
		dueDate.destroy();
		dueDate.show();
	}
	
	/**
	 * Toggles completion. The local flag flips first, so the menu title and the adapter show the
	 * new state at once, while Tasks records the reopen (which also needs the list id) or the
	 * completion.
	 */
	private void completeItem() {
		Log.d("Tasks", "From 3");
		Tasks tasksInfoUpdate = new Tasks();
		
		if (taskInfo.getIsClosed() == 1) {
			taskInfo.setIsClosed(0);
			tasksInfoUpdate.reopenTask(TaskDetails.this, taskId, taskInfo.getTid(), taskInfo.getLid());
		} else {
			taskInfo.setIsClosed(1);
			tasksInfoUpdate.completeTask(TaskDetails.this, taskId, taskInfo.getTid());
		}

		try {
		taskDetailsAdapter.updateTaskInfo(taskInfo);
		taskDetailsAdapter.notifyDataSetChanged();
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Asks for confirmation, then marks the task archived locally and queues the archive request.
	 * Only when exactly one row was updated does it close the screen.
	 */
	private void deleteTask() {
		new MaterialDialog.Builder(TaskDetails.this)
				.title("Delete Item")
				.content("Are you sure you want to delete this Item")
				.positiveText("Delete")
				.negativeText("Cancel")
				.cancelable(true)
				.positiveColor(getResources().getColor(android.R.color.holo_red_dark))
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
					Database.initiate(TaskDetails.this);
					ContentValues updateLocalItemValues = new ContentValues();
					updateLocalItemValues.put("archived", 1);
						
					int updateLocalItemResponse = Database.exeUpdateQuery(
							"tasks", updateLocalItemValues, "localid = " + taskId);
						
					if (updateLocalItemResponse == 1) {
						Queue[] activityQueue;
						activityQueue = new Queue[1];
						
						JSONObject updateActivityParams = new JSONObject();
						
						String activityPrams = "";
						try {
							updateActivityParams.put("id", taskId);
							updateActivityParams.put("z", 1);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					
						activityPrams = new Gson().toJson(
						updateActivityParams, JSONObject.class);
					
						Queue q = new Queue();
						q.setSource("tasks");
						q.setMethod("POST");
						q.setEndpoint("api/tasks/archive");
						q.setParams(activityPrams);
						q.setThreadId(tid);
						activityQueue[0] = q;
						Database.addQueueItems(activityQueue);
					
						dialog.dismiss();
						onBackPressed();
						}
					}
				})
				.onNegative(
						new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
							dialog.dismiss();
							}
						}).build().show();
		}

	@Override
	public void showMainToolbar() {
		toolbar.setVisibility(View.VISIBLE);
		optionsToolbar.setVisibility(View.GONE);
	}
	
	/**
	 * Reloads comments so one more row fits; for example 25 cached comments give a limit of 26.
	 * With none cached it uses commentsLimit, and formatComments raises either to at least 20.
	 */
	@Override
	public void updateComments() {
		int updatedLimit = commentsList.size();
		if(updatedLimit == 0){
			updatedLimit = commentsLimit;
		} else {
			updatedLimit++;
		}
		
		formatComments(0, updatedLimit, 0);
		
		fillData(0);
	}
	
	@Override
	public void setUsers(Map<Integer, Integer> selectedUsers) {
		taskDetailsAdapter.setUsers(selectedUsers);
	}
	
	@Override
	public void selectedUser(int pos, String fullName, int selectedUserId) {
		if (taskDetailsAdapter != null) {
			taskDetailsAdapter.updateUsers(pos, fullName, selectedUserId);
		}
	}
	
	@Override
	public void selectedDay(int pos, int selectedDay) {
		
	}
	
	/**
	 * Writes the priority locally and, when a row changed, queues a POST with the new priority and
	 * the task id.
	 */
	@Override
	public void setPriority(int priority) {
		
		ContentValues updateValues = new ContentValues();
		
		updateValues.put("priority", priority);
		
		int updateResponse = Database.exeUpdateQuery("tasks",
				updateValues, "localid = " + taskId);
		
		Log.d(TAG, "Priority => " + priority + " |||| Local Task Id => " + taskId + " |||| Update Response => " + updateResponse);
		
		if (updateResponse != 0) {
			Queue[] prioirtyQueue = new Queue[1];
			JSONObject updateParams = new JSONObject();
			
			String updateString = "";
			try {
				updateParams.put("priority", priority);
				updateParams.put("id", taskId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			updateString = new Gson().toJson(updateParams, JSONObject.class);
			
			Queue q = new Queue();
			q.setSourceId(taskId);
			q.setSource("tasks");
			q.setMethod("POST");
			q.setEndpoint("api/tasks/priority");
			q.setParams(updateString);
			q.setThreadId(tid);
			prioirtyQueue[0] = q;
			Database.addQueueItems(prioirtyQueue);
		}
	}
	
	/**
	 * Code 9999 results go to the adapter's description update and 8888 results to its name
	 * update, each only on RESULT_OK. Any other code goes to the attachment helper.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == 9999) {
			if (resultCode == RESULT_OK) {
				taskDetailsAdapter.updateDescription(intent);
			}
		} else if (requestCode == 8888) {
			if (resultCode == RESULT_OK) {
				taskDetailsAdapter.updateNameContent(intent);
				
			}
		} else {
			dFragment.onActivityResult(requestCode, resultCode, intent);
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}
	
	/**
	 * MediaStore.Images.Media.insertImage saves the bitmap to the media store and returns a
	 * content URI string, which is parsed here.
	 */
	public Uri getImageUri(Context inContext, Bitmap inImage) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
		return Uri.parse(path);
	}
	
	/**
	 * Returns the text after the last dot; for example "a.b.pdf" gives "pdf". A name with no dot
	 * gives the whole name, since lastIndexOf returns -1.
	 */
	private String getFileExt(String fileName) {
		return fileName
				.substring(fileName.lastIndexOf(".") + 1, fileName.length());
	}
	
	/**
	 * No returned data, or data sent with the image-capture action, means a camera shot, so the
	 * fixed capture file URI is used; otherwise the picked URI is returned.
	 */
	public Uri getPickImageResultUri(Intent data) {
		boolean isCamera = true;
		if (data != null && data.getData() != null) {
			String action = data.getAction();
			isCamera = action != null && action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
		}
		return isCamera ? getCaptureImageOutputUri() : data.getData();
	}
	
	/**
	 * Get URI to image received from capture by camera.
	 *
	 * @return URI of image file
	 */
	private Uri getCaptureImageOutputUri() {
		// Null when the external cache directory is unavailable.
		Uri outputFileUri = null;
		File getImage = getExternalCacheDir();
		if (getImage != null) {
			outputFileUri = Uri.fromFile(new File(getImage.getPath(), "attachImageResult.jpeg"));
		}
		return outputFileUri;
	}
	
	/**
	 * Video twin of getCaptureImageOutputUri: a fixed mp4 in the external cache, or null without
	 * that directory.
	 */
	private Uri getCaptureVideoOutputUri() {
		Uri outputFileUri = null;
		File getVideo = getExternalCacheDir();
		if (getVideo != null) {
			outputFileUri = Uri.fromFile(new File(getVideo.getPath(), "attachVideoResult.mp4"));
		}
		return outputFileUri;
	}
	
	@Override
	public void onBackPressed() {
		// An open emoji popup is closed before back leaves the screen. If the adapter does not
		// exist yet, the exception leads to a normal back.
		try{
			if(taskDetailsAdapter.isEmojiPopupOpened()){
				taskDetailsAdapter.closeEmojiPopup();
			} else {
				super.onBackPressed();
			}
		}catch (Exception e){
			super.onBackPressed();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_task_action, menu);
		
		// The complete item's label follows taskInfo.getIsClosed(). onPrepareOptionsMenu repeats
		// this on every menu refresh.
		MenuItem menuItem = menu.findItem(R.id.action_complete_task);
		if (taskInfo.getIsClosed() == 1) {
			menuItem.setTitle("Reopen this Item");
		} else {
			menuItem.setTitle("Complete this Item");
		}
		
		MenuItem deleteMenuItem = menu.findItem(R.id.action_delete_item);
		
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and inflated again each time so the title set by completeItem and
		// invalidateOptionsMenu is current.
		menu.clear();
		
		getMenuInflater().inflate(R.menu.activity_task_action, menu);
		
		MenuItem menuItem = menu.findItem(R.id.action_complete_task);
		
		if (taskInfo.getIsClosed() == 1) {
			menuItem.setTitle("Reopen this Item");
		} else {
			menuItem.setTitle("Complete this Item");
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	public void showProgressDialog() {
		mProgressDialog.show();
	}
	
	/**
	 * Reloads the screen on each resume, except the first resume after files are attached to the
	 * task. A local task loads comments with a server fetch and then fillData(1), or fillData(0)
	 * when setNoUpdateFlag was called. A live task shows a loading dialog and calls refreshData. A
	 * taskId of 0 closes the screen.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG + ":NEW", "onResume Start");
		
		try {
			getIntent();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		((AppClass) getApplicationContext()).taskDetails = this;
		
		isActiveActivity = true;
		
		if (!onResumeAfterAttAdd) {
			
			// Runs CommonHelper.firebaseAuth off the main thread on each reloading resume.
			BackgroundService.execute(new Runnable() {
				public void run() {
					Log.d(TAG, "Firebase Auth Started **************");
					CommonHelper.firebaseAuth(TaskDetails.this, 1);
					Log.d(TAG, "Firebase Auth End **************");
				}
			});
			
			if (taskId != 0 && isLive == 0) {
				formatComments(0, commentsLimit, 1);
				
				if (noUpdate != 1) {
					fillData(1);
				} else {
					fillData(0);
				}
			} else if (taskId != 0 && isLive == 1) {
				
				try {
					progress.setTitle(getString(R.string.loading));
					progress.setCanceledOnTouchOutside(false);
					progress.setCancelable(false);
					progress.setMessage(getString(
							R.string.task_info_load_message));
					progress.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
				refreshData();
			} else {
				Toast.makeText(TaskDetails.this, "Invalid Task",
						Toast.LENGTH_SHORT).show();
				onBackPressed();
			}
		}
		
		// Both one-shot flags are reset whatever branch ran, so they affect only a single resume.
		noUpdate = 0;
		onResumeAfterAttAdd = false;
		
		Log.d(TAG + ":NEW", "onResume End");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		isActiveActivity = false;
	}
	
	/**
	 * Posted to the UI thread so the download task can call it from its worker. Values are
	 * percent, 0 to 100.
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
	
	public void removeProgressDialog() {
		mProgressDialog.dismiss();
	}
	
	/**
	 * Called when a download finishes. For a task attachment it redraws the rows and opens the
	 * file: photos, or ids not found, go to showPicker, and other files open in an outside viewer
	 * via FileProvider with a MIME type from the name. For a comment attachment it reloads
	 * comments and opens the image viewer or outside viewer the same way. The progress dialog is
	 * dismissed in every case.
	 */
	public void removeProgressDialog(final String file, final int attId, final boolean isComment) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!isComment) {
					fillData(0);
					
					Attachments attv = new Attachments();
					boolean skip = true;
					try {
						
						// Scans for the attachment with the given local id. skip stays true when
						// none matches.
						if (attachments.size() > 0) {
							for (int i2 = 0; i2 < attachments.size(); i2++) {
								if (attId == attachments.get(i2).getLocalId()) {
									attv = attachments.get(i2);
									skip = false;
								}
							}
						} else {
							skip = true;
						}
						
						if(skip){
							showPicker(attId,0);
						} else {
							if(attv.getIsPhoto() == 1) {
								showPicker(attId, 0);
							} else {
								String mimeType = "";
								MimeTypeMap mime = MimeTypeMap.getSingleton();
								String errorMessage = CommonHelper.errorMessage(attv.getExtension());
								mimeType = mime.getMimeTypeFromExtension(getFileExt(attv.getName()));
								// Without a MIME type for the extension nothing opens. When the
								// intent fails, the CommonHelper.errorMessage text for the
								// extension is shown.
								if (mimeType != null && !mimeType.matches("")) {
									try {
										Intent viewAttachmentIntent = new Intent(Intent.ACTION_VIEW);
										File attachmentFile = new File(attv.getLocalPath());
										
										// The file is shared through the app's FileProvider
										// authority with read permission, because the outside
										// viewer can't read the app's file path directly.
										Uri attachmentData = FileProvider.getUriForFile(
												getApplicationContext(),
												"com.melsalin.zala.libs.FilePicker.provider",
												attachmentFile);
										
										viewAttachmentIntent.setDataAndType(attachmentData, mimeType);
										viewAttachmentIntent
												.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
										startActivity(viewAttachmentIntent);
									} catch (Exception e) {
										Toast.makeText(TaskDetails.this,
												errorMessage, Toast.LENGTH_SHORT).show();
										e.printStackTrace();
									}
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					Log.d(TAG, "STEP 1");
					// The cache is rebuilt first so commentAttachments holds the comment that just
					// finished downloading.
					formatComments(0, commentsList.size(), 0);
					Log.d(TAG, "STEP 2");
					fillData(0);
					Log.d(TAG, "STEP 3");
					
					if (commentAttachments.size() > 0) {
						Log.d(TAG, "STEP 4 => " + attId);
						if (commentAttachments.containsKey(attId)) {
							Log.d(TAG, "STEP 5");
							try {
								Log.d(TAG, "STEP 6");
								JSONObject attachmentData = commentAttachments.get(attId);
								boolean isPhoto = false;
								if (attachmentData.has("isPhoto") && attachmentData.getInt("isPhoto") == 1) {
									isPhoto = true;
								}
								
								String localImage = "";
								if (attachmentData.has("fullPath") && !attachmentData.getString("fullPath").trim().matches("")) {
									localImage = attachmentData.getString("fullPath").trim();
								}
								
								if (isPhoto) {
									Log.d(TAG, "STEP 7");
									openImageViewer(attId);
								} else {
									String errorMessage = "";
									Log.d(TAG, "STEP 8");
									MimeTypeMap mime = MimeTypeMap.getSingleton();
									errorMessage =
											CommonHelper.errorMessage(
													getFileExt(attachmentData.getString("name")));
									String mimeType = "";
									mimeType = mime
											.getMimeTypeFromExtension(
													getFileExt(attachmentData.getString("name")));
									if (mimeType != null && !mimeType.matches("")) {
										try {
											Intent viewAttachmentIntent = new Intent(
													Intent.ACTION_VIEW);
											
											File attachmentFile = new File(attachmentData.getString("localPath"));
											
											Uri attachmentDataUri = FileProvider.getUriForFile(
													getApplicationContext(),
													"com.melsalin.zala.libs.FilePicker.provider",
													attachmentFile);
											
											viewAttachmentIntent.setDataAndType(attachmentDataUri, mimeType);
											viewAttachmentIntent.addFlags(
													Intent.FLAG_GRANT_READ_URI_PERMISSION);
											startActivity(viewAttachmentIntent);
										} catch (Exception e) {
											Toast.makeText(TaskDetails.this,
													errorMessage, Toast.LENGTH_SHORT).show();
											e.printStackTrace();
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
				
				mProgressDialog.dismiss();
			}
		});
	}
	
	/**
	 * Same flow as removeProgressDialog(file, attId, isComment), except task photos open with
	 * shareAlso 1. For comment files no toast is shown when the outside viewer fails.
	 */
	public void removeProgressDialogAndShare(final String file, final int attId, final boolean isComment) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!isComment) {
					fillData(0);
					
					Attachments attv = new Attachments();
					boolean skip = true;
					try {
						
						if (attachments.size() > 0) {
							for (int i2 = 0; i2 < attachments.size(); i2++) {
								if (attId == attachments.get(i2).getLocalId()) {
									attv = attachments.get(i2);
									skip = false;
								}
							}
						} else {
							skip = true;
						}
						
						if(skip){
							showPicker(attId,1);
						} else {
							if(attv.getIsPhoto() == 1) {
								showPicker(attId, 1);
							} else {
								String mimeType = "";
								MimeTypeMap mime = MimeTypeMap.getSingleton();
								String errorMessage = CommonHelper.errorMessage(attv.getExtension());
								mimeType = mime.getMimeTypeFromExtension(getFileExt(attv.getName()));
								if (mimeType != null && !mimeType.matches("")) {
									try {
										Intent viewAttachmentIntent = new Intent(Intent.ACTION_VIEW);
										File attachmentFile = new File(attv.getLocalPath());
										
										Uri attachmentData = FileProvider.getUriForFile(
												getApplicationContext(),
												"com.melsalin.zala.libs.FilePicker.provider",
												attachmentFile);
										
										viewAttachmentIntent.setDataAndType(attachmentData, mimeType);
										viewAttachmentIntent
												.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
										startActivity(viewAttachmentIntent);
									} catch (Exception e) {
										Toast.makeText(TaskDetails.this,
												errorMessage, Toast.LENGTH_SHORT).show();
										e.printStackTrace();
									}
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					Log.d(TAG, "STEP 1");
					formatComments(0, commentsList.size(), 0);
					Log.d(TAG, "STEP 2");
					fillData(0);
					Log.d(TAG, "STEP 3");
					
					if (commentAttachments.size() > 0) {
						Log.d(TAG, "STEP 4");
						if (commentAttachments.containsKey(attId)) {
							Log.d(TAG, "STEP 5");
							try {
								Log.d(TAG, "STEP 6");
								JSONObject attachmentData = commentAttachments.get(attId);
								boolean isPhoto = false;
								if (attachmentData.has("isPhoto") && attachmentData.getInt("isPhoto") == 1) {
									isPhoto = true;
								}
								
								String localImage = "";
								if (attachmentData.has("fullPath") && !attachmentData.getString("fullPath").trim().matches("")) {
									localImage = attachmentData.getString("fullPath").trim();
								}
								
								if(isPhoto){
									Log.d(TAG, "STEP 7");
									openImageViewer(attId);
								} else {
									String errorMessage = "";
									Log.d(TAG, "STEP 8");
									MimeTypeMap mime = MimeTypeMap.getSingleton();
									errorMessage =
											CommonHelper.errorMessage(
													getFileExt(attachmentData.getString("name")));
									String mimeType = "";
									mimeType = mime
											.getMimeTypeFromExtension(
													getFileExt(attachmentData.getString("name")));
									if (mimeType != null && !mimeType.matches("")) {
										try {
											Intent viewAttachmentIntent = new Intent(
													Intent.ACTION_VIEW);
											
											File attachmentFile = new File(attachmentData.getString("localPath"));
											
											Uri attachmentDataUri = FileProvider.getUriForFile(
													getApplicationContext(),
													"com.melsalin.zala.libs.FilePicker.provider",
													attachmentFile);
											
											viewAttachmentIntent.setDataAndType(attachmentDataUri, mimeType);
											viewAttachmentIntent.addFlags(
													Intent.FLAG_GRANT_READ_URI_PERMISSION);
											startActivity(viewAttachmentIntent);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
				
				mProgressDialog.dismiss();
			}
		});
	}
	
	public boolean isTaskInfoViewActive() {
		return isActiveActivity;
	}
	
	public int getLiveTaskId(){
		Database.initiate(TaskDetails.this);
		return Database.getLiveTaskId(taskId);
	}
	
	/**
	 * Passes the position on to Tasks.removeAttachment together with the local task id.
	 */
	@Override
	public void RemoveAtt(int position) {
		Tasks taskAttachmentRemove = new Tasks();
		taskAttachmentRemove.removeAttachment(TaskDetails.this, taskId,
				position);
	}
	
	@Override
	public void RemoveAtt(int position, int attachmentId) {
		
	}
	
	@Override
	public void downloadFile(String name, Attachments attachment, int position) {
		
	}
	
	@Override
	public void onFilesAttachedToChat(ArrayList<Attachments> attachments, int tid) {
		Log.d(TAG + ":NEW", "onFilesAttachedToChat");
		onResumeAfterAttAdd = true;
		
		Tasks newTask = new Tasks();
		
		for(int i = 0; i < attachments.size(); i++){
			String attachmentDetails = "";
			
			Attachments attachment = attachments.get(i);
			
			String attachmentTypeResponse = "" + CommonHelper
					.getAttachmentType(attachment
							.getExtension());
			
			try {
				JSONObject attachmentObject = new JSONObject();
				
				attachmentObject.put("width", ""
						+ attachment.getImageWidth());
				attachmentObject.put("height", ""
						+ attachment.getImageHeight());
				attachmentObject.put("thumb", "file://" +
						attachment.getLocalPath());
				attachmentObject.put("url", "file://" +
						attachment.getLocalPath());
				attachmentObject.put("extension",
						attachment.getExtension());
				attachmentObject.put("size", attachment.getSize());
				attachmentObject
						.put("name", attachment.getName());
				
				attachmentObject.put("type",
						CommonHelper.getAttachmentType(
								attachment.getExtension()));
				
				
				attachmentDetails = gson.toJson(attachmentObject);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			Log.d(TAG, attachmentDetails);
			
			attachment.setAttachmentData(attachmentDetails);
			attachment.setTid(tid);
			newTask.addAttachment(TaskDetails.this, taskId, attachment);
		}
		
		attachments.clear();
		
		fillData(0);
	}
	
	/**
	 * Turns each picked file into an attachment comment: an empty-text comment whose info JSON
	 * describes the file. Photos get local thumbnails. Each stored comment gets an upload queue
	 * item with the file's MD5; all items are queued together at the end. The list is then
	 * reloaded large enough for the new rows.
	 */
	@Override
	public void onFilesAttachedToComment(ArrayList<Attachments> attachments, int tid) {
		
		Queue[] uploadAttachmentQueue;
		uploadAttachmentQueue = new Queue[attachments.size()];
		
		for (int i = 0; i < attachments.size(); i++) {
			
			Database.initiate(TaskDetails.this);
			TaskComments commentInfo = new TaskComments();
			String full_name = sharedPreference.getString("NAME", "");
			String picture = sharedPreference.getString("USER_PICTURE", "");
			String userNUmber = sharedPreference.getString("PHONE_NUMBER", "");
			String countryCode = sharedPreference.getString("RETURN_COUNTRY_CODE", "");
			
			String creatorInfo = "";
			JSONObject creatorObject = new JSONObject();
			
			try {
				creatorObject.put("picture", picture);
				creatorObject.put("fullName", full_name);
				creatorObject.put("number", userNUmber);
				creatorObject.put("countryCode", countryCode);
				creatorObject.put("phoneNumber", countryCode + userNUmber);
				creatorInfo = gson.toJson(creatorObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			JSONObject commentObject = new JSONObject();
			String commentData = "";
			try {
				commentObject.put("caption", "");
				commentObject.put("fullPath", "file://" + attachments.get(i).getLocalPath());
				commentObject.put("url", "file://" + attachments.get(i).getLocalPath());
				
				if (attachments.get(i).getIsPhoto() == 1) {
					commentObject.put("thumb_m", "file://" + attachments.get(i).getLocalPath());
					commentObject.put("thumb_s", "file://" + attachments.get(i).getLocalPath());
					commentObject
							.put("thumb_l", "file://" + attachments.get(i).getLocalPath());
					commentObject.put("isPhoto", 1);
				} else {
					commentObject.put("thumb_m", "");
					commentObject.put("thumb_s", "");
					
					commentObject.put("thumb_l", "");
					commentObject.put("isPhoto", 0);
				}
				
				commentObject.put("extension", attachments.get(i).getExtension());
				commentObject.put("type", CommonHelper.getAttachmentType(attachments.get(i).getExtension()));
				commentObject.put("size", attachments.get(i).getSize());
				commentObject.put("name", attachments.get(i).getName());
				commentData = gson.toJson(commentObject, JSONObject.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			commentInfo.setLocalTaskId(taskId);
			commentInfo.setLocalPath("file:///" + attachments.get(i).getLocalPath());
			commentInfo.setTaskId(Database.getLiveTaskId(taskId));
			commentInfo.setTid(taskInfo.getTid());
			commentInfo.setComment("");
			commentInfo.setIsComment(1);
			commentInfo.setCreator(currentUserId);
			commentInfo.setCreatorName(full_name);
			commentInfo.setCreatorPicture(picture);
			commentInfo.setCreatorInfo(creatorInfo);
			commentInfo.setInfo(commentData);
			
			commentInfo.setTime((new Date().getTime() / 1000));
			commentInfo.setPosition("");
			
			int responseId = Database.addTaskComment(commentInfo);
			
			if (responseId != -1) {
				JSONObject uploadAttachmentParams = new JSONObject();
				String param = "";
				
				try {
					
					String md5 = "";
					// The MD5 of the file contents goes with the upload. A missing file is caught,
					// and the request is still queued without it.
					md5 = CommonHelper.md5(new FileInputStream(attachments.get(i).getLocalPath()));
					
					JSONObject createDataJson = new JSONObject();

					uploadAttachmentParams.put("md5", md5);
					uploadAttachmentParams.put("name", attachments.get(i).getName());
					uploadAttachmentParams.put("extension", attachments.get(i).getExtension());
					uploadAttachmentParams.put("size", attachments.get(i).getSize());
					uploadAttachmentParams.put("localFilePath", attachments.get(i).getLocalPath());
					uploadAttachmentParams.put("callbackUrl", "taskComments");
					uploadAttachmentParams.put("innerCommentId", responseId);
					uploadAttachmentParams.put("taskId", taskId);
					uploadAttachmentParams.put("isComment", 1);

					uploadAttachmentParams.put("callbackUrl", "taskComments");
					uploadAttachmentParams.put("localCommentId", responseId);
					uploadAttachmentParams.put("z", 1);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				Log.d(TAG, "PARAMS");
				Log.d(TAG, gson.toJson(uploadAttachmentParams));
				
				param = new Gson().toJson(uploadAttachmentParams,
						JSONObject.class);
				
				Queue q = new Queue();
				q.setSourceId(responseId);
				q.setSource("taskComments");
				q.setMethod("POST");
				q.setIsFileUpload(1);
				q.setEndpoint("api/uploads");
				q.setParams(param);
				q.setThreadId(this.tid);
				uploadAttachmentQueue[i] = q;
			}
		}
		
		Database.addQueueItems(uploadAttachmentQueue);
		
		if (commentsList == null) {
			commentsList = new ArrayList<TaskComments>();
		}
		
		// The limit is the current count plus the number of new files, so every new attachment
		// comment fits (raised to 20 when lower).
		formatComments(0, commentsList.size() + attachments.size(), 0);
		
		fillData(0);
		
		commentContent.performClick();
		
	}
	
	/**
	 * Only the storage permission request made by showPicker is handled. If every result is
	 * granted, the viewer opens for the id saved in openPickerForThis; any denial leaves it
	 * closed.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		if(requestCode == MULTIPLE_READ_WRITE_PERMISSIONS){
			if(grantResults.length > 0) {
				
				boolean permissionsForAll = true;
				
				for (int i = 0; i < grantResults.length; i++) {
					
					if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
						
					} else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
						permissionsForAll = false;
					}
				}
				
				if(permissionsForAll){
					showPicker(openPickerForThis,0);
				}
			}
		}
	}
	
	/**
	 * Posted to the UI thread for the download worker. Shows an error and closes the progress
	 * dialog.
	 */
	public void downloadFailed() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				CommonHelper.showError(TaskDetails.this,
						"Download failed! Please try again");
				removeProgressDialog();
			}
		});
		
	}
	
	/**
	 * Lets code running on other threads trigger a redraw from the local tables.
	 */
	public void updateLocalData() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				fillData(0);
			}
		});
		
	}
	
	/**
	 * Closes the download dialog and opens the email URL in WebLauncher on the UI thread.
	 */
	@Override
	public void openEmail(final String emailUrl) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mProgressDialog.dismiss();
				Intent screen = new Intent(TaskDetails.this,
						WebLauncher.class);
				screen.putExtra("url", emailUrl);
				startActivity(screen);
			}
		});
	}
	
	/**
	 * Opens the viewer on comment images, starting at the one whose comment local id is position.
	 * commentAttachments is rebuilt first and every entry is removed while it is read, so the map
	 * is empty until the next formatComments. Viewer order follows the map's iteration order, and
	 * non-photo entries are left out.
	 */
	@Override
	public void openImageViewer(int position) {
		
		try {
			formatComments(0, commentsList.size(), 0);
			
			Log.d(TAG, "openImageViewer ****");
			Log.d(TAG, "commentAttachments size => " + commentAttachments.size());
			
			commentFiles = new ArrayList<>();
			commentFileData = new ArrayList<>();
			commentFileIndex = new HashMap<>();
			
			int count = 0;
			int startPosition = 0;
			
			if (commentAttachments.size() > 0) {
				Iterator<Map.Entry<Integer, JSONObject>> iterator = commentAttachments.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<Integer, JSONObject> entry = iterator.next();
					int key = entry.getKey();
					Log.d(TAG, "key => "+key);
					
					JSONObject value = entry.getValue();
					
					// startPosition takes count before that entry's photo is added, which is that
					// photo's index in commentFiles.
					if (key == position) {
						startPosition = count;
					}
					
					boolean isPhoto = false;
					if (value.has("isPhoto") && value.getInt("isPhoto") == 1) {
						isPhoto = true;
					}
					
					String localImage = "";
					if (value.has("fullPath") && !value.getString("fullPath").trim().matches("")) {
						localImage = value.getString("fullPath").trim();
					}


					String localPath = "";
					boolean isDownloaded = false;
					// A local file that exists is shown and marked as downloaded. Otherwise the
					// overlay gets fullPath as its download URL.
					if (value.has("localPath") && !value.isNull("localPath")) {
						Log.d(TAG, "LOCAL PATH => " + value.getString("localPath"));
						File tempFile = new File(value.getString("localPath"));
						
						Log.d(TAG, "==> " + tempFile.length() + " || " + tempFile.getAbsolutePath());
						
						if (tempFile.exists() && tempFile.isFile()) {
							Log.d(TAG, "Came Hererre");
							isDownloaded = true;
							localImage = "file://" + value.getString("localPath");
							localPath = value.getString("localPath");
						}
					}

					value.put("isDownloaded", isDownloaded);
					value.put("filePath", localPath);
				
					if(!isDownloaded) {
						value.put("downloadUrl", localImage);
					}
					
					if (isPhoto) {
						Log.d(TAG, "Count => "+count);
						commentFiles.add(count, localImage);
						
						Attachments tempAttachment = new Attachments();
						tempAttachment.setName("IMAGE");
						
						if (value.has("caption") && !value.isNull("caption") && !value.getString("caption").matches("")) {
							tempAttachment.setCaption(value.getString("caption"));
						}
						
						try {
							tempAttachment.setName(value.getString("name").trim());
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						tempAttachment.setId(key);
						tempAttachment.setLocalId(key);
						tempAttachment.setIsComment(1);
						tempAttachment.setTime(value.getLong("time"));
						tempAttachment.setIsPhoto(1);
						
						value.put("attachment", tempAttachment);
						commentFileData.add(count, value);
						count++;
					}
					
					iterator.remove();
					
				}
			}
			
			// With no comment photos no viewer opens.
			if (commentFiles.size() > 0) {
				
				Log.d(TAG, "Came Here in Common Files");
				
				Log.d(TAG, "commentFiles Size => " + commentFiles.size());
				
				commentImageOverlay = new ImageOverlayView(TaskDetails.this, commentFileData.get(startPosition));
				
				GenericDraweeHierarchyBuilder hierarchyBuilder =
						GenericDraweeHierarchyBuilder.newInstance(getResources())
								.setFailureImage(R.drawable.image_failed_white)
								.setProgressBarImage(R.drawable.image_loading_white)
								.setPlaceholderImage(R.drawable.image_loading_white)
								.setFailureImage(R.drawable.image_failed_white)
								.setFailureImageScaleType(ScalingUtils.ScaleType.CENTER_INSIDE)
								.setRetryImage(R.drawable.ic_retry)
								.setRetryImageScaleType(ScalingUtils.ScaleType.CENTER_INSIDE);
				
				if (commentImageViewer != null) {
					commentImageViewer.onDismiss();
				}
				
				commentImageViewer = new ImageViewer.Builder(TaskDetails.this, commentFiles)
						.hideStatusBar(true)
						.setStartPosition(startPosition)
						.setCustomDraweeHierarchyBuilder(hierarchyBuilder)
						.setImageChangeListener(getCommentsImageChangeListener())
						.setOverlayView(commentImageOverlay)
						.build();
				commentImageViewer.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Keeps the comment overlay in step with the swiped image. It relies on commentFiles and
	 * commentFileData being built in the same order.
	 */
	private ImageViewer.OnImageChangeListener getCommentsImageChangeListener() {
		return new ImageViewer.OnImageChangeListener() {
			@Override
			public void onImageChange(int position) {
				
				Log.d(TAG, "Came in onImageChange");
				Log.d(TAG, "Position => " + position);
				String imageUrl = commentFiles.get(position);
				commentImageOverlay.setFileUri(imageUrl);
				
				JSONObject adapterData = commentFileData.get(position);
				commentImageOverlay.setData(adapterData);
			}
		};
	}
	
	/**
	 * Adapter route for posting a comment. It stores and queues the comment like the send button
	 * but leaves the text box alone. Empty or null text shows a toast instead.
	 */
	@Override
	public void createComment(String content) {
		if (content != null) {
			
			if (!content.matches("")) {
				Database.initiate(TaskDetails.this);
				TaskComments commentInfo = new TaskComments();
				String full_name = sharedPreference.getString("NAME", "");
				String picture = sharedPreference.getString("USER_PICTURE", "");
				String userNUmber = sharedPreference.getString("PHONE_NUMBER", "");
				String countryCode = sharedPreference.getString("RETURN_COUNTRY_CODE", "");
				
				String creatorInfo = "";
				JSONObject creatorObject = new JSONObject();
				try {
					creatorObject.put("picture", picture);
					creatorObject.put("fullName", full_name);
					creatorObject.put("number", userNUmber);
					creatorObject.put("countryCode", countryCode);
					creatorObject.put("phoneNumber", countryCode + userNUmber);
					creatorInfo = gson.toJson(creatorObject);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				commentInfo.setLocalTaskId(taskId);
				commentInfo.setTaskId(Database.getLiveTaskId(taskId));
				commentInfo.setTid(taskInfo.getTid());
				commentInfo.setComment(content);
				commentInfo.setIsComment(1);
				commentInfo.setCreator(currentUserId);
				commentInfo.setCreatorName(full_name);
				commentInfo.setCreatorPicture(picture);
				commentInfo.setCreatorInfo(creatorInfo);
				commentInfo.setInfo("");
				commentInfo.setTime((new Date().getTime() / 1000));
				
				commentInfo.setPosition("");
				int responseId = Database.addTaskComment(commentInfo);
				
				if (responseId != -1) {
					Queue[] queue = new Queue[1];
					JSONObject params = new JSONObject();
					
					String param = "";
					try {
						params.put("taskId", taskId);
						params.put("comment", content);
						
						params.put("callbackUrl", "taskComments");
						params.put("localCommentId", responseId);
						params.put("z", 1);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					param = new Gson().toJson(params,
							JSONObject.class);
					
					Queue q = new Queue();
					q.setSourceId(responseId);
					q.setSource("taskComments");
					q.setMethod("POST");
					q.setEndpoint("api/tasks/comment");
					q.setParams(param);
					q.setThreadId(tid);
					queue[0] = q;
					Database.addQueueItems(queue);
					
					if (commentsList == null) {
						commentsList = new ArrayList<TaskComments>();
					}
					
					formatComments(0, commentsList.size() + 1, 0);
					
					fillData(0);
				}
				
			} else {
				Toast.makeText(TaskDetails.this,
						"Please enter comment", Toast.LENGTH_SHORT).show();
			}
		} else {
			commentContent.findFocus();
			Toast.makeText(TaskDetails.this,
					"Please enter comment", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Reopens the attachment dialog in comment mode (3). Dismissing any earlier instance first may
	 * fail, and that is only logged.
	 */
	@Override
	public void commentsAttachmentLauncher() {
		try {
			dFragment.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d(TAG, "Is this coming Here???");
		dFragment.setFrom(3);
		dFragment.setLocalAttachmentData();
		dFragment.show(fm, "Dialog Fragment");
	}
	
	/**
	 * Pages older comments: the offset is the current count, and refresh 1 asks the server for
	 * comments older than the oldest cached one. The rows are redrawn at once from local data.
	 */
	@Override
	public void loadMoreComments() {
		Log.d(TAG, "loadMoreComments");
		formatComments(commentsList.size(), commentsLimit, 1);
		fillData(0);
	}
	
	/**
	 * Reopens the attachment dialog in task mode (2). Failures to dismiss or show are caught.
	 */
	@Override
	public void launchAttachmentSelector() {
		try {
			dFragment.dismiss();
		} catch (Exception e) {
		}
		try {
			dFragment.setFrom(2);
			dFragment.setLocalAttachmentData();
			dFragment.show(fm, "Dialog Fragment");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs only once at least 10 comments are cached. A type 10 loading row is added at the end,
	 * then the next page is fetched starting after the oldest cached comment.
	 */
	@Override
	public void onLoadMoreComments() {
		if(commentsList.size() >= 10){
			
			try{
				JSONObject commentJSON = new JSONObject();
				
				// loading indicator row
				commentJSON.put("type", 10);
				pageElements.add(commentJSON);
				
				taskDetailsAdapter.notifyItemInserted(pageElements.size() - 1);
			} catch (Exception e){
				e.printStackTrace();
			}
			
			final BackgroundProcessThread startSync = new BackgroundProcessThread(this);
			final Handler handler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					commentsCallInProgress = false;
					if(msg.what == 200) {
						// On success the page is read from the current count and the rows are
						// rebuilt, which also drops the loading row.
						formatComments(commentsList.size(), commentsLimit, 0);
						
						fillData(0);
					} else {
						try {
							// On failure the loading row is removed, and only if it is still the
							// last row.
							if(pageElements.get(pageElements.size() - 1).getInt("type") == 10){
								pageElements.remove(pageElements.size()-1);
								taskDetailsAdapter.notifyItemRemoved(pageElements.size());
							}
						} catch (Exception e){
							e.printStackTrace();
						}
					}
				}
			};
			
			BackgroundService.execute(new Runnable() {
				public void run() {
					commentsCallInProgress = true;
					Database.initiate(TaskDetails.this);
					int localId = taskId;
					if (isLive == 0) {
						localId = Database.getLiveTaskId(taskId);
					}
					if (commentsList.size() > 0) {
						TaskComments startId = commentsList.get(commentsList.size() - 1);
						startSync.getTaskComments(tid, localId, startId.getId(), handler, commentsLimit);
					} else {
						startSync.getTaskComments(tid, localId, 0, handler, commentsLimit);
					}
				}
			});
		}
	}
	
	/**
	 * Turns the picked calendar day and today into midnight dates built from "month/day/year" text
	 * and compares them in seconds. Only a date strictly after today is stored in
	 * recurrenceEndsOn; picking today leaves the earlier value.
	 */
	@Override
	public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
		String dateString = date.getMonth() + 1 + "/" + date.getDay() + "/" + date.getYear();
		Date selectedDate = new Date(dateString);
		Date todaysDate = new Date(System.currentTimeMillis());
		
		
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH)+1;
		int day = c.get(Calendar.DAY_OF_MONTH);
		
		String dateTodayString = month + "/" + day + "/" + year;
		todaysDate = new Date(dateTodayString);
		
		Log.d(TAG, "SELECTED DATE => " + selectedDate.getTime() / 1000);
		Log.d(TAG, "TODAY'S DATE => " + todaysDate.getTime() / 1000);
		
		// Both values are whole seconds. For example tomorrow's midnight is greater than today's
		// by 86400, so it is stored.
		if((selectedDate.getTime() / 1000) > (todaysDate.getTime() / 1000)){
			recurrenceEndsOn = selectedDate.getTime() / 1000;
		}
	}
}
