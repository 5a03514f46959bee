package com.renvolor.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renvolor.BaseActivity;
import com.renvolor.DeviceManager;
import com.renvolor.R;
import com.renvolor.data.remote.ServerApi;
import com.renvolor.identify.TakePhotoDemoActivity;
import com.renvolor.layout.ToastHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * City picker for cable boxes when there is neither a location nor a stored city code: a province,
 * then a city. The backend gives the area code of the city, which is stored as the device's city
 * code and opens the cable photo screen with it as the brand, as the device-type picker does.
 */
public class SelectCityActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private ListView cityList;
	private TextView titleText;
	private final List<String> provinces = new ArrayList<String>();
	private final List<String[]> citiesOfProvince = new ArrayList<String[]>();
	private final List<String> shown = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	/** Index of the chosen province, or -1 while provinces are listed. */
	private int province = -1;

	@Override
	public int contentView() {
		return R.layout.select_city;
	}

	@Override
	public void findViewsById() {
		cityList = (ListView) findViewById(R.id.city_list);
		titleText = (TextView) findViewById(R.id.title_text);
	}

	@Override
	public void initValue() {
		// Entries are "province:city,city,..."
		for (String entry : getResources().getStringArray(R.array.identify_cities)) {
			String[] parts = entry.split(":");
			provinces.add(parts[0]);
			citiesOfProvince.add(parts[1].split(","));
		}
		adapter = new ArrayAdapter<String>(this, R.layout.item_textview, shown);
		cityList.setAdapter(adapter);
		showProvinces();
	}

	@Override
	public void initListener() {
		findViewById(R.id.back_btn).setOnClickListener(this);
		cityList.setOnItemClickListener(this);
	}

	private void showProvinces() {
		province = -1;
		titleText.setText(R.string.select_province_title);
		shown.clear();
		shown.addAll(provinces);
		adapter.notifyDataSetChanged();
	}

	private void showCities(int index) {
		province = index;
		titleText.setText(provinces.get(index));
		shown.clear();
		for (String city : citiesOfProvince.get(index)) {
			shown.add(city);
		}
		adapter.notifyDataSetChanged();
		cityList.setSelection(0);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (province < 0) {
			showCities(position);
		} else {
			selectCity(provinces.get(province), shown.get(position));
		}
	}

	private void selectCity(String provinceName, String cityName) {
		ServerApi server = new ServerApi();
		String areaCode = server.fetchAreaCode(provinceName, cityName, null);
		if (areaCode == null || areaCode.isEmpty()) {
			ToastHelper.showToast(this, getString(R.string.brandchoose_toast_internetconnectionerror));
			return;
		}
		DeviceManager.currentIrDevice.setAreaCode(areaCode);

		Intent intent = new Intent(this, TakePhotoDemoActivity.class);
		intent.putExtra("Device", "CABLE");
		// The area code is the cable "brand", as ChooseDeviceFragment passes it.
		intent.putExtra("Brand", areaCode);
		startActivity(intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back_btn) {
			onBackPressed();
		}
	}

	@Override
	public void onBackPressed() {
		if (province >= 0) {
			showProvinces();
		} else {
			super.onBackPressed();
		}
	}
}
