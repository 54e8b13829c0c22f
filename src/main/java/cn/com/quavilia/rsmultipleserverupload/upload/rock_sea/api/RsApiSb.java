/*
 * Sends one SbeDoc record to a server as JSON: one base package, then one package per section,
 * with each section carrying its binary data as Base64. uploadFile checks the server and document,
 * builds every package string up front, logs in, and then runs up to five upload rounds. The
 * success flag for each package persists across rounds, so a round resends only the packages the
 * server has not yet accepted. The outcome, either the last result code or a fixed code for an
 * early exit, is reported through the listener's onEnd.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.api;

import android.util.Log;

import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.SbeDoc;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.RsListener;
import cn.com.quavilia.rsmultipleserverupload.utils.LogUtil;

import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.base64.Base64;

public class RsApiSb extends RsApiBase {
    private final String TAG = "RsApiSb--";
    private byte[] mMachineIdArray = null;
    private byte[] mFileSign = null;
    private int fileLength = 0;
    private String mSbTestBaseData = null;
    /**
     * Set once the base package is accepted. No section package is sent until then.
     */
    private boolean mSbBaseSuccess = false;
    private String[] mSbTestSectionDatas = null;
    /**
     * Holds one flag per section, indexed like mSbTestSectionDatas and sized from secCount in
     * initSbTestData.
     */
    private boolean[] mSbSectionSuccess = null;

    public RsApiSb(RsListener rsListener, FileInfo fileInfo, ServerInfo serverInfo) {
        super(rsListener, fileInfo, serverInfo);
    }

    @Override
    public void uploadFile() {
        // server and sbeDoc are read after this call. If either is null, the upload ends with its
        // own code, -3004 or -3005.
        super.uploadFile();
        if (server == null) {
            rsListener.onEnd(serverInfo, fileInfo, -3004, getMessageByResultCode(-3004, resultMessage));
            return;
        }
        // uuid must be set before initSbTestData, because every package embeds it as BaseInfoId.
        uuid = getSelfUUIDHg(fileInfo.getMachineId(), fileInfo.getSerialNo(), fileInfo.getTestTime(), fileInfo.getPileNo());
        if (sbeDoc == null) {
            closeSocket();
            rsListener.onEnd(serverInfo, fileInfo, -3005, getMessageByResultCode(-3005, resultMessage));
            return;
        }
        try {
            initSbTestData(sbeDoc);
        } catch (Exception ex) {
            ex.printStackTrace();
            rsListener.onEnd(serverInfo, fileInfo, -2006, getMessageByResultCode(-2006, resultMessage));
            return;
        }
        RsApiLogin login = new RsApiLogin(serverInfo.getUserName(), serverInfo.getPassword());
        // A new login is attempted only when isLogin reports false. A nonzero login result ends
        // with -3006.
        if (!login.isLogin() && login.login(server) != 0) {
            rsListener.onEnd(serverInfo, fileInfo, -3006, getMessageByResultCode(-3006, resultMessage));
            return;
        }
        // Counts one unit per package, so 3 sections give a total of 4.
        progressTotalLength = sbeDoc.secCount + 1;
        mNeedUploadProcessGoOn = true;
        mIsReceiveFinishPackage = false;
        mCurrentUploadTimes = 0;
        // Runs at most five rounds. A round that throws IOException still counts, and the loop
        // ends early once every package flag is set.
        while (mCurrentUploadTimes < 5) {
            try {
                uploadPackage();
            } catch (IOException ex) {
                Log.e("RsApiSb", "上传数据包报错，错误信息如下");
                ex.printStackTrace();
            }
            mIsReceiveFinishPackage = checkAllPackageStatus();
            if (mIsReceiveFinishPackage) {
                break;
            } else {
                mCurrentUploadTimes++;
            }
        }
        closeUploadAndReceiveThread();
        // resultCode holds the last failed result of the final round. An IOException leaves it as
        // it was, so a package still unacknowledged with a code of 0 counts as no response.
        if (!mIsReceiveFinishPackage && resultCode == 0) {
            resultCode = RESULT_CODE_SNR;
        }
        if (resultCode == 0) {
            // handleOtherProcess runs only on full success, and only for this one region name.
            if (serverInfo.getRegionName().equals("浙江交通监管")) {
                handleOtherProcess(server, 4, sbeDoc.serialNo);
            }
        }
        rsListener.onEnd(serverInfo, fileInfo, resultCode, getMessageByResultCode(resultCode, resultMessage));
    }

    private void initSbTestData(SbeDoc sbeDoc) throws Exception {
        // requireNonNull turns a missing logger into an exception, which uploadFile maps to -2006.
        LogUtil logUtil = Objects.requireNonNull(LogUtil.getInstance(), "无法生成日期记录对象");
        mSbTestBaseData = createSbTestBaseData(sbeDoc);
        logUtil.write("基本信息", mSbTestBaseData);
        mSbTestSectionDatas = createSbTestSectionDatas(sbeDoc);
        for (int i = 0; i < mSbTestSectionDatas.length; i++) {
            if (mSbTestSectionDatas[i] != null) {
                logUtil.write("剖面" + (i + 1) + "信息", mSbTestSectionDatas[i]);
            }
        }
        mSbBaseSuccess = false;
        // The flags are rebuilt here, so a second uploadFile call on the same object resends every
        // package.
        mSbSectionSuccess = new boolean[sbeDoc.secCount];
        for (int i = 0; i < sbeDoc.secCount; i++) {
            mSbSectionSuccess[i] = false;
        }
    }

    private String createSbTestBaseData(SbeDoc sbeDoc) throws JSONException, ParseException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("BaseInfoId", uuid);
        jsonObject.put("PileNo", sbeDoc.pileNo);
        jsonObject.put("TestTime", sbeDoc.testTime);
        jsonObject.put("PileLength", sbeDoc.pileLength);
        jsonObject.put("PileDiameter", "Φ" + sbeDoc.pileDiameterHeight);
        // An empty strength is sent as C30.
        jsonObject.put("ConcreteStrength", sbeDoc.concreteStrength.isEmpty() ? "C30" : sbeDoc.concreteStrength);
        jsonObject.put("TubeCount", sbeDoc.tubeCount);
        jsonObject.put("SectionCount", sbeDoc.secCount);
        jsonObject.put("Step", sbeDoc.getStepMM());
        jsonObject.put("Angle", sbeDoc.angle);
        jsonObject.put("Angle", sbeDoc.angle);
        jsonObject.put("ShangGangZheng", sbeDoc.jobNumber);
        jsonObject.put("MachineId", sbeDoc.machineId);
        jsonObject.put("SerialNo", sbeDoc.serialNo);
        jsonObject.put("GpsIsValid", sbeDoc.gpsIsValid);
        jsonObject.put("GpsLongitude", sbeDoc.gpsLongitude);
        jsonObject.put("GpsLatitude", sbeDoc.gpsLatitude);
        return jsonObject.toString();
    }

    private String[] createSbTestSectionDatas(SbeDoc sbeDoc) throws JSONException, IOException {
        // Reads sections[0] to sections[secCount - 1]. Index i pairs this string with
        // mSbSectionSuccess[i].
        String[] secData = new String[sbeDoc.secCount];
        for (int i = 0; i < sbeDoc.secCount; i++) {
            SbeDoc.SectionData sectionData = sbeDoc.sections[i];
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("BaseInfoId", uuid);
            jsonObject.put("SectionName", sectionData.getSectionName());
            jsonObject.put("TestMode", sectionData.testMode);
            jsonObject.put("XcHeight", sectionData.xcHeight);
            jsonObject.put("TubeDistance", sectionData.trl);
            jsonObject.put("Step", sbeDoc.getStepMM());
            jsonObject.put("ZeroTime", sbeDoc.sysZeroTime);
            jsonObject.put("SampleInterval", sectionData.sampleRate);
            jsonObject.put("SampleLength", sectionData.sampleLength);
            jsonObject.put("NodesCount", sectionData.nodeCount);
            jsonObject.put("DataVersion", sbeDoc.dataVersion);
            byte[] bytes = sectionData.toBytes();
            String base64 = Base64.encode(bytes);
            // Strips every line break the encoder inserts, so the field is one unbroken string.
            // The CRLF pair is removed first, then any lone LF or CR.
            base64 = base64.replaceAll("\r\n", "").replaceAll("\n", "").replaceAll("\r", "");
            jsonObject.put("SectionData", base64);
            secData[i] = jsonObject.toString();
        }
        return secData;
    }

    /**
     * Maps the first two characters to letters, reading each as a 1-based index into A to N. A
     * non-digit, a 0, a missing character or a null input gives X for that position. For "13" the
     * result is "AC"; for "1" it is "AX".
     */
    private String getSectionName(String guanhao) {
        String[] guanhaoString = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N",};
        String number1;
        String number2;
        try {
            number1 = guanhaoString[Integer.parseInt(guanhao.substring(0, 1)) - 1];
        } catch (Exception e) {
            number1 = "X";
        }
        try {
            number2 = guanhaoString[Integer.parseInt(guanhao.substring(1, 2)) - 1];
        } catch (Exception e) {
            number2 = "X";
        }
        return number1 + number2;
    }

    /**
     * Returns true only when the base package and every section package have been accepted. With
     * no sections, the base alone decides.
     */
    private boolean checkAllPackageStatus() {
        if (!mSbBaseSuccess) return false;
        for (boolean isSuccess : mSbSectionSuccess) {
            if (!isSuccess) return false;
        }
        return true;
    }

    /**
     * Ends a run by clearing mNeedUploadProcessGoOn, then closing the streams and the connection.
     */
    private void closeUploadAndReceiveThread() {
        mNeedUploadProcessGoOn = false;
        closeSocket();
    }

    private void uploadPackage() throws IOException {
        if (!mSbBaseSuccess) {
            // After sendPackageAndGetResult, resultCode holds the server's answer for this
            // package, and 0 means accepted.
            sendPackageAndGetResult(mSbTestBaseData, "/api/ScData");
            if (resultCode == 0) {
                mSbBaseSuccess = true;
            }
            Log.i("upload#" + "基本信息包", "upload....resultCode:" + resultCode);
        }
        if (!mSbBaseSuccess) return;
        // Keeps the last nonzero section code, because resultCode after the loop reflects only the
        // final send. If section 1 fails with -5 and section 2 then succeeds, resultCode is 0
        // after the loop and is set back to -5 below.
        int failedCode = 0;
        for (int i = 0; i < mSbTestSectionDatas.length; i++) {
            if (!mSbSectionSuccess[i]) {
                sendPackageAndGetResult(mSbTestSectionDatas[i], "/api/ScSectionData");
                if (resultCode == 0) {
                    mSbSectionSuccess[i] = true;
                } else {
                    mSbSectionSuccess[i] = false;
                    failedCode = resultCode;
                }
                Log.i("upload#" + "剖面信息包", "upload....resultCode:" + resultCode + "   （" + (i + 1) + "/" + mSbTestSectionDatas.length + "）");
            }
        }
        if (failedCode != 0) {
            resultCode = failedCode;
        }
    }

    /**
     * Marks every package accepted, so checkAllPackageStatus returns true. mSbSectionSuccess must
     * already have been built by initSbTestData.
     */
    private void alterAllPackageStatus() {
        mSbBaseSuccess = true;
        Arrays.fill(mSbSectionSuccess, true);
    }


    /**
     * dis, dos and connection are each closed only when non-null, so this can also run on the
     * early exit where sbeDoc is null.
     */
    private void closeSocket() {
        try {
            if (dis != null) {
                dis.close();
            }
            if (dos != null) {
                dos.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
