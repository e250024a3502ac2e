/*
 * Small working replacement for the camera library: launchCamera opens the system camera
 * (MediaStore.ACTION_IMAGE_CAPTURE, or ACTION_VIDEO_CAPTURE for a video action) to write a new
 * file in Zala/Files on external storage, and answers the activity under the caller's request
 * code with the file's path in the extra AttachmentsHelper reads. The picker inside the camera
 * screen and cropping belong to the library's own screen and have no system counterpart.
 */
package com.melsalin.zala.libs.Camera;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.melsalin.zala.libs.FilePicker.PickerResultFragment;

import java.io.File;

public class SandriosCamera {
    private static final String TAG = "SandriosCamera";
    /** The result extra with the captured file's path, for photos and videos alike. */
    public static final String KEY_FILE_PATH = "com.melsalin.zala.libs.Camera.camera_video_file_path";
    /** The media action for a photo, as AttachmentsHelper passes it; any other records a video. */
    public static final int MEDIA_ACTION_PHOTO = 101;
    private static final String FILE_PROVIDER = "com.melsalin.zala.libs.FilePicker.provider";
    private final Activity activity;
    private final int requestCode;
    private int mediaAction = MEDIA_ACTION_PHOTO;

    public SandriosCamera(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    public SandriosCamera setShowPicker(boolean showPicker) {
        return this;
    }

    public SandriosCamera setMediaAction(int mediaAction) {
        this.mediaAction = mediaAction;
        return this;
    }

    public SandriosCamera enableImageCropping(boolean enableImageCropping) {
        return this;
    }

    public void launchCamera() {
        boolean photo = mediaAction == MEDIA_ACTION_PHOTO;
        File folder = new File(Environment.getExternalStorageDirectory(), "Zala/Files");
        folder.mkdirs();
        File output = new File(folder, (photo ? "IMG_" : "VID_") + System.currentTimeMillis() + (photo ? ".jpg" : ".mp4"));
        Intent intent = new Intent(photo ? MediaStore.ACTION_IMAGE_CAPTURE : MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri(output));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Bundle args = new Bundle();
        args.putString(PickerResultFragment.ARG_RESULT_KEY, KEY_FILE_PATH);
        args.putBoolean(PickerResultFragment.ARG_SINGLE, true);
        args.putString(PickerResultFragment.ARG_OUTPUT_PATH, output.getAbsolutePath());
        PickerResultFragment.start(activity, intent, requestCode, args);
    }

    /**
     * The camera app gets the file through the app's file provider; without one declared for the
     * folder, a file Uri is given instead.
     */
    private Uri outputUri(File output) {
        try {
            return FileProvider.getUriForFile(activity.getApplicationContext(), FILE_PROVIDER, output);
        } catch (RuntimeException e) {
            Log.d(TAG, "no file provider for " + output + ": " + e);
            return Uri.fromFile(output);
        }
    }
}
