/*
 * Keeps a locally stored list of MachineScpy instruments in a horizontal RecyclerView and, for the
 * selected one, fetches a single TaskScpy pile record from the main server. Choosing a machine
 * needs a main server whose ServerType is 17; the fetch runs on a thread pool and reports to the
 * main-thread handler with 0 for success or -1 for an error, with errorMessage shared between
 * them. Tapping the shown pile copies the machine id onto it and returns it to HomeActivity in the
 * "taskScpy" extra, always with result code REQUEST_SCPY_PROJECT_SELECT. New machines are entered
 * through an input dialog, saved and selected, and the back key returns no pile.
 */
package cn.com.quavilia.rsmultipleserverupload.activities.task;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.quavilia.rsmultipleserverupload.R;
import cn.com.quavilia.rsmultipleserverupload.activities.HomeActivity;
import cn.com.quavilia.rsmultipleserverupload.adapter.MachineScpyListAdapter;
import cn.com.quavilia.rsmultipleserverupload.adapter.TaskScpyAdapter;
import cn.com.quavilia.rsmultipleserverupload.base.BaseActivity;
import cn.com.quavilia.rsmultipleserverupload.domain.MachineScpy;
import cn.com.quavilia.rsmultipleserverupload.domain.TaskScpy;
import cn.com.quavilia.rsmultipleserverupload.impl.MachineScpyImpl;
import cn.com.quavilia.rsmultipleserverupload.upload.si_chuan_peng_ye.ScpyPilePost;
import cn.com.quavilia.rsmultipleserverupload.utils.DialogUtil;
import cn.com.quavilia.rsmultipleserverupload.utils.ToastUtil;
import cn.com.quavilia.rsmultipleserverupload.utils.WebServiceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

