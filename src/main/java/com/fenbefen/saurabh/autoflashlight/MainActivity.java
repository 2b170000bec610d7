/*
 * Runs the app's only screen for an automatic torch: two buttons switch auto torch on and off, one
 * switch forces the torch on by hand, and another switch picks which camera's flash is used.
 * Settings are kept in default shared preferences under three keys. They are restored in onCreate
 * and written back whenever auto torch or the flash choice changes, each time together with a
 * start of the scheduling service. Torch calls go through CameraManager with an index into its
 * camera id list, held in cameraIndex. When the second id is missing or can't take a torch
 * command, a dialog moves the app to single rear flash mode and stores that choice. A notification
 * mirrors the auto torch state, and the light sensor reading is shown on screen.
 */
package com.fenbefen.saurabh.autoflashlight;

import android.app.FragmentManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.fenbefen.saurabh.autoflashlight.service.AlamService;
import com.fenbefen.saurabh.autoflashlight.service.Scheduling_Service;

public class MainActivity extends AppCompatActivity
{


    Button onButton;
    Button offButton;
    Button helpButton;
    TextView statusText;
    TextView torchHelpText;
    TextView rearFlashModeText;
    TextView switchFlashLightText;
    TextView lightValueText;
    TextView manualTorchInstructionText;
    PendingIntent contentIntent;
    TaskStackBuilder stackBuilder;
    Intent mainIntent;
    NotificationCompat.Builder notificationBuilder;
    NotificationManager notificationManager;
    Switch swipeFlashSwitch;
    Switch forceFlashSwitch;
    RelativeLayout layout;


    /**
     * Whether auto torch is switched on; persisted as main_btn_status, it makes the notification
     * ongoing and makes the force switch refuse to light the torch.
     */
    private boolean mainBtnStatus = false;
    private boolean torchPending = false;

    int torchDelay;
    /**
     * Index into CameraManager.getCameraIdList() for torch calls; it starts at 1, becomes 0 in
     * swipe mode or after conversion to single flash mode, and returns to 1 when swipe mode is
     * switched off.
     */
    int cameraIndex = 1;

    /**
     * True while the force switch is checked; together with autoTorchActive true and
     * autoTorchSuspended false, a flash mode change moves the lit torch to the new camera.
     */
    boolean forceFlashEnabled = false;
    boolean forceFlashTorchOn = false;
    boolean helperFlag = false;
    /**
     * Set when a force attempt was refused because auto torch was on; only the off button clears
     * it.
     */
    boolean autoTorchSuspended = false;
    boolean autoTorchActive = false;
    boolean swipeFlashMode = false;
    boolean autoTorchSavedState = false;
    boolean savedFlashMode = false;
    boolean singleFlashConverted = false;
    boolean pendingState = false;
    /**
     * Set as either flash dialog is shown, so later failed probes in the same activity instance
     * don't open a second dialog.
     */
    boolean errorShown = false;


    /**
     * Static, so the instance created in onCreate can be reached through the class name.
     */
    public static AlamService alarmService;

    private CameraManager cameraManager;
    private String cameraId;

    String notificationText;

    SharedPreferences prefs;


    /**
     * Shows each light sensor reading as raw text; values[0] of a TYPE_LIGHT event is the ambient
     * light level in lux, and no torch decision is made from it here.
     */
    private final SensorEventListener lightListener = new SensorEventListener()
    {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy)
        {

        }

