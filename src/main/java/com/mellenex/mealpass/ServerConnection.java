package com.mellenex.mealpass;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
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
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                input.transferTo(body);
            }
            String target = new JSONObject(body.toString(StandardCharsets.UTF_8.name())).optString("base_url", null);
            return normalize(target, null);
        } catch (Exception ignored) {
            return null;
        }
    }
}
