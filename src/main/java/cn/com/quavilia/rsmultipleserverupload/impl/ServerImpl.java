/*
 * Keeps the list of upload target servers in addedServerTable and mirrors it into the static
 * WebServiceUtil.mainServer and WebServiceUtil.additionalServers fields that other code reads. The
 * first getInstance call builds the single instance, opens the database with that call's context
 * and immediately loads the table into WebServiceUtil. insertServerList replaces the whole table,
 * writing IsMainServer 0 for the main target and 1 for each additional one. It does not touch
 * WebServiceUtil, so getServerListToWebServiceUtil must run afterwards for the in-memory fields to
 * reflect the new rows; deleteSingleServer likewise changes only the table.
 */
package cn.com.quavilia.rsmultipleserverupload.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.com.quavilia.rsmultipleserverupload.domain.Server;
import cn.com.quavilia.rsmultipleserverupload.utils.DbHelper;
import cn.com.quavilia.rsmultipleserverupload.utils.WebServiceUtil;

import java.util.List;

public class ServerImpl {
	private static DbHelper dbHelper;

	private static SQLiteDatabase db;

	private static Context mContext;

	private ServerImpl() {
		// 打开数据库，如果不存在，则创建
		if (db == null) {
			dbHelper = new DbHelper(mContext, "RSMultipleServerUpload",
					null, 25);
			db = dbHelper.getDataBase();
		}
		// Loads the stored servers as soon as the instance exists, so WebServiceUtil is filled by
		// the first getInstance call without a separate load call.
		getServerListInner();
	}

	/**
	 * 获取单例
	 */
	public synchronized static ServerImpl getInstance(Context context) {
		// Must be assigned before SingletonHolder is first read, because the constructor that runs
		// then passes this context to DbHelper; contexts from later calls are kept but do not
		// reopen the database.
		mContext = context;
		return SingletonHolder.instance;

	}

	/**
	 * 单例
	 */
	private static class SingletonHolder {
		public static ServerImpl instance = new ServerImpl();
	}

