/*
 * Settings screen for editing the e-mail account and password kept in OilDataStore. onCreateView
 * fills both fields from the store. It also puts cancel and save buttons on MainActivity's shared
 * navigation bar and wires them to onGoBack and onSave. Saving a changed account downloads all
 * data from the server behind a progress dialog before leaving, and cancelling or pressing back
 * asks for confirmation when edits would be lost. The create-password button opens a WebFragment,
 * which can write a new password back into the store.
 */
package com.daldavel.oil.View;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.daldavel.oil.R;
import com.daldavel.oil.activity.MainActivity;
import com.daldavel.oil.util.Common;
import com.daldavel.oil.util.OilDataStore;

/**
 * 设置界面.
 */
public class SettingsFragment extends BackHandledFragment {

    private EditText mEditTextUser;
    private EditText mEditTextPwd;
    private Button mButtonForgetPwd;
    private Button mButtonCreatePwd;
    private TextView mTextViewForgetPwd;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        mEditTextUser = (EditText) rootView.findViewById(R.id.etEmail);
        mEditTextPwd = (EditText) rootView.findViewById(R.id.etPwd);

        mButtonForgetPwd = (Button) rootView.findViewById(R.id.buttonForgetPwd);
        mButtonCreatePwd = (Button) rootView.findViewById(R.id.buttonCreatePwd);
        mTextViewForgetPwd = (TextView) rootView.findViewById(R.id.tvForgetPwd);

        // A null from the store means nothing is saved yet, so the field keeps its layout default.
        String user = OilDataStore.getInstance().getUser();
        if (user != null) {
            mEditTextUser.setText(user);
        }
        String pwd = OilDataStore.getInstance().getPwd();
        if (pwd != null) {
            mEditTextPwd.setText(pwd);
        }

        mButtonForgetPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only reveals a hint text; no data changes.
                mTextViewForgetPwd.setVisibility(View.VISIBLE);
            }
        });
        mButtonCreatePwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The query uses the stored user, not the text in the field. Uri.encode escapes
                // characters such as @ so the address stays one query value.
                String url = "http://app-host.example/mobi/safe?" + "user=" + Uri.encode(OilDataStore.getInstance().getUser());
                WebFragment webView = WebFragment.newInstance(url);
                // The replace is added to the back stack, so popping from WebFragment returns
                // here; the four animations cover enter, exit and their reverse on pop.
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_in_right,
                        R.anim.slide_out_right, R.anim.slide_in_left,
                        R.anim.slide_out_left);
                transaction.replace(R.id.container,
                        webView);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        // The navigation bar buttons are shared with other fragments that install their own
        // listeners, so they are set up again each time the view is created.
        initNavigationBar();
        return rootView;
    }

    private void initNavigationBar() {
        ((MainActivity)getActivity()).setNavigatTitle("设置");

        ImageButton btnLeft = ((MainActivity)getActivity()).getNavigatLeftButton();
        ImageButton btnRight = ((MainActivity)getActivity()).getNavigatRightButton();
        btnLeft.setImageResource(R.drawable.btn_cancel_style);
        btnRight.setImageResource(R.drawable.btn_save_style);
        btnLeft.setVisibility(View.VISIBLE);
        btnRight.setVisibility(View.VISIBLE);

        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onGoBack();
            }
        });
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSave();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    private void onSave() {
        // The user is trimmed but the password is kept verbatim, including spaces.
        String userNew = mEditTextUser.getText().toString().trim();
        String pwdNew = mEditTextPwd.getText().toString();

        // An invalid address only shows a message and keeps the screen open with nothing stored.
        if (!Common.isEmail(userNew)) {
            Common.showDialog(getActivity(), "请输入正确的电子邮件地址");
        }
        else {
            boolean down = false;
            String user = OilDataStore.getInstance().getUser();
            if (!userNew.equalsIgnoreCase(user)) {
                OilDataStore.getInstance().setUser(userNew);
                down = true;
            }
            String pwd = OilDataStore.getInstance().getPwd();
            // A null stored password never equals the typed text, so it is overwritten even with
            // an empty string; a password change alone leaves down false.
            if (!pwdNew.equals(pwd)) {
                OilDataStore.getInstance().setPwd(pwdNew);
            }

            final OilProgressDialog dialog = OilProgressDialog.newInstance(getActivity(), "加载数据请稍候...");
            // Both outcomes dismiss the dialog and leave the screen. The failure message is shown
            // only while the fragment is still added, because getActivity can return null after
            // detach.
            OilDataStore.OnDownloadAllDataListener listener = new OilDataStore.OnDownloadAllDataListener() {
                private void goBackFragment() {
                    dialog.dismiss();
                    goBack();
                }

                @Override
                public void onFinished() {
                    goBackFragment();
                }

                @Override
                public void onFailed(String msg) {
                    goBackFragment();
                    if (isAdded()) Common.showDialog(getActivity(), msg);
                }
            };
            // Only a new account reloads data; the listener dismisses the dialog when the download
            // ends.
            if (down) {
                OilDataStore ods = OilDataStore.getInstance(getActivity());
                ods.downloadAllDataFromServer(listener, userNew);
                dialog.show();
            }
            else {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }
    }

    private void onGoBack() {
        String user = OilDataStore.getInstance().getUser();
        String pwd = OilDataStore.getInstance().getPwd();
        if (pwd == null) pwd = "";
        String userNew = mEditTextUser.getText().toString().trim();
        String pwdNew = mEditTextPwd.getText().toString();

        boolean showDialog = false;
        if ((Common.isEmail(userNew) && !userNew.equalsIgnoreCase(user))
                || !pwdNew.equals(pwd)) {
            // show dialog
            showDialog = true;
        }
        if (!showDialog){
            getActivity().getSupportFragmentManager().popBackStack();
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.cancel);

            builder.setTitle(R.string.cancel_tit);

            builder.setPositiveButton(R.string.yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().getSupportFragmentManager().popBackStack();
                        }
                    });

            // With a null listener, choosing no only closes the dialog and keeps the edits on
            // screen.
            builder.setNegativeButton(R.string.no,
                    null);

            builder.create().show();
        }
    }

    /**
     * Always reports the key as handled, so MainActivity skips its default back handling and
     * onGoBack decides whether to leave.
     */
    @Override
    public boolean onBackPressed() {
        onGoBack();
        return true;
    }
}
