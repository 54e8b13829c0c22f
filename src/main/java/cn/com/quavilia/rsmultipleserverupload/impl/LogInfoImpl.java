/*
 * Stores and reads upload result records in uploadLogTable, one row per saved LogInfo, mapping its
 * fields to the table's columns. Results come back ordered by UploadTime, newest first, either as
 * a full list or as the single latest row for a ServerId. Rows are deleted by ServerId, by
 * MachineId or all at once. Every method is synchronized on the one instance and uses a static
 * database handle opened when getInstance first builds that instance.
 */
package cn.com.quavilia.rsmultipleserverupload.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.com.quavilia.rsmultipleserverupload.domain.LogInfo;
import cn.com.quavilia.rsmultipleserverupload.utils.DbHelper;

import java.util.ArrayList;
import java.util.List;

public class LogInfoImpl {
    private static Context mContext;
    private static DbHelper dbHelper;
    private static SQLiteDatabase db;
    /**
     * Opens the shared database only when no handle exists; it runs once, after getInstance has
     * stored its context.
     */
    private LogInfoImpl() {
        if (db == null) {
            dbHelper = new DbHelper(mContext, "RSMultipleServerUpload", null, 25);
            db = dbHelper.getDataBase();
        }
    }

    private static class SingletonHolder { 
        public static LogInfoImpl instance = new LogInfoImpl(); 
    }

    /**
     * The context is stored before the holder is read, so the first call's context is the one used
     * to open the database.
     */
    public static synchronized LogInfoImpl getInstance(Context context) {
        mContext = context;
        return SingletonHolder.instance;
    }

    /**
     * 获取结果列表
     * -----------
     * 按照上传时间从新到旧排序
     */
    public synchronized List<LogInfo> getLogInfoList() {
        List<LogInfo> logInfos = new ArrayList<>();
        // UploadTime is read back as a string, so DESC sorts the text; newest first relies on the
        // stored time strings sorting in time order.
        Cursor c = db.query("uploadLogTable", null, null, null, null, null, " UploadTime DESC ");
        while (c.moveToNext()) {
            LogInfo log = new LogInfo();
            log.setId(c.getLong(c.getColumnIndex("id")));
            log.setServerId(c.getLong(c.getColumnIndex("ServerId")));
            log.setMachineId(c.getString(c.getColumnIndex("MachineId")));
            log.setRegionName(c.getString(c.getColumnIndex("RegionName")));
            log.setMessage(c.getString(c.getColumnIndex("Message")));
            log.setResultCode(c.getInt(c.getColumnIndex("ResultCode")));
            log.setFileName(c.getString(c.getColumnIndex("FileName")));
            log.setPileNo(c.getString(c.getColumnIndex("PileNo")));
            log.setUploadTime(c.getString(c.getColumnIndex("UploadTime")));
            log.setTestTime(c.getString(c.getColumnIndex("TestTime")));
            logInfos.add(log);
        }
        c.close();
        return logInfos;
    }

    /**
     * 通过ServerId来获得最新的LogInfo
     * @param serverId
     * 如果没有，则返回null
     */
    public synchronized LogInfo getLogInfoByServerId(long serverId) {
        // Same ordering as the list query, so the first row is the latest upload for this
        // ServerId; == is equality in SQLite.
        Cursor c = db.query("uploadLogTable", null, 
                " ServerId == ? ", new String[] {String.valueOf(serverId)}, 
                null, null, " UploadTime DESC ");
        LogInfo log = null;
        // Only the first row is read; when no row matches, log stays null and null is returned.
        if (c.moveToNext()) {
            log = new LogInfo();
            log.setId(c.getLong(c.getColumnIndex("id")));
            log.setServerId(c.getLong(c.getColumnIndex("ServerId")));
            log.setMachineId(c.getString(c.getColumnIndex("MachineId")));
            log.setRegionName(c.getString(c.getColumnIndex("RegionName")));
            log.setMessage(c.getString(c.getColumnIndex("Message")));
            log.setResultCode(c.getInt(c.getColumnIndex("ResultCode")));
            log.setFileName(c.getString(c.getColumnIndex("FileName")));
            log.setPileNo(c.getString(c.getColumnIndex("PileNo")));
            log.setUploadTime(c.getString(c.getColumnIndex("UploadTime")));
            log.setTestTime(c.getString(c.getColumnIndex("TestTime")));
        }
        c.close();
        return log;
    }

    /**
     * 将上传的结果记录到数据库
     * @param logInfo
     */
    public synchronized long saveLogInfo(LogInfo logInfo) {
        ContentValues values = new ContentValues();
        values.put("ServerId"                 , logInfo.getServerId());
        values.put("MachineId"                , logInfo.getMachineId());
        values.put("RegionName"               , logInfo.getRegionName());
        values.put("Message"                  , logInfo.getMessage());
        values.put("ResultCode"               , logInfo.getResultCode());
        values.put("FileName"                 , logInfo.getFileName());
        values.put("PileNo"                   , logInfo.getPileNo());
        values.put("UploadTime"               , logInfo.getUploadTime());
        values.put("TestTime"                 , logInfo.getTestTime());
        // Returns the row id from SQLiteDatabase.insert, which is -1 when the insert fails; id is
        // not put, so the database assigns it.
        return db.insert("uploadLogTable", null, values);
    }

    /**
     * 功能：
     * 删除上传日志记录
     * 传入参数：
     * long serverId：试验数据的唯一id---主键
     * 返回：
     * 是否删除成功
     */
    public synchronized boolean deleteLogInfo(final long serverId) {
        // Removes every row with this ServerId, not only the latest, and reports true when at
        // least one row was removed.
        return db.delete("uploadLogTable", 
                " ServerId = ? ", new String[] {String.valueOf(serverId)}) > 0;
    }

    /**
     * 功能：
     * 删除该机器码所对应的上传日志记录
     */
    public synchronized boolean deleteLogInfo(String machineId) {
        // String.valueOf turns a null machineId into the text null instead of throwing.
        return db.delete("uploadLogTable", 
                " MachineId = ? ", new String[] {
                        String.valueOf(machineId)
                }
        ) > 0;
    }
    /**
     * Clears the whole table; the count returned by delete is dropped.
     */
    public synchronized void delete() {
        db.delete("uploadLogTable", null, null);
    }
}
