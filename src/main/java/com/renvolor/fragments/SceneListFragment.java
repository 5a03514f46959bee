/*
 * Shows the stored scenes as a list and routes a tap on a scene to device setup, the TV guide or
 * the scene's own screen. buildData reads room names and scenes from the data repository, groups
 * the scenes by room and flattens them in room order into mSceneList, which the adapter displays.
 * newInstance fills that list before any view exists. Once initValue has created the adapter,
 * onResume rebuilds the list and switches between the list and a warning layout. onItemClick reads
 * mSceneList by position, so the list and the adapter's items must keep the same order.
 */
package com.renvolor.fragments;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.renvolor.DeviceManager;
import com.renvolor.R;
import com.renvolor.adapter.ActivityListAdapter;
import com.renvolor.app.ServiceLocator;
import com.renvolor.data.DataRepository;
import com.renvolor.data.Scene;
import com.renvolor.scene.BaseSceneActivity;
import com.renvolor.scene.ChooseDeviceListActivity;
import com.renvolor.tv.TvGuideActivity;
import com.renvolor.util.NetworkUtil;
import com.renvolor.widget.DialogUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.and.lib.base.BaseV4Fragment;

public class SceneListFragment extends BaseV4Fragment implements
		AdapterView.OnItemClickListener {

	private ListView mListView = null;
	private ActivityListAdapter mListViewAdapter = null;
	/**
	 * Flattened scenes in display order. onItemClick indexes it by list position, so it must match
	 * what the adapter shows.
	 */
	private List<Scene> mSceneList = new ArrayList<>();
	/**
	 * Shown in place of the list when no scenes are loaded.
	 */
	private RelativeLayout warnLayout;

	/**
	 * Fills the scene list from the repository at creation, so initValue can hand a ready list to
	 * the adapter. The arguments bundle is left empty.
	 */
	public static SceneListFragment newInstance() {
		SceneListFragment sceneListFrag = new SceneListFragment();
		sceneListFrag.buildData(ServiceLocator.getInstance().getStore());
		Bundle b = new Bundle();
		sceneListFrag.setArguments(b);
		return sceneListFrag;
	}

	/**
	 * Asks the user to add a TV. Confirming opens the main activity's add dialog for type "TV",
	 * and the second button does nothing. The box and DVD prompts below differ only in message and
	 * device type.
	 */
	private void OpenAddTvPage() {
		DialogUtil.showChooseDialog(DeviceManager.appContext,
				getString(R.string.please_add_tv), new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						DeviceManager.mainActivity.showAddDialog("TV");
					}
				}, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
					}
				});
	}

	private void OpenAddBoxPage() {
		DialogUtil.showChooseDialog(DeviceManager.appContext,
				getString(R.string.please_add_box), new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						DeviceManager.mainActivity.showAddDialog("NETBOX");
					}
				}, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
					}
				});
	}

	private void OpenAddDvdPage() {
		DialogUtil.showChooseDialog(DeviceManager.appContext,
				getString(R.string.please_add_dvd), new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						DeviceManager.mainActivity.showAddDialog("DVD");
					}
				}, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
					}
				});
	}

	/**
	 * Looks up the tapped scene in mSceneList by position, then picks a destination from its
	 * configuration and its activity type.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		System.out.println("-----当前选中的是:" + position);
		Scene scene = mSceneList.get(position);
		// An unconfigured scene goes to device selection only if its room is among the rooms
		// DeviceManager lists for its activity type. Otherwise it falls through to the type checks
		// below, like a configured scene.
		if (scene.isConfigured() == false) {
			List<String> roomsEntry = DeviceManager.findRoomsForActivity(scene
					.getActivityType());
			boolean isRoomsEntry = false;
			for (int i = 0; i < roomsEntry.size(); i++) {
				String roomEntry = roomsEntry.get(i);
				if (scene.getRoomName().equals(roomEntry)) {
					isRoomsEntry = true;
					break;
				}
			}
			if (isRoomsEntry) {
				Intent intent = new Intent(getActivity(),
						ChooseDeviceListActivity.class);
				intent.putExtra("activity_type", scene.getActivityType());
				intent.putExtra("scene", scene.getRoomName());
				startActivity(intent);
				return;
			}
		}
		// Activity types are matched by exact string, and a scene of any other type does nothing
		// on tap.
		if (scene.getActivityType().equals("Watch TV")) {
			if (NetworkUtil.isNetworkAvailable() == false) {
				DialogUtil.showConfirmDialog(getActivity(),
						getString(R.string.please_connect_network),
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
							}
						});
			} else {
				Intent intent = new Intent(Activity().getApplicationContext(),
						TvGuideActivity.class);
				// The scene id is passed only when slot 1 holds a device, so TvGuideActivity gets
				// no id for a scene without one.
				if (scene.getDeviceAt(1) != null)
					intent.putExtra("scene_id", scene.getId());
				// The current music-stream volume goes along under the key "saved_musci_volume",
				// spelled as the receiver must read it.
				AudioManager mAudioManager = (AudioManager) DeviceManager.appContext
						.getSystemService(Context.AUDIO_SERVICE);
				int streamMusciIndex = mAudioManager
						.getStreamVolume(AudioManager.STREAM_MUSIC);
				intent.putExtra("saved_musci_volume", streamMusciIndex);
				startActivity(intent);
			}
		} else if (scene.getActivityType().equals("Online Video")) {
			// Slot 0 is checked before slot 1, so a scene missing both devices first prompts for
			// the TV. The scene screen opens only when both slots are filled.
			if (scene.getDeviceAt(0) == null)
				OpenAddTvPage();
			else if (scene.getDeviceAt(1) == null)
				OpenAddBoxPage();
			else {
				startActivity(scene);
			}
		} else if (scene.getActivityType().equals("Watch Disk")) {
			// Same order as above, with a DVD player expected in slot 1.
			if (scene.getDeviceAt(0) == null)
				OpenAddTvPage();
			else if (scene.getDeviceAt(1) == null)
				OpenAddDvdPage();
			else {
				startActivity(scene);
			}
		}
	}

	/**
	 * Groups scenes by room name in first-seen order, then appends the groups in the order of the
	 * repository's room names. Scenes whose room is missing from that list are left out. For
	 * example, rooms [A, B] and scenes a1, b1, a2, c1 give [a1, a2, b1].
	 */
	void buildData(DataRepository dataRepository) {
		List<String> roomLists = dataRepository.getSceneNames();
		List<Scene> sceneAllLists = dataRepository.loadControllers();
		mSceneList = new ArrayList<>();
		Map<String, List<Scene>> groups = new LinkedHashMap<>();
		for (Scene s : sceneAllLists) {
			if (!groups.containsKey(s.getRoomName())) {
				List<Scene> tmpList = new ArrayList<>();
				tmpList.add(s);
				groups.put(s.getRoomName(), tmpList);
			} else {
				groups.get(s.getRoomName()).add(s);
			}
		}
		// With no room names, a single default room name is added to the returned list, so only
		// scenes in that room are shown.
		if (roomLists.size() == 0) {
			roomLists.add("客厅");
		}
		for (String room : roomLists) {
			if (groups.get(room) != null)
				mSceneList.addAll(groups.get(room));
			else {
				// A room with no scenes adds nothing to the list.
				List<Scene> tmpList = new ArrayList<>();
				mSceneList.addAll(tmpList);
			}
		}
		// The repository is saved after every rebuild, which includes each call from onResume.
		dataRepository.save();
	}

	@Override
	public int contentView() {
		return R.layout.main_activity_list_fragment;
	}

	@Override
	public void findViewsById() {
		mListView = (ListView) findViewById(R.id.expandableListView);
		warnLayout = (RelativeLayout) findViewById(R.id.warn_layout);
	}

	@Override
	public void initValue() {
		// Guards against a null list before it is handed to the adapter.
		if (mSceneList == null)
			mSceneList = new ArrayList<Scene>();
		mListViewAdapter = new ActivityListAdapter(getActivity(), mSceneList);
		mListView.setAdapter(mListViewAdapter);
	}

	@Override
	public void initListener() {
		mListView.setOnItemClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Skips the rebuild until initValue has created the adapter. After that, each resume
		// reloads the scenes from the repository.
		if (mListViewAdapter != null) {
			buildData(ServiceLocator.getInstance().getStore());
			if (mSceneList.size() > 0) {
				mListView.setVisibility(View.VISIBLE);
				warnLayout.setVisibility(View.GONE);
				mListViewAdapter.setItems(mSceneList);
				mListViewAdapter.notifyDataSetChanged();
			} else {
				// With no scenes, the warning layout replaces the list and the adapter keeps its
				// previous items.
				mListView.setVisibility(View.GONE);
				warnLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * This overload takes a Scene: it builds the scene's intent with
	 * BaseSceneActivity.createSceneIntent and starts it through the Intent overload.
	 */
	private void startActivity(Scene scene) {
		Intent intent = BaseSceneActivity.createSceneIntent(scene, Activity()
				.getApplicationContext());
		startActivity(intent);
	}

}
