/*
 * Shows locally stored upload log records grouped by region name, with each region as one tab of a
 * custom TabView, plus a second tab listing recently failed files. refreshTabViewAndListView
 * reloads all records from LogInfoImpl and rebuilds the region list and tab labels.
 * getListInServer then copies the records of the selected region into mLogInfoListShow, the list
 * that LogDetailAdapter displays. These methods and the listeners share the selected index, the
 * full record list and the region list as fields. findViews must therefore run before initViews,
 * which wires the listeners and does the first load.
 */
package cn.com.quavilia.rsmultipleserverupload.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.com.quavilia.rsmultipleserverupload.R;
import cn.com.quavilia.rsmultipleserverupload.adapter.FailedFileInfoAdapter;
import cn.com.quavilia.rsmultipleserverupload.adapter.LogDetailAdapter;
import cn.com.quavilia.rsmultipleserverupload.base.BaseActivity;
import cn.com.quavilia.rsmultipleserverupload.domain.LogInfo;
import cn.com.quavilia.rsmultipleserverupload.fileshow.TabView;
import cn.com.quavilia.rsmultipleserverupload.impl.FailedFileInfoImpl;
import cn.com.quavilia.rsmultipleserverupload.impl.LogInfoImpl;
import cn.com.quavilia.rsmultipleserverupload.impl.ServerInfoImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen where the user can delete single records, queue single records for upload again, or queue
 * everything through uploadAgain.
 */
public class LogInfoActivity extends BaseActivity {

