/*
 * Shows the chosen servers and a picked card device, then runs a background loop that polls the
 * device, downloads files that have no saved record, saves each one and records it. A device is
 * picked in SearchApDeviceActivity, opened with startActivityForResult. onActivityResult then
 * starts the loop on a single-thread executor, and the loop runs while FlashAirUtil.equipment is
 * non-null. The worker never touches views: it posts message codes and progress to mHandler, which
 * calls setStatus to show one of five panels and updates the progress bar, the counter text and
 * the file list. IsFirstTransfer, IsOnTransfer and instance are public static, so code outside
 * this class can read them.
 */
package cn.com.quavilia.rsmultipleserverupload.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.quavilia.rsmultipleserverupload.R;
import cn.com.quavilia.rsmultipleserverupload.adapter.FlashAirFileAdapter;
import cn.com.quavilia.rsmultipleserverupload.base.BaseActivity;
import cn.com.quavilia.rsmultipleserverupload.domain.ApEquipment;
import cn.com.quavilia.rsmultipleserverupload.domain.FlashAirFile;
import cn.com.quavilia.rsmultipleserverupload.domain.Server;
import cn.com.quavilia.rsmultipleserverupload.impl.FailedFileInfoImpl;
import cn.com.quavilia.rsmultipleserverupload.impl.FileInfoImpl;
import cn.com.quavilia.rsmultipleserverupload.impl.FlashAirFileImpl;
import cn.com.quavilia.rsmultipleserverupload.impl.ServerInfoImpl;
import cn.com.quavilia.rsmultipleserverupload.utils.Constants;
import cn.com.quavilia.rsmultipleserverupload.utils.DialogUtil;
import cn.com.quavilia.rsmultipleserverupload.utils.FileSave;
import cn.com.quavilia.rsmultipleserverupload.utils.FlashAirUtil;
import cn.com.quavilia.rsmultipleserverupload.utils.RsPreference;
import cn.com.quavilia.rsmultipleserverupload.utils.TimeUtil;
import cn.com.quavilia.rsmultipleserverupload.utils.ToastUtil;
import cn.com.quavilia.rsmultipleserverupload.utils.WebServiceUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 功能: PIT同步主界面
 */
public class FlashAirActivity extends BaseActivity implements View.OnClickListener {
	private ImageView tbAPSwitcher;
	private TextView tvServerNames;
	private TextView tvMachineId;
	private ImageView btnAlertGap;
	
	/**
	 * Message codes the worker posts to mHandler. They differ from the STATUS_ values below, which
	 * only setStatus accepts.
	 */
	private final int MESSAGE_STATUS_NO_CONN = 2;
	private final int MESSAGE_STATUS_NO_RESPONSE = 6;
	private final int MESSAGE_STATUS_SYNCRONING = 3;
	private final int MESSAGE_STATUS_SYNCPROGRESS = 1;
	private final int MESSAGE_STATUS_SYNCRONED = 4;
	private final int MESSAGE_STATUS_SCANNING = 5;
	private final int MESSAGE_STATUS_STATUS_CODE = 7;

	/**
	 * Panel selectors for setStatus. Each known value shows exactly one of the five layouts.
	 */
	private final int STATUS_NO_CONNECTION = 0x1001;
	private final int STATUS_SCANNING = 0x1002;
	private final int STATUS_SYNCRONIZING = 0x1003;
	private final int STATUS_SYNCRONIZ_COMPLETE = 0x1004;
	private final int STATUS_NO_RESPONSE = 0x1005;

	private LinearLayout llNoConnectDevice = null;
	private LinearLayout llScanning = null;
	private LinearLayout llSyncronizing = null;
	private LinearLayout llSyncronizationComplete = null;
	private LinearLayout llNoResponse = null;
	private ProgressBar pbSyncronizeProgress = null;
	private ListView lvFlashAirFileList = null;
	private TextView tvSyncroQuantity = null;

	/**
	 * The adapter holds this same list. Rows are added only inside mHandler, on the main thread,
	 * and each add is followed by notifyDataSetChanged.
	 */
	private List<FlashAirFile> mFlashAirFiles = null;
	private FlashAirFileAdapter mFlashAirFileAdapter = null;
	
