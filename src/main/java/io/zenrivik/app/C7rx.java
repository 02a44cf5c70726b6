package io.zenrivik.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Client of the server's /__c7rx endpoints. Each request carries the configured session; any
 * non-2xx answer or failed connection is an IOException.
 */
final class C7rx {
    private static volatile String host = "";
    private static volatile String session = "";

    private C7rx() {}

    /**
     * host is the server's base URL (scheme://host:port), as the link gave it.
     */
    static void configure(String host, String session) {
        C7rx.host = host.replaceAll("/+$", "");
        C7rx.session = session;
    }

    static String get(String path) throws IOException { return request("GET", path, null); }
    static String post(String path) throws IOException { return request("POST", path, null); }
    static String postJson(String path, String json) throws IOException { return request("POST", path, json); }

    private static String request(String method, String path, String json) throws IOException {
        URL url = new URL(host + path + (path.contains("?") ? "&" : "?") + "session=" + URLEncoder.encode(session, "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        try {
            c.setRequestMethod(method);
            c.setConnectTimeout(5000);
            c.setReadTimeout(15000);
            if (json != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) { out.write(json.getBytes("UTF-8")); }
            }
            int code = c.getResponseCode();
            if (code < 200 || code > 299) throw new IOException(method + " " + path + ": HTTP " + code);
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
                return body.toString("UTF-8");
            }
        } finally {
            c.disconnect();
        }
    }
}
