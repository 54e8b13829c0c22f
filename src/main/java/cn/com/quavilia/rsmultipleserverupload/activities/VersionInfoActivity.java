/*
 * Shows the app's version screen: a header with the installed versionName read from
 * PackageManager, and a ListView of release notes written into the code, newest first. onCreate
 * inflates the layout, then findViews binds the views and creates an empty list with its adapter.
 * initViews then fills the header, populates the list and only then attaches the adapter. The back
 * button handler and the hardware back key both return to HomeActivity with the same slide
 * animation, and a button starts an upgrade check through Bugly's Beta module.
 */
package cn.com.quavilia.rsmultipleserverupload.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.quavilia.rsmultipleserverupload.R;
import cn.com.quavilia.rsmultipleserverupload.adapter.VersionInfoAdapter;
import cn.com.quavilia.rsmultipleserverupload.base.BaseActivity;
import cn.com.quavilia.rsmultipleserverupload.domain.ItemVersionInfo;

import com.tencent.bugly.beta.Beta;

import java.util.ArrayList;
import java.util.List;

public class VersionInfoActivity extends BaseActivity {
    private ListView listViewVersionInfo;
    private TextView textViewVersionInfoNo;
    /**
     * Filled once by createVersionList; its insertion order is the order the rows appear in.
     */
    private List<ItemVersionInfo> itemVersionInfoList;
    private VersionInfoAdapter versionInfoAdapter;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version_info);
        // findViews must run before initViews, because initViews dereferences every field that
        // findViews sets.
        findViews();
        initViews();
    }

    @Override
    public void findViews() {
        listViewVersionInfo = (ListView) findViewById(R.id.listViewVersionInfo);
        textViewVersionInfoNo = (TextView) findViewById(R.id.textViewVersionInfoNo);
        itemVersionInfoList = new ArrayList<>();
        versionInfoAdapter = new VersionInfoAdapter(this, itemVersionInfoList);
    }

    @Override
    public void initViews() {
        try {
            PackageManager manager = getPackageManager();
            // Flags 0 asks for no extra package data, since only versionName is read; the checked
            // NameNotFoundException still has to be caught.
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            String version = info.versionName;
            textViewVersionInfoNo.setText(String.format("当前版本：%s", version));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // On failure the header still shows the label, with N in place of a version.
            textViewVersionInfoNo.setText("当前版本：N");
        }
        // The list is filled before the adapter is attached, so the ListView reads the complete
        // data on first layout without a notifyDataSetChanged call.
        createVersionList();
        listViewVersionInfo.setAdapter(versionInfoAdapter);
    }

    /**
     * Adds one entry per release, from newest to oldest, so a new release belongs at the top. It
     * can be built inline as here or by a helper like those below. Every note is a set of numbered
     * lines, each ending in a newline, followed by one empty line.
     */
    private void createVersionList() {
        ItemVersionInfo item = new ItemVersionInfo("V2.48.88");
        item.versionContent = "1.优化后台代码逻辑，减少内存使用；\n";
        item.versionContent += "2.修复若干BUG，提升程序稳定性；\n";
        item.versionContent += "\n";
        itemVersionInfoList.add(item);

        itemVersionInfoList.add(createV2D48D86());

        itemVersionInfoList.add(createV2D47D84());

        itemVersionInfoList.add(createV2D43D80());

        itemVersionInfoList.add(createV2D43D78());

        itemVersionInfoList.add(createV2D43D77());

        itemVersionInfoList.add(createV2D42D66());

        itemVersionInfoList.add(createV2D34D54());

        itemVersionInfoList.add(createV2D34D53());

        itemVersionInfoList.add(createV2D34D52());
    }

    /**
     * Builds the note for V2.48.86; the sibling helpers below follow the same pattern of a version
     * label, newline-terminated lines and a closing empty line.
     */
    private ItemVersionInfo createV2D48D86() {
        ItemVersionInfo item = new ItemVersionInfo("V2.48.86");
        item.versionContent = "1.支持厦门交通监管平台（海迈科技）；\n";
        item.versionContent += "\n";
        return item;
    }

    private ItemVersionInfo createV2D47D84() {
        ItemVersionInfo item = new ItemVersionInfo("V2.47.84");
        item.versionContent = "1.修复了频繁多次的重连会导致软件崩溃的BUG；\n";
        item.versionContent += "2.优化了部分型号仪器导出原始数据功能，消除了积分算法差异；\n";
        item.versionContent += "3.优化了部分界面图标；\n";
        item.versionContent += "\n";
        return item;
    }

    private ItemVersionInfo createV2D43D80() {
        ItemVersionInfo item = new ItemVersionInfo("V2.43.80");
        item.versionContent = "1.修复了文件传输不完整的BUG；\n";
        item.versionContent += "2.完整支持广州中软平台的数据上传；\n";
        item.versionContent += "\n";
        return item;
    }

    private ItemVersionInfo createV2D43D78() {
        ItemVersionInfo item = new ItemVersionInfo("V2.43.78");
        item.versionContent = "1.修复了文件列表多选时，界面选中状态不正确的BUG；\n";
        item.versionContent += "\n";
        return item;
    }

    private ItemVersionInfo createV2D43D77() {
        ItemVersionInfo item = new ItemVersionInfo("V2.43.77");
        // Lines joined with + form one constant; the resulting text has the same shape as the +=
        // style used elsewhere.
        item.versionContent = "1.对接贵州高速平台的地址改动；\n" +
                "2.对接南通绕城高速低应变原始文件上传接口；\n" +
                "3.增加了原始文件去重筛选功能；\n";
        item.versionContent += "\n";
        return item;
    }

    private ItemVersionInfo createV2D42D66() {
        ItemVersionInfo item = new ItemVersionInfo("V2.42.66");
        item.versionContent = "1.修改部分界面展示效果；\n" +
                "2.增加了超声波远程查看功能；\n" +
                "3.修复了已知BUG；\n";
        item.versionContent += "\n";
        return item;
    }

    private ItemVersionInfo createV2D34D54() {
        ItemVersionInfo item = new ItemVersionInfo("V2.34.54");
        item.versionContent = "1.修复PIT同步数据时因子线程更新UI导致程序崩溃的BUG；\n";
        item.versionContent += "\n";
        return item;
    }

    private ItemVersionInfo createV2D34D53() {
        ItemVersionInfo item = new ItemVersionInfo("V2.34.53");
        item.versionContent = "1.修复贵州高速服务器因IP地址错误导致分析结果上传失败的BUG；\n";
        item.versionContent += "\n";
        return item;
    }

    private ItemVersionInfo createV2D34D52() {
        ItemVersionInfo item = new ItemVersionInfo("V2.34.52");
        item.versionContent = "1.三和服务器的单位信息改为在选择服务器后直接输入；\n" +
                "2.优化了服务器选择逻辑（判重——三和API凭证——登录）；\n";
        item.versionContent += "\n";
        return item;
    }

    /**
     * Starts HomeActivity instead of relying on the back stack, then finishes this screen; the
     * transition override after finish gives the slide-out animation to that switch.
     */
    public void versionInfoBack(View view) {
        startActivity(new Intent(VersionInfoActivity.this, HomeActivity.class));
        finish();
        overridePendingTransition(R.anim.pull_left_in, R.anim.push_right_out);
    }

    @Override
    public void doKeyBack() {
        startActivity(new Intent(VersionInfoActivity.this, HomeActivity.class));
        finish();
        overridePendingTransition(R.anim.pull_left_in, R.anim.push_right_out);
    }

    /**
     * Hands the whole upgrade check to Bugly's Beta module with the flags true and false; this
     * screen does not track the outcome.
     */
    public void checkNewUpdate(View view) {
        Beta.checkUpgrade(true, false);
    }
}
