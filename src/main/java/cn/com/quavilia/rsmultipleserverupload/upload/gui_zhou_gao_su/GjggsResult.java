/*
 * Sends a pile analysis result as JSON to the result endpoint on a background thread and reports
 * success or failure to a per-call listener on the thread that created this object.
 * uploadResultInfo queues a task that builds the JSON, calls sendJsonMessage until it returns 0 or
 * the attempts run out, and posts the last code to the handler. sendJsonMessage maps each HTTP
 * exchange to an integer code, and the handler turns code 0 into onComplete(true).
 */
package cn.com.quavilia.rsmultipleserverupload.upload.gui_zhou_gao_su;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.RsListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class GjggsResult extends GjggsService {
    public interface ISubmitResultListener {
        void onComplete(boolean bSuccess);
    }
    private ResultInfo resultInfo = null;
    /**
     * The no-argument Handler binds to the Looper of the thread constructing this object, so that
     * thread must have a Looper, and listener callbacks run there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                // arg1 carries the last sendJsonMessage code, and only 0 counts as success.
                case 0:
                    // obj holds the listener of the submit this result belongs to.
                    if (null != message.obj) {
                        ((ISubmitResultListener) message.obj).onComplete(0 == message.arg1);
                    }
                    break;
            }
        }
    };
    /**
     * With a single worker thread, submissions are sent one at a time in the order
     * uploadResultInfo was called.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(1);

    public GjggsResult(ServerInfo serverInfo) {
        super(serverInfo);
    }

    public GjggsResult(RsListener listener, FileInfo fileInfo, ServerInfo serverInfo) {
        super(listener, fileInfo, serverInfo);
    }

    /**
     * Each result is reported to the listener given with it. With no server, failure is reported
     * at once on the caller's thread.
     */
    public void uploadResultInfo(ResultInfo resultInfo1, ISubmitResultListener listener1) {
        // The field keeps only the latest submission; the task below reads the resultInfo1
        // parameter, so a queued submission is not affected by a later call.
        this.resultInfo = resultInfo1;

        if (null == server) {
            if (null != listener1) {
                listener1.onComplete(false);
            }
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject jsonObject = new JSONObject();
                try {
                    // Keys match the ResultInfo field names, the Reamrk spelling included.
                    jsonObject.put("TestCode", resultInfo1.TestCode);
                    jsonObject.put("EquipmentCode", resultInfo1.EquipmentCode);
                    jsonObject.put("PileCode", resultInfo1.PileCode);
                    jsonObject.put("AvgSpeed", resultInfo1.AvgSpeed);
                    jsonObject.put("Type", resultInfo1.Type);
                    jsonObject.put("Reamrk", resultInfo1.Reamrk);

                    Log.i("贵州高速分析结果json", jsonObject.toString());
                    int iResult = -1;
                    // iCount goes 2, 1, 0, giving at most three attempts, stopping at the first 0.
                    int iCount = 2;
                    while (iCount >= 0) {
                        if (iResult == 0)
                            break;

                        iResult = sendJsonMessage(url + IP_UPLOAD_RESULT, jsonObject.toString(), "POST");
                        --iCount;
                    }

                    Message message = new Message();
                    message.what = 0;
                    message.arg1 = iResult;
                    message.obj = listener1;
                    handler.sendMessage(message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * json数据的url请求
     *
     * @param strUrl  请求地址
     * @param strJson 请求的Json数据;
     * @param strMode 请求方式 post和get两种方式
     */
    public int sendJsonMessage(String strUrl, String strJson, String strMode) {
        // Returns 0 when the reply's Success is true and -1 when it is false. Any non-200 status
        // gives -2000. Any exception gives -2002: a 3-second connect or read timeout, malformed
        // JSON or a missing key, or a null strMode.
        int iResult = -1;
        HttpURLConnection connection = null;
        OutputStream outputStream = null;
        InputStream inputStream = null;
        try {
            connection = (HttpURLConnection) new URL(strUrl).openConnection();
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            outputStream = null;
            // A mode other than GET or POST sets nothing and leaves HttpURLConnection's default
            // GET.
            switch (strMode) {
                case "GET":
                    connection.setRequestMethod("GET");

                    break;
                case "POST":
                    connection.setRequestMethod("POST");
                    byte[] sbuf = strJson.getBytes("UTF-8");
                    // Content-Length is the UTF-8 byte count, not the character count, so Chinese
                    // text in the remark is counted correctly.
                    connection.setRequestProperty("Content-Length", String.valueOf(sbuf.length));
                    connection.setRequestProperty("Content-Type", "application/json"); //设置发送数据的格式
                    connection.setDoOutput(true);
                    outputStream = connection.getOutputStream();
                    outputStream.write(sbuf);
                    outputStream.flush();
                    break;
            }

            int responseCode = connection.getResponseCode();
            if (responseCode != 200) {
                // This return still runs the finally block, which closes the streams and
                // disconnects.
                return -2000; //请求未成功
            }

            inputStream = connection.getInputStream();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = inputStream.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            if (null != outputStream)
                outputStream.close();

            inputStream.close();
            connection.disconnect();
            // The raw reply is stored in the public response field before parsing, so it stays
            // available even when parsing fails.
            response = baos.toString("UTF-8");
            JSONObject jsonObject = new JSONObject(response);
            boolean bSuccess = jsonObject.getBoolean("Success");
            if (bSuccess) {
                iResult = 0;
            } else {
                iResult = -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            iResult = -2002;  //上传出异常
        } finally {
            if (null != outputStream) {
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                }
            }
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
            if (null != connection)
                connection.disconnect();
        }

        return iResult;
    }

    @Override
    public void uploadFile() {
        super.uploadFile();
    }
}
