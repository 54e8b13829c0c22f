/*
 * Builds each data file format byte by byte, either at fixed offsets in a zeroed array or appended
 * in order through FileBytes, and checks what the parsers (SssDoc, SbeDoc, PileRecord, MtData,
 * CkData, CzData) read back. The helpers put, systemTime and padTo only lay bytes down, and the
 * values to compare sit in the tests, so each assertion can be traced to the write that produced
 * it. The tests also run the conversions: WP to WP2 and back, edition-7 .sbe exported as edition 6
 * and exported again, and MtData turned into the show JSON that RsMtData reads.
 */
package cn.com.quavilia.rsmultipleserverupload.domain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.comm.model.PileRecord;
import cn.com.quavilia.rsmultipleserverupload.fileshow.RsMtData;
import cn.com.quavilia.rsmultipleserverupload.receive.BitConverter;
import cn.com.quavilia.rsmultipleserverupload.utils.FileBytes;
import cn.com.quavilia.rsmultipleserverupload.utils.SwithDataUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each data file kind the app parses, built here from known values with the app's own writers.
 */
@RunWith(RobolectricTestRunner.class)
public class DataFileTest {

    /**
     * Copies the parts one after another from pos. pos is a local copy, so the caller's offset
     * does not move and each call must give its own start. A part that runs past the end of d
     * makes System.arraycopy throw, which fails the test rather than truncating the file.
     */
    private static void put(byte[] d, int pos, byte[]... parts) {
        for (byte[] p : parts) {
            System.arraycopy(p, 0, d, pos, p.length);
            pos += p.length;
        }
    }

    /**
     * Packs eight 16-bit values, each written by BitConverter, into 16 bytes. The third value
     * never appears in the expected times: (…, 3, 2, 5, 14, 7, 9, 0) reads back as month 3, day 5,
     * 14:07:09. Fewer than eight values throw.
     */
    private static byte[] systemTime(int... v) {
        byte[] t = new byte[16];
        for (int i = 0; i < 8; i++) put(t, i * 2, BitConverter.GetBytes((short) v[i]));
        return t;
    }

    /**
     * Appends zero bytes until the buffer is exactly size long, so the next field starts at a
     * fixed offset whatever the fields before it took. It measures the buffer through ToBytes. A
     * buffer already past size gives a negative array length and throws.
     */
    private static void padTo(FileBytes fb, int size) {
        fb.Save(new byte[size - fb.ToBytes().length]);
    }

