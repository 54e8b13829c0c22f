/*
 * Manages the fileIntro table, one row per upload job, with its mission, project, serial number,
 * time and an uploadStatus number that drives the upload queue. Rows are inserted, given their
 * fileData id list (which also sets status 2), picked by status in ascending time order, and moved
 * between statuses. They are finally deleted together with their fileData rows through
 * FileDataImpl. A single lazily created instance owns its database handle and the FileDataImpl
 * singleton, and every data method is synchronized on it.
 */
package cn.com.quavilia.rsmultipleserverupload.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cn.com.quavilia.rsmultipleserverupload.domain.FileIntro;
import cn.com.quavilia.rsmultipleserverupload.utils.DbHelper;
import cn.com.quavilia.rsmultipleserverupload.utils.TimeUtil;

import java.util.ArrayList;
import java.util.List;

public class FileIntroImpl {

	private SQLiteDatabase db = null;
	private DbHelper dbHelper = null;
	
	private FileDataImpl fileDataImpl = null;
	
	/**
	 * Read by the constructor, which runs once on the first getInstance, so the first context is
	 * also the one FileDataImpl is created with.
	 */
	private static Context mContext = null;
	
	private FileIntroImpl() {
		dbHelper = new DbHelper(mContext, 
				"RSMultipleServerUpload", null, 
				25);
		db = dbHelper.getWritableDatabase();
		
		if(null == fileDataImpl) {
			fileDataImpl = FileDataImpl.getInstance(mContext);
		}
	} 
	
	private static class InstanceHolder {
		public static FileIntroImpl intro = new FileIntroImpl();
	}
	
	public static FileIntroImpl getInstance(Context context) {
		mContext = context;
		return InstanceHolder.intro;
	}
	
	/*****************************************************************************
	 *
	 * 保存一个intro的实例，返回保存到数据库中的行id，失败时为-1。
	 * 
	 ****************************************************************************************/
	public synchronized long insertFileIntro(FileIntro fileIntro) {
	
		ContentValues values = new ContentValues();
		
		values.put("missionNo", fileIntro.missionNo);
		values.put("projectName", fileIntro.projectName);
		values.put("pileQuantity", fileIntro.pileQuantity);
		values.put("uploadStatus", fileIntro.uploadStatus);
		values.put("dataType", fileIntro.dataType);
		values.put("serialNo", fileIntro.serialNo);
		values.put("time", fileIntro.time);
		values.put("fileName", fileIntro.fileName);
		values.put("machineId", fileIntro.machineId);
		
		// Returns the insert's row id unchanged, -1 on failure; the log line prints it either way.
		long rowId = db.insert("fileIntro", null, values);
		Log.i("状态测试", "保存id为" + rowId + "的文件");
		return rowId;
	}
	
	
	/*****************************************************************************
	 *
	 * 更新数据文件的fileDataIdArray字段。该字段的作用是标记该文件在fileData表中
	 * 的数据，确定id后，易于，删除操作。
	 * 
	 *****************************************************************************/
	public synchronized void updateFileDataIdArray(String fileDataIdArray, long fileIntroId) {
		
		ContentValues values = new ContentValues();
		values.put("fileDataIdArray", fileDataIdArray);
		// The id list and status 2 are written in one update, so a row reaches status 2 only
		// together with its fileDataIdArray.
		values.put("uploadStatus", 2); //同时将状态改为2
		
		db.update("fileIntro", values, " id = ? ", 
				new String[]{String.valueOf(fileIntroId)});
	}
	
	
	/*****************************************************************************
	 *
	 * 获取所有文件对象，按照时间降序排列
	 * 
	 *****************************************************************************/
	public synchronized List<FileIntro> getAllFileIntros() {
		
		// Newest first by time. uploadTime, code and message are not copied here;
		// getFileIntrosOnMissionNo is the query that reads them.
		Cursor cursor = db.query("fileIntro", null, null, null, null, null,
				" time DESC ");
		
		List<FileIntro> list = new ArrayList<FileIntro>();
		while(cursor.moveToNext()) {
			
			FileIntro fileIntro = new FileIntro();
			fileIntro.id = cursor.getLong(cursor.getColumnIndex("id"));
			fileIntro.missionNo = cursor.getString(cursor.getColumnIndex("missionNo"));
			fileIntro.projectName = cursor.getString(cursor.getColumnIndex("projectName"));
			fileIntro.pileQuantity = cursor.getString(cursor.getColumnIndex("pileQuantity"));
			fileIntro.uploadStatus = cursor.getInt(cursor.getColumnIndex("uploadStatus"));
			fileIntro.fileDataIdArray = cursor.getString(cursor.getColumnIndex("fileDataIdArray"));
			fileIntro.dataType = cursor.getInt(cursor.getColumnIndex("dataType"));
			fileIntro.serialNo = cursor.getString(cursor.getColumnIndex("serialNo"));
			fileIntro.time = cursor.getLong(cursor.getColumnIndex("time"));
			fileIntro.fileName = cursor.getString(cursor.getColumnIndex("fileName"));
			fileIntro.machineId = cursor.getString(cursor.getColumnIndex("machineId")); 
			
			list.add(fileIntro);
		}
		cursor.close();
		
		return list;
	}
	
