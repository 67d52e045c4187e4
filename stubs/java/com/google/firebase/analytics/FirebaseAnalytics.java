// Stand-in for Firebase Analytics (needs Google Play services and Google's servers): records nothing.
package com.google.firebase.analytics;

import android.content.Context;

public class FirebaseAnalytics {

	public static FirebaseAnalytics getInstance(Context context) {
		return new FirebaseAnalytics();
	}
}
