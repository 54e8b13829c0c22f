/*
 * Asks the server for the check item assigned to a device and turns the reply into a TaskScpy.
 * getPileInfo posts a form body to the GetCheckItem action and reads the Data part as a JSON
 * object, whether it arrives as text or already parsed. It copies three fields out of that object,
 * or returns null when the reply code is not zero.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.si_chuan_peng_ye;

import cn.com.quavilia.rsmultipleserverupload.domain.TaskScpy;
import cn.com.quavilia.rsmultipleserverupload.upload.base.SendResult;

import org.json.JSONException;
import org.json.JSONObject;

public class ScpyPilePost extends ScpyService {
    public SendResult sendResult = null;

    public ScpyPilePost(String address) {
        super(address);
    }

    public TaskScpy getPileInfo(String deviceID) throws JSONException {
        long timeStamp = System.currentTimeMillis() / 1000;
        String params = "DeviceId=" + deviceID + "&TimeStamp=" + timeStamp;
        // The SendResult is kept in a public field, so a caller that gets null can still read the
        // error code and message. TimeStamp is in whole seconds.
        this.sendResult = this.sendBaseFormMessage(params, "POST", "GetCheckItem", new String[]{"ErrorCode"}, new String[]{"Msg"}, new String[]{"Data"});
        if (this.sendResult.resultCode == 0) {
            JSONObject jo;
            if (this.sendResult.resultData instanceof String) {
                jo = new JSONObject((String) this.sendResult.resultData);
            } else {
                jo = (JSONObject ) this.sendResult.resultData;
            }

            TaskScpy taskScpy = new TaskScpy();
            taskScpy.CheckSerialNo = jo.getString("CheckSerialNo");
            taskScpy.CheckItemNo = jo.getString("CheckItemNo");
            taskScpy.CheckItemName = jo.getString("CheckItemName");
            return taskScpy;
        } else {
            return null;
        }

    }
}
