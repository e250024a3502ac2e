/*
 * Loads a billing page from the app's API host in a WebView and lets that page report the user's
 * plan back through a JavaScript bridge. The stored user id, billing key and plan are read first.
 * The plan is set to "1" early if the stored billing info shows a customer with a plan. The page
 * calls updatePlan; a value of "1" is saved, and if it differs from the plan held at load a
 * congratulation dialog sends the user to Home. Leaving through the back key or the toolbar arrow
 * asks for confirmation first, tracked by the close flag.
 */
package com.melsalin.zala.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.melsalin.zala.R;

import org.json.JSONObject;

public class CCUpdate extends AppCompatActivity {
    private SharedPreferences sharedPreferences;
    /**
     * Numeric user id sent to the page as the uid query parameter.
     */
    private int uid = 0;
    /**
     * Sent to the page as the key query parameter.
     */
    private String billingKey = "";
    private static final String TAG = "CCUpdate";
    private static final String PREF_NAME = "USER_PREFERENCES";
    private SharedPreferences.Editor editor;
    private ProgressDialog progressBar;
    /**
     * False until the user confirms leaving in the back dialog. While false, onBackPressed shows
     * the dialog instead of finishing.
     */
    private boolean close = false;
    /**
     * "1" marks Zala Pro in this screen. It is compared with what the page reports.
     */
    private String plan = "0";
    Gson gson = new Gson();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ccupdate);
        // Set Toolbar
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        if(Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.superHeaderColor));
        }
        Drawable backArrow = android.support.v7.content.res.AppCompatResources.getDrawable(this, R.drawable.ic_arrow_back_black_24dp);
        backArrow.setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setHomeAsUpIndicator(backArrow);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        sharedPreferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        // The UID preference is stored as a string and must parse as an integer here.
        uid = Integer.parseInt(sharedPreferences.getString("UID", "UID"));
        billingKey = sharedPreferences.getString("BILLING_KEY", "");
        plan = sharedPreferences.getString("RETURNED_PLAN", "0");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            getSupportActionBar().setBackgroundDrawable(AppCompatResources.getDrawable(this, R.drawable.bottom_shadow));
        }
        final WebView webView = (WebView) findViewById(R.id.pro_features);
        WebSettings webSettings = webView.getSettings();
        // JavaScript must be enabled for the page to call the Android bridge registered below.
        webSettings.setJavaScriptEnabled(true);

        try {
            // If the stored billing info has a non-empty plan and isCustomer equal to "yes", the
            // user is treated as Pro. For example, {"plan":"monthly","isCustomer":"yes"} sets plan
            // to "1" before the page loads.
            JSONObject billingObj = gson.fromJson(sharedPreferences.getString("BILLING_INFO", ""), JSONObject.class);
            if (!billingObj.isNull("plan") && !billingObj.isNull("isCustomer")) {
                if (!billingObj.getString("plan").equals("") && billingObj.getString("isCustomer").equals("yes")) {
                    // Has Zala Pro
                    plan = "1";
                    editor.putString("RETURNED_PLAN", "1");
                    editor.commit();
                    editor.apply();
                }
            }
        } catch (Exception e) {
            // Missing or unparseable billing info is ignored, and the stored plan stays in effect.
            e.printStackTrace();
        }

        // Add JavaScript Interface
        class JsObject {
            @JavascriptInterface
            public void updatePlan(String message) {
                Log.d(TAG, "PLAN from page - " + message);
                // A null plan from the page is ignored.
                if (message == null) {
                    return;
                }
                // "1" is saved even when no dialog follows, so the Pro plan persists for later
                // screens.
                if (message.equals("1")) {
                    editor.putString("RETURNED_PLAN", "1");
                    editor.commit();
                    editor.apply();
                }
                // The dialog appears only when the page reports "1" and the plan held at load was
                // different. Plan "0" with message "1" saves and shows the dialog; plan "1" with
                // message "1" only saves.
                if (!message.equals(plan)) {
                    if (message.equals("1")) {
                        // autoDismiss is off, so the dialog stays open until an action starts
                        // Home.
                        MaterialDialog errDialog =  new MaterialDialog.Builder(CCUpdate.this)
                                .content("Congratulations! You are now on Zala Pro")
                                .positiveText("Okay")
                                .autoDismiss(false)
                                .canceledOnTouchOutside(false)
                                .positiveColor(getResources().getColor(R.color.colorPrimary))
                                .cancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        // GO Back to Home
                                        Intent intent = new Intent(CCUpdate.this, Home.class);
                                        // CLEAR_TASK with NEW_TASK makes Home the only activity,
                                        // so Back cannot return to this page.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK| Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                        return;
                                    }
                                })
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        Intent intent = new Intent(CCUpdate.this, Home.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK| Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                        return;
                                    }
                                })
                                .build();
                        try {
                            errDialog.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        webView.addJavascriptInterface(new JsObject(), "Android");

        Intent intent = getIntent();
        try {
            InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides any open soft keyboard before the page appears.
            inputManager.hideSoftInputFromWindow(webView.getWindowToken(), 0);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The caller must pass a redirectUrl extra. When it is the empty string, no page is
        // loaded.
        if (!intent.getStringExtra("redirectUrl").equals("")) {
                // E.g. redirectUrl "billing/card", uid 42 and key "k1" give appAPIUrl +
                // "billing/card?uid=42&key=k1".
                String pageUrl = getString(R.string.appAPIUrl)+intent.getStringExtra("redirectUrl")+"?uid="+uid+"&key="+billingKey;
                // Add spinner
                progressBar = ProgressDialog.show(CCUpdate.this, "Please wait", "Loading...");
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url){
                        return true; // then it is not handled by default action
                    }
                });
                webView.loadUrl(pageUrl);
                // Closes the spinner when loading finishes. Any error while dismissing is only
                // printed.
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        try {
                            if (progressBar.isShowing()) {
                                progressBar.dismiss();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar arrow goes through the same confirmation as the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // While close is false, Back asks first. "No" (positive) only dismisses the dialog.
        if (!close) {
            new MaterialDialog.Builder(this)
                    .title("Cancel Process")
                    .titleColor(getResources().getColor(android.R.color.black))
                    .positiveColor(getResources().getColor(R.color.colorPrimary))
                    .positiveText("No")
                    .content("Are you sure you want to go back?")
                    .negativeText("Yes")
                    .negativeColor(getResources().getColor(android.R.color.black))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // "Yes" sets close and calls onBackPressed again, which now takes the
                            // else branch and leaves the screen.
                            close = true;
                            onBackPressed();
                            dialog.dismiss();
                        }
                    })
                    .cancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                        }
                    })
                    .build()
                    .show();
        } else {
            super.onBackPressed();
        }
    }
}
