/*
 * Wraps one private preferences file, so every instance reads and writes the same values; each
 * write uses apply, which updates memory at once and disk later.
 */
package com.quamelia.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** The app's stored settings: setup state, member credentials, member number, push registration. */
public class AppPreferences {
	private SharedPreferences preferences;

	public AppPreferences(Context context) {
		// MODE_PRIVATE keeps the file to this app.
		preferences = context.getSharedPreferences("app", Context.MODE_PRIVATE);
	}

	public boolean isSetupDone() {
		return preferences.getBoolean("setupDone", false);
	}

	public void setSetupDone() {
		preferences.edit().putBoolean("setupDone", true).apply();
	}

	public String getUsername() {
		return preferences.getString("username", null);
	}

	public String getPassword() {
		return preferences.getString("password", null);
	}

	public void updateUsernamePassword(String username, String password) {
		preferences.edit().putString("username", username).putString("password", password).apply();
	}

	public void removeLoginCredential() {
		// Logout clears the member number with the credentials, so no member number outlives them.
		preferences.edit().remove("username").remove("password").remove("memberNumber").apply();
	}

	public String getMemberNumber() {
		return preferences.getString("memberNumber", null);
	}

	public void setMemberNumber(String memberNumber) {
		preferences.edit().putString("memberNumber", memberNumber).apply();
	}

	public String getRegId() {
		// Defaults to an empty string, not null, until a token is registered.
		return preferences.getString("regId", "");
	}

	public boolean isDeviceRegistered() {
		return preferences.getBoolean("deviceRegistered", false);
	}

	/** Records that the device is registered with this push token. */
	public void setDeviceRegistered(String regId) {
		preferences.edit().putString("regId", regId).putBoolean("deviceRegistered", true).apply();
	}

	public String getDeviceId() {
		// Created on first call and kept afterwards; because apply updates memory at once, the
		// read below already sees the new value. Example: two calls return the same random UUID.
		if (!preferences.contains("deviceId")) {
			preferences.edit().putString("deviceId", UUID.randomUUID().toString()).apply();
		}
		return preferences.getString("deviceId", null);
	}

	public String getSID() {
		return preferences.getString("sid", null);
	}

	public void setSID(String sid) {
		preferences.edit().putString("sid", sid).apply();
	}
}
