/*
 * Uploads one dynamic-test file to the remote server in three stages: a start package, one package
 * per channel, and a finish package. uploadFile logs in first when the shared static token is
 * empty. createDataBaseJson then turns the parsed document (sssDoc) and the task into JSON strings
 * held in fields, and upload sends them in order and reports the outcome through rsListener.onEnd.
 * The serial number returned for the start package is added to every later package, so channels
 * and finish are only sent after the start succeeds. Per-channel success flags let the channel
 * loop always pick the first unsent channel.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.ning_bo_di_ji;

import android.util.Log;

import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.SssDoc;
import cn.com.quavilia.rsmultipleserverupload.domain.Task;
import cn.com.quavilia.rsmultipleserverupload.receive.BitConverter;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.RsListener;
import cn.com.quavilia.rsmultipleserverupload.utils.TimeUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 动测数据上传类
 *
 */
public class NbUploadDc extends NbUploadService {
    /**
     * 开始包接口地址
     */
    public final String METHOD_NAME_START = "api/test/postLowStart";
    /**
     * 通道数据包接口地址
     */
    public final String METHOD_NAME_DATA = "api/test/postOnePasswayLowChannelData";
    /**
     * 结束包接口地址
     */
    public final String METHOD_NAME_END = "api/test/postLowFinish";
    /**
     * 文件名
     */
    public String mFileName = null;
    /**
     * 设备编号
     */
    public String mMachineId = null;
    /**
     * 流水号
     */
    public String mSerialNo = null;
    /**
     * 动测开始上传的Json
     */
    public String mStartJson = null;
    /**
     * 每个动测通道上传的Json
     */
    public String[] mChannelDataJson = null;
    /**
     * 动测结束上传的Json
     */
    public String mFinishJson = null;
    /**
     * 开始包是否上传成功
     */
    private boolean mStartSuccess = false;
    /**
     * 各通道数据是否上传成功
     */
    private boolean[] mChannelSuccess = null;
    /**
     * 结束包是否上传成功
     */
    private boolean mEndSuccess = false;

    /**
     * 实例化
     *
     * @param rsListener 监听器
     * @param fileInfo   上传的文件信息类
     * @param serverInfo 服务器信息类
     * @param uploadTask 任务类
     */
    public NbUploadDc(RsListener rsListener, FileInfo fileInfo,
                      ServerInfo serverInfo, Task uploadTask) {
        super(rsListener, fileInfo, serverInfo);
        // uploadTask supplies the task fields of the start package; createDataBaseJson refuses to
        // build anything when it is null.
        this.uploadTask = uploadTask;
    }

    @Override
    public void uploadFile() {
        // token is static in NbUploadService, so a login done by any instance, including the
        // NbUploadLogin created here, is reused by every later upload.
        if (token == null) {
            // 若没有登录信息，则先登录
            NbUploadLogin nbUploadLogin = new NbUploadLogin();
            String loginResult = nbUploadLogin.login(serverInfo.getUserName(), serverInfo.getPassword());
            // login returns the literal string "true" only on success; any other string is a
            // failure message, and the upload stops with code -500 before any JSON is built.
            if (!loginResult.equals("true")) {
                rsListener.onEnd(serverInfo, fileInfo, -500, "没有登录信息（且尝试登录失败）");
                return;
            }
        }

        // Building and sending are separate steps; a nonzero code here (-1001 for a missing task
        // or data, -1002 for a missing parsed document) goes straight to onEnd and nothing is
        // sent.
        ResultResponse createResultResponse = createDataBaseJson();

        if (createResultResponse.code != 0) {
            rsListener.onEnd(serverInfo, fileInfo, createResultResponse.code, createResultResponse.message);
            return;
        }
        // 数据准备结束，开始上传
        ResultResponse resultResponse = upload();
        rsListener.onEnd(serverInfo, fileInfo, resultResponse.code, resultResponse.message);
    }

