/*
 * Checks the two ways the service chain starts outside the activity. Firing the alarm's
 * PendingIntent must start Scheduling_Service while a wake lock is held, and handling that intent
 * must release the lock. A BOOT_COMPLETED broadcast must set the RTC_WAKEUP alarm again after a
 * restart has cleared it.
 */
package com.fenbefen.saurabh.autoflashlight.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.hardware.Sensor;
import android.os.Looper;

import com.fenbefen.saurabh.autoflashlight.Device;
import com.fenbefen.saurabh.autoflashlight.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmAndBootTest
{
    private static ShadowAlarmManager alarms()
    {
        return shadowOf(Device.app().getSystemService(AlarmManager.class));
    }

    @Test
    public void alarmStartsTheServiceUnderAWakeLockThatTheServiceReleases() throws Exception
    {
        Device.give(2, true, Sensor.TYPE_LIGHT);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Starts made during launch are cleared so the next started service is the one the alarm
        // causes.
        shadowOf(Device.app()).clearStartedServices();

        // Sending the PendingIntent delivers its saved intent to AlamService; idling runs that
        // delivery, which starts the service.
        alarms().getScheduledAlarms().get(0).operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(Device.app()).getNextStartedService();
        assertEquals(Scheduling_Service.class.getName(), started.getComponent().getClassName());
        // The lock is still held after the alarm side returns, so releasing it is left to the
        // service.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // onHandleIntent is called directly on the intent the alarm started, and handling it must
        // release the same latest lock.
        Robolectric.buildService(Scheduling_Service.class).create().get().onHandleIntent(started);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void bootSchedulesTheAlarmAgain()
    {
        new AlamService().scheduleAlarm(Device.app());
        // A restart clears the alarms.
        Device.app().getSystemService(AlarmManager.class).cancel(alarms().getScheduledAlarms().get(0).operation);
        assertEquals(0, alarms().getScheduledAlarms().size());

        // The broadcast reaches BootReceiver only because scheduleAlarm above enabled it; the idle
        // delivers it.
        Device.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(AlarmManager.RTC_WAKEUP, alarms().getScheduledAlarms().get(0).getType());
    }
}
