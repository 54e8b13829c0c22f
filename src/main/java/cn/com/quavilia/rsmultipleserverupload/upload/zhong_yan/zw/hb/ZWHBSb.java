/*
 * Uploads a parsed document to a connected device over a socket, using framed, acknowledged
 * messages. initMessage turns the document into an ordered array of outgoing frames: one basic
 * JSON parameter frame, then for each section a JSON section frame followed by one binary wave
 * frame per node, with the last slot flagged as finish. uploadFile then reads device frames in a
 * loop. It sends frames when the device starts, on parameter confirmations and on retransmit
 * requests, echoes heartbeats, and resends unconfirmed frames when heartbeats pass with no
 * confirmation. Sends run as pool tasks that poll each frame's volatile confirmation flag, which
 * the read loop sets. Once all but the final slot are confirmed, the finish frame is sent and the
 * pool and socket are closed.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.zhong_yan.zw.hb;

import android.util.Log;

import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.SbeDoc;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.receive.BitConverter;
import cn.com.quavilia.rsmultipleserverupload.upload.base.UploadService;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.RsListener;
import cn.com.quavilia.rsmultipleserverupload.utils.TimeUtil;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * uploadFile runs the whole exchange on the caller's thread and reports through rsListener.onEnd:
 * 0 for success, -1 for an unusable document or a frame-building failure, and -3 when no device
 * connection can be opened.
 */
public class ZWHBSb extends UploadService {

    public static final String IP_KEY = "IP";
    public static final String IP_DEFAULT_VALUE = "";
    public static final String PORT_KEY = "PORT";
    public static final int PORT_DEFAULT_VALUE = 5555;
    private final String TAG = "ZWHBSb";

    /**
     * Number of frame slots not yet confirmed by the device. initMessage sets it to the array
     * length, and the first confirmation of each valid index lowers it by one. Both loops stop
     * when it reaches 1, that is, when all slots but one have been confirmed.
     */
    private int mLength = 0;

    /**
     * Outgoing frames in send order. A slot's index is the PackageNo the device uses to confirm or
     * request it. Its isReceiveConfirm flag is written by the read loop and read by pool tasks.
     */
    private DataParse[] mDataParseArray = null;
    /**
     * Slot cursor used only while initMessage fills the array. It is pre-incremented before each
     * create call runs, so the PackageNo stamped into each frame equals its slot index.
     */
    private short mPackageNo = 0;
    /**
     * Task number and pile number copied from the device's parameter start frame. Parameter and
     * wave frames read them when serialized, so frames built earlier still carry values learned
     * later.
     */
    private int mMissionNo = 0;
    private String mPileNo = null;
    /**
     * Created per upload in uploadFile and shut down on each exit path after creation. Socket
     * writes and their retry sleeps run on it, off the read loop's thread.
     */
    private ExecutorService innerPool;

    public ZWHBSb(RsListener rsListener, FileInfo fileInfo, ServerInfo serverInfo) {
        super(rsListener, fileInfo, serverInfo);
    }

