/*
 * Lets the user pick a testing plan fetched from the main server and returns it to HomeActivity as
 * an activity result. Fetching needs a customer id stored in preferences and a main server whose
 * ServerType is -4. The time spinner sets how far back the query reaches, and the method spinner
 * sets the TestMethod stamped on the chosen plan. Replies to the plan query and to the long-press
 * commit actions, which run on worker threads, arrive as Messages on one Handler. That Handler
 * closes the wait dialog, then rebuilds shPlanList from JSON or shows a toast. Every exit goes
 * through putDataAndBack, with or without a selected plan.
 */
package cn.com.quavilia.rsmultipleserverupload.activities.task;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cn.com.quavilia.rsmultipleserverupload.R;
import cn.com.quavilia.rsmultipleserverupload.activities.HomeActivity;
import cn.com.quavilia.rsmultipleserverupload.adapter.ShPlanAdapter;
import cn.com.quavilia.rsmultipleserverupload.base.BaseActivity;
import cn.com.quavilia.rsmultipleserverupload.domain.TaskDgsw;
import cn.com.quavilia.rsmultipleserverupload.domain.TestMethod;
import cn.com.quavilia.rsmultipleserverupload.impl.ServerInfoImpl;
import cn.com.quavilia.rsmultipleserverupload.upload.san_he.rsm_api_dongguan.DgswCheck;
import cn.com.quavilia.rsmultipleserverupload.utils.DialogUtil;
import cn.com.quavilia.rsmultipleserverupload.utils.RsPreference;
import cn.com.quavilia.rsmultipleserverupload.utils.TimeUtil;
import cn.com.quavilia.rsmultipleserverupload.utils.ToastUtil;
import cn.com.quavilia.rsmultipleserverupload.utils.WebServiceUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskDgswActivity extends BaseActivity {
    private TextView textViewShCustomerIdEmptyTip;
    private TextView textViewShWrongMainServer;
    private TextView textViewShPlanNoDataTip;
    private Spinner spinnerShPlanNoTimeChoose;
    private Spinner spinnerShPlanNoMethodChoose;
    private ListView listViewShPlanList;

    /**
     * Empty means no customer id is configured: the tip is shown and no plan request is sent.
     */
    private String customerId = "";
    /**
     * Refilled in place by the handler and handed to the adapter once in findViews; click
     * positions index straight into it.
     */
    private List<TaskDgsw> shPlanList = new ArrayList<>();
    private ShPlanAdapter shPlanAdapter;
    /**
     * Null means leave without a plan. Only an item click sets it, and both back paths reset it to
     * null.
     */
    private TaskDgsw selectedShPlan = null;
    /**
     * Starts at DYB to match spinner position 0; only the method spinner changes it.
     */
    private TestMethod testMethod = TestMethod.DYB;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sh_plan);
        findViews();
        initViews();
    }

    @Override
    public void findViews() {
        // 客户号
        customerId = new RsPreference().getString("rs_set_sh_customer_id");
        textViewShCustomerIdEmptyTip = (TextView) findViewById(R.id.textViewShCustomerIdEmptyTip);
        textViewShWrongMainServer = (TextView) findViewById(R.id.textViewShWrongMainServer);
        textViewShPlanNoDataTip = (TextView) findViewById(R.id.textViewShPlanNoDataTip);
        spinnerShPlanNoTimeChoose = (Spinner) findViewById(R.id.spinnerShPlanNoTimeChoose);
        spinnerShPlanNoMethodChoose = (Spinner) findViewById(R.id.spinnerShPlanNoMethodChoose);
        listViewShPlanList = (ListView) findViewById(R.id.listViewShPlanList);
        shPlanAdapter = new ShPlanAdapter(this, shPlanList);
    }

    @Override
    public void initViews() {
        // The warning is hidden only when a main server is set and its ServerType is -4, the same
        // test that startGetPlanList applies.
        textViewShWrongMainServer.setVisibility(WebServiceUtil.mainServer != null && WebServiceUtil.mainServer.ServerType == -4 ? View.GONE : View.VISIBLE);
        textViewShCustomerIdEmptyTip.setVisibility(customerId.isEmpty() ? View.VISIBLE : View.GONE);

        spinnerShPlanNoTimeChoose.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Every time-range selection triggers a fetch, including the one the spinner
                // reports when first shown. These guards repeat the checks in startGetPlanList.
                if (customerId.isEmpty()) {
                    return;
                }
                if (WebServiceUtil.mainServer != null && WebServiceUtil.mainServer.ServerType == -4) {
                    startGetPlanList();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinnerShPlanNoMethodChoose.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions beyond 2 keep the previous method. A method change only updates the
                // adapter and does not fetch the plans again.
                switch (position) {
                    case 0:
                        testMethod = TestMethod.DYB;
                        break;
                    case 1:
                        testMethod = TestMethod.GYB;
                        break;
                    case 2:
                        testMethod = TestMethod.CSB;
                        break;
                }
                shPlanAdapter.setTestMethod(testMethod);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        listViewShPlanList.setAdapter(shPlanAdapter);

        listViewShPlanList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedShPlan = shPlanList.get(position);
                // The method chosen at click time is written onto the plan object, so it travels
                // with the plan in the result Intent.
                selectedShPlan.testMethod = testMethod;
                putDataAndBack();
            }
        });

        listViewShPlanList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The picked option arrives as which 0 to 3; 3, the cancel entry, falls to the
                // default branch and does nothing.
                new AlertDialog.Builder(TaskDgswActivity.this).setItems(new String[]{
                                "提交已上传数据的桩",
                                "提交所有的桩",
                                "结束该计划",
                                "取消"},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The plan is looked up when an option is picked, using the
                                // position captured at long-press time.
                                TaskDgsw plan = shPlanList.get(position);
                                switch (which) {
                                    case 0:
                                        // 提交已上传数据的桩
                                        ServerInfoImpl serverInfo = ServerInfoImpl.getInstance(TaskDgswActivity.this);
                                        // Keeps only piles that the local ServerInfoImpl record
                                        // marks as uploaded, matched by planNum, serialNo and
                                        // pileNo.
                                        ArrayList<TaskDgsw.Pile> allPiles = plan.getAllPiles();
                                        ArrayList<TaskDgsw.Pile> pFiles = new ArrayList<>();
                                        for (TaskDgsw.Pile pile : allPiles) {
                                            if (serverInfo.queryShPileIsUploaded(plan.planNum, plan.serialNo, pile.pileNo)) {
                                                pFiles.add(pile);
                                            }
                                        }
                                        // This return only leaves onClick; the dialog still closes
                                        // and nothing is sent.
                                        if (pFiles.size() == 0) {
                                            ToastUtil.showDarkToast(TaskDgswActivity.this, "该计划下没有已经上传数据的桩");
                                            return;
                                        }
                                        // The network call runs off the main thread and DgswCheck
                                        // is given the handler, so any reply lands on the main
                                        // thread.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                DgswCheck dgswCheck = new DgswCheck(WebServiceUtil.mainServer);
                                                dgswCheck.commitPiles(plan, pFiles, handler);
                                            }
                                        }).start();

                                        break;
                                    case 1:
                                        // 提交所有的桩
                                        ArrayList<TaskDgsw.Pile> piles = plan.getAllPiles();
                                        // A plan whose pile lists are all empty is rejected before
                                        // any thread starts.
                                        if (piles.size() == 0) {
                                            ToastUtil.showDarkToast(TaskDgswActivity.this, "该计划下没有桩");
                                            return;
                                        }
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                DgswCheck dgswCheck = new DgswCheck(WebServiceUtil.mainServer);
                                                dgswCheck.commitPiles(plan, piles, handler);
                                            }
                                        }).start();
                                        break;
                                    case 2:
                                        // 结束计划
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                DgswCheck dgswCheck = new DgswCheck(WebServiceUtil.mainServer);
                                                dgswCheck.commitPlan(plan, handler);
                                            }
                                        }).start();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                ).show();

                return true;
            }
        });

    }

    @Override
    public void doKeyBack() {
        // Clearing the selection makes the back key return a result without a shPlan extra.
        selectedShPlan = null;
        putDataAndBack();
    }

    public void shPlanBackToHome(View view) {
        selectedShPlan = null;
        putDataAndBack();
    }

    /**
     * Created without a Looper argument while the activity is being constructed on the main
     * thread, so it binds to the main Looper and its callback may touch views. Returning false
     * also lets Handler.handleMessage run, which does nothing by default.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Runs for every message, so any reply, whether success or error, closes the wait
            // dialog.
            DialogUtil.dismissWait();
            switch (msg.what) {
                case 0:
                    // what 0 carries a JSONArray of plan objects. The no-data tip depends on the
                    // array's raw length, not on how many plans parse.
                    JSONArray jsonArray = (JSONArray) msg.obj;
                    textViewShPlanNoDataTip.setVisibility(jsonArray.length() > 0 ? View.GONE : View.VISIBLE);
                    shPlanList.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // getString and getJSONArray throw when a key is missing. A plan with any
                        // absent field is therefore skipped whole, together with the piles parsed
                        // before the failure, and the loop moves on to the next plan.
                        try {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            TaskDgsw plan = new TaskDgsw();
                            plan.planId = jsonObject.getString("planId");
                            plan.planNum = jsonObject.getString("planNum");
                            plan.serialNo = jsonObject.getString("serialNo");
                            plan.projectName = jsonObject.getString("projectName");
                            plan.gcNum = jsonObject.getString("gcNum");
                            plan.jcUnit = jsonObject.getString("jcUnit");
                            plan.fzRyName = jsonObject.getString("fzRyName");
                            plan.fzRyPhone = jsonObject.getString("fzRyPhone");
                            JSONArray pileArray = jsonObject.getJSONArray("pileList");
                            for (int k = 0; k < pileArray.length(); k++) {
                                JSONObject jsonObject1 = pileArray.getJSONObject(k);
                                TaskDgsw.Pile pile = new TaskDgsw.Pile();
                                pile.pileId = jsonObject1.getString("pileId");
                                pile.pileNo = jsonObject1.getString("pileNo");
                                pile.xmName = jsonObject1.getString("xmName");
                                pile.startDetectionTime = jsonObject1.getString("startDetectionTime");
                                pile.endDetectionTime = jsonObject1.getString("endDetectionTime");
                                pile.validLentime = jsonObject1.getString("validLentime");
                                pile.jcRyName = jsonObject1.getString("jcRyName");
                                pile.equipment = jsonObject1.getString("equipment");
                                // Piles are sorted by substrings of xmName, checked in this order.
                                // A name containing none of the four terms is dropped, and a name
                                // containing several goes into the first list it matches.
                                if (pile.xmName.contains("低应变")) {
                                    plan.dyPileList.add(pile);
                                } else if (pile.xmName.contains("高应变")) {
                                    plan.gyPileList.add(pile);
                                } else if (pile.xmName.contains("声波")) {
                                    plan.sbPileList.add(pile);
                                } else if (pile.xmName.contains("静载")) {
                                    plan.jzPileList.add(pile);
                                }
                            }
                            shPlanList.add(plan);
                            shPlanAdapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // This call after the loop also covers an empty array, or one where every plan
                    // failed to parse, when the list has only been cleared.
                    shPlanAdapter.notifyDataSetChanged();
                    break;
                case -100001:
                    ToastUtil.showDarkToast(TaskDgswActivity.this, "请求失败，响应无结果");
                    break;
                case -100002:
                    ToastUtil.showDarkToast(TaskDgswActivity.this, "请求失败，响应结果异常");
                    break;
                case -100000:
                    ToastUtil.showDarkToast(TaskDgswActivity.this, "请求失败");
                    break;
                // For -1 and -2 the message object carries the text to show. Other codes only
                // close the dialog.
                case -1:
                case -2:
                    ToastUtil.showDarkToast(TaskDgswActivity.this, msg.obj.toString());
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    // 获取三和任务计划
    private void startGetPlanList() {
        // These guards repeat the listener's checks, so the method does nothing unless both
        // conditions hold.
        if (customerId.isEmpty()) {
            return;
        }
        if (WebServiceUtil.mainServer == null || WebServiceUtil.mainServer.ServerType != -4) {
            return;
        }
        int monthPosition = spinnerShPlanNoTimeChoose.getSelectedItemPosition();
        // getSelectedItemPosition returns AdapterView.INVALID_POSITION, -1, when nothing is
        // selected.
        if (monthPosition < 0) {
            return;
        }
        // The wait dialog opens before the request and is closed by the handler when a reply
        // arrives.
        DialogUtil.wait(this);
        Calendar calendar = Calendar.getInstance();
        // Positions 0 to 5 move the start back by 1, 3 or 6 months, or by 1, 2 or 5 years; any
        // other position uses one month. Calendar clamps the day, so one month back from 31 March
        // gives the last day of February.
        switch (monthPosition) {
            case 0:
                // 一个月以内
                calendar.add(Calendar.MONTH, -1);
                break;
            case 1:
                // 三个月以内
                calendar.add(Calendar.MONTH, -3);
                break;
            case 2:
                // 半年
                calendar.add(Calendar.MONTH, -6);
                break;
            case 3:
                // 一年以内
                calendar.add(Calendar.YEAR, -1);
                break;
            case 4:
                // 两年以内
                calendar.add(Calendar.YEAR, -2);

                break;
            case 5:
                // 五年以内
                calendar.add(Calendar.YEAR, -5);
                break;
            default:
                calendar.add(Calendar.MONTH, -1);
                break;
        }
        // The range ends at the current time, and both dates are formatted with the same TimeUtil
        // call.
        long fromTime = calendar.getTimeInMillis();
        Log.i(getClass().getSimpleName(), "时间：" + TimeUtil.getFormattedTimeByLong(fromTime));
        long nowTime = System.currentTimeMillis();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("customerId", customerId);
            jsonObject.put("startDate", TimeUtil.getFormattedTimeByLong(fromTime));
            jsonObject.put("endDate", TimeUtil.getFormattedTimeByLong(nowTime));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Results are read only in handler, whose what 0 branch parses a plan list.
        DgswCheck driver = new DgswCheck(WebServiceUtil.mainServer);
        driver.getShPlanList(jsonObject, handler);
    }

    private void putDataAndBack() {
        // The Intent only carries result data; setResult does not use its target component.
        Intent intent = new Intent(TaskDgswActivity.this, HomeActivity.class);
        if (selectedShPlan != null) {
            // putExtra has no overload for arbitrary objects, so passing TaskDgsw this way
            // requires it to be Serializable or Parcelable.
            intent.putExtra("shPlan", selectedShPlan);
        }
        // REQUEST_DGSW_PROJECT_SELECT is passed as the result code, so the caller must match on
        // that value rather than RESULT_OK.
        setResult(HomeActivity.REQUEST_DGSW_PROJECT_SELECT, intent);
        overridePendingTransition(R.anim.pull_left_in, R.anim.push_right_out);
        finish();
    }
}
