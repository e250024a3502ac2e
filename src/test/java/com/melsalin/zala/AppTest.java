package com.melsalin.zala;

import com.google.android.gms.iid.InstanceID;
import com.google.firebase.database.FirebaseDatabase;
import com.melsalin.zala.crons.ProcessCheckOnlineUsers;
import com.melsalin.zala.crons.ProcessFilesQueue;
import com.melsalin.zala.crons.ProcessQueue;
import com.melsalin.zala.crons.PubNubReauth;
import com.melsalin.zala.helpers.BackgroundCron;
import com.melsalin.zala.helpers.BackgroundProcessThread;
import com.melsalin.zala.helpers.Database;
import com.melsalin.zala.host.Host;
import com.melsalin.zala.libs.DownloadManager.DownloadManager;
import com.melsalin.zala.libs.VideoCompressor.MediaTranscoder;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import io.fabric.sdk.android.Fabric;
import io.intercom.android.sdk.Intercom;

import static org.junit.Assert.fail;

/**
 * Base of the tests: each test is a new process of the app, as on a phone, and runs it through the
 * host. Robolectric keeps one class loader for all tests, so the static state that a process
 * would start without is reset here.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Host host;

    @Before
    public void newProcess() throws Exception {
        for (Class<?> c : new Class<?>[]{Database.class, BackgroundCron.class, DownloadManager.class, MediaTranscoder.class,
                FirebaseDatabase.class, InstanceID.class, Intercom.class, Fabric.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && !java.lang.reflect.Modifier.isFinal(f.getModifiers())
                        && !f.getType().isPrimitive()) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        for (Class<?> c : new Class<?>[]{ProcessQueue.class, ProcessFilesQueue.class, ProcessCheckOnlineUsers.class, PubNubReauth.class}) {
            set(c, "isStarted", false);
            set(c, "processFlag", true);
        }
        set(BackgroundProcessThread.class, "isProcessing", 0);
    }

    static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Launches the app and waits until the screen shows the text. */
    protected Host launch(String text) throws Exception {
        host = Host.launch();
        waitFor(text);
        return host;
    }

    /** Runs the app until its screen shows the text, for at most ten seconds. */
    protected String waitFor(String text) throws Exception {
        for (int i = 0; i < 200; i++) {
            String screen = host.screen();
            if (screen.contains(text)) {
                return screen;
            }
            host.waitFor(50);
        }
        fail("\"" + text + "\" never showed in\n" + host.screen());
        return null;
    }

    /** Signs a user up through the app's own sign-up, with the code that the backend sent, and waits for Home. */
    protected Host signedUp(String number, String name) throws Exception {
        launch("phoneNumber");
        host.step("type phoneNumber " + number);
        host.step("click authenticateNumber");
        waitFor("verificationCode");
        String sms = host.backend.sentSms("+1" + number);
        host.step("type verificationCode " + sms.substring(sms.indexOf(':') + 1).trim());
        host.step("type signUpName " + name);
        host.step("click verifyCode");
        waitFor("Conversations");
        return host;
    }
}
