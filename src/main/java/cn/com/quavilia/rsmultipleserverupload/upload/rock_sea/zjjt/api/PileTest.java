/*
 * Sends a PileTest request for one sampling serial number. The request carries a callback URL and
 * an empty SamplingScheme alongside the credentials. The attempts follow the same retry loop as
 * the other requests, and the method returns the last status. getCallBackUrl builds the callback
 * address with a check token derived from an MD5 digest of the web address and serial number.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.zjjt.api;

import android.util.Log;

import cn.com.quavilia.rsmultipleserverupload.utils.MD5;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PileTest extends ZjjtBase {
    private final String PileTest = "PileTest";
    private int mTryTimes = 0;

    public boolean pileTest(String webIP, int type, String serialNumber){
        mTryTimes = 0;
        result = false;

        JSONObject json = null;
        try{
            json = new JSONObject(VerificationTest.JSON);

            //生成数组
            JSONArray array = new JSONArray();
            // A null serial number sends an empty array, and the callback URL then gets an empty
            // sn value.
            if(serialNumber != null){
                array.put(serialNumber);
            }
            json.put("SamplingSerialNumber",array);
            json.put("CallbackUrl",getCallBackUrl(webIP,type,serialNumber == null?"":serialNumber));
            json.put("SamplingScheme","");
        }catch(JSONException e){
            // A body-building failure returns false without contacting the server.
            return false;
        }

        while(mTryTimes < TRY_TIMES){
            try {
                result = sendMessage(PileTest,json.toString());
                if(result == true){
                    break;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mTryTimes++;
        }

        Log.i("提交结果", "result:" + result + ",resultMessage:" + resultMessage);

        return result;
    }

    private String getCallBackUrl(String webIP, int type, String serialNumber){
        String result = String.format("%s/query/dataurl/?act=view&type=%d&sn=%s&t=%s",
                webIP, type, serialNumber,
                MD5.getMD5(String.format("%s%s", webIP, serialNumber)).toUpperCase().substring(8, 24));
        return result;
    }
}
