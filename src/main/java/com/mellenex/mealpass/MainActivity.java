/*
 * Shows the service in a full-screen WebView and sends the user back to LoginActivity once the
 * site navigates to /login. The page is loaded only from UpdateManager.check's callback, and
 * onResume lets UpdateManager resume an install it left pending. Both navigation hooks go through
 * leavesForLogin, which remembers a /logout so that the /login after it is reported as a manual
 * logout rather than an expired session.
 */
package com.mellenex.mealpass;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MainActivity extends Activity {
    private WebView webView;
    /**
     * Set by any /logout and never cleared within this activity.
     */
    private boolean manualLogout = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String baseUrl = getIntent().getStringExtra("base_url");
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return leavesForLogin(Uri.parse(url));
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                leavesForLogin(Uri.parse(url));
            }
        });
        setContentView(webView);
        UpdateManager.check(this, baseUrl, () -> webView.loadUrl(baseUrl));
    }

    @Override
    protected void onResume() {
        super.onResume();
        UpdateManager.resumePendingInstall(this);
    }

    /** Notes a /logout; on /login returns to LoginActivity and finishes. */
    private boolean leavesForLogin(Uri url) {
        String path = url.getPath();
        if ("/logout".equals(path)) manualLogout = true;
        // The isFinishing check stops a second LoginActivity from starting when both hooks see the
        // same /login.
        if (!"/login".equals(path) || isFinishing()) return false;
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra(manualLogout ? LoginActivity.EXTRA_MANUAL_LOGOUT : LoginActivity.EXTRA_SESSION_EXPIRED, true);
        startActivity(intent);
        finish();
        return true;
    }
}
