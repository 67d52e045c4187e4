/*
 * Keeps pages as files in the app's private files directory and turns a saved plist back into a
 * Screen.
 */
package com.quamelia.storage;

import android.content.Context;
import android.util.Log;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.quamelia.entity.Screen;

import java.io.File;
import java.io.IOException;

import okio.Okio;

public class FileHandler {
	private static final String TAG = "FileHandler";
	private Context context;

	public FileHandler(Context context) {
		this.context = context;
	}

	public boolean fileExists(String fileName) {
		return new File(context.getFilesDir(), fileName).exists();
	}

	public boolean saveFile(String fileName, String content) {
		try {
			// Replaces any earlier file with the UTF-8 content; close flushes the buffer before
			// success is reported.
			Okio.buffer(Okio.sink(new File(context.getFilesDir(), fileName))).writeUtf8(content).close();
			return true;
		} catch (IOException e) {
			Log.e(TAG, "Could not save " + fileName, e);
			return false;
		}
	}

	/** The saved page, or null when it is absent or unreadable. */
	public Screen getScreen(String fileName) {
		try {
			NSDictionary page = (NSDictionary) PropertyListParser.parse(new File(context.getFilesDir(), fileName));
			// Only home.plist is read as a home page, replacing Screen's shared site settings.
			return new Screen(page, fileName.equals("home.plist"));
		} catch (Exception e) {
			Log.e(TAG, "Could not read " + fileName, e);
			return null;
		}
	}
}
