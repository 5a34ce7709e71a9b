/*
 * A per-question statistics row holding a problem number, an answer count and an answer flag,
 * flattened through a Parcel after the inherited type. The stream is three ints and then one
 * string: type, problem_no, answer_cnt, answer_yn.
 */
package com.elvinex.attendance.ucheckplusstud.VO_Quiz;

import android.os.Parcel;
import android.os.Parcelable;

public class QuizStatItem extends QuizItem implements Parcelable {

    public QuizStatItem() {}

    public QuizStatItem (Parcel parcel) {
        // The no-argument QuizItem constructor runs first, then this class's own readFromParcel
        // fills the fields.
        readFromParcel(parcel);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public QuizStatItem createFromParcel(Parcel parcel) {
            return new QuizStatItem(parcel);
        }

        @Override
        public QuizStatItem[] newArray(int i) {
            return new QuizStatItem[i];
        }
    };

    public int problem_no;
    public int answer_cnt;
    public String answer_yn;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // readFromParcel depends on this exact order of three ints before the string; inserting a
        // field in the middle shifts every later read.
        parcel.writeInt(type);
        parcel.writeInt(problem_no);
        parcel.writeInt(answer_cnt);
        parcel.writeString(answer_yn);
    }

    @Override
    public void readFromParcel(Parcel parcel) {
        type = parcel.readInt();
        problem_no = parcel.readInt();
        answer_cnt = parcel.readInt();
        answer_yn = parcel.readString();
    }

}
