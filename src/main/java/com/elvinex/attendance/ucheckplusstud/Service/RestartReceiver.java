/*
 * Starts BackgroundAttendService whenever a broadcast reaches this receiver. Calling startService
 * on a service that is already running only delivers another start command to it and does not
 * create a second instance.
 */
package com.elvinex.attendance.ucheckplusstud.Service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives BackgroundAttendService's periodic "RestartReceiver.restart" broadcast and starts the
 * service again; a running service keeps its alarms.
 */
public class RestartReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, BackgroundAttendService.class));
    }
}
