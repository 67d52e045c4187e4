package com.quamelia.net;

import android.util.Log;

import java.net.URL;

import okio.BufferedSource;
import okio.Okio;

public class NetUtils {
	private static final String TAG = "NetUtils";

	public static String getBaseURL() {
		return "http://apps.appvendor.example/";
	}

	/** The body of the answer, or null when there is no (successful) answer. */
	public static String executeGetRequest(String url) {
		try (BufferedSource body = Okio.buffer(Okio.source(new URL(url).openStream()))) {
			return body.readUtf8();
		} catch (Exception e) {
			Log.e(TAG, "GET " + url + " failed", e);
			return null;
		}
	}
}
