/*
 * Carries one timetable lecture between Android components through a Parcel, with its schedule,
 * room, teacher, attendance flags and beacon lists. The Parcel constructor, reached through
 * CREATOR, calls readFromParcel. That method must read two ints and then ten strings in exactly
 * the order writeToParcel writes them. A new field has to go in at the same place in both methods,
 * or every later field shifts.
 */
package com.elvinex.attendance.ucheckplusstud.VO_AttendViewingList;

import android.os.Parcel;
import android.os.Parcelable;

public class AttendLectureViewingItem implements Parcelable {

    public int lecture_no;
    public int lecture_type;
    public String attend_use_yn;
    public String lecture_start_time;
    public String lecture_end_time;
    public String curriculum_nm;
    public String day_week;
    public String roomNm;
    public String teacherNm;
    public String auto_attend_yn;
    /**
     * ";"-separated lists. local_name_arr starts empty because TestBeaconFragment appends to it.
     */
    public String b_maddr;
    public String local_name_arr = "";

    public AttendLectureViewingItem() {}
    public AttendLectureViewingItem (Parcel parcel) {
        readFromParcel(parcel);
    }

    /**
     * The Parcelable contract needs this; newArray only sizes the array and leaves its entries
     * null.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public AttendLectureViewingItem createFromParcel(Parcel parcel) {
            return new AttendLectureViewingItem(parcel);
        }

        @Override
        public AttendLectureViewingItem[] newArray(int i) {
            return new AttendLectureViewingItem[i];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The two ints go first; readFromParcel takes them back with readInt in the same order.
        parcel.writeInt(lecture_no);
        parcel.writeInt(lecture_type);
        parcel.writeString(attend_use_yn);
        parcel.writeString(lecture_start_time);
        parcel.writeString(lecture_end_time);
        parcel.writeString(curriculum_nm);
        parcel.writeString(day_week);
        parcel.writeString(roomNm);
        parcel.writeString(teacherNm);
        parcel.writeString(auto_attend_yn);
        parcel.writeString(b_maddr);
        parcel.writeString(local_name_arr);
    }

    public void readFromParcel(Parcel parcel) {
        lecture_no = parcel.readInt();
        lecture_type = parcel.readInt();
        attend_use_yn = parcel.readString();
        lecture_start_time = parcel.readString();
        lecture_end_time = parcel.readString();
        curriculum_nm = parcel.readString();
        day_week = parcel.readString();
        roomNm = parcel.readString();
        teacherNm = parcel.readString();
        auto_attend_yn = parcel.readString();
        b_maddr = parcel.readString();
        // A null written for local_name_arr comes back as null here and replaces the empty
        // default.
        local_name_arr = parcel.readString();
    }
}
