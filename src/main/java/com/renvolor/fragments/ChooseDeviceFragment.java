/*
 * Device-type picker: a grid with a title header and a footer whose positions open brand choosers
 * for cable, TV and other appliance types. When DeviceManager.currentRoomName is TV or CABLE, the
 * grid is hidden and the matching brand route starts at once. The cable route turns either the
 * current location or the stored area code of currentIrDevice into an area code, which becomes the
 * Brand extra of a photo activity; without a usable code it falls back to a brand list or a city
 * picker.
 */
package com.renvolor.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.renvolor.R;
import com.renvolor.activity.SelectCityActivity;
import com.renvolor.adapter.DeviceGridAdapter;
import com.renvolor.app.CommandSender;
import com.renvolor.data.remote.ServerApi;
import com.renvolor.DeviceManager;
import com.renvolor.identify.ChooseBrandFragment;
import com.renvolor.identify.ChooseCommonAcBrandFragment;
import com.renvolor.identify.ChooseCommonBoxBrandFragment;
import com.renvolor.identify.ChooseCommonDvdBrandFragment;
import com.renvolor.identify.ChooseCommonFanBrandFragment;
import com.renvolor.identify.ChooseCommonPaBrandFragment;
import com.renvolor.identify.ChooseCommonProjBrandFragment;
import com.renvolor.identify.ChooseCommonTvBrandFragment;
import com.renvolor.identify.TakePhotoDemoActivity;
import com.renvolor.util.ChineseNumberUtil;
import com.renvolor.util.AnalyticsTracker;
import com.renvolor.widget.HeaderGridView;
import com.renvolor.wifi.WifiDiscoveryActivity;

import org.and.lib.base.BaseFragment;

