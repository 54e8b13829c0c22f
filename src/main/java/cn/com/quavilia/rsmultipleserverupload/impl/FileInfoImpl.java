/*
 * Persists test data files in dataTable. The raw bytes live in separate rows handled by
 * OriginFileImpl, and the Data column keeps only a '#'-separated list of their ids. Saving rejects
 * a file that already exists with the same MachineId, SerialNo, PileNo and TestTime; reading
 * rebuilds the bytes from the id list. Deleting removes the raw rows, optionally the matching
 * ServerInfoImpl entries, and then the dataTable row. Changing a serial number rewrites the raw
 * bytes through SdcUtil, at an offset chosen by file type, inside a database transaction.
 */
package cn.com.quavilia.rsmultipleserverupload.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.com.quavilia.rsmultipleserverupload.domain.FileInfo;
import cn.com.quavilia.rsmultipleserverupload.utils.DbHelper;
import cn.com.quavilia.rsmultipleserverupload.utils.SdcUtil;

import java.util.ArrayList;
import java.util.List;

public class FileInfoImpl {

	/**
	 * Static and filled only while null, so the handle and helpers are shared rather than per
	 * instance.
	 */
	private static SQLiteDatabase db = null;
	private static DbHelper dbHelper = null;
	
	private static OriginFileImpl originFileImpl = null;
	private static ServerInfoImpl serverInfoImpl = null;
	
	private static Context mContext = null;
	
	private FileInfoImpl() {
		if(null == db) {
			dbHelper = new DbHelper(mContext, 
					"RSMultipleServerUpload", null, 
					25);
			db = dbHelper.getDataBase();
		}
		
		if(null == originFileImpl) {
			originFileImpl = OriginFileImpl.getInstance(mContext);
		}
		
		if(null == serverInfoImpl) {
			serverInfoImpl = ServerInfoImpl.getInstance(mContext);
		}
	}
	
	private static class SingletonHolder {
		public static FileInfoImpl instance = new FileInfoImpl();
	}
	
	/**
	 * The first call's context builds the database handle and the two helper singletons; later
	 * contexts do not change them.
	 */
	public static synchronized FileInfoImpl getInstance(Context context){
		mContext = context;
		return SingletonHolder.instance; 
	}
	
	//将common数据类型的文件保存到数据库中。
	public synchronized long saveCommonFileInfo(FileInfo fileInfo) {
		// A duplicate on the four key columns returns -2, which callers can tell apart from the -1
		// that insert gives on failure.
		if (hasSameFile(fileInfo))
			return -2;
		ContentValues values = new ContentValues();
		values.put("PileNo", fileInfo.getPileNo());
		values.put("TestTime", fileInfo.getTestTime());
		values.put("GPSIsValid", fileInfo.getGPSIsValid());
		values.put("GPSLatitude", fileInfo.getGPSLatitude());
		values.put("GPSLongitude", fileInfo.getGPSLongitude());
		values.put("PileLength", fileInfo.getPileLength());
		values.put("PileDiameter", fileInfo.getPileDiameter());
		values.put("ConcreteStrength", fileInfo.getConcreteStrength());
		values.put("MachineId", fileInfo.getMachineId());
		values.put("ReceiveTime", fileInfo.getReceiveTime());
		values.put("FileType", fileInfo.getFileType());
		values.put("FileName", fileInfo.getFileName());
		
		values.put("SerialNo", fileInfo.getSerialNo());
		values.put("WorkLicenseNo", fileInfo.getWorkLicenseNo());

		// The raw bytes are stored through originFileImpl before this row exists. Data keeps the
		// id string it returns, which the delete methods later split on '#'.
		values.put("Data", originFileImpl.saveOriginFile(fileInfo.getData((byte)0))); 
		values.put("IsDownload", fileInfo.getIsDownload());
		
		return db.insert("dataTable", null, values);
	}
	 