    @Test
    public void sssDocReadsLowStrainFileAndWp2FormRoundTrips() throws Exception {
        // The samples include both 16-bit extremes, so a sign or byte-order slip in reading shows
        // up in the channel comparisons.
        short[] wave = {7, 100, -200, 32767, -32768, 5};
        // 720 header bytes, then two channel blocks of 64 bytes plus two bytes per sample: 720 + 2
        // × (64 + 12) = 872.
        byte[] d = new byte[720 + 2 * (64 + wave.length * 2)];
        put(d, 0, "RS-V2.01(WP)".getBytes("GB2312"));
        put(d, 20, "一号工地".getBytes("GB2312"));
        put(d, 52, "SN-2024".getBytes("GB2312"));
        put(d, 148, "P12".getBytes("GB2312"));
        // From 164: concrete strength 30 (read back as "C30"), a short 1, the diameters 800 and
        // 600 (read back as "800×600"), then the test time, which ends at 192.
        byte[] diaA = BitConverter.GetBytes(800), diaB = BitConverter.GetBytes(600);
        put(d, 164, BitConverter.GetBytes((short) 30), BitConverter.GetBytes((short) 1), diaA, diaB,
                systemTime(2024, 3, 2, 5, 14, 7, 9, 0));
        // The 1 at 192 comes before longitude 120.5 and latitude 30.25. This is the same
        // flag-then-two-doubles GPS layout the other files here use, and the machine id follows at
        // 209.
        d[192] = 1;
        put(d, 193, BitConverter.doubleToBytes(120.5), BitConverter.doubleToBytes(30.25), "WP2-001".getBytes("GB2312"));
        // At 337: two floats, of which 3800 is read as pileVelocity, then the channel count 2 at
        // 345.
        put(d, 337, BitConverter.GetBytes(12.5f), BitConverter.GetBytes(3800f), BitConverter.GetBytes((short) 2));
        // Each channel block holds sample rate 20 as its second float, the sample count at +8, its
        // own time at +20 and the samples from +64. The seconds are 9 + c, so channel 1 reads
        // 14:07:10.
        for (int c = 0, pos = 720; c < 2; c++, pos += 64 + wave.length * 2) {
            put(d, pos, BitConverter.GetBytes(1f), BitConverter.GetBytes(20f), BitConverter.GetBytes((short) wave.length));
            put(d, pos + 20, systemTime(2024, 3, 2, 5, 14, 7, 9 + c, 0));
            for (int n = 0; n < wave.length; n++) put(d, pos + 64 + n * 2, BitConverter.GetBytes(wave[n]));
        }

        SssDoc wp = new SssDoc(d, "P12.sss");
        assertEquals(SssDoc.MachineType.WP, wp.machineType);
        assertEquals("一号工地|SN-2024|P12|C30|800×600|2024-03-05 14:07:09|WP2-001",
                wp.projectSite + "|" + wp.serialNo + "|" + wp.pileNo + "|" + wp.concreteStrength + "|"
                        + wp.pileDiameter + "|" + wp.testTime + "|" + wp.machineId);
        assertEquals(30.25, wp.gpsLatitude, 0);
        assertEquals(3800f, wp.pileVelocity, 0);
        assertEquals("2024-03-05 14:07:10", wp.channels[1].sampleTime);
        assertEquals(20f, wp.channels[1].sampleRate, 0);

        // Converted from a clone so that d stays the original WP bytes for the round-trip check at
        // the end.
        byte[] wp2Bytes = SwithDataUtil.switchWPToWP2("WP2-001", d.clone());
        SssDoc wp2 = new SssDoc(wp2Bytes, "P12.sss");
        assertEquals(SssDoc.MachineType.WP2, wp2.machineType);
        for (int c = 0; c < 2; c++) {
            // After conversion, both SssDoc and PileRecord must read the WP2 file's samples
            // exactly as the WP file gave them.
            assertArrayEquals(wp.channels[c].sourceData, wp2.channels[c].sourceData, 0);
            assertArrayEquals(wp.channels[c].sourceData, new PileRecord(wp2Bytes, "P12.sss").channels[c].samples, 0);
        }
        // Converting back must restore every byte, so the WP-to-WP2 step loses nothing the WP file
        // holds.
        assertArrayEquals(d, SwithDataUtil.switchWP2ToWP(wp2Bytes));
    }

    /** An edition-7 .sbe (RS-ST01E): one section of two nodes, each with the given 512 samples. */
    private static byte[] sbeEditionSeven(short[] wave, String testTime, String pourTime) {
        FileBytes fb = new FileBytes();
        fb.Save("RS-ST01E", 10);
        fb.Save((byte) 7);
        fb.Save("b".repeat(32), 33);
        // The sixth string is the pour time. The pour-time test passes a date there and reads it
        // back. The export test leaves it empty, and the parsed pour time then falls back to the
        // test date.
        for (String s : new String[]{"SN-7", "JOB-1", "ST01E-9", "桩3", testTime, pourTime, "C35"}) fb.Save(s);
        fb.Save((byte) 1);
        fb.Save(120.5);
        fb.Save(30.25);
        // 1200 and 1000 come back as pileDiameterHeight and pileDiameterWidth.
        for (int v : new int[]{1200, 1000, 1, 8}) fb.Save(v);
        for (float v : new float[]{39f, 50f, 48f, 30f, 5.12f, 1.48f}) fb.Save(v);
        // 25000 is read as pileLength 25.0, a thousandth of the stored value.
        for (int v : new int[]{25000, 500, 0}) fb.Save(v);
        fb.Save((byte) 3);
        fb.Save(60);
        fb.Save("A");
        fb.Save("B");
        for (byte v : new byte[]{0, 1, 2, 16}) fb.Save(v);
        fb.Save(10f);
        fb.Save(1);
        fb.Save((byte) 1);
        fb.Save(60f);
        fb.Save(2f);
        fb.Save("s".repeat(32), 33);
        fb.Save("1-2");
        fb.Save((byte) 0);
        fb.Save(0);
        fb.Save(500);
        fb.Save((short) 800);
        fb.Save(0.5f);
        fb.Save(10f);
        fb.Save(new byte[]{0, 16, 0});
        fb.Save(2);
        // Node n gets its name "N" + n from the 8-byte field, time 200 + n and depth 5000 + 200 n,
        // so node 1 reads N1, 201.0 and 5200.
        for (int n = 0; n < 2; n++) {
            fb.Save("n" + n, 33);
            fb.Save("2024-03-05 14:07:0" + n);
            fb.Save(1.5f);
            fb.Save(0.2f);
            fb.Save(30f);
            fb.Save("N" + n, 8);
            fb.Save(0.5f);
            fb.Save((byte) 0);
            fb.Save(20f);
            fb.Save(new byte[8]);
            fb.Save(200f + n);
            fb.Save(1f);
            fb.Save(35000f);
            fb.Save(800);
            fb.Save(5000 + 200 * n);
            // Samples are stored as 16-bit values here. Edition 6 keeps one byte each, as the
            // clamp check in the export test shows.
            for (short w : wave) fb.Save(w);
        }
        return fb.ToBytes();
    }

