/*
 * Stores rows of the SQLite table serverTable, each linking a FileId to a server's region, type
 * and credentials plus its IsUploaded state, and serves them through one shared instance. Rows are
 * inserted in batches by saveServerInfo. They are read back filtered by SerialNo or MachineId and
 * by IsUploaded, and updated as uploads finish, fail or are retried. They are deleted by id, file,
 * status, date or region. jointZwHbDcData groups unjoined pending ServerType 4 rows by SerialNo
 * and PileNo once a row is over 90 seconds old, and pressServerInfo merges each group's files via
 * FileInfoImpl and DcDataPresser into one new file that a single surviving row points at. Every
 * public method except getServerList is synchronized, and all of them work on the static db opened
 * in the constructor.
 */
package cn.com.quavilia.rsmultipleserverupload.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cn.com.quavilia.rsmultipleserverupload.activities.HomeActivity;
import cn.com.quavilia.rsmultipleserverupload.base.RSApplication;
import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.domain.Server;
import cn.com.quavilia.rsmultipleserverupload.domain.ServerInfo;
import cn.com.quavilia.rsmultipleserverupload.utils.DbHelper;
import cn.com.quavilia.rsmultipleserverupload.utils.DcDataPresser;
import cn.com.quavilia.rsmultipleserverupload.utils.TimeUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Only one instance exists: the constructor is private and SingletonHolder builds it lazily.
 */
public class ServerInfoImpl {

	/**
	 * Replaced on every getInstance call, so the FileInfoImpl lookup in pressServerInfo uses the
	 * context passed most recently.
	 */
	private static Context mContext = null;
	/**
	 * dbHelper and db are static and set once, in the constructor; every read and write in this
	 * class goes through db.
	 */
	private static DbHelper dbHelper = null;
	private static SQLiteDatabase db = null;
	/**
	 * NOT, ED and EDNOT (0, 1, 2) only select filters in getServerInfoOnStatus: NOT picks
	 * IsUploaded 1, ED picks IsUploaded 0 and EDNOT drops the IsUploaded filter, so they are not
	 * IsUploaded values themselves.
	 */
	private final int NOT = 0;
	private final int ED = NOT + 1;
	private final int EDNOT = ED + 1;
	/**
	 * Used only by the status-3 delete branches, which clear a machine's log records along with
	 * its failed rows.
	 */
	private LogInfoImpl mLogInfoImpl = null;

	/**
	 * The JVM initializes this holder once, on its first access inside getInstance, so the
	 * constructor runs after that first call has set mContext.
	 */
	private static class SingletonHolder {
		public static ServerInfoImpl instance = new ServerInfoImpl();
	}

	/**
	 * Runs once, from SingletonHolder; opens the database through DbHelper only if db is still
	 * null and then fetches the LogInfoImpl instance with the same context.
	 */
	private ServerInfoImpl() {
		mLogInfoImpl = null;
		// Taken only when the first getInstance call passed a null context.
		if (mContext == null)
			mContext = RSApplication.instance;
		if (db == null) {
			dbHelper = new DbHelper(mContext, "RSMultipleServerUpload", null, 25);
			db = dbHelper.getDataBase();
		}
		mLogInfoImpl = LogInfoImpl.getInstance(mContext);
	}

	/**
	 * Synchronized on the class, so the context swap and the first holder access don't interleave;
	 * later calls just replace mContext and return the same instance.
	 */
	public static synchronized ServerInfoImpl getInstance(Context context) {
		mContext = context;
		return SingletonHolder.instance;
	}

	/**
	 * Inserts one row per element, copying IsUploaded from each element. The result is true only
	 * when the last insert returned a row id above 0; earlier inserts don't affect it, and an
	 * empty list returns false.
	 */
	public synchronized boolean saveServerInfo(List<ServerInfo> serverInfos) {
		long result = -1;
		for (int i = 0; i < serverInfos.size(); i++) {
			ContentValues values = new ContentValues();
			// 写入数据
			values.put("FileId", serverInfos.get(i).getFileId());
			values.put("PileNo", serverInfos.get(i).getPileNo());
			values.put("TestTime", serverInfos.get(i).getTestTime());
			values.put("FileName", serverInfos.get(i).getFileName());
			values.put("FileType", serverInfos.get(i).getFileType());
			values.put("RegionName", serverInfos.get(i).getRegionName());
			values.put("ServerType", serverInfos.get(i).getServerType());
			values.put("IsMainServer", serverInfos.get(i).getIsMainServer());
			values.put("IsUploaded", serverInfos.get(i).getIsUploaded());
			values.put("SerialNo", serverInfos.get(i).getSerialNo());
			values.put("UserName", serverInfos.get(i).getUserName());
			values.put("Password", serverInfos.get(i).getPassword());
			values.put("ReceiveTime", serverInfos.get(i).getReceiveTime());
			values.put("MachineId", serverInfos.get(i).getMachinedId());
			values.put("IsJoint", serverInfos.get(i).getIsJoint());
			values.put("TestYear", serverInfos.get(i).getTestYear());
			values.put("TestMonth", serverInfos.get(i).getTestMonth());
			values.put("TestDay", serverInfos.get(i).getTestDay());
			// Upload time and date start at 0 and are stamped later by
			// updateServerInfoUploadStatus.
			values.put("UploadTime", 0);
			values.put("UploadYear", 0);
			values.put("UploadMonth", 0);
			values.put("UploadDay", 0);
			values.put("ProjectName", serverInfos.get(i).getProjectName());
			values.put("PileLength", serverInfos.get(i).getPileLength());
			values.put("GpsValid", serverInfos.get(i).getGpsValid());
			values.put("Remark", serverInfos.get(i).getRemark());
			result = db.insert("serverTable", null, values);
		}
		return result > 0;
	}

