/*
 * A board article row with a number, title, writer, date, notice flag and reply count, flattened
 * through a Parcel after the inherited type. Ints and strings are interleaved in the stream, so
 * writeToParcel and readFromParcel must keep the same sequence. The last value, reply_count, is an
 * int read after four strings.
 */
package com.elvinex.attendance.ucheckplusstud.VO_QnaBoard;

import android.os.Parcel;
import android.os.Parcelable;

public class QnaArticleRowItem extends QnaItem implements Parcelable {

    public QnaArticleRowItem() {}

    /**
     * Field initializers such as bbs_no = 0 run before this body, so readFromParcel then
     * overwrites them with the values from the parcel.
     */
    public QnaArticleRowItem (Parcel parcel) {
        readFromParcel(parcel);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public QnaArticleRowItem createFromParcel(Parcel parcel) {
            return new QnaArticleRowItem(parcel);
        }

        @Override
        public QnaArticleRowItem[] newArray(int i) {
            return new QnaArticleRowItem[i];
        }
    };


    /**
     * Zero until it is assigned or read from a parcel.
     */
    public int bbs_no = 0;
    public String bbs_title;
    public String write_user_nm;
    public String write_date;
    public String notice_yn;    // 일반 사용자 이용시 y, n (면담예약 공지)
    public int reply_count;     // 글의 댓글 수


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(type);
        parcel.writeInt(bbs_no);
        parcel.writeString(bbs_title);
        parcel.writeString(write_user_nm);
        parcel.writeString(write_date);
        parcel.writeString(notice_yn);
        parcel.writeInt(reply_count);
    }

    @Override
    public void readFromParcel(Parcel parcel) {
        type = parcel.readInt();
        bbs_no = parcel.readInt();
        bbs_title = parcel.readString();
        write_user_nm = parcel.readString();
        write_date = parcel.readString();
        notice_yn = parcel.readString();
        reply_count = parcel.readInt();
    }

}