        @Override
        public void onSensorChanged(SensorEvent event)
        {
            if (event.sensor.getType() == Sensor.TYPE_LIGHT)
            {

                String lightValue = String.valueOf(event.values[0]);
                lightValueText.setText(lightValue);


            }


        }
    };

    /**
     * Posts the status notification with the current notificationText, so callers must set that
     * text first; id 0 is reused on every call, so each post replaces the previous one instead of
     * adding another.
     */
    protected void showNotification()
    {
        notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setContentText(notificationText);
        notificationBuilder.setAutoCancel(true);


        // While auto torch is on the notification is ongoing, so the user can't swipe it away;
        // otherwise autoCancel removes it when tapped.
        if (mainBtnStatus == true)
        {
            notificationBuilder.setOngoing(true);
        } else
        {
            notificationBuilder.setOngoing(false);
        }

        notificationBuilder.setSmallIcon(R.drawable.torch);

        // Tapping the notification opens MainActivity through a task stack; FLAG_UPDATE_CURRENT
        // keeps one pending intent for request code 0 and updates it.
        stackBuilder = TaskStackBuilder.create(this);

        mainIntent = new Intent(this, MainActivity.class);
        stackBuilder.addNextIntent(mainIntent);

        contentIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(contentIntent);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(0, notificationBuilder.build());

    }

    /**
     * Shown when forcing the torch on the current camera fails. OK moves torch calls to index 0
     * and lights that torch at once, so the forced light still comes on; unlike the single-flash
     * dialog it does not store the conversion in preferences.
     */
    public void showFrontFlashErrorDialog()
    {

        errorShown = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        AlertDialog dialog = builder.create();

        dialog.setTitle("Error !!");
        // Not cancelable, so the dialog closes only through OK and the switch to index 0 always
        // happens.
        dialog.setCancelable(false);


        dialog.setMessage("Your device doesn't have front flash light!... Converting to Single Flash Mode");

        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {

                // Hides the mode switch and shows the rear-mode label.
                MainActivity.this.swipeFlashSwitch.setVisibility(View.GONE);
                MainActivity.this.rearFlashModeText.setVisibility(View.VISIBLE);
                MainActivity.this.switchFlashLightText.setVisibility(View.GONE);
                MainActivity.this.cameraIndex = 0;

                try
                {
                    cameraManager.setTorchMode(cameraManager.getCameraIdList()[cameraIndex], true);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
        });
        dialog.show();
    }


    /**
     * Shown when the second camera id can't take a torch command. OK hides the mode switch, moves
     * torch calls to index 0 and stores visibility as true, so the next onCreate skips the probe
     * and starts in single flash mode.
     */
    public void showSingleFlashDialog()
    {

        errorShown = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        AlertDialog dialog = builder.create();

        dialog.setCancelable(false);


        dialog.setMessage("Your device doesn't have front flash light!... Converting to Single Flash Mode");

        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {

                // If the switch was checked, this fires the swipe listener, which sets cameraIndex
                // to 1 and saves the state; the assignment below then puts the index back to 0.
                MainActivity.this.swipeFlashSwitch.setChecked(false);
                MainActivity.this.swipeFlashSwitch.setVisibility(View.GONE);
                MainActivity.this.rearFlashModeText.setVisibility(View.VISIBLE);
                MainActivity.this.switchFlashLightText.setVisibility(View.GONE);
                MainActivity.this.cameraIndex = 0;


                // Persists the conversion; onCreate reads this key into singleFlashConverted.
                SharedPreferences.Editor e = prefs.edit();
                e.putBoolean("visibility", true);
                e.apply();

            }
        });
        dialog.show();
    }


    /**
     * Only changes the flag and the delay, then persists and starts the service; callers update
     * the buttons, status text and notification themselves.
     */
    public void enableAutoTorch()
    {

        mainBtnStatus = true;
        torchDelay = 100;

        saveStateAndStartService();
    }

    public void disableAutoTorch()
    {

        mainBtnStatus = false;
        torchDelay = 500;
        saveStateAndStartService();
    }

    /**
     * Writes auto torch and swipe mode, then starts Scheduling_Service. apply() makes the values
     * visible at once to later reads in this process and writes them to disk in the background.
     * Starting a service that is already running sends it another start request rather than
     * creating a second instance.
     */
    public void saveStateAndStartService()
    {

        SharedPreferences.Editor e = prefs.edit();
        e.putBoolean("main_btn_status", mainBtnStatus);
        e.putBoolean("flash_mode", swipeFlashMode);
        e.apply();

        Intent serviceIntent = new Intent(MainActivity.this, Scheduling_Service.class);
        MainActivity.this.startService(serviceIntent);
    }

    /**
     * The empty body swallows the back key, so back never finishes this activity.
     */
    @Override
    public void onBackPressed()
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which follows.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        // Schedules the alarm through a new AlamService each time this activity is created.
        alarmService = new AlamService();
        alarmService.scheduleAlarm(getApplicationContext());

        // Three saved values drive the restore below: visibility (single flash mode already
        // chosen), flash_mode (swipe mode) and main_btn_status (auto torch on); each is false on
        // first launch.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        singleFlashConverted = prefs.getBoolean("visibility", false);
        savedFlashMode = prefs.getBoolean("flash_mode", false);
        autoTorchSavedState = prefs.getBoolean("main_btn_status", false);

        statusText = findViewById(R.id.text);
        manualTorchInstructionText = findViewById(R.id.manual_torch_instruction);
        rearFlashModeText = findViewById(R.id.rear_flashMode);
        switchFlashLightText = findViewById(R.id.switch_flash_light_text);
        lightValueText = findViewById(R.id.light_value);
        torchHelpText = findViewById(R.id.torch_help);
        onButton = findViewById(R.id.on_btn);
        offButton = findViewById(R.id.off_btn);
        helpButton = findViewById(R.id.help);
        swipeFlashSwitch = findViewById(R.id.swipe_flash);
        forceFlashSwitch = findViewById(R.id.force_flash);
        layout = findViewById(R.id.layout);

        cameraManager = (CameraManager) getSystemService(CAMERA_SERVICE);

        // Starts from the disabled look; the restore below switches to the enabled look when
        // main_btn_status was saved as true.
        offButton.setVisibility(View.GONE);
        onButton.setVisibility(View.VISIBLE);
        statusText.setText("Automatic Torch is Disable ");
        notificationText = "Automatic Torch : Disable";

        torchHelpText.setVisibility(View.GONE);
        rearFlashModeText.setVisibility(View.GONE);
        manualTorchInstructionText.setVisibility(View.GONE);


        // Once converted, the probe is skipped and torch calls go straight to index 0.
        if (singleFlashConverted == true)
        {
            swipeFlashSwitch.setVisibility(View.GONE);
            rearFlashModeText.setVisibility(View.VISIBLE);
            switchFlashLightText.setVisibility(View.GONE);
            cameraIndex = 0;

        } else
        {

            // Probes for a second flash by turning torch id 1 off. Example: on a device whose id
            // list has one entry, index 1 throws, the catch runs and the single-flash dialog
            // opens.
            try
            {
                cameraManager.setTorchMode(cameraManager.getCameraIdList()[1], false);
            } catch (Exception e)
            {
                e.printStackTrace();

                if (errorShown == false)
                {
                    showSingleFlashDialog();
                }
            }
        }


        // The listeners are attached further down, so setChecked here fires nothing, and the
        // fields the swipe listener would set are set by hand.
        if (savedFlashMode == true)
        {
            swipeFlashSwitch.setChecked(true);
            cameraIndex = 0;
            swipeFlashMode = true;
            rearFlashModeText.setVisibility(View.VISIBLE);
            // Posted with the disabled text set above; if auto torch is also restored, the enabled
            // notification below replaces it under the same id.
            showNotification();

            try
            {
                // Repeats the probe; if the first one already opened the dialog, errorShown stops
                // a second one.
                cameraManager.setTorchMode(cameraManager.getCameraIdList()[1], false);
            } catch (Exception e)
            {
                e.printStackTrace();

                if (errorShown == false)
                {
                    showSingleFlashDialog();
                }
            }

        }

        if (autoTorchSavedState == true)
        {

            // No listener is attached yet, so this only sets the switch state; the rest of the
            // block mirrors the on button's handler.
            forceFlashSwitch.setChecked(false);

            onButton.setVisibility(View.GONE);
            offButton.setVisibility(View.VISIBLE);


            // Saves the same values back and starts the scheduling service again.
            enableAutoTorch();

            autoTorchActive = true;

            statusText.setText("Automatic Torch : Enable ");
            notificationText = "Automatic Torch is Enable";

            torchHelpText.setVisibility(View.VISIBLE);


            showNotification();
        }


        // Uses the framework FragmentManager because HelpDialogFragment extends
        // android.app.DialogFragment, not the support class.
        helpButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {

                FragmentManager fm = getFragmentManager();
                HelpDialogFragment helpDialogFragment = new HelpDialogFragment();
                helpDialogFragment.show(fm, "helpDialog");

            }
        });


        // Lights the torch on cameraIndex by hand, but only while auto torch is off.
        forceFlashSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
            {

                if (isChecked)
                {
                    forceFlashEnabled = true;
                    autoTorchActive = true;

                    // autoTorchSuspended and forceFlashTorchOn record the refusal; the off button
                    // clears both and hides the instruction text again.
                    if (mainBtnStatus == true)
                    {
                        autoTorchSuspended = true;
                        forceFlashTorchOn = true;
                        manualTorchInstructionText.setVisibility(View.VISIBLE);

                        // Unchecking re-enters this listener with isChecked false before the next
                        // line runs. That branch clears forceFlashEnabled and autoTorchActive and
                        // turns the torch off, so forced light is refused while auto torch is on.
                        forceFlashSwitch.setChecked(false);

                        // Runs after the nested unchecked branch has already turned this torch
                        // off, so the torch stays off.
                        try
                        {
                            cameraManager.setTorchMode(cameraManager.getCameraIdList()[cameraIndex], false);
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    } else
                    {

                        try
                        {
                            cameraManager.setTorchMode(cameraManager.getCameraIdList()[cameraIndex], true);
                        } catch (Exception e)
                        {
                            e.printStackTrace();

                            // A failure here, such as a missing front flash, opens the dialog that
                            // switches to index 0 and lights that torch.
                            if (errorShown == false)
                            {
                                showFrontFlashErrorDialog();
                            }
                        }
                    }
                } else
                {
                    autoTorchActive = false;
                    forceFlashEnabled = false;

                    try
                    {
                        cameraManager.setTorchMode(cameraManager.getCameraIdList()[cameraIndex], false);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                }

            }
        });


        // Checked selects index 0 and turns index 1 off; unchecked selects index 1 and turns index
        // 0 off; the state is then saved.
        swipeFlashSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
            {


                if (isChecked)
                {


                    cameraIndex = 0;
                    swipeFlashMode = isChecked;
                    rearFlashModeText.setVisibility(View.VISIBLE);
                    try
                    {
                        // A failure turning off index 1 shows that the second flash can't be used,
                        // so the single-flash dialog is offered.
                        cameraManager.setTorchMode(cameraManager.getCameraIdList()[1], false);
                    } catch (Exception e)
                    {
                        e.printStackTrace();

                        if (errorShown == false)
                        {
                            showSingleFlashDialog();
                        }
                    }

                    // Moves a forced torch to the new camera. Example: force switch on, auto torch
                    // off, index 1 lit; checking this switch sets the index to 0, turns 1 off
                    // above, then lights 0 and turns 1 off again here.
                    if (forceFlashEnabled == true && autoTorchSuspended == false && autoTorchActive == true)
                    {

                        try
                        {
                            cameraManager.setTorchMode(cameraManager.getCameraIdList()[cameraIndex], true);
                            cameraManager.setTorchMode(cameraManager.getCameraIdList()[1], false);
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                    saveStateAndStartService();

                } else
                {
                    rearFlashModeText.setVisibility(View.GONE);
                    swipeFlashMode = isChecked;
                    cameraIndex = 1;

                    try
                    {
                        // Turns index 0 off when leaving swipe mode; a failure also leads to the
                        // single-flash dialog.
                        cameraManager.setTorchMode(cameraManager.getCameraIdList()[0], false);
                    } catch (Exception e)
                    {
                        e.printStackTrace();

                        if (errorShown == false)
                        {
                            showSingleFlashDialog();
                        }
                    }

                    if (forceFlashEnabled == true && autoTorchSuspended == false && autoTorchActive == true)
                    {

                        try
                        {
                            cameraManager.setTorchMode(cameraManager.getCameraIdList()[cameraIndex], true);
                            cameraManager.setTorchMode(cameraManager.getCameraIdList()[0], false);
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                // Persists swipeFlashMode for the next onCreate and starts the scheduling service.
                saveStateAndStartService();
            }
        });
        // 0-REAR 1-FRONT


        onButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // If the force switch was checked, unchecking it first runs its listener, which
                // turns its torch off and clears its flags; autoTorchActive is set true again
                // below.
                forceFlashSwitch.setChecked(false);

                onButton.setVisibility(View.GONE);
                offButton.setVisibility(View.VISIBLE);

                enableAutoTorch();

                autoTorchActive = true;

                statusText.setText("Automatic Torch : Enable ");
                notificationText = "Automatic Torch is Enable";

                torchHelpText.setVisibility(View.VISIBLE);


                showNotification();

            }
        });

        offButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {

                onButton.setVisibility(View.VISIBLE);
                offButton.setVisibility(View.GONE);

                disableAutoTorch();

                // Clearing the suspension lets a later flash mode change move a forced torch
                // again.
                autoTorchSuspended = false;
                autoTorchActive = false;


                statusText.setText("Automatic Torch : Disable ");
                notificationText = "Automatic Torch is Disable";

                torchHelpText.setVisibility(View.GONE);


                //turn off rear-flash
                try
                {
                    cameraManager.setTorchMode(cameraManager.getCameraIdList()[0], false);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }

                //turn off front-flash
                try
                {
                    cameraManager.setTorchMode(cameraManager.getCameraIdList()[1], false);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }

                // Posted after mainBtnStatus became false, so the notification is no longer
                // ongoing.
                showNotification();


                // Hides the instruction that was shown when a force attempt was refused during
                // auto torch.
                if (forceFlashTorchOn == true)
                {
                    forceFlashTorchOn = false;
                    manualTorchInstructionText.setVisibility(View.GONE);

                }


            }
        });

        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        //check device having camera
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
        {
            // Without a camera only a toast is shown, and the light sensor is not registered.
            Toast.makeText(MainActivity.this, "Device has no camera!", Toast.LENGTH_LONG).show();
        } else
        {
            //check device having flash light
            Boolean isFlashAvailable = getApplicationContext().getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

            if (!isFlashAvailable)
            {

                // OK finishes the activity and then ends the whole process with System.exit.
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                AlertDialog dialog = builder.create();

                dialog.setTitle("Error !!");

                dialog.setMessage("Your device doesn't support flash light!");

                dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {

                        MainActivity.this.finish();
                        System.exit(0);
                    }

                });
                dialog.show();

            } else
            {

                try
                {
                    // Takes the id at the index left by the restore steps above.
                    cameraId = cameraManager.getCameraIdList()[cameraIndex];

                } catch (Exception e)
                {
                    e.printStackTrace();
                }


                Sensor lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);


                // Without a light sensor the torch controls still work; only the lux readout stays
                // empty.
                if (lightSensor != null)
                {
                    sensorManager.registerListener(lightListener, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
                } else
                {
                    Toast.makeText(MainActivity.this, "Light Sensor NOT Available", Toast.LENGTH_LONG).show();
                }
            }

        }
    }


    @Override
    protected void onDestroy()
    {
        // Cancels every notification from this app, including the ongoing auto torch one.
        super.onDestroy();

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.cancelAll();
        // Registered in onCreate, so released here; a recreated activity registers its own.
        ((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(lightListener);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

    }

    @Override
    protected void onStop()
    {
        super.onStop();

    }


}
