/*
 * Base Q&A list row that carries only the row-kind type and flattens it as one int.
 * QnaArticleRowItem adds its article fields after this int.
 */
package com.elvinex.attendance.ucheckplusstud.VO_QnaBoard;

import android.os.Parcel;
import android.os.Parcelable;

public class QnaItem implements Parcelable{

    public QnaItem() {}

    public QnaItem (Parcel parcel) {
        readFromParcel(parcel);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public QnaItem createFromParcel(Parcel parcel) {
            return new QnaItem(parcel);
        }

        @Override
        public QnaItem[] newArray(int i) {
            return new QnaItem[i];
        }
    };

    /**
     * -1 marks a row whose kind was never set; writeToParcel sends it unchanged.
     */
    public int type = -1;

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
