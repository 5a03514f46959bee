/*
 * Lists the repository's photo requests by the composed name of each request's owner code data,
 * and lets the user open one or delete one by long press. refreshList rebuilds both the devices
 * list and the brandNames rows, and deletes any request whose name repeats an earlier row. Opening
 * a request passes it and its owner to TakePhotoSuccessActivity through static fields. On restart,
 * the list is rebuilt and the screen closes when no rows remain.
 */
package com.renvolor.identify;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.renvolor.BaseActivity;
import com.renvolor.R;
import com.renvolor.app.CommandSender;
import com.renvolor.app.ServiceLocator;
import com.renvolor.data.ChannelProgram;
import com.renvolor.data.DataRepository;
import com.renvolor.data.Device;
import com.renvolor.util.AnalyticsTracker;
import com.renvolor.widget.DialogUtil;
import com.renvolor.widget.indexlistview.IndexArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public class PhotoRequestSuccessActivity extends BaseActivity implements
    View.OnClickListener {

  private ListView deviceListView;
  /**
   * Row texts for the adapter, one per distinct owner name.
   */
  private List<String> brandNames;
  private DataRepository deviceManager;
  /**
   * Requests as returned by the repository; list positions index into this directly.
   */
  private List<Device> devices;
  private Device selectedDevice;

  @Override
  public int contentView() {
    return R.layout.photo_request_success;
  }

  @Override
  public void findViewsById() {
    deviceListView = (ListView) findViewById(R.id.photo_device_list);
  }

  @Override
  public void initListener() {
    CommandSender.getInstance().sendCommand(getClass().getName());
    deviceManager = ServiceLocator.getInstance().getStore();
    refreshList();
  }

  @Override
  public void onResume() {
    super.onResume();
    // 页面停留统计
    AnalyticsTracker.onPageStart("DownloadAdminDevice");
    AnalyticsTracker.onResume(this);
  }

  @Override
  public void onPause() {
    super.onPause();
    AnalyticsTracker.onPageEnd("DownloadAdminDevice");
    AnalyticsTracker.onPause(this);
  }

  @Override
  public void initValue() {
    findViewById(R.id.back_btn).setOnClickListener(this);
    // listener for listView must be after list view
    deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view,
          int position, long id) {
        selectedDevice = devices.get(position);
        openDevice(selectedDevice);
      }

    });
    deviceListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view,
          int position, long id) {
        selectedDevice = devices.get(position);
        DialogUtil.showChooseDialog(getActivity(),
            getString(R.string.confirm_delete_device),
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                // Deletes the long-pressed request and rebuilds the list; the second listener is
                // for cancel and does nothing.
                deviceManager.removePhotoRequest(selectedDevice);
                refreshList();
              }
            }, new View.OnClickListener() {
              @Override
              public void onClick(View v) {
              }
            });
        return true;
      }
    });
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
    case R.id.back_btn:
      onBackPressed();
      break;
    default:
      break;
    }
  }

  @Override
  public void onRestart() {
    // Rebuilds first, so requests deleted while away are counted before deciding to close.
    refreshList();
    if (brandNames.size() == 0)
      finish();
    super.onRestart();
  }

  void refreshList() {
    devices = deviceManager.getPhotoRequestsFiltered(true);
    brandNames = new ArrayList<String>();
    for (int i = 0; i < devices.size(); ++i) {
      Device device = devices.get(i);
      // A request with no owner stays in devices but gets no row.
      if (device.getOwner() != null) {
        String name = device.getOwner().composeName();
        boolean find = false;
        for (int j = 0; j < brandNames.size(); ++j) {
          // A later request whose name matches an earlier row is deleted from the repository, not
          // just hidden: of two requests both named "X", the first stays and the second is
          // removed.
          if (brandNames.get(j).equals(name)) {
            deviceManager.removePhotoRequest(device);
            find = true;
            break;
          }
        }
        if (!find)
          brandNames.add(device.getOwner().composeName());
      }
    }
    // Without the removed repeats, so that a list position picks the request shown there.
    devices = deviceManager.getPhotoRequestsFiltered(true);
    deviceListView.setFastScrollEnabled(true);
    IndexArrayAdapter indexadapter = new IndexArrayAdapter(this,
        R.layout.item_textview, brandNames);
    deviceListView.setAdapter(indexadapter);
  }

  void openDevice(Device device) {
    ChannelProgram id = device.getOwner();
    // A request with no owner is deleted and nothing opens.
    if (id == null) {
      deviceManager.removePhotoRequest(device);
      return;
    }
    TakePhotoSuccessActivity.lastDevice = device;
    TakePhotoSuccessActivity.identifiedDevice = id;
    Intent intent = new Intent(this, TakePhotoSuccessActivity.class);
    startActivity(intent);
  }
}
