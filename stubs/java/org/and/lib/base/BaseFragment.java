// Stand-in for the org.and.lib base classes (not served): a platform fragment that builds its view
// from contentView() and then runs the findViewsById / initValue / initListener hooks.
package org.and.lib.base;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.and.lib.fragmentManager.FragmentTransactionExtended;

public abstract class BaseFragment extends Fragment {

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

	public void startActivity(Class<?> pClass) {
		startActivity(new Intent(getActivity(), pClass));
	}

	/** Shows the fragment in the container in place of this one; back returns here. */
	public void changeFragment(int containerViewId, Fragment fragment, int transit) {
		if (fragment == null)
			return;
		FragmentTransactionExtended transaction = new FragmentTransactionExtended(getActivity(),
				getFragmentManager().beginTransaction(), fragment, this, containerViewId);
		transaction.addTransition(transit);
		transaction.commit();
	}

	/** Goes back to the fragment shown before this one (nothing happens when there is none). */
	public void backToLastFragment() {
		getFragmentManager().popBackStack();
	}
}