    @Test
    public void sbeDocEditionSevenIsExportedAsEditionSix() throws Exception {
        short[] wave = new short[512];
        // i % 7 − 3 runs from −3 to 3, so the samples span −9000 to 9000 in steps of 3000, enough
        // to leave the byte range after scaling.
        for (int i = 0; i < wave.length; i++) wave[i] = (short) ((i % 7 - 3) * 3000);
        SbeDoc seven = new SbeDoc(sbeEditionSeven(wave, "2024-03-05", ""));
        // The pour time was empty, so the parsed value is the test date with 00:00:00 added.
        assertEquals("2024-03-05 00:00:00", seven.pourTime);
        assertEquals("桩3|ST01E-9|1200×1000|25.0", seven.pileNo + "|" + seven.machineId + "|"
                + seven.pileDiameterHeight + "×" + seven.pileDiameterWidth + "|" + seven.pileLength);
        assertEquals(4000f, seven.sections[0].nodes[0].V, 0);

        // Edition 6 is parsed back from the export. Text fields, GPS, diameter and the section's
        // nodes must carry over unchanged.
        SbeDoc six = new SbeDoc(seven.ToEditionSixBytes());
        assertEquals(SbeDoc.EDITION_SIX, six.edition);
        assertEquals(seven.baseInfoId + seven.serialNo + seven.jobNumber + seven.pourTime + seven.concreteStrength,
                six.baseInfoId + six.serialNo + six.jobNumber + six.pourTime + six.concreteStrength);
        assertEquals(30.25, six.gpsLatitude, 0);
        assertEquals(1200, six.pileDiameterHeight);
        SbeDoc.NodeData node = six.sections[0].nodes[1];
        assertEquals("1-2|N1|2024-03-05 14:07:01|5200|201.0", six.sections[0].sectionName + "|" + node.name
                + "|" + node.sampleTime + "|" + node.depth + "|" + node.time);
        // Edition 6 keeps each sample as sample / 64 clamped to −128..127: 3000 gives 46, 9000
        // gives 140 and is clamped to 127, and −9000 becomes −128.
        for (int i = 0; i < wave.length; i++) assertEquals(Math.max(-128, Math.min(127, wave[i] / 64)), node.wave[i]);
        assertArrayEquals(node.wave, new SbeDoc(six.ToEditionSixBytes()).sections[0].nodes[1].wave); // edition 6 exported again
    }

    @Test
    public void sbeDocPourTimeIsTheGivenPourTimeNotTheTestTime() throws Exception {
        SbeDoc doc = new SbeDoc(sbeEditionSeven(new short[512], "2024-03-05 14:07:09", "2024-03-01"));
        // Only the given pour date counts. getPourTimeWithHHmmss adds 00:00:00 to it, and the test
        // time's clock plays no part.
        assertEquals("2024-03-01 00:00:00", doc.getPourTimeWithHHmmss());
    }

    /** One PTE text block: tag, level, character count, the text in UTF-16LE. */
    private static void pteBlock(FileBytes fb, int tag, int level, String text) throws Exception {
        fb.Save((byte) tag);
        fb.Save((byte) level);
        fb.Save((short) text.length());
        // text.length() counts UTF-16 units, so the count written equals the byte length divided
        // by two.
        fb.Save(text.getBytes("UTF-16LE"));
    }

