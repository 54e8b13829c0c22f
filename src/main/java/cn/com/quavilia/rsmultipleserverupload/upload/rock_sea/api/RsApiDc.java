/*
 * Uploads one pile test record as a single JSON package. uploadFile first checks the server and
 * the parsed document and builds the body. It then logs in through RsApiLogin unless a still-valid
 * ticket is held, and tries up to five sends through uploadPackage. mDcBaseSuccess records an
 * accepted send, so a later pass in the loop does not send it again. Afterwards the connection is
 * closed and a single result code is reported through rsListener.onEnd. A region-specific
 * follow-up call runs only on success.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.api;

import android.util.Base64;
import android.util.Log;

import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.SssDoc;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.RsListener;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RsApiDc extends RsApiBase {

	private final String TAG = "RsApiDc--";
	/**
	 * JSON body built once by initDcTestData and reused unchanged by every send attempt.
	 */
	private String mDcTestBaseData = null;
	/**
	 * Set only when a send ends with resultCode 0. Reset per document in initDcTestData.
	 */
	private boolean mDcBaseSuccess = false;
	/**
	 * Chooses the endpoint in uploadPackage: true sends to /api/GyData, false to /api/DyData.
	 */
	private boolean isHighTest = false;

	public RsApiDc(RsListener rsListener, FileInfo fileInfo, ServerInfo sererInfo) {
		super(rsListener, fileInfo, sererInfo);
	}

	@Override
	public void uploadFile() {
		super.uploadFile();
		if (server == null) {
			rsListener.onEnd(serverInfo, fileInfo, -3004, getMessageByResultCode(-3004, resultMessage));
			return;
		}
		// uuid must be set before the body is built, because both builders embed it as BaseInfoId
		// in the top object and in every channel object.
		uuid = getSelfUUIDHg(fileInfo.getMachineId(), fileInfo.getSerialNo(), fileInfo.getTestTime(),
				fileInfo.getPileNo());
		if (sssDoc == null) {
			closeSocket();
			rsListener.onEnd(serverInfo, fileInfo, -3008, getMessageByResultCode(-3008, resultMessage));
			return;
		}
		try {
			// Any exception thrown while building the JSON, including an index past the end of
			// channels, is reported as -2006.
			initDcTestData(sssDoc);
		} catch (Exception e) {
			e.printStackTrace();
			rsListener.onEnd(serverInfo, fileInfo, -2006, getMessageByResultCode(-2006, resultMessage));
			return;
		}
		// 登录
		RsApiLogin rsApiLogin = new RsApiLogin(serverInfo.getUserName(), serverInfo.getPassword());
		// isLogin is true only when a ticket and an expiry time are held and the expiry is at
		// least a minute away. Otherwise login runs, and any nonzero login code aborts with -3006;
		// that code itself is only logged.
		if (!rsApiLogin.isLogin()) {
			Log.i("login状态", "未登录");
			int result = rsApiLogin.login(server);
			if (result != 0) {
				rsListener.onEnd(serverInfo, fileInfo, -3006, getMessageByResultCode(-3006, resultMessage));
				Log.i("login结果", "登录失败,code = " + result);
				return;
			}
		} else {
			Log.i("login状态", "已登录");
		}

		progressTotalLength = 2;
		// The loop state is reset here so that values left by an earlier call on this instance
		// cannot end the retry loop early.
		mNeedUploadProcessGoOn = true;
		mIsReceiveFinishPackage = false;
		mCurrentUploadTimes = 0;
		// An IOException is logged and still counts as one of the 5 attempts. If all 5 fail, the
		// last resultCode left by sendPackageAndGetResult is what gets reported, or -3007 when an
		// IOException left it at 0.
		while (mCurrentUploadTimes < 5) {
			try {
				// 上传数据包
				uploadPackage();
			} catch (IOException e) {
				Log.e("RsApiSb", "上传数据包报错，错误信息如下");
				e.printStackTrace();
			}
			// 判断是否已经全部上传完成
			mIsReceiveFinishPackage = checkAllPackageStatus();
			if (mIsReceiveFinishPackage) {
				break;
			}
			mCurrentUploadTimes++;
		}
		// Runs whether the loop succeeded or used up all five attempts, before the result is
		// reported.
		closeUploadAndReceiveThread();
		if (!mIsReceiveFinishPackage && resultCode == 0) {
			resultCode = RESULT_CODE_SNR;
		}

		// The follow-up uses the document's serial number. It runs only for a successful upload
		// and only when the region name matches exactly.
		if (resultCode == 0) {
			if (serverInfo.getRegionName().equals("浙江交通监管")) {
				handleOtherProcess(server, 2, sssDoc.serialNo);
			}
		}
		// Every exit path of uploadFile ends in exactly one onEnd call.
		rsListener.onEnd(serverInfo, fileInfo, resultCode, getMessageByResultCode(resultCode, resultMessage));
	}

	/**
	 * Clearing mDcBaseSuccess first makes a new document be sent even if an earlier send on this
	 * instance succeeded. An isHighStrainTest of 0 selects the first builder, and any other value
	 * selects the second.
	 */
	private void initDcTestData(SssDoc scsDoc) throws Exception {
		mDcBaseSuccess = false;
		if (scsDoc.isHighStrainTest == 0) {
			isHighTest = false;
			mDcTestBaseData = createDyTestBaseData(scsDoc);
			Log.i("低应变", mDcTestBaseData);
		} else {
			isHighTest = true;
			mDcTestBaseData = createGyTestBaseData(scsDoc);
			Log.i("高应变", mDcTestBaseData);
		}
	}

	/**
	 * Empty fields get defaults: pileDiameter becomes "Φ1000", concreteStrength becomes "C30", and
	 * jobNumber becomes "rs". A non-empty strength is upper-cased, so "c35" is sent as "C35".
	 */
	private String createDyTestBaseData(SssDoc scsDoc) throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("BaseInfoId", uuid);
		obj.put("PileNo", scsDoc.pileNo);
		obj.put("TestTime", scsDoc.testTime);
		obj.put("PileLength", scsDoc.pileLength);
		if (scsDoc.pileDiameter.isEmpty()) {
			obj.put("PileDiameter", "Φ1000");	
		} else {
			obj.put("PileDiameter", scsDoc.pileDiameter);	
		}
		obj.put("PileVelocity", scsDoc.pileVelocity);
		if (scsDoc.concreteStrength.isEmpty()) {
			obj.put("ConcreteStrength", "C30");
		} else {
			obj.put("ConcreteStrength", scsDoc.concreteStrength.toUpperCase());
		}
		if (scsDoc.jobNumber.isEmpty()) {
			obj.put("ShangGangZheng", "rs");
		} else {
			obj.put("ShangGangZheng", scsDoc.jobNumber);
		}
		obj.put("MachineId", scsDoc.machineId);
		obj.put("SerialNo", scsDoc.serialNo);
		obj.put("GpsIsValid", scsDoc.gpsIsValid);
		obj.put("GpsLongitude", scsDoc.gpsLongitude);
		obj.put("GpsLatitude", scsDoc.gpsLatitude);
		JSONArray jSubArray = new JSONArray();
		// Only the first channelsNum slots are read, and null slots are skipped, so the array may
		// hold fewer objects than channelsNum.
		for (int i = 0; i < scsDoc.channelsNum; i++) {
			SssDoc.ChannelData cd = scsDoc.channels[i];
			if (cd == null)
				continue;

			JSONObject jSub = new JSONObject();
			jSub.put("BaseInfoId", uuid);
			jSub.put("SignalType", scsDoc.sensorType);
			// In this builder only, a sampleRate of 0 is sent as 10.
			jSub.put("SampleInterval", cd.sampleRate == 0 ? 10 : cd.sampleRate);
			jSub.put("SampleGain", cd.sampleGain);
			jSub.put("SampleLength", cd.sampleLength);
			jSub.put("SensorSensitive", cd.sensitivity);
			jSub.put("FilterFrequency", cd.filterFrequency);
			jSub.put("SampleTime", cd.sampleTime);
			jSub.put("DataVersion", 1);
			// NO_WRAP keeps the Base64 text free of line breaks inside the JSON string.
			jSub.put("ChannelData", Base64.encodeToString(cd.data, Base64.NO_WRAP));

			jSubArray.put(jSub);
		}
		obj.put("Channels", jSubArray);

		return obj.toString();
	}

	/**
	 * Same body as the other builder plus ten extra top-level fields. Here sampleRate is sent as
	 * stored, including 0.
	 */
	private String createGyTestBaseData(SssDoc scsDoc) throws JSONException, IOException {
		JSONObject obj = new JSONObject();
		obj.put("LengthUnderSensor", scsDoc.lengthUnderSensor);
		obj.put("HammerWeight", scsDoc.hammerWeight);
		obj.put("HammerDropHeight", scsDoc.hammerDropHeight);
		obj.put("SectionArea", scsDoc.sectionArea);
		obj.put("BottomArea", scsDoc.bottomArea);
		obj.put("Density", scsDoc.density);
		obj.put("SectionCircum", scsDoc.sectionPerimeter);
		obj.put("Jc", scsDoc.jc);
		obj.put("DepthIn", scsDoc.depthIn);
		obj.put("Vs", scsDoc.vs);
		obj.put("BaseInfoId", uuid);
		obj.put("PileNo", scsDoc.pileNo);
		obj.put("TestTime", scsDoc.testTime);
		obj.put("PileLength", scsDoc.pileLength);
		if (scsDoc.pileDiameter.isEmpty()) {
			obj.put("PileDiameter", "Φ1000");
		} else {
			obj.put("PileDiameter", scsDoc.pileDiameter);
		}
		obj.put("PileVelocity", scsDoc.pileVelocity);
		if (scsDoc.concreteStrength.isEmpty()) {
			obj.put("ConcreteStrength", "C30");
		} else {
			obj.put("ConcreteStrength", scsDoc.concreteStrength.toUpperCase());
		}
		if (scsDoc.jobNumber.isEmpty()) {
			obj.put("ShangGangZheng", "rs");
		} else {
			obj.put("ShangGangZheng", scsDoc.jobNumber);
		}
		obj.put("MachineId", scsDoc.machineId);
		obj.put("SerialNo", scsDoc.serialNo);
		obj.put("GpsIsValid", scsDoc.gpsIsValid);
		obj.put("GpsLongitude", scsDoc.gpsLongitude);
		obj.put("GpsLatitude", scsDoc.gpsLatitude);
		JSONArray jSubArray = new JSONArray();
		for (int i = 0; i < scsDoc.channelsNum; i++) {
			SssDoc.ChannelData cd = scsDoc.channels[i];
			if (cd == null)
				continue;

			JSONObject jSub = new JSONObject();
			jSub.put("BaseInfoId", uuid);
			jSub.put("SignalType", scsDoc.sensorType);
			jSub.put("SampleInterval", cd.sampleRate);
			jSub.put("SampleGain", cd.sampleGain);
			jSub.put("SampleLength", cd.sampleLength);
			jSub.put("SensorSensitive", cd.sensitivity);
			jSub.put("FilterFrequency", cd.filterFrequency);
			jSub.put("SampleTime", cd.sampleTime);
			jSub.put("DataVersion", 1);
			jSub.put("ChannelData", Base64.encodeToString(cd.data, Base64.NO_WRAP));

			jSubArray.put(jSub);
		}
		obj.put("Channels", jSubArray);
		return obj.toString();
	}

	/**
	 * Completion means only that the single body package was accepted.
	 */
	private boolean checkAllPackageStatus() {
		if (!mDcBaseSuccess) {
			return false;
		}
		return true;
	}

	private void closeUploadAndReceiveThread() {
		mNeedUploadProcessGoOn = false;
		closeSocket();
	}

	/**
	 * Acceptance is judged solely by resultCode being 0 after the call. If the call throws,
	 * mDcBaseSuccess stays false and the loop tries again.
	 */
	private void uploadPackage() throws IOException {
		if (!mDcBaseSuccess) {
			sendPackageAndGetResult(mDcTestBaseData, isHighTest ? "/api/GyData" : "/api/DyData");
			if (resultCode == 0)
				mDcBaseSuccess = true;
		}
	}

	/**
	 * Each field is null-checked, so this can run before any connection was opened.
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