    @Override
    public void uploadFile() {
        super.uploadFile();
        Log.i(TAG, "开始新数据上传");
        // Without an open socket there is nothing to read or write, so the upload ends at once
        // with code -3.
        if (!SocketUntil.getSocketAndStream()) {
            this.rsListener.onEnd(this.serverInfo, this.fileInfo, -3, "无设备连接");
            return;
        }
        // Checked before initMessage rebuilds sbeDoc from the loaded data; a null here ends the
        // upload with code -1.
        if (this.sbeDoc == null) {
            this.rsListener.onEnd(this.serverInfo, this.fileInfo, -1, "非标准的声波文件格式");
            return;
        }
        int ret;
        try {
            // Builds every outgoing frame up front, so the progress total and the unconfirmed
            // counter both start at the frame count. Any exception while building ends the upload
            // with code -1.
            ret = mLength = initMessage();
        } catch (Exception e) {
            e.printStackTrace();
            this.rsListener.onEnd(this.serverInfo, this.fileInfo, -1, "创建json异常");
            return;
        }

        this.progressTotalLength = ret;
        // Set once the device sends its parameter start frame; until then heartbeats do not count
        // toward the resend countdown.
        boolean hasDownEndPackage = false;
        innerPool = Executors.newCachedThreadPool();
        // Heartbeats left before a full resend of unconfirmed frames. It drops by one per
        // heartbeat after the start frame and resets to 5 on each confirmation, so six heartbeats
        // in a row with no confirmation trigger a resend.
        int delaySend = 5;
        // Read-health counter: each outer pass lowers it by one and each frame read raises it by
        // one. It goes negative only after more than 100 passes beyond the frames read, and while
        // it is negative each pass reopens the socket before reading.
        int delayRun = 100;
        while (true) {
            // Checked at the top of each outer pass: once every slot but the last is confirmed,
            // the loop ends and the finish frame is sent.
            if (transferSuccess()) {
                break;
            }
            try {
                // The buffer is reused for every frame read in this pass; DataParse copies the
                // bytes it keeps, so the next read can overwrite it.
                byte[] byteBuff = new byte[5 * 1024];
                int readCount;
                // Reopens the socket when reads have failed far more often than they succeeded; a
                // failed reopen stops pool tasks and ends the upload with code -3.
                if (delayRun < 0) {
                    SocketUntil.closeSocket();
                    if (!SocketUntil.getSocketAndStream()) {
                        innerPool.shutdownNow();
                        this.rsListener.onEnd(this.serverInfo, this.fileInfo, -3, "无设备连接");
                        return;
                    }
                }
                delayRun--;
                // index of the next parameter package to send after a confirmation
                int nextParameterIndex = 0;
                // readPacket returning -1 ends this pass; the outer loop then starts another,
                // which counts against delayRun.
                while (((readCount = ZwHbDc.readPacket(byteBuff)) != -1)) {
                    delayRun++;
                    // Each read takes exactly one whole frame: the 31-byte header, then the body
                    // length it declares.
                    DataParse dataParse = new DataParse(byteBuff, readCount);

                    // Dispatches on frame type, then on the frame's sign. Only device starts,
                    // retransmit requests, confirmations and heartbeats cause action; every other
                    // combination is only logged.
                    switch (dataParse.BasicInfo) {
                        case DataParse.BASIC_INFO_HEART_BEAT:
                            switch (dataParse.PackageSign) {
                                case DataParse.PACKAGE_SIGN_START:
                                    Log.i(TAG, "心跳包###启动");
                                    break;
                                case DataParse.PACKAGE_SIGN_TRANSFERING:
                                    Log.i(TAG, "心跳包###传输中");
                                    break;
                                case DataParse.PACKAGE_SIGN_TRANSFER_AGAIN:
                                    Log.i(TAG, "心跳包###要求重传");
                                    break;
                                case DataParse.PACKAGE_SIGN_CANCEL_TRANSFER:
                                    Log.i(TAG, "心跳包###取消传输");
                                    break;
                                case DataParse.PACKAGE_SIGN_TRANSFER_AFFIRM:
                                    Log.i(TAG, "心跳包###传输确认");
                                    break;
                                case DataParse.PACKAGE_SIGN_SECTION_FINISH:
                                    Log.i(TAG, "心跳包###部分结束");
                                    break;
                                case DataParse.PACKAGE_SIGN_FINISH:
                                    Log.i(TAG, "心跳包###结束");
                                    break;
                                case DataParse.PACKAGE_SIGN_HEART_BEAT:
                                    Log.i(TAG, "心跳包###网络心跳信号");
                                    handleHeartBeatPackage(dataParse);
                                    // Heartbeats count down toward a full resend only after the
                                    // device has started the transfer.
                                    if (hasDownEndPackage) {
                                        delaySend--;
                                    }
                                    break;
                            }
                            break;
                        case DataParse.BASIC_INFO_PARAMETER:
                            switch (dataParse.PackageSign) {
                                case DataParse.PACKAGE_SIGN_START:
                                    // The start frame supplies the task and pile numbers for later
                                    // outgoing frames. They are stored before the send is queued,
                                    // so the queued task writes them into the frame at
                                    // nextParameterIndex, which is 0 at the start of each outer
                                    // pass.
                                    hasDownEndPackage = true;
                                    Log.i(TAG, "参数包###启动");
                                    mMissionNo = dataParse.MissionNo;
                                    mPileNo = dataParse.PileNo;
                                    handleSomeParameterAndDataUpload(nextParameterIndex);
                                    break;
                                case DataParse.PACKAGE_SIGN_TRANSFERING:
                                    Log.i(TAG, "参数包###传输中");
                                    break;
                                case DataParse.PACKAGE_SIGN_TRANSFER_AGAIN:
                                    Log.i(TAG, "参数包###要求重传，PackageNo:" + dataParse.PackageNo);
                                    // The device names the missing frame by PackageNo, which
                                    // equals its slot index; out-of-range values are dropped
                                    // inside the send task.
                                    handleSomeParameterAndDataUpload(dataParse.PackageNo);
                                    break;
                                case DataParse.PACKAGE_SIGN_CANCEL_TRANSFER:
                                    Log.i(TAG, "参数包###取消传输");
                                    break;
                                case DataParse.PACKAGE_SIGN_TRANSFER_AFFIRM:
                                    Log.i(TAG, "参数包###传输确认");
                                    // Only parameter confirmations move the cursor to the next
                                    // slot and send it. The cursor ignores which PackageNo was
                                    // confirmed, so sends follow array order from where this pass
                                    // began.
                                    nextParameterIndex++;
                                    handleSomeParameterAndDataUpload(nextParameterIndex);
                                    //标记已确认接收
                                    if (isValidPackageIndex(dataParse.PackageNo) && !mDataParseArray[dataParse.PackageNo].isReceiveConfirm) {
                                        mLength--;
                                        mDataParseArray[dataParse.PackageNo].isReceiveConfirm = true;
                                    }
                                    // A confirmation shows the device is progressing, so the
                                    // heartbeat countdown restarts.
                                    delaySend = 5;
                                    break;
                                case DataParse.PACKAGE_SIGN_SECTION_FINISH:
                                    Log.i(TAG, "参数包###部分结束");
                                    break;
                                case DataParse.PACKAGE_SIGN_FINISH:
                                    Log.i(TAG, "参数包###结束");
                                    break;
                                case DataParse.PACKAGE_SIGN_HEART_BEAT:
                                    Log.i(TAG, "参数包###网络心跳信号");
                                    handleHeartBeatPackage(dataParse);
                                    break;
                            }
                            break;
                        case DataParse.BASIC_INFO_WAVE_DATA:
                            switch (dataParse.PackageSign) {
                                case DataParse.PACKAGE_SIGN_START:
                                    Log.i(TAG, "数据包###启动");
                                    break;
                                case DataParse.PACKAGE_SIGN_TRANSFERING:
                                    Log.i(TAG, "数据包###传输中");
                                    break;
                                case DataParse.PACKAGE_SIGN_TRANSFER_AGAIN:
                                    Log.i(TAG, "数据包###要求重传，PackageNo:" + dataParse.PackageNo);
                                    handleSomeParameterAndDataUpload(dataParse.PackageNo);
                                    break;
                                case DataParse.PACKAGE_SIGN_CANCEL_TRANSFER:
                                    Log.i(TAG, "数据包###取消传输");
                                    break;
                                case DataParse.PACKAGE_SIGN_TRANSFER_AFFIRM:
                                    Log.i(TAG, "数据包###传输确认");
                                    //标记已确认接收
                                    if (isValidPackageIndex(dataParse.PackageNo) && !mDataParseArray[dataParse.PackageNo].isReceiveConfirm) {
                                        mLength--;
                                        mDataParseArray[dataParse.PackageNo].isReceiveConfirm = true;
                                    }
                                    delaySend = 5;
                                    break;
                                case DataParse.PACKAGE_SIGN_SECTION_FINISH:
                                    Log.i(TAG, "数据包###部分结束");
                                    break;
                                case DataParse.PACKAGE_SIGN_FINISH:
                                    Log.i(TAG, "数据包###结束");
                                    break;
                                case DataParse.PACKAGE_SIGN_HEART_BEAT:
                                    Log.i(TAG, "数据包###网络心跳信号");
                                    handleHeartBeatPackage(dataParse);
                                    break;
                            }
                            break;
                        case DataParse.BASIC_INFO_DAY_LOG:
                            switch (dataParse.PackageSign) {
                                case DataParse.PACKAGE_SIGN_START:
                                    Log.i(TAG, "日志包###启动");
                                    break;
                                case DataParse.PACKAGE_SIGN_TRANSFERING:
                                    Log.i(TAG, "日志包###传输中");
                                    break;
                                case DataParse.PACKAGE_SIGN_TRANSFER_AGAIN:
                                    Log.i(TAG, "日志包###要求重传");
                                    break;
                                case DataParse.PACKAGE_SIGN_CANCEL_TRANSFER:
                                    Log.i(TAG, "日志包###取消传输");
                                    break;
                                case DataParse.PACKAGE_SIGN_TRANSFER_AFFIRM:
                                    Log.i(TAG, "日志包###传输确认");
                                    break;
                                case DataParse.PACKAGE_SIGN_SECTION_FINISH:
                                    Log.i(TAG, "日志包###部分结束");
                                    break;
                                case DataParse.PACKAGE_SIGN_FINISH:
                                    Log.i(TAG, "日志包###结束");
                                    break;
                                case DataParse.PACKAGE_SIGN_HEART_BEAT:
                                    Log.i(TAG, "日志包###网络心跳信号");
                                    break;
                            }
                            break;
                    }

                    // Progress is the share of confirmed slots. Example: 10 slots with mLength 4
                    // give 6 * 100 / 10 = 60 percent. Because the loop stops at mLength 1, the
                    // highest value reported is (total - 1) * 100 / total.
                    this.progressCurrentLength = this.progressTotalLength - mLength;
                    if (this.progressTotalLength == 0) {
                        this.rsListener.onProgress(0);
                    } else {
                        int percent = this.progressCurrentLength * 100 / this.progressTotalLength;
                        this.rsListener.onProgress(percent > 100 ? 100 : percent);
                    }

                    String indexStr = getIndexString();
                    // Index lists longer than 200 characters are logged only by their length, to
                    // keep log lines short.
                    Log.i(TAG, "未上传包数量" + mLength + " ,index:" + (indexStr.length() > 200 ? indexStr.length() : indexStr));
                    // Resends every unconfirmed frame once the countdown runs out, but only after
                    // the device has started and while more than one slot is open.
                    if (hasDownEndPackage && delaySend < 0 && mLength > 1) {
                        handleNotUpPackage();
                        delaySend = 5;
                    }

                    // All but one slot are confirmed, so the read loop ends; the matching check
                    // after the catch then ends the outer loop.
                    if (mLength == 1) {
                        break;
                    }
                }
            } catch (Exception e) {
                // Any exception in the read loop ends up here, including a socket timeout. The
                // outer loop then reads again.
                Log.e(TAG, "接收超时");
            }

            if (mLength == 1) {
                break;
            }
        }

        // Order matters: the finish frame is queued and given 200 ms before shutdownNow interrupts
        // pool tasks, and the socket is closed only after the pool is stopped.
        sendEndPackage();
        innerPool.shutdownNow();
        SocketUntil.closeSocket();
        Log.i(TAG, "上传成功");
        this.rsListener.onEnd(this.serverInfo, this.fileInfo, 0, "成功");
    }

