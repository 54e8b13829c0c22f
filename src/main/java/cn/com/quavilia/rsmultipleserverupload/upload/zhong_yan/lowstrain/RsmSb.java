/*
 * Turns the ultrasonic test document held in sbeDoc into JSON request messages and uploads them
 * through the inherited SendMessage in a fixed order: a start packet, critical-value packets,
 * per-depth sheet packets, rendered wave-train image chunks, then an end packet. uploadFile builds
 * every message once via InitMessages, then calls SendMessages while connected, up to five times.
 * mSendStatus records finished stages so a repeated call skips them, and each message's bsuccess
 * flag lets a stage resend only what failed. Progress goes to rsListener as progressCurrentLength
 * over progressTotalLength, both fed from mWaveSendMsgsCount. Critical values come from velocity
 * and amplitude statistics (GetVX0, GetAX0, GetX0, GetK), and wave-train images are drawn on a
 * Bitmap, PNG-compressed, split into 1 MiB chunks and base64-encoded.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.zhong_yan.lowstrain;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.SbeDoc;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.receive.BitConverter;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.RsListener;
import cn.com.quavilia.rsmultipleserverupload.utils.JsonMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/*
 * 超声波数据上传
 */
public class RsmSb extends RSMBJTKService {

    private final String TAG="RsmSb";

    /**
     * Runs the superclass step first, then fails fast before any network send: -4 when server is
     * null, -5 when sbeDoc is null, and -310 when message building throws. Each of these is
     * reported through rsListener.onEnd.
     */
    @Override
    public void uploadFile() {
        super.uploadFile();

        // 无法在服务器集合中找到对应的服务器
        // 请获取服务器列表后再次上传
        if (server == null) {
            rsListener.onEnd(serverInfo, fileInfo, -4, "无法在服务器集合中找到对应的服务器元素，请获取服务器列表后再次上传");
            return;
        }

        if (sbeDoc == null) {
            rsListener.onEnd(serverInfo, fileInfo, -5, "非标准的声波文件");
            return;
        }

        // Any exception from building counts here, including the IllegalArgumentException that
        // Bitmap.createBitmap throws for a section whose image height works out to 0.
        try {
            InitMessages(sbeDoc);
        } catch (Exception e) {
            rsListener.onEnd(serverInfo, fileInfo, -310, "创建json异常");
            return;
        }


        Log.i("RsmSb该文件流水号",sbeDoc.serialNo);

        // Sums the seven per-kind counts so progress can be a percentage; e.g. 1 start + 1
        // critical + 20 sheet + 0 point + 2 train + 0 empty + 1 end gives a total of 25 units.
        progressTotalLength += mWaveSendMsgsCount[0];
        progressTotalLength += mWaveSendMsgsCount[1];
        progressTotalLength += mWaveSendMsgsCount[5];
        progressTotalLength += mWaveSendMsgsCount[2];
        progressTotalLength += mWaveSendMsgsCount[3];
        progressTotalLength += mWaveSendMsgsCount[4];
        progressTotalLength += mWaveSendMsgsCount[6];

        int result;
        int reTryIndex = 5;
        // While bConnectToServer is false the loop sleeps in one-second steps and continues
        // without decrementing reTryIndex. It can therefore wait for as long as the flag stays
        // false and bExitThread stays false; only connected attempts use up the five tries.
        while (reTryIndex > 0 && !bExitThread) {
            if (!bConnectToServer) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            // On a repeated attempt SendMessages starts again from the first stage not yet marked
            // done in mSendStatus, and messages already marked bsuccess are not resent.
            result = SendMessages();
            if (rsListener != null) {
                // Any non-negative code (0, 1 or 2) ends the retry loop. A negative code leaves
                // bExitThread unchanged, so the next pass of the loop tries again.
                if (result >= 0)
                    bExitThread = true;
                String msg=null;;
                // Turns the numeric result into text for the listener; a code not listed leaves
                // msg null.
                switch (result) {
                    case 0:
                        msg = "成功";
                        break;
                    case 1:
                        msg = "数据包重复";
                        break;
                    case 2:
                        msg = "重复的历史数据";
                        break;
                    case -1:
                        msg = "数据格式错误";
                        break;
                    case -2:
                        msg = "缺少参数包";
                        break;
                    case -10:
                        msg = "设备商账号验证失败，未知的设备";
                        break;
                    case -20:
                        msg = "其他错误";
                        break;
                    case -21:
                        msg = "网络错误";
                        break;
                    case -3:
                        msg = "数据库操作失败，请联系数据库管理员";
                        break;
                    case -311:
                        msg = "账号为空";
                        break;
                    case -300:
                        msg = "app初始化失败";
                        break;
                    case -301:
                        msg = "服务器无响应";
                        break;
                    case -302:
                        msg = "无法请求结果";
                        break;
                }


               // onEnd is called after every connected attempt, failed ones included, so a
               // listener can receive several negative results before a final one.
               rsListener.onEnd(serverInfo, fileInfo, result,msg);
            }
            reTryIndex--;
        }

    }

    /**
     * Sent as the 实验方法 field of the start packet.
     */
    public static final int mTestMethod = 20;                        //实验方法
    private static final int JGJ106_2014 = 0;             //JGJ106-2014
    private static final int JTG_TF81_01_2004 = 1;        //JTG-TF81/01-2004
    private static final int TB10218_2008 = 2;            //TB10218-2008
    private static final int DBJ15_60_2008 = 3;           //DBJ15-60-2008
    private static final int SJG09_2007 = 4;             //SJG09-2007
    /**
     * Sent as 测试规范 and passed to GetX0 as the criterion. 5 matches none of the constants 0 to 4
     * above, so GetK keeps its default k of 2 and GetX0 skips its criterion-0 clamp.
     */
    public static final int mCriterion = 5;                        //规则

    /**
     * Selectors for GetData, telling it which per-node value to collect.
     */
    private static final int TIME_DATA = 0;                      //声时
    private static final int AMPLITUDE_DATA = 1;                 //波幅
    private static final int VELOCITY_DATA = 2;                  //波速
    private static final int FREQUENCY_DATA = 3;                 //主频

    /**
     * Byte limit per wave-train chunk before base64 encoding. With NO_WRAP, one full chunk of
     * 1048576 bytes becomes 1398104 characters.
     */
    private static final int WAVETRAIN_IMAGE_MAXLENGTH = 1048576;//波列图每段最大的长度
    /**
     * Pixels per depth unit. Depth labels divide by 1000 to print metres, so 0.1 gives 100 pixels
     * per metre of depth.
     */
    public final float depthRatio = 0.1f;
    /**
     * drawWaveTrain scales by (nodeValueRatio + 0.5). With 0.5 the largest wave value spans
     * exactly depthRatio * pulseStep pixels.
     */
    public float nodeValueRatio = 0.5f;
    /**
     * Left margin in pixels. Depth labels end 4 px left of it, and each wave's sample j is drawn
     * at x = leftGap + j.
     */
    public final int leftGap = 64;
    /**
     * Top margin below the title, whose baseline sits at y = 17. A node's wave baseline is topGap
     * + (depth + pulseStep) * depthRatio.
     */
    public int topGap = 24;

    /**
     * Values for the end packet's 状态 field; InitMessages passes mEndFinish.
     */
    private final int mEndAbnormal = 0;      //异常结束
    private final int mEndFinish = 1;        //正常结束

    /*以下变量代表每一项上传json的信息*/
    JsonMessage mWaveStartMsg = null;//超声波开始信息
    /**
     * These are built once by InitMessages and reused unchanged across retries, so per-message
     * bsuccess flags survive between attempts. The arrays may contain null entries, which the send
     * methods pass over.
     */
    JsonMessage[] mWaveCriticalMsgs = null;//超声波临界数据数组
    JsonMessage mDataDefectMsg = null;
    JsonMessage[] mWaveDataSheetMsgs = null;//超声波表数据数组
    JsonMessage[] mWaveDataPointMsgs = null;//超声波点数据数组
    JsonMessage[] mWaveDataTrainMsgs = null;//超声波波列图数据数组
    JsonMessage mWaveEndMsg = null;

    private int[] mWaveSendMsgsCount = {0, 0, 0, 0, 0, 0, 0};//起始、临界、表、点、波列图、空项、结束包的个数，共7项
    private boolean[] mSendStatus = {false, false, false, false, false, false, false};//标识上传状态，其中一项true为已上传
    private boolean[] mSendingStatus = {false, false, false, false, false, false, false};//标识上传状态，其中一项true为正在上传
    /**
     * SendWaveMsgsAsyn's background run writes these codes, and that method returns them. 20 is
     * also the code it returns while a send of the same kind is already running.
     */
    private int[] mSendedResult = {20, 20, 20, 20, 20, 20, 20};//各类数据包的发送结果码，初始为20

    public RsmSb(RsListener listener, FileInfo file, ServerInfo server) {
        super(listener, file, server);
    }