	/**
	 * 初始化服务器配置数据
	 */
	private synchronized static void getServerListInner() {
		// 将WebServiceUtil中的数据清空
		WebServiceUtil.additionalServers.clear();
		// Reads every row with no filter. Because additionalServers was cleared first, the list
		// ends up holding exactly the additional rows of this read, while mainServer is only
		// reassigned, so with no IsMainServer 0 row it keeps its previous value.
		Cursor cursor = db.query("addedServerTable",
				null, null, null, null, null, null);
		// 将游标中的数据作为结果返回
		while (cursor.moveToNext()) {
			// A fresh Server per row, so objects handed to WebServiceUtil by an earlier load are
			// not modified by this one.
			Server server = new Server();
			// 从游标中获取数据
			server.id = cursor.getLong(cursor.getColumnIndex("id") );
			// 获取WebServiceName
			server.WebServiceName = cursor.getString(cursor
					.getColumnIndex("WebServiceName"));
			// 获取RegionName
			server.RegionName = cursor.getString(cursor
					.getColumnIndex("RegionName"));
			// 获取Webip
			server.WebIP = cursor.getString(cursor
					.getColumnIndex("WebIP"));
			// 获取WebPort
			server.WebPort = cursor.getString(cursor
					.getColumnIndex("WebPort"));
			// 获取ServerIP
			server.ServerIP = cursor.getString(cursor
					.getColumnIndex("ServerIP"));
			// 获取ServerPort
			server.ServerPort = cursor.getString(cursor
					.getColumnIndex("ServerPort"));
			// 获取Flag
			server.Flag = cursor.getInt(cursor
					.getColumnIndex("Flag"));
			// 获取WebFlag
			server.WebFlag = cursor.getInt(cursor
					.getColumnIndex("WebFlag")) == 1;
			// 获取Province
			server.Province = cursor.getString(cursor
					.getColumnIndex("Province"));
			// 获取TransFlag
			server.TransFlag = cursor.getInt(cursor
					.getColumnIndex("TransFlag"));
			// 获取ServerType
			server.ServerType = cursor.getInt(cursor
					.getColumnIndex("ServerType"));
			// 获取IsMainServer
			server.IsMainServer = cursor.getInt(cursor
					.getColumnIndex("IsMainServer"));
			// 获取SerialNoRelation
			server.SerialNoRelation = cursor.getString(cursor
					.getColumnIndex("SerialNoRelation"));
			// 获取IsNeedCheck
			server.IsNeedCheck = cursor.getInt(cursor
					.getColumnIndex("IsNeedCheck")) == 1;
			// 获取UserName
			server.UserName = cursor.getString(cursor
					.getColumnIndex("UserName"));
			// 获取Password
			server.Password = cursor.getString(cursor
					.getColumnIndex("Password"));
			// 设置WebServiceName
			server.WebServiceName = cursor.getString(cursor
					.getColumnIndex("WebServiceName"));
			// 0 marks the main target, matching what insertServerList writes; if several rows hold
			// 0, the last one read wins. Any other value, normally 1, appends the server to
			// additionalServers.
			if (server.IsMainServer == 0) {// 主上传目标
				WebServiceUtil.mainServer = server;
			} else {// 其他附属上传目标
				WebServiceUtil.additionalServers.add(server);
			}
		}
		if (!cursor.isClosed()) {
			cursor.close();
		}
	}
	/**
	 * 获取ServerList
	 */
	public synchronized void getServerListToWebServiceUtil() {
		// 将WebServiceUtil中的数据清空
		WebServiceUtil.additionalServers.clear();
		// Same load as getServerListInner, but callable on the instance at any time, for example
		// after insertServerList, to refresh WebServiceUtil from the table.
		Cursor cursor = db.query("addedServerTable",
				null, null, null, null, null, null);
		// 将游标中的数据作为结果返回
		while (cursor.moveToNext()) {
			// WebFlag and IsNeedCheck come back true only when the stored integer is exactly 1;
			// insertServerList stores them from booleans, which SQLite keeps as 1 or 0.
			Server server = new Server();
			// 从游标中获取数据
			server.id = cursor.getLong(cursor.getColumnIndex("id") );
			// 获取WebServiceName
			server.WebServiceName = cursor.getString(cursor
					.getColumnIndex("WebServiceName"));
			// 获取RegionName
			server.RegionName = cursor.getString(cursor
					.getColumnIndex("RegionName"));
			// 获取Webip
			server.WebIP = cursor.getString(cursor
					.getColumnIndex("WebIP"));
			// 获取WebPort
			server.WebPort = cursor.getString(cursor
					.getColumnIndex("WebPort"));
			// 获取ServerIP
			server.ServerIP = cursor.getString(cursor
					.getColumnIndex("ServerIP"));
			// 获取ServerPort
			server.ServerPort = cursor.getString(cursor
					.getColumnIndex("ServerPort"));
			// 获取Flag
			server.Flag = cursor.getInt(cursor
					.getColumnIndex("Flag"));
			// 获取WebFlag
			server.WebFlag = cursor.getInt(cursor
					.getColumnIndex("WebFlag")) == 1;
			// 获取Province
			server.Province = cursor.getString(cursor
					.getColumnIndex("Province"));
			// 获取TransFlag
			server.TransFlag = cursor.getInt(cursor
					.getColumnIndex("TransFlag"));
			// 获取ServerType
			server.ServerType = cursor.getInt(cursor
					.getColumnIndex("ServerType"));
			// 获取IsMainServer
			server.IsMainServer = cursor.getInt(cursor
					.getColumnIndex("IsMainServer"));
			// 获取SerialNoRelation
			server.SerialNoRelation = cursor.getString(cursor
					.getColumnIndex("SerialNoRelation"));
			// 获取IsNeedCheck
			server.IsNeedCheck = cursor.getInt(cursor
					.getColumnIndex("IsNeedCheck")) == 1;
			// 获取UserName
			server.UserName = cursor.getString(cursor
					.getColumnIndex("UserName"));
			// 获取Password
			server.Password = cursor.getString(cursor
					.getColumnIndex("Password"));
			// 设置WebServiceName
			server.WebServiceName = cursor.getString(cursor
					.getColumnIndex("WebServiceName"));
			if (server.IsMainServer == 0) {// 主上传目标
				WebServiceUtil.mainServer = server;
			} else {// 其他附属上传目标
				WebServiceUtil.additionalServers.add(server);
			}
		}
		if (!cursor.isClosed()) {
			cursor.close();
		}

	}