	/**
	 * Overwrites one row's region, type and credentials by id; IsUploaded is left as is, unlike
	 * tryAlterServerType.
	 */
	public synchronized void changeServerInfo(Server server, long id) {
		ContentValues values = new ContentValues();
		values.put("RegionName", server.RegionName);
		values.put("ServerType", server.ServerType);
		values.put("UserName", server.UserName);
		values.put("Password", server.Password);
		db.update("serverTable", values, " id = ? ", new String[] { String.valueOf(id) });
	}

	/**
	 * Uses only serverInfo.getId(); returns true when a row with that id was matched.
	 */
	public synchronized boolean changeServerInfoRemark(ServerInfo serverInfo, String remark) {
		ContentValues values = new ContentValues();
		values.put("Remark", remark);
		int rows = db.update("serverTable", values, " id = ? ", new String[] { String.valueOf(serverInfo.getId()) });
		return rows > 0;
	}

	public synchronized boolean changeSerialNo(long id, String serialNo) {
		ContentValues values = new ContentValues();
		values.put("SerialNo", serialNo);
		int rows = db.update("serverTable", values, " id = ? ", new String[] { String.valueOf(id) });
		return rows > 0;
	}

	/**
	 * 更新多(夯锤、落锤、桩机)合一文件id
	 */
	public synchronized long updateServerInfo(long currentFileId, long newFileId) {
		long rows = -1;
		ContentValues values = new ContentValues();
		values.put("FileId", newFileId);
		values.put("IsJoint", 1);
		// Every row still pointing at currentFileId moves to newFileId and is flagged IsJoint 1,
		// which keeps it out of later jointZwHbDcData candidate queries; the returned count is the
		// number of rows moved.
		rows = db.update("serverTable", values, " FileId == ? ", new String[] { String.valueOf(currentFileId) });
		return rows;
	}

	/**
	 * These four wrappers differ only in selector: the three SERIAL_NO ones match the argument
	 * against SerialNo and the last matches it against MachineId, though all name it machineId.
	 */
	public synchronized List<ServerInfo> getServerInfoOnNotUpload(String machineId) {
		return getServerInfoOnStatus(machineId, NOT, HomeActivity.FileSortType.SERIAL_NO);
	}

	public synchronized List<ServerInfo> getServerInfoOnUploaded(String machineId) {
		return getServerInfoOnStatus(machineId, ED, HomeActivity.FileSortType.SERIAL_NO);
	}

	public synchronized List<ServerInfo> getServerInfoBySerialNoOnAll(String machineId) {
		return getServerInfoOnStatus(machineId, EDNOT, HomeActivity.FileSortType.SERIAL_NO);
	}

	public synchronized List<ServerInfo> getServerInfoByMachineIdOnAll(String machineId) {
		return getServerInfoOnStatus(machineId, EDNOT, HomeActivity.FileSortType.MACHINE_ID);
	}

