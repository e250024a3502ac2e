/*
 * Runs sign-up in two steps inside one activity. The AcceptNumber fragment collects a dialling
 * code and number; requestCode posts them, and on success showCodeStep swaps to the code view and
 * creates an AppHome for that number. A code, typed and sent by the verify button or pushed in
 * through setVerificationCode, is handed to that AppHome, and onVerified or onVerifyFailed handle
 * the outcome. This activity and its current AppHome are stored on AppClass; each is cleared on
 * back, on verification or on destroy, and only while AppClass still points to this instance. A
 * non-null appHome marks that a code has been asked for.
 */
package com.melsalin.zala.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.melsalin.zala.AppClass;
import com.melsalin.zala.AppHome;
import com.melsalin.zala.R;
import com.melsalin.zala.helpers.CommonHelper;
import com.melsalin.zala.helpers.ZDBHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-up: the phone number (AcceptNumber), a code the backend sends to it by SMS, then the code,
 * typed or read from the SMS by SmsReceiver, is verified by AppHome and Home opens.
 */
public class SignUp extends AppCompatActivity implements AcceptNumber.OnFragmentInteractionListener {
    private static final String TAG = "SignUp";

    ZDBHelper dbHelper = new ZDBHelper();
    View numberStep, codeStep;
    TextView codeSentTo;
    EditText verificationCode, signUpName;
    /**
     * Shown while the code request is in flight and dismissed when its reply is handled or on
     * destroy.
     */
    ProgressDialog progress;
    /**
     * Null until a code request succeeds and again after back; while null, neither the button nor
     * setVerificationCode passes a code on.
     */
    AppHome appHome;
    /**
     * The ISO region picked from the country list; null while the shown dialling code is the one
     * AcceptNumber chose.
     */
    String pickedRegion = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        numberStep = findViewById(R.id.signUpNumberStep);
        codeStep = findViewById(R.id.signUpCodeStep);
        codeSentTo = (TextView) findViewById(R.id.codeSentTo);
        verificationCode = (EditText) findViewById(R.id.verificationCode);
        signUpName = (EditText) findViewById(R.id.signUpName);
        Button verifyCode = (Button) findViewById(R.id.verifyCode);
        progress = new ProgressDialog(SignUp.this);
        progress.setMessage(getString(R.string.loading));

