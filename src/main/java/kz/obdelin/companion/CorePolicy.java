package kz.obdelin.companion;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** What the app accepts from outside: the panel's origin and the bank notifications it reads. */
final class CorePolicy {
    private static final Pattern COMMENT = Pattern.compile("(?:Сообщение|Комментарий):");
    /**
     * Matches a digit, then digits and ordinary, no-break or narrow no-break spaces, then an
     * optional one- or two-digit fraction after a dot or comma, then the tenge sign. For example,
     * «12 500,50 ₸» captures «12 500,50».
     */
    private static final Pattern AMOUNT = Pattern.compile("(\\d[\\d \\u00A0\\u202F]*(?:[.,]\\d{1,2})?)\\s*₸");
    /**
     * The lookbehind stops «от» from matching inside a longer word; the name runs to the end of
     * its line.
     */
    private static final Pattern SENDER = Pattern.compile("(?<!\\p{L})[Оо]т\\s+([^\\n]+)");

    private CorePolicy() {}

    /** Returns scheme://host[:port] in canonical form, or throws for anything but a bare origin. */
    static String validateOrigin(String value) {
        final URI uri;
        try { uri = new URI(value); } catch (URISyntaxException e) { throw new IllegalArgumentException(e); }
        final String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        final String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        final String path = uri.getRawPath() == null ? "" : uri.getRawPath();
        if (host.isEmpty() || uri.getRawUserInfo() != null || !(path.isEmpty() || path.equals("/"))
                || uri.getRawQuery() != null || uri.getRawFragment() != null) throw new IllegalArgumentException(value);
        // Plain http only reaches this phone itself, where a local panel may run.
        final boolean loopback = host.equals("localhost") || host.equals("127.0.0.1") || host.equals("[::1]");
        if (!scheme.equals("https") && !(scheme.equals("http") && loopback)) throw new IllegalArgumentException(value);
        final int port = uri.getPort();
        final boolean standard = port == -1 || port == (scheme.equals("https") ? 443 : 80);
        return scheme + "://" + host + (standard ? "" : ":" + port);
    }

    /**
     * Reads an incoming transfer: an amount in ₸ and a sender after «от», with an optional
     * comment after «Сообщение:» or «Комментарий:». Returns null for anything else.
     */
    static JSONObject transfer(String title, String text) throws JSONException {
        final String all = (title == null ? "" : title) + "\n" + (text == null ? "" : text);
        // Amount and sender are looked for before the comment, so its words can't stand in for them.
        final Matcher comment = COMMENT.matcher(all);
        final boolean commented = comment.find();
        final String head = commented ? all.substring(0, comment.start()) : all;
        final Matcher amount = AMOUNT.matcher(head), sender = SENDER.matcher(head);
        if (!amount.find() || !sender.find()) return null;
        // Separators are stripped and a comma becomes a dot, so «12 500,50» parses as 12500.5.
        final double value = Double.parseDouble(amount.group(1).replaceAll("[ \\u00A0\\u202F]", "").replace(',', '.'));
        // Trailing whitespace, commas and semicolons are cut, so «Айгерим К., » becomes «Айгерим
        // К.».
        final String name = sender.group(1).replaceAll("[\\s,;]+$", "").trim();
        if (value <= 0 || name.isEmpty()) return null;
        return new JSONObject().put("name", name).put("amount", value)
                .put("comment", commented ? all.substring(comment.end()).trim() : "");
    }
}