	/**
	 * fileSortType picks the column the machineId argument is compared with: SERIAL_NO compares
	 * SerialNo, any other value compares MachineId. status then adds IsUploaded = 1 for NOT,
	 * IsUploaded = 0 for ED, and no IsUploaded filter otherwise, so rows at -1 appear only in the
	 * unfiltered case.
	 */
	private List<ServerInfo> getServerInfoOnStatus(String machineId, int status, HomeActivity.FileSortType fileSortType) {
		Cursor cursor = null;
		List<ServerInfo> serverInfoList = new ArrayList<ServerInfo>();
		// The brace-less nesting works because each inner if-chain ends in a plain else, so the
		// else below binds to this outer if; an inner chain ending in a bare else-if would capture
		// it instead.
		if (fileSortType == HomeActivity.FileSortType.SERIAL_NO)
			if (status == NOT)
				cursor = db.query("serverTable",
						null,
						" SerialNo = ? AND IsUploaded = ? ",
						new String[] { machineId, String.valueOf(1) },
						null,
						null,
						// -1 上传失败 0已上传 1未上传
						" TestTime DESC,FileName DESC,ReceiveTime DESC");
			else if (status == ED)
				cursor = db.query("serverTable",
						null,
						" SerialNo = ? AND IsUploaded = ? ",
						new String[] { machineId, String.valueOf(0) },
						null,
						null,
						" TestTime DESC,FileName DESC,ReceiveTime DESC ");
			else
				cursor = db.query("serverTable",
						null,
						" SerialNo = ? ",
						new String[] { machineId },
						null,
						null,
						" TestTime DESC,FileName DESC,ReceiveTime DESC  ");
		else
		if (status == NOT)
			cursor = db.query("serverTable",
					null,
					" MachineId = ? AND IsUploaded = ? ",
					new String[] { machineId, String.valueOf(1) },
					null,
					null,
					// -1 上传失败 0已上传 1未上传
					" TestTime DESC,FileName DESC,ReceiveTime DESC");
		else if (status == ED)
			cursor = db.query("serverTable",
					null,
					" MachineId = ? AND IsUploaded = ? ",
					new String[] { machineId, String.valueOf(0) },
					null,
					null,
					" TestTime DESC,FileName DESC,ReceiveTime DESC ");
		else
			cursor = db.query("serverTable",
					null,
					" MachineId = ? ",
					new String[] { machineId },
					null,
					null,
					" TestTime DESC,FileName DESC,ReceiveTime DESC  ");
		// Each row becomes a fully populated ServerInfo; column indexes are looked up again for
		// every row.
		while (cursor.moveToNext()) {
			ServerInfo serverInfo = new ServerInfo();
			serverInfo.setId(cursor.getLong(cursor.getColumnIndex("id")));
			serverInfo.setFileId(cursor.getLong(cursor.getColumnIndex("FileId")));
			serverInfo.setPileNo(cursor.getString(cursor.getColumnIndex("PileNo")));
			serverInfo.setTestTime(cursor.getString(cursor.getColumnIndex("TestTime")));
			serverInfo.setFileName(cursor.getString(cursor.getColumnIndex("FileName")));
			serverInfo.setFileType(cursor.getInt(cursor.getColumnIndex("FileType")));
			serverInfo.setRegionName(cursor.getString(cursor.getColumnIndex("RegionName")));
			serverInfo.setServerType(cursor.getInt(cursor.getColumnIndex("ServerType")));
			serverInfo.setIsMainServer(cursor.getInt(cursor.getColumnIndex("IsMainServer")));
			serverInfo.setIsUploaded(cursor.getInt(cursor.getColumnIndex("IsUploaded")));
			serverInfo.setSerialNo(cursor.getString(cursor.getColumnIndex("SerialNo")));
			serverInfo.setUserName(cursor.getString(cursor.getColumnIndex("UserName")));
			serverInfo.setPassword(cursor.getString(cursor.getColumnIndex("Password")));
			serverInfo.setReceiveTime(cursor.getLong(cursor.getColumnIndex("ReceiveTime")));
			serverInfo.setMachinedId(cursor.getString(cursor.getColumnIndex("MachineId")));
			serverInfo.setIsJoint(cursor.getInt(cursor.getColumnIndex("IsJoint")));
			serverInfo.setTestYear(cursor.getInt(cursor.getColumnIndex("TestYear")));
			serverInfo.setTestMonth(cursor.getInt(cursor.getColumnIndex("TestMonth")));
			serverInfo.setTestDay(cursor.getInt(cursor.getColumnIndex("TestDay")));
			serverInfo.setUploadTime(cursor.getLong(cursor.getColumnIndex("UploadTime")));
			serverInfo.setUploadYear(cursor.getInt(cursor.getColumnIndex("UploadYear")));
			serverInfo.setUploadMonth(cursor.getInt(cursor.getColumnIndex("UploadMonth")));
			serverInfo.setUploadDay(cursor.getInt(cursor.getColumnIndex("UploadDay")));
			serverInfo.setProjectName(cursor.getString(cursor.getColumnIndex("ProjectName")));
			serverInfo.setPileLength(cursor.getFloat(cursor.getColumnIndex("PileLength")));
			// The cast keeps only the low 8 bits of the stored integer.
			serverInfo.setGpsValid((byte) cursor.getInt(cursor.getColumnIndex("GpsValid")));
			serverInfo.setRemark(cursor.getString(cursor.getColumnIndex("Remark")));
			serverInfoList.add(serverInfo);
		}
		cursor.close();
		return serverInfoList;
	}

	/**
	 * Not synchronized, and reads only five columns, so every other ServerInfo field keeps its
	 * default; rows from all machines come newest received first.
	 */
	public List<ServerInfo> getServerList() {
		Cursor cursor = null;
		List<ServerInfo> serverInfoList = new ArrayList<ServerInfo>();
		cursor = db.query("serverTable",
				new String[] { "id", "PileNo", "IsUploaded", "SerialNo", "MachineId" },
				null,
				null,
				null,
				null,
				" ReceiveTime DESC ");
		while (cursor.moveToNext()) {
			ServerInfo serverInfo = new ServerInfo();
			serverInfo.setId(cursor.getLong(cursor.getColumnIndex("id")));
			serverInfo.setPileNo(cursor.getString(cursor.getColumnIndex("PileNo")));
			serverInfo.setIsUploaded(cursor.getInt(cursor.getColumnIndex("IsUploaded")));
			serverInfo.setSerialNo(cursor.getString(cursor.getColumnIndex("SerialNo")));
			serverInfo.setMachinedId(cursor.getString(cursor.getColumnIndex("MachineId")));
			serverInfoList.add(serverInfo);
		}
		cursor.close();
		return serverInfoList;
	}

	/**
	 * deleteItemById, deleteItemBySerialNo and deleteItemByMachineId return true when at least one
	 * row went; deleteItemByFileId reports nothing.
	 */
	public synchronized boolean deleteItemById(long id) {
		int rows = db.delete("serverTable", " id = ? ", new String[] { String.valueOf(id) });
		return rows > 0;
	}

	public synchronized boolean deleteItemBySerialNo(String serialNo) {
		int rows = db.delete("serverTable", " SerialNo == ? ", new String[] { serialNo });
		return rows > 0;
	}

	public synchronized boolean deleteItemByMachineId(String machineId) {
		int rows = db.delete("serverTable", " MachineId == ? ", new String[] { machineId });
		return rows > 0;
	}

