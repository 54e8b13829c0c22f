/*
 * Switches the device's Wi-Fi hotspot through hidden WifiManager methods reached by reflection,
 * and lists neighbour IPs from the kernel ARP table. startWifiAp builds a configuration with the
 * fixed SSID and password. closeWifiAp reads the current configuration back and turns it off, and
 * getApSSID reads the SSID, falling back to a nested profile field. Reflection failures are caught
 * inside each method, so callers get null, false or no action instead of an exception.
 */
package cn.com.quavilia.rsmultipleserverupload.utils;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class WifiApManager {
    private Context mContext;
    private WifiManager mWifiManager;
    public static final String SSID = "pithot";
    public static final String PASSWORD = "HOTSPOT_PASSWORD_PLACEHOLDER";

    /**
     * Resolves WifiManager once from the given context; closeWifiAp looks it up again instead of
     * using this field.
     */
    public WifiApManager(Context context) {
        this.mContext = context;
        this.mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * 开启wifi热点AP
     *
     * @param enabled true 时热点不使用密码，否则使用 WPA_PSK
     */

    public void startWifiAp(boolean enabled){

        Method method = null;
        try {
            // setWifiApEnabled is looked up by signature at runtime; if it is absent, the
            // exception is printed and nothing changes.
            method = mWifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);

            WifiConfiguration configuration = new WifiConfiguration();
            configuration.SSID = SSID;
            configuration.preSharedKey = PASSWORD;
            configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            configuration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            configuration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            // The argument only picks the key management; the hotspot is always switched on,
            // because true is passed to invoke below.
            if(enabled){
                configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            }else {
                configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            }
            configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

            method.invoke(mWifiManager, configuration,true);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 查询热点的ssid
     * @return
     */
    public String getApSSID() {
        String ssid = null;
        try {

            Method method = null;
            // A missing method or failed call throws, and the empty catch then makes the method
            // return null.
            method = mWifiManager.getClass().getDeclaredMethod("getWifiApConfiguration");
            if (method == null) {
                return null;
            }
            Object object = method.invoke(mWifiManager);
            if (object == null) {
                return  null;
            }
            WifiConfiguration wifiConfig = (WifiConfiguration) object;
            // The standard SSID field is used when set; only when it is null does the code read
            // SSID from inside the mWifiApProfile field.
            if (wifiConfig.SSID != null) {
                return wifiConfig.SSID;
            }
            Field field = WifiConfiguration.class.getDeclaredField("mWifiApProfile");
            if (field == null) {
                return null;
            }
            field.setAccessible(true);
            object = field.get(wifiConfig);
            field.setAccessible(false);
            if (object == null) {
                return null;
            }
            field = object.getClass().getDeclaredField("SSID");
            field.setAccessible(true);
            object = field.get(object);
            if (object == null) {
                return null;
            }
            field.setAccessible(false);
            ssid = (String) object;
        } catch (Exception e) {
        }

        return ssid;
    }
    /**
     * 判断wifiap是否是打开状态
     *
     * @return 热点是否开启（通过反射获取）
     */
    public boolean isWifiApEnabled(){
        boolean isWifiApEnabled = false;
        try {
            // Returns false when the hidden method is missing or the call fails.
            Method method = mWifiManager.getClass().getMethod("isWifiApEnabled");
            method.setAccessible(true);
            isWifiApEnabled = (boolean) method.invoke(mWifiManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isWifiApEnabled;
    }

    /**
     * 关闭WiFi ap热点
     *
     */
    public void closeWifiAp() {
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        // Does nothing unless the hotspot reports as on; otherwise passes the current
        // configuration back with false to turn it off.
        if(isWifiApEnabled()){
            try {
                Method method = wifiManager.getClass().getMethod("getWifiApConfiguration");
                method.setAccessible(true);

                WifiConfiguration config = (WifiConfiguration) method.invoke(wifiManager);

                Method method2 = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
                method2.invoke(wifiManager, config, false);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * 获取连入的所有手机IP地址
     *
     * @return ArrayList<String>
     */
    public ArrayList<String> getConnectedIP() {
        ArrayList<String> connectedIP = new ArrayList<String>();
        // The file has a header row, then one neighbour per line; splitting on runs of spaces puts
        // the address first, and the header row, whose first column is "IP", is skipped.
        try (BufferedReader br = new BufferedReader(new FileReader("/proc/net/arp"))) {
            String line;
            while ((line = br.readLine()) != null) {
                String[] splitted = line.split(" +");
                // Every row with at least four columns is counted, whatever its interface or
                // state.
                if (splitted != null && splitted.length >= 4) {
                    String ip = splitted[0];
                    if (ip.equalsIgnoreCase("ip")) {
                        continue;
                    }
                    connectedIP.add(ip);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // On a read error the addresses gathered so far are returned.
        return connectedIP;
    }

}
