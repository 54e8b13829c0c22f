/*
 * Shows a list of HsyzProject records, first from the local ProjectImpl store and then from the
 * main server, and lets the user pick or submit one. Downloads and submits run on a two-thread
 * pool, and each sends one message code to mHandler, which updates the views and the adapter's
 * list on the main thread. A tap stores the chosen project in the static HsyzProjectPost.project
 * and returns to HomeActivity when the screen was opened for selection. A long press submits the
 * project and then reloads the list. The isDownloading flag keeps downloads from overlapping, and
 * shutting down the executor in onDestroy turns later refresh requests into no-ops.
 */
package cn.com.quavilia.rsmultipleserverupload.activities.task;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import cn.com.quavilia.rsmultipleserverupload.R;
import cn.com.quavilia.rsmultipleserverupload.activities.HomeActivity;
import cn.com.quavilia.rsmultipleserverupload.adapter.ProjectHsyzAdapter;
import cn.com.quavilia.rsmultipleserverupload.base.BaseActivity;
import cn.com.quavilia.rsmultipleserverupload.domain.HsyzProject;
import cn.com.quavilia.rsmultipleserverupload.impl.ProjectImpl;
import cn.com.quavilia.rsmultipleserverupload.upload.hang_shao_yong_zhuang.HsyzProjectPost;
import cn.com.quavilia.rsmultipleserverupload.utils.Constants;
import cn.com.quavilia.rsmultipleserverupload.utils.DialogUtil;
import cn.com.quavilia.rsmultipleserverupload.utils.ToastUtil;
import cn.com.quavilia.rsmultipleserverupload.utils.WebServiceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskHsyzActivity extends BaseActivity {

    private ListView listViewHsyProjects;
    private ProgressBar progressBarDownloading;
    private ProjectHsyzAdapter adapter;
    /**
     * Singleton store; its queryProjects result seeds the list before any download.
     */
    public ProjectImpl projectImpl = null;

    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * The adapter's backing list; it stays the same object and is only cleared and refilled.
     */
    private final List<HsyzProject> projects = new ArrayList<>();
    /**
     * The latest result, from the local query or a download, which the success message copies into
     * projects.
     */
    private List<HsyzProject> downloadProjects = new ArrayList<>();

    /**
     * Created while the activity is constructed, so it is bound to the main thread's looper and
     * its cases may touch views.
     */
    private final Handler mHandler = new Handler(msg -> {
        switch (msg.what) {
            case Constants.MESSAGE_HSYZ_DOWNLOAD_SUCCESS:
                progressBarDownloading.setVisibility(View.GONE);
                listViewHsyProjects.setVisibility(View.VISIBLE);
                // The list is refilled in place because the adapter holds a reference to projects.
                projects.clear();
                projects.addAll(downloadProjects);
                DialogUtil.dismissWait();
                adapter.notifyDataSetChanged();
                break;
            case Constants.MESSAGE_HSYZ_DOWNLOAD_FAIL:
                // On failure projects is left as it was, so the rows already shown stay visible.
                progressBarDownloading.setVisibility(View.GONE);
                listViewHsyProjects.setVisibility(View.VISIBLE);
                DialogUtil.dismissWait();
                ToastUtil.showDarkToast(TaskHsyzActivity.this, "下载失败");
                break;
            case Constants.MESSAGE_HSYZ_SUBMIT_SUCCESS:
                DialogUtil.dismissWait();
                ToastUtil.showDarkToast(TaskHsyzActivity.this, "提交成功");
                // A successful submit reloads the list from the server, unless a download is
                // already running.
                refreshProjectsWork();
                break;
            case Constants.MESSAGE_HSYZ_SUBMIT_FAIL:
                DialogUtil.dismissWait();
                ToastUtil.showDarkToast(TaskHsyzActivity.this, "提交失败");
                break;
        }
        // Returning false lets the Handler's own handleMessage run after this callback.
        return false;
    });

    /**
     * Read from the launching intent with a default of 0; only REQUEST_HSYZ_PROJECT_SELECT makes a
     * tap return a result.
     */
    private int requestCode = 0;

    /**
     * Set on the main thread and cleared on a pool thread, so it is volatile.
     */
    private volatile boolean isDownloading = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hsyz_project);
        requestCode = getIntent().getIntExtra("requestCode", 0);
        findViews();
        initViews();
    }

    @Override
    public void findViews() {
        projectImpl = ProjectImpl.getInstance(this);
        // If the local store returns no rows, initViews starts a download.
        downloadProjects = projectImpl.queryProjects();
        projects.addAll(downloadProjects);

        listViewHsyProjects = (ListView) findViewById(R.id.listViewHsyProjects);
        progressBarDownloading = (ProgressBar) findViewById(R.id.progressBarDownloading);
    }

    @Override
    public void initViews() {
        adapter = new ProjectHsyzAdapter(TaskHsyzActivity.this, projects);
        listViewHsyProjects.setAdapter(adapter);
        listViewHsyProjects.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // When the screen was not opened for selection, a tap just closes it and stores
            // nothing.
            if(requestCode != HomeActivity.REQUEST_HSYZ_PROJECT_SELECT) {
                finish();
                return;
            }
                // The choice travels through this static field, because the result intent carries
                // no extras and the result code is requestCode itself.
                HsyzProjectPost.project = projects.get(position);
                Intent intent = new Intent(TaskHsyzActivity.this, HomeActivity.class);
                setResult(requestCode, intent);
                TaskHsyzActivity.this.overridePendingTransition(R.anim.pull_left_in, R.anim.push_right_out);
                finish();
            }
        });
        listViewHsyProjects.setOnItemLongClickListener((parent, view, position, id) -> {
            // The wait dialog stays up until a SUBMIT message dismisses it.
            DialogUtil.wait(TaskHsyzActivity.this, "提交中...");
            final HsyzProject project = projects.get(position);
            executor.execute(() -> {
                boolean isSuccess = new HsyzProjectPost(WebServiceUtil.mainServer).submitProject(project.rwdno);
                mHandler.sendEmptyMessage(isSuccess ? Constants.MESSAGE_HSYZ_SUBMIT_SUCCESS : Constants.MESSAGE_HSYZ_SUBMIT_FAIL);
            });
            // Returning true consumes the long press, so the item click does not also fire.
            return true;
        });
        // With an empty local list the server is queried at once; otherwise the stored rows are
        // just redrawn.
        if(projects.size() == 0) {
            refreshProjectsWork();
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Button handler that closes the screen like a tap does but picks nothing, and returns a
     * result only in selection mode.
     */
    public void backToWork(View v) {
        if(requestCode != HomeActivity.REQUEST_HSYZ_PROJECT_SELECT) {
            finish();
            return;
        }
        Intent intent = new Intent(TaskHsyzActivity.this, HomeActivity.class);
        setResult(requestCode, intent);
        TaskHsyzActivity.this.overridePendingTransition(R.anim.pull_left_in, R.anim.push_right_out);
        finish();
    }

    public void refreshProjects(View v) {
        refreshProjectsWork();
    }

    @Override
    protected void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    private void refreshProjectsWork() {
        // A second call while a download runs is ignored, and after onDestroy the shut-down
        // executor would reject new work, so nothing is queued then.
        if(isDownloading || executor.isShutdown()) {
            return;
        }
        // Set before queuing, so a quick second tap already sees it.
        isDownloading = true;
        progressBarDownloading.setVisibility(View.VISIBLE);
        listViewHsyProjects.setVisibility(View.GONE);
        executor.execute(() -> {
            try {
                // A short pause before the request; if it is interrupted, the interruption is
                // logged and the request still runs.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            HsyzProjectPost post = new HsyzProjectPost(WebServiceUtil.mainServer);
            List<HsyzProject> missions = post.getProjects(2, "低应变试验");
            // A null result means the request failed.
            if (missions != null) {
                downloadProjects = missions;
                mHandler.sendEmptyMessage(Constants.MESSAGE_HSYZ_DOWNLOAD_SUCCESS);
            } else {
                // The failure path clears downloadProjects, but the FAIL message does not copy it,
                // so the displayed list keeps its old rows.
                downloadProjects = new ArrayList<>();
                mHandler.sendEmptyMessage(Constants.MESSAGE_HSYZ_DOWNLOAD_FAIL);
            }
            // Cleared only after the result message is sent, so refreshes are allowed again.
            isDownloading = false;
        });
    }
}
