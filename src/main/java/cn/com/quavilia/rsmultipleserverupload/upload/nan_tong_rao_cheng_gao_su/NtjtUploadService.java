package cn.com.quavilia.rsmultipleserverupload.upload.nan_tong_rao_cheng_gao_su;

import android.os.Environment;

import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.upload.base.UploadService;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.RsListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of NtjtDc and NtjtSb. Packets are posted as JSON and the data file as a multipart form;
 * every reply is JSON whose "code" is 0 on success and whose "msg" tells why not. The base
 * packet's reply carries the "serialNo" the later packets and the file are filed under.
 */
public class NtjtUploadService extends UploadService {
    /** The server's serial number for this upload, from the base packet's reply. */
    protected String dataSerial = null;
    /** This app's own id for the upload, sent with every packet. */
    protected String thirdSerialNo;
    /** The last message the server gave. */
    protected String message = "未知错误";

    public NtjtUploadService(RsListener rsListener, FileInfo fileInfo, ServerInfo serverInfo) {
        super(rsListener, fileInfo, serverInfo);
        thirdSerialNo = getUUID().replace("-", "");
    }

    protected int sendMessage(String url, String json) {
        return send(new Request.Builder().url(url).post(RequestBody.create(json, MediaType.parse("application/json"))).build());
    }

    protected int sendFile(String url, File file) {
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), RequestBody.create(file, MediaType.parse("application/octet-stream")))
                .build();
        return send(new Request.Builder().url(url).post(body).build());
    }

    /**
     * Returns the reply's code, -1000 when no reply came, -1005 when it isn't the expected JSON.
     */
    private int send(Request request) {
        String str;
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            str = response.body().string();
        } catch (Exception e) {
            e.printStackTrace();
            return -1000;
        }
        try {
            JSONObject json = new JSONObject(str);
            int code = json.getInt("code");
            message = json.optString("msg", message);
            if (code == 0 && json.has("serialNo")) {
                dataSerial = json.getString("serialNo");
            }
            return code;
        } catch (JSONException e) {
            e.printStackTrace();
            return -1005;
        }
    }

    protected String getMessageByCode(int code) {
        switch (code) {
            case 0:
                return "上传成功";
            case -1000:
                return "服务器无响应";
            case -1001:
                return "服务器未返回流水号";
            case -1002:
            case -1003:
                return "数据包生成失败";
            case -1004:
                return "无法在存储卡上生成数据文件";
            case -1005:
                return "响应结果不是标准的JSON格式";
            default:
                return message;
        }
    }

    /**
     * Writes the file's data under QuaviLia/machineId/serialNo/ on external storage; null on
     * failure.
     */
    protected File saveDataToSdCard() {
        File dir = new File(Environment.getExternalStorageDirectory(), "QuaviLia" + File.separator + fileInfo.getMachineId() + File.separator + fileInfo.getSerialNo());
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        File file = new File(dir, fileInfo.getFileName());
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(fileInfo.getData((byte) 1));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return file;
    }
}
