package com.melsalin.zala.host;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Host stand-in: the phone's microphone. Robolectric's MediaRecorder keeps its output path but
 * writes nothing; here, when it stops, what the host's microphone heard (16 kB of silence) is in
 * that file, as a recorder on a device leaves it.
 */
@Implements(MediaRecorder.class)
public class ShadowMicrophone extends ShadowMediaRecorder {
    @Implementation
    @Override
    protected void stop() {
        super.stop();
        if (getOutputPath() != null) {
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                // Headerless zero bytes, unlike a device's encoded recording.
                out.write(new byte[16000]);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
