/*
 * Builds a fixed sample BjdInfo report holding eight piles and keeps its string form in
 * resultText. parseBytes is the entry point: it decodes the bytes only to choose the apply method.
 * Once resultText is non-null, whether set by a parse or by recordResult, later parses do nothing.
 */
package app.comm.model;

import app.comm.protocol.ByteUtil;
import app.comm.protocol.DateUtil;

import cn.com.quavilia.rs_normal_upload.domain.BjdInfo;
import cn.com.quavilia.rs_normal_upload.domain.PileInfo;

import java.util.ArrayList;

public class BjdUploader {

    public int callCount = 0;
    public String resultText = null;

    /**
     * Every header value is fixed except the number and apply time. The number is "BJXG" followed
     * by the compact timestamp.
     */
    private BjdInfo buildBjdInfo() {
        BjdInfo bjdInfo = new BjdInfo();
        bjdInfo.setStructName("GCName");
        bjdInfo.setSectName("BDName");
        bjdInfo.setSiteName("GDName");
        bjdInfo.setPierNum("DName");
        bjdInfo.setNumber("BJXG" + DateUtil.compactTimestamp());
        bjdInfo.setApplyTime(DateUtil.currentDateTime());
        bjdInfo.setConcreteStrength((short) 30);
        bjdInfo.setPileDiameter(500);

        ArrayList<PileInfo> pileInfoList = new ArrayList<PileInfo>();
        // Creates piles with ids 0 to 7 and numbers "K0" to "K7", all sharing the same design
        // values.
        for (int i = 0; i < 8; i++) {
            PileInfo pileInfo = new PileInfo();
            pileInfo.setPileId(i);
            pileInfo.setPileNo("K" + i);
            pileInfo.setDate(DateUtil.todayDate());
            pileInfo.setDesPileLength(18.0f);
            pileInfo.setPileTopH(-16.0f);
            pileInfo.setPileBottomH(2.0f);
            pileInfo.setDesVolume(120.0f);
            pileInfo.setActualvolume(118.0f);
            pileInfoList.add(pileInfo);
        }
        bjdInfo.setPileInfoList(pileInfoList);
        return bjdInfo;
    }

    public void recordResult(String value) {
        callCount++;
        resultText = value;
    }

    public void parseBytes(byte[] data) {
        // recordResult(null) clears this guard, which lets the next parse run again.
        if (resultText != null) {
            return;
        }

        BjdInfo bjdInfo = buildBjdInfo();
        // Upper-casing means a lowercase "cs" in the data also selects method 3.
        String text = ByteUtil.bytesToGbkString(data).toUpperCase();
        // apply method 3 when the data mentions "CS", otherwise 1
        bjdInfo.setApplyMethod(text.contains("CS") ? (byte) 3 : (byte) 1);
        resultText = bjdInfo.toString();
    }
}
