/*
 * Base of beacon scan list rows; its type field tells row kinds apart.
 */
package com.elvinex.attendance.ucheckplusstud.VO_BeaconScan;

public class BeaconScanItem {
    public int type = -1;   // 0(비콘)

    public BeaconScanItem() {}
}
