/*
 * Small working replacement for the video compressor. The device's video encoder is a stand-in:
 * transcodeVideo copies the input to the output file on a worker thread, one video at a time, and
 * calls the listener's progress (0 to 1), completed, canceled (the returned Future was cancelled)
 * or failed on the main thread, where the caller updates its dialog.
 */
package com.melsalin.zala.libs.VideoCompressor;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.melsalin.zala.libs.VideoCompressor.format.MediaFormatStrategyPresets;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class MediaTranscoder {
    private static final String TAG = "MediaTranscoder";
    private static MediaTranscoder instance;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface Listener {
        void onTranscodeProgress(double progress);

        void onTranscodeCompleted();

        void onTranscodeCanceled();

        void onTranscodeFailed(Exception exception);
    }

    private MediaTranscoder() {
    }

    public static synchronized MediaTranscoder getInstance() {
        if (instance == null) {
            instance = new MediaTranscoder();
        }
        return instance;
    }

    /**
     * The input descriptor stays the caller's: it is read from its current position and not
     * closed here.
     */
    public Future<Void> transcodeVideo(final FileDescriptor inFileDescriptor, final String outPath,
                                       MediaFormatStrategyPresets.Strategy outFormatStrategy, final Listener listener) {
        // The strategy is only written to the log in this stub; the transcoding library uses it to
        // set the output's resolution and bitrates when it re-encodes with the device's codecs.
        Log.d(TAG, "transcoding to " + outPath + " as " + outFormatStrategy);
        FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                copy(inFileDescriptor, outPath, listener);
                return null;
            }
        }) {
            @Override
            protected void done() {
                Runnable result;
                try {
                    get();
                    result = new Runnable() {
                        @Override
                        public void run() {
                            listener.onTranscodeCompleted();
                        }
                    };
                } catch (CancellationException e) {
                    result = new Runnable() {
                        @Override
                        public void run() {
                            listener.onTranscodeCanceled();
                        }
                    };
                } catch (ExecutionException | InterruptedException e) {
                    Throwable cause = e instanceof ExecutionException ? e.getCause() : e;
                    final Exception failure = cause instanceof Exception ? (Exception) cause : new RuntimeException(cause);
                    result = new Runnable() {
                        @Override
                        public void run() {
                            listener.onTranscodeFailed(failure);
                        }
                    };
                }
                mainHandler.post(result);
            }
        };
        worker.execute(task);
        return task;
    }

    /**
     * The output here is a byte-for-byte copy of the input, so it is the same size and format as
     * the source, unlike the library, which writes a newly encoded file.
     */
    private void copy(FileDescriptor in, String outPath, final Listener listener) throws IOException, InterruptedException {
        FileInputStream input = new FileInputStream(in);
        long size = input.getChannel().size() - input.getChannel().position();
        OutputStream output = new FileOutputStream(outPath);
        try {
            byte[] buffer = new byte[64 * 1024];
            long copied = 0;
            int lastPercent = -1;
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (Thread.interrupted()) {
                    throw new InterruptedException("transcoding cancelled");
                }
                output.write(buffer, 0, read);
                copied += read;
                final int percent = size > 0 ? (int) (100 * copied / size) : 100;
                if (percent != lastPercent) {
                    lastPercent = percent;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onTranscodeProgress(percent / 100.0);
                        }
                    });
                }
            }
        } finally {
            output.close();
        }
    }
}