	public synchronized void deleteItemByFileId(long fileId) {
		db.delete("serverTable", " FileId = ? ", new String[] { String.valueOf(fileId) });
	}

	/**
	 * 获取筛选好的数据
	 * 
	 * @param interval
	 *            接收后至少经过的时间，与 currentTimeMillis 同单位
	 */
	public synchronized List<ServerInfo> getEligibleServerInfoList(long interval, long currentTimeMillis) {
		Cursor cursor = null;
		String sql = " IsUploaded == 1 AND ServerType != 4 ";
		// Selects pending rows (IsUploaded 1) whose ServerType isn't 4, oldest received first;
		// ServerType 4 rows are excluded here and are the ones jointZwHbDcData reads.
		cursor = db.query("serverTable", null, sql, new String[] {}, null, null, " ReceiveTime ");
		List<ServerInfo> serverInfoList = new ArrayList<ServerInfo>();
		ServerInfo serverInfo;
		while (cursor.moveToNext()) {
			serverInfo = new ServerInfo();
			serverInfo.setId(cursor.getLong(cursor.getColumnIndex("id")));
			serverInfo.setReceiveTime(cursor.getLong(cursor.getColumnIndex("ReceiveTime")));
			// The age filter runs in Java: with interval 60000 and currentTimeMillis 100000, a row
			// received at 50000 has age 50000 < 60000 and is skipped, while one received at 30000
			// (age 70000) is kept; age exactly equal to interval is kept.
			if ((currentTimeMillis - serverInfo.getReceiveTime()) < interval)
				continue;
			serverInfo.setFileId(cursor.getLong(cursor.getColumnIndex("FileId")));
			serverInfo.setPileNo(cursor.getString(cursor.getColumnIndex("PileNo")));
			serverInfo.setTestTime(cursor.getString(cursor.getColumnIndex("TestTime")));
			serverInfo.setFileName(cursor.getString(cursor.getColumnIndex("FileName")));
			serverInfo.setFileType(cursor.getInt(cursor.getColumnIndex("FileType")));
			serverInfo.setRegionName(cursor.getString(cursor.getColumnIndex("RegionName")));
			serverInfo.setServerType(cursor.getInt(cursor.getColumnIndex("ServerType")));
			serverInfo.setIsMainServer(cursor.getInt(cursor.getColumnIndex("IsMainServer")));
			serverInfo.setIsUploaded(cursor.getInt(cursor.getColumnIndex("IsUploaded")));
			serverInfo.setSerialNo(cursor.getString(cursor.getColumnIndex("SerialNo")));
			serverInfo.setUserName(cursor.getString(cursor.getColumnIndex("UserName")));
			serverInfo.setPassword(cursor.getString(cursor.getColumnIndex("Password")));
			serverInfo.setMachinedId(cursor.getString(cursor.getColumnIndex("MachineId")));
			serverInfo.setIsJoint(cursor.getInt(cursor.getColumnIndex("IsJoint")));
			serverInfo.setTestYear(cursor.getInt(cursor.getColumnIndex("TestYear")));
			serverInfo.setTestMonth(cursor.getInt(cursor.getColumnIndex("TestMonth")));
			serverInfo.setTestDay(cursor.getInt(cursor.getColumnIndex("TestDay")));
			serverInfo.setUploadTime(cursor.getLong(cursor.getColumnIndex("UploadTime")));
			serverInfo.setUploadYear(cursor.getInt(cursor.getColumnIndex("UploadYear")));
			serverInfo.setUploadMonth(cursor.getInt(cursor.getColumnIndex("UploadMonth")));
			serverInfo.setUploadDay(cursor.getInt(cursor.getColumnIndex("UploadDay")));
			// ProjectName, PileLength and GpsValid aren't read here, so those fields stay at their
			// defaults in the returned objects.
			serverInfo.setRemark(cursor.getString(cursor.getColumnIndex("Remark")));
			serverInfoList.add(serverInfo);
		}
		cursor.close();
		return serverInfoList;
	}

