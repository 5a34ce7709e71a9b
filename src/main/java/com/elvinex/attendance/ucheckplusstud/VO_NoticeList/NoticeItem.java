/*
 * Base notice list row whose only state is the row-kind type, flattened as a single int through a
 * Parcel. NoticeRowItem extends it and also writes type as its first int, so both share the same
 * leading value in the stream.
 */
package com.elvinex.attendance.ucheckplusstud.VO_NoticeList;

import android.os.Parcel;
import android.os.Parcelable;

public class NoticeItem implements Parcelable {
    public int type = -1;   // 0(header or error), 1(title + content), 2(row)

    public NoticeItem() {}
    public NoticeItem (Parcel parcel) {
        readFromParcel(parcel);
    }

    /**
     * Rebuilds only the type field, so data written by a NoticeRowItem must be read through
     * NoticeRowItem's own CREATOR; read here, the row fields would be left unread.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public NoticeItem createFromParcel(Parcel parcel) {
            return new NoticeItem(parcel);
        }

        @Override
        public NoticeItem[] newArray(int i) {
            return new NoticeItem[i];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(type);
    }

    public void readFromParcel(Parcel parcel) {
        type = parcel.readInt();
    }
}
