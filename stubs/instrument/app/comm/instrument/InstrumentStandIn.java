package app.comm.instrument;

import app.comm.TcpThread;
import app.comm.WifiThread;
import app.comm.protocol.ByteUtil;
import app.comm.protocol.Packet;
import app.comm.protocol.PacketBuffer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

/**
 * Stand-in for a field testing instrument, a device that can't be had here. It speaks the app's
 * instrument frame protocol through the app's own framing code (Packet: 0xAB, type, 16-byte
 * address, little-endian length, data, checksum, 0xAB): it announces itself by UDP to port 5002,
 * connects over TCP to port 5003 (or talks over Bluetooth socket streams it is given), logs in, asks
 * for the time and the location, sends a data file read from disk in chunks and then a streamed
 * sound-wave test, and checks each acknowledgement.
 *
 * Usage: InstrumentStandIn DATA_FILE [MACHINE_ID] [HOST]
 */
public class InstrumentStandIn {
    public static final int CHUNK = 1024;
    public final byte[] address = new byte[16];
    private DataInputStream in;
    private OutputStream out;
    private Socket socket;

    public InstrumentStandIn(String machineId) {
        byte[] id = machineId.getBytes();
        System.arraycopy(id, 0, address, 0, Math.min(16, id.length));
    }

    public static void main(String[] args) throws Exception {
        InstrumentStandIn instrument = new InstrumentStandIn(args.length > 1 ? args[1] : "st08d-00a1");
        String host = args.length > 2 ? args[2] : "127.0.0.1";
        System.out.println("announcing to " + host + ":" + WifiThread.UDP_PORT + " until the app picks this machine");
        instrument.announce(host);
        instrument.connect(host);
        instrument.run("RS-ST08D", new File(args[0]));
        instrument.close();
    }

    /** Sends the search frame (99) every half second until the app answers it (0x73). */
    public void announce(String host) throws IOException {
        byte[] search = new Packet().initFrameWithType(address, Packet.SEARCH).toBytes();
        try (DatagramSocket udp = new DatagramSocket()) {
            udp.setSoTimeout(500);
            byte[] buf = new byte[64];
            while (true) {
                udp.send(new DatagramPacket(search, search.length, InetAddress.getByName(host), WifiThread.UDP_PORT));
                try {
                    DatagramPacket dp = new DatagramPacket(buf, buf.length);
                    udp.receive(dp);
                    Packet reply = Packet.parse(Arrays.copyOf(buf, dp.getLength()), 0);
                    if (reply != null && reply.type == Packet.SEARCH_REPLY) return;
                } catch (SocketTimeoutException e) {
                    // not picked yet
                }
            }
        }
    }

    public void connect(String host) throws IOException {
        socket = new Socket(host, TcpThread.TCP_PORT);
        use(socket.getInputStream(), socket.getOutputStream());
    }

    /** Talks over the given streams (a Bluetooth socket's). */
    public void use(InputStream in, OutputStream out) {
        this.in = new DataInputStream(in);
        this.out = out;
    }

    public void close() throws IOException {
        if (socket != null) socket.close();
    }

    /** One working session: login, time, location, the data file, the end of the test, a sound-wave test. */
    public void run(String model, File dataFile) throws IOException {
        send(Packet.LOGIN_SONIC, model.getBytes("GB2312"));
        System.out.println("logged in to " + ByteUtil.bytesToGb2312String(reply(Packet.LOGIN_REPLY_SONIC).data));
        byte[] t = reply(2, 0x12).data;
        System.out.printf("time %04d-%02d-%02d %02d:%02d:%02d%n", ByteUtil.readShort(t, 0), t[2], t[3], t[4], t[5], t[6]);
        byte[] p = reply(Packet.LOCATE_SONIC, Packet.LOCATE_REPLY_SONIC).data;
        System.out.println("location " + ByteUtil.readDouble(p, 0) + ", " + ByteUtil.readDouble(p, 8) + " valid " + p[16]);
        sendFile(dataFile);
        reply(Packet.TEST_END, Packet.TEST_END_REPLY);
        sendSoundTest("一号桩", 12.5f, 3, 4);
        System.out.println("sent " + dataFile.getName() + " and the sound-wave test of 一号桩");
    }

