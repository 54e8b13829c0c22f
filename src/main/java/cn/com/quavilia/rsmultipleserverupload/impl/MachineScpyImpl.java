/*
 * Keeps machine rows in machine_record_scpy, each with a last modified time. It offers insert, a
 * listing with the most recently modified first, an existence check by machineId, a time update
 * and deletion by machineId. Since updateModifiedTime never creates rows, hasSame lets a caller
 * choose between updating an existing machine and inserting a new one. Methods are synchronized
 * and share a static database handle opened when getInstance first builds the instance.
 */
package cn.com.quavilia.rsmultipleserverupload.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.com.quavilia.rsmultipleserverupload.domain.MachineScpy;
import cn.com.quavilia.rsmultipleserverupload.utils.DbHelper;

import java.util.ArrayList;

public class MachineScpyImpl {
    private static Context mContext;
    private static DbHelper dbHelper;
    private static SQLiteDatabase db;
    private MachineScpyImpl() {
        if (db == null) {
            dbHelper = new DbHelper(mContext, "RSMultipleServerUpload", null, 25);
            db = dbHelper.getDataBase();
        }
    }

    private static class SingletonHolder { 
        public static MachineScpyImpl instance = new MachineScpyImpl(); 
    }

    public static synchronized MachineScpyImpl getInstance(Context context) {
        mContext = context;
        return SingletonHolder.instance;
    }

    /**
     * 功能：
     * 插入连接的机器记录
     */
    public synchronized boolean insertOne(MachineScpy record) {
        ContentValues values = new ContentValues();
        // The id comes from the caller; if the table rejects the row, insert returns -1 and the
        // result is false.
        values.put("id", record.id);
        values.put("machineId", record.machineId);
        values.put("lastModifiedTime", record.lastModifiedTime);
        values.put("status", record.status);
        return db.insert("machine_record_scpy", null, values) > 0;
    }

    public synchronized ArrayList<MachineScpy> queryAll() {
        Cursor c = db.query("machine_record_scpy", null, null, null, null, null,
                " lastModifiedTime DESC ");
        MachineScpy machineRecord;
        ArrayList<MachineScpy> list = new ArrayList<>();
        while (c.moveToNext()) {
            machineRecord = new MachineScpy();
            machineRecord.id = c.getLong(c.getColumnIndex("id"));
            machineRecord.machineId = c.getString(c.getColumnIndex("machineId"));
            machineRecord.lastModifiedTime = c.getLong(c.getColumnIndex("lastModifiedTime"));
            // status is read as a short and then cast to byte, so only its low eight bits survive.
            machineRecord.status = (byte)c.getShort(c.getColumnIndex("status"));
            list.add(machineRecord);
        }
        c.close();
        return list;
    }

    /**
     * 通过machineId判断是否拥有相同的记录
     */
    public synchronized boolean hasSame(String machineId) {
        // All columns are fetched but only the presence of a first row is used, and the cursor is
        // closed before returning.
        Cursor c = db.query("machine_record_scpy", null,
                " machineId = ? ", new String[] {machineId},
                null, null, null);
        boolean isExist = c.moveToNext();
        c.close();
        return isExist;
    }

    /**
     * 更新时间
     * machineId---更新的记录，匹配号码
     * lastModifiedTime---需要更新的时间
     */
    public synchronized void updateModifiedTime(String machineId, long lastModifiedTime) {
        ContentValues values = new ContentValues();
        values.put("lastModifiedTime", lastModifiedTime);
        // Sets the time on every row with this machineId and does nothing when there is none.
        db.update("machine_record_scpy", values,
                " machineId = ? ",
                new String[] {machineId});
    }

    /**
     * 功能：
     * 通过机器码删除对应的机器记录
     */
    public synchronized void deleteById(String machineId) {
        // Rows are matched by the machineId column, so all rows for that machine are removed.
        db.delete("machine_record_scpy", " machineId = ? ", new String[] {machineId});
    }

}
