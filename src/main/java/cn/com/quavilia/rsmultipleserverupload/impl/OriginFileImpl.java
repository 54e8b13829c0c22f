/*
 * Stores raw byte arrays in the originFile table by cutting them into chunks of at most CONTAINER
 * bytes, Base64 encoding each chunk and inserting one row per chunk with its position in mapIndex.
 * saveOriginFile returns the new row ids joined by #. getOriginFileByIdArray takes such a string,
 * loads those rows, orders them by mapIndex and joins the decoded chunks back into one array.
 * Methods that touch the database are synchronized and use a static handle opened on first
 * construction.
 */
package cn.com.quavilia.rsmultipleserverupload.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.util.Log;

import cn.com.quavilia.rsmultipleserverupload.domain.OriginFile;
import cn.com.quavilia.rsmultipleserverupload.utils.DbHelper;

import java.util.HashMap;

public class OriginFileImpl {
    private static Context mContext;
    private static DbHelper dbHelper;
    private static SQLiteDatabase db;
    private final int CONTAINER = 819200;//每段保存的最大字节数，超出则分段
    private OriginFileImpl() {
        if (db == null) {
            dbHelper = new DbHelper(mContext, "RSMultipleServerUpload", null, 25);
            db = dbHelper.getDataBase();
        }
    }

    private static class SingletonHolder { 
        public static OriginFileImpl instance = new OriginFileImpl(); 
    }

    public static synchronized OriginFileImpl getInstance(Context context) {
        mContext = context;
        return SingletonHolder.instance;
    }

    /**
     * Empty data makes no chunk, inserts no row and returns the empty string.
     */
    public synchronized String saveOriginFile(byte[] data) {
        Log.i("保存时data的长度", "length:" + data.length);
        HashMap<Integer, OriginFile> map = getOriginFileListByData(data);
        StringBuilder result = new StringBuilder();
        // Ids are appended in chunk order with # only between them: three chunks stored as rows 7,
        // 8 and 9 give 7#8#9.
        for (int i = 0; i < map.size(); i++) {
            ContentValues values = new ContentValues();
            values.put("data", map.get(i).getData());
            values.put("mapIndex", map.get(i).getIndex());
            long id = db.insert("originFile", null, values);
            result.append(id);
            if (i < map.size() - 1) {
                result.append("#");
            }
            map.get(i).setId(id);
        }
        return result.toString();
    }

    private synchronized HashMap<Integer, OriginFile> getOriginFileListByData(byte[] data) {
        HashMap<Integer, OriginFile> map = new HashMap<>();
        // The chunk count is the length divided by CONTAINER, rounded up: 2,000,000 bytes gives
        // ceil(2.44) = 3 chunks.
        int maxLoop = (int) Math.ceil(data.length / (double)(CONTAINER));
        for (int i = 0; i < maxLoop; i++) {
            // Every chunk is full except possibly the last; in that example the lengths are
            // 819,200, 819,200 and 361,600.
            int length = data.length - i * CONTAINER <= CONTAINER ? data.length - i * CONTAINER : CONTAINER;
            byte[] individualBytes = new byte[length];
            System.arraycopy(data, i * (CONTAINER), individualBytes, 0, individualBytes.length);
            // Base64.DEFAULT puts line breaks into the text, and Base64.decode accepts them when
            // the chunk is read back.
            String str = Base64.encodeToString(individualBytes, Base64.DEFAULT);
            OriginFile originFile = new OriginFile();
            originFile.setData(str);
            originFile.setIndex(i);
            map.put(i, originFile);
        }
        return map;
    }

    public synchronized byte[] getOriginFileByIdArray(String str) {
        String[] idArray = str.split("#");
        HashMap<Integer, OriginFile> map = new HashMap<>();
        for (int i = 0; i < idArray.length; i++) {
            // Each id is looked up on its own, and an id with no row adds nothing to the map.
            Cursor c = db.query("originFile", null, "id = ?", new String[] {String.valueOf(idArray[i])}, null, null, null);
            if (c.moveToNext()) {
                OriginFile originFile = new OriginFile();
                originFile.setIndex(c.getInt(c.getColumnIndex("mapIndex")));
                originFile.setData(c.getString(c.getColumnIndex("data")));
                originFile.setId(c.getLong(c.getColumnIndex("id")));
                // Keyed by mapIndex, so chunk order comes from the stored index and not from the
                // order of ids in the string.
                map.put(originFile.getIndex(), originFile);
            }
            c.close();
        }
        byte[] data = new byte[0];
        // Chunks are joined from index 0 upward, one per map entry.
        for (int i = 0; i < map.size(); i++) {
            data = contact(data, map.get(i), i);//一个一个的加
        }
        Log.i("取出时data的长度", "length:" + data.length);
        return data;
    }

    /**
     * Decodes one chunk and returns a new array holding data followed by that chunk; i is used
     * only in the log message.
     */
    public byte[] contact(byte[] data, OriginFile originFile, int i) {
        byte[] target = Base64.decode(originFile.getData(), Base64.DEFAULT);
        Log.i("取出时data的第" + i + "时", "String的长度：" + originFile.getData().length() + "恢复成数组的长度：" + target.length);
        byte[] addOne = new byte[data.length + target.length];
        System.arraycopy(data, 0, addOne, 0, data.length);
        System.arraycopy(target, 0, addOne, data.length, target.length);
        return addOne;
    }

    public synchronized void deleteById(String id) {
        db.delete("originFile", " id = ? ", new String[] {id}) ;
    }

    public synchronized void delete() {
        db.delete("originFile", null, null);
    }
}
