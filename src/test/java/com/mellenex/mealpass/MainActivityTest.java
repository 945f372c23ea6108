/*
 * Checks MainActivity's two jobs: the page loads only after the update check allows it, and a
 * navigation to /login sends the user to LoginActivity with the extra that gives the reason. open
 * and webView are also used by UpdateManagerTest and Start.
 */
package com.mellenex.mealpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends WithMealService {
    static MainActivity open(String baseUrl) {
        return Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("base_url", baseUrl)).setup().get();
    }

    static WebView webView(MainActivity activity) {
        // MainActivity makes the WebView its whole content view, so the cast holds.
        return (WebView) shadowOf(activity).getContentView();
    }

    @Test
    public void loadsServiceOnceUpdateCheckLetsItContinue() throws Exception {
        WebView web = webView(open(service.url()));
        // No update.json is written here, so the stub answers enabled:false and the check should
        // let the load go on.
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        assertEquals(service.url(), shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void returnsToSignInWhenSiteGoesToLogin() {
        MainActivity expired = open(service.url());
        WebView web = webView(expired);
        // true means the WebView was told not to load /login itself.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, service.url() + "/login"));
        Intent started = shadowOf(expired).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra(LoginActivity.EXTRA_SESSION_EXPIRED, false));
        assertTrue(expired.isFinishing());

        MainActivity loggedOut = open(service.url());
        WebViewClient client = shadowOf(webView(loggedOut)).getWebViewClient();
        // A /logout seen first turns the later /login into a manual logout.
        client.onPageStarted(webView(loggedOut), service.url() + "/logout", null);
        client.onPageStarted(webView(loggedOut), service.url() + "/login", null);
        started = shadowOf(loggedOut).getNextStartedActivity();
        assertTrue(started.getBooleanExtra(LoginActivity.EXTRA_MANUAL_LOGOUT, false));
        assertTrue(loggedOut.isFinishing());
    }
}