    private TabView mTabViewServerItems = null;//自定义TabView
    private List<String> mRegionNameList = null;//记录所有单位的数组
    /**
     * Tab labels; it holds one placeholder entry whenever there are no regions, so the TabView is
     * never given an empty array.
     */
    private String[] mServerArray = {"暂无"};
    private ListView mListViewLogInfoMessage = null;
    private ListView listViewFailedFileInfo = null;
    private TabHost tabHostUploadReceiveList = null;
    private List<LogInfo> mLogInfoList = null;//未上传记录集合
    /**
     * The adapter keeps a reference to this same list, so it is cleared and refilled in place
     * rather than replaced, and then notifyDataSetChanged is called.
     */
    private List<LogInfo> mLogInfoListShow = new ArrayList<LogInfo>();//根据区域获取的待上传数据集合
    private LogDetailAdapter mLogDetailAdapter = null;//日志
    private ServerInfoImpl mServerInfoImpl;
    private LogInfoImpl mLogInfoImpl;
    private SwipeRefreshLayout mSrlLogInfoList;
    /**
     * This is not reset on refresh, so after a reload with fewer regions it may point past the
     * end; getListInServer then leaves the shown list empty.
     */
    private int mCurrentRegionNameIndex = 0;//记录当前被选中的服务器名称 的 序号

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_info);
        findViews();
        initViews();
    }

    @Override
    public void findViews() {
        mServerInfoImpl = ServerInfoImpl.getInstance(LogInfoActivity.this);
        mSrlLogInfoList = (SwipeRefreshLayout) findViewById(R.id.srlLogInfoList);
        tabHostUploadReceiveList = (TabHost) findViewById(R.id.tabHostUploadReceiveList);
        mTabViewServerItems = (TabView) findViewById(R.id.mTabViewServerItems);
        mListViewLogInfoMessage = (ListView) findViewById(R.id.listViewLogInfoMessage);
        listViewFailedFileInfo = (ListView) findViewById(R.id.listViewFailedFileInfo);
        mLogInfoImpl = LogInfoImpl.getInstance(LogInfoActivity.this);
        mRegionNameList = new ArrayList<String>();
        mLogInfoList = new ArrayList<LogInfo>();
    }

    @Override
    public void initViews() {
        // 初始化TabView
        tabHostUploadReceiveList.setup();
        tabHostUploadReceiveList.addTab(tabHostUploadReceiveList.newTabSpec("tab1")
                .setIndicator("上传").setContent(R.id.tab1));
        tabHostUploadReceiveList.addTab(tabHostUploadReceiveList.newTabSpec("tab2")
                .setIndicator("接收").setContent(R.id.tab2));
        // 设置返回键可用
        setBackKeyAvailable(true);

        // 设置TabView
        mTabViewServerItems.setItems(mServerArray);
        // 设置TabView风格
        mTabViewServerItems.setThemeColor(getResources().getColor(R.color.solid_light_back_color),
                getResources().getColor(R.color.click_text_color), Color.parseColor("#029F5C"));
        // 为TabView添加监听事件
        mTabViewServerItems.setOnSelectedChangedListener(new TabView.OnSelectedChangedListener() {
            @Override
            public void onChanged(int index) {
                // The index is stored first because getListInServer reads this field rather than
                // taking a parameter.
                mCurrentRegionNameIndex = index;
                getListInServer();
            }
        });
        // 获取日志集合
        mLogDetailAdapter = new LogDetailAdapter(LogInfoActivity.this, mLogInfoListShow);
        mListViewLogInfoMessage.setAdapter(mLogDetailAdapter);

        mListViewLogInfoMessage.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                AlertDialog.Builder builder = new AlertDialog.Builder(LogInfoActivity.this);
                final String[] arr = {"删除", "重新上传"};
                builder.setItems(arr, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case 0:
                                // Deletion is keyed by the record's server id. The row leaves the
                                // shown list only if the delete reports success, while
                                // mLogInfoList and the region tabs keep it until the next refresh.
                                if (mLogInfoImpl.deleteLogInfo(mLogInfoListShow.get(position).getServerId())) {
                                    mLogInfoListShow.remove(position);
                                    mLogDetailAdapter.notifyDataSetChanged();
                                }
                                break;
                            case 1:
                                // Only the server record is flagged for upload again; the log row
                                // stays in the list.
                                mServerInfoImpl.updateServerInfoUploadAgain(mLogInfoListShow.get(position).getServerId());
                                Toast.makeText(LogInfoActivity.this, "加入上传队列成功", Toast.LENGTH_SHORT).show();
                                break;
                            default:
                                break;
                        }
                    }
                });
                // 展示删除/重新上传选择
                builder.create().show();
                return true;
            }
        });
        // This runs after the adapter is created, so the refresh can notify it.
        refreshTabViewAndListView();
        mSrlLogInfoList.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshTabViewAndListView();
                // The reload is synchronous, so the spinner is stopped right after it returns.
                mSrlLogInfoList.setRefreshing(false);
            }
        });
        // Failed files are read once here; the swipe refresh does not reload them.
        listViewFailedFileInfo.setAdapter(new FailedFileInfoAdapter(FailedFileInfoImpl.getInstance(this).getRecentlyFailedFile(), this));
    }

    // 返回主页面
    public void logBackHome(View view) {
        // Starts HomeActivity, finishes this screen and plays a reversed slide animation;
        // doKeyBack does the same for the back key.
        startActivity(new Intent(LogInfoActivity.this, HomeActivity.class));
        finish();
        overridePendingTransition(R.anim.pull_left_in, R.anim.push_right_out);// 设置自定义动画
    }

    @Override
    public void doKeyBack() {
        startActivity(new Intent(LogInfoActivity.this, HomeActivity.class));
        finish();
        overridePendingTransition(R.anim.pull_left_in, R.anim.push_right_out);// 设置自定义动画
    }

    /**
     * Reloads everything from storage; it is called at start, on swipe refresh and after
     * uploadAgain.
     */
    private void refreshTabViewAndListView() {
        //首先查询未上传的记录
        //之后加载区域名称列表并展示
        //最后按照当前选中的区域索引，展示属于该区域的记录
        mLogInfoList = mLogInfoImpl.getLogInfoList();
        Log.i("获取未上传记录条数", String.valueOf(mLogInfoList.size()));
        mRegionNameList.clear();
        for (int i = 0; i < mLogInfoList.size(); i++) {
            if (!mRegionNameList.contains(mLogInfoList.get(i).getRegionName())) {
                // The first new name is appended and each later one is inserted at index 0, and
                // the contains check skips duplicates. Example: records with regions A, B, A, C
                // give [C, B, A], that is three tabs with A at index 2.
                if (mRegionNameList.size() == 0) {
                    mRegionNameList.add(mLogInfoList.get(i).getRegionName());
                } else {
                    mRegionNameList.add(0, mLogInfoList.get(i).getRegionName());
                }
            }
        }
        if (mRegionNameList.size() == 0) {
            mServerArray = new String[1];
            mServerArray[0] = "暂无";
        } else {
            mServerArray = new String[mRegionNameList.size()];
            for (int i = 0; i < mServerArray.length; i++) {
                mServerArray[i] = mRegionNameList.get(i);
            }
        }
        // 刷新UI
        mTabViewServerItems.setItems(mServerArray);
        // With no regions there is nothing to filter, so the shown list is emptied directly. The
        // null check covers a call made before the adapter exists.
        if (mRegionNameList.size() != 0) {
            getListInServer();
        } else {
            mLogInfoListShow.clear();
            if (mLogDetailAdapter != null) {
                mLogDetailAdapter.notifyDataSetChanged();
            }
        }
    }

    private void getListInServer() {
        if (mRegionNameList.size() == 0) {
            return;
        }
        mLogInfoListShow.clear();
        // The bound uses mServerArray, whose length equals the size of mRegionNameList whenever
        // regions exist, so it guards the get below. When it returns here, the list has already
        // been cleared and the adapter is not told.
        if (mCurrentRegionNameIndex > mServerArray.length - 1) {
            return;
        }
        // Example: with regions [C, B, A] and index 2, A is selected, and records A1 and A2 in
        // stored order are shown as A2, A1.
        String regionName = mRegionNameList.get(mCurrentRegionNameIndex);
        for (int i = 0; i < mLogInfoList.size(); i++) {
            if (regionName.equals(mLogInfoList.get(i).getRegionName())) {
                // Every match goes to the front, so the shown records come out in the reverse of
                // their order in mLogInfoList.
                if (mLogInfoListShow.size() == 0) {
                    mLogInfoListShow.add(mLogInfoList.get(i));
                } else {
                    mLogInfoListShow.add(0, mLogInfoList.get(i));
                }
            }
        }
        if (mLogDetailAdapter != null) {
            mLogDetailAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Button handler that calls the no-argument upload-again update on ServerInfoImpl, clears log
     * records through delete, and then reloads so the tabs and list show what remains.
     */
    public void uploadAgain(View view) {
        // Nothing happens when there are no region tabs, that is when the last refresh found no
        // records.
        if (mRegionNameList != null && mRegionNameList.size() == 0) {
            return;
        }
        mServerInfoImpl.updateServerInfoUploadAgain();
        // delete runs before the refresh so that the reload reads the records after the deletion.
        mLogInfoImpl.delete();
        refreshTabViewAndListView();
        Toast.makeText(this, "加入上传队列成功", Toast.LENGTH_SHORT).show();
    }
}
