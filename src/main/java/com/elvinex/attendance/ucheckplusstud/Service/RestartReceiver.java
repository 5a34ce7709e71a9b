package com.elvinex.attendance.ucheckplusstud.Service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives BackgroundAttendService's periodic "RestartReceiver.restart" broadcast.
 */
public class RestartReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
