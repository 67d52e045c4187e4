/*
 * Runs the home screen: it shows the stored "home.plist" screen as a list, passes row taps to
 * handleEvent, and walks and stores each landing page that the home page links to. It shows
 * push-message titles that arrive in intent extras. It can gate the screen behind a credential
 * dialog; the login check runs on a worker thread and reports back through a Handler. Background
 * tasks fetch a member number, an app version and a session id. AppPreferences holds the state
 * that these paths share: credentials, session id, member number and device registration. A
 * Firebase token is sent to the backend unless it is already recorded as registered.
 */
package com.quamelia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.onesignal.OneSignal;
import com.quamelia.adapters.ScreenAdapter;
import com.quamelia.entity.Screen;
import com.quamelia.entity.ScreenElement;
import com.quamelia.net.ApiService;
import com.quamelia.net.ApiServiceAdapter;
import com.quamelia.net.NetUtils;
import com.quamelia.storage.AppPreferences;
import com.quamelia.storage.FileHandler;
import com.quamelia.utils.StringUtils;

import io.fabric.sdk.android.Fabric;

import java.util.HashSet;
import java.util.Set;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class HomeActivity extends BasicActivity {
	private static final String TAG = "HomeActivity";

	@BindView(R.id.listView)
	ListView listView;
	@BindView(R.id.bannerWebView)
	WebView bannerWebView;
	/**
	 * Built in setupUI and read by the item click listener only when a row is tapped, so it stays
	 * null until the home screen has been parsed.
	 */
	private ScreenAdapter adapter;
	private String URL;
	private int nbrAttempts;

	/**
	 * versionNumberFetch sets this to "Y" once it has a result, and setupData starts the version
	 * check only while the value is still "N".
	 */
	public String versionfetched = "N";
	/**
	 * OneSignal receives this value as the external user id when setOneSignalExternalID runs.
	 */
	public String externalRegistrationId;

	/**
	 * The Handler is created while the activity is constructed on the main thread, so messages
	 * from the login thread run on the UI thread. Code 1 means success, 2 means rejected
	 * credentials and 3 means no response.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if(msg.what==3) couldNotAuthenticate();
			else if(msg.what==2) authenticationFailed();
			else if(msg.what==1) authenticationOK();
		}
	};
	/**
	 * Holds the plist names that cachePage has already visited, so each page is loaded at most
	 * once and links that loop between pages end.
	 */
	private Set<String> pages;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Fabric.with(this, new Crashlytics());
		FirebaseAnalytics.getInstance(this);
		setContentView(R.layout.activity_home);

		ButterKnife.bind(this);

		// After setup the stored home screen is shown at once and initial data is still requested
		// with false. On first run nothing is stored yet, so only the background is set and the
		// request passes true.
		AppPreferences appPreferences = new AppPreferences(this);
		if (appPreferences.isSetupDone()) {
			setupData("home.plist");
			setupInitialData("home.plist", false);
		} else {
			setupInitialData("home.plist", true);
			setupBackground();
		}

		// A launch from a notification carries the push text under "title", which is shown in a
		// modal dialog.
		Bundle bundle = getIntent() != null ? getIntent().getExtras() : null;

		if (bundle != null) {
			if (bundle.containsKey("title")) {
				String message = bundle.getString("title");
				Log.d(getClass().getName(), "Push message: " + message);
				promptAlert(message);
			}
		}
		checkForMemberNumber();
		if(("amfa32".equalsIgnoreCase("gojetibt618") || "amfa32".equalsIgnoreCase("dcsea") || "amfa32".equalsIgnoreCase("ibewlocal531") || "amfa32".equalsIgnoreCase("testsite016")) && !isCredentialAvailable()){
			promptForCredentials();
		}

		// A null value means the config has no login rule. "login=homepage" asks for credentials
		// on this screen whenever none are stored.
		String loginpage = Screen.getLoginPage();
		if(loginpage != null) {
			if (loginpage.equals("login=homepage")){
				if(!isCredentialAvailable()){
					promptForCredentials();
				}
			}
		}

		// The token arrives asynchronously. If the task failed, getResult throws; that exception
		// is caught and logged, and registration is skipped for this launch.
		FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
			@Override
			public void onComplete(Task<InstanceIdResult> task) {
				try {
					String newToken = task.getResult().getToken();
					sendRegistrationIdToBackend(newToken);
				}catch (Exception e){
					e.printStackTrace();
				}

			}
		});

		bannerWebView.getSettings().setJavaScriptEnabled(true);
	}

	/**
	 * Handles an intent delivered to the activity while it is already running, with the same
	 * push-title check as onCreate. getIntent still returns the first intent.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Bundle bundle = intent != null ? intent.getExtras() : null;
		if (bundle != null) {
			if (bundle.containsKey("title")) {
				String message = bundle.getString("title");
				Log.d(getClass().getName(), "Push message: " + message);
				promptAlert(message);
			}
		}
	}

	/**
	 * Hook for the base class: data counts as present once setup is flagged done in preferences.
	 */
	@Override
	protected boolean hasData() {
		AppPreferences appPreferences = new AppPreferences(this);
		return appPreferences.isSetupDone();
	}

	/**
	 * If home.plist cannot be read yet, this returns early and the list stays empty until
	 * setupData runs again.
	 */
	private void setupUI() {
		FileHandler fileHandler = new FileHandler(this);
		Screen homeScreen = fileHandler.getScreen("home.plist");
		if (homeScreen == null)
			return;
		adapter = new ScreenAdapter(this, homeScreen.getScreenElements());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
				ScreenElement screenElement = adapter.getItem(position);
				HomeActivity.this.handleEvent(screenElement);
			}
		});
	}

	/**
	 * Called for each loaded page. Only the home page rebuilds the list, but every page is cached
	 * together with the landing pages it links to. When the app type is "private", the version
	 * check runs at most once because of versionfetched.
	 */
	@Override
	protected void setupData(String pageFileName) {
		setupBackground();

		if(pageFileName.equals("home.plist")){
			setupUI();
		}
		cachePage(pageFileName);

		String apptype = Screen.getAppType();
		if(apptype !=null){
			if(apptype.equals("private")){
				if(versionfetched.equals("N")){
					versionNumberFetch.execute();
				}
			}
		}
	}

	/**
	 * Depth-first walk in which HashSet.add returns false for a page already seen. Example: home
	 * links a.plist and b.plist, and a links back to home. Home is added, then a, then home is
	 * refused, then b. A page that is not on disk is requested through setupInitialData with
	 * false.
	 */
	private void cachePage(String page) {
		if (pages == null) {
			pages = new HashSet<String>();
		}
		if (pages.add(page)) {
			FileHandler fileHandler = new FileHandler(this);
			Screen screen = fileHandler.getScreen(page);
			if (screen == null)
				setupInitialData(page, false);
			else {
				for (ScreenElement element : screen.getScreenElements()) {
					// Landing elements name the plist file of their page in typeExtra.
					if (element.getType().equals("landing")) {
						cachePage(element.getTypeExtra());
					}
				}
			}

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_home, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		if (id == R.id.action_info) {
			showInfoScreen();
		}
		// Returning the super result lets the base class handle its own menu items.
		return super.onOptionsItemSelected(item);
	}

	private void showInfoScreen() {
		launchWebViewWithUrl("http://apps.appvendor.example/info/mobile_info.html", "Info", false);
	}

	/**
	 * Runs only for the AMFA site ids and only when a username is stored. A stored member number
	 * goes straight into the subtitle; otherwise it is fetched in the background and shown when
	 * the fetch finishes.
	 */
	private void checkForMemberNumber() {
		AppPreferences appPreferences = new AppPreferences(this);
		if (("amfa32".equalsIgnoreCase("AMFA") || ("amfa32".equalsIgnoreCase("AMFA32")))) {
			if (appPreferences.getUsername() != null
					&& !appPreferences.getUsername().isEmpty()) {
				String memberNumber = appPreferences.getMemberNumber();
				if (memberNumber == null || memberNumber.isEmpty()) {
					memberNumberFetch.execute();
				} else {
					getSupportActionBar().setSubtitle(
							"Member#: " + appPreferences.getMemberNumber());
				}
			}
		}
	}


	/**
	 * The dialog cannot be dismissed by back or outside taps: OK starts the login check and Cancel
	 * finishes the activity. Spaces are replaced with %20 before the values go into a query
	 * string; no other characters are encoded.
	 */
	private void promptForCredentials() {
		final AppPreferences appPreferences = new AppPreferences(this);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("Members Only Area");

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_credentials, null);
		alertDialogBuilder.setView(view);

		final EditText etUsername = view.findViewById(R.id.etUsername);
		final EditText etPassword = view.findViewById(R.id.etPassword);

		alertDialogBuilder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String deviceID = appPreferences.getRegId();
						String username = etUsername.getText().toString().replaceAll(" ", "%20");
						String password = etPassword.getText().toString().replaceAll(" ", "%20");
						checkForAuthentication(username, password, deviceID);
					}
				});

		alertDialogBuilder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});

		alertDialogBuilder.setCancelable(false);
		AlertDialog alertDialog = alertDialogBuilder.create();

		alertDialog.show();
	}

	/**
	 * Works off the main thread and reports only through handler messages. A response counts as
	 * rejected only if it contains both "errortext" and the failure text. Any other non-null
	 * response counts as success and stores the username and the unhashed, %20-encoded password. A
	 * null response sends code 3.
	 */
	private void checkForAuthentication(final String username, final String password, final String deviceID) {
		final AppPreferences appPreferences = new AppPreferences(this);
		new Thread(){
			@Override
			public void run() {
				super.run();

				String loginUrl = Screen.getLoginUrl();
				String request = loginUrl;
				String passwordEncrypted = password;

				// Every site id except ibewlocal531 sends the MD5 of the password instead of the
				// password itself.
				if(!"amfa32".equalsIgnoreCase("ibewlocal531")) {
					passwordEncrypted = StringUtils.getMD5(password);
				}

				request = request + "&action=applogin&username=" + username.trim() + "&password=" + passwordEncrypted.trim() + "&deviceID=" + deviceID;
				String failuretext = Screen.getIncorrectText();
				// An empty configured failure text falls back to "<b>Incorrect", or to plain
				// "Incorrect" for the dcsea and tcslea site ids.
				if(failuretext.length()<1){
					if (!"amfa32".equalsIgnoreCase("dcsea") && !"amfa32".equalsIgnoreCase("tcslea")) {
						failuretext = "<b>Incorrect";
					} else {
						failuretext = "Incorrect";
					}
				}

				// SIDFetch is started here but not awaited, so the request is built from whatever
				// SID is already stored.
				if("amfa32".equalsIgnoreCase("ibewlocal531")) {
					String sidRequest = "https://www.electrical-local.example/index_blank.cfm?zone=app/sid.cfm&action=applogin&username=" + username.trim() + "&password=" + password.trim();
					SIDFetch.execute(sidRequest);
					// A login URL expecting a session id gets only the stored SID appended
					if(loginUrl.contains("SID=")){
						request = loginUrl + appPreferences.getSID();
					}
				}

				String result = NetUtils.executeGetRequest(request);
				if(result != null) {
					if ((result.contains("errortext")) && (result.contains(failuretext))) {
						handler.sendEmptyMessage(2);
					} else {
						AppPreferences appPreferences = new AppPreferences(getApplicationContext());
						appPreferences.updateUsernamePassword(username, password);
						handler.sendEmptyMessage(1);
					}
				} else {
					handler.sendEmptyMessage(3);
				}
			}
		}.start();
	}

	private void authenticationOK() {
		AppPreferences appPreferences = new AppPreferences(this);
		String username = appPreferences.getUsername();
		String password = appPreferences.getPassword();
	}

	/**
	 * Shows the dialog again, so the user is asked repeatedly until login succeeds or they cancel.
	 */
	private void authenticationFailed() {
		Toast.makeText(HomeActivity.this, "Wrong Credentials. Please try again.", Toast.LENGTH_LONG).show();
		promptForCredentials();
	}

	private void couldNotAuthenticate() {
		Toast.makeText(HomeActivity.this, "Could not authenticate. Please try again.", Toast.LENGTH_LONG).show();
		promptForCredentials();
	}

	/**
	 * Logs in with the stored username and the MD5 of the stored password against the URL for the
	 * site id. It returns the parsed member number, or null when there is no response.
	 * onPostExecute stores the result, null included, and shows it in the subtitle.
	 */
	private AsyncTask<Void, Void, String> memberNumberFetch = new AsyncTask<Void, Void, String>() {

		@Override
		protected String doInBackground(Void... params) {
			AppPreferences appPreferences = new AppPreferences(
					getApplicationContext());
			String request = "";
			String requestUrl = "";
			String memberNumber = "";

			if (("amfa32".equalsIgnoreCase("AMFA"))) {
				requestUrl = "https://www.union-national.example/app/user.cfm?action=applogin&username=%s&password=%s";
			}
			if (("amfa32".equalsIgnoreCase("AMFA32"))) {
				requestUrl = "https://www.union-local.example/app/user.cfm?action=applogin&username=%s&password=%s";
			}

			request = String.format(requestUrl,
					appPreferences.getUsername(),
					StringUtils.getMD5(appPreferences.getPassword()));


			String result = NetUtils.executeGetRequest(request);

			if (result != null) {
				// The member number follows the last comma, optionally ended by '|'
				String METAG_START = ",";
				if (("amfa32".equalsIgnoreCase("AMFA")))
					memberNumber = result.substring(result.lastIndexOf(',') + METAG_START.length());


            	if (("amfa32"
						.equalsIgnoreCase("AMFA32"))) {
                // Example: for "ok,12345|" the start is just after the last comma and the end is
                // at the last '|', which gives "12345". Without a '|' the number runs to the end
                // of the text.
                int start = result.lastIndexOf(',');
                start = start + METAG_START.length();
            	int end = result.lastIndexOf('|');

                if (end > 0) {
                    memberNumber = result.substring(start, end);
                } else {
                    memberNumber = result.substring(start);
                }
            }
				return memberNumber;
			} else {
				return null;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			updateMemberNumber(result);
		}
	};

	/**
	 * Only "Y" opens the install page in a browser and shows the toast; "N" does nothing.
	 */
	private void openInstallPage(String newVersion){
		if (newVersion.equals("Y")) {
			String appurl = String.format("http://apps.appvendor.example/install_android.php?siteid=%s","amfa32");
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(appurl));
			startActivity(i);
			Toast.makeText(HomeActivity.this, "Your version of this app is not current with the latest version available. Please click the link to update.", Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Takes the trimmed text after the last "androidversion:" marker and compares it as an int
	 * with the installed versionCode. Example: "androidversion: 42" against versionCode 40 returns
	 * "Y". Text that does not parse leaves apkverInt at 0, so no update is offered. An empty value
	 * returns before versionfetched is set.
	 */
	private AsyncTask<Void, Void, String> versionNumberFetch = new AsyncTask<Void, Void, String>() {

		@Override
		protected String doInBackground(Void... params) {
			String requestUrl = "";
			String newversion = "N";
			int appVer =0;
			int apkverInt =0;

			requestUrl = "http://apps.appvendor.example/getversion.php?siteid=%s";

			String request = String.format(requestUrl,"amfa32");

			String result = NetUtils.executeGetRequest(request);

			if (result != null && result.contains("androidversion:")) {
				String stringout =result.substring(result.lastIndexOf("androidversion:")+"androidversion:".length()).trim();
				//check if null or empty string
				if (stringout.isEmpty()) return "N";

				try {
					apkverInt = Integer.parseInt(stringout);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}

				PackageInfo pInfo = null;
				try {
					pInfo = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(),0);
					appVer = pInfo.versionCode;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}

				if (appVer > 0 && apkverInt> 0){
					if(appVer < apkverInt){
						newversion = "Y";
						Log.i(TAG, "Need to Update App");
					}
				}
			}
			versionfetched = "Y";
			return newversion;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			openInstallPage(result);
		}
	};

	/**
	 * Passes externalRegistrationId to OneSignal on a background thread.
	 */
	private AsyncTask<Void, Void, String> setOneSignalExternalID = new AsyncTask<Void, Void, String>() {
		@Override
		protected String doInBackground(Void... params) {
			OneSignal.setExternalUserId(externalRegistrationId);
			return externalRegistrationId;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
	};

	/**
	 * Sends a GET to the URL given as the first parameter and stores the whole response body as
	 * the SID, also showing it in the subtitle. Any exception is caught, the stored SID is left
	 * unchanged, and the task always returns null.
	 */
	private AsyncTask<String, Void, String> SIDFetch = new AsyncTask<String, Void, String>(){
		@Override
		protected String doInBackground(String... params) {
			AppPreferences appPreferences = new AppPreferences(
					getApplicationContext());
			OkHttpClient client = new OkHttpClient();

			try {
				Request request = new Request.Builder()
						.url(params[0])
						.build();

				okhttp3.Response response = client.newCall(request).execute();
				String result = response.body().string();
				appPreferences.setSID(result);
				getSupportActionBar().setSubtitle("SID: " + result);
			}
			catch (Exception e){
				String error = e.toString();
			}
			return null;
		}
	};

	/**
	 * Stores the result and then reads it back from preferences for the subtitle.
	 */
	private void updateMemberNumber(String result) {
		AppPreferences appPreferences = new AppPreferences(
				getApplicationContext());
		appPreferences.setMemberNumber(result);
		getSupportActionBar().setSubtitle(
				"Member#: " + appPreferences.getMemberNumber());

	}

	/**
	 * A null listener on OK just dismisses the dialog.
	 */
	private void promptAlert(String message) {
		new AlertDialog.Builder(this).setTitle("Message")
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton("OK", null).create().show();
	}


	/**
	 * Skips the call when preferences already mark this exact token as registered. Otherwise it
	 * registers the token with the package name, version name and device id. On success the token
	 * is recorded, so a later launch with the same token skips the call. A failure records
	 * nothing.
	 */
	private void sendRegistrationIdToBackend(final String registrationId) {
		Log.i(TAG, "Token: " + registrationId);
		AppPreferences appPreferences = new AppPreferences(this);
		if (appPreferences.isDeviceRegistered()
				&& appPreferences.getRegId().equals(registrationId)) {
			Log.i(TAG, "Device already registered");
			return;
		} else {
			Log.i(TAG, "Need to register device");
			ApiService service = ApiServiceAdapter.getInstanceWithoutClient();
			PackageManager manager = getPackageManager();
			PackageInfo inf = null;
			try {
				inf = manager.getPackageInfo(getPackageName(), 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
			service.registerDevice(registrationId, getPackageName(),
					inf.versionName, appPreferences.getDeviceId(),
					new Callback<Response>() {

						@Override
						public void success(Response result,
                                            Response response) {
							AppPreferences appPreferences = new AppPreferences(HomeActivity.this);
							appPreferences.setDeviceRegistered(registrationId);

						}

						@Override
						public void failure(RetrofitError error) {

						}
					});
		}
	}

	/**
	 * Clears the stored login but stays on this screen. Its View parameter fits a layout onClick
	 * handler, as do the social and calendar handlers below.
	 */
	public void onLogout(View v) {
		AppPreferences appPreferences = new AppPreferences(this);
		appPreferences.removeLoginCredential();
		Toast.makeText(this, "Logged Out.", Toast.LENGTH_LONG).show();
	}

	public void onCalendar(View v) {
		launchWebViewWithUrl("https://www.fire-local.example/index_app.cfm?zone=/calendar/calendar.cfm&usecalsection=main", "Calendar", false);
	}

	public void onFacebook(View v) {
		launchWebViewWithUrl("https://www.facebook.com/examplelocal/", "Facebook", false);
	}

	public void onTwitter(View v) {
		launchWebViewWithUrl("https://twitter.com/examplelocal/", "Twitter", false);
	}

	public void onInstgram(View v) {
		launchWebViewWithUrl("https://www.instagram.com/examplelocal/", "Instagram", false);
	}

	@Override
	protected String getBackgroundFileName() {
		return "DefaultBG.png";
	}
}
