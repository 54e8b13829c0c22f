/*
 * Shows the recently failed files from FailedFileInfoImpl in a list and closes on confirmation.
 * onCreate calls findViews, which also loads the data and builds the adapter, and then initViews,
 * which attaches it; this order matters because the adapter must exist before it is set.
 */
package cn.com.quavilia.rsmultipleserverupload.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import cn.com.quavilia.rsmultipleserverupload.R;
import cn.com.quavilia.rsmultipleserverupload.adapter.FailedFileInfoAdapter;
import cn.com.quavilia.rsmultipleserverupload.base.BaseActivity;
import cn.com.quavilia.rsmultipleserverupload.domain.FailedFileInfo;
import cn.com.quavilia.rsmultipleserverupload.impl.FailedFileInfoImpl;

import java.util.List;

public class FailedFileActivity extends BaseActivity {

    private FailedFileInfoImpl failedFileInfoImpl;
    private List<FailedFileInfo> failedFileInfos;
    private FailedFileInfoAdapter failedFileInfoAdapter;

    private ListView lv_failed_file_list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_failed_file);

        findViews();
        initViews();
    }

    @Override
    public void findViews() {
        failedFileInfoImpl = FailedFileInfoImpl.getInstance(this);

        lv_failed_file_list = (ListView) findViewById(R.id.lv_failed_file_list);

        failedFileInfos = failedFileInfoImpl.getRecentlyFailedFile();
        failedFileInfoAdapter = new FailedFileInfoAdapter(failedFileInfos, this);
    }

    @Override
    public void initViews() {
        lv_failed_file_list.setAdapter(failedFileInfoAdapter);
    }

    /**
     * Closes the screen with a drop animation; the list is read once at creation, so the screen
     * must be reopened to show newer failures.
     */
    public void showFailedFileSure(View view) {
        finish();
        overridePendingTransition(R.anim.drop_top_in, R.anim.drop_bottom_out);
    }
}
