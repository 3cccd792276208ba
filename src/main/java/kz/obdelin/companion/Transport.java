/*
 * Sends one JSON POST, with an optional bearer token, over HttpURLConnection. It returns the
 * status with the whole response body decoded as UTF-8, read from the error stream for statuses of
 * 400 and above. The connection is disconnected whether the call succeeds or throws.
 */
package kz.obdelin.companion;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

final class Transport {
    static final class Response {
        final int status;
        final String body;

        Response(int status, String body) { this.status = status; this.body = body; }
    }

    /** POSTs JSON to the panel. An I/O failure throws; an HTTP error comes back as a status. */
    static Response post(String origin, String path, String token, String body) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(origin + path).openConnection();
        try {
            // Allows 15 s to connect and 20 s per read. A timeout surfaces as an IOException,
            // which Delivery records as no network.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
            try (OutputStream out = connection.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
            // This call sends the request and waits for the reply; an HTTP error status returns
            // normally instead of throwing.
            final int status = connection.getResponseCode();
            // Error statuses carry their body on the error stream, which may be absent.
            final InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            final ByteArrayOutputStream data = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    final byte[] buffer = new byte[8192];
                    // Copies 8 KiB at a time until read reports the end of the stream.
                    for (int n; (n = stream.read(buffer)) > 0; ) data.write(buffer, 0, n);
                }
            }
            return new Response(status, data.toString(StandardCharsets.UTF_8.name()));
        } finally {
            connection.disconnect();
        }
    }
}
