/*
 * Shows a TV guide of channels and their current programs for a cable box and, optionally, a TV,
 * and tunes the box by sending infrared key presses. Setup finds the devices from a scene or a
 * single device id and builds a two-group expandable list: favorites, then all or searched
 * channels. It then either asks the server for channel lines or reuses a cached list. Server data
 * passes through mHandler into ChannelLoadTask, whose UI-thread step parses each line into
 * ChannelSchedule objects and refreshes the adapter. Tapping a channel starts a background thread
 * that types the channel number digit by digit; mPowerMutex and isChannelChanged let only one such
 * thread run at a time. Favorites are kept as tags on the cable device and written back in onStop.
 */
package com.renvolor.tv;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.renvolor.BaseFragmentActivity;
import com.renvolor.DeviceManager;
import com.renvolor.R;
import com.renvolor.adapter.ChannelExpandableAdapter;
import com.renvolor.adapter.ChannelExpandableAdapter.ChannelActionListener;
import com.renvolor.app.CommandSender;
import com.renvolor.app.RemoteApp;
import com.renvolor.app.ServiceLocator;
import com.renvolor.data.DataRepository;
import com.renvolor.data.Program;
import com.renvolor.data.Scene;
import com.renvolor.data.SystemSettings;
import com.renvolor.data.remote.ServerApi;
import com.renvolor.hardware.IrController;
import com.renvolor.identify.TakePhotoDemoActivity;
import com.renvolor.network.BaseTask;
import com.renvolor.scene.BaseSceneActivity;
import com.renvolor.scene.SceneSettingsActivity;
import com.renvolor.searchview.widge.SearchView;
import com.renvolor.searchview.widge.SearchView.SearchViewListener;
import com.renvolor.service.VoiceService;
import com.renvolor.util.AnalyticsTracker;
import com.renvolor.util.Mutex;
import com.renvolor.widget.DialogUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Activity that is also the listener for its buttons, the search view and the dialog's hide
 * animation.
 */
