/*
 * Holds a beacon's ap_type, local_address and mac_address as plain strings.
 */
package com.elvinex.attendance.ucheckplusstud.VO_TestBeaconInfo;

/**
 * One test beacon from the version check's m_beacon array.
 */
public class TestBeaconItem {
    public String ap_type;
    public String local_address;
    public String mac_address;
}
