/*
 * Entry screen that waits for a Branch session started with the launch intent's data. It then
 * copies deep-link parameters into an intent for Home, stores any campaign value, starts Home and
 * finishes. onCreate opens the "CAMPAIGN" preferences used in the callback, onStart starts the
 * session, and onNewIntent replaces the stored intent so the next onStart reads the new link.
 */
package com.melsalin.zala.ui;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.google.gson.Gson;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import org.json.JSONObject;

/**
 * Entry Activity that reads the deep link parameters and then opens Home.
 */
public class Splash extends AppCompatActivity {
    private static final String TAG = "Splash";
    Gson gson = new Gson();

    /**
     * Preferences named "CAMPAIGN"; the editor is created in onCreate, before onStart's callback
     * can use it.
     */
    SharedPreferences campaign;
    SharedPreferences.Editor campaignEditor;

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // White status bar, drawn by the window itself, on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(android.R.color.white));
        }

        Log.d(TAG, "Activity onCreate");

        campaign = getSharedPreferences("CAMPAIGN", MODE_PRIVATE);
        campaignEditor = campaign.edit();
    }

    @Override
    protected void onStart() {
        super.onStart();

        Log.d(TAG, "Activity on Start");

        try {
            Log.d(TAG, "Step 1");
            Branch branch = Branch.getInstance();

            branch.initSession(new Branch.BranchReferralInitListener() {
                @Override
                public void onInitFinished(JSONObject referringParams, BranchError error) {

                    Log.d(TAG, "Step 2");
                    // When error is null but referringParams is null, no activity is started from
                    // this callback.
                    if (error == null) {
                        Log.d(TAG, "Step 3");
                        // params are the deep linked params associated with the link that the user clicked before showing up
                        if (referringParams != null) {
                            Log.d(TAG, "Step 4");
                            Log.d(TAG, "referringParams");

                            Log.d(TAG, gson.toJson(referringParams));

                            Intent intent = new Intent(Splash.this, Home.class);

                            boolean isTaskLinkSet = false;

                            try {
                                Log.d(TAG, "S 1");
                                // "thread" is used only when it is a string, and it is parsed to
                                // an int. "task" is read only after a valid thread, and only a
                                // string task sets isTaskLinkSet. For example,
                                // {"thread":"12","task":"7"} gives the extras thread=12, task=7
                                // and isTaskLinkSet=1. A non-numeric value throws, which skips the
                                // remaining keys, but Home is still started.
                                if (referringParams.has("thread")) {
                                    Log.d(TAG, "S 2");
                                    if (referringParams.get("thread") instanceof String) {
                                        Log.d(TAG, "S 3");
                                        intent.putExtra("thread", Integer.parseInt(referringParams.getString("thread")));
                                        if (referringParams.has("task")) {
                                            Log.d(TAG, "S 4");

                                            if (referringParams.get("task") instanceof String) {
                                                Log.d(TAG, "S 5");
                                                intent.putExtra("task", Integer.parseInt(referringParams.getString("task")));
                                                isTaskLinkSet = true;
                                            }
                                        }
                                    }
                                }

                                // A string campaign value is stored under the "campaign" key for
                                // later reads of these preferences.
                                if (referringParams.has("campaign")) {
                                    if (referringParams.get("campaign") instanceof String) {
                                        campaignEditor.putString("campaign", referringParams.getString("campaign"));
                                        campaignEditor.commit();
                                        campaignEditor.apply();
                                    }
                                }

                                if (isTaskLinkSet) {
                                    Log.d(TAG, "SS 1");
                                    intent.putExtra("isTaskLinkSet", 1);
                                }
                            } catch (Exception exp) {
                                exp.printStackTrace();
                            }

                            startActivity(intent);
                            finish();
                        }
                    } else {
                        // On a session error, Home opens with no deep-link extras.
                        Log.d(TAG, "Error" + error.getMessage());
                        Intent intent = new Intent(Splash.this, Home.class);
                        startActivity(intent);
                        finish();
                    }
                }
            }, this.getIntent().getData(), this);
        } catch (Exception exp) {
            // If getting the Branch instance or starting the session throws, Home opens directly.
            exp.printStackTrace();

            startActivity(new Intent(Splash.this, Home.class));
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Stores the new intent, so the link data read in onStart comes from the newest launch.
        this.setIntent(intent);
    }
}
