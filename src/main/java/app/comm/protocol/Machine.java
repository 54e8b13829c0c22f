/*
 * Converts between device transfers and data blocks in two directions. On the receive side,
 * handlePacket uses each packet's offset field to place its bytes into a Session buffer sized to
 * the announced total. It tracks progress in the shared sequence and receiveCount fields and
 * reports through the handler: what 18 carries the file name, 19 the progress and 20 the finished
 * DataBlock. Paged transfers are collected in pending until assemblePages merges them. On the send
 * side, an instance built from a PileDataParser serializes that job through buildResult into an
 * RS-ST01E or RS-ST08D record.
 */
package app.comm.protocol;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import app.comm.TransportThread;
import app.comm.model.DataBlock;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;

public class Machine {

    public final String tag = "Machine#";
    /**
     * Head of the session most recently started, compared against lastDeliveredHead to suppress a
     * repeat delivery; the two initial values differ, so the first completed file is never treated
     * as a repeat.
     */
    public String currentHead = "************";
    public String lastDeliveredHead = "&&&&&&&&";
    /**
     * Always 16 bytes when set by the handler constructors; null for the job constructor.
     */
    public byte[] key = null;
    public String host = null;
    public int port = 5002;
    public Session session = null;
    public TransportThread callback = null;
    public Handler handler;
    public PileDataParser job = null;
    /**
     * Total byte count announced by the current session's first frame; a session is complete when
     * receiveCount reaches this value.
     */
    public int sequence = 0;
    /**
     * Bytes counted so far for the current session; Session reads and updates it through the
     * static accessors, so only one session's progress is tracked at a time.
     */
    public int receiveCount = 0;
    public boolean isRs08d = false;

    public enum Variant {
        KS,
        WP,
        PIT,
        WP2,
        HPI;
    }

    /**
     * Maps a head string to the payloads of the completed paged sessions that share that head;
     * handlePacket fills it and assemblePages drains it.
     */
    public final HashMap<String, ArrayList<byte[]>> pending = new HashMap<>();

    public Machine(Handler handler, byte[] keyByte, TransportThread callback) {
        this.handler = handler;
        // Longer keys are cut to 16 bytes and shorter ones are zero-padded, so a 10-byte key
        // yields 10 key bytes followed by 6 zeros.
        int minLen = keyByte.length < 16 ? keyByte.length : 16;
        key = new byte[16];
        System.arraycopy(keyByte, 0, key, 0, minLen);
        session = null;
        this.callback = callback;
    }

    public Machine(Handler handler, byte[] keyByte, String host, int port, TransportThread callback) {
        this.handler = handler;
        int minLen = keyByte.length < 16 ? keyByte.length : 16;
        key = new byte[16];
        System.arraycopy(keyByte, 0, key, 0, minLen);
        this.host = host;
        this.port = port;
        session = null;
        this.callback = callback;
    }

    /**
     * Sets only the job and variant; handler, key and callback stay null, so this instance can run
     * buildResult but not handlePacket.
     */
    public Machine(PileDataParser cfg,boolean isRs08d) {
        this.job = cfg;
        this.isRs08d = isRs08d;
    }

