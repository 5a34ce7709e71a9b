/*
 * One detected beacon: name, address, uuid and signal strength as strings, with major, minor and
 * transmit power as ints.
 */
package com.elvinex.attendance.ucheckplusstud.VO_BeaconScan;

public class BeaconScanListItem extends BeaconScanItem {

    public BeaconScanListItem() {}

    public String localName;
    public String macAddress;
    public String uuid;
    public String rssi;     // dBm, as a digit string
    public int major;
    public int minor;
    public int txPower;
}
