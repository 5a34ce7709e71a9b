/*
 * Keeps failed attendance checks in one SQLite table until they can be sent again. insertLog
 * appends a row, selectLog reads every row into a SparseArray keyed by row id, and deleteLog
 * removes one row by that id. Callers open the database and pass it in, so the helper keeps no
 * connection state. A change of schema version drops every stored log instead of migrating it.
 */
package com.elvinex.attendance.ucheckplusstud.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseArray;

/**
 * Failed attendance checks, each stored as the Base64 of an encrypted, serialized AttendanceLog,
 * until they are sent again.
 */
public class AttendFailedLogSQLiteHelper extends SQLiteOpenHelper {

    private static final String TABLE = "log_list";

    public AttendFailedLogSQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Also called on an open database to start over: drops and recreates the table.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        // AUTOINCREMENT stops SQLite from reusing the ids of deleted rows, so a key from selectLog
        // keeps naming the same log.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, log TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    public void insertLog(SQLiteDatabase db, String log) {
        ContentValues values = new ContentValues();
        values.put("log", log);
        db.insertOrThrow(TABLE, null, values);
    }

    /**
     * @return the stored logs by row key
     */
    public SparseArray<String> selectLog(SQLiteDatabase db) {
        SparseArray<String> logs = new SparseArray<>();
        // Rows come back oldest first, and c.getInt(0) reads the id as an int.
        try (Cursor c = db.query(TABLE, new String[]{"_id", "log"}, null, null, null, null, "_id")) {
            while (c.moveToNext()) {
                logs.put(c.getInt(0), c.getString(1));
            }
        }
        return logs;
    }

    public boolean deleteLog(SQLiteDatabase db, int key) {
        // This is false when no row had that key, for example when it was already deleted.
        return db.delete(TABLE, "_id = ?", new String[]{String.valueOf(key)}) > 0;
    }
}
