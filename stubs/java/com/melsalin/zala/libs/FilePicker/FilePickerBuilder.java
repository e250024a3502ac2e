/*
 * Small working replacement for the file picker library: pickPhoto and pickFile open the system's
 * picker (ACTION_GET_CONTENT, images or any openable file, several at once when the count allows)
 * and answer the activity under request code 233 with the paths in SELECTED_PHOTOS, or 234 with
 * SELECTED_DOCS, as AttachmentsHelper reads them. The options that shape the library's own picker
 * screen (folders, camera tile, theme, extra file types, preselection) have no system counterpart:
 * the system picker shows every image or openable file, and the callers skip files they already
 * hold.
 */
package com.melsalin.zala.libs.FilePicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class FilePickerBuilder {
    public static final int REQUEST_CODE_PHOTO = 233;
    public static final int REQUEST_CODE_DOC = 234;
    public static final String KEY_SELECTED_PHOTOS = "SELECTED_PHOTOS";
    public static final String KEY_SELECTED_DOCS = "SELECTED_DOCS";
    private int maxCount = Integer.MAX_VALUE;
    private boolean showGifs = true;

    public FilePickerBuilder setMaxCount(int maxCount) {
        this.maxCount = maxCount;
        return this;
    }

    public FilePickerBuilder setSelectedFiles(ArrayList<String> selectedFiles) {
        return this;
    }

    public FilePickerBuilder showGifs(boolean showGifs) {
        this.showGifs = showGifs;
        return this;
    }

    public FilePickerBuilder showFolderView(boolean showFolderView) {
        return this;
    }

    public FilePickerBuilder enableCameraSupport(boolean enableCameraSupport) {
        return this;
    }

    public FilePickerBuilder setActivityTheme(int theme) {
        return this;
    }

    public FilePickerBuilder addFileSupport(String title, String[] extensions, int drawable) {
        return this;
    }

    public void pickPhoto(Activity activity) {
        // With showGifs off, the system picker still shows GIFs; they are dropped from the result
        // afterwards.
        pick(activity, "image/*", REQUEST_CODE_PHOTO, KEY_SELECTED_PHOTOS, !showGifs);
    }

    public void pickFile(Activity activity) {
        pick(activity, "*/*", REQUEST_CODE_DOC, KEY_SELECTED_DOCS, false);
    }

    private void pick(Activity activity, String type, int requestCode, String resultKey, boolean skipGifs) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(type);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The system picker sets no count limit, unlike the library's picker; paths past maxCount
        // are dropped on return.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxCount > 1);
        Bundle args = new Bundle();
        args.putString(PickerResultFragment.ARG_RESULT_KEY, resultKey);
        args.putInt(PickerResultFragment.ARG_MAX_COUNT, maxCount);
        args.putBoolean(PickerResultFragment.ARG_SKIP_GIFS, skipGifs);
        PickerResultFragment.start(activity, intent, requestCode, args);
    }
}
