/*
 * Checks a server manifest for a newer build on a background thread and either lets the host
 * continue through the Completion callback or shows an update prompt. Accepting the prompt
 * downloads the APK on another thread. The download must pass size, SHA-256 and
 * signing-certificate checks before it is handed to the system installer through a FileProvider
 * URI. When the app may not yet install packages, the verified file is kept in the static
 * pendingApk and resumePendingInstall tries again later. A skipped version is stored in shared
 * preferences, and all UI work is posted with runOnUiThread and guarded by isActivityUsable.
 */
package com.mellenex.mealpass;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

final class UpdateManager {
    /**
     * Supplied by the host. continueApp runs on the UI thread when the flow lets the app go on
     * without installing: after a failed or unneeded check, or from the skip, cancel and later
     * buttons of an optional prompt. Nothing here calls it once a download has been accepted and
     * succeeds.
     */
    interface Completion {
        void continueApp();
    }

    /**
     * Shared-preferences file holding the skipped version; the key below stores the version_code
     * the user chose to skip and is read with a default of 0.
     */
    private static final String UPDATE_PREFS = "mellenex_update_preferences";
    private static final String SKIPPED_VERSION_CODE = "skipped_version_code";
    /**
     * Static, so it is shared across activities. It is set when install permission is missing and
     * cleared when an install actually starts.
     */
    private static File pendingApk;

