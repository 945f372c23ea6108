/*
 * Drives LoginActivity under Robolectric against the stub service that WithMealService sets up. It
 * checks the saved-account dropdown, empty and wrong passwords, a sign-in that hands base_url to
 * MainActivity, automatic sign-in after an expired session, and the switch to an address announced
 * in migration.json. Each test opens the activity through open, fills and submits the form through
 * type, and reads the MainActivity intent through mainStartedBy; preferences are read back through
 * accounts().
 */
package com.mellenex.mealpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubs.MealService;

public class LoginActivityTest extends WithMealService {
    /**
     * A successful sign-in is expected to store the account in exactly this JSON, so seeding it by
     * hand matches what the app writes.
     */
    private static final String DEMO = "[{\"username\":\"demo\",\"password\":\"demo-pass\"}]";

    private LoginActivity open(Intent intent) throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        // The button becomes enabled once the activity's startup work is done; isFinishing covers
        // opens that hand off to MainActivity without enabling it.
        waitFor(() -> activity.findViewById(R.id.loginButton).isEnabled() || activity.isFinishing());
        return activity;
    }

    private static void type(LoginActivity activity, String username, String password) {
        ((TextView) activity.findViewById(R.id.usernameInput)).setText(username);
        ((TextView) activity.findViewById(R.id.passwordInput)).setText(password);
        activity.findViewById(R.id.loginButton).performClick();
    }

    private static Intent mainStartedBy(LoginActivity activity) throws Exception {
        // Sign-in finishes asynchronously, so this polls with peek, which leaves the intent
        // queued, before get takes it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void opensFormWithSavedAccountsAndRejectsEmptyPassword() throws Exception {
        accounts().edit().putString("accounts", DEMO).commit();
        LoginActivity activity = open(new Intent());
        AutoCompleteTextView username = activity.findViewById(R.id.usernameInput);
        assertTrue(activity.findViewById(R.id.accountDropdownButton) != null);
        // With saved accounts present, the dropdown opens by itself.
        waitFor(username::isPopupShowing);

        type(activity, "demo", "");
        TextView error = activity.findViewById(R.id.loginError);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(activity.getString(R.string.error_missing_credentials), error.getText().toString());
        assertEquals(activity.getString(R.string.login), ((Button) activity.findViewById(R.id.loginButton)).getText().toString());
    }

    @Test
    public void signsInAndRejectsWrongPassword() throws Exception {
        accounts().edit().putString("last_username", "demo").commit();
        LoginActivity rejected = open(new Intent());
        type(rejected, "demo", "wrong");
        TextView error = rejected.findViewById(R.id.loginError);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(rejected.getString(R.string.error_login), error.getText().toString());
        // A rejected sign-in also clears the remembered user name.
        assertFalse(accounts().contains("last_username"));

        LoginActivity activity = open(new Intent());
        type(activity, "demo", "demo-pass");
        assertEquals(service.url(), mainStartedBy(activity).getStringExtra("base_url"));
        assertEquals(DEMO, accounts().getString("accounts", ""));
        assertEquals("demo", accounts().getString("last_username", ""));
        // The stub's SESSION cookie must reach the WebView cookie store so that MainActivity opens
        // already signed in.
        assertTrue(CookieManager.getInstance().getCookie(service.url()).contains("SESSION="));
    }

    @Test
    public void pickingSavedAccountSignsIn() throws Exception {
        accounts().edit().putString("accounts", DEMO).commit();
        LoginActivity activity = open(new Intent());
        AutoCompleteTextView username = activity.findViewById(R.id.usernameInput);
        username.setListSelection(0);
        // Completing with the first saved account signs in with its stored password, without one
        // being typed.
        username.performCompletion();
        mainStartedBy(activity);
    }

    @Test
    public void signsLastUserInAfterExpiryUnlessLoggedOutOrBlocked() throws Exception {
        accounts().edit().putString("accounts", DEMO).putString("last_username", "demo").commit();
        Intent expired = new Intent().putExtra(LoginActivity.EXTRA_SESSION_EXPIRED, true);
        mainStartedBy(open(expired));

        // Copying expired keeps its extra and adds the manual-logout flag.
        LoginActivity loggedOut = open(new Intent(expired).putExtra(LoginActivity.EXTRA_MANUAL_LOGOUT, true));
        // Set between the two opens, so loggedOut is tested without the block.
        accounts().edit().putString("auto_login_blocked_username", "demo").commit();
        LoginActivity blocked = open(expired);
        assertNull(shadowOf(loggedOut).getNextStartedActivity());
        assertNull(shadowOf(blocked).getNextStartedActivity());
        assertEquals(blocked.getString(R.string.login), ((Button) blocked.findViewById(R.id.loginButton)).getText().toString());
    }

    @Test
    public void switchesToAnnouncedServer() throws Exception {
        MealService moved = new MealService(folder.newFolder().toPath());
        try {
            // The announced address ends in a slash, so the saved address checks that it was
            // normalized.
            Files.writeString(folder.getRoot().toPath().resolve("migration.json"), "{\"base_url\": \"" + moved.url() + "/\"}");
            LoginActivity activity = open(new Intent());
            assertEquals(moved.url(), accounts().getString(LoginActivity.PREFS_BASE_URL, ""));
            assertEquals("服务已更新，正在连接", ShadowToast.getTextOfLatestToast());
            type(activity, "demo", "demo-pass");
            assertEquals(moved.url(), mainStartedBy(activity).getStringExtra("base_url"));
        } finally {
            moved.stop();
        }
    }
}