	/*****************************************************************************
	 *
	 * 获取所有状态为uploadStatus的文件对象id。
	 * 按时间升序排，这样，前面的就先上传。
	 *****************************************************************************/
	public synchronized List<Long> getFileIntrosOnUploadStatus(int uploadStatus) {
		
		// Oldest first, so the earliest job comes first in the list; only ids are returned.
		Cursor cursor = db.query("fileIntro", 
				new String[]{"id"}, 
				" uploadStatus =  ? ", 
				new String[]{String.valueOf(uploadStatus)},
				null, null, " time ASC ");
		
		List<Long> list = new ArrayList<Long>();
		while(cursor.moveToNext()) {
			list.add(cursor.getLong(cursor.getColumnIndex("id")));
		}
		cursor.close();
		
		return list;
	}
	
	/*****************************************************************************
	 *
	 * 获取所有状态为uploadStatus 和　uploadStatus1的文件对象id。
	 * 按时间升序排。
	 *****************************************************************************/
	public synchronized List<Long> getFileIntrosOnUploadStatus(int uploadStatus, int uploadStatus1) {
		
		// Same as the one-status form, but matches either value. For example, (2, 3) returns ids
		// with status 2 or 3 mixed in one time-ascending list.
		Cursor cursor = db.query("fileIntro", 
				new String[]{"id"},
				" uploadStatus =  ? OR uploadStatus =  ? ", 
				new String[]{String.valueOf(uploadStatus),
				             String.valueOf(uploadStatus1)
				             },
				null, null, 
				" time ASC ");
		
		List<Long> list = new ArrayList<Long>();
		while(cursor.moveToNext()) {
			list.add(cursor.getLong(cursor.getColumnIndex("id")));
		}
		cursor.close();
		
		return list;
	}
	
	
	/**
	 * 判断某个文件的状态是否为2或3，是则返回true
	 */
	public synchronized boolean isNotUpload(long id) {
		// True only if the row exists and its status is 2 or 3. An unknown id gives false, the
		// same as any other status.
		Cursor cursor = db.query("fileIntro", 
				new String[]{"id"}, 
				" id =  ? AND (uploadStatus = ? OR uploadStatus = ?) ",
				new String[]{String.valueOf(id),
				             String.valueOf(2),
				             String.valueOf(3)
				             },
				null, null, null);
		
		if(cursor.moveToNext()) {
			cursor.close();
			return true;
		}
		
		cursor.close();
		return false;
	}
	
	
	/*****************************************************************************
	 *
	 * 针对某一个任务编号，查找与之一一对应的所有文件。
	 * 
	 *****************************************************************************/
	public synchronized List<FileIntro> getFileIntrosOnMissionNo(String missionNo) {
		
		// Sorted by uploadStatus ascending rather than by time, so rows with lower-numbered states
		// come first.
		Cursor cursor = db.query("fileIntro",
				null,
				" missionNo =  ? ", 
				new String[]{missionNo},
				null, null, 
				" uploadStatus ASC ");
		
		List<FileIntro> list = new ArrayList<FileIntro>();
		while(cursor.moveToNext()) {
			
			FileIntro fileIntro = new FileIntro();
			fileIntro.id = cursor.getLong(cursor.getColumnIndex("id"));
			fileIntro.missionNo = cursor.getString(cursor.getColumnIndex("missionNo"));
			fileIntro.projectName = cursor.getString(cursor.getColumnIndex("projectName"));
			fileIntro.pileQuantity = cursor.getString(cursor.getColumnIndex("pileQuantity"));
			fileIntro.uploadStatus = cursor.getInt(cursor.getColumnIndex("uploadStatus"));
			fileIntro.fileDataIdArray = cursor.getString(cursor.getColumnIndex("fileDataIdArray"));
			fileIntro.dataType = cursor.getInt(cursor.getColumnIndex("dataType"));
			fileIntro.serialNo = cursor.getString(cursor.getColumnIndex("serialNo"));
			fileIntro.time = cursor.getLong(cursor.getColumnIndex("time"));
			fileIntro.fileName = cursor.getString(cursor.getColumnIndex("fileName"));
			fileIntro.machineId = cursor.getString(cursor.getColumnIndex("machineId"));
			fileIntro.uploadTime = cursor.getLong(cursor.getColumnIndex("uploadTime"));
			
			fileIntro.code = cursor.getInt(cursor.getColumnIndex("code"));
			fileIntro.message = cursor.getString(cursor.getColumnIndex("message"));
			
			
			list.add(fileIntro);
		}
		cursor.close();
		
		return list;
	}
	
	
	
