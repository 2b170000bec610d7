/*
 * Drives MainActivity under Robolectric on a device built by Device.give, then checks the screen's
 * texts and view visibility, the saved preferences, the started Scheduling_Service, the
 * notification, the alarm with its boot receiver, and the torch state of cameras "0" (rear) and
 * "1" (front). Each test first gives the shadow device its cameras, flash feature and sensors,
 * launches the activity through setup, and then acts through the small helpers that click buttons,
 * toggle switches or press dialog buttons. Clicks and dialog buttons idle the main looper before
 * the asserts run; switch toggles are checked without an idle.
 */
package com.fenbefen.saurabh.autoflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.fenbefen.saurabh.autoflashlight.service.AlamService;
import com.fenbefen.saurabh.autoflashlight.service.BootReceiver;
import com.fenbefen.saurabh.autoflashlight.service.Scheduling_Service;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /** A camera manager whose front camera (id "1") can't be lit, as when another app holds it. */
    @Implements(CameraManager.class)
    public static class ShadowFrontHeldCameraManager extends ShadowCameraManager
    {
        /**
         * Requests for camera "0", and any request to turn camera "1" off, go to the normal
         * shadow, so lighting the front camera is the only request that throws.
         */
        @Implementation
        @Override
        protected void setTorchMode(String cameraId, boolean enabled)
        {
            if (enabled && cameraId.equals("1"))
            {
                // The activity is expected to catch this and show its "Error !!" dialog, as
                // frontTorchThatCantBeLitFallsBackToTheRearOne checks.
                throw new IllegalStateException("camera 1 is in use");
            }
            super.setTorchMode(cameraId, enabled);
        }
    }

    private static MainActivity launch()
    {
        // setup() takes the activity through create, start, resume and making it visible, so the
        // views exist and any launch-time dialog or toast has already appeared when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String text(MainActivity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int shown(MainActivity activity, int id)
    {
        return activity.findViewById(id).getVisibility();
    }

    private static void click(MainActivity activity, int id)
    {
        activity.findViewById(id).performClick();
        // Idling runs the work the click posted to the main thread, so the caller's asserts see
        // its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * setChecked fires the switch's change listener at once, but only when the state actually
     * changes; setting the value it already has does nothing.
     */
    private static void check(MainActivity activity, int id, boolean checked)
    {
        ((Switch) activity.findViewById(id)).setChecked(checked);
    }

    private static void clickOk(AlertDialog dialog)
    {
        // The positive button is the dialog's OK; the idle below lets whatever its handler posts
        // finish before the caller asserts.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog latestDialog()
    {
        // ShadowDialog keeps the latest dialog across launches, which
        // singleCameraConvertsToSingleFlashModeOnce relies on to show a second launch opened none.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(AlertDialog dialog, int id)
    {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static Notification notification()
    {
        // Id 0 is the notification the activity posts; null means none is posted, as after
        // destroy.
        return shadowOf(Device.app().getSystemService(NotificationManager.class)).getNotification(0);
    }

    /** Asserts that Scheduling_Service was started since the last call, and forgets the starts. */
    private static void assertServiceStarted()
    {
        Intent started = shadowOf(Device.app()).getNextStartedService();
        assertNotNull(started);
        assertEquals(Scheduling_Service.class.getName(), started.getComponent().getClassName());
        // Clearing means the next call sees only starts made after this point; without it an
        // earlier start would pass the next assertion.
        shadowOf(Device.app()).clearStartedServices();
    }

    private static void assertAutoTorchOn(MainActivity activity)
    {
        // Used both after the on button and after a launch with main_btn_status saved as true, so
        // both paths must give the same text, buttons, preference, service start and notification.
        assertEquals("Automatic Torch : Enable ", text(activity, R.id.text));
        assertEquals(View.VISIBLE, shown(activity, R.id.off_btn));
        assertEquals(View.GONE, shown(activity, R.id.on_btn));
        assertEquals(View.VISIBLE, shown(activity, R.id.torch_help));
        assertTrue(Device.prefs().getBoolean("main_btn_status", false));
        assertServiceStarted();
        assertEquals("Automatic Torch is Enable", shadowOf(notification()).getContentText());
        // Once on, the notification is ongoing; after the off button it is still present at id 0
        // but no longer ongoing.
        assertTrue(shadowOf(notification()).isOngoing());
    }

    /** The start: the screen with the automatic torch off, and the alarm that keeps the service going. */
    @Test
    public void startShowsAutoTorchOffAndSetsTheAlarm() throws Exception
    {
        // Two cameras with flash and a light sensor is the full device; with fewer, launch shows
        // the dialogs or toasts covered by other tests.
        Device.give(2, true, Sensor.TYPE_LIGHT);
        MainActivity activity = launch();

        // The launch text reads "is Disable " while the off button gives ": Disable ", both with a
        // trailing space, so the comparison is exact.
        assertEquals("Automatic Torch is Disable ", text(activity, R.id.text));
        assertEquals(View.VISIBLE, shown(activity, R.id.on_btn));
        assertEquals(View.GONE, shown(activity, R.id.off_btn));

        List<ScheduledAlarm> alarms = shadowOf(Device.app().getSystemService(AlarmManager.class)).getScheduledAlarms();
        assertEquals(1, alarms.size());
        assertEquals(AlarmManager.RTC_WAKEUP, alarms.get(0).getType());
        // The alarm's PendingIntent targets AlamService, the step that leads on to
        // Scheduling_Service.
        assertEquals(AlamService.class.getName(),
                shadowOf(alarms.get(0).operation).getSavedIntent().getComponent().getClassName());
        // The enabled state shows the alarm setup switched BootReceiver on, so the alarm is set
        // again after a restart.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, Device.app().getPackageManager()
                .getComponentEnabledSetting(new ComponentName(Device.app(), BootReceiver.class)));
    }

    @Test
    public void lightReadingShowsItsLux() throws Exception
    {
        Device.give(2, true, Sensor.TYPE_LIGHT);
        MainActivity activity = launch();

        // The reading reaches the listener the activity registered at launch, and 12.5f is shown
        // as its plain decimal text "12.5".
        Device.sense(Sensor.TYPE_LIGHT, 12.5f);

        assertEquals("12.5", text(activity, R.id.light_value));
    }

    @Test
    public void onButtonTurnsTheAutoTorchOnAndOffButtonTurnsItOff() throws Exception
    {
        Device.give(2, true, Sensor.TYPE_LIGHT);
        MainActivity activity = launch();
        // Any starts made during launch are cleared so that assertAutoTorchOn sees only the one
        // the click makes.
        shadowOf(Device.app()).clearStartedServices();

        click(activity, R.id.on_btn);

        assertAutoTorchOn(activity);
        // Tapping the notification reopens MainActivity.
        Intent tap = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        // The manual torch is refused while the automatic torch is on.
        check(activity, R.id.force_flash, true);
        // Refused means the switch is turned back off, camera "1" stays dark and the manual-torch
        // instruction appears.
        assertFalse(((Switch) activity.findViewById(R.id.force_flash)).isChecked());
        assertFalse(Device.torch(1));
        assertEquals(View.VISIBLE, shown(activity, R.id.manual_torch_instruction));

        // Both torches are lit straight through the camera manager, so the off button is seen to
        // put out each of them.
        Device.cameras().setTorchMode("0", true);
        Device.cameras().setTorchMode("1", true);
        click(activity, R.id.off_btn);

        assertEquals("Automatic Torch : Disable ", text(activity, R.id.text));
        assertEquals(View.VISIBLE, shown(activity, R.id.on_btn));
        assertEquals(View.GONE, shown(activity, R.id.off_btn));
        assertFalse(Device.prefs().getBoolean("main_btn_status", true));
        assertServiceStarted();
        assertFalse(shadowOf(notification()).isOngoing());
        assertEquals(View.GONE, shown(activity, R.id.manual_torch_instruction));
        assertFalse(Device.torch(0));
        assertFalse(Device.torch(1));
    }

    @Test
    public void manualTorchLightsTheSelectedCameraAndFlashModeMovesIt() throws Exception
    {
        Device.give(2, true, Sensor.TYPE_LIGHT);
        MainActivity activity = launch();

        check(activity, R.id.force_flash, true);
        // With flash_mode unset, the manual torch uses the front camera "1".
        assertTrue(Device.torch(1));
        assertFalse(Device.torch(0));

        shadowOf(Device.app()).clearStartedServices();
        // Turning swipe_flash on shows the rear mode view, saves flash_mode, restarts
        // Scheduling_Service and moves the lit torch from front to rear while the manual torch
        // stays on.
        check(activity, R.id.swipe_flash, true);
        assertEquals(View.VISIBLE, shown(activity, R.id.rear_flashMode));
        assertTrue(Device.prefs().getBoolean("flash_mode", false));
        assertServiceStarted();
        assertTrue(Device.torch(0));
        assertFalse(Device.torch(1));

        // Turning it off reverses each step: the rear view hides, flash_mode is saved false and
        // the light moves back to camera "1".
        check(activity, R.id.swipe_flash, false);
        assertEquals(View.GONE, shown(activity, R.id.rear_flashMode));
        assertFalse(Device.prefs().getBoolean("flash_mode", true));
        assertTrue(Device.torch(1));
        assertFalse(Device.torch(0));

        check(activity, R.id.force_flash, false);
        assertFalse(Device.torch(1));
    }

    @Test
    @Config(shadows = ShadowFrontHeldCameraManager.class)
    public void frontTorchThatCantBeLitFallsBackToTheRearOne() throws Exception
    {
        Device.give(2, true, Sensor.TYPE_LIGHT);
        MainActivity activity = launch();

        check(activity, R.id.force_flash, true);

        AlertDialog dialog = latestDialog();
        assertEquals("Error !!", text(dialog, android.support.v7.appcompat.R.id.alertTitle));
        // Until OK is pressed nothing is lit; only then does the activity switch to the rear mode,
        // hide swipe_flash and light camera "0".
        assertFalse(Device.torch(0));
        clickOk(dialog);
        assertEquals(View.VISIBLE, shown(activity, R.id.rear_flashMode));
        assertEquals(View.GONE, shown(activity, R.id.swipe_flash));
        assertTrue(Device.torch(0));
    }

    @Test
    public void singleCameraConvertsToSingleFlashModeOnce() throws Exception
    {
        // One camera means no front flash, so launch opens the conversion dialog at once.
        Device.give(1, true, Sensor.TYPE_LIGHT);
        MainActivity activity = launch();

        AlertDialog dialog = latestDialog();
        assertEquals("Your device doesn't have front flash light!... Converting to Single Flash Mode",
                text(dialog, android.R.id.message));
        clickOk(dialog);
        assertEquals(View.GONE, shown(activity, R.id.swipe_flash));
        assertEquals(View.VISIBLE, shown(activity, R.id.rear_flashMode));
        // visibility saved as true records the conversion, so the next launch skips the dialog and
        // keeps the single-flash layout.
        assertTrue(Device.prefs().getBoolean("visibility", false));

        MainActivity next = launch();
        // The same dialog is still the latest, so the second launch showed none.
        assertSame(dialog, latestDialog());
        assertEquals(View.GONE, shown(next, R.id.swipe_flash));
        check(next, R.id.force_flash, true);
        // In single flash mode the manual torch lights the rear camera "0".
        assertTrue(Device.torch(0));
    }

    @Test
    public void savedStateIsRestoredAtLaunch() throws Exception
    {
        Device.give(2, true, Sensor.TYPE_LIGHT);
        // commit() writes synchronously, so the values are in place before the activity reads them
        // at launch.
        Device.prefs().edit().putBoolean("main_btn_status", true).putBoolean("flash_mode", true).commit();

        MainActivity activity = launch();

        assertAutoTorchOn(activity);
        assertEquals(View.VISIBLE, shown(activity, R.id.rear_flashMode));
        assertTrue(((Switch) activity.findViewById(R.id.swipe_flash)).isChecked());
    }

    @Test
    public void helpButtonShowsTheHelp() throws Exception
    {
        Device.give(2, true, Sensor.TYPE_LIGHT);
        MainActivity activity = launch();

        click(activity, R.id.help);

        // The help dialog is a fragment found by the tag "helpDialog"; its root view is the
        // TextView holding the help string.
        DialogFragment help = (DialogFragment) activity.getFragmentManager().findFragmentByTag("helpDialog");
        assertTrue(help.getDialog().isShowing());
        assertEquals(activity.getString(R.string.help_text), ((TextView) help.getView()).getText().toString());
    }

    @Test
    public void missingCameraFlashOrLightSensorIsReportedAtLaunch() throws Exception
    {
        // No Device.give yet, so the shadow package manager reports no camera and launch shows a
        // toast.
        launch();
        assertEquals("Device has no camera!", ShadowToast.getTextOfLatestToast());

        // Cameras but no flash, and no sensor types; the missing flash is reported in a dialog.
        Device.give(2, false);
        launch();
        assertEquals("Your device doesn't support flash light!",
                text(latestDialog(), android.R.id.message));

        // The cameras from the previous give remain, so with flash turned on the light sensor is
        // the only thing missing, reported by a toast.
        shadowOf(Device.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        launch();
        assertEquals("Light Sensor NOT Available", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backDoesNothingAndDestroyCancelsTheNotificationAndTheLightListener() throws Exception
    {
        Device.give(2, true, Sensor.TYPE_LIGHT);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        click(controller.get(), R.id.on_btn);

        controller.get().onBackPressed();
        // Back is handled by the activity and does not finish it.
        assertFalse(controller.get().isFinishing());

        // Destroy must cancel notification 0 and unregister the sensor listeners the activity
        // holds; an empty list means nothing is still reading the light sensor.
        controller.pause().stop().destroy();
        assertNull(notification());
        assertTrue(shadowOf(Device.sensors()).getListeners().isEmpty());
    }
}
