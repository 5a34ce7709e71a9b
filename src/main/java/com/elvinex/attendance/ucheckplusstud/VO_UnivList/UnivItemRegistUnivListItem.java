/*
 * Holds one university's code, names, URLs, contacts and feature flags as strings, most flags
 * ending in _yn. Its constructor sets type to 0. isSelect is an int field, so Java starts it at 0
 * and a new row begins unselected.
 */
package com.elvinex.attendance.ucheckplusstud.VO_UnivList;

/**
 * One university (customer) from the customer list. isSelect is 0 when the row is not selected.
 */
public class UnivItemRegistUnivListItem extends RegistUnivListItem {
    public String customer_code;
    public String customer_name;
    public String customer_url;
    public String customer_ename;
    public String mobile_open_yn;
    public String customer_contacts;
    public String kakao_pf_yn;
    public String kakao_pf_url;
    public String fingerprint_use_yn;
    public String authcode_use_yn;
    public String home_url;
    public String pro_native_yn;
    public String quiz_yn;
    public String quiz_url;
    public int isSelect;

    public UnivItemRegistUnivListItem() {
        type = 0;
    }
}