	//验证文件是否在文件表中存在，通过四个数据项：[MachineId  SerialNo   PileNo   TestTime]
	private synchronized boolean hasSameFile(FileInfo fileInfo) {
		
		// All four columns must match at once; a row differing in any one of them is not a
		// duplicate. Only existence matters, so the first moveToNext decides the result.
		Cursor cursor = db.rawQuery(" SELECT * FROM dataTable WHERE " + 
				" MachineId = ? AND SerialNo= ? AND PileNo = ? AND TestTime = ? ",
				new String[]{fileInfo.getMachineId(), fileInfo.getSerialNo(), fileInfo.getPileNo(), fileInfo.getTestTime()});
		
		boolean flag = cursor.moveToNext();
		cursor.close();
		
		return flag;
	}
	
	//根据ｆileId找到对应文件，并解析
	public synchronized FileInfo getFileInfoByFileId(long fileId) throws Exception{
		// Returns null when no row has this FileId. The try/finally closes the cursor even if
		// rebuilding the bytes throws.
		Cursor cursor = db.rawQuery(" SELECT * FROM dataTable WHERE FileId = ? ", 
				new String[]{String.valueOf(fileId)});
		
		FileInfo fileInfo = null;
		try {
		if(cursor.moveToNext()){
			fileInfo = new FileInfo();
			fileInfo.setFileId(cursor.getLong(cursor.getColumnIndex("FileId")));
			fileInfo.setPileNo(cursor.getString(cursor.getColumnIndex("PileNo")));
			fileInfo.setTestTime(cursor.getString(cursor.getColumnIndex("TestTime")));
			fileInfo.setGPSIsValid((byte) cursor.getInt(cursor.getColumnIndex("GPSIsValid")));
			fileInfo.setGPSLatitude(cursor.getFloat(cursor.getColumnIndex("GPSLatitude")));
			fileInfo.setGPSLongitude(cursor.getFloat(cursor.getColumnIndex("GPSLongitude")));
			fileInfo.setPileLength(cursor.getFloat(cursor.getColumnIndex("PileLength")));
			fileInfo.setPileDiameter(cursor.getString(cursor.getColumnIndex("PileDiameter")));
			fileInfo.setConcreteStrength(cursor.getString(cursor.getColumnIndex("ConcreteStrength")));
			fileInfo.setMachineId(cursor.getString(cursor.getColumnIndex("MachineId")));
			fileInfo.setReceiveTime(cursor.getLong(cursor.getColumnIndex("ReceiveTime")));
			fileInfo.setFileType(cursor.getInt(cursor.getColumnIndex("FileType")));
			fileInfo.setFileName(cursor.getString(cursor.getColumnIndex("FileName")));
			fileInfo.setSerialNo(cursor.getString(cursor.getColumnIndex("SerialNo")));
			fileInfo.setWorkLicenseNo(cursor.getString(cursor.getColumnIndex("WorkLicenseNo")));
			
			// IdArray holds the '#'-joined raw row ids, and the data bytes are reassembled from
			// those ids through originFileImpl.
			fileInfo.setIdArray(cursor.getString(cursor.getColumnIndex("Data")));
			fileInfo.setData(originFileImpl.getOriginFileByIdArray(fileInfo.getIdArray()));
		}
		
		} finally {
			cursor.close();
		}
		return fileInfo;
	}
	
	/**
	 * 获取所有的文件id，以便于一个一个的适配到ListView中去。
	 * @return 所有的文件id集合，若没有文件，则返回空集合
	 */
	public synchronized List<Long> getAllFileIdList() {
		// Reads only FileId with no ORDER BY, so ids come in SQLite's default order; an empty
		// table yields an empty list.
		Cursor cursor = db.query("dataTable", new String[] {"FileId"}, null, null, null, null, null);
		
		List<Long> fileidsList = new ArrayList<Long>();
		while(cursor.moveToNext()) {
			fileidsList.add(cursor.getLong(cursor.getColumnIndex("FileId")));
		}
		cursor.close();
		return fileidsList;
	}
	
