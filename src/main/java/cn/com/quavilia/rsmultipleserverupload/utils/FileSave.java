/*
 * Turns a received measurement file, given as a type byte plus raw bytes, into a stored file
 * record and one pending upload entry per target server, and reports the outcome to a listener.
 * saveFile drives the flow. createFileInfo parses the bytes into a FileInfo by type, and
 * fileInfoImpl stores it and returns its id. A server list is then built and stored through
 * serverInfoImpl: one fixed entry for the VERSION_NINGBO build, otherwise one entry per configured
 * server, with plan remarks added for the VERSION_DONGGUAN_SHUIWU build. Each handled failure
 * writes a FailedFileInfo row through saveFailedInfo and stops. A single shared instance holds the
 * DAO singletons and the current listener.
 */
package cn.com.quavilia.rsmultipleserverupload.utils;

import android.content.Context;

import cn.com.quavilia.rsmultipleserverupload.activities.HomeActivity;
import cn.com.quavilia.rsmultipleserverupload.base.RSApplication;
import cn.com.quavilia.rsmultipleserverupload.domain.CkData;
import cn.com.quavilia.rsmultipleserverupload.domain.CzData;
import cn.com.quavilia.rsmultipleserverupload.domain.FailedFileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.MtData;
import cn.com.quavilia.rsmultipleserverupload.domain.SbeDoc;
import cn.com.quavilia.rsmultipleserverupload.domain.Server;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.SssDoc;
import cn.com.quavilia.rsmultipleserverupload.impl.FailedFileInfoImpl;
import cn.com.quavilia.rsmultipleserverupload.impl.FileInfoImpl;
import cn.com.quavilia.rsmultipleserverupload.impl.ServerImpl;
import cn.com.quavilia.rsmultipleserverupload.impl.ServerInfoImpl;
import cn.com.quavilia.rsmultipleserverupload.impl.TaskImpl;
import cn.com.quavilia.rsmultipleserverupload.receive.BitConverter;
import cn.com.quavilia.rsmultipleserverupload.upload.ning_bo_di_ji.NbUploadService;

import java.util.ArrayList;
import java.util.List;

public class FileSave {

    /**
     * Preference key for a boolean flag. When it is true and getChangedPileNoData reports a
     * change, createFileInfo replaces a type-65 document's pile number with the received file name
     * minus its .SSS or .sss extension.
     */
    public static final String KS_PILE_NO = "AlertKsPileNo";
    /**
     * Receives the outcome of each saveFile call. Null is allowed, and every notification checks
     * for it first. All users share the single instance, so whoever last called getInstance or
     * setListener is the one notified.
     */
    private OnFileSaveListener listener = null;

    private ServerImpl serverImpl;
    private ServerInfoImpl serverInfoImpl;
    private FileInfoImpl fileInfoImpl;
    private FailedFileInfoImpl failedFileInfoImpl;
    private TaskImpl taskImpl;

    /**
     * Built lazily under lock by getInstance. Only the Context from the first call is used to
     * obtain the DAOs.
     */
    private static FileSave instance;

    /**
     * Source of the WorkLicenseNo string and the KS_PILE_NO flag read while parsing.
     */
    private RsPreference rsPreference;

