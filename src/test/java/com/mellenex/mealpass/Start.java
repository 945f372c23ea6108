/*
 * Opens LoginActivity against the local stub and prints its starting state. Given a user, it signs
 * in and then prints either the error shown or the address MainActivity loads. Robolectric only
 * records started activities, so the recorded MainActivity intent is built into an activity here
 * by hand.
 */
package com.mellenex.mealpass;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app as its users do, against the meal service stub on this machine: the README's
 * start command. Give -Duser=... -Dpassword=... to sign in. Not one of the tests.
 */
public class Start extends WithMealService {
    @Test
    public void start() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor(() -> login.findViewById(R.id.loginButton).isEnabled());
        AutoCompleteTextView username = login.findViewById(R.id.usernameInput);
        TextView password = login.findViewById(R.id.passwordInput);
        TextView button = login.findViewById(R.id.loginButton);
        // The password is shown as one star per character, never in clear.
        System.out.println("LoginActivity at " + service.url() + ": user name [" + username.getText()
                + "], password [" + "*".repeat(password.length()) + "], saved accounts " + username.getAdapter().getCount()
                + ", button [" + button.getText() + "]");
        // Without a user property, the run ends after this report.
        if (System.getProperty("user") == null) return;

        username.setText(System.getProperty("user"));
        password.setText(System.getProperty("password", ""));
        button.performClick();
        TextView error = login.findViewById(R.id.loginError);
        // Ends on either outcome: an error is shown, or the activity finishes after starting
        // MainActivity.
        waitFor(() -> error.getVisibility() == View.VISIBLE || login.isFinishing());
        Intent started = shadowOf(login).getNextStartedActivity();
        if (started == null) {
            System.out.println("LoginActivity shows: " + error.getText());
            return;
        }
        // The recorded intent carries base_url, so MainActivity opens the same service.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        waitFor(() -> shadowOf(MainActivityTest.webView(main)).getLastLoadedUrl() != null);
        System.out.println("MainActivity loads " + shadowOf(MainActivityTest.webView(main)).getLastLoadedUrl());
    }
}