        // The fragment is added only on first creation; after a recreation the fragment manager
        // restores it, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.signUpNumberStep, AcceptNumber.newInstance("", ""))
                    .commit();
        }
        ((AppClass) getApplication()).signUp = SignUp.this;

        verifyCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty code shows an error; a code typed before any was asked for does
                // nothing.
                String code = verificationCode.getText().toString().trim();
                if (code.matches("")) {
                    CommonHelper.showError(SignUp.this, "Please enter the verification code");
                } else if (appHome != null) {
                    appHome.setVerificationCode(code);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        AppClass appClass = (AppClass) getApplication();
        if (appClass.signUp == SignUp.this) {
            appClass.signUp = null;
        }
        // Leaves AppClass alone when it already points to another AppHome.
        if (appHome != null && appClass.appHome == appHome) {
            appClass.appHome = null;
        }
        // Dismissed here so the dialog is not left attached to a finished window.
        progress.dismiss();
        super.onDestroy();
    }

    @Override
    public void onFragmentInteraction(String step) {
        // The fragment's submit step asks for a code and "countrySelector" opens the country list;
        // any other step is ignored.
        if (step.equals(AcceptNumber.getStep())) {
            requestCode();
        } else if (step.equals("countrySelector")) {
            pickCountry();
        }
    }

    /**
     * Asks the backend to send a code to the number shown by AcceptNumber.
     */
    private void requestCode() {
        // The dialling code is sent as shown, such as "+33"; the number keeps only its digits, so
        // "06 12-34" becomes "061234".
        final String dialCode = ((TextView) findViewById(R.id.countryCode)).getText().toString().trim();
        final String number = ((EditText) findViewById(R.id.phoneNumber)).getText().toString().replaceAll("\\D", "");
        try {
            JSONObject params = new JSONObject();
            params.put("countryCode", dialCode);
            params.put("number", number);
            // A null call is treated as no connection, and nothing is shown as loading.
            Call call = dbHelper.getCall(SignUp.this, "api/users/requestCode", params);
            if (call == null) {
                CommonHelper.showError(SignUp.this, "Please check your internet connection");
                return;
            }
            progress.show();
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    // OkHttp runs its callbacks off the main thread, so the dialog and errors are
                    // touched only inside runOnUiThread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.dismiss();
                            CommonHelper.showError(SignUp.this, "Please check your internet connection");
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is read once into a string before the stream is closed.
                    String body = response.body().string();
                    response.body().close();
                    try {
                        final JSONObject reply = new JSONObject(body);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progress.dismiss();
                                try {
                                    // matches needs the whole status to be "success"; the number
                                    // the backend returns in data is what the code step shows.
                                    if (reply.getString("status").matches("success")) {
                                        showCodeStep(dialCode, number, reply.getJSONObject("data").getString("phoneNumber"));
                                    } else {
                                        CommonHelper.showError(SignUp.this, reply.getString("message"));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
    }

    private void showCodeStep(String dialCode, String number, String phoneNumber) {
        // A picked country wins; otherwise the region comes from the dialling code's digits, so
        // "+33" gives 33 and then "FR".
        String region = pickedRegion;
        if (region == null) {
            region = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(Integer.parseInt(dialCode.replaceAll("\\D", "")));
        }
        // Each successful request builds a new AppHome, replacing any earlier one on this activity
        // and on AppClass.
        appHome = new AppHome(SignUp.this, dialCode, number, region);
        ((AppClass) getApplication()).appHome = appHome;
        codeSentTo.setText(getString(R.string.sign_up_code_sent, phoneNumber));
        // Clears a code typed for an earlier number.
        verificationCode.setText("");
        numberStep.setVisibility(View.GONE);
        codeStep.setVisibility(View.VISIBLE);
        verificationCode.requestFocus();
    }

    @Override
    public void onBackPressed() {
        // On the code step, back returns to the number step instead of leaving the activity.
        if (codeStep.getVisibility() == View.VISIBLE) {
            // Back to the number: a code for the old number is no longer taken.
            AppClass appClass = (AppClass) getApplication();
            if (appClass.appHome == appHome) {
                appClass.appHome = null;
            }
            appHome = null;
            codeStep.setVisibility(View.GONE);
            numberStep.setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The countries the phone-number library knows, by name; the one picked sets the name and the
     * dialling code that AcceptNumber shows.
     */
    private void pickCountry() {
        final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        // Copied into a list so it can be sorted and indexed.
        final List<String> regions = new ArrayList<>(phoneUtil.getSupportedRegions());
        Collections.sort(regions, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                // Sorted by country name in the device language, ignoring case, not by region
                // code.
                return countryName(a).compareToIgnoreCase(countryName(b));
            }
        });
        String[] names = new String[regions.size()];
        for (int i = 0; i < regions.size(); i++) {
            // Each entry reads like "France (+33)", in the same order as regions.
            names[i] = countryName(regions.get(i)) + " (+" + phoneUtil.getCountryCodeForRegion(regions.get(i)) + ")";
        }
        new AlertDialog.Builder(SignUp.this)
                .setTitle("Choose your country")
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes names, and names were built from regions in the same
                        // order, so it picks the matching region.
                        pickedRegion = regions.get(which);
                        ((TextView) findViewById(R.id.countrySelector)).setText(countryName(pickedRegion));
                        ((TextView) findViewById(R.id.countryCode)).setText("+" + phoneUtil.getCountryCodeForRegion(pickedRegion));
                    }
                })
                .show();
    }

    private static String countryName(String region) {
        // An empty language with the region gives just the country's name in the device's default
        // language.
        return new Locale("", region).getDisplayCountry();
    }

    /**
     * A code from an SMS, passed on by SmsReceiver. It counts only once a code was asked for.
     */
    public void setVerificationCode(String code) {
        // An SMS that comes before a code was asked for is dropped.
        if (appHome == null) {
            Log.d(TAG, "No code asked for yet");
            return;
        }
        // Shows the SMS code in the field too, then submits it.
        verificationCode.setText(code);
        appHome.setVerificationCode(code);
    }

    /**
     * The optional name typed with the code, sent with it.
     */
    public String getName() {
        // Empty when no name was typed.
        return signUpName.getText().toString().trim();
    }

    public void onVerified() {
        // The finished AppHome is released from AppClass before leaving.
        AppClass appClass = (AppClass) getApplication();
        if (appClass.appHome == appHome) {
            appClass.appHome = null;
        }
        Intent intent = new Intent(SignUp.this, Home.class);
        // NEW_TASK with CLEAR_TASK makes Home the only activity in the task, so back cannot return
        // to sign-up.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    public void onVerifyFailed(String message) {
        // The code step stays open so another code can be tried.
        CommonHelper.showError(SignUp.this, message);
    }
}
