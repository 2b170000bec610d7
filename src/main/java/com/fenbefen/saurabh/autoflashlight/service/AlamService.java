package com.fenbefen.saurabh.autoflashlight.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import java.util.Calendar;

/**
 * Receiver fired by its own repeating alarm; each broadcast starts Scheduling_Service under a wake
 * lock.
 */
public class AlamService extends WakefulBroadcastReceiver   {
    private AlarmManager alarmManager;
    private PendingIntent alarmIntent;

    public boolean isServiceRunning(Context context) {
        boolean isRunning = false;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE places no cap on how many running services are listed.
        for (ActivityManager.RunningServiceInfo serviceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Matched by fully qualified class name, so renaming or moving Scheduling_Service
            // makes this always false.
            if ("com.fenbefen.saurabh.autoflashlight.service.Scheduling_Service".equals(serviceInfo.service.getClassName())) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    public void scheduleAlarm(Context context) {
        // Get the AlarmManager Service
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Create an Intent to broadcast to this receiver
        Intent intent = new Intent(context, AlamService.class);

        // Create a PendingIntent that holds the broadcast Intent
        alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        // Set repeating starting now, with a 1 ms interval
        Calendar cal = Calendar.getInstance();
        // With an inexact repeating alarm the system may batch and defer firings, so the real
        // spacing is set by the platform, not by the 1 ms value.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), 1, alarmIntent);

        // Enable BootReceiver
        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        PackageManager pm = context.getPackageManager();

        // DONT_KILL_APP keeps the process alive while the component state changes.
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        // trying to start the service
        Intent background_service = new Intent(context, Scheduling_Service.class);

        // The service is started whether or not it is already running.
        if (!isServiceRunning(context)) {
            startWakefulService(context,background_service);
        }else  startWakefulService(context,background_service);

    }
}
