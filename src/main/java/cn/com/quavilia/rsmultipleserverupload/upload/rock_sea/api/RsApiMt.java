/*
 * Uploads one data file as a single JSON package to /api/GlData. uploadFile parses the raw data
 * and file name into MtData and builds the body from it. It then logs in unless a valid ticket is
 * held and tries up to five sends. mtBaseSuccess stops repeat sends once one is accepted. It then
 * closes the connection and reports one result code through rsListener.onEnd, with a
 * region-specific follow-up call on success.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.api;

import android.util.Log;

import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.MtData;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.RsListener;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class RsApiMt extends RsApiBase {

	private final String TAG = "RsApiMt--";
	/**
	 * Body built once per upload and reused by every send attempt.
	 */
	private String mtBaseData = null;
	private boolean mtBaseSuccess = false;

	public RsApiMt(RsListener rsListener, FileInfo fileInfo, ServerInfo sererInfo) {
		super(rsListener, fileInfo, sererInfo);
	}

	@Override
	public void uploadFile() {
		super.uploadFile();
		if (server == null) {
			rsListener.onEnd(serverInfo, fileInfo, -3004, getMessageByResultCode(-3004, resultMessage));
			return;
		}
		// uuid must be set before createMtTestBaseData, which sends it under the key BasicInfoId.
		uuid = getSelfUUIDHg(fileInfo.getMachineId(), fileInfo.getSerialNo(), fileInfo.getTestTime(),
				fileInfo.getPileNo());
		// Declared outside the try because its serialNo is needed later for the follow-up call.
		MtData fileHeader = null;
		try {
			// A failure in either parsing the data or building the JSON closes the streams and is
			// reported as -3008.
			fileHeader = new MtData(data, fileInfo.getFileName());
			initMtTestData(fileHeader);
		} catch (Exception e) {
			e.printStackTrace();
			closeSocket();
			rsListener.onEnd(serverInfo, fileInfo, -3008, getMessageByResultCode(-3008, resultMessage));
			return;
		}
		// 登录
		RsApiLogin rsApiLogin = new RsApiLogin(serverInfo.getUserName(), serverInfo.getPassword());
		// A nonzero login result aborts the upload with -3006.
		if (!rsApiLogin.isLogin()) {
			int result = rsApiLogin.login(server);
			if (result != 0) {
				rsListener.onEnd(serverInfo, fileInfo, -3006, getMessageByResultCode(-3006, resultMessage));
				return;
			}
		} else {
			Log.i("login状态", "已登录");
		}

		progressTotalLength = 2;
		mNeedUploadProcessGoOn = true;
		mIsReceiveFinishPackage = false;
		mCurrentUploadTimes = 0;
		// At most five passes. A thrown IOException counts as one pass, and the loop stops as soon
		// as the package is accepted.
		while (mCurrentUploadTimes < 5) {
			try {
				// 上传数据包
				uploadPackage();
			} catch (IOException e) {
				Log.e("RsApiMt", "上传数据包报错，错误信息如下");
				e.printStackTrace();
			}
			// 判断是否已经全部上传完成
			mIsReceiveFinishPackage = checkAllPackageStatus();
			if (mIsReceiveFinishPackage) {
				break;
			}
			mCurrentUploadTimes++;
		}
		closeUploadAndReceiveThread();
		// An IOException leaves resultCode at 0, though the package was never accepted.
		if (!mIsReceiveFinishPackage && resultCode == 0) {
			resultCode = RESULT_CODE_SNR;
		}
		// Runs only on success and only for an exact region-name match, passing the parsed
		// header's serial number.
		if (resultCode == 0) {
			if (serverInfo.getRegionName().equals("浙江交通监管")) {
				handleOtherProcess(server, 2, fileHeader.serialNo);
			}
		}
		// Each exit path of uploadFile calls onEnd exactly once.
		rsListener.onEnd(serverInfo, fileInfo, resultCode, getMessageByResultCode(resultCode, resultMessage));
	}

	/**
	 * Clearing mtBaseSuccess makes a new body be sent even if an earlier send on this instance
	 * succeeded.
	 */
	private void initMtTestData(MtData fileHeader) throws Exception {
		mtBaseSuccess = false;
		mtBaseData = createMtTestBaseData(fileHeader);
	}

	/**
	 * Empty text fields are sent as the fixed text "未知". startDeep, distance, diaPulley and plus
	 * are sent as 1 when not above 0. Any nonzero direction becomes 1, and TestOrder and
	 * ResultDepth are always 0.
	 */
	private String createMtTestBaseData(MtData fileHeader) throws JSONException {
		JSONObject obj = new JSONObject();

		obj.put("BasicInfoId", uuid);
		obj.put("PileNo", fileHeader.pileNo.equals("") ? "未知" : fileHeader.pileNo);
		obj.put("HoleNo", fileHeader.holeNo.equals("") ? "未知" : fileHeader.holeNo);
		obj.put("TestTime", fileHeader.testTime);
		obj.put("TestOrder", 0);
		obj.put("StartDepth", fileHeader.startDeep > 0 ? fileHeader.startDeep : 1);
		obj.put("PointCount", fileHeader.pointMax);
		obj.put("MoveStep", fileHeader.distance > 0 ? fileHeader.distance : 1);
		obj.put("Direction", fileHeader.direction == 0 ? 0 : 1);
		obj.put("ResultDepth", 0);
		obj.put("PulleyDiameter", fileHeader.diaPulley > 0 ? fileHeader.diaPulley : 1); // 滑轮直径，大于 0（限制）
		// lineCable is clamped to 0..100 in the header itself, then 0 is sent as 1. So -5 becomes
		// 0 and is sent as 1, and 150 is sent as 100.
		if (fileHeader.lineCable < 0)
			fileHeader.lineCable = 0;
		if (fileHeader.lineCable > 100)
			fileHeader.lineCable = 100;
		obj.put("CableDiameter", fileHeader.lineCable > 0 ? fileHeader.lineCable : 1); // 钢绞线直径，大于 0（限制）
		obj.put("Plus", fileHeader.plus > 0 ? fileHeader.plus : 1); // 大于 0（限制）

		obj.put("SetLevel", fileHeader.setHigh);
		// deepMiss is clamped in place to -10000..10000, so 12000 is sent as 10000 and the header
		// keeps the clamped value.
		if (fileHeader.deepMiss < -10000)
			fileHeader.deepMiss = -10000;
		if (fileHeader.deepMiss > 10000)
			fileHeader.deepMiss = 10000;
		obj.put("Deepmiss", fileHeader.deepMiss);

		obj.put("ShangGangZheng", fileHeader.jobNumber.equals("") ? "未知" : fileHeader.jobNumber);
		obj.put("PointData", fileHeader.toRsApiBaseString());
		obj.put("MachineId", fileHeader.machineId.equals("") ? "未知" : fileHeader.machineId);
		obj.put("SerialNo", !fileHeader.serialNo.equals("") ? fileHeader.serialNo : "未知");
		obj.put("GpsIsValid", fileHeader.gpsValid);
		obj.put("GpsLongitude", fileHeader.gpsLongitude);
		obj.put("GpsLatitude", fileHeader.gpsLatitude);

		return obj.toString();
	}

	/**
	 * Completion means only that the single body package was accepted.
	 */
	private boolean checkAllPackageStatus() {
		if (!mtBaseSuccess) {
			return false;
		}
		return true;
	}

	private void closeUploadAndReceiveThread() {
		mNeedUploadProcessGoOn = false;
		closeSocket();
	}

	/**
	 * Acceptance is judged by resultCode being 0 after the call. A thrown IOException leaves
	 * mtBaseSuccess false for the next pass.
	 */
	private void uploadPackage() throws IOException {
		if (!mtBaseSuccess) {
			sendPackageAndGetResult(mtBaseData, "/api/GlData");
			if (resultCode == 0)
				mtBaseSuccess = true;
		}
	}

	/**
	 * The null checks let this run even when no connection was opened.
	 */
	private void closeSocket() {
		try {
			if (dis != null) {
				dis.close();
			}
			if (dos != null) {
				dos.close();
			}
			if (connection != null) {
				connection.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
