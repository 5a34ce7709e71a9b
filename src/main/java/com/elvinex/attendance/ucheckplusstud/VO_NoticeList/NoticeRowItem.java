/*
 * A notice list row carrying a number, read flag, notice type, title, date and attachment flag,
 * flattened through a Parcel. writeToParcel and readFromParcel walk the same seven values in the
 * same order, starting with the inherited type.
 */
package com.elvinex.attendance.ucheckplusstud.VO_NoticeList;

import android.os.Parcel;
import android.os.Parcelable;

public class NoticeRowItem extends NoticeItem implements Parcelable{

    public NoticeRowItem() {}

    /**
     * Runs the no-argument NoticeItem constructor implicitly, then this class's overriding
     * readFromParcel fills all seven fields.
     */
    public  NoticeRowItem(Parcel parcel){
        readFromParcel(parcel);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public NoticeRowItem createFromParcel(Parcel parcel) {
            return new NoticeRowItem(parcel);
        }

        @Override
        public NoticeRowItem[] newArray(int i) {
            return new NoticeRowItem[i];
        }
    };

    public int notify_no;
    public int read_yn;     // 0: 미확인, 1: 확인
    public String notify_type;
    public String notify_title;
    public String notify_date;
    public String file_yn;  // 0: 파일없음, 1: 파일있음

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Reordering or adding a write here needs the same change in readFromParcel, or every
        // later field is read from the wrong position.
        parcel.writeInt(type);
        parcel.writeInt(notify_no);
        parcel.writeInt(read_yn);
        parcel.writeString(notify_type);
        parcel.writeString(notify_title);
        parcel.writeString(notify_date);
        parcel.writeString(file_yn);
    }

    @Override
    public void readFromParcel(Parcel parcel) {
        type = parcel.readInt();
        notify_no = parcel.readInt();
        read_yn = parcel.readInt();
        notify_type = parcel.readString();
        notify_title = parcel.readString();
        notify_date = parcel.readString();
        file_yn = parcel.readString();
    }
}