    // Serializes the job as an "RS-ST08D" record (frame type 7)
    private byte[] encodeSt08dRecord(PileDataParser cfg) throws Exception {
        // Sorting first matters because the loop index i below selects the pair name for a section
        // that has a short name.
        cfg.sortSections();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Fixed 10-byte identifier field, zero-padded, followed by the one-byte frame type 7.
        byte[] entityId = "RS-ST08D".getBytes("GB2312");
        out.write(entityId);
        if (entityId.length < 10) out.write(new byte[10 - entityId.length]);
        out.write(7);

        // Pads to 33 bytes; a longer name is written in full and shifts every later field.
        byte[] machName = cfg.header.baseInfoId.getBytes("GB2312");
        out.write(machName);
        if (machName.length < 33) out.write(new byte[33 - machName.length]);

        // Variable strings are written as an int byte count followed by their GB2312 bytes.
        out.write(ByteUtil.intToBytes(cfg.header.serialNo.getBytes("GB2312").length));
        out.write(cfg.header.serialNo.getBytes("GB2312"));
        out.write(ByteUtil.intToBytes(0));
        out.write(ByteUtil.intToBytes(cfg.header.machineId.getBytes("GB2312").length));
        out.write(cfg.header.machineId.getBytes("GB2312"));
        out.write(ByteUtil.intToBytes(cfg.header.pileNo.getBytes("GB2312").length));
        out.write(cfg.header.pileNo.getBytes("GB2312"));
        out.write(ByteUtil.intToBytes(cfg.header.startTime.getBytes("GB2312").length));
        out.write(cfg.header.startTime.getBytes("GB2312"));
        out.write(ByteUtil.intToBytes(0));
        out.write(ByteUtil.intToBytes(0));

        out.write(cfg.header.gpsIsValid);
        out.write(ByteUtil.doubleToBytes(cfg.header.coordinateX));
        out.write(ByteUtil.doubleToBytes(cfg.header.coordinateY));
        out.write(ByteUtil.intToBytes((int) cfg.header.pileDiameter));
        out.write(ByteUtil.intToBytes((int) cfg.header.pileDiameter));
        out.write(ByteUtil.intToBytes(cfg.header.standard));
        out.write(ByteUtil.intToBytes(cfg.header.adBytes));
        out.write(ByteUtil.floatToBytes(cfg.header.ampRatio));

        out.write(ByteUtil.floatToBytes(cfg.header.customParam.pipeOutDia));
        out.write(ByteUtil.floatToBytes(cfg.header.customParam.pipeInnerDia));
        out.write(ByteUtil.floatToBytes(cfg.header.customParam.sensorOutDia));
        out.write(ByteUtil.floatToBytes(5.12f));
        out.write(ByteUtil.floatToBytes(1.48f));
        // Scaled by 1000 and truncated, so a length of 12.5 is written as 12500.
        out.write(ByteUtil.intToBytes((int) (cfg.header.pileLength * 1000)));
        out.write(ByteUtil.intToBytes((int) (cfg.header.pileLength * 1000)));

        out.write(ByteUtil.intToBytes(0));

        out.write(new byte[]{(byte) cfg.header.totalPipe});
        out.write(ByteUtil.intToBytes(cfg.header.angle));
        out.write(ByteUtil.intToBytes(0));
        out.write(ByteUtil.intToBytes(0));
        out.write(new byte[]{(byte) cfg.header.customParam.pileType});
        out.write(new byte[]{(byte) 0}); out.write(new byte[]{(byte) 0});
        // Narrowed to a byte after division, so a step of 25 writes 20 here and 2 in the
        // per-section field below.
        out.write(new byte[]{(byte) (cfg.header.step / 1.25)});

        // With no sections this writes 0.0 and a section count of 0, and no section blocks follow.
        out.write(ByteUtil.floatToBytes(cfg.sections.size() > 0 ? cfg.sections.get(0).stepDepth : 0f));
        out.write(ByteUtil.intToBytes(cfg.sections.size()));
        out.write(new byte[]{(byte) 0});
        out.write(ByteUtil.floatToBytes(cfg.header.customParam.wheelDia));
        out.write(ByteUtil.floatToBytes(cfg.header.customParam.lineDia));

        for (int i = 0; i < cfg.sections.size(); i++) {
            PileDataParser.Section sub = cfg.sections.get(i);
            if (sub == null) continue;

            // Section ids are held as GBK bytes and re-encoded to GB2312 before being padded to 33
            // bytes.
            byte[] subId = new String(sub.sectionId, "GBK").getBytes("GB2312");
            out.write(subId);
            if (subId.length < 33) out.write(new byte[33 - subId.length]);

            out.write(ByteUtil.intToBytes(sub.name.getBytes("GB2312").length));
            out.write(sub.name.getBytes("GB2312"));
            int ampTyp = typeCode(sub.index);
            out.write(new byte[]{(byte) ampTyp});

            out.write(ByteUtil.intToBytes(0));
            out.write(ByteUtil.intToBytes((int) (cfg.header.pileLength * 1000f)));
            // startDepth is narrowed to a 2-byte short here, while each node block below writes it
            // as a 4-byte int.
            out.write(ByteUtil.shortToBytes((short) sub.startDepth));

            out.write(ByteUtil.floatToBytes(cfg.header.sampleInterval));
            out.write(ByteUtil.floatToBytes(sub.stepDepth));

            // Position of samplePoints in the list {512, 1024, 2048}, so 1024 gives 1; an unlisted
            // count falls back to 0.
            short[] bidx = {512, 1024, 2048};
            int bit = 0;
            for (int m=0; m<bidx.length; m++){
                if(cfg.header.samplePoints == (int)bidx[m]) bit = m;
            }
            out.write(new byte[]{(byte) bit});
            out.write(new byte[]{(byte) (cfg.header.step / 12.5) });
            out.write(new byte[]{(byte) 1});
            out.write(ByteUtil.intToBytes(sub.nodes.size()));

            for (int j = 0; j < sub.nodes.size(); j++) {
                PileDataParser.WaveRecord node = sub.nodes.get(j);
                byte[] nodeId = new String(node.nodeId, "GBK").getBytes("GB2312");
                out.write(nodeId);
                if (nodeId.length < 33) out.write(new byte[33 - nodeId.length]);

                out.write(ByteUtil.intToBytes(node.label.getBytes("GB2312").length));
                out.write(node.label.getBytes("GB2312"));

                out.write(ByteUtil.floatToBytes(node.position));
                out.write(ByteUtil.floatToBytes(node.offset));
                // This variant stores velocity converted to decibels, whereas the RS-ST01E variant
                // encodes it as a gain pair through encodeRange.
                out.write(ByteUtil.floatToBytes(toDecibels(node.velocity)));

                // 8-byte wave name, padded with '0' characters
                byte[] wave_name = new byte[8];
                int offset = 0;
                // For example, with total 4 and section 2 the name is "14p": the pair "1-4" with
                // its dash removed, plus the suffix for code 0. Copying it gives the bytes
                // "14p0000" and a final zero byte. Names of 8 bytes or more are truncated and get
                // no '0' fill.
                String dataNam = buildFileName(i, cfg.header.totalPipe, sub.name, ampTyp);
                byte[] ampName = dataNam.getBytes("GBK");
                System.arraycopy(ampName, 0, wave_name, offset, Math.min(8, ampName.length));
                offset += ampName.length;
                for (int k = 0; k < 4 && offset + k < 8; k++) {
                    wave_name[offset + k] = (byte) '0';
                }
                out.write(wave_name);

                out.write(ByteUtil.floatToBytes(cfg.header.sampleInterval));
                out.write(new byte[]{(byte) bit});
                out.write(ByteUtil.floatToBytes(node.temperature));

                out.write(new byte[]{(byte) 1});
                out.write(new byte[]{(byte) 0});
                out.write(new byte[]{(byte) 1});
                out.write(new byte[]{(byte) 4});

                // Each filter flag is 0 only when the setting equals its default exactly (60000
                // for low, 10 for high), and 1 for any other value.
                out.write(new byte[]{(byte) (cfg.header.lowFilter == 60000. ? 0 : 1)});
                out.write(new byte[]{(byte) (cfg.header.highFilter == 10. ? 0 : 1)});
                out.write(new byte[]{(byte) 0});
                out.write(new byte[]{(byte) 20});
                out.write(ByteUtil.floatToBytes(node.pipeDia));
                out.write(ByteUtil.floatToBytes(fromDecibels(node.amplitude)));
                out.write(ByteUtil.floatToBytes(node.gain));
                out.write(ByteUtil.intToBytes((int) sub.startDepth));
                out.write(ByteUtil.intToBytes((int) (node.depth * 1000f)));
                // Two bytes per sample here, against one byte per sample in the RS-ST01E record.
                out.write(shortsToBytesWide(node.samples, node.sampleCount));
            }
        }
        return out.toByteArray();
    }
    /**
     * Allocates len*2 bytes and writes every element of s into them. A null array yields len*2
     * zero bytes, and when s has fewer elements than len the rest stays zero. s must not be longer
     * than len, because the copy loop runs to s.length.
     */
    private byte[] shortsToBytesWide(short[] s, int len) {
        if (s == null) return new byte[len * 2];
        byte[] out = new byte[len * 2];
        for (int i = 0; i < s.length; i++) {
            byte[] pair = ByteUtil.shortToBytes(s[i]);
            System.arraycopy(pair, 0, out, i * 2, 2);
        }
        return out;
    }