@SuppressLint("InflateParams")
public class ChooseDeviceFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private HeaderGridView gridView;
    private View headerView;
    private DeviceGridAdapter adapter;
    /**
     * Area code found by goToCableBrand and read by startPhotoDemo; it is always set before
     * startPhotoDemo is called.
     */
    private String brandName;

    @Override
    public int contentView() {
        return R.layout.identify_choose_device;
    }

    @Override
    public void findViewsById() {
        gridView = (HeaderGridView) findViewById(R.id.device_grid);
        // Inflated with a null parent, so layout parameters on the header's root element are not
        // applied.
        headerView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_titlebar_for_header, null);
        ((TextView) headerView.findViewById(R.id.title_text)).setText(getString(R.string.choose_device_title));
        // Added as a non-selectable header with no data object.
        gridView.addHeaderView(headerView, null, false);
        gridView.addFooterView(LayoutInflater.from(getActivity()).inflate(R.layout.v_footview, null));
    }

    @Override
    public void initValue() {
        CommandSender.getInstance().sendCommand(getClass().getName());

        DeviceManager.loading = false;

        adapter = new DeviceGridAdapter(getActivity(), true);
        gridView.setAdapter(adapter);

        // INVISIBLE keeps the button's space in the header; the listener set in initListener stays
        // attached, but a hidden view cannot be tapped.
        headerView.findViewById(R.id.back_btn).setVisibility(View.INVISIBLE);

        // Names are compared case-sensitively; null or any other value leaves the grid visible for
        // a manual choice.
        if (DeviceManager.currentRoomName != null) {
            if (DeviceManager.currentRoomName.equals("TV")) {
                gridView.setVisibility(View.INVISIBLE);
                goToTvBrand();
            } else if (DeviceManager.currentRoomName.equals("CABLE")) {
                gridView.setVisibility(View.INVISIBLE);
                goToCableBrand();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.onPageStart("ChooseDevice");
    }

    @Override
    public void onPause() {
        super.onPause();
        AnalyticsTracker.onPageEnd("ChooseDevice");
    }

    @Override
    public void initListener() {
        headerView.findViewById(R.id.back_btn).setOnClickListener(this);
        gridView.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_btn) {
            backToLastFragment();
        }
    }

    private void goToTvBrand() {
        // The returned location is discarded here; the TV brand chooser opens whatever its value.
        DeviceManager.locationHelper.getLocation();

        changeFragment(R.id.container_layout, new ChooseCommonTvBrandFragment(), 7);

    }

    private void goToCableBrand() {
        boolean hasLocation = false;
        BDLocation loc = DeviceManager.locationHelper.getLocation();
        // A location counts only when province, city and district are all non-null.
        if (loc != null && loc.getProvince() != null && loc.getCity() != null && loc.getDistrict() != null) {
            hasLocation = true;
        }
        String code = DeviceManager.currentIrDevice.getAreaCode();
        // The stored code must be a digit string whose int value is above zero: "12" passes, while
        // "0" and "" do not.
        boolean hasCityCode = code != null && !code.isEmpty() && ChineseNumberUtil.isDigits(code)
                && Integer.parseInt(code) > 0;
        boolean isLocating = false;
        if (hasLocation || hasCityCode) {
            if (!isLocating) {
                // 按地区选机顶盒匹配程序
                String areaCode;
                // A full location is sent to the server; otherwise the stored city code is used.
                if (hasLocation) {
                    String province = loc.getProvince();
                    String city = loc.getCity();
                    String district = loc.getDistrict();
                    ServerApi server = new ServerApi();
                    // The three location fields go to ServerApi.fetchAreaCode; its result, which
                    // may be null or empty, decides the next screen.
                    areaCode = server.fetchAreaCode(province, city, district);
                } else {
                    areaCode = DeviceManager.currentIrDevice.getAreaCode();
                }
                brandName = areaCode;

                // With only a stored code, areaCode is that non-empty code, so the photo activity
                // always opens; e.g. no location and code "12" sends Brand "12". An empty server
                // result instead opens the generic CABLE brand list.
                if (brandName == null || brandName.isEmpty()) {
                    changeFragment(R.id.container_layout, new ChooseBrandFragment("CABLE"), 7);
                } else {
                    startPhotoDemo();
                }
            } else {
                startActivity(SelectCityActivity.class);
            }
        } else {
            // Neither a full location nor a positive numeric code is available, so the user picks
            // a city.
            startActivity(SelectCityActivity.class);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
        // Positions 0 to 7 map to cable, ChooseCommonAcBrandFragment, TV, then the Box, Dvd, Proj,
        // Fan and Pa choosers; 0 and 2 reuse the same routines as the shortcuts in initValue, and
        // any other position does nothing.
        switch (position) {
            case 0:
                goToCableBrand();
                break;
            case 1:
                changeFragment(R.id.container_layout, new ChooseCommonAcBrandFragment(), 7);
                break;
            case 2:
                goToTvBrand();
                break;
            case 3:
                changeFragment(R.id.container_layout, new ChooseCommonBoxBrandFragment(), 7);
                break;
            case 4:
                changeFragment(R.id.container_layout, new ChooseCommonDvdBrandFragment(), 7);
                break;
            case 5:
                changeFragment(R.id.container_layout, new ChooseCommonProjBrandFragment(), 7);
                break;
            case 6:
                changeFragment(R.id.container_layout, new ChooseCommonFanBrandFragment(), 7);
                break;
            case 7:
                changeFragment(R.id.container_layout, new ChooseCommonPaBrandFragment(), 7);
                break;
        }
    }

    private void startPhotoDemo() {
        Intent intent = new Intent(getActivity(), TakePhotoDemoActivity.class);

        intent.putExtra("Device", "CABLE");
        // Device is always CABLE here; Brand carries the area code held in brandName.
        intent.putExtra("Brand", brandName);
        Log.v("attention", brandName);

        startActivity(intent);
    }

    @SuppressWarnings("unused")
    private void startWifiDiscovery() {
        Intent intent = new Intent(getActivity(), WifiDiscoveryActivity.class);
        startActivity(intent);
    }

}