    /**
     * Builds every message up front, so the retry loop never rebuilds JSON or redraws images. A
     * builder that returns null leads to a count of 0 for that kind.
     */
    private void InitMessages(SbeDoc doc) {
        mWaveStartMsg = CreateSendWaveStartJsonMessage(doc);

        //临界数据包
        mWaveCriticalMsgs = CreateWaveDataCriticalJsonMessage(doc);

        //表格数据包
        mWaveDataSheetMsgs = CreateWaveDataSheetJsonMessages(doc);

        //波列图数据包
        mWaveDataTrainMsgs = CreateWaveDataTrainJsonMessage(doc);

        mWaveEndMsg = CreateSendWaveEndJsonMessage(mEndFinish, doc);

        // The critical stage counts as a single progress unit whatever its packet count. The end
        // packet is counted as one unit even when mWaveEndMsg is null.
        mWaveSendMsgsCount[0] = mWaveStartMsg == null ? 0 : 1;
        mWaveSendMsgsCount[1] = mWaveCriticalMsgs == null ? 0 : 1;
        mWaveSendMsgsCount[5] = 0;                            //该项不上传
        mWaveSendMsgsCount[2] = mWaveDataSheetMsgs == null ? 0 : mWaveDataSheetMsgs.length;
        mWaveSendMsgsCount[3] = mWaveDataPointMsgs == null ? 0 : mWaveDataPointMsgs.length;
        mWaveSendMsgsCount[4] = mWaveDataTrainMsgs == null ? 0 : mWaveDataTrainMsgs.length;
        mWaveSendMsgsCount[6] = 1;
    }

    /**
     * function:依次发送各类JSON信息
     */
    public int SendMessages() {


        // Sends the five stages in order and returns the first negative code without touching
        // later stages. A stage whose mSendStatus flag is already set is skipped, so a repeated
        // call resumes where the previous one stopped. Progress is reported after every stage,
        // skipped ones included.
        Log.i("#########", "开始——发送超声波测试参数包1/5");
        int result = 0;
        //1.发送开始包
        if (!mSendStatus[0]) {
            result = SendWaveStartMsg();
            if (result < 0) {
                Log.e("结果码报错!RSMSb类 第155行", "发送超声波测试参数包时返回的结果码为" + result);
                Log.e("参数包的json",mWaveStartMsg.json);
                return result;
            }
            mSendStatus[0] = true;
        }
        // With a total of 25 units, adding the start unit gives 1 * 100 / 25 = 4 percent. The
        // clamp keeps the reported value at 100 when a repeated call adds the finished stages'
        // counts again.
        progressCurrentLength += mWaveSendMsgsCount[0];
        // Reports 0 instead of dividing by a zero total.
        if (progressTotalLength == 0)
            rsListener.onProgress(0);
        else {
            int progress = progressCurrentLength * 100 / progressTotalLength;
            rsListener.onProgress(progress > 100 ? 100 : progress);
        }


        Log.i("#########", "开始——发送超声波临界值数据包2/5");

        // 2.发送临界包
        if (!mSendStatus[1]) {
            result = SendWaveCriticalMsg();
            if (result < 0) {
                Log.e("结果码报错!RSMSb类 第165行", "发送超声波临界值数据包时返回的结果码为" + result);
                return result;
            }
            mSendStatus[1] = true;
        }
        progressCurrentLength += mWaveSendMsgsCount[1];
        if (progressTotalLength == 0)
            rsListener.onProgress(0);
        else {
            int progress = progressCurrentLength * 100 / progressTotalLength;
            rsListener.onProgress(progress > 100 ? 100 : progress);
        }


        Log.i("#########", "开始——发送超声波表数据包3/5");
        // 3.发送表格包
        if (!mSendStatus[2]) {
            result = SendWaveDataSheetMsg();
            if (result < 0) {
                Log.e("结果码报错!RSMSb类 第177行", "发送超声波表数据包时返回的结果码为" + result);
                return result;
            }
            mSendStatus[2] = true;
        }
        // InitMessages sets index 5 to 0, so only the sheet count moves progress here.
        progressCurrentLength += mWaveSendMsgsCount[5];
        progressCurrentLength += mWaveSendMsgsCount[2];
        if (progressTotalLength == 0)
            rsListener.onProgress(0);
        else {
            int progress = progressCurrentLength * 100 / progressTotalLength;
            rsListener.onProgress(progress > 100 ? 100 : progress);
        }


        Log.i("#########", "开始——发送超声波波列图数据包4/5");
        // 4.发送波列图包
        if (!mSendStatus[4]) {
            result = SendWaveDataTrainMsg();
            if (result < 0) {
                Log.e("结果码报错!RSMSb类 第197行", "发送超声波波列图数据包时返回的结果码为" + result);
                return result;
            }
            mSendStatus[4] = true;
        }
        progressCurrentLength += mWaveSendMsgsCount[3];
        progressCurrentLength += mWaveSendMsgsCount[4];
        if (progressTotalLength == 0)
            rsListener.onProgress(0);
        else {
            int progress = progressCurrentLength * 100 / progressTotalLength;
            rsListener.onProgress(progress > 100 ? 100 : progress);
        }


        Log.i("#########", "开始——发送超声波结束包5/5");

        // 5.发送结束包
        if (!mSendStatus[5]) {
            result = SendWaveEndMsg();
            if (result < 0) {
                Log.e("结果码报错!RSMSb类 第207行", "发送超声波结束包时返回的结果码为" + result);
                return result;
            }
            mSendStatus[5] = true;
        }
        progressCurrentLength += mWaveSendMsgsCount[6];
        if (progressTotalLength == 0) {
            rsListener.onProgress(0);
        } else {
            int progress = progressCurrentLength * 100 / progressTotalLength;
            rsListener.onProgress(progress > 100 ? 100 : progress);
        }

        return 0;
    }

    /**
     * function:发送开始包
     */
    public int SendWaveStartMsg() {
        // Returns -3 without sending when no start message exists. Otherwise it tries up to five
        // times, maps any non-negative server code to 0, and returns the last negative code if all
        // five tries fail.
        if (mWaveStartMsg == null)
            return -3;
        int result = 0;
        int reTryIndex = 5;

        while (reTryIndex > 0) {
            result = SendMessage(mWaveStartMsg);
            if (result >= 0) {
                result = 0;
                return result;
            }
            reTryIndex--;
        }

        return result;
    }

    /**
     * function:发送临界包
     */
    public int SendWaveCriticalMsg() {
        // Sends each packet in order, with up to five tries per packet; the first packet that
        // fails five times stops the stage with its code. A missing or empty array, or one with
        // only null entries, yields 0. Otherwise the last packet's non-negative code is returned
        // unchanged, so 1 or 2 can come back here.
        if (mWaveCriticalMsgs == null)
            return 0;
        int length = mWaveCriticalMsgs.length;
        if (length == 0) {
            return 0;
        }
        int result = 0;
        for (JsonMessage waveCriticalMsg : mWaveCriticalMsgs) {
            if (waveCriticalMsg == null)
                continue;
            int retryIndex = 5;
            while (retryIndex > 0) {
                result = SendMessage(waveCriticalMsg);
                if (result >= 0) {
                    break;
                }
                retryIndex--;
            }
            if (result < 0)
                return result;
        }

        return result;
    }

    /**
     * function:发送表数据包
     */
    public int SendWaveDataSheetMsg() {
        // Makes up to five passes over the array. A pass sends only messages whose bsuccess is
        // still false, so a message accepted once is not resent, even on a later SendMessages
        // call. Returns 0 as soon as one pass counts every entry as sent, and otherwise the code
        // of the last send attempted.
        if (mWaveDataSheetMsgs == null || mWaveDataSheetMsgs.length == 0)
            return 0;
        int length = mWaveDataSheetMsgs.length;
        int sendSuccessCount;
        int result = 0;
        JsonMessage sheetMsg;
        int reTryIndex = 5;
        while (reTryIndex > 0) {           //重发次数
            sendSuccessCount = 0;
            for (int i = 0; i < length; ++i) { //数据包个数
                sheetMsg = mWaveDataSheetMsgs[i];
                if (sheetMsg == null)
                    continue;
                // bsuccess lives on the message itself and is shared by every pass and every retry
                // of the stage.
                if (!sheetMsg.bsuccess) {
                    result = SendMessage(sheetMsg);
                    if (result < 0)
                        continue;
                    else
                        sheetMsg.bsuccess = true;
                }
                sendSuccessCount++;
            }
            if (sendSuccessCount == length) {
                result = 0;
                return result;
            }

            reTryIndex--;
        }

        return result;
    }