	//PIT工具类
	private final FlashAirUtil mFlashAirUtil = FlashAirUtil.getInstance();

	private FlashAirFileImpl mFlashAirFileImpl = null;
	private FailedFileInfoImpl failedFileInfoImpl = null;
	private ServerInfoImpl serverInfoImpl = null;
	private FileInfoImpl fileInfoImpl = null;
	//系统设置
	private RsPreference rsPreference = null;

	public static final int REQUEST_CODE_SEARCH_EQUIPMENT = 257;

	/**
	 * Prefix for the counter text. The worker sets it to the download text or the save text for
	 * each phase, and the handler reads it when it formats the progress line.
	 */
	private String tip = "正在同步";
	/**
	 * There is one worker thread, so a second runThreadHandleFile call waits in the queue behind a
	 * running loop instead of running beside it.
	 */
	private final ExecutorService mSingleThread = Executors.newSingleThreadExecutor();
	/**
	 * While true, the next pass lists the card contents without asking for updates first.
	 * onActivityResult sets it for a newly chosen device and the worker clears it.
	 */
	public static boolean IsFirstTransfer = true;
	
	/**
	 * 上次扫描并同步完成到这次查找时间间隔
	 */
	private final int SLEEP_TIME = 5000;
	
	/**
	 * 是否正在执行文件处理线程
	 */
	public static boolean IsOnTransfer = false;
	
