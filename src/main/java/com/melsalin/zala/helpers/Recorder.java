package com.melsalin.zala.helpers;

import android.content.Context;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Records a voice note from the microphone into a file with the platform's MediaRecorder. The
 * state values are the ones the chat compares with: 0 idle, 1 recording, 2 playing.
 */
public class Recorder {

    private static final String TAG = Recorder.class.getSimpleName();

    public static final int IDLE_STATE = 0;
    public static final int RECORDING_STATE = 1;
    public static final int PLAYING_STATE = 2;

    /**
     * Callbacks of the voice-note player, implemented by the screens that show it.
     */
    public interface AudioControls {
        void getPlayerState();

        void playerStopped();

        void setDuration(int duration);

        void onPreparedAudio(String title, int duration);

        void onCompletedAudio();

        void onPaused();

        void onPlaying();

        void onContinueAudio();

        void onTimeChanged(long progress);

        void updateTitle(String title);
    }

    /**
     * The state becomes RECORDING only after start succeeds, and goes back to IDLE in
     * stopRecording or stopPlayback.
     */
    private int mState = IDLE_STATE;
    private long mSampleStart = 0;
    private File mSampleFile = null;
    private MediaRecorder mRecorder = null;

    public Recorder(Context context) {
    }

    public int state() {
        return mState;
    }

    /**
     * Whole seconds since the recording started; 0 when idle.
     */
    public int progress() {
        if (mState == RECORDING_STATE) {
            // The value is truncated, so 2,999 ms since start gives 2.
            return (int) ((System.currentTimeMillis() - mSampleStart) / 1000);
        }
        return 0;
    }

    public File sampleFile() {
        return mSampleFile;
    }

    /**
     * Records into fileName, or into a new file in the app's cache with the given extension when no
     * name is given. A missing folder on the way is created.
     */
    public void startRecording(int outputFileFormat, String extension, Context context, String fileName) {
        // Any running recorder is released first, so only one MediaRecorder holds the microphone.
        stop();
        try {
            if (fileName == null) {
                // The extension should include its dot; a null extension gives ".tmp".
                mSampleFile = File.createTempFile("ZALA-REC-", extension, context.getCacheDir());
            } else {
                mSampleFile = new File(fileName);
                File folder = mSampleFile.getParentFile();
                if (folder != null && !folder.exists()) {
                    // The result of mkdirs is not checked. If the folder still does not exist,
                    // prepare throws and the catch below handles it.
                    folder.mkdirs();
                }
            }
            // MediaRecorder requires this order: source, format, encoder, output file, prepare,
            // start. Other orders throw IllegalStateException.
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(outputFileFormat);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mRecorder.setOutputFile(mSampleFile.getAbsolutePath());
            mRecorder.prepare();
            mRecorder.start();
        } catch (IOException | RuntimeException e) {
            Log.d(TAG, "Recording could not start: " + e.getMessage());
            if (mRecorder != null) {
                mRecorder.release();
                mRecorder = null;
            }
            return;
        }
        // Timing starts only after recording has actually begun.
        mSampleStart = System.currentTimeMillis();
        mState = RECORDING_STATE;
    }

    public void stopRecording() {
        // Returns at once when nothing is recording, so stop() can be called at any time.
        if (mRecorder == null) {
            return;
        }
        try {
            mRecorder.stop();
        } catch (RuntimeException e) {
            // stop() throws when nothing was captured yet; the file is then unusable.
            Log.d(TAG, "Recording stopped before any data: " + e.getMessage());
        }
        // The recorder is released even when stop threw.
        mRecorder.release();
        mRecorder = null;
        mState = IDLE_STATE;
    }

    /**
     * Voice notes are played by the chat's audio player, never by the recorder, so this only leaves
     * the playing state.
     */
    public void stopPlayback() {
        if (mState == PLAYING_STATE) {
            mState = IDLE_STATE;
        }
    }

    public void stop() {
        stopRecording();
        stopPlayback();
    }

    /**
     * Stops and throws the recording away.
     */
    public void delete() {
        stop();
        // stop() keeps the file; only delete removes it.
        if (mSampleFile != null && !mSampleFile.delete()) {
            Log.d(TAG, "Could not delete " + mSampleFile.getAbsolutePath());
        }
        mSampleFile = null;
    }
}
