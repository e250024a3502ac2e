package com.melsalin.zala.host;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Host stand-in: the phone's WebView loading a page. Robolectric's WebView keeps the URL it is given
 * and loads nothing; here the page is fetched in the background as a browser would, and when it has
 * come its text (markup, comments and title left out) is what the view reads out, as its content
 * description that the host prints, and the view's WebViewClient hears onPageFinished. No script runs.
 */
@Implements(WebView.class)
public class ShadowWebPage extends ShadowWebView {
    @RealObject
    WebView page;

    @Implementation
    @Override
    protected void loadUrl(final String url) {
        super.loadUrl(url);
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String text;
            try (InputStream in = new URL(url).openStream()) {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?s)<!--.*?-->|<title>.*?</title>", " ")
                        .replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
            } catch (IOException e) {
                // A javascript: URL also ends here, as no script runs.
                text = "Webpage not available";
            }
            final String shown = text;
            main.post(() -> {
                page.setContentDescription(shown);
                // onPageStarted is never called, unlike WebView.
                if (getWebViewClient() != null) {
                    getWebViewClient().onPageFinished(page, url);
                }
            });
        }).start();
    }
}
