/*
 * Saves and reads HsyzProject entries in the hsyzProjectInfo table: saveProjects inserts each
 * project of a list as a new row, queryProjects returns all rows, and delete clears them. Methods
 * are synchronized and share a static database handle opened on first construction.
 */
package cn.com.quavilia.rsmultipleserverupload.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.com.quavilia.rsmultipleserverupload.base.RSApplication;
import cn.com.quavilia.rsmultipleserverupload.domain.HsyzProject;
import cn.com.quavilia.rsmultipleserverupload.utils.DbHelper;

import java.util.ArrayList;
import java.util.List;

public class ProjectImpl {
    private static Context mContext;
    private static DbHelper dbHelper;
    private static SQLiteDatabase db;
    private ProjectImpl() {
        // getInstance stores its argument before the holder is read, so this fallback to
        // RSApplication.instance applies only when that argument was null.
        if (mContext == null) {
            mContext = RSApplication.instance;
        }
        if (db == null) {
            dbHelper = new DbHelper(mContext, "RSMultipleServerUpload", null, 25);
            db = dbHelper.getDataBase();
        }
    }

    private static class SingletonHolder { 
        protected static ProjectImpl instance = new ProjectImpl(); 
    }

    public static synchronized ProjectImpl getInstance(Context context) {
        mContext = context;
        return SingletonHolder.instance;
    }

    /**
     * A null or empty list does nothing. Otherwise each project becomes a new row with no check
     * against existing ones, so saving the same list twice stores it twice.
     */
    public synchronized void saveProjects(List<HsyzProject> list) {
        if (list == null || list.size() == 0) {
            return;
        }
        ContentValues values;
        for (HsyzProject project : list) {
            values = new ContentValues();
            values.put("sgbwName"                 , project.sgbwName);
            values.put("sydate"                   , project.sydate);
            values.put("SYLX"                     , project.SYLX);
            values.put("createTime"               , project.createTime);
            values.put("projectName"              , project.projectName);
            values.put("rwdno"                    , project.rwdno);
            db.insert("hsyzProjectInfo", null, values);
        }
    }

    public synchronized List<HsyzProject> queryProjects() {
        // No ordering is given, so rows come back in whatever order the database returns them.
        Cursor c = db.query("hsyzProjectInfo", null, null, null, null, null, null);
        HsyzProject project;
        List<HsyzProject> list = new ArrayList<>();
        while (c.moveToNext()) {
            project = new HsyzProject();
            project.sgbwName = c.getString(c.getColumnIndex("sgbwName"));
            project.sydate = c.getString(c.getColumnIndex("sydate"));
            project.SYLX = c.getString(c.getColumnIndex("SYLX"));
            project.createTime = c.getString(c.getColumnIndex("createTime"));
            project.projectName = c.getString(c.getColumnIndex("projectName"));
            project.rwdno = c.getString(c.getColumnIndex("rwdno"));
            list.add(project);
        }
        c.close();
        return list;
    }
    /**
     * Removes every stored project at once.
     */
    public synchronized void delete() {
        db.delete("hsyzProjectInfo", null, null);
    }
}