	/**
	 * 多合一
	 * 
	 * @param currentTimeMillis
	 *            当前时间，接收超过 90 秒的数据才合成
	 */
	public synchronized void jointZwHbDcData(long currentTimeMillis) {
		Cursor cursor = null;
		// 查询多合一数据
		String[] selectionArgs = {};
		// Candidates are pending ServerType 4 rows with non-zero FileType that haven't been
		// joined; the join sets IsJoint 1 on the surviving row so it drops out of later runs.
		String sql = " IsJoint == 0 AND IsUploaded == 1 AND ServerType == 4 AND  FileType!=0 ";
		// 查询（多合一）桩机数据
		cursor = db.query("serverTable", null, sql, selectionArgs, null, null, " ReceiveTime ");
		List<ServerInfo> serverInfoList = new ArrayList<ServerInfo>();
		ServerInfo serverInfo;
		// Only the fields the grouping needs are loaded: id, ReceiveTime, FileId, PileNo and
		// SerialNo.
		while (cursor.moveToNext()) {
			serverInfo = new ServerInfo();
			serverInfo.setId(cursor.getLong(cursor.getColumnIndex("id")));
			serverInfo.setReceiveTime(cursor.getLong(cursor.getColumnIndex("ReceiveTime")));
			serverInfo.setFileId(cursor.getLong(cursor.getColumnIndex("FileId")));
			serverInfo.setPileNo(cursor.getString(cursor.getColumnIndex("PileNo")));
			serverInfo.setSerialNo(cursor.getString(cursor.getColumnIndex("SerialNo")));
			serverInfoList.add(serverInfo);
		}
		cursor.close();
		if (serverInfoList.size() == 0)
			return;
		// Each pass either removes at least the chosen row, which matches its own SerialNo and
		// PileNo, or clears the list, so the loop always ends.
		while (true) {
			if (serverInfoList.size() == 0)
				break;
			ServerInfo zhuIn = null;
			// Picks the first row, in ReceiveTime order, whose age is strictly over 90000 ms.
			// Example: currentTimeMillis 200000 and rows received at 100000 and 150000 give ages
			// 100000 and 50000, so the first is chosen; at exactly 90000 it waits for a later run.
			for (int i = 0; i < serverInfoList.size(); i++) {
				zhuIn = serverInfoList.get(i);
				if ((currentTimeMillis - zhuIn.getReceiveTime()) > 90000L) {
					break;
				}
				zhuIn = null;
			}
			if (zhuIn != null) {
				// Drops the whole group from the list because pressServerInfo reads that group
				// from the table itself. The chosen row's SerialNo and PileNo are dereferenced, so
				// a null there throws. A null return from pressServerInfo comes before any delete,
				// so that group just stays unmerged until a later run.
				Iterator<ServerInfo> iterator = serverInfoList.iterator();
				while (iterator.hasNext()) {
					ServerInfo entity = iterator.next();
					boolean isSerialNoSame = zhuIn.getSerialNo().equals(entity.getSerialNo());
					boolean isRecordSame = zhuIn.getPileNo().equals(entity.getPileNo());
					if (isSerialNoSame && isRecordSame) {
						iterator.remove();
					}

				}
				// 处理设备上传的数据
				pressServerInfo(zhuIn);

			} else {
				// 没有可以合成的数据
				serverInfoList.clear();
			}
		}
	}

