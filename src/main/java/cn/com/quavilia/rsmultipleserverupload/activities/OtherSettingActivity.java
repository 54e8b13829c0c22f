/*
 * Gathers several unrelated device and upload settings into one screen, shown as nine pages of a
 * ViewPager that the layout's buttons switch between. onCreate calls findViews and then initViews,
 * which inflates each page and wires its controls. Network checks and sampling-bill downloads run
 * off the main thread or through DgswCheck listeners, then post a Message to the shared handler.
 * The handler updates toasts, labels and the serial-number list on the UI thread. Settings are
 * saved through RsPreference under fixed keys such as "PORT", "WorkLicenseNo", "RsAppId" and
 * "rs_set_sh_customer_id".
 */
package cn.com.quavilia.rsmultipleserverupload.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import cn.com.quavilia.rsmultipleserverupload.R;
import cn.com.quavilia.rsmultipleserverupload.adapter.HomePageAdapter;
import cn.com.quavilia.rsmultipleserverupload.adapter.SerialNoListAdapter;
import cn.com.quavilia.rsmultipleserverupload.base.BaseActivity;
import cn.com.quavilia.rsmultipleserverupload.domain.Server;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.zjjt.api.GetOnsiteSamplingBills;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.zjjt.api.ZjjtBase;
import cn.com.quavilia.rsmultipleserverupload.upload.san_he.rs_webservice.ShRsService;
import cn.com.quavilia.rsmultipleserverupload.upload.san_he.rsm_api_dongguan.DgswCheck;
import cn.com.quavilia.rsmultipleserverupload.upload.san_he.rsm_api_dongguan.ICheckResultListener;
import cn.com.quavilia.rsmultipleserverupload.utils.DialogUtil;
import cn.com.quavilia.rsmultipleserverupload.utils.RsPreference;
import cn.com.quavilia.rsmultipleserverupload.utils.TimeUtil;
import cn.com.quavilia.rsmultipleserverupload.utils.ToastUtil;
import cn.com.quavilia.rsmultipleserverupload.utils.WebServiceUtil;

import java.util.ArrayList;
import java.util.List;

public class OtherSettingActivity extends BaseActivity {

    /**
     * Organisation ID used by the machine-authorisation query. It is loaded from preferences in
     * initViews and overwritten with the typed text on every press of the customer-ID check
     * button, before any result is known.
     */
    private String customerId = "";

    private RsPreference rsPreference = null;

    private LayoutInflater inflater = null;

    private SerialNoListAdapter adapter = null;
    /**
     * Set to 1, 2 or 4 by the test-type radio group. It filters sampling info when the handler
     * gets message 10 or 11, and it is passed to ZjjtBase.handleOtherProcess on upload.
     */
    private int testType = 1;
    /**
     * Last sampling status picked on the upload page; getSamplingBills receives it as an argument
     * rather than reading this field.
     */
    private GetOnsiteSamplingBills.SamplingStatus samplingStatus = GetOnsiteSamplingBills.SamplingStatus.NOT_TEST;

    private ViewPager viewPagerOtherSettingsContent = null;
    private HomePageAdapter homePageAdapter = null;

    private TextView textViewOtherShCustomerIdCheckResult;

    /**
     * Error text written by the upload worker thread just before it posts message -1; the handler
     * shows it in a toast.
     */
    private String message = "";

    private TextView textViewOtherShMachineIdQueryResult;
    private TextView textViewOtherShGetSystemTime;

