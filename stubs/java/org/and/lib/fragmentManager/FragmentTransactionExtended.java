// Stand-in for the org.and.lib fragment-transition helper (not served): puts a fragment into a
// container with an animated transition and keeps the step on the back stack.
package org.and.lib.fragmentManager;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;

public class FragmentTransactionExtended {

	private final Context context;
	private final FragmentTransaction transaction;
	private final Fragment fragment;
	private final Fragment oldFragment;
	private final int containerId;

	public FragmentTransactionExtended(Context context, FragmentTransaction transaction,
			Fragment fragment, Fragment oldFragment, int containerId) {
		this.context = context;
		this.transaction = transaction;
		this.fragment = fragment;
		this.oldFragment = oldFragment;
		this.containerId = containerId;
	}

	/** Any transition type fades the new fragment in and the old one out (and back on pop). */
	public void addTransition(int transitionType) {
		transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out,
				android.R.animator.fade_in, android.R.animator.fade_out);
	}

	/** Replaces the container's content with the new fragment; back returns to the old one. */
	public void commit() {
		transaction.replace(containerId, fragment);
		transaction.addToBackStack(oldFragment == null ? null : oldFragment.getClass().getName());
		transaction.commit();
	}
}