    /**
     * Queues the last slot, the frame initMessage flagged as finish, then sleeps 200 ms so its
     * retry task can write it before uploadFile shuts the pool down. The interrupt from
     * shutdownNow makes that task's sleep throw, and the task returns.
     */
    private void sendEndPackage() {
        Log.i(TAG, "未上传包数量--上传结束包");
        handleSomeParameterAndDataUpload(mDataParseArray.length - 1);
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Guards confirmation handling against device PackageNo values outside the frame array,
     * including negative ones.
     */
    private boolean isValidPackageIndex(int packageIndex) {
        return mDataParseArray != null && packageIndex >= 0 && packageIndex < mDataParseArray.length;
    }

    /**
     * True when every slot except the last has its confirmation flag set. The last slot is left
     * out because sendEndPackage sends it after this returns true.
     */
    private boolean transferSuccess() {
        for (int i = 0; i < mDataParseArray.length - 1; i++) {
            if (!mDataParseArray[i].isReceiveConfirm) {
                return false;
            }
        }
        return true;
    }


    /**
     * Lists unconfirmed slot indices, each preceded by a space, for example " 3 7 12"; the last
     * slot appears until it is confirmed.
     */
    private String getIndexString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mDataParseArray.length; i++) {
            if (!mDataParseArray[i].isReceiveConfirm) {
                sb.append(" ");
                sb.append(i);
            }
        }
        return sb.toString();
    }

    /**
     * Builds the frame array and returns its length, secCount + 1 + total node count. Example: 2
     * sections with 3 and 4 nodes give 10 slots: 0 basic, 1 section, 2-4 nodes, 5 section, 6-9
     * nodes. A section's parameter frame is written just before its first node, so a section with
     * no nodes gets no slot. The last slot, here node 9, has its sign changed to finish.
     */
    public int initMessage() throws Exception {
        //获取文件格式的Doc类对象
        this.sbeDoc = new SbeDoc(this.data);
        int ret = 0;
        int accumulate = sbeDoc.secCount + 1;
        for (int i = 0; i < sbeDoc.secCount; i++) {
            accumulate += sbeDoc.sections[i].nodeCount;
        }
        mDataParseArray = new DataParse[accumulate];
        ret = accumulate;

        mPackageNo = 0;
        mDataParseArray[0] = createBasicParameterMessage();
        for (int i = 0; i < sbeDoc.secCount; i++) {
            boolean isFirst = true;
            SbeDoc.SectionData sd = sbeDoc.sections[i];
            for (int j = 0; j < sd.nodeCount; j++) {
                if (isFirst) {
                    mDataParseArray[++mPackageNo] = createSomeSectionParameterMessage(i);
                    mDataParseArray[++mPackageNo] = createSomeNodeMessage(i, j);
                    isFirst = false;
                } else {
                    mDataParseArray[++mPackageNo] = createSomeNodeMessage(i, j);
                }
            }
        }
        mDataParseArray[ret - 1].PackageSign = DataParse.PACKAGE_SIGN_FINISH;

        return ret;
    }

    /**
     * Builds slot 0, a GBK-encoded JSON parameter frame with section 0, depth 0 and PackageNo 0.
     * Sample rate and sample length come from the first section. Any exception reaches uploadFile
     * through initMessage.
     */
    public DataParse createBasicParameterMessage() throws Exception {
        JSONObject js = new JSONObject();
        js.put("厂家编号", "914201001776752496");
        js.put("设备编号", sbeDoc.machineId);
        js.put("实验方法", 20);
        js.put("试桩类型", sbeDoc.pileType == 0 ? 20 : 21);
        js.put("流水号", sbeDoc.serialNo);
        // Comma-joined section names: names A and B give "A,B", with no trailing comma.
        String sectionList = "";
        for (int i = 0; i < sbeDoc.secCount; i++) {
            sectionList += sbeDoc.sections[i].sectionName;
            if (i != sbeDoc.secCount - 1) {
                sectionList += ",";
            }
        }
        js.put("剖面列表", sectionList);
        js.put("传输内容", 0);
        js.put("包序号", 1);
        js.put("测试规范", -1);
        js.put("当前时间", TimeUtil.getCurrentTime());
        js.put("测试日期", sbeDoc.testTime);
        js.put("浇铸日期", sbeDoc.pourTime);
        js.put("文件名", sbeDoc.fileName);
        js.put("桩径", sbeDoc.pileDiameterHeight);
        js.put("桩长", sbeDoc.pileLength);
        // Example: a pulseStep of 80 gives 80 * 1.25 / 1000 = 0.1.
        js.put("移距", (float) (sbeDoc.pulseStep * 1.25) / 1000.0f);
        js.put("管数", sbeDoc.tubeCount);
        js.put("剖面数", sbeDoc.secCount);
        js.put("采样频率", sbeDoc.sections[0].sampleRate);
        js.put("采样长度", sbeDoc.sections[0].sampleLength);
        js.put("AD转换器的位数", 8);
        js.put("波形幅值系数", 0.046875);
        js.put("波形基线", 0);
        js.put("经度", (float) sbeDoc.gpsLongitude);
        js.put("纬度", (float) sbeDoc.gpsLatitude);
        js.put("首波增强", 0);
        js.put("软件虑波", 0);
        js.put("声测管材料速度", 5.8f);
        js.put("声测管外径", 50.0f);
        js.put("声测管内径", 48.0f);
        js.put("探头外径", 30.0f);
        js.put("方位角", sbeDoc.angle);
        js.put("轮径", sbeDoc.dWheel);
        js.put("线径", sbeDoc.dCable);
        // Always writes ten section entries; sections past the tenth are not listed, and entries
        // beyond secCount get an empty string. A present entry holds the section name, its last
        // node's depth, a fixed 0.00, the first node's trl / 1000, then fixed values.
        for (int i = 0; i < 10; i++) {
            if (i < sbeDoc.secCount) {
                String sectionName = sbeDoc.sections[i].sectionName;
                int depth = sbeDoc.sections[i].nodes[sbeDoc.sections[i].nodes.length - 1].depth;
                float distance = sbeDoc.sections[i].nodes[0].trl / 1000.0f;
                js.put("剖面" + (i + 1) + "数据", sectionName + "," + depth + ",0.00," + distance + ",1.0,0.0,0.0,5000.0,60000.0");
            } else {
                js.put("剖面" + (i + 1) + "数据", "");
            }
        }

        DataParse dataParse = new DataParse();
        dataParse.BasicInfo = DataParse.BASIC_INFO_PARAMETER;
        dataParse.PackageSign = DataParse.PACKAGE_SIGN_SECTION_FINISH;
        dataParse.SectionNo = 0;
        dataParse.Depth = 0;
        dataParse.PackageNo = 0;
        // The body is the GBK bytes of the JSON text, so MessageLength holds a byte count, not a
        // character count, cast to 16 bits.
        byte[] bytes = js.toString().getBytes("gbk");
        dataParse.MessageLength = (short) bytes.length;
        dataParse.WaveData = bytes;

        return dataParse;
    }

    /**
     * Builds a section's GBK JSON parameter frame. SectionNo is one-based, so section 0 becomes 1,
     * and PackageNo is the slot index mPackageNo has already reached, so this must be called in
     * initMessage's order. The span is the first node's trl / 1000; the other fields, apart from
     * the depth count, are fixed.
     */
    public DataParse createSomeSectionParameterMessage(int sectionNo) throws Exception {
        SbeDoc.SectionData sectionData = sbeDoc.sections[sectionNo];
        JSONObject js = new JSONObject();
        js.put("跨距", sectionData.nodes[0].trl / 1000.0f);
        js.put("主频", 43);
        js.put("平均声速", 4.0);
        js.put("声速异常判定值", 0.2f);
        js.put("声速标准差离散系数", 0.2f);
        js.put("均匀性等级", 1.0f);
        js.put("类别", 1);
        js.put("波速最小值", 3.0f);
        js.put("平均波幅", 86.0f);
        js.put("波幅临界值", 80.0f);
        js.put("波幅最小值", 3.0f);
        js.put("深度数", sectionData.nodeCount);

        byte[] bytes = js.toString().getBytes("gbk");

        DataParse dataParse = new DataParse();
        dataParse.BasicInfo = DataParse.BASIC_INFO_PARAMETER;
        dataParse.PackageSign = DataParse.PACKAGE_SIGN_SECTION_FINISH;
        dataParse.SectionNo = (byte) (sectionNo + 1);
        dataParse.Depth = 0;
        dataParse.PackageNo = mPackageNo;
        dataParse.MessageLength = (short) bytes.length;
        dataParse.WaveData = bytes;

        return dataParse;
    }

    /**
     * Builds a node's binary wave frame: six 4-byte fields, then 2 bytes per sample. The sample
     * count comes from the first section for every section, so 512 samples give 24 + 1024 = 1048
     * body bytes. The header depth is the node depth divided by 10 with integer truncation, so
     * 1234 becomes 123.
     */
    public DataParse createSomeNodeMessage(int sectionNo, int depthNo) throws Exception {
        SbeDoc.NodeData nodeData = sbeDoc.sections[sectionNo].nodes[depthNo];
        int arrayLength = 8 * 3 + sbeDoc.sections[0].sampleLength * 2;
        byte[] byteArray = new byte[arrayLength];
        byte[] int8Array = BitConverter.GetBytes(nodeData.depth);
        System.arraycopy(int8Array, 0, byteArray, 0, 4);
        Log.i("测试", "##PackageNo包序号：" + mPackageNo + ",Depth深度：" + nodeData.depth);
        byte[] firstPeakPosArray = BitConverter.GetBytes(nodeData.firstPeakPos);
        System.arraycopy(firstPeakPosArray, 0, byteArray, 4, 4);
        // Third field: the largest sample as a float. A null or empty wave gives Integer.MIN_VALUE
        // converted to float.
        byte[] maxValueArray = BitConverter.GetBytes((float) getMaxInArray(nodeData.wave));
        System.arraycopy(maxValueArray, 0, byteArray, 8, 4);
        float wave_speed = 0.0f;
        // Fourth field: the squared change in firstPeakPos from the previous node, divided by the
        // depth change and by 1000. Peaks 40 then 50 with depths 100 then 90 give 100 / 10 / 1000
        // = 0.01. A section's first node writes 0, and equal depths give Infinity or NaN from
        // floating division instead of an exception.
        if (0 != depthNo) {
            wave_speed = (float) (Math.pow(nodeData.firstPeakPos - (sbeDoc.sections[sectionNo].nodes[depthNo - 1].firstPeakPos), 2) / (sbeDoc.sections[sectionNo].nodes[depthNo - 1].depth - nodeData.depth) / 1000.0);
        }

        byte[] wave_speedArray = BitConverter.GetBytes(wave_speed);
        System.arraycopy(wave_speedArray, 0, byteArray, 12, 4);
        // The fifth and sixth fields are the constants 1.0 and 0.0; the variable is reused only to
        // hold them.
        wave_speed = 1.0f;
        wave_speedArray = BitConverter.GetBytes(wave_speed);
        System.arraycopy(wave_speedArray, 0, byteArray, 16, 4);
        wave_speed = 0.0f;
        wave_speedArray = BitConverter.GetBytes(wave_speed);
        System.arraycopy(wave_speedArray, 0, byteArray, 20, 4);

        // Each sample is copied as 2 bytes starting at offset 24. The loop count comes from the
        // first section, so every node's wave needs at least that many samples.
        for (int j = 0; j < sbeDoc.sections[0].sampleLength; j++) {
            byte[] pointArray = BitConverter.GetBytes(nodeData.wave[j]);
            System.arraycopy(pointArray, 0, byteArray, 8 * 3 + j * 2, 2);
        }

        DataParse dataParse = new DataParse();
        dataParse.BasicInfo = DataParse.BASIC_INFO_WAVE_DATA;
        dataParse.PackageSign = DataParse.PACKAGE_SIGN_SECTION_FINISH;
        dataParse.SectionNo = (byte) (sectionNo + 1);
        dataParse.Depth = (short) (nodeData.depth / 10);
        dataParse.PackageNo = mPackageNo;
        dataParse.MessageLength = (short) byteArray.length;
        dataParse.WaveData = byteArray;

        return dataParse;
    }

    /**
     * Returns the largest value, or Integer.MIN_VALUE for a null or empty array.
     */
    private int getMaxInArray(short[] values) {
        if (null == values) {
            return Integer.MIN_VALUE;
        }
        int maxValue = Integer.MIN_VALUE;
        for (int i = 0; i < values.length; i++) {
            if (values[i] > maxValue) {
                maxValue = values[i];
            }
        }
        return maxValue;
    }

    /**
     * Answers a device heartbeat by echoing it as a header-only frame from a pool task. Nothing is
     * sent while the output stream is not open, and a build or write failure is dropped so the
     * read loop goes on.
     */
    private void handleHeartBeatPackage(final DataParse dataParse) {
        if (null == SocketUntil.os) {
            return;
        }
        innerPool.execute(new Runnable() {
            @Override
            public void run() {
                byte[] bytes;
                try {
                    bytes = dataParse.createHeartBeatPackage();
                } catch (Exception e) {
                    return;
                }
                try {
                    SocketUntil.os.write(bytes);
                    SocketUntil.os.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends every slot except the last once, in array order, 100 ms apart, from a single pool
     * task.
     */
    private void handleParameterAndDataUpload() {
        if (null == SocketUntil.os) {
            return;
        }
        innerPool.execute(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < mDataParseArray.length - 1; i++) {
                    byte[] bytes = mDataParseArray[i].handleParameterAndDataPackage();
                    try {
                        SocketUntil.os.write(bytes);
                        SocketUntil.os.flush();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
            }
        });
    }

    /**
     * Makes one pass over all slots but the last on a single pool task, sending each
     * still-unconfirmed frame once, 100 ms apart. An interrupt, such as one from shutdownNow, ends
     * the pass.
     */
    private void handleNotUpPackage() {
        if (null == SocketUntil.os) {
            return;
        }
        innerPool.execute(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < mDataParseArray.length - 1; i++) {
                    if (!mDataParseArray[i].isReceiveConfirm) {
                        byte[] bytes = mDataParseArray[i].handleParameterAndDataPackage();
                        try {
                            SocketUntil.os.write(bytes);
                            SocketUntil.os.flush();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            }
        });
    }

    /**
     * Queues a task that sends one slot every 100 ms until the read loop marks it confirmed or 100
     * attempts, about 10 seconds, have passed. The bytes are built once when the task starts, so
     * they carry the task and pile numbers known then. An already confirmed slot sends nothing. -1
     * returns before queueing; other out-of-range indices are dropped inside the task.
     */
    private void handleSomeParameterAndDataUpload(final int packageIndex) {

        if (packageIndex == -1) {
            return;
        }
        if (null == SocketUntil.os) {
            return;
        }
        innerPool.execute(new Runnable() {
            @Override
            public void run() {
                if (packageIndex < 0 || packageIndex >= mDataParseArray.length) {
                    return;
                }
                byte[] bytes = mDataParseArray[packageIndex].handleParameterAndDataPackage();
                int count = 100;
                while (!mDataParseArray[packageIndex].isReceiveConfirm) {
                    if (count <= 0) {
                        break;
                    }
                    try {
                        SocketUntil.os.write(bytes);
                        SocketUntil.os.flush();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                    count--;
                }
            }
        });
    }

    /**
     * One protocol frame, used both for parsed incoming frames and for prebuilt outgoing ones. The
     * header holds, in order: type, sign, 4-byte task number, 16-byte pile number, section, 2-byte
     * depth, 2-byte package number, 2-byte body length, header checksum and body checksum,
     * followed by the body.
     */
    class DataParse {
        /**
         * Frame types, stored in the first header byte.
         */
        public static final int BASIC_INFO_HEART_BEAT = 0;
        public static final int BASIC_INFO_PARAMETER = 1;
        public static final int BASIC_INFO_WAVE_DATA = 2;
        public static final int BASIC_INFO_DAY_LOG = 3;

        /**
         * Frame signs, stored in the second header byte. The device uses them to start, request a
         * retransmit, confirm and send heartbeats; outgoing frames use section-finish, or finish
         * for the last slot.
         */
        public static final int PACKAGE_SIGN_START = 1;
        public static final int PACKAGE_SIGN_TRANSFERING = 2;
        public static final int PACKAGE_SIGN_TRANSFER_AGAIN = 3;
        public static final int PACKAGE_SIGN_CANCEL_TRANSFER = 4;
        public static final int PACKAGE_SIGN_TRANSFER_AFFIRM = 5;
        public static final int PACKAGE_SIGN_SECTION_FINISH = 6;
        public static final int PACKAGE_SIGN_FINISH = 7;
        public static final int PACKAGE_SIGN_HEART_BEAT = 8;

        /**
         * Written by the read loop when the device confirms this slot and polled by pool send
         * tasks; volatile so those threads see the change and stop retrying.
         */
        public volatile boolean isReceiveConfirm = false;

        /**
         * Each offset starts where the previous field ends: 2 + 4 + 16 + 1 + 2 + 2 + 2 + 1 + 1
         * puts WaveData_INDEX at 31.
         */
        private final int BasicInfo_INDEX = 0;   //基本信息/数据
        private final int PackageSign_INDEX = 1;  //开始/传输/结束
        private final int MissionNo_INDEX = 2;   //任务号 4，从上行“启动”中确定
        private final int PileNo_INDEX = MissionNo_INDEX + 4; //桩号 16
        private final int SectionNo_INDEX = PileNo_INDEX + 16; //剖面号 1
        private final int Depth_INDEX = SectionNo_INDEX + 1;  //深度 2，单位 0.1M，深度数据为 0 时为参数
        private final int PackageNo_INDEX = Depth_INDEX + 2;  //封包序号 2，传输包序号，从 0 开始
        private final int MessageLength_INDEX = PackageNo_INDEX + 2; //报文体数据长度 2，纯正文长度，不含校验字节
        private final int PackageVerify_INDEX = MessageLength_INDEX + 2;//包头校验位 1，包头校验和的低 8 位
        private final int DataVerify_INDEX = PackageVerify_INDEX + 1;  //数据校验位 1，正文校验和的低 8 位
        private final int WaveData_INDEX = DataVerify_INDEX + 1;    //波形数据部分 N

        private byte[] mData;

        public byte BasicInfo;   //基本信息/数据
        public byte PackageSign;  //开始/传输/结束
        public int MissionNo;   //任务号 4，从上行“启动”中确定
        public String PileNo; //桩号 16
        public byte SectionNo; //剖面号 1
        public short Depth;  //深度 2，单位 0.1M，深度数据为 0 时为参数
        public short PackageNo;  //封包序号 2，传输包序号，从 0 开始
        public short MessageLength; //报文体数据长度 2，纯正文长度，不含校验字节
        public byte PackageVerify;//包头校验位 1，包头校验和的低 8 位
        public byte DataVerify;  //数据校验位 1，正文校验和的低 8 位
        public byte[] WaveData;    //波形数据部分 N

        public DataParse() {

        }

        /**
         * Parses a received frame from the first length bytes of data. Null or empty input leaves
         * every field at its default, and input shorter than the header throws while header bytes
         * are read, which the read loop catches. The body is copied only if its declared length
         * fits the bytes read: with 40 bytes read, a MessageLength of 9 fits exactly, while 10
         * leaves WaveData null.
         */
        public DataParse(byte[] data, int length) {
            if (null == data || data.length == 0) {
                return;
            }
            mData = new byte[length];
            System.arraycopy(data, 0, mData, 0, length);
            BasicInfo = mData[BasicInfo_INDEX];
            PackageSign = mData[PackageSign_INDEX];
            MissionNo = BitConverter.ToInt32(mData, MissionNo_INDEX);
            PileNo = getPileNoByByteArray(mData, PileNo_INDEX);
            SectionNo = mData[SectionNo_INDEX];
            Depth = BitConverter.ToInt16(mData, Depth_INDEX);
            PackageNo = BitConverter.ToInt16(mData, PackageNo_INDEX);
            MessageLength = BitConverter.ToInt16(mData, MessageLength_INDEX);
            PackageVerify = mData[PackageVerify_INDEX];
            DataVerify = mData[DataVerify_INDEX];
            if (MessageLength >= 0 && MessageLength <= length - WaveData_INDEX) {
                WaveData = new byte[MessageLength];
                System.arraycopy(mData, WaveData_INDEX, WaveData, 0, MessageLength);
            } else {
                WaveData = null;
            }
        }

        /**
         * Reads the 16 pile-number bytes, drops every zero byte wherever it appears, and casts
         * each other byte straight to a char, so only single-byte ASCII comes out as written.
         */
        private String getPileNoByByteArray(byte[] data, int offset) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 16; i++) {
                if (data[offset + i] != 0) {
                    sb.append((char) data[offset + i]);
                }
            }
            return sb.toString();
        }

        /**
         * Builds a header-only reply that echoes this frame's type, sign, section, depth and
         * package number, with zero body length and a zero body checksum. The task number comes
         * from the outer field. This frame's pile-number bytes are written only once the outer
         * pile number is known; until then those 16 bytes stay zero.
         */
        public byte[] createHeartBeatPackage() throws Exception {
            byte[] byteArray = new byte[WaveData_INDEX];
            byteArray[BasicInfo_INDEX] = BasicInfo;
            byteArray[PackageSign_INDEX] = PackageSign;
            byte[] MissionNoArray = BitConverter.GetBytes(mMissionNo);
            System.arraycopy(MissionNoArray, 0, byteArray, MissionNo_INDEX, 4);
            if (null != mPileNo) {
                byte[] PileNoArray = this.PileNo.getBytes();
                System.arraycopy(PileNoArray, 0, byteArray, PileNo_INDEX, PileNoArray.length);
            }
            byteArray[SectionNo_INDEX] = SectionNo;
            byte[] DepthArray = BitConverter.GetBytes(Depth);
            System.arraycopy(DepthArray, 0, byteArray, Depth_INDEX, 2);
            byte[] PackageNoArray = BitConverter.GetBytes(PackageNo);
            System.arraycopy(PackageNoArray, 0, byteArray, PackageNo_INDEX, 2);
            byte[] MessageLengthArray = BitConverter.GetBytes((short) 0);
            System.arraycopy(MessageLengthArray, 0, byteArray, MessageLength_INDEX, 2);
            // The header checksum is the low 8 bits of the sum of signed header bytes; both
            // checksum slots are still zero when summed, so they add nothing. (byte)(sum % 256)
            // keeps the same low 8 bits for negative sums: -300 % 256 = -44, which is byte 0xD4,
            // and so is -300 itself.
            int sumValue = 0;
            for (int i = 0; i < byteArray.length; i++) {
                sumValue += byteArray[i];
            }
            byteArray[PackageVerify_INDEX] = (byte) (sumValue % 256);
            byteArray[DataVerify_INDEX] = 0;

            return byteArray;
        }

        /**
         * Serializes this outgoing frame with the current outer task and pile numbers and this
         * frame's body. WaveData must be set, as it is in every frame built by initMessage.
         */
        public byte[] handleParameterAndDataPackage() {
            int lenth = WaveData_INDEX + WaveData.length;
            byte[] byteArray = new byte[lenth];
            byteArray[BasicInfo_INDEX] = BasicInfo;
            byteArray[PackageSign_INDEX] = PackageSign;
            byte[] MissionNoArray = BitConverter.GetBytes(mMissionNo);
            System.arraycopy(MissionNoArray, 0, byteArray, MissionNo_INDEX, 4);
            if (null != mPileNo) {
                byte[] PileNoArray = ZWHBSb.this.mPileNo.getBytes();
                System.arraycopy(PileNoArray, 0, byteArray, PileNo_INDEX, PileNoArray.length);
            }
            byteArray[SectionNo_INDEX] = SectionNo;
            byte[] DepthArray = BitConverter.GetBytes(Depth);
            System.arraycopy(DepthArray, 0, byteArray, Depth_INDEX, 2);
            byte[] PackageNoArray = BitConverter.GetBytes(PackageNo);
            System.arraycopy(PackageNoArray, 0, byteArray, PackageNo_INDEX, 2);
            byte[] MessageLengthArray = BitConverter.GetBytes((short) WaveData.length);
            System.arraycopy(MessageLengthArray, 0, byteArray, MessageLength_INDEX, 2);
            // The header sum runs before the body is copied in, so the body region is still zero
            // and only header bytes count; copying the body earlier would change this checksum.
            int sumValue = 0;
            for (int i = 0; i < byteArray.length; i++) {
                sumValue += byteArray[i];
            }
            byteArray[PackageVerify_INDEX] = (byte) (sumValue % 256);

            // Body checksum: the low 8 bits of the sum of the signed body bytes.
            sumValue = 0;
            for (int i = 0; i < WaveData.length; i++) {
                sumValue += WaveData[i];
            }
            byteArray[DataVerify_INDEX] = (byte) (sumValue % 256);
            System.arraycopy(WaveData, 0, byteArray, WaveData_INDEX, WaveData.length);

            return byteArray;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("{");
            //1
            sb.append("基本信息/数据");
            sb.append(":");
            sb.append(BasicInfo);
            sb.append(",");
            //2
            sb.append("开始/传输/结束");
            sb.append(":");
            sb.append(PackageSign);
            sb.append(",");
            //3
            sb.append("任务号");
            sb.append(":");
            sb.append(MissionNo);
            sb.append(",");
            //4
            sb.append("桩号");
            sb.append(":");
            sb.append(PileNo);
            sb.append(",");
            //5
            sb.append("剖面号");
            sb.append(":");
            sb.append(SectionNo);
            sb.append(",");
            //6
            sb.append("深度");
            sb.append(":");
            sb.append(Depth);
            sb.append(",");
            //7
            sb.append("封包序号");
            sb.append(":");
            sb.append(PackageNo);
            sb.append(",");
            //8
            sb.append("报文体数据长度");
            sb.append(":");
            sb.append(MessageLength);
            sb.append(",");
            //9
            sb.append("包头校验位");
            sb.append(":");
            sb.append(PackageVerify);
            sb.append(",");
            //10
            sb.append("数据校验位");
            sb.append(":");
            sb.append(DataVerify);
            sb.append(",");
            //11
            sb.append("波形数据部分-长度");
            sb.append(":");
            sb.append(WaveData.length);
            sb.append(",");
            //12
            sb.append("波形数据部分");
            sb.append(":");
            try {
                sb.append(new String(WaveData, "GBK"));
            } catch (UnsupportedEncodingException e) {
                sb.append("不支持的编码集");
            }
            sb.append(",");
            //13
            sb.append("整个接收到的mData数组的长度");
            sb.append(":");
            sb.append(mData.length);

            sb.append("}");

            return sb.toString();
        }
    }
}
