/*
 * Turns a parsed sound-wave test document (the inherited sbeDoc) into a series of JSON packets and
 * posts them stage by stage to a remote HTTP service, reporting progress and one final code
 * through the listener. uploadFile first runs createRequestJson, which builds the start, critical,
 * defect, sheet, point, wave-train and end packets in that order and stops with a distinct
 * negative code at the first builder that returns null. The build order matters: the start builder
 * fills sectionListStr, which later packets copy, and the point builder records maxValue, which
 * scales the wave-train images drawn afterwards. upload() then sends the stages in the same order,
 * each only after the previous one succeeded, and the start reply supplies the serial number that
 * every later packet carries as jy_lsh.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.ning_bo_di_ji;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Base64;
import android.util.Log;

import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.SbeDoc;
import cn.com.quavilia.rsmultipleserverupload.domain.SbeDoc.NodeData;
import cn.com.quavilia.rsmultipleserverupload.domain.SbeDoc.SectionData;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.Task;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.RsListener;
import cn.com.quavilia.rsmultipleserverupload.utils.TimeUtil;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * 上传单个声波文件
 */
public class NbUploadSb extends NbUploadService {

    /**
     * Endpoint paths; each send method appends one of these to the same fixed base address, and
     * sendJsonString takes one as its methodName argument.
     */
    private final String METHOD_NAME_START = "api/test/postWaveStart";
    private final String METHOD_NAME_CRITICAL_DATA = "api/test/postWaveCriticalData";
    private final String METHOD_NAME_DEFECT_DATA = "api/test/postWaveDefectData";
    private final String METHOD_NAME_SHEET_DATA = "api/test/postWaveDataSheetData";
    private final String METHOD_NAME_POINT_DATA = "api/test/postWaveDataPointData";
    private final String METHOD_NAME_TRAIN_DATA = "api/test/postWaveDataTrainData";
    private final String METHOD_NAME_END = "api/test/postWaveEnd";

    /**
     * Holds a placeholder name until createSbStartJson replaces it with fileInfo's name, which is
     * what the start packet sends as jy_wjm.
     */
    private String mFileName = null;//声波文件名称
    private String mMachineId = null;//仪器 ID
    /**
     * Filled only when the start reply has success true; left at its previous value (null on a
     * fresh instance) when the reply is accepted only through code -6.
     */
    private String mSerialNo = null;//服务器返回的流水号

    /**
     * The seven packet fields are filled either by createRequestJson or by the public upload
     * overload, and are only read by the send methods.
     */
    private String mStartJson = null;//开始包json格式数据
    private String[] mCriticalDataJson = null;//临界数据
    private String[] mDefectDataJson = null;//缺陷数据包
    private String[] mSheetDataJson = null;//试验表数据包
    private String[] mPointDataJson = null;//点数据包
    private String[] mTrainDataJson = null;//波列图数据包
    private String mEndJson = null;//结束包json格式数据

    /**
     * Set as a side effect inside createSbStartJson, so the start packet must be built before the
     * critical, defect, sheet, point and end packets, which all copy it into jy_pmlb.
     */
    private String sectionListStr = null;//剖面列表
    /**
     * Copied from sbeDoc.secCount before any builder runs; the critical, defect and sheet packet
     * counts and loops depend on it.
     */
    private int sectionCount = 0;//剖面数量
    /**
     * Raised by createPointJson while it writes samples and read by drawWaveTrain to scale the
     * waves; drawWaveTrain keeps its default scale while this stays at or below zero, e.g. when no
     * samples were written or all were zero.
     */
    private int maxValue = Integer.MIN_VALUE;//波形数据中的最大绝对值
    /**
     * Thirty worker threads, used only by sendJsonString to post packets concurrently.
     */
    private ExecutorService fixThreadPool = Executors.newFixedThreadPool(30);//线程池

    /**
     * The listener, file and server go to the superclass; the task is stored in the inherited
     * uploadTask field, which createRequestJson requires to be non-null.
     */
    public NbUploadSb(RsListener rsListener, FileInfo fileInfo, ServerInfo serverInfo, Task uploadTask) {
        super(rsListener, fileInfo, serverInfo);
        this.uploadTask = uploadTask;
    }

    /**
     * Calls onEnd exactly once on either path: with the build error code if packet creation fails,
     * otherwise with the result of the send sequence.
     */
    @Override
    public void uploadFile() {

        //创建JSON格式文件对象
        ResultResponse resultResponse = createRequestJson();
        if (resultResponse.code != 0) {
            rsListener.onEnd(serverInfo, fileInfo, resultResponse.code, resultResponse.message);
            return;
        }

        resultResponse = upload();
        rsListener.onEnd(serverInfo, fileInfo, resultResponse.code, resultResponse.message);
    }

    /**
     * 创建单包JSON数据
     *
     * @return 结果异常代码
     */
    private ResultResponse createRequestJson() {

        // Each early return leaves a negative code that uploadFile passes to the listener; only a
        // full build reaches code 0.
        ResultResponse result = new ResultResponse();

        // Both missing-input checks share code -1001; only the message tells a missing task from
        // missing file data.
        if (uploadTask == null) {
            result.message = "无法创建请求参数，因为任务（Task）为空";
            result.code = -1001;
            return result;
        }

        if (data == null) {
            result.message = "无法创建请求参数，因为文件数据（FileData）为空";
            result.code = -1001;
            return result;
        }

        if (mFileName == null) {
            mFileName = "未知.sbe";
        }

        // A null document means the file was not parsed as an .sbe wave file, reported as -1002
        // before any packet work starts.
        if (sbeDoc == null) {
            result.code = -1002;
            result.message = "非标准的声波文件格式";
            return result;
        }

        // Progress during the build climbs 1, 1, 2, 3, 4, 6, 8, 10; the send phase continues from
        // 12 up to 100.
        rsListener.onProgress(1);

        mMachineId = sbeDoc.machineId;
        // Must be set here, before the builders, because createSbCriticalJson, createDefectJson
        // and createSheetJson size and loop by sectionCount.
        sectionCount = sbeDoc.secCount;

        //开始包
        mStartJson = createSbStartJson();
        if (mStartJson == null) {
            result.message = "非原始文件，无法初始化和上传";
            result.code = -1002;
            return result;
        }
        rsListener.onProgress(1);

        //临界数据
        mCriticalDataJson = createSbCriticalJson();
        if (mCriticalDataJson == null) {
            result.message = "非原始文件，无法初始化和上传";
            result.code = -1003;
            return result;
        }
        rsListener.onProgress(2);

        //缺陷数据包
        mDefectDataJson = createDefectJson();
        if (mDefectDataJson == null) {
            result.message = "非原始文件，无法初始化和上传";
            result.code = -1004;
            return result;
        }
        rsListener.onProgress(3);

        //试验结果表数据包
        mSheetDataJson = createSheetJson();
        if (mSheetDataJson == null) {
            result.message = "非原始文件，无法初始化和上传";
            result.code = -1005;
            return result;
        }
        rsListener.onProgress(4);

        //点波形数据包
        mPointDataJson = createPointJson();
        if (mPointDataJson == null) {
            result.message = "非原始文件，无法初始化和上传";
            result.code = -1006;
            return result;
        }
        rsListener.onProgress(6);

        //波列图数据包
        mTrainDataJson = createTrainJson();
        if (mTrainDataJson == null) {
            result.message = "非原始文件，无法初始化和上传";
            result.code = -1007;
            return result;
        }
        rsListener.onProgress(8);

        //结束包
        mEndJson = createEndJson();
        if (mEndJson == null) {
            result.message = "非原始文件，无法初始化和上传";
            result.code = -1008;
            return result;
        }
        rsListener.onProgress(10);

        result.code = 0;
        result.message = "生成json成功";
        return result;
    }

