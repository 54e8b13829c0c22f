/*
 * Lists Task records that NbUploadTask fetches from the server for one of two item kinds: a name
 * and code pair set by a radio group. Each fetch is queued on a single-thread executor, waits a
 * second, and posts a success message carrying the new list or a failure message to the
 * main-thread handler. The handler always ends the wait dialog and the swipe spinner.
 * Pull-to-refresh, a radio change and the first initViews call all start a fetch. A tap stores the
 * task in the static NbUploadService.task and, when opened with REQUEST_NBDJ_PROJECT_SELECT,
 * returns a result to HomeActivity.
 */
package cn.com.quavilia.rsmultipleserverupload.activities.task;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.com.quavilia.rsmultipleserverupload.R;
import cn.com.quavilia.rsmultipleserverupload.activities.HomeActivity;
import cn.com.quavilia.rsmultipleserverupload.adapter.TaskAdapter;
import cn.com.quavilia.rsmultipleserverupload.base.BaseActivity;
import cn.com.quavilia.rsmultipleserverupload.domain.Task;
import cn.com.quavilia.rsmultipleserverupload.upload.ning_bo_di_ji.NbUploadService;
import cn.com.quavilia.rsmultipleserverupload.upload.ning_bo_di_ji.NbUploadTask;
import cn.com.quavilia.rsmultipleserverupload.utils.DialogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskNbdjActivity extends BaseActivity {

    private SwipeRefreshLayout swipeRefreshLayoutTaskList;
    private ListView listViewMissionFileList;
    private RadioGroup radioGroupTaskType;

    /**
     * Message codes shared between the worker and the handler.
     */
    private final int HANDLER_MAEESGA_GET_TASK_LIST_SUCCESS = 0;
    private final int HANDLER_MAEESGA_GET_TASK_LIST_FAIL = 1;

    /**
     * The adapter's backing list, refilled in place by the success message.
     */
    private final List<Task> taskList = new ArrayList<>();
    private TaskAdapter taskAdapter = null;

    private final NbUploadTask nbUploadTask =  new NbUploadTask();

    private final ExecutorService singleThread = Executors.newSingleThreadExecutor();

    /**
     * The two item kinds: each name comes with its code, and both switch together.
     */
    private final String DY_XMMC = "桩身完整性（低应变）";
    private final String DY_XMDM = "200";

    private final String SB_XMMC = "桩身完整性（超声波）";
    private final String SB_XMDM = "201";

    /**
     * The pair used by the next fetch; it defaults to the first kind.
     */
    private String XMMC = DY_XMMC;
    private String XMDM = DY_XMDM;

    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Run for every message, so the dialog and the spinner end whether the fetch succeeds
            // or fails.
            DialogUtil.dismissWait();
            if(swipeRefreshLayoutTaskList.isRefreshing()) {
                swipeRefreshLayoutTaskList.setRefreshing(false);
            }
            switch (msg.what) {
                case HANDLER_MAEESGA_GET_TASK_LIST_SUCCESS:
                    // The adapter's list is replaced in place here, on the main thread, then
                    // redrawn.
                    taskList.clear();
                    // msg.obj is the non-null list posted by getAndRefreshTaskList; the cast is
                    // unchecked.
                    taskList.addAll((List<Task>) msg.obj);
                    taskAdapter.notifyDataSetChanged();
                    break;
                case HANDLER_MAEESGA_GET_TASK_LIST_FAIL:
                    // On failure the current rows stay on screen.
                    Toast.makeText(TaskNbdjActivity.this, "无法获取", Toast.LENGTH_SHORT).show();
                    break;
            }
            return false;
        }
    });

    private int requestCode = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task);
        requestCode = getIntent().getIntExtra("requestCode", 0);
        findViews();
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Stops new fetches from being accepted; a fetch already queued is still allowed to
        // finish.
        singleThread.shutdown();
        super.onDestroy();
    }

    @Override
    public void findViews() {
        swipeRefreshLayoutTaskList = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayoutTaskList);
        listViewMissionFileList = (ListView) findViewById(R.id.listViewMissionFileList);
        radioGroupTaskType = (RadioGroup) findViewById(R.id.radioGroupTaskType);
		// Built here over taskList, which stays the same object for the adapter's whole life.
		taskAdapter = new TaskAdapter(this, taskList);
    }

    @Override
    public void initViews() {
        swipeRefreshLayoutTaskList.setOnRefreshListener(this::getAndRefreshTaskList);
        listViewMissionFileList.setAdapter(taskAdapter);
        listViewMissionFileList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Pull-to-refresh is enabled only when the list sits at its very top: it has at
                // least one child, the first visible position is 0, and that child's top is not
                // above the padding. If the list is scrolled so that item 3 is first, it is
                // disabled. An empty list also disables it. This is only re-evaluated when the
                // scroll state changes.
                swipeRefreshLayoutTaskList.setEnabled(view.getChildCount() > 0 && view.getFirstVisiblePosition() == 0 && view.getChildAt(0).getTop() >= view.getPaddingTop());
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        listViewMissionFileList.setOnItemClickListener((parent, view, position, id) -> {
            // Set before the branch, so the task is stored even when no result is returned.
            NbUploadService.task = taskList.get(position);
            if(requestCode == HomeActivity.REQUEST_NBDJ_PROJECT_SELECT) {
                Intent intent = new Intent(TaskNbdjActivity.this, HomeActivity.class);
                setResult(requestCode, intent);
                TaskNbdjActivity.this.overridePendingTransition(R.anim.pull_left_in, R.anim.push_right_out);
                finish();
            } else {
                finish();
            }

        });

        RadioButton radioButtonDc = (RadioButton) findViewById(R.id.radioButtonDc);
        RadioButton radioButtonSb = (RadioButton) findViewById(R.id.radioButtonSb);

        // Any check change cancels a visible spinner, sets the pair from whichever button is
        // checked (left unchanged if neither is), and fetches again.
        radioGroupTaskType.setOnCheckedChangeListener((radioGroup, i) -> {
            if(swipeRefreshLayoutTaskList.isRefreshing()) {
                swipeRefreshLayoutTaskList.setRefreshing(false);
            }
            if(radioButtonDc.isChecked()) {
                XMMC = DY_XMMC;
                XMDM = DY_XMDM;
            } else if(radioButtonSb.isChecked()) {
                XMMC = SB_XMMC;
                XMDM = SB_XMDM;
            }
            getAndRefreshTaskList();
        });
        // The first fetch uses the default pair.
        getAndRefreshTaskList();
    }

    /**
     * Each call shows the wait dialog and queues its own fetch; the single thread runs them in
     * order, so the last result posted is the one left shown.
     */
    private void getAndRefreshTaskList() {
        DialogUtil.wait(this);
        singleThread.execute(() -> {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // A null list from getTaskInfo is treated as failure.
            List<Task> newTaskList =  nbUploadTask.getTaskInfo(XMMC, XMDM);
            if(newTaskList == null) {
                handler.sendEmptyMessage(HANDLER_MAEESGA_GET_TASK_LIST_FAIL);
            } else {
                // Handed to the main thread, which fills the adapter's list in place.
				handler.sendMessage(handler.obtainMessage(HANDLER_MAEESGA_GET_TASK_LIST_SUCCESS, newTaskList));
            }
        });
    }


    /**
     * Button handler that closes the screen, returning a result to HomeActivity only in selection
     * mode.
     */
    public void backToWork(View v) {
        if(requestCode == HomeActivity.REQUEST_NBDJ_PROJECT_SELECT) {
            Intent intent = new Intent(TaskNbdjActivity.this, HomeActivity.class);
            setResult(requestCode, intent);
            TaskNbdjActivity.this.overridePendingTransition(R.anim.pull_left_in, R.anim.push_right_out);
            finish();
        } else {
            finish();
        }

    }
}