	/* 将同一设备、同一桩号的数据合成为一个文件 */
	private synchronized ServerInfo pressServerInfo(ServerInfo zhuIn) {
		// Fetches the group with no IsJoint or IsUploaded filter, so rows already joined or
		// uploaded for the same SerialNo and PileNo are merged again too. Nested synchronized
		// calls re-enter the same monitor.
		String sql = " FileType != 0 AND ServerType == 4 AND SerialNo == ? AND  PileNo == ? ";
		Cursor cursor = db.query("serverTable",
				null,
				sql,
				new String[] { zhuIn.getSerialNo(), zhuIn.getPileNo() },
				null,
				null,
				" ReceiveTime ");
		List<ServerInfo> serverInfoList = new ArrayList<ServerInfo>();
		ServerInfo serverInfo;
		while (cursor.moveToNext()) {
			serverInfo = new ServerInfo();
			serverInfo.setId(cursor.getLong(cursor.getColumnIndex("id")));
			serverInfo.setReceiveTime(cursor.getLong(cursor.getColumnIndex("ReceiveTime")));
			serverInfo.setFileId(cursor.getLong(cursor.getColumnIndex("FileId")));
			serverInfo.setPileNo(cursor.getString(cursor.getColumnIndex("PileNo")));
			serverInfo.setTestTime(cursor.getString(cursor.getColumnIndex("TestTime")));
			serverInfo.setFileName(cursor.getString(cursor.getColumnIndex("FileName")));
			serverInfo.setFileType(cursor.getInt(cursor.getColumnIndex("FileType")));
			serverInfo.setRegionName(cursor.getString(cursor.getColumnIndex("RegionName")));
			serverInfo.setServerType(cursor.getInt(cursor.getColumnIndex("ServerType")));
			serverInfo.setIsMainServer(cursor.getInt(cursor.getColumnIndex("IsMainServer")));
			serverInfo.setIsUploaded(cursor.getInt(cursor.getColumnIndex("IsUploaded")));
			serverInfo.setSerialNo(cursor.getString(cursor.getColumnIndex("SerialNo")));
			serverInfo.setUserName(cursor.getString(cursor.getColumnIndex("UserName")));
			serverInfo.setPassword(cursor.getString(cursor.getColumnIndex("Password")));
			serverInfo.setMachinedId(cursor.getString(cursor.getColumnIndex("MachineId")));
			serverInfo.setIsJoint(cursor.getInt(cursor.getColumnIndex("IsJoint")));
			serverInfo.setTestYear(cursor.getInt(cursor.getColumnIndex("TestYear")));
			serverInfo.setTestMonth(cursor.getInt(cursor.getColumnIndex("TestMonth")));
			serverInfo.setTestDay(cursor.getInt(cursor.getColumnIndex("TestDay")));
			serverInfo.setUploadTime(cursor.getLong(cursor.getColumnIndex("UploadTime")));
			serverInfo.setUploadYear(cursor.getInt(cursor.getColumnIndex("UploadYear")));
			serverInfo.setUploadMonth(cursor.getInt(cursor.getColumnIndex("UploadMonth")));
			serverInfo.setUploadDay(cursor.getInt(cursor.getColumnIndex("UploadDay")));
			serverInfo.setRemark(cursor.getString(cursor.getColumnIndex("Remark")));
			serverInfoList.add(serverInfo);
		}
		cursor.close();
		// 无数据
		if (serverInfoList.size() == 0)
			return null;

		List<FileInfo> fileInfoList = new ArrayList<FileInfo>();
		FileInfoImpl fileInfoImpl = FileInfoImpl.getInstance(mContext);

		// A row whose FileInfo is null or whose lookup throws is left out of the merge but stays
		// in serverInfoList, so unless it is the chosen row it is still deleted below.
		for (int i = 0; i < serverInfoList.size(); i++) {
			FileInfo fileInfo;
			try {
				fileInfo = fileInfoImpl.getFileInfoByFileId(serverInfoList.get(i).getFileId());
				if (fileInfo == null)
					continue;
			} catch (Exception e) {
				continue;
			}
			fileInfoList.add(fileInfo);
		}
		if (fileInfoList.size() == 0)
			return null;
		// Raw list of whatever getData((byte) 0) returns for each piece, handed to
		// DcDataPresser.createFile in ReceiveTime order.
		List dcRecordList = new ArrayList();
		for (int i = 0; i < fileInfoList.size(); i++)
			dcRecordList.add(fileInfoList.get(i).getData((byte) 0));
		// The oldest file that had data serves as the template. Only its data is replaced before
		// it is saved as a new file. The pieces are joined before anything is deleted, so pieces
		// that can't be joined are kept.
		FileInfo fileInfo = fileInfoList.get(0);
		try {
			fileInfo.setData(DcDataPresser.createFile(dcRecordList));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		// First the stored files of the merged pieces are deleted, then every group row except the
		// chosen one; the chosen row survives to be repointed at the new file.
		for (int i = 0; i < fileInfoList.size(); i++) {
			fileInfoImpl.deleteFileOnlyByFileId(fileInfoList.get(i).getFileId());
		}
		for (int i = 0; i < serverInfoList.size(); i++) {
			if (serverInfoList.get(i).getId() != zhuIn.getId())
				deleteItemById(serverInfoList.get(i).getId());
		}
		// The saveCommonFileInfo result is used directly as the new FileId; updateServerInfo moves
		// every row still holding the chosen row's old FileId, the chosen row included, to it and
		// marks them IsJoint 1.
		long addFileInfoReuslt = fileInfoImpl.saveCommonFileInfo(fileInfo);
		long upServerInfoResult = updateServerInfo(zhuIn.getFileId(), addFileInfoReuslt);
		Log.i("合成文件更新FileId", "受影响的行数" + upServerInfoResult);
		// Keeps the caller's object in step with its database row.
		zhuIn.setFileId(addFileInfoReuslt);
		return zhuIn;
	}

	/**
	 * Writes any status and stamps the upload: UploadTime from System.currentTimeMillis,
	 * UploadYear/Month/Day from the first three entries TimeUtil returns for the current time
	 * string. Returns the updated row count, 0 for an unknown id.
	 */
	public synchronized int updateServerInfoUploadStatus(long id, int status) {
		int[] yearMonthDay = TimeUtil.getYearMonthDayByTimeString(TimeUtil.getCurrentTime());
		ContentValues values = new ContentValues();
		values.put("IsUploaded", status);
		values.put("UploadTime", System.currentTimeMillis());
		values.put("UploadYear", yearMonthDay[0]);
		values.put("UploadMonth", yearMonthDay[1]);
		values.put("UploadDay", yearMonthDay[2]);
		return db.update("serverTable", values, " id = ? ", new String[] { String.valueOf(id) });
	}

	/**
	 * Moves every failed row (IsUploaded -1) back to 1 so the pending queries,
	 * getEligibleServerInfoList included, match it again; upload time fields keep their old
	 * values.
	 */
	public synchronized void updateServerInfoUploadAgain() {
		ContentValues values = new ContentValues();
		values.put("IsUploaded", 1);
		db.update("serverTable", values, " IsUploaded = ? ", new String[] { String.valueOf(-1) });
	}

	/**
	 * This overload resets one row to 1 whatever its current status.
	 */
	public synchronized void updateServerInfoUploadAgain(long id) {
		ContentValues values = new ContentValues();
		values.put("IsUploaded", 1);
		db.update("serverTable", values, " id = ? ", new String[] { String.valueOf(id) });
	}

	/**
	 * 计算未上传
	 * 
	 */
	public synchronized int getNoUploadNum() {
		// Counts pending rows (IsUploaded 1) across all machines by stepping through a cursor that
		// projects only id.
		String sql = " IsUploaded  = ?";
		Cursor cursor = db.query("serverTable",
				new String[] { "id" },
				sql,
				new String[] { String.valueOf(1) },
				null,
				null,
				null);
		int count = 0;
		while (cursor.moveToNext()) {
			count++;
		}
		cursor.close();
		return count;
	}

	/**
	 * 该文件有多少个服务器未上传
	 */
	public synchronized int getNoUploadServerInfoCountByFileId(long fileId) {
		// Same counting, limited to one FileId; 0 means no row for that file is still pending.
		String sql = " FileId  = ? AND IsUploaded = ? ";
		Cursor cursor = db.query("serverTable",
				new String[] { "id" },
				sql,
				new String[] { String.valueOf(fileId), String.valueOf(1) },
				null,
				null,
				null);
		int count = 0;
		while (cursor.moveToNext()) {
			count++;
		}
		cursor.close();
		return count;
	}

	/**
	 * 清空缓存信息
	 */
	public synchronized void delete() {
		// A null where clause deletes every row for all machines; this method leaves file data and
		// log records alone.
		db.delete("serverTable", null, null);
	}

	/**
	 * uploadStatus is a selector code, not an IsUploaded value: 0 deletes all of the machine's
	 * rows, 1 deletes IsUploaded 1, 2 deletes IsUploaded 0 and 3 deletes IsUploaded -1 after
	 * clearing the machine's logs. Codes 0 to 3 return true whether or not any row matched; other
	 * codes delete nothing and return false.
	 */
	public synchronized boolean deleteByUploadStatus(String machineId, int uploadStatus) {
		switch (uploadStatus) {
		case 0: // 全部
		{
			db.delete("serverTable", " MachineId = ? ", new String[] { machineId });
			return true;
		}
		case 1: // IsUploaded = 1
		{
			db.delete("serverTable",
					" MachineId = ? AND  IsUploaded = ? ",
					new String[] { machineId, String.valueOf(1) });
			return true;
		}
		case 2: // IsUploaded = 0
		{
			db.delete("serverTable",
					" MachineId = ? AND  IsUploaded = ? ",
					new String[] { machineId, String.valueOf(0) });
			return true;
		}
		case 3: // 失败
		{
			mLogInfoImpl.deleteLogInfo(machineId);
			db.delete("serverTable",
					" MachineId = ? AND  IsUploaded = ? ",
					new String[] { machineId, String.valueOf(-1) });
			return true;
		}
		default: {
			break;
		}
		}
		return false;
	}

	/**
	 * dateType picks the extra filter: 0 matches TestYear/Month/Day, 1 matches
	 * UploadYear/Month/Day, 2 matches RegionName. year == -1 turns it off, giving the same deletes
	 * as deleteByUploadStatus. A known dateType with an unknown uploadStatus returns false, while
	 * an unknown dateType deletes nothing and returns true.
	 */
	public synchronized boolean deleteByUploadStatusAndTestDate(String machineId, int uploadStatus, byte dateType, String regionName,
			int year, int month, int day) {
		switch (dateType) {
		case 0: { /* 按检测日期 TestYear,TestMonth,TestDay 删除 */
			if (year == -1) {
				switch (uploadStatus) {
				case 0: { // 全部
					db.delete("serverTable", " MachineId = ? ", new String[] { machineId });
					return true;
				}
				case 1: { // IsUploaded = 1
					db.delete("serverTable",
							" MachineId = ? AND  IsUploaded = ? ",
							new String[] { machineId, String.valueOf(1) });
					return true;
				}
				case 2: { // IsUploaded = 0
					db.delete("serverTable",
							" MachineId = ? AND  IsUploaded = ? ",
							new String[] { machineId, String.valueOf(0) });
					return true;
				}
				case 3: { // 失败
					mLogInfoImpl.deleteLogInfo(machineId);
					db.delete("serverTable",
							" MachineId = ? AND  IsUploaded = ? ",
							new String[] { machineId, String.valueOf(-1) });
					return true;
				}
				default: {
					break;
				}
				}
			} else {
				switch (uploadStatus) {
				case 0: { // 全部
					db.delete("serverTable",
							" MachineId = ? AND TestYear = ? AND TestMonth = ? AND TestDay = ? ",
							new String[] { machineId, String.valueOf(year), String.valueOf(month), String.valueOf(day) });
					return true;
				}
				case 1: { // IsUploaded = 1
					db.delete("serverTable",
							" MachineId = ? AND  IsUploaded = ?  AND TestYear = ? AND TestMonth = ? AND TestDay = ? ",
							new String[] { machineId, String.valueOf(1), String.valueOf(year), String.valueOf(month),
									String.valueOf(day) });
					return true;
				}
				case 2: { // IsUploaded = 0
					db.delete("serverTable",
							" MachineId = ? AND  IsUploaded = ?  AND TestYear = ? AND TestMonth = ? AND TestDay = ? ",
							new String[] { machineId, String.valueOf(0), String.valueOf(year), String.valueOf(month),
									String.valueOf(day) });
					return true;
				}
				case 3: { // 失败
					// deleteLogInfo takes only machineId, so all the machine's log records go even
					// though the row delete is limited to one date.
					mLogInfoImpl.deleteLogInfo(machineId);
					db.delete("serverTable",
							" MachineId = ? AND  IsUploaded = ?  AND TestYear = ? AND TestMonth = ? AND TestDay = ? ",
							new String[] { machineId, String.valueOf(-1), String.valueOf(year), String.valueOf(month),
									String.valueOf(day) });
					return true;
				}
				default: {
					break;
				}
				}
			}
			break;
		}
		case 1: {// 按上传时间删除数据
			if (year == -1) {
				switch (uploadStatus) {
				case 0: // 全部
				{
					db.delete("serverTable", " MachineId = ? ", new String[] { machineId });
					return true;
				}
				case 1: // IsUploaded = 1
				{
					db.delete("serverTable",
							" MachineId = ? AND  IsUploaded = ? ",
							new String[] { machineId, String.valueOf(1) });
					return true;
				}
				case 2: // IsUploaded = 0
				{
					db.delete("serverTable",
							" MachineId = ? AND  IsUploaded = ? ",
							new String[] { machineId, String.valueOf(0) });
					return true;
				}
				case 3: // 失败
				{
					mLogInfoImpl.deleteLogInfo(machineId);
					db.delete("serverTable",
							" MachineId = ? AND  IsUploaded = ? ",
							new String[] { machineId, String.valueOf(-1) });
					return true;
				}
				default: {
					break;
				}
				}
			} else {
				switch (uploadStatus) {
				case 0: // 全部
				{
					// Rows never stamped by updateServerInfoUploadStatus still hold upload date 0
					// from saveServerInfo, so a dated delete only reaches them when 0 is passed as
					// the date.
					db.delete("serverTable",
							" MachineId = ? AND UploadYear = ? AND UploadMonth = ? AND UploadDay = ? ",
							new String[] { machineId, String.valueOf(year), String.valueOf(month), String.valueOf(day) });
					return true;
				}
				case 1: // IsUploaded = 1
				{
					db.delete("serverTable",
							" MachineId = ? AND  IsUploaded = ? AND UploadYear = ? AND UploadMonth = ? AND UploadDay = ? ",
							new String[] { machineId, String.valueOf(1), String.valueOf(year), String.valueOf(month),
									String.valueOf(day) });
					return true;
				}
				case 2: // IsUploaded = 0
				{
					db.delete("serverTable",
							" MachineId = ? AND  IsUploaded = ? AND UploadYear = ? AND UploadMonth = ? AND UploadDay = ? ",
							new String[] { machineId, String.valueOf(0), String.valueOf(year), String.valueOf(month),
									String.valueOf(day) });
					return true;
				}
				case 3: { // 失败
					mLogInfoImpl.deleteLogInfo(machineId);
					db.delete("serverTable",
							" MachineId = ? AND  IsUploaded = ? AND UploadYear = ? AND UploadMonth = ? AND UploadDay = ? ",
							new String[] { machineId, String.valueOf(-1), String.valueOf(year), String.valueOf(month),
									String.valueOf(day) });
					return true;
				}
				default: {
					break;
				}
				}
			}
			break;
		}
		// For dateType 2, year only acts as the on/off switch; month and day are ignored and
		// regionName does the filtering.
		case 2: { /* 按区域名删除，year 为 -1 时不限区域 */
			if (year == -1) {
				switch (uploadStatus) {
				case 0: { // 全部
					db.delete("serverTable", " MachineId = ? ", new String[] { machineId });
					return true;
				}
				case 1: { // IsUploaded = 1
					db.delete("serverTable",
							" MachineId = ? AND  IsUploaded = ? ",
							new String[] { machineId, String.valueOf(1) });
					return true;
				}
				case 2: { // IsUploaded = 0
					db.delete("serverTable",
							" MachineId = ? AND  IsUploaded = ? ",
							new String[] { machineId, String.valueOf(0) });
					return true;
				}
				case 3: { // 失败
					mLogInfoImpl.deleteLogInfo(machineId);
					db.delete("serverTable",
							" MachineId = ? AND  IsUploaded = ? ",
							new String[] { machineId, String.valueOf(-1) });
					return true;
				}
				default: {
					break;
				}
				}
			} else {
				switch (uploadStatus) {
				case 0: { // 全部
					db.delete("serverTable", " MachineId = ? AND RegionName = ? ", new String[] { machineId, regionName });
					return true;
				}
				case 1: { // IsUploaded = 1
					db.delete("serverTable",
							" MachineId = ? AND  IsUploaded = ? AND RegionName = ? ",
							new String[] { machineId, String.valueOf(1), regionName });
					return true;
				}
				case 2: { // IsUploaded = 0
					db.delete("serverTable",
							" MachineId = ? AND  IsUploaded = ? AND RegionName = ? ",
							new String[] { machineId, String.valueOf(0), regionName });
					return true;
				}
				case 3: { // 失败
					mLogInfoImpl.deleteLogInfo(machineId);
					db.delete("serverTable",
							" MachineId = ? AND  IsUploaded = ? AND RegionName = ? ",
							new String[] { machineId, String.valueOf(-1), regionName });
					return true;
				}
				default: {
					break;
				}
				}
			}
			break;
		}
		default: {// 其他类型不删除
			return true;
		}
		}
		return false;
	}

	/**
	 * Changing the server type also puts IsUploaded back to 1, so the row is pending again under
	 * its new type; returns true if the id matched.
	 */
	public synchronized boolean tryAlterServerType(long id, int serverType) {
		ContentValues values = new ContentValues();
		values.put("ServerType", serverType);
		values.put("IsUploaded", 1);
		int result = db.update("serverTable", values, " id = ? ", new String[] { String.valueOf(id) });
		return result > 0;
	}

	/**
	 * Unlike tryAlterServerType, this leaves IsUploaded alone, so an uploaded row stays uploaded.
	 */
	public synchronized void tryAlterRegionName(long id, String regionName, int serverType) {
		ContentValues values = new ContentValues();
		values.put("RegionName", regionName);
		values.put("ServerType", serverType);
		db.update("serverTable", values, " id = ? ", new String[] { String.valueOf(id) });
	}

	/**
	 * True when at least one row with this Remark, SerialNo and PileNo has IsUploaded 0; a single
	 * moveToNext on the id-only cursor is enough to test that.
	 */
	public synchronized boolean queryShPileIsUploaded(String remark, String serialNo, String pileNo) {
		Cursor cursor = db.query("serverTable",
				new String[] { "id" },
				" Remark = ? AND SerialNo = ?  AND PileNo = ? AND IsUploaded = ?",
				new String[] { remark, serialNo, pileNo, String.valueOf(0) },
				null,
				null,
				null);
		boolean result = cursor.moveToNext();
		cursor.close();
		return result;
	}

}
