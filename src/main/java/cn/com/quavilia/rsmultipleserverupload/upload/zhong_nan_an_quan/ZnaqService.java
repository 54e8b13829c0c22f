/*
 * Sends upload data to a server over HTTP with OkHttp and turns each reply into a SendResult.
 * sendZnaqJsonMessage posts a JSON string to url plus a method path. sendFileToServer first writes
 * the current file's bytes to external storage through saveDataToSdCard, then posts that file as a
 * multipart form together with pileNo and serialNo. Both senders map the reply the same way: an
 * HTTP 200 body is parsed as JSON, any other status becomes the result code, and an I/O failure
 * gives -10001. pileNo and serialNo are read as form values, so they need to be set before
 * sendFileToServer is called.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.zhong_nan_an_quan;

import android.os.Environment;

import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.upload.base.SendResult;
import cn.com.quavilia.rsmultipleserverupload.upload.base.UploadService;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.RsListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds on UploadService and uses its inherited url, fileInfo, czData and ckData; none of these
 * are assigned in this class.
 */
public class ZnaqService extends UploadService {
    protected final String METHOD_NAME_BASE_JSON = "api/index/basedata";//JSON所要使用的方法名

    /**
     * sendFileToServer appends this path to url; the JSON sender takes its path as a parameter
     * instead.
     */
    protected final String METHOD_NAME_FILE_DATA = "api/index/graphicdata";//文件数据所要使用的方法名

    protected String serverMessage = null;
    protected String message = null;
    /**
     * Sent as the PileNo form field by sendFileToServer, together with serialNo as SerialNo.
     */
    protected String pileNo = null;     //桩编号
    protected String serialNo = null;


    public ZnaqService(RsListener rsListener, FileInfo fileInfo, ServerInfo serverInfo) {
        super(rsListener, fileInfo, serverInfo);
    }

    @Override
    public void uploadFile() {
        super.uploadFile();
    }

    /**
     * 不带文件上传
     *
     * @param methodName 最终的请求URL就是由url和methodName进行拼接的
     * @param codeKeys   获取结果代码的键值数组
     */
    protected SendResult sendZnaqJsonMessage(String json, String methodName, String[] codeKeys, String[] messageKeys, String[] dataKeys) {
        SendResult sendResult = new SendResult();
        // A new client is built on each call, so this request runs with OkHttp's default timeouts,
        // unlike the longer ones used for the file upload.
        OkHttpClient okHttpClient = new OkHttpClient();
        MediaType mediaType = MediaType.parse("application/json");
        RequestBody requestBody = RequestBody.create(mediaType, json);
        Request request = new Request.Builder()
                .url(this.url + methodName)
                .post(requestBody)
                .build();
        try {
            // execute() is synchronous and blocks the calling thread until a response arrives or
            // an IOException is thrown.
            Response response = okHttpClient.newCall(request).execute();
            int serverCode = response.code();
            // A non-200 body is never read, so it is closed here; the 200 path reads it with
            // string(), which closes it.
            if (serverCode != 200 && response.body() != null) {
                response.body().close();
            }
            if (serverCode == 200) {
                ResponseBody responseBody = response.body();
                // When there is no body this placeholder is parsed instead; it is not JSON, so the
                // parse fails and the result becomes -100006.
                String resultString = "服务器没有返回任何信息";
                if (responseBody != null) {
                    resultString = responseBody.string();
                }
                try {
                    JSONObject jsonObject = new JSONObject(resultString);
                    sendResult.resultCode = getInt(jsonObject, codeKeys);
                    // A server code of 1 is reported as 0, and any other value is passed through
                    // unchanged: for example, 1 becomes 0 and 2 stays 2.
                    if (sendResult.resultCode == 1) {
                        sendResult.resultCode = 0;
                    }
                    sendResult.resultMessage = getString(jsonObject, messageKeys);
                    // This keeps resultMessage non-null whenever the reply parsed as JSON.
                    if (sendResult.resultMessage == null) {
                        sendResult.resultMessage = "无法解析响应结果中的提示信息";
                    }
                    // With null dataKeys, resultData keeps whatever value a new SendResult starts
                    // with.
                    if (dataKeys != null) {
                        sendResult.resultData = getObject(jsonObject, dataKeys);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    sendResult.resultCode = -100006;
                    sendResult.resultMessage = "解析响应结果时出错";
                } catch (Exception e) {
                    e.printStackTrace();
                    sendResult.resultCode = -100007;
                    sendResult.resultMessage = "请求返回的结果不是标准的JSON格式，无法解析结果";
                }

            } else {
                // The HTTP status becomes the code (for example 500), so positive codes other than
                // 0 come from HTTP, while the local failures use negative codes.
                sendResult.resultCode = serverCode;
                sendResult.resultMessage = "服务器状态码异常：" + serverCode;
            }
        } catch (IOException e) {
            e.printStackTrace();
            sendResult.resultCode = -10001;
            sendResult.resultMessage = "请求异常";
        }
        return sendResult;
    }

    public SendResult sendFileToServer(String[] codeKeys, String[] messageKeys, String[] dataKeys) throws JSONException {
        SendResult sendResult = new SendResult();
        // The file must exist on storage before the request is built; if the folder or the write
        // fails, -5 is returned and nothing is sent.
        File file = saveDataToSdCard();
        if (file == null || !file.exists()) {
            sendResult.resultCode = -5;
            sendResult.resultMessage = "无法在存储卡上生成文件";
            return sendResult;
        }
        RequestBody fileBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        // The form has three parts: the file under "file" with its own name, followed by PileNo
        // and SerialNo.
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), fileBody)
                .addFormDataPart("PileNo", pileNo)
                .addFormDataPart("SerialNo", serialNo)
                .build();