    /**
     * Keeps only the low 8 bits of each sample, so 300 (0x012C) becomes 0x2C; a null array yields
     * len zero bytes.
     */
    private byte[] shortsToBytes(short[] s, int len) {
        if (s == null) return new byte[len];
        byte[] out = new byte[len];
        for (int i = 0; i < s.length; i++) out[i] = (byte) s[i];
        return out;
    }

    /**
     * Maps a value to a {flag, level} pair. Values up to 0.05 give {1,0} and values up to 1.0 give
     * {0,0}. Above that, the integer part is divided by 2, 20, 200 or 2000 for each decade: 7.5
     * gives 7/2 = 3, and 50 gives 50/20 = 2. Values of 10000 or more fall through to {0,0}. The
     * level is always clamped to the range 0..15.
     */
    private int[] encodeRange(float value) {
        int tgain[] = {0,0};
        if(value <= 0.05){
            tgain[0] = 1;
            tgain[1] = 0;
        }else if(value <= 1.0f){
            tgain[0] = 0;
            tgain[1] = 0;
        }else if(value < 10.0f){
            tgain[1] = (int)value/2;
        }else if(value < 100.f){
            tgain[0] = 0;
            tgain[1] = (int)value/20;
        }else if(value < 1000.0f){
            tgain[0] = 0;
            tgain[1] = (int)value/200;
        }else if(value < 10000.0f){
            tgain[0] = 0;
            tgain[1] = (int)value/2000;
        }
        if(tgain[1] < 0) tgain[1] = 0;
        if(tgain[1] > 0x0F) tgain[1] = 0x0F;
        return tgain;
    }

