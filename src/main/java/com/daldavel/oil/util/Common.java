package com.daldavel.oil.util;

import android.app.AlertDialog;
import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class Common
{
	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	/**
	 * Seconds since 1970, the unit the records store.
	 */
	public static int dateToTimestamp(Date date) {
		// Truncates to whole seconds.
		return (int) (date.getTime() / 1000);
	}

	/**
	 * The date as the record form shows it, e.g. 2014-3-8, like the date picker writes it.
	 */
	public static String timestampToString(int timestamp) {
		// Widened to long before multiplying; 1394280000 * 1000 would overflow an int. The default
		// time zone decides the day.
		return new SimpleDateFormat("yyyy-M-d", Locale.ENGLISH).format(new Date(timestamp * 1000L));
	}

	/**
	 * Unpacks gzip data; anything else, null included, comes back as it is, so callers may apply
	 * it more than once.
	 */
	public static byte[] unGzip(byte[] data) {
		// 1f 8b opens every gzip stream. Shorter or other data is not gzip.
		if (data == null || data.length < 2 || data[0] != (byte) 0x1f || data[1] != (byte) 0x8b) {
			return data;
		}
		try {
			GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			// read gives -1 at the end, which stops the loop.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			// Corrupt gzip also comes back as given, never as null.
			return data;
		}
	}

	public static boolean isEmail(String str) {
		return str != null && EMAIL.matcher(str).matches();
	}

	/**
	 * A message with an OK button.
	 */
	public static void showDialog(Context context, String message) {
		new AlertDialog.Builder(context).setMessage(message).setPositiveButton("确定", null).show();
	}

	/**
	 * The parameters of the URL's query, values still URL-encoded.
	 */
	public static Map<String, String> urlGetParams(String url) {
		Map<String, String> params = new HashMap<String, String>();
		int start = url.indexOf('?');
		if (start < 0) {
			return params;
		}
		for (String pair : url.substring(start + 1).split("&")) {
			int eq = pair.indexOf('=');
			// eq > 0 drops pairs with no '=' or an empty key. "a=" gives an empty value, and a
			// repeated key keeps its last value.
			if (eq > 0) {
				params.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		return params;
	}

	/**
	 * Two decimals, e.g. 7.5 gives "7.50".
	 */
	public static String round2(float value) {
		// Locale.ENGLISH keeps '.' as the separator in every locale.
		return String.format(Locale.ENGLISH, "%.2f", value);
	}
}
