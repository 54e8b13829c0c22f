/*
 * Reads and writes rows of the fileData table. Each row holds one data item linked to a fileIntro
 * row through fileIntroId, with a type and an arrayIndex stored beside it. One lazily created
 * instance opens its own DbHelper on the RSMultipleServerUpload database and serializes all access
 * through synchronized methods. FileIntroImpl calls it to remove a file's data when the file
 * itself is deleted.
 */
package cn.com.quavilia.rsmultipleserverupload.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.com.quavilia.rsmultipleserverupload.domain.FileData;
import cn.com.quavilia.rsmultipleserverupload.utils.DbHelper;

import java.util.ArrayList;
import java.util.List;

public class FileDataImpl {

	private SQLiteDatabase db = null;
	private DbHelper dbHelper = null;
	
	/**
	 * getInstance sets this just before the holder class is first touched, so the constructor sees
	 * the context of that first call. Later contexts are stored but never used to rebuild
	 * anything.
	 */
	private static Context mContext = null;
	
	private FileDataImpl() {
		dbHelper = new DbHelper(mContext, 
				"RSMultipleServerUpload", null, 
				25);
		db = dbHelper.getWritableDatabase();
	}
	
	private static class InstanceHolder {
		public static FileDataImpl intro = new FileDataImpl();
	}
	
	/**
	 * Not synchronized, but the JVM initializes InstanceHolder only once, so concurrent first
	 * calls still share one instance.
	 */
	public static FileDataImpl getInstance(Context context) {
		mContext = context;
		return InstanceHolder.intro;
	}
	
	
	/********************************************************************************
	 *
	 * 保存一条文件数据到fileData表中，
	 * 返回保存到数据库中的数据id，失败时为-1。
	 * 
	 ****************************************************************************************/
	public synchronized long insertFileData(FileData fileData) {
		
		ContentValues values = new ContentValues();
		
		values.put("fileIntroId", fileData.fileIntroId);
		values.put("type", fileData.type);
		values.put("data", fileData.data);
		values.put("arrayIndex", fileData.arrayIndex);
			
		// The row id is passed back unchanged, so callers see -1 when the insert fails.
		long rowId = db.insert("fileData", null, values);
		
		return rowId;
	}
	
	
	/*****************************************************************************
	 *
	 * 查询fileIntroId对应的所有fileData
	 * 
	 *****************************************************************************/
	public synchronized List<FileData> getFileDataByFileIntroId(long fileIntroId) {
		
		// No ORDER BY is given, so rows come in whatever order SQLite returns them. Each item
		// carries its arrayIndex for callers that need a sequence.
		Cursor cursor = db.query("fileData", null,
				" fileIntroId = ? ",
				new String[]{String.valueOf(fileIntroId)},
				null, null, null);
		
		List<FileData> list = new ArrayList<FileData>();
		while(cursor.moveToNext()) {
			
			FileData fileData = new FileData();
			fileData.id = cursor.getLong(cursor.getColumnIndex("id"));
			fileData.fileIntroId = cursor.getLong(cursor.getColumnIndex("fileIntroId"));
			fileData.type = cursor.getInt(cursor.getColumnIndex("type"));
			fileData.data = cursor.getString(cursor.getColumnIndex("data"));
			fileData.arrayIndex = cursor.getInt(cursor.getColumnIndex("arrayIndex")); 
			
			
			list.add(fileData);
		}
		cursor.close();
		
		return list;
	}
	
	
	/*****************************************************************************
	 *
	 * 删除fileIntroId对应的fileData。
	 * 
	 *****************************************************************************/
	public synchronized void deleteFileIntro(long fileIntroId) {
		// Matches on fileIntroId rather than this table's own id, so it removes every data row of
		// that intro. Removing zero rows is not reported.
		db.delete("fileData", " fileIntroId = ? ", 
				new String[]{String.valueOf(fileIntroId)});
	}
	
	
}