    // Converts a decibel value back to a linear value, scaled by 1/1000
    private float fromDecibels(float value) {
        // For example, 60 dB gives 10^3 / 1000 = 1.0.
        return (float) (Math.pow(10.0, value / 20.0f) / 1000.0);
    }

    // Converts a linear value to decibels; non-positive values give 0
    private float toDecibels(float value) {
        if (value <= 0.0f) {
            return 0.0f;
        }
        // For example, 100 gives log10(100) * 20 = 40.0.
        return (float) (Math.log10(value) * 20.0);
    }

    /**
     * Swaps indices 1 and 2 and maps 0 and any other index to 0; buildFileName turns code 1 into
     * "x", code 2 into "s" and anything else into "p".
     */
    private int typeCode(int i) {
        switch (i) {
            case 0: return  0;
            case 1: return  2;
            case 2: return  1;
            default: return 0;
        }
    }

    private String buildFileName(int num, int total, String sub, int ret) {
        String str = resolveName(sub, num, total);
        str = str.replace("-", "");
        if (ret == 1) {
            str += "x";
        } else if(ret == 2){
            str += "s";
        } else {
            str += "p";
        }
        return str;
    }

    /**
     * A name of two or more characters is used as is; otherwise num picks from the pair list for
     * total. This requires num to be below total*(total-1)/2.
     */
    public String resolveName(String sub, int num, int total) {
        if (sub.length() >= 2) return sub;
        String[] names = buildPairNames(total);
        return names[num];
    }

    /**
     * Lists every pair i<j from 1 to total in order, so total 4 yields "1-2", "1-3", "1-4", "2-3",
     * "2-4", "3-4". A total below 2 gives an empty array.
     */
    private String[] buildPairNames(int total) {
        int sursNum = 0;
        for (int i = 1; i < total; i++)
            for (int j = i + 1; j <= total; j++)
                sursNum++;

        String[] sursArray = new String[sursNum];
        int k = 0;
        for (int i = 1; i < total; i++)
            for (int j = i + 1; j <= total; j++)
                sursArray[k++] = i + "-" + j;

        return sursArray;
    }

