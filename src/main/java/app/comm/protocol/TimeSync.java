/*
 * Keeps a network-derived clock by storing a server time together with the local time at which it
 * was obtained. currentTime adds the local time elapsed since then to the server value. syncAsync
 * performs the request on its own thread and tries a second endpoint only when the first yields no
 * body. If neither sets both values, it falls back to the local clock. httpGet does the GET and
 * returns the body as text, or null when the request fails before reading.
 */
package app.comm.protocol;

import cn.com.quavilia.rsmultipleserverupload.utils.HostSetting;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeSync {

    // ===== 取网络时间的地址 =====
    public static final String TIMESTAMP_URL = "https://api.m.taobao.com/rest/api3.do?api=mtop.common.getTimestamp";
    /**
     * Fallback endpoint, requested only when the first request returns null; its reply is read for
     * code and currentTime2.
     */
    public static final String MATERIAL_URL = "https://api.m.jd.com/client.action?functionId=queryMaterialProducts&client=wh5";

    /**
     * 同步完成时的本地时间戳（毫秒）
     */
    public static long syncMillis;
    /**
     * 同步得到的服务器时间（毫秒）
     */
    public static long serverMillis;

    // ---------- 手动设置 ----------
    public static long setSyncMillis(long millis) {
        // The setters return the stored value so calls can be chained, as in the fallback that
        // feeds setSyncMillis's result into setServerMillis.
        syncMillis = millis;
        return syncMillis;
    }

    public static long getSyncMillis() {
        return syncMillis;
    }

    public static long setServerMillis(long millis) {
        serverMillis = millis;
        return serverMillis;
    }

    public static long getServerMillis() {
        return serverMillis;
    }

    /**
     * Starts a new thread on every call and returns at once; until the request finishes,
     * currentTime keeps using whatever values were stored before.
     */
    public static void syncAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String strResult = TimeSync.httpGet(TimeSync.TIMESTAMP_URL);
                // The fallback endpoint is tried only when this request returned null. A reply
                // that parses but lacks the success marker, or that throws JSONException, leaves
                // the values untouched and the fallback unused.
                if (strResult != null) {
                    try {
                        JSONObject jObj = new JSONObject(strResult);
                        String strTemp = jObj.getString("ret");
                        // ret must contain the success marker, and data.t holds the server time as
                        // a decimal string.
                        if (strTemp.contains("成功")) {
                            // Both values are written under the class monitor, the same lock
                            // currentTime takes, so a reader does not pair a new sync time with an
                            // old server time.
                            synchronized (TimeSync.class) {
                                TimeSync.setSyncMillis(System.currentTimeMillis());
                                jObj = jObj.getJSONObject("data");
                                TimeSync.setServerMillis(Long.parseLong(jObj.getString("t")));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    strResult = TimeSync.httpGet(TimeSync.MATERIAL_URL);
                    if (strResult != null) {
                        try {
                            JSONObject jObj = new JSONObject(strResult);
                            String strTemp = jObj.getString("code");
                            if (strTemp.contains("0")) {
                                synchronized (TimeSync.class) {
                                    TimeSync.setSyncMillis(System.currentTimeMillis());
                                    TimeSync.setServerMillis(Long.parseLong(jObj.getString("currentTime2")));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } // if(strResult != null)else
                // If either value is still 0, both are set to the same local time T, so
                // currentTime returns T + (now - T), which is just the local clock.
                if (TimeSync.getServerMillis() == 0 || TimeSync.getSyncMillis() == 0) {
                    TimeSync.setServerMillis(TimeSync.setSyncMillis(System.currentTimeMillis()));
                }
            }
        }).start();
    }

    /**
     * The URL is first passed through HostSetting.apply. Returns null on a malformed URL, a
     * connection error, an error reading the status, a non-200 status, or a failure to open the
     * stream.
     */
    public static String httpGet(String strUrl) {
        URL url;
        HttpURLConnection conn;
        int responseCode;

        try {
            url = new URL(HostSetting.apply(strUrl));
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }

        try {
            conn = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        conn.setDoInput(true);
        conn.setDoOutput(false);
        conn.addRequestProperty("charset", "UTF-8");
        conn.addRequestProperty("Content-Type", "application/json");
        try {
            // A ProtocolException is only printed, and the request goes on with
            // HttpURLConnection's default method, which is GET.
            conn.setRequestMethod("GET");
        } catch (ProtocolException e) {
            e.printStackTrace();
        }
        // Connect and read each time out after 20 seconds; a timeout surfaces as IOException,
        // giving null before reading or ending the read loop.
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(20000);
        try {
            responseCode = conn.getResponseCode();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        if (responseCode != HttpURLConnection.HTTP_OK) {
            return null;
        }

        DataInputStream inputStream;
        try {
            inputStream = new DataInputStream(conn.getInputStream());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        StringBuilder buffer = new StringBuilder();
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        int len = 0;
        byte[] bytes = new byte[0x1000];
        for (; ; ) {
            try {
                // A read error ends the loop, and the bytes read so far are still returned as the
                // body.
                len = inputStream.read(bytes);
                if (len == -1)
                    break;
            } catch (IOException e) {
                // 读取失败时结束读取
                e.printStackTrace();
                break;
            }
            // Chunks of up to 4096 bytes are collected and decoded together with the platform
            // default charset.
            raw.write(bytes, 0, len);
        }
        buffer.append(raw.toString());
        try {
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buffer.toString();
    }

    /**
     * 获取当前时间
     */
    public static synchronized long currentTime() {
        // Example: serverMillis 1,000,000, syncMillis 999,000 and a local now of 999,500 give
        // 1,000,500; if either stored value is 0 the local clock is returned.
        return (serverMillis != 0 && syncMillis != 0)
                ? (serverMillis + (System.currentTimeMillis() - syncMillis))
                : System.currentTimeMillis();
    }

} // class TimeSync
