/*
 * Runs a compass screen: it connects an attitude listener and the magnetic field sensor to a
 * compass view, keeps the screen awake while visible, and asks the view to recalculate about once
 * a second. onCreate builds the listener, links it both ways with the view and prepares the wake
 * lock. Each onResume reloads preferences, starts sensing, takes the wake lock and starts a timer,
 * and onPause stops each of these again. Menu items are handled by the view, by helper classes or
 * by a calibration dialog.
 */
package com.fenvera.app.compassk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.fenvera.sensor.AttitudeListener;

import java.util.Timer;
import java.util.TimerTask;

public class actMain extends ActionBarActivity {

    //---------------------------------------------------------------------------------------
    // Sensor
    //---------------------------------------------------------------------------------------
    private SensorManager   mSensorManager;
    /**
     * Stays null on devices without a magnetic field sensor, so registering and unregistering it
     * are both guarded by a null check.
     */
    private Sensor          mSensorMagnetic;
    AttitudeListener mListener;

    //---------------------------------------------------------------------------------------
    // Power Lock
    //---------------------------------------------------------------------------------------
    private PowerManager.WakeLock   mWakeLock;

    //---------------------------------------------------------------------------------------
    // View
    //---------------------------------------------------------------------------------------
    private viewCompass mView;

    //---------------------------------------------------------------------------------------
    // Option
    //---------------------------------------------------------------------------------------
    private boolean mOptSensorOrient   = true;
    /**
     * Passed to the view's sunrise type in prefLoad; the boolean options below are copied onto the
     * view's public flags there.
     */
    private int     mOptTwilight       = 0;
    private boolean mOptText           = true;
    private boolean mOptNorthTrue      = true;
    private boolean mOptNorthMagnetic  = true;
    private boolean mOptSun            = true;
    private boolean mOptSunRange       = true;
    private boolean mOptMoon           = true;
    private boolean mOptMoonRange      = true;
    private optionPref mOption = new optionPref();

    //---------------------------------------------------------------------------------------
    // Timer
    //---------------------------------------------------------------------------------------
    private Timer mTimerUpdate = null;

    //---------------------------------------------------------------------------------------
    // Preference Load
    //---------------------------------------------------------------------------------------
    private void prefLoad(){
        // Loads the stored preferences on every resume, so values changed in the settings screen
        // are read again when the user returns.
        mOption.load(this);

        mView.setSunriseType(mOptTwilight);
        // prefLoad runs in every onResume after onCreate, so this 0 replaces the 1000 set in
        // onCreate before the listener is started.
        mListener.setSensorDelayTime(0);

        // Copying the flags onto the view on each resume keeps what the view shows in step with
        // these fields.
        mView.mOptViewText = mOptText;
        mView.mOptShowNorthTrue = mOptNorthTrue;
        mView.mOptShowNorthMagnetic = mOptNorthMagnetic;
        mView.mOptShowSun = mOptSun;
        mView.mOptShowSunRange = mOptSunRange;
        mView.mOptShowMoon = mOptMoon;
        mView.mOptShowMoonRange = mOptMoonRange;
    }

    //---------------------------------------------------------------------------------------
    // Activity Lifecycle
    //---------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_compass);

        // Sensor Setting
        mListener = new AttitudeListener(this);
        // Only the starting value, because prefLoad sets it to 0 before startListener is first
        // called.
        mListener.setSensorDelayTime(1000);
        mListener.setSensorType(true, true, true, false);
        mListener.setDirectionBottomUp(true);
        mListener.setOrientationChange(true);

        // The sensor manager is used only for the magnetic sensor, which reports straight to the
        // view rather than through mListener.
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mSensorMagnetic = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        // View
        mView = (viewCompass) findViewById(R.id.id_compass);
        // Two-way link: the view keeps the listener, and the listener notifies the view.
        mView.setListener(mListener);
        mListener.addListener(mView);

        // WakeLock
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK keeps the screen on while it is held; onResume acquires it and onPause
        // releases it, so each acquire is matched by one release.
        mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, getClass().getName());

        // Ads
        actCompass.startAds(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Apply Preferences
        actCompass.checkOrientationActionBar(this);
        // Runs before startListener so the sensor delay from prefLoad is already set when
        // listening begins.
        prefLoad();

        mListener.startListener(this);
        if( mSensorMagnetic != null )
            mSensorManager.registerListener(mView, mSensorMagnetic, SensorManager.SENSOR_DELAY_NORMAL);

        // WakeLock
        mWakeLock.acquire();

        // Timer
        TimerTask task = new TimerTask(){
            @Override
            public void run(){
                // TimerTask runs on the Timer's own thread, so the recalculation is posted to run
                // on the view's UI thread.
                mView.post(mView.runRecalc);
            }
        };
        // A cancelled Timer can't be scheduled again, so each resume makes a new one, and onPause
        // cancels it and clears the field.
        mTimerUpdate = new Timer();
        // First run after 500 ms, then every 1000 ms, for example at 0.5 s, 1.5 s and 2.5 s after
        // resume.
        mTimerUpdate.schedule(task, 500, 1000);
    }

    @Override
    protected void onPause() {
        mListener.stopListener();
        if( mSensorMagnetic != null ) mSensorManager.unregisterListener(mView);

        // Balances the acquire in onResume.
        mWakeLock.release();

        if(mTimerUpdate != null) {
            mTimerUpdate.cancel(); mTimerUpdate = null;
        }
        // The superclass call comes last, after sensors, wake lock and timer have been stopped.
        super.onPause();
    }

    //---------------------------------------------------------------------------------------
    // Menu
    //---------------------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_compass, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private void doCalibrate(){
        // The menu item id also serves as the dialog id that onCreateDialog checks.
        showDialog(R.id.menu_compass_calibrate);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Any id other than the calibrate one falls through and returns null.
        Dialog dlg = null;
        switch(id) {
            case R.id.menu_compass_calibrate:
                dlg = new AlertDialog.Builder(actMain.this)
                        .setTitle(R.string.menu_calibrate)
                        .setMessage(R.string.str_calibrate)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                            }
                        })
                        .create();
                break;
        }
        return dlg;
    }

    //------------------------------------------------------------------------------------
    // Event handler
    //------------------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; any other id goes to the superclass.
        switch(item.getItemId()){
            case R.id.menu_compass_setting:
                actCompass.onSettings(this);
                break;
            case R.id.menu_compass_attach:
                mView.attachBackToTrueNorth();
                break;
            case R.id.menu_compass_detach:
                mView.detachBackFromTrueNorth();
                break;
            case R.id.menu_compass_calibrate:
                doCalibrate();
                break;
            case R.id.menu_compass_help:
                actHelp.doHelp(this, "help_compass");
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Finishes the activity on the power key, but still passes the event on to the superclass.
        if( keyCode == KeyEvent.KEYCODE_POWER ) finish();
        return super.onKeyDown(keyCode,event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        // Sets up the orientation and action bar again when a configuration change reaches this
        // activity.
        actCompass.checkOrientationActionBar(this);
        super.onConfigurationChanged(newConfig);
    }
}
