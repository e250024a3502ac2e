/*
 * Runs a dialog in which the user gathers file attachments for one thread. An options grid
 * launches camera, gallery, video, audio and document pickers, and a list panel shows what has
 * been collected. Each picker result comes back through onActivityResult. There the file is
 * checked against the stored upload limit, images are re-encoded as JPEG copies, and gallery
 * videos go through MediaTranscoder. Each file then becomes an Attachments record appended to
 * localAttachments. The from value decides whether the list is redrawn in place or handed to the
 * host's OnCompleteListener before the dialog closes. The list, threadId, from and imageFilePath
 * survive fragment recreation through the saved-instance bundle.
 */
package com.melsalin.zala.helpers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.content.res.AppCompatResources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.melsalin.zala.R;
import com.melsalin.zala.adaptors.GridViewAttachAdapter;
import com.melsalin.zala.adaptors.GridViewOptionsAdapter;
import com.melsalin.zala.adaptors.ImageItem;
import com.melsalin.zala.libs.Camera.SandriosCamera;
import com.melsalin.zala.libs.FilePicker.FilePickerBuilder;
import com.melsalin.zala.libs.ImageResize.ImageResizer;
import com.melsalin.zala.libs.ImageResize.operations.ResizeMode;
import com.melsalin.zala.libs.ImageSelector.features.ImagePicker;
import com.melsalin.zala.libs.ImageSelector.model.Image;
import com.melsalin.zala.libs.VideoCompressor.MediaTranscoder;
import com.melsalin.zala.libs.VideoCompressor.format.MediaFormatStrategyPresets;
import com.melsalin.zala.models.Attachments;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Future;

/**
 * The ValidFragment lint check is silenced because this fragment has a constructor with arguments.
 * The framework re-creates fragments through the no-argument constructor instead, so onCreateView
 * re-reads the context, preferences and callback, and onSaveInstanceState carries the session data
 * across.
 */
@SuppressLint("ValidFragment")
public class AttachmentsHelper  extends DialogFragment implements GridViewAttachAdapter.RemoveAttachment{
    /**
     * Set by the constructor, replaced by getContext() in onCreateView, and replaceable through
     * setContext. Picker launches cast it to Activity, so it must be an Activity whenever those
     * run.
     */
    private Context context;
    private GridView gridView;
    AttachmentsHelper self;
    private static final String TAG = AttachmentsHelper.class.getSimpleName();
    RelativeLayout  attachmentsContainer,attachmentsOptions;
    private FragmentManager fm;
    private GridViewOptionsAdapter gridAdapter;
    /**
     * Request codes passed to CheckPermission for the two flows that need both CAMERA and
     * WRITE_EXTERNAL_STORAGE.
     */
    private static final int MULTIPLE_PERMISSIONS = 10228;
    private static final int MULTIPLE_CAMERA_PERMISSIONS = 11228;
    /**
     * Each of these codes doubles as the permission request code and the activity request code, so
     * onRequestPermissionsResult and onActivityResult switch on the same constants.
     * REQUEST_DOC_SELECT is also given to the camera launcher as its media action.
     */
    private static final int REQUEST_DOC_SELECT = 101;
    private static final int REQUEST_IMAGE_CAPTURE = 102;
    private static final int REQUEST_IMAGE_SELECT = 103;
    private static final int REQUEST_AUDIO_SELECT = 104;
    private static final int REQUEST_VIDEO_CAPTURE = 105;
    private static final int REQUEST_VIDEO_SELECT = 106;
    private static final int REQUEST_AUDIO_RECORD= 107;
    private static final int REQUEST_RECORD_AUDIO= 108;
    /**
     * Host listener that receives the attachment list on Send, and after each pick when from is 2
     * or 3. It is assigned only when the context implements OnCompleteListener.
     */
    OnCompleteListener callback;
    /**
     * Private preferences file named by PREF_NAME; both the user id and the upload limit are read
     * from it as strings.
     */
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    /**
     * When true, onCreateView opens on the options grid even if attachments already exist; the
     * clear button resets it to false.
     */
    private boolean addMore = false;
    /**
     * Parsed from the UID preference (default "0") and stamped as creator on each attachment this
     * class builds; a non-numeric value throws NumberFormatException.
     */
    private int currentUserId = 0;
    /**
     * Handle of the running video transcode, assigned when transcoding starts; the progress
     * dialog's Cancel button calls cancel(true) on it.
     */
    private Future<Void> mFuture;
    /**
     * File name inside the external cache dir that getCaptureImageOutputUri points at; it is kept
     * in the saved bundle.
     */
    private String imageFilePath = "";

    /**
     * Conversation id handed to both callbacks and stored as tid on each new attachment.
     */
    private int threadId = 0;
    /**
     * Chooses the step after a pick: 1 or 4 redraw the list in place, 2 calls
     * onFilesAttachedToChat, 3 calls onFilesAttachedToComment, and both of those then dismiss. 4
     * also relabels the header and button. Any other value adds the attachment with no further
     * step.
     */
    private int from = 0;
    private ListView attachListView;
    /**
     * Adapter over localAttachments for the list panel; result handlers call update and
     * notifyDataSetChanged on it when from is 1 or 4.
     */
    private GridViewAttachAdapter  gridAttachAdapter;
    /**
     * The session's list, held by reference from whoever passed it to the constructor or
     * updateLocalAttachments. Pickers append to it, the clear button empties it in place, and it
     * is serialized on save.
     */
    ArrayList<Attachments> localAttachments = new ArrayList<>();
    private String PREF_NAME = "USER_PREFERENCES";
    /**
     * Upload limit in bytes from UPLOAD_LIMIT. The default -1 skips every size check; otherwise
     * any file longer than this is left out.
     */
    private long maxFileSize = -1;
    /**
     * Preselection passed to the photo and file pickers, rebuilt from localAttachments right
     * before each launch.
     */
    ArrayList<String> filePaths = new ArrayList<>();
    /**
     * Created on first use and then reused by every later photo or file picker launch.
     */
    FilePickerBuilder  builder;
    /**
     * Reported by isActive. It is set when the view is built and cleared by the clear, send and
     * callback-dismiss paths and by onDismiss.
     */
    boolean isDialogActive = false;
    /**
     * Gson with a Uri adapter, used to write localAttachments into the saved bundle and to log it,
     * so any Uri values go through UriSerializer.
     */
    Gson gsonSerialise = new GsonBuilder()
        .registerTypeAdapter(Uri.class, new UriSerializer())
        .create();
    /**
     * Counterpart of gsonSerialise that reads Uri values back through UriDeserializer when the
     * saved list is restored.
     */
    Gson deSerialise = new GsonBuilder()
        .registerTypeAdapter(Uri.class, new UriDeserializer())
        .create();
    /**
     * Bounding box for re-encoded images. Downscaling starts only when the width exceeds
     * resizeWidth; the smaller of the two ratios then sets the final size.
     */
    int resizeWidth = 1024, resizeHeight = 1024;
    /**
     * Used when the framework re-creates the fragment; fields then come from their defaults, the
     * saved bundle and onCreateView.
     */
    public AttachmentsHelper() {

    }

    /**
     * Binds a session to a host that must implement OnCompleteListener, otherwise a
     * RuntimeException is thrown here. It also runs CommonHelper.checkAppFolder and reads the user
     * id and upload limit. onCreateView repeats these reads, because a re-created fragment never
     * passes through this constructor.
     */
    @SuppressLint("ValidFragment")
    public AttachmentsHelper(Context context,int from, int threadId,ArrayList<Attachments> localAttachments,boolean addMore) {
        this.self = this;
        this.context = context;
        this.from = from;
        this.threadId  = threadId;
        this.localAttachments = localAttachments;
        this.addMore = addMore;
        CommonHelper.checkAppFolder();
        if (context instanceof OnCompleteListener){
            this.callback = (OnCompleteListener) context;
        } else {
            throw new RuntimeException(context.toString()
                + " must implement OnFragmentInteractionListener");
        }

        sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        // Both values are stored as strings. parseInt and parseLong throw on malformed text, which
        // aborts construction.
        currentUserId = Integer.parseInt(sharedPreferences.getString("UID","0"));
        maxFileSize = Long.parseLong(sharedPreferences.getString("UPLOAD_LIMIT","-1"));
    }

    /**
     * Implemented by the host. Both methods receive the same list object that this dialog keeps
     * appending to, not a copy, with threadId as convId.
     */
    public interface OnCompleteListener {
        void onFilesAttachedToChat(ArrayList<Attachments> localAttachments,int convId);
        void onFilesAttachedToComment(ArrayList<Attachments> localAttachments,int convId);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try{
            super.onCreate(savedInstanceState);
            isDialogActive = true;
            // Bundle values override whatever the constructor set. A JSON parse failure keeps the
            // current list and only prints the trace.
            if(savedInstanceState != null ){
                if(savedInstanceState.containsKey("localAttachments") ){
                    String savedAttachments  = savedInstanceState.getString("localAttachments");
                    try {
                        // TypeToken keeps the generic element type, so Gson builds an ArrayList of
                        // Attachments objects rather than generic maps.
                        Type arrayListType = new TypeToken<ArrayList<Attachments>>() {}.getType();
                        localAttachments = deSerialise.fromJson(savedAttachments,arrayListType);
                    }catch (Exception  e){
                        e.printStackTrace();
                    }

                }
                if(savedInstanceState.containsKey("threadId") ){
                    threadId  = savedInstanceState.getInt("threadId");
                }
                if(savedInstanceState.containsKey("from") ){
                    from  = savedInstanceState.getInt("from");
                }
                if(savedInstanceState.containsKey("imageFilePath") ){
                    imageFilePath  = savedInstanceState.getString("imageFilePath");
                }
            }
            // Re-bound each time the view is built, since a re-created fragment has none of the
            // constructor's values. Here the RuntimeException for a host without
            // OnCompleteListener is caught by the outer catch and only printed.
            fm = getFragmentManager();
            context = getContext();
            sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            editor = sharedPreferences.edit();
            currentUserId = Integer.parseInt(sharedPreferences.getString("UID","0"));
            maxFileSize = Long.parseLong(sharedPreferences.getString("UPLOAD_LIMIT","-1"));
            if (getContext() instanceof OnCompleteListener){
                this.callback = (OnCompleteListener) getContext();
            } else {
                throw new RuntimeException(getContext().toString()
                    + " must implement OnFragmentInteractionListener");
            }
            // Drops the dialog's title bar; window features have to be requested before the
            // dialog's content is set, which has not happened yet at this point.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }catch (Exception e){
            e.printStackTrace();
        }

