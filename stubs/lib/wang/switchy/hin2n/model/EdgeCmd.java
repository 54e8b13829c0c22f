// Plain stand-in for the hin2n N2N VPN library (a VPN service over JNI that can't be had here): edge command helpers.
package wang.switchy.hin2n.model;

import java.util.Random;

public class EdgeCmd {

    /** A random unicast, locally administered MAC address, e.g. "02:1f:a4:00:7c:e9". */
    public static String getRandomMac() {
        byte[] mac = new byte[6];
        new Random().nextBytes(mac);
        mac[0] = (byte) ((mac[0] & 0xfc) | 0x02);
        StringBuilder sb = new StringBuilder();
        for (byte b : mac) {
            sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
