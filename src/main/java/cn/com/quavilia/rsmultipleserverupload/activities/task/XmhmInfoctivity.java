/*
 * Shows a paged list of projects, contracts or bridges, chosen by the "info_type" int extra, and
 * lets the user pick one record. Each fetch shows a wait dialog and runs a post object on a
 * two-thread pool. It stores the returned count in total and sends a delayed Message to the
 * handler. The handler runs on the UI thread, refills the matching list, notifies its adapter and
 * redraws the paging controls. The previous and next buttons, the page picker and an Enter-key
 * search all set pageIndex before fetching again. Tapping a row stores that record in a static
 * field of HomeActivity, sets a result code and finishes.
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
import cn.com.quavilia.rsmultipleserverupload.adapter.XmhmBridgeAdapter;
import cn.com.quavilia.rsmultipleserverupload.adapter.XmhmContractAdapter;
import cn.com.quavilia.rsmultipleserverupload.adapter.XmhmProjectAdapter;
import cn.com.quavilia.rsmultipleserverupload.base.BaseActivity;
import cn.com.quavilia.rsmultipleserverupload.upload.xia_men_hai_mai.XmhmBridge;
import cn.com.quavilia.rsmultipleserverupload.upload.xia_men_hai_mai.XmhmBridgePost;
import cn.com.quavilia.rsmultipleserverupload.upload.xia_men_hai_mai.XmhmContract;
import cn.com.quavilia.rsmultipleserverupload.upload.xia_men_hai_mai.XmhmContractPost;
import cn.com.quavilia.rsmultipleserverupload.upload.xia_men_hai_mai.XmhmProject;
import cn.com.quavilia.rsmultipleserverupload.upload.xia_men_hai_mai.XmhmProjectPost;
import cn.com.quavilia.rsmultipleserverupload.utils.DialogUtil;
import cn.com.quavilia.rsmultipleserverupload.utils.ToastUtil;
import cn.com.quavilia.rsmultipleserverupload.utils.WebServiceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class XmhmInfoctivity extends BaseActivity {
    private TextView editTextXmhmInfoInput;
    private TextView textViewXmhmTittle;
    private TextView textViewSearchLabel;
    private TextView textViewPreviousPage;
    private TextView textViewNextPage;
    private TextView textViewXmhmCurrentPageIndexInfo;

    private ListView listViewXmhmInfoList;

    /**
     * Rows per page. It is passed to every fetch and divides total to get the page count.
     */
    private final int SIZE = 20;
    /**
     * One-based page number. The background runnables read it when they run, not when they are
     * queued, so a click that lands between the two changes which page is requested.
     */
    private int pageIndex = 1;
    /**
     * Recomputed from total after each successful load. It starts at 1, so before the first load
     * the picker offers a single page.
     */
    private int maxPageIndex = 1;
    /**
     * Set from each fetch's return value, even when that value is negative on failure. After a
     * failed fetch, ceil of a negative number is at most 0, so the next-page button does nothing
     * until a later fetch succeeds.
     */
    private int total = 0;

    private XmhmProjectAdapter xmhmProjectAdapter;
    private XmhmContractAdapter xmhmContractAdapter;
    private XmhmBridgeAdapter xmhmBridgeAdapter;

    /**
     * Created once and handed to the adapters. The handler refills them in place so each adapter
     * keeps the same list reference.
     */
    private List<XmhmProject> xmhmProjectList;
    private List<XmhmContract> xmhmContractList;
    private List<XmhmBridge> xmhmBridgeList;

    /**
     * With two threads, two fetches can run at once if pages are clicked quickly, and their
     * results reach the handler in whatever order they finish.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(2);

    /**
     * A Handler built with only a callback binds to the constructing thread's looper. Activities
     * are constructed on the main thread, so handleMessage can touch views.
     */
    private Handler handler;

    /**
     * Stays 0 if the extra is missing. It is matched against the TaskXmhmActivity constants, and a
     * value that matches none of them only gets the error title.
     */
    private int infoType = 0;

    public XmhmInfoctivity() {
        xmhmProjectList = new ArrayList<>();
        xmhmContractList = new ArrayList<>();
        xmhmBridgeList = new ArrayList<>();

        // Positive codes carry a loaded page of the matching list, negative codes an error message
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Codes 1, 2 and 3 must match the values set in getProjectInfo, getContractInfo
                // and getBridgeInfo. All three negative codes behave the same way, and every
                // branch dismisses the wait dialog opened by the fetch.
                switch (msg.what) {
                    case 1: {
                        DialogUtil.dismissWait();
                        // Unchecked cast: msg.obj is whatever list the post object exposed. addAll
                        // copies its element references into the adapter's own list.
                        List<XmhmProject> list = (List<XmhmProject>) msg.obj;
                        xmhmProjectList.clear();
                        xmhmProjectList.addAll(list);
                        xmhmProjectAdapter.notifyDataSetChanged();
                        refreshPageIndexInfo();
                        break;
                    }
                    case 2: {
                        DialogUtil.dismissWait();
                        List<XmhmContract> list = (List<XmhmContract>) msg.obj;
                        xmhmContractList.clear();
                        xmhmContractList.addAll(list);
                        xmhmContractAdapter.notifyDataSetChanged();
                        refreshPageIndexInfo();
                        break;
                    }
                    case 3: {
                        DialogUtil.dismissWait();
                        List<XmhmBridge> list = (List<XmhmBridge>) msg.obj;
                        xmhmBridgeList.clear();
                        xmhmBridgeList.addAll(list);
                        xmhmBridgeAdapter.notifyDataSetChanged();
                        refreshPageIndexInfo();
                        break;
                    }
                    case -1: {
                        DialogUtil.dismissWait();
                        ToastUtil.showDarkToast(XmhmInfoctivity.this, msg.obj.toString());
                        break;
                    }
                    case -2: {
                        DialogUtil.dismissWait();
                        ToastUtil.showDarkToast(XmhmInfoctivity.this, msg.obj.toString());
                        break;
                    }
                    case -3: {
                        DialogUtil.dismissWait();
                        ToastUtil.showDarkToast(XmhmInfoctivity.this, msg.obj.toString());
                        break;
                    }
                }
                // Returning true marks the message as handled for every code, including ones no
                // case matches.
                return true;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xmhm_infoctivity);

        Intent receivedIntent = getIntent();
        // With no intent the method returns before findViews, so no views are bound and no
        // listeners are set.
        if (receivedIntent == null) {
            ToastUtil.showDarkToast(XmhmInfoctivity.this, "没有请求数据类型信息，请返回上一步重新操作");
            return;
        }
        // The extra key must match the one the launching screen writes. Its value picks the branch
        // in initViews and in searchXmhmInfo.
        infoType = receivedIntent.getIntExtra("info_type", infoType);

        findViews();
        initViews();
    }

    @Override
    public void findViews() {
        editTextXmhmInfoInput = findViewById(R.id.editTextXmhmInfoInput);
        textViewXmhmCurrentPageIndexInfo = findViewById(R.id.textViewXmhmCurrentPageIndexInfo);
        textViewXmhmTittle = findViewById(R.id.textViewXmhmTittle);
        textViewSearchLabel = findViewById(R.id.textViewSearchLabel);

        textViewPreviousPage = findViewById(R.id.textViewPreviousPage);
        textViewNextPage = findViewById(R.id.textViewNextPage);

        listViewXmhmInfoList = findViewById(R.id.listViewXmhmInfoList);
    }

    @Override
    public void initViews() {
        // Project, contract and bridge branches each attach an adapter, start the first fetch and
        // wire row clicks, paging buttons and the page picker. The listeners only capture calls to
        // that branch's fetch method.
        switch (infoType) {
            case TaskXmhmActivity.INFO_TYPE_PROJECT: {
                textViewXmhmTittle.setText("工程信息");
                textViewSearchLabel.setText("工程名：");

                xmhmProjectAdapter = new XmhmProjectAdapter(this, xmhmProjectList);

                listViewXmhmInfoList.setAdapter(xmhmProjectAdapter);

                // The first page is fetched with a null name, the same argument the paging buttons
                // use.
                getProjectInfo(null);

                listViewXmhmInfoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // position indexes the backing list directly, which lines up because the
                        // adapter was built on this same list.
                        HomeActivity.xmhmProject = xmhmProjectList.get(position);

                        Intent intent = new Intent(XmhmInfoctivity.this, TaskXmhmActivity.class);
                        // The result code is the info type itself, and the intent carries no
                        // extras. The chosen record reaches the caller only through the static
                        // HomeActivity field.
                        setResult(TaskXmhmActivity.INFO_TYPE_PROJECT, intent);
                        finish();
                    }
                });

                textViewPreviousPage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Page 1 is the floor, so a click there neither changes pageIndex nor
                        // fetches.
                        if (pageIndex <= 1) {
                            return;
                        }

                        pageIndex--;
                        getProjectInfo(null);
                    }
                });

                textViewNextPage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Example: total 45 gives ceil(45 / 20) = 3, so from page 3 the click
                        // returns. With total 40 the last page is 2.
                        if (pageIndex >= Math.ceil(total * 1.0f / SIZE)) {
                            return;
                        }

                        pageIndex++;
                        getProjectInfo(null);
                    }
                });

                textViewXmhmCurrentPageIndexInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // maxPageIndex is 0 when the last load reported total 0, and the picker is
                        // not shown then.
                        if (maxPageIndex < 1) {
                            return;
                        }

                        String[] pageIndexArray = new String[maxPageIndex];
                        for (int i = 1; i <= maxPageIndex; i++) {
                            // Labels are numbered from 1, while onSelect receives a zero-based
                            // index, hence index + 1.
                            pageIndexArray[i - 1] = "第" + i + "页";
                        }

                        DialogUtil.select(XmhmInfoctivity.this, pageIndexArray, new DialogUtil.SelectListener() {
                            @Override
                            public void onSelect(int index) {
                                pageIndex = index + 1;
                                getProjectInfo(null);
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                    }
                });

                break;
            }
            case TaskXmhmActivity.INFO_TYPE_CONTRACT: {
                textViewXmhmTittle.setText("合同信息");
                textViewSearchLabel.setText("合同名：");

                xmhmContractAdapter = new XmhmContractAdapter(this, xmhmContractList);

                listViewXmhmInfoList.setAdapter(xmhmContractAdapter);

                // Unlike the other two fetches, getContractInfo takes no name argument, so
                // contracts are always listed unfiltered.
                getContractInfo();

                listViewXmhmInfoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        HomeActivity.xmhmContract = xmhmContractList.get(position);

                        Intent intent = new Intent(XmhmInfoctivity.this, TaskXmhmActivity.class);
                        setResult(TaskXmhmActivity.INFO_TYPE_CONTRACT, intent);
                        finish();
                    }
                });

                textViewPreviousPage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (pageIndex <= 1) {
                            return;
                        }

                        pageIndex--;
                        getContractInfo();
                    }
                });

                textViewNextPage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (pageIndex >= Math.ceil(total * 1.0f / SIZE)) {
                            return;
                        }

                        pageIndex++;
                        getContractInfo();
                    }
                });

                textViewXmhmCurrentPageIndexInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (maxPageIndex < 1) {
                            return;
                        }

                        String[] pageIndexArray = new String[maxPageIndex];
                        for (int i = 1; i <= maxPageIndex; i++) {
                            pageIndexArray[i - 1] = "第" + i + "页";
                        }

                        DialogUtil.select(XmhmInfoctivity.this, pageIndexArray, new DialogUtil.SelectListener() {
                            @Override
                            public void onSelect(int index) {
                                pageIndex = index + 1;
                                getContractInfo();
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                    }
                });

                break;
            }
            // Only the title and label are set. No adapter is attached, no fetch runs and the
            // paging controls have no listeners.
            case TaskXmhmActivity.INFO_TYPE_UNIT: {
                textViewXmhmTittle.setText("单位信息");
                textViewSearchLabel.setText("单位名：");

                break;
            }
            case TaskXmhmActivity.INFO_TYPE_BRIDGE: {
                textViewXmhmTittle.setText("桥梁信息");
                textViewSearchLabel.setText("桥名：");

                xmhmBridgeAdapter = new XmhmBridgeAdapter(this, xmhmBridgeList);

                listViewXmhmInfoList.setAdapter(xmhmBridgeAdapter);

                getBridgeInfo(null);

                listViewXmhmInfoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        HomeActivity.xmhmBridge = xmhmBridgeList.get(position);

                        Intent intent = new Intent(XmhmInfoctivity.this, TaskXmhmActivity.class);
                        setResult(TaskXmhmActivity.INFO_TYPE_BRIDGE, intent);
                        finish();
                    }
                });

                textViewPreviousPage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (pageIndex <= 1) {
                            return;
                        }

                        pageIndex--;
                        getBridgeInfo(null);
                    }
                });

                textViewNextPage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (pageIndex >= Math.ceil(total * 1.0f / SIZE)) {
                            return;
                        }

                        pageIndex++;
                        getBridgeInfo(null);
                    }
                });

                textViewXmhmCurrentPageIndexInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (maxPageIndex < 1) {
                            return;
                        }

                        String[] pageIndexArray = new String[maxPageIndex];
                        for (int i = 1; i <= maxPageIndex; i++) {
                            pageIndexArray[i - 1] = "第" + i + "页";
                        }

                        DialogUtil.select(XmhmInfoctivity.this, pageIndexArray, new DialogUtil.SelectListener() {
                            @Override
                            public void onSelect(int index) {
                                pageIndex = index + 1;
                                getBridgeInfo(null);
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                    }
                });

                break;
            }
            // Sets the title only. The search label keeps its layout text, and the list, paging
            // and search stay unwired.
            case TaskXmhmActivity.INFO_TYPE_PILE: {
                textViewXmhmTittle.setText("桩基信息");
                break;
            }
            default: {
                // Any unmatched infoType, including the default 0, lands here with an empty list.
                textViewXmhmTittle.setText("信息错误，请返回上一界面");
                break;
            }
        }

        // The Enter key starts a search for whichever type is shown. Other keys return false, so
        // the text field still handles them.
        editTextXmhmInfoInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    // searchXmhmInfo ignores its View argument, so null is passed.
                    searchXmhmInfo(null);
                    return true;
                }
                return false;
            }
        });
    }

    private void getProjectInfo(final String projectName) {
        // The dialog opens before the task is queued. The handler closes it on both the success
        // and the failure code.
        DialogUtil.wait(this);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // A fresh post object is built per request with the main server's region. Its
                // result fields are read right after the call on this same worker thread.
                XmhmProjectPost xmhmProjectPost = new XmhmProjectPost(WebServiceUtil.mainServer.RegionName);

                Message msg = handler.obtainMessage();

                // A non-negative return is treated as the total record count across all pages, and
                // a negative one as failure, with the reason in msg.
                total = xmhmProjectPost.getProjectsInfo(projectName, pageIndex, SIZE);
                if (total >= 0) {
                    msg.what = 1;
                    msg.obj = xmhmProjectPost.xmhmProjects;
                } else {
                    msg.what = -1;
                    msg.obj =xmhmProjectPost.msg;
                }
                // The UI update is held back 400 ms after the request completes.
                handler.sendMessageDelayed(msg, 400);
            }
        });
    }

    private void getBridgeInfo(final String bridgeName) {
        DialogUtil.wait(this);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                XmhmBridgePost xmhmBridgePost = new XmhmBridgePost(WebServiceUtil.mainServer.RegionName);

                Message msg = handler.obtainMessage();

                // HomeActivity.xmhmProject is passed as it stands, so bridges are fetched for
                // whatever project was last picked.
                total = xmhmBridgePost.getBridgesInfo(HomeActivity.xmhmProject, bridgeName, pageIndex, SIZE);
                if (total >= 0) {
                    msg.what = 3;
                    msg.obj = xmhmBridgePost.xmhmBridgeList;
                } else {
                    msg.what = -3;
                    msg.obj =xmhmBridgePost.msg;
                }
                handler.sendMessageDelayed(msg, 400);
            }
        });
    }

    private void getContractInfo() {
        DialogUtil.wait(this);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                XmhmContractPost xmhmContractPost = new XmhmContractPost(WebServiceUtil.mainServer.RegionName);

                Message msg = handler.obtainMessage();

                // Reads projectId from HomeActivity.xmhmProject, so a project must already be
                // stored there before contracts are fetched.
                total = xmhmContractPost.getContractsInfo(HomeActivity.xmhmProject.projectId, pageIndex, SIZE);
                if (total >= 0) {
                    msg.what = 2;
                    msg.obj = xmhmContractPost.xmhmContractList;
                } else {
                    msg.what = -2;
                    msg.obj =xmhmContractPost.msg;
                }
                handler.sendMessageDelayed(msg, 400);
            }
        });
    }

    /**
     * Called only after a successful load. It enables or greys out the previous and next buttons,
     * then rewrites the page label. Example: page 2 with total 45 enables both, since 2 > 1 and 40
     * < 45, and shows page 2 of 3.
     */
    private void refreshPageIndexInfo() {
        if (pageIndex > 1) {
            textViewPreviousPage.setEnabled(true);
            // Context.getColor(int) needs API level 23 or higher.
            textViewPreviousPage.setTextColor(getColor(R.color.click_text_color));
        } else {
            textViewPreviousPage.setEnabled(false);
            textViewPreviousPage.setTextColor(getColor(R.color.invalid_text_color));
        }

        // Next stays enabled while rows remain past this page. With total 40 on page 2, 40 < 40 is
        // false, so it is disabled.
        if (pageIndex * SIZE < total) {
            textViewNextPage.setEnabled(true);
            textViewNextPage.setTextColor(getColor(R.color.click_text_color));
        }
        else {
            textViewNextPage.setEnabled(false);
            textViewNextPage.setTextColor(getColor(R.color.invalid_text_color));
        }

        // With total 0 this gives 0, so the label reads page 1 of 0 and the picker declines to
        // open.
        maxPageIndex = (int) Math.ceil(total * 1.0f / SIZE);

        textViewXmhmCurrentPageIndexInfo.setText(String.format("第%d/%d页", pageIndex, maxPageIndex));
    }

    /**
     * Takes a View so it matches the click-handler signature. doKeyBack calls it with null.
     */
    public void closeXmhmInfo(View view) {
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Interrupts running fetch threads and discards queued ones. Any later execute call on
        // this pool would be rejected.
        executor.shutdownNow();
    }

    @Override
    public void doKeyBack() {
        // Back is routed through the same close path, so no result code is set on this route.
        closeXmhmInfo(null);
    }

    public void searchXmhmInfo(View view) {
        // Read as-is with no trimming, so an empty field sends an empty string rather than null.
        String keyWorkd = editTextXmhmInfoInput.getText().toString();

        // Search results are shown without the paging controls. The fetch starts from the first
        // page.
        findViewById(R.id.linearLayoutPagesHandle).setVisibility(View.GONE);
        pageIndex = 1;

        // The contract branch and any type not listed fetch nothing. They only hide the paging
        // controls and reset pageIndex. Nothing in this class makes those controls visible again.
        switch (infoType) {
            case TaskXmhmActivity.INFO_TYPE_PROJECT: {
                getProjectInfo(keyWorkd);
                break;
            }
            case TaskXmhmActivity.INFO_TYPE_CONTRACT: {
                break;
            }
            case TaskXmhmActivity.INFO_TYPE_BRIDGE: {
                getBridgeInfo(keyWorkd);
                break;
            }
        }
    }
}
