/*
 * Works out the service's base address. normalize turns a raw string into an http(s) address
 * without a trailing slash, or gives the fallback. readMigrationTarget asks the current service
 * whether it has moved and passes the answer through normalize with a null fallback, so its
 * callers get either a usable address or null.
 */
package com.mellenex.mealpass;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class ServerConnection {
    private ServerConnection() {
    }

    /** The value, trimmed and without trailing slashes, when it is an http(s) URL with a host; else fallback. */
    static String normalize(String value, String fallback) {
        if (value == null) return fallback;
        String url = value.trim();
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        try {
            URL parsed = new URL(url);
            boolean web = "https".equals(parsed.getProtocol()) || "http".equals(parsed.getProtocol());
            return web && !parsed.getHost().isEmpty() ? url : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /** The address the service announces it has moved to, or null. Never throws. */
    static String readMigrationTarget(String baseUrl) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + "/api/mobile/migration")
                    .openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(12000);
            connection.setRequestProperty("User-Agent", "MellenexMealPass/1.1.1 Android");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            StringBuilder body = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) body.append(line);
            }
            // A missing base_url gives null, which normalize returns unchanged.
            return normalize(new JSONObject(body.toString()).optString("base_url", null), null);
        } catch (Exception ignored) {
            return null;
        }
    }
}
