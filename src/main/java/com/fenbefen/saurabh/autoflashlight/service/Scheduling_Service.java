/*
 * Switches the device torch on or off from proximity and ambient light readings, but only while
 * the "main_btn_status" preference is true. Each handled intent drops the listeners left by the
 * previous instance through the static registered field, then registers this instance's proximity
 * and light listeners. Each sensor event updates isNear or isDark and calls updateFlashlight,
 * which picks a camera index, sets the torch and stores in "light_intensity" the threshold that
 * the light listener compares against. updateFlashlight ends by starting this service again, so
 * every update also queues another onHandleIntent run.
 */
package com.fenbefen.saurabh.autoflashlight.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;
import android.preference.PreferenceManager;
import android.widget.Toast;

public class Scheduling_Service extends IntentService {
    boolean torchOn = false, isNear = false, flashOn = false, wasNear = false, flashMode = false, visibility = false;
    private boolean mainBtnStatus = false;
    SharedPreferences prefs;
    /**
     * cameraIndex indexes the array from CameraManager.getCameraIdList(); lightIntensity is the
     * light threshold shared with the light_intensity preference.
     */
    int cameraIndex = 1, lightCount = 0;
    boolean isDark = false;
    int lightIntensity = 1;
    private CameraManager cameraManager;
    // Listeners stay registered after an instance stops (it stops after each intent); a new
    // instance drops those of the one before it.
    private static Scheduling_Service registered;

    public Scheduling_Service() {
        super("Scheduling_Service");
    }

    private final SensorEventListener proximityListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Preferences are read again on every event, so a change to main_btn_status applies to
            // the next reading without re-registering.
            prefs = PreferenceManager.getDefaultSharedPreferences(Scheduling_Service.this);
            mainBtnStatus = prefs.getBoolean("main_btn_status", false);

            if (mainBtnStatus && event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                float distance = event.values[0];
                // Only a distance of exactly 0 counts as near; any other value counts as far, and
                // both cases re-run the torch decision.
                if (distance == 0) {
                    wasNear = false;
                    isNear = true;
                    updateFlashlight();
                } else {
                    isNear = false;
                    updateFlashlight();
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {

        }
    };
    private final SensorEventListener lightListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {

            prefs = PreferenceManager.getDefaultSharedPreferences(Scheduling_Service.this);
            lightIntensity = prefs.getInt("light_intensity", 1);
            if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
                // The raw reading is saved as text under light_value on every light event, before
                // the threshold check.
                String val = String.valueOf(event.values[0]);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("light_value", val);
                editor.apply();
            }
            float lightCurrIntensity = event.values[0];

            // Strictly below the threshold means dark: with threshold 1, a reading of 0.5 sets
            // isDark but 1.0 does not.
            if (lightCurrIntensity < lightIntensity) {
                isDark = true;
            } else {
                isDark = false;
            }

            updateFlashlight();
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {

        }
    };

    public void updateFlashlight() {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        flashMode = prefs.getBoolean("flash_mode", false);
        visibility = prefs.getBoolean("visibility",false);


        // flash_mode on gives index 0, off gives 1, and visibility on forces 0 either way; for
        // example flash_mode off with visibility on still uses index 0.
        if (flashMode) {
            cameraIndex = 0;

        } else {
            cameraIndex = 1;

        }
        if (visibility){
            cameraIndex = 0;
        }

        mainBtnStatus = prefs.getBoolean("main_btn_status", false);
        // With main_btn_status off the torch is left as it is, yet the service is still restarted
        // below.
        if (mainBtnStatus) {
            if (!isNear) {
                if (isDark) {
                    try {
                        cameraManager.setTorchMode(cameraManager.getCameraIdList()[cameraIndex], true);
                        // Raising the stored threshold to 9 while lit means a later reading of 5
                        // still counts as dark, so the torch stays on until the light reaches 9.
                        lightIntensity = 9;
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("light_intensity",lightIntensity);
                        editor.apply();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        cameraManager.setTorchMode(cameraManager.getCameraIdList()[cameraIndex], false);
                        lightIntensity = 1;
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("light_intensity",lightIntensity);
                        editor.apply();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } else {
                try {
                    cameraManager.setTorchMode(cameraManager.getCameraIdList()[cameraIndex], false);
                    lightIntensity = 1;
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("light_intensity",lightIntensity);
                    editor.apply();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Each sensor-driven update queues another intent for this service, which replaces the
        // current listeners.
        startService(new Intent(this, Scheduling_Service.class));

    }

    @Override
    protected void onHandleIntent(Intent intent) {


        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        mainBtnStatus = prefs.getBoolean("main_btn_status", false);
        lightIntensity = prefs.getInt("light_intensity", 1);
        // This runs before the main_btn_status check, so once that preference is off the next
        // intent removes the old listeners and registers none.
        if (registered != null && registered != this) {
            SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            sensorManager.unregisterListener(registered.proximityListener);
            sensorManager.unregisterListener(registered.lightListener);
        }
        registered = this;
        if (mainBtnStatus) {

            SensorManager mySensorManager;
            mySensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            // cameraManager is only assigned here, and listeners are only registered on this same
            // path.
            cameraManager = (CameraManager) getSystemService(CAMERA_SERVICE);

            Sensor lightSensor = mySensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
            Sensor proxSensor = mySensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            if (proxSensor != null) {
                mySensorManager.registerListener(proximityListener, proxSensor, SensorManager.SENSOR_DELAY_NORMAL);
            } else {
                // If one sensor is missing the other still registers, and the matching isNear or
                // isDark flag keeps its false default.
                Toast.makeText(this, "Proximity Sensor NOT Available", Toast.LENGTH_LONG).show();
            }

            if (lightSensor != null) {
                mySensorManager.registerListener(lightListener, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
            } else {
                Toast.makeText(this, "Light Sensor NOT Available", Toast.LENGTH_LONG).show();
            }
        }
        // Releases the wake lock that AlamService took to start this intent.
        AlamService.completeWakefulIntent(intent);
    }
}
