// Stand-in for the user's web panel, as the phone sees it: the three calls that the app makes and the
// pairing code that the panel hands the user. For tries and tests on this machine only; it binds
// 127.0.0.1. Run: java stubs/PanelServer.java [port]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PanelServer {
    private static final long CODE_LIFETIME = 10 * 60_000L;
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private final Map<String, Long> codes = new HashMap<>();
    private final Set<String> claimed = new HashSet<>();
    private final Set<Object> received = new HashSet<>();
    private final List<String> claims = new ArrayList<>();
    private final List<Map<String, Object>> events = new ArrayList<>();
    private int tests;
    private String token;
    // The account starts unpaid: only a test's own call to paid(true) changes that.
    private boolean paid;

    public PanelServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String origin() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    /** A fresh pairing code for this origin, in the DX1 form that the app reads. */
    public synchronized String code() {
        final String secret = secret();
        codes.put(secret, System.currentTimeMillis() + CODE_LIFETIME);
        final String envelope = "{\"origin\": \"" + origin() + "\", \"code\": \"" + secret + "\"}";
        return "DX1." + Base64.getUrlEncoder().withoutPadding().encodeToString(envelope.getBytes(StandardCharsets.UTF_8));
    }

    public synchronized void paid(boolean value) { paid = value; }

    /** Device names of the accepted claims. */
    public synchronized List<String> claims() { return new ArrayList<>(claims); }

    public synchronized int tests() { return tests; }

    public synchronized List<Map<String, Object>> events() { return new ArrayList<>(events); }

    public void stop() { server.stop(0); }

    private String secret() {
        final byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        int status;
        String answer = "{}";
        try {
            final Map<String, Object> body = Json.object(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            final String bearer = exchange.getRequestHeaders().getFirst("Authorization");
            final boolean known = token != null && ("Bearer " + token).equals(bearer);
            if (!exchange.getRequestMethod().equals("POST")) status = 405;
            else if (path.equals("/api/android/claim")) {
                final Object code = body.get("code");
                final Long expires = codes.get(code);
                if (claimed.contains(code)) status = 409;
                else if (expires == null || expires < System.currentTimeMillis()) status = 401;
                else if (!paid) status = 402;
                else {
                    claimed.add((String) code);
                    claims.add(String.valueOf(body.get("device_name")));
                    // A new claim replaces the earlier device, whose token is refused from now on.
                    token = secret();
                    answer = "{\"device_id\": \"" + secret() + "\", \"token\": \"" + token + "\"}";
                    status = 201;
                }
            } else if (path.equals("/api/android/test")) {
                status = !known ? 401 : !paid ? 402 : 202;
                if (status == 202) tests++;
            } else if (path.equals("/api/android/events")) {
                final Object name = body.get("name"), amount = body.get("amount");
                if (!known) status = 401;
                else if (!paid) status = 402;
                else if (!(name instanceof String) || ((String) name).isEmpty() || !(amount instanceof Double) || (Double) amount <= 0) status = 422;
                else if (!received.add(body.get("id"))) status = 200;
                else {
                    events.add(body);
                    System.out.println("alert: " + name + " · " + amount + " ₸ · " + body.get("comment"));
                    status = 201;
                }
            } else status = 404;
        } catch (RuntimeException e) {
            status = 400;
        }
        System.out.println(exchange.getRequestMethod() + " " + path + " → " + status);
        final byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    /** Reads one flat JSON object of strings, numbers, booleans and nulls. */
    private static final class Json {
        private final String text;
        private int at;

        private Json(String text) { this.text = text; }

        static Map<String, Object> object(String text) {
            final Json json = new Json(text);
            final Map<String, Object> map = new LinkedHashMap<>();
            json.expect('{');
            if (!json.next('}')) {
                do {
                    final String key = json.string();
                    json.expect(':');
                    map.put(key, json.value());
                } while (json.next(','));
                json.expect('}');
            }
            return map;
        }

        private boolean next(char c) {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
            if (at < text.length() && text.charAt(at) == c) { at++; return true; }
            return false;
        }

        private void expect(char c) { if (!next(c)) throw new IllegalArgumentException("expected " + c + " at " + at); }

        private Object value() {
            if (next('"')) { at--; return string(); }
            for (String word : new String[]{"true", "false", "null"}) {
                if (text.startsWith(word, at)) { at += word.length(); return word.equals("null") ? null : Boolean.valueOf(word); }
            }
            final int start = at;
            while (at < text.length() && "+-.eE0123456789".indexOf(text.charAt(at)) >= 0) at++;
            return Double.valueOf(text.substring(start, at));
        }

        private String string() {
            expect('"');
            final StringBuilder out = new StringBuilder();
            for (char c; (c = text.charAt(at++)) != '"'; ) {
                if (c != '\\') { out.append(c); continue; }
                c = text.charAt(at++);
                if (c == 'u') { out.append((char) Integer.parseInt(text.substring(at, at + 4), 16)); at += 4; }
                else out.append("bfnrt".indexOf(c) >= 0 ? "\b\f\n\r\t".charAt("bfnrt".indexOf(c)) : c);
            }
            return out.toString();
        }
    }

    public static void main(String[] args) throws IOException {
        final PanelServer panel = new PanelServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Panel stand-in: " + panel.origin());
        System.out.println("Pairing code (10 min, one claim): " + panel.code());
        System.out.println("The account is unpaid, so claim, test and events answer 402.");
    }
}
