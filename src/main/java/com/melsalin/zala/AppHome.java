package com.melsalin.zala;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.melsalin.zala.helpers.ZDBHelper;
import com.melsalin.zala.ui.SignUp;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The code step of sign-up for the number that asked for a code: verifies a code with the backend
 * and, when it is right, stores the user and the token as the settings the app reads. The code
 * comes from the sign-up screen (typed or from an SMS) or straight from SmsReceiver; a code that is
 * being verified, or a number already verified, is not sent again, so one code verifies once.
 */
public class AppHome {
    private static final String TAG = "AppHome";
    private static final String PREF_NAME = "USER_PREFERENCES";

    private final SignUp signUp;
    private final String countryCode;
    private final String number;
    private final String region;
    private String codeInFlight = null;
    private boolean verified = false;
    ZDBHelper dbHelper = new ZDBHelper();

    /**
     * countryCode is the dialling code ("+1"), number the national digits and region the
     * country's ISO code ("US").
     */
    public AppHome(SignUp signUp, String countryCode, String number, String region) {
        this.signUp = signUp;
        this.countryCode = countryCode;
        this.number = number;
        this.region = region;
    }

    /**
     * Runs on the main thread, as both callers do; the reply is handled there too.
     */
    public void setVerificationCode(String code) {
        // The screen and SmsReceiver can both deliver the same code. A repeat while its request is
        // open, or any code after success, is dropped. A different code is sent even while another
        // is in flight.
        if (verified || code.equals(codeInFlight)) {
            Log.d(TAG, "Code already sent");
            return;
        }
        // Set before the request is built, so a repeat that arrives while it runs is caught above.
        codeInFlight = code;
        try {
            JSONObject params = new JSONObject();
            params.put("countryCode", countryCode);
            params.put("number", number);
            params.put("code", code);
            if (!signUp.getName().equals("")) {
                params.put("name", signUp.getName());
            }
            Call call = dbHelper.getCall(signUp, "api/users/verify", params);
            // A null call counts as no connection. failed clears codeInFlight so the same code can
            // be sent again.
            if (call == null) {
                failed("Please check your internet connection");
                return;
            }
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    failedOnUiThread("Please check your internet connection");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String body = response.body().string();
                    response.body().close();
                    try {
                        final JSONObject reply = new JSONObject(body);
                        // A pattern of plain letters makes matches accept exactly "success". Any
                        // other status shows the backend's message.
                        if (!reply.getString("status").matches("success")) {
                            failedOnUiThread(reply.getString("message"));
                            return;
                        }
                        // This runs on the main thread, like every other write to verified and
                        // codeInFlight. saveUser runs before verified is set: a missing field
                        // throws before commit, so nothing is stored, verified stays false and the
                        // code may be sent again.
                        signUp.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    saveUser(reply.getJSONObject("data"));
                                    verified = true;
                                    signUp.onVerified();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    failed("Something went wrong. Please try again.");
                                }
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                        failedOnUiThread("Something went wrong. Please try again.");
                    }
                }
            });
        } catch (JSONException | IOException e) {
            e.printStackTrace();
            failed("Something went wrong. Please try again.");
        }
    }

    /**
     * The user, the token and the number in the forms the app reads them: UID as the id's digits,
     * PHONE_NUMBER national with RETURN_COUNTRY_CODE "+1" before it, COUNTRY_CODE the ISO region;
     * IS_DEVELOPER 1 for the accounts the backend marks as developer accounts.
     */
    private void saveUser(JSONObject user) throws JSONException {
        // commit writes synchronously, so the settings are in place before onVerified runs.
        SharedPreferences.Editor editor = signUp.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putString("TOKEN", user.getString("token"));
        editor.putString("UID", String.valueOf(user.getInt("id")));
        editor.putString("PHONE_NUMBER", user.getString("number"));
        editor.putString("RETURN_COUNTRY_CODE", user.getString("countryCode"));
        editor.putString("NAME", user.getString("fullName"));
        editor.putString("USER_PICTURE", user.getString("picture"));
        editor.putString("onlineRequestToken", user.getString("onlineRequestToken"));
        editor.putString("COUNTRY_CODE", region);
        // A reply without the flag counts as 0.
        editor.putInt("IS_DEVELOPER", user.optInt("isDeveloper", 0));
        editor.putString("REGISTER_PROCESS_COMPLETE", "1");
        editor.commit();
    }

    private void failedOnUiThread(final String message) {
        signUp.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                failed(message);
            }
        });
    }

    /**
     * A wrong code may be typed again once its answer is in.
     */
    private void failed(String message) {
        codeInFlight = null;
        signUp.onVerifyFailed(message);
    }
}
