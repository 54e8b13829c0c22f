/*
 * Tells the server which sampling bills have been called. It builds the body from the credential
 * JSON plus a SampleBills array of serial numbers, posts it with up to TRY_TIMES attempts, and
 * returns the status of the last attempt.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.zjjt.api;

import android.util.Log;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationSampleBillCalled extends ZjjtBase{

    private final String  NotificationSampleBillCalled= "NotificationSampleBillCalled";

    private int mTryTimes = 0;

    /**
     * serialNumber must not be null; an empty array sends an empty SampleBills list. The method
     * returns false without sending if the body cannot be built.
     */
    public boolean submit(String[] serialNumber){
        mTryTimes = 0;
        result = false;

        JSONObject json = null;
        try{
            json = new JSONObject(VerificationTest.JSON);

            //生成数组
            JSONArray array = new JSONArray();
            for(int i = 0; i < serialNumber.length; i++){
                array.put(serialNumber[i]);
            }
            json.put("SampleBills",array);

        }catch(JSONException e){
            e.printStackTrace();
            return false;
        }

        // The loop stops at the first true status; a network or response-parse failure uses up an
        // attempt just as a false status does.
        while(mTryTimes < TRY_TIMES){
            try {
                result = sendMessage(NotificationSampleBillCalled,json.toString());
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
}