public class TaskScpyActivity extends BaseActivity {
    private RecyclerView recycleViewScpyMachineList;
    private ListView listViewTaskScpyPileList;
    /**
     * Backing list of scpyListAdapter: stored machines as queryAll returns them, with newly added
     * ones at index 0.
     */
    private ArrayList<MachineScpy> machineList = new ArrayList<>();
    private MachineScpyListAdapter scpyListAdapter;
    private MachineScpyImpl machineScpyImpl;
    /**
     * The selected machine; it is null until one is tapped or added.
     */
    private MachineScpy machineScpy;
    /**
     * Last pile fetched, written on a pool thread; putDataAndBack returns whatever it holds.
     */
    private TaskScpy taskScpy;
    /**
     * Holds at most one pile, because the handler clears it on every message and adds only on
     * success.
     */
    private final List<TaskScpy> scpyList = new ArrayList<>();
    private TaskScpyAdapter taskScpyAdapter;
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * Written by the worker just before it sends -1, then read by the handler.
     */
    private String errorMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_scpy);
        findViews();
        initViews();
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts running fetches and drops queued ones.
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void findViews() {
        machineScpyImpl = MachineScpyImpl.getInstance(TaskScpyActivity.this);
        // Selection callback: it checks the server, remembers the machine, shows the wait dialog,
        // starts the fetch and records the time the machine was used.
        scpyListAdapter = new MachineScpyListAdapter(machineList, position -> {
            // A missing main server or a ServerType other than 17 only shows a toast, and no
            // machine is selected.
            if (WebServiceUtil.mainServer == null || WebServiceUtil.mainServer.ServerType != 17 ) {
                ToastUtil.showDarkToast(TaskScpyActivity.this, "当前主服务器不是四川鹏业服务器类型，请重新配置");
            } else {
                machineScpy = machineList.get(position);
                DialogUtil.wait(TaskScpyActivity.this);
                getPileInfoByMachineScpy();
                machineScpyImpl.updateModifiedTime(machineScpy.machineId, System.currentTimeMillis());
            }
        });
        listViewTaskScpyPileList = (ListView) findViewById(R.id.listViewTaskScpyPileList);
        taskScpyAdapter = new TaskScpyAdapter(scpyList, TaskScpyActivity.this);
        recycleViewScpyMachineList = (RecyclerView) findViewById(R.id.recycleViewScpyMachineList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);//线性布局管理者
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);//水平方向显示
        recycleViewScpyMachineList.setLayoutManager(layoutManager);

    }

    @Override
    public void initViews() {
        // The list is cleared and then loaded, so it matches the store exactly.
        machineList.clear();
        machineList.addAll(machineScpyImpl.queryAll());
        recycleViewScpyMachineList.setAdapter(scpyListAdapter);
        listViewTaskScpyPileList.setAdapter(taskScpyAdapter);
        listViewTaskScpyPileList.setOnItemClickListener((parent, view, position, id) -> {
            // A pile can only be returned once a machine with an id has been selected.
            if(machineScpy == null || machineScpy.machineId == null) {
                ToastUtil.showDarkToast(TaskScpyActivity.this, "未选择仪器");
                return;
            }
            taskScpy = scpyList.get(position);
            // The machine id is copied onto the pile so that the returned pile carries it.
            taskScpy.machineId = machineScpy.machineId;
            putDataAndBack();
        });
        // Preselects the first machine when at least one is stored.
        if(machineList.size() > 0) {
            scpyListAdapter.setSelectedPosition(0);
        }
    }

    /**
     * Button handler that returns the current taskScpy, so a fetched pile is returned even if it
     * was never tapped.
     */
    public void scpyBackToHome(View v) {
        putDataAndBack();
    }

    private void putDataAndBack() {
        Intent intent = new Intent(TaskScpyActivity.this, HomeActivity.class);
        // Without a pile the result intent has no extra.
        if(taskScpy != null) {
            intent.putExtra("taskScpy", taskScpy);
        }
        setResult(HomeActivity.REQUEST_SCPY_PROJECT_SELECT, intent);
        TaskScpyActivity.this.overridePendingTransition(R.anim.pull_left_in, R.anim.push_right_out);
        finish();
    }

    @Override
    public void doKeyBack() {
        // Cleared first, so the back key returns no pile.
        taskScpy = null;
        putDataAndBack();
    }

    public void addMachineScpy(View v) {
        DialogUtil.input(TaskScpyActivity.this, 1, "仪器编号", "",
                "添加", "取消", new DialogUtil.InputListener() {
                    @Override
                    public void onConfirm(String text) {
                        // hasSame rejects ids that are already stored, so the same instrument
                        // cannot be added twice.
                        if(machineScpyImpl.hasSame(text)) {
                            ToastUtil.showDarkToast(TaskScpyActivity.this, "已经添加过相同编号的仪器");
                            return;
                        }
                        machineScpy = new MachineScpy();
                        // Both the record id and the modified time come from the current
                        // milliseconds.
                        machineScpy.id = System.currentTimeMillis();
                        machineScpy.machineId = text;
                        machineScpy.lastModifiedTime = System.currentTimeMillis();
                        boolean insertOk = machineScpyImpl.insertOne(machineScpy);
                        // A failed insert only shows a toast; the machine is still added to the
                        // list in memory and selected.
                        if(!insertOk) {
                            ToastUtil.showDarkToast(TaskScpyActivity.this, "仪器编号无法保存到记录表");
                        }
                        // Put at the front and selected, so the new machine is the one shown as
                        // chosen.
                        machineList.add(0, machineScpy);
                        scpyListAdapter.setSelectedPosition(0);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    private final Handler handler = new Handler(msg -> {
        // Every result dismisses the wait dialog and empties the pile list before the outcome is
        // handled.
        DialogUtil.dismissWait();
        scpyList.clear();
        switch(msg.what) {
            case -1:
                ToastUtil.showDarkToast(TaskScpyActivity.this, errorMessage);
                break;
            case 0:
                scpyList.add(taskScpy);
                break;
        }
        taskScpyAdapter.notifyDataSetChanged();
        // Returning true marks the message as handled, so the Handler's own handleMessage is not
        // called.
        return true;
    });

    private void getPileInfoByMachineScpy() {
        // The caller has already shown the wait dialog, so it must be dismissed here when there is
        // nothing to fetch.
        if(machineScpy == null) {
            DialogUtil.dismissWait();
            return;
        }
        executor.execute(() -> {
            try {
                // If this pause is interrupted, the interruption is logged and the request still
                // runs.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Uses the main server's RegionName; the ServerType check at selection time made sure
            // a main server was set.
            ScpyPilePost scpyPilePost = new ScpyPilePost(WebServiceUtil.mainServer.RegionName);
            try {
                taskScpy = scpyPilePost.getPileInfo(machineScpy.machineId);
                // A null pile counts as an error, and the reason shown is the one the post object
                // recorded.
                if(taskScpy != null) {
                    handler.sendEmptyMessage(0);
                } else {
                    errorMessage = scpyPilePost.sendResult.resultMessage;
                    handler.sendEmptyMessage(-1);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Fixed message used when the response cannot be parsed.
                errorMessage = "请求桩信息失败";
                handler.sendEmptyMessage(-1);
            }
        });
    }
}