    /**
     * baseUrl has the endpoint path appended directly, so it should not end with a slash. The
     * whole check runs off the UI thread, and any failure ends in continueOnUi, so a failed check
     * never blocks the app.
     */
    static void check(Activity activity, String baseUrl, Completion completion) {
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + "/api/mobile/update")
                        .openConnection();
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(12000);
                connection.setRequestProperty(
                        "User-Agent",
                        "MellenexMealPass/1.1.1 Android"
                );
                // getResponseCode sends the request; anything but 200 is logged and turned into an
                // exception so the catch below handles it.
                int statusCode = connection.getResponseCode();
                if (statusCode != HttpURLConnection.HTTP_OK) {
                    ClientDiagnostics.record(
                            activity,
                            "UPDATE_HTTP",
                            "GET /api/mobile/update status=" + statusCode
                    );
                    throw new IllegalStateException("HTTP " + statusCode);
                }
                StringBuilder text = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)
                )) {
                    String line;
                    // Lines are joined without separators; JSON allows raw newlines only as
                    // whitespace between tokens, so parsing is unaffected.
                    while ((line = reader.readLine()) != null) {
                        text.append(line);
                    }
                }
                JSONObject payload = new JSONObject(text.toString());
                // Example: version_code 42, enabled true, app VERSION_CODE 40 and skipped 41 leads
                // to a prompt; with skipped 42 the app continues silently.
                int remoteVersion = payload.optInt("version_code", 0);
                boolean enabled = payload.optBoolean("enabled", false);
                int skippedVersion = activity.getSharedPreferences(UPDATE_PREFS, Activity.MODE_PRIVATE)
                        .getInt(SKIPPED_VERSION_CODE, 0);
                // The app continues without a prompt when the update is disabled, when
                // version_code is this app's VERSION_CODE or lower (a missing value reads as 0),
                // or when the user skipped this exact version before.
                if (!enabled || remoteVersion <= BuildConfig.VERSION_CODE || remoteVersion == skippedVersion) {
                    continueOnUi(activity, completion);
                    return;
                }
                // If the activity finished while the request ran, neither the prompt nor the
                // completion runs.
                if (isActivityUsable(activity)) {
                    activity.runOnUiThread(() -> showPrompt(activity, payload, completion));
                }
            } catch (Exception e) {
                ClientDiagnostics.record(
                        activity,
                        updateDiagnosticKind(e, "UPDATE_MANIFEST"),
                        e.toString()
                );
                continueOnUi(activity, completion);
            }
        }).start();
    }

    /**
     * A null, finishing or destroyed activity must not show dialogs or start activities.
     */
    private static boolean isActivityUsable(Activity activity) {
        return activity != null
                && !activity.isFinishing()
                && !activity.isDestroyed();
    }

    /**
     * Checked both before posting and inside the runnable, because the activity can finish between
     * the two.
     */
    private static void continueOnUi(Activity activity, Completion completion) {
        if (!isActivityUsable(activity)) {
            return;
        }
        activity.runOnUiThread(() -> {
            if (isActivityUsable(activity)) {
                completion.continueApp();
            }
        });
    }

    private static void showPrompt(Activity activity, JSONObject payload, Completion completion) {
        if (!isActivityUsable(activity)) {
            return;
        }
        // The update is mandatory if the server says so or if min_supported_version_code is above
        // this app's VERSION_CODE. A mandatory prompt has no skip or cancel button and cannot be
        // dismissed.
        boolean mandatory = payload.optBoolean("mandatory", false)
                || BuildConfig.VERSION_CODE < payload.optInt("min_supported_version_code", 0);
        // Any button click also dismisses the dialog. Update starts the download with the
        // mandatory flag carried along to the failure dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("发现安全更新")
                .setMessage(payload.optString("release_notes", "为保证正常使用，请更新到最新版本。"))
                .setPositiveButton("更新", (dialog, which) -> download(activity, payload, completion, mandatory));
        if (!mandatory) {
            builder.setNeutralButton("跳过本次版本更新", (dialog, which) -> {
                // Only this exact version_code is stored, so check later suppresses just that
                // build; a higher one prompts again.
                int skippedVersion = payload.optInt("version_code", 0);
                activity.getSharedPreferences(UPDATE_PREFS, Activity.MODE_PRIVATE)
                        .edit()
                        .putInt(SKIPPED_VERSION_CODE, skippedVersion)
                        .apply();
                completion.continueApp();
            });
            builder.setNegativeButton("取消", (dialog, which) -> completion.continueApp());
            // Covers the back button, which can cancel only optional prompts because of
            // setCancelable below.
            builder.setOnCancelListener(dialog -> completion.continueApp());
        }
        AlertDialog dialog = builder.create();
        // For a mandatory prompt, back and outside taps do nothing, leaving Update as the only way
        // out.
        dialog.setCancelable(!mandatory);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Called on the UI thread so the toast can show; the network work runs on a new thread.
     */
    private static void download(
            Activity activity,
            JSONObject payload,
            Completion completion,
            boolean mandatory
    ) {
        Toast.makeText(activity, "正在下载并校验安全更新", Toast.LENGTH_LONG).show();
        new Thread(() -> {
            File target = null;
            try {
                // getString throws if a field is missing, which lands in the catch and shows the
                // failure dialog.
                String apkUrl = payload.getString("apk_url");
                String expectedSha = normalizeHex(payload.getString("sha256"));
                String expectedCertificate = normalizeHex(payload.getString("signing_cert_sha256"));
                // A SHA-256 value is 32 bytes, so 64 hex characters after normalizeHex; plain http
                // URLs are rejected.
                if (!apkUrl.startsWith("https://") || expectedSha.length() != 64 || expectedCertificate.length() != 64) {
                    throw new SecurityException("Invalid update manifest");
                }
                File updateDir = new File(activity.getExternalFilesDir(null), "updates");
                if (!updateDir.exists()) {
                    updateDir.mkdirs();
                }
                // Named per version code; a retry of the same version overwrites the file because
                // FileOutputStream truncates it.
                target = new File(updateDir, "sanruitong-" + payload.optInt("version_code") + ".apk");
                HttpURLConnection connection = (HttpURLConnection) new URL(apkUrl).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(60000);
                connection.setRequestProperty(
                        "User-Agent",
                        "MellenexMealPass/1.1.1 Android"
                );
                int statusCode = connection.getResponseCode();
                if (statusCode != HttpURLConnection.HTTP_OK) {
                    ClientDiagnostics.record(
                            activity,
                            "UPDATE_HTTP",
                            "APK status=" + statusCode
                    );
                    throw new IllegalStateException("APK HTTP " + statusCode);
                }
                long contentLength = connection.getContentLengthLong();
                // getContentLengthLong returns -1 when the header is absent, so the server must
                // send a length of at most 200 MiB (209,715,200 bytes).
                if (contentLength <= 0 || contentLength > 200L * 1024L * 1024L) {
                    throw new SecurityException("Invalid APK size");
                }
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long downloaded = 0;
                try (BufferedInputStream input = new BufferedInputStream(connection.getInputStream());
                     FileOutputStream output = new FileOutputStream(target)) {
                    byte[] buffer = new byte[32768];
                    int read;
                    while ((read = input.read(buffer)) > 0) {
                        downloaded += read;
                        // Enforced again while streaming, so a body longer than its declared
                        // length is stopped at the cap.
                        if (downloaded > 200L * 1024L * 1024L) {
                            throw new SecurityException("APK exceeds size limit");
                        }
                        output.write(buffer, 0, read);
                        // The hash covers exactly the bytes written, so the file need not be read
                        // again.
                        digest.update(buffer, 0, read);
                    }
                }
                // A truncated stream leaves downloaded below contentLength and is rejected here.
                if (downloaded != contentLength) {
                    throw new SecurityException("Incomplete APK download");
                }
                if (!toHex(digest.digest()).equals(expectedSha)) {
                    throw new SecurityException("APK SHA-256 mismatch");
                }
                String archiveCertificate = archiveCertificate(activity, target);
                String installedCertificate = installedCertificate(activity);
                // The APK's certificate must equal both the manifest value and the installed
                // app's, so a build signed with another key never reaches the installer.
                if (!archiveCertificate.equals(expectedCertificate) || !archiveCertificate.equals(installedCertificate)) {
                    throw new SecurityException("APK signing certificate mismatch");
                }
                // Copied into a variable that is never reassigned so the lambda can capture it.
                File verifiedApk = target;
                if (isActivityUsable(activity)) {
                    activity.runOnUiThread(() -> {
                        if (isActivityUsable(activity)) {
                            install(activity, verifiedApk);
                        }
                    });
                }
            } catch (Exception e) {
                // target is still null if the manifest check failed before a file was named;
                // otherwise the partial or rejected file is removed.
                if (target != null) {
                    target.delete();
                }
                ClientDiagnostics.record(
                        activity,
                        updateDiagnosticKind(e, "UPDATE_DOWNLOAD"),
                        e.toString()
                );
                if (isActivityUsable(activity)) {
                    activity.runOnUiThread(
                            () -> showDownloadFailure(activity, payload, completion, mandatory)
                    );
                }
            }
        }).start();
    }

    /**
     * Retry repeats the whole download and verification with the same payload. In the mandatory
     * case there is no way out except retrying.
     */
    private static void showDownloadFailure(
            Activity activity,
            JSONObject payload,
            Completion completion,
            boolean mandatory
    ) {
        if (!isActivityUsable(activity)) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("安全更新未完成")
                .setMessage("下载或安全校验失败，请检查网络后重试。")
                .setPositiveButton("重试", (dialog, which) -> download(activity, payload, completion, mandatory));
        if (!mandatory) {
            builder.setNegativeButton("稍后", (dialog, which) -> completion.continueApp());
            builder.setOnCancelListener(dialog -> completion.continueApp());
        }
        AlertDialog dialog = builder.create();
        dialog.setCancelable(!mandatory);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Must run on the UI thread. Without install permission it opens the system settings page for
     * this package instead.
     */
    private static void install(Activity activity, File target) {
        if (!isActivityUsable(activity)) {
            return;
        }
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            // Remembered so resumePendingInstall can continue once the permission is granted.
            pendingApk = target;
            activity.startActivity(new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + activity.getPackageName())
            ));
            Toast.makeText(activity, "请允许三睿通安装本次安全更新", Toast.LENGTH_LONG).show();
            return;
        }
        pendingApk = null;
        // The authority must match a FileProvider declared with this package name plus ".updates",
        // or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(
                activity,
                activity.getPackageName() + ".updates",
                target
        );
        Intent install = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(install);
    }

    /**
     * Returns false only when nothing is pending or the file is gone. It returns true even if the
     * activity is unusable or permission is still missing; in that case the file stays pending.
     */
    static boolean resumePendingInstall(Activity activity) {
        if (pendingApk == null || !pendingApk.isFile()) {
            return false;
        }
        if (!isActivityUsable(activity)) {
            return true;
        }
        if (activity.getPackageManager().canRequestPackageInstalls()) {
            install(activity, pendingApk);
        }
        return true;
    }

    /**
     * Example: SocketTimeoutException gives UPDATE_NETWORK, any SecurityException thrown above
     * gives UPDATE_SECURITY, and a JSON parse error falls back to the caller's kind.
     */
    private static String updateDiagnosticKind(Exception exception, String fallback) {
        if (exception instanceof SSLException) {
            return "UPDATE_TLS";
        }
        if (exception instanceof SocketTimeoutException
                || exception instanceof UnknownHostException) {
            return "UPDATE_NETWORK";
        }
        if (exception instanceof SecurityException) {
            return "UPDATE_SECURITY";
        }
        return fallback;
    }

    /**
     * Looks up this app's own package; a lookup failure propagates and is handled by the download
     * catch.
     */
    private static String installedCertificate(Activity activity) throws Exception {
        PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(
                activity.getPackageName(),
                signatureFlags()
        );
        return certificate(packageInfo);
    }

    /**
     * getPackageArchiveInfo returns null when the file cannot be parsed as a package, which counts
     * as a security failure.
     */
    private static String archiveCertificate(Activity activity, File apk) throws Exception {
        PackageInfo packageInfo = activity.getPackageManager().getPackageArchiveInfo(
                apk.getAbsolutePath(),
                signatureFlags()
        );
        if (packageInfo == null) {
            throw new SecurityException("Unreadable APK");
        }
        return certificate(packageInfo);
    }

    /**
     * On Android P and later the signers come from signingInfo, earlier from signatures. Exactly
     * one signer is required, and the result is the lowercase hex SHA-256 of that certificate's
     * encoded bytes.
     */
    private static String certificate(PackageInfo packageInfo) throws Exception {
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            signatures = packageInfo.signingInfo == null
                    ? null
                    : packageInfo.signingInfo.getApkContentsSigners();
        } else {
            signatures = packageInfo.signatures;
        }
        if (signatures == null || signatures.length != 1) {
            throw new SecurityException("Unexpected APK signer count");
        }
        return toHex(MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray()));
    }

    /**
     * Must match the field certificate reads on the same SDK level, or the signer array would be
     * absent.
     */
    private static int signatureFlags() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
    }

    /**
     * Null or empty gives an empty string, which fails the length-64 check. Colons are removed and
     * the text is lowercased, so "AB:CD" becomes "abcd".
     */
    private static String normalizeHex(String value) {
        return TextUtils.isEmpty(value) ? "" : value.replace(":", "").trim().toLowerCase(Locale.US);
    }

    private static String toHex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte value : bytes) {
            // For a byte, %02x formats the unsigned value, so -1 becomes "ff" and a 32-byte digest
            // yields 64 characters.
            result.append(String.format(Locale.US, "%02x", value));
        }
        return result.toString();
    }

    /**
     * All members are static; the private constructor keeps the class from being instantiated.
     */
    private UpdateManager() {
    }
}
