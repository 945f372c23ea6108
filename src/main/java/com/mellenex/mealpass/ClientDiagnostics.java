/*
 * Writes each diagnostic entry both to logcat and to a log file under the app's files directory,
 * rotating that file once it passes the size limit. Because record is synchronized on the class,
 * concurrent callers cannot interleave the size check, the rotation and the append.
 */
package com.mellenex.mealpass;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class ClientDiagnostics {
    /**
     * The limit is 256 * 1024 = 262144 bytes; it is checked before appending, so the file can end
     * up one entry larger than this.
     */
    private static final long MAX_BYTES = 256 * 1024;

    private ClientDiagnostics() {
    }

    static synchronized void record(Context context, String category, String detail) {
        // Line breaks become spaces so every entry stays on one line of the file; a null detail is
        // written as an empty field.
        String safeDetail = detail == null ? "" : detail.replace('\n', ' ').replace('\r', ' ');
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
                .format(new Date()) + "\t" + category + "\t" + safeDetail + "\n";
        Log.e("MellenexClient", line.trim());
        try {
            File directory = new File(context.getFilesDir(), "diagnostics");
            if (!directory.exists()) {
                directory.mkdirs();
            }
            File file = new File(directory, "mobile-client.log");
            // Rotate the log once it grows past the limit, keeping a single previous file.
            if (file.exists() && file.length() > MAX_BYTES) {
                File previous = new File(directory, "mobile-client.previous.log");
                if (previous.exists()) previous.delete();
                file.renameTo(previous);
            }
            try (FileOutputStream output = new FileOutputStream(file, true)) {
                output.write(line.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception error) {
            // Write failures are only logged, so record never throws to its callers.
            Log.e("MellenexClient", "Cannot persist diagnostics", error);
        }
    }
}