    @Test
    public void pteTextBlocksReadUtf16CharactersWithHighLowBytes() throws Exception {
        FileBytes fb = new FileBytes();
        // Tag 3 appears at levels 1 and 3, and the pile number must come from the level-3 block.
        // The blocks with count 0 must be passed over without shifting the reader.
        pteBlock(fb, 3, 1, "PITE");
        pteBlock(fb, 2, 2, "工地");
        pteBlock(fb, 0, 3, "");
        pteBlock(fb, 3, 3, "一号桩"); // 号 is F7 53 in UTF-16LE
        pteBlock(fb, 1, 3, "");

        SssDoc doc = new SssDoc(fb.ToBytes(), "一号桩.pte");
        // The site comes from the tag-2 block and the pile number from the later tag-3 block.
        // PileRecord must read the same two values.
        assertEquals("工地|一号桩", doc.projectSite + "|" + doc.pileNo);
        PileRecord record = new PileRecord(fb.ToBytes(), "一号桩.pte");
        assertEquals("工地|一号桩", record.projectName + "|" + record.pileNo);
    }

    @Test
    public void mtDataGoesToTheShowJsonAndBack() throws Exception {
        FileBytes fb = new FileBytes();
        fb.Save("RS-RBMT", 16);
        fb.Save("工地", 32);
        fb.Save("SN-MT", 32);
        fb.Save(new byte[62]);
        fb.Save((short) 0);
        fb.Save("H1", 16);
        for (int v : new int[]{1, 3, 50, 100}) fb.Save(v);
        for (short v : new short[]{1, 5, 30}) fb.Save(v);
        for (int v : new int[]{2, 3, 4}) fb.Save(v);
        fb.Save(new byte[20]);
        fb.Save("MT-01", 16);
        fb.Save("张三", 16);
        fb.Save("JOB-2", 32);
        fb.Save(new byte[64]);
        fb.Save(systemTime(2024, 3, 2, 5, 14, 7, 9, 0));
        fb.Save((byte) 1);
        fb.Save(120.5);
        fb.Save(30.25);
        // The last of these five ints, 2, is what RsMtData reports as plus.
        for (int v : new int[]{10, 20, 30, 40, 2}) fb.Save(v);
        fb.Save("桩7", 16);
        fb.Save((byte) 0);
        // The point records start at 720.
        padTo(fb, 720);
        // Each of the three point records has four ints (3i, 4i, 100 + i, 1000 i), then two shorts
        // (10 + i, 90 + i).
        for (int i = 0; i < 3; i++) {
            for (int v : new int[]{3 * i, 4 * i, 100 + i, 1000 * i}) fb.Save(v);
            fb.Save((short) (10 + i));
            fb.Save((short) (90 + i));
        }

        MtData mt = new MtData(fb.ToBytes(), "H1.mt3");
        assertEquals("SN-MT|H1|MT-01|JOB-2|2024-03-05 14:07:09|桩7",
                mt.serialNo + "|" + mt.holeNo + "|" + mt.machineId + "|" + mt.jobNumber + "|" + mt.testTime + "|" + mt.pileNo);
        RsMtData show = new RsMtData(mt.toRsFileShowJson());
        assertEquals(3, show.pointMax);
        assertEquals(30.25, show.gpsLatitude, 0);
        assertEquals(2, show.plus);
        // deep takes the fourth int. Only its first three entries are compared, and headAngle is
        // compared the same way, so those arrays may be longer than the point count, while Z and H
        // must be exactly three long.
        assertArrayEquals(new int[]{0, 1000, 2000}, java.util.Arrays.copyOf(show.deep, 3));
        assertArrayEquals(new int[]{100, 101, 102}, show.Z);
        assertArrayEquals(new int[]{90, 91, 92}, java.util.Arrays.copyOf(show.headAngle, 3));
        // H matches the length of (3i, 4i): 0, 5, 10. For example, 3 and 4 give 5.
        assertArrayEquals(new int[]{0, 5, 10}, show.H);
    }

    /**
     * Fixed-width head shared by both drill-hole files, which differ here only in the header
     * string. The final 0.2 is read as CzData.pulleyDiameter.
     */
    private static FileBytes drillHead(String header) {
        FileBytes fb = new FileBytes();
        fb.Save(header, 40);
        fb.Save("桩9", 70);
        fb.Save("2024-03-05 14:07:09", 90);
        fb.Save("检测单位", 120);
        fb.Save("工程", 120);
        fb.Save(30.5);
        fb.Save(1200);
        fb.Save(0.5);
        fb.Save("2024-03-01 08:00:00", 90);
        fb.Save(10);
        fb.Save(0.2);
        return fb;
    }

