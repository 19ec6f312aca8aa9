/*
 * Lets the user pick a car model on a web page and writes the choice into the CarEntity given to
 * newInstance. The WebView keeps all navigation inside itself. When a link carries mycar=, the car
 * name and id are read from its query and stored on that entity, and the fragment pops itself off
 * the back stack. A progress dialog covers each page load, and Back walks the web history before
 * leaving the screen.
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
import com.daldavel.oil.entity.CarEntity;
import com.daldavel.oil.util.Common;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

public class SelectCarFragment extends BackHandledFragment {
    Dialog mProgressDialog;
    private WebView mWebView;
    /**
     * Supplied by the caller and changed in place; the selection reaches the caller only through
     * this shared object.
     */
    private CarEntity mCarEntity;
    public static SelectCarFragment newInstance(CarEntity carEntity) {
        SelectCarFragment fragment = new SelectCarFragment();
        fragment.setCarEntity(carEntity);
        return fragment;
    }

    private void setCarEntity(CarEntity carEntity) {
        mCarEntity = carEntity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_select_car, container, false);

        mProgressDialog = OilProgressDialog.newInstance(getActivity());
        mWebView = (WebView)rootView.findViewById(R.id.webView);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.loadUrl("http://fuel.vendor.example/mobi/selectcar/");
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A selection link must carry mycar as a UTF-8 URL-encoded name and carid as an
                // integer. If carid is missing or not numeric, parseInt throws.
                if (url.contains("mycar=")) {
                    Map<String, String > params = Common.urlGetParams(url);
                    try {
                        mCarEntity.carName = URLDecoder.decode(params.get("mycar"), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    mCarEntity.carId = Integer.parseInt(params.get("carid"));
                    getActivity().getSupportFragmentManager().popBackStack();
                } else {
                    // Any other link loads in this same WebView. Returning true keeps the default
                    // handling from opening the URL itself.
                    mWebView.loadUrl(url);
                }

                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The dialog stays up from each page start until onPageFinished dismisses it and
                // puts the page title in the navigation bar.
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
        ((MainActivity)getActivity()).setNavigatTitle("选择车型");
        ImageButton btnLeft = ((MainActivity)getActivity()).getNavigatLeftButton();
        ImageButton btnRight = ((MainActivity)getActivity()).getNavigatRightButton();
        btnLeft.setImageResource(R.drawable.btn_cancel_style);
        // The right button is hidden but keeps its space. It still gets a pop listener because the
        // activity's shared button would otherwise keep the previous screen's listener.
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
        // Consumes Back while the WebView has history. On the first page it stops any load and
        // returns false, leaving Back to the host.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        } else {
            mWebView.stopLoading();
            return false;
        }
    }
}
