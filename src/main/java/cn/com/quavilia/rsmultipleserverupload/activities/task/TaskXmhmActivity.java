/*
 * Lets the user pick one pile from a list that can be filtered by pile number. Project, contract
 * and bridge choices live in static fields of HomeActivity and are made in XmhmInfoctivity, opened
 * for a result. When a choice comes back, the screen shows its name and fetches the bridge's piles
 * on a worker thread. The result is posted to a Handler, which refills both the shown list and the
 * backup that filtering reads from. Tapping a pile stores the list and that pile back into
 * HomeActivity and closes the screen with a result code.
 */
package cn.com.quavilia.rsmultipleserverupload.activities.task;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.quavilia.rsmultipleserverupload.R;
import cn.com.quavilia.rsmultipleserverupload.activities.HomeActivity;
import cn.com.quavilia.rsmultipleserverupload.adapter.XmhmPileAdapter;
import cn.com.quavilia.rsmultipleserverupload.base.BaseActivity;
import cn.com.quavilia.rsmultipleserverupload.upload.xia_men_hai_mai.XmhmPile;
import cn.com.quavilia.rsmultipleserverupload.upload.xia_men_hai_mai.XmhmPilePost;
import cn.com.quavilia.rsmultipleserverupload.utils.DialogUtil;
import cn.com.quavilia.rsmultipleserverupload.utils.ToastUtil;
import cn.com.quavilia.rsmultipleserverupload.utils.WebServiceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * @description 厦门海迈
 */
public class TaskXmhmActivity extends BaseActivity {
    /**
     * These values are sent as the info_type extra and double as request codes, so
     * onActivityResult can tell which selection screen returned.
     */
    public static final int INFO_TYPE_PROJECT = 0;//项目
    public static final int INFO_TYPE_CONTRACT = 1;//合同段
    public static final int INFO_TYPE_UNIT = 2;//分项工程
    public static final int INFO_TYPE_BRIDGE = 3;//桥梁
    public static final int INFO_TYPE_PILE = 4;//桩基

    private TextView editTextXmhmPileNoInput;//桩号

    private TextView textViewXmhmProjectName;
    private TextView textViewXmhmContractName;
    private TextView textViewXmhmBridgeName;

    private ListView listViewXmhmPileList;//桩基列表
    private XmhmPileAdapter xmhmPileAdapter;

    /**
     * Pile fetches run on these two worker threads; onDestroy calls shutdownNow, which interrupts
     * any fetch still running.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);

    /**
     * The adapter holds this exact list object, so it is only ever changed in place (clear and
     * addAll), followed by notifyDataSetChanged.
     */
    private final List<XmhmPile> xmhmPileList = new ArrayList<>();

    /**
     * @description 备份桩列表 以便查询
     */
    private final List<XmhmPile> xmhmPileListBackUp = new ArrayList<>();