	public static FlashAirActivity instance;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flash_air);
		findViews();
		initViews();
	}

	@Override
	public void findViews() {
		// Set again on each creation, so the field holds the most recently created activity.
		instance = this;
		tbAPSwitcher = (ImageView) findViewById(R.id.tbAPSwitcher);
		tvServerNames = (TextView) findViewById(R.id.tv_ap_choosed_servers_names);
		tvMachineId = (TextView) findViewById(R.id.tvMachineId);
		btnAlertGap = (ImageView) findViewById(R.id.btnAlertGap);
		
		pbSyncronizeProgress = (ProgressBar) findViewById(R.id.pbSyncronizeProgress);
		lvFlashAirFileList = (ListView) findViewById(R.id.lvFlashAirFileList);
		tvSyncroQuantity = (TextView) findViewById(R.id.tvSyncroQuantity);

		// The list starts empty and rows are added only as files are saved.
		mFlashAirFiles = new ArrayList<FlashAirFile>();
		mFlashAirFileAdapter = new FlashAirFileAdapter(this, mFlashAirFiles);
		lvFlashAirFileList.setAdapter(mFlashAirFileAdapter);

		llNoConnectDevice = (LinearLayout) findViewById(R.id.llNoConnectDevice);
		llScanning = (LinearLayout) findViewById(R.id.llScanning);
		llSyncronizing = (LinearLayout) findViewById(R.id.llSyncronizing);
		llSyncronizationComplete = (LinearLayout) findViewById(R.id.llSyncronizationComplete);
		llNoResponse = (LinearLayout) findViewById(R.id.llNoResponse);
		mFlashAirFileImpl = FlashAirFileImpl.getInstance(this);
		failedFileInfoImpl = FailedFileInfoImpl.getInstance(this);
		serverInfoImpl = ServerInfoImpl.getInstance(this);
		fileInfoImpl = FileInfoImpl.getInstance(this);
		rsPreference = new RsPreference();
	}

	@Override
	public void initViews() {
		// Builds two lines of text. With no additional servers the second line shows the none
		// marker. With three, the second and third names each start a new line indented with
		// spaces so they line up under the first.
		boolean hasMainServer = WebServiceUtil.mainServer == null ? false : true;
		int additionalServersCount = WebServiceUtil.additionalServers.size();
		StringBuilder sbServerNames = new StringBuilder();
		sbServerNames.append("主 服 务 器 ：");
		if (hasMainServer) {
			sbServerNames.append(WebServiceUtil.mainServer.RegionName);
		} else {
			sbServerNames.append("（无）");
		}
		sbServerNames.append("\n");
		sbServerNames.append("附加服务器：");
		if (additionalServersCount == 0) {
			sbServerNames.append("（无）");
		}
		for (int i = 0; i < additionalServersCount; i++) {
			if (i != 0) {
				sbServerNames.append("\n");
				sbServerNames.append("                        ");
			}
			sbServerNames.append(WebServiceUtil.additionalServers.get(i).RegionName);
		}
		tvServerNames.setText(sbServerNames.toString());
		tvMachineId.setText("无");
		tvMachineId.setTextColor(Color.BLACK);

		tbAPSwitcher.setOnClickListener(this);
		btnAlertGap.setOnClickListener(this);

		// The no-connection panel stays shown until a device is picked.
		setStatus(STATUS_NO_CONNECTION);
	}

	public void backToHome(View view) {
		startActivity(new Intent(this, HomeActivity.class));
		overridePendingTransition(R.anim.pull_left_in, R.anim.push_right_out);
	}

	@Override
	public void doKeyBack() {
		startActivity(new Intent(this, HomeActivity.class));
		overridePendingTransition(R.anim.pull_left_in, R.anim.push_right_out);
	}


	private void setStatus(int status) {
		// All five panels are hidden first, so exactly one is visible afterwards. An unknown code
		// leaves them all hidden.
		llNoConnectDevice.setVisibility(View.GONE);
		llScanning.setVisibility(View.GONE);
		llSyncronizing.setVisibility(View.GONE);
		llSyncronizationComplete.setVisibility(View.GONE);
		llNoResponse.setVisibility(View.GONE);
		switch (status) {
			case STATUS_NO_CONNECTION:
				llNoConnectDevice.setVisibility(View.VISIBLE);
				break;
			case STATUS_SCANNING:
				llScanning.setVisibility(View.VISIBLE);
				break;
			case STATUS_SYNCRONIZING:
				// Each new sync phase starts the bar at zero.
				pbSyncronizeProgress.setProgress(0);
				llSyncronizing.setVisibility(View.VISIBLE);
				break;
			case STATUS_SYNCRONIZ_COMPLETE:
				llSyncronizationComplete.setVisibility(View.VISIBLE);
				break;
			case STATUS_NO_RESPONSE:
				llNoResponse.setVisibility(View.VISIBLE);
				tvMachineId.setText("无");
				break;
			default:

				break;
		}
	}
	
	@Override
	protected void onResume() {
		// Rebuilds the same text as initViews, so server changes made on other screens show up
		// when the user returns.
		boolean hasMainServer = WebServiceUtil.mainServer == null ? false : true;
		int additionalServersCount = WebServiceUtil.additionalServers.size();
		StringBuilder sbServerNames = new StringBuilder();
		sbServerNames.append("主 服 务 器 ：");
		if (hasMainServer) {
			sbServerNames.append(WebServiceUtil.mainServer.RegionName);
		} else {
			sbServerNames.append("（无）");
		}
		sbServerNames.append("\n");
		sbServerNames.append("附加服务器：");
		if (additionalServersCount == 0) {
			sbServerNames.append("（无）");
		}
		for (int i = 0; i < additionalServersCount; i++) {
			if (i != 0) {
				sbServerNames.append("\n");
				sbServerNames.append("                        ");
			}
			sbServerNames.append(WebServiceUtil.additionalServers.get(i).RegionName);
		}
		tvServerNames.setText(sbServerNames.toString());
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		
		// Only the switcher has a case here. btnAlertGap is registered in initViews but has no
		// case, so clicks on it do nothing.
		switch (v.getId()) {
			case R.id.tbAPSwitcher:
				search();
				break;
		}
	}

	private void search() {
		Intent intent = new Intent(this, SearchApDeviceActivity.class);
		// The result comes back to onActivityResult under this request code.
		startActivityForResult(intent, REQUEST_CODE_SEARCH_EQUIPMENT);
		overridePendingTransition(R.anim.pull_right_in, R.anim.push_left_out);
	}
	
	/**
	 * 执行文件处理线程
	 */
	private void runThreadHandleFile() {
		mSingleThread.execute(new Runnable() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(MESSAGE_STATUS_SCANNING);
				int flag = 0;
				// Ends only when equipment becomes null; after that, the line after the loop posts
				// the no-response state.
				while (FlashAirUtil.equipment != null) {
					List<FlashAirFile> singleFileList = null;
					if (IsFirstTransfer) {
						singleFileList = mFlashAirUtil.getFileList();
						IsFirstTransfer = false;
					} else {
						int result = mFlashAirUtil.getUpdate();
						singleFileList = mFlashAirUtil.getFileList();
						// -1: 查询失败, 1: 卡内容有更新
						if (result != -1) {
							flag = 0;
							// Any other non-failing result sleeps SLEEP_TIME and then processes
							// the list fetched above. A result of 1 fetches the list once more and
							// goes on without waiting.
							if (result != 1) {
								try {
									Thread.sleep(SLEEP_TIME);
								} catch (InterruptedException e) {
									// An interrupted sleep skips this pass and restarts the loop.
									continue;
								}
							} else {
								singleFileList = mFlashAirUtil.getFileList();
							}
						} else {
							// flag is reset by any query that does not fail. From the fourth failure
							// in a row on, every failed query posts no-response, and the loop keeps running.
							flag++;
							if (flag > 3) {
								mHandler.sendEmptyMessage(MESSAGE_STATUS_NO_RESPONSE);
							}
						}
					}
					// A null or empty list restarts the loop at once. After a failed query or on
					// the first pass, no sleep happens before the next query.
					if (singleFileList == null || singleFileList.size() == 0) {
						continue;
					}

					IsOnTransfer = true;
					
					Log.i(TAG + "效率", "查找开始时间：" + TimeUtil.getCurrentTime());

					int allSize = 0;
					// region 过滤已同步文件
					List<FlashAirFile> fileList = mFlashAirFileImpl.getNotTransferFileList(singleFileList);
					// endregion

					allSize = fileList.size();

					if (allSize == 0) {
						continue;
					}

					mHandler.sendEmptyMessage(MESSAGE_STATUS_SYNCRONING);
					int count = 0;
					tip = "正在同步";
					// Download phase. A file whose data comes back null is removed, so it is
					// neither saved nor recorded. The count still advances, so with one failure
					// out of five the counter still ends at 5/5.
					for (Iterator<FlashAirFile> it = fileList.iterator(); it.hasNext();) {
						FlashAirFile anSingleFile = it.next();
						byte[] ff = mFlashAirUtil.getFileData(anSingleFile);
						if (ff != null) {
							anSingleFile.setData(ff);
							
						} else {
							it.remove();
						}
						count++;

						showProgress(count, allSize, null);
					}
					tip = "正在保存";
					count = 0;
					// The total is recomputed after removals, so in the example above the save
					// phase counts to 4.
					allSize = fileList.size();
					for (int i = 0; i < fileList.size(); i++) {
						FlashAirFile anSingleFile = fileList.get(i);
						
						// Reads FlashAirUtil.equipment again for the machine id, so the device
						// must still be set when this runs.
						FileSave.getInstance(FlashAirActivity.this, null).saveFile((byte) 65, anSingleFile.getData(), anSingleFile.getFileName(), FlashAirUtil.equipment.getMachineId());
						// The record is written after the save, so the filter skips this file on
						// later passes.
						mFlashAirFileImpl.saveFileRecorder(anSingleFile);

						count++;

						// Passing the file makes the handler append it to the visible list.
						// Download-phase messages carry no file.
						showProgress(count, allSize, anSingleFile);
					}

					mHandler.sendEmptyMessage(MESSAGE_STATUS_SYNCRONED);

					// Waits SLEEP_TIME, 5000 ms, after a completed sync before showing scanning
					// again. An interrupt here is only printed and does not stop the loop.
					try {
						Thread.sleep(SLEEP_TIME);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					mHandler.sendEmptyMessage(MESSAGE_STATUS_SCANNING);
				}
				mHandler.sendEmptyMessage(MESSAGE_STATUS_NO_RESPONSE);
			}
		});
	}
	
	/**
	 * 发送同步进度
	 */
	private void showProgress(int count, int allSize, FlashAirFile anSingleFile) {
		// arg1 carries the count done and arg2 the phase total. obj is set only during the save
		// phase.
		Message msg = new Message();
		msg.what = MESSAGE_STATUS_SYNCPROGRESS;
		msg.arg1 = count;
		msg.arg2 = allSize;
		if (anSingleFile != null)
			msg.obj = anSingleFile;
		mHandler.sendMessage(msg);
	}

	/**
	 * Built during field initialisation on the main thread, so this callback runs on the main
	 * thread, which lets it change views. Returning false lets Handler.handleMessage run as well.
	 */
	private final Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			// 同步进度更新
			case MESSAGE_STATUS_SYNCPROGRESS:
				FlashAirFile anNewSingleFile = (FlashAirFile) msg.obj;
				if (anNewSingleFile != null) {
					mFlashAirFiles.add(anNewSingleFile);
					mFlashAirFileAdapter.notifyDataSetChanged();
				}
				
				// Uses double arithmetic, so 3 of 4 gives 75. A total of zero throws nothing, and
				// the check below then skips setting the bar.
				int progress = (int) ((msg.arg1 + 0.0) * 100 / msg.arg2);
				if (msg.arg2 != 0) {
					pbSyncronizeProgress.setProgress(progress);
				}

				tvSyncroQuantity.setText(String.format("%s%d/%d", tip, msg.arg1, msg.arg2));

				break;
			case MESSAGE_STATUS_NO_CONN:
				setStatus(STATUS_NO_CONNECTION);
				break;
			case MESSAGE_STATUS_SCANNING:
				setStatus(STATUS_SCANNING);// 设置显示"扫描中"界面
				break;
			case MESSAGE_STATUS_SYNCRONING:
				setStatus(STATUS_SYNCRONIZING);// 设置显示"同步中"界面
				break;
			case MESSAGE_STATUS_SYNCRONED:
				setStatus(STATUS_SYNCRONIZ_COMPLETE);
				break;
			case MESSAGE_STATUS_NO_RESPONSE:
				setStatus(STATUS_NO_RESPONSE);// 设置显示"无响应"界面
				break;
			// Adds a row that has only a name, taken from msg.obj. This class never posts this
			// code.
			case MESSAGE_STATUS_STATUS_CODE:
				FlashAirFile file = new FlashAirFile();
				file.setFileName(msg.obj.toString());
				mFlashAirFiles.add(file);
				mFlashAirFileAdapter.notifyDataSetChanged();
				break;
			// This class never posts this code either; it only shows a save-failure text in the
			// counter.
			case Constants.MESSAGE_ERROR_SAVE_FILE_FAIL:
				tvSyncroQuantity.setText("文件数据异常，无法保存");
				break;
			}
			return false;
		}
	});

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A result without an intent, such as a plain back press, changes nothing.
		if (intent == null) {
			return;
		}

		if (requestCode == REQUEST_CODE_SEARCH_EQUIPMENT) {
			// A missing or false extra leaves the current state as it is.
			boolean isChanged = intent.getBooleanExtra("isChanged", false);
			if (isChanged) {
				ApEquipment equipment = FlashAirUtil.equipment;
				if (equipment != null) {
					tvMachineId.setText(equipment.getMachineId());
					// Reset so that the new device's first pass lists every file instead of asking
					// for updates.
					IsFirstTransfer = true;
					setStatus(STATUS_SCANNING);
					
					runThreadHandleFile();
				} else {
					setStatus(STATUS_NO_CONNECTION);
				}
			}
		}
	}

	public void searchPit(View view) {
		search();
	}

	public void clearPitCommitRecorders(View view) {
		// The toast shows the count returned by delete. Cancel does nothing.
		DialogUtil.confirm(this, "该操作将清除本APP与所有PIT设备的同步记录，是否继续？", "继续", "取消", new DialogUtil.ConfirmListener() {
			@Override
			public void onConfirm() {
				int count = FlashAirFileImpl.getInstance(FlashAirActivity.this).delete();
				ToastUtil.showDarkToast(FlashAirActivity.this, "清理完成\n共清理" + count + "个记录");
			}

			@Override
			public void onCancel() {
				
			}
		});
	}
}