    /**
     * Built during activity construction on the main thread, so this callback runs on the UI
     * thread. Codes: -1 is an error toast, 0 is a success toast, 10/11 refresh the sampling list,
     * and 12/13/14 are check results with the result code in arg1 and text in obj. Returning false
     * lets Handler go on to its own handleMessage, which is not overridden here.
     */
    private final Handler handler = new android.os.Handler((Message message) -> {
        switch (message.what) {
            case -1:
                DialogUtil.dismissWait();
                // Inside this lambda the name message is the Message parameter, so this.message is
                // needed to reach the activity's error-text field.
                Toast.makeText(OtherSettingActivity.this, this.message, Toast.LENGTH_SHORT).show();
                break;
            case 0:
                DialogUtil.dismissWait();
                Toast.makeText(OtherSettingActivity.this, "成功", Toast.LENGTH_SHORT).show();
                break;
            case 10:
            case 11:
                DialogUtil.dismissWait();
                // Re-filters the downloaded sampling data by the current testType before
                // redrawing. The initial load (10) and later radio changes (11) therefore both
                // show the selected type.
                GetOnsiteSamplingBills.getOnsiteSamplingInfosByTestType(testType);
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                break;
            case 12:
                // A pass stores the customerId that was captured when the button was pressed. For
                // server type -4 this is the only place the ID gets persisted.
                if (message.arg1 == 0) { //核对通过
                    RsPreference rs = new RsPreference();
                    textViewOtherShCustomerIdCheckResult.setText("验证结果：验证通过，已为本APP注册当前机构ID");
                    rs.putStringAndCommit("rs_set_sh_customer_id", customerId);
                } else if (message.arg1 <= -100000) {
                    ToastUtil.showDarkToast(OtherSettingActivity.this, "验证结果：请求失败");
                } else {
                    textViewOtherShCustomerIdCheckResult.setText(String.format("验证结果：%s", message.obj));
                }
                break;
            case 13:
                if (message.arg1 == 0) { //核对通过
                    textViewOtherShMachineIdQueryResult.setText("查询结果：设备已授权");
                } else if (message.arg1 <= -100000) {
                    textViewOtherShMachineIdQueryResult.setText("查询结果：请求失败");
                } else {
                    textViewOtherShMachineIdQueryResult.setText("查询结果：" + message.obj.toString());
                }
                break;
            case 14:
                if (message.arg1 == 0) { //成功
                    // On success obj carries the platform time text, which
                    // TimeUtil.getShSystemTimeToLong converts to a long before it is formatted for
                    // display.
                    textViewOtherShGetSystemTime.setText("平台时间：" +
                            TimeUtil.getFormattedTimeByLongUsedChinese(TimeUtil.getShSystemTimeToLong(message.obj.toString())));
                } else if (message.arg1 <= -100000) {
                    textViewOtherShGetSystemTime.setText("平台时间：获取失败");
                } else {
                    // Unlike cases 12 and 13, a non-zero code here never shows the obj text, only
                    // a fixed failure label.
                    textViewOtherShGetSystemTime.setText("平台时间：请求失败");
                }
                break;
        }
        return false;
    });


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_setting);
        // findViews must run first: it creates rsPreference, inflater and adapter and finds the
        // ViewPager, and initViews uses all of them.
        findViews();
        initViews();
    }


    @Override
    public void findViews() {
        this.rsPreference = new RsPreference();
        inflater = LayoutInflater.from(OtherSettingActivity.this);
        adapter = new SerialNoListAdapter(this);
        viewPagerOtherSettingsContent = findViewById(R.id.viewPagerOtherSettingsContent);
    }

    @Override
    public void initViews() {
        customerId = new RsPreference().getString("rs_set_sh_customer_id");
        setBackKeyAvailable(true);
        // The not-tested sampling list is fetched on start only when the main server's RegionName
        // equals this literal. The result arrives as message 10.
        if (WebServiceUtil.mainServer != null && WebServiceUtil.mainServer.RegionName.equals("浙江交通监管")) {
            this.getSamplingBills(GetOnsiteSamplingBills.SamplingStatus.NOT_TEST, 10);
        }

        // Each page's position in this list is the index used by the navigation methods at the end
        // of the class, from setWorkLicenseNo (1) to getShSystemTime (8). Reordering or inserting
        // pages means updating those indexes. Page 0 is an empty layout and is shown first.
        List<View> views = new ArrayList<>();
        View view0 = inflater.inflate(R.layout.dialog_other_settings_empty, null);
        views.add(view0);

        View view1 = inflater.inflate(R.layout.dialog_shanggangzheng_layout, null);
        initShangGangZheng(view1);
        views.add(view1);


        View view2 = inflater.inflate(R.layout.dialog_port_layout, null);
        initSerialPort(view2);
        views.add(view2);

        View view3 = inflater.inflate(R.layout.dialog_upload_serialno, null);
        initUploadSerialNo(view3);
        views.add(view3);

        View view4 = inflater.inflate(R.layout.dialog_rs_api_check, null);
        initRsApiInfo(view4);
        views.add(view4);

        View view5 = inflater.inflate(R.layout.dialog_add_ks_pile_no, null);
        initKsPileNo(view5);
        views.add(view5);

        View view6 = inflater.inflate(R.layout.dialog_set_sh_customer_id, null);
        initShCustomerId(view6);
        views.add(view6);

        View view7 = inflater.inflate(R.layout.dialog_check_sh_machine_id, null);
        initShMachineId(view7);
        views.add(view7);

        View view8 = inflater.inflate(R.layout.dialog_check_sh_get_system_time, null);
        initShSystemTime(view8);
        views.add(view8);

        homePageAdapter = new HomePageAdapter(views);
        viewPagerOtherSettingsContent.setAdapter(homePageAdapter);
        // All three callbacks are empty, so changing pages triggers no loading or saving.
        viewPagerOtherSettingsContent.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int index) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
    }


    private void initShSystemTime(View v) {
        textViewOtherShGetSystemTime = v.findViewById(R.id.textViewOtherShGetSystemTime);
        Button buttonShGetShSystemTime = v.findViewById(R.id.buttonShGetShSystemTime);
        TextView editTextShStandardTimeServers = v.findViewById(R.id.editTextShStandardTimeServers);
        // Lists downloaded servers whose ServerType is -4, the same type the button requires of
        // the main server.
        editTextShStandardTimeServers.setText(getServersOnServerType(-4));
        buttonShGetShSystemTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request goes out only when the main server has type -4. The listener
                // forwards its result as message 14 so the label is changed on the UI thread.
                if (WebServiceUtil.mainServer != null && WebServiceUtil.mainServer.ServerType == -4) {
                    DgswCheck dgswCheck = new DgswCheck(WebServiceUtil.mainServer);
                    dgswCheck.getShSystemTime(new ICheckResultListener() {
                        @Override
                        public void onResult(int result, String message) {
                            Message message1 = handler.obtainMessage();
                            message1.what = 14;
                            message1.arg1 = result;
                            message1.obj = message;
                            handler.sendMessage(message1);
                            Log.i("时间验证接口", "result = " + result + "    message = " + message);
                        }
                    });
                } else {
                    textViewOtherShGetSystemTime.setText("平台时间：获取失败，主服务器必选且必须是三和接口");
                }
            }
        });
    }

    private void initShMachineId(View v) {
        EditText textViewShMachineId = v.findViewById(R.id.textViewShMachineId);
        // The machine ID field starts empty each time the activity is created; nothing is restored
        // from preferences.
        textViewShMachineId.setText("");
        TextView editTextShAccessServers = v.findViewById(R.id.editTextShAccessServers);
        editTextShAccessServers.setText(getServersOnServerType(-4));
        textViewOtherShMachineIdQueryResult = v.findViewById(R.id.textViewOtherShMachineIdQueryResult);
        Button buttonShMachineIdCheck = v.findViewById(R.id.buttonShMachineIdCheck);
        buttonShMachineIdCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (WebServiceUtil.mainServer != null && WebServiceUtil.mainServer.ServerType == -4) {
                    // An empty customerId blocks the query. The ID used may be text typed on the
                    // customer-ID page that failed verification, because that click assigns the
                    // field before checking.
                    if (customerId.isEmpty()) {
                        textViewOtherShMachineIdQueryResult.setText("查询结果：授权查询失败，机构ID为空，请先设置机构ID");
                    } else {
                        String machineId = textViewShMachineId.getText().toString();
                        DgswCheck dgswCheck = new DgswCheck(WebServiceUtil.mainServer);
                        dgswCheck.checkMachineId(machineId, new ICheckResultListener() {
                            @Override
                            public void onResult(int result, String message) {
                                Message message1 = handler.obtainMessage();
                                message1.what = 13;
                                message1.arg1 = result;
                                message1.obj = message;
                                handler.sendMessage(message1);
                            }
                        });
                    }
                } else {
                    textViewOtherShMachineIdQueryResult.setText("查询结果：查询失败，主服务器必选且必须是三和接口");
                }
            }
        });
    }

    private void initShCustomerId(View v) {
        RsPreference sp = new RsPreference();
        textViewOtherShCustomerIdCheckResult = v.findViewById(R.id.textViewOtherShCustomerIdCheckResult);
        EditText textViewShCustomerId = v.findViewById(R.id.textViewShCustomerId);
        TextView editTextShCustIdServers = v.findViewById(R.id.editTextShCustIdServers);
        editTextShCustIdServers.setText(getServersOnServerType(-4));
        // Prefilled with the saved organisation ID, or empty when none is stored.
        textViewShCustomerId.setText(sp.getString("rs_set_sh_customer_id", ""));
        Button buttonShCustomerIdCheck = v.findViewById(R.id.buttonShCustomerIdCheck);
        buttonShCustomerIdCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (WebServiceUtil.mainServer == null) {
                    textViewOtherShCustomerIdCheckResult.setText("验证结果：主服务器不能为空");
                    return;
                }
                // Assigned before the type switch, so the field changes even when the check fails
                // or the server type is unsupported.
                customerId = textViewShCustomerId.getText().toString();
                switch (WebServiceUtil.mainServer.ServerType) {
                    // Type -4 verifies remotely; handler case 12 saves the ID only when arg1 is 0.
                    case -4:
                        DgswCheck dgswCheck = new DgswCheck(WebServiceUtil.mainServer);
                        dgswCheck.checkCustomerId(customerId, new ICheckResultListener() {
                            @Override
                            public void onResult(int result, String message) {
                                Message message1 = handler.obtainMessage();
                                message1.what = 12;
                                message1.arg1 = result;
                                message1.obj = message;
                                handler.sendMessage(message1);
                            }
                        });
                        break;
                    // Type 15 skips any remote check: the ID goes straight into the static
                    // ShRsService.customerId and preferences, and success is reported.
                    case 15:
                        ShRsService.customerId = customerId;
                        sp.putStringAndCommit("rs_set_sh_customer_id", customerId);
                        textViewOtherShCustomerIdCheckResult.setText("验证结果：成功");
                        break;
                    default:
                        textViewOtherShCustomerIdCheckResult.setText("验证结果：主服务器必须是三和WebApi类服务器");
                        break;
                }
            }
        });
    }

    private void initKsPileNo(View v) {
        Button tbKsPileNoSwitcher = v.findViewById(R.id.buttonSwitchStatus);
        TextView textViewKsStatus = v.findViewById(R.id.textViewKsStatus);
        RsPreference sp = new RsPreference();
        // The button offers the opposite action of the stored "AlertKsPileNo" flag, while the
        // status label shows the flag itself.
        if (sp.getBoolean("AlertKsPileNo")) {
            tbKsPileNoSwitcher.setText("关闭");
            textViewKsStatus.setText("已开启");
        } else {
            tbKsPileNoSwitcher.setText("开启");
            textViewKsStatus.setText("已关闭");
        }
        tbKsPileNoSwitcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the stored flag on every click instead of caching it, so each press flips
                // the persisted value. For example, stored false becomes true and the labels
                // switch to the enabled state.
                boolean b = !sp.getBoolean("AlertKsPileNo");
                sp.putBooleanAndCommit("AlertKsPileNo", b);
                if (b) {
                    tbKsPileNoSwitcher.setText("关闭");
                    textViewKsStatus.setText("已开启");
                } else {
                    tbKsPileNoSwitcher.setText("开启");
                    textViewKsStatus.setText("已关闭");
                }
            }
        });
    }


    private void initRsApiInfo(View v) {
        RsPreference rsPreference = new RsPreference();
        EditText etDialogRsApiAppIdCheck = v.findViewById(R.id.etDialogRsApiAppIdCheck);
        EditText etDialogRsApiAppSecretCheck = v.findViewById(R.id.etDialogRsApiAppSecretCheck);
        TextView editTextRsApiServers = v.findViewById(R.id.editTextRsApiServers);
        editTextRsApiServers.setText(getServersOnServerType(8));

        Button btApiCheckConfirm = v.findViewById(R.id.buttonConfirmAlert);
        // Fields show the stored values or the given defaults. The confirm button saves both texts
        // as typed, with no validation or feedback.
        etDialogRsApiAppIdCheck.setText(rsPreference.getString("RsAppId", "YOUR_APP_ID"));
        etDialogRsApiAppSecretCheck.setText(rsPreference.getString("RsAppSecret", "YOUR_APP_SECRET"));
        btApiCheckConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rsPreference.putStringAndCommit("RsAppId", etDialogRsApiAppIdCheck.getText().toString());
                rsPreference.putStringAndCommit("RsAppSecret", etDialogRsApiAppSecretCheck.getText().toString());
            }
        });
    }

    private void initUploadSerialNo(View v) {
        RadioGroup rgDialogUploadSerialNo = v.findViewById(R.id.rgDialogUploadSerialNo);
        rgDialogUploadSerialNo.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int count) {
                // Any id other than the two named buttons, including -1 when the group is cleared,
                // selects type 4.
                switch (count) {
                    case R.id.rbDialogJY:
                        testType = 1;
                        break;
                    case R.id.rbDialogDY:
                        testType = 2;
                        break;
                    default:
                        testType = 4;
                        break;
                }
                // Only re-filters data already downloaded; no network call is made for a test-type
                // change.
                handler.sendEmptyMessage(11);
            }
        });
        EditText etDialogUploadSerialNo = v.findViewById(R.id.etDialogUploadSerialNo);
        ListView liseViewDialogSerialNo = v.findViewById(R.id.liseViewDialogSerialNo);
        liseViewDialogSerialNo.setAdapter(adapter);
        Button btUploadSerialNo = v.findViewById(R.id.buttonConfirmSubmit);
        RadioGroup radioGroup = v.findViewById(R.id.radioGroupSamplingStatus);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                switch (id) {
                    case R.id.radioButtonNotTest:
                        samplingStatus = GetOnsiteSamplingBills.SamplingStatus.NOT_TEST;
                        break;
                    case R.id.radioButtonTested:
                        samplingStatus = GetOnsiteSamplingBills.SamplingStatus.TESTED;
                        break;
                    default:
                        samplingStatus = GetOnsiteSamplingBills.SamplingStatus.ALL;
                        break;
                }
                // A status change downloads the bills again in the background, then message 11
                // re-filters and redraws the list.
                getSamplingBills(samplingStatus, 11);
            }
        });
        btUploadSerialNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The wait dialog is dismissed by the handler on both the -1 and 0 paths,
                // including when no server is found.
                DialogUtil.wait(OtherSettingActivity.this);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String etDialogUploadSerialNoText = etDialogUploadSerialNo.getText().toString();
                        // The upload server is looked up by region name, independently of which
                        // server is currently main.
                        Server server = WebServiceUtil.getServer("浙江交通监管");
                        if (server == null) {
                            message = "找不到对应的服务器（server）";
                            handler.sendEmptyMessage(-1);
                            return;
                        }
                        // null means success, otherwise the error message
                        String result = ZjjtBase.handleOtherProcess(server, testType, etDialogUploadSerialNoText);
                        if (result == null) {
                            handler.sendEmptyMessage(0);
                        } else {
                            message = result;
                            handler.sendEmptyMessage(-1);
                        }
                    }
                }).start();
            }
        });
    }

    private void initSerialPort(View view2) {
        TextView textViewOldSerialNPort = view2.findViewById(R.id.textViewOldSerialNPort);
        // Shows the stored port, or 5555 when none is saved.
        textViewOldSerialNPort.setText(String.valueOf(rsPreference.getInt("PORT", 5555)));
        TextView editTextNewPortServers = view2.findViewById(R.id.editTextNewPortServers);
        editTextNewPortServers.setText(getServersOnServerType(4));
        EditText editTextNewSerialPort = view2.findViewById(R.id.editTextNewSerialPort);
        Button buttonConfirmNewSerialPort = view2.findViewById(R.id.buttonConfirmNewSerialPort);
        buttonConfirmNewSerialPort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int newPort;
                try {
                    // Empty text, non-digits or values outside int range fail to parse and abort
                    // with a toast. Any value Integer.parseInt accepts, negative numbers included,
                    // is stored.
                    newPort = Integer.parseInt(editTextNewSerialPort.getText().toString());
                } catch (Exception e) {
                    Toast.makeText(OtherSettingActivity.this, "请输入纯数字", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The old-port label and input box change only when the commit reports success; a
                // false result shows nothing.
                boolean succ = rsPreference.putIntAndCommit("PORT", newPort);
                if (succ) {
                    textViewOldSerialNPort.setText(editTextNewSerialPort.getText().toString());
                    editTextNewSerialPort.setText("");
                    Toast.makeText(OtherSettingActivity.this, "已保存", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void initShangGangZheng(View view1) {
        TextView textViewOldShangGangZheng = view1.findViewById(R.id.textViewOldShangGangZheng);
        // Shows the stored work licence number, or the given default when none is saved.
        textViewOldShangGangZheng.setText(rsPreference.getString("WorkLicenseNo", "无"));
        TextView editTextNewJobNumberServers = view1.findViewById(R.id.editTextNewJobNumberServers);
        editTextNewJobNumberServers.setText(getServersOnServerType(2));
        EditText editTextNewShangGangZheng = view1.findViewById(R.id.editTextNewShangGangZheng);
        Button buttonConfirmNewShangGangZheng = view1.findViewById(R.id.buttonConfirmNewShangGangZheng);
        buttonConfirmNewShangGangZheng.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whatever text is in the field is stored, an empty string included.
                boolean succ = rsPreference.putStringAndCommit("WorkLicenseNo", editTextNewShangGangZheng.getText().toString());
                if (succ) {
                    textViewOldShangGangZheng.setText(editTextNewShangGangZheng.getText().toString());
                    editTextNewShangGangZheng.setText("");
                    Toast.makeText(OtherSettingActivity.this, "已保存", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * @param serverType 服务器类型
     * @return 适用的服务器
     */
    private String getServersOnServerType(int serverType) {
        // Builds a header followed by one RegionName per line for matching servers. For example,
        // two type-2 servers named A and B give the header, then "A\n", then "B\n".
        StringBuilder message = new StringBuilder("适用的服务器如下：\n");
        // With no downloaded list, a hint replaces the names. With a list but no match, only the
        // header line comes back.
        if (WebServiceUtil.serverListDownloaded.size() == 0) {
            return message.append("请先【服务器配置】页面下载服务器列表").toString();
        }
        for (Server server : WebServiceUtil.serverListDownloaded) {
            if (server.ServerType == serverType) {
                message.append(server.RegionName).append("\n");
            }
        }
        return message.toString();
    }

    /**
     * Shows a wait dialog, downloads on a new thread so the UI thread is not blocked, then posts
     * the given code. The code is 10 for the initial load and 11 for status changes, and both
     * dismiss the dialog.
     */
    private void getSamplingBills(GetOnsiteSamplingBills.SamplingStatus samplingStatus, int what) {
        DialogUtil.wait(OtherSettingActivity.this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                new GetOnsiteSamplingBills().getOnsiteSamplingBills(samplingStatus);
                handler.sendEmptyMessage(what);
            }
        }).start();
    }

    /**
     * Public with a View parameter so the layout can bind it as a click handler; it behaves
     * exactly like doKeyBack.
     */
    public void otherSettingBack(View view) {
        startActivity(new Intent(this, HomeActivity.class));
        this.finish();
        overridePendingTransition(R.anim.pull_left_in, R.anim.push_right_out);
    }

    @Override
    public void doKeyBack() {
        // Starts a fresh HomeActivity and finishes this one. overridePendingTransition then
        // applies the slide animation to that switch.
        startActivity(new Intent(this, HomeActivity.class));
        this.finish();
        overridePendingTransition(R.anim.pull_left_in, R.anim.push_right_out);
    }

    /**
     * Each of these navigation handlers jumps to a fixed page index, which must match the page
     * order built in initViews.
     */
    public void setWorkLicenseNo(View view) {
        viewPagerOtherSettingsContent.setCurrentItem(1);
    }

    public void setPort(View view) {
        viewPagerOtherSettingsContent.setCurrentItem(2);
    }

    public void uploadSerialNo(View view) {
        viewPagerOtherSettingsContent.setCurrentItem(3);
    }

    public void apiCheck(View view) {
        viewPagerOtherSettingsContent.setCurrentItem(4);
    }


    public void ksPileNo(View view) {
        viewPagerOtherSettingsContent.setCurrentItem(5);
    }

    public void setShCustomerId(View view) {
        viewPagerOtherSettingsContent.setCurrentItem(6);
    }

    public void checkShMachine(View view) {
        viewPagerOtherSettingsContent.setCurrentItem(7);
    }

    public void getShSystemTime(View view) {
        viewPagerOtherSettingsContent.setCurrentItem(8);
    }
}