	/*
	 * 　查询所有文件的信息度不含有文件内容的fileInfo，用于列表展示使用。
	 * 
	 */
	public synchronized List<FileInfo> getAllFileInfoSimply(){
		// Leaves out Data and the GPS and WorkLicenseNo columns, so the returned objects carry no
		// bytes and no idArray; getFileInfoByFileId fills those.
		Cursor cursor = db.query("dataTable", 
				new String[]{"FileId", "PileNo", "TestTime", 
				"PileLength", "PileDiameter", "ConcreteStrength",
				"MachineId", "ReceiveTime", "FileType", 
				"FileName","SerialNo", "IsDownload"}, null, null, null, null,
				    " ReceiveTime DESC ");// 按时间降序排，最新的在最前
		
		List<FileInfo> fileInfos = new ArrayList<FileInfo>();
		FileInfo fileInfo;
		while(cursor.moveToNext()) {
			fileInfo = new FileInfo();
			fileInfo.setFileId(cursor.getLong(cursor.getColumnIndex("FileId")));
			fileInfo.setPileNo(cursor.getString(cursor.getColumnIndex("PileNo")));
			fileInfo.setTestTime(cursor.getString(cursor.getColumnIndex("TestTime")));
			fileInfo.setPileLength(cursor.getFloat(cursor.getColumnIndex("PileLength")));
			fileInfo.setPileDiameter(cursor.getString(cursor.getColumnIndex("PileDiameter")));
			fileInfo.setConcreteStrength(cursor.getString(cursor.getColumnIndex("ConcreteStrength")));
			fileInfo.setMachineId(cursor.getString(cursor.getColumnIndex("MachineId")));
			fileInfo.setReceiveTime(cursor.getLong(cursor.getColumnIndex("ReceiveTime")));
			fileInfo.setFileType(cursor.getInt(cursor.getColumnIndex("FileType")));
			fileInfo.setFileName(cursor.getString(cursor.getColumnIndex("FileName")));
			fileInfo.setSerialNo(cursor.getString(cursor.getColumnIndex("SerialNo")));
			fileInfo.setIsDownload(cursor.getInt(cursor.getColumnIndex("IsDownload")));
			
			fileInfos.add(fileInfo);
		}
		cursor.close();
		return fileInfos;
	}

	/*
	 * 根据 fileId(文件数据表id) 删除某个文件，删除过程包含对应的服务器。
	 * 
	 */
	public synchronized void deleteFileAndServerByFileId(long fileId) {
		Cursor cursor = db.query("dataTable", 
				new String[]{"FileId", "Data"}, " FileId = ? ", new String[]{String.valueOf(fileId)}, null, null, null);
		// The Data id list must be read before the row is deleted below, because after that
		// nothing points to the raw rows. If the FileId is missing, the raw delete is skipped but
		// the later deletes still run.
		if(cursor.moveToNext()) {
			//删CommonFile
			String idArray = cursor.getString(cursor.getColumnIndex("Data"));
			String[] extraArray = idArray.split("#"); //拆分要删除的多个原始文件。
			for(int i = 0; i < extraArray.length; i++){
				originFileImpl.deleteById(extraArray[i]);  //删除CommonFile
			}
		} //if
		cursor.close();
		
		//删ServerInfo
		serverInfoImpl.deleteItemByFileId(fileId);
		
		//删除文件
		db.delete("dataTable", " FileId = ? ", new String[]{String.valueOf(fileId)});
	}
	
	/*
	 * 根据 fileId(文件数据表id) 只删除某个文件，不删除对应的服务器。
	 * 
	 */
	public synchronized void deleteFileOnlyByFileId(long fileId){
		// Same steps as deleteFileAndServerByFileId, except the ServerInfoImpl entries for this
		// fileId are kept.
		Cursor cursor = db.query("dataTable", 
				new String[]{"FileId", "Data"}, " FileId = ? ", new String[]{String.valueOf(fileId)}, null, null, null);
		if(cursor.moveToNext()) {
			//删CommonFile
			String idArray = cursor.getString(cursor.getColumnIndex("Data"));
			String[] extraArray = idArray.split("#"); //拆分要删除的多个原始文件。
			for(int i = 0; i < extraArray.length; i++){
				originFileImpl.deleteById(extraArray[i]);  //删除CommonFile
			}
		} //if
		cursor.close();
		
		//删除文件
		db.delete("dataTable", " FileId = ? ", new String[]{String.valueOf(fileId)});
	}
	
	/*
	 * 将某个文件的下载状态改为已经从服务器上下载完毕。
	 */
	public synchronized void changeFileIDownloadStatus(long id){
		// The long id is concatenated into the SQL. A FileId with no row changes nothing and
		// nothing is reported.
		db.execSQL("UPDATE dataTable SET IsDownload = 1 WHERE FileId = " + id);
	}
	
