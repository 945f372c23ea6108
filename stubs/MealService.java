/*
 * Stand-in for the meal service's web server, which can't be had here: a small working
 * replacement on the JDK's com.sun.net.httpserver, serving https on 127.0.0.1 from
 * stubs/mealservice.p12. It signs users in from stubs/users.properties with a csrf token tied
 * to a session cookie, and serves update.json, migration.json and updates/NAME from its data
 * folder. Started by the tests and by the README's start command.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class MealService {
    private static final char[] PASSWORD = "mealpass".toCharArray();

    private final Path data;
    private final HttpsServer server;
    /** Session cookie value to {csrf token, signed-in user or null}. */
    private final Map<String, String[]> sessions = new ConcurrentHashMap<>();

    /** Starts the service on a free port of 127.0.0.1, serving the files under data. */
    public MealService(Path data) throws Exception {
        this.data = data;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream("stubs/mealservice.p12")) {
            keys.load(input, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, new SecureRandom());
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            try (exchange) {
                handle(exchange);
            }
        });
        server.start();
    }

    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean post = "POST".equals(exchange.getRequestMethod());
        String sessionId = sessionCookie(exchange);
        String[] session = sessionId == null ? null : sessions.get(sessionId);
        if (path.equals("/login") && !post) {
            if (session == null) {
                sessionId = UUID.randomUUID().toString();
                session = new String[] {UUID.randomUUID().toString(), null};
                sessions.put(sessionId, session);
                exchange.getResponseHeaders().add("Set-Cookie", "SESSION=" + sessionId + "; Path=/; Secure; HttpOnly");
            }
            send(exchange, 200, "text/html", "<form method=\"post\" action=\"/login\">"
                    + "<input type=\"hidden\" name=\"csrf\" value=\"" + session[0] + "\">"
                    + "<input name=\"username\"><input name=\"password\" type=\"password\">"
                    + "<button>Login</button></form>");
        } else if (path.equals("/login") && post) {
            Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String password = users().getProperty(String.valueOf(form.get("username")));
            boolean valid = session != null && session[0].equals(form.get("csrf"))
                    && password != null && password.equals(form.get("password"));
            if (valid) session[1] = form.get("username");
            redirect(exchange, valid ? "/" : "/login");
        } else if (path.equals("/")) {
            if (session == null || session[1] == null) {
                redirect(exchange, "/login");
            } else {
                send(exchange, 200, "text/html", "<p>" + session[1] + "</p><a href=\"/logout\">Logout</a>");
            }
        } else if (path.equals("/logout")) {
            if (sessionId != null) sessions.remove(sessionId);
            redirect(exchange, "/login");
        } else if (path.equals("/api/mobile/update") || path.equals("/api/mobile/migration")) {
            Path file = data.resolve(path.endsWith("update") ? "update.json" : "migration.json");
            if (Files.isRegularFile(file)) {
                send(exchange, 200, "application/json", Files.readString(file));
            } else if (path.endsWith("update")) {
                send(exchange, 200, "application/json", "{\"enabled\":false}");
            } else {
                send(exchange, 404, "text/plain", "Not found");
            }
        } else if (path.startsWith("/updates/") && Files.isRegularFile(data.resolve("updates").resolve(Path.of(path).getFileName()))) {
            Path file = data.resolve("updates").resolve(Path.of(path).getFileName());
            exchange.getResponseHeaders().add("Content-Type", "application/vnd.android.package-archive");
            exchange.sendResponseHeaders(200, Files.size(file));
            try (OutputStream output = exchange.getResponseBody()) {
                Files.copy(file, output);
            }
        } else {
            send(exchange, 404, "text/plain", "Not found");
        }
    }

    private Properties users() throws IOException {
        Properties users = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of("stubs/users.properties"))) {
            users.load(reader);
        }
        return users;
    }

    private static String sessionCookie(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", java.util.List.of())) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("SESSION")) return pair[1];
            }
        }
        return null;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String field : body.split("&")) {
            String[] pair = field.split("=", 2);
            if (pair.length == 2) {
                fields.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().add("Location", location);
        exchange.sendResponseHeaders(302, -1);
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}
