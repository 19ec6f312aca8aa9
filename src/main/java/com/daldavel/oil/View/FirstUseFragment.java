/*
 * Asks for an email address on first use, checks it, saves it as the user and starts a full
 * download from the server behind a progress dialog. Whether the download finishes or fails, the
 * listener swaps in CarListFragment, and a failure also shows its message.
 */
package com.daldavel.oil.View;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.daldavel.oil.R;
import com.daldavel.oil.activity.MainActivity;
import com.daldavel.oil.util.Common;
import com.daldavel.oil.util.OilDataStore;

public class FirstUseFragment extends Fragment{
	
	public FirstUseFragment(){	}
	
    public static FirstUseFragment newInstance() {
       return new FirstUseFragment();
    }
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) 
    {
        View rootView = inflater.inflate(R.layout.fragment_firstuse, container, false);
        
        final EditText editText = (EditText)rootView.findViewById(R.id.editText1);
        String user = OilDataStore.getInstance().getUser();
        // Pre-fills the field with any user already saved in the store.
        if (user != null) editText.setText(user);
        
        Button submitButton = (Button)rootView.findViewById(R.id.buttonDownloadAlldata);
        submitButton.setOnClickListener(new View.OnClickListener() {
        	
        	// Created once together with the click listener in onCreateView, so repeated taps on
        	// the button share one dialog.
        	final OilProgressDialog dialog = OilProgressDialog.newInstance(getActivity(), "加载数据请稍候...");
			@Override
			public void onClick(View arg0) 
			{					
				OilDataStore.OnDownloadAllDataListener listener = new OilDataStore.OnDownloadAllDataListener() {
					
					// Success and failure both lead to the car list. It is not added to the back
					// stack, so Back does not return to this screen. Once this screen is gone nothing
					// changes, and a stopped app still changes screens, to show the list when back.
					private void gotoCarListFragment(){
						if (!isAdded()) return;
						dialog.dismiss();
						
						CarListFragment carListView = CarListFragment.newInstance();
						FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
						transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right, R.anim.slide_in_left, R.anim.slide_out_left);
				        transaction.replace(R.id.container, carListView);
				        transaction.commitAllowingStateLoss();
					}
					
					@Override
					public void onFinished() {
						gotoCarListFragment();
					}
					
					@Override
					public void onFailed(String msg) {
						gotoCarListFragment();
						// The replace above is only scheduled by the commit, so this fragment is
						// normally still added here and can show the error over the new list.
						if (isAdded()) Common.showDialog(getActivity(), msg);
					}
				};
	
				String user = editText.getText().toString().trim();
				// An address that fails Common.isEmail only shows a message; nothing is downloaded
				// or saved.
				if (Common.isEmail(user) == false)
				{
					Common.showDialog(getActivity(), "请输入正确的电子邮件地址");
				}
				else{
					OilDataStore ods = OilDataStore.getInstance(getActivity());
					// The address is passed to the download directly, so saving it with setUser
					// afterwards does not change this request.
					ods.downloadAllDataFromServer(listener, user);
					ods.setUser(user);
					
					dialog.show();
				}
				
			  }
			});

        initNavigationBar();
    	
        return rootView;
    }
    

	private void initNavigationBar()
	{
    	((MainActivity)getActivity()).setNavigatTitle("欢迎使用");
    	
		ImageButton btnLeft = ((MainActivity)getActivity()).getNavigatLeftButton();
		ImageButton btnRight = ((MainActivity)getActivity()).getNavigatRightButton();
    	
    	// INVISIBLE keeps the buttons' space in the bar while leaving nothing to tap on this
    	// screen.
    	btnLeft.setVisibility(View.INVISIBLE);
    	btnRight.setVisibility(View.INVISIBLE);
	}
	
	public void onResume()
	{
		super.onResume();
    }

	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
	
	}
	
	 
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Hides the keyboard as the view goes away, through this view's window, which a focused
		// view would share.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	    if(imm.isAcceptingText())
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		
	}

}