    /***
     * 生成声波开始包json数据
     * @return  json数据，空--转化出错
     */
    private String createSbStartJson() {

        // Overwrites any default set by createRequestJson, so the start packet always carries
        // fileInfo's own file name.
        mFileName = fileInfo.getFileName();

        if (sbeDoc == null) {
            return null;
        }

        JSONObject jsOut = new JSONObject();
        try {
            jsOut.put("token", token);
            jsOut.put("jy_sbsmc", "DEMO|示例仪器");

            jsOut.put("jy_sbxh", "ST06D(T)");

            jsOut.put("jy_sbxlh", sbeDoc.machineId);

            jsOut.put("jy_rwbh", uploadTask.getJy_rwbh());

            jsOut.put("jy_ypbh", uploadTask.getJy_ypbh());

            jsOut.put("jy_gcmc", uploadTask.getJc_gcxmmc());

            // The TimeUtil value is integer-divided by 1000, dropping its last three digits, e.g.
            // 1500000123456 becomes 1500000123; jy_dqsj and jy_jzsj are derived the same way.
            jsOut.put("jy_jcsj", TimeUtil.getTimeBySDFStr(sbeDoc.testTime) / 1000);

            jsOut.put("jy_jccs", "");

            jsOut.put("jy_syffdm", 20);

            // A pileDiameterHeight of exactly -1 selects 21; any other value, including 0, selects
            // 20.
            if (sbeDoc.pileDiameterHeight == -1) {
                jsOut.put("jy_szlxdm", 21);
            } else {
                jsOut.put("jy_szlxdm", 20);
            }

            jsOut.put("jy_csybh", sbeDoc.machineId);

            jsOut.put("jy_szbh", sbeDoc.pileNo);

            // Joins the section names with commas and no trailing comma, e.g. sections A, B, C
            // give "A,B,C"; zero sections give an empty string.
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < sbeDoc.secCount; i++) {
                stringBuilder.append(sbeDoc.sections[i].getSectionName());
                if (i != sbeDoc.secCount - 1) {
                    stringBuilder.append(",");
                }
            }
            // The assignment inside the call stores the list in sectionListStr for every later
            // builder as well as putting it in this packet.
            jsOut.put("jy_pmlb", sectionListStr = stringBuilder.toString());

            jsOut.put("jy_csnrdm", 0);

            jsOut.put("jy_bxh", 1);

            jsOut.put("jy_csgf", 5);

            jsOut.put("jy_dqsj", TimeUtil.getCurrentTimeLong() / 1000);

            jsOut.put("jy_jzsj", TimeUtil.getTimeBySDFStr(sbeDoc.pourTime) / 1000);

            jsOut.put("jy_wjm", mFileName);

            jsOut.put("jy_zj", sbeDoc.pileDiameterHeight);

            jsOut.put("jy_zc", sbeDoc.pileLength);

            // The same pulseStep * 1.25 product reappears in drawWaveTrain and GetWaveTrainHeight;
            // here a pulseStep of 200 sends 250.0.
            jsOut.put("jy_yj", sbeDoc.pulseStep * 1.25f);

            jsOut.put("jy_gs", sbeDoc.tubeCount);

            jsOut.put("jy_bms", sbeDoc.secCount);

            jsOut.put("jy_cybl", sbeDoc.getSampleInterval());

            jsOut.put("jy_cycd", sbeDoc.getSampleLength());

            jsOut.put("jy_adchqws", 8);

            jsOut.put("jy_bxfzxs", 0.03921568766236305);

            jsOut.put("jy_bxjx", 0);

            jsOut.put("jy_jd", sbeDoc.gpsLongitude);

            jsOut.put("jy_wd", sbeDoc.gpsLatitude);

            jsOut.put("jy_bxzqdm", 0);

            jsOut.put("jy_rjlbdm", 0);

            jsOut.put("jy_scgclsd", 5.2);

            jsOut.put("jy_scgwj", 50.0);

            jsOut.put("jy_scgnj", 48.0);

            jsOut.put("jy_ttwj", 30.0);

            jsOut.put("jy_wwj", sbeDoc.angle);

            jsOut.put("jy_lj", sbeDoc.dWheel);

            jsOut.put("jy_xj", sbeDoc.dCable);

            // All ten jy_pm keys are first written as empty strings, so keys beyond the actual
            // section count are still present in the packet.
            jsOut.put("jy_pm1", "");
            jsOut.put("jy_pm2", "");
            jsOut.put("jy_pm3", "");
            jsOut.put("jy_pm4", "");
            jsOut.put("jy_pm5", "");
            jsOut.put("jy_pm6", "");
            jsOut.put("jy_pm7", "");
            jsOut.put("jy_pm8", "");
            jsOut.put("jy_pm9", "");
            jsOut.put("jy_pm10", "");

            // Each jy_pmN is nine comma-separated values: section name, pile length, fixed 0.0,
            // the first node's trl, fixed 1.0 and 0.0, the first node's delayTime, then 5000.0 and
            // 60000.0. Every section needs a first node here; an empty node array throws an
            // exception that the JSONException handler does not catch.
            for (int i = 0; i < sectionCount; i++) {
                jsOut.put(String.format("jy_pm%s", i + 1),
                        String.format("%s,%s,%s,%s,%s,%s,%s,%s,%s",
                                sbeDoc.sections[i].getSectionName(),
                                String.valueOf(sbeDoc.pileLength),
                                "0.0",
                                String.valueOf(sbeDoc.sections[i].nodes[0].trl),
                                "1.0",
                                "0.0",
                                String.valueOf(sbeDoc.sections[i].nodes[0].delayTime),
                                "5000.0",
                                "60000.0"));
            }
            jsOut.put("jy_fow", "http://platform.example:7900/iot/pile/postWaveStart");

        } catch (JSONException e) {
            // Any JSON error yields null, which createRequestJson turns into code -1002.
            e.printStackTrace();
            return null;
        }
        return jsOut.toString();
    }

    /***
     * 生成声波临界数据包json数据
     * @return  json数据，空--转化出错
     */
    private String[] createSbCriticalJson() {

        // One packet per five sections, rounded up: 7 sections give 2 packets, 5 give 1, and 0
        // give an empty array, so the critical stage then sends nothing.
        int packetCount = (int) Math.ceil(sectionCount * 1.0 / 5.0);
        String[] sbCriticalJsonArray = new String[packetCount];

        for (int i = 0; i < packetCount; i++) {
            JSONObject jsOut = new JSONObject();
            try {
                //剖面列表
                jsOut.put("jy_pmlb", sectionListStr);
                //测试内容代码
                jsOut.put("jy_csnrdm", 7);
                //包序号
                jsOut.put("jy_bxh", i + 1);

                //每包固定写入5个剖面的临界线参数，字段间用“，”隔开
                for (int j = 0; j < 5; j++) {
                    // Every packet writes all five keys with the same fixed parameter string, even
                    // the last one when fewer than five sections remain, e.g. packet 2 of 7
                    // sections still has jy_pm1 to jy_pm5.
                    jsOut.put(String.format("jy_pm%s", j + 1),
                            "4.0,3.8,0.2,0.05,1.0,1.0,3.0,86.0,80.0,76.0");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
            sbCriticalJsonArray[i] = jsOut.toString();
        }
        return sbCriticalJsonArray;
    }

    /**
     * 创建声波缺陷数据包
     *
     * @return 缺陷包JSON字符串
     */
    private String[] createDefectJson() {

        // Uses the same packet count as the critical stage, so both stages number their packets
        // alike.
        int packetCount = (int) Math.ceil(sectionCount / 5.0);
        String[] defectJsonArray = new String[packetCount];

        for (int i = 0; i < packetCount; i++) {
            JSONObject jsOut = new JSONObject();
            try {
                //剖面列表
                jsOut.put("jy_pmlb", sectionListStr);
                //测试内容代码
                jsOut.put("jy_csnrdm", 8);
                //包序号
                jsOut.put("jy_bxh", i + 1);
                //各剖面缺陷
                for (int j = 0; j < Math.min(5, sectionCount - i * 5); j++) {
                    jsOut.put(String.format("jy_pmqx%s", j + 1),
                            "");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
            defectJsonArray[i] = jsOut.toString();
        }
        return defectJsonArray;
    }

    /***
     * 生成声波试验表数据包json数据
     *
     * @return json数据，空--转化出错
     */
    private String[] createSheetJson() {

        // Section 0 sets the row count, and every other section is indexed with the same row
        // numbers, so each section needs at least as many nodes as section 0.
        if (sbeDoc == null || sbeDoc.sections.length == 0 || sbeDoc.sections[0] == null) {
            return null;
        }
        // One sheet packet per node row of section 0, e.g. 20 nodes give 20 packets numbered
        // jy_bxh 1 to 20.
        String[] sheetJsonArray = new String[sbeDoc.sections[0].nodeCount];

        for (int i = 0; i < sbeDoc.sections[0].nodeCount; i++) {
            JSONObject jsOut = new JSONObject();
            try {
                //桩编号
                jsOut.put("jy_szbh", sbeDoc.pileNo);
                //剖面列表
                jsOut.put("jy_pmlb", sectionListStr);
                //测试内容代码
                jsOut.put("jy_csnrdm", 1);
                //包序号
                jsOut.put("jy_bxh", i + 1);
                //深度
                jsOut.put("jy_sd", sbeDoc.sections[0].nodes[i].depth / 1000.0f);
                //剖面1~剖面10先置空
                for (int m = 0; m < 10; m++) {
                    jsOut.put("jy_pm" + (m + 1), "");
                }
                for (int m = 0; m < sectionCount; m++) {
                    //深度该点指数增加值
                    float deltaDepth = 0;
                    // The first row has no previous node, so its increment is fixed at 0.
                    if (i == 0) {
                        deltaDepth = 0;
                    } else {
                        NodeData nodeUp = sbeDoc.sections[m].nodes[i - 1];
                        NodeData nodeCurrent = sbeDoc.sections[m].nodes[i];

                        // Squared time difference over depth difference divided by 1000, made
                        // positive: times 100 and 104 with depths 1000 and 1200 give 16 / -0.2 =
                        // -80, stored as 80. Equal depths divide a float by zero, so the text
                        // reads Infinity or NaN instead of throwing.
                        deltaDepth = (float) Math.pow(nodeCurrent.time - nodeUp.time, 2) / ((nodeUp.depth - nodeCurrent.depth) / 1000.0f);
                        if (deltaDepth < 0) {
                            deltaDepth = -deltaDepth;
                        }
                    }
                    // Seven comma-separated values per section: name, trl / 1000, firstPeakPos
                    // times sampleRate, A, freq, the depth increment and a fixed 1.
                    jsOut.put("jy_pm" + (m + 1),
                            new StringBuilder()
                                    //剖面
                                    .append(sbeDoc.sections[m].getSectionName())
                                    .append(",")
                                    //孔距
                                    .append(sbeDoc.sections[m].nodes[i].trl / 1000.0f)
                                    .append(",")
                                    .append(sbeDoc.sections[m].nodes[i].firstPeakPos * sbeDoc.sections[m].nodes[i].sampleRate)
                                    .append(",")
                                    //波幅
                                    .append(sbeDoc.sections[m].nodes[i].A)
                                    .append(",")
                                    //主频
                                    .append(sbeDoc.sections[m].nodes[i].freq)
                                    .append(",")
                                    //深度指数增加值
                                    .append(deltaDepth)
                                    .append(",")
                                    //信号质量
                                    .append(1)
                                    .toString()
                    );
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
            sheetJsonArray[i] = jsOut.toString();
        }
        return sheetJsonArray;
    }

    /***
     * 生成声波点数据包json数据
     * @return  json数据，空--转化出错
     */
    private String[] createPointJson() {

        // The array is sized up front as chunks per node times secCount times section 0's node
        // count, e.g. sampleLength 512 (4 chunks), 3 sections and 20 nodes give 240 slots; the
        // loops below must produce exactly that many packets to fill it.
        int packageCount = getPointJsonLength();
        String[] pointJsonArray = new String[packageCount];

        // One-based running index over every packet of every section; it is never reset, so it
        // also drives jy_dxh.
        int packageIndex = 1;
        for (int i = 0; i < sbeDoc.sections.length; i++) {

            SectionData section = sbeDoc.sections[i];

            for (int j = 0; j < section.nodeCount; j++) {

                NodeData nodeData = section.nodes[j];

                // Each node's wave is cut into ceil(sampleLength / 128) chunks of 128 samples,
                // e.g. 300 samples give 3 chunks.
                for (int k = 0; k < (int) Math.ceil(sbeDoc.getSampleLength() / 128.0D); k++) {

                    JSONObject jsOut = new JSONObject();
                    try {
                        //桩编号
                        jsOut.put("jy_szbh", sbeDoc.pileNo);
                        //剖面列表
                        jsOut.put("jy_pmlb", sectionListStr);
                        //测试内容代码
                        jsOut.put("jy_csnrdm", 2);
                        //包序号
                        jsOut.put("jy_bxh", k + 1);
                        //点序号
                        jsOut.put("jy_dxh", (packageIndex - 1) / (int) Math.ceil(sbeDoc.getSampleLength() / 128.0D) + 1);
                        //深度
                        jsOut.put("jy_sd", nodeData.depth / 1000);
                        //剖面号
                        jsOut.put("jy_pmh", section.getSectionName());
                        //孔距
                        jsOut.put("jy_kj", nodeData.trl / 1000.0f);
                        //测试深度
                        jsOut.put("jy_jsgd", nodeData.depth / 1000.0f);
                        //增益
                        jsOut.put("jy_zy", nodeData.gain / 1000.0f);
                        //延时
                        jsOut.put("jy_ys", nodeData.delayTime / 1000.0f);
                        jsOut.put("jy_sssy", 0);
                        // The cast truncates any fraction of the first-peak position.
                        jsOut.put("jy_sbfsy", (int) nodeData.firstPeakPos);
                        //数据字符串，使用逗号分割，每包128个点，不足补0

                        StringBuilder builder = new StringBuilder();
                        // Always 128 values per packet: with 300 samples, chunk 3 reads indices
                        // 256-383, writes 44 real values, and the out-of-range reads fall into the
                        // catch, which pads with 0.
                        for (int l = 0; l < 128; l++) {
                            if (l != 0) {
                                builder.append(",");
                            }
                            try {
                                builder.append(nodeData.wave[k * 128 + l]);
                                // Tracks the largest absolute sample across every node of every
                                // section, truncated to int, for the later wave-train scaling.
                                if (maxValue < (int) Math.abs(nodeData.wave[k * 128 + l])) {
                                    maxValue = (int) Math.abs(nodeData.wave[k * 128 + l]);
                                }
                            } catch (IndexOutOfBoundsException ex) {
                                builder.append(0);
                            }
                        }
                        jsOut.put("jy_sj", builder.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return null;
                    }
                    // The slot is packageIndex - 1 because the index starts at 1, which fills the
                    // array from 0 in build order.
                    pointJsonArray[packageIndex - 1] = jsOut.toString();
                    packageIndex++;
                }
            }
        }
        return pointJsonArray;
    }

    /***
     * 生成波列图的json数据
     * @return  json数据，空--转化出错
     */
    private String[] createTrainJson() {

        // A list is used because the packet count per section depends on the JPEG size, which is
        // only known after drawing.
        List<String> list = new ArrayList<>();

        //绘制波列图至位图
        for (int i = 0; i < sbeDoc.secCount; i++) {
            SectionData section = sbeDoc.sections[i];

            JSONObject jsOut;

            // Width is 64 pixels of depth labels plus one pixel per sample; a section with no
            // nodes gets height 0, for which Bitmap.createBitmap throws an
            // IllegalArgumentException.
            Bitmap mBitmap = Bitmap.createBitmap(GetWaveTrainWidth(sbeDoc), GetWaveTrainHeight(section), Bitmap.Config.RGB_565);
            mBitmap.setHasAlpha(false);

            Canvas canvas = new Canvas(mBitmap);
            //绘制波列图至生成的图片上
            drawWaveTrain(canvas, section, sbeDoc.sysZeroTime);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // Quality 100 is the highest JPEG setting, so the byte count and therefore the packet
            // count depend on the image content.
            mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] fBuffer = baos.toByteArray();
            int fLen = fBuffer.length;

            //按每包388字节分包
            int iPack = 1;
            for (int j = 0; j < fLen; j = j + 388) {
                int len;
                if (fLen - j < 388) {
                    len = fLen - j;
                } else {
                    len = 388;
                }

                byte[] blt = new byte[len];
                System.arraycopy(fBuffer, j, blt, 0, len);

                jsOut = new JSONObject();
                try {
                    //桩编号
                    jsOut.put("jy_szbh", sbeDoc.pileNo);
                    //剖面列表
                    jsOut.put("jy_pmlb", section.getSectionName());
                    //测试内容代码
                    jsOut.put("jy_csnrdm", 0);
                    //包序号
                    jsOut.put("jy_bxh", iPack);
                    //波列图数据
                    String bs64;
                    try {
                        // Each chunk is encoded on its own, so 388 bytes always become 520 Base64
                        // characters ending in padding; the DEFAULT flag also inserts line breaks
                        // into the text.
                        bs64 = new String(Base64.encode(blt, Base64.DEFAULT), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        return null;
                    }
                    jsOut.put("jy_blt", bs64);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
                list.add(jsOut.toString());
                iPack++;
            }
        }
        // Flattens the list in section-then-chunk order, the order in which sendTrainRequest posts
        // them.
        String[] result = new String[list.size()];
        for (int j = 0; j < list.size(); j++) {
            result[j] = list.get(j);
        }
        return result;
    }

    /***
     * 生成声波结束包json数据
     * @return  json数据字符串，空--转化出错
     */
    private String createEndJson() {
        // The end packet carries only fixed markers and the pile length as jy_sd; token and serial
        // number are added in sendEndRequest.
        JSONObject jsOut = new JSONObject();
        try {
            jsOut.put("jy_szbh", sbeDoc.pileNo);
            jsOut.put("jy_pmlb", sectionListStr);
            jsOut.put("jy_csnrdm", 0);
            jsOut.put("jy_bxh", 1);
            jsOut.put("jy_zt", 1);
            jsOut.put("jy_dxh", 1);
            jsOut.put("jy_sd", sbeDoc.pileLength);

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return jsOut.toString();
    }

    /***
     * 将波列图绘制在画布上
     * @param canvas 画布
     * @param section 剖面数据
     * @param sysZeroTime 系统零声时
     */
    private void drawWaveTrain(Canvas canvas, SbeDoc.SectionData section, float sysZeroTime) {

        // topLen reserves a 24-pixel band for the header text. The scale lets the largest sample
        // span pulseStep * 1.25 * 0.1 pixels: pulseStep 200 and maxValue 100 give 0.25, so a peak
        // of 100 rises 25 pixels.
        int topLen = 24;
        float scale = 0.1f;
        if (maxValue > 0) {
            scale = section.pulseStep * 1.25f * 0.1f * 1.0f / (float) maxValue;
        }
        // -1 is the packed colour int of opaque white, so the canvas is cleared to a white
        // background.
        canvas.drawColor(-1);

        Paint textPaint = new Paint();
        Typeface font = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
        textPaint.setColor(Color.BLACK);
        textPaint.setTypeface(font);
        textPaint.setTextSize(16);
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Style.STROKE);
        textPaint.setStrokeWidth(0);

        //黑色画笔
        Paint pBlcak = new Paint();
        pBlcak.setColor(Color.BLACK);
        pBlcak.setAntiAlias(true);
        pBlcak.setStyle(Style.STROKE);
        pBlcak.setStrokeWidth(0);

        //波形画笔
        Paint pWaveForm = new Paint();
        pWaveForm.setColor(Color.BLACK);
        pWaveForm.setAntiAlias(true);
        pWaveForm.setStyle(Style.STROKE);
        pWaveForm.setStrokeWidth(0);

        Typeface font_D = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
        Paint tp_D = new Paint();
        tp_D.setColor(Color.BLACK);
        tp_D.setTypeface(font_D);
        tp_D.setTextSize(12);
        tp_D.setAntiAlias(true);
        tp_D.setStyle(Style.STROKE);
        tp_D.setStrokeWidth(0);

        //控制点画笔
        Paint pCP = new Paint();
        pCP.setColor(Color.BLUE);
        pCP.setStyle(Paint.Style.STROKE);
        pCP.setAntiAlias(true);
        pCP.setStyle(Paint.Style.STROKE);
        pCP.setStrokeWidth(0);

        // The border ends one pixel short of the size from the two Get methods so its right and
        // bottom edges stay inside the bitmap.
        canvas.drawRect(0f, 0f, GetWaveTrainWidth(sbeDoc) - 1, GetWaveTrainHeight(section) - 1, pBlcak);

        //=============写页首文本=============
        String strTop = "";
        strTop += "剖面：" + section.getSectionName();
        strTop += "   管间距：" + (int) section.trl + "mm";

        // The header starts at x 64, in line with the waves, and sits at y 17, inside the 24-pixel
        // top band.
        canvas.drawText(strTop, 64, topLen - 7, textPaint);

        //绘制纵深列表
        Rect rTxt = new Rect();
        for (int i = 0; i < section.nodeCount; i++) {
            NodeData p = section.nodes[i];

            // Each node's baseline is 24 + (pulseStep * 1.25 + depth) * 0.1, e.g. pulseStep 200
            // and depth 5000 give 24 + 525 = 549; the wave and marker loops use the same formula
            // so all three line up.
            float baseV = (float) (topLen + (section.pulseStep * 1.25f + p.depth) * 0.1f);

            String str = String.format(Locale.US, "%.2fm", p.depth / 1000.0f);
            tp_D.getTextBounds(str, 0, str.length(), rTxt);
            // Right-aligns each label 4 pixels left of the wave area by subtracting its measured
            // width, and shifts it 5 pixels down so the 12-pixel text is centred on the baseline.
            canvas.drawText(str, (float) 64 - 4 - rTxt.width(), (float) baseV + (float) 12 / 2 - 1, tp_D);
        }

        //绘制波形
        for (int i = 0; i < section.nodeCount; i++) {
            NodeData p = section.nodes[i];

            float baseV = (float) (topLen + (section.pulseStep * 1.25f + p.depth) * 0.1f);

            //绘制波形
            Path path = new Path();
            path.moveTo(0, 0);
            // Samples go one pixel apart from x 64; subtracting the scaled value draws positive
            // samples above the baseline, because canvas y grows downward.
            path.moveTo(64, baseV - p.wave[0] * scale);
            for (int j = 0; j < p.wave.length; j++) {
                path.lineTo(64 + j, baseV - p.wave[j] * scale);
            }
            canvas.drawPath(path, pWaveForm);
        }

        //绘制首波到达标志
        for (int i = 0; i < section.nodeCount; i++) {
            NodeData p = section.nodes[i];

            float baseV = (float) (topLen + (section.pulseStep * 1.25f + p.depth) * 0.1f);

            // A vertical tick from 7 pixels above to 8 below the baseline, at 64 + (sysZeroTime +
            // time - delayTime) / sampleRate: sysZeroTime 10, time 200, delay 50 and sampleRate
            // 0.4 place it at x 464.
            canvas.drawLine((float) 64 + (float) (sysZeroTime + p.time - p.delayTime) / (float) (section.sampleRate), (float) baseV - 7, (float) 64 + (float) (sysZeroTime + p.time - p.delayTime) / (float) (section.sampleRate), (float) baseV + 8, pCP);
        }
    }

    /***
     * 计算波列图绘制宽度
     * @param sbd 声波文档
     * @return 宽度
     */
    private int GetWaveTrainWidth(SbeDoc sbd) {
        // Matches the x range used for the waves, which end at 64 + sampleLength - 1 when a wave
        // has sampleLength samples.
        return 64 + sbd.getSampleLength();
    }

    /***
     * 计算波列图绘制高度
     * @param sd 剖面数据
     * @return 高度
     */
    private int GetWaveTrainHeight(SectionData sd) {

        // Zero nodes or a null first node give height 0.
        if (sd.nodeCount == 0) {
            return 0;
        }

        NodeData node = sd.nodes[0];
        if (node == null) {
            return 0;
        }
        // Reaches one pulseStep * 1.25 * 0.1 band plus one pixel below the first node's baseline:
        // pulseStep 200 and depth 5000 give (int)(24 + 550 + 1) = 575, 26 pixels under the
        // baseline at 549.
        return (int) (24 + (sd.pulseStep * 1.25f * 2 + node.depth) * 0.1f + 1);
    }

    /***
     * 计算声波点数据json包的长度
     * @return 包数量
     */
    private int getPointJsonLength() {

        // A missing document or an empty section array gives 0, leaving the point array empty.
        if (sbeDoc == null) {
            return 0;
        }

        if (sbeDoc.sections.length <= 0) {
            return 0;
        }

        return (int) Math.ceil(sbeDoc.getSampleLength() / 128.0) * sbeDoc.secCount * sbeDoc.sections[0].nodeCount;
    }

    /**
     * Sends prebuilt packets without running createRequestJson; none of the arrays may be null,
     * since each send stage iterates its array directly, and the serial number still comes from
     * this start packet's reply.
     */
    public ResultResponse upload(
            String startJson, String[] criticalDataJson, String[] defectDataJson,
            String[] sheetDataJson, String[] pointDataJson, String[] trainDataJson,
            String endJson) {
        mStartJson = startJson;
        mCriticalDataJson = criticalDataJson;
        mDefectDataJson = defectDataJson;
        mSheetDataJson = sheetDataJson;
        mPointDataJson = pointDataJson;
        mTrainDataJson = trainDataJson;
        mEndJson = endJson;

        return upload();
    }

    /***
     * 依次上传各数据包
     * @return 上传结果
     */
    private ResultResponse upload() {

        // Every stage returns at once on a non-zero code, so later stages are never sent after a
        // failure, while packets already accepted stay sent.
        ResultResponse result = sendStartRequest();//发送开始包
        Log.i("单包发送结果", "#开始包#" + result.toString());
        if (result.code != 0) {
            return result;
        }

        // Send-phase progress steps are 12, 25, 30, 50, 70, 90 and 100, with 100 reached only
        // after the end packet succeeds.
        rsListener.onProgress(12);

        result = sendCriticalRequest();//临界包
        Log.i("单包发送结果", "#临界包#" + result.toString());
        if (result.code != 0) {
            return result;
        }

        rsListener.onProgress(25);

        result = sendDefectRequest();//缺陷包
        Log.i("单包发送结果", "#缺陷包#" + result.toString());
        if (result.code != 0) {
            return result;
        }

        rsListener.onProgress(30);

        result = sendSheetRequest();//试验表包
        Log.i("单包发送结果", "#试验表包#" + result.toString());
        if (result.code != 0) {
            return result;
        }

        rsListener.onProgress(50);

        result = sendPointRequest();//试验点包
        Log.i("单包发送结果", "#试验点包#" + result.toString());
        if (result.code != 0) {
            return result;
        }

        rsListener.onProgress(70);

        result = sendTrainRequest();//波列图包
        Log.i("单包发送结果", "#波列图包#" + result.toString());
        if (result.code != 0) {
            return result;
        }

        rsListener.onProgress(90);

        result = sendEndRequest();//结束包
        Log.i("单包发送结果", "#结束包#" + result.toString());
        if (result.code != 0) {
            return result;
        }

        rsListener.onProgress(100);
        return result;
    }

    /**
     * 发送开始包
     * @return  开始包返回结果
     */
    private ResultResponse sendStartRequest() {

        ResultResponse result = new ResultResponse();
        JSONObject jsOut = null;
        try {
            // The start packet already holds a token; putting it again replaces the value with the
            // current inherited token.
            jsOut = new JSONObject(mStartJson);
            jsOut.put("token", token);
        } catch (JSONException e1) {
            result.code = -20;
            result.message = "开始包非JSON格式";
            return result;
        }
        RequestContent requestContent = new RequestContent();
        requestContent.setType(3);
        requestContent.setUrl("http://203.0.113.10:8086/" + METHOD_NAME_START);
        requestContent.setBody(jsOut.toString());

        // Up to five sendMessage calls, stopping at the first that returns 0; times reaches 0 only
        // when all five fail, e.g. success on the third try leaves times at 3.
        int times = 5;
        while (times > 0) {
            int res = sendMessage(requestContent, "发送超声开始包");
            if (res == 0) {
                break;
            }
            times--;
        }
        if (times <= 0) {
            result.code = -21;
            result.message = "服务器无响应";
            return result;
        }
        try {
            // The reply is parsed from the inherited response field after sendMessage has returned
            // 0.
            JSONObject j = new JSONObject(response);
            // Only a reply with success true stores the jy_lsh serial number that the later stages
            // attach.
            if (j.getBoolean("success")) {
                JSONObject jsserial = j.getJSONObject("data");
                this.mSerialNo = jsserial.getString("jy_lsh");
            }

            //code为-6时同样视为成功
            if (!j.getBoolean("success") && j.getInt("code") != -6) {
                result.code = j.getInt("code");
                result.message = j.getString("msg");
                return result;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            result.code = -11;
            result.message = "服务器返回的响应消息格式为非JSON标准";
            return result;
        }
        result.code = 0;
        result.message = "成功";
        return result;
    }


    /**
     * 发送试验临界包
     * @return  临界包返回结果
     */
    private ResultResponse sendCriticalRequest() {

        ResultResponse result = new ResultResponse();
        // Packets are posted in array order, one at a time; the first one that fails ends the
        // stage.
        for (String str : mCriticalDataJson) {
            JSONObject jsOut;
            try {
                jsOut = new JSONObject(str);
                jsOut.put("token", token);
                // org.json removes a key that is put with a null value, so a null serial number
                // leaves jy_lsh out of the packet entirely.
                jsOut.put("jy_lsh", this.mSerialNo);
            } catch (JSONException e1) {
                result.code = -20;
                result.message = "数据包非JSON格式";
                return result;
            }
            RequestContent requestContent = new RequestContent();
            requestContent.setType(3);
            requestContent.setUrl("http://203.0.113.10:8086/" + METHOD_NAME_CRITICAL_DATA);
            requestContent.setBody(jsOut.toString());

            // Same five-attempt loop and reply rules as the start stage, without reading a serial
            // number.
            int times = 5;
            while (times > 0) {
                int res = sendMessage(requestContent, "发送超声临界包");
                if (res == 0) {
                    break;
                }
                times--;
            }
            if (times <= 0) {
                result.code = -21;
                result.message = "服务器无响应";
                return result;
            }
            try {
                JSONObject j = new JSONObject(response);
                if (!j.getBoolean("success") && j.getInt("code") != -6) {
                    result.code = j.getInt("code");
                    result.message = j.getString("msg");
                    return result;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                result.code = -11;
                result.message = "服务器返回的响应消息格式为非JSON标准";
                return result;
            }
        }
        result.code = 0;
        result.message = "成功";
        return result;
    }

    /**
     * 发送缺陷包
     * @return  缺陷包返回结果
     */
    private ResultResponse sendDefectRequest() {

        ResultResponse result = new ResultResponse();
        // Follows the same per-packet send, retry and reply rules as the critical stage, against
        // the defect endpoint.
        for (String str : mDefectDataJson) {
            JSONObject jsOut;
            try {
                jsOut = new JSONObject(str);
                jsOut.put("token", token);
                jsOut.put("jy_lsh", this.mSerialNo);
            } catch (JSONException e1) {
                result.code = -20;
                result.message = "数据包非JSON格式";
                return result;
            }
            RequestContent requestContent = new RequestContent();
            requestContent.setType(3);
            requestContent.setUrl("http://203.0.113.10:8086/" + METHOD_NAME_DEFECT_DATA);
            requestContent.setBody(jsOut.toString());

            int times = 5;
            while (times > 0) {
                int res = sendMessage(requestContent, "发送超声缺陷包");
                if (res == 0) {
                    break;
                }
                times--;
            }
            if (times <= 0) {
                result.code = -21;
                result.message = "服务器无响应";
                return result;
            }
            try {
                JSONObject j = new JSONObject(response);
                if (!j.getBoolean("success") && j.getInt("code") != -6) {
                    result.code = j.getInt("code");
                    result.message = j.getString("msg");
                    return result;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                result.code = -11;
                result.message = "服务器返回的响应消息格式为非JSON标准";
                return result;
            }
        }
        result.code = 0;
        result.message = "成功";
        return result;
    }

    /**
     * 通过线程池并发发送json类型数据
     *
     * @param jsonStr 数据包数组
     * @param methodName 接口名
     * @return 发送结果
     */
    private ResultResponse sendJsonString(String[] jsonStr, String methodName) {

        // rr collects the outcome; result marks packets the server accepted and isFinish marks
        // tasks that have ended in the current round.
        ResultResponse rr = new ResultResponse();
        RequestContent[] rc = new RequestContent[jsonStr.length];
        boolean[] result = new boolean[jsonStr.length];
        boolean[] isFinish = new boolean[jsonStr.length];
        // At most three rounds; each round resubmits only packets not yet marked in result. An
        // empty input array counts as all uploaded, so no round runs and the code is 0.
        int tryTimes = 3;
        while (!isAllUploaded(result) && tryTimes > 0) {

            // Cleared each round because the wait loop below needs every slot true, and accepted
            // packets are set true again straight away.
            for (int i = 0; i < isFinish.length; i++) {
                isFinish[i] = false;
            }
            for (int i = 0; i < jsonStr.length; i++) {
                if (result[i]) {
                    isFinish[i] = true;
                    continue;
                }
                final int finalI = i;
                JSONObject o;
                try {
                    // Token and serial number are added to a parsed copy; a packet that does not
                    // parse ends the whole call with -20.
                    o = new JSONObject(jsonStr[i]);
                    o.put("token", token);
                    o.put("jy_lsh", this.mSerialNo);
                } catch (JSONException e1) {
                    rr.code = -20;
                    rr.message = "数据包非JSON格式";
                    return rr;
                }
                final JSONObject finalO = o;
                fixThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The request is built once and reused on later rounds; it is cleared only
                        // after the server accepts the packet.
                        if (rc[finalI] == null) {
                            rc[finalI] = new RequestContent();
                            rc[finalI].setType(3);
                            rc[finalI].setUrl("http://203.0.113.10:8086/" + methodName);
                            rc[finalI].setBody(finalO.toString());
                        }
                        // Each task tries up to three sends; exhausting them records -21 but still
                        // parses the reply below.
                        int times = 3;
                        while (times > 0) {
                            int res = sendMessage(rc[finalI], methodName);
                            if (res == 0) {
                                break;
                            }
                            times--;
                        }
                        if (times <= 0) {
                            rr.code = -21;
                            rr.message = "服务器无响应";
                        }

                        try {
                            JSONObject j = new JSONObject(response);
                            // A refusal other than code -6 overwrites rr with the server's code
                            // and message; success or -6 marks the packet accepted.
                            if (!j.getBoolean("success") && j.getInt("code") != -6) {
                                rr.code = j.getInt("code");
                                rr.message = j.getString("msg");
                            } else {

                                result[finalI] = true;
                                rc[finalI] = null;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            rr.code = -11;
                            rr.message = "服务器返回的响应消息格式为非JSON标准";
                        }
                        // Set last so that the waiting thread treats this packet as finished only
                        // after its outcome is recorded.
                        isFinish[finalI] = true;
                    }
                });
            }
            //等待全部执行完成
            while (!isAllEcxuted(isFinish)) {
                try {
                    Thread.sleep(4000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            tryTimes--;
        }
        // Code 0 is written only when every packet was accepted; otherwise rr keeps the last
        // failure any task recorded.
        if (isAllUploaded(result)) {
            rr.code = 0;
            rr.message = "成功";
        }
        return rr;
    }

    /**
     * 检查是否全部上传完毕
     *
     * @param array 各包上传状态
     * @return 全部上传完毕返回true
     */
    private boolean isAllUploaded(boolean[] array) {

        // Returns false at the first unset slot; an empty array returns true.
        for (boolean b : array) {
            if (!b) {
                return false;
            }
        }
        return true;
    }


    /**
     * 检查是否全部执行完成
     *
     * @param array 各包执行状态
     * @return 全部执行完成返回true
     */
    private boolean isAllEcxuted(boolean[] array) {

        // Same scan as isAllUploaded, applied to the per-round finish flags.
        for (boolean b : array) {
            if (!b) {
                return false;
            }
        }
        return true;
    }

    /**
     * 发送试验表包
     * @return  试验表包返回结果
     */
    private ResultResponse sendSheetRequest() {

        ResultResponse result = new ResultResponse();
        // Posts one request per node row, in array order, stopping the stage at the first failure.
        for (String str : mSheetDataJson) {
            JSONObject jsOut;
            try {
                jsOut = new JSONObject(str);
                jsOut.put("token", token);
                jsOut.put("jy_lsh", this.mSerialNo);
            } catch (JSONException e1) {
                result.code = -20;
                result.message = "数据包非JSON格式";
                return result;
            }
            RequestContent requestContent = new RequestContent();
            requestContent.setType(3);
            requestContent.setUrl("http://203.0.113.10:8086/" + METHOD_NAME_SHEET_DATA);
            requestContent.setBody(jsOut.toString());

            int times = 5;
            while (times > 0) {
                int res = sendMessage(requestContent, "发送超声试验表包");
                if (res == 0) {
                    break;
                }
                times--;
            }
            if (times <= 0) {
                result.code = -21;
                result.message = "服务器无响应";
                return result;
            }
            try {
                JSONObject j = new JSONObject(response);
                if (!j.getBoolean("success") && j.getInt("code") != -6) {
                    result.code = j.getInt("code");
                    result.message = j.getString("msg");
                    return result;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                result.code = -11;
                result.message = "服务器返回的响应消息格式为非JSON标准";
                return result;
            }
        }
        result.code = 0;
        result.message = "成功";
        return result;
    }

    /**
     * 发送试验点包
     * @return  试验点包返回结果
     */
    private ResultResponse sendPointRequest() {

        ResultResponse result = new ResultResponse();
        // One sequential request per 128-sample chunk, so the request count matches
        // getPointJsonLength, e.g. 240 posts for 4 chunks, 3 sections and 20 nodes.
        for (String str : mPointDataJson) {
            JSONObject jsOut;
            try {
                jsOut = new JSONObject(str);
                jsOut.put("token", token);
                jsOut.put("jy_lsh", this.mSerialNo);
            } catch (JSONException e1) {
                result.code = -20;
                result.message = "超声波试验点数据包非JSON格式";
                return result;
            }
            RequestContent requestContent = new RequestContent();
            requestContent.setType(3);
            requestContent.setUrl("http://203.0.113.10:8086/" + METHOD_NAME_POINT_DATA);
            requestContent.setBody(jsOut.toString());

            int times = 5;
            while (times > 0) {
                int res = sendMessage(requestContent, "发送超声试验点包");
                if (res == 0) {
                    break;
                }
                times--;
            }
            if (times <= 0) {
                result.code = -21;
                result.message = "服务器无响应";
                return result;
            }
            try {
                JSONObject j = new JSONObject(response);
                if (!j.getBoolean("success") && j.getInt("code") != -6) {
                    result.code = j.getInt("code");
                    result.message = j.getString("msg");
                    return result;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                result.code = -11;
                result.message = "服务器返回的响应消息格式为非JSON标准";
                return result;
            }
        }
        result.code = 0;
        result.message = "成功";
        return result;
    }

    /**
     * 发送波列图包
     * @return  波列图包返回结果
     */
    private ResultResponse sendTrainRequest() {

        ResultResponse result = new ResultResponse();
        // One sequential request per 388-byte image chunk, in section order, with the same five
        // attempts per packet.
        for (String str : mTrainDataJson) {
            JSONObject jsOut;
            try {
                jsOut = new JSONObject(str);
                jsOut.put("token", token);
                jsOut.put("jy_lsh", this.mSerialNo);
            } catch (JSONException e1) {
                result.code = -20;
                result.message = "超声波波列图数据包非JSON格式";
                return result;
            }

            RequestContent requestContent = new RequestContent();
            requestContent.setType(3);
            requestContent.setUrl("http://203.0.113.10:8086/" + METHOD_NAME_TRAIN_DATA);
            requestContent.setBody(jsOut.toString());

            int times = 5;
            while (times > 0) {
                int res = sendMessage(requestContent, "发送超声波列图包");
                if (res == 0) {
                    break;
                }
                times--;
            }
            if (times <= 0) {
                result.code = -21;
                result.message = "服务器无响应";
                return result;
            }
            try {
                JSONObject j = new JSONObject(response);
                if (!j.getBoolean("success") && j.getInt("code") != -6) {
                    result.code = j.getInt("code");
                    result.message = j.getString("msg");
                    return result;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                result.code = -11;
                result.message = "服务器返回的响应消息格式为非JSON标准";
                return result;
            }
        }
        result.code = 0;
        result.message = "成功";
        return result;
    }

    /**
     * 发送结束包
     * @return  结束包返回结果
     */
    private ResultResponse sendEndRequest() {

        ResultResponse result = new ResultResponse();
        JSONObject jsOut;
        try {
            // Token and serial number are added here, as in every stage after the start packet.
            jsOut = new JSONObject(mEndJson);
            jsOut.put("token", token);
            jsOut.put("jy_lsh", this.mSerialNo);
        } catch (JSONException e1) {
            result.code = -20;
            result.message = "开始包非JSON格式";
            return result;
        }

        RequestContent requestContent = new RequestContent();
        requestContent.setType(3);
        requestContent.setUrl("http://203.0.113.10:8086/" + METHOD_NAME_END);
        requestContent.setBody(jsOut.toString());

        int times = 5;
        while (times > 0) {
            int res = sendMessage(requestContent, "发送超声结束包");
            if (res == 0) {
                break;
            }
            times--;
        }
        if (times <= 0) {
            result.code = -21;
            result.message = "服务器无响应";
            return result;
        }
        try {
            JSONObject j = new JSONObject(response);
            // Code -6 counts as success here too, so the upload completes and progress reaches
            // 100.
            if (!j.getBoolean("success") && j.getInt("code") != -6) {
                result.code = j.getInt("code");
                result.message = j.getString("msg");
                return result;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            result.code = -11;
            result.message = "服务器返回的响应消息格式为非JSON标准";
            return result;
        }
        result.code = 0;
        result.message = "成功";
        return result;
    }
}