	/**
	 * 修改某个文件中的序列号。该方法在数据库事务中执行。
	 * @param fileId
	 * @param newSerialNo
	 * @return true为修改序列号成功。
	 */
	public synchronized boolean changeSerialNo(long fileId, String newSerialNo){
		// Writes on db from here on are kept only if setTransactionSuccessful runs. Each
		// return-false path and any caught exception end the transaction without it, so those
		// writes are rolled back. A missing row gives a null fileInfo; the resulting exception is
		// caught and the method returns false.
		db.beginTransaction();
		try{
			//根据新序列号　重新计算　sdc码
			FileInfo fileInfo = getFileInfoByFileId(fileId); //找到该文件
			
			//为fileInfo 读取应有的且必须的字段。
			byte[] originFile = originFileImpl.getOriginFileByIdArray(fileInfo.getIdArray());
			
			//删除旧的原始文件
			for(String originId : fileInfo.getIdArray().split("#")) {
				// The old raw rows go before the new bytes are saved. originFile already holds
				// their content, so the rewrite below still has its input.
				originFileImpl.deleteById(originId);
			}
			
			//根据文件类型确定序列号所在位置，计算sdc
			byte[] newData = null;
			// Each file type maps to an offset, plus a second argument for some types, passed to
			// SdcUtil.rewrite. A type not listed leaves newData null, and the method returns
			// false.
			switch(fileInfo.getFileType()){
			case FileInfo.FILE_TYPE_SB:{
				// For SB files the byte at index 10 picks the offset: 0x06 or 0x07 gives 44, any
				// other value gives 11. A buffer of 10 bytes or fewer throws here, and the catch
				// returns false.
				if(originFile[10] == 0x06 || originFile[10] == 0x07) {
					newData = SdcUtil.rewrite(newSerialNo, originFile, 44);
				}else {
					newData = SdcUtil.rewrite(newSerialNo, originFile, 11);
				}
			}
			break;
			case FileInfo.FILE_TYPE_DC_HIG:{
				newData = SdcUtil.rewrite(newSerialNo, originFile, 52, 32);
			}
			break;
			case FileInfo.FILE_TYPE_DC_LOW: {
				newData = SdcUtil.rewrite(newSerialNo, originFile, 52, 32);
			}
			break;
			case FileInfo.FILE_TYPE_MT:{
				newData = SdcUtil.rewrite(newSerialNo, originFile, 48, 32);
			}
			break;
			case FileInfo.FILE_TYPE_CK:{
				newData = SdcUtil.rewrite(newSerialNo, originFile, 740, 16);
			}
			break;
			case FileInfo.FILE_TYPE_CZ:{
				newData = SdcUtil.rewrite(newSerialNo, originFile, 640, 16);
			}
				break;
			}
			if(newData == null) {
				return false;
			}else {
				//存数据到数据库
				fileInfo.setIdArray(originFileImpl.saveOriginFile(newData));
			}
			boolean change;
			ContentValues values = new ContentValues();
			values.put("SerialNo", newSerialNo); //文件表序列号改变
			// change starts from the SerialNo update and is set to false if the Data update
			// touches no row. Success therefore needs both updates to hit the FileId row.
			if(db.update("dataTable",  
					values, 
					   " FileId = ? ", 
					new String[]{String.valueOf(fileId)}) > 0){
				change = true;
			}else {
				change = false;
			}
			
			
			values = new ContentValues();
			values.put("Data", fileInfo.getIdArray()); //Ｄａｔａ改变，所以出现新的ｉｄＡｒｒａｙ
			if(db.update("dataTable",  
					values, 
					   " FileId = ? ", 
					new String[]{String.valueOf(fileId)}) > 0) {
				;
			}else {
				change = false;
			}
			
			if(change){
				// Reached only when both updates matched; the finally block then ends the
				// transaction and commits it.
				db.setTransactionSuccessful();
				
				return true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			
			db.endTransaction();
		}
		
		return false;
	}
	
	public synchronized void delete() {
		// Clears every dataTable row. Unlike the per-file deletes, it does not call originFileImpl
		// or serverInfoImpl.
		db.delete("dataTable", null, null);
	}
	
	
	
	
}
