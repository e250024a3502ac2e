package com.melsalin.zala;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Start to Home through sign-up: the code typed, or read from the SMS that the phone delivers. */
public class SignUpTest extends AppTest {
    static {
        // The backend replacement's developer accounts, read when it starts.
        System.setProperty("zala.developers", "+15551110005");
    }

    @Test
    public void typedCodeSignsUpAndOpensHome() throws Exception {
        signedUp("5551110001", "Ann Lee");
        assertEquals("5551110001", host.app.getSharedPreferences("USER_PREFERENCES", 0).getString("PHONE_NUMBER", ""));
        assertEquals("1", host.app.getSharedPreferences("USER_PREFERENCES", 0).getString("REGISTER_PROCESS_COMPLETE", ""));
        // Sign-up cleared the task: back on Home leaves the app.
        assertTrue(host.step("back").startsWith("== (no activity) =="));
        // The static block lists only +15551110005, so this number stores 0; the -1 default tells
        // a missing key apart from a stored 0.
        assertEquals(0, host.app.getSharedPreferences("USER_PREFERENCES", 0).getInt("IS_DEVELOPER", -1));
    }

    /** A number that the backend lists as a developer account signs up as one: Settings offers the calendar. */
    @Test
    public void developerNumberSignsUpAsADeveloperAccount() throws Exception {
        signedUp("5551110005", "Dev Lee");
        assertEquals(1, host.app.getSharedPreferences("USER_PREFERENCES", 0).getInt("IS_DEVELOPER", 0));
        host.step("menu action_settings");
        waitFor("Add due dates to the calendar");
    }

    @Test
    public void smsCodeSignsUp() throws Exception {
        launch("phoneNumber");
        host.step("type phoneNumber 5551110002");
        host.step("click authenticateNumber");
        waitFor("verificationCode");
        // sentSms is keyed by the E.164 number, hence the +1 in front of the typed digits.
        host.step("sms " + host.backend.sentSms("+15551110002"));
        waitFor("Conversations");
        assertTrue(host.app.getSharedPreferences("USER_PREFERENCES", 0).getString("TOKEN", "").length() > 0);
    }

    @Test
    public void homeListsThreadsAnotherUserMade() throws Exception {
        Peer bob = peer("5551110003", "Bob Stone");
        // Cid has not signed up yet; the thread is made for his number first, so Home must show it
        // after his sign-up.
        bob.call("api/threads/create", "numbers", "[\"+15551110004\"]", "contacts", "[\"Cid\"]");
        signedUp("5551110004", "Cid Moor");
        waitFor("Bob Stone");
    }
}
