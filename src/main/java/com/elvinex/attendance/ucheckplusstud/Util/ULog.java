/*
 * Sends error, info and debug messages to Logcat under one tag. String.valueOf turns a null
 * message into the text "null" instead of passing null to Log.
 */
package com.elvinex.attendance.ucheckplusstud.Util;

import android.util.Log;

/**
 * Logcat wrapper with one fixed tag for the whole app.
 */
public class ULog {
    private static final String TAG = "Attendance";

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }
}
