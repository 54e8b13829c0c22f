/*
 * Saves and looks up the task details (Rwbh, Ypbh, Gcmc) attached to a file id in the
 * ningboTaskInfo table. The single instance opens the shared database on first use and also
 * obtains the LogInfoImpl singleton with the same context.
 */
package cn.com.quavilia.rsmultipleserverupload.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.com.quavilia.rsmultipleserverupload.base.RSApplication;
import cn.com.quavilia.rsmultipleserverupload.domain.Task;
import cn.com.quavilia.rsmultipleserverupload.utils.DbHelper;

public class TaskImpl {
	private static DbHelper dbHelper;

	private static SQLiteDatabase db;

	private static Context mContext;
	
	private LogInfoImpl mLogInfoImpl = null;

	private TaskImpl() {
		// getInstance sets mContext before the holder runs this constructor, so this fallback to
		// the application instance only applies when that first call passed null.
		if(mContext == null ){
			mContext = RSApplication.instance;
		}
		// 打开数据库，如果不存在，则创建
		if (db == null) {
			dbHelper = new DbHelper(mContext, "RSMultipleServerUpload",
					null, 25);
			db = dbHelper.getDataBase();
		}
		
		mLogInfoImpl = LogInfoImpl.getInstance(mContext);
	}

	/**
	 * 获取单例
	 */
	public synchronized static TaskImpl getInstance(Context context) {
		mContext = context;
		return SingletonHolder.instance;
	}

	/**
	 * 单例懒加载
	 */
	private static class SingletonHolder {
		protected static TaskImpl instance = new TaskImpl();
	}
	
	/**
	 * 保存一条Task
	 * @param mTask
	 * @param lFileId
	 */
	public synchronized void saveTask(Task mTask, long lFileId){
		// A null task is ignored without writing a row.
		if (null == mTask) {
			return;
		}
		ContentValues cv = new ContentValues();
		cv.put("FileId", lFileId);
		cv.put("Rwbh", mTask.getJy_rwbh());
		cv.put("Ypbh", mTask.getJy_ypbh());
		cv.put("Gcmc", mTask.getJc_gcxmmc());
		db.insert("ningboTaskInfo", null, cv);
	}
	
	/**
	 * 查询一条Task
	 * @param lFileId
	 */
	public synchronized Task queryTask(long lFileId){
		Cursor cursor = db.query("ningboTaskInfo",
				null,
				" FileId = ? ",
				new String[]{String.valueOf(lFileId)},
				null,
				null,
				null);
		Task mTask = null;
		// Only the first matching row is read. The query has no ORDER BY, so if saveTask was
		// called twice for one file id, which row comes first is up to SQLite; null means no row
		// matched.
		if (cursor.moveToNext()) {
			mTask = new Task();
			mTask.setJy_rwbh(cursor.getString(cursor.getColumnIndex("Rwbh")));
			mTask.setJy_ypbh(cursor.getString(cursor.getColumnIndex("Ypbh")));
			mTask.setJc_gcxmmc((cursor.getString(cursor.getColumnIndex("Gcmc"))));
		}
		cursor.close();
		return mTask;
	}
	
	/**
	 * 删除全部
	 */
	public synchronized void delete(){
		db.delete("ningboTaskInfo", null, null);
	}
	
}
