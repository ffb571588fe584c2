/*
 * Turns a server address into a label of the form MY plus the first host label in upper case,
 * falling back to MY IPTV for empty, unparsable, numeric or port-bearing hosts.
 */
package zenretec.net;

import java.net.URI;
import java.util.Locale;

final class ServerBrand {
    static String name(String server) {
        try {
            String value = server == null ? "" : server.trim();
            if (value.isEmpty()) {
                return "MY IPTV";
            }
            // Without a scheme, URI treats the text as a path and getHost returns null.
            if (!value.contains("://")) {
                value = "https://" + value;
            }
            String host = new URI(value).getHost();
            if (host == null || host.isEmpty()) {
                return "MY IPTV";
            }
            host = host.toLowerCase(Locale.ROOT);
            if (host.startsWith("www.")) {
                host = host.substring(4);
            }
            // A bare IP or raw port must not be mistaken for the brand name.
            if (host.indexOf(':') >= 0 || host.matches("[0-9.]+")) {
                return "MY IPTV";
            }
            // Example: tv-box.example.com keeps tv-box, which becomes tv box and then MY TV BOX.
            String name = host.split("\\.")[0].replace('-', ' ').replace('_', ' ').trim();
            return name.isEmpty() ? "MY IPTV" : "MY " + name.toUpperCase(Locale.ROOT);
        } catch (Exception ignored) {
            return "MY IPTV";
        }
    }
}