    /**
     * 异步发送一组json数据包
     */
    public int SendWaveMsgsAsyn(final JsonMessage[] jsonmessages, final int messagetype) {
        // Sends an array in a background task. mSendingStatus[messagetype], guarded by its own
        // lock, acts as a busy flag, so a second call for the same kind while a run is active
        // returns 20 without starting another. The return value is whatever mSendedResult holds
        // when this method returns, which the task may not have written yet; it stays 20 until a
        // run stores a code.
        if (jsonmessages == null || jsonmessages.length == 0) {
            return 0;
        }
        synchronized (mSendingStatus) {
            if (mSendingStatus[messagetype]) {
                return 20;                                  //正在发送
            } else {
                mSendingStatus[messagetype] = true;
            }
        }

        runInBackground(new Runnable() {
            @Override
            public void run() {
                int length = jsonmessages.length;
                int sendSuccessCount = 0;
                int reTryIndex = 5;
                JsonMessage waveMsg;

                while (reTryIndex > 0) {           //重发次数
                    sendSuccessCount = 0;
                    for (int i = 0; i < length; i++) { //数据包个数
                        waveMsg = jsonmessages[i];
                        if (waveMsg == null)
                            continue;
                        if (waveMsg.bsuccess)
                            sendSuccessCount++;
                        else {
                            final int result = SendMessage(waveMsg);
                            if (result < 0) {
                                // A network error (-21) raises the shared mServiceNoResponseCount.
                                // Once it passes 50 the connection flag is cleared and the current
                                // pass stops, but the remaining retry passes of this run still
                                // execute.
                                if (result == -21) {      //网络错误
                                    mServiceNoResponseCount++;
                                    if (mServiceNoResponseCount > 50) {
                                        bConnectToServer = false;
                                        break;
                                    }
                                }
                                mSendedResult[messagetype] = result;
                                continue;
                            }
                            waveMsg.bsuccess = true;

                            sendSuccessCount++;
                            mSendedResult[messagetype] = result;
                        }
                    }
                    // Only a pass that counts every entry as sent marks the kind done in
                    // mSendStatus and stores 0 as its result.
                    if (sendSuccessCount == length) {
                        mSendStatus[messagetype] = true;
                        mSendedResult[messagetype] = 0;
                        break;
                    }
                    reTryIndex--;
                }
                // Clears the busy flag under the same lock so a later call can start a new run.
                synchronized (mSendingStatus) {
                    mSendingStatus[messagetype] = false;
                }

            }
        });


        return mSendedResult[messagetype];
    }


    /**
     * function:发送点数据包
     */
    public int SendWaveDataPointMsg() {
        // Follows the same pass-and-resend scheme as SendWaveDataSheetMsg. The difference is that
        // a null entry ends the pass instead of being skipped, so entries after it are not
        // attempted in that pass.
        if (mWaveDataPointMsgs == null || mWaveDataPointMsgs.length == 0)
            return 0;
        int length = mWaveDataPointMsgs.length;
        int sendSuccessCount;
        int result = 0;
        JsonMessage pointMsg;
        int reTryIndex = 5;
        while (reTryIndex > 0) {           //重发次数
            sendSuccessCount = 0;
            for (int i = 0; i < length; i++) { //数据包个数
                pointMsg = mWaveDataPointMsgs[i];
                if (pointMsg == null)
                    break;
                if (!pointMsg.bsuccess) {
                    result = SendMessage(pointMsg);
                    if (result < 0)
                        continue;
                    else {
                        pointMsg.bsuccess = true;
                    }
                }
                sendSuccessCount++;
            }
            if (sendSuccessCount == length) {
                result = 0;
                return result;
            }
            reTryIndex--;
        }

        return result;
    }

    /**
     * function:发送波列图包
     */
    public int SendWaveDataTrainMsg() {
        // Follows the sheet stage's scheme: up to five passes, each resending only unsent chunks,
        // returning 0 once every entry counts as sent.
        if (mWaveDataTrainMsgs == null || mWaveDataTrainMsgs.length == 0)
            return 0;
        int length = mWaveDataTrainMsgs.length;
        int sendSuccessCount;
        int result = 0;
        JsonMessage trainMsg;
        int reTryIndex = 5;
        while (reTryIndex > 0) {           //重发次数
            sendSuccessCount = 0;
            for (int i = 0; i < length; i++) { //数据包个数
                trainMsg = mWaveDataTrainMsgs[i];
                if (trainMsg == null)
                    continue;
                if (!trainMsg.bsuccess) {
                    result = SendMessage(trainMsg);
                    if (result < 0)
                        continue;
                    else
                        trainMsg.bsuccess = true;
                }
                sendSuccessCount++;
            }
            if (sendSuccessCount == length) {
                result = 0;
                return result;
            }

            reTryIndex--;
        }

        return result;
    }

    /**
     * function:发送结束包
     */
    public int SendWaveEndMsg() {
        // Unlike the start packet, a missing end message counts as success (0). Otherwise it tries
        // up to five times and maps any non-negative code to 0.
        if (mWaveEndMsg == null)
            return 0;
        int result = 0;
        int reTryIndex = 5;

        while (reTryIndex > 0) {
            result = SendMessage(mWaveEndMsg);
            if (result >= 0) {
                result = 0;
                return result;
            }
            reTryIndex--;
        }

        return result;
    }

    /**
     * 异步传送json发送数据到服务器
     *
     * @param jsonmessage
     */
    public void SendMessageAsyn(final JsonMessage jsonmessage, final int messagetype) {
        // Sends one message in the background. bsending, checked and set under the message's own
        // lock, stops a second call from sending the same message concurrently. On a non-negative
        // code the task marks the message sent and decrements mWaveSendMsgsCount for the kind; the
        // kind is marked done in mSendStatus when that count reaches zero.
        if (jsonmessage == null)
            return;
        synchronized (jsonmessage) {
            if (jsonmessage.bsending)
                return;
            else
                jsonmessage.bsending = true;
        }
        runInBackground(new Runnable() {
            @Override
            public void run() {
                final int result = SendMessage(jsonmessage);       //结果码不小于0才执行同步锁区{}里内容
                if (result >= 0) {
                    synchronized (jsonmessage) {
                        jsonmessage.bsuccess = true;
                        jsonmessage.bsending = false;
                        mWaveSendMsgsCount[messagetype] -= 1;
                        if (mWaveSendMsgsCount[messagetype] <= 0)
                            mSendStatus[messagetype] = true;
                    }

                }

            }
        });
    }


    /**
     * function:获取试桩类型编码
     *
     * @param doc
     * @return
     */
    public int getPileType(SbeDoc doc) {
        // Maps the document's pile type to the server code: 1 gives 21, any larger value gives 22,
        // and 0 or a negative value gives 20.
        if (doc.pileType == 1) {
            return 21;
        } else if (doc.pileType > 1) {
            return 22;
        } else {
            return 20;
        }
    }

    /**
     * Joins section names for the 剖面列表 field; e.g. sections named 12 and 13 give 1-2,1-3. Returns
     * an empty string when secCount is 0. Commas are placed by index, after every position except
     * the last.
     */
    public String getSecListString(SbeDoc doc) {
        if (doc.secCount == 0)
            return "";
        StringBuilder sb = new StringBuilder();
        SbeDoc.SectionData sec;
        for (int i = 0; i < doc.secCount; ++i) {
            sec = doc.sections[i];
            if (sec == null)
                continue;
            sb.append(getSectionName(sec));
            if (doc.secCount > 1 && i != doc.secCount - 1) {
                sb.append(",");
            }
        }

        return sb.toString();
    }

    /**
     * A two-character name is split with a hyphen (12 becomes 1-2). A null or shorter name gives
     * 0-0, and a longer name passes through unchanged.
     */
    public String getSectionName(SbeDoc.SectionData sec) {
        if (sec.sectionName == null || sec.sectionName.length() < 2)
            return "0-0";
        else if (sec.sectionName.length() == 2) {
            return sec.sectionName.substring(0, 1) + "-" + sec.sectionName.substring(1, 2);
        } else
            return sec.sectionName;
    }

    //创建超声波起始信息
    public JsonMessage CreateSendWaveStartJsonMessage(SbeDoc doc) {
        // Builds the start packet by string concatenation, so field values enter the JSON exactly
        // as they are; only the pile number and the file name pass through esc. Each piece carries
        // its own trailing comma, which is why GetSectionsInfo's output comes last, just before
        // the closing brace.
        if (doc == null)
            return null;
        JsonMessage sendMsg = new JsonMessage();
        sendMsg.methodName = "sendWaveStartMsg";
        sendMsg.jsonKey = "waveStartMsgjson";
        Date tmpdate = new Date();
        String stringDate = BitConverter.DateToString(tmpdate);

        String piletype = "\"试桩类型\":" + getPileType(doc) + ",";
        String machineid = "\"测试仪编号\":\"" + doc.machineId + "\",";
        String serialno = "\"流水号\":\"" + doc.serialNo + "\",";
        String pileno = "\"试桩编号\":\"" + esc(doc.pileNo) + "\",";
        String seclist = "\"剖面列表\":\"" + getSecListString(doc) + "\",";
        String curtime = "\"当前时间\":\"" + doc.testTime + "\",";
        String testTime = "\"测试日期\":\"" + doc.testTime + "\",";
        String pourTime = "\"浇铸日期\":\"" + doc.pourTime + "\",";
        String filename = "\"文件名\":\"" + esc(fileInfo.getFileName()) + "\",";
        String pileDia = "\"桩径\":" + (float) doc.pileDiameterHeight + ",";
        String length = "\"桩长\":" + doc.pileLength + ",";
        // pulseStep is scaled by 1.25 and truncated, so 200 becomes 250 and 7 becomes 8 (from
        // 8.75).
        String pulseStep = "\"移距\":" + (int) (doc.pulseStep * 1.25) + ",";
        String tubeCount = "\"管数\":" + (int) doc.tubeCount + ",";
        String secCount = "\"剖面数\":" + doc.secCount + ",";
        String sampleInterval = "\"采样频率\":" + doc.getSampleInterval() + ",";
        String testDataCount = "\"采样长度\":" + doc.getSampleLength() + ",";
        String longitude = "\"经度\":" + doc.gpsLongitude + ",";
        String latitude = "\"纬度\":" + doc.gpsLatitude + ",";
        String angle = "\"方位角\":" + doc.angle + ",";
        String wheel = "\"轮径\":" + doc.dWheel + ",";
        String cable = "\"线径\":" + doc.dCable + ",";


        sendMsg.json = "{" +
                "\"设备商标识\":\"examplevendor\"," +
                "\"实验方法\":" + mTestMethod + "," +
                piletype +
                machineid +
                serialno +
                pileno +
                seclist +
                "\"传输内容\":0," +
                "\"包序号\":1," +
                "\"测试规范\":" + mCriterion + "," +
                curtime +
                testTime +
                pourTime +
                filename +
                pileDia +
                length +
                pulseStep +
                tubeCount +
                secCount +
                sampleInterval +
                testDataCount +
                "\"AD转换器的位数\":8," +
                "\"波形幅值系数\":0.039215688," +
                "\"波形基线\":0," +
                longitude +
                latitude +
                "\"首波增强\":0," +
                "\"软件虑波\":0," +
                "\"声测管材料速度\":5.2," +
                "\"声测管外径\":50.0," +
                "\"声测管内径\":48.0," +
                "\"探头外径\":30.0," +
                angle +
                wheel +
                cable +
                GetSectionsInfo(doc) +
                "}";
        return sendMsg;
    }


