/*
 * Unit checks for the two pure policy functions: which origins are made canonical or refused, and
 * which notification texts become transfer events.
 */
package kz.obdelin.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Test;

public class CorePolicyTest {
    @Test public void originsAreCanonicalOrRefused() {
        // The scheme and host are lowercased, and the default port and the root path are dropped.
        assertEquals("https://panel.example", CorePolicy.validateOrigin("HTTPS://Panel.Example:443/"));
        assertEquals("https://panel.example:8443", CorePolicy.validateOrigin("https://panel.example:8443"));
        // Plain http passes only for loopback; here that is the bracketed IPv6 form with a
        // non-default port.
        assertEquals("http://[::1]:8080", CorePolicy.validateOrigin("http://[::1]:8080"));
        // Each is refused for one reason: non-loopback http, another scheme, user info, a path, a
        // query, a fragment, no scheme, or no host.
        for (String origin : new String[]{"http://panel.example", "ftp://panel.example", "https://user@panel.example",
                "https://panel.example/panel", "https://panel.example/?a=1", "https://panel.example#x", "panel.example", "https://"}) {
            try { CorePolicy.validateOrigin(origin); fail(origin); } catch (IllegalArgumentException expected) { }
        }
    }

    @Test public void onlyIncomingTransfersAreRead() throws Exception {
        // The comment contains «от» and an amount, but only the text before «Комментарий:» is
        // searched, so the name and amount come from the transfer.
        final JSONObject event = CorePolicy.transfer("Пополнение", "Перевод 12 500,50 ₸ от Айгерим К., Комментарий: от души 100 ₸");
        assertEquals("Айгерим К.", event.getString("name"));
        assertEquals(12500.5, event.getDouble("amount"), 0);
        assertEquals("от души 100 ₸", event.getString("comment"));
        assertEquals("", CorePolicy.transfer("Kaspi.kz", "Перевод 700 ₸ от Ерлан Б.").getString("comment"));
        assertNull(CorePolicy.transfer("Kaspi.kz", "Покупка 500 ₸ Magnum"));
        assertNull(CorePolicy.transfer("Kaspi.kz", "Код от Kaspi: 1234"));
        assertNull(CorePolicy.transfer("Kaspi.kz", "Перевод 0 ₸ от Ерлан Б."));
    }
}
