/*
 * Plain mutable holder for one scanned Bluetooth device: text fields start empty, battery life at
 * "-1", and the integer fields at -1 until filled.
 */
package com.elvinex.attendance.ucheckplusstud.Model;

public class FoundBluetoothDevices {

	public String localName = "";
	public String rssi = "";
    public String distance = "";
	public String bluetoothMac = "";
	public String uuid = "";
    public String batteryLife = "-1";

    public int major = -1;
    public int minor = -1;
    public int txPowerLv = -1;
}
