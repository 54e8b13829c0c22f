/*
 * Shared base for one server's upload services. Each constructor loads the customer id from
 * preferences. addSignature stamps a parameter object with that id, the current time and an
 * RSA-encoded signature over both. getMessageByResultCode turns a SendResult code into display
 * text. The protected path constants are relative endpoint names with no leading slash.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.san_he.rsm_api_dongguan;

import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.Server;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.upload.base.SendResult;
import cn.com.quavilia.rsmultipleserverupload.upload.base.UploadService;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.RsListener;
import cn.com.quavilia.rsmultipleserverupload.utils.RsPreference;
import cn.com.quavilia.rsmultipleserverupload.utils.RsaUtil;
import cn.com.quavilia.rsmultipleserverupload.utils.TimeUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class DgswService extends UploadService {

    /**
     * Key handed to RsaUtil.getRsaEncodeString; within this class only addSignature uses it.
     */
    protected final String KEY =
            "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDidOLfPPO9u+cd0ZBWM2EYdNY7f" +
            "PApbyF6jp+GTWBB5fh8T7o71EFpEStMVkynfgBPmxj5fccwVz3FWoslFWR2jvKWK+" +
            "Ysl041jddlxFttpNCmQvaYn1IF3FjYa/AlET48gkUU8M72C32Bpt66WLn+N8MsKBf" +
            "u5ADqJ4P+sin1BwIDAQAB";

    protected final String URL_NAME_CUSTOMER_ID_CHECK = "xcjc/data/checkAuth";
    protected final String URL_NAME_MACHINE_ID_CHECK = "xcjc/data/checkMachine";
    protected final String URL_NAME_GET_SYSTEM_TIME = "xcjc/data/getNowDate";
    protected final String URL_NAME_GET_PLAN_LIST = "xcjc/data/downPlanData";
    protected final String URL_NAME_GET_DY_BASE = "xcjc/data/uploadLowStrain";
    protected final String URL_NAME_GET_DY_CHANNEL = "xcjc/data/upLowStrainData";
    protected final String URL_NAME_GET_GY_ALL = "xcjc/data/uploadHighStrain";
    protected final String URL_NAME_GET_SB_BASE = "xcjc/data/uploadSonicWave";
    protected final String URL_NAME_GET_SB_SECTION = "xcjc/data/uploadSonicWaveFace";
    protected final String URL_NAME_GET_SB_NODE = "xcjc/data/uploadSonicWaveData";
    protected final String URL_NAME_COMMIT_PILE = "xcjc/data/uploadPlanXmData";
    protected final String URL_NAME_COMMIT_PLAN = "xcjc/data/uploadPlanData";

    /**
     * Stays null until a constructor reads the preference key rs_set_sh_customer_id. The value is
     * sent in plain form as customerId and also inside the signed text.
     */
    protected String customerId = null;

    /**
     * Assigns server before calling getUrl. The listener-based constructor below instead leaves
     * that setup to the superclass.
     */
    public DgswService(Server server) {
        this.server = server;
        this.url = getUrl();
        customerId = new RsPreference().getString("rs_set_sh_customer_id");
    }

    public DgswService(RsListener rsListener, FileInfo fileInfo,
                       ServerInfo serverInfo) {
        super(rsListener, fileInfo, serverInfo);
        customerId = new RsPreference().getString("rs_set_sh_customer_id");
    }

    /**
     * 给参数添加签名
     *
     * @param params 参数JSON对象
     */
    protected void addSignature(JSONObject params) {

        try {
            // The time is read once, so the signed text and the systemTime field carry the same
            // value. For example, customer 42 at time T signs "42_T" and sends systemTime T.
            String thisTime = TimeUtil.getShCurrentTime();
            params.put("signature", RsaUtil.getRsaEncodeString(KEY,
                    customerId + "_" + thisTime));
            params.put("systemTime", thisTime);
            params.put("customerId", customerId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据相应码给出返回信息
     */
    protected String getMessageByResultCode(SendResult sendResult) {
        // Codes -100000 to -100006 describe local request failures. The codes -3 to 3, except 0,
        // echo the server's own message. 0 is success. Any other code, e.g. -5, is shown as
        // another error followed by the server message.
        switch (sendResult.resultCode) {
            case -100000:
                return "请求时异常[不能解析的主机URL地址]";
            case -100001:
                return "请求时异常[无法连接至对应的主机]";
            case -100002:
                return "请求时异常[无法获取数据输出流]";
            case -100003:
                return "请求时异常[无法将数据写入对应的输出流]";
            case -100004:
                return "请求时异常[无法获取到响应码]";
            case -100005:
                return "请求时异常[无法获取数据输入流]";
            case -100006:
                return "请求时异常[响应的结果不是标准的JSON格式]";
            case -3:
            case -2:
            case -1:
            case 1:
            case 2:
            case 3:
                return "服务器反馈[" + sendResult.resultMessage + "]";
            case 0:
                return "成功";
        }
        return "服务器反馈[其他错误:" + sendResult.resultMessage + "]";
    }
}
