package com.melsalin.zala.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import com.melsalin.zala.R;

/**
 * Shows the page or downloaded file (an email) given in the "url" extra. A plain path is opened
 * as a file.
 */
public class WebLauncher extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_launcher);

        String url = getIntent().getStringExtra("url");
        if (url.startsWith("/")) {
            url = "file://" + url;
        }

        WebView webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setAllowFileAccess(true);
        webView.loadUrl(url);
    }
}
