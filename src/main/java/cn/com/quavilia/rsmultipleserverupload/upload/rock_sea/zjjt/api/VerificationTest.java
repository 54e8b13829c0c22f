/*
 * Logs in by posting the fixed org id and token as a VerificationTest request, retrying up to
 * TRY_TIMES. The JSON constant here is also the starting body that every other request class
 * copies.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.zjjt.api;

import android.util.Log;

import java.io.IOException;

import org.json.JSONException;

public class VerificationTest extends ZjjtBase {

    private final String VERIFICATION_TEST = "VerificationTest";

    private int mTryTimes = 0;

    public static final int ORG_ID = 3;
    public static final String TOKEN = "YOUR_TOKEN";

    /**
     * Built once from ORG_ID and TOKEN; callers parse it into a new JSONObject on each request, so
     * their additions never change this string.
     */
    public static final String JSON = "{\"DetectionOrgId\":" + ORG_ID + ",\"Token\":\"" + TOKEN + "\"}";

    /**
     * Returns the status of the last attempt; on failure resultMessage holds the server message or
     * the default network-error text.
     */
    public boolean login(){

        mTryTimes = 0;
        result = false;

        while(mTryTimes < TRY_TIMES){
            try {
                result = sendMessage(VERIFICATION_TEST,JSON);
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

        Log.i("登录结果", "result:" + result + ",resultMessage:" + resultMessage);

        return result;
    }



}
