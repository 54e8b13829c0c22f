/*
 * Provides the shared HTTP layer for the uploaders in this package: endpoint paths, a response
 * buffer and sendMessage. sendMessage sends one request and turns the server's JSON answer into an
 * int where 0 means success. How success is read depends on the MessageType: a code of exactly
 * 200, a success flag, or a code of at least 1. Subclasses call sendMessage and, on 0, read the
 * raw body from response.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.hang_shao_yong_zhuang;

import android.util.Log;

import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.HsyzProject;
import cn.com.quavilia.rsmultipleserverupload.domain.Server;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.upload.base.UploadService;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.RsListener;
import cn.com.quavilia.rsmultipleserverupload.utils.HostSetting;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class HsyzService extends UploadService {
    /**
     * Static, so a single value is shared by every instance and thread in the process; nothing in
     * this class sets or reads it.
     */
    public static HsyzProject project;

    /**
     * The two consign paths already end in a query, so callers append parameters with '&'. The two
     * dc paths have none, and HsyzDc starts their query with '?'.
     */
    protected String IP_NAME_PROJECT = "/hsyglgc/hnthtConsignController.do?consign";
    protected String IP_PROJECT_SUBMIT = "/hsyglgc/hnthtConsignController.do?consignUsed";
    protected String IP_DC_BASE = "/hsyglgc/rest/lowstrain_baseController/savedybbase";
    protected String IP_DC_CHANNEL = "/hsyglgc/rest/dcChannelDataController/savedybsun";
    protected String IP_SB_DATA = "/rest/txd";

    protected enum MessageType {
        HANDLE_PROJECTS,
        UPLOAD_DC_BASE,
        UPLOAD_DC_CHANNEL,
        UPLOAD_SB
    }

    /**
     * Body of the most recent request that returned HTTP 200. It is set before JSON parsing and is
     * not cleared when a later call fails, so it can hold an older body.
     */
    protected String response;

    /**
     * Used for project queries, which need a server but no listener or file.
     */
    public HsyzService(Server server) {
        this.server = server;
    }

    public HsyzService(RsListener rsListener, FileInfo fileInfo, ServerInfo serverInfo) {
        super(rsListener, fileInfo, serverInfo);
    }

    /**
     * The headers argument is used as the request body: for POST it is sent as UTF-8 JSON, and
     * null sends no body. Returns 0 on success, -2000 for a non-200 status, -2002 for any
     * exception (an unreachable host or a body that is not JSON, for example), or a type-specific
     * failure code.
     */
    protected int sendMessage(String url, String headers, String method, MessageType type) {
        Log.i("请求", url);
        HttpURLConnection connection = null;
        try {
            URL httpURL = new URL(HostSetting.apply(url));
            connection = (HttpURLConnection) httpURL.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            OutputStream os = null;
            // A method other than GET or POST matches no case, so no method is set and
            // HttpURLConnection's default GET is used.
            switch (method) {
                case "GET":
                    connection.setRequestMethod("GET");
                    break;
                case "POST":
                    connection.setRequestMethod("POST");
                    if (headers != null) {
                        byte[] body = headers.getBytes(StandardCharsets.UTF_8);
                        connection.setRequestProperty("Content-Type", "application/json");
                        connection.setDoOutput(true);
                        os = connection.getOutputStream();
                        os.write(body);
                        os.flush();
                    }
                    break;
            }
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return -2000;
            }
            InputStream is = connection.getInputStream();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int bytesAvailable = buffer.length;
            int bytesRead;
            // Reads the body in chunks of up to 1024 bytes until end of stream, and decodes only
            // the whole collected body, so a multi-byte UTF-8 character is never split across
            // chunks.
            while ((bytesRead = is.read(buffer, 0, bytesAvailable)) != -1) {
                byteArrayOutputStream.write(buffer, 0, bytesRead);
            }
            if (os != null) {
                os.close();
            }
            is.close();
            connection.disconnect();
            response = new String(byteArrayOutputStream.toByteArray(), StandardCharsets.UTF_8);
            Log.i("响应", response);

            JSONObject object = new JSONObject(response);
            switch (type) {
                case HANDLE_PROJECTS:
                    if (object.getInt("code") == 200) {
                        return 0;
                    }
                    // For project calls a failed answer returns the server's own code, so a code
                    // of 500 comes back as 500.
                    return object.getInt("code");
                case UPLOAD_DC_BASE:
                case UPLOAD_DC_CHANNEL:
                    if (object.getBoolean("success")) {
                        return 0;
                    }
                    return -1;
                case UPLOAD_SB:
                    // Any code of 1 or more counts as success here, unlike the exact 200 required
                    // for project calls.
                    if (object.getInt("code") >= 1) {
                        return 0;
                    }
                    return -1;
                default:
                    // Every MessageType has its own case, so this default is not reached; a null
                    // type fails at the switch and ends in the -2002 catch.
                    return -2;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -2002;
        } finally {
            // Runs on every path, including the early -2000 and -2002 returns, so the connection
            // is released even when the body is never read.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