    /**
     * 创建基本类Json数据，用于上传
     */
    public ResultResponse createDataBaseJson() {

        // The file name goes into every package as jy_wjm; a null name is replaced by "*.sss"
        // below rather than failing.
        mFileName = fileInfo.getFileName();

        ResultResponse resultResponse = new ResultResponse();

        if (uploadTask == null) {
            resultResponse.message = "无法创建请求参数，因为任务（Task）为空";
            resultResponse.code = -1001;
            return resultResponse;
        }

        // data and sssDoc are inherited from UploadService; the checks run in the order task,
        // data, sssDoc, and the first missing one decides the returned code and message.
        if (data == null) {
            resultResponse.message = "无法创建请求参数，因为文件数据（FileData）为空";
            resultResponse.code = -1001;
            return resultResponse;
        }

        if (mFileName == null) {
            mFileName = "*.sss";
        }

        if (sssDoc == null) {
            resultResponse.code = -1002;
            resultResponse.message = "非标准的动测文件格式";
            return resultResponse;
        }

        rsListener.onProgress(5);

        mMachineId = sssDoc.machineId;
        // channelsNum sizes the channel JSON array and is sent as both jy_zcs and jy_cysl.
        short channelNum = sssDoc.channelsNum;

        JSONObject objDC = null;
        // 创建开始发送的基本数据Json
        mStartJson = null;
        objDC = new JSONObject();
        try {
            objDC.put("token", token);
            objDC.put("jy_sbsmc", "DEMO|示例仪器");
            objDC.put("jy_sbxh", sssDoc.machineType == SssDoc.MachineType.KS ? "RS_KS" : "RS_WP");
            objDC.put("jy_sbxlh", sssDoc.machineId);
            objDC.put("jy_rwbh", uploadTask.getJy_rwbh());
            objDC.put("jy_ypbh", uploadTask.getJy_ypbh());
            // Sampling time, delay, sensitivity and length in the start package all come from
            // channel 0, so the document needs at least one channel here; the parsed time is
            // divided by 1000L before it is stored.
            objDC.put("jy_jcsj", TimeUtil.getTimeBySDFStr(sssDoc.channels[0].sampleTime) / 1000L);
            objDC.put("jy_jccs", "");
            objDC.put("jy_syffdm", 20);
            // jy_szlxdm depends on the diameter text: for example "800" has no "×" and gives 20,
            // while "400×500" gives 21.
            if (sssDoc.pileDiameter.indexOf("×") == -1) {
                objDC.put("jy_szlxdm", 20);
            } else {
                objDC.put("jy_szlxdm", 21);
            }
            objDC.put("jy_csybh", sssDoc.machineId);
            objDC.put("jy_szbh", sssDoc.pileNo);
            // 当前为第几次动测（初始为1）
            objDC.put("jy_dqcs", 1);
            objDC.put("jy_zcs", channelNum);
            objDC.put("jy_gcmc", uploadTask.getJc_gcxmmc());
            objDC.put("jy_wjm", mFileName);
            objDC.put("jy_wjlx", 0);
            objDC.put("jy_yszc", sssDoc.pileLength);
            objDC.put("jy_zj", sssDoc.pileDiameterA);
            // pileVelocity is cast to int, so the fraction is dropped: 3850.7 is sent as 3850.
            objDC.put("jy_ysbs", (int) sssDoc.pileVelocity);
            objDC.put("jy_gtlb", 0);
            objDC.put("jy_dtlb", sssDoc.GetLowFilter());
            objDC.put("jy_sfjf", sssDoc.jiFengState);
            objDC.put("jy_ttlx", sssDoc.sensorType);
            objDC.put("jy_ezs", 1);
            objDC.put("jy_ezsfdwz", 0);
            objDC.put("jy_zt", 0);
            objDC.put("jy_zd", 1);
            objDC.put("jy_jxwz", 0);
            objDC.put("jy_cyjksfzdjs", 1);
            objDC.put("jy_cyjk", sssDoc.channels[0].sampleDelay);
            objDC.put("jy_ttxs", sssDoc.channels[0].sensitivity);
            objDC.put("jy_cysl", channelNum);
            objDC.put("jy_cyds", sssDoc.channels[0].sampleLength);
            objDC.put("jy_bz", "");
            objDC.put("jy_dyj", 300);
            objDC.put("jy_jd", sssDoc.gpsLongitude);
            objDC.put("jy_wd", sssDoc.gpsLatitude);
            // 开始发送的基本数据
            objDC.put("jy_fow", SEND_URL_DC);
        } catch (JSONException e) {
            // A JSONException is only printed; the string below is still built from whatever keys
            // were added before the failure.
            e.printStackTrace();
        }
        // This holds the token at build time; upload puts the current token again just before
        // sending, so a login in between is picked up.
        mStartJson = objDC.toString();

        rsListener.onProgress(15);

        // 创建每个动测通道上传的基本Json
        mChannelDataJson = new String[channelNum];
        // One JSON string per channel; index i of mChannelDataJson is channel i, which is the
        // index isUploadFinish later returns.
        for (int i = 0; i < channelNum; i++) {
            objDC = new JSONObject();
            try {
                objDC.put("jy_szbh", sssDoc.pileNo);
                objDC.put("jy_wjm", mFileName);
                // 当前为第几通道
                objDC.put("jy_dqcs", i + 1);
                objDC.put("jy_zcs", channelNum);
                StringBuilder builderSz = new StringBuilder();
                // Each sample takes two bytes of the channel's data, sample j starting at byte
                // j*2, and is stored as a float so it prints with a decimal part.
                float[] floatAccS = new float[sssDoc.channels[i].sampleLength];
                for (int j = 0; j < sssDoc.channels[i].sampleLength; j++) {
                    floatAccS[j] = BitConverter.ToInt16(sssDoc.channels[i].data,
                            j * 2);
                }
                // Samples are joined with commas and no trailing comma: samples 12, -3 and 0
                // become "12.0,-3.0,0.0".
                for (int k = 0; k < sssDoc.channels[i].sampleLength; k++) {
                    if (k != 0)
                        builderSz.append(",");
                    builderSz.append(floatAccS[k]);
                }
                objDC.put("jy_sz", builderSz.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Slots are filled even when a put failed, so every entry is non-null after the loop.
            mChannelDataJson[i] = objDC.toString();
        }

        rsListener.onProgress(40);

        // 动测结束上传的基本Json
        objDC = new JSONObject();
        try {
            objDC.put("jy_szbh", sssDoc.pileNo);
            objDC.put("jy_wjm", mFileName);
            objDC.put("jy_zt", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The finish package carries only pile number, file name and jy_zt 1; upload adds token
        // and jy_lsh before sending.
        mFinishJson = objDC.toString();

        rsListener.onProgress(45);

        // Code 0 is what uploadFile checks before calling upload.
        resultResponse.code = 0;
        resultResponse.message = "成功";
        return resultResponse;
    }

    /**
     * 上传到对应的服务器
     *
     * @param strStartBody   开始包数据
     * @param strChannelBody 每个通道数据
     * @param strFinishBody  结束包数据
     * @return 返回的结果信息
     */
    public ResultResponse upload(String strStartBody, String[] strChannelBody,
                                 String strFinishBody) {
        // Lets a caller send already built JSON strings without running createDataBaseJson; the
        // three fields are overwritten and then sent as usual.
        this.mStartJson = strStartBody;
        this.mChannelDataJson = strChannelBody;
        this.mFinishJson = strFinishBody;
        return upload();
    }

    /**
     * Sends start, channels and finish in that order and stops at the first failure, returning 0
     * on success, the server's code and msg for a rejected package, -10 when stored JSON cannot be
     * parsed, -11 for a non-JSON reply or no reply to the start package, -12 for no reply to a
     * channel, and -100 for no reply to the finish package.
     */
    private ResultResponse upload() {
        ResultResponse resultResponse = new ResultResponse();

        // 如果通道的数据没有设置，则通道数量为0个
        int channelCount = mChannelDataJson == null ? 0 : mChannelDataJson.length;
        // Success flags are reset on every call, so a repeated upload resends every channel, not
        // only those that failed before.
        mStartSuccess = false;
        mChannelSuccess = new boolean[channelCount];
        mEndSuccess = false;
        int result;

        // 立即把token赋给StartJson
        JSONObject objStart = null;
        try {
            // Parsing mStartJson again means a null or malformed start string ends the upload with
            // -10 before any request is made.
            objStart = new JSONObject(mStartJson);
            objStart.put("token", token);
        } catch (JSONException e) {
            e.printStackTrace();
            resultResponse.code = -10;
            resultResponse.message = "发送数据时无法更新Token";
            return resultResponse;
        }

        // 上传开始数据包
        RequestContent startRC = new RequestContent();
        // 发送开始信息使用不带Token的Json方式
        startRC.setType(3);
        startRC.setUrl(mUploadIP + METHOD_NAME_START);
        startRC.setBody(objStart.toString());
        // 如果 uploadResult == true，则表示上传开始数据包成功
        boolean uploadResult = uploadDataPackage(startRC, "发送动测开始包");
        if (uploadResult) {
            Log.i("单包发送结果", "#发送动测开始包#" + response);
            try {

                // On success data.jy_lsh becomes mSerialNo; a failure with code -6 continues
                // without reading it, leaving mSerialNo at its previous value, and any other code
                // returns that code and msg.
                JSONObject json = new JSONObject(response);
                if (json.getBoolean("success")) {
                    JSONObject jsonData = json.getJSONObject("data");
                    mSerialNo = jsonData.getString("jy_lsh");
                } else {
                    if (json.getInt("code") == -6) {
                        // 返回码为-6时视为成功，继续上传
                    } else {
                        result = json
                                .getInt("code");
                        resultResponse.code = result;
                        resultResponse.message = json.getString("msg");
                        return resultResponse;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                resultResponse.code = -11;
                resultResponse.message = "服务器返回的响应消息格式为非JSON标准";
                return resultResponse;
            }

            rsListener.onProgress(60);

            // Each pass takes the first channel whose flag is still false; a success sets the flag
            // and continues, so the loop ends with -1 once all flags are true, or at once with no
            // channels. Any failure returns, so a rejected channel is not retried here.
            while ((result = isUploadFinish(channelCount)) != -1) {
                JSONObject objChannel;
                try {
                    objChannel = new JSONObject(mChannelDataJson[result]);
                    objChannel.put("token", token);
                    // Every channel package carries the serial number from the start reply along
                    // with the current token.
                    objChannel.put("jy_lsh", mSerialNo);
                } catch (JSONException e) {
                    e.printStackTrace();
                    resultResponse.code = -10;
                    resultResponse.message = "发送数据时无法更新Token";
                    return resultResponse;
                }

                RequestContent channelRC = new RequestContent();
                // 带Token的Json发送方式
                channelRC.setType(0);
                channelRC.setUrl(mUploadIP + METHOD_NAME_DATA);
                channelRC.setBody(objChannel.toString());
                if (uploadDataPackage(channelRC, "发送动测通道包")) {
                    Log.i("单包发送结果", "#发送动测通道包#" + response);
                    try {

                        JSONObject json = new JSONObject(response);
                        // code is read before success, so a reply without code fails with -11 even
                        // when success is true.
                        int code = json.getInt("code");
                        boolean success = json.getBoolean("success");
                        if (success) {
                            // 返回码0或-6视为成功
                            if (code == 0 || code == -6) {
                                // 通道的成功上传
                                mChannelSuccess[result] = true;
                                continue;
                            }
                        }
                        // Reached when success is false, or when success is true but code is
                        // neither 0 nor -6.
                        resultResponse.code = json
                                .getInt("code");
                        resultResponse.message = json.getString("msg");
                        // 服务器返回了错误，返回错误码，需要检查错误信息
                        return resultResponse;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        resultResponse.code = -11;
                        resultResponse.message = "服务器返回的响应消息格式为非JSON标准";
                        return resultResponse;
                    }
                }
                // 如果请求无响应
                else {
                    Log.i("单包发送结果", "#发送动测通道包#服务器无响应");
                    resultResponse.code = -12;
                    resultResponse.message = "服务器无响应";
                    return resultResponse;
                }
            }

            rsListener.onProgress(80);

            JSONObject objFinish = null;
            try {
                // The finish package also gets the current token and the serial number before
                // sending.
                objFinish = new JSONObject(mFinishJson);
                objFinish.put("token", token);
                objFinish.put("jy_lsh", mSerialNo);
            } catch (JSONException e) {
                e.printStackTrace();
                resultResponse.code = -10;
                resultResponse.message = "发送数据时无法更新Token";
                return resultResponse;
            }

            RequestContent finishRC = new RequestContent();
            // 发送Json数据方式
            finishRC.setType(0);
            finishRC.setUrl(mUploadIP + METHOD_NAME_END);
            finishRC.setBody(objFinish.toString());
            if (uploadDataPackage(finishRC, "发送动测结束包")) {
                Log.i("单包发送结果", "#发送动测结束包#" + response);
                try {
                    JSONObject json = new JSONObject(response);
                    // The finish reply is accepted when success is true or code is -6; only then
                    // is 0 returned.
                    if (!json.getBoolean("success") && json.getInt("code") != -6) {
                        resultResponse.code = json.getInt("code");
                        resultResponse.message = json.getString("msg");
                        return resultResponse;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    resultResponse.code = -11;
                    resultResponse.message = "服务器返回的响应消息格式为非JSON标准";
                    return resultResponse;
                }

                resultResponse.code = 0;
                resultResponse.message = "成功";

                return resultResponse;
            } else {

                rsListener.onProgress(95);

                resultResponse.code = -100;
                resultResponse.message = "结束包无响应";
                Log.i("单包发送结果", "#发送动测结束包#成功");
                return resultResponse;
            }
        } else {
            Log.i("单包发送结果", "#发送动测开始包#服务器无响应");
            resultResponse.code = -11;
            resultResponse.message = "服务器无响应";
            return resultResponse;
        }

    }

    /**
     * 上传数据包
     *
     * @param rc   要发送的内容类
     * @param desc 要发送的内容的相关描述，用于打印Log
     * @return 该数据包是否上传成功
     */
    private boolean uploadDataPackage(RequestContent rc, String desc) {
        // 上传数据包的次数
        int trynum = 5;
        // sendMessage is called up to five times, stopping at the first 0. Success on the fifth
        // try leaves trynum at 1, so the result is true; only five failures in a row bring it to 0
        // and give false.
        while (trynum > 0) {
            // 如果没有成功，则重新发送
            if (sendMessage(rc, desc) == 0) {
                break;
            }
            trynum--;
        }

        return trynum != 0;
    }

    /**
     * 查看当前已上传的数据是否已经完成
     *
     * @param channelCount 通道数量
     * @return 如果此时已完成，则返回-1，否则返回第c个通道号（从0开始）
     */
    private int isUploadFinish(int channelCount) {
        // 如果通道数量为0个
        int c = 0;
        if (channelCount == 0) {
            return -1;
        }
        // Flags are scanned from index 0: with three channels flagged true, false, true it stops
        // at 1 and returns 1.
        while (c < channelCount && mChannelSuccess[c]) {
            c++;
        }
        if (c == channelCount) {
            return -1;
        }
        return c;
    }
}
