/*
 * Stores records of failed files in failedFileTable and reads them back newest first, removing old
 * rows on every read. One shared instance is created lazily through a holder class and opens the
 * database once. Every public method is synchronized on that instance, so inserts, reads and the
 * bulk flag update never interleave.
 */
package cn.com.quavilia.rsmultipleserverupload.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.com.quavilia.rsmultipleserverupload.domain.FailedFileInfo;
import cn.com.quavilia.rsmultipleserverupload.utils.DbHelper;
import cn.com.quavilia.rsmultipleserverupload.utils.TimeUtil;

import java.util.ArrayList;
import java.util.List;

public class FailedFileInfoImpl {

	/**
	 * Static, so the handle does not belong to any one instance; the constructor opens it only
	 * while it is still null.
	 */
	private static SQLiteDatabase db = null;
	
	private static DbHelper dbHelper = null;
	
	private static Context mContext = null;
	
	private FailedFileInfoImpl(Context context) {
		if(null == db) {
			dbHelper = new DbHelper(context, 
					"RSMultipleServerUpload", null, 
					25);
			db = dbHelper.getDataBase();
		}
	}
	
	private static class SingletonHolder {
		public static FailedFileInfoImpl instance = new FailedFileInfoImpl(mContext);
	}
	
	/**
	 * The instance is built once, with the context from the first call. Later calls only overwrite
	 * mContext and get the same object back.
	 */
	public static synchronized FailedFileInfoImpl getInstance(Context context){
		mContext = context;
		return SingletonHolder.instance; 
	}
	
	/**
	 * 将失败文件记录　插入failedFileTable表中
	 */
	public synchronized boolean insertOneRecorder(FailedFileInfo fileInfo) {
		
		ContentValues values = new ContentValues();
		values.put("FileName", fileInfo.getFilename());
		values.put("MachineId", fileInfo.getMachineId());
		values.put("ReceiveTime", fileInfo.getReceiveTime());
		values.put("HaveShowed", fileInfo.getHaveShowed());
		
		// SQLiteDatabase.insert returns -1 when the row cannot be written, so any negative row id
		// is reported as false.
		if(db.insert("failedFileTable", null, values) < 0) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * 从failedFileTable表中获取最近的失败文件记录，按接收时间降序排列
	 */
	public synchronized List<FailedFileInfo> getRecentlyFailedFile() {
		
		//清除时间超过10天的记录
		db.delete("failedFileTable", 
				" ((? - ReceiveTime)>864000000) ", 
				new String[]{String.valueOf(TimeUtil.getCurrentTimeLong())});
		
		//查询剩余的记录
		Cursor cursor = db.query("failedFileTable", null, null, null, null, null,
		        " ReceiveTime DESC ");
		
		// The delete above has already removed every row whose ReceiveTime is more than 864000000
		// below the current time. For example, now 1000000000 and received 100000000 gives a gap
		// of 900000000, so that row is gone. The remaining rows come back newest first.
		List<FailedFileInfo> failedFileInfos = new ArrayList<FailedFileInfo>();
		while(cursor.moveToNext()) {
			FailedFileInfo fileInfo = new FailedFileInfo();
			
			fileInfo.setId(cursor.getLong(cursor.getColumnIndex("id")));
			fileInfo.setFilename(cursor.getString(cursor.getColumnIndex("FileName")));
			fileInfo.setMachineId(cursor.getString(cursor.getColumnIndex("MachineId")));
			fileInfo.setReceiveTime(cursor.getLong(cursor.getColumnIndex("ReceiveTime")));
			// HaveShowed is read as an int and narrowed to a byte, matching the byte that
			// updateAllHaveShowed writes.
			fileInfo.setHaveShowed((byte) cursor.getInt(cursor.getColumnIndex("HaveShowed")));
			
			failedFileInfos.add(fileInfo);
		}
		cursor.close();
		
		
		
		return failedFileInfos;
	}
	
	/**
	 * 将已经显示的状态更新
	 */
	public synchronized void updateAllHaveShowed() {
		
		// The update has no WHERE clause, so every row in the table, old or new, gets HaveShowed
		// set to 5.
		ContentValues values = new ContentValues();
		values.put("HaveShowed", (byte) 5);
		db.update("failedFileTable", values, null, null);
	}
	
	
}