        // Debug logging of the list and raw limit, wrapped so a serialization error cannot stop
        // the view from being built.
        try{
            Log.d(TAG,"Local Attachments Data");
            Log.d(TAG,gsonSerialise.toJson(localAttachments));
            Log.d(TAG,"UPLOAD LIMIT -> "+sharedPreferences.getString("UPLOAD_LIMIT","-1"));
        }catch (Exception e){
            e.printStackTrace();
        }
        View view =   inflater.inflate(R.layout.attachment_helper_view,container,false);
        attachmentsContainer  = (RelativeLayout) view.findViewById(R.id.attachmetnsContainer);
        attachmentsOptions  = (RelativeLayout) view.findViewById(R.id.optionsContainer);
        TextView textView = (TextView)view.findViewById(R.id.headerName);
        textView.setText("Files");
        Button addMoreAttachments = (Button) view.findViewById(R.id.addMoreAttachments);
        Button clearAllAttachments = (Button) view.findViewById(R.id.clearAllAttachments);
        Button doneButton = (Button) view.findViewById(R.id.done_attaching);
        // Labels default to Files and Send; from equal to 4 switches them to Attachments and DONE.
        doneButton.setText("Send");
        if(this.from ==4){
            doneButton.setText("DONE");
            textView.setText("Attachments");
        }