        Request request = new Request.Builder()
                .url(url + METHOD_NAME_FILE_DATA)
                .post(requestBody)
                .build();

        // This client allows 100 s to connect and 150 s to write the file body; the read timeout
        // keeps its default.
        OkHttpClient  okHttpClient = new OkHttpClient.Builder()
               .connectTimeout(100, TimeUnit.SECONDS)//设置连接超时时间
                .writeTimeout(150, TimeUnit.SECONDS)//设置写入超时时间
                .build();
        try {
            Response response = okHttpClient.newCall(request).execute();
            int serverCode = response.code();
            // The reply is handled exactly as in sendZnaqJsonMessage, with the same codes and
            // messages.
            if (serverCode != 200 && response.body() != null) {
                response.body().close();
            }

            if (serverCode == 200) {
                ResponseBody responseBody = response.body();
                String resultString = "服务器没有返回任何信息";
                if (responseBody != null) {
                    resultString = responseBody.string();
                }
                try {
                    JSONObject jsonObject = new JSONObject(resultString);
                    sendResult.resultCode = getInt(jsonObject, codeKeys);
                    if (sendResult.resultCode == 1) {
                        sendResult.resultCode = 0;
                    }
                    sendResult.resultMessage = getString(jsonObject, messageKeys);
                    if (sendResult.resultMessage == null) {
                        sendResult.resultMessage = "无法解析响应结果中的提示信息";
                    }
                    if (dataKeys != null) {
                        sendResult.resultData = getObject(jsonObject, dataKeys);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    sendResult.resultCode = -100006;
                    sendResult.resultMessage = "解析响应结果时出错";
                } catch (Exception e) {
                    e.printStackTrace();
                    sendResult.resultCode = -100007;
                    sendResult.resultMessage = "请求返回的结果不是标准的JSON格式，无法解析结果";
                }

            } else {
                sendResult.resultCode = serverCode;
                sendResult.resultMessage = "服务器状态码异常：" + serverCode;
            }
        } catch (IOException e) {
            e.printStackTrace();
            sendResult.resultCode = -10001;
            sendResult.resultMessage = "请求异常";
        }
        return sendResult;
    }

    private File saveDataToSdCard() {
        // The folder is <external storage>/QuaviLia/<machineId>/<serialNo>/. A file with the same
        // name is replaced on every upload.
        File storeFolder = new File(Environment.getExternalStorageDirectory(), "QuaviLia" + File.separator + fileInfo.getMachineId() + File.separator + fileInfo.getSerialNo() + File.separator);
        String folderPath = storeFolder.getAbsolutePath();
        if (!storeFolder.exists()) {
            // A folder that cannot be created gives null, which sendFileToServer reports as -5.
            if (!storeFolder.mkdirs()) {
                return null;
            }
        }
        File file = new File(storeFolder.getAbsolutePath() + File.separator + fileInfo.getFileName());
        if (file.exists()) {
            // The result of delete() is ignored; opening the FileOutputStream below truncates an
            // existing file anyway.
            file.delete();
        }
        try {
            byte[] bytes;
            // CZ and CK files take the bytes already held in czData or ckData, and every other
            // type takes them from fileInfo.getData((byte) 1).
            switch (fileInfo.getFileType()) {
                case FileInfo.FILE_TYPE_CZ:
                    bytes = czData.fileData;
                    break;
                case FileInfo.FILE_TYPE_CK:
                    bytes = ckData.fileData;
                    break;
                default:
                    bytes = fileInfo.getData((byte) 1);
                    break;
            }
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            // The finally block closes the stream even when write fails; the IOException then
            // reaches the outer catch and null is returned.
            try {
                fileOutputStream.write(bytes);
                fileOutputStream.flush();
            } finally {
                fileOutputStream.close();
            }
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }


}