    // Serializes the job as an "RS-ST01E" record (frame type 6)
    private byte[] encodeSt01eRecord(PileDataParser cfg) throws Exception {
        // Shares the header and section layout with encodeSt08dRecord, but omits the second
        // diameter, the standard, the AD and ratio fields and the pipe and sensor floats. Its
        // nodes carry a gain pair instead of decibel velocity and one-byte samples.
        cfg.sortSections();
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        byte[] entityId = "RS-ST01E".getBytes("GB2312");
        out.write(entityId);
        if (entityId.length < 10) out.write(new byte[10 - entityId.length]);

        // Frame type 6 identifies this record variant, where the RS-ST08D record writes 7.
        out.write(6);

        byte[] machName = cfg.header.baseInfoId.getBytes("GB2312");
        out.write(machName);
        if (machName.length < 33) out.write(new byte[33 - machName.length]);

        out.write(ByteUtil.intToBytes(cfg.header.serialNo.getBytes("GB2312").length));
        out.write(cfg.header.serialNo.getBytes("GB2312"));
        out.write(ByteUtil.intToBytes(0));

        out.write(ByteUtil.intToBytes(cfg.header.machineId.getBytes("GB2312").length));
        out.write(cfg.header.machineId.getBytes("GB2312"));
        out.write(ByteUtil.intToBytes(cfg.header.pileNo.getBytes("GB2312").length));
        out.write(cfg.header.pileNo.getBytes("GB2312"));
        out.write(ByteUtil.intToBytes(cfg.header.startTime.getBytes("GB2312").length));
        out.write(cfg.header.startTime.getBytes("GB2312"));

        out.write(ByteUtil.intToBytes(0));
        out.write(ByteUtil.intToBytes(0));

        out.write(cfg.header.gpsIsValid);

        out.write(ByteUtil.doubleToBytes(cfg.header.coordinateX));
        out.write(ByteUtil.doubleToBytes(cfg.header.coordinateY));
        out.write(ByteUtil.intToBytes((int)cfg.header.pileDiameter));
        out.write(ByteUtil.intToBytes((int)(cfg.header.pileLength * 1000)));
        out.write(ByteUtil.intToBytes((int)(cfg.header.pileLength * 1000)));
        out.write(ByteUtil.intToBytes(0));

        out.write(new byte[]{(byte) cfg.header.totalPipe});
        out.write(ByteUtil.intToBytes(cfg.header.angle));

        out.write(new byte[]{(byte) cfg.header.customParam.pileType});
        out.write(new byte[]{(byte)(cfg.header.step/1.25)});
        out.write(ByteUtil.floatToBytes(cfg.sections.size() > 0 ? cfg.sections.get(0).stepDepth : 0f));
        out.write(ByteUtil.intToBytes(cfg.sections.size()));
        out.write(new byte[]{(byte) 0});
        out.write(ByteUtil.floatToBytes(cfg.header.customParam.wheelDia));
        out.write(ByteUtil.floatToBytes(cfg.header.customParam.lineDia));

        for (int i = 0; i < cfg.sections.size(); i++) {
            PileDataParser.Section sub = cfg.sections.get(i);
            if (sub == null) continue;

            byte[] subId = new String(sub.sectionId, "GBK").getBytes("GB2312");
            out.write(subId);
            if (subId.length < 33) out.write(new byte[33 - subId.length]);

            out.write(ByteUtil.intToBytes(sub.name.getBytes("GB2312").length));
            out.write(sub.name.getBytes("GB2312"));

            int ampTyp = typeCode(sub.index);
            out.write(new byte[]{(byte) ampTyp});

            out.write(ByteUtil.intToBytes(0));
            out.write(ByteUtil.intToBytes((int)(cfg.header.pileLength * 1000f)));
            out.write(ByteUtil.shortToBytes((short) sub.startDepth));

            out.write(ByteUtil.floatToBytes(cfg.header.sampleInterval));

            short[] bidx = {512, 1024, 2048};
            int bit = 0;
            for (int m=0; m<bidx.length; m++){
                if(cfg.header.samplePoints == (int)bidx[m]) bit = m;
            }
            out.write(new byte[]{ (byte) bit });
            out.write(new byte[]{(byte)(cfg.header.step/12.5) });
            out.write(new byte[]{(byte) 1});

            out.write(ByteUtil.intToBytes(sub.nodes.size()));

            for (int j = 0; j < sub.nodes.size(); j++) {
                PileDataParser.WaveRecord node = sub.nodes.get(j);
                byte[] nodeId = new String(node.nodeId, "GBK").getBytes("GB2312");
                out.write(nodeId);
                if (nodeId.length < 33) out.write(new byte[33 - nodeId.length]);

                // 测点名称
                out.write(ByteUtil.intToBytes(node.label.getBytes("GB2312").length));
                out.write(node.label.getBytes("GB2312"));

                out.write(ByteUtil.floatToBytes(node.position));
                out.write(ByteUtil.floatToBytes(node.offset));

                // 8-byte wave name, padded with '0' characters
                byte[] wave_name = new byte[8];
                int offset = 0;
                String dataNam = buildFileName(i, cfg.header.totalPipe, sub.name, ampTyp);
                byte[] ampName = dataNam.getBytes("GBK");
                System.arraycopy(ampName, 0, wave_name, offset, Math.min(8, ampName.length));
                offset += ampName.length;
                for (int k = 0; k < 4 && offset + k < 8; k++) {
                    wave_name[offset + k] = (byte) '0';
                }
                out.write(wave_name);

                out.write(ByteUtil.floatToBytes(cfg.header.sampleInterval));
                out.write(new byte[]{(byte) bit});
                out.write(ByteUtil.floatToBytes(node.temperature));

                out.write(new byte[]{(byte) 1});
                out.write(new byte[]{(byte) 0});
                out.write(new byte[]{(byte) 0});
                out.write(new byte[]{(byte) 0});
                // Velocity is reduced to the {flag, level} pair from encodeRange; 50.0 writes the
                // bytes 0 and 2.
                int[] tgainTb = encodeRange(node.velocity);
                out.write(new byte[]{(byte) tgainTb[0]});
                out.write(new byte[]{(byte) tgainTb[1]});
                out.write(new byte[]{(byte)(cfg.header.lowFilter == 60000. ? 0 : 1)});
                out.write(new byte[]{(byte)(cfg.header.highFilter == 10. ? 0 : 1)});
                out.write(new byte[]{(byte) 0});
                out.write(new byte[]{(byte) 0});
                out.write(ByteUtil.floatToBytes(node.pipeDia));
                out.write(ByteUtil.floatToBytes(fromDecibels(node.amplitude)));
                out.write(ByteUtil.floatToBytes(node.gain));

                out.write(ByteUtil.intToBytes((int)sub.startDepth));
                out.write(ByteUtil.intToBytes((int)(node.depth * 1000f)));

                // Only the low byte of each sample survives in this variant.
                out.write(shortsToBytes(node.samples, node.sampleCount));
            }
        }

        return out.toByteArray();
    }