        // Add more only swaps panels and leaves the list alone, so files already chosen stay
        // attached.
        addMoreAttachments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attachmentsOptions.setVisibility(View.VISIBLE);
                attachmentsContainer.setVisibility(View.GONE);
            }
        });

        // Clear empties the shared list in place, so a caller holding the same list sees it
        // emptied. The dialog then closes without calling either callback.
        clearAllAttachments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addMore = false;
                localAttachments.clear();
                isDialogActive = false;
                dismiss();
            }
        });


        attachListView = (ListView) view.findViewById(R.id.gridView);
        gridAttachAdapter = new GridViewAttachAdapter(context,R.layout.grid_attach_layout, localAttachments);
        attachListView.setAdapter(gridAttachAdapter);
        // Tapping an attachment opens its localPath in an external viewer through a FileProvider
        // content Uri. A null or empty MIME type shows CommonHelper's message for the extension
        // instead.
        attachListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                try{
                    final Attachments  attachments =  localAttachments.get(position);
                    String mimeType = attachments.getMimeType();

                    String error_message = CommonHelper.errorMessage(attachments.getExtension());

                    if(mimeType != null){
                        // matches("") is true for the empty string, so a blank MIME type takes the
                        // toast branch.
                        if( !mimeType.matches("") ){
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            File file = new File(attachments.getLocalPath());

                            // The authority has to match a FileProvider declared by the app.
                            // getUriForFile throws IllegalArgumentException for a file outside the
                            // provider's configured paths, and the catch below absorbs it.
                            Uri photoURI = FileProvider.getUriForFile(context.getApplicationContext(),"com.melsalin.zala.libs.FilePicker.provider",file);
                            intent.setDataAndType(photoURI,mimeType);

                            // Without this grant the receiving app cannot read the content Uri.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(intent);
                        }else{
                            Toast.makeText(context,error_message,Toast.LENGTH_SHORT).show();
                        }
                    } else{
                        Toast.makeText(context,error_message,Toast.LENGTH_SHORT).show();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        });

        // Send reports through onFilesAttachedToChat whatever the from value is, then closes.
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onFilesAttachedToChat(localAttachments,threadId);
                isDialogActive = false;
                dismiss();
            }
        });
        isDialogActive = true;
        // The option items come from getData; the click handler below switches on each item's type
        // code, not on its position in the grid.
        final ArrayList<ImageItem> optionsData = getData();
        gridView = (GridView) view.findViewById(R.id.optionsGridView);
        try {
            gridAdapter = new GridViewOptionsAdapter(context, R.layout.grid_option_layout, optionsData);


            gridView.setAdapter(gridAdapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                    ImageItem item = optionsData.get(position);
                    final Intent intent = new Intent();
                    CheckPermission checkPermission;
                    switch (item.getType()){
                        // Take a photo: needs CAMERA and WRITE_EXTERNAL_STORAGE. On API 23 and
                        // above the array is narrowed to the missing permissions before
                        // CheckPermission.multiProcess runs; if both are already granted the full
                        // array is kept. The hasPermissions check then decides whether the camera
                        // opens right away. Results for this request code are handled by the
                        // MULTIPLE_CAMERA_PERMISSIONS branch of onRequestPermissionsResult.
                        case 1: {

                            String[] PERMISSIONS = {android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
                            List<String> listPermissionsNeeded = new ArrayList<>();

                            if (Build.VERSION.SDK_INT >= 23 && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                                    != PackageManager.PERMISSION_GRANTED) {
                                listPermissionsNeeded.add(Manifest.permission.CAMERA);
                            }
                            if (Build.VERSION.SDK_INT >= 23 &&
                                    ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                            != PackageManager.PERMISSION_GRANTED) {
                                listPermissionsNeeded.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            }
                            if (listPermissionsNeeded.size() > 0) {
                                PERMISSIONS = listPermissionsNeeded.toArray(new String[0]);
                            }

                            checkPermission = new CheckPermission(context,MULTIPLE_CAMERA_PERMISSIONS);
                            checkPermission.multiProcess(PERMISSIONS);

                            if(checkPermission.hasPermissions(getContext(),PERMISSIONS)){
                                // The parent folder is created before the child because mkdir
                                // makes only one level. The camera opens on the host Activity with
                                // the image-capture request code and cropping turned on.
                                File filePath1 = new File(Environment.getExternalStorageDirectory() + "/Zala");
                                if(!filePath1.exists()){
                                    filePath1.mkdir();
                                }
                                File filePath = new File(Environment.getExternalStorageDirectory() + "/Zala/Files");
                                if(!filePath.exists()){
                                    filePath.mkdir();
                                }
                                new SandriosCamera((Activity) context, REQUEST_IMAGE_CAPTURE)
                                    .setShowPicker(false)
                                    .setMediaAction(REQUEST_DOC_SELECT)
                                    .enableImageCropping(true)
                                    .launchCamera();
                            } else{
                                // With permission missing, the settings prompt appears only when
                                // CheckPermission.isDNDOn is true on API 23 and above; otherwise
                                // this tap does nothing visible.
                                if(checkPermission.isDNDOn() &&  Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ){
                                    DialogInterface.OnClickListener onOkListener = new  DialogInterface.OnClickListener(){
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            CommonHelper.openAppSettingsPage(getContext());
                                        }
                                    };

                                    new AlertDialog.Builder(getContext())
                                            .setMessage(getString(R.string.grantAccessCameraAndStorage))
                                            .setPositiveButton("Go to Settings", onOkListener)
                                            .setNegativeButton("Cancel", null)
                                            .create()
                                            .show();
                                }
                            }
                        break;
                        }

                        // Photo from gallery: only READ_EXTERNAL_STORAGE is checked. The
                        // actualPath of each existing attachment, skipping nulls, goes to
                        // setSelectedFiles, and the picker is capped at 10 items.
                        case 2:

                            checkPermission = new CheckPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE,REQUEST_IMAGE_SELECT);
                            if(checkPermission.hasPermission()){
                                filePaths = new ArrayList<>();
                                if(localAttachments.size()  > 0 ){
                                    for(int i = 0;i<localAttachments.size();i++){
                                        if(localAttachments.get(i).getActualPath() != null ){
                                            filePaths.add(localAttachments.get(i).getActualPath());
                                        }
                                    }
                                }
                                if(builder == null ){
                                    builder= new FilePickerBuilder();
                                }

                                builder.setMaxCount(10)
                                    .setSelectedFiles(filePaths)
                                    .showGifs(false)
                                    .showFolderView(true)
                                    .enableCameraSupport(false)
                                    .setActivityTheme(R.style.LibAppTheme)
                                    .pickPhoto((Activity) context);
                            } else{
                                // The settings prompt needs three things:
                                // shouldShowRequestPermissionRationale is false,
                                // CheckPermission.isDNDOn is true, and the device runs API 23 or
                                // above.
                                if(checkPermission.isDNDOn() &&  Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&  !shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) ){
                                    DialogInterface.OnClickListener onOkListener = new  DialogInterface.OnClickListener(){
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            CommonHelper.openAppSettingsPage(getContext());
                                        }
                                    };
                                    new AlertDialog.Builder(getContext())
                                        .setMessage(getString(R.string.grantAccessStorage))
                                        .setPositiveButton("Go to Settings", onOkListener)
                                        .setNegativeButton("Cancel", null)
                                        .create()
                                        .show();
                                }
                            }

                        break;
                        // Video capture: the same two-permission narrowing as the photo option,
                        // but under MULTIPLE_PERMISSIONS. Once granted, the system video recorder
                        // opens through a chooser with REQUEST_VIDEO_CAPTURE.
                        case 3: {
                            String[] PERMISSIONS = {   Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE };
                            checkPermission = new CheckPermission(context,MULTIPLE_PERMISSIONS);
                            try{
                                List<String> listPermissionsNeeded = new ArrayList<>();

                                if (Build.VERSION.SDK_INT >= 23 && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                                        != PackageManager.PERMISSION_GRANTED) {
                                    listPermissionsNeeded.add(Manifest.permission.CAMERA);
                                }
                                if (Build.VERSION.SDK_INT >= 23 &&
                                        ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                                != PackageManager.PERMISSION_GRANTED) {
                                    listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                }
                                if (listPermissionsNeeded.size() > 0) {
                                    PERMISSIONS = listPermissionsNeeded.toArray(new String[0]);
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                            checkPermission.multiProcess(PERMISSIONS);



                            if(checkPermission.hasPermissions(getContext(),PERMISSIONS)){
                                intent.setAction(MediaStore.ACTION_VIDEO_CAPTURE);
                                startActivityForResult(Intent.createChooser(intent,"Capture Video"), REQUEST_VIDEO_CAPTURE);
                            } else{
                                if(checkPermission.isDNDOn() &&  Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ){
                                    DialogInterface.OnClickListener onOkListener = new  DialogInterface.OnClickListener(){
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            CommonHelper.openAppSettingsPage(getContext());
                                        }
                                    };

                                    new AlertDialog.Builder(getContext())
                                            .setMessage(getString(R.string.grantAccessCameraAndStorage))
                                            .setPositiveButton("Go to Settings", onOkListener)
                                            .setNegativeButton("Cancel", null)
                                            .create()
                                            .show();
                                }
                            }
                         break;
                        }
                        // Video from gallery: picks from the external video collection with
                        // REQUEST_VIDEO_SELECT; onActivityResult transcodes the result on newer
                        // devices.
                        case 4:
                            checkPermission = new CheckPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE,REQUEST_VIDEO_SELECT);

                            if(checkPermission.hasPermission()){
                                Intent intent1 = new Intent(Intent.ACTION_PICK ,android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                                intent1.setType("video/*");
                                startActivityForResult(Intent.createChooser(intent1, "Select Video"), REQUEST_VIDEO_SELECT);
                            }else{
                                if(checkPermission.isDNDOn() &&  Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&  !shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) ){
                                    DialogInterface.OnClickListener onOkListener = new  DialogInterface.OnClickListener(){
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            CommonHelper.openAppSettingsPage(getContext());
                                        }
                                    };
                                    new AlertDialog.Builder(getContext())
                                            .setMessage(getString(R.string.grantAccessStorage))
                                            .setPositiveButton("Go to Settings", onOkListener)
                                            .setNegativeButton("Cancel", null)
                                            .create()
                                            .show();
                                }
                            }
                        break;
                        case 5:
                            checkPermission = new CheckPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE,REQUEST_AUDIO_SELECT);

                            if(checkPermission.hasPermission()){
                                intent.setAction(Intent.ACTION_GET_CONTENT);
                                intent.setType("audio/*");
                                startActivityForResult(Intent.createChooser(intent,"Select Audio"), REQUEST_AUDIO_SELECT);
                            }else{
                                if(checkPermission.isDNDOn() &&  Build.VERSION.SDK_INT >= Build.VERSION_CODES.M  &&  !shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) ){
                                    DialogInterface.OnClickListener onOkListener = new  DialogInterface.OnClickListener(){
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            CommonHelper.openAppSettingsPage(getContext());
                                        }
                                    };
                                    new AlertDialog.Builder(getContext())
                                            .setMessage(getString(R.string.grantAccessStorage))
                                            .setPositiveButton("Go to Settings", onOkListener)
                                            .setNegativeButton("Cancel", null)
                                            .create()
                                            .show();
                                }
                            }
                        break;
                        // Files: preselects the localPath of each attachment, with no null filter
                        // unlike the photo branch. It registers .zip and .rar as a ZIP type before
                        // opening the file picker on the host Activity.
                        case 6:
                            checkPermission = new CheckPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE,REQUEST_DOC_SELECT);
                            if(checkPermission.hasPermission()){
                                filePaths = new ArrayList<>();
                                if(localAttachments.size()  > 0 ){
                                    for(int i = 0;i<localAttachments.size();i++){
                                        filePaths.add(localAttachments.get(i).getLocalPath());
                                    }
                                }
                                String[] zips = {".zip",".rar"};
                                if(builder == null ){
                                    builder= new FilePickerBuilder();
                                }
                                builder.setMaxCount(10)
                                    .setSelectedFiles(filePaths)
                                    .showGifs(false)
                                    .addFileSupport("ZIP", zips, R.drawable.ic_attach_file_black_24dp)
                                    .showFolderView(true)
                                    .setActivityTheme(R.style.LibAppTheme)
                                    .pickFile((Activity) context);
                            }else{
                                if(checkPermission.isDNDOn() &&  Build.VERSION.SDK_INT >= Build.VERSION_CODES.M  &&  !shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) ){
                                    DialogInterface.OnClickListener onOkListener = new  DialogInterface.OnClickListener(){
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            CommonHelper.openAppSettingsPage(getContext());
                                        }
                                    };
                                    new AlertDialog.Builder(getContext())
                                            .setMessage(getString(R.string.grantAccessStorage))
                                            .setPositiveButton("Go to Settings", onOkListener)
                                            .setNegativeButton("Cancel", null)
                                            .create()
                                            .show();
                                }
                            }
                        break;
                        default:

                            break;
                    }
                }
            });
            isDialogActive = true;
        } catch (Exception e){
            e.printStackTrace();
        }

        // Opening panel: the list when there is something to show and the caller did not ask to
        // add more, otherwise the options grid, which an empty list always gets.
        if(localAttachments.size() > 0 && !addMore ){
            attachmentsContainer.setVisibility(View.VISIBLE);
            attachmentsOptions.setVisibility(View.GONE);
        }else{
            attachmentsOptions.setVisibility(View.VISIBLE);
            attachmentsContainer.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Re-launches the matching picker once the user answers a permission dialog. Single-permission
     * codes look only at grantResults[0], while the two camera codes require no entry to be
     * denied. Each launch repeats the options used in onCreateView, so a change to a picker's
     * settings has to be made in both places.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_DOC_SELECT:
                // An empty grantResults, which the platform delivers when the request is
                // interrupted, counts as a refusal here.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    filePaths = new ArrayList<>();
                    if(localAttachments.size()  > 0 ){
                        for(int i = 0;i<localAttachments.size();i++){
                            filePaths.add(localAttachments.get(i).getLocalPath());
                        }
                    }
                    String[] zips = {".zip",".rar"};
                    if(builder == null ){
                        builder= new FilePickerBuilder();
                    }
                    builder.setMaxCount(10)
                            .setSelectedFiles(filePaths)
                            .showGifs(false)
                            .addFileSupport("ZIP", zips, R.drawable.ic_attach_file_black_24dp)
                            .showFolderView(true)
                            .setActivityTheme(R.style.LibAppTheme)
                            .pickFile((Activity) context);
                }
                break;
            case REQUEST_IMAGE_SELECT:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //Image Select Request
                    filePaths = new ArrayList<>();
                    if(localAttachments.size()  > 0 ){
                        for(int i = 0;i<localAttachments.size();i++){
                            if(localAttachments.get(i).getActualPath() != null )
                                filePaths.add(localAttachments.get(i).getActualPath());
                        }
                    }
                    if(builder == null ){
                        builder= new FilePickerBuilder();
                    }

                    builder.setMaxCount(10)
                            .setSelectedFiles(filePaths)
                            .showGifs(false)
                            .showFolderView(true)
                            .enableCameraSupport(false)
                            .setActivityTheme(R.style.LibAppTheme)
                            .pickPhoto((Activity) context);


                }
                break;
            case REQUEST_AUDIO_SELECT:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //Audio Select Request
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    intent.setType("audio/*");
                    startActivityForResult(Intent.createChooser(intent,"Select Audio"), REQUEST_AUDIO_SELECT);
                }
                break;
            case REQUEST_VIDEO_CAPTURE:
                // Any denial blocks the launch, but an empty grantResults leaves videoAccepted
                // true because the loop never runs.
                boolean videoAccepted = true;
                for(int i = 0;i<grantResults.length;i++){
                    if(grantResults[i] == PackageManager.PERMISSION_DENIED){
                        videoAccepted = false;
                    }
                }

                if(videoAccepted){
                    Intent intent = new Intent();
                    intent.setAction(MediaStore.ACTION_VIDEO_CAPTURE);
                    startActivityForResult(Intent.createChooser(intent,"Capture Video"), REQUEST_VIDEO_CAPTURE);
                }

                break;
            case REQUEST_VIDEO_SELECT:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //Video Select Request
                    Intent intent1 = new Intent(Intent.ACTION_PICK ,android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                    intent1.setType("video/*");
                    startActivityForResult(Intent.createChooser(intent1, "Select Video"), REQUEST_VIDEO_SELECT);
                }
                break;
            case MULTIPLE_CAMERA_PERMISSIONS:
                // Needs a non-empty result with no denial before creating the folders and opening
                // the camera, as the photo option does.
                if(grantResults.length > 0 ) {
                    //Image Capture Request
                    boolean fileReadWriteAccess = true;
                    for(int i = 0;i<grantResults.length;i++){
                        if(grantResults[i] == PackageManager.PERMISSION_DENIED){
                            fileReadWriteAccess = false;
                        }
                    }

                    if(fileReadWriteAccess){
                        File filePath1 = new File(Environment.getExternalStorageDirectory() + "/Zala");
                        if(!filePath1.exists()){
                            filePath1.mkdir();
                        }
                        File filePath = new File(Environment.getExternalStorageDirectory() + "/Zala/Files");
                        if(!filePath.exists()){
                            filePath.mkdir();
                        }
                        new SandriosCamera((Activity) context, REQUEST_IMAGE_CAPTURE)
                                .setShowPicker(false)
                                .setMediaAction(REQUEST_DOC_SELECT)
                                .enableImageCropping(true)
                                .launchCamera();
                    }else{
                        // On denial the grant codes are only written to the log as JSON.
                        Log.d(TAG,"Denied Permissions");
                        Log.d(TAG,gsonSerialise.toJson(grantResults));
                    }
                }
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        isDialogActive = false;
        super.onDismiss(dialog);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("localAttachments",gsonSerialise.toJson(localAttachments));
        outState.putInt("threadId",threadId);
        outState.putInt("from",from);
        outState.putString("imageFilePath",imageFilePath);
    }

    /**
     * Creates a new empty .jpeg in the Files folder under external storage with a timestamped
     * prefix. createTempFile inserts a generated number, so two calls within the same second still
     * get distinct names. It throws IOException when the file cannot be created, and callers then
     * fall back to the source file.
     */
    private File createImageFile() throws IOException {

        // The pattern yields eight date digits, an underscore and six time digits; it is formatted
        // with the device's default locale.
        String TIME_STAMP = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "ZALA_" + TIME_STAMP + "_";
        File filePath1 = new File(Environment.getExternalStorageDirectory() + "/Zala");
        if(!filePath1.exists()){
            filePath1.mkdir();
        }
        File filePath = new File(Environment.getExternalStorageDirectory() + "/Zala/Files");
        if(!filePath.exists()){
            filePath.mkdir();
        }
        File image = File.createTempFile(
                imageFileName,
                ".jpeg",
                filePath
        );
        return image;
    }

    /**
     * Builds the list of attachment options shown in the options grid.
     * @return the option items.
     */
    private ArrayList<ImageItem> getData() {
        ArrayList<ImageItem> imageItems = new ArrayList<>();
        Drawable fileImg = AppCompatResources.getDrawable(context, R.drawable.ic_insert_drive_file_black_24dp);
        Drawable photoImg = AppCompatResources.getDrawable(context, R.drawable.ic_collections_black_24dp);
        Drawable cameraImg = AppCompatResources.getDrawable(context, R.drawable.ic_camera_alt_black_24dp1);
        Drawable videoImg = AppCompatResources.getDrawable(context, R.drawable.ic_video_library_black_32dp);
        Drawable audioImg = AppCompatResources.getDrawable(context, R.drawable.ic_library_music_black_32dp);
        // The camera option is listed only when CommonHelper.isDeviceSupportCamera returns true.
        // The type codes given here are the values the grid click handler switches on.
        if(CommonHelper.isDeviceSupportCamera(context)){
            imageItems.add(new ImageItem( cameraImg,"Take a Photo",1));
        }
        imageItems.add(new ImageItem( photoImg,"Photo from Gallery",2));
        imageItems.add(new ImageItem( videoImg,"Video from Gallery",4));
        imageItems.add(new ImageItem( audioImg,"Audio",5));
        imageItems.add(new ImageItem( fileImg,"Files",6));
        return imageItems;
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ContentResolver contentResolver = context.getContentResolver();
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        // inJustDecodeBounds makes decodeFile fill only outWidth and outHeight without allocating
        // pixels. One options object serves every image branch and loop pass, each decode
        // overwriting both fields.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        Gson gson = new Gson();
        if(data != null ) {
            switch (requestCode) {
                case REQUEST_DOC_SELECT:
                    try {
                        // The picker returns the chosen name and its folder as separate extras,
                        // which are joined with a slash; the extension is taken from the name.
                        String uri = data.getStringExtra("GetFileName");
                        String path = data.getStringExtra("GetPath") + "/" + uri;
                        File file = new File(path);

                        boolean quit = false;
                        if (maxFileSize != -1) {
                            // Example: with a limit of 10485760 bytes and a 12 MB file, quit
                            // becomes true and no attachment is added. The from-based refresh or
                            // callback below still runs.
                            if (maxFileSize < file.length()) {
                                quit = true;
                                Toast.makeText(context, "This version of Zala supports file sizes of upto " + CommonHelper.humanReadableByteCount(maxFileSize, true), Toast.LENGTH_SHORT).show();
                            }
                        }

                        if (!quit) {
                            String actualPath = file.getAbsolutePath();

                            String mimeType = mime.getMimeTypeFromExtension(getFileExt(uri));


                            Attachments attachments = new Attachments();
                            attachments.setLocalPath(actualPath);
                            attachments.setActualPath(actualPath);
                            // The int cast wraps for files of 2 GiB or more, while setTotalSize
                            // keeps the exact long length as a string.
                            attachments.setSize((int) file.length());
                            attachments.setTotalSize("" + file.length());
                            attachments.setName(uri);
                            attachments.setArchived(0);
                            attachments.setCaption("");
                            attachments.setExtension(getFileExt(uri));
                            // getAttachmentType sets the initial photo flag from the extension. A
                            // MIME type containing image/ then forces it to 1, while video and
                            // audio types get a drawable reference as thumbnail instead.
                            attachments.setIsPhoto(CommonHelper.getAttachmentType(getFileExt(uri)));

                            attachments.setMimeType(mimeType);

                            if(mimeType != null ){
                                if (mimeType.contains("image/")) {
                                    attachments.setIsPhoto(1);
                                } else if (mimeType.contains("video/")) {
                                    attachments.setThumbPath("drawable://" + R.drawable.ic_video_library_black_24dp);
                                } else if (mimeType.contains("audio/")) {
                                    attachments.setThumbPath("drawable://" + R.drawable.ic_library_music_black_24dp);
                                }
                            }

                            attachments.setTid(threadId);
                            attachments.setTaskId(0);
                            attachments.setCreator(currentUserId);
                            localAttachments.add(attachments);

                            enableAttachmentsIcon();
                        }
                        // Runs even when the file was rejected, so from 2 or 3 still sends the
                        // unchanged list and closes the dialog.
                        if (from == 1 || from == 4) {
                            gridAttachAdapter.update(localAttachments);
                            gridAttachAdapter.notifyDataSetChanged();
                            attachmentsContainer.setVisibility(View.VISIBLE);
                            attachmentsOptions.setVisibility(View.GONE);
                        } else if (from == 2) {
                            //Attachment type is Chat;
                            callback.onFilesAttachedToChat(localAttachments, threadId);
                            isDialogActive = false;
                            dismiss();
                        } else if (from == 3) {
                            //Attachment type is comment;
                            callback.onFilesAttachedToComment(localAttachments, threadId);
                            isDialogActive = false;
                            dismiss();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
                case REQUEST_IMAGE_CAPTURE:
                    if (resultCode == Activity.RESULT_OK) {
                        // The camera screen returns the saved file's path in this extra;
                        // getFileExt on the full path supplies the extension for the MIME lookup.
                        String file_path = data.getStringExtra("com.melsalin.zala.libs.Camera.camera_video_file_path");
                        File file = new File(file_path);

                        String mimeType = mime.getMimeTypeFromExtension(getFileExt(file_path));
                        // The bitmap that gets re-encoded comes from
                        // CommonHelper.checkImageRotation. The bounds-only decode reads the stored
                        // dimensions, and those are what go into imageWidth and imageHeight even
                        // after downscaling.
                        Bitmap bitmapOrg = CommonHelper.checkImageRotation(context,file.getAbsolutePath());
                        int imgWidth,imgHeight;

                        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                        imgHeight = options.outHeight;
                        imgWidth = options.outWidth;
                        Log.d(TAG, "O Width => " + imgWidth + " || O Height => " + imgHeight);


                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        Bitmap bmp;
                        // Only images wider than 1024 shrink. For 4000x3000, widthRatio is 0.256
                        // and heightRatio about 0.341, so 0.256 is used and the result is
                        // 1024x768. A 1000x3000 portrait stays full size because its width is
                        // within bounds.
                        if(imgWidth > resizeWidth){
                            // Scale down so the image fits inside resizeWidth x resizeHeight
                            double aspectRatio;
                            double widthRatio = (double)resizeWidth / (double) imgWidth;
                            double heightRatio = (double)resizeHeight / (double) imgHeight;
                            aspectRatio = widthRatio > heightRatio ? heightRatio : widthRatio;

                            bmp =   ImageResizer.resize(bitmapOrg, (int)(aspectRatio * imgWidth), (int)(aspectRatio *  imgHeight), ResizeMode.FIT_TO_WIDTH);
                        }else{
                            bmp = bitmapOrg;
                        }
                        // JPEG at quality 90 is written to memory first, so the bytes can go to
                        // whichever file is chosen below.
                        bmp.compress(Bitmap.CompressFormat.JPEG, 90, bytes);

                        File new_file = null;

                        try {
                            new_file = createImageFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // If no new file could be created, the bytes are written over the captured
                        // file itself.
                        if(new_file == null ){
                            new_file =  file;
                        }
                        try {
                            // The re-encoded file becomes both localPath and actualPath of the
                            // attachment built below.
                            bytes.writeTo(new FileOutputStream(new_file.getAbsolutePath()));
                            file.delete();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        String actualPath = new_file.getAbsolutePath();

                        Attachments attachments = new Attachments();
                        attachments.setLocalPath(actualPath);
                        attachments.setActualPath(actualPath);
                        attachments.setSize((int) new_file.length());
                        attachments.setTotalSize("" + new_file.length());
                        attachments.setName(new_file.getName());
                        attachments.setArchived(0);
                        attachments.setCaption("");
                        attachments.setExtension(getFileExt(new_file.getName()));
                        attachments.setIsPhoto(CommonHelper.getAttachmentType(getFileExt(new_file.getName())));
                        attachments.setTid(threadId);
                        attachments.setMimeType(mimeType);
                        attachments.setCreator(currentUserId);
                        attachments.setImageHeight(imgHeight);
                        attachments.setImageWidth(imgWidth);
                        localAttachments.add(attachments);
                        file.delete();
                    }

                    // Runs for cancelled captures too, since RESULT_OK guards only the step that
                    // adds the attachment.
                    enableAttachmentsIcon();

                    if (from == 1 || from == 4) {
                        gridAttachAdapter.update(localAttachments);
                        gridAttachAdapter.notifyDataSetChanged();
                        attachmentsContainer.setVisibility(View.VISIBLE);
                        attachmentsOptions.setVisibility(View.GONE);
                    } else if (from == 2) {
                        //Attachment type is Chat;
                        try {
                            callback.onFilesAttachedToChat(localAttachments, threadId);
                            isDialogActive = false;
                            dismiss();
                        }  catch (Exception e){
                            e.printStackTrace();
                        }
                    } else if (from == 3) {
                        //Attachment type is comment;
                        callback.onFilesAttachedToComment(localAttachments, threadId);
                        isDialogActive = false;
                        dismiss();
                    }
                    break;
                case REQUEST_IMAGE_SELECT: {
                    // Images returned by the bundled image selector. Each path is checked against
                    // the actualPaths already in the session before anything is decoded.
                    ArrayList<Image> images = (ArrayList<Image>) ImagePicker.getImages(data);
                    // alreadyAdded holds source paths, not the re-encoded copies. The image
                    // branches store the original path as actualPath and the copy as localPath, so
                    // choosing the same gallery photo again is skipped.
                    List<String> alreadyAdded = new ArrayList<>();
                    if(localAttachments.size() > 0 ){
                        for(int i=0;i<localAttachments.size();i++){
                            if(localAttachments.get(i).getActualPath() != null && !localAttachments.get(i).getActualPath().matches("")){
                                if(!alreadyAdded.contains(localAttachments.get(i).getActualPath())){
                                    alreadyAdded.add(localAttachments.get(i).getActualPath());
                                }
                            }
                        }
                    }
                    Log.d(TAG,"Already Added attachments");
                    Log.d(TAG,gson.toJson(alreadyAdded));
                    for(int i = 0;i<images.size();i++){

                        File file = new File(images.get(i).getPath());
                        boolean quit = false;
                        if(maxFileSize != -1){
                            if( maxFileSize < file.length()){

                                quit = true;
                                Toast.makeText(context,"This version of Zala supports file sizes of upto "+CommonHelper.humanReadableByteCount(maxFileSize,true),Toast.LENGTH_SHORT).show();

                            }
                        }
                        // Oversized and duplicate images are skipped one at a time; the rest of
                        // the selection is still processed.
                        if(!alreadyAdded.contains(file.getAbsolutePath())  && !quit){

                            String mimeType = mime.getMimeTypeFromExtension(getFileExt(images.get(i).getName()));
                            Bitmap bitmapOrg = CommonHelper.checkImageRotation(context,file.getAbsolutePath());
                            int imgWidth,imgHeight;

                            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                            imgHeight = options.outHeight;
                            imgWidth = options.outWidth;
                            Log.d(TAG, "O Width => " + imgWidth + " || O Height => " + imgHeight);

                            // Same bound as the camera branch. A 4096x3072 image gives ratios 0.25
                            // and about 0.333; 0.25 is used, giving 1024x768.
                            if(imgWidth > resizeWidth){
                                double aspectRatio;
                                double widthRatio = (double) resizeWidth / (double) imgWidth;
                                double heightRatio = (double) resizeHeight / (double)imgHeight;
                                aspectRatio = widthRatio > heightRatio ? heightRatio : widthRatio;

                                Bitmap bitmap = ImageResizer.resize(bitmapOrg, (int)(aspectRatio * imgWidth), (int)(aspectRatio * imgHeight), ResizeMode.FIT_TO_WIDTH);

                                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);

                                File new_file = null;
                                try {
                                    new_file = createImageFile();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }if(new_file == null ){
                                    new_file =  file;
                                }
                                try {

                                    bytes.writeTo(new FileOutputStream(new_file.getAbsolutePath()));
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                String actualPath = new_file.getAbsolutePath();

                                Attachments attachments = new Attachments();
                                attachments.setActualPath(file.getAbsolutePath());
                                attachments.setLocalPath(actualPath);
                                attachments.setSize((int) new_file.length());
                                attachments.setTotalSize("" + new_file.length());
                                attachments.setName(new_file.getName());
                                attachments.setArchived(0);
                                attachments.setCaption("");
                                attachments.setExtension(getFileExt(new_file.getName()));
                                attachments.setIsPhoto(CommonHelper.getAttachmentType(getFileExt(new_file.getName())));
                                attachments.setTid(threadId);
                                attachments.setMimeType(mimeType);
                                attachments.setCreator(currentUserId);
                                attachments.setImageHeight(imgHeight);
                                attachments.setImageWidth(imgWidth);
                                localAttachments.add(attachments);
                            }else{
                                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                                bitmapOrg.compress(Bitmap.CompressFormat.JPEG, 90, bytes);

                                File new_file = null;
                                try {
                                    new_file = createImageFile();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }if(new_file == null ){
                                    new_file =  file;
                                }
                                try {

                                    bytes.writeTo(new FileOutputStream(new_file.getAbsolutePath()));
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                String actualPath = new_file.getAbsolutePath();

                                Attachments attachments = new Attachments();
                                attachments.setLocalPath(actualPath);
                                attachments.setActualPath(file.getAbsolutePath());
                                attachments.setSize((int) new_file.length());
                                attachments.setTotalSize("" + new_file.length());
                                attachments.setName(new_file.getName());
                                attachments.setArchived(0);
                                attachments.setCaption("");
                                attachments.setExtension(getFileExt(new_file.getName()));
                                attachments.setIsPhoto(CommonHelper.getAttachmentType(getFileExt(new_file.getName())));
                                attachments.setTid(threadId);
                                attachments.setMimeType(mimeType);
                                attachments.setCreator(currentUserId);
                                attachments.setImageHeight(imgHeight);
                                attachments.setImageWidth(imgWidth);
                                localAttachments.add(attachments);
                            }
                        }
                    }
                    enableAttachmentsIcon();
                    if (from == 1 || from == 4) {
                        gridAttachAdapter.update(localAttachments);
                        gridAttachAdapter.notifyDataSetChanged();
                        attachmentsContainer.setVisibility(View.VISIBLE);
                        attachmentsOptions.setVisibility(View.GONE);
                    } else if (from == 2) {
                        //Attachment type is Chat;
                        callback.onFilesAttachedToChat(localAttachments, threadId);
                        isDialogActive = false;
                        dismiss();
                    } else if (from == 3) {
                        //Attachment type is comment;
                        callback.onFilesAttachedToComment(localAttachments, threadId);
                        isDialogActive = false;
                        dismiss();
                    }
                    break;
                }
                case REQUEST_AUDIO_SELECT:
                    Log.d(TAG,data.getDataString());
                    try{
                        Uri audioUri = data.getData();

                        // CommonHelper.getPath resolves the content Uri to a filesystem path when
                        // it can; a null result means the audio is reachable only as a stream.
                        String path = CommonHelper.getPath(    context , audioUri );
                        File file;
                        if(path  == null ){
                            // No file path available: copy the content into a local file
                            String fileName = CommonHelper.getDisplayNameColumn(  context , audioUri,null,null) ;
                            Log.d(TAG,"FILE NAME => "+ fileName);
                            String fileExt = mime.getExtensionFromMimeType(context.getContentResolver().getType( audioUri ));
                            Log.d(TAG,"Extension => "+ fileExt);
                            // The extension comes from the resolver's MIME type and is cut out of
                            // the display name to form the temp prefix. For a display name
                            // song.mp3 whose type maps to mp3, the prefix is song and the copy is
                            // song plus a generated number plus .mp3. replace removes every
                            // occurrence, not just a trailing one. A prefix shorter than three
                            // characters makes createTempFile throw IllegalArgumentException,
                            // caught below.
                            fileName = fileName.replace("."+fileExt,"");
                            InputStream inputStream = context.getContentResolver().openInputStream(audioUri);
                            file = createTempImageFile(fileName,"."+fileExt);
                            OutputStream out = new FileOutputStream(file);

                            // Copies in 1 KiB chunks until read returns -1 at end of stream.
                            byte[] buf = new byte[1024];
                            int len;
                            while((len=inputStream.read(buf))!=-1){
                                out.write(buf, 0, len);
                            }
                            out.close();

                            Log.d(TAG,file.getAbsolutePath());

                        }else{
                            Log.d(TAG,path+" +++++ ====");
                            file  = new File(path);
                        }

                        boolean quit = false;
                        if(maxFileSize != -1){
                            if( maxFileSize < file.length()){
                                quit = true;
                                Toast.makeText(context,"This version of Zala supports file sizes of upto "+CommonHelper.humanReadableByteCount(maxFileSize,true),Toast.LENGTH_SHORT).show();
                            }
                        }
                        if(!quit){
                            Log.d(TAG,file.getAbsolutePath());

                            String actualPath = file.getAbsolutePath();

                            Log.d(TAG,"File getTotalSpace => "+file.getTotalSpace());
                            Log.d(TAG,"File getTotalSpace => "+file.getFreeSpace());
                            Log.d(TAG,"File getUsableSpace => "+file.getUsableSpace());
                            Attachments attachments = new Attachments();

                            String fileExt = getFileExt(file.getName());
                            String mimeType = mime.getMimeTypeFromExtension(fileExt);

                            Log.d(TAG,"File Size => "+file.length() );
                            attachments.setLocalPath(actualPath);
                            attachments.setActualPath(actualPath);
                            attachments.setSize((int)file.length());
                            attachments.setTotalSize(""+file.length());
                            attachments.setName(file.getName());
                            attachments.setArchived(0);
                            attachments.setCaption("");
                            attachments.setExtension(fileExt);
                            attachments.setIsPhoto(CommonHelper.getAttachmentType(getFileExt(file.getName())));
                            attachments.setTid(threadId);
                            attachments.setMimeType(mimeType);
                            // Audio gets a drawable reference as its thumbnail, since there is no
                            // image to preview.
                            attachments.setThumbPath("drawable://"+R.drawable.ic_library_music_black_24dp);
                            attachments.setCreator(currentUserId);
                            localAttachments.add(attachments);
                        }

                        enableAttachmentsIcon();
                        if (from == 1 || from == 4) {
                            gridAttachAdapter.update(localAttachments);
                            gridAttachAdapter.notifyDataSetChanged();
                            attachmentsContainer.setVisibility(View.VISIBLE);
                            attachmentsOptions.setVisibility(View.GONE);
                        } else if (from == 2) {
                            //Attachment type is Chat;
                            callback.onFilesAttachedToChat(localAttachments, threadId);
                            isDialogActive = false;
                            dismiss();
                        } else if (from == 3) {
                            //Attachment type is comment;
                            callback.onFilesAttachedToComment(localAttachments, threadId);
                            isDialogActive = false;
                            dismiss();
                        }
                    } catch (Exception e ){
                        e.printStackTrace();
                    }

                break;
                case REQUEST_VIDEO_CAPTURE:
                    // Only a returned data Uri is handled. The path comes from
                    // CommonHelper.getPath, and the extension from the resolver's MIME type, which
                    // is then mapped back to a MIME type.
                    if(data.getData() != null ){
                        Uri uri = data.getData();
                        String videoString = uri.toString();
                        File videoFile = new File(videoString);
                        String path = CommonHelper.getPath(      context, uri );
                        File file = new File(path);

                        boolean quit = false;

                        if(maxFileSize != -1){
                            if( maxFileSize < file.length()){
                                quit = true;
                                Toast.makeText(context,"This version of Zala supports file sizes of upto "+CommonHelper.humanReadableByteCount(maxFileSize,true),Toast.LENGTH_SHORT).show();

                            }
                        }
                        if(!quit){
                            String actualPath = file.getAbsolutePath();

                            Attachments attachments = new Attachments();
                            String fileExt = mime.getExtensionFromMimeType(contentResolver.getType(uri));
                            String mimeType = mime.getMimeTypeFromExtension(fileExt);


                            attachments.setLocalPath(actualPath);
                            attachments.setActualPath(actualPath);
                            attachments.setSize((int)file.length());
                            attachments.setTotalSize("" + file.length());
                            attachments.setName(file.getName());
                            attachments.setArchived(0);
                            attachments.setCaption("");
                            attachments.setExtension(fileExt);
                            attachments.setIsPhoto(CommonHelper.getAttachmentType(getFileExt(file.getName())));
                            attachments.setTid(threadId);
                            attachments.setThumbPath("drawable://"+R.drawable.ic_video_library_black_24dp);
                            attachments.setMimeType(mimeType);
                            attachments.setCreator(currentUserId);
                            localAttachments.add(attachments);
                        }



                        enableAttachmentsIcon();
                        if (from == 1 || from == 4) {
                            gridAttachAdapter.update(localAttachments);
                            gridAttachAdapter.notifyDataSetChanged();
                            attachmentsContainer.setVisibility(View.VISIBLE);
                            attachmentsOptions.setVisibility(View.GONE);
                        } else if (from == 2) {
                            //Attachment type is Chat;
                            callback.onFilesAttachedToChat(localAttachments, threadId);
                            isDialogActive = false;
                            dismiss();
                        } else if (from == 3) {
                            //Attachment type is comment;
                            callback.onFilesAttachedToComment(localAttachments, threadId);
                            isDialogActive = false;
                            dismiss();
                        }
                    }
                break;
                case REQUEST_VIDEO_SELECT:
                    try{
                        // Above API 17 the video is transcoded before it is attached; at 17 and
                        // below the source file is attached as it is. In the transcoding path the
                        // size limit is applied to the output file rather than the source.
                        if (  android.os.Build.VERSION.SDK_INT > 17) {
                            // Compress the selected video to 720p before attaching it
                            String sourceFilePath = CommonHelper.getPath(      context, data.getData() );
                            File sourceFile = new File(sourceFilePath);
                            // getOnlyName supplies the temp prefix; the output goes to
                            // CommonHelper's temp folder with an .mp4 suffix.
                            String cFileName = CommonHelper.getOnlyName(sourceFile.getName());
                            File cFolder = CommonHelper.getTempFolder();

                            final ContentResolver resolver = context.getContentResolver();
                            ParcelFileDescriptor parcelFileDescriptor = null;
                            try {
                                Log.d(TAG,gson.toJson(data.getData()));
                                // The descriptor is opened read-only from the content Uri, so the
                                // transcoder can read the source even without a file path. A
                                // missing file shows a toast and returns before any dialog
                                // appears.
                                parcelFileDescriptor = resolver.openFileDescriptor(data.getData(), "r");
                                Log.d(TAG,parcelFileDescriptor.getFileDescriptor().toString());
                            } catch (FileNotFoundException e) {
                                Log.w("Could not open '" + data.getDataString() + "'", e);
                                Toast.makeText(context, "File not found.", Toast.LENGTH_LONG).show();
                                return;
                            }
                            final File tempFile = File.createTempFile(cFileName, ".mp4",cFolder);
                            // A modal progress dialog from 0 to 100. It cannot be closed by touch
                            // or back, so before completion the Cancel button, which cancels
                            // mFuture, is the only way out.
                            final MaterialDialog  dialog = new MaterialDialog.Builder(context)
                                    .progress(false, 100, true)
                                    .canceledOnTouchOutside(false)
                                    .cancelable(false)
                                    .title("Processing...")
                                    .negativeText("Cancel")
                                    .onNegative(new MaterialDialog.SingleButtonCallback()  {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            mFuture.cancel(true);
                                            dialog.dismiss();
                                        }
                                    })
                                    .build();
                            final FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                            // Uptime when transcoding starts, used only to log how long it took.
                            final long startTime = SystemClock.uptimeMillis();
                            // A final alias of the local Gson, used by the listener for logging.
                            final Gson gsonCopy = gson;
                            MediaTranscoder.Listener listener = new MediaTranscoder.Listener() {
                                @Override
                                public void onTranscodeProgress(double progress) {
                                    // Progress arrives as a fraction: 0.375 becomes 37 after
                                    // multiplying by 100 and truncating.
                                    dialog.setProgress((int) (100 * progress));
                                    Log.d(TAG,"====> onTranscodeProgress "+progress);
                                }

                                @Override
                                public void onTranscodeCompleted() {
                                    try{
                                        dialog.dismiss();
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }

                                    Log.d(TAG, "transcoding took " + (SystemClock.uptimeMillis() - startTime) + "ms");
                                    Log.d(TAG,"New File size => "+CommonHelper.humanReadableByteCount(tempFile.length(),true));
                                    boolean quit = false;
                                    if(maxFileSize != -1){
                                        if( maxFileSize < tempFile.length()){
                                            quit = true;
                                            Toast.makeText(context,"This version of Zala supports file sizes of upto "+CommonHelper.humanReadableByteCount(maxFileSize,true),Toast.LENGTH_SHORT).show();

                                        }
                                    }
                                    if(!quit){
                                        Log.d(TAG,"TEST FILE DATA");
                                        Log.d(TAG,gsonCopy.toJson(tempFile));

                                        Attachments attachments = new Attachments();
                                        File file = new File(tempFile.getPath());
                                        String actualPath = file.getAbsolutePath();


                                        // The extension is taken from the file name.
                                        String fileExt = getFileExt(file.getName());
                                        String mimeType = mime.getMimeTypeFromExtension(fileExt);


                                        attachments.setLocalPath(actualPath);
                                        attachments.setSize((int)file.length());
                                        attachments.setTotalSize(""+file.length());
                                        attachments.setName(file.getName());
                                        attachments.setArchived(0);
                                        attachments.setCaption("");
                                        attachments.setExtension(getFileExt(file.getName()));
                                        attachments.setIsPhoto(CommonHelper.getAttachmentType(getFileExt(file.getName())));
                                        attachments.setTid(threadId);
                                        attachments.setThumbPath("drawable://"+R.drawable.ic_video_library_black_24dp);
                                        attachments.setActualPath(actualPath);
                                        attachments.setMimeType(mimeType);
                                        attachments.setCreator(currentUserId);
                                        localAttachments.add(attachments);
                                    }else
                                        tempFile.delete();


                                    enableAttachmentsIcon();
                                    if (from == 1 || from == 4) {
                                        gridAttachAdapter.update(localAttachments);
                                        gridAttachAdapter.notifyDataSetChanged();
                                        attachmentsContainer.setVisibility(View.VISIBLE);
                                        attachmentsOptions.setVisibility(View.GONE);
                                    } else if (from == 2) {
                                        //Attachment type is Chat;
                                        callback.onFilesAttachedToChat(localAttachments, threadId);
                                        isDialogActive = false;
                                        try{
                                            dismiss();
                                        }catch (Exception e){
                                            e.printStackTrace();
                                        }

                                    } else if (from == 3) {
                                        //Attachment type is comment;
                                        callback.onFilesAttachedToComment(localAttachments, threadId);
                                        isDialogActive = false;
                                        dismiss();
                                    }
                                }

                                @Override
                                public void onTranscodeCanceled() {
                                    dialog.dismiss();
                                    try{
                                        tempFile.delete();
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onTranscodeFailed(Exception exception) {
                                    dialog.dismiss();
                                    //Attach failed Video
                                    Log.d(TAG, "transcoding into " + tempFile);
                                    exception.printStackTrace();
                                    Uri videoUri = data.getData();
                                    String videoString = videoUri.toString();
                                    File sourceFile = new File(videoString);
                                    String filePath = CommonHelper.getPath(   context     , videoUri);
                                    Log.d(TAG,"File Path => "+filePath);
                                    File file = new File(filePath);

                                    Log.d(TAG,"File Size => "+ file.length());
                                    boolean quit = false;
                                    if(maxFileSize != -1){
                                        if( maxFileSize < file.length()){
                                            quit = true;
                                            Toast.makeText(  context,"This version of Zala supports file sizes of upto "+CommonHelper.humanReadableByteCount(maxFileSize,true),Toast.LENGTH_SHORT).show();

                                        }
                                    }
                                    if(!quit){
                                        Log.d(TAG,"TEST FILE DATA");
                                        Log.d(TAG,gsonCopy.toJson(file));

                                        File file2 = new File(file.getPath());

                                        Attachments attachments = new Attachments();

                                        String fileExt = getFileExt(file.getName());
                                        String mimeType = mime.getMimeTypeFromExtension(fileExt);
                                        String actualPath = file.getAbsolutePath();
                                        attachments.setLocalPath(actualPath);
                                        attachments.setSize((int)file.length());
                                        attachments.setTotalSize(""+file.length());
                                        attachments.setName(file.getName());
                                        attachments.setArchived(0);
                                        attachments.setCaption("");
                                        attachments.setExtension(getFileExt(file2.getName()));
                                        attachments.setIsPhoto(CommonHelper.getAttachmentType(getFileExt(file.getName())));
                                        attachments.setTid(threadId);
                                        attachments.setThumbPath("drawable://"+R.drawable.ic_video_library_black_24dp);
                                        attachments.setActualPath(actualPath);
                                        attachments.setMimeType(mimeType);
                                        attachments.setCreator(currentUserId);
                                        localAttachments.add(attachments);

                                    }else
                                        tempFile.delete();
                                    enableAttachmentsIcon();
                                    if (from == 1 || from == 4) {
                                        gridAttachAdapter.update(localAttachments);
                                        gridAttachAdapter.notifyDataSetChanged();
                                        attachmentsContainer.setVisibility(View.VISIBLE);
                                        attachmentsOptions.setVisibility(View.GONE);
                                    } else if (from == 2) {
                                        //Attachment type is Chat;
                                        callback.onFilesAttachedToChat(localAttachments, threadId);
                                        isDialogActive = false;
                                        dismiss();
                                    } else if (from == 3) {
                                        //Attachment type is comment;
                                        callback.onFilesAttachedToComment(localAttachments, threadId);
                                        isDialogActive = false;
                                        dismiss();
                                    }
                                }
                            };


                            Log.d(TAG, "transcoding into " + tempFile);
                            Log.d(TAG, "transcoding into " + fileDescriptor.toString());
                            dialog.show();
                            // transcodeVideo returns the Future kept in mFuture for the Cancel
                            // button; the listener callbacks above carry out the rest of the flow.
                            mFuture = MediaTranscoder.getInstance().transcodeVideo(fileDescriptor, tempFile.getAbsolutePath(),
                                MediaFormatStrategyPresets.createAndroid720pStrategy(2500000, 196000,1), listener);
                        }else{
                            Uri videoUri = data.getData();
                            String videoString = videoUri.toString();
                            File sourceFile = new File(videoString);
                            String filePath = CommonHelper.getPath(   context     , videoUri);
                            File file = new File(filePath);

                            boolean quit2 = false;
                            if(maxFileSize != -1){
                                if( maxFileSize < file.length()){
                                    quit2 = true;
                                    Toast.makeText(  context,"This version of Zala supports file sizes of upto "+CommonHelper.humanReadableByteCount(maxFileSize,true),Toast.LENGTH_SHORT).show();

                                }
                            }
                            if(!quit2){
                                Attachments attachments = new Attachments();

                                // The extension comes from the resolver's MIME type; the name and
                                // size come from the resolved file.
                                String fileExt = mime.getExtensionFromMimeType(contentResolver.getType(videoUri));
                                String mimeType = mime.getMimeTypeFromExtension(fileExt);
                                String actualPath = file.getAbsolutePath();
                                attachments.setLocalPath(actualPath);
                                attachments.setSize((int)file.length());
                                attachments.setTotalSize(""+file.length());
                                attachments.setName(file.getName());
                                attachments.setArchived(0);
                                attachments.setCaption("");
                                attachments.setExtension(fileExt);
                                attachments.setIsPhoto(CommonHelper.getAttachmentType(getFileExt(file.getName())));
                                attachments.setTid(threadId);
                                attachments.setThumbPath("drawable://"+R.drawable.ic_video_library_black_24dp);
                                attachments.setActualPath(actualPath);
                                attachments.setMimeType(mimeType);
                                attachments.setCreator(currentUserId);
                                localAttachments.add(attachments);

                            }


                            enableAttachmentsIcon();
                            if (from == 1 || from == 4) {
                                gridAttachAdapter.update(localAttachments);
                                gridAttachAdapter.notifyDataSetChanged();
                                attachmentsContainer.setVisibility(View.VISIBLE);
                                attachmentsOptions.setVisibility(View.GONE);
                            } else if (from == 2) {
                                //Attachment type is Chat;
                                callback.onFilesAttachedToChat(localAttachments, threadId);
                                isDialogActive = false;
                                dismiss();
                            } else if (from == 3) {
                                //Attachment type is comment;
                                callback.onFilesAttachedToComment(localAttachments, threadId);
                                isDialogActive = false;
                                dismiss();
                            }
                        }



                    }catch (Exception e){
                        e.printStackTrace();
                    }
                break;
                // Handles a result carrying a SELECTED_PHOTOS list of file paths. It uses the same
                // duplicate check, size limit, downscale and JPEG re-encode as the image-selector
                // branch.
                case 233: {
                    List<String> mInputPaths = new ArrayList<>();
                    mInputPaths.addAll(data.getStringArrayListExtra("SELECTED_PHOTOS"));
                    List<String> alreadyAdded = new ArrayList<>();
                    if(localAttachments.size() > 0 ){
                        for(int i=0;i<localAttachments.size();i++){
                            if(localAttachments.get(i).getActualPath() != null && !localAttachments.get(i).getActualPath().matches("") ){
                                if(!alreadyAdded.contains(localAttachments.get(i).getActualPath())){
                                    alreadyAdded.add(localAttachments.get(i).getActualPath());
                                }
                            }
                        }
                    }
                    Log.d(TAG,"Already Added attachments 1231231");
                    Log.d(TAG,gson.toJson(alreadyAdded));

                    for(int i = 0;i<mInputPaths.size();i++){


                        File file = new File(mInputPaths.get(i));

                        boolean quit = false;
                        if(maxFileSize != -1){
                            if( maxFileSize < file.length()){

                                quit = true;
                                Toast.makeText(context,"This version of Zala supports file sizes of upto "+CommonHelper.humanReadableByteCount(maxFileSize,true),Toast.LENGTH_SHORT).show();

                            }
                        }
                        if(!alreadyAdded.contains(file.getAbsolutePath()) && !quit){
                            file  = new File(mInputPaths.get(i));
                            String mimeType = mime.getMimeTypeFromExtension(getFileExt(mInputPaths.get(i)));
                            Bitmap bitmapOrg = CommonHelper.checkImageRotation(context,file.getAbsolutePath());
                            int imgWidth,imgHeight;

                            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                            imgHeight = options.outHeight;
                            imgWidth = options.outWidth;
                            Log.d(TAG, "O Width => " + imgWidth + " || O Height => " + imgHeight);

                            if(imgWidth > resizeWidth){
                                double aspectRatio;
                                double widthRatio = (double) resizeWidth / (double) imgWidth;
                                double heightRatio = (double) resizeHeight / (double)imgHeight;
                                aspectRatio = widthRatio > heightRatio ? heightRatio : widthRatio;

                                Bitmap bitmap = ImageResizer.resize(bitmapOrg, (int)(aspectRatio * imgWidth), (int)(aspectRatio * imgHeight), ResizeMode.FIT_TO_WIDTH);

                                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
                                File new_file = null;
                                try {
                                    new_file = createImageFile();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                if(new_file == null ){
                                    new_file =  file;
                                }
                                try {
                                    bytes.writeTo(new FileOutputStream(new_file.getAbsolutePath()));
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                String actualPath = new_file.getAbsolutePath();

                                Attachments attachments = new Attachments();
                                attachments.setLocalPath(actualPath);
                                attachments.setActualPath(file.getAbsolutePath());

                                attachments.setSize((int) new_file.length());
                                attachments.setTotalSize("" + new_file.length());
                                attachments.setName(new_file.getName());
                                attachments.setArchived(0);
                                attachments.setCaption("");
                                attachments.setExtension(getFileExt(new_file.getName()));
                                attachments.setIsPhoto(CommonHelper.getAttachmentType(getFileExt(new_file.getName())));
                                attachments.setTid(threadId);
                                attachments.setMimeType(mimeType);
                                attachments.setCreator(currentUserId);
                                attachments.setImageHeight(imgHeight);
                                attachments.setImageWidth(imgWidth);

                                localAttachments.add(attachments);
                            }
                            else{
                                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                                // Here compress has its own try, so an exception from it does not
                                // end the loop over the selection.
                                try{
                                    bitmapOrg.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
                                }catch (Exception e){
                                    e.printStackTrace();
                                }

                                File new_file = null;
                                try {
                                    new_file = createImageFile();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }if(new_file == null ){
                                    new_file =  file;
                                }
                                try {

                                    bytes.writeTo(new FileOutputStream(new_file.getAbsolutePath()));
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                String actualPath = new_file.getAbsolutePath();

                                Attachments attachments = new Attachments();
                                attachments.setLocalPath(actualPath);
                                attachments.setActualPath(file.getAbsolutePath());
                                attachments.setSize((int) new_file.length());
                                attachments.setTotalSize("" + new_file.length());
                                attachments.setName(new_file.getName());
                                attachments.setArchived(0);
                                attachments.setCaption("");
                                attachments.setExtension(getFileExt(new_file.getName()));
                                attachments.setIsPhoto(CommonHelper.getAttachmentType(getFileExt(new_file.getName())));
                                attachments.setTid(threadId);
                                attachments.setMimeType(mimeType);
                                attachments.setCreator(currentUserId);
                                attachments.setImageHeight(imgHeight);
                                attachments.setImageWidth(imgWidth);

                                localAttachments.add(attachments);
                            }

                        }

                    }

                    enableAttachmentsIcon();
                    if (from == 1 || from == 4) {
                        gridAttachAdapter.update(localAttachments);
                        gridAttachAdapter.notifyDataSetChanged();
                        attachmentsContainer.setVisibility(View.VISIBLE);
                        attachmentsOptions.setVisibility(View.GONE);
                    } else if (from == 2) {
                        //Attachment type is Chat;
                        callback.onFilesAttachedToChat(localAttachments, threadId);
                        isDialogActive = false;
                        dismiss();
                    } else if (from == 3) {
                        //Attachment type is comment;
                        callback.onFilesAttachedToComment(localAttachments, threadId);
                        isDialogActive = false;
                        dismiss();
                    }
                    break;
                }
                // Handles a result carrying a SELECTED_DOCS path list and, unlike the other
                // branches, requires RESULT_OK. Documents are attached where they are, without
                // copying, and their image dimensions are set to 0.
                case 234:
                    Log.d(TAG,  "Step 1");
                    if ( resultCode == Activity.RESULT_OK && data != null )
                    {
                        Log.d(TAG,  "Step 2");
                        List<String> mDocPaths = new ArrayList<>();
                        mDocPaths.addAll(data.getStringArrayListExtra("SELECTED_DOCS"));
                        List<String> alreadyAdded1 = new ArrayList<>();
                        if(localAttachments.size() > 0 ){
                            for(int i=0;i<localAttachments.size();i++){
                                // For each existing attachment both actualPath and localPath go
                                // into the skip list, so a document already attached under either
                                // path is ignored.
                                if(localAttachments.get(i).getActualPath() != null && !localAttachments.get(i).getActualPath().matches("") ){
                                    if(!alreadyAdded1.contains(localAttachments.get(i).getActualPath())){
                                        alreadyAdded1.add(localAttachments.get(i).getActualPath());
                                        alreadyAdded1.add(localAttachments.get(i).getLocalPath());
                                    }
                                }
                            }
                        }

                        Log.d(TAG,  "Step 3");
                        if(mDocPaths.size() > 0 ){
                            Log.d(TAG,  "Step 4");
                            for(int i = 0;i<mDocPaths.size();i++)
                            {
                                Log.d(TAG,  "Step 5");
                                Log.d(TAG,mDocPaths.get(i));
                                File file = new File(mDocPaths.get(i));
                                Log.d(TAG,"File Size => "+file.length());
                                boolean quit = false;
                                if(maxFileSize != -1){
                                    if( maxFileSize < file.length()){
                                        quit = true;
                                        // Over-limit documents call upgradeNotice instead of
                                        // showing the toast used by the other branches.
                                        upgradeNotice(    context   );
                                    }
                                }
                                if(!alreadyAdded1.contains(file.getAbsolutePath()) && !quit){
                                    Log.d(TAG,  "Step 6");
                                    file  = new File(mDocPaths.get(i));
                                    String mimeType = mime.getMimeTypeFromExtension(getFileExt(file.getName()));
                                    String actualPath = file.getAbsolutePath();

                                    Attachments attachments = new Attachments();
                                    attachments.setLocalPath(actualPath);
                                    attachments.setActualPath(actualPath);
                                    attachments.setSize((int)file.length());
                                    attachments.setTotalSize(""+file.length());
                                    attachments.setName(file.getName());
                                    attachments.setArchived(0);
                                    attachments.setCaption("");
                                    attachments.setExtension(getFileExt(file.getName()));
                                    attachments.setIsPhoto(CommonHelper.getAttachmentType(getFileExt(file.getName())));
                                    attachments.setTid(threadId);
                                    attachments.setMimeType(mimeType);
                                    attachments.setCreator(currentUserId);
                                    attachments.setImageHeight(0);
                                    attachments.setImageWidth(0);
                                    localAttachments.add(attachments);
                                }
                            }
                            // The refresh or callback runs only for a non-empty selection; an
                            // empty one leaves the dialog as it was.
                            if (from == 1 || from == 4) {
                                Log.d(TAG,  "Step 7");
                                gridAttachAdapter.update(localAttachments);
                                gridAttachAdapter.notifyDataSetChanged();
                                attachmentsContainer.setVisibility(View.VISIBLE);
                                attachmentsOptions.setVisibility(View.GONE);
                            } else if (from == 2) {
                                //Attachment type is Chat;
                                callback.onFilesAttachedToChat(localAttachments, threadId);
                                isDialogActive = false;
                                dismiss();
                            } else if (from == 3) {
                                //Attachment type is comment;
                                callback.onFilesAttachedToComment(localAttachments, threadId);
                                isDialogActive = false;
                                dismiss();
                            }
                        }
                        Log.d(TAG, "Selected docs");
                        Log.d(TAG,gson.toJson(mDocPaths));
                    } else {
                        Log.d(TAG, "NULL docs");
                    }
                break;
            }
        }else{
            // Null data with a result other than RESULT_CANCELED is only logged; a plain cancel is
            // silent.
            if(resultCode != Activity.RESULT_CANCELED){
                Log.d(TAG, "Cancelled docs => "+requestCode);
            }
        }
    }



    /**
     * Shows the message and closes the descriptor that was opened for transcoding. A failure to
     * close is logged, not thrown, and isSuccess does not change the behaviour.
     */
    private void onTranscodeFinished(boolean isSuccess, String toastMessage, ParcelFileDescriptor parcelFileDescriptor) {
        Toast.makeText(context, toastMessage, Toast.LENGTH_LONG).show();
        try {
            parcelFileDescriptor.close();
        } catch (IOException e) {
            Log.w("Error while closing", e);
        }
    }

    /**
     * Same folder setup as createImageFile, but with the caller's prefix and extension. The
     * extension must include its leading dot, as the audio branch passes it. createTempFile needs
     * a prefix of at least three characters.
     */
    private File createTempImageFile(String prefix ,String extension) throws IOException {

        File filePath1 = new File(Environment.getExternalStorageDirectory() + "/Zala");
        if(!filePath1.exists()){
            filePath1.mkdir();
        }
        File filePath = new File(Environment.getExternalStorageDirectory() + "/Zala/Files");
        if(!filePath.exists()){
            filePath.mkdir();
        }
        File image = File.createTempFile(
                prefix,
                extension,
                filePath
        );
        return image;
    }

    /**
     * Copies inputPath plus inputFile to outputPath plus inputFile in 1 KiB chunks, then deletes
     * the source. The parts are joined as plain strings, so both folder arguments need a trailing
     * separator. mkdirs creates any missing output folders. An error before the final delete is
     * logged under the tag "tag" and leaves the source in place.
     */
    private void moveFile(String inputPath,String inputFile,String outputPath) {

        InputStream in = null;
        OutputStream out = null;

        try {
            //create output directory if it doesn't exist
            File dir  = new File(outputPath);
            if(!dir.exists()){
                dir.mkdirs();
            }


            in = new FileInputStream(inputPath + inputFile);
            out = new FileOutputStream(outputPath + inputFile);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            in = null;

            // write the output file
            out.flush();
            out.close();
            out = null;

            // delete the original file
            new File(inputPath + inputFile).delete();
        }

        catch (FileNotFoundException fnfe1) {
            Log.e("tag", fnfe1.getMessage());
        }
        catch (Exception e) {
            Log.e("tag", e.getMessage());
        }

    }
    private void enableAttachmentsIcon(){
    }
    @Override
    public void RemoveAtt(int position,int remove) {
    }


    private   void upgradeNotice(Context context){
    }
    /**
     * Lets the host ask whether this dialog is up, as tracked by isDialogActive.
     */
    public boolean isActive(){
        return  isDialogActive;
    }
    /**
     * Returns the text after the last dot. For photo.jpeg, lastIndexOf gives 5 and substring from
     * 6 gives jpeg; archive.tar.gz gives gz. With no dot, lastIndexOf is -1 and the whole name
     * comes back. A dot in a folder name, as in dir.v2/file, yields v2/file. A null name throws
     * NullPointerException.
     */
    public static String getFileExt(String fileName) {
        return  fileName.substring((fileName.lastIndexOf(".") + 1), fileName.length());
    }

    /**
     * Tells a camera capture from a picked image. With no data, no data Uri, or an action equal to
     * ACTION_IMAGE_CAPTURE, the result counts as a capture and the cache-dir Uri is returned;
     * otherwise the picked Uri is. isCamera can be false only after the null checks passed, so
     * data.getData() is not reached with null data.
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
     * File Uri for imageFilePath inside the app's external cache dir; null when
     * getExternalCacheDir returns null, for example when shared storage is unavailable.
     */
    private Uri getCaptureImageOutputUri() {
        Uri outputFileUri = null;
        File getImage =  context.getExternalCacheDir();
        if (getImage != null) {

            outputFileUri = Uri.fromFile(new File(getImage.getPath(),imageFilePath));
        }
        return outputFileUri;
    }
    /**
     * Replaces the context used for resources and picker launches; onCreateView sets it again from
     * getContext() whenever the view is built.
     */
    public void setContext(Context context){
        this.context = context;
    }
    /**
     * Changes the after-pick step. Header and button labels read it only while the view is built,
     * and a saved bundle value overrides it on recreation.
     */
    public void setFrom(int from){
        this.from = from;
    }
    /**
     * Assigns a fresh empty list rather than clearing the old one, so a list the caller passed in
     * earlier keeps its items.
     */
    public void setLocalAttachmentData(){
        this.localAttachments  = new ArrayList<>();
    }
    /**
     * Adopts the caller's list by reference, so later picks and the clear button change that same
     * object.
     */
    public void updateLocalAttachments(ArrayList<Attachments> localAttachments){
        this.localAttachments  = localAttachments;
    }

}
