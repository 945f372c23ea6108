/*
 * Tests UpdateManager as MainActivity runs it, steering it through update.json and served files in
 * the stub's data folder. Optional prompts let the page load after skip, cancel or back, while
 * mandatory prompts offer only an update. A verified download first sends the user to the
 * unknown-sources setting and installs once resumed with permission; a hash or signer mismatch
 * deletes the file, is logged and offers a retry. publishBuild also sets Robolectric's package
 * manager so the app's signer and the archive's signer can be compared.
 */
package com.mellenex.mealpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class UpdateManagerTest extends WithMealService {
    /**
     * The served update file; its SHA-256 is the published one unless a case passes other bytes to
     * publishBuild.
     */
    private static final byte[] APK = "update build 14".getBytes();
    private static final Signature APP_SIGNER = new Signature("app signer".getBytes());
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Where UpdateManager is expected to save the download; the name differs from the served
     * mealpass-14.apk, so it is not taken from the URL.
     */
    private final File downloaded = new File(app.getExternalFilesDir(null), "updates/sanruitong-14.apk");

    private void publish(String fields) throws Exception {
        // fields must begin with a comma, since they are spliced in after version_code.
        Files.writeString(folder.getRoot().toPath().resolve("update.json"), "{\"enabled\":true,\"version_code\":14" + fields + "}");
    }

    /**
     * The published sha256 is the hash of shaOf, and the published signing_cert_sha256 is the hash
     * of archiveSigner, which is also set as the archive's signer. Passing anything other than APK
     * and APP_SIGNER makes the matching check fail.
     */
    private void publishBuild(byte[] shaOf, Signature archiveSigner) throws Exception {
        Files.createDirectories(folder.getRoot().toPath().resolve("updates"));
        Files.write(folder.getRoot().toPath().resolve("updates/mealpass-14.apk"), APK);
        publish(",\"apk_url\":\"" + service.url() + "/updates/mealpass-14.apk\",\"sha256\":\"" + sha(shaOf)
                + "\",\"signing_cert_sha256\":\"" + sha(archiveSigner.toByteArray()) + "\"");
        PackageManager pm = app.getPackageManager();
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signing(APP_SIGNER);
        PackageInfo archive = new PackageInfo();
        archive.signingInfo = signing(archiveSigner);
        // Registered for the expected download path, so the archive's signer is found only if
        // UpdateManager saves the file there.
        shadowOf(pm).setPackageArchiveInfo(downloaded.getAbsolutePath(), archive);
    }

    private static SigningInfo signing(Signature signer) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[] {signer});
        return info;
    }

    private static String sha(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", value));
        return hex.toString();
    }

    /** Waits for a dialog other than the previous one. */
    private static AlertDialog dialogAfter(AlertDialog previous) throws Exception {
        // Comparing with previous skips the dialog an earlier step left as the latest; null
        // matches any first dialog.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != previous && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) throws Exception {
        dialog.getButton(button).performClick();
        // Waits until the dismissal has run, so its effect can be checked.
        waitFor(() -> !dialog.isShowing());
    }

    private static void waitLoaded(MainActivity activity) throws Exception {
        waitFor(() -> shadowOf(MainActivityTest.webView(activity)).getLastLoadedUrl() != null);
    }

    @Test
    public void optionalPromptSkipsThatVersionOrCancels() throws Exception {
        publish("");
        MainActivity skipping = MainActivityTest.open(service.url());
        AlertDialog prompt = dialogAfter(null);
        assertNull(shadowOf(MainActivityTest.webView(skipping)).getLastLoadedUrl());
        click(prompt, AlertDialog.BUTTON_NEUTRAL);
        waitLoaded(skipping);
        // The neutral button skips this version and stores 14.
        assertEquals(14, app.getSharedPreferences("mellenex_update_preferences", 0).getInt("skipped_version_code", 0));
        waitLoaded(MainActivityTest.open(service.url()));
        // The same dialog object is still the latest, so the skipped version 14 opened no new
        // prompt.
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());

        // Version 15 is not the skipped one, so the prompt comes back.
        Files.writeString(folder.getRoot().toPath().resolve("update.json"), "{\"enabled\":true,\"version_code\":15}");
        MainActivity cancelling = MainActivityTest.open(service.url());
        AlertDialog second = dialogAfter(prompt);
        click(second, AlertDialog.BUTTON_NEGATIVE);
        waitLoaded(cancelling);

        MainActivity pressingBack = MainActivityTest.open(service.url());
        dialogAfter(second).onBackPressed();
        waitLoaded(pressingBack);
    }

    @Test
    public void mandatoryPromptOffersOnlyUpdate() throws Exception {
        AlertDialog previous = null;
        // Either field on its own must produce the mandatory form.
        for (String mandatory : new String[] {",\"mandatory\":true", ",\"min_supported_version_code\":14"}) {
            publish(mandatory);
            MainActivityTest.open(service.url());
            AlertDialog prompt = dialogAfter(previous);
            assertEquals("更新", prompt.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
            assertEquals(View.GONE, prompt.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
            assertEquals(View.GONE, prompt.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
            // Not cancelable, so back cannot dismiss it.
            assertFalse(shadowOf(prompt).isCancelable());
            previous = prompt;
        }
    }

    @Test
    public void verifiedUpdateInstallsOnceAllowed() throws Exception {
        publishBuild(APK, APP_SIGNER);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(
                MainActivity.class, new Intent().putExtra("base_url", service.url())).setup();
        MainActivity activity = controller.get();
        click(dialogAfter(null), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // Install permission is not granted yet, so the first step is the unknown-sources screen
        // for this package.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.mellenex.mealpass", settings.getDataString());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Pausing and resuming runs onResume, whose resumePendingInstall now finds the permission
        // and starts the install.
        controller.pause().resume();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The file is handed over as a content URI, not as a file path.
        assertEquals("content://com.mellenex.mealpass.updates/updates/sanruitong-14.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void failedCheckDeletesFileRecordsAndOffersRetry() throws Exception {
        File log = new File(app.getFilesDir(), "diagnostics/mobile-client.log");
        // One case per check: a hash of other bytes with the right signer, then the right hash
        // with a foreign signer; the third entry is the expected log message.
        Object[][] cases = {
            {"other build".getBytes(), APP_SIGNER, "APK SHA-256 mismatch"},
            {APK, new Signature("someone else".getBytes()), "APK signing certificate mismatch"},
        };
        AlertDialog previous = null;
        for (Object[] failure : cases) {
            publishBuild((byte[]) failure[0], (Signature) failure[1]);
            MainActivity activity = MainActivityTest.open(service.url());
            AlertDialog prompt = dialogAfter(previous);
            click(prompt, AlertDialog.BUTTON_POSITIVE);
            AlertDialog retry = dialogAfter(prompt);
            assertEquals("重试", retry.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
            assertFalse(downloaded.exists());
            // The log holds tab-separated records; this one is tagged UPDATE_SECURITY and carries
            // the exception text.
            assertTrue(Files.readString(log.toPath()).contains("UPDATE_SECURITY\tjava.lang.SecurityException: " + failure[2]));
            // 稍后 closes the first failure, back the second.
            if (previous == null) click(retry, AlertDialog.BUTTON_NEGATIVE);
            else retry.onBackPressed();
            waitLoaded(activity);
            previous = retry;
        }
    }

    @Test
    public void diagnosticsLogRotatesPastLimit() throws Exception {
        File log = new File(app.getFilesDir(), "diagnostics/mobile-client.log");
        log.getParentFile().mkdirs();
        // One byte over 256 KiB, just past the limit.
        Files.write(log.toPath(), new byte[256 * 1024 + 1]);
        ClientDiagnostics.record(app, "UPDATE_HTTP", "status=500");
        // The whole old file moves to previous.log, and the new record starts a fresh log.
        assertEquals(256 * 1024 + 1, new File(log.getParentFile(), "mobile-client.previous.log").length());
        assertTrue(Files.readString(log.toPath()).endsWith("\tUPDATE_HTTP\tstatus=500\n"));
    }
}
