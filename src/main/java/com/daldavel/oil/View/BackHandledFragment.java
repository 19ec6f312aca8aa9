package com.daldavel.oil.View;

import android.support.v4.app.Fragment;

/**
 * A screen that gets the Back key first: once it shows, it registers itself with the activity
 * (BackHandledInterface), and MainActivity.onKeyDown asks onBackPressed before going back.
 */
public abstract class BackHandledFragment extends Fragment {

	private boolean mGoBackOnResume;

	/**
	 * True when this screen has handled Back itself.
	 */
	public abstract boolean onBackPressed();

	@Override
	public void onStart() {
		// Every start registers again, so Back goes to whichever screen started last.
		super.onStart();
		((BackHandledInterface) getActivity()).setSelectedFragment(this);
	}

	/**
	 * Leaves this screen for the one before it: at once while it shows, else when it shows again,
	 * since a stopped activity's screens can't change. A screen already gone never shows again.
	 */
	protected void goBack() {
		if (isResumed())
			getActivity().getSupportFragmentManager().popBackStack();
		else
			mGoBackOnResume = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mGoBackOnResume) {
			// Cleared first: the screen is resumed now, so goBack pops at once instead of setting
			// the flag again.
			mGoBackOnResume = false;
			goBack();
		}
	}
}
