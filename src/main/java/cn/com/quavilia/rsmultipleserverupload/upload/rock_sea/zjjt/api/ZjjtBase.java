/*
 * Provides the shared transport and the upload workflow for these requests. Each sendMessage call
 * opens a new POST connection to URL plus the command name, passed through HostSetting.apply. It
 * writes the JSON body, reads the whole response, and parses status, msg and data into the result,
 * resultMessage and resultData fields. Subclasses read those fields after the call, and each
 * request overwrites them. handleOtherProcess chains the steps: login, refresh the bill cache when
 * needed, notify the bill, then send the pile test, gathering any error messages.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.zjjt.api;

import android.util.Log;

import cn.com.quavilia.rsmultipleserverupload.domain.Server;
import cn.com.quavilia.rsmultipleserverupload.utils.HostSetting;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ZjjtBase {
    /**
     * The command is appended directly, so "VerificationTest" gives the path ending in
     * api/JDCJ/VerificationTest.
     */
    protected final String URL = "http://203.0.113.10:702/api/JDCJ/";
    private final String POST_REQUEST = "POST";
    /**
     * The attempt limit used by every subclass retry loop.
     */
    protected final int TRY_TIMES = 3;

    protected HttpURLConnection connection = null;
    protected boolean result = false;
    protected DataOutputStream dos = null;
    protected DataInputStream dis = null;
    public String resultMessage = "";
    protected String resultData = "";

    public ZjjtBase(){

    }

    public boolean sendMessage(String command , String json) throws IOException, JSONException {
        // Defaults set first, so a failure to open the connection leaves the network-error message
        // and empty data.
        resultMessage ="网络错误";
        resultData = "";
        try {
            // A failure to open the connection returns false instead of throwing. IOExceptions
            // from writing or reading propagate to the caller after the finally block runs.
            HandleHttp(command);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        try {
            dos = new DataOutputStream(connection.getOutputStream());
            dos.write(json.getBytes());
            dos.flush();

            dis = new DataInputStream(connection.getInputStream());
            byte[] contentBuffer = new byte[4096];
            int actualMessageLength = 0;
            // Reads in 4096-byte chunks until read returns -1 at the end of the stream.
            while(true){
                actualMessageLength = dis.read(contentBuffer);
                if(actualMessageLength != -1) {
                    content.write(contentBuffer, 0, actualMessageLength);
                }else{
                    break;
                }
            }
        } finally {
            // Streams are closed and the connection is disconnected whether the exchange succeeds
            // or throws.
            if (dos != null) {
                try { dos.close(); } catch (IOException e) { e.printStackTrace(); }
            }
            if (dis != null) {
                try { dis.close(); } catch (IOException e) { e.printStackTrace(); }
            }
            connection.disconnect();
        }
        String contentText = content.toString("UTF-8");

        Log.i("response#"+command,contentText);

        //JSON解析
        JSONObject responseJSON = new JSONObject(contentText);
        // A missing status, msg or data key throws JSONException, so result keeps its earlier
        // value. If data is an array, getString returns its JSON text, which
        // GetOnsiteSamplingBills parses again.
        result = responseJSON.getBoolean("status");
        resultMessage = responseJSON.getString("msg");
        resultData = responseJSON.getString("data");
        return result;
    }

    /**
     * Only configures the connection; it actually connects on getOutputStream. Connect and read
     * each time out after 20 seconds.
     */
    public void HandleHttp(String command) throws IOException {
        connection = (HttpURLConnection) new URL(HostSetting.apply(URL + command)).openConnection();
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.addRequestProperty("charset", "UTF-8");
        connection.addRequestProperty("Content-Type", "application/json");
        connection.setRequestMethod(POST_REQUEST);
        connection.setConnectTimeout(20*1000);
        connection.setReadTimeout(20 * 1000);
    }

    /**
     * Type codes passed as verificationTestType to the callback URL and returned by
     * OnsiteSamplingInfo.getType.
     */
    public static final int JY_TYPE = 1;
    public static final int DY_TYPE = 2;
    public static final int SC_TYPE = 4;

    /**
     * Returns null when every step succeeds, the login message when login fails, or the notify and
     * pile-test errors joined by a newline. For example, a failed notify with a successful pile
     * test returns just the notify error. The pile test runs whatever the notify outcome was. The
     * outcome of the cache refresh is not checked.
     */
    public static String handleOtherProcess(Server server, int verificationTestType, String serialNumber){
        String result = null;
        VerificationTest verificationTest = new VerificationTest();
        StringBuilder stringBuilder = new StringBuilder();
        if(verificationTest.login() == true){
            // Refreshes when the cache is empty or lacks this serial number; short-circuiting
            // skips the scan on an empty cache.
            if(GetOnsiteSamplingBills.getListSize() == 0 || ! GetOnsiteSamplingBills.isExit(serialNumber)){
                GetOnsiteSamplingBills getOnsiteSamplingBills = new GetOnsiteSamplingBills();
                getOnsiteSamplingBills.getOnsiteSamplingBills(GetOnsiteSamplingBills.SamplingStatus.ALL);
            }
            NotificationSampleBillCalled notificationSampleBillCalled = new NotificationSampleBillCalled();
            if(notificationSampleBillCalled.submit(new String[]{serialNumber}) == false){
                stringBuilder.append("提交流水号异常：");
                stringBuilder.append(notificationSampleBillCalled.resultMessage);
            }else{
                // A notified serial number is dropped from the cache, so the next call for it will
                // trigger a refresh.
                GetOnsiteSamplingBills.remove(serialNumber);
            }

            PileTest pileTest = new PileTest();
            if(pileTest.pileTest(server.WebIP,verificationTestType,serialNumber) == false){
                if(stringBuilder.length() > 0){
                    stringBuilder.append("\n");
                }
                stringBuilder.append("提交URL异常：");
                stringBuilder.append(pileTest.resultMessage);
            }

            if(stringBuilder.length() > 0){
                result = stringBuilder.toString();
            }
        }else{
            result = verificationTest.resultMessage;
        }
        return  result;
    }
}
