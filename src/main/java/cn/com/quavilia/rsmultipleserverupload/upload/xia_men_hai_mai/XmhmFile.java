/*
 * Sends one test file to the platform in two stages and reports the outcome through rsListener.
 * uploadFile first posts the file bytes as Base64 to base64/upload, whose reply supplies addr,
 * then builds a registration record joining that addr, a wave-form URL and the project, bridge and
 * pile chosen in HomeActivity, and posts it to pile/uploadData. Each stage gets at most two
 * attempts, and msg and addr are instance fields written by the request methods and read
 * afterwards, so the upload has to succeed before the record is built.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.xia_men_hai_mai;

import android.util.Base64;

import cn.com.quavilia.rsmultipleserverupload.activities.HomeActivity;
import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.Server;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.RsListener;
import cn.com.quavilia.rsmultipleserverupload.utils.MD5;
import cn.com.quavilia.rsmultipleserverupload.utils.TimeUtil;
import cn.com.quavilia.rsmultipleserverupload.utils.WebServiceUtil;

import java.io.IOException;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

//上传文件
public class XmhmFile extends XmhmService {
    /**
     * Server address from the last successful Base64 upload, set only by uploadOriginBytes(String,
     * String) and read by createDataJon; it stays null until then.
     */
    private String addr;
    public String msg = "请求失败";

    private String waveFormUrl = "";

    public XmhmFile(RsListener rsListener, FileInfo fileInfo, ServerInfo serverInfo) {
        super(rsListener, fileInfo, serverInfo);
    }

    @Override
    public void uploadFile() {
        //上传首先要转换为json并转换为base64uft-8上传,所以在此进行base64的转换
        byte[] oldBytes = fileInfo.getData((byte) 1);
        // NO_WRAP keeps the encoded text free of line breaks, so it embeds as one JSON string
        // value.
        String strBase64 = Base64.encodeToString(oldBytes, Base64.NO_WRAP);

        //第一步，上传文件
        int base64UploadState = -1;
        // Two attempts at most: the loop stops on the first 0, so a transient failure gets one
        // retry before the error is reported.
        int base64UploadCount = 2;//默认可以重试的次数
        while (base64UploadState != 0 && base64UploadCount > 0) {
            base64UploadState = uploadOriginBytes(fileInfo.getFileName(), strBase64);
            base64UploadCount--;
        }

        // After two failures the listener gets the last state (-1) and the msg set by that
        // attempt, and no registration is tried.
        if (base64UploadState != 0) {
            rsListener.onEnd(serverInfo, fileInfo, base64UploadState, msg);
            return;
        }
        rsListener.onProgress(40);

        //第二步，登记文件
        String fileUUID = getSelfUUID(fileInfo.getMachineId(), fileInfo.getSerialNo(), fileInfo.getTestTime(), fileInfo.getPileNo());
        // Default 4 also covers any file type not named in the switch; for example
        // FILE_TYPE_DC_PIT maps to 2 and FILE_TYPE_DC_HIG to 3.
        int waveType = 4;//超声
        switch (fileInfo.getFileType()) {
            case FileInfo.FILE_TYPE_SB: //超声
                waveType = 4;
                break;
            case FileInfo.FILE_TYPE_DC_HIG: //高应变
                waveType = 3;
                break;
            case FileInfo.FILE_TYPE_DC_LOW: //静载
            case FileInfo.FILE_TYPE_DC_PIT: //静动
                waveType = 2;
                break;
        }
        // Takes the WebIP of the first additional server whose ServerType is 8; with none found it
        // stays "", and the wave URL then begins with "/query".
        String servicesIp = "";
        for (Server server : WebServiceUtil.additionalServers) {
            if (server.ServerType == 8) {
                servicesIp = server.WebIP;
                break;
            }
        }
        waveFormUrl = getWaveUrl(servicesIp, fileUUID, waveType);

        // If the JSON cannot be built, jsonStr stays null, registration is skipped and onEnd
        // receives the upload's state of 0 together with the upload's msg.
        String jsonStr = null;
        try {
            jsonStr = createDataJon();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        int postDataState = -1;
        // Registration also gets two attempts; its state is the server's code as returned, so any
        // nonzero code, not only -1, counts as a failure and triggers the retry.
        int msgSendCount = 2;//默认可以重试的次数
        if (jsonStr != null) {
            while (postDataState != 0 && msgSendCount > 0) {
                postDataState = uploadOriginBytes(jsonStr);
                msgSendCount--;
            }
            base64UploadState = postDataState;
        }
        rsListener.onEnd(serverInfo, fileInfo, base64UploadState, msg);
    }

    //生成数据登记的Json
    private String createDataJon() throws JSONException {
        //{"data":{"reportId":"a9f8c540db6th78f7","projectId":"1","pileId":"0433f721-2d65-45ba-ab31-4c98a190a769","completeType":"1","testDate":1501296500000,"bridgeId":"dededb96-d296-46d9-9acc-98cf445845f1","testimageAddr":"","testReportAddr":"","waveFormUrl":"","ultrasonicAddr":"","lowStrainAddr":""}}
        JSONObject jsonObject = new JSONObject();
        // A random UUID with its hyphens removed leaves 32 lowercase hex characters.
        jsonObject.put("reportId", UUID.randomUUID().toString().replace("-", ""));//全部字母小写，0到9，a到f
        // Project, bridge and pile come from selections held in HomeActivity's static fields; an
        // absent selection sends an empty string.
        jsonObject.put("projectId", HomeActivity.xmhmProject != null ? HomeActivity.xmhmProject.projectId : "");//项目Id
        jsonObject.put("pileId", getPileId(fileInfo.getPileNo()));//桩Id
        jsonObject.put("completeType", "1");//检测类型 1抽检 0完整性
        // Integer division truncates to a multiple of 100,000 ms: 1501296512345 / 100000 * 100000
        // gives 1501296500000.
        jsonObject.put("testDate", TimeUtil.getTimeLongByTestTime(fileInfo.getTestTime()) / 100000 * 100000);//检测时间 毫秒时间戳
        jsonObject.put("bridgeId", HomeActivity.xmhmBridge != null ? HomeActivity.xmhmBridge.bridgetId : "");//桥Id

        jsonObject.put("testimageAddr", "");//桩头检测图像
        jsonObject.put("testReportAddr", "");//静载检测报告
        jsonObject.put("waveFormUrl", waveFormUrl);//波形路径

        // The stored addr goes into ultrasonicAddr for FILE_TYPE_SB files and into lowStrainAddr
        // for every other type, with the other field left empty.
        if (fileInfo.getFileType() == FileInfo.FILE_TYPE_SB) {
            jsonObject.put("ultrasonicAddr", addr);//超声检测文件
            jsonObject.put("lowStrainAddr", "");//低应变检
        } else {
            jsonObject.put("ultrasonicAddr", "");//超声检测文件
            jsonObject.put("lowStrainAddr", addr);//低应变检
        }

        JSONObject jsonObjectFinal = new JSONObject();
        jsonObjectFinal.put("data", jsonObject);
        return jsonObjectFinal.toString();
    }

    //根据桩名列表获得桩Id
    private String getPileId(String pileNo) {
        // The first pile in HomeActivity.xmhmPileList whose pileNo equals the file's pile number
        // wins; otherwise the single selected HomeActivity.xmhmPile is used, and with neither the
        // result is empty.
        if (HomeActivity.xmhmPileList != null) {
            for (XmhmPile xmhmPile : HomeActivity.xmhmPileList) {
                if (xmhmPile.pileNo.equals(pileNo)) {
                    return xmhmPile.pileId;
                }
            }
        }

        if (HomeActivity.xmhmPile != null) {
            return HomeActivity.xmhmPile.pileId;
        }

        return "";
    }

    //得到波形路径
    public static String getWaveUrl(String sbServiceIp, String fileUUID, int waveType) {
        String token = MD5.getMD5(sbServiceIp + fileUUID);
        String strUrl = "%s/query/dataurl/?act=pile&type=%d&id=%s&t=%s";
        return String.format(strUrl, sbServiceIp, waveType, fileUUID, token);
    }

    //上传base64文件
    public int uploadOriginBytes(String fileName, String fileData) {
        if (!unit.isTokenValid()) {
            String loginResult = new XmhmLogin(server.RegionName).login(server.UserName, server.Password);
            if (!loginResult.equals("true")) {
                msg = "请求失败，账号验证失败";
                return -1;
            }
        }

        OkHttpClient client;
        RequestBody requestBody;
        Request request;
        Response response;

        client = new OkHttpClient();
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("fileName", fileName);
            jsonObject.put("fileData", fileData);
        } catch (JSONException e1) {
            e1.printStackTrace();
            msg = "请求失败，生成请求信息失败";
            return -1;
        }

        MediaType mediaType = MediaType.parse("application/json");
        requestBody = RequestBody.create(mediaType, jsonObject.toString());
        request = new Request.Builder().addHeader("Accept", "application/json").addHeader("Cookie", unit.token).url(url + "base64/upload").post(requestBody).build();
        try {
            response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                response.close();
                msg = "请求失败，服务器或有故障";
                return -1;
            }
            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                msg = "请求失败，服务器或有故障";
                return -1;
            }

            String result = responseBody.string();
            try {
                jsonObject = new JSONObject(result);
                int code = jsonObject.getInt("code");
                // msg takes the server's description before code is checked, so on success it
                // holds the reply's own text, which uploadFile passes on to the listener.
                msg = jsonObject.getString("description");
                if (code != 0) return -1;

                jsonObject = jsonObject.getJSONObject("data");
                // Success needs code 0 and a readable data.addr; a reply without addr fails the
                // attempt even though code was 0.
                addr = jsonObject.getString("addr");
                return 0;
            } catch (JSONException e) {
                e.printStackTrace();
                msg = "获取失败，无法解析平台给的请求结果";
                return -1;
            }

        } catch (IOException e) {
            e.printStackTrace();
            msg = "请求失败，服务器或有故障";
            return -1;
        }
    }

    //登记数据
    public int uploadOriginBytes(String jsonString) {
        if (!unit.isTokenValid()) {
            String loginResult = new XmhmLogin(server.RegionName).login(server.UserName, server.Password);
            if (!loginResult.equals("true")) {
                msg = "请求失败，账号验证失败";
                return -1;
            }
        }

        OkHttpClient client;
        RequestBody requestBody;
        Request request;
        Response response;

        client = new OkHttpClient();
        MediaType mediaType = MediaType.parse("application/json");
        requestBody = RequestBody.create(mediaType, jsonString);
        request = new Request.Builder().addHeader("Accept", "application/json").addHeader("Cookie", unit.token).url(url + "pile/uploadData").post(requestBody).build();
        try {
            response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                response.close();
                msg = "请求失败，服务器或有故障";
                return -1;
            }
            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                msg = "请求失败，服务器或有故障";
                return -1;
            }

            String result = responseBody.string();
            try {
                JSONObject jsonObject = new JSONObject(result);
                int code = jsonObject.getInt("code");
                msg = jsonObject.getString("description");
                // Unlike the Base64 upload, the code is returned unchanged, so the caller sees the
                // server's own nonzero codes.
                return code;
            } catch (JSONException e) {
                e.printStackTrace();
                msg = "获取失败，无法解析平台给的请求结果";
                return -1;
            }

        } catch (IOException e) {
            e.printStackTrace();
            msg = "请求失败，服务器或有故障";
            return -1;
        }
    }
}
