package com.elvinex.attendance.ucheckplusstud.VO_QnaBoard;

/**
 * Not Parcelable, so it cannot travel in an Intent directly.
 */
public class QnaReplyDataItem {
    public int replyNo;
    public int bbsNo;
    public String user_no;
    public String reply_contents;
    public String reply_write_user_nm;
    public String reply_write_date;
    public int parent_reply_no; // 자식 댓글일 땐 null, 아니면 부모 댓글 번호 값 가짐
    public String delete_yn;
    public int depth;   // 0, 1
}
