/*
 * Lists saved remote instruments and lets the user add, delete or open them. The list is loaded
 * from RemoteMachineImpl at creation and then kept in step by hand: each successful insert or
 * delete in the store is followed by the same change to the in-memory list and a
 * notifyDataSetChanged call. Devices are added by scanning a QR code or by typing an ID, and both
 * paths reject an ID already in the list. Tapping a device opens MonitorActivity for a result, and
 * an OK result from it is shown as an error message.
 */
package cn.com.quavilia.rsmultipleserverupload.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;

import cn.com.quavilia.rsmultipleserverupload.R;
import cn.com.quavilia.rsmultipleserverupload.adapter.RemoteDeviceAdapter;
import cn.com.quavilia.rsmultipleserverupload.base.BaseActivity;
import cn.com.quavilia.rsmultipleserverupload.domain.RemoteDevice;
import cn.com.quavilia.rsmultipleserverupload.impl.RemoteMachineImpl;
import cn.com.quavilia.rsmultipleserverupload.utils.DialogUtil;
import cn.com.quavilia.rsmultipleserverupload.utils.ToastUtil;
import cn.com.quavilia.rsmultipleserverupload.zxing.CustomCaptureActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.List;

public class DeviceListActivity extends BaseActivity {

    /**
     * Request code for MonitorActivity; it must differ from IntentIntegrator.REQUEST_CODE, since
     * onActivityResult tells the two results apart only by this code.
     */
    private static final int REQUEST_CODE_MONITOR = 50;
    /**
     * In-memory copy of the stored devices; the click handlers index it with list view positions,
     * so it must match what the adapter shows.
     */
    private List<RemoteDevice> remoteDeviceList;
    private RemoteMachineImpl remoteMachineImpl;
    private RemoteDeviceAdapter remoteDeviceAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);

        new LinearLayoutManager(this).setOrientation(LinearLayoutManager.VERTICAL);
        remoteMachineImpl = RemoteMachineImpl.getInstance(this);
        remoteDeviceList = remoteMachineImpl.queryAll();
        remoteDeviceAdapter = new RemoteDeviceAdapter(DeviceListActivity.this, remoteDeviceList);

        ListView listViewRemoteDevice = findViewById(R.id.listViewRemoteDevice);
        listViewRemoteDevice.setAdapter(remoteDeviceAdapter);

        listViewRemoteDevice.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                connectToRemoteDevice(remoteDeviceList.get(position));
            }
        });

        listViewRemoteDevice.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final RemoteDevice remoteDevice = remoteDeviceList.get(position);
                // The dialog offers one choice, so index 0 means delete; the store is updated
                // first and the list only if that succeeds, which keeps the two in step.
                DialogUtil.select(DeviceListActivity.this, new String[]{"删除该设备"}, new DialogUtil.SelectListener() {
                    @Override
                    public void onSelect(int position) {
                        if (position == 0) {
                            if (remoteMachineImpl.deleteById(remoteDevice.machineId)) {
                                remoteDeviceList.remove(remoteDevice);
                                remoteDeviceAdapter.notifyDataSetChanged();
                            }
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                // Returning true consumes the long press so it does not also fire the item click.
                return true;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Scanner results arrive under the zxing library's own request code and are parsed by
        // IntentIntegrator; a cancelled scan gives null contents and is ignored.
        if (requestCode == IntentIntegrator.REQUEST_CODE) {
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (scanResult != null && scanResult.getContents() != null) {
                String contents = scanResult.getContents();
                if (contents.isEmpty()) {
                    return;
                }

                final RemoteDevice remoteDevice = new RemoteDevice(contents);
                // Duplicate check by the machineId built from the scanned text: a device already
                // listed only gets a toast, and nothing is written.
                for (int i = 0; i < remoteDeviceList.size(); i++) {
                    if (remoteDeviceList.get(i).machineId.equals(remoteDevice.machineId)) {
                        Toast.makeText(this, String.format("仪器 %s 已经在列表中", remoteDevice.machineId), Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                if (remoteMachineImpl.insertOne(remoteDevice)) {
                    remoteDeviceList.add(remoteDevice);
                    remoteDeviceAdapter.notifyDataSetChanged();
                } else {
                    ToastUtil.showDarkToast(this, "添加失败");
                }
            }
        } else if (requestCode == REQUEST_CODE_MONITOR) {
            // RESULT_OK from the monitor screen carries an error report in the "error" extra; a
            // missing intent or extra falls back to a generic message, and other result codes show
            // nothing.
            if (resultCode == Activity.RESULT_OK) {
                String errorMessage = null;
                if (intent != null) {
                    errorMessage = intent.getStringExtra("error");
                }
                DialogUtil.tip(this, errorMessage == null ? "发生未知错误" : errorMessage);
            }
        }
    }

    /**
     * Refuses a null device or one whose password is empty, then opens MonitorActivity passing
     * only the machineId.
     */
    public void connectToRemoteDevice(RemoteDevice remoteDevice) {
        if (remoteDevice == null) {
            ToastUtil.showDarkToast(this, "无法连接远程设备");
            return;
        }
        if (remoteDevice.password.isEmpty()) {
            ToastUtil.showDarkToast(this, "请先配置连接密码，然后再进行连接");
            return;
        }

        Intent intent = new Intent(this, MonitorActivity.class);
        intent.putExtra("machineId", remoteDevice.machineId);
        startActivityForResult(intent, REQUEST_CODE_MONITOR);
    }

    public void addRemoteDeviceByScan(View view) {
        // Starts a QR-only scan in CustomCaptureActivity; the result comes back through
        // onActivityResult.
        IntentIntegrator integrator = new IntentIntegrator(this).setCaptureActivity(CustomCaptureActivity.class).setDesiredBarcodeFormats("QR_CODE").setPrompt("请将取景框对准仪器屏幕上展示的二维码");
        integrator.initiateScan();
    }

    public void addRemoteDeviceByHand(View view) {
        DialogUtil.input(this, 1, "仪器编号", null, "确定", "取消", new DialogUtil.InputListener() {
            @Override
            public void onConfirm(String machineId) {
                // Same duplicate check and insert-then-add order as the scan path.
                final RemoteDevice remoteDevice = new RemoteDevice(machineId);
                for (int i = 0; i < remoteDeviceList.size(); i++) {
                    if (remoteDeviceList.get(i).machineId.equals(remoteDevice.machineId)) {
                        Toast.makeText(DeviceListActivity.this, String.format("仪器 %s 已经在列表中", remoteDevice.machineId), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                if (remoteMachineImpl.insertOne(remoteDevice)) {
                    remoteDeviceList.add(remoteDevice);
                    remoteDeviceAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Returns to HomeActivity and finishes this screen; overridePendingTransition after finish
     * sets the slide animation for the switch, and doKeyBack below does the same for the back key.
     */
    public void addRemoteDeviceBack(View view) {
        startActivity(new Intent(this, HomeActivity.class));
        finish();
        overridePendingTransition(R.anim.pull_left_in, R.anim.push_right_out);
    }

    @Override
    public void doKeyBack() {
        startActivity(new Intent(this, HomeActivity.class));
        finish();
        overridePendingTransition(R.anim.pull_left_in, R.anim.push_right_out);
    }
}
