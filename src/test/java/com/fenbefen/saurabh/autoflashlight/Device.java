package com.fenbefen.saurabh.autoflashlight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSensor;

/** The device that Robolectric's shadows make: its cameras, flash and sensors. */
public final class Device
{
    private Device()
    {
    }

    public static Application app()
    {
        return RuntimeEnvironment.getApplication();
    }

    /** Cameras "0" (rear) and "1" (front) up to the count, their torches off, camera and flash features, and the sensors. */
    public static void give(int cameras, boolean flash, int... sensorTypes) throws CameraAccessException
    {
        PackageManager pm = app().getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
        for (int i = 0; i < cameras; i++)
        {
            shadowOf(cameras()).addCamera(String.valueOf(i), ShadowCameraCharacteristics.newCameraCharacteristics());
            cameras().setTorchMode(String.valueOf(i), false);
        }
        for (int type : sensorTypes)
        {
            shadowOf(sensors()).addSensor(ShadowSensor.newInstance(type));
        }
    }

    /** The preferences that the app saves its state in. */
    public static SharedPreferences prefs()
    {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    public static CameraManager cameras()
    {
        return app().getSystemService(CameraManager.class);
    }

    public static SensorManager sensors()
    {
        return app().getSystemService(SensorManager.class);
    }

    public static boolean torch(int index)
    {
        return shadowOf(cameras()).getTorchMode(String.valueOf(index));
    }

    /** A reading of the sensor of that type, sent to the listeners registered on it. */
    public static void sense(int type, float value)
    {
        Sensor sensor = sensors().getDefaultSensor(type);
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(new float[] {value}).setTimestamp(1).build(), sensor);
    }
}
