/*
 * Runs Scheduling_Service's onHandleIntent directly on a shadow device, feeds light and proximity
 * readings to the listeners it registered, then checks which torch is lit and the light_intensity
 * and light_value preferences it saves. The service registers listeners only when main_btn_status
 * is true and reports a missing sensor with a toast. It lights the rear camera "0" when flash_mode
 * or visibility is set, and otherwise the front camera "1".
 */
package com.fenbefen.saurabh.autoflashlight.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Sensor;

import com.fenbefen.saurabh.autoflashlight.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SchedulingServiceTest
{
    /** The service as AlamService starts it, handling one intent. */
    private static void handleIntent()
    {
        // create() without start is enough, since onHandleIntent is called directly.
        Scheduling_Service service = Robolectric.buildService(Scheduling_Service.class).create().get();
        service.onHandleIntent(new Intent(Device.app(), Scheduling_Service.class));
    }

    /** Both cameras and sensors, the automatic torch saved as on, and one intent handled. */
    private static void handleIntentWithAutoTorchOn() throws Exception
    {
        // Both sensor types, so the service can register one listener for each.
        Device.give(2, true, Sensor.TYPE_LIGHT, Sensor.TYPE_PROXIMITY);
        Device.prefs().edit().putBoolean("main_btn_status", true).commit();
        handleIntent();
    }

    @Test
    public void darknessLightsTheFrontTorchUntilTheLightReachesNine() throws Exception
    {
        handleIntentWithAutoTorchOn();
        // Restarted, as each reading does: the listeners of the instance before are dropped.
        handleIntent();
        // Two, one light and one proximity listener, all from the latest instance.
        assertEquals(2, shadowOf(Device.sensors()).getListeners().size());

        // 0.5 lux is dark: the front torch lights, light_intensity is saved as 9 and the reading
        // is stored as the text "0.5".
        Device.sense(Sensor.TYPE_LIGHT, 0.5f);
        assertTrue(Device.torch(1));
        assertFalse(Device.torch(0));
        assertEquals(9, Device.prefs().getInt("light_intensity", 0));
        assertEquals("0.5", Device.prefs().getString("light_value", null));

        // 8 is still below 9, so the torch stays on.
        Device.sense(Sensor.TYPE_LIGHT, 8f);
        assertTrue(Device.torch(1));

        // A reading of 9 puts the torch out and sets light_intensity back to 1.
        Device.sense(Sensor.TYPE_LIGHT, 9f);
        assertFalse(Device.torch(1));
        assertEquals(1, Device.prefs().getInt("light_intensity", 0));

        // A reading of 1 leaves the torch off, although 0.5 lit it.
        Device.sense(Sensor.TYPE_LIGHT, 1f);
        assertFalse(Device.torch(1));
    }

    @Test
    public void nearProximityPutsTheTorchOutUntilItIsFarAgain() throws Exception
    {
        handleIntentWithAutoTorchOn();
        Device.sense(Sensor.TYPE_LIGHT, 0f);

        // Proximity 0 counts as near: the torch goes out and light_intensity drops to 1 even in
        // the dark.
        Device.sense(Sensor.TYPE_PROXIMITY, 0f);
        assertFalse(Device.torch(1));
        assertEquals(1, Device.prefs().getInt("light_intensity", 0));

        // 5 counts as far, and the torch comes back on without a new light reading.
        Device.sense(Sensor.TYPE_PROXIMITY, 5f);
        assertTrue(Device.torch(1));
    }

    @Test
    public void rearModeOrSingleFlashLightsTheRearTorch() throws Exception
    {
        handleIntentWithAutoTorchOn();
        // flash_mode is written after the service started, so the service reads it at each
        // reading, not once at start.
        Device.prefs().edit().putBoolean("flash_mode", true).commit();

        Device.sense(Sensor.TYPE_LIGHT, 0f);
        assertTrue(Device.torch(0));
        assertFalse(Device.torch(1));

        // A reading of 20 puts the torch out before the second case, so the next dark reading
        // starts from off.
        Device.sense(Sensor.TYPE_LIGHT, 20f);
        Device.prefs().edit().putBoolean("flash_mode", false).putBoolean("visibility", true).commit();
        Device.sense(Sensor.TYPE_LIGHT, 0f);
        assertTrue(Device.torch(0));
        assertFalse(Device.torch(1));
    }

    @Test
    public void autoTorchOffRegistersNothing() throws Exception
    {
        Device.give(2, true, Sensor.TYPE_LIGHT, Sensor.TYPE_PROXIMITY);
        handleIntent();

        // With main_btn_status unset, nothing is registered even though both sensors exist.
        assertTrue(shadowOf(Device.sensors()).getListeners().isEmpty());
    }

    @Test
    public void missingSensorsAreReported() throws Exception
    {
        // Saved once; it stays in place for both intents handled below.
        Device.prefs().edit().putBoolean("main_btn_status", true).commit();

        Device.give(2, true, Sensor.TYPE_LIGHT);
        handleIntent();
        // With only a light sensor, the proximity sensor is reported missing.
        assertEquals("Proximity Sensor NOT Available", ShadowToast.getTextOfLatestToast());

        // The sensors are swapped, so the light sensor is now the one reported missing.
        shadowOf(Device.sensors()).removeSensor(Device.sensors().getDefaultSensor(Sensor.TYPE_LIGHT));
        shadowOf(Device.sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
        handleIntent();
        assertEquals("Light Sensor NOT Available", ShadowToast.getTextOfLatestToast());
    }
}
