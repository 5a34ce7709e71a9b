/*
 * Caches lecture rows taken from JSON in one SQLite table, where the type column keeps the weekly
 * timetable (0) apart from today's list (1). insertLectureInformation copies each row's known keys
 * into the matching columns inside one transaction. selectTimeTableList and selectTodayLectureList
 * read the rows back in order as item objects, and updateLectureState rewrites one status code of
 * a day row. The three column arrays build both the CREATE TABLE statement and each insert, so a
 * key added to an array gets its column and its copy together. The new column appears only when a
 * version change recreates the table.
 */
package com.elvinex.attendance.ucheckplusstud.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elvinex.attendance.ucheckplusstud.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud.VO_LectureList.AttendanceLectureItem;
import com.elvinex.attendance.ucheckplusstud.VO_LectureList.LectureItem;
import com.elvinex.attendance.ucheckplusstud.VO_TimeTableList.RowChildTableItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Local copy of the week's and today's lectures from getInfo (weekdata: type 0, daydata: type 1).
 * The columns are the JSON keys of a lecture; local_name and b_maddr arrays are stored ";"-joined.
 */
public class LectureSQLiteHelper extends SQLiteOpenHelper {

    private static final String TABLE = "lecture_info";
    /**
     * These are read with optInt, so a missing or non-numeric key stores 0.
     */
    private static final String[] INT_COLUMNS = {"lecture_no", "class_no", "cur_week", "lecture_type"};
    /**
     * These are read with optString, so a missing key stores an empty string, never null. day_week
     * and start_time are TEXT, so queries that order on them compare strings.
     */
    private static final String[] TEXT_COLUMNS = {"day_week", "start_time", "end_time", "attend_smin", "attend_emin",
            "later_min", "out_smin", "out_emin", "curriculum_nm", "room_cd", "room_nm", "teacher_nm", "attend_use_yn",
            "out_check_yn", "auto_attend_yn", "ap_type", "state_cd_attend", "state_cd_middle", "state_cd_leave", "state_cd_cert"};
    /**
     * JSON arrays are joined with ";" by CommonUtil on insert and split on ";" again on read. A
     * row without the array stores an empty string.
     */
    private static final String[] LIST_COLUMNS = {"local_name", "b_maddr"};

