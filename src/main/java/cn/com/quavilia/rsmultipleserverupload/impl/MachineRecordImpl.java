/*
 * Persists connected machines in machine_record. It can insert a record, list all records with the
 * latest connection first, refresh a machine's last connect time, or remove that machine's rows.
 * All methods are synchronized and share a static database handle, opened once when getInstance
 * first builds the instance with the context it was just given.
 */
package cn.com.quavilia.rsmultipleserverupload.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.com.quavilia.rsmultipleserverupload.domain.MachineRecord;
import cn.com.quavilia.rsmultipleserverupload.utils.DbHelper;

import java.util.ArrayList;

public class MachineRecordImpl {
    private static Context mContext;
    private static DbHelper dbHelper;
    private static SQLiteDatabase db;
    private MachineRecordImpl() {
        if (db == null) {
            dbHelper = new DbHelper(mContext, "RSMultipleServerUpload", null, 25);
            db = dbHelper.getDataBase();
        }
    }

    private static class SingletonHolder { 
        public static MachineRecordImpl instance = new MachineRecordImpl(); 
    }

    public static synchronized MachineRecordImpl getInstance(Context context) {
        mContext = context;
        return SingletonHolder.instance;
    }

    /**
     * 功能：
     * 插入连接的机器记录
     */
    public synchronized boolean insertOne(MachineRecord record) {
        ContentValues values = new ContentValues();
        // The id comes from the caller and is written as given; if the table rejects the row,
        // insert returns -1 and this method returns false.
        values.put("id", record.id);
        values.put("machineId", record.machineId);
        values.put("connectType", record.connectType);
        values.put("lastConnectTime", record.lastConnectTime);
        values.put("status", record.status);
        return db.insert("machine_record", null, values) > 0;
    }

    public synchronized ArrayList<MachineRecord> queryAll() {
        Cursor c = db.query("machine_record", null, null, null, null, null, " lastConnectTime DESC ");
        MachineRecord machineRecord;
        ArrayList<MachineRecord> list = new ArrayList<>();
        while (c.moveToNext()) {
            machineRecord = new MachineRecord();
            machineRecord.id = c.getLong(c.getColumnIndex("id"));
            machineRecord.machineId = c.getString(c.getColumnIndex("machineId"));
            machineRecord.connectType = c.getInt(c.getColumnIndex("connectType"));
            machineRecord.lastConnectTime = c.getLong(c.getColumnIndex("lastConnectTime"));
            // status is read as a short and cast to byte, which keeps only its low eight bits.
            machineRecord.status = (byte)c.getShort(c.getColumnIndex("status"));
            list.add(machineRecord);
        }
        c.close();
        return list;
    }

    /**
     * 更新时间
     * machineId---更新的记录，匹配号码
     * lastConnectTime---需要更新的时间
     */
    public synchronized void updateConnectTime(String machineId, long lastConnectTime) {
        ContentValues values = new ContentValues();
        values.put("lastConnectTime", lastConnectTime);
        // Updates every row with this machineId; when none match, nothing is written and no row is
        // created.
        db.update("machine_record", values, 
                " machineId = ? ",
                new String[] {machineId});
    }

    public synchronized void deleteById(String machineId) {
        // Rows are matched by the machineId column, not id, so every row for that machine is
        // removed.
        db.delete("machine_record", " machineId = ? ", new String[] {machineId});
    }
}
