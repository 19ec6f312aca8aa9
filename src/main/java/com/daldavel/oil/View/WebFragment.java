/*
 * Full-screen WebView pushed on the back stack to show a page whose URL is set once through
 * newInstance. Links stay inside the view. A link whose URL carries a newpwd parameter is
 * intercepted instead: the decoded value is saved as the password in OilDataStore and the fragment
 * pops itself. A progress dialog covers each page load, and the page title replaces the navigation
 * title when loading ends. Back steps through web history before MainActivity closes the fragment.
 */
package com.daldavel.oil.View;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.daldavel.oil.R;
import com.daldavel.oil.activity.MainActivity;
import com.daldavel.oil.util.Common;
import com.daldavel.oil.util.OilDataStore;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

public class WebFragment extends BackHandledFragment {
    private String mUrl;

    Dialog mProgressDialog;
    private WebView mWebView;


    public static WebFragment newInstance(String url) {
        WebFragment fragment = new WebFragment();
        fragment.mUrl = url;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_web, container, false);

        // 打开网页进度.
        mProgressDialog = OilProgressDialog.newInstance(getActivity());

        mWebView = (WebView) rootView.findViewById(R.id.webView);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.loadUrl(mUrl);
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.contains("newpwd=")) {
                    Map<String, String> map = Common.urlGetParams(url);
                    String pwd = null;
                    try {
                        // URLDecoder turns a percent-encoded value such as ab%20c into ab c before
                        // it is stored.
                        pwd = URLDecoder.decode(map.get("newpwd"), "UTF-8");
                        if (pwd == null)
                            pwd = "";
                        OilDataStore.getInstance().setPwd(pwd);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // Popping returns to the screen below, such as SettingsFragment, whose
                    // recreated view reads the stored password again.
                    getActivity().getSupportFragmentManager().popBackStack();
                }
                else {
                    mWebView.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Shown at each page start and dismissed in onPageFinished, so every redirect or
                // link toggles it.
                mProgressDialog.show();
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mProgressDialog.dismiss();
                ((MainActivity)getActivity()).setNavigatTitle(mWebView.getTitle());
                super.onPageFinished(view, url);
            }

        });

        initNavigationBar();
        return rootView;
    }

    private void initNavigationBar() {
        ((MainActivity)getActivity()).setNavigatTitle("");

        ImageButton btnLeft = ((MainActivity)getActivity()).getNavigatLeftButton();
        ImageButton btnRight = ((MainActivity)getActivity()).getNavigatRightButton();
        btnLeft.setImageResource(R.drawable.btn_cancel_style);
        // Only the left button stays visible; it pops this fragment.
        btnRight.setVisibility(View.INVISIBLE);

        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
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

    @Override
    public boolean onBackPressed() {
        // true means web history consumed the key. false, after any load is stopped, lets
        // MainActivity's default back handling pop this fragment.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        else {
            mWebView.stopLoading();
            return false;
        }
    }
}
