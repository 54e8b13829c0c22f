/*
 * Abstract base for a communication thread that turns received bytes into packets, routes each
 * packet by its type to a handler, and answers through the subclass's sendBytes. Raw input enters
 * via receivePacket, which records the connection mode and source datagram before feeding the
 * FrameParser; parsed packets from either that path or the onPacket callback end in
 * dispatchPacket. Outgoing frames are either sent directly or queued in sendQueue, which
 * QueueDrainThread empties once startCommunicate has run. Handlers share currentDevice, the
 * devices map, the static wifiMachineId filter and a soundParser that gathers sound packets until
 * the end packet hands it to the executor. Results reach the UI as Handler messages.
 */
package app.comm;

import app.comm.callback.PacketCallback;
import app.comm.model.BjdUploader;
import app.comm.model.DataBlock;
import app.comm.model.GpsInfo;
import app.comm.protocol.ByteUtil;
import app.comm.protocol.FileContainer;
import app.comm.protocol.FrameParser;
import app.comm.protocol.Machine;
import app.comm.protocol.Packet;
import app.comm.protocol.PileDataParser;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 传输线程基础类
 */
public abstract class TransportThread extends Thread implements PacketCallback {
    public static final String LOG_TAG_0428 = "CommunicationThread0428";
    public static final String LOG_TAG_0429 = "CommunicationThread0429";
    public static final String LOG_TAG = "CommunicationThread";
    public static final int MAX_BUFFER_SIZE = 5 * 1024 * 1024;  // 5M
    public static final int DEFAULT_PORT = 8000;
    /**
     * Encoded as GB2312 and sent as the payload of every login reply.
     */
    public static String ASSISTANT_NAME = "传输助手";

    /**
     * Static, so it is shared by all instances; outside Bluetooth mode, packets whose decoded
     * address differs from it, ignoring case, are dropped.
     */
    public static String wifiMachineId;
    public final GpsInfo gpsInfo;
    public final BjdUploader state;
    public Handler handler;
    /**
     * Volatile because the drain thread reads it while other threads change it.
     */
    public volatile boolean running = false;
    /**
     * Null until a subclass assigns it; receivePacket and stopCommunicate dereference it, so it
     * must be set before either is called.
     */
    public FrameParser packetParser = null;

    /**
     * Counts successfully parsed sound node packets; handleSoundEnd resets it to 0.
     */
    public int progressCount = 0;
    public Thread communicateThread = null;
    /**
     * Raw frames awaiting the drain thread; polling and filtering lock on this list.
     * removeQueuedPackets expects a 16-byte address at offset 2 of each frame.
     */
    public final LinkedList<byte[]> sendQueue = new LinkedList<>();
    public Machine currentDevice = null;
    /**
     * Keyed by the packet address decoded as a GBK string, filled by search packets that arrive
     * with a datagram.
     */
    public HashMap<String, Machine> devices = new HashMap<>();
    public TcpThread monitorThread = null;
    /**
     * Collects the basic, node and section packets of one sound transfer; handleSoundEnd detaches
     * it and sets it to null.
     */
    public PileDataParser soundParser = null;
    public ConnectionMode connectionMode = ConnectionMode.MODE_BLT;
    /**
     * Null when data did not come from a datagram; dispatchPacket treats null as the non-WiFi
     * case.
     */
    public DatagramPacket lastPacket;
    /**
     * Lets only the first login after setMachineId post message 22.
     */
    public boolean loginSent;
    /**
     * Runs end-of-transfer parsing so the receiving thread is not blocked.
     */
    public ExecutorService executor = Executors.newFixedThreadPool(8);
    /**
     * Selects the message code posted by stopCommunicate.
     */
    public boolean enabled;
    public int speed = 0;
    /**
     * Set only by a sonic login packet received without a datagram.
     */
    public boolean isRs08dDevice = false;

    /**
     * Static accessor so the anonymous task in handleSoundEnd can read the flag at the time it
     * runs.
     */
    public static boolean isRs08d(TransportThread c) { return c.isRs08dDevice; }

