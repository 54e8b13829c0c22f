/*
 * Builds the DcDataModel for one test file at construction time and sends it when uploadFile is
 * called. The constructor picks the parsed source by file type: FILE_TYPE_SB reads sbeDoc, any
 * other type reads sssDoc, and both branches encode the raw data bytes as Base64. uploadFile then
 * reports progress on a scale of 100 around one SendMessage call inherited from GdSJKYService,
 * which passes the final result to the listener.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.jian_ke_yuan;

import android.util.Base64;
import android.util.Log;

import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.RsListener;
import cn.com.quavilia.rsmultipleserverupload.utils.TimeUtil;

public class GdData extends GdSJKYService {

    /**
     * Sent as the username for every file, and as creator name for SB, DC_LOW and DC_HIG files.
     */
    private final String CREATERNAME = "northwind";
    private final String CREATERNAME_PDI = "pdi"; //仅pdi的创建者姓名为pdi

    //检测方式对应的int数值
    private final int TEST_METHOD_LOW = 0; //低应变
    private final int TEST_METHOD_HIG = 1; //高应变
    private final int TEST_METHOD_WAVE = 2; //波速测试

    public GdData(RsListener rsListener, FileInfo fileInfo, ServerInfo serverInfo) {
        super(rsListener, fileInfo, serverInfo);
        // Fails fast when none of the three parsed documents is present.
        if (sbeDoc == null && sssDoc == null && mtData == null) {
            throw new IllegalArgumentException("非标准的文件格式");
        }
        dcDataModel = null;
        if (fileInfo.getFileType() == FileInfo.FILE_TYPE_SB) {
            dcDataModel = new DcDataModel();
            //赋值过程
            dcDataModel.setUsername(CREATERNAME);
            dcDataModel.setPassword("PASSWORD_PLACEHOLDER");
            dcDataModel.setCreaterName(CREATERNAME);
            dcDataModel.setSerialNo(sbeDoc.serialNo);
            dcDataModel.setPileNo(getPileNoByFileName(fileInfo.getFileName()));
            dcDataModel.setMachinelId(fileInfo.getMachineId());
            dcDataModel.setTestMethod(TEST_METHOD_WAVE);
            dcDataModel.setTestTime(sbeDoc.testTime);
            dcDataModel.setTesterId(fileInfo.getWorkLicenseNo());
            dcDataModel.setUploadTime(TimeUtil.getCurrentTime());
            dcDataModel.setFile(Base64.encodeToString(data, Base64.DEFAULT));
            dcDataModel.setFileType("sbe");
            dcDataModel.setRemark("");
            dcDataModel.setGpsLatitude((float) sbeDoc.gpsLatitude);
            dcDataModel.setGpsLongitude((float) sbeDoc.gpsLongitude);
        } else {
            dcDataModel = new DcDataModel();
            dcDataModel.setUsername(CREATERNAME);
            dcDataModel.setPassword("PASSWORD_PLACEHOLDER");
            // A type other than DC_PIT, DC_LOW or DC_HIG leaves createrName null and testMethod at
            // its default 0.
            if (fileInfo.getFileType() == FileInfo.FILE_TYPE_DC_PIT) {
                dcDataModel.setCreaterName(CREATERNAME_PDI);
                dcDataModel.setTestMethod(TEST_METHOD_LOW);
            } else if (fileInfo.getFileType() == FileInfo.FILE_TYPE_DC_LOW) {
                dcDataModel.setCreaterName(CREATERNAME);
                dcDataModel.setTestMethod(TEST_METHOD_LOW);
            } else if(fileInfo.getFileType() == FileInfo.FILE_TYPE_DC_HIG){
                dcDataModel.setCreaterName(CREATERNAME);
                dcDataModel.setTestMethod(TEST_METHOD_HIG);
            }
            dcDataModel.setPileNo(getPileNoByFileName(fileInfo.getFileName()));
            dcDataModel.setSerialNo(sssDoc.serialNo);
            dcDataModel.setMachinelId(fileInfo.getMachineId());
            dcDataModel.setTestTime(sssDoc.testTime);
            dcDataModel.setTesterId(fileInfo.getWorkLicenseNo());
            dcDataModel.setUploadTime(TimeUtil.getCurrentTime());
            dcDataModel.setFile(Base64.encodeToString(data, Base64.DEFAULT));
            // The pit flag parsed from the file, not the FileInfo type, chooses pte over sss.
            dcDataModel.setFileType(sssDoc.isPit ? "pte" : "sss");
            dcDataModel.setRemark("");
            dcDataModel.setGpsLatitude((float) sssDoc.gpsLatitude);
            dcDataModel.setGpsLongitude((float) sssDoc.gpsLongitude);
        }

        //到此则初步构造完成 利用toString输出
        if (dcDataModel != null) {
            Log.i("获取的模型数据", dcDataModel.toString());
        } else {
            Log.i("获取的模型数据", "gdDataModel初始化为空");
        }
    }

    @Override
    public void uploadFile() {
        super.uploadFile();
        if (server == null) {
            rsListener.onEnd(serverInfo, fileInfo, -11, "无法在服务器集合中找到对应的服务器元素，请获取服务器列表后再次上传");
            return;
        }
        //上传文件部分
        progressTotalLength = 100;//自定义进度设置
        rsListener.onProgress(50);
        if (dcDataModel != null) {
            SendMessage("uploadAttach", dcDataModel);
            rsListener.onProgress(80);
        } else {
            if (rsListener != null) {
                rsListener.onEnd(serverInfo, fileInfo, -10, "DcDataModel参数类为空");
            }
            rsListener.onProgress(10);
        }
    }

    /**
     * 根据文件名提取出"."左侧部分作为桩號
     */
    private String getPileNoByFileName(String fileName) {
        // Splits on a literal dot and keeps the first piece, so P12.sss gives P12 and a name
        // without a dot is returned whole.
        String[] nameArray = fileName.split("\\.");
        if (nameArray.length > 0) {
            return nameArray[0];
        } else {
            // Reached only when split returns an empty array, e.g. for "..." because split drops
            // trailing empty strings; the unknown label gets a timestamp appended.
            return "未知" + TimeUtil.getCurrentTimeNoChinese();
        }
    }
}
