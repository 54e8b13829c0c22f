/*
 * Uploads one low-strain test record to the server in two phases over HTTP GET: first a
 * base-information request built from the parsed sssDoc, then one request per channel carrying
 * that channel's samples as Base64. Both phases share a freshly generated baseInfoId and guid,
 * which tie the channel rows to the base row. Each phase retries failed requests with pauses.
 * Progress goes to rsListener at 20, 60, per-channel steps up to 95 and 100. Every path out of
 * uploadFile ends in an onEnd call carrying 0 on success or the failing code.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.hang_shao_yong_zhuang;

import android.util.Base64;

import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.SssDoc;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.RsListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

public class HsyzDc extends HsyzService {
    public HsyzDc(RsListener rsListener, FileInfo fileInfo, ServerInfo serverInfo) {
        super(rsListener, fileInfo, serverInfo);
    }

    /**
     * Returns true only if every flag is true; an empty array counts as success, which matters for
     * the channel loop below.
     */
    private boolean isSuccess(boolean[] states) {
        for (boolean state : states) {
            if (!state) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void uploadFile() {
        // Everything below reads sssDoc, so when it is still null after the parent call the upload
        // stops with -2004 before any request is made.
        super.uploadFile();
        if (sssDoc == null) {
            rsListener.onEnd(serverInfo, fileInfo, -2004, "无效的动测文件格式");
            return;
        }
        // Step 1. 上传动测基本信息包
        String baseInfoId = UUID.randomUUID().toString().replace("-", "");
        // Each ID is a random UUID with its dashes removed, so 32 hex characters. Both are reused
        // in every channel URL, so all requests of one upload share them.
        String guid = UUID.randomUUID().toString().replace("-", "");
        String fURL = createDcBaseUrl(baseInfoId, guid);
        rsListener.onProgress(20);

        int baseInfoRet = -1;
        int testTime = 5;
        // With testTime starting at 5 and the check testTime >= 0, the base request is tried at
        // most six times (testTime 5 through 0). The 500 ms pause follows every attempt, including
        // a successful one.
        while (baseInfoRet != 0 && testTime >= 0) {
            baseInfoRet = sendMessage(fURL.toString(), null, "GET", MessageType.UPLOAD_DC_BASE);
            testTime--;
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // After six failures baseInfoRet holds the last attempt's code, for example -2000 for a
        // non-200 HTTP status, and no channel is sent.
        if (baseInfoRet != 0) {
            rsListener.onEnd(serverInfo, fileInfo, baseInfoRet, "上传动测基本信息包时不成功");
            return;
        }
        rsListener.onProgress(60);

        // Step 2. 上传动测通道数据包
        String[] cUrls = createDcChannelUrls(baseInfoId, guid);
        testTime = 5;
        // checks[i] records whether channel i has been accepted; all start false, so the first
        // round sends every channel.
        boolean[] checks = new boolean[cUrls.length];
        int channelDataRet = -1;
        int sentCount = 0;
        // Up to six rounds run; each round resends only the channels still marked false, with 100
        // ms between sends and 500 ms between rounds. If cUrls is empty, isSuccess is already
        // true, the loop never runs and channelDataRet stays -1, so the run ends with -1.
        while (!isSuccess(checks) && testTime >= 0) {
            for (int i = 0; i < cUrls.length; i++) {
                if (!checks[i]) {
                    channelDataRet = sendMessage(cUrls[i], null, "GET", MessageType.UPLOAD_DC_CHANNEL);
                    if (channelDataRet == 0) {
                        // A running total: with 4 channels, successes report 68, 77, 86 and 95.
                        rsListener.onProgress(60 + 35 * ++sentCount / cUrls.length);
                    }
                    // Only unaccepted channels reach this line, so a failure in a later round
                    // never clears a channel already marked true.
                    checks[i] = (channelDataRet == 0);
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            testTime--;
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // channelDataRet is the result of the last send only, so it can be 0 while an earlier
        // channel is still unaccepted. isSuccess catches that case, which is reported as -1
        // instead of a server code.
        if (channelDataRet != 0 || !isSuccess(checks)) {
            rsListener.onEnd(serverInfo, fileInfo, channelDataRet != 0 ? channelDataRet : -1, "上传动测通道数据包时不成功");
            return;
        }
        rsListener.onProgress(100);
        // Here channelDataRet is 0, the same value sendMessage uses for success.
        rsListener.onEnd(serverInfo, fileInfo, channelDataRet, "成功");
    }

    /**
     * Builds the full GET URL for the base record by appending server address, port, path and a
     * query string in fixed order. The query ends with guid, so there is no trailing '&'. Only
     * testtime is URL-encoded; every other value goes in through its string form as is.
     */
    private String createDcBaseUrl(String baseInfoId, String guid) {
        StringBuilder fURL = new StringBuilder();
        fURL.append(server.ServerIP);
        fURL.append(":");
        fURL.append(server.ServerPort);
        fURL.append(IP_DC_BASE);
        fURL.append("?");
        // 基本信息ID
        fURL.append("baseinfoid=").append(baseInfoId).append("&");
        // 桩号
        fURL.append("pileno=").append(sssDoc.pileNo).append("&");
        // 检测时间
        try {
            // UTF-8 is a charset every Java platform must support, so this catch should not run;
            // if it did, the whole testtime parameter would be left out of the query.
            fURL.append("testtime=").append(URLEncoder.encode(sssDoc.testTime, "UTF-8")).append("&");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // 桩长度
        fURL.append("pilelength=").append(sssDoc.pileLength).append("&");
        // 桩直径
        fURL.append("pilediameter=").append(sssDoc.pileDiameterA).append("&");
        // 桩波速
        fURL.append("pilevelocity=").append(sssDoc.pileVelocity).append("&");
        // 混凝土强度
        fURL.append("concretestrength=").append(sssDoc.concreteStrength).append("&");
        // 上岗证
        fURL.append("shanggangzheng=").append(sssDoc.jobNumber).append("&");
        // 机器ID
        fURL.append("machineld=").append(sssDoc.machineId).append("&");
        // 设备序列号
        fURL.append("serialno=").append(sssDoc.serialNo).append("&");
        // GPS是否有效
        fURL.append("gpslsvalid=").append(sssDoc.gpsIsValid).append("&");
        // GPS经度
        fURL.append("gpslongitude=").append(sssDoc.gpsLongitude).append("&");
        // GPS纬度
        fURL.append("gpslatitude=").append(sssDoc.gpsLatitude).append("&");
        // 检测编号
        fURL.append("rwdno=").append(sssDoc.serialNo).append("&");
        // GUID
        fURL.append("guid=").append(guid);
        return fURL.toString();
    }

    private String[] createDcChannelUrls(String baseInfoId, String guid) {
        // The array is sized from channelsNum but filled by walking channels, so the two must
        // agree. More channels than channelsNum overflows the array; fewer leaves null entries at
        // the end.
        String[] urls = new String[sssDoc.channelsNum];
        int cIndex = 0;
        for (SssDoc.ChannelData channel : sssDoc.channels) {
            StringBuilder fURL = new StringBuilder();
            fURL.append(server.ServerIP);
            fURL.append(":");
            fURL.append(server.ServerPort);
            fURL.append(IP_DC_CHANNEL);
            fURL.append("?");
            // 基本信息ID
            fURL.append("baseinfoid=").append(baseInfoId).append("&");
            // 信号类型
            fURL.append("signaltype=").append(channel.signalType).append("&");
            // 采样间隔
            fURL.append("samplelnterval=").append(channel.sampleRate).append("&");
            // 采样增益
            fURL.append("samplegain=").append((int) channel.sampleGain).append("&");
            // 采样长度
            fURL.append("samplelength=").append(channel.sampleLength).append("&");
            // 传感器灵敏度
            fURL.append("sensorsensitive=").append(channel.sensitivity).append("&");
            // 滤波频率
            fURL.append("filterfrequency=").append(channel.filterFrequency).append("&");
            // 采样时间
            try {
                fURL.append("sampletime=").append(URLEncoder.encode(channel.sampleTime, "UTF-8")).append("&");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // 版本信息
            fURL.append("dataversion=").append(1).append("&");
            // 通道数据
            try {
                // Samples are Base64-encoded without line breaks and then URL-encoded, because the
                // Base64 characters '+', '/' and '=' would otherwise be read as query syntax; an
                // unencoded '+', for example, would arrive as a space.
                fURL.append("channeldata=").append(URLEncoder.encode(Base64.encodeToString(channel.data, Base64.NO_WRAP), "UTF-8")).append("&");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // 检测编号
            fURL.append("rwdno=").append(sssDoc.serialNo).append("&");
            // GUID
            fURL.append("guid=").append(guid);
            // cIndex follows the iteration order of channels, so cUrls[i] and checks[i] in
            // uploadFile refer to the same channel.
            urls[cIndex++] = fURL.toString();
        }
        return urls;
    }
}