    /** Sends the file as 'A' frames: 72-byte head (path), total length, offset, chunk. */
    public void sendFile(File file) throws IOException {
        byte[] bytes = Files.readAllBytes(file.toPath());
        byte[] head = Arrays.copyOf(("D:\\DATA\\" + file.getName()).getBytes("GB2312"), 72);
        Arrays.fill(head, 64, 72, (byte) 0);
        for (int off = 0; off < bytes.length; off += CHUNK) {
            PacketBuffer chunk = new PacketBuffer();
            chunk.writeBytes(head);
            chunk.writeInt(bytes.length);
            chunk.writeInt(off);
            chunk.writeBytes(Arrays.copyOfRange(bytes, off, Math.min(bytes.length, off + CHUNK)));
            byte[] ack = reply(Packet.FILE_DC, Packet.FILE_ACK_DC, chunk.toByteArray()).data;
            int expected = off + CHUNK >= bytes.length ? bytes.length : off;
            if (ack == null || ack.length != 80 || !Arrays.equals(head, Arrays.copyOf(ack, 72))
                    || ByteUtil.readInt(ack, 72) != bytes.length || ByteUtil.readInt(ack, 76) != expected) {
                throw new IOException("wrong acknowledgement of the chunk at " + off);
            }
        }
    }

