package com.melsalin.zala.ui;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.melsalin.zala.helpers.Recorder;

import java.io.IOException;

/**
 * Plays one voice note at a time with the platform's MediaPlayer. A screen binds to it through
 * AudioPlayer and gets the player's events on the main thread: prepared (title and duration in
 * ms), the position every second while playing, paused, continued, completed and stopped. It
 * lives while a player is bound to it.
 */
public class AudioPlayerService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static final String TAG = AudioPlayerService.class.getSimpleName();
    private static final int TIME_INTERVAL = 1000;

    /**
     * The player's events are the voice-note callbacks of Recorder.AudioControls, which the chat
     * screens implement.
     */
    public interface AudioPlayerListener extends Recorder.AudioControls {
    }

    public class LocalBinder extends Binder {
        AudioPlayerService getService() {
            return AudioPlayerService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer mediaPlayer;
    private boolean prepared = false;
    private String title = "";
    private AudioPlayerListener listener;

    private final Runnable timeUpdate = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                if (listener != null) {
                    listener.onTimeChanged(mediaPlayer.getCurrentPosition());
                }
                handler.postDelayed(this, TIME_INTERVAL);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        stop();
        return false;
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }

    public void setListener(AudioPlayerListener listener) {
        this.listener = listener;
    }

    /**
     * Plays a local path or a URL from the start, replacing whatever was playing.
     */
    public void play(String path) {
        stop();
        title = path.substring(path.lastIndexOf('/') + 1);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.d(TAG, "Could not play " + path + ": " + e.getMessage());
            stop();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.start();
        int duration = mp.getDuration();
        if (listener != null) {
            listener.onPreparedAudio(title, duration);
            listener.setDuration(duration);
            listener.updateTitle(title);
        }
        handler.post(timeUpdate);
    }

    public void pause() {
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            handler.removeCallbacks(timeUpdate);
            if (listener != null) {
                listener.onPaused();
            }
        }
    }

    public void resume() {
        if (prepared && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            if (listener != null) {
                listener.onContinueAudio();
            }
            handler.post(timeUpdate);
        }
    }

    public void seekTo(int millis) {
        if (prepared) {
            mediaPlayer.seekTo(millis);
        }
    }

    /**
     * Skips forward (positive) or back (negative), within the note, and reports the new position.
     */
    public void move(int millis) {
        if (prepared) {
            int position = Math.max(0, Math.min(mediaPlayer.getCurrentPosition() + millis, mediaPlayer.getDuration()));
            mediaPlayer.seekTo(position);
            if (listener != null) {
                listener.onTimeChanged(position);
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        handler.removeCallbacks(timeUpdate);
        if (listener != null) {
            listener.onCompletedAudio();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.d(TAG, "Player error " + what + "/" + extra);
        stop();
        return true;
    }

    /**
     * Releases the player, if there is one, and reports that it stopped.
     */
    public void stop() {
        handler.removeCallbacks(timeUpdate);
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.release();
        mediaPlayer = null;
        prepared = false;
        if (listener != null) {
            listener.playerStopped();
        }
    }
}
