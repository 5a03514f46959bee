/*
 * Wraps a location client for one fix at a time. init creates the client and listener once;
 * startLocation configures and starts the client, or asks a running client for a new fix.
 * LocationReceiver caches each fix, stops the client and stores an area code for the fix on the
 * current IR device.
 */
package com.renvolor.util;

import android.content.Context;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.renvolor.DeviceManager;
import com.renvolor.app.ServiceLocator;
import com.renvolor.data.remote.ServerApi;

public class LocationHelper {

	private BDLocationListener locationListener = null;
	private BDLocation lastLocation = null;
	private LocationClient client = null;
	
	public LocationHelper(){
	}
	
	/**
	 * Must run before startLocation, which does nothing while client is null. stopLocation clears
	 * client, so init is needed again after it.
	 */
	public void init(Context context){
		if (client == null)
			client = new LocationClient(context);
		
		if (locationListener == null) {
			locationListener = new LocationReceiver();
		}
	}
	
	public void startLocation(){
		if(client != null && !client.isStarted()){		
			client.registerLocationListener(locationListener);
			
			LocationClientOption option = new LocationClientOption();
			option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy); // 设置定位模式
			option.setCoorType("gcj02");
			option.setScanSpan(1000); // 设置发起定位请求的间隔
			
			// Address details are enabled because the receiver reads province, city and district
			// from each fix.
			option.setIsNeedAddress(true);
			option.setOpenGps(false);
			option.setLocationNotify(false);
			option.setIgnoreKillProcess(true);
			option.setEnableSimulateGps(false);
			option.setIsNeedLocationDescribe(false);
			option.setIsNeedLocationPoiList(false);
			
			client.setLocOption(option);
			client.start();
		} else if(client != null){
			client.requestLocation();
			Log.d("BDLocation","request location manually");
		}
	}
	
	public void stopLocation(){
		if(client != null && client.isStarted()){
			client.stop();
			client = null;
		}
	}
	
	public void setLastLocation(BDLocation location){
		this.lastLocation = location;
	}
	
	/**
	 * A missing fix starts a request, but the fix arrives later through the listener, so this call
	 * can still return null.
	 */
	public BDLocation getLocation(){
		if(this.lastLocation == null){
			this.startLocation();
		} 
		return this.lastLocation;
	}
	
	public BDLocation getLastLocation(){
		return this.lastLocation;
	}
	
	public class LocationReceiver implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			
			if(location != null){
				Log.d("onReceiveLocation","City--------" + location.getCity());
				Log.d("onReceiveLocation","District--------" + location.getDistrict());
				Log.d("onReceiveLocation","Address--------" + location.getAddrStr());
				// Only the first fix forces a check-in, which then carries the location.
				if(lastLocation == null){
					setLastLocation(location);					
					ServiceLocator.getInstance().getStore().checkIn(true);
				}
				lastLocation = location;
				
				// Stopping after each fix makes the next startLocation restart the client.
				if(client.isStarted()){
					client.stop();
				}
				
				String province = location.getProvince();
				String city = location.getCity();
				String district = location.getDistrict();
				ServerApi api = new ServerApi();
				String areaCode = api.fetchAreaCode(province, city, district);
				DeviceManager.currentIrDevice.setAreaCode(areaCode);
			}
			 
		}
	}

}