    public TransportThread(Handler handler, GpsInfo gpsInfo, BjdUploader state) {
        this.handler = handler;
        this.gpsInfo = gpsInfo;
        this.state = state;
        loginSent = false;
        devices.clear();
        enabled = true;
    }

    /**
     * Uses the mode and datagram stored by the most recent receivePacket call, not values tied to
     * this packet.
     */
    @Override
    public void onPacket(Packet packet) {
        dispatchPacket(packet, connectionMode, lastPacket);
    }

    /**
     * 从发送队列取包并发送
     */
    public class QueueDrainThread extends Thread {
        @Override
        public void run() {
            // Sleeps 5 ms after each send to pace output and 20 ms when nothing is queued, so the
            // loop does not spin; exceptions are printed and the loop keeps running.
            while (running && !isInterrupted()) {
                try {
                    byte[] payload = pollNextPacket(TransportThread.this);
                    if (payload != null && payload.length > 0) {
                        sendBytes(payload);
                        Thread.sleep(5);
                    } else {
                        Thread.sleep(20);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Lets state parse the address first, then splits its resultText and callCount into frames and
     * sends them directly, bypassing the queue; a null split sends nothing.
     */
    private void sendInspectionReport(Packet packet, ConnectionMode mode) {
        state.parseBytes(packet.address);
        Packet frame = new Packet();
        Packet[] packets = frame.split(packet.address, state.resultText, state.callCount, mode);
        if (packets != null) {
            for (Packet packet1 : packets) {
                sendBytes(packet1.toBytes());
            }
            Log.i("测试-包-报检单包", "报检单包" + packet.type);
        }
    }

    private void dispatchPacket(Packet packet, ConnectionMode mode, DatagramPacket datagram) {
        String macAddress = ByteUtil.bytesToGbkString(packet.address);
        // Example: wifiMachineId "ABC" and an address decoding to "abc" pass the filter; any other
        // address is discarded before it reaches a handler.
        if (mode != ConnectionMode.MODE_BLT && wifiMachineId != null && !wifiMachineId.equalsIgnoreCase(macAddress)) {
            return;
        }
        //蓝牙模式下尚无当前设备时，按包中地址建立
        if (mode == ConnectionMode.MODE_BLT && currentDevice == null) {
            setDeviceData(packet.address);
        }
        switch (packet.type) {
            /** 获取仪器基本信息 **/
            case Packet.LOGIN_DC:
            case Packet.LOGIN_SONIC:
            case Packet.LOGIN_CKCZ:
                Log.i("测试-包-登录包", "登录包    loginMessageSend:" + loginSent + "  wifiMachineId:" + wifiMachineId + "，途径：" + connectionMode);
                sendMessage(27, "收到【仪器登录】包");
                if (datagram == null) {//非wifi模式更新当前设备数据
                    setDeviceData(packet.address);
                    // The packet data is decoded as GB2312 and must equal "RS-ST08D" exactly.
                    if (packet.type == Packet.LOGIN_SONIC) isRs08dDevice = (ByteUtil.bytesToGb2312String(packet.data).equals("RS-ST08D"));
                }
                if (mode != ConnectionMode.MODE_BLT) {
                    // Posts only in WiFi or TCP mode, and only when a machine id is selected and
                    // no login has yet been reported for it.
                    if (wifiMachineId != null && !loginSent) {
                        loginSent = true;
                        Message message = handler.obtainMessage();
                        message.what = 22;
                        // Falls back to the selected id when the address decodes to an empty
                        // string; otherwise sends the address in upper case.
                        message.obj = macAddress.equals("") ? wifiMachineId : macAddress.toUpperCase();
                        handler.sendMessage(message);
                    }
                }
                // The login reply is sent in every mode, whether or not message 22 was posted.
                handleLoginPacket(packet);
                break;
            /** 定位信息请求 **/
            case Packet.LOCATE_DC:
            case Packet.LOCATE_SONIC:
            case Packet.LOCATE_CKCZ:
                Log.i("测试-包-定位包", "定位包");
                sendMessage(27, "收到【定位信息请求】包");
                handleLocatePacket(packet);
                break;
            /** 文件数据 **/
            case Packet.FILE_DC:
            case Packet.FILE_MT:
            case Packet.FILE_SB:
            case Packet.FILE_CK:
            case Packet.FILE_CZ:
                Log.i("测试-包-文件包", "文件包");
                sendMessage(27, "收到【文件数据】包");
                handleFilePacket(packet);
                break;
            /** 单锤数据 **/
            case Packet.FILE_SINGLE_HAMMER:
                Log.i("测试-包-单锤数据", "单锤数据");
                Log.i("测试-包-文件包", "文件包");
                sendMessage(27, "收到【文件数据】包");
                handleFilePacket(packet);
                break;
            /** 声波查找 **/
            case Packet.SEARCH:
                Log.i("测试-包-查找包", "查找包 machineID:" + ByteUtil.bytesToGbkString(packet.address));
                sendMessage(27, "收到【声波查找】包");
                // Search packets are only handled when a datagram supplied the sender's host and
                // port.
                if (datagram != null) {
                    // A known machine keeps its object but gets its host and port refreshed; a new
                    // one is stored and announced by message 28 carrying its address.
                    if (devices.containsKey(macAddress)) {
                        devices.get(macAddress).setHostAndPort(datagram.getAddress().getHostAddress(), datagram.getPort());
                    } else {
                        devices.put(macAddress, new Machine(handler, packet.address,
                                datagram.getAddress().getHostAddress(), datagram.getPort(), this));
                        Message message = handler.obtainMessage();
                        message.what = 28;
                        message.obj = macAddress;
                        handler.sendMessage(message);
                    }
                    // Only a search from the selected machine makes it the current device and gets
                    // a reply.
                    if (wifiMachineId != null && wifiMachineId.equalsIgnoreCase(macAddress)) {
                        currentDevice = devices.containsKey(macAddress) ? devices.get(macAddress)
                                : new Machine(handler, packet.address,
                                datagram.getAddress().getHostAddress(), datagram.getPort(), this);
                        handleIpPacket(packet);
                    }
                }
                break;
            /** 测试结束 **/
            case Packet.TEST_END:
                Log.i("测试-包-结束试验（动测）", "结束试验（动测）");
                sendMessage(27, "收到【动测实验结束】包");
                // Pages are assembled before the acknowledgement; with no current device the
                // acknowledgement is still sent.
                if(currentDevice!=null) currentDevice.assemblePages();
                handleIpPacket(packet);
                break;
            /** 获取手机时间信息 **/
            case 2:
                Log.i("测试-包-获取手机时间", "获取手机时间包");
                sendMessage(27, "收到【获取手机时间包】包");
                handleTimePacket(packet);
                break;
            /** 报检单数据 **/
            case Packet.INSPECTION_REQUEST:
                Log.i("测试-包-报检单请求包", "报检单请求包");
                sendMessage(27, "收到【报检单请求】包");
                sendInspectionReport(packet, mode);
                break;
            /** 声波WIFI-铁路模式 **/
            case Packet.SOUND_BASIC: {
                Log.i("测试-包-声波wifi-铁路模式", "声波基本包");
                sendMessage(27, "收到【声波-wifi-铁路模式-基本包】包");
                handleSoundBasic(packet);
                break;
            }
            case Packet.SOUND_NODE: {
                Log.i("测试-包-声波wifi-铁路模式", "声波测点包");
                sendMessage(27, "收到【声波-wifi-铁路模式-测点包】包");
                handleSoundPoint(packet);
                break;
            }
            case Packet.SOUND_SECTION: {
                Log.i("测试-包-声波wifi-铁路模式", "声波剖面包");
                sendMessage(27, "收到【声波-wifi-铁路模式-剖面包】包");
                handleSoundLayout(packet);
                break;
            }
            case Packet.SOUND_END: {
                Log.i("测试-包-声波wifi-铁路模式", "声波结束包");
                sendMessage(27, "收到【声波-wifi-铁路模式-结束包】包");
                handleSoundEnd(packet);
                break;
            }
            // Packed node packets use the same handler and progress counting as single node
            // packets.
            case Packet.SOUND_NODES_PACKED: {
                Log.i("测试-包-声波wifi-铁路模式", "声波测点包-打包");
                sendMessage(27, "收到【声波-wifi-铁路模式-打包包】包");
                handleSoundPoint(packet);
                break;
            }
            default:
                Log.i("测试-包-未知包", "未知包" + packet.type);
                sendMessage(27, "收到【未知】包，命令字：" + packet.type);
        }
    }

    /**
     * Any type other than the DC and CKCZ locate codes, including the sonic one, gets the sonic
     * reply code.
     */
    private byte mapReplyCode(byte t) {
        switch (t) {
            case Packet.LOCATE_DC:
                return Packet.LOCATE_REPLY_DC;
            case Packet.LOCATE_CKCZ:
                return Packet.LOCATE_REPLY_CKCZ;
            default:
                return Packet.LOCATE_REPLY_SONIC;
        }
    }

    /**
     * Same mapping rule for login: anything but DC or CKCZ receives the sonic login reply.
     */
    private byte mapAltReplyCode(byte t) {
        switch (t) {
            case Packet.LOGIN_DC:
                return Packet.LOGIN_REPLY_DC;
            case Packet.LOGIN_CKCZ:
                return Packet.LOGIN_REPLY_CKCZ;
            default:
                return Packet.LOGIN_REPLY_SONIC;
        }
    }

    public static byte[] pollNextPacket(TransportThread self) {
        return self.pollSendQueue();
    }

    /**
     * Returns null when the queue is empty, so the drain loop takes its longer sleep.
     */
    private byte[] pollSendQueue() {
        if (sendQueue.isEmpty()) return null;
        synchronized (sendQueue) {
            return sendQueue.poll();
        }
    }

    public void onIdle() {}

    public void startCommunicate() {
        // A second call does nothing while a thread object exists; running is set before start so
        // the loop's first check succeeds.
        if (communicateThread != null) return;
        try {
            communicateThread = new QueueDrainThread();
            running = true;
            communicateThread.start();
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Every reply in this class goes out through this method.
     */
    public abstract void sendBytes(byte[] bytes);

    public void sendMessage(int what, String message) {
        Message msg = handler.obtainMessage();
        msg.what = what;
        msg.obj = message;
        handler.sendMessage(msg);
    }

    /*
     * 选择发送设备
     */
    public void selectDevice(String address) {
        // An unknown address leaves currentDevice unchanged.
        if (!devices.containsKey(address)) return;
        currentDevice = devices.get(address);
    }

    /*
     * 移除队列中发往指定地址的包
     */
    public void removeQueuedPackets(byte[] addresses) {
        // Rebuilds the queue from the frames to keep. A frame is kept only if it is longer than 18
        // bytes and its bytes 2 to 17 differ from addresses; null or short frames are dropped as
        // well. Because Arrays.equals also compares lengths, only a 16-byte argument can match
        // anything.
        if (sendQueue.isEmpty()) return;
        synchronized (sendQueue) {
            final LinkedList<byte[]> packetsToKeep = new LinkedList<>();
            for (byte[] packet : sendQueue) {
                if (packet != null && packet.length > 18) {//非空，长度大于地址长度与头的标志符、命令两个字节长度之和18以上
                    final byte[] macAddress = new byte[16];
                    System.arraycopy(packet, 2, macAddress, 0, 16);
                    if (!Arrays.equals(addresses, macAddress)) packetsToKeep.add(packet);
                }
            }
            sendQueue.clear();
            sendQueue.addAll(packetsToKeep);
        }
    }


    /**
     * The mode and datagram are stored before feeding, so the parser's callbacks see the same
     * values; a null result means no complete frame yet.
     */
    public void receivePacket(byte[] buf, int len, DatagramPacket dp, ConnectionMode mode) {
        connectionMode = mode;
        this.lastPacket = dp;
        Packet packet = packetParser.feed(buf, len);
        if (packet==null) return;
        dispatchPacket(packet, connectionMode, lastPacket);
    }

    /*
     * 停止通信
     */
    public void stopCommunicate() {
        // The parser is released on every call. The posted code is 24 when disabled, otherwise 25
        // if running is still true, else 9.
        if (!running && communicateThread != null && !communicateThread.isInterrupted()) {
            communicateThread.interrupt();
            communicateThread = null;
        }
        packetParser.release();
        Message message = handler.obtainMessage();
        message.what = enabled ? (running ? 25 : 9) : 24;
        message.obj = "通信线程是否运行：isCommunicateAlive = " + running;
        handler.sendMessage(message);
    }

    /*
     * 处理文件数据
     */
    public void handleFilePacket(Packet packet) {
        Log.i("handleFindPackage", "处理文件包数据");
        // Without a current device the packet is ignored. When the device's handlePacket returns
        // false, a reply is built from a FileContainer of the packet's data and type and sent back
        // to the same address.
        if(currentDevice==null) return;
        if (!currentDevice.handlePacket(packet)) {
            FileContainer fileContainer = new FileContainer(packet.data, packet.type);
            Packet frame = new Packet().initWithData(packet.address, fileContainer.getTypeCode(), fileContainer.toBytes());
            sendBytes(frame.toBytes());
        }
    }

    public void setMachineId(String machineId) {
        wifiMachineId = machineId;
        // Clearing loginSent lets the next login from the new machine post message 22 again.
        loginSent = false;
        // A TcpThread is created only when none exists or the previous one has ended.
        if (monitorThread == null ||!monitorThread.isAlive()) {
            monitorThread = new TcpThread(handler, gpsInfo, state);
            monitorThread.start();
        }
        if (devices.containsKey(machineId)) {
            selectDevice(machineId);
        }
    }

    public void setDeviceData(byte[] machineName) {
        if (machineName == null) return;
        // The existing Machine is kept while packets carry its key, so state built up in it is not
        // lost; a different key replaces it.
        if (currentDevice == null || !currentDevice.matchesKey(machineName)){
            currentDevice = new Machine(handler, machineName, this);
        }
    }

    /*
     * 处理IP包数据
     * 对动测结束包与查找包回复确认
     * */
    public void handleIpPacket(Packet packet) {
        Log.i("handleFindPackage", "处理IP包数据");
        // Only test-end and search packets get an acknowledgement; other types fall through
        // silently.
        if (packet.type == Packet.TEST_END || packet.type == Packet.SEARCH) {
            byte replyType = packet.type == Packet.SEARCH ? Packet.SEARCH_REPLY : Packet.TEST_END_REPLY;
            Packet frame = new Packet().initFrameWithType(packet.address, replyType);
            sendBytes(frame.toBytes());
        }
    }

    /**
     * 处理定位信息请求
     */
    public void handleLocatePacket(Packet packet) {
        byte replyType = mapReplyCode(packet.type);
        // The fix flag is 1 only when the GPS status equals STATUS_VALID, otherwise 0; coordinates
        // are sent either way.
        Packet frame = new Packet().initPosition(
                packet.address, replyType,
                gpsInfo.longitude, gpsInfo.latitude,
                (byte) (gpsInfo.status != GpsInfo.STATUS_VALID ? 0 : 1));
        sendBytes(frame.toBytes());
    }

    /**
     * 处理登录数据包
     */
    public void handleLoginPacket(Packet packet) {
        long start = System.currentTimeMillis();
        Log.i(LOG_TAG_0428, "处理登录包数据");
        // The type check repeats the dispatch cases, so only the three login codes reach the
        // reply.
        if (packet.type == Packet.LOGIN_DC || packet.type == Packet.LOGIN_SONIC || packet.type == Packet.LOGIN_CKCZ) {
            byte replyType = mapAltReplyCode(packet.type);
            byte[] nameBytes = null;
            try {
                nameBytes = ASSISTANT_NAME.getBytes("gb2312");
            } catch (UnsupportedEncodingException e) { e.printStackTrace();}
            // If GB2312 is unavailable, the reply carries four zero bytes instead of the name.
            if (nameBytes == null) nameBytes = new byte[4];
            Packet frame = new Packet().initWithPayload(packet.address, replyType, nameBytes);
            sendBytes(frame.toBytes());
            Log.i(LOG_TAG_0428, "处理登录包数据--完毕：" + (System.currentTimeMillis() - start));
        }
    }

    /**
     * 处理声波 wifi-铁路模式 基本包
     **/
    public void handleSoundBasic(Packet packet) {
        // A basic packet always starts a new parser, discarding any half-collected transfer;
        // message 18 carries the header's file name on success.
        soundParser = new PileDataParser();
        boolean isSuccess;
        try {
            isSuccess = soundParser.parseJson(packet.data);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (isSuccess) {
            Message message = handler.obtainMessage();
            message.what = 18;   //基础信息
            message.obj = soundParser.header.fileName;
            handler.sendMessage(message);
        }
    }

    /**
     * 处理声波 wifi-铁路模式 测点包
     **/
    public void handleSoundPoint(Packet packet) {
        if (soundParser == null) soundParser = new PileDataParser();
        boolean isSuccess;
        try {
            isSuccess = soundParser.parseNodes(packet.data);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (isSuccess) {
            ++progressCount;
            speed = 0;
            // Progress runs 0 to 1000. Example: completed 25 of total 200 gives 25 * 1000 / 200 =
            // 125; with total 0 the third packet gives 3 * 2 = 6.
            if (soundParser.header.total != 0) {
                float s = soundParser.header.completed * 1000.0F;
                float e = soundParser.header.total;
                speed = (int) (s / e);
            } else speed = progressCount * 2;
            Message message = handler.obtainMessage();
            message.what = 19;    //进度条
            message.arg1 = progressCount;
            message.arg2 = speed;
            handler.sendMessage(message);
        }
    }

    /**
     * 处理声波 wifi-铁路模式 剖面包
     **/
    public void handleSoundLayout(Packet packet) {
        if (soundParser == null) soundParser = new PileDataParser();
        try {
            // A failed section parse is only printed; no message is posted and the parser keeps
            // its earlier data.
            soundParser.parseSections(packet.data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void handleSoundEnd(Packet packet) {
        // The reset progress and the last computed speed are posted before parsing, so the UI sees
        // the transfer end at once.
        progressCount = 0;
        Message message = handler.obtainMessage();
        message.what = 19;    //进度条
        message.arg1 = progressCount;
        message.arg2 = speed;
        handler.sendMessage(message);
        if(soundParser==null) soundParser = new PileDataParser();
        final PileDataParser endParser = soundParser;
        // Clearing the field means packets of a following transfer start a new parser instead of
        // touching the one being finished.
        soundParser = null;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // The parser is taken when the task is queued, not when it runs.
                    PileDataParser parser = endParser;
                    boolean success;
                    try {
                        // packet.data is read on the executor thread when the task runs.
                        success = parser.parseFileHeader(packet.data);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        Log.e(LOG_TAG, "声波TCP传输，解析结束信息失败-查看上方报错信息");
                        return; }
                    if (success) {
                        Log.i(LOG_TAG, "声波TCP传输，解析结束信息成功");
                        // The RS08D flag is read when the task runs, then the result page is built
                        // from the parser and posted as message 20.
                        Machine machine = new Machine(parser,isRs08d(TransportThread.this));
                        DataBlock page = machine.buildResult();
                        Message message = handler.obtainMessage();
                        message.what = 20;
                        message.obj = page;
                        handler.sendMessage(message);
                    } else {
                        Log.e(LOG_TAG, "声波TCP传输，解析结束信息失败");
                    }
                }
            });
    }

    /**
     * 处理获取时间信息
     **/
    public void handleTimePacket(Packet packet) {
        Log.i(LOG_TAG_0428, "处理获取时间包数据");
        // Only type 2 is answered; its reply carries the phone's time under type 0x12.
        if (packet.type == 2) {
            Packet frame = new Packet().initWithTime(packet.address, (byte) 0x12);
            sendBytes(frame.toBytes());
        }
    }

    // ===== 生命周期 =====

    @Override
    public void run() { processLoop(); }

    // ===== 子类钩子 =====

    public abstract void processLoop();

    /**
     * MODE_BLT skips the machine-id filter and may create the current device from a packet's
     * address; the other modes filter by wifiMachineId.
     */
    public enum ConnectionMode { MODE_BLT, MODE_WIFI, MODE_TCP}
}
