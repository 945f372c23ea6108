/*
 * Runs the sign-in screen: it loads remembered username and password pairs from shared preferences
 * into a dropdown, checks on a background thread whether the server reports another address, and
 * then either shows the saved accounts or tries one automatic login with the last username. A
 * login first clears the WebView cookies, then on the single worker thread fetches /login,
 * extracts the CSRF token, posts the form without following redirects and judges success by where
 * the response redirects. On success the captured cookies are copied into the WebView cookie
 * store, the account is saved at the front of the list and MainActivity starts. On rejected
 * credentials the last username is forgotten and may be blocked from automatic login.
 */
package com.mellenex.mealpass;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends Activity {
    public static final String EXTRA_MANUAL_LOGOUT = "manual_logout";
    public static final String EXTRA_SESSION_EXPIRED = "session_expired";

    private static final String PREFS_NAME = "mellenex_saved_accounts";
    static final String PREFS_BASE_URL = "server_base_url";
    private static final String PREFS_KEY = "accounts";
    private static final String PREFS_LAST_USERNAME = "last_username";
    private static final String PREFS_AUTO_LOGIN_BLOCKED = "auto_login_blocked_username";
    /**
     * Matches either a form field named csrf, with the token in group 1 taken from value, or a
     * meta tag named csrf-token, with the token in group 2 taken from content; authenticate uses
     * whichever group matched.
     */
    private static final Pattern CSRF_PATTERN = Pattern.compile(
        "name=[\\\"']csrf[\\\"'][^>]*value=[\\\"']([^\\\"']+)[\\\"']"
            + "|name=[\\\"']csrf-token[\\\"'][^>]*content=[\\\"']([^\\\"']+)[\\\"']"
    );

    /**
     * Tasks run one at a time in submission order, so the server check queued in onCreate finishes
     * before any authentication queued after it reads baseUrl.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private String baseUrl;
    private SharedPreferences preferences;
    private AutoCompleteTextView usernameInput;
    private ImageButton accountDropdownButton;
    private EditText passwordInput;
    private Button loginButton;
    private TextView loginError;
    private final ArrayList<SavedAccount> savedAccounts = new ArrayList<>();

    /**
     * Set as soon as the automatic attempt runs, even if it then returns early; the failure path
     * in authenticate also reads it to decide whether to block the username.
     */
    private boolean autoLoginAttempted = false;
    /**
     * Blocks overlapping logins; only showError clears it, because a successful login finishes the
     * activity instead.
     */
    private boolean authenticationInProgress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        preferences = savedAccountPreferences();
        // A stored address takes precedence over the resource default, which is also handed to
        // normalize.
        baseUrl = ServerConnection.normalize(
                preferences.getString(PREFS_BASE_URL, getString(R.string.server_base_url)),
                getString(R.string.server_base_url));

        usernameInput = findViewById(R.id.usernameInput);
        accountDropdownButton = findViewById(R.id.accountDropdownButton);
        passwordInput = findViewById(R.id.passwordInput);
        loginButton = findViewById(R.id.loginButton);
        loginError = findViewById(R.id.loginError);

        loadSavedAccounts();
        bindSavedAccounts();

        usernameInput.setOnItemClickListener((parent, view, position, id) ->
                selectSavedAccount(String.valueOf(parent.getItemAtPosition(position))));
        usernameInput.setOnClickListener(view -> {
            if (!savedAccounts.isEmpty()) usernameInput.showDropDown();
        });
        accountDropdownButton.setOnClickListener(view -> {
            if (!savedAccounts.isEmpty()) {
                usernameInput.requestFocus();
                usernameInput.showDropDown();
            }
        });
        usernameInput.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus && !savedAccounts.isEmpty()) usernameInput.showDropDown();
        });

        loginButton.setOnClickListener(view -> login());

        boolean manualLogout = getIntent().getBooleanExtra(EXTRA_MANUAL_LOGOUT, false);
        boolean sessionExpired = getIntent().getBooleanExtra(EXTRA_SESSION_EXPIRED, false);
        // showAccounts is false only for a session-expired launch without manual logout:
        // expired=true and manual=false give false, so auto-login runs; every other combination
        // opens the account dropdown instead.
        resolveServerThenContinue(manualLogout || !sessionExpired);
    }

    private SharedPreferences savedAccountPreferences() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    private void resolveServerThenContinue(boolean showAccounts) {
        // The button stays disabled until the server check returns, so it cannot start a login
        // against an address that is about to change.
        loginButton.setEnabled(false);
        executor.execute(() -> {
            // The server may announce a new address; switch to it and remember it.
            String target = ServerConnection.readMigrationTarget(baseUrl);
            boolean migrated = !TextUtils.isEmpty(target) && !target.equals(baseUrl);
            if (migrated) {
                baseUrl = target;
                preferences.edit().putString(PREFS_BASE_URL, baseUrl).apply();
            }
            runOnUiThread(() -> {
                if (!isActivityUsable()) return;
                loginButton.setEnabled(true);
                if (migrated) {
                    Toast.makeText(this, "服务已更新，正在连接", Toast.LENGTH_SHORT).show();
                }
                if (showAccounts) {
                    // The dropdown opens 180 ms later, and only if the activity is still usable
                    // and accounts exist at that moment.
                    usernameInput.postDelayed(() -> {
                        if (isActivityUsable() && !savedAccounts.isEmpty()) usernameInput.showDropDown();
                    }, 180);
                } else {
                    tryAutoLoginLastAccount();
                }
            });
        });
    }

    private void loadSavedAccounts() {
        savedAccounts.clear();
        try {
            JSONArray accounts = new JSONArray(preferences.getString(PREFS_KEY, "[]"));
            for (int index = 0; index < accounts.length(); index++) {
                JSONObject account = accounts.getJSONObject(index);
                savedAccounts.add(new SavedAccount(
                    account.getString("username"),
                    account.getString("password")
                ));
            }
        } catch (Exception ignored) {
            // A parse failure, such as an entry missing the password key, erases the whole stored
            // list, while the in-memory list keeps the entries read before the failure.
            preferences.edit().remove(PREFS_KEY).apply();
        }
    }

    private void bindSavedAccounts() {
        ArrayList<String> usernames = new ArrayList<>();
        for (SavedAccount account : savedAccounts) usernames.add(account.username);

        usernameInput.setAdapter(new ArrayAdapter<String>(
            this,
            android.R.layout.simple_dropdown_item_1line,
            usernames
        ));
    }

    private void selectSavedAccount(String username) {
        SavedAccount selected = null;
        for (SavedAccount account : savedAccounts) {
            if (account.username.equals(username)) {
                selected = account;
                break;
            }
        }
        if (selected == null) return;

        usernameInput.setText(selected.username);
        passwordInput.setText(selected.password);
        // Choosing a saved account that has a non-empty password logs in at once; a name with no
        // matching entry does nothing.
        if (!TextUtils.isEmpty(selected.password)) login();
    }

    private void tryAutoLoginLastAccount() {
        // Runs at most once per activity instance, and skips when no last username is stored or
        // when that username was blocked after an earlier rejected attempt.
        if (autoLoginAttempted) return;
        autoLoginAttempted = true;

        String lastUsername = preferences.getString(PREFS_LAST_USERNAME, "");
        String blockedUsername = preferences.getString(PREFS_AUTO_LOGIN_BLOCKED, "");
        if (TextUtils.isEmpty(lastUsername)) return;

        if (lastUsername.equals(blockedUsername)) return;

        for (SavedAccount account : savedAccounts) {
            // Only an entry with a stored password is used, so a last username without one leaves
            // the form empty.
            if (account.username.equals(lastUsername) && !TextUtils.isEmpty(account.password)) {
                usernameInput.setText(account.username);
                passwordInput.setText(account.password);
                login();
                return;
            }
        }
    }

    private void login() {
        // Empty usernames are checked after trimming, while the password is sent exactly as typed.
        if (authenticationInProgress || !isActivityUsable()) return;
        String username = String.valueOf(usernameInput.getText()).trim();
        String password = String.valueOf(passwordInput.getText());
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            showError(getString(R.string.error_missing_credentials));
            return;
        }

        loginButton.setEnabled(false);
        loginButton.setText(R.string.logging_in);
        loginError.setVisibility(View.GONE);
        authenticationInProgress = true;

        CookieManager cookieManager = CookieManager.getInstance();
        // The request is queued only in the removal callback, after flush, so cookies left from an
        // earlier session are gone before the new ones are copied in.
        cookieManager.removeAllCookies(success -> {
            if (!isActivityUsable()) return;
            cookieManager.flush();
            executor.execute(() -> authenticate(username, password));
        });
    }

    private void authenticate(String username, String password) {
        try {
            // A fresh cookie store installed as the process default holds the cookie from the GET
            // so HttpURLConnection sends it back with the POST; the same store is read later to
            // copy cookies into the WebView.
            java.net.CookieManager cookieManager = new java.net.CookieManager(null, CookiePolicy.ACCEPT_ALL);
            CookieHandler.setDefault(cookieManager);

            HttpURLConnection page = open("/login");
            int pageStatus = page.getResponseCode();
            if (pageStatus != 200) {
                ClientDiagnostics.record(this, "HTTP", "GET /login status=" + pageStatus);
                throw new IllegalStateException("Login page HTTP " + pageStatus);
            }
            String pageHtml = read(page.getInputStream());
            Matcher tokenMatcher = CSRF_PATTERN.matcher(pageHtml);
            if (!tokenMatcher.find()) throw new IllegalStateException("Cannot read login token");
            // Exactly one group is non-null: group 1 for the form field alternative, group 2 for
            // the meta tag alternative.
            String csrf = tokenMatcher.group(1) != null ? tokenMatcher.group(1) : tokenMatcher.group(2);

            String body = "username=" + encode(username) + "&password=" + encode(password) + "&csrf=" + encode(csrf);
            HttpURLConnection login = open("/login");
            login.setRequestMethod("POST");
            login.setDoOutput(true);
            // Redirects are not followed, so the Location header of the login response itself can
            // be inspected.
            login.setInstanceFollowRedirects(false);
            login.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream output = login.getOutputStream()) {
                output.write(body.getBytes(StandardCharsets.UTF_8));
            }

            int status = login.getResponseCode();
            String location = login.getHeaderField("Location");
            // Success requires a 3xx whose Location resolves to / or /account/change-password; a
            // 302 to /login?error=1 resolves to /login and fails, and a 200 with the form shown
            // again fails on status.
            boolean authenticated = status >= 300
                && status < 400
                && !redirectsToLogin(location)
                && redirectsToAuthenticatedPage(location);
            if (!authenticated) {
                ClientDiagnostics.record(this, "AUTH", "POST /login status=" + status + " location=" + location);
                // IllegalArgumentException marks rejected credentials; the catch block relies on
                // that type to block auto-login and to label the diagnostic AUTH.
                throw new IllegalArgumentException("Invalid credentials");
            }

            CookieManager webCookieManager = CookieManager.getInstance();
            for (HttpCookie cookie : cookieManager.getCookieStore().getCookies()) {
                // Each cookie is rewritten for baseUrl with Path=/, so its original domain, path
                // and expiry are not carried over.
                webCookieManager.setCookie(baseUrl, cookie.getName() + "=" + cookie.getValue() + "; Path=/");
            }
            webCookieManager.flush();

            runOnUiThread(() -> {
                if (!isActivityUsable()) return;
                saveAccount(username, password);
                preferences.edit().remove(PREFS_AUTO_LOGIN_BLOCKED).apply();
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("base_url", baseUrl);
                intent.putExtra("authenticated_at", System.currentTimeMillis());
                startActivity(intent);
                finish();
            });
        } catch (Exception error) {
            ClientDiagnostics.record(this, diagnosticKind(error), error.getClass().getSimpleName() + ": " + error.getMessage());
            // Only the rejected-credentials case changes stored preferences; network, TLS and
            // token failures just show the error.
            final boolean invalidCredentials = error instanceof IllegalArgumentException;
            runOnUiThread(() -> {
                if (!isActivityUsable()) return;
                if (invalidCredentials) {
                    SharedPreferences.Editor editor = preferences.edit().remove(PREFS_LAST_USERNAME);
                    // autoLoginAttempted stays true for the life of the activity once
                    // tryAutoLoginLastAccount has run, so a later rejected manual login on the
                    // same screen also records that username as blocked.
                    if (autoLoginAttempted) editor.putString(PREFS_AUTO_LOGIN_BLOCKED, username);
                    editor.apply();
                }
                showError(getString(R.string.error_login));
            });
        }
    }

    private String diagnosticKind(Exception error) {
        // SSL errors map to TLS, timeouts and unknown hosts to NETWORK, rejected credentials to
        // AUTH; anything else, including the IllegalStateException for a bad login page, also
        // falls back to NETWORK.
        return error instanceof SSLException ? "TLS"
            : error instanceof SocketTimeoutException || error instanceof UnknownHostException ? "NETWORK"
            : error instanceof IllegalArgumentException ? "AUTH"
            : "NETWORK";
    }

    /**
     * Location is resolved against baseUrl with a trailing slash so relative values work; a
     * missing or unparseable value counts as no redirect to login.
     */
    private boolean redirectsToLogin(String location) {
        if (TextUtils.isEmpty(location)) return false;
        try {
            return "/login".equals(new URL(new URL(baseUrl + "/"), location).getPath());
        } catch (Exception ignored) {
            return false;
        }
    }

    private boolean redirectsToAuthenticatedPage(String location) {
        if (TextUtils.isEmpty(location)) return false;
        try {
            String path = new URL(new URL(baseUrl + "/"), location).getPath();
            // Only these exact paths count; query strings are ignored because getPath drops them.
            return "/".equals(path) || "/account/change-password".equals(path);
        } catch (Exception ignored) {
            return false;
        }
    }

    private HttpURLConnection open(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        // Connecting may take up to 12 seconds, and each read may wait up to 18 seconds before
        // failing with SocketTimeoutException.
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(18000);
        connection.setRequestProperty("User-Agent", "MellenexMealPass/1.1.1 Android");
        return connection;
    }

    private String encode(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }

    private String read(InputStream input) throws Exception {
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) builder.append(line).append('\n');
        }
        return builder.toString();
    }

    /**
     * Writes the account just used first, then the others without any earlier entry of the same
     * name, so the list stays free of duplicates and ordered by most recent login; savedAccounts
     * is not reloaded because the activity finishes right after.
     */
    private void saveAccount(String username, String password) {
        JSONArray accounts = new JSONArray();
        try {
            accounts.put(new JSONObject().put("username", username).put("password", password));
            for (SavedAccount account : savedAccounts) {
                if (!account.username.equals(username)) {
                    accounts.put(new JSONObject()
                        .put("username", account.username)
                        .put("password", account.password));
                }
            }
        } catch (Exception ignored) {
            // The account JSON is generated from in-memory strings and cannot contain malformed structure.
        }
        preferences.edit().putString(PREFS_KEY, accounts.toString()).apply();
        // Recording the last username is what lets a later session-expired launch log back in
        // automatically.
        preferences.edit().putString(PREFS_LAST_USERNAME, username).remove(PREFS_AUTO_LOGIN_BLOCKED).apply();
    }

    private void removeAccount(String username) {
        JSONArray accounts = new JSONArray();
        try {
            for (SavedAccount account : savedAccounts) {
                if (!account.username.equals(username)) {
                    accounts.put(new JSONObject()
                        .put("username", account.username)
                        .put("password", account.password));
                }
            }
        } catch (Exception ignored) {
            // The account JSON is generated from in-memory strings and cannot contain malformed structure.
        }

        SharedPreferences.Editor editor = preferences.edit().putString(PREFS_KEY, accounts.toString());
        // The last-username pointer is cleared only when it names the removed account, so
        // automatic login never points at an entry that no longer exists.
        if (username.equals(preferences.getString(PREFS_LAST_USERNAME, ""))) {
            editor.remove(PREFS_LAST_USERNAME);
        }
        editor.apply();
    }

    private void showError(String message) {
        if (!isActivityUsable()) return;
        // The only place that clears authenticationInProgress and re-enables the form after a
        // failure.
        authenticationInProgress = false;
        loginError.setText(message);
        loginError.setVisibility(View.VISIBLE);
        loginButton.setEnabled(true);
        loginButton.setText(R.string.login);
    }

    private boolean isActivityUsable() {
        // Guards UI work that may arrive from the worker thread or a posted runnable after the
        // activity is finishing or destroyed.
        return !isFinishing() && !isDestroyed();
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts a check or login that is still running; any callback that reaches
        // the UI thread afterwards is dropped by isActivityUsable.
        executor.shutdownNow();
        super.onDestroy();
    }

    private static class SavedAccount {
        final String username;
        final String password;

        SavedAccount(String username, String password) {
            this.username = username;
            this.password = password;
        }
    }
}
