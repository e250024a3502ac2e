/*
 * Runs one HTTP GET on AsyncTask's worker thread and streams the body into CommonHelper's download
 * folder. Back on the UI thread, it writes the file's path into the matching database row and
 * hands the file to the screen that started it. The constructor used decides where progress shows,
 * and the context's runtime class decides the table and the callbacks. The call and file fields
 * are set on the worker and read by cancelDownload, onCancelled and onPostExecute, which lets a
 * cancelled or failed download delete its partial file. The URL must be the first argument to
 * execute.
 */
package com.melsalin.zala.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ProgressBar;

import com.melsalin.zala.adaptors.ChatRecyclerAdapter;
import com.melsalin.zala.models.Attachments;
import com.melsalin.zala.ui.Conversation;
import com.melsalin.zala.ui.FilesActivity;
import com.melsalin.zala.ui.TaskDetails;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads an attachment's URL into the download folder, under the attachment's name, and stores
 * the local path on its row: a chat message (Conversation) or a task attachment, comment
 * attachment or email (TaskDetails). Progress and the result go to the screen that started it:
 * its progress dialog, the player's progress bar, or the chat row; a thread's file (FilesActivity)
 * shows no progress and is opened once downloaded.
 */
public class DownloadFile extends AsyncTask<String, Integer, String> {

    private static final String TAG = DownloadFile.class.getSimpleName();
    /**
     * Its class picks the callbacks and the table, and a context that is not one of the three
     * screens checked gets the file but no stored path and no callbacks.
     */
    private Context context;
    private Attachments attachments;
    /**
     * The voice-note player's bar; the note plays once it is downloaded.
     */
    private ProgressBar progressBar;
    /**
     * A chat row that shows its own progress ring instead of the dialog.
     */
    private View rowView;
    /**
     * Set on the worker thread so cancelDownload can abort a read that is blocked on the network;
     * it is null until the request is built.
     */
    private Call call;
    /**
     * Assigned only after the output stream opens, so removePartialFile deletes only a file this
     * task began writing.
     */
    private File file;

    public DownloadFile(Context context, Attachments attachments) {
        this.context = context;
        this.attachments = attachments;
    }

    public DownloadFile(Context context, Attachments attachments, ProgressBar progressBar) {
        this(context, attachments);
        this.progressBar = progressBar;
    }

    public DownloadFile(Context context, Attachments attachments, View rowView) {
        this(context, attachments);
        this.rowView = rowView;
    }

    @Override
    protected void onPreExecute() {
        // Same branch order as onProgressUpdate, so each download reports to exactly one place;
        // the bar runs 0 to 100 because progress values are percentages.
        if (progressBar != null) {
            progressBar.setMax(100);
            progressBar.setProgress(0);
        } else if (rowView != null) {
            if (context instanceof Conversation) {
                ((Conversation) context).updateDownloadStatus(true, attachments.getId());
            }
        } else if (context instanceof Conversation) {
            ((Conversation) context).showProgressDialog();
        } else if (context instanceof TaskDetails) {
            ((TaskDetails) context).showProgressDialog();
        }
    }