    @Test
    public void drillHoleFilesReadPointsImagesAndFileData() throws Exception {
        FileBytes ck = drillHead("RS-BL04B-kj");
        // Seven doubles, 1 to 7; factorB24 is the last, 7.0.
        for (int i = 0; i < 7; i++) ck.Save(1.0 + i);
        ck.Save((byte) 0);
        // The padding puts serial number and machine id at 740 and the point table at 840.
        padTo(ck, 740);
        ck.Save("SN-CK", 16);
        ck.Save("CK-01", 24);
        ck.Save((byte) 1);
        ck.Save(120.5);
        ck.Save(30.25);
        padTo(ck, 840);
        // 2 points, 4 channels. Each point has a depth float, an azimuth int and one float per
        // channel (10 c + p), so channel 3 at point 1 gives 31. The point's azimuth 90 p shows up
        // in every channel.
        ck.Save(2);
        ck.Save(4);
        for (int p = 0; p < 2; p++) {
            ck.Save(1.5f * p);
            ck.Save(90 * p);
            for (int c = 0; c < 4; c++) ck.Save(10f * c + p);
        }
        // Five doubles, 20 to 24; verticality is the last.
        for (int i = 0; i < 5; i++) ck.Save(20.0 + i);
        // Count-prefixed byte blocks. The arm image {1, 2, 3} comes back as Base64 "AQID" and the
        // empty hole image as "", then the raw file data {9, 8}.
        ck.Save(3);
        ck.Save(new byte[]{1, 2, 3});
        ck.Save(0);
        ck.Save(2);
        ck.Save(new byte[]{9, 8});

        CkData ckData = new CkData(ck.ToBytes());
        assertEquals("桩9|SN-CK|CK-01|检测单位|2024-03-01 08:00:00", ckData.pileNo + "|" + ckData.serialNo + "|"
                + ckData.machineId + "|" + ckData.testUnit + "|" + ckData.drillingTime);
        assertEquals(7.0, ckData.factorB24, 0);
        assertEquals(30.25, ckData.gpsLatitude, 0);
        assertEquals(31.0, ckData.ckChannels[3].armAngle[1], 0);
        assertEquals(90, ckData.ckChannels[2].azimuth[1]);
        assertEquals(24.0, ckData.ckAnalysisData.verticality, 0);
        assertEquals("AQID|", ckData.ckAnalysisData.armImage + "|" + ckData.ckAnalysisData.holeImage);
        assertArrayEquals(new byte[]{9, 8}, ckData.fileData);

        FileBytes cz = drillHead("RS-BL04B-sed");
        cz.Save((byte) 1);
        // The CZ layout pads to 640 and 740 where CK used 740 and 840.
        padTo(cz, 640);
        cz.Save("SN-CZ", 16);
        cz.Save("CZ-01", 24);
        cz.Save((byte) 1);
        cz.Save(120.5);
        cz.Save(30.25);
        padTo(cz, 740);
        // 2 points of (int length 100 p, float 1.25 p, float 0.5 + p). pressure is the third
        // value, so point 1 reads 1.5, not 1.25.
        cz.Save(2);
        for (int p = 0; p < 2; p++) {
            cz.Save(100 * p);
            cz.Save(1.25f * p);
            cz.Save(0.5f + p);
        }
        // Thickness 15, then the sdt image {7, 7}, read as Base64 "Bwc=", then the file data {5}.
        cz.Save(15);
        cz.Save(2);
        cz.Save(new byte[]{7, 7});
        cz.Save(1);
        cz.Save(new byte[]{5});

        CzData czData = new CzData(cz.ToBytes());
        // fileName is built from the pile number plus ".sdt".
        assertEquals("桩9|SN-CZ|CZ-01|桩9.sdt", czData.pileNo + "|" + czData.serialNo + "|" + czData.machineId + "|" + czData.fileName);
        assertEquals(0.2, czData.pulleyDiameter, 0);
        assertEquals(100, czData.czChannel.length[1]);
        assertEquals(1.5, czData.czChannel.pressure[1], 0);
        assertEquals(15, czData.czAnalysisData.thickness);
        assertEquals("Bwc=", czData.czAnalysisData.sdtImage);
        assertArrayEquals(new byte[]{5}, czData.fileData);
    }
}
