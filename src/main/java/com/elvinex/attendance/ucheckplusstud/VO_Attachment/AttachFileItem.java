/*
 * Plain holder for one attachment's number, id and name, read through its public fields.
 */
package com.elvinex.attendance.ucheckplusstud.VO_Attachment;

public class AttachFileItem {
    public int type = -1;   // 0(파일)

    public AttachFileItem() {}

    public String fileNo;
    public String fileId;
    public String fileName;
}
