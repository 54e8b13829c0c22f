/*
 * Sends a file's bytes to a server over UDP as a series of checksummed chunk datagrams and
 * collects per-chunk replies. The constructor encodes the machine id, builds the file sign and
 * opens the socket, reporting failure codes through the listener. uploadFile then sends a login
 * datagram, splits the data into chunks keyed by start offset, and starts a receive thread that
 * marks chunks acknowledged. Sending rounds repeat until every chunk is acknowledged, the end
 * reply arrives or five rounds pass. The send packet created during login is reused for every
 * chunk, so login must succeed before any chunk is sent.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.udp;

import android.util.Log;

import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.SbeDoc;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.receive.BitConverter;
import cn.com.quavilia.rsmultipleserverupload.upload.base.UploadService;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.RsListener;
import cn.com.quavilia.rsmultipleserverupload.utils.TimeUtil;

import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.HashMap;

public class RsUdpSb extends UploadService {

    private final String TAG = "RsUdpSb--";

    /**
     * Always 16 bytes, filled by HandleMachineId and copied into bytes 2 to 17 of every outgoing
     * datagram.
     */
    private byte[] mMachineIdArray = null;
    /**
     * Bytes 20 to 31 of every chunk datagram come from this array.
     */
    private byte[] mFileSign = null;
    private int fileLength = 0;

    private DatagramSocket mSocket = null;

    private DatagramPacket mSendPackage = null;
    private DatagramPacket mReceivePackage = null;

    /**
     * One chunk datagram, keyed in mFileChipMap by its start offset in the file.
     */
    class FileChip {
        byte[] dataChip;
        int startIndex;
        /**
         * Volatile because the receive thread sets it while the sending thread reads it in
         * uploadPackage and checkAllPackageUploadStatus.
         */
        volatile boolean isReceSuccess = false;
    }

    /**
     * Filled completely before the receive thread starts; after that the receive thread only reads
     * it and flips flags.
     */
    private HashMap<Integer, FileChip> mFileChipMap = null;

    private Thread mReceiveThread = null;

    /**
     * Start offset of the chunk most recently built by createUploadFileArray; advanced by
     * mLastDataSize before each new chunk.
     */
    private int mStartIndex = 0;

    private int mLastDataSize = 0;

    /**
     * Reports -1 if the machine id cannot be encoded, -2 if no open socket exists, and -4 if no
     * server entry is set; in each case it returns early and uploadFile is still callable.
     */
    public RsUdpSb(RsListener rsListener, FileInfo theSourceFileInfo, ServerInfo serverInfo) {
        super(rsListener, theSourceFileInfo, serverInfo);
        try {
            HandleMachineId();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            this.rsListener.onEnd(serverInfo, theSourceFileInfo, -1, "生成仪器编号数组时异常，无法处理");
            return;
        }

        HandleUDP();

        if (mSocket == null || mSocket.isClosed()) {
            this.rsListener.onEnd(serverInfo, theSourceFileInfo, -2, "创建Socket套接字异常");
            closeSocket();
            return;
        } else {
            if (server == null) {
                this.rsListener.onEnd(serverInfo, theSourceFileInfo, -4, "无法在服务器集合中找到对应的服务器元素，请获取服务器列表后再次上传");
                return;
            }
        }
    }

    private void HandleMachineId() throws UnsupportedEncodingException, NullPointerException, IllegalArgumentException {
        mMachineIdArray = new byte[16];
        // The GB2312 bytes are truncated or zero-padded to 16: an 8-byte id leaves bytes 8 to 15
        // as zero.
        byte[] temPacketArray = fileInfo.getMachineId().getBytes("GB2312");
        System.arraycopy(temPacketArray, 0, mMachineIdArray, 0, Math.min(temPacketArray.length, 16));

        try {
            mFileSign = TimeUtil.getUploadFileSign12().getBytes("GB2312");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform default charset so a sign is still produced.
            mFileSign = TimeUtil.getUploadFileSign12().getBytes();
        }

        fileLength = data.length;
    }


    @Override
    public void uploadFile() {
        super.uploadFile();

        // Repeats the constructor's server check because uploadFile can be called after the
        // constructor already reported an error.
        if (server == null) {
            this.rsListener.onEnd(serverInfo, fileInfo, -4, "无法在服务器集合中找到对应的服务器元素，请获取服务器列表后再次上传");
            closeSocket();
            return;
        }

        // Also creates mSendPackage with the server address, which uploadPackage later reuses.
        if (!isNormalConnectToServer()) {
            closeSocket();
            this.rsListener.onEnd(serverInfo, fileInfo, -6, "服务器异常（登录消息无响应）");
            return;
        }

        // The parsed document is only logged.
        SbeDoc doc = new SbeDoc(data);

        Log.i("RS-UDP测试", "声波edition = " + (int) doc.edition + "  name=" + doc.name);


        Log.i(TAG + "uploadFile", "与服务器测试连接通过，可以愉快的传输数据了");
        mFileChipMap = new HashMap<Integer, FileChip>();

        // Each call returns the next chunk until the data is used up; a 1000-byte file gives
        // chunks at offsets 0, 492 and 984.
        while (true) {
            byte[] uploadFileArray = createUploadFileArray();
            if (uploadFileArray != null) {
                FileChip temFileDataChip = new FileChip();
                temFileDataChip.dataChip = uploadFileArray;
                temFileDataChip.startIndex = mStartIndex;
                mFileChipMap.put(mStartIndex, temFileDataChip);
            } else {
                break;
            }
        }

        // Progress counts acknowledged chunks, not bytes.
        progressTotalLength = mFileChipMap.size();

        mNeedUploadProcessGoOn = true;
        mIsReceiveFinishPackage = false;
        //UDP传输文件较大，采用服务器收到就发回的方案，不需要留index指定位置写入或覆盖（UDP无需握手每个包都有可能发送，更换后面的不会影响前面的）

        mReceiveThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The 3-second socket timeout makes receive throw regularly, so the loop gets back
                // to this check even with no traffic.
                while (mNeedUploadProcessGoOn) {
                    try {
                        mSocket.receive(mReceivePackage);
                        // getData returns the whole 1024-byte buffer, so bytes left from earlier,
                        // longer datagrams can still be present.
                        byte[] tempFlieChip = mReceivePackage.getData();
                        int tempStartIndex = getStartIndexResponse(tempFlieChip);
                        if (tempStartIndex == -1) {
                            //没能找到。
                            continue;
                        } else {
                            // An offset equal to the file length matches no chunk key, so this
                            // reply only sets the finish flag and ends the thread below.
                            if (tempStartIndex == data.length) {
                                //说明发送成功
                                mIsReceiveFinishPackage = true;
                            }

                            // 执行到这里说明找到了。找到按照以下步骤操作
                            if (mFileChipMap.containsKey(tempStartIndex)) {
                                // Duplicate replies for a chunk are ignored here so progress is
                                // counted once per chunk.
                                if (mFileChipMap.get(tempStartIndex).isReceSuccess == false) {
                                    mFileChipMap.get(tempStartIndex).isReceSuccess = true;
                                    // 执行操作，让进度+1
                                    progressCurrentLength++;
                                    if (progressTotalLength == 0) {
                                        rsListener.onProgress(0);
                                    } else {
                                        // With 3 chunks and 2 acknowledged, 2*100/3 gives 66.
                                        int tempP = progressCurrentLength * 100 / progressTotalLength;
                                        rsListener.onProgress(Math.min(tempP, 100));
                                    }
                                }
                            } else {
                                Log.e("收到无效的起始位置", tempStartIndex + "");
                            }

                            if (mIsReceiveFinishPackage) {
                                return;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        mReceiveThread.start();

        mCurrentUploadTimes = 0;

        // At most five rounds, each with up to two sending passes and a one-second wait after each
        // pass.
        while (mCurrentUploadTimes < 5) {
            //先进行所有的上传，如果有缺漏继续上传固定次数
            boolean isFirstUpload = mCurrentUploadTimes == 0;
            //第一次上传发送全部数据包，每包发送一次
            uploadPackage(isFirstUpload);

            if (checkAllPackageUploadStatus()) {
                //自检一遍数据，再判断是否完成
                break;
            }

            //防止丢包，再发一遍
            uploadPackage(false);
            //防止丢包，再发一遍后再检查一次
            if (checkAllPackageUploadStatus()) {
                //自检一遍数据，再判断是否完成
                break;
            }

            mCurrentUploadTimes++;
        }

        closeUploadAndReceiveThread();

        // Success depends only on the end reply; all chunks being acknowledged without it still
        // reports -7.
        if (mIsReceiveFinishPackage) {
            this.rsListener.onEnd(serverInfo, fileInfo, 0, "上传成功");
        } else {
            this.rsListener.onEnd(serverInfo, fileInfo, -7, "上传失败，未收到结束包，请尝试重新上传");
        }

    }

    private void closeUploadAndReceiveThread() {
        mNeedUploadProcessGoOn = false;
        // Interrupts until the receive thread exits, which happens once it sees the cleared flag,
        // possibly after a receive timeout of up to 3 seconds.
        while (mReceiveThread != null && mReceiveThread.isAlive()) {
            mReceiveThread.interrupt();
        }
        closeSocket();
    }

    /**
     * The first pass sends every chunk once; later passes send only unacknowledged chunks, three
     * times each, to offset datagram loss.
     */
    private void uploadPackage(boolean isFirstUpload) {

        for (Integer tempInt : mFileChipMap.keySet()) {
            if (isFirstUpload || mFileChipMap.get(tempInt).isReceSuccess == false) {
                mSendPackage.setData(mFileChipMap.get(tempInt).dataChip);
                mSendPackage.setLength(mFileChipMap.get(tempInt).dataChip.length);
                int count = 1;
                if (!isFirstUpload) {
                    count = 3;
                }
                for (int i = 0; i < count; i++) {
                    try {
                        mSocket.send(mSendPackage);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A send failure abandons the remaining repeats for this chunk only; the
                        // loop moves on to the next one.
                        break;
                    }
                }
                try {
                    Thread.sleep(5);
                    //等待5毫秒，不能太长，本地机器处理速度慢，UDP瞬间传递
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            // Gives the receive thread time to collect replies before the caller checks chunk
            // flags.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private boolean checkAllPackageUploadStatus() {
        //再自检一遍是否所有包都上传成功，如果已经收到服务器返回的成功结果包则判断发送完成了。
        //由于UDP传输文件较大超过512那么一次性上传可能丢包的情况，改为发送后直接检查标志位有很大的小概率无法等到服务器回复而可能再次上传，计划
        // 先上传一遍，如果上传失败的再次上传
        if (mIsReceiveFinishPackage) {
            return true;
        }
        for (Integer tempInt : mFileChipMap.keySet()) {
            if (mFileChipMap.get(tempInt).isReceSuccess == false) {
                return false;
            }
        }
        return true;
    }

    /**
     * Takes the first 0xAB byte with room after it and reads a four-byte int 36 bytes later; with
     * the marker at index 0 of a 1024-byte buffer it reads bytes 36 to 39. Returns -1 when no such
     * marker exists.
     */
    private int getStartIndexResponse(byte[] tem) {
        for (int i = 0; i < tem.length; i++) {
            if (tem[i] == (byte) 0xAB) {
                if (i + 36 < tem.length - 4) {
                    return BitConverter.ToInt32(tem, i + 36);
                }
            }
        }
        return -1;
    }

    private void closeSocket() {
        if (mSocket != null && !mSocket.isClosed()) {
            mSocket.close();
        }
    }

    /**
     * If creating the socket fails, mSocket stays null and the constructor reports -2.
     */
    private void HandleUDP() {

        try {
            mSocket = new DatagramSocket();
            mSocket.setSoTimeout(3000);
        } catch (SocketException e) {
            e.printStackTrace();
        }

        mReceivePackage = new DatagramPacket(new byte[1024], 1024);
    }

    private boolean isNormalConnectToServer() {
        //连接服务器并获取密钥
        int tem = 0;
        // Layout: marker, type byte, 16 machine-id bytes, two zero bytes, checksum, marker.
        byte[] temConnectMessage = new byte[22];
        temConnectMessage[0] = (byte) 0xAB;
        temConnectMessage[1] = 96;

        for (int i = 2; i < 18; i++) {
            temConnectMessage[i] = mMachineIdArray[i - 2];
        }

        temConnectMessage[18] = 0x00;
        temConnectMessage[19] = 0x00;

        for (int j = 0; j < 22; j++) {
            // Bytes 20 and 21 are still zero here, so only the first 20 bytes contribute; a sum of
            // 100 gives 15, stored as -15.
            tem += temConnectMessage[j];
        }
        tem -= 85;
        temConnectMessage[22 - 2] = (byte) ((byte) tem * (-1));

        temConnectMessage[22 - 1] = (byte) 0xAB;

        byte[] result = sendPackageAndGetResult(temConnectMessage);

        // Any reply counts as a successful login; its contents are not checked.
        if (result != null) {
            //暂时用不上密钥，随便写一个数据了。非必须如果不用可以替换掉
            byte[] serverSecretKey = new byte[16];
            System.arraycopy(result, 20, serverSecretKey, 0, 16);
            return true;
        }
        return false;

    }

    /**
     * Up to 10 send-and-receive attempts, each failing attempt including a 3-second timeout; the
     * returned array is the shared receive buffer, so later receives overwrite it.
     */
    private byte[] sendPackageAndGetResult(byte[] userPackage) {
        int tryCount = 10;

        try {
            // A non-numeric port or missing address lands in the catch and yields null.
            mSendPackage = new DatagramPacket(userPackage, userPackage.length, new InetSocketAddress(server.ServerIP, Integer.parseInt(server.ServerPort)));
        } catch (Exception e) {
            Log.e("RsUdpSb--UploadFile方法", "新建mSendPackage时异常");
            e.printStackTrace();
            return null;
        }

        while (tryCount > 0) {
            try {
                mSocket.send(mSendPackage);
                mSocket.receive(mReceivePackage);
                return mReceivePackage.getData();
            } catch (Exception e) {
                tryCount--;
                e.printStackTrace();
                Log.e("RsUdpSb--UploadFile方法", "无法发送或接收数据包");
            }
        }

        return null;
    }

    private byte[] createUploadFileArray() {
        mStartIndex += mLastDataSize;
        // Chunks carry at most 492 data bytes; a zero or negative remainder means all data has
        // been split.
        mLastDataSize = Math.min((data.length - mStartIndex), 492);

        if (mLastDataSize > 0) {
            // 40 header bytes, the data, then checksum and marker: 492 data bytes give a 534-byte
            // datagram.
            byte[] temUploadFileArray = new byte[mLastDataSize + 42];

            //插入 包类型
            temUploadFileArray[0] = (byte) 0xAB;
            temUploadFileArray[1] = 97;

            //插入 machine ID
            for (int i = 2; i < 18; i++) {
                temUploadFileArray[i] = mMachineIdArray[i - 2];
            }

            //插入 包长度
            int tempPackageLength = mLastDataSize + 20;

            byte[] temPackageLengthArray = UshortToBytes(tempPackageLength);
            for (int i = 18; i < 20; i++) {
                temUploadFileArray[i] = temPackageLengthArray[i - 18];
            }
            //插入  文件标签（12个字节）
            for (int i = 20; i < 32; i++) {
                temUploadFileArray[i] = mFileSign[i - 20];
            }

            //插入  文件总长度
            byte[] temFileLengthArray = BitConverter.GetBytes(fileLength);
            for (int i = 32; i < 36; i++) {
                temUploadFileArray[i] = temFileLengthArray[i - 32];
            }

            //插入  起始位置
            byte[] temStartIndexArray = BitConverter.GetBytes(mStartIndex);
            for (int i = 36; i < 40; i++) {
                temUploadFileArray[i] = temStartIndexArray[i - 36];
            }

            //插入  数据
            byte[] data = new byte[mLastDataSize];
            System.arraycopy(
                    this.data,
                    mStartIndex,
                    data,
                    0,
                    mLastDataSize
            );
            for (int i = 40; i < 40 + mLastDataSize; i++) {
                temUploadFileArray[i] = data[i - 40];
            }

            //插入校验码
            int tem = 0;
            // The last two bytes are still zero while summing, so the checksum covers the header
            // and data only, the same way as in isNormalConnectToServer.
            for (int j = 0; j < temUploadFileArray.length; j++) {
                tem += temUploadFileArray[j];
            }
            tem -= 85;
            temUploadFileArray[temUploadFileArray.length - 2] = (byte) ((byte) tem * (-1));

            //插入标志位
            temUploadFileArray[temUploadFileArray.length - 1] = (byte) 0xAB;

            return temUploadFileArray;
        } else {
            Log.i(TAG, "--文件长度:" + data.length + ",文件分配完毕startIndex##" + mStartIndex);
            return null;
        }
    }

    /**
     * Little-endian, low byte first: 512 becomes {0x00, 0x02}; bits above 16 are dropped.
     */
    public static byte[] UshortToBytes(int data) {
        byte[] result = new byte[2];
        result[0] = (byte) data;
        result[1] = (byte) (data >> 8);
        return result;
    }
}
