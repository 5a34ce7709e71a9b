/*
 * A quiz filter choice pairing a status code with its title, flattened through a Parcel as an int
 * and then a string. It stands alone rather than extending QuizItem, so no type value comes ahead
 * of the status.
 */
package com.elvinex.attendance.ucheckplusstud.VO_Quiz;

import android.os.Parcel;
import android.os.Parcelable;

public class QuizFilterItem implements Parcelable {

    public QuizFilterItem() {}

    public QuizFilterItem (Parcel parcel) {
        readFromParcel(parcel);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public QuizFilterItem createFromParcel(Parcel parcel) {
            return new QuizFilterItem(parcel);
        }

        @Override
        public QuizFilterItem[] newArray(int i) {
            return new QuizFilterItem[i];
        }
    };

    public int quizStatus;  // 퀴즈 상태 (0: 임시 저장 퀴즈, 1: 현재 진행 중인 퀴즈, 2: 종료된 퀴즈)
    public String quizFilterTitle;


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // readFromParcel reads the int first; swapping these writes would misread the stream.
        parcel.writeInt(quizStatus);
        parcel.writeString(quizFilterTitle);
    }

    public void readFromParcel(Parcel parcel) {
        quizStatus = parcel.readInt();
        quizFilterTitle = parcel.readString();
    }

}
