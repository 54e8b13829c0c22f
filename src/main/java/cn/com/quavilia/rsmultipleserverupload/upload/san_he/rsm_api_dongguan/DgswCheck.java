/*
 * Talks to the inspection data server at the inherited url using OkHttp. The three query methods
 * send an asynchronous GET and report through an ICheckResultListener on OkHttp's background
 * thread, not the caller's. The listener gets the server's status and text, an HTTP code and
 * message, or a local code: -100000 for network failure, -100001 for an empty body, -100002 for an
 * unparseable reply. getShPlanList posts a signed JSON query asynchronously and answers through a
 * Handler message. commitPiles and commitPlan build signed JSON bodies, send them through the
 * inherited sendBaseJsonMessage, use its returned result, and then post a -1 (success) or -2
 * (failure) message to the Handler.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.san_he.rsm_api_dongguan;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.com.quavilia.rsmultipleserverupload.domain.Server;
import cn.com.quavilia.rsmultipleserverupload.domain.TaskDgsw;
import cn.com.quavilia.rsmultipleserverupload.upload.base.SendResult;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class DgswCheck extends DgswService {

    public DgswCheck(Server server) {
        super(server);
    }

    /**
     * Asks the server whether the customer id is authorised; the listener receives the reply's
     * status and description fields, and a reply missing either field makes getInt/getString
     * throw, which is reported as -100002 instead.
     */
    public void checkCustomerId(String customerId, final ICheckResultListener listener) {
        OkHttpClient client = new OkHttpClient();
        Request.Builder builder = new Request.Builder();
        builder.url(url + "xcjc/data/checkAuth?customerId=" + customerId);
        builder.get();
        Request request = builder.build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onResult(-100000, "请求失败");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    ResponseBody responseBody = response.body();
                    if (responseBody == null) {
                        listener.onResult(-100001, "服务器响应无结果");
                    } else {
                        try {
                            // string() reads the whole body and closes it, so the body can be
                            // consumed only once here.
                            JSONObject jsonObject = new JSONObject(responseBody.string());
                            listener.onResult(jsonObject.getInt("status"), jsonObject.getString("description"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.onResult(-100002, "服务器响应结果异常");
                        }
                    }
                } else {
                    // Non-2xx replies are closed unread; the code and message come from the status
                    // line, which stays available after close.
                    response.close();
                    listener.onResult(response.code(), response.message());
                }
            }
        });
    }

    /**
     * Same flow and result codes as checkCustomerId, but the query pairs this object's customerId
     * field with the given machine id.
     */
    public void checkMachineId(String machineId, final ICheckResultListener listener) {
        OkHttpClient client = new OkHttpClient();
        Request.Builder builder = new Request.Builder();
        builder.url(url + "xcjc/data/checkMachine?customerId=" + customerId + "&machineId=" + machineId);
        builder.get();
        Request request = builder.build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onResult(-100000, "请求失败");
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    ResponseBody responseBody = response.body();
                    if (responseBody == null) {
                        listener.onResult(-100001, "服务器响应无结果");
                    } else {
                        try {
                            JSONObject jsonObject = new JSONObject(responseBody.string());
                            listener.onResult(jsonObject.getInt("status"), jsonObject.getString("description"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.onResult(-100002, "服务器响应结果异常");
                        }
                    }
                } else {
                    response.close();
                    listener.onResult(response.code(), response.message());
                }
            }
        });
    }

    /**
     * Unlike the two checks, a successful reply passes the data field rather than the description
     * to the listener.
     */
    public void getShSystemTime(final ICheckResultListener listener) {
        OkHttpClient client = new OkHttpClient();
        final Request.Builder builder = new Request.Builder();
        builder.url(url + "xcjc/data/getNowDate");
        builder.get();
        final Request request = builder.build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onResult(-100000, "请求失败");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    ResponseBody responseBody = response.body();
                    if (responseBody == null) {
                        listener.onResult(-100001, "服务器无响应");
                    } else {
                        try {
                            JSONObject jsonObject = new JSONObject(responseBody.string());
                            listener.onResult(jsonObject.getInt("status"), jsonObject.getString("data"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.onResult(-100002, "服务器响应结果异常");
                        }
                    }
                } else {
                    // For an HTTP error, the body text replaces this default message when a body
                    // is present, so the listener sees whatever the server returned.
                    String errorMessage = "时间查询不可用";
                    ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        errorMessage = responseBody.string();
                    }
                    listener.onResult(response.code(), errorMessage);
                }
            }
        });
    }

    /**
     * addSignature is applied to the caller's object before it is serialised, so the posted body
     * includes whatever it adds and the caller's object is the one passed to it.
     */
    public void getShPlanList(JSONObject jsonObject, final Handler handler) {
        addSignature(jsonObject);
        OkHttpClient client = new OkHttpClient();
        MediaType JSON = MediaType.parse("application/json");
        RequestBody body = RequestBody.create(jsonObject.toString(), JSON);
        Request.Builder builder = new Request.Builder();
        builder.url(url + "xcjc/data/downPlanData");
        builder.post(body);
        Request request = builder.build();
        // Every outcome reaches the handler 500 ms late: what 0 with the data JSONArray when
        // status is 0, what -100003 with text for a non-zero status or an HTTP error, and the
        // shared negative codes otherwise.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.sendEmptyMessageDelayed(-100000, 500);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    ResponseBody responseBody = response.body();
                    if (responseBody == null) {
                        handler.sendEmptyMessageDelayed(-100001, 500);
                    } else {
                        try {
                            Message message = handler.obtainMessage();
                            // This local jsonObject is the reply and hides the request parameter
                            // of the same name.
                            JSONObject jsonObject = new JSONObject(responseBody.string());
                            Log.i("获取报检单响应", jsonObject.toString());
                            if (jsonObject.getInt("status") == 0) {
                                message.what = 0;
                                message.obj = jsonObject.getJSONArray("data");
                            } else {
                                message.what = -100003;
                                message.obj = jsonObject.getString("description");
                            }
                            handler.sendMessageDelayed(message, 500);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            handler.sendEmptyMessageDelayed(-100002, 500);
                        }
                    }
                } else {
                    response.close();
                    Message message = handler.obtainMessage();
                    message.what = -100003;
                    message.obj = response.message();
                    handler.sendMessageDelayed(message, 500);
                }
            }
        });
    }

    /**
     * Posts each pile in turn through sendBaseJsonMessage and collects the numbers of piles whose
     * result code is non-zero, then sends one message to the handler. Example: piles A, B, C where
     * B and C fail give what -2 with "B、C" followed by the failure suffix; no failures give what
     * -1.
     */
    public void commitPiles(TaskDgsw dgswPlan, ArrayList<TaskDgsw.Pile> piles, Handler handler) {
        StringBuilder errorMessage = new StringBuilder();
        for (TaskDgsw.Pile pile : piles) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("planNum", dgswPlan.planNum);
                jsonObject.put("pileNo", pile.pileNo);
                // applyMethod is the test type code derived from the pile's item name by
                // getTestType.
                jsonObject.put("applyMethod", getTestType(pile.xmName));
                addSignature(jsonObject);
                SendResult sendResult = sendBaseJsonMessage(jsonObject.toString(), "POST", "xcjc/data/uploadPlanXmData", new String[]{"status"}, new String[]{"description"}, null);
                if (sendResult.resultCode != 0) {
                    if (errorMessage.length() > 0) {
                        errorMessage.append("、");
                    }
                    errorMessage.append(pile.pileNo);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Message message;
        if (errorMessage.length() == 0) {
            message = handler.obtainMessage();
            message.what = -1;
            message.obj = "桩提交成功";
            handler.sendMessage(message);
        } else {
            message = handler.obtainMessage();
            message.what = -2;
            message.obj = errorMessage.append("等桩提交不成功").toString();
            handler.sendMessage(message);
        }
    }

    /**
     * Sends the plan number and serial number as one signed POST and reports what -1 on result
     * code 0, otherwise -2.
     */
    public void commitPlan(TaskDgsw dgswPlan, Handler handler) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("planNum", dgswPlan.planNum);
            jsonObject.put("serialNo", dgswPlan.serialNo);
            addSignature(jsonObject);
            SendResult sendResult = sendBaseJsonMessage(jsonObject.toString(), "POST", "xcjc/data/uploadPlanData", new String[]{"status"}, new String[]{"description"}, null);
            Message message = handler.obtainMessage();
            if (sendResult.resultCode != 0) {
                message.what = -2;
                message.obj = "提交计划失败";
            } else {
                message.what = -1;
                message.obj = "提交计划成功";
            }
            handler.sendMessage(message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the item name to a test type by substring, checked in order: low strain 1, high strain
     * 2, sonic 3, static load 4. The first match wins, so a name containing both strain terms
     * gives 1, and anything unmatched also falls back to 1. xmName must not be null.
     */
    private byte getTestType(String xmName) {
        if (xmName.contains("低应变")) return 1;
        if (xmName.contains("高应变")) return 2;
        if (xmName.contains("声波")) return 3;
        if (xmName.contains("静载")) return 4;
        return 1;
    }
}
