/*
 * Pairs a reason code with its display text as one selectable entry and flattens both strings
 * through a Parcel. Unlike the list row classes it has no type field, so its Parcel form is just
 * the two strings, code first.
 */
package com.elvinex.attendance.ucheckplusstud.VO_ObjectionCode;

import android.os.Parcel;
import android.os.Parcelable;

public class ObjectionReasonSpinnerItem implements Parcelable {

    ///  이의제기 요청 사유 코드/텍스트
    public String objectionReasonCode;
    public String objectionReasonString;

    public ObjectionReasonSpinnerItem() {}
    public ObjectionReasonSpinnerItem (Parcel parcel) {
        readFromParcel(parcel);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public ObjectionReasonSpinnerItem createFromParcel(Parcel parcel) {
            return new ObjectionReasonSpinnerItem(parcel);
        }

        @Override
        public ObjectionReasonSpinnerItem[] newArray(int i) {
            return new ObjectionReasonSpinnerItem[i];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Either string may be null, since writeString and readString carry null through.
        // readFromParcel must read them back in this same code-then-text order.
        parcel.writeString(objectionReasonCode);
        parcel.writeString(objectionReasonString);
    }

    public void readFromParcel(Parcel parcel) {
        objectionReasonCode = parcel.readString();
        objectionReasonString = parcel.readString();
    }
}
