/*
 * Pages through a list of titles with one fragment per title. Each fragment inflates a title
 * layout and shows its text, which it reads back from its arguments.
 */
package com.renvolor.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvolor.R;

import java.util.ArrayList;

public class GuideAdapter extends FragmentStatePagerAdapter {
	private ArrayList<String> titleList = new ArrayList<String>();
	private ArrayList<GuideViewPagerFragment> fragments = new ArrayList<GuideAdapter.GuideViewPagerFragment>();

	public GuideAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		GuideViewPagerFragment fragment = null;
		if(position < fragments.size()){
			fragment = fragments.get(position);
		}
		if(fragment == null){
			fragment = new GuideViewPagerFragment(titleList.get(position));
		}
		return fragment;
	}

	@Override
	public int getCount() {
		return titleList.size();
	}
	
	/**
	 * Replaces the titles in place, and the list passed in must be non-null. The pager is not
	 * notified here, so callers call notifyDataSetChanged for the new count to take effect.
	 */
	public void setTitleList(ArrayList<String> list){
		if(!titleList.isEmpty()){
			titleList.clear();
		}
		if(!list.isEmpty()){
			titleList.addAll(list);
		}
	}
	
	public static class GuideViewPagerFragment  extends Fragment{
		// The title travels in the arguments, so a fragment the system recreates keeps it.
		public GuideViewPagerFragment(){
			super();
		}
		public GuideViewPagerFragment(String title){
			super();
			Bundle args = new Bundle();
			args.putString("title", title);
			setArguments(args);
		}
		@Override
		public View onCreateView(LayoutInflater inflater,
				ViewGroup container, Bundle savedInstanceState) {
			RelativeLayout title = (RelativeLayout)inflater.inflate(R.layout.guide_title_item, null);
			TextView textView = (TextView)title.findViewById(R.id.guide_text);
			textView.setText(getArguments().getString("title"));
			return title;
		}
	}

}
