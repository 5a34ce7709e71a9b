/*
 * Base quiz row holding only the row-kind type. ListQuizItem, QuestionItem and QuizStatItem extend
 * it, and each writes type as the first int of its parcel.
 */
package com.elvinex.attendance.ucheckplusstud.VO_Quiz;

import android.os.Parcel;
import android.os.Parcelable;

public class QuizItem implements Parcelable {

    public QuizItem() {}

    public QuizItem (Parcel parcel) {
        readFromParcel(parcel);
    }

    /**
     * Rebuilds just the type, so parcels written by a subclass must be read through that
     * subclass's own CREATOR.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public QuizItem createFromParcel(Parcel parcel) {
            return new QuizItem(parcel);
        }

        @Override
        public QuizItem[] newArray(int i) {
            return new QuizItem[i];
        }
    };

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
