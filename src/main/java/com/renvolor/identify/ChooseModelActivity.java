/*
 * Lets the user pick a model for the device type and brand passed in the launching intent, then
 * opens that model's code data. On setup, loadModels fetches the model names from ServerApi, sorts
 * them and swaps each '/' for '$'. It then fills the indexed list with at most showSize of them.
 * Search text from SearchView goes through filterModels, which refills the same show list in place
 * and notifies the adapter. Tapping a row turns '$' back into '/', and openModelDetail fetches
 * that model through the same loader and hands the result to TakePhotoSuccessActivity through a
 * static field.
 */
package com.renvolor.identify;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.renvolor.BaseActivity;
import com.renvolor.DeviceManager;
import com.renvolor.R;
import com.renvolor.app.CommandSender;
import com.renvolor.app.ServiceLocator;
import com.renvolor.data.ChannelProgram;
import com.renvolor.data.DataRepository;
import com.renvolor.data.Program;
import com.renvolor.data.remote.ServerApi;
import com.renvolor.device.BaseDeviceActivity;
import com.renvolor.layout.ToastHelper;
import com.renvolor.searchview.widge.SearchView;
import com.renvolor.util.AnalyticsTracker;
import com.renvolor.widget.indexlistview.IndexArrayAdapter;
import com.renvolor.widget.indexlistview.IndexableListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ChooseModelActivity extends BaseActivity implements View.OnClickListener, SearchView.SearchViewListener {
	/**
	 * Number of rows listed when the intent carries no "showSize" extra.
	 */
	private static int defaultShowSize = 8;
	/**
	 * Static, so every instance shares it; loadModels resets it each time, and -1 from the intent
	 * is replaced by the full model count.
	 */
	private static int showSize = defaultShowSize;
	private String deviceType;
	private String brandName;
	private String selectedModel;
	private IndexableListView modelList;
	private ArrayAdapter<String> adapter;
	private IndexArrayAdapter indexadapter;
	private List<String> model;
	/**
	 * Backing list for indexadapter; filterModels clears and refills this same object rather than
	 * replacing it.
	 */
	private List<String> show;
	/**
	 * Kept after loadModels so openModelDetail and addDevice fetch code data through the same
	 * loader.
	 */
	private ServerApi modelLoader;
	private DataRepository deviceRepository;
	private SearchView searchView;

	@Override
	public int contentView() {
		return R.layout.identify_choose_model;
	}

	@Override
	public void findViewsById() {
		modelList = (IndexableListView) findViewById(R.id.model_list);
	}

	@Override
	public void initListener() {
		CommandSender.getInstance().sendCommand(getClass().getName());
		Intent intent = getIntent();
		deviceType = intent.getStringExtra("Device");
		brandName = intent.getStringExtra("Brand");
        // loadModels needs deviceType and brandName, which are read just above.
        loadModels();

        // Only addDevice uses the repository.
        deviceRepository = ServiceLocator.getInstance().getStore();
        initSearchView();
	}

    private void initSearchView() {
        searchView = (SearchView) findViewById(R.id.main_search_layout);
        searchView.setSearchViewListener(this);
    }

	@Override
	public void initValue() {
        findViewById(R.id.back_btn).setOnClickListener(this);

		// listener init must be after modelList
		modelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
                selectedModel = (String) ((TextView) view).getText();
                // Rows show the '$' form built in loadModels, so this restores the name as the
                // server listed it, e.g. "KF$35" becomes "KF/35".
                selectedModel = selectedModel.replace('$', '/');
                openModelDetail(selectedModel);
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
	public void onResume() {
		super.onResume();
		// 页面停留统计
		AnalyticsTracker.onPageStart("ChooseModel");
		AnalyticsTracker.onResume(this);
		// 添加事件参数
		AnalyticsTracker.addEventParam("DeviceName", deviceType);
		AnalyticsTracker.addEventParam("BrandName", brandName);
		AnalyticsTracker.addEventParam("UserName", DeviceManager.currentIrDevice
				.getUniqueId());
		AnalyticsTracker.onEvent(ChooseModelActivity.this,
				"ActionSearchModel");
	}

	@Override
	public void onPause() {
		super.onPause();
		AnalyticsTracker.onPageEnd("ChooseModel");
		AnalyticsTracker.onPause(this);
	}

	@Override
	public void onRestart() {
		// Once DeviceManager.loading is set, for example by addDevice before it opens the device
		// screen, coming back to this screen closes it instead.
		if (true == DeviceManager.loading)
			finish();
		super.onRestart();
	}

	@SuppressWarnings("unchecked")
	void loadModels() {
		modelLoader = new ServerApi();
		model = modelLoader.listModels(deviceType, brandName);
		// A failure only shows a toast; the sort and list setup below still run on whatever list
		// was returned.
		if(modelLoader.isFailed()){
			ToastHelper.showToast(this, getString(R.string.brandchoose_toast_internetconnectionerror));
		}
		// Plain String.compareTo order, which is case-sensitive, so "Z1" sorts before "a1".
		Collections.sort(model, new Comparator() {
			
			@Override
			public int compare(Object lhs, Object rhs) {
				return compareStrings((String)lhs, (String)rhs);
			}
			
			public int compareStrings(String o1, String o2) {
				return o1.compareTo(o2);
			}
		});
		// The swap runs after sorting, so the order reflects the names with '/' in them.
		for(int i=0; i<model.size(); ++i){
			model.set(i, model.get(i).replace('/', '$'));
		}
		modelList.setFastScrollEnabled(true);
		modelList.setIndexEnabled(false);
		modelList.getScroller().getBackgroundPaint().setColor(Color.TRANSPARENT);
		modelList.getScroller().getIndexPaint().setColor(Color.parseColor("#ffaaaaaa"));
		
		// E.g. extra showSize 20 with 50 models lists the first 20; no extra lists 8; -1 lists all
		// 50.
		if(getActivity().getIntent().hasExtra("showSize")){
			showSize = getActivity().getIntent().getIntExtra("showSize", defaultShowSize);
		}else{
			showSize = defaultShowSize;
		}
		if(showSize != -1){
			show = new ArrayList<String>(showSize);
			// When the cap is at least the model count, the whole list is copied, so 8 with 5
			// models lists all 5.
			if(showSize >= model.size()){
				show.addAll(model);
			}else{
				show.addAll(model.subList(0, showSize));
			}
		}else{
			showSize = model.size();
			show = new ArrayList<String>(showSize);
			show.addAll(model);
		}
		indexadapter = new IndexArrayAdapter(getActivity(), R.layout.item_textview, show);
		modelList.setAdapter(indexadapter);
	}
	
	private void filterModels(String filter){
		// With no list yet, only an empty one is made and the filter is not applied.
		if(show == null){
			show = new ArrayList<String>(showSize);
		}else{
			// Case-insensitive substring match on the trimmed text, stopping after showSize hits.
			// Matching runs on the '$' form, so typed text containing '/' finds nothing.
			if( filter != null && !"".equals(filter.trim())){
				show.clear();
				for(int i=0; i<model.size(); ++i){
					if(model.get(i).toLowerCase().contains(filter.trim().toLowerCase())){
						show.add(model.get(i));
						if(show.size() >= showSize){
							break;
						}
					}
				}
			}else{
				// Blank or null text restores every model, not just the first showSize.
				show.clear();
				show.addAll(model);
			}
		}
		if(indexadapter != null){
			indexadapter.notifyDataSetChanged();
		}
	}

	private void openModelDetail(final String model) {
		ChannelProgram d = modelLoader.getDevice(deviceType, brandName, model);

        // Rejected when nothing came back, or when a non-"AC" type has no entries; an "AC" result
        // is accepted even with zero entries.
        if (d == null || (!deviceType.equals("AC") && d.getEntryCount() < 1)) {
            ToastHelper.showToast(this, getString(R.string.modelchoose_toast_dataAcquireError));
        } else {
            Intent intent = new Intent(this, TakePhotoSuccessActivity.class);
            // The code data travels through this static field, while the names go as extras.
            TakePhotoSuccessActivity.identifiedDevice = d;
            intent.putExtra("Device", deviceType);
            intent.putExtra("Brand", brandName);
            intent.putExtra("model", model);
            startActivity(intent);
        }

	}
	
	void addDevice(String name) {
		// New devices always go into the fixed room "客厅".
		Program d = new Program("客厅", deviceType, brandName, name);
		// When the same room, type, brand and model is already stored, the existing device is
		// opened instead. If findDevice returns null, it falls through and a new one is created.
		if (deviceRepository.hasDevice("客厅", deviceType, brandName,
				name)) {
			Program existDevice = deviceRepository.findDevice("客厅",
					deviceType, brandName, name);
			if (existDevice != null) {
				ToastHelper.showToast(this, getString(R.string.modelchoose_toast_deviceExist1)
						+ "客厅"
						+ getString(R.string.modelchoose_toast_deviceExist2)
						+ d.getDisplayName());
				Intent intent = BaseDeviceActivity.createDeviceIntent(
						existDevice, this);
				if (null == intent)
					return;
				startActivity(intent);
				return;
			}
		}
		ChannelProgram device = modelLoader.getDevice(deviceType, brandName, name);
		if (device == null || (!deviceType.equals("AC") && device.getEntryCount() < 1)) {
			ToastHelper.showToast(this, getString(R.string.modelchoose_toast_dataAcquireError));
			return;
		}
		// Copies the fetched code data into the new Program before saving.
		d.setButtonCount(device.getEntryCount());
		d.setButtonNames(device.getNames());
		d.setCustomNames(device.getValues());
		d.setCodeSystems(device.getRanges());
		d.setCodes(device.getHeights());
		d.setPulses(device.getExtra());
		d.parseSettings(device.getSettings());
		// For AC data, the button count, names, codes and code systems set above are replaced: one
		// button named by the remoter id, the frequency as codes with 38000 when it is empty, and
		// the tags as code systems.
		if(device.getType().equals("AC")){
			d.setButtonCount(1);
			d.setButtonNames(device.getRemoterId());
			if(device.getFrequency() == null || device.getFrequency().isEmpty()){
				d.setCodes("38000");
			}else{
				d.setCodes(device.getFrequency());
			}
			d.setCodeSystems(device.getTags());
		}
		deviceRepository.addDevice(d);
		String info = getString(R.string.modelchoose_toast_deviceAddSucces1)
				+ d.getDisplayName()
				+ getString(R.string.modelchoose_toast_deviceAddSucces2)
				+ d.getRoom();
		Toast.makeText(getApplicationContext(), info, Toast.LENGTH_SHORT)
				.show();
		Intent intent = BaseDeviceActivity.createDeviceIntent(d, this);
		if (null == intent)
			return;
		// Set before starting the device screen so that this screen finishes itself in onRestart.
		DeviceManager.loading = true;
		startActivity(intent);
	}

	@Override
	public void onRefreshAutoComplete(String text) {
		//更新数据
		filterModels(text);
	}

	@Override
	public void onSearch(String text) {
		// Only confirms with a toast; the list is already filtered as the user types.
		Toast.makeText(getActivity(), "完成搜素", Toast.LENGTH_SHORT).show();
	}

}