	/**
	 * 将获得的数据插入到添加服务器的数据库中，包括主上传目标、新添加的其他上传目标
	 * 
	 * @param additionalList
	 * @param mainServer
	 */
	public synchronized void insertServerList(List<Server> additionalList,
			Server mainServer) {
		// 删除所有的数据
		db.delete("addedServerTable", null, null);
		// The table was just emptied, so every call replaces all stored targets; a null or empty
		// additionalList leaves only the main target, if one is given.
		if (additionalList != null && additionalList.size() > 0) {// 如果有本次新增的附属上传目标的数据，则需要将其存入数据库
			for (int i = 0; i < additionalList.size(); i++) {
				Server additionalServer = additionalList.get(i);
				// 将数据存入数据库
				ContentValues cv = new ContentValues();
				cv.put("WebServiceName",
						additionalServer.WebServiceName);
				cv.put("RegionName", additionalServer.RegionName);
				cv.put("WebIP", additionalServer.WebIP);
				cv.put("WebPort", additionalServer.WebPort);
				cv.put("ServerIP", additionalServer.ServerIP);
				cv.put("ServerPort", additionalServer.ServerPort);
				cv.put("Flag", additionalServer.Flag);
				cv.put("WebFlag", additionalServer.WebFlag);
				cv.put("Province", additionalServer.Province);
				cv.put("TransFlag", additionalServer.TransFlag);
				cv.put("ServerType", additionalServer.ServerType);
				// 1 flags this row as an additional target for the load methods, whatever
				// IsMainServer the passed Server holds.
				cv.put("IsMainServer", 1);
				cv.put("SerialNoRelation",
						additionalServer.SerialNoRelation);
				cv.put("IsNeedCheck",
						additionalServer.IsNeedCheck);
				cv.put("UserName", additionalServer.UserName);
				cv.put("Password", additionalServer.Password);
				cv.put("WebServiceName",
						additionalServer.WebServiceName);
				db.insert("addedServerTable", null, cv);
			}
		}
		// With mainServer null, the table ends up with no IsMainServer 0 row, so a later load
		// leaves WebServiceUtil.mainServer at its previous value.
		if (mainServer != null) {// 如果mainServer==null,则不需要更新上传目标
			// 需要在每一次获得数据之后将主上传目标存入到数据库中
			// 将数据存入数据库
			ContentValues cv = new ContentValues();
			cv.put("WebServiceName", mainServer.WebServiceName);
			cv.put("RegionName", mainServer.RegionName);
			cv.put("WebIP", mainServer.WebIP);
			cv.put("WebPort", mainServer.WebPort);
			cv.put("ServerIP", mainServer.ServerIP);
			cv.put("ServerPort", mainServer.ServerPort);
			cv.put("Flag", mainServer.Flag);
			cv.put("WebFlag", mainServer.WebFlag);
			cv.put("Province", mainServer.Province);
			cv.put("TransFlag", mainServer.TransFlag);
			cv.put("ServerType", mainServer.ServerType);
			// 0 marks the main target; the load methods assign such a row to
			// WebServiceUtil.mainServer.
			cv.put("IsMainServer", 0);
			cv.put("SerialNoRelation", mainServer.SerialNoRelation);
			cv.put("IsNeedCheck", mainServer.IsNeedCheck);
			cv.put("UserName", mainServer.UserName);
			cv.put("Password", mainServer.Password);
			cv.put("WebServiceName", mainServer.WebServiceName);
			db.insert("addedServerTable", null, cv);
		}
	}

	/**
	 * 删除单个的上传目标信息
	 * 
	 * @param RegionName
	 */
	public void deleteSingleServer(String RegionName) {
			// Removes every row with that RegionName, main or additional; WebServiceUtil keeps the
			// server until one of the load methods runs again.
			db.delete("addedServerTable"," RegionName = ? ", new String[]{RegionName});
	}

}
