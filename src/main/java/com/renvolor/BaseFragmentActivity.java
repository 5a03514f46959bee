/*
 * Base class for fragment activities that builds each screen through four subclass hooks, swaps
 * fragments in a container and keeps the screen orientation in step with the device. onCreate runs
 * contentView, findViewsById, initValue and initListener in that order; the accelerometer listener
 * is active only between onResume and onPause. Sensor events request portrait or reverse portrait,
 * record it in DeviceManager.currentIndex for later onCreate calls, and track the flip in a static
 * flag shared by every instance. Fragment helpers go through the platform FragmentManager, not the
 * support one.
 */
package com.renvolor;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;

import com.renvolor.util.UpdateDialogs;

import java.util.ArrayList;

import org.and.lib.aquery.AndQuery;
import org.and.lib.fragmentManager.FragmentTransactionExtended;

@SuppressLint("NewApi")
public abstract class BaseFragmentActivity extends FragmentActivity implements SensorEventListener {

    protected AndQuery aq;
    protected Sensor mSensor;
    protected SensorManager mSensorManager;
    /**
     * Holds only the fragment last placed by replaceFragmentToContainer; the changeFragment
     * overloads leave it unchanged.
     */
    public ArrayList<Fragment> fragmentList = new ArrayList<Fragment>();
    protected static Dialog mDialog;
    /**
     * Static, so the upside-down state is shared by every instance and carries over from one
     * activity of this kind to the next.
     */
    protected static boolean isUpsideDown=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.aq = new AndQuery(this);
        setContentView(contentView());
        findViewsById();
        initValue();
        initListener();
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // Reapplies the orientation an earlier activity recorded; without a reported headset, the
        // sensor callback forces portrait instead.
        if (DeviceManager.currentIrDevice.isHeadsetOn()) {
            setRequestedOrientation(DeviceManager.currentIndex);
        }
    }

    protected abstract int contentView();

    public  abstract void findViewsById();

    public abstract void initValue();

    public abstract  void initListener();

    protected Application app() {
        return getApplication();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so only the foreground activity reacts to
        // tilting.
        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mSensorManager.unregisterListener(this);
    }
    /**
     * Returns the android.app manager, matching the android.app.Fragment types the helpers below
     * take.
     */
    public FragmentManager FragmentManager() {
        return getFragmentManager();
    }

    public void startActivity(Class<?> pClass) {
        Intent intent = new Intent(this, pClass);
        intent.putExtra("fromActivity", this.getClass().getName());
        startActivity(intent);
    }

    public Intent intent(Class<?> pClass) {
        return new Intent(this, pClass);
    }


    public void replaceFragmentToContainer(int containerViewId, Fragment fragment) {
        if (fragment == null)
            return;
        // Cleared before adding, so the list never holds more than one fragment; a null fragment
        // returns before the list is touched.
        fragmentList.clear();
        fragmentList.add(fragment);
        FragmentTransaction transaction = FragmentManager().beginTransaction();
        transaction.replace(containerViewId, fragment);
        transaction.commit();
    }

    public void changeFragment(Fragment target, Fragment source) {
        // Only visibility changes; neither fragment is added or removed here.
        FragmentManager().beginTransaction().hide(source).show(target).commit();
    }

    public void changeFragment(int containerViewId, Fragment fragment) {
        if (fragment == null)
            return;
        FragmentTransaction transaction = FragmentManager().beginTransaction();
        transaction.replace(containerViewId, fragment);
        // Unlike replaceFragmentToContainer, this leaves fragmentList untouched and fades the
        // change.
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.commit();
    }

    public void changeFragment(int containerViewId, Fragment fragment, Fragment oldFragment) {
        // Delegates with the fixed transit value 7.
        changeFragment(containerViewId, fragment, oldFragment, 7);

    }

    @SuppressLint("CommitTransaction")
    public void changeFragment(int containerViewId, Fragment fragment, Fragment oldFragment, int transit) {
        if (fragment == null)
            return;
        FragmentTransaction transaction = FragmentManager().beginTransaction();
        // FragmentTransactionExtended wraps the transaction with both fragments and the container;
        // the transit code is applied through addTransition before commit.
        FragmentTransactionExtended fragmentTransactionExtended = new FragmentTransactionExtended(BaseFragmentActivity.this, transaction, fragment, oldFragment, containerViewId);
        fragmentTransactionExtended.addTransition(transit);
        fragmentTransactionExtended.commit();
    }

    public Message getMessage(int what, Object obj) {
        Message message = new Message();
        message.what = what;
        message.obj = obj;
        return message;
    }
    @Override
    public void onSensorChanged(SensorEvent event) {


        if (event.sensor == null) {
            return;
        }
        String model = DeviceManager.currentIrDevice.getAudioJackPos();
        // Only a null, empty or "Bottom" jack position (any case) is handled; any other value
        // leaves the orientation as it is.
        if (model == null || model.isEmpty() || model.equalsIgnoreCase("Bottom")) {
            if (!DeviceManager.currentIrDevice.isHeadsetOn()) {
                DeviceManager.currentIndex = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

                    // Truncated y and z accelerations give the tilt angle, e.g. upright (9, 0)
                    // gives 90 and upside down (-9, -3) gives about -108, which is below -30.
                    int angle = getAngle((int) event.values[1], (int) event.values[2]);

                    // Locks on this activity instance while reading and writing the static flag.
                    synchronized (this) {
                        // Flips below -30 degrees and back only above 30, so tilts between the two
                        // thresholds never toggle the orientation.
                        if ( !isUpsideDown && angle < -30) {
                            isUpsideDown = true;
                            DeviceManager.currentIndex = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                            // The setting defaults to 0 when absent, which also shows the hint.
                            int flag = Settings.System.getInt(
                                    getContentResolver(),
                                    Settings.System.ACCELEROMETER_ROTATION, 0);
                            // System auto-rotation is off: tell the user
                            if (flag == 0) {
                                UpdateDialogs.showConfirmDialog(
                                        DeviceManager.baseContext, getString(R.string.screen_lock_hint));
                            }
                        } else if ( isUpsideDown && angle > 30) {
                            DeviceManager.currentIndex = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            isUpsideDown = false;

                        }
                    }
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int acc) {

    }

    /**
     * Angle of (x, y) in degrees, from -180 to 180, cast down to an int.
     */
    private int getAngle(int x, int y) {
        return (int) (Math.atan2(x, y) * 180 / Math.PI);
    }



}
