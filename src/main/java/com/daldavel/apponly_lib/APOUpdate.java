package com.daldavel.apponly_lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.daldavel.oil.util.APOHttpRequest;
import com.daldavel.oil.util.Common;

import org.json.JSONObject;

/**
 * Asks the app host for the newest version of this package and offers it when it is newer than
 * the installed one. A check that fails says nothing.
 */
public class APOUpdate
{
	/**
	 * The reply is read by unGzip, so the host may send it gzip-packed or plain.
	 */
	private static final String UPDATE_URL = "http://app-host.example/api/app/version/";

	private final Activity mActivity;

	public APOUpdate(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Quiet: speaks only when there is a newer version.
	 */
	public void runUpdate() {
		runUpdate(false);
	}

	/**
	 * With showNoUpdate it also says when the installed version is the newest.
	 */
	public void runUpdate(final boolean showNoUpdate) {
		APOHttpRequest request = new APOHttpRequest(UPDATE_URL);
		request.addPostValue("package", mActivity.getPackageName());
		request.setOnRequestListener(new APOHttpRequest.OnRequestListener() {
			@Override
			public void onFinished(APOHttpRequest req) {
				JSONObject json;
				int installed;
				try {
					// Any failure here, from a reply that isn't JSON to missing package info, ends
					// the check with no message, even with showNoUpdate.
					json = new JSONObject(new String(Common.unGzip(req.getResponseData()), "UTF-8"));
					installed = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionCode;
				} catch (Exception e) {
					return;
				}
				// optInt gives 0 for a missing versionCode, so such a reply never offers an
				// update. With 5 against an installed 4 it offers one; 4 against 4 speaks only
				// with showNoUpdate.
				if (json.optInt("versionCode") > installed) {
					showUpdate(json.optString("versionName"), json.optString("url"));
				} else if (showNoUpdate) {
					new AlertDialog.Builder(mActivity).setTitle(R.string.app_update_title)
							.setMessage(R.string.app_no_update_desc)
							.setPositiveButton(R.string.app_update_button_ok, null).show();
				}
			}

			// A failed request is silent as well.
			@Override
			public void onFailed(APOHttpRequest req) {
			}
		});
		request.startRequest();
	}

	private void showUpdate(String versionName, final String url) {
		new AlertDialog.Builder(mActivity).setTitle(R.string.app_update_title)
				.setMessage(mActivity.getString(R.string.app_update_desc, versionName))
				.setPositiveButton(R.string.app_update_button_update, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}
				})
				.setNegativeButton(R.string.app_update_button_later, null).show();
	}
}
