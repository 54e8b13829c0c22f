/*
 * Stores per-region server entries (province, region name, IP, customId, etpId) in the
 * sanheNewServer table and reads them back as ShServer objects. The single instance is created on
 * the first getInstance call, whose context opens the shared database, and all data methods are
 * synchronized on it. Province is kept in a column spelled Proince, used the same way on read and
 * write.
 */
package cn.com.quavilia.rsmultipleserverupload.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.com.quavilia.rsmultipleserverupload.domain.ShServer;
import cn.com.quavilia.rsmultipleserverupload.utils.DbHelper;

import java.util.ArrayList;
import java.util.List;

public class ShServerImpl {
	private static DbHelper dbHelper;
	private static SQLiteDatabase db;
	private static Context mContext;
	
	private ShServerImpl(){
		// 打开数据库，如果不存在，则创建
		if(db == null){
			dbHelper = new DbHelper(mContext, "RSMultipleServerUpload", null, 25);
			db = dbHelper.getDataBase();
		}
	}
	
	/**
	 * 获取单例
	 */
	public synchronized static ShServerImpl getInstance(Context context){
		// Must precede the holder access so the constructor sees this context when it opens the
		// database.
		mContext = context;
		return SingletonHolder.instance;
	}
	
	/**
	 * 单例
	 *
	 */
	private static class SingletonHolder {
		public static ShServerImpl instance = new ShServerImpl();
	}
	
	/**
	 * 获取所有的服务器列表
	 */
	public synchronized List<ShServer> getShServerList(){
		List<ShServer> list = new ArrayList<ShServer>();
		// No selection and no ORDER BY, so the row order is whatever SQLite returns; an empty
		// table gives an empty list, not null.
		Cursor cursor = db.query("sanheNewServer", null, null, null, null, null, null);
		while (cursor.moveToNext()) {
			ShServer sd = new ShServer();
			sd.id = cursor.getLong(cursor.getColumnIndex("id"));
			sd.province = cursor.getString(cursor.getColumnIndex("Proince"));
			sd.regionName = cursor.getString(cursor.getColumnIndex("RegionName"));
			sd.IP = cursor.getString(cursor.getColumnIndex("IP"));
			sd.customId = cursor.getString(cursor.getColumnIndex("customId"));
			sd.etpId = cursor.getString(cursor.getColumnIndex("etpId"));
			list.add(sd);
		}
		cursor.close();
		return list;
	}
	
	/**
	 * 根据地区名查询单个服务器对象
	 * @param iRegionName
	 */
	public synchronized ShServer queryShServerByRegionName(String iRegionName){
		// Sorted by id descending so that, when a region has several rows, the one with the
		// highest id is returned; null means no row matched.
		Cursor cursor = db.query("sanheNewServer", null,
				" RegionName = ? ",
				new String[]{iRegionName},
				null, null, " id DESC ");
		ShServer shServer = null;
		if(cursor.moveToNext()){
			shServer = new ShServer();
			shServer.id = cursor.getLong(cursor.getColumnIndex("id"));
			shServer.province = cursor.getString(cursor.getColumnIndex("Proince"));
			shServer.regionName = cursor.getString(cursor.getColumnIndex("RegionName"));
			shServer.IP = cursor.getString(cursor.getColumnIndex("IP"));
			shServer.customId = cursor.getString(cursor.getColumnIndex("customId"));
			shServer.etpId = cursor.getString(cursor.getColumnIndex("etpId"));
		}
		cursor.close();
		
		return shServer;
	}
	
	/**
	 * 保存一个服务器对象
	 * @param shServer
	 */
	public synchronized long saveShServer(ShServer shServer){
		ContentValues cv = new ContentValues();
		cv.put("Proince", shServer.province);
		cv.put("RegionName", shServer.regionName);
		cv.put("IP", shServer.IP);
		cv.put("etpId", shServer.etpId);
		cv.put("customId", shServer.customId);
		// Returns the new row id, or -1 if SQLite rejects the insert.
		return db.insert("sanheNewServer", null, cv);
	}
	
	/**
	 * 根据RegionName删除服务器信息
	 * @param regionName
	 */
	public synchronized void deleteByRegionName(String regionName){
		// Removes every row of that region, not only the newest one that queryShServerByRegionName
		// would return.
		db.delete("sanheNewServer", " RegionName = ?  ", new String[]{regionName});
	}
	
	public synchronized void delete(){
		// A null where clause deletes all rows of the table.
		db.delete("sanheNewServer", null, null);
	}
}
