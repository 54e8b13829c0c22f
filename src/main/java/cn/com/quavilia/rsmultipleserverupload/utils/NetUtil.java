/*
 * Finds an IPv4 address for the device. It first asks ConnectivityManager for an active, connected
 * network, and only if there is one does it scan the network interfaces.
 */
package cn.com.quavilia.rsmultipleserverupload.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class NetUtil {

    /**
     * The device's IPv4 address on its connected network; null when there is no network.
     */
    public static String getIPAddress(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // No active network, or one that is not connected, returns null before any interface is
        // scanned.
        if (info == null || !info.isConnected()) {
            return null;
        }
        try {
            // The result is the first non-loopback IPv4 address of any interface, in the order
            // getNetworkInterfaces lists them; IPv6 addresses are skipped.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            // A failing interface scan is printed and ends in null.
            e.printStackTrace();
        }
        return null;
    }
}
