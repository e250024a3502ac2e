package com.melsalin.zala;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.iid.InstanceID;
import com.google.firebase.database.FirebaseDatabase;
import com.melsalin.zala.backend.Backend;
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

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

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
        set(android.support.v4.content.FileProvider.class, "sCache", new java.util.HashMap<>());
        // AppClass.onCreate ran for this process before the reset above: its Database.initiate again.
        Database.initiate(org.robolectric.RuntimeEnvironment.getApplication());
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

    /** Runs the app until its screen shows the text, for at most thirty seconds. */
    protected String waitFor(String text) throws Exception {
        for (int i = 0; i < 600; i++) {
            String screen = host.screen();
            if (screen.contains(text)) {
                return screen;
            }
            host.waitFor(50);
        }
        fail("\"" + text + "\" never showed in\n" + host.screen());
        return null;
    }

    /** Runs the app until the condition holds, for at most thirty seconds. */
    protected void until(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            host.waitFor(100);
        }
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

    /** The first column of each row that the query finds in the app's database, each followed by ';'. */
    String local(String sql) {
        SQLiteDatabase db = host.app.openOrCreateDatabase("zala.db", 0, null);
        try (Cursor c = db.rawQuery(sql, null)) {
            StringBuilder out = new StringBuilder();
            while (c.moveToNext()) {
                out.append(c.getString(0)).append(';');
            }
            return out.toString();
        }
    }

    /** Another user of the backend, acting through its API as their own phone would. */
    protected static class Peer {
        public String token;
        public int id;
        public String phone;

        /** A form POST to the backend, as ZDBHelper.getCall sends it, with this user's token. */
        public JSONObject call(String endpoint, String... keysAndValues) throws Exception {
            String[] all = new String[keysAndValues.length + 2];
            System.arraycopy(keysAndValues, 0, all, 0, keysAndValues.length);
            all[keysAndValues.length] = "token";
            all[keysAndValues.length + 1] = token;
            return post(endpoint, all);
        }
    }

    static JSONObject post(String endpoint, String... keysAndValues) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=')
                    .append(URLEncoder.encode(keysAndValues[i + 1] == null ? "" : keysAndValues[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8765/" + endpoint).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.toString().getBytes("UTF-8"));
        }
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(in.hasNext() ? in.next() : "{}");
        }
    }

    /** Signs another user up on the backend through its API. */
    protected static Peer peer(String number, String name) throws Exception {
        return peer("+1", number, name);
    }

    /** Signs another user up on the backend through its API, with the country code of their number. */
    protected static Peer peer(String countryCode, String number, String name) throws Exception {
        Backend backend = Backend.start(8765);
        post("api/users/requestCode", "countryCode", countryCode, "number", number);
        String sms = backend.sentSms(countryCode + number);
        JSONObject user = post("api/users/verify", "countryCode", countryCode, "number", number,
                "code", sms.substring(sms.indexOf(':') + 1).trim(), "name", name).getJSONObject("data");
        Peer peer = new Peer();
        peer.token = user.getString("token");
        peer.id = user.getInt("id");
        peer.phone = user.getString("phoneNumber");
        return peer;
    }
}