public class TvGuideActivity extends BaseFragmentActivity implements
		AnimatorListener, OnClickListener, SearchViewListener {

	/**
	 * Handler message code that sets isPower back to true and restores the cable power label.
	 */
	private static final int GoBack2Power = 2;
	/**
	 * 刷新UI标志
	 */
	private static final int RefreshUI = 1;
	private ExpandableListView mChannelListView;
	/**
	 * Children of the two list groups, in group order: index 0 holds favorites, index 1 the
	 * searchable channel list.
	 */
	private List<List<ChannelSchedule>> childList=new ArrayList<List<ChannelSchedule>>();
	private List<ChannelSchedule> mFavoratedChannelList = new ArrayList<ChannelSchedule>();
	/**
	 * Every parsed or cached channel, and the source for search and favorite matching. After
	 * initChannelItems it has the same order and length as channelInfos.
	 */
	private List<ChannelSchedule> mAllChannelList=new ArrayList<ChannelSchedule>();
	/**
	 * Raw channel lines from the server, each "id/name/program entries"; null until the server
	 * answers.
	 */
	private List<String> channelInfos;
	private ChannelExpandableAdapter adapter;
	private ProgressBar mProgressBar;
	private Scene mScene = null;
	private Program mDeviceCable = null;
	private Program mDeviceTv = null;
	private IrController mControllerCable = null;
	private IrController mControllerTv = null;
	/**
	 * Music stream volume restored in onStop while headset mode is on, read from the launching
	 * intent.
	 */
	private int mSavedMusicVolume = 100;
	private DataRepository mUserDB = ServiceLocator.getInstance().getStore();
	private String mRegionName;
	private String mListName;
	private RelativeLayout mDialogLayout;
	/**
	 * When true, the cable power button sends POWER (plus OK for IPTV models); when false it sends
	 * only OK.
	 */
	private boolean isPower = true;
	private ServerApi mWebDataManager;
	/**
	 * Channel handed to the next ChannelChangeThread; written just before that thread starts.
	 */
	private ChannelSchedule mChannel = null;
	/**
	 * Busy flag that is false while a channel change is being sent, so further taps are dropped;
	 * read and written under mPowerMutex.
	 */
	private boolean isChannelChanged = true;
	private AnimatorSet animSet;
	private SearchView searchView;
	/**
	 * Static, so one lock is shared by every instance of this activity.
	 */
	private static Mutex mPowerMutex = new Mutex();
	protected final int DISABLED_ALPHA = 0x1F;

	/**
	 * 结合时需要显示的条目数
	 */
	private static int DEFAULT_HINT_SIZE = 8;
	/**
	 * Upper bound on the number of search matches kept in autoCompleteData.
	 */
	private static int showSize = DEFAULT_HINT_SIZE;

	/**
	 * 搜索结果
	 */
	private List<ChannelSchedule> autoCompleteData = new ArrayList<ChannelSchedule>(showSize);
	private ImageView mSearchImage;
	/**
	 * Time of the last title tap, used for the double-tap scroll to top.
	 */
	private long lastTitleClickTime=0;

	@Override
	public int contentView() {
		return R.layout.device_tv_channels;
	}

	@Override
	public void findViewsById() {
		mChannelListView = (ExpandableListView) findViewById(R.id.channel_list);
		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
		searchView = (SearchView) findViewById(R.id.main_search_layout);
		searchView.setVisibility(View.GONE);
		mSearchImage=(ImageView) findViewById(R.id.model_input_btn);
		// Each tap toggles the search bar, which starts hidden.
		mSearchImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(searchView.getVisibility()!=View.VISIBLE)
					searchView.setVisibility(View.VISIBLE);
				else
				    searchView.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticsTracker.onPageStart("TvGuide");
		AnalyticsTracker.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		AnalyticsTracker.onPageEnd("TvGuide");
		AnalyticsTracker.onPause(this);

		// The voice service runs only between onStart and onPause.
		VoiceService.stop(this);
	}

	@Override
	public void onRestart() {
		// Mirrors onStop by routing IR output to the headset jack again when the activity comes
		// back.
		if (DeviceManager.currentIrDevice.isHeadsetOn()) {
			IrController.plugInHeadset(getApplicationContext());
		}

		super.onRestart();
	}

	@Override
	protected void onStop() {
		// Headset mode takes over the audio stream, so leaving undoes it and restores the saved
		// music volume.
		if (DeviceManager.currentIrDevice.isHeadsetOn()) {
			IrController.unplugHeadset(getApplicationContext());
			AudioManager audioManager = (AudioManager) this
					.getSystemService(Context.AUDIO_SERVICE);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					mSavedMusicVolume, 0);
		}

		// Saves the devices so that changed favorite tags and a raised channel digit count
		// persist.
		if (mDeviceCable != null)
			mUserDB.updateDevice(mDeviceCable);
		if (mDeviceTv != null)
			mUserDB.updateDevice(mDeviceTv);

		super.onStop();
	}

	/**
	 * Region code for program requests and the cache: the cable brand when it is all digits,
	 * otherwise "CHINA".
	 */
	private String getRegionName() {
		return (mDeviceCable != null && DeviceManager.isDigits(mDeviceCable.getBrand())) ? //如果是数字
				mDeviceCable.getBrand() : "CHINA";
	}

	@Override
	public void initValue() {
		DeviceManager.baseContext = this;
		CommandSender.getInstance().sendCommand(getClass().getName());
		mDialogLayout = (RelativeLayout) this.findViewById(R.id.dialog_layout);
		Intent extras = getIntent();
		// A scene id wins over a device id; with no scene only the cable is known, and the scene
		// tool and text rows are hidden.
		mScene = DeviceManager.findControllerById((int) extras.getLongExtra("scene_id", -1));
		if (mScene != null) {
			// Scene slot 1 holds the cable box and slot 0 the TV.
			mDeviceCable = mScene.getDeviceAt(1); //get cable that is defined in scene
			mDeviceTv = mScene.getDeviceAt(0); //get tv that is defined in scene
		} else {
			mDeviceCable = DeviceManager.findDeviceById((int) extras.getLongExtra("device_id", -1));
			this.findViewById(R.id.tools_layout).setVisibility(View.GONE);
			this.findViewById(R.id.text_layout).setVisibility(View.GONE);
		}

		//同时标定CABLE和TV时隐藏搜索，否则隐藏设置
		if(mDeviceCable!=null&&mDeviceTv!=null)
		{
			// Uses mSearchImage, so findViewsById must have run first.
			mSearchImage.setVisibility(View.GONE);
		}
		else
		{
			this.findViewById(R.id.setting_btn).setVisibility(View.GONE);
		}
		

		if (mDeviceCable != null) {
			SystemSettings.setDevice(mDeviceCable.getDisplayName());
			mControllerCable = new IrController(mDeviceCable);
		}

		if (mDeviceTv != null) {
			mControllerTv = new IrController(mDeviceTv);
		} else {
			// Without a TV, the TV power and source buttons are dimmed; their clicks do nothing
			// because mControllerTv stays null.
			this.findViewById(R.id.tv_power).setAlpha(0.12156863F);
			this.findViewById(R.id.tv_source).setAlpha(0.12156863F);
		}

		mSavedMusicVolume = extras.getIntExtra("saved_musci_volume", -1);

		mWebDataManager = new ServerApi();
		mRegionName = getRegionName();

		// Program list name is TOP50 when there is no cable or the cable device is typed TV,
		// otherwise the cable's model base. Together with mRegionName it keys ProgramCache.
		if (mDeviceCable == null) {
			mListName = "TOP50";
		} else {
			if (mDeviceCable.getType().equals("TV"))
				mListName = "TOP50";
			else
				mListName = mDeviceCable.getModelBase();
		}
		
		List<String> groupList = new ArrayList<String>();
		groupList.add(getString(R.string.tv_guide_collection));
		groupList.add(getString(R.string.tv_guide_all));

		// Group 1 is given autoCompleteData rather than mAllChannelList, so the search can filter
		// that group in place.
		childList.add(mFavoratedChannelList);
		childList.add(autoCompleteData);
		adapter = new ChannelExpandableAdapter(this, groupList, childList);
		mChannelListView.setAdapter(adapter); // set expandableListAdapter for listview
		mChannelListView.setGroupIndicator(null); // hide the default groupIndicator
		
		
		//初始展开所有的层次
		for (int i = 0; i < groupList.size(); i++) {
			mChannelListView.expandGroup(i);
		}
		//禁止折叠分组
		mChannelListView.setOnGroupClickListener(new OnGroupClickListener() {
			
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// Consuming the group click keeps both groups always expanded.
				return true;
			}
		});
		
		adapter.setListener(new ChannelActionListener() {

			@Override
			public void onProgramListClick(ChannelSchedule channel,boolean isCollected) {
				// Opens the program list for the channel, passing whether it is a favorite.
				Intent intent = new Intent(TvGuideActivity.this,TvProgramActivity.class);
				Bundle b = new Bundle();
				b.putBoolean("isAdded", isCollected);
				intent.putExtras(b);
				startActivityForResult(intent, REQUEST_ADD);

			}

			@Override
			public void onChannelCollectChanged(ChannelSchedule channel,boolean added) {
				addFavoratedChannelItems(channel, added);
			}

			@Override
			public void onChannelClick(ChannelSchedule channel) {
				// With no cable bound, the tap offers to add one instead of tuning. The positive
				// button gets an area code from the location fix, or the device default when
				// province, city or district is missing.
				if (mDeviceCable == null) {
					DialogUtil.showChooseDialog(DeviceManager.baseContext,
							getString(R.string.please_add_cable),
							new OnClickListener() {
								@Override
								public void onClick(View v) {
									String Brand;
									BDLocation sLocation = DeviceManager.locationHelper
											.getLocation();
									if (sLocation != null && sLocation.getProvince() != null
											&& sLocation.getCity() != null && sLocation.getDistrict() != null) {
										String Province = sLocation.getProvince();
										String City = sLocation.getCity();
										String District = sLocation.getDistrict();
										Brand = new ServerApi()
												.fetchAreaCode(Province, City,
														District);

									} else {
										// 若地址信息丢失，直接选择默认品牌
										Brand = DeviceManager.currentIrDevice.getAreaCode();
									}
									// A null, empty or non-positive area code opens the in-page
									// dialog, growing it from 30% to full size over 300 ms.
									// Otherwise the photo identification screen starts for a cable
									// of that brand and this activity finishes.
									if ((Brand == null) || Brand.isEmpty() ||
											Integer.parseInt(Brand)<=0) {
											DialogCancelListener dl = new DialogCancelListener();
											mDialogLayout.setOnClickListener(dl);
											mDialogLayout.findViewById(
													R.id.cancel_btn)
													.setOnClickListener(dl);

											mDialogLayout.setVisibility(View.VISIBLE); // display the animation view
											ObjectAnimator
													.ofFloat(mDialogLayout,
															"scaleX", 0.3f, 1f)
													.setDuration(300).start();
											ObjectAnimator
													.ofFloat(mDialogLayout,
															"scaleY", 0.3f, 1f)
													.setDuration(300).start();
									} else {
										Intent startIntent = new Intent(
												TvGuideActivity.this,
												TakePhotoDemoActivity.class);
										startIntent
												.putExtra("Device", "CABLE");
										startIntent.putExtra("Brand", Brand);
										Log.v("attention", Brand);
										startActivity(startIntent);
										finish();
									}
								}
							}, new OnClickListener() {

								@Override
								public void onClick(View arg0) {

								}

							});
					Log.e("TvGuideActivity", "STB not binded\n");
					return;
				}
				boolean bRemoteMode = RemoteApp.getPreferences().getBooleanOrDefault(
						"RemoteMode", false);
				// Tuning needs an output path: a headset-jack emitter, a built-in IR emitter, or
				// remote mode. With none of these a notice is shown.
				if (!DeviceManager.currentIrDevice.isHeadsetOn()
						&& !DeviceManager.currentIrDevice.hasIrEmitter()
						&& !bRemoteMode) {
					DialogUtil.showConfirmDialog(DeviceManager.baseContext,
							getString(R.string.please_plug_in_infrared_transmitter),
							new OnClickListener() {
								@Override
								public void onClick(View v) {

								}
							});
					Log.e("TvGuideActivity", "No IR Emitter found\n");
					return;
				}
				
				// The test and clear of isChannelChanged happen under the lock, so two quick taps
				// cannot both start a thread; the thread sets the flag back when it is done.
				mPowerMutex.acquire();
				if (isChannelChanged == true) {
					isChannelChanged = false;
					mPowerMutex.release();
					mChannel = channel;
					new ChannelChangeThread().start();
				} else {
					mPowerMutex.release();
					return;
				}

			}
		});
		
		if (ProgramCache.isCacheValid(mRegionName, mListName)) {
			Calendar startDate = Calendar.getInstance();
			Calendar stopDate = Calendar.getInstance();

			// Requests programs from now until four hours ahead.
			stopDate.add(Calendar.HOUR, 4);

			mWebDataManager.listPrograms(mRegionName, mListName, startDate,
					stopDate, new BaseTask() {

						@Override
						public void startWith(Object object) {
							channelInfos = (List<String>) object;
							// Hands the list to mHandler, so parsing and the adapter update run in
							// ChannelLoadTask on the handler's thread.
							mHandler.sendEmptyMessage(RefreshUI);
						}

						@Override
						public void start() {

						}

					});
		} else {
			
			// Cached path: fills the lists straight from ProgramCache and shows them at once.
			mAllChannelList.clear();
			mAllChannelList.addAll(ProgramCache.getCache(mRegionName, mListName));
			//加到自动完成SearchList中,第一次填完成条件，后面要清空

			autoCompleteData.clear();
			
			autoCompleteData.addAll(mAllChannelList);
			initFavoratedChannels();//初始化收藏夹
			adapter.notifyDataSetChanged();
			mProgressBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void initListener() {
		this.findViewById(R.id.back_btn).setOnClickListener(this);
		this.findViewById(R.id.title).setOnClickListener(this);
		this.findViewById(R.id.setting_btn).setOnClickListener(this);
		this.findViewById(R.id.cable_power).setOnClickListener(this);
		this.findViewById(R.id.tv_power).setOnClickListener(this);
		this.findViewById(R.id.tv_source).setOnClickListener(this);
		this.findViewById(R.id.remote_btn).setOnClickListener(this);
		searchView.setSearchViewListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			// Back first closes the in-page dialog when it is showing.
			if (mDialogLayout != null && mDialogLayout.isShown()) {
				mDialogLayout.setVisibility(View.GONE);
			} else
				onBackPressed();
			break;
		case R.id.tv_power:
			if (mControllerTv != null)
				mControllerTv.sendKeyPress(this, "POWER");
			break;
		case R.id.cable_power:
			// In power mode the button sends POWER; for a display name containing IPTV it then
			// waits the hardware gap length and sends OK. This sleep runs on the UI thread.
			if (isPower) {
				if (mControllerCable != null) {
					mControllerCable.sendKeyPress(this, "POWER");
					if(mDeviceCable!=null&&mDeviceCable.getDisplayName().contains("IPTV"))//if is IPTV,then press OK
					{
						try {
							Thread.sleep(mDeviceCable.getHardware().getGapLength());
						} catch (InterruptedException e) {

						}
						mControllerCable.sendKeyPress(this, "OK");
					}
				}
				mPowerMutex.acquire();
				mPowerMutex.release();
			} else {
				if (mControllerCable != null)
					mControllerCable.sendKeyPress(this, "OK");
			}
			break;
		case R.id.setting_btn:
			Intent intent = new Intent(this, SceneSettingsActivity.class);
			intent.putExtra("activity_id", mScene.getId());
			startActivity(intent);
			break;
		case R.id.tv_source:
			if (mControllerTv != null) {
				String cmdname = "INPUT";
				if (mScene != null) {
					// With a scene, the TV input key is the scene's chosen input command;
					// otherwise it is plain INPUT.
					int index = mScene.getInputIndex();
					cmdname = mScene.getCommandName(index);
				}
				boolean sent = mControllerTv.sendKeyPress(this, cmdname);
				// sendKeyPress returns false on failure, and there is only one retry.
				if (!sent) // retry once if sending failed
					mControllerTv.sendKeyPress(this, cmdname);
			}
			break;
		case R.id.title:
			/*
			 * 双击标题使listview回到顶部 
			 */
			if (System.currentTimeMillis()-lastTitleClickTime<2500L) {
				mChannelListView.setSelection(0);
			}
			lastTitleClickTime=System.currentTimeMillis();
			break;
		case R.id.remote_btn:
			// Opens the "Watch TV" scene only when both of its device slots are filled.
			Scene watchTVScene=DeviceManager.findController(null, "Watch TV");
			if(watchTVScene!=null)
			{
				Program watchTVCable=watchTVScene.getDeviceAt(0);
				Program watchTVTV=watchTVScene.getDeviceAt(1);
				//如果该场景标定了有线电视机顶盒和TV
				if(watchTVCable!=null&&watchTVTV!=null)
				{
					startActivity(BaseSceneActivity.createSceneIntent(watchTVScene, getApplicationContext()));
				}
				
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {

		case KeyEvent.KEYCODE_VOLUME_UP:
			// Volume keys control the bound device instead of the phone; returning true consumes
			// the event.
			sendSignal("VOL+");
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			sendSignal("VOL-");
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Key-up for the volume keys is consumed as well, matching onKeyDown.
		case KeyEvent.KEYCODE_VOLUME_UP:
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			return true;
		default:
			return super.onKeyUp(keyCode, event);
		}
	}

	@Override
	public void onRefreshAutoComplete(String text) {
		// 更新数据
		getAutoCompleteData(text);
		
	}

	@Override
	public void onSearch(String text) {
		Toast.makeText(this, "完成搜素", Toast.LENGTH_SHORT).show();
		
	}

	static final int REQUEST_ADD = 1;

	/**
	 * Appends each channel whose name equals one of the cable's tags; a name repeated in the tags
	 * adds the channel once per repeat. Nothing is added without a cable or tags.
	 */
	private void initFavoratedChannels() {
		if (mDeviceCable != null) {
			List<String> favoratedChannels = mDeviceCable.getTags();
			if (favoratedChannels != null) {
				for (ChannelSchedule channel : mAllChannelList){
						for (int j = 0; j < favoratedChannels.size(); j++) {
							if (favoratedChannels.get(j).equals(channel.getChannelName())) {
								mFavoratedChannelList.add(channel);
							}
						}
					
				}
			}
		}
	}
	/**
	 * 添加各个频道的节目单目录
	 */
	private void initChannelItems() {
		// Runs only after the server has answered; otherwise the lists keep their current
		// contents.
		if(channelInfos!=null)
		{
			//复位mAllChannelList,添加新的频道
			mAllChannelList.clear();
			// Works on a copy so that dropping bad lines does not change the list the server
			// callback returned. Afterwards channelInfos and mAllChannelList line up index for
			// index, which getAutoCompleteData relies on.
			channelInfos = new ArrayList<String>(channelInfos);
			for(int i=0;i<channelInfos.size();i++)
			{
				String info = channelInfos.get(i);
				String[] baseGroup = info.split("/"); // baseGroup[0] is id, baseGroup[1] is name
				if(baseGroup.length<2)
				{
					// Lines without a "/" name part are removed, and i steps back so the next line
					// is not skipped.
					channelInfos.remove(i--);
					continue;
				}
				ChannelSchedule channel=new ChannelSchedule();
				channel.setChannelName(baseGroup[1]);
				// A non-numeric id becomes -1, which channelChange refuses to tune.
				if(DeviceManager.isDigits(baseGroup[0]))
					channel.setChannelId(Integer.valueOf(Integer.parseInt(baseGroup[0])));
				else
					channel.setChannelId(Integer.valueOf(-1));//ID非数字时设为-1
				
				if(baseGroup.length>2)
				{
					// Any further "/" parts are joined back on without the slash, so a slash
					// inside program text is lost.
					String programStr=baseGroup[2];
					if(baseGroup.length>3)
					{
						for(int j=3;j<baseGroup.length;j++)
						{
							programStr+=baseGroup[j];
						}
					}
					
					// Program entries are comma separated, each "name@Y-M-D h:m@Y-M-D h:m". For
					// example, "News@Y-M-D h:m@Y-M-D h:m" yields one DateTime named News with that
					// start and end, seconds set to zero.
					String[] detailedInfo = programStr.split(",");
					
					for (int k = 0; k <detailedInfo.length; k++) {
						// programGroup[0] is program name, programGroup[1] is startTime, programGroup[2] is stopTime
						String[] programGroup = detailedInfo[k].split("@");
						if (programGroup.length == 3) {
							String searchStr = programGroup[0];
							String[] startGroup = programGroup[1].split(" "); // date and time
							String[] stopGroup = programGroup[2].split(" ");
							if (startGroup.length == 2 && stopGroup.length == 2) {
								String[] startDate = startGroup[0].split("-");
								String[] startTime = startGroup[1].split(":");
								String[] stopDate = stopGroup[0].split("-");
								String[] stopTime = stopGroup[1].split(":");
								// Entries of the wrong shape are skipped, and a number that fails
								// to parse drops only that program.
								if (startDate.length == 3 && startTime.length == 2
										&& stopDate.length == 3 && stopTime.length == 2) {
									try {
										int year = Integer.parseInt(startDate[0]);
										int month = Integer.parseInt(startDate[1]);
										int day = Integer.parseInt(startDate[2]);
										int hour = Integer.parseInt(startTime[0]);
										int minute = Integer.parseInt(startTime[1]);

										DateTime dt = new DateTime(searchStr, year, month, day, hour, minute, 0); // programName, startDate

										// The stop fields give the end time.
										dt.setEnd(Integer.parseInt(stopDate[0]),
												Integer.parseInt(stopDate[1]), Integer.parseInt(stopDate[2]),
												Integer.parseInt(stopTime[0]), Integer.parseInt(stopTime[1]), 0);
										channel.addProgram(dt);
									} catch (Exception e) {

									}
								}
							}
						}
					}
				}
				// A channel is added even when none of its programs parsed.
				mAllChannelList.add(channel);
			}
			//用于自动搜素
			autoCompleteData.clear();
			autoCompleteData.addAll(mAllChannelList);
			
			//初始化自动收藏频道列表
			
			initFavoratedChannels();
			
			// 添加到缓存中
			ProgramCache.putCache(mRegionName, mListName, mAllChannelList);
		}

	}

	/**
	 * Filters the second group. Blank text restores all channels; otherwise it keeps channels
	 * whose name or raw server line contains the trimmed text, ignoring case, in list order,
	 * stopping at showSize. For example, eleven matching names keep only the first eight.
	 */
	private void getAutoCompleteData(String text) {

		if (autoCompleteData == null) {
			autoCompleteData = new ArrayList<ChannelSchedule>(showSize);
		} else if (text == null || "".equals(text.trim())) {
			// 注意关联更新
			autoCompleteData.clear();
			autoCompleteData.addAll(mAllChannelList);
		}
		else {
			autoCompleteData.clear();
			// 更改数据源进行、相关的搜索
			for (int i = 0; i < mAllChannelList.size(); i++) {

				// 关键字，频道名，或者包含的ID
				if (mAllChannelList.get(i).getChannelName().toLowerCase()
						.contains(text.trim().toLowerCase())
						|| (channelInfos != null && channelInfos.get(i).toLowerCase()
								.contains(text.trim().toLowerCase()))) {
					autoCompleteData.add(mAllChannelList.get(i));
					// 长度够了，就不要继续查找下去了
					if (autoCompleteData.size() >= showSize)
						break;
				}
			}
		}
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	private void hideAddDialogAnimation() {
		// Shrinks the dialog to zero on both axes over 300 ms; onAnimationEnd hides it once
		// animSet finishes.
		ObjectAnimator scalex = ObjectAnimator.ofFloat(mDialogLayout, "scaleX",
				1, 0);
		ObjectAnimator scaley = ObjectAnimator.ofFloat(mDialogLayout, "scaleY",
				1, 0);
		animSet = new AnimatorSet();
		animSet.play(scalex).with(scaley);
		animSet.setDuration(300).addListener(this);
		animSet.start();
	}

	protected Handler mHandler = new UiMessageHandler();
	
	private class ChannelChangeThread extends Thread {
		/**
		 * Tunes mChannel off the UI thread, since channelChange sleeps between digits, then clears
		 * the busy flag under the lock.
		 */
		public void run() {
			String programName;
			if (mChannel.getCurrentProgram() != null)
				programName = mChannel.getCurrentProgram().getLabel();
			else
				programName = "Unknown";
				
			
			channelChange(
					mChannel.getChannelId(),mChannel.getChannelName(), programName);
			mPowerMutex.acquire();
			isChannelChanged = true;
			mPowerMutex.release();
		}
	}	
	@SuppressLint("HandlerLeak")
	class UiMessageHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == RefreshUI) {
				new ChannelLoadTask().execute(); //刷新UI
			}else if(msg.what==GoBack2Power)
			{
				// Resets the cable power button to POWER mode under the same lock that guards
				// isChannelChanged.
				mPowerMutex.acquire();
				isPower = true;
				((TextView) findViewById(R.id.cable_power_text)).setText(getString(R.string.device_cable));
				mPowerMutex.release();
			}
		}
	}
	
	/**
	 * Types channelId as digits on the cable box, with the hardware gap length between keys. The
	 * digit count is the cable's channelDigit, raised to three for ids of 100 or more and stored
	 * back on the device. For example, 125 gives 1, 2, 5, and 7 with two digits gives 0, 7.
	 */
	private void channelChange(int channelId, String channelName, String programName)
	{
		if(channelId<0)
		{
			Log.e("TvGuideActivity","Channel not set\n");
			return ;
		}
		int hundreds = channelId / 100;
		int tens = (channelId % 100) / 10;
		int units = (channelId % 100) % 10;
		Log.e("bitsend",String.valueOf(channelId)+"/"+String.valueOf(tens)+"/"+String.valueOf(units));
		int channelDigit = mDeviceCable.getChannelDigit();

		if (hundreds > 0) {
			if (mDeviceCable.getChannelDigit() < 3)
				mDeviceCable.setChannelDigit(3);
			channelDigit = 3;
		}
		
		// Cases fall through, so three digits send hundreds, tens and units, and two send tens and
		// units; any count other than 1 to 3 sends nothing.
		switch (channelDigit) 
		{
			case 3:
			{
				sendInfo(hundreds);
				
				try {
					Thread.sleep(mDeviceCable.getHardware().getGapLength());
				} catch (InterruptedException e) {

				}
			}
			case 2:
			{
				sendInfo(tens);
				try {
					Thread.sleep(mDeviceCable.getHardware().getGapLength());
				} catch (InterruptedException e) {

				}
			}
			case 1:
			{
				sendInfo(units);
				try {
					Thread.sleep(mDeviceCable.getHardware().getGapLength());
				} catch (InterruptedException e) {

				}
				break;
			}
		}
		// Cable models whose name contains this text also get a RETURN key after the digits.
		if (mDeviceCable.getModel().contains("东方有线"))
			sendSignal("RETURN");
		
		// Reports the change to analytics with the channel number, name and current program.
		AnalyticsTracker.addEventParam("ChannelNum", String.valueOf(channelId));
		AnalyticsTracker.addEventParam("ChannelName", channelName);
		AnalyticsTracker.addEventParam("ProgramName", programName);
		AnalyticsTracker.onEvent(this,"ActionChangeChannel");
	}

	/**
	 * Sends a key to the TV when it is POWER or a volume key and the scene enables that key. Every
	 * other key, and those keys when there is no TV, go to the cable. Returns false when there is
	 * no cable controller.
	 */
	protected boolean sendSignal(String buttonName) {
		if (mControllerTv != null)
			// POWER and volume buttons go to the TV when the scene enables them
			if ((buttonName.equals("POWER") && mScene.hasKeyAt(0, 0))
					|| (buttonName.contains("VOL") && mScene.hasKeyAt(0, 3)))
				return mControllerTv.sendKeyPress(this, buttonName);

		return mControllerCable != null && mControllerCable.sendKeyPress(this, buttonName);
	}
	
	class ChannelLoadTask extends AsyncTask<String, Integer, ChannelExpandableAdapter> {

		/**
		 * Parsing runs in onPostExecute on the UI thread, where the adapter's lists may change,
		 * and then the adapter is refreshed.
		 */
		@Override
		protected ChannelExpandableAdapter doInBackground(String... arg0) {
			return adapter;
		}

		@Override
		protected void onPostExecute(ChannelExpandableAdapter result) {
			initChannelItems();
			showChannels(result);
		}
	
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			updateProgress(values);
		}

		@Override
		protected void onCancelled() {

		}

		/**
		 * Hides the spinner and redraws the list when the adapter exists.
		 */
		protected void showChannels(ChannelExpandableAdapter result) {

			if(result!=null)
			{
				mProgressBar.setVisibility(View.GONE);
				result.notifyDataSetChanged();
			}
		}

		protected void updateProgress(Integer[] values) {

		}

	}

	/**
	 * Maps a digit from 0 to 9 to its key name; other values send nothing.
	 */
	private void sendInfo(int sign) {
		switch (sign) {
		case 1:
			sendSignal("1");
			break;
		case 2:
			sendSignal("2");
			break;
		case 3:
			sendSignal("3");
			break;
		case 4:
			sendSignal("4");
			break;
		case 5:
			sendSignal("5");
			break;
		case 6:
			sendSignal("6");
			break;
		case 7:
			sendSignal("7");
			break;
		case 8:
			sendSignal("8");
			break;
		case 9:
			sendSignal("9");
			break;
		case 0:
			sendSignal("0");
			break;
		default:
			break;
		}
	}

	/**
	 * Keeps the favorites group and the cable's tags in step. The indexOf checks avoid adding a
	 * duplicate or removing a missing channel, while the tag is still added or removed. The tags
	 * reach storage in onStop.
	 */
	private void addFavoratedChannelItems(ChannelSchedule channel, boolean added) {
		if (!added) {
			
			if(mFavoratedChannelList.indexOf(channel)!=-1)
			{
				mFavoratedChannelList.remove(channel);
				adapter.setChannels(mFavoratedChannelList);
			}
				
			if (mDeviceCable != null)
				mDeviceCable.removeTag(channel.getChannelName());
		} else {
			
			if(mFavoratedChannelList.indexOf(channel)==-1)
			{
				mFavoratedChannelList.add(channel);
				adapter.setChannels(mFavoratedChannelList);
			}
			
			if (mDeviceCable != null)
				mDeviceCable.addTag(channel.getChannelName());
		}
		adapter.notifyDataSetChanged();
	}

	private class DialogCancelListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			// Only the cancel button acts, by playing the shrink animation.
			if (v.getId() == R.id.add_scene) {
			} else if (v.getId() == R.id.add_device) {
			} else if (v.getId() == R.id.cancel_btn) {
				hideAddDialogAnimation(); // call the animation for disappear
			}
		}
	}

	private void hideAddDialog() {
		mDialogLayout.setVisibility(View.GONE); // hide
	}

	@Override
	public void onAnimationStart(Animator animation) {

	}

	@Override
	public void onAnimationEnd(Animator animation) {
		// The activity listens to more than one animation, so only the end of animSet hides the
		// dialog.
		if (animSet == animation)
			hideAddDialog();
	}

	@Override
	public void onAnimationCancel(Animator animation) {

	}

	@Override
	public void onAnimationRepeat(Animator animation) {

	}

	@Override
	public void onStart() {
		
		super.onStart();
		VoiceService.start(TvGuideActivity.this);
			
		
	}	
	
	/**
	 * Tunes by exact channel name, preferring a favorite and taking the last match within a list.
	 * It runs channelChange on the calling thread, so it blocks for the key gaps and does not use
	 * the isChannelChanged flag.
	 */
	public void gotoChannel(String channelName){
		ChannelSchedule chl = null;
		for (ChannelSchedule channel : mFavoratedChannelList) {
			if (channel.getChannelName().equals(channelName)) {
				chl = channel;
			}
		}

		if (chl != null) {
			channelChange(chl.getChannelId(), channelName,
					chl.getCurrentProgram() != null ? chl.getCurrentProgram().getLabel() : "Unknown");
		} else {
			for (ChannelSchedule channel : mAllChannelList) {
				if (channel.getChannelName().equals(channelName)) {
					chl = channel;
				}
			}
			if (chl != null) {
				channelChange(chl.getChannelId(), channelName,
						chl.getCurrentProgram() != null ? chl.getCurrentProgram().getLabel() : "Unknown");
			}
		}
	}

	/**
	 * Returns favorite names followed by all names, so a favorite's name can appear twice.
	 */
	public List<String> listChannelNames() {
		List<String> channels = new ArrayList<String>();
		for (ChannelSchedule channel : mFavoratedChannelList) {
			channels.add(channel.getChannelName());
		}
		for (ChannelSchedule channel : mAllChannelList) {
			channels.add(channel.getChannelName());
		}
		return channels;
	}
}
