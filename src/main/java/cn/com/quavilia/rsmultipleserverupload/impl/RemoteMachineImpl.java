/*
 * Stores remote-desktop connection records (machineId, password, last connect time) in the
 * remote_machine table of the shared RSMultipleServerUpload database and reads them back
 * newest-first. One instance is built lazily on the first getInstance call, and that call's
 * context opens the database; contexts from later calls are stored but not used for it. Every
 * public data method is synchronized on that single instance.
 */
package cn.com.quavilia.rsmultipleserverupload.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.com.quavilia.rsmultipleserverupload.domain.RemoteDevice;
import cn.com.quavilia.rsmultipleserverupload.utils.DbHelper;

import java.util.ArrayList;

public class RemoteMachineImpl {
	private static DbHelper dbHelper;
	private static SQLiteDatabase db;
	private static Context mContext;
	
	private RemoteMachineImpl() {
		// 打开数据库，如果不存在，则创建
		if (db == null) {
			dbHelper = new DbHelper(mContext, "RSMultipleServerUpload", null, 25);
		    db = dbHelper.getDataBase();		    
		}
	}

	/**
	 * 获取单例
	 */
	public synchronized static RemoteMachineImpl getInstance(Context context) {
		// Set before the holder is read, because the holder's first load runs the constructor,
		// which passes this context to DbHelper.
		mContext = context;
		return SingletonHolder.instance;
	}
	
	/**
	 * 单例懒加载
	 */
	private static class SingletonHolder {
		public static RemoteMachineImpl instance = new RemoteMachineImpl();
	}
	
	/**
	 * 保存新的远程桌面连接对象
	 * @param rmDevice
	 */
	public synchronized boolean insertOne(RemoteDevice rmDevice){
		ContentValues cv = new ContentValues();
		cv.put("machineId", rmDevice.machineId);
		cv.put("password", rmDevice.password);
		cv.put("lastConnectTime", rmDevice.lastConnectTime);
		// insert returns the new row id, or -1 when the insert fails, so any non-negative id
		// counts as success.
		long lRlt = db.insert("remote_machine", null, cv);
		if(lRlt >= 0){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * 获取所有的远程桌面连接对象
	 */
	public synchronized ArrayList<RemoteDevice> queryAll(){
		// 查询表的所有的数据
		 Cursor cursor = db.query("remote_machine", null, null, null, null, null, " lastConnectTime DESC ");
		 
		 // Rows arrive with the most recent lastConnectTime first; an empty table yields an empty
		 // list, never null.
		 ArrayList<RemoteDevice> list = new ArrayList<RemoteDevice>();
		 // 将游标中的数据作为结果返回
		 while(cursor.moveToNext()){
			 RemoteDevice rmDevice = new RemoteDevice();
			 rmDevice.id = cursor.getLong(cursor.getColumnIndex("id"));
			 rmDevice.machineId = cursor.getString(cursor.getColumnIndex("machineId"));
			 rmDevice.password = cursor.getString(cursor.getColumnIndex("password"));
			 rmDevice.lastConnectTime = cursor.getLong(cursor.getColumnIndex("lastConnectTime"));
			 list.add(rmDevice);
		}
		cursor.close();
		
		return list;
	}
	
	/**
	 * 更新远程桌面上一次连接成功的时间
	 * @param iMachineId
	 * @param lLastConnectTime
	 */
	public synchronized void updateConnectTime(String iMachineId, long lLastConnectTime){
		ContentValues cv = new ContentValues();
		cv.put("lastConnectTime", lLastConnectTime);
		// Every row whose machineId matches is updated; when none matches, nothing changes and no
		// error is reported.
		db.update("remote_machine",
			cv,
			" machineId = ? ",
			new String[]{iMachineId});
	}
	
	/**
	 * 删除一条远程记录
	 * @param iMachineId
	 */
	public synchronized boolean deleteById(String iMachineId){
		// Matches on the machineId column, not on id; delete returns the number of removed rows,
		// so false means no row had that machineId.
		long lRlt = db.delete("remote_machine",
				" machineId = ? ",
				new String[] { iMachineId });
		if(lRlt > 0){
			return true;
		}else{
			return false;
		}
	}
}