    @Override
    protected String doInBackground(String... urls) {
        // Only the first URL is used; calling execute with no arguments throws here on the worker
        // thread.
        String url = urls[0];
        String name = attachments.getName();
        // With no usable name, URLUtil guesses one from the URL; any existing file of the
        // resulting name is overwritten by the FileOutputStream below.
        if (name == null || name.trim().equals("")) {
            name = URLUtil.guessFileName(url, null, null);
        }
        File target = new File(CommonHelper.getDownloadFolder(), name.trim());

        InputStream in = null;
        OutputStream out = null;
        Response response = null;
        try {
            // A malformed URL makes Request.Builder.url throw IllegalArgumentException, which the
            // catch turns into a failed download.
            call = new OkHttpClient().newCall(new Request.Builder().url(url).build());
            response = call.execute();
            ResponseBody body = response.body();
            // A non-2xx response returns null, so onPostExecute treats it like any other failure.
            if (!response.isSuccessful() || body == null) {
                Log.d(TAG, "Download failed with HTTP " + response.code());
                return null;
            }
            // contentLength is -1 when the server sends no length, and the total > 0 test then
            // publishes no progress at all.
            long total = body.contentLength();
            in = body.byteStream();
            out = new FileOutputStream(target);
            file = target;
            byte[] buffer = new byte[8192];
            long done = 0;
            int read, lastPercent = -1;
            while ((read = in.read(buffer)) != -1) {
                // Checked once per 8 KB chunk; after cancel, AsyncTask calls onCancelled instead
                // of onPostExecute, whatever this method returns.
                if (isCancelled()) {
                    return null;
                }
                out.write(buffer, 0, read);
                done += read;
                // Publishes only when the whole percent changes, so a 5,000,000-byte file gives
                // about 100 updates instead of about 610, one per chunk; done * 100 stays in long
                // so large files do not overflow.
                if (total > 0 && (int) (done * 100 / total) != lastPercent) {
                    lastPercent = (int) (done * 100 / total);
                    publishProgress(lastPercent);
                }
            }
            out.flush();
            return file.getAbsolutePath();
        } catch (IOException | IllegalArgumentException e) {
            Log.d(TAG, "Download failed: " + e.getMessage());
            return null;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Closes the response even after the early non-success return, which never opened the
            // streams.
            if (response != null) {
                response.close();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (progressBar != null) {
            progressBar.setProgress(values[0]);
        } else if (rowView != null) {
            if (context instanceof Conversation) {
                ((Conversation) context).updateProgress(values, attachments.getId());
            }
        } else if (context instanceof Conversation) {
            ((Conversation) context).updateProgressDialog(values[0]);
        } else if (context instanceof TaskDetails) {
            ((TaskDetails) context).updateProgressDialog(values[0]);
        }
    }

    @Override
    protected void onPostExecute(String path) {
        // Null covers an HTTP error, an I/O error and a bad URL; the partial file is removed and
        // the chat row's spinner reset before the screen hears of the failure.
        if (path == null) {
            removePartialFile();
            if (rowView != null && context instanceof Conversation) {
                ((Conversation) context).updateDownloadStatus(false, attachments.getId());
            }
            if (context instanceof Conversation) {
                ((Conversation) context).downloadFailed();
            } else if (context instanceof TaskDetails) {
                ((TaskDetails) context).downloadFailed();
            }
            return;
        }
        // The path is saved before any callback, so a screen that re-reads the row already sees
        // the local file.
        saveLocalPath(path);

        if (context instanceof Conversation) {
            Conversation conversation = (Conversation) context;
            // Inside Conversation, a progress bar takes priority over the email flag, so such a
            // download is always played.
            if (progressBar != null) {
                conversation.playAudio(path);
            } else if (attachments.isEmail()) {
                conversation.openEmail("file://" + path);
            } else {
                if (rowView != null) {
                    conversation.updateDownloadStatus(false, attachments.getId());
                }
                conversation.removeProgressDialog(path, attachments.getId(), 0);
            }
        } else if (context instanceof TaskDetails) {
            TaskDetails taskDetails = (TaskDetails) context;
            // Int flags in which 1 means set; any other value takes the plain branch.
            boolean isComment = attachments.getIsComment() == 1;
            if (attachments.isEmail()) {
                taskDetails.openEmail("file://" + path);
            } else if (attachments.getLaunchShare() == 1) {
                taskDetails.removeProgressDialogAndShare(path, attachments.getLocalId(), isComment);
            } else {
                taskDetails.removeProgressDialog(path, attachments.getLocalId(), isComment);
            }
        } else if (context instanceof FilesActivity) {
            // This branch saves no path, since saveLocalPath handles only Conversation and
            // TaskDetails.
            ChatRecyclerAdapter.openFile(context, path, attachments.getName());
        }
    }

    @Override
    protected void onCancelled(String path) {
        // No failure callback is sent on cancel; only the partial file and the row's download
        // state are reset.
        removePartialFile();
        if (rowView != null && context instanceof Conversation) {
            ((Conversation) context).updateDownloadStatus(false, attachments.getId());
        }
    }

    /**
     * Stops the transfer at once and drops what was written so far.
     */
    public void cancelDownload() {
        // cancel(true) interrupts the worker and call.cancel breaks the blocking read; call is
        // still null if cancel comes before the request starts.
        cancel(true);
        if (call != null) {
            call.cancel();
        }
    }

    private void removePartialFile() {
        if (file != null && file.exists() && !file.delete()) {
            Log.d(TAG, "Could not delete " + file.getAbsolutePath());
        }
    }

    /**
     * Chat attachments carry the message's local id as their id; task attachments, comments and
     * emails their row's local id.
     */
    private void saveLocalPath(String path) {
        ContentValues values = new ContentValues();
        Database.initiate(context);
        if (context instanceof Conversation) {
            values.put(attachments.isEmail() ? "localEmailUrl" : "localFileUrl", path);
            Database.exeUpdateQuery("chats", values, "localId = " + attachments.getId());
        } else if (context instanceof TaskDetails) {
            // The email test comes first, so an email that is also flagged as a comment updates
            // tasks, not taskComments.
            if (attachments.isEmail()) {
                values.put("localEmailUrl", path);
                Database.exeUpdateQuery("tasks", values, "localid = " + attachments.getLocalId());
            } else if (attachments.getIsComment() == 1) {
                values.put("localPath", path);
                Database.exeUpdateQuery("taskComments", values, "localId = " + attachments.getLocalId());
            } else {
                values.put("localPath", path);
                Database.exeUpdateQuery("attachments", values, "localid = " + attachments.getLocalId());
            }
        }
    }
}
