/*
 * Entry screen with two buttons, add device and add scene, each replacing the contents of
 * container_layout with the matching chooser fragment. Its class name is reported to CommandSender
 * once its values are initialised.
 */
package com.renvolor.fragments;

import android.view.View;

import com.renvolor.R;
import com.renvolor.app.CommandSender;
import com.renvolor.scene.ChooseSceneFragment;
import com.renvolor.util.AnalyticsTracker;

import org.and.lib.base.BaseFragment;

public class ChooseDeviceActivityFragment extends BaseFragment implements View.OnClickListener {

    @Override
    public int contentView() {
        return R.layout.layout_choose_device_activity;
    }

    @Override
    public void findViewsById() {

    }

    @Override
    public void initValue() {
        CommandSender.getInstance().sendCommand(getClass().getName());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The same page name is used here and in onPause, so each visible period is logged as one
        // start and one end.
        AnalyticsTracker.onPageStart("ChooseDeviceOrScene");
    }

    @Override
    public void onPause() {
        super.onPause();
        AnalyticsTracker.onPageEnd("ChooseDeviceOrScene");
    }

    @Override
    public void initListener() {
        findViewById(R.id.add_device).setOnClickListener(this);
        findViewById(R.id.add_scene).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.add_scene) {
            changeFragment(R.id.container_layout, new ChooseSceneFragment(), 7);
        } else if (v.getId() == R.id.add_device) {
            changeFragment(R.id.container_layout, new ChooseDeviceFragment(), 7);
        }
    }
}
