package com.elvinex.attendance.ucheckplusstud.DB;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseArray;

/**
 * Failed attendance checks, each stored as the Base64 of an encrypted, serialized AttendanceLog,
 * until they are sent again.
 */
public class AttendFailedLogSQLiteHelper extends SQLiteOpenHelper {

    public AttendFailedLogSQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insertLog(SQLiteDatabase db, String log) {
    }

    /**
     * @return the stored logs by row key
     */
    public SparseArray<String> selectLog(SQLiteDatabase db) {
        return new SparseArray<>();
    }

    public boolean deleteLog(SQLiteDatabase db, int key) {
        return false;
    }
}
