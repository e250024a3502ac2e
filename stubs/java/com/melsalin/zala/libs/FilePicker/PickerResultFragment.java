/*
 * Small working replacement for the result side of the picker and camera libraries
 * (FilePickerBuilder, SandriosCamera, ImagePicker): a headless support fragment starts the system's
 * picker or camera for result, turns what comes back (a Uri in the data or clip data, a file path,
 * or the file the camera was asked to write) into file paths, and hands the activity's
 * onActivityResult the caller's request code with those paths under the caller's result key.
 */
package com.melsalin.zala.libs.FilePicker;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class PickerResultFragment extends Fragment {
    private static final String TAG = "PickerResultFragment";
    /** The extra under which the caller reads the paths. */
    public static final String ARG_RESULT_KEY = "resultKey";
    /** True when the caller reads one path as a String extra, false for an ArrayList of paths. */
    public static final String ARG_SINGLE = "single";
    public static final String ARG_MAX_COUNT = "maxCount";
    public static final String ARG_SKIP_GIFS = "skipGifs";
    /** The file the camera was asked to write; it is the result when the camera returns no Uri. */
    public static final String ARG_OUTPUT_PATH = "outputPath";

    /**
     * Starts the system's activity for result on behalf of the activity. The app's screens are
     * support FragmentActivities, which route the result back to this fragment.
     */
    public static void start(Activity activity, Intent intent, int requestCode, Bundle args) {
        PickerResultFragment fragment = new PickerResultFragment();
        fragment.setArguments(args);
        ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
                .add(fragment, TAG + requestCode)
                .commitNowAllowingStateLoss();
        // Unlike a direct Activity.startActivityForResult, a support fragment takes only request
        // codes that fit in the lower 16 bits and throws IllegalArgumentException for larger ones.
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Activity activity = getActivity();
        getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        Intent result = null;
        if (resultCode == Activity.RESULT_OK) {
            result = toCallerResult(activity, data);
            if (result == null) {
                resultCode = Activity.RESULT_CANCELED;
            }
        }
        deliver(activity, requestCode, resultCode, result);
    }

    private Intent toCallerResult(Context context, Intent data) {
        Bundle args = getArguments();
        ArrayList<String> paths = new ArrayList<>();
        String outputPath = args.getString(ARG_OUTPUT_PATH);
        if (outputPath != null && new File(outputPath).length() > 0) {
            paths.add(outputPath);
        } else {
            paths = readPaths(context, data);
            if (paths.isEmpty() && outputPath != null && saveThumbnail(data, new File(outputPath))) {
                paths.add(outputPath);
            }
        }
        if (args.getBoolean(ARG_SKIP_GIFS)) {
            for (int i = paths.size() - 1; i >= 0; i--) {
                if (paths.get(i).toLowerCase().endsWith(".gif")) {
                    paths.remove(i);
                }
            }
        }
        int maxCount = args.getInt(ARG_MAX_COUNT, Integer.MAX_VALUE);
        while (paths.size() > maxCount) {
            paths.remove(paths.size() - 1);
        }
        Intent result = new Intent();
        if (args.getBoolean(ARG_SINGLE)) {
            if (paths.isEmpty()) {
                return null;
            }
            result.putExtra(args.getString(ARG_RESULT_KEY), paths.get(0));
        } else {
            result.putStringArrayListExtra(args.getString(ARG_RESULT_KEY), paths);
        }
        return result;
    }

    /**
     * The paths of the files in a picker's result: the clip data's items and the data Uri. A file
     * Uri or a bare path gives its path; a content Uri is copied into the cache folder when a
     * context is given and skipped without one.
     */
    public static ArrayList<String> readPaths(Context context, Intent data) {
        ArrayList<String> paths = new ArrayList<>();
        if (data == null) {
            return paths;
        }
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                ClipData.Item item = clipData.getItemAt(i);
                Uri uri = item.getUri();
                if (uri == null && item.getText() != null) {
                    uri = Uri.parse(item.getText().toString());
                }
                addPath(context, paths, uri);
            }
        }
        addPath(context, paths, data.getData());
        return paths;
    }

    private static void addPath(Context context, ArrayList<String> paths, Uri uri) {
        if (uri == null) {
            return;
        }
        String path = null;
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            path = uri.getPath();
        } else if ("content".equals(uri.getScheme()) && context != null) {
            // A content Uri gives a copy under cache/picked, not the file's own path; a later pick
            // with the same name overwrites that copy.
            path = copyToCache(context, uri);
        }
        if (path != null && !path.isEmpty() && !paths.contains(path)) {
            paths.add(path);
        }
    }

    private static String copyToCache(Context context, Uri uri) {
        String name = uri.getLastPathSegment();
        Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst() && cursor.getString(0) != null) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        File folder = new File(context.getCacheDir(), "picked");
        folder.mkdirs();
        File file = new File(folder, new File(name == null ? "file" : name).getName());
        try {
            InputStream input = context.getContentResolver().openInputStream(uri);
            if (input == null) {
                return null;
            }
            OutputStream output = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
            } finally {
                input.close();
                output.close();
            }
            return file.getAbsolutePath();
        } catch (IOException | SecurityException e) {
            Log.d(TAG, "could not read " + uri + ": " + e);
            return null;
        }
    }

    /**
     * A camera that was not able to write the file may return a small picture in the "data"
     * extra; it is saved as the captured photo.
     */
    private static boolean saveThumbnail(Intent data, File output) {
        Object thumbnail = data == null ? null : data.getExtras() == null ? null : data.getExtras().get("data");
        if (!(thumbnail instanceof Bitmap)) {
            return false;
        }
        try {
            OutputStream stream = new FileOutputStream(output);
            try {
                // This saves only the small picture the camera returned, not a full-size capture
                // as the library's camera takes.
                return ((Bitmap) thumbnail).compress(Bitmap.CompressFormat.JPEG, 90, stream);
            } finally {
                stream.close();
            }
        } catch (IOException e) {
            Log.d(TAG, "could not save the camera's picture: " + e);
            return false;
        }
    }

    /**
     * Calls the activity's own onActivityResult, as if the system had answered it directly, so
     * the screens forward the result to their helpers as they do for every other request.
     */
    private static void deliver(Activity activity, int requestCode, int resultCode, Intent result) {
        try {
            Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            onActivityResult.setAccessible(true);
            onActivityResult.invoke(activity, requestCode, resultCode, result);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot deliver the picker's result", e);
        }
    }
}