    /** Streams a crosshole sound-wave test: base info (102), one node per frame (104), sections (103), end (105). */
    public void sendSoundTest(String pileNo, float pileLength, int tubes, int depths) throws IOException {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        String baseId = uuid();
        int sections = tubes * (tubes - 1) / 2, samples = 512;
        JSONArray names = new JSONArray(), ids = new JSONArray();
        for (int i = 1; i < tubes; i++) for (int j = i + 1; j <= tubes; j++) {
            names.add(i + "-" + j);
            ids.add(uuid());
        }
        JSONObject custom = new JSONObject();
        custom.put("PileType", 0);
        custom.put("WaveBaseLine", 0);
        custom.put("FWEnHance", 0);
        custom.put("DigitalFilter", 0);
        custom.put("PipeVelocity", 5.12);
        custom.put("PipeInnerDia", 48);
        custom.put("PipeOutDia", 50);
        custom.put("SensorOutDia", 30);
        custom.put("WheelDia", 60);
        custom.put("LineDia", 5);
        custom.put("SectionCount", sections);
        custom.put("SectionName", names);
        custom.put("SectionId", ids);
        JSONObject base = new JSONObject();
        base.put("BaseInfoId", baseId);
        base.put("VendorID", "RS");
        base.put("MachineId", ByteUtil.bytesToGbkString(address));
        base.put("SerialNo", "SN-2024");
        base.put("PileNo", pileNo);
        base.put("Standard", 1);
        base.put("StartTime", time);
        base.put("FileName", pileNo + ".sbe");
        base.put("PileDiameter", 1200);
        base.put("PileLength", pileLength);
        base.put("Step", 25);
        base.put("TotalPipe", tubes);
        base.put("SampleInterval", 0.4);
        base.put("SamplePoints", samples);
        base.put("ADBytes", 2);
        base.put("Angle", 0);
        base.put("HighFilter", 10);
        base.put("LowFilter", 60000);
        base.put("AmpRatio", 1);
        base.put("coordinateX", 114.3);
        base.put("coordinateY", 30.6);
        base.put("GpsIsValid", 1);
        base.put("CustomParam", custom);
        send(Packet.SOUND_BASIC, base.toJSONString().getBytes("GBK"));

        for (int s = 0; s < sections; s++) {
            for (int d = 0; d < depths; d++) {
                float arrival = 190 + 5 * d;   // first arrival, µs, over 800 mm of concrete
                short[] wave = new short[samples];
                for (int i = (int) (arrival / 0.4f); i < samples; i++) {
                    wave[i] = (short) (8000 * Math.sin(i * 0.3) * Math.exp(-(i - arrival / 0.4f) / 60));
                }
                PacketBuffer node = new PacketBuffer();
                node.writeInt(1);
                node.writeBytesN(Arrays.copyOf(ids.getString(s).getBytes(), 32), 32);
                node.writeBytesN(Arrays.copyOf(uuid().getBytes(), 32), 32);
                node.writeFloat(pileLength - 0.5f * (d + 1));   // depth, m
                node.writeFloat(0f);                            // receiver height
                writeGbk(node, time);                           // sample time
                node.writeFloat(10f);                           // gain
                node.writeFloat(12f);                           // delay, µs
                node.writeInt((int) (arrival / 0.4f));          // index of the wave maximum
                node.writeInt((int) (arrival / 0.4f));          // index of the first arrival
                node.writeFloat(arrival);                       // first arrival time, µs
                node.writeFloat(96f);                           // amplitude, dB
                node.writeFloat(42f);                           // main frequency, kHz
                node.writeFloat(0f);                            // PSD
                node.writeInt(samples);
                node.writeShorts(wave);
                send(Packet.SOUND_NODE, node.toByteArray());
            }
        }

        PacketBuffer layout = new PacketBuffer();
        layout.writeInt(sections);
        for (int s = 0; s < sections; s++) {
            layout.writeBytesN(Arrays.copyOf(baseId.getBytes(), 32), 32);
            layout.writeBytesN(Arrays.copyOf(ids.getString(s).getBytes(), 32), 32);
            layout.writeInt(0);                                 // test mode: level
            writeGbk(layout, names.getString(s));
            layout.writeFloats(new float[]{800f, 30f, 12f, 0f}); // tube distance, sensor, zero time, initial depth
            layout.writeInt(depths);
            layout.writeFloats(new float[16]);                  // section statistics, worked out by the app
        }
        send(Packet.SOUND_SECTION, layout.toByteArray());

        PacketBuffer end = new PacketBuffer();
        end.writeBytesN(Arrays.copyOf("SN-2024".getBytes(), 24), 24);
        end.writeBytesN(Arrays.copyOf(pileNo.getBytes("GBK"), 16), 16);
        end.writeBytesN(Arrays.copyOf(baseId.getBytes(), 32), 32);
        end.writeInt(sections * depths);
        end.writeInt(sections);
        send(Packet.SOUND_END, end.toByteArray());
    }

    private static String uuid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static void writeGbk(PacketBuffer buffer, String text) throws IOException {
        byte[] bytes = text.getBytes("GBK");
        buffer.writeInt(bytes.length);
        buffer.writeBytes(bytes);
    }

    private void send(int type, byte[] data) throws IOException {
        out.write(new Packet().initWithData(address, (byte) type, data).toBytes());
        out.flush();
    }

    private Packet reply(int type, int replyType) throws IOException {
        return reply(type, replyType, new byte[0]);
    }

    private Packet reply(int type, int replyType, byte[] data) throws IOException {
        send(type, data);
        return reply(replyType);
    }

    /** Reads the next frame and checks its framing, checksum, address and type. */
    private Packet reply(int replyType) throws IOException {
        byte[] frame = new byte[20];
        in.readFully(frame);
        int length = ByteUtil.readShort(frame, 18) & 0xFFFF;
        frame = Arrays.copyOf(frame, 22 + length);
        in.readFully(frame, 20, length + 2);
        Packet reply = Packet.parse(frame, 0);
        if (reply == null || reply.type != (byte) replyType || !Arrays.equals(reply.address, address)) {
            throw new IOException("expected reply " + replyType + ", got " + (reply == null ? "a broken frame" : reply.type));
        }
        return reply;
    }
}
