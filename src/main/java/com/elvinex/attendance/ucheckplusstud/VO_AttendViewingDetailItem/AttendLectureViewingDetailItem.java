/*
 * Carries one week's attendance detail between Android components through a Parcel. writeToParcel
 * writes the four strings in a fixed order. readFromParcel, called by the Parcel constructor that
 * CREATOR uses, reads them back in that same order.
 */
package com.elvinex.attendance.ucheckplusstud.VO_AttendViewingDetailItem;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One week of a lecture's attendance detail, the target of an objection.
 */
public class AttendLectureViewingDetailItem implements Parcelable {

    public AttendLectureViewingDetailItem() {}
    public AttendLectureViewingDetailItem (Parcel parcel) {
        readFromParcel(parcel);
    }

    public String class_no;
    public String lecture_week;
    public String attend_type;
    public String objection_status;

    /**
     * The Parcelable contract needs this static CREATOR; without it the item cannot be rebuilt
     * from a Parcel.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public AttendLectureViewingDetailItem createFromParcel(Parcel parcel) {
            return new AttendLectureViewingDetailItem(parcel);
        }

        @Override
        public AttendLectureViewingDetailItem[] newArray(int i) {
            return new AttendLectureViewingDetailItem[i];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(class_no);
        parcel.writeString(lecture_week);
        parcel.writeString(attend_type);
        parcel.writeString(objection_status);
    }

    /**
     * Reads must follow writeToParcel's order exactly, because a Parcel carries no field names.
     */
    public void readFromParcel(Parcel parcel) {
        class_no = parcel.readString();
        lecture_week = parcel.readString();
        attend_type = parcel.readString();
        objection_status = parcel.readString();
    }
}
