/*
 * Shows a fixed identify-in-cloud screen that logs page time with AnalyticsTracker between
 * onResume and onPause. Its one control, fail_finish, sets the shared DeviceManager.loading flag
 * and closes the screen.
 */
package com.renvolor.identify;

import android.view.View;

import com.renvolor.BaseActivity;
import com.renvolor.DeviceManager;
import com.renvolor.R;
import com.renvolor.app.CommandSender;
import com.renvolor.util.AnalyticsTracker;

public class IdentifyInCloudActivity extends BaseActivity implements
    View.OnClickListener {
  
  @Override
  public int contentView() {
    return R.layout.identify_in_cloud;
  }


  @Override
  public void findViewsById() {
  }
  

  @Override
  public void initListener() {
    CommandSender.getInstance().sendCommand(getClass().getName());
  }  

  
  @Override
  public void onResume() {
    super.onResume();
    //页面停留统计
    AnalyticsTracker.onPageStart("IdentifyInCloud");
    AnalyticsTracker.onResume(this);
  }
  
  
  @Override
  public void onPause() {
    super.onPause();
    AnalyticsTracker.onPageEnd("IdentifyInCloud");
    AnalyticsTracker.onPause(this);
  }


  @Override
  public void onRestart() {
    // A set loading flag, from this screen or another, makes returning here close it.
    if (true == DeviceManager.loading)
      finish();
    super.onRestart();
  }
  

  @Override
  public void initValue() {
    findViewById(R.id.fail_finish).setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    switch(v.getId()) {
    case R.id.fail_finish:
      // Raising the shared flag also makes the screens that check it in onRestart close when they
      // are returned to.
      DeviceManager.loading = true;
      finish();
      break;
    default:
      break;
    }
  }  
}
