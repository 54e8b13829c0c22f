/*
 * Keeps a per-machine record of files in the pitFileList table and uses it to filter a freshly
 * read FlashAir file listing down to the files not yet recorded. getNotTransferFileList reads the
 * stored rows for the listing's machine. It then removes each listed file that matches a stored
 * row by machine, directory, name, size, date and time. saveFileRecorder writes one file's record
 * and replaces any older row with the same machine, directory and name. The methods are
 * synchronized on the single instance and share one static database handle, opened when that
 * instance is first built.
 */
package cn.com.quavilia.rsmultipleserverupload.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.com.quavilia.rsmultipleserverupload.domain.FlashAirFile;
import cn.com.quavilia.rsmultipleserverupload.utils.DbHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FlashAirFileImpl {
    private static Context mContext;
    private static DbHelper dbHelper;
    private static SQLiteDatabase db;
    private static OriginFileImpl originFileImpl;

    /**
     * Runs once, when SingletonHolder is first read inside getInstance, so mContext already holds
     * that call's argument; the null checks keep an open database from being opened again.
     */
    private FlashAirFileImpl() {
        if (db == null) {
            dbHelper = new DbHelper(mContext, "RSMultipleServerUpload", null, 25);
            db = dbHelper.getDataBase();
        }
        if (originFileImpl == null) {
            originFileImpl = OriginFileImpl.getInstance(mContext);
        }
    }

    private static class SingletonHolder { public static FlashAirFileImpl instance = new FlashAirFileImpl(); }

    /**
     * The context is stored before the holder is read, which is how the first call's context
     * reaches the constructor; contexts passed later are stored but do not reopen the database.
     */
    public static synchronized FlashAirFileImpl getInstance(Context context) {
        mContext = context;
        return SingletonHolder.instance;
    }

    /**
     * 功能：
     * 计算FlashAir和系统中保存文件列表的差集
     * 传入参数：
     * flashAirFileList---FlashAir的文件列表
     */
    public synchronized List<FlashAirFile> getNotTransferFileList(List<FlashAirFile> flashAirFileList) {
        // A null listing yields a new empty list, and an empty one is returned as is, since there
        // is no first element to take a machine id from.
        if (flashAirFileList == null) 
            return new ArrayList<>();
        if (flashAirFileList.size() == 0) 
            return flashAirFileList;
        // Only the first element's machine id is queried, so any listed files from other machines
        // find no stored rows and are kept.
        String flashId = flashAirFileList.get(0).getMachineId();
        Cursor c = db.query("pitFileList", null,
                " machineId = ? ", new String[] {flashId}, null, null, null);
        List<FlashAirFile> systemSaveFileList = new ArrayList<>();
        while (c.moveToNext()) {
            FlashAirFile file = new FlashAirFile();
            file.setId(c.getLong(c.getColumnIndex("id")));
            file.setDirectory(c.getString(c.getColumnIndex("directory")));
            file.setFileName(c.getString(c.getColumnIndex("fileName")));
            file.setFileSize(c.getLong(c.getColumnIndex("fileSize")));
            file.setAttribute(c.getString(c.getColumnIndex("attribute")));
            file.setDate(c.getLong(c.getColumnIndex("date")));
            file.setTime(c.getLong(c.getColumnIndex("time")));
            file.setMachineId(c.getString(c.getColumnIndex("machineId")));
            file.setFileStatus((byte)c.getInt(c.getColumnIndex("fileStatus")));
            systemSaveFileList.add(file);
        }
        c.close();
        // The caller's list itself is shrunk and returned, not a copy: a listing A, B, C where B
        // is stored comes back as the same list holding A and C.
        Iterator<FlashAirFile> flashAirFileIter = flashAirFileList.iterator();//便于遍历的元素删除
        while (flashAirFileIter.hasNext()) {
            FlashAirFile flashAirFile = flashAirFileIter.next();
            //判断是否在sql文件中存在。如果存在就删除
            for (int i = 0; i < systemSaveFileList.size(); i++) {
                FlashAirFile systemFile = systemSaveFileList.get(i);
                //如果两个文件是相同的文件
                if (isFileSame(flashAirFile, systemFile)) {
                    flashAirFileIter.remove();
                    // One match is enough to drop the file, so the inner scan stops there.
                    break;
                }
            }
        }
        return flashAirFileList;
    }

    public synchronized void saveFileRecorder(FlashAirFile fileRecorder) {
        // Finds every existing row for this machine, directory and file name, whatever its size or
        // times, so a changed file replaces its old record instead of adding a second one.
        Cursor c = db.query("pitFileList", new String[] {"id"},
                " machineId = ? AND directory = ? AND fileName = ? "
                , new String[] {
                fileRecorder.getMachineId(),
                fileRecorder.getDirectory(),
                fileRecorder.getFileName()
        }
                , null, null, null);
        List<Long> deleteIds = new ArrayList<>();
        while (c.moveToNext()) {
            deleteIds.add(c.getLong(c.getColumnIndex("id")));
        }
        c.close();
        // Ids are collected first and deleted one by one after the cursor is closed.
        for (int i = 0; i < deleteIds.size(); i++) {
            db.delete("pitFileList", " id = ? ", new String[] {String.valueOf(deleteIds.get(i))});
        }
        // The id is not written, so the new row gets a fresh id from the database.
        ContentValues values = new ContentValues();
        values.put("directory"            , fileRecorder.getDirectory());
        values.put("fileName"             , fileRecorder.getFileName());
        values.put("fileSize"             , fileRecorder.getFileSize());
        values.put("attribute"            , fileRecorder.getAttribute());
        values.put("date"                 , fileRecorder.getDate());
        values.put("time"                 , fileRecorder.getTime());
        values.put("machineId"            , fileRecorder.getMachineId());
        values.put("fileStatus"           , fileRecorder.getFileStatus());
        db.insert("pitFileList", null, values);
    }

    /**
     * 功能：
     * 判断两个文件是否相等，方法是比较机器码、目录路径、文件名、文件大小、日期、时间
     */
    private boolean isFileSame(FlashAirFile oppo, FlashAirFile oppon) {
        if(!oppo.getMachineId().equals(oppon.getMachineId())) 
            return false;
        if(!oppo.getDirectory().equals(oppon.getDirectory())) 
            return false;
        if(!oppo.getFileName().equals(oppon.getFileName())) 
            return false;
        if(oppo.getFileSize() != oppon.getFileSize())
            return false;
        if(oppo.getDate() != oppon.getDate())
            return false;
        return oppo.getTime() == oppon.getTime();
    }
    
    /**
     * Clears the rows of every machine and returns how many were removed.
     */
    public synchronized int delete() {
        return db.delete("pitFileList", null, null);
    }
}
