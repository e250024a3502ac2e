/*
 * Shows an attachment's caption or name and upload time over an image, with share and download
 * buttons. It reads its data from a JSONObject carrying "isDownloaded", "filePath", "downloadUrl"
 * and an Attachments object under "attachment". Every constructor calls init, which inflates the
 * layout, hides the download button once the file is downloaded and wires both buttons; setData
 * later rebinds the same views to new data. Sharing sends the local file through a FileProvider
 * when it is downloaded, and otherwise starts a download flagged to share. A share flag of 1 given
 * to the constructor starts sharing as soon as the view is built.
 */
package com.melsalin.zala.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.melsalin.zala.R;
import com.melsalin.zala.models.Attachments;
import com.melsalin.zala.ui.Conversation;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageOverlayView extends RelativeLayout {
    private static String TAG = "ImageOverlayView";
    String oFilePath = "";
    Button shareContent, downloadOption;
    LayoutInflater mInflater;
    TextView fileName, uploadTime;
    private Context context;
    private String sharingText = "Test";
    private int shareFlag = 0;
    private JSONObject data;
    private Gson gson = new Gson();
    /**
     * Read by sendShareIntent and set only by the share-flag constructor, setFileUri and setData;
     * until then it is null.
     */
    private Uri uriToImage;

    public ImageOverlayView(Context context) {
        super(context);
        this.context = context;
        mInflater = LayoutInflater.from(context);
        this.shareFlag = 0;
        init();

    }

    public ImageOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        mInflater = LayoutInflater.from(context);
        this.shareFlag = 0;
        init();
    }

    public ImageOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        mInflater = LayoutInflater.from(context);
        this.shareFlag = 0;
        init();
    }

    public ImageOverlayView(Context context, JSONObject data) {
        super(context);
        this.context = context;
        this.data = data;
        mInflater = LayoutInflater.from(context);
        this.shareFlag = 0;
        init();
    }

    public ImageOverlayView(Context context, JSONObject data, int shareFlag) {
        super(context);
        this.context = context;
        this.data = data;
        mInflater = LayoutInflater.from(context);

        try {
            // If filePath is missing, the exception is only printed and uriToImage stays null.
            // With shareFlag 1, the immediate share from init then ends in sendShareIntent's
            // catch.
            String filePath = data.getString("filePath");
            uriToImage = Uri.fromFile(new File(filePath));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Must be assigned before init, which reads it to decide whether to share immediately.
        this.shareFlag = shareFlag;
        init();
    }

    public void setShareText(String text){
        this.sharingText = text;
    }

    public void setFileUri(String filePath) {
        uriToImage = Uri.fromFile(new File(filePath));
    }

    public void setData(JSONObject data){
        // Refreshes the view state and the download click handler for new data
        try {
            this.data = data;

            boolean isDownloaded = false;

            try {
                // A missing or non-boolean flag leaves isDownloaded false, so the download button
                // shows.
                isDownloaded = this.data.getBoolean("isDownloaded");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Read before any view changes. If filePath is missing, getString throws to the outer
            // catch, and the buttons, text and click handler keep their previous state.
            String filePath = data.getString("filePath");

            if (!isDownloaded) {
                this.downloadOption.setVisibility(VISIBLE);
                this.shareContent.setVisibility(VISIBLE);
            } else {
                this.downloadOption.setVisibility(GONE);
                this.shareContent.setVisibility(VISIBLE);
            }

            uriToImage = Uri.fromFile(new File(filePath));


            try {
                // The attachment is stored as an object rather than JSON, so it is cast back; a
                // missing key throws and the text stays unchanged.
                Attachments attach = (Attachments) data.get("attachment");

                boolean caption_shown = false;
                // matches("") is true only for the empty string, so a null or "" caption falls
                // back to getName().
                if (attach.getCaption() != null && !attach.getCaption().matches("")) {

                    caption_shown = true;
                    this.fileName.setText(attach.getCaption());
                }

                if (!caption_shown)
                    this.fileName.setText(attach.getName());

                this.uploadTime.setText(CommonHelper.formatDate(attach.getTime()));
            } catch (Exception e) {
                e.printStackTrace();
            }

            this.downloadOption.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    downloadFile(0);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void sendShareIntent() {

        Log.d(TAG, "sendShareIntent");
        try {


            // With uriToImage still null this throws, and the outer catch skips the whole share.
            Log.d(TAG, uriToImage.getPath());
            boolean isDownloaded = false;


            try {
                isDownloaded = this.data.getBoolean("isDownloaded");
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (!isDownloaded) {
                // The file is not yet downloaded, so a download flagged to share starts instead of
                // an immediate share.
                downloadFile(1);
            } else {

                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);

                File file = new File(uriToImage.getPath());

                // FileProvider turns the file into a content URI; getUriForFile throws if the
                // authority is not a provider configured for this app.
                share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                        context.getApplicationContext(),
                        "com.melsalin.zala.libs.FilePicker.provider", file));
                share.setType("image/jpeg");
                // Started without a chooser; if no activity handles ACTION_SEND, startActivity
                // throws and the catch prints it.
                getContext().startActivity(share);
            }
        }catch ( Exception e ){
            e.printStackTrace();
        }
    }

    private void onBackPressed() {

    }

    private void downloadFile(int shareFlag) {

        try {


            // The parameter shadows the shareFlag field: 1 marks the attachment to launch sharing,
            // and any other value marks it 0.
            Attachments attach = (Attachments) data.get("attachment");

            if(shareFlag == 1)
                attach.setLaunchShare(1);
            else
                attach.setLaunchShare(0);

            DownloadFile downloadfile = new DownloadFile(context, attach);
            String dwlUrl = data.getString("downloadUrl");
            // If either "attachment" or "downloadUrl" is missing, JSONObject throws JSONException
            // before execute runs, so no download starts.
            downloadfile.execute(dwlUrl);

            // The running download is passed to the screen through updateDownloadObject only when
            // this view's context is Conversation.
            if (context instanceof Conversation) {
                ((Conversation) context).updateDownloadObject(downloadfile);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void init() {

        final View view = mInflater.inflate(R.layout.view_image_overlay, this, true);
        shareContent = (Button) view.findViewById(R.id.btnShare);
        (view.findViewById(R.id.btnShare)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                sendShareIntent();
            }
        });

        boolean isDownloaded = false;

        try {
            // In the constructors without data, data is null; the exception is caught and the file
            // is treated as not downloaded.
            isDownloaded = this.data.getBoolean("isDownloaded");
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.downloadOption = (Button) view.findViewById(R.id.download);
        fileName = (TextView) view.findViewById(R.id.file_name);
        uploadTime = (TextView) view.findViewById(R.id.time_uploaded);




        if (!isDownloaded) {
            Log.d("DatabaseHandler", "Not Downloaded");
            this.downloadOption.setVisibility(VISIBLE);
            this.shareContent.setVisibility(VISIBLE);
        } else {
            Log.d("DatabaseHandler", "Downloaded");
            this.downloadOption.setVisibility(GONE);
            this.shareContent.setVisibility(VISIBLE);
        }
        this.downloadOption.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadFile(0);
            }
        });

        (view.findViewById(R.id.download)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadFile(0);
            }
        });

        // Uses the same caption-or-name rule as setData; with no data or attachment, the error is
        // dropped and the text stays as inflated.
        try {
            Attachments attach = (Attachments) data.get("attachment");

            boolean caption_shown = false;
            if (attach.getCaption() != null && !attach.getCaption().matches("")) {
                this.fileName.setText(attach.getCaption());
                caption_shown = true;
            }

            if (!caption_shown)
                this.fileName.setText(attach.getName());

            this.uploadTime.setText(CommonHelper.formatDate(attach.getTime()));

        } catch (Exception e) {
        }


        Log.d(TAG, "shareFlag " + shareFlag);
        // Runs last, after the buttons and text are bound, so a share requested at construction
        // either sends the file or starts a share-flagged download.
        if(shareFlag == 1) {
            Log.d(TAG, "Opening Share intent");
            sendShareIntent();
        }

    }
}
