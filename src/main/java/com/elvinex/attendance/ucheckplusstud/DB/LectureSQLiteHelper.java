package com.elvinex.attendance.ucheckplusstud.DB;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elvinex.attendance.ucheckplusstud.VO_TimeTableList.RowChildTableItem;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Local copy of the week's and today's lectures from getInfo.
 */
public class LectureSQLiteHelper extends SQLiteOpenHelper {

    public LectureSQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void deleteAllWeekData(SQLiteDatabase db) {
    }

    public void deleteAllDayData(SQLiteDatabase db) {
    }

    /**
     * @param type 0: 주간 데이터(weekdata), 1: 일일 데이터(daydata)
     */
    public boolean insertLectureInformation(SQLiteDatabase db, ArrayList<JSONObject> rows, int type) {
        return false;
    }

    public ArrayList<RowChildTableItem> selectTimeTableList(SQLiteDatabase db) {
        return new ArrayList<>();
    }
}