    /**
     * Double-checked creation: the outer null test skips locking once the instance exists, and the
     * inner one stops two racing threads from both constructing. The listener is set on every
     * call, even right after construction, so each caller gets its own listener attached. The
     * context argument has no effect after the first call.
     */
    public static FileSave getInstance(Context context, OnFileSaveListener listener) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new FileSave(context, listener);
                }
            }
        }
        instance.setListener(listener);
        return instance;
    }

    private static final Object lock = new Object();

    /**
     * Collects the DAO singletons from the Context. TaskImpl is used only on the VERSION_NINGBO
     * path of saveFile, where a task row is stored per file.
     */
    private FileSave(Context context, OnFileSaveListener listener) {
        this.listener = listener;
        this.serverImpl = ServerImpl.getInstance(context);
        this.failedFileInfoImpl = FailedFileInfoImpl.getInstance(context);
        this.serverInfoImpl = ServerInfoImpl.getInstance(context);
        this.fileInfoImpl = FileInfoImpl.getInstance(context);
        //NB
        taskImpl = TaskImpl.getInstance(context);
        rsPreference = new RsPreference();
    }

    public void setListener(OnFileSaveListener listener) {
        this.listener = listener;
    }

    /**
     * Returns true only when the file record and all its server entries were stored. Each false
     * return first writes a FailedFileInfo row and sends the listener a reason. The file must be
     * saved first because its id FID is written into every ServerInfo and into the task row. The
     * parsers for types -127 and -125 are called without a try, so an exception from them leaves
     * this method instead of producing a false return.
     */
    public boolean saveFile(byte type, byte[] data, String fileName,String serialNo) {
        //解析DATA
        FileInfo fileInfo = createFileInfo(type, data, rsPreference ,fileName, serialNo);
        if (fileInfo == null) {

            // Without a FileInfo no machine id is known, so an empty one is recorded.
            FileSave.saveFailedInfo(failedFileInfoImpl, fileName, "", (byte) 5);
            if (listener != null) {
                listener.onSaveFailed(fileName, "无法生成FileInfo信息");
            }
            return false;  // 解析DATA失败
        }

        // 保存 FILE SQL
        long FID = fileInfoImpl.saveCommonFileInfo(fileInfo);
        //>=0:保存FileInfo记录成功，返回标识FID
        //-1:保存FileInfo记录失败
        //-2:文件名重复，不进行保存
        if (FID >= 0) {
            // The id is kept on the record so that onSaveSuccess can report it.
            fileInfo.setFileId(FID);
        } else if (FID == -1) {
            FileSave.saveFailedInfo(failedFileInfoImpl, fileInfo.getFileName(), fileInfo.getMachineId(), (byte) 6);
            if (listener != null) {
                listener.onSaveFailed(fileInfo.getFileName(), "无法保存FileInfo信息");
            }
            return false;
        } else if (FID == -2) {
            FileSave.saveFailedInfo(failedFileInfoImpl, fileInfo.getFileName(), fileInfo.getMachineId(), (byte) 6);
            if (listener != null) {
                listener.onSaveFailed(fileInfo.getFileName(), "重复的文件");
            }
            return false;
        }

        // ServerList
        List<ServerInfo> serverInfoList;
        // The list built depends on RSApplication.APP_VERSION. The VERSION_NINGBO list always has
        // exactly one entry, so the empty check below can only fail on the other two paths.
        if (RSApplication.APP_VERSION == RSApplication.VERSION_NINGBO) {
            serverInfoList = getNbServerList(fileInfo, FID, fileInfo.getMachineId());
            // The upload task is linked to the new file id here, before the server entries are
            // saved.
            taskImpl.saveTask(NbUploadService.task, FID);
        } else if (RSApplication.APP_VERSION == RSApplication.VERSION_DONGGUAN_SHUIWU) {
            serverInfoList = getServerList(fileInfo, FID, fileInfo.getMachineId());

            // With no active plan on HomeActivity, the entries get no remark.
            String ID = "";
            if (HomeActivity.instance.dgswPlan != null) {
                ID = HomeActivity.instance.dgswPlan.planNum;    // 在计划的规则上拼接一条planNum
                // Remark format is planNum_planId_pileId, with the pile id looked up from the pile
                // number according to the file type. For example, planNum P1, planId 7 and pile id
                // 33 give P1_7_33. CK, CZ and MT files match no case and get no remark.
                for (ServerInfo si : serverInfoList) {
                    //According FileType To Get PileId
                    switch (fileInfo.getFileType()) {
                        case FileInfo.FILE_TYPE_DC_HIG:
                            si.setRemark(ID + "_" + HomeActivity.instance.dgswPlan.planId + "_" + HomeActivity.instance.dgswPlan.getGyPileId(fileInfo.getPileNo()));
                            break;
                        case FileInfo.FILE_TYPE_DC_LOW:
                        // Pit files share the low-strain pile id lookup.
                        case FileInfo.FILE_TYPE_DC_PIT:
                            si.setRemark(ID + "_" + HomeActivity.instance.dgswPlan.planId + "_" + HomeActivity.instance.dgswPlan.getDyPileId(fileInfo.getPileNo()));
                            break;
                        case FileInfo.FILE_TYPE_SB:
                            si.setRemark(ID + "_" + HomeActivity.instance.dgswPlan.planId + "_" + HomeActivity.instance.dgswPlan.getSbPileId(fileInfo.getPileNo()));
                            break;
                    }
                }
            }
        } else {
            serverInfoList = getServerList(fileInfo, FID, fileInfo.getMachineId());
        }

        // Reached when no server is configured even after getServerList reloads the list from the
        // database.
        if (serverInfoList.size() == 0) {
            FileSave.saveFailedInfo(failedFileInfoImpl, fileInfo.getFileName(), fileInfo.getMachineId(), (byte) 8);
            if (listener != null) {
                listener.onSaveFailed(fileInfo.getFileName(), "未配置服务器");
            }
            return false;
        }

        // All entries are handed over in one call, which reports a single success flag for the
        // whole list.
        boolean isSave = serverInfoImpl.saveServerInfo(serverInfoList);  // 保存ServerInfo SQL
        if (!isSave) {
            FileSave.saveFailedInfo(failedFileInfoImpl, fileInfo.getFileName(), fileInfo.getMachineId(), (byte) 7);
            if (listener != null) {
                listener.onSaveFailed(fileInfo.getFileName(), "无法保存ServerInfo信息");
            }
            return false;
        }
        if (listener != null) {
            listener.onSaveSuccess(fileInfo.getFileId(), fileInfo.getFileName()); // return true; serverInfoList.size !=0; isSave==true
        }
        return true;
    }
    // state: 5 FileInfo not created, 6 FileInfo not saved or duplicate file name, 7 ServerInfo not saved, 8 no server configured
    private static void saveFailedInfo(FailedFileInfoImpl failedFileInfoImpl, String filename, String mainServerNo, byte state) {
        FailedFileInfo failedFileInfo = new FailedFileInfo();
        failedFileInfo.setFilename(filename);
        failedFileInfo.setMachineId(mainServerNo);
        failedFileInfo.setReceiveTime(TimeUtil.getCurrentTimeLong());
        failedFileInfo.setHaveShowed(state);
        failedFileInfoImpl.insertOneRecorder(failedFileInfo);
    }
    // 解析
    private static FileInfo createFileInfo(byte type, byte[] data, RsPreference rsPreference, String fileName, String serialNo) {
        FileInfo fileInfo;
        switch (type) {
            case 97: {
                SbeDoc sbeDoc;
                try {
                    sbeDoc = new SbeDoc(data);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
                fileInfo = new FileInfo();
                fileInfo.setProjectName("");
                fileInfo.setPileNo(sbeDoc.pileNo);
                fileInfo.setTestTime(sbeDoc.testTime);
                fileInfo.setGPSIsValid(sbeDoc.gpsIsValid);
                fileInfo.setGPSLongitude(sbeDoc.gpsLongitude);
                fileInfo.setGPSLatitude(sbeDoc.gpsLatitude);
                fileInfo.setPileLength(sbeDoc.pileLength);
                // Diameter text is height×width; for example, 800 and 600 give 800×600.
                fileInfo.setPileDiameter(sbeDoc.pileDiameterHeight + "×" + sbeDoc.pileDiameterWidth);
                fileInfo.setConcreteStrength(sbeDoc.concreteStrength);
                fileInfo.setMachineId(sbeDoc.machineId);
                fileInfo.setSerialNo(sbeDoc.serialNo);
                fileInfo.setReceiveTime(TimeUtil.getCurrentTimeLong());
                fileInfo.setData(data);
                fileInfo.setFileType(FileInfo.FILE_TYPE_SB);
                fileInfo.setFileName(sbeDoc.fileName);
                String workLicenseNo = "";
                if (rsPreference != null) {
                    // A non-empty WorkLicenseNo preference wins. An unset or empty one falls back
                    // to the job number from the document.
                    workLicenseNo = rsPreference.getString("WorkLicenseNo");
                }
                if (workLicenseNo == null || workLicenseNo.equals("")) {
                    fileInfo.setWorkLicenseNo(sbeDoc.jobNumber);
                } else {
                    fileInfo.setWorkLicenseNo(workLicenseNo);
                }
            }
            break;

            case -127: {
                CkData ckData = new CkData(data);
                fileInfo = new FileInfo();
                fileInfo.setProjectName(ckData.projectName);
                fileInfo.setPileNo(ckData.pileNo);
                fileInfo.setTestTime(ckData.testTime);
                fileInfo.setGPSIsValid(ckData.gpsValid);
                fileInfo.setGPSLongitude(ckData.gpsLongitude);
                fileInfo.setGPSLatitude(ckData.gpsLatitude);
                fileInfo.setPileLength((float) ckData.depth);
                // The diameter gets a φ prefix, and concrete strength is set empty for this type.
                fileInfo.setPileDiameter("φ" + ckData.diameter);
                fileInfo.setConcreteStrength("");
                fileInfo.setMachineId(ckData.machineId);
                fileInfo.setSerialNo(ckData.serialNo);
                fileInfo.setReceiveTime(TimeUtil.getCurrentTimeLong());
                fileInfo.setData(data);
                fileInfo.setFileType(FileInfo.FILE_TYPE_CK);
                fileInfo.setFileName(ckData.fileName);
                if (rsPreference != null) {
                    // Unlike the SB, MT and DC branches, the preference value is used as is, with
                    // no fallback to a value from the document.
                    fileInfo.setWorkLicenseNo(rsPreference.getString("WorkLicenseNo"));
                }
            }
            break;
            case -125: {
                CzData czData = new CzData(data);
                fileInfo = new FileInfo();
                fileInfo.setProjectName(czData.projectName);
                fileInfo.setPileNo(czData.pileNo);
                fileInfo.setTestTime(czData.testTime);
                fileInfo.setGPSIsValid(czData.gpsValid);
                fileInfo.setGPSLongitude(czData.gpsLongitude);
                fileInfo.setGPSLatitude(czData.gpsLatitude);
                fileInfo.setPileLength((float) czData.depth);
                fileInfo.setPileDiameter("φ" + czData.diameter);
                fileInfo.setConcreteStrength("");
                fileInfo.setMachineId(czData.machineId);
                fileInfo.setSerialNo(czData.serialNo);
                fileInfo.setReceiveTime(TimeUtil.getCurrentTimeLong());
                fileInfo.setData(data);
                fileInfo.setFileType(FileInfo.FILE_TYPE_CZ);
                fileInfo.setFileName(czData.fileName);
                if (rsPreference != null) {
                    fileInfo.setWorkLicenseNo(rsPreference.getString("WorkLicenseNo"));
                }
            }
            break;

            case 69: {
                MtData mtData;
                try {
                    // The MT parser also takes the received file name.
                    mtData = new MtData(data, fileName);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
                fileInfo = new FileInfo();
                fileInfo.setProjectName(mtData.projectSite);// projectName -> projectSite
                fileInfo.setPileNo(mtData.holeNo);          // pileNo     -> holeNo
                fileInfo.setTestTime(mtData.testTime);
                fileInfo.setGPSIsValid(mtData.gpsValid);
                fileInfo.setGPSLongitude(mtData.gpsLongitude);
                fileInfo.setGPSLatitude(mtData.gpsLatitude);
                // Hole depth is points times spacing divided by 1000; for example, pointMax 500
                // and distance 20 give 10.0.
                fileInfo.setPileLength(mtData.pointMax*mtData.distance/1000.0f);// pileLength        // 孔深
                fileInfo.setPileDiameter("无");
                fileInfo.setConcreteStrength("无");
                fileInfo.setMachineId(mtData.machineId);
                fileInfo.setSerialNo(mtData.serialNo);
                fileInfo.setReceiveTime(TimeUtil.getCurrentTimeLong());
                fileInfo.setData(data);
                fileInfo.setFileType(FileInfo.FILE_TYPE_MT);
                fileInfo.setFileName(mtData.fileName);
                String workLicenseNo = "";
                if (rsPreference != null) {
                    workLicenseNo = rsPreference.getString("WorkLicenseNo");
                }
                if (workLicenseNo == null || workLicenseNo.equals("")) {
                    fileInfo.setWorkLicenseNo(mtData.jobNumber);
                } else {
                    fileInfo.setWorkLicenseNo(workLicenseNo);
                }
                break;
            }

            case 65:{
                SssDoc sssDoc;
                try {
                    // Any parse exception here returns null without printing a stack trace.
                    sssDoc = new SssDoc(data, fileName);
                } catch (Exception ex) {
                    return null;
                }

                if(sssDoc.machineType== SssDoc.MachineType.WP2) {
                    try { // 重新生成SssDoc
                        sssDoc = new SssDoc(data, fileName);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                }

                // The && skips getChangedPileNoData when the flag is off. Both replace calls run,
                // so P12.sss and P12.SSS both become P12.
                if( rsPreference.getBoolean(KS_PILE_NO,false) && sssDoc.getChangedPileNoData(data,fileName) ){
                    sssDoc.pileNo = fileName.replace(".SSS","").replace(".sss","");
                    sssDoc.Data = data;
                }
                // When the document carried no file name, one is built from the pile number: pit
                // data gets .pte and other data .sss. For example, pile P12 gives P12.pte or
                // P12.sss.
                if( sssDoc.fileName==null ){
                    if(sssDoc.isPit)
                        sssDoc.fileName = sssDoc.pileNo + ".pte";
                    else
                        sssDoc.fileName = sssDoc.pileNo + ".sss";
                };

                fileInfo = new FileInfo();
                fileInfo.setProjectName(sssDoc.projectSite);
                fileInfo.setPileNo(sssDoc.pileNo);
                fileInfo.setTestTime(sssDoc.testTime);
                fileInfo.setGPSIsValid(sssDoc.gpsIsValid);
                fileInfo.setGPSLongitude(sssDoc.gpsLongitude);
                fileInfo.setGPSLatitude(sssDoc.gpsLatitude);
                fileInfo.setPileLength(sssDoc.pileLength);
                fileInfo.setPileDiameter(sssDoc.pileDiameter);
                fileInfo.setConcreteStrength(sssDoc.concreteStrength);

                fileInfo.setMachineId(sssDoc.machineId);
                fileInfo.setSerialNo(sssDoc.serialNo);
                fileInfo.setReceiveTime(TimeUtil.getCurrentTimeLong());
                fileInfo.setData(data);
                // Pit files take their machine id from the serialNo argument of saveFile rather
                // than from the document, and that value also reaches the failure rows and the
                // server entries. Other files are low strain when isHighStrainTest is 0 and high
                // strain for any other value.
                if(sssDoc.isPit) {
                    fileInfo.setFileType(FileInfo.FILE_TYPE_DC_PIT);
                    fileInfo.setMachineId(serialNo);
                } else {
                    fileInfo.setFileType(sssDoc.isHighStrainTest == 0 ? FileInfo.FILE_TYPE_DC_LOW : FileInfo.FILE_TYPE_DC_HIG);
                }
                fileInfo.setFileName(sssDoc.fileName);

                // Same preference-first rule as the SB and MT branches.
                String workLicenseNo = rsPreference.getString("WorkLicenseNo");
                if (workLicenseNo == null || workLicenseNo.equals("")) {
                    fileInfo.setWorkLicenseNo(sssDoc.jobNumber);
                } else {
                    fileInfo.setWorkLicenseNo(workLicenseNo);
                }
            }
            break;

            default: return null;
        }
        return fileInfo;
    }
    /**
     * 获取服务器信息列表
     */
    private List<ServerInfo> getServerList(FileInfo fileInfo, long fid, String str) {
        // Reads the server cache from WebServiceUtil. If it is empty, serverImpl is asked to fill
        // it and it is read again; a list that is still empty yields an empty result. Each server
        // gets its own ServerInfo copied from the file record, plus that server's region, type,
        // credentials and main flag, and str becomes the machine id.
        List<Server> serverList = WebServiceUtil.getServers();
        if (serverList.size() == 0) {
            serverImpl.getServerListToWebServiceUtil();
            serverList = WebServiceUtil.getServers();
        }
        List<ServerInfo> serverInfoList = new ArrayList<>();
        for (int i = 0; i < serverList.size(); i++) {
            ServerInfo serverInfo = new ServerInfo();
            serverInfo.setFileId(fid);
            serverInfo.setPileNo(fileInfo.getPileNo());
            serverInfo.setTestTime(fileInfo.getTestTime());
            serverInfo.setFileName(fileInfo.getFileName());
            serverInfo.setProjectName(fileInfo.getProjectName());
            serverInfo.setPileLength(fileInfo.getPileLength());
            serverInfo.setGpsValid(fileInfo.getGPSIsValid());
            serverInfo.setFileType(fileInfo.getFileType());
            serverInfo.setReceiveTime(fileInfo.getReceiveTime());
            serverInfo.setRegionName(serverList.get(i).RegionName);
            serverInfo.setServerType(serverList.get(i).ServerType);
            serverInfo.setIsMainServer(serverList.get(i).IsMainServer);
            serverInfo.setSerialNo(fileInfo.getSerialNo());

            // For a main server, the serial number is translated through that server's
            // SerialNoRelation. A null translation keeps the file's own serial number set just
            // above.
            if (serverList.get(i).IsMainServer == 1) {
                String serialNoStr = ServerUntil.GetOppositeSerialNoByMainServerNo(fileInfo.getSerialNo(), serverList.get(i).SerialNoRelation);
                if (serialNoStr != null) {
                    serverInfo.setSerialNo(serialNoStr);
                }
            }

            serverInfo.setIsUploaded(1);
            serverInfo.setUserName(serverList.get(i).UserName);
            serverInfo.setPassword(serverList.get(i).Password);
            serverInfo.setMachinedId(str);
            // The test time string is split into year, month and day, read from indices 0, 1 and
            // 2.
            int[] strArr = TimeUtil.getYearMonthDayByTimeString(serverInfo.getTestTime());
            serverInfo.setTestYear(strArr[0]);
            serverInfo.setTestMonth(strArr[1]);
            serverInfo.setTestDay(strArr[2]);
            serverInfoList.add(serverInfo);
        }
        return serverInfoList;

    }

    /**
     * Builds exactly one entry, with the region, user name and password taken from NbUploadService
     * constants and with fixed server type -2 and main flag 0. Unlike getServerList, it copies no
     * project name, pile length, GPS flag or serial number.
     */
    private static List<ServerInfo> getNbServerList(FileInfo fileInfo, long fid, String str) {
        List<ServerInfo> serverInfoList = new ArrayList<>();
        ServerInfo serverInfo = new ServerInfo();
        serverInfo.setFileId(fid);
        serverInfo.setPileNo(fileInfo.getPileNo());
        serverInfo.setTestTime(fileInfo.getTestTime());
        serverInfo.setFileName(fileInfo.getFileName());
        serverInfo.setFileType(fileInfo.getFileType());
        serverInfo.setReceiveTime(fileInfo.getReceiveTime());
        serverInfo.setRegionName(NbUploadService.REGION_NAME);
        serverInfo.setServerType(-2);
        serverInfo.setIsMainServer(0);
        serverInfo.setIsUploaded(1);
        serverInfo.setUserName(NbUploadService.USERNAME);
        serverInfo.setPassword(NbUploadService.PASSWORD);
        serverInfo.setMachinedId(str);
        int[] strArr = TimeUtil.getYearMonthDayByTimeString(serverInfo.getTestTime());
        serverInfo.setTestYear(strArr[0]);
        serverInfo.setTestMonth(strArr[1]);
        serverInfo.setTestDay(strArr[2]);
        serverInfoList.add(serverInfo);
        return serverInfoList;
    }

    /**
     * Called at most once per saveFile call. onSaveFailed gets the file name and a readable reason
     * on any handled failure. onSaveSuccess gets the new file id only after the server entries are
     * stored.
     */
    public interface OnFileSaveListener {
        void onSaveFailed(String fileName, String reason);

        void onSaveSuccess(long fileId, String filename);
    }
    /**
     * 替换pit数据中偏移60处带长度前缀的编号
     */
    private static byte[] alterPitSerialNo(String newSerialNo, byte[] pitData) throws Exception {
        int lenth = BitConverter.ToInt16(pitData, 60);
        short nlenth = (short) newSerialNo.length();
        byte[] byLenth = BitConverter.GetBytes(nlenth);
        char[] arr = newSerialNo.toCharArray();
        byte[] narr = new byte[newSerialNo.length() * 2];
        for (int i = 0; i < nlenth; i++) {
            // Each char is split into its low byte, written first, and arr[i]/256 as the high
            // byte; for example, 'A' (65) gives 65 then 0.
            narr[i * 2] = (byte) arr[i];
            narr[i * 2 + 1] = (byte) (arr[i] / 256);
        }
        byte[] head = new byte[60];
        byte[] serialField = new byte[byLenth.length + newSerialNo.length() * 2];
        byte[] tail = new byte[pitData.length - 60 - 2 - lenth * 2];
        System.arraycopy(pitData, 0, head, 0, 60);
        System.arraycopy(byLenth, 0, serialField, 0, byLenth.length);
        System.arraycopy(narr, 0, serialField, byLenth.length, narr.length);
        System.arraycopy(pitData, 62 + lenth * 2, tail, 0, tail.length);
        byte[] data = new byte[head.length + serialField.length + tail.length];
        System.arraycopy(head, 0, data, 0, 60);
        System.arraycopy(serialField, 0, data, 60, serialField.length);
        System.arraycopy(tail, 0, data, 60 + serialField.length, tail.length);
        return data;
    }
    /**
     * 将short数组低字节写入指定长度的byte数组
     */
    private byte[] shortsToBytes(short[] sArr, int length) {
        if (sArr == null) {
            return new byte[length];
        }
        byte[] data = new byte[length];
        for (int i = 0; i < sArr.length; i++) {
            data[i] = (byte) sArr[i];
        }
        return data;
    }
}
