/*
 * Turns a parsed sonic-wave document into JSON upload messages and sends them through the
 * inherited SOAP calls. uploadFile parses the raw data into an SbeDoc, builds one basic-info
 * message plus one message per non-null section, adds their count to the progress total, and calls
 * SendMessages. SendMessages logs in first, then sends basic info, then the section data, so the
 * server-returned BasicInfoId is stored before the section messages need it. Two per-step flags
 * stop a step that already succeeded from being sent again.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.xin_hua_tong;

import android.util.Base64;
import android.util.Log;

import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.SbeDoc;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.RsListener;
import cn.com.quavilia.rsmultipleserverupload.utils.JsonMessage;

public class XHTSb extends XHTZJSCService {

    /**
     * Built by InitMessages; the channel array has one slot per section, and a slot stays null
     * where the section is null.
     */
    JsonMessage mAddShengBoBasicInfo = null;
    JsonMessage[] mAddShengBoChannelData = null;

    private int[] mWaveSendMsgsCount = new int[]{0, 0};                 //各类声波消息的数量
    private boolean[] mSendStatus = new boolean[]{false, false};        //上传成功的标记，防止重复上传声波文件中的节数据。

    public XHTSb(RsListener rsListener, FileInfo fileInfo, ServerInfo serverInfo) {
        super(rsListener, fileInfo, serverInfo);
    }

    /**
     * Fills both message fields and the per-kind counts; a null document leaves every field
     * unchanged. Logging the basic-info JSON without a null check is sound because a non-null
     * document always yields a basic-info message.
     */
    private void InitMessages(SbeDoc sbeDoc) {

        if (sbeDoc == null) return;
        mAddShengBoBasicInfo = CreateShengBoBasicInfoJsonMessage(sbeDoc);
        mAddShengBoChannelData = CreateShengBoChannelDataJsonMessage(sbeDoc);
        Log.i("新华通-基本信息",mAddShengBoBasicInfo.json);
        if (mAddShengBoChannelData != null) {
            for (int i=0;i<mAddShengBoChannelData.length;i++){
                if (mAddShengBoChannelData[i] == null) continue;    //略过为空的section数据
                Log.i("新华通-剖面信息",mAddShengBoChannelData[i].json);
            }
        }

        mWaveSendMsgsCount[WAVE_START_MESSAGE] = mAddShengBoBasicInfo == null ? 0 : 1;         //声波基本数据
        // The count uses the full array length, so null section slots are counted too.
        mWaveSendMsgsCount[WAVE_CRITICAL_MESSAGE] = mAddShengBoChannelData == null ? 0 : mAddShengBoChannelData.length;         //声波可疑节数据
    }

    @Override
    public void uploadFile() {
        super.uploadFile();

        if (server == null) {
            rsListener.onEnd(serverInfo, fileInfo, -4, "无法在服务器集合中找到对应的服务器元素，请获取服务器列表后再次上传");
            return;
        }

        // 解析SbeDoc数据.
        sbeDoc = null;
        // A parse failure ends the upload with -1005 before any message is built or any login is
        // tried.
        try {
            sbeDoc = new SbeDoc(data);
        } catch (Exception e) {
            e.printStackTrace();
            rsListener.onEnd(serverInfo, fileInfo, -1005, "发送数据时--无法将Data转换为SbData对象");
            return;
        }

        this.InitMessages(sbeDoc);

        // One progress unit for basic info plus one per channel slot, e.g. 3 sections give 4
        // units.
        this.progressTotalLength += mAddShengBoBasicInfo == null ? 0 : 1;
        this.progressTotalLength += mAddShengBoChannelData == null ? 0 : mAddShengBoChannelData.length;

        SendMessages();
    }


    /**
     * Stops at the first failing step and reports its code through onEnd; later steps are then not
     * tried.
     */
    public void SendMessages() {

        if (SendLogin() != 0) {
            rsListener.onEnd(serverInfo, fileInfo, -1008, "发送超声波基本数据时--无法登陆");
            return;
        }

        // When the flag is already set, the step is skipped but progress still advances below.
        if (!mSendStatus[WAVE_START_MESSAGE]) {
            int res = SendShengBoBasicInfo();     /* 发送声波基本信息*/
            if (res != 0) {
                rsListener.onEnd(serverInfo, fileInfo, res, "发送超声波基本数据时--服务器返回的错误");
                return;
            } else
                mSendStatus[WAVE_START_MESSAGE] = true;
        }

        // Integer percentage, e.g. total 4 and current 1 give 25; Math.min caps it at 100 if
        // current ever exceeds total.
        this.progressCurrentLength++;
        if (this.progressTotalLength == 0)         /* 为了防止分母为0 */
            rsListener.onProgress(0);
        else
            rsListener.onProgress(Math.min(this.progressCurrentLength * 100 / this.progressTotalLength, 100));

        if (!mSendStatus[WAVE_CRITICAL_MESSAGE]) {
            int res = SendShengBoChannelData();  /*发送声波可疑剖面数据*/
            // Any non-zero result ends the upload. Only a zero result marks the step as done.
            if (res != 0) {
                rsListener.onEnd(serverInfo, fileInfo, res, "发送超声波剖面数据时--服务器返回的错误");
                return;
            } else
                mSendStatus[WAVE_CRITICAL_MESSAGE] = true;
        }
        // Adds the whole channel-slot count at once, e.g. 1 + 3 = 4 of 4 gives 100.
        this.progressCurrentLength += mAddShengBoChannelData == null ? 0 : mAddShengBoChannelData.length;
        if (this.progressTotalLength == 0)
            rsListener.onProgress(0);
        else
            rsListener.onProgress(this.progressCurrentLength * 100 / this.progressTotalLength <= 100 ? this.progressCurrentLength * 100 / this.progressTotalLength : 100);
    }


    /**
     * 发送超声波基本信息
     */

    public int SendShengBoBasicInfo() {
        Log.i("##########发声波Basic","");
        if (mAddShengBoBasicInfo == null)
            return -3;     //无基本信息

        int res = 0;
        // Up to five attempts; the first zero result returns at once, otherwise the fifth
        // attempt's code is returned.
        for (int i = 5; i > 0; i--) {
            res = SendMessage(mAddShengBoBasicInfo);
            if (res == 0)      //头信息发送成功
                return 0;
        }
        return res;
    }

    /**
     * 发送超声波剖面数据
     */
    public int SendShengBoChannelData() {


        Log.i("##########发送声波Data数据","SendShengBoChannelData");
        // Missing section data counts as success, so basic info alone can complete an upload.
        if (mAddShengBoChannelData == null) return 0;

        int res = 0;
        int msgcount = mAddShengBoChannelData.length;
        if (msgcount == 0) return 0; //无可疑节
        Log.i("########循环次数msgcount",""+msgcount);

        int success_count = 0;
        int lastFailure = 0;                //最近一次发送失败的结果码

        for (int i = 0; i < msgcount; i++) { //剖面数量
            Log.i("##########发送Data次数"+i,"SendShengBoChannelData");

            // A skipped slot does not raise success_count, but every non-null section has been
            // sent once the loop completes.
            if (mAddShengBoChannelData[i] == null) continue;

            // Each section gets up to five attempts, and the first success moves on to the next
            // section.
            for (int j = 5; j > 0; j--) {
                res = SendMessage(mAddShengBoChannelData[i]);
                Log.i("#####单次发送结果码",""+res);
                if (res == 0) {
                    success_count++;               //成功计数
                    break;
                }
                lastFailure = res;
            }

            // After five failures, res holds the last failure code and the remaining sections are
            // not sent. A null slot leaves res at the previous section's value, which is zero
            // whenever it is reached.
            if (res != 0)    //5次发送失败，停止继续发送
                return res;
        }
        // Reaching this point means no section failed, so res is zero and both returns yield 0.
        if (success_count == msgcount)
            return res;      /*全部发送成功*/
        return 0;
    }

    /**
     * Backslashes are doubled before quotes are escaped; the reverse order would double the
     * backslash just added for each quote, e.g. a"b must become a\"b. A null input stays null, and
     * concatenation then writes the text null inside the quotes.
     */
    private static String escapeJson(String s) {
        if (s == null) return null;
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }


    /**
     * 生产声波可疑剖面的Json包（其中带Base64后的节数据）
     */
    public JsonMessage[] CreateShengBoChannelDataJsonMessage(SbeDoc sbeDoc) {
        if (sbeDoc == null) return null;
        if (sbeDoc.secCount == 0) return null;

        // Slot index matches section index, so the array length equals secCount even when some
        // slots are left null. This assumes sections holds at least secCount entries.
        JsonMessage[] strs = new JsonMessage[sbeDoc.secCount];
        for (int i = 0; i < sbeDoc.secCount; i++) {
            SbeDoc.SectionData sectionData = sbeDoc.sections[i];

            if (sectionData == null) {                      //略过为空的section数据
                Log.d("#######略过", "" + i);
                continue;
            }

            strs[i] = CreateShengBoChannelDataJsonMessage2(sbeDoc.sysZeroTime, sectionData);
        }
        return strs;
    }


    /**
     * Builds the JSON by string concatenation in a fixed key order. Numbers are written with
     * Java's default float and int formatting, and DataVersion is always 1.
     */
    private JsonMessage CreateShengBoChannelDataJsonMessage2(float sysZeroTime, SbeDoc.SectionData sectionData) {
        JsonMessage jsonMessage = new JsonMessage();
        jsonMessage.methodName = "AddShengBoChannelData";
        jsonMessage.jsonKey = "Json";

        // Double quotes and backslashes in sectionName are escaped before insertion.
        String str1 = "\"SectionName\":\"" + escapeJson(sectionData.sectionName) + "\",";
        // TestMode, TubeDistance and SampleLength are truncated to int; Step is written as a
        // quoted string, unlike the numeric fields.
        String str2 = "\"TestMode\":" + (int) sectionData.testMode + ",";
        String str3 = "\"TubeDistance\":" + (int) sectionData.trl + ",";
        String str4 = "\"Step\":\"" + (int) sectionData.pulseStep + "\",";
        String str5 = "\"ZeroTime\":" + sysZeroTime + ",";
        String str6 = "\"SampleInterval\":" + sectionData.sampleRate + ",";
        String str7 = "\"SampleLength\":" + (int) sectionData.sampleLength + ",";
        String str8 = "\"NodesCount\":" + sectionData.nodeCount + ",";

        byte[] nodesByte = GetNodesBytes(sectionData);
        // NO_WRAP keeps line breaks out of the JSON string, and the Base64 alphabet has no quote
        // or backslash, so no escaping is needed.
        String temp_Base64Str = new String(Base64.encodeToString(nodesByte, Base64.NO_WRAP)); //将二进制编码为Base64编码
        String str9 = "\"SectionData\":\"" + temp_Base64Str + "\"";

        jsonMessage.json = "{" + str1 + str2 + str3 +
                str4 + str5 + str6 + str7 + str8 + "\"DataVersion\":" + 1 + "," + str9 + "}";
        return jsonMessage;
    }

    /**
     * 将所有节点的数据转换为二进制形式
     */
    public byte[] GetNodesBytes(SbeDoc.SectionData sectionData) {
        // With zero nodes the result is an empty array, which encodes to an empty SectionData
        // string.
        if (sectionData.nodeCount == 0) return new byte[0];

        // Every node is assumed to take the first node's size, sampleLength plus 24 bytes, e.g.
        // 1000 samples give 1024 bytes per node.
        int nodeSize = sectionData.nodes[0].sampleLength + 24;
        byte[] nodesBytes = new byte[sectionData.nodeCount * nodeSize];
        for (int i = 0; i < sectionData.nodeCount; i++) {                  //将节逐个写入内存
            byte[] nodeBytes = sectionData.nodes[i].toBytes();
            // Node i is written at offset i * nodeSize, e.g. node 2 at 2048 for 1024-byte nodes. A
            // toBytes result shorter than nodeSize makes arraycopy throw, and any extra bytes are
            // dropped.
            System.arraycopy(nodeBytes, 0, nodesBytes, i * nodeSize, nodeSize);
        }
        return nodesBytes;
    }


    /**
     * 生产声波基本数据的Json包(不包括节数据)
     */
    public JsonMessage CreateShengBoBasicInfoJsonMessage(SbeDoc sbeDoc) {
        // Builds the document-level JSON without any section data; the string fields pass through
        // escapeJson.
        if (sbeDoc == null) return null;

        JsonMessage jsonMessage = new JsonMessage();
        jsonMessage.methodName = "AddShengBoBasicInfo";
        jsonMessage.jsonKey = "Json";

        String str1 = "\"SerialNo\":\"" + escapeJson(sbeDoc.serialNo) + "\",";
        String str2 = "\"PileNo\":\"" + escapeJson(sbeDoc.pileNo) + "\",";
        String str3 = "\"TestTime\":\"" + escapeJson(sbeDoc.testTime) + "\",";
        String str4 = "\"PileLength\":" + sbeDoc.pileLength + ",";
        // The diameter value is quoted but not escaped.
        String str5 = "\"PileDiameter\":\"" + sbeDoc.pileDiameterHeight + "\",";
        String str6 = "\"ConcreteStrength\":\"" + escapeJson(sbeDoc.concreteStrength) + "\",";
        String str7 = "\"TubeCount\":" + (int) sbeDoc.tubeCount + ",";
        String str8 = "\"SectionCount\":" + sbeDoc.secCount + ",";
        // The step is scaled by 1.25 and truncated, e.g. 40 gives 50 and 41 gives 51 (from 51.25).
        String str9 = "\"Step\":" + (int) (sbeDoc.pulseStep * 1.25) + ",";
        String str10 = "\"Angle\":" + sbeDoc.angle + ",";
        String str11 = "\"GpsIsValid\":" + (int) sbeDoc.gpsIsValid + ",";
        String str12 = "\"GpsLongitude\":" + sbeDoc.gpsLongitude + ",";
        String str13 = "\"GpsLatitude\":" + sbeDoc.gpsLatitude + ",";
        // The last field carries no trailing comma, so the closing brace is appended directly.
        String str14 = "\"ShangGangZheng\":\"" + escapeJson(sbeDoc.jobNumber) + "\"";

        jsonMessage.json = "{" + str1 + str2 + str3
                + str4 + str5 + str6 + str7 + str8 + str9 + str10 + str11
                + str12 + str13 + str14 + "}";
        return jsonMessage;
    }
}
