/*
 * A quiz list row with a number, title, grading flag, expiry, collection status, answer count,
 * lecture name and room name, flattened through a Parcel after the inherited type. The stream
 * order differs from the field order: quiz_title is written before grade_yn, and readFromParcel
 * follows the stream, not the declarations.
 */
package com.elvinex.attendance.ucheckplusstud.VO_Quiz;

import android.os.Parcel;
import android.os.Parcelable;

// 퀴즈 목록 조회(학생)
public class ListQuizItem extends QuizItem implements Parcelable{

    public ListQuizItem() {}

    /**
     * Uses the implicit no-argument QuizItem constructor, then the overriding readFromParcel fills
     * all nine values.
     */
    public ListQuizItem (Parcel parcel) {
        readFromParcel(parcel);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public ListQuizItem createFromParcel(Parcel parcel) {
            return new ListQuizItem(parcel);
        }

        @Override
        public ListQuizItem[] newArray(int i) {
            return new ListQuizItem[i];
        }
    };

    public int quiz_no;
    public String grade_yn; // y, n
    public String quiz_title;
    public String expired_date;
    public int collect_status;  // 교수 - 3: : 퀴즈 자료 정상 제출, 2: 게시물 존재 + 퀴즈 확인 0개, 1: 존재하지 않은 게시물 (없어진 게시물), 0: 에러
                                // 학생 - 2: 현재 시간(서버시간)이 퀴즈 유효 시간 넘음, 1: 유효한 값
    public int answer_cnt;
    public String lecture_nm;   // 강의명
    public String room_nm;      // 강의실 명


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The stream order is type, quiz_no, quiz_title, grade_yn, expired_date, collect_status,
        // answer_cnt, lecture_nm, room_nm. readFromParcel reads exactly that sequence, so any
        // change must be made on both sides.
        parcel.writeInt(type);
        parcel.writeInt(quiz_no);
        parcel.writeString(quiz_title);
        parcel.writeString(grade_yn);
        parcel.writeString(expired_date);
        parcel.writeInt(collect_status);
        parcel.writeInt(answer_cnt);
        parcel.writeString(lecture_nm);
        parcel.writeString(room_nm);

    }

    @Override
    public void readFromParcel(Parcel parcel) {
        type = parcel.readInt();
        quiz_no = parcel.readInt();
        quiz_title = parcel.readString();
        grade_yn = parcel.readString();
        expired_date = parcel.readString();
        collect_status = parcel.readInt();
        answer_cnt = parcel.readInt();
        lecture_nm = parcel.readString();
        room_nm = parcel.readString();
    }
}
