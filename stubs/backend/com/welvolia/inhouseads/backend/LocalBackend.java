// Stand-in for the services the plug-in talks to and that cannot be had here: the ads backend
// (addInstalled, addInteraction, click tracking), the geo-IP service and the media host.
// One small HTTP server on 127.0.0.1: GET /geoip answers {"countryCode": ...} for the caller's
// address from the table below, other GETs serve files from a folder, and every POST is recorded
// (its path and its form field "data") and answered. Used by the tests and the example only.
package com.welvolia.inhouseads.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocalBackend {
    /** Address prefixes and their countries; the first match wins. */
    private static final String[][] COUNTRIES = {
            {"127.", "VN"},
            {"0:0:0:0:0:0:0:1", "VN"},
            {"192.0.2.", "US"},
            {"198.51.100.", "FR"},
            {"203.0.113.", "JP"},
    };

    /** A recorded POST: its path and its form field "data" (null when it has none). */
    public static class Post {
        public final String path;
        public final String data;

        Post(String path, String data) {
            this.path = path;
            this.data = data;
        }

        @Override
        public String toString() {
            return "POST " + path + " data=" + data;
        }
    }

    public final List<Post> posts = Collections.synchronizedList(new ArrayList<Post>());
    private final File folder;
    private final HttpServer server;

    /** Serves folder on 127.0.0.1:port; port 0 chooses a free one. */
    public LocalBackend(File folder, int port) throws IOException {
        this.folder = folder.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private static String country(String address) {
        for (String[] row : COUNTRIES) {
            if (address.startsWith(row[0]))
                return row[1];
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int code = 200;
        byte[] body;
        if ("POST".equals(exchange.getRequestMethod())) {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            posts.add(new Post(path, formField(form, "data")));
            body = "{\"result\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/geoip")) {
            String country = country(exchange.getRemoteAddress().getAddress().getHostAddress());
            String json = country == null ? "{\"status\":\"fail\"}" : "{\"countryCode\":\"" + country + "\"}";
            body = json.getBytes(StandardCharsets.UTF_8);
        } else {
            File file = new File(folder, path).getCanonicalFile();
            if (file.isFile() && file.getPath().startsWith(folder.getPath() + File.separator)) {
                body = Files.readAllBytes(file.toPath());
            } else {
                code = 404;
                body = new byte[0];
            }
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String formField(String form, String name) {
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name))
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
        }
        return null;
    }
}
