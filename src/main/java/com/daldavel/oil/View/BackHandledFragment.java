package com.daldavel.oil.View;

import android.support.v4.app.Fragment;

/**
 * A screen that gets the Back key first: once it shows, it registers itself with the activity
 * (BackHandledInterface), and MainActivity.onKeyDown asks onBackPressed before going back.
 */
public abstract class BackHandledFragment extends Fragment {

	/**
	 * True when this screen has handled Back itself.
	 */
	public abstract boolean onBackPressed();

	@Override
	public void onStart() {
		super.onStart();
		((BackHandledInterface) getActivity()).setSelectedFragment(this);
	}
}