	/*****************************************************************************
	 *
	 * 更改某个文件的状态。
	 * 状态为4时，同时更新上传时间和序列号；未知状态不做修改。
	 *****************************************************************************/
	public synchronized void updateUploadStatus(
			long fileIntroId, int statusCode, String serialNo) {
		
		Log.i("状态测试", "改变id为" + fileIntroId + "文件的状态，改为——》" + statusCode);
		
		ContentValues values = new ContentValues();
		// Accepted codes are 0 to 5, and only 4 also stamps uploadTime with the current time and
		// stores serialNo. Any other code returns right after the first log line, leaving the row
		// untouched.
		switch(statusCode) {
		case 0:
		case 1:
		case 2:
		case 3: {
			
			values.put("uploadStatus", statusCode);
		}
		break;
		case 4: {
			
			values.put("uploadStatus", statusCode);
			values.put("uploadTime", TimeUtil.getCurrentTimeLong());
			values.put("serialNo", serialNo);
			
		}
		break;
		
		case 5: {
			
			values.put("uploadStatus", statusCode);
		}
		break;
		default:
			return;
		}
		// The update runs inside the log argument, so the logged value is the number of rows
		// affected, 0 for an unknown id.
		Log.i("状态测试", 
				"改变的结果为（受影响的行数）"+
				db.update("fileIntro", values, 
						
						" id = ? ", 
						new String[]{String.valueOf(fileIntroId)}));
	}
	
	/**
	 * 当上传失败时，更新状态 和失败代码及 失败提示。
	 */
	public synchronized void updateUploadStatusOnFailure(
			long fileIntroId,
			int statusCode,
			int code,
			String message
			) {
		
		ContentValues values = new ContentValues();
		// Unlike updateUploadStatus, statusCode is written here without checking its range.
		values.put("uploadStatus", statusCode);
		values.put("code", code);
		values.put("message", message);
		db.update("fileIntro", values, "id = ?", 
				new String[]{String.valueOf(fileIntroId)});
	}
	
	
	
	
	
	/*****************************************************************************
	 *
	 * 删除fileIntro表中id对应的行，以及相关联的fileData
	 * 
	 *****************************************************************************/
	public synchronized void deleteFileIntroAndFielData(long id) {
		// The intro row is removed first and its fileData rows after, as two separate statements
		// with no transaction around them.
		db.delete("fileIntro", " id = ? ",
				new String[]{ String.valueOf(id)});
		
		fileDataImpl.deleteFileIntro(id); //删除相关联的ｆｉｌｅＤａｔａ表中的文件数据
	}
	
	
	
	
}