    /**
     * The host accessors and the port accessors are synchronized on this instance.
     */
    public synchronized String getHost() {
        return this.host;
    }

    public synchronized void setHost(String host) {
        this.host = new String(host);
    }

    public void setHostAndPort(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * Returns false for a null packet or while the current session is still incomplete. Once
     * complete, it acknowledges the transfer and then either stores the page (paged type) or
     * delivers the file once per head.
     */
    public boolean handlePacket(Packet f) {
        if (f == null) {
            return false;
        }
        // The container's checksum field serves as the byte offset of its tail within the file,
        // and its length as the total file size.
        FileContainer fc = new FileContainer(f.data, f.type);

        // A frame joins the existing session only if it matches the session's head and total
        // length. After completion, a matching frame at a nonzero offset is still stored, but a
        // frame at offset 0 starts a fresh session even with the same head.
        if (this.session != null && (!Session.isComplete(this.session) || fc.checksum != 0) && this.session.matchesFrame(fc)) {
            this.session.storeFrame(fc);
        } else {
            // Starting a session moves currentHead and resets the shared counters inside the
            // Session constructor.
            currentHead = new String(fc.head);
            this.session = new Session(fc);
            this.session.name = fc.getEmbeddedName();
            this.session.type = f.type;
        }
        if (!Session.isComplete(this.session)) {
            return false;
        }
        // The offset is set to the total length before serializing, so the acknowledgement reports
        // the whole file as received.
        fc.checksum = fc.length;
        Packet resp = new Packet().initWithData(f.address, fc.getTypeCode(), fc.toBytes());
        byte[] reply = resp.toBytes();
        if (this.callback != null) {
            this.callback.sendBytes(reply);
            // After the acknowledgement goes out, anything still queued for that address is
            // dropped.
            this.callback.removeQueuedPackets(resp.getAddress());
        }
        // Paged transfers are not delivered here; each completed page waits in pending until
        // assemblePages merges them.
        if (f.type == Packet.FILE_SINGLE_HAMMER) {
            // paged file: collect the pages under their head
            String mark = new String(fc.head);
            if (!pending.containsKey(mark)) {
                pending.put(mark, new ArrayList<byte[]>());
            }
            ArrayList<byte[]> lpd = pending.get(mark);
            lpd.add(this.session.getData());
        } else {
            // A restarted session whose head equals the last delivered one is acknowledged but not
            // delivered a second time.
            if (currentHead.equals(lastDeliveredHead)) {
                return true;
            }
            lastDeliveredHead = new String(fc.head);
            DataBlock result = new DataBlock();
            result.name = session.name;
            result.payload = session.getData();
            result.type = session.type;
            // Message code 20 carries the finished DataBlock; assemblePages uses the same code for
            // merged pages.
            Message msg = handler.obtainMessage();
            msg.what = 20;
            msg.obj = result;
            handler.sendMessage(msg);
            Log.i("新文件", "处理回调出去"+ DateUtil.currentDateTime());
        }

        return true;
    }
    /**
     * Returns true only when both keys are non-null, have equal length and match byte for byte.
     * Handler-constructed machines hold 16-byte keys, so any other length is rejected.
     */
    public boolean matchesKey(byte[] keyToCheck) {
        if (this.key == null || keyToCheck == null) {
            return false;
        } else if (this.key.length != keyToCheck.length) {
            return false;
        } else {
            for (int i = 0; i < keyToCheck.length; ++i) {
                try {
                    if (keyToCheck[i] != this.key[i]) {
                        return false;
                    }
                } catch (IndexOutOfBoundsException exp) {
                    return false;
                }
            }

            return true;
        }
    }

    public byte[] getKey() {
        return this.key;
    }

    public synchronized int getPort() {return port;}

    public synchronized void setPort(int port) {this.port = port;}

    /**
     * One file being reassembled; inner class because it reads and updates the owning Machine's
     * counters and handler.
     */
    public class Session {
        public byte[] keyBytes = null;
        public byte[] data = null;
        /**
         * Records, for each offset stored, the tail length written there; it is used to count each
         * offset only once.
         */
        public HashMap<Integer, Integer> receivedOffsets = new HashMap<>(24);
        public LinkedList<FileContainer> frames = new LinkedList<>();
        public String name = null;
        public byte type = 0;

        /**
         * @remark 用于构造一个新的会话
         * @param keyFrame 新的会话的初始帧
         */
        public Session(FileContainer keyFrame) {
            // The buffer is sized from the first frame's total, with a negative total treated as
            // 0.
            this.keyBytes = keyFrame.head.clone();
            this.data = new byte[Math.max(0, keyFrame.length)];
            this.storeFrame(keyFrame);
            // The frame is stored before the counters are reset, and the reset then counts exactly
            // this frame's tail, so a new session starts with receiveCount equal to the first tail
            // length.
            setSequence(Machine.this, keyFrame.length);
            setReceiveCount(Machine.this, 0);
            addReceiveCount(Machine.this, keyFrame.tail.length);
            //回调参数： 文件名
            Message msgToShow = getHandler(Machine.this).obtainMessage();
            msgToShow.what = 18;
            msgToShow.obj = keyFrame.getEmbeddedName();
            getHandler(Machine.this).sendMessage(msgToShow);
        }

        /**
         * @remark 用于检查传入的会话是否已经完整
         * @param check 要检查的会话数据
         */
        public static boolean isComplete(Session check) {
            return check.checkComplete();
        }

        /**
         * Completion is judged purely by byte count; with a total of 1000, four distinct 250-byte
         * frames complete the session.
         */
        private boolean checkComplete() {
            Log.i("接收测试aaa",getReceiveCount(Machine.this) + " /" + getSequence(Machine.this));
            return getReceiveCount(Machine.this) == getSequence(Machine.this);
        }

        /**
         * @remark 保存新收到的数据包
         * @param newFrame 新收到的数据包
         */
        public void storeFrame(FileContainer newFrame) {
            // Frames that would fall outside the buffer are ignored. With a 1000-byte buffer and a
            // 200-byte tail, any offset above 800 is rejected.
            if (newFrame.tail == null || newFrame.checksum < 0
                    || newFrame.checksum > this.data.length - newFrame.tail.length) {
                return;
            }
            System.arraycopy(newFrame.tail, 0, this.data, newFrame.checksum, newFrame.tail.length);
            // A repeated offset overwrites the bytes but is not counted again and sends no code 19
            // progress message.
            if (this.receivedOffsets.containsKey(newFrame.checksum) == false) {
                addReceiveCount(Machine.this, newFrame.tail.length);
                Message msgToShow = getHandler(Machine.this).obtainMessage();
                msgToShow.what = 19;
                //回调参数：已接收的数据数
                msgToShow.arg1 = getReceiveCount(Machine.this);
                //回调参数：数据总长度
                msgToShow.arg2 = getSequence(Machine.this);
                getHandler(Machine.this).sendMessage(msgToShow);
            }
            this.receivedOffsets.put(newFrame.checksum, newFrame.tail.length);
        }

        /**
         * @remark 获取接收到的原始数据
         */
        public byte[] getData() {
            return this.data;
        }

        /**
         * @remark 检查并判断传入的会话是否同会话
         * @param checkFrame 要检查的会话数据
         */
        public boolean matchesFrame(FileContainer checkFrame) {
            // Frames belong to this session only when they announce the same total length and
            // carry identical head bytes.
            return this.data != null
                    && this.data.length == checkFrame.length
                    && Arrays.equals(this.keyBytes, checkFrame.head);
        }
    }

    /**
     * Merges the pages stored under currentHead into one payload and delivers it as code 20,
     * clearing pending for every head. The first page contributes its first 720 bytes as the
     * shared header. Each page then adds 54 + 2*n bytes from offset 720, where n is the short at
     * offset 728. Three pages with n = 100 give 720 + 3*254 = 1482 bytes.
     */
    public void assemblePages() {
        ArrayList<byte[]> stack = pending.get(currentHead);
        pending.clear();
        if (stack == null) return;
        PacketBuffer reciever = new PacketBuffer();
        byte[] frameBytes = new byte[720];
        for (int i = 0; i < stack.size(); ++i) {
            byte[] cur = stack.get(i);
            // Pages shorter than 730 bytes are skipped, including as the header source when they
            // come first.
            if (cur == null || cur.length < 730) continue;
            if (i == 0) {
                System.arraycopy(cur, 0, frameBytes, 0, 720);
                reciever.writeBytes(frameBytes);
            }
            // Blocks whose declared count is negative or runs past the page end are skipped, but
            // they still count toward the record total written below.
            short amt = ByteUtil.readShort(cur, 728);
            if (amt < 0 || 720 + 54 + amt * 2 > cur.length) continue;
            byte frmD[] = new byte[54 + amt * 2];
            System.arraycopy(cur, 720, frmD, 0, 54 + amt * 2);
            reciever.writeBytes(frmD);
        }
        byte[] sumBytes = reciever.toByteArray();
        // 修改记录条数字段
        System.arraycopy(ByteUtil.shortToBytes((short) stack.size()), 0, sumBytes, 345, 2);
        DataBlock result = new DataBlock();
        result.name = session.name;
        result.payload = sumBytes;
        result.type = session.type;
        Message msg = handler.obtainMessage();
        msg.what = 20;
        msg.obj = result;
        handler.sendMessage(msg);
    }

    /**
     * Static accessors on a given Machine, used by the inner Session to share the progress
     * counters and handler.
     */
    public static int getSequence(Machine i) {return i.sequence;}
    public static int setSequence(Machine i, int v) {return (i.sequence = v);}
    public static int getReceiveCount(Machine i) {return i.receiveCount;}
    public static int setReceiveCount(Machine i, int v) {return (i.receiveCount = v);}
    public static int addReceiveCount(Machine i, int v) {return (i.receiveCount += v);}
    public static Handler getHandler(Machine i) {return i.handler;}

    /**
     * Returns null when encoding throws for any reason, including missing header strings.
     */
    public DataBlock buildResult() {
        byte[] bytes;
        try {
            if(!isRs08d){
                bytes = encodeSt01eRecord(job);
            }else{
                bytes = encodeSt08dRecord(job);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        DataBlock block = new DataBlock();
        // Falls back to the pile number plus ".sbe" when no file name is set or it is empty, so
        // pile "P12" becomes "P12.sbe".
        block.name = job.header.fileName!=null&&!job.header.fileName.isEmpty()? job.header.fileName : job.header.pileNo + ".sbe";
        block.payload = bytes;
        block.type = 'a';

        return block;
    }
}
