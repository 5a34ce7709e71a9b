/*
 * A quiz question row holding a selection flag, a question number and text, and two answer flag
 * strings, flattened through a Parcel after the inherited type. The two ints follow type, then the
 * three strings, and readFromParcel restores them in that same order.
 */
package com.elvinex.attendance.ucheckplusstud.VO_Quiz;

import android.os.Parcel;
import android.os.Parcelable;

public class QuestionItem extends QuizItem implements Parcelable{

    public QuestionItem() {}

    /**
     * After the implicit QuizItem no-argument constructor, the overriding readFromParcel fills all
     * six values.
     */
    public QuestionItem (Parcel parcel) {
        readFromParcel(parcel);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public QuestionItem createFromParcel(Parcel parcel) {
            return new QuestionItem(parcel);
        }

        @Override
        public QuestionItem[] newArray(int i) {
            return new QuestionItem[i];
        }
    };


    public int is_checked; // 선택 O/X
    public int question_no; // 교수, 학생
    public String question_msg; // 교수, 학생
    // 학생용
    public String stud_answer_yn; // 학생용
    public String answer_yn;    // 교수용


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(type);
        // is_checked travels as a plain int; readFromParcel reads it back second, right after
        // type.
        parcel.writeInt(is_checked);
        parcel.writeInt(question_no);
        parcel.writeString(question_msg);
        // Either answer flag may be null; writeString and readString carry null through.
        parcel.writeString(stud_answer_yn);
        parcel.writeString(answer_yn);

    }

    @Override
    public void readFromParcel(Parcel parcel) {
        type = parcel.readInt();
        is_checked = parcel.readInt();
        question_no = parcel.readInt();
        question_msg = parcel.readString();
        stud_answer_yn = parcel.readString();
        answer_yn = parcel.readString();
    }
}
