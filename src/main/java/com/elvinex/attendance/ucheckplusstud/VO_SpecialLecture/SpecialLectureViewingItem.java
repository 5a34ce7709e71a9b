/*
 * Carries one special lecture between Android components through a Parcel: its number, name, room,
 * teacher, times and s_lecture_type. writeToParcel writes one int and then six strings.
 * readFromParcel is called from the Parcel constructor that CREATOR uses. It must read them in
 * that exact order, because a Parcel has no field names.
 */
package com.elvinex.attendance.ucheckplusstud.VO_SpecialLecture;

import android.os.Parcel;
import android.os.Parcelable;

public class SpecialLectureViewingItem implements Parcelable {

    public int lecture_no;
    public String curriculum_nm;
    public String room_nm;
    public String teacher_nm;
    public String start_time;
    public String end_time;
    public String s_lecture_type;   // 1: 시간표에서 선택

    public SpecialLectureViewingItem() {}
    public SpecialLectureViewingItem (Parcel parcel) {
        readFromParcel(parcel);
    }

    /**
     * The Parcelable contract needs this; without it Android cannot rebuild the item from a
     * Parcel.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public SpecialLectureViewingItem createFromParcel(Parcel parcel) {
            return new SpecialLectureViewingItem(parcel);
        }

        @Override
        public SpecialLectureViewingItem[] newArray(int i) {
            return new SpecialLectureViewingItem[i];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(lecture_no);
        parcel.writeString(curriculum_nm);
        parcel.writeString(room_nm);
        parcel.writeString(teacher_nm);
        parcel.writeString(start_time);
        parcel.writeString(end_time);
        parcel.writeString(s_lecture_type);
    }

    public void readFromParcel(Parcel parcel) {
        lecture_no = parcel.readInt();
        curriculum_nm = parcel.readString();
        room_nm = parcel.readString();
        teacher_nm = parcel.readString();
        start_time = parcel.readString();
        end_time = parcel.readString();
        // A null string written by writeToParcel comes back as null.
        s_lecture_type = parcel.readString();
    }
}