    public LectureSQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Also called on an open database to start over: drops and recreates the table.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The columns follow the arrays in order: _id, type, the int columns, the text columns,
        // then the list columns.
        StringBuilder sql = new StringBuilder("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER NOT NULL");
        for (String column : INT_COLUMNS) sql.append(", ").append(column).append(" INTEGER");
        for (String column : TEXT_COLUMNS) sql.append(", ").append(column).append(" TEXT");
        for (String column : LIST_COLUMNS) sql.append(", ").append(column).append(" TEXT");
        // The table is dropped before it is created so that onUpgrade, which calls onCreate,
        // replaces the existing table instead of failing on CREATE TABLE.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        db.execSQL(sql.append(")").toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    public void deleteAllWeekData(SQLiteDatabase db) {
        // Only type 0 rows are removed, so today's rows survive a timetable refresh.
        db.delete(TABLE, "type = ?", new String[]{"0"});
    }

    public void deleteAllDayData(SQLiteDatabase db) {
        // Only type 1 rows are removed, so the weekly timetable is kept.
        db.delete(TABLE, "type = ?", new String[]{"1"});
    }

    /**
     * @param type 0: 주간 데이터(weekdata), 1: 일일 데이터(daydata)
     */
    public boolean insertLectureInformation(SQLiteDatabase db, ArrayList<JSONObject> rows, int type) {
        // Every row goes in under one transaction. If any insert fails, the early return skips
        // setTransactionSuccessful and endTransaction rolls back all rows added by this call, so a
        // failed call leaves no rows from that list.
        db.beginTransaction();
        try {
            for (JSONObject row : rows) {
                ContentValues values = new ContentValues();
                values.put("type", type);
                for (String column : INT_COLUMNS) values.put(column, row.optInt(column));
                for (String column : TEXT_COLUMNS) values.put(column, row.optString(column));
                for (String column : LIST_COLUMNS) {
                    JSONArray list = row.optJSONArray(column);
                    // A missing array is stored as "" rather than null, so the list parsing on
                    // read always gets a string.
                    values.put(column, list == null ? "" : CommonUtil.getSerializedJsonArrayString(list, ";"));
                }
                // insert returns -1 on error. The return inside the try still runs the finally
                // block, which ends the transaction.
                if (db.insert(TABLE, null, values) < 0) return false;
            }
            db.setTransactionSuccessful();
            return true;
        } finally {
            db.endTransaction();
        }
    }

    public ArrayList<RowChildTableItem> selectTimeTableList(SQLiteDatabase db) {
        ArrayList<RowChildTableItem> items = new ArrayList<>();
        // This reads only week rows, sorted by day_week and then start_time as text.
        try (Cursor c = db.query(TABLE, null, "type = ?", new String[]{"0"}, null, null, "day_week, start_time")) {
            while (c.moveToNext()) {
                RowChildTableItem item = new RowChildTableItem();
                item.lecture_no = c.getInt(c.getColumnIndexOrThrow("lecture_no"));
                item.lecture_type = c.getInt(c.getColumnIndexOrThrow("lecture_type"));
                item.day_week = text(c, "day_week");
                item.attend_use_yn = text(c, "attend_use_yn");
                item.auto_attend_yn = text(c, "auto_attend_yn");
                item.curriculum_nm = text(c, "curriculum_nm");
                item.roomNm = text(c, "room_nm");
                item.teacherNm = text(c, "teacher_nm");
                item.lecture_start_time = text(c, "start_time");
                item.lecture_end_time = text(c, "end_time");
                items.add(item);
            }
        }
        return items;
    }

    /**
     * 오늘(일일 데이터)의 강좌 목록, 시작 시간 순.
     */
    public ArrayList<LectureItem> selectTodayLectureList(SQLiteDatabase db) {
        ArrayList<LectureItem> items = new ArrayList<>();
        // Ties on start_time are broken by lecture_no and then class_no, so the list keeps the
        // same order between reloads.
        try (Cursor c = db.query(TABLE, null, "type = ?", new String[]{"1"}, null, null, "start_time, lecture_no, class_no")) {
            while (c.moveToNext()) {
                // Every row becomes an AttendanceLectureItem, even though the list is typed as
                // LectureItem. AttendanceCheckFragment relies on this when it casts the items
                // back.
                AttendanceLectureItem item = new AttendanceLectureItem();
                item.type = 0;
                item.lecture_no = c.getInt(c.getColumnIndexOrThrow("lecture_no"));
                item.class_no = c.getInt(c.getColumnIndexOrThrow("class_no"));
                item.cur_week = c.getInt(c.getColumnIndexOrThrow("cur_week"));
                item.lecture_type = c.getInt(c.getColumnIndexOrThrow("lecture_type"));
                item.curriculum_nm = text(c, "curriculum_nm");
                item.teacher_nm = text(c, "teacher_nm");
                item.room_cd = text(c, "room_cd");
                item.room_nm = text(c, "room_nm");
                item.start_time = text(c, "start_time");
                item.end_time = text(c, "end_time");
                item.attend_smin = text(c, "attend_smin");
                item.attend_emin = text(c, "attend_emin");
                item.later_min = text(c, "later_min");
                item.out_smin = text(c, "out_smin");
                item.out_emin = text(c, "out_emin");
                item.attend_use_yn = text(c, "attend_use_yn");
                item.out_check_yn = text(c, "out_check_yn");
                item.auto_attend_yn = text(c, "auto_attend_yn");
                item.ap_type = text(c, "ap_type");
                // The ";"-joined text is split back into lists. An empty column comes from a
                // lecture that had no such array.
                item.local_name = CommonUtil.getArrayListFromSerializedJsonString(text(c, "local_name"), ";");
                item.b_maddr = CommonUtil.getArrayListFromSerializedJsonString(text(c, "b_maddr"), ";");
                item.state_cd_attend = text(c, "state_cd_attend");
                item.state_cd_middle = text(c, "state_cd_middle");
                item.state_cd_leave = text(c, "state_cd_leave");
                item.state_cd_cert = text(c, "state_cd_cert");
                items.add(item);
            }
        }
        return items;
    }

    /**
     * 출석 처리 결과로 오늘 강좌 하나의 상태 코드를 바꾼다.
     * @param stateColumn state_cd_attend, state_cd_middle, state_cd_leave 또는 state_cd_cert
     */
    public boolean updateLectureState(SQLiteDatabase db, int lectureNo, int classNo, int curWeek, String stateColumn, String stateCode) {
        // stateColumn is used as a column name, not as a bound value, so it must be one of the
        // four state columns in TEXT_COLUMNS.
        ContentValues values = new ContentValues();
        values.put(stateColumn, stateCode);
        // Only day rows (type 1) change, matched on lecture_no, class_no and cur_week together.
        // The result is false when no row matched.
        return db.update(TABLE, values, "type = 1 AND lecture_no = ? AND class_no = ? AND cur_week = ?",
                new String[]{String.valueOf(lectureNo), String.valueOf(classNo), String.valueOf(curWeek)}) > 0;
    }

    /**
     * SQL NULL becomes "", so item fields are never null. getColumnIndexOrThrow throws if the
     * column is not in the table.
     */
    private static String text(Cursor c, String column) {
        String value = c.getString(c.getColumnIndexOrThrow(column));
        return value == null ? "" : value;
    }
}
