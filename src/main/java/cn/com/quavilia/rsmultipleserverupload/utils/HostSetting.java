package cn.com.quavilia.rsmultipleserverupload.utils;

import java.nio.charset.StandardCharsets;

/**
 * The one setting that points the servers the code names by fixed address at another host, such
 * as the server stand-in on this machine: "host:port", from the system property rs.host or set
 * here directly. Unset, the default, every address stays as given.
 */
public class HostSetting {
    public static String host = System.getProperty("rs.host");

    /**
     * A URL gets http://host in place of its scheme and authority, and its non-ASCII characters
     * percent-encoded as Android's HTTP stack sends them; a bare host name (for a socket) gets the
     * host alone.
     */
    public static String apply(String address) {
        if (host == null || host.isEmpty()) {
            return address;
        }
        int scheme = address.indexOf("://");
        if (scheme < 0) {
            return host.split(":")[0];
        }
        int path = address.indexOf('/', scheme + 3);
        StringBuilder url = new StringBuilder("http://" + host);
        for (byte b : (path < 0 ? "" : address.substring(path)).getBytes(StandardCharsets.UTF_8)) {
            url.append(b < 0 ? String.format("%%%02X", b & 0xFF) : String.valueOf((char) b));
        }
        return url.toString();
    }
}
