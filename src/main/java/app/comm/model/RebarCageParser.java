/*
 * Reads a binary rebar cage file through PacketBuffer. The constructor reads a header whose fields
 * sit in fixed order, with skipped gaps between them. It then jumps to position 720 and reads one
 * record per rebar into parallel arrays that hold up to 4096 entries each. toBase64 packs those
 * arrays back into a Base64 string in a different field order.
 */
package app.comm.model;

import android.util.Base64;
import android.util.Log;

import app.comm.protocol.PacketBuffer;

public class RebarCageParser {

    public static final String MAGIC_PREFIX = "RS-";
    public static final String MAGIC_MARK = "RBMT";

    public String fileName;
    public String contractName;
    public String projectName;
    public int rebarCount;
    public int sectionCount;
    public int ribCount;
    public int dataVersion;
    public int[] rebarStartX = new int[4096];
    public int[] rebarStartY = new int[4096];
    public int[] rebarEndX = new int[4096];
    public int[] rebarEndY = new int[4096];
    public int[] rebarTypes = new int[4096];
    public int[] rebarDiameters = new int[4096];
    public int[] rebarCounts = new int[4096];
    public short version;
    public String pierName;
    public short hoopDiameter;
    public short hoopSpacing;
    public short hoopCount;
    public int mainBarCount;
    public int mainBarDiameter;
    public int cageLength;
    public String pileNo;
    public String designer;
    public String checker;
    public String concreteGrade;
    public byte steelGrade;
    public double cageDiameter;
    public double cageHeight;
    public int depthStart;
    public int depthEnd;
    public int levels;
    public int levelStep;
    public int flags;
    public String remark;
    public byte[] rawData;

    /**
     * Reads sequentially, so each read or skip must keep its length and order, or every field
     * after it shifts.
     */
    public RebarCageParser(byte[] data, String fileName) throws Exception {
        this.rawData = data;
        this.fileName = fileName;

        PacketBuffer buffer = new PacketBuffer(data);
        String magic = buffer.readString(16).toUpperCase();
        // A file is accepted if either check passes: the upper-cased 16-byte magic starts with
        // "RS-", or it contains "RBMT" anywhere.
        if (!magic.startsWith("RS-") && !magic.contains("RBMT")) {
            throw new IllegalArgumentException("非标准的钢筋笼数据格式");
        }

        // Only the project name is trimmed; the other strings keep their padding.
        projectName = buffer.readString(32).trim();
        contractName = buffer.readString(32);
        buffer.skip(62);
        version = buffer.readShort();
        pierName = buffer.readString(16);
        sectionCount = buffer.readInt();
        rebarCount = buffer.readInt();
        dataVersion = buffer.readInt();
        ribCount = buffer.readInt();
        hoopDiameter = buffer.readShort();
        hoopSpacing = buffer.readShort();
        hoopCount = buffer.readShort();
        mainBarCount = buffer.readInt();
        mainBarDiameter = buffer.readInt();
        cageLength = buffer.readInt();
        buffer.skip(20);
        pileNo = buffer.readString(16);
        designer = buffer.readString(16);
        checker = buffer.readString(32);
        buffer.skip(64);
        concreteGrade = buffer.readPaddedDateTime();
        steelGrade = buffer.readByte();
        cageDiameter = buffer.readDouble();
        cageHeight = buffer.readDouble();
        depthStart = buffer.readInt();
        depthEnd = buffer.readInt();
        levels = buffer.readInt();
        levelStep = buffer.readInt();
        flags = buffer.readInt();
        remark = buffer.readString(16);
        buffer.skip(57);
        // per-rebar records start at a fixed offset after the header
        buffer.setPosition(720);

        // This check runs before any array write. A count below 0 or above 4096 throws instead of
        // overrunning the arrays.
        if (rebarCount < 0 || rebarCount > rebarStartX.length) {
            throw new IllegalArgumentException("钢筋数量超出范围: " + rebarCount);
        }
        // Each record is four ints followed by two shorts. The shorts are widened to int, and
        // rebarTypes is left unchanged.
        for (int i = 0; i < rebarCount; i++) {
            rebarStartX[i] = buffer.readInt();
            rebarStartY[i] = buffer.readInt();
            rebarEndX[i] = buffer.readInt();
            rebarEndY[i] = buffer.readInt();
            rebarDiameters[i] = buffer.readShort();
            rebarCounts[i] = buffer.readShort();
        }
        // Logs the data length next to the final read position, so the bytes consumed can be
        // compared with the file size.
        Log.i("解析钢筋笼", "data.length = " + data.length + "     FileBytes.Index = " + buffer.getPosition());
    }

    /**
     * Writes seven ints per rebar in the order endY, startX, startY, endX, diameter, count, type.
     * For example, rebarCount 2 gives 14 ints, and rebarCount 0 gives an empty string. NO_WRAP
     * keeps the Base64 output on one line. rebarTypes holds whatever callers stored there, zero by
     * default.
     */
    public String toBase64() {
        PacketBuffer buffer = new PacketBuffer();
        for (int i = 0; i < rebarCount; i++) {
            buffer.writeInt(rebarEndY[i]);
            buffer.writeInt(rebarStartX[i]);
            buffer.writeInt(rebarStartY[i]);
            buffer.writeInt(rebarEndX[i]);
            buffer.writeInt(rebarDiameters[i]);
            buffer.writeInt(rebarCounts[i]);
            buffer.writeInt(rebarTypes[i]);
        }
        return Base64.encodeToString(buffer.toByteArray(), Base64.NO_WRAP);
    }
}
