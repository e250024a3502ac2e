package com.melsalin.zala.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * The chat's handle on AudioPlayerService: it binds to the service until kill(), hands it the
 * listener and passes the controls on. A note asked for before the binding is up plays once it
 * is. seekTo takes seconds, as the player's seek bar counts; moveNext and movePrevious take
 * milliseconds.
 */
public class AudioPlayer {

    private final Context context;
    private AudioPlayerService.AudioPlayerListener listener;
    private AudioPlayerService service;
    private String pendingPath;
    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (!(binder instanceof AudioPlayerService.LocalBinder)) {
                return;
            }
            service = ((AudioPlayerService.LocalBinder) binder).getService();
            service.setListener(listener);
            if (pendingPath != null) {
                service.play(pendingPath);
                pendingPath = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    public AudioPlayer(Context context, AudioPlayerService.AudioPlayerListener listener) {
        this.context = context;
        this.listener = listener;
        bound = context.bindService(new Intent(context, AudioPlayerService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public void registerServiceListener(AudioPlayerService.AudioPlayerListener listener) {
        this.listener = listener;
        if (service != null) {
            service.setListener(listener);
        }
    }

    public void playAudio(String path) {
        if (service != null) {
            service.play(path);
        } else {
            pendingPath = path;
        }
    }

    public void pauseAudio() {
        if (service != null) {
            service.pause();
        }
    }

    public void continueAudio() {
        if (service != null) {
            service.resume();
        }
    }

    public void seekTo(int seconds) {
        if (service != null) {
            service.seekTo(seconds * 1000);
        }
    }

    public void moveNext(int millis) {
        if (service != null) {
            service.move(millis);
        }
    }

    public void movePrevious(int millis) {
        if (service != null) {
            service.move(-millis);
        }
    }

    /**
     * Stops the note and lets the service go.
     */
    public void kill() {
        pendingPath = null;
        if (service != null) {
            service.stop();
            service = null;
        }
        if (bound) {
            context.unbindService(connection);
            bound = false;
        }
    }
}