    /**
     * The Handler is bound to the looper of the thread that builds the activity, so list and
     * dialog updates happen there; what 4 means success and -4 means failure, matching the codes
     * set in getPileInfo.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case -4:
                    DialogUtil.dismissWait();
                    ToastUtil.showDarkToast(TaskXmhmActivity.this, msg.obj.toString());
                    break;

                case 4:
                    //加载桩基信息完成
                    DialogUtil.dismissWait();
                    // The payload is XmhmPilePost.xmhmPileList; it is copied into both lists so a
                    // later empty search restores the full result.
                    List<XmhmPile> returnPileList = (List<XmhmPile>) msg.obj;
                    xmhmPileList.clear();
                    xmhmPileListBackUp.clear();
                    xmhmPileList.addAll(returnPileList);
                    xmhmPileListBackUp.addAll(returnPileList);
                    xmhmPileAdapter.notifyDataSetChanged();
                    break;

                default:
                    break;
            }
            return true;
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_xmhm);
        findViews();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        executor.shutdownNow();
    }

    @Override
    public void findViews() {
        editTextXmhmPileNoInput = (TextView) findViewById(R.id.editTextXmhmPileNoInput);
        textViewXmhmProjectName = (TextView) findViewById(R.id.textViewXmhmProjectName);
        textViewXmhmContractName = (TextView) findViewById(R.id.textViewXmhmContractName);
        textViewXmhmBridgeName = (TextView) findViewById(R.id.textViewXmhmBridgeName);

        listViewXmhmPileList = (ListView) findViewById(R.id.listViewXmhmPileList);
        xmhmPileAdapter = new XmhmPileAdapter(this, xmhmPileList);
    }

    @Override
    public void initViews() {
        listViewXmhmPileList.setAdapter(xmhmPileAdapter);
        listViewXmhmPileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The static receives this activity's list object itself, and i indexes the
                // currently filtered view: if 5 piles were filtered down to 2, tapping position 1
                // picks the second match and HomeActivity keeps only those 2 piles.
                HomeActivity.xmhmPileList = xmhmPileList;
                HomeActivity.xmhmPile = xmhmPileList.get(i);
                Intent intent = new Intent(TaskXmhmActivity.this, HomeActivity.class);
                // REQUEST_XMHM_PROJECT_SELECT is passed as the result code, not as a request code.
                setResult(HomeActivity.REQUEST_XMHM_PROJECT_SELECT, intent);
                finish();
            }
        });

        if (HomeActivity.xmhmProject != null) {
            textViewXmhmProjectName.setText(HomeActivity.xmhmProject.engineeringName);
        }

        if (HomeActivity.xmhmContract != null) {
            textViewXmhmContractName.setText(HomeActivity.xmhmContract.contractName);
        }

        if (HomeActivity.xmhmBridge != null) {
            textViewXmhmBridgeName.setText(HomeActivity.xmhmBridge.bridgetName);
        }

        // Both the shown list and the backup that searches read from are filled here from the
        // stored list.
        if (HomeActivity.xmhmPileList != null) {
            xmhmPileList.addAll(HomeActivity.xmhmPileList);
            xmhmPileListBackUp.addAll(HomeActivity.xmhmPileList);
            xmhmPileAdapter.notifyDataSetChanged();
        }

        editTextXmhmPileNoInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Enter runs the filter and the event is consumed; every other key falls through
                // to normal text handling.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    searchXmhmPileInfo(null);
                    return true;
                }
                return false;
            }
        });
    }

    public void setXmhmProjects(View v) {
        Intent intent = new Intent(TaskXmhmActivity.this, XmhmInfoctivity.class);
        intent.putExtra("info_type", INFO_TYPE_PROJECT);
        startActivityForResult(intent, INFO_TYPE_PROJECT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked: the name is refreshed and piles are refetched whenever the
        // matching static selection is non-null, including one left over from an earlier pick.
        switch (requestCode) {
            case INFO_TYPE_PROJECT://项目
                if (HomeActivity.xmhmProject != null) {
                    textViewXmhmProjectName.setText(HomeActivity.xmhmProject.engineeringName);
                    // Every case refetches using HomeActivity.xmhmBridge, whichever selection just
                    // changed.
                    getPileInfo();
                }
                break;

            case INFO_TYPE_CONTRACT://合同段
                if (HomeActivity.xmhmContract != null) {
                    textViewXmhmContractName.setText(HomeActivity.xmhmContract.contractName);
                    getPileInfo();
                }
                break;

            case INFO_TYPE_BRIDGE://桥梁
                if (HomeActivity.xmhmBridge != null) {
                    textViewXmhmBridgeName.setText(HomeActivity.xmhmBridge.bridgetName);
                    getPileInfo();
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private void getPileInfo() {
        // The wait dialog opened here is dismissed by the Handler in both the success and the
        // failure branch.
        DialogUtil.wait(TaskXmhmActivity.this);
        executor.execute(() -> {
            // A new post object is made for each fetch, using the region name of the current main
            // server.
            XmhmPilePost xmhmPilePost = new XmhmPilePost(WebServiceUtil.mainServer.RegionName);
            int resultCode;

            // Obtaining the message from the handler sets its target, so sendMessageDelayed
            // delivers it back to this activity's Handler.
            Message msg = handler.obtainMessage();

            resultCode = xmhmPilePost.getPilesInfo(HomeActivity.xmhmBridge);
            // Any non-negative code counts as success; a negative code sends the post's msg text
            // to be shown as a toast.
            if (resultCode >= 0) {
                msg.what = 4;
                msg.obj = xmhmPilePost.xmhmPileList;
            } else {
                msg.what = -4;
                msg.obj = xmhmPilePost.msg;
            }

            // The result is delivered 400 ms after the fetch finishes, not immediately.
            handler.sendMessageDelayed(msg, 400);
        });
    }

    public void setXmhmContracts(View v) {
        Intent intent = new Intent(TaskXmhmActivity.this, XmhmInfoctivity.class);
        intent.putExtra("info_type", INFO_TYPE_CONTRACT);
        startActivityForResult(intent, INFO_TYPE_CONTRACT);
    }

    public void setXmhmBridges(View v) {
        Intent intent = new Intent(TaskXmhmActivity.this, XmhmInfoctivity.class);
        intent.putExtra("info_type", INFO_TYPE_BRIDGE);
        startActivityForResult(intent, INFO_TYPE_BRIDGE);
    }

    public void cancelChoosePile(View v) {
        finish();
    }

    @Override
    public void doKeyBack() {
        // Back closes the screen without calling setResult, unlike tapping a pile.
        cancelChoosePile(null);
    }

    /**
     * @description 桩号查询
     */
    public void searchXmhmPileInfo(View v) {
        String pileNo = editTextXmhmPileNoInput.getText().toString();
        // An empty input restores the full backup list, undoing any earlier filter.
        if (pileNo.isEmpty()) {
            xmhmPileList.clear();
            xmhmPileList.addAll(xmhmPileListBackUp);
            xmhmPileAdapter.notifyDataSetChanged();
        } else {
            xmhmPileList.clear();
            for (XmhmPile pile : xmhmPileListBackUp) {
                // This is a case-sensitive substring match on pileNo: input "12" keeps "K12+300"
                // and "K120" but drops "K21".
                if (pile.pileNo.contains(pileNo)) {
                    xmhmPileList.add(pile);
                }
            }
            xmhmPileAdapter.notifyDataSetChanged();
        }
    }
}
