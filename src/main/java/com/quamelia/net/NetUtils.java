package com.quamelia.net;

import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

import okio.Okio;

public class NetUtils {
	private static final String TAG = "NetUtils";

	public static String getBaseURL() {
		return "http://apps.appvendor.example/";
	}

	/** The body of the answer, or null when there is no (successful) answer. */
	public static String executeGetRequest(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				return Okio.buffer(Okio.source(connection.getInputStream())).readUtf8();
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			Log.e(TAG, "GET " + url + " failed", e);
			return null;
		}
	}
}