    /**
     * Emits one 剖面N数据 entry per non-null section, numbered by position so the first section is
     * 剖面1数据, with entries separated by commas.
     */
    public String GetSectionsInfo(SbeDoc doc) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < doc.secCount; ++i) {
            if (i < doc.secCount) {
                SbeDoc.SectionData section = doc.sections[i];
                if (section == null)
                    continue;

                sb.append(GetSectionInfo(section, i + 1));
                if (doc.secCount > 1 && i != doc.secCount - 1)
                    sb.append(",");
            } else
                sb.append("\"剖面" + (i + 1) + "数据\":\"0-0,0.0,0.0,200.0,1.0,0.0,0.0,5000.0,60000.0\"");
        }
        return sb.toString();
    }

    /**
     * The entry's value lists the section name, startDepth, xcHeight and trl truncated to int,
     * followed by a fixed tail of five values.
     */
    public String GetSectionInfo(SbeDoc.SectionData sec, int index) {
        String result = "";
        StringBuilder sb = new StringBuilder();
        sb.append("\"剖面" + index + "数据\":\"" +
                GetSectionName(sec) + "," +
                sec.startDepth + "," + sec.xcHeight + "," + (int) sec.trl + "," +
                "1.0,0.0,100.0,5.0,60.00" + "\"");

        result += sb.toString();
        return result;
    }

    //创建超声波波列图信息
    public JsonMessage[] CreateWaveDataTrainJsonMessage(SbeDoc doc) {
        // Renders every non-null section and flattens their chunk messages into one array, in
        // section order. Returns null when there are no sections or no chunks, which InitMessages
        // counts as 0 train packets.
        if (doc == null)
            return null;

        if (doc.secCount == 0)
            return null;

        SbeDoc.SectionData sec;

        List<JsonMessage> wavetrainlist = new ArrayList<JsonMessage>(doc.secCount);

        JsonMessage[] temparray;

        for (int i = 0; i < doc.secCount; ++i) {
            sec = doc.sections[i];
            if (sec == null)
                continue;
            temparray = CreateWaveDataTrainJsonMessage(doc, sec);
            if (temparray != null) {
                int secwaveTrainMsgCount = temparray.length;
                for (int j = 0; j < secwaveTrainMsgCount; ++j) {
                    if (temparray[j] != null)
                        wavetrainlist.add(temparray[j]);
                }
            }
        }

        int waveTrainMsgCount = wavetrainlist.size();

        if (waveTrainMsgCount == 0)
            return null;

        JsonMessage[] waveTrainMsgs = new JsonMessage[waveTrainMsgCount];

        for (int i = 0; i < waveTrainMsgCount; ++i)
            waveTrainMsgs[i] = wavetrainlist.get(i);

        return waveTrainMsgs;
    }

    //创建某剖面的波列图
    public JsonMessage[] CreateWaveDataTrainJsonMessage(SbeDoc doc, SbeDoc.SectionData sec) {
        // Produces one message per image chunk of this section. 包序号 restarts at 1 for each
        // section, so 剖面号 together with 包序号 identifies a chunk. Because each chunk is encoded
        // separately, the image is the concatenation of the decoded chunks in packet order.
        String[] waveTrainBase64Strings = MakeWaveTrainBase64String(sec);
        if (waveTrainBase64Strings == null)
            return null;

        int jsonCount = waveTrainBase64Strings.length;
        if (jsonCount == 0)
            return null;


        JsonMessage[] messages = new JsonMessage[jsonCount];
        JsonMessage msg;
        String json2 = "";
        for (int i = 0; i < jsonCount; ++i) {
            msg = new JsonMessage();
            msg.methodName = "sendWaveDataTrainMsg";
            msg.jsonKey = "waveDataTrainMsgjson";
            String machineid = "\"测试仪编号\":\"" + doc.machineId + "\",";
            String serialno = "\"流水号\":\"" + doc.serialNo + "\",";
            String pileno = "\"试桩编号\":\"" + esc(doc.pileNo) + "\",";
            String sectionNo = "\"剖面号\":\"" + GetSectionName(sec) + "\",";
            String packetNo = "\"包序号\":" + (i + 1) + ",";
            String waveTrain = "\"波列图\":\"" + waveTrainBase64Strings[i] + "\"";
            json2 = "{" +
                    "\"设备商标识\":\"examplevendor\"," +
                    machineid +
                    serialno +
                    pileno +
                    "\"传输内容\":0," +
                    sectionNo +
                    packetNo +
                    waveTrain +
                    "}";

            msg.json = json2;

            messages[i] = msg;

            //释放已使用的base64字符串
            waveTrainBase64Strings[i] = null;

        }

        return messages;
    }


    /**
     * Writes each non-null section's image as sss1.jpg, sss2.jpg and so on to the external storage
     * root, numbered by the section's position.
     */
    public void SaveSectionsTrainJpgToSD(SbeDoc doc) {
        SbeDoc.SectionData sec;
        for (int i = 0; i < doc.secCount; ++i) {
            sec = doc.sections[i];
            if (sec == null)
                continue;
            SaveWaveTrainToSd("sss" + (i + 1) + ".jpg", sec);
        }
    }

    /**
     * Draws the same image as MakeWaveTrainBase64String but saves it as JPEG at quality 80. Any
     * exception, including a failed write, is swallowed, so the caller gets no sign that a file is
     * missing.
     */
    private void SaveWaveTrainToSd(String name, SbeDoc.SectionData sec) {
        Bitmap waveTrainBitmap = Bitmap.createBitmap(GetWaveTrainWidth(), GetWaveTrainHeight(sec), Bitmap.Config.RGB_565);
        waveTrainBitmap.setHasAlpha(false);
        Canvas mCanvas = new Canvas(waveTrainBitmap);
        drawWaveTrain(mCanvas, sec);
        try {
            // SD 卡根目录下的文件路径
            String saveDir = Environment.getExternalStorageDirectory() + "/" + name;
            File dir = new File(saveDir);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            if (waveTrainBitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos)) {
                FileOutputStream fos = new FileOutputStream(dir);
                try {
                    fos.write(baos.toByteArray());
                } finally {
                    fos.close();
                }
            }
        } catch (Exception e) {

        }
    }


    /**
     * PNG is lossless, so the quality argument 80 has no effect on the output. The bitmap is
     * recycled before each return to release its pixel memory.
     */
    private String[] MakeWaveTrainBase64String(SbeDoc.SectionData sec) {
        Bitmap waveTrainBitmap = Bitmap.createBitmap(GetWaveTrainWidth(), GetWaveTrainHeight(sec), Bitmap.Config.RGB_565);
        waveTrainBitmap.setHasAlpha(false);
        Canvas mCanvas = new Canvas(waveTrainBitmap);
        drawWaveTrain(mCanvas, sec);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        boolean isCompressed = waveTrainBitmap.compress(Bitmap.CompressFormat.PNG, 80, baos);

        if (isCompressed == false) {
            waveTrainBitmap.recycle();
            return null;
        }
        byte[] bytes = baos.toByteArray();
        int count = bytes.length;
        if (count == 0) {
            waveTrainBitmap.recycle();
            return null;
        }
        // Ceiling division: 2,500,000 bytes give (2,500,000 + 1,048,575) / 1,048,576 = 3 chunks,
        // covering bytes 0–1,048,576, 1,048,576–2,097,152 and 2,097,152–2,500,000.
        int jsonCount = (count + WAVETRAIN_IMAGE_MAXLENGTH - 1) / WAVETRAIN_IMAGE_MAXLENGTH;
        String[] base64Strings = new String[jsonCount];
        for (int i = 0; i < jsonCount; ++i) {
            int start = i * WAVETRAIN_IMAGE_MAXLENGTH;
            int end = start + WAVETRAIN_IMAGE_MAXLENGTH;
            if (end > count)
                end = count;
            base64Strings[i] = Base64.encodeToString(Arrays.copyOfRange(bytes, start, end), Base64.NO_WRAP);//转成base64
        }
        if (!waveTrainBitmap.isRecycled()) {
            waveTrainBitmap.recycle();
        }
        return base64Strings;
    }

    /**
     * Fixed width of 64 px margin plus 512 one-pixel sample columns; samples at index 512 or later
     * fall outside the bitmap.
     */
    private int GetWaveTrainWidth() {
        return 576;
    }

    /**
     * Height follows the first node's depth: depth 20000 with pulseStep 200 gives (20000 + 400) *
     * 0.1 + 25 = 2065 px. A section without nodes gives 0, which Bitmap.createBitmap rejects with
     * IllegalArgumentException; under InitMessages this becomes code -310.
     */
    private int GetWaveTrainHeight(SbeDoc.SectionData sec) {
        if (sec.nodeCount == 0)
            return 0;
        SbeDoc.NodeData node = sec.nodes[0];
        if (node == null)
            return 0;
        float a = (node.depth + sec.pulseStep * 2) * depthRatio + 24 + 1;
        return (int) a;
    }

    //根据sec绘制位图
    private void drawWaveTrain(Canvas canvas, SbeDoc.SectionData sec) {
        // Vertical scale for wave values: pulseStep 200 and maxValue 128 with nodeValueRatio 0.5
        // give 0.1 * 200 * 1.0 / 128 = 0.15625, so a value of 128 rises 20 px above its baseline.
        // When maxValue is not positive the scale falls back to depthRatio.
        float ratio = sec.maxValue > 0 ? (depthRatio * sec.pulseStep) * (nodeValueRatio + 0.5f) / sec.maxValue : depthRatio;
        canvas.drawColor(Color.WHITE);

        //创建剖面名字画笔
        Paint secPaint = new Paint();

        Typeface font = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
        secPaint.setColor(Color.BLACK);
        secPaint.setTypeface(font);
        secPaint.setTextSize(16);
        secPaint.setAntiAlias(true);//设置抗锯齿
        secPaint.setStyle(Paint.Style.STROKE);
        secPaint.setStrokeWidth(0);


        //创建矩形画笔
        Paint rectPaint = new Paint();
        rectPaint.setColor(Color.BLACK);
        rectPaint.setAntiAlias(true);
        rectPaint.setStyle(Paint.Style.STROKE);
        rectPaint.setStrokeWidth(0);


        //创建深度刻度画笔
        Typeface font2 = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
        Paint depthPaint = new Paint();
        depthPaint.setColor(Color.BLACK);
        depthPaint.setTypeface(font2);
        final int Twelve =12;
        depthPaint.setTextSize(Twelve);
        depthPaint.setAntiAlias(true);//设置抗锯齿
        depthPaint.setStyle(Paint.Style.STROKE);
        depthPaint.setStrokeWidth(0);


        //创建第一波峰标记画笔
        Paint firepeakDataPaint = new Paint();
        firepeakDataPaint.setColor(Color.BLUE);
        firepeakDataPaint.setStyle(Paint.Style.STROKE);
        firepeakDataPaint.setAntiAlias(true);
        firepeakDataPaint.setStyle(Paint.Style.STROKE);
        firepeakDataPaint.setStrokeWidth(0);


        //绘制外矩形
        canvas.drawRect(0, 0, GetWaveTrainWidth() - 1, GetWaveTrainHeight(sec) - 1, rectPaint);

        //绘制剖面名
        final String waveTitlePrefix = "剖面：";
        final String waveTitleGap = "   管间距：";
        final String waveTitleSuffix = "mm";
        // The title reads 剖面：<name>   管间距：<trl>mm, with trl truncated to int, drawn at x = leftGap
        // on baseline 17.
        String sectionName=GetSectionName(sec);
        String waveTitle=waveTitlePrefix+sectionName+waveTitleGap + (int)sec.trl + waveTitleSuffix;
        canvas.drawText("" + waveTitle, leftGap, 17, secPaint);
        Rect scaleTitileRect = new Rect();
        float nodeY;
        SbeDoc.NodeData node;
        String depthStr;//深度刻度的文字，单位m

        //绘制深度刻度
        for (int i = 0; i < sec.nodeCount; ++i) {
            node = sec.nodes[i];
            // Depth 1000 with pulseStep 200 puts the baseline at 24 + 1200 * 0.1 = 144 and gives
            // the label 1.00m. Locale.US keeps a dot as the decimal separator.
            nodeY = topGap + (node.depth + sec.pulseStep) * depthRatio;
            depthStr = String.format(Locale.US, "%.2fm", node.depth / 1000.0f);

            depthPaint.getTextBounds(depthStr, 0, depthStr.length(), scaleTitileRect);
            // The label is right-aligned to end 4 px left of leftGap. Its baseline moves down by
            // half the 12 px text size, minus 1, to centre it on the wave baseline.
            canvas.drawText(depthStr, leftGap - 4 - scaleTitileRect.width(), nodeY + Twelve / 2.0f - 1, depthPaint);
        }
        //绘制深度刻度结束

        //绘制折线
        Paint linePaint = new Paint();
        linePaint.setColor(Color.BLACK);
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(0);

        for (int i = 0; i < sec.nodeCount; ++i) {
            node = sec.nodes[i];
            nodeY = topGap + (node.depth + sec.pulseStep) * depthRatio;

            Path path = new Path();
            path.moveTo(0, 0);
            // The polyline starts at the first sample and advances one pixel per sample. Positive
            // values are drawn upward because canvas y grows downward.
            path.moveTo(leftGap, nodeY - node.wave[0] * ratio);
            for (int j = 0; j < node.wave.length; ++j) {
                path.lineTo(leftGap + j, nodeY - node.wave[j] * ratio);
            }
            canvas.drawPath(path, linePaint);
        }
        //绘制折线结束


        //绘制第一波峰位置标记
        for (int i = 0; i < sec.nodeCount; ++i) {
            node = sec.nodes[i];
            nodeY = topGap + (node.depth + sec.pulseStep) * depthRatio;
            final int secLine=7;
            // A blue tick 15 px tall (7 above and 8 below the baseline) marks firstPeakPos,
            // counted in samples from leftGap.
            canvas.drawLine(leftGap + node.firstPeakPos, nodeY - secLine, leftGap + node.firstPeakPos, nodeY + 8, firepeakDataPaint);
        }

    }

    //创建超声波结束信息
    public JsonMessage CreateSendWaveEndJsonMessage(int systatus, SbeDoc doc) {
        // Builds the end packet, which carries systatus as 状态; its packet numbers and depth are
        // fixed values.
        if (doc == null)
            return null;
        JsonMessage sendMsg = new JsonMessage();
        sendMsg.methodName = "sendWaveEndMsg";
        sendMsg.jsonKey = "waveEndMsgjson";
        String machineid = "\"测试仪编号\":\"" + doc.machineId + "\",";
        String serialno = "\"流水号\":\"" + doc.serialNo + "\",";
        String pileno = "\"试桩编号\":\"" + esc(doc.pileNo) + "\",";
        String seclist = "\"剖面列表\":\"" + getSecListString(doc) + "\",";
        String sys_status = "\"状态\":" + systatus + ",";

        sendMsg.json = "{" +
                "\"设备商标识\":\"examplevendor\"," +
                machineid +
                serialno +
                pileno +
                seclist +
                "\"传输内容\":0," +
                "\"包序号\":1," +
                sys_status +
                "\"大序号\":1," +
                "\"深度\":10.0" +
                "}";
        return sendMsg;
    }

    //创建超声波临界信息
    public JsonMessage[] CreateWaveDataCriticalJsonMessage(SbeDoc doc) {

        // One packet per five sections, rounded up: 7 sections give (7 + 4) / 5 = 2 packets, the
        // second holding sections 6 and 7 plus three zero-filled slots. No sections give 0 packets
        // and a null return.
        if (doc == null)
            return null;
        int msgcount = (doc.secCount + 4) / 5;
        if (msgcount == 0)
            return null;
        JsonMessage[] messages = new JsonMessage[msgcount];
        JsonMessage msg;
        String machineid;
        String serialno;
        String pileno;
        String seclist;
        for (int i = 0; i < msgcount; ++i) {
            msg = new JsonMessage();
            msg.methodName = "sendWaveDataCriticalMsg";
            msg.jsonKey = "waveDataCriticalMsgjson";
            machineid = "\"测试仪编号\":\"" + doc.machineId + "\",";
            serialno = "\"流水号\":\"" + doc.serialNo + "\",";
            pileno = "\"试桩编号\":\"" + esc(doc.pileNo) + "\",";
            seclist = "\"剖面列表\":\"" + getSecListString(doc) + "\",";
            String packetno = "\"包序号\":" + (i + 1) + ",";

            msg.json = "{" +
                    "\"设备商标识\":\"exampelvendor\"," +
                    machineid +
                    serialno +
                    pileno +
                    seclist +
                    "\"传输内容\":7," +
                    packetno +
                    getSectionsCriticalInfo(doc, i) +
                    "}";
            messages[i] = msg;
        }
        return messages;
    }

    //创建超声波临界包信息，每包5个剖面
    public String getSectionsCriticalInfo(SbeDoc doc, int packetindex) {
        StringBuilder sb = new StringBuilder();

        // Slots are named 剖面数据1 to 剖面数据5 within each packet, by slot and not by section index.
        // Slots past secCount get a fixed zero string, and a null section produces no entry.
        for (int i = 0; i < 5; ++i) {
            if (packetindex * 5 + i < doc.secCount) {
                SbeDoc.SectionData section = doc.sections[packetindex * 5 + i];
                if (section == null)
                    continue;
                sb.append(getCriticalInfo(section, i + 1));
                if (i < 4) {
                    sb.append(",");
                }
            } else {
                sb.append("\"剖面数据" + (i + 1) + "\":\"0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0\"");
                if (i < 4) {
                    sb.append(",");
                }
            }
        }
        return sb.toString();
    }

    //创建超声波中某个剖面临界包信息
    public String getCriticalInfo(SbeDoc.SectionData sec, int index) {
        // Returns ten comma-separated values: velocity ave, x0 and s, their ratio, the grade
        // twice, velocity min, then amplitude ave, x0 and min. The ratio s / ave picks the grade:
        // up to 0.05 gives 1, up to 0.1 gives 2, up to 0.15 gives 3, and anything above gives 4.
        // For example, ave 4.0 and s 0.3 give 0.075 and grade 2. An ave not above 0.00001 leaves
        // the ratio at 0 and the grade at 1.
        String result = "";

        SbeDoc.VAX0 tX0 = GetVX0(sec);
        SbeDoc.VAX0 aX0 = GetAX0(sec);
        float sValue = 0.0f;
        if (tX0.ave > 0.00001) {
            sValue = tX0.s / tX0.ave;
        }
        float snv;
        if (sValue <= 0.05) {
            snv = 1;
        } else if (sValue <= 0.1) {
            snv = 2;
        } else if (sValue <= 0.15) {
            snv = 3;
        } else {
            snv = 4;
        }

        result += "\"剖面数据" + index + "\":\"" +
                tX0.ave + "," + tX0.x0 + "," + tX0.s + "," + sValue + "," +
                snv + "," + snv + "," + tX0.min +
                "," + aX0.ave + "," + aX0.x0 + "," + aX0.min +
                "\"";

        return result;
    }


    //对前length个元素冒泡排序
    public void BubbleSort(float[] source, int length, boolean asc) {
        // Sorts the first length elements in place, ascending or descending. The next pass stops
        // at the last swap position, because everything past it is already in order; a pass with
        // no swap, or only a swap at index 0, leaves lastSwap at 0 and ends the sort. Ascending
        // [3,1,2]: the first pass swaps at 0 and at 1, giving [1,2,3] with lastSwap 1; the second
        // pass swaps nothing and stops.
        int lastSwap;

        for (int i = length - 1; i > 0; i = lastSwap) {
            lastSwap = 0;
            for (int j = 0; j < i; j++) {
                if (((asc) && (source[j] > source[(j + 1)])) || ((!asc) && (source[j] < source[(j + 1)]))) {
                    float numSwap = source[j];
                    source[j] = source[(j + 1)];
                    source[(j + 1)] = numSwap;

                    lastSwap = j;
                }
            }
        }

        return;
    }


    /**
     * Sizes the result by sec.nodes.length, not nodeCount. An unrecognised type leaves every value
     * at 0.
     */
    public float[] GetData(SbeDoc.SectionData sec, int type) {
        int dataCount = sec.nodes.length;
        float[] values = new float[dataCount];


        if (type == TIME_DATA) {
            for (int i = 0; i < dataCount; ++i)
                values[i] = sec.nodes[i].firstPeakPos;
        } else if (type == AMPLITUDE_DATA) {
            for (int i = 0; i < dataCount; ++i)
                values[i] = (float) sec.nodes[i].A;
        } else if (type == VELOCITY_DATA) {
            for (int i = 0; i < dataCount; ++i)
                values[i] = getSpeed(sec.nodes[i]);
        } else if (type == FREQUENCY_DATA) {
            for (int i = 0; i < dataCount; ++i)
                values[i] = sec.nodes[i].freq;
        }

        return values;
    }


    //	<summary>
    //	<para>求剖面波速的判据</para>
    //	</summary>
    SbeDoc.VAX0 GetVX0(SbeDoc.SectionData sec) {
        // Velocity criterion: computes each node's speed, takes the minimum over all values before
        // filtering, then sorts in descending order. Only values below 6 and above 2 feed the
        // statistics. For [7,5,4,3,1], head stops at index 1 (5 < 6) and tail at index 3 (3 > 2),
        // so [5,4,3] go to GetX0. With fewer than two kept values, the largest speed is used for
        // x0, ave and min.
        SbeDoc.VAX0 v0 = new SbeDoc.VAX0();
        final int mDataIndex = VELOCITY_DATA;

        float[] data = this.GetData(sec, mDataIndex);
        if (data == null)
            return v0;

        float[] newdata = data;
        float min = GetMin(newdata, newdata.length);

        BubbleSort(newdata, newdata.length, false);

        int head = 0;
        int tail = newdata.length;

        for (head = 0; head < tail; ++head) {
            if (newdata[head] < 6)
                break;
        }

        for (tail = tail - 1; tail >= 0; --tail) {
            if (newdata[tail] > 2)
                break;
        }

        int dataCount = tail - head + 1;

        if (dataCount < 2) {
            v0.x0 = newdata[0];
            v0.ave = newdata[0];
            v0.s = 0;
            v0.min = newdata[0];
            return v0;
        }

        dataCount = 0;
        float[] dataToCal = new float[tail - head + 1];

        for (int i = head; i <= tail; ++i)
            dataToCal[dataCount++] = newdata[i];

        // Because mCriterion is 5, GetK returns 2 here, so the bounds become ave ± 2 * s.
        v0 = GetX0(dataToCal, dataCount, 0, 0, mCriterion);
        v0.min = min;

        return v0;
    }

    /**
     * The second parameter is a count of leading elements, not a position. A count of 0 returns 0.
     */
    float GetMin(float[] source, int startPos) {
        if (startPos == 0)
            return 0;

        float result = source[0];

        for (int tempStartPos = 0; tempStartPos < startPos; ++tempStartPos) {
            if (source[tempStartPos] < result)
                result = source[tempStartPos];
        }

        return result;
    }

    /**
     * Divides trl by firstPeakPos, e.g. 500 / 125 = 4.0. A firstPeakPos of 0.1 or less returns 0
     * instead of dividing.
     */
    public float getSpeed(SbeDoc.NodeData node)//获取波速
    {
        if (node.firstPeakPos > 0.1f)
            return node.trl / node.firstPeakPos;
        else
            return 0;
    }


    //	<summary>
    //	<para>求剖面波幅的判据</para>
    //	</summary>
    SbeDoc.VAX0 GetAX0(SbeDoc.SectionData sec) {
        // Amplitude criterion: ave is the plain mean over all nodes, with no sorting or trimming;
        // e.g. an average of 100 gives x0 94. s keeps VAX0's default.
        SbeDoc.VAX0 v0 = new SbeDoc.VAX0();
        final int mDataIndex = AMPLITUDE_DATA;

        float[] data = this.GetData(sec, mDataIndex);
        if (data == null)
            return v0;

        int length = data.length;

        // 波幅临界值取平均波幅减 6 dB
        v0.ave = GetAve(data, length);
        v0.x0 = v0.ave - 6;
        v0.min = GetMin(data, length);
        return v0;
    }

    /**
     * Accumulates in double to limit float rounding, and returns 0 for an empty array.
     */
    float GetAve(float[] data, int length) {
        if (length == 0) return 0;
        double ave = 0.0;
        for (int i = 0; i < length; i++)
            ave += data[i];
        ave /= length;
        return (float) ave;
    }

    float GetS(float[] data, int length) {
        return GetS(data, length, GetAve(data, length));
    }

    /**
     * Sample standard deviation with n - 1 in the denominator, so a single value gives 0. For
     * example, [1,3] with mean 2 gives sqrt(2 / 1) ≈ 1.414.
     */
    float GetS(float[] data, int length, float ave) {
        if (length == 1) {
            return 0;
        }

        double sum = 0.0;
        for (int i = 0; i < length; i++)
            sum += Math.pow((data[i] - ave), 2);
        if (sum < 0) {
            sum = 0;
        }
        float s = (float) Math.sqrt(sum / (length - 1));
        return s;
    }

    //获取基本判据，包含X0
    SbeDoc.VAX0 GetX0(float[] data, int length, int criterion) {
        // Computes ave, s and x0 = ave - k * s over the first length values. While the last of
        // them is not above x0, it drops that value and recurses. Returns VAX0's defaults once no
        // values remain.
        SbeDoc.VAX0 v0 = new SbeDoc.VAX0();
        if (length <= 0) {
            return v0;
        }

        float a = GetK(length, criterion);
        v0.ave = GetAve(data, length);
        v0.s = GetS(data, length);
        v0.x0 = v0.ave - a * v0.s;//x0

        if (data[length - 1] > v0.x0) {
            return v0;
        }

        return GetX0(data, length - 1, criterion);
    }

    //迭代法，两端剔除异常值后求X0
    SbeDoc.VAX0 GetX0(float[] data, int length, int startIndex, int endIndex, int criterion) {
        // Trims outliers from both ends of data sorted in descending order, as GetVX0 supplies it:
        // data[startIndex] is the largest kept value and data[length - endIndex - 1] the smallest.
        // The range is accepted once the smallest lies above ave - k * s and the largest below ave
        // + k * s. Otherwise each failing end is trimmed by one and the check repeats on the
        // smaller range. If fewer than two values remain, the result keeps that step's ave and s
        // but no x0.
        SbeDoc.VAX0 v0 = new SbeDoc.VAX0();
        if (length - endIndex - startIndex < 2) {
            return v0;
        }

        float a = GetK(length - startIndex - endIndex, criterion);
        v0.ave = GetAve(data, length, startIndex, endIndex);
        v0.s = GetS(data, length, startIndex, endIndex);

        float x0_low = v0.ave - v0.s * a;
        float x0_high = v0.ave + v0.s * a;

        // Example with k = 1.28: [4.6,4.5,4.4,4.3,2.2] has ave 4.0 and s ≈ 1.012, so 2.2 falls at
        // or below 2.704 and is trimmed. [4.6,4.5,4.4,4.3] then has ave 4.45 and s ≈ 0.129, giving
        // bounds 4.285 and 4.615, so it is accepted with x0 ≈ 4.285.
        if (data[length - endIndex - 1] > x0_low && data[startIndex] < x0_high) {

            // Only criterion 0 clamps the lower bound by the ratio s / ave. Below 0.015, x0
            // becomes ave * (1 - k * 0.015), e.g. 4 * (1 - 1.28 * 0.015) = 3.9232; above 0.045 the
            // factor 0.045 is used instead. An ave below 0.001 counts as ratio 0.02, which leaves
            // x0 unchanged.
            if (criterion == 0) {
                float sRatio;
                if (v0.ave < 0.001) {
                    sRatio = 0.02f;
                } else {
                    sRatio = v0.s / v0.ave;
                }

                if (sRatio < 0.015f)
                    x0_low = v0.ave * (1 - a * 0.015f);        //0.015
                else if (sRatio > 0.045f)
                    x0_low = v0.ave * (1 - a * 0.045f);        //0.045
            }


            v0.x0 = x0_low;
            return v0;
        }

        if (data[length - endIndex - 1] <= x0_low) {
            endIndex = endIndex + 1;
        }
        if (data[startIndex] >= x0_high) {
            startIndex = startIndex + 1;
        }

        if (length - startIndex - endIndex < 2) {
            return v0;                  //X0>Max OR X0<Min
        }
        return GetX0(data, length, startIndex, endIndex, criterion);
    }

    //获取区间平均值
    float GetAve(float[] data, int length, int startIndex, int endIndex) {
        // Averages indices startIndex through length - endIndex - 1; e.g. length 10, startIndex 1
        // and endIndex 2 cover indices 1 to 7.
        length = length - endIndex - startIndex;
        if (length < 1) {
            return 0;
        }

        double ave = 0.0;
        for (int i = startIndex; i < length + startIndex; i++)
            ave += data[i];
        ave /= length;
        return (float) ave;
    }

    //获取标准离差 S
    float GetS(float[] data, int length, int startIndex, int endIndex) {
        // Uses the same index range as the ranged GetAve, with n - 1 in the denominator; fewer
        // than two values give 0.
        int count = length - endIndex - startIndex;
        if (count < 2) {
            return 0;
        }

        float ave = GetAve(data, length, startIndex, endIndex);
        double sum = 0.0;
        for (int i = startIndex; i < count + startIndex; ++i)
            sum += Math.pow((data[i] - ave), 2);
        if (sum < 0) {
            sum = 0;
        }
        float s = (float) Math.sqrt(sum / (count - 1));


        return s;
    }

    //获取系数K
    float GetK(int length, int criterion) {
        // Only criteria 0, 3 and 4 read the table; any other criterion, mCriterion's 5 included,
        // returns 2. Below 10 values k is 1.28, from 10 to 19 the table is indexed directly, and
        // beyond that each band steps through the table more coarsely, interpolating linearly
        // between neighbours.
        double k = 2;

        double[] a = {1.28, 1.33, 1.38, 1.43, 1.47, 1.5, 1.53, 1.56, 1.59,
                1.62, 1.64, 1.69, 1.73, 1.77, 1.80, 1.83, 1.86, 1.89, 1.91, 1.94,
                1.96, 1.98, 2.00, 2.02, 2.04, 2.05, 2.07, 2.09, 2.10, 2.11, 2.13,
                2.14, 2.15, 2.17, 2.18, 2.19, 2.20, 2.21, 2.22, 2.23, 2.24, 2.25,
                2.26, 2.27, 2.28, 2.29, 2.29, 2.30, 2.31, 2.32, 2.33, 2.34, 2.36,
                2.38, 2.39, 2.41, 2.42, 2.43, 2.45, 2.46, 2.47, 2.50, 2.52, 2.54,
                2.56, 2.58, 2.61, 2.64, 2.67, 2.69, 2.71, 2.73, 2.75, 2.77, 2.79,
                2.81, 2.82, 2.84, 2.85, 2.87, 2.88, 2.89, 2.90, 2.91, 2.92, 2.94,
                2.95, 2.96, 2.96, 2.98, 2.99, 2.99, 3.00, 3.01, 3.02, 3.02, 3.04,
                3.06, 3.07, 3.09, 3.12, 3.14, 3.17, 3.19, 3.21, 3.23, 3.24, 3.26,
                3.28, 3.29};


        //其余规范保持默认值2
        if (criterion == JGJ106_2014 || criterion == DBJ15_60_2008 || criterion == SJG09_2007) {
            // Worked lookups: length 15 gives a[5] = 1.5. Length 25 is odd past 20, so k = (a[2] +
            // a[3]) / 2 = (1.38 + 1.43) / 2 = 1.405. Length 103 gives a[40] + (a[41] - a[40]) / 5
            // * 3 = 2.24 + 0.006 = 2.246. Length 2000 or more gives 3.29.
            if (length < 10)              //The prior 10 values,with no need to iterate
                k = 1.28;
            else if (length < 20)
                k = a[length - 10];
            else if (length < 100) {
                if ((length - 20) % 2 == 0)
                    k = a[(length - 20) / 2];
                else
                    k = (a[(length - 20) / 2] + a[(length - 20) / 2 + 1]) / 2;
            } else if (length < 150) {
                if ((length - 100) % 5 == 0)
                    k = a[((length - 100) / 5) + 40];
                else
                    k = (a[((length - 100) / 5) + 40]) + (a[((length - 100) / 5) + 1 + 40] - a[((length - 100) / 5) + 40]) / 5 * ((length - 100) % 5);
            } else if (length < 200) {
                if ((length - 150) % 10 == 0)
                    k = a[((length - 150) / 10) + 50];
                else
                    k = (a[((length - 150) / 10) + 50]) + (a[((length - 150) / 10) + 1 + 50] - a[((length - 150) / 10) + 50]) / 10 * ((length - 150) % 10);
            } else if (length < 800) {
                if ((length - 200) % 20 == 0)
                    k = a[((length - 200) / 20) + 55];
                else
                    k = (a[((length - 200) / 20) + 55]) + (a[((length - 200) / 20) + 1 + 55] - a[((length - 200) / 20) + 55]) / 20 * ((length - 200) % 20);
            } else if (length < 1000) {
                if ((length - 800) % 50 == 0)
                    k = a[((length - 800) / 50) + 85];
                else
                    k = (a[((length - 800) / 50) + 85]) + (a[((length - 800) / 50) + 1 + 85] - a[((length - 800) / 50) + 85]) / 50 * ((length - 800) % 50);
            } else if (length < 2000) {
                if ((length - 1000) % 100 == 0)
                    k = a[((length - 1000) / 100) + 90];
                else
                    k = (a[((length - 1000) / 100) + 90]) + (a[((length - 1000) / 100) + 1 + 90] - a[((length - 1000) / 100) + 90]) / 100 * ((length - 1000) % 100);
            } else//iterate need not to continue
                k = 3.29;
        }

        return (float) k;
    }


    //region wave sheet
    public JsonMessage[] CreateWaveDataSheetJsonMessages(SbeDoc doc) {
        // Builds one packet per depth row, taken from the first section's nodes; each carries the
        // depth in metres and ten section slots, with slots past secCount filled by a fixed
        // placeholder. Returns null when there is no first section or a previous node cannot be
        // read, and InitMessages then counts 0 sheet packets. A null node in the first section
        // leaves a null entry at that row.
        if (doc == null)
            return null;

        if (doc.secCount == 0)
            return null;

        SbeDoc.SectionData firstSec = doc.sections[0];
        if (firstSec == null)
            return null;

        int sheetCount = firstSec.nodeCount;

        JsonMessage[] sheetMsgs = new JsonMessage[sheetCount];
        JsonMessage sheetMsg;
        SbeDoc.NodeData preNode = null;

        StringBuilder sbJson;

        for (int i = 0; i < sheetCount; ++i) {
            sheetMsg = new JsonMessage();
            SbeDoc.NodeData node = firstSec.nodes[i];
            if (node == null)
                continue;
            sheetMsg.methodName = "sendWaveDataSheetMsg";
            sheetMsg.jsonKey = "waveDataSheetMsgjson";

            sbJson = new StringBuilder("{");
            sbJson.append("\"设备商标识\":\"examplevendor\",");
            sbJson.append("\"测试仪编号\":\"" + doc.machineId + "\",");
            sbJson.append("\"流水号\":\"" + doc.serialNo + "\",");
            sbJson.append("\"试桩编号\":\"" + esc(doc.pileNo) + "\",");
            sbJson.append("\"剖面列表\":\"" + getSecListString(doc) + "\",");
            sbJson.append("\"传输内容\":1,");
            sbJson.append("\"包序号\":" + (i + 1) + ",");
            sbJson.append("\"深度\":" + (float) node.depth / 1000 + ",");

            for (int j = 0; j < 10; ++j) {
                if (j < doc.secCount) {
                    SbeDoc.SectionData sec = doc.sections[j];
                    if (sec == null)
                        continue;
                    // If this section has no node at row i, the exception is caught and the
                    // section's slot is left out of the packet.
                    try {
                        node = sec.nodes[i];
                    } catch (Exception ex) {
                        Log.e("报错！RSMSb类 的第1135行","取nodedata测点错误……");
                        node = null;
                    }
                    if (node == null)
                        continue;
                    // For the first row preNode stays null, which gives lamda 0. Later rows read
                    // this section's own node at i - 1.
                    try {
                        if (i > 0)
                            preNode = sec.nodes[i - 1];
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Log.e("报错！RSMSb类 的第1135行","取prenode测点错误……");
                        return null;
                    }
                    float lamda;
                    if (preNode != null) {
                        float slope;

                        // lamda is the squared time difference divided by the depth difference in
                        // metres, taken as an absolute value. Times 120 and 118 at depths 1000 and
                        // 1200 give 4 / 0.2 = 20. Equal depths divide by zero and yield infinity
                        // or NaN in float.
                        slope = (float) Math.pow(node.time - preNode.time, 2) / ((float) (preNode.depth - node.depth) / 1000);

                        if (slope < 0)
                            lamda = -slope;
                        else
                            lamda = slope;
                    } else
                        lamda = 0.0f;
                    sbJson.append(this.getWaveDataSheetJson(node, "剖面号" + (j + 1), getSectionName(sec), lamda));
                    if (j < 9)
                        sbJson.append(",");
                } else {
                    sbJson.append("\"剖面号" + (j + 1) + "\":\"2-3,500.0,100.0,80.0,43.0,0,1\"");
                    if (j < 9)
                        sbJson.append(",");
                }
            }//eo j

            // A skipped last slot leaves a trailing comma.
            if (sbJson.charAt(sbJson.length() - 1) == ',')
                sbJson.setLength(sbJson.length() - 1);
            sbJson.append("}");
            sheetMsg.json = sbJson.toString();
            sheetMsgs[i] = sheetMsg;
        }

        return sheetMsgs;
    }

    /**
     * Slot value: section name, trl in metres, time, A, freq, lamda and a trailing 1; e.g. trl 500
     * becomes 0.5.
     */
    public String getWaveDataSheetJson(SbeDoc.NodeData node, String index, String sectionName, float lamda) {
        String result = "";

        result += "\"" + index + "\":\"" +
                sectionName + "," + ((float) node.trl / 1000) + "," + node.time + "," + node.A + "," +
                node.freq + "," + lamda + ",1\"";

        return result;
    }

    //endregion

    private int CalculateWaveDataPointJsonCount(SbeDoc doc)//点数
    {
        // Reserves four point packets per node for every section that has a node array.
        if (doc == null)
            return 0;

        if (doc.secCount == 0)
            return 0;

        SbeDoc.SectionData sec;

        int counter = 0;

        for (int i = 0; i < doc.secCount; ++i) {
            sec = doc.sections[i];
            if (sec == null || sec.nodes == null)
                continue;

            counter += sec.nodeCount * 4;
        }

        return counter;
    }


    //region wave data point (sections)
    public JsonMessage[] CreateWaveDataPointJsonMessage(SbeDoc doc) {
        // Concatenates every section's point packets into one array sized by
        // CalculateWaveDataPointJsonCount. 大序号 (bigIndex) runs across sections and advances by
        // each section's array length. The shared prefix carries the pile number as is, without
        // esc.
        if (doc.secCount == 0)
            return null;

        final int jsonCount = CalculateWaveDataPointJsonCount(doc);

        if (jsonCount == 0)
            return null;

        JsonMessage[] pointMsgs = new JsonMessage[jsonCount];
        JsonMessage[] msgs;
        SbeDoc.SectionData sec;

        String machineid = "\"测试仪编号\":\"" + doc.machineId + "\",";
        String serialno = "\"流水号\":\"" + doc.serialNo + "\",";
        String pileno = "\"试桩编号\":\"" + doc.pileNo + "\",";
        String seclist = "\"剖面列表\":\"" + getSecListString(doc) + "\",";

        String preJson = "{" +
                "\"设备商标识\":\"examplevendor\"," +
                machineid +
                serialno +
                pileno +
                seclist +
                "\"传输内容\":2,";

        int bigIndex = 1;

        for (int i = 0, index = 0; i < doc.secCount; ++i) {
            sec = doc.sections[i];
            if (sec == null)
                continue;
            msgs = CreateWaveDataPointJsonMessage(sec, preJson, bigIndex);
            if (msgs == null)
                continue;
            for (int j = 0; j < msgs.length; ++j) {
                pointMsgs[index++] = msgs[j];
            }
            bigIndex += msgs.length;
        }

        return pointMsgs;
    }

    //一个剖面的每个测点按每128点分段生成多个数据包
    public JsonMessage[] CreateWaveDataPointJsonMessage(SbeDoc.SectionData sec, String preJson, int bigIndex) {
        // Splits each node's wave into sampleLength / 128 packets, so 512 samples give 4. 包序号
        // restarts at 1 for each node while bigIndex counts every packet. Skipped nodes leave null
        // slots at the end of the array.
        if (sec.nodeCount == 0)
            return null;

        final int count = sec.sampleLength / 128;

        JsonMessage[] result = new JsonMessage[sec.nodes.length * count];
        JsonMessage msg;
        SbeDoc.NodeData node;
        String[] waveStrs;
        StringBuilder sbjson;

        for (int i = 0, index = 0; i < sec.nodeCount; ++i) {
            node = sec.nodes[i];
            if (node == null)
                continue;

            waveStrs = this.createWaveDataPointJsonStrings(node);
            if (waveStrs == null)
                continue;
            for (int j = 0; j < count; ++j) {
                sbjson = new StringBuilder(new String(preJson));
                sbjson.append("\"包序号\":" + (j + 1) + "," + "\"大序号\":" + bigIndex + "," + "\"深度\":" + ((float) node.depth / 1000) + ",");
                sbjson.append("\"剖面号\":\"" + getSectionName(sec) + "\"," + waveStrs[j] + "}");

                msg = new JsonMessage();
                msg.methodName = "sendWaveDataPointMsg";
                msg.jsonKey = "waveDataPointMsgjson";
                msg.json = sbjson.toString();
                result[index++] = msg;
                bigIndex++;
            }
        }

        return result;
    }


    /**
     * Builds one JSON fragment per full 128-sample segment. Samples that do not fill a last
     * segment are dropped, so 600 samples give 4 segments and lose the final 88. The two index
     * fields are fixed at 0.
     */
    public String[] createWaveDataPointJsonStrings(SbeDoc.NodeData node)//其中的json是数组每段数的组合
    {
        if (node.wave == null)
            return null;
        final int pointDataCount = 128;        //每段数组点数量
        int count = node.wave.length / pointDataCount;
        if (count == 0)
            return null;


        String[] result = new String[count];
        int k = 0;

        final String sbDepthStr = "\"跨距\":";
        final String fromHeightStr = "\"接收高度\":";
        final String gainStr="\"增益\":";
        final String delayTimeStr="\"延时\":";

        for (int i = 0; i < count; ++i) {
            StringBuilder sb = new StringBuilder();
            sb.append(sbDepthStr + ((float) node.trl / 1000) + ","
                    + fromHeightStr + ((float) node.depth / 1000) + "," + gainStr + node.gain + ","
                    + delayTimeStr + node.delayTime +
                    "," +
                    "\"声时索引值\":" + 0 + "," +
                    "\"首波峰索引值\":" + 0 + "," +
                    "\"数据\":");
            sb.append("\"");
            for (int j = 0; j < pointDataCount; ++j) {          //插入每段的数据
                k = i * pointDataCount + j;
                if (j == 127)        //最后一个数据后不加逗号
                    sb.append(node.wave[k]);
                else
                    sb.append((int) node.wave[k] + ",");
            }
            sb.append("\"");
            result[i] = sb.toString();
        }
        return result;
    }

    //endregion

    public String GetSectionName(SbeDoc.SectionData sec) {
        // Applies the same mapping as getSectionName, but does not check for a null name, and logs
        // sectionId for names longer than two characters.
        if (sec.sectionName.length() < 2)
            return "0-0";
        else if (sec.sectionName.length() == 2)
            return sec.sectionName.substring(0, 1) + "-" + sec.sectionName.substring(1, 2);
        Log.d("sectionname11", sec.sectionId);
        return sec.sectionName;
    }

    /**
     * Reads the last node of the first section as the minimum depth and divides by 1000, so 500
     * becomes 0.5.
     */
    public float GetMinDepth(SbeDoc doc)//最小深度
    {
        if (doc.secCount == 0)
            return 0;
        SbeDoc.SectionData sec = doc.sections[0];
        if (sec == null)
            return 0;
        if (doc.secCount == 0)
            return 0;
        SbeDoc.NodeData node = sec.nodes[sec.nodeCount - 1];
        if (node == null)
            return 0;
        return (float) node.depth / 1000;
    }





}
