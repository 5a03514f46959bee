// Stand-in for the org.and.lib base classes (not served): a support-library fragment that builds
// its view from contentView() and then runs the findViewsById / initValue / initListener hooks.
package org.and.lib.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseV4Fragment extends Fragment {

	private View rootView;

	public abstract int contentView();

	public abstract void findViewsById();

	public abstract void initValue();

	public abstract void initListener();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(contentView(), container, false);
		findViewsById();
		initValue();
		initListener();
		return rootView;
	}

	public View findViewById(int id) {
		return rootView == null ? null : rootView.findViewById(id);
	}

	public Activity Activity() {
		return getActivity();
	}
}
