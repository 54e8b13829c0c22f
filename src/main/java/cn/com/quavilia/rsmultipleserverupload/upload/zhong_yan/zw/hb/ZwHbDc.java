/*
 * Uploads one dynamic pile-test document to a device over a socket, using a binary packet protocol
 * in which each packet is a 31-byte header plus a payload. uploadFile opens the shared streams
 * through SocketUntil. initMessage then builds the full packet array: a parameter packet, the wave
 * packets of every channel, and a closing parameter packet. A read loop then answers the device's
 * requests. A parameter START packet from the device records the mission and pile numbers and
 * starts sending every packet on a pool thread. TRANSFER_AGAIN resends one packet, TRANSFER_AFFIRM
 * marks one packet confirmed, and a wave-data FINISH ends the run. The array, the counter and the
 * mission and pile numbers are shared between the read loop and the pool threads that write to the
 * socket.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.zhong_yan.zw.hb;

import android.util.Log;

import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.SssDoc;
import cn.com.quavilia.rsmultipleserverupload.receive.BitConverter;
import cn.com.quavilia.rsmultipleserverupload.upload.base.UploadService;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.RsListener;
import cn.com.quavilia.rsmultipleserverupload.utils.RsPreference;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class ZwHbDc extends UploadService {
    public static final String PORT_KEY = "PORT";
    public static final int PORT_DEFAULT_VALUE = 5555;

    private final String TAG = "ZWHBDc";

    /**
     * This counts packets not yet confirmed. It starts at the total from initMessage and falls by
     * one on the first valid TRANSFER_AFFIRM for each packet. Progress and the loop's exit both
     * depend on it.
     */
    private int mLength = 0;
    /**
     * Packets to send, indexed by package number. initMessage keeps each packet's PackageNo equal
     * to its index, which the confirm and resend paths rely on.
     */
    private DataParse[] mDataParseArray = null;
    /**
     * Running package number used only while initMessage numbers the packets; after it returns it
     * holds the last index.
     */
    private short mPackageNo = 0;
    /**
     * Mission number taken from the device's parameter START packet and stamped into every
     * outgoing header; it stays 0 until that packet arrives.
     */
    private int mMissionNo = 0;
    /**
     * Pile number from the same START packet; while it is null, outgoing headers leave the 16
     * pile-number bytes zero.
     */
    private String mPileNo = null;

    private final short PackageSize = 4096;// 0x1000
    /**
     * Created in uploadFile before the read loop, so every send and heartbeat-reply task must be
     * submitted after that point.
     */
    private ExecutorService innerPool;
    private Socket mSocket;
    private RsPreference rsPreference = null;
    /**
     * Set by a wave-data FINISH packet; both read loops test it before each read.
     */
    private boolean mIsTransferComplete = false;

    /**
     * Reports -3 when no connection can be opened and -1 when the document is missing or its
     * packets cannot be built. Otherwise it reports success with code 0 once the device sends a
     * wave-data FINISH or every packet is confirmed. In both of those cases it shuts the pool down
     * and closes the socket.
     */
    @Override
    public void uploadFile() {
        super.uploadFile();
        if (!SocketUntil.getSocketAndStream()) {
            rsListener.onEnd(serverInfo, fileInfo, -3, "\u65e0\u8bbe\u5907\u8fde\u63a5");
            return;
        }

        if (sssDoc == null) {
            rsListener.onEnd(serverInfo, fileInfo, -1, "\u975e\u6807\u51c6\u7684\u52a8\u6d4b\u6587\u4ef6\u683c\u5f0f");
            return;
        }

        //初始化要发送的消息,并且算出封包总数mLength,作为是否发送完毕的标志
        try {
            mLength = initMessage();
        } catch (Exception e) {
            // initMessage throws if JSON building or GBK encoding fails, or if the document has no
            // channel 0 to read. Any of these ends the upload with -1 before the pool exists.
            rsListener.onEnd(serverInfo, fileInfo, -1, "\u521b\u5efajson\u5f02\u5e38");
            e.printStackTrace();
            return;
        }
        progressTotalLength = mLength;

        // A cached pool lets a slow socket write run beside the reads, so replies and resends
        // never block the next read.
        innerPool = Executors.newCachedThreadPool();

        // Reconnect budget: it drops by one on each outer pass, which happens after the stream
        // ends or a read throws, and rises by one for each packet read. Starting at 50, it falls
        // below zero only after 51 more failed passes than packets received. It is not reset on
        // reconnect, so each later pass reconnects again until enough packets bring it back to
        // zero or above.
        int heart = 50;
        while (!mIsTransferComplete) {
            // mLength reaching zero means every packet was confirmed. The loop then exits and
            // takes the same success path as a FINISH packet.
            if (mLength > 0) {
                try {
                    // Allocated once per outer pass and reused for every read in the inner loop;
                    // DataParse copies what it needs before the next read overwrites it.
                    byte[] response = new byte[5 * 1024];
                    int len;
                    //长时间没有收到数据,重新连接
                    if (heart < 0) {
                        SocketUntil.closeSocket();
                        if (!SocketUntil.getSocketAndStream()) {
                            innerPool.shutdownNow();
                            rsListener.onEnd(serverInfo, fileInfo, -3, "\u65e0\u8bbe\u5907\u8fde\u63a5");
                            return;
                        }
                    }
                    heart--;
                    // Each read takes exactly one whole packet: the 31-byte header, then the
                    // payload length it declares. The buffer holds 5120 bytes, enough for a full
                    // 4096-byte payload plus the 31-byte header (4127). This loop ends when the
                    // stream reports end, a read throws, or the transfer is complete.
                    while (!mIsTransferComplete && (len = readPacket(response)) != -1) {
                        heart++;
                        // The parser copies the first len bytes, so this packet's fields stay
                        // intact after the buffer is reused.
                        DataParse parse = new DataParse(response, len);
                        // A BasicInfo outside 0-2, or a sign outside 1-8, matches no case; such a
                        // packet only raises the heart counter and recomputes progress.
                        switch (parse.BasicInfo) {
                            case DataParse.BASIC_INFO_HEART_BEAT:
                                //心跳包
                                switch (parse.PackageSign) {
                                    case DataParse.PACKAGE_SIGN_START:
                                        Log.i(TAG, "\u5fc3\u8df3\u5305###\u542f\u52a8" + mLength + ",result:" + getResult(mDataParseArray));
                                        break;
                                    case DataParse.PACKAGE_SIGN_TRANSFERING:
                                        Log.i(TAG, "\u5fc3\u8df3\u5305###\u4f20\u8f93\u4e2d" + mLength + ",result:" + getResult(mDataParseArray));
                                        break;
                                    case DataParse.PACKAGE_SIGN_TRANSFER_AGAIN:
                                        Log.i(TAG, "\u5fc3\u8df3\u5305###\u8981\u6c42\u91cd\u4f20" + mLength + ",result:" + getResult(mDataParseArray));
                                        break;
                                    case DataParse.PACKAGE_SIGN_CANCEL_TRANSFER:
                                        Log.i(TAG, "\u5fc3\u8df3\u5305###\u53d6\u6d88\u4f20\u8f93" + mLength + ",result:" + getResult(mDataParseArray));
                                        break;
                                    case DataParse.PACKAGE_SIGN_TRANSFER_AFFIRM:
                                        Log.i(TAG, "\u5fc3\u8df3\u5305###\u4f20\u8f93\u786e\u8ba4" + mLength + ",result:" + getResult(mDataParseArray));
                                        break;
                                    case DataParse.PACKAGE_SIGN_SECTION_FINISH:
                                        Log.i(TAG, "\u5fc3\u8df3\u5305###\u90e8\u5206\u7ed3\u675f" + mLength + ",result:" + getResult(mDataParseArray));
                                        break;
                                    case DataParse.PACKAGE_SIGN_FINISH:
                                        Log.i(TAG, "\u5fc3\u8df3\u5305###\u7ed3\u675f" + mLength + ",result:" + getResult(mDataParseArray));
                                        break;
                                    case DataParse.PACKAGE_SIGN_HEART_BEAT:
                                        Log.i(TAG, "\u5fc3\u8df3\u5305###\u7f51\u7edc\u5fc3\u8df3\u4fe1\u53f7" + mLength + ",result:" + getResult(mDataParseArray));
                                        handleHeartBeatPackage(parse);
                                        break;
                                }
                                break;
                            case DataParse.BASIC_INFO_PARAMETER:
                                //基本参数报
                                switch (parse.PackageSign) {
                                    case DataParse.PACKAGE_SIGN_START:
                                        Log.i(TAG, "\u53c2\u6570\u5305###\u542f\u52a8" + mLength + ",result:" + getResult(mDataParseArray));
                                        // Mission and pile numbers must be stored before the send
                                        // starts, because handleParameterAndDataPackage reads them
                                        // as it builds each header.
                                        mMissionNo = parse.MissionNo;
                                        mPileNo = parse.PileNo;
                                        //开始发送
                                        handleParameterAndDataUpload();
                                        break;
                                    case DataParse.PACKAGE_SIGN_TRANSFERING:
                                        Log.i(TAG, "\u53c2\u6570\u5305###\u4f20\u8f93\u4e2d" + mLength + ",result:" + getResult(mDataParseArray));
                                        break;
                                    case DataParse.PACKAGE_SIGN_TRANSFER_AGAIN:
                                        Log.i(TAG, "\u53c2\u6570\u5305###\u8981\u6c42\u91cd\u4f20" + mLength + ",result:" + getResult(mDataParseArray));
                                        // The device names the packet by its number, which is also
                                        // its array index; out-of-range numbers are ignored inside
                                        // the resend helper.
                                        handleSomeParameterAndDataUpload(parse.PackageNo);
                                        break;
                                    case DataParse.PACKAGE_SIGN_CANCEL_TRANSFER:
                                        Log.i(TAG, "\u53c2\u6570\u5305###\u53d6\u6d88\u4f20\u8f93" + mLength + ",result:" + getResult(mDataParseArray));
                                        break;
                                    case DataParse.PACKAGE_SIGN_TRANSFER_AFFIRM:
                                        Log.i(TAG, "\u53c2\u6570\u5305###\u4f20\u8f93\u786e\u8ba4" + mLength + ",result:" + getResult(mDataParseArray));
                                        //发送一个封包后收到回复,长度-1
                                        if (isValidPackageNo(parse.PackageNo) && !mDataParseArray[parse.PackageNo].isReceiveConfirm) {
                                            mDataParseArray[parse.PackageNo].isReceiveConfirm = true;
                                            mLength--;
                                        }
                                        break;
                                    case DataParse.PACKAGE_SIGN_SECTION_FINISH:
                                        Log.i(TAG, "\u53c2\u6570\u5305###\u90e8\u5206\u7ed3\u675f" + mLength + ",result:" + getResult(mDataParseArray));
                                        break;
                                    case DataParse.PACKAGE_SIGN_FINISH:
                                        Log.i(TAG, "\u53c2\u6570\u5305###\u7ed3\u675f" + mLength + ",result:" + getResult(mDataParseArray));
                                        break;
                                    case DataParse.PACKAGE_SIGN_HEART_BEAT:
                                        Log.i(TAG, "\u53c2\u6570\u5305###\u7f51\u7edc\u5fc3\u8df3\u4fe1\u53f7" + mLength + ",result:" + getResult(mDataParseArray));
                                        handleHeartBeatPackage(parse);
                                        break;
                                }
                                break;
                            case DataParse.BASIC_INFO_WAVE_DATA:
                                //基本数据报
                                switch (parse.PackageSign) {
                                    case DataParse.PACKAGE_SIGN_START:
                                        Log.i(TAG, "\u6570\u636e\u5305###\u542f\u52a8" + mLength + ",result:" + getResult(mDataParseArray));
                                        break;
                                    case DataParse.PACKAGE_SIGN_TRANSFERING:
                                        Log.i(TAG, "\u6570\u636e\u5305###\u4f20\u8f93\u4e2d" + mLength + ",result:" + getResult(mDataParseArray));
                                        break;
                                    case DataParse.PACKAGE_SIGN_TRANSFER_AGAIN:
                                        Log.i(TAG, "\u6570\u636e\u5305###\u8981\u6c42\u91cd\u4f20" + mLength + ",result:" + getResult(mDataParseArray));
                                        // Uses the same resend path as the parameter case; because
                                        // numbers index the whole array, a wave-data request can
                                        // also name a parameter packet.
                                        handleSomeParameterAndDataUpload(parse.PackageNo);
                                        break;
                                    case DataParse.PACKAGE_SIGN_CANCEL_TRANSFER:
                                        Log.i(TAG, "\u6570\u636e\u5305###\u53d6\u6d88\u4f20\u8f93" + mLength + ",result:" + getResult(mDataParseArray));
                                        break;
                                    case DataParse.PACKAGE_SIGN_TRANSFER_AFFIRM:
                                        Log.i(TAG, "\u6570\u636e\u5305###\u4f20\u8f93\u786e\u8ba4" + mLength + ",result:" + getResult(mDataParseArray));
                                        //发送一个封包后收到回复,长度-1
                                        if (isValidPackageNo(parse.PackageNo) && !mDataParseArray[parse.PackageNo].isReceiveConfirm) {
                                            mDataParseArray[parse.PackageNo].isReceiveConfirm = true;
                                            mLength--;
                                        }
                                        break;
                                    case DataParse.PACKAGE_SIGN_SECTION_FINISH:
                                        Log.i(TAG, "\u6570\u636e\u5305###\u90e8\u5206\u7ed3\u675f" + mLength + ",result:" + getResult(mDataParseArray));
                                        break;
                                    case DataParse.PACKAGE_SIGN_FINISH:
                                        Log.i(TAG, "\u6570\u636e\u5305###\u7ed3\u675f" + mLength + ",result:" + getResult(mDataParseArray));
                                        // The flag is checked before each read, so both loops
                                        // stop after this packet.
                                        mIsTransferComplete = true;
                                        break;
                                    case DataParse.PACKAGE_SIGN_HEART_BEAT:
                                        Log.i(TAG, "\u6570\u636e\u5305###\u7f51\u7edc\u5fc3\u8df3\u4fe1\u53f7" + mLength + ",result:" + getResult(mDataParseArray));
                                        handleHeartBeatPackage(parse);
                                        break;
                                }
                                break;
                        }
                        // Worked example: with 5 packets in total and 2 confirmed, mLength is 3,
                        // so the current value is 5 - 3 = 2 and the reported progress is 2 * 100 /
                        // 5 = 40.
                        progressCurrentLength = progressTotalLength - mLength;
                        if (progressTotalLength == 0) {
                            rsListener.onProgress(0);
                        } else {
                            int p = progressCurrentLength * 100 / progressTotalLength;
                            // The clamp keeps progress at 100 should mLength ever fall below
                            // zero.
                            rsListener.onProgress(p > 100 ? 100 : p);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                break;
            }
        }
        // shutdownNow interrupts a running send task; its 100 ms sleep then throws and the task
        // returns before sending more.
        innerPool.shutdownNow();
        rsListener.onEnd(serverInfo, fileInfo, 0, "\u6210\u529f");
        SocketUntil.closeSocket();
    }


    /**
     * Guards every array access that uses a number received from the device; it is false before
     * initMessage has built the array.
     */
    private boolean isValidPackageNo(int packageNo) {
        return mDataParseArray != null && packageNo >= 0 && packageNo < mDataParseArray.length;
    }

    /**
     * Reads one packet: the 31-byte header, then the payload length at bytes 27-28. Payload bytes
     * beyond the buffer are read and dropped. Returns the bytes kept, or -1 at stream end.
     */
    static int readPacket(byte[] buf) throws IOException {
        // Any stream end, whether in the header, the kept payload or the dropped tail, gives -1.
        // The caller then treats the packet as absent and leaves its inner loop.
        if (!readFully(buf, 0, 31)) {
            return -1;
        }
        // The mask reads the two length bytes as unsigned, so lengths from 0 to 65535 are honoured
        // rather than going negative.
        int body = BitConverter.ToInt16(buf, 27) & 0xFFFF;
        // With the 5120-byte buffer up to 5089 payload bytes are kept. For example, a declared
        // length of 6000 keeps 5089 and drops 911, so the next read starts on a packet boundary.
        int keep = Math.min(body, buf.length - 31);
        if (!readFully(buf, 31, keep)) {
            return -1;
        }
        // Reading and dropping the excess one byte at a time keeps the stream aligned with the
        // next header.
        for (int skipped = keep; skipped < body; skipped++) {
            if (SocketUntil.is.read() == -1) {
                return -1;
            }
        }
        return 31 + keep;
    }

    /**
     * A single read may return fewer bytes than asked, so this repeats until count bytes are in
     * place. It returns false if the stream ends first, and true at once when count is 0.
     */
    private static boolean readFully(byte[] buf, int off, int count) throws IOException {
        while (count > 0) {
            int n = SocketUntil.is.read(buf, off, count);
            if (n == -1) {
                return false;
            }
            off += n;
            count -= n;
        }
        return true;
    }

    /**
     * Builds the confirmation map shown in the logs, for example "<0:true><1:false>" when packet 0
     * is confirmed and packet 1 is not.
     */
    private String getResult(DataParse[] was) {
        if (was == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < was.length; i++) {
            sb.append("<" + i + ":" + was[i].isReceiveConfirm + ">");
        }
        return sb.toString();
    }


    /**
     * Only stores the listener and the file and server info through the base class; the socket is
     * opened later by uploadFile.
     */
    public ZwHbDc(RsListener listener, FileInfo fileInfo, ServerInfo serverInfo) {
        super(listener, fileInfo, serverInfo);
        rsPreference = new RsPreference();
    }

    /**
     * Returns the number of packets, which is the wave packets of all channels plus 2, so it is
     * never less than 2. Example: if channel 1 splits into 2 packets and channel 2 into 1, the
     * array has 5 packets numbered 0 to 4 and 5 is returned.
     */
    public int initMessage() throws Exception {
        //1\首先解析报文,判断是否大于4096,超过则要分割报文,并且把分割后的报文放在list里
        List<DataParse> everyChannelMessages = new ArrayList<>();
        for (int i = 0; i < sssDoc.channelsNum; i++) {
            DataParse[] pArrays = createSomeChannelMessage(sssDoc.channels[i], i);
            for (int j = 0; j < pArrays.length; j++) {
                everyChannelMessages.add(pArrays[j]);
            }
        }

        //2\再加上基本参数报文(开头)和基本参数报文(结尾),即左右两头各加一包,变成完整的一次请求的报文
        int parseLength = everyChannelMessages.size() + 2;
        mDataParseArray = new DataParse[parseLength];
        mPackageNo = 0;
        // The opening parameter packet keeps the SECTION_FINISH sign that
        // createBasicParameterMessage gives it.
        mDataParseArray[mPackageNo] = createBasicParameterMessage();//新的一包,首先是个基本的参数包
        mDataParseArray[mPackageNo].PackageNo = mPackageNo;
        //3\中间放入每个通道的数据包
        for (int j = 0; j < everyChannelMessages.size(); j++) {
            mPackageNo++;
            everyChannelMessages.get(j).PackageNo = mPackageNo;
            mDataParseArray[mPackageNo] = everyChannelMessages.get(j);
        }

        //4\结尾再加一包结束参数包,变成完整的一次请求的报文
        mPackageNo++;
        // The closing packet carries the same parameter payload as the first, and only its FINISH
        // sign tells it apart.
        mDataParseArray[parseLength - 1] = createBasicParameterMessage();
        // After the numbering loop mPackageNo equals parseLength - 1, so this packet's number also
        // matches its index.
        mDataParseArray[parseLength - 1].PackageSign = DataParse.PACKAGE_SIGN_FINISH;
        mDataParseArray[parseLength - 1].PackageNo = mPackageNo;
        return parseLength;
    }

    /**
     * 创建基本参数报文
     */
    public DataParse createBasicParameterMessage() throws Exception {
        // Builds the parameter payload as a JSON object. Some keys get fixed values and others
        // take values from the document; channel 0 supplies the sampling interval, sensor factor
        // and point count.
        JSONObject jo = new JSONObject();
        jo.put("\u6d4b\u6869\u65f6\u95f4", sssDoc.testTime);
        jo.put("\u5f53\u524d\u9524\u6570", 0);
        jo.put("\u603b\u9524\u6570", sssDoc.channelsNum);
        jo.put("\u9884\u8bbe\u6ce2\u901f", sssDoc.pileVelocity);
        jo.put("\u9ad8\u901a\u6ee4\u6ce2", 0);
        jo.put("\u4f4e\u901a\u6ee4\u6ce2", sssDoc.GetLowFilter());
        jo.put("\u662f\u5426\u79ef\u5206", sssDoc.jiFengState);
        jo.put("\u63a2\u5934\u7c7b\u578b", sssDoc.sensorType);
        jo.put("E\u6307\u6570", 1);
        jo.put("E\u6307\u6570\u653e\u5927\u4f4d\u7f6e", 0);
        jo.put("\u6869\u5934", 0);
        jo.put("\u6869\u5e95", 1);
        jo.put("\u7f3a\u9677\u4f4d\u7f6e", 0);
        jo.put("\u91c7\u6837\u95f4\u9694\u662f\u5426\u81ea\u52a8\u8ba1\u7b97", 1);
        // Reads channels[0] directly, so the document must hold at least one channel or this
        // throws.
        jo.put("\u91c7\u6837\u95f4\u9694", sssDoc.channels[0].sampleRate);
        jo.put("\u63a2\u5934\u7cfb\u6570", sssDoc.channels[0].sensitivity);
        jo.put("\u91c7\u6837\u6570\u91cf", sssDoc.channelsNum);
        jo.put("\u91c7\u6837\u70b9\u6570", sssDoc.channels[0].sampleLength);
        jo.put("\u5de5\u5730\u7ecf\u5ea6", sssDoc.gpsLongitude);
        jo.put("\u5de5\u5730\u7eac\u5ea6", sssDoc.gpsLatitude);
        jo.put("\u5907\u6ce8", "");
        jo.put("\u70b9\u6e90\u8ddd", 300);
        jo.put("\u5382\u5bb6\u7f16\u53f7", "910000000000000000");
        jo.put("\u8bbe\u5907\u7f16\u53f7", sssDoc.machineId);

        DataParse dp = new DataParse();
        dp.BasicInfo = DataParse.BASIC_INFO_PARAMETER;
        dp.PackageSign = DataParse.PACKAGE_SIGN_SECTION_FINISH;
        dp.ChannelNo = 0x00;
        dp.SubChannelNo = 0;
        dp.PackageNo = mPackageNo;
        // The payload is GBK-encoded, so MessageLength counts encoded bytes, not characters.
        byte[] bytesWave = jo.toString().getBytes("gbk");
        // The length field is 16 bits; the cast keeps only the low 16 bits of the byte count.
        dp.MessageLength = (short) bytesWave.length;
        dp.waveData = bytesWave;
        return dp;
    }

    /**
     * 创建某个通道的数据报文
     */
    public DataParse[] createSomeChannelMessage(SssDoc.ChannelData channel, int channelIndex) throws Exception {
        //原始数据,每个点为Int16,转为float后每个点占4字节
        float[] wave = new float[channel.data.length / 2];
        // Each sample is two bytes read as a 16-bit integer. Because the loop runs over length / 2
        // samples, an odd trailing byte is not converted.
        for (int k = 0; k < wave.length; ++k)
            wave[k] = BitConverter.ToInt16(channel.data, k * 2);

        //1)将原始数据转换为float的字节,末尾再加上0和1两个float
        byte[] bytesWave = new byte[(wave.length + 2) * 4];
        for (int p = 0; p < wave.length; p++)
            System.arraycopy(BitConverter.GetBytes(wave[p]), 0, bytesWave, p * 4, 4);
        // Each float takes 4 bytes, so the two appended values occupy the last 8 bytes of the
        // buffer.
        System.arraycopy(BitConverter.GetBytes((float) 0), 0, bytesWave, wave.length * 4, 4);
        System.arraycopy(BitConverter.GetBytes((float) 1), 0, bytesWave, (wave.length + 1) * 4, 4);

        //2\ 创建波
        DataParse dp = new DataParse();
        dp.BasicInfo = DataParse.BASIC_INFO_WAVE_DATA;
        dp.PackageSign = DataParse.PACKAGE_SIGN_SECTION_FINISH;
        // Channel numbers on the wire start at 1; channel 0 is used by the parameter packets.
        dp.ChannelNo = (byte) (channelIndex + 1);
        dp.SubChannelNo = 0;//默认为0

        DataParse[] dpMessages;
        //3\看波数据长度是否超过了一包的最大值
        int dataLength = bytesWave.length;
        // Every packet takes at most PackageSize bytes: the first takes exactly PackageSize and
        // the last takes what remains. For example, 1024 samples give (1024 + 2) * 4 =
        // 4104 bytes, which splits into 4096 and 8.
        if (dataLength > PackageSize) {
            //单独处理这种特殊情况......
            dpMessages = new DataParse[(dataLength + PackageSize - 1) / PackageSize];

            //前面部分的静态包头-----------------------------------------------------------
            dp.MessageLength = PackageSize;
            // A split channel sends TRANSFERING on every piece but the last, which gets
            // SECTION_FINISH. For example, 3000 samples give 12008 bytes, split as 4096 and 4096
            // (TRANSFERING) and 3816 (SECTION_FINISH).
            dp.PackageSign = DataParse.PACKAGE_SIGN_TRANSFERING;
            byte[] dpBytesWave = new byte[PackageSize];
            System.arraycopy(bytesWave, 0, dpBytesWave, 0, PackageSize);
            dp.waveData = dpBytesWave;
            dpMessages[0] = dp;

            //因为是相同通道的多个包,所以动态部分:
            //  动态包头: PackageNo,MessageLength,是第二次对象,所以需要完全重新赋值
            //----------------------------------------------------------------------
            for (int s = 1; s < dpMessages.length; s++) {
                DataParse dpSub = new DataParse();
                dpSub.BasicInfo = DataParse.BASIC_INFO_WAVE_DATA;
                // Every later piece is a new object, so the first packet's fields are never shared
                // or overwritten.
                dpSub.PackageSign = (byte) (s == dpMessages.length - 1 ? DataParse.PACKAGE_SIGN_SECTION_FINISH : DataParse.PACKAGE_SIGN_TRANSFERING);
                dpSub.ChannelNo = dp.ChannelNo;
                dpSub.SubChannelNo = 0;

                // For piece s the remaining byte count is dataLength - s * 4096. In the 12008-byte
                // case, piece 2 takes min(4096, 3816) = 3816.
                int pieceLength = Math.min(PackageSize, dataLength - s * PackageSize);
                dpSub.MessageLength = (short) pieceLength;
                byte[] dpSubBytesWave = new byte[pieceLength];
                //是后续的包,复制的数据起始需要从 s * 4096 开始
                System.arraycopy(bytesWave, s * PackageSize, dpSubBytesWave, 0, pieceLength);
                dpSub.waveData = dpSubBytesWave;
                dpMessages[s] = dpSub;
            }
        } else {
            // Exactly 4096 bytes, or fewer, stay in one packet because the split test is strictly
            // greater than. PackageNo stays unset here and is filled in by initMessage.
            dpMessages = new DataParse[1];
            dp.MessageLength = (short) (bytesWave.length);
            dp.waveData = bytesWave;//波的数据部分
            dpMessages[0] = dp;
        }
        return dpMessages;
    }


    /**
     * 处理单个心跳包
     */
    private void handleHeartBeatPackage(final DataParse dataParse) {
        // The reply echoes the received packet's type, sign, channel and depth, with zero package
        // number and length. If the output stream is absent, the heartbeat is silently not
        // answered.
        if (SocketUntil.os == null) {
            return;
        }
        // Runs on the pool so that a slow write cannot delay the next read in uploadFile.
        innerPool.execute(new Runnable() {
            @Override
            public void run() {
                byte[] heartBeatPackage;
                try {
                    heartBeatPackage = dataParse.createHeartBeatPackage();
                    if (heartBeatPackage == null) {
                        return;
                    }
                } catch (Exception e) {
                    return;
                }

                try {
                    SocketUntil.os.write(heartBeatPackage);
                    SocketUntil.os.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed write closes and reopens the shared socket; the reply itself is not
                    // sent again.
                    SocketUntil.closeSocket();
                    SocketUntil.getSocketAndStream();
                }

            }
        });
    }

    /**
     * 依次发送所有参数包和数据包
     */
    private void handleParameterAndDataUpload() {
        // Sends every packet in array order, numbers 0 to the last, from one pool task; the read
        // loop keeps handling confirms while this runs.
        if (SocketUntil.os == null) {
            return;
        }
        innerPool.execute(new Runnable() {
            @Override
            public void run() {
                byte[] bytes;
                // A write failure reconnects and moves on to the next packet. A packet lost that
                // way is sent again only if the device asks for it by number.
                for (int i = 0; i < mDataParseArray.length; i++) {
                    bytes = mDataParseArray[i].handleParameterAndDataPackage();
                    if (bytes == null) {
                        return;
                    }
                    try {
                        SocketUntil.os.write(bytes);
                        SocketUntil.os.flush();
                    } catch (Exception e) {
                        e.printStackTrace();
                        SocketUntil.closeSocket();
                        SocketUntil.getSocketAndStream();
                    }
                    try {
                        // The 100 ms pause spaces the packets out; an interrupt from shutdownNow
                        // ends the whole send.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
    }

    /**
     * 重传指定序号的封包
     */
    private void handleSomeParameterAndDataUpload(final int packageIndex) {
        // Resends one packet by index on a pool task. It gives up without sending when there is no
        // output stream or the index is out of range.
        if (SocketUntil.os == null) {
            return;
        }
        if (!isValidPackageNo(packageIndex)) {
            return;
        }
        innerPool.execute(new Runnable() {
            @Override
            public void run() {
                // The header is rebuilt from the current fields, so it carries the current mission
                // and pile numbers.
                byte[] bytes = mDataParseArray[packageIndex].handleParameterAndDataPackage();
                try {
                    SocketUntil.os.write(bytes);
                    SocketUntil.os.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                    SocketUntil.closeSocket();
                    SocketUntil.getSocketAndStream();
                }
            }
        });
    }


    /**
     * Holds one packet, either parsed from received bytes or built for sending. It is an inner
     * class so it can read the outer mission and pile numbers when it encodes a header.
     */
    class DataParse {
        //基本信息
        public static final int BASIC_INFO_HEART_BEAT = 0;
        public static final int BASIC_INFO_PARAMETER = 1;
        public static final int BASIC_INFO_WAVE_DATA = 2;
        //包标志
        public static final int PACKAGE_SIGN_START = 1;
        public static final int PACKAGE_SIGN_TRANSFERING = 2;
        public static final int PACKAGE_SIGN_TRANSFER_AGAIN = 3;
        public static final int PACKAGE_SIGN_CANCEL_TRANSFER = 4;
        public static final int PACKAGE_SIGN_TRANSFER_AFFIRM = 5;
        public static final int PACKAGE_SIGN_SECTION_FINISH = 6;
        public static final int PACKAGE_SIGN_FINISH = 7;
        public static final int PACKAGE_SIGN_HEART_BEAT = 8;

        /**
         * Header layout by byte offset: 0 type, 1 sign, 2-5 mission, 6-21 pile number, 22 channel,
         * 23-24 depth, 25-26 package number, 27-28 payload length, 29 header check, 30 data check,
         * and the payload from 31.
         */
        private final int BasicInfo_INDEX = 0;
        private final int PackageSign_INDEX = 1;
        private final int MissionNo_INDEX = 2;
        private final int PileNo_INDEX = 6;
        private final int SectionNo_INDEX = 22;
        private final int Depth_INDEX = 23;
        private final int PackageNo_INDEX = 25;
        private final int MessageLength_INDEX = 27;
        private final int PackageVerify_INDEX = 29;
        private final int DataVerify_INDEX = 30;
        private final int WaveData_INDEX = 31;

        public byte BasicInfo;// 基础信息/数据: 1B
        public byte PackageSign;// 开始/传输/结束： 1B
        public int MissionNo;// 外业任务号：4B
        public String PileNo;// 桩号：16B
        public byte ChannelNo;//通道号: 1B
        public short SubChannelNo = 0;//深度: 2B
        public short PackageNo;// 封包序号: 2B
        public short MessageLength; //报文体数据长度: 2B
        public byte PackageVerify;//包头校验位: 1B
        public byte DataVerify;//数据校验位: 1B
        public byte[] waveData;//波形数据部分: X = MessageLength
        /**
         * Set only by the read loop on the first valid affirm for this packet.
         */
        public boolean isReceiveConfirm = false;

        private byte[] PackageData;//整个接收到的数组,

        public DataParse() {
        }

        /**
         * Parses a received packet. Input that is null, empty, shorter than 31 bytes or longer
         * than the array is rejected, and the fields keep their defaults.
         */
        public DataParse(byte[] data, int len) {
            // A rejected packet keeps BasicInfo 0 and PackageSign 0. That selects the heartbeat
            // branch, but no sign case, so nothing is sent.
            if (data == null || data.length == 0 || len < WaveData_INDEX || len > data.length) {
                return;
            }
            // The copy makes this object independent of the caller's buffer, which the next read
            // overwrites.
            PackageData = new byte[len];
            System.arraycopy(data, 0, PackageData, 0, len);

            BasicInfo = PackageData[BasicInfo_INDEX];
            PackageSign = PackageData[PackageSign_INDEX];
            MissionNo = BitConverter.ToInt32(PackageData, MissionNo_INDEX);
            PileNo = getPileNoByByteArray(PackageData, PileNo_INDEX);
            ChannelNo = PackageData[SectionNo_INDEX];
            SubChannelNo = BitConverter.ToInt16(PackageData, Depth_INDEX);
            PackageNo = BitConverter.ToInt16(PackageData, PackageNo_INDEX);
            MessageLength = BitConverter.ToInt16(PackageData, MessageLength_INDEX);
            PackageVerify = PackageData[PackageVerify_INDEX];
            DataVerify = PackageData[DataVerify_INDEX];
            // The payload is kept only if the declared length fits the bytes actually present. A
            // truncated packet such as 6000 declared with 5089 kept, or a length read as negative,
            // leaves waveData null.
            if (MessageLength >= 0 && MessageLength <= len - WaveData_INDEX) {
                waveData = new byte[MessageLength];
                System.arraycopy(PackageData, WaveData_INDEX, waveData, 0, MessageLength);
            } else {
                waveData = null;
            }
        }

        /**
         * Reads exactly 16 bytes from start, so the array must reach start + 16; the received
         * array always does, since its length is at least 31.
         */
        private String getPileNoByByteArray(byte[] packageData, int start) {
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < 16; j++) {
                int index = start + j;
                // Zero bytes are skipped wherever they appear rather than ending the string; each
                // other byte becomes one char.
                if (packageData[index] != 0) {
                    sb.append((char) packageData[index]);
                }
            }
            return sb.toString();
        }


        /**
         * 创建单个心跳包
         */
        public byte[] createHeartBeatPackage() throws Exception {
            // Builds a header-only reply of 31 bytes; the package number and length fields are
            // written as zero.
            byte[] messages = new byte[WaveData_INDEX];
            messages[BasicInfo_INDEX] = BasicInfo;
            messages[PackageSign_INDEX] = PackageSign;
            // Uses the outer mission number, so replies sent before the START packet carry mission
            // 0.
            System.arraycopy(BitConverter.GetBytes(mMissionNo), 0, messages, MissionNo_INDEX, 4);
            if (mPileNo != null) {
                byte[] bytesPileNo = PileNo.getBytes();
                System.arraycopy(bytesPileNo, 0, messages, PileNo_INDEX, bytesPileNo.length);
            }
            messages[SectionNo_INDEX] = ChannelNo;
            System.arraycopy(BitConverter.GetBytes(SubChannelNo), 0, messages, Depth_INDEX, 2);
            System.arraycopy(BitConverter.GetBytes((short) 0), 0, messages, PackageNo_INDEX, 2);
            System.arraycopy(BitConverter.GetBytes((short) 0), 0, messages, MessageLength_INDEX, 2);
            // The sum covers all 31 bytes while both check bytes are still zero, so it reflects
            // the header fields alone. Bytes are masked to unsigned before being added.
            int dataVerify = 0;
            for (int i = 0; i < WaveData_INDEX; i++) {
                dataVerify += messages[i] & 0xFF;
            }
            messages[PackageVerify_INDEX] = (byte) (dataVerify % 256);
            messages[DataVerify_INDEX] = 0;//因为心跳包没有数据部分,所以DataVerify为0
            return messages;
        }

        /**
         * 处理基本参数和数据包
         */
        public byte[] handleParameterAndDataPackage() {
            // Encodes this packet for sending. waveData must be non-null, since its length sets
            // both the payload size and the length field.
            Log.i("\u62a5\u6587", "\u65b0\u5305\u8d77\u70b9 NEW NEW NEW");
            // The buffer is the 31-byte header plus the payload, which is copied in only after
            // both checks are computed.
            byte[] messages = new byte[WaveData_INDEX + (waveData == null ? 0 : waveData.length)];

            messages[BasicInfo_INDEX] = BasicInfo;
            messages[PackageSign_INDEX] = PackageSign;
            System.arraycopy(BitConverter.GetBytes(mMissionNo), 0, messages, MissionNo_INDEX, 4);
            if (mPileNo != null) {
                byte[] bytesPileNo = mPileNo.getBytes();
                System.arraycopy(bytesPileNo, 0, messages, PileNo_INDEX, bytesPileNo.length);
            }
            messages[SectionNo_INDEX] = ChannelNo;
            System.arraycopy(BitConverter.GetBytes(SubChannelNo), 0, messages, Depth_INDEX, 2);
            System.arraycopy(BitConverter.GetBytes(PackageNo), 0, messages, PackageNo_INDEX, 2);
            Log.i("\u672c\u6b21\u62a5\u6587\u6570\u636e\u90e8\u5206\u957f\u5ea6\u2193\u2193\u2193", "\u6570\u636e\u957f\u5ea6" + waveData.length);
            // The length field is written from the actual payload size, not from the MessageLength
            // field.
            System.arraycopy(BitConverter.GetBytes((short) waveData.length), 0, messages, MessageLength_INDEX, 2);

            int dataVerify = 0;
            // The payload area and both check bytes are still zero here, so this sums the header
            // alone. Bytes are added signed, but % 256 and the byte cast keep the low 8 bits; a
            // sum of -3 becomes 0xFD, the same as the unsigned sum 253.
            for (int i = 0; i < messages.length; i++) {
                dataVerify += messages[i];
            }
            messages[PackageVerify_INDEX] = (byte) (dataVerify % 256);

            dataVerify = 0;
            // The data check sums the payload bytes in the same way, taking the low 8 bits.
            for (int i = 0; i < waveData.length; i++) {
                dataVerify += waveData[i];
            }
            messages[DataVerify_INDEX] = (byte) (dataVerify % 256);
            System.arraycopy(waveData, 0, messages, WaveData_INDEX, waveData.length);
            StringBuilder sb = new StringBuilder();
            // Builds a hex dump of the encoded packet and writes it to the log in chunks of about
            // 100 bytes.
            for (int i = 0; i < messages.length; i++) {
                if (i % 100 == 0) {
                    if (i == 0) {
                        sb.append(Integer.toHexString(messages[i]));
                        sb.append(" ");
                    } else {
                        Log.i("\u62a5\u6587", sb.toString());
                        sb = new StringBuilder();
                    }
                } else {
                    sb.append(Integer.toHexString(messages[i]));
                    sb.append(" ");
                }


            }
            Log.i("\u672c\u6b21\u62a5\u6587\u5168\u4f53\u62a5\u6587\u957f\u5ea6\u2191\u2191\u2191", "\u5168\u4f53\u957f\u5ea6" + messages.length);
            Log.i("\u672c\u6b21\u62a5\u6587\u7ed3\u675f", " #OVER# ");
            return messages;
        }

        @Override
        public String toString() {
            // Reads waveData.length and PackageData.length, so it works only on a packet parsed
            // from received bytes that kept its payload. The payload is decoded as GBK text.
            StringBuilder info = new StringBuilder("{");
            info.append("\u57fa\u672c\u4fe1\u606f/\u6570\u636e:").append(BasicInfo).append(",");
            info.append("\u5f00\u59cb/\u4f20\u8f93/\u7ed3\u675f:").append(PackageSign).append(",");
            info.append("\u4efb\u52a1\u53f7:").append(MissionNo).append(",");
            info.append("\u6869\u53f7:").append(PileNo).append(",");
            info.append("\u901a\u9053\u53f7:").append(ChannelNo).append(",");
            info.append("\u6df1\u5ea6:").append(SubChannelNo).append(",");
            info.append("\u5c01\u5305\u5e8f\u53f7:").append(PackageNo).append(",");
            info.append("\u62a5\u6587\u4f53\u6570\u636e\u957f\u5ea6:").append(MessageLength).append(",");
            info.append("\u5305\u5934\u6821\u9a8c\u4f4d:").append(PackageVerify).append(",");
            info.append("\u6570\u636e\u6821\u9a8c\u4f4d:").append(DataVerify).append(",");
            info.append("\u6ce2\u5f62\u6570\u636e\u90e8\u5206-\u957f\u5ea6:").append(waveData.length).append(",");
            try {
                info.append("\u6ce2\u5f62\u6570\u636e\u90e8\u5206:").append(new String(waveData, "GBK"));
            } catch (UnsupportedEncodingException e) {
                info.append("\u4e0d\u652f\u6301\u7684\u7f16\u7801\u96c6");
            }
            info.append(",");
            info.append("\u6574\u4e2a\u63a5\u6536\u5230\u7684mData\u6570\u7ec4\u7684\u957f\u5ea6:").append(PackageData.length);
            info.append("}");
            return info.toString();
        }
    }


}
