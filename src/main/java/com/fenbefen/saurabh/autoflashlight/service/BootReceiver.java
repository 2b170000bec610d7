package com.fenbefen.saurabh.autoflashlight.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives BOOT_COMPLETED once AlamService.scheduleAlarm has enabled it, and schedules the alarm
 * again so the automatic torch keeps working after a restart.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        new AlamService().scheduleAlarm(context);
    }
}
