/*
 * Base for the app's list screens: subclasses report whether data is shown, display a saved page
 * and name their background image. Pages are fetched from the server's site folder off the main
 * thread and saved to app storage, then shown on the main thread. A saved home page marks setup as
 * done. Tapped elements open another page screen or a web view.
 */
package com.quamelia;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.quamelia.entity.ScreenElement;
import com.quamelia.net.NetUtils;
import com.quamelia.storage.AppPreferences;
import com.quamelia.storage.FileHandler;

public abstract class BasicActivity extends AppCompatActivity {

	/**
	 * Consulted only after a failed fetch: true suppresses the connection toast, so a screen still
	 * showing saved data fails quietly.
	 */
	protected abstract boolean hasData();

	protected abstract void setupData(String pageFileName);

	protected abstract String getBackgroundFileName();

	/** Fetches the page from the site's folder on the server and saves it; shows it once saved when show is true. */
	protected void setupInitialData(final String page, final boolean show) {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				String result = NetUtils.executeGetRequest(NetUtils.getBaseURL() + "clients/amfa32/" + page);
				// A null body short-circuits, so a failed request never overwrites the saved file;
				// success needs both a body and a completed write.
				return result != null && new FileHandler(BasicActivity.this).saveFile(page, result);
			}

			@Override
			protected void onPostExecute(Boolean saved) {
				if (saved && page.equals("home.plist")) {
					AppPreferences appPreferences = new AppPreferences(BasicActivity.this);
					appPreferences.setSetupDone();
				}
				// Saved with show false only refreshes the file; a failure while data is shown
				// stays silent.
				if (saved && show) {
					setupData(page);
				} else if (!saved && !hasData()) {
					Toast.makeText(BasicActivity.this, "Could not load the data. Please check your connection.", Toast.LENGTH_LONG).show();
				}
			}
		}.execute();
	}

	protected void setupBackground() {
		Picasso.with(this).load(NetUtils.getBaseURL() + "clients/amfa32/" + getBackgroundFileName())
				.into((ImageView) findViewById(R.id.imageViewBackground));
	}

	protected void handleEvent(ScreenElement screenElement) {
		if (screenElement.getType().equals("landing")) {
			Intent intent = new Intent(this, LandingActivity.class);
			intent.putExtra("landing", screenElement.getTypeExtra());
			intent.putExtra("title", screenElement.getName());
			startActivity(intent);
		} else {
			launchWebViewWithUrl(screenElement.getTypeExtra(), screenElement.getName(), false);
		}
	}

	protected void launchWebViewWithUrl(String url, String title, boolean membersOnly) {
		if (membersOnly && !isCredentialAvailable()) {
			Toast.makeText(this, "Members Only Area", Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("title", title);
		startActivity(intent);
	}

	protected boolean isCredentialAvailable() {
		AppPreferences appPreferences = new AppPreferences(this);
		// Both values must be stored.
		return appPreferences.getUsername() != null && appPreferences.getPassword() != null;
	}
}
