/*
 * Drives the app's screens under Robolectric against two local mock servers, plain HTTP on port 80
 * and HTTPS on 443, sharing one dispatcher. The dispatcher records each request as path plus body
 * and answers from registered substring answers first, then from files under stubs/site by path,
 * else with 404. Each test starts HomeActivity, lets background work finish with waitFor, then
 * checks saved files, preferences, toasts, dialogs and started activities.
 */
package com.quamelia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import com.google.firebase.iid.FirebaseInstanceId;
import com.quamelia.storage.*;
import com.quamelia.utils.StringUtils;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.*;
import okhttp3.tls.*;
import okio.Buffer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

/** The app's jobs, with the vendor server (port 80) and member server (443) answered here from stubs/site. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
	private static final String SITE = "stubs/site", INFO = "http://apps.appvendor.example/info/mobile_info.html";
	/**
	 * One generated certificate for the member server's host: the HTTPS server presents it, and
	 * the default client factory is set to trust it.
	 */
	private static final HeldCertificate CERTIFICATE = new HeldCertificate.Builder().addSubjectAlternativeName("www.union-local.example").build();
	private final MockWebServer http = new MockWebServer(), https = new MockWebServer();
	/**
	 * Concurrent collections, since the dispatcher runs on server threads while tests read and
	 * change them.
	 */
	private final Map<String, String> answers = new ConcurrentHashMap<>();
	private final List<String> requests = new CopyOnWriteArrayList<>();

	@Before
	public void startServers() throws Exception {
		Dispatcher dispatcher = new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				// Path and body joined by a space, so one substring can match query parameters or
				// form fields; a GET adds an empty body.
				String line = request.getPath() + " " + request.getBody().readUtf8();
				requests.add(line);
				// The first matching key wins and the map has no order, so no two keys may match
				// one request.
				for (Map.Entry<String, String> answer : answers.entrySet()) {
					if (line.contains(answer.getKey())) return new MockResponse().setBody(answer.getValue());
				}
				try {
					// The path without its query names a file relative to the working directory: a
					// request for /clients/amfa32/home.plist?a=1 reads
					// stubs/site/clients/amfa32/home.plist.
					return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(new File(SITE + request.getRequestUrl().encodedPath()).toPath())));
				} catch (Exception e) {
					// A missing file gives 404, which URL streams report as an exception, so the
					// app sees no answer.
					return new MockResponse().setResponseCode(404);
				}
			}
		};
		http.setDispatcher(dispatcher);
		https.setDispatcher(dispatcher);
		https.useHttps(new HandshakeCertificates.Builder().heldCertificate(CERTIFICATE).build().sslSocketFactory(), false);
		// Connections opened through URL, as NetUtils does, then trust only this certificate.
		HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder().addTrustedCertificate(CERTIFICATE.certificate()).build().sslSocketFactory());
		answers.put("/registerdevice.php", "registered");
		// Login of member with the MD5 hex of secret gets a reply holding 4711, the number
		// memberNumberIsFetchedOnceAndShown expects to be shown.
		answers.put("username=member&password=" + StringUtils.getMD5("secret"), "member,4711|");
		http.start(InetAddress.getByName("127.0.0.1"), 80);
		https.start(InetAddress.getByName("127.0.0.1"), 443);
	}

	@After
	public void stopServers() throws Exception {
		http.shutdown();
		https.shutdown();
	}

	/** Lets background work and the clock run until the condition holds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 250 rounds of 20 ms, about 5 s: the sleep lets server and background threads
		// progress, and idling runs what they posted to the main looper.
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		assertTrue(condition.getAsBoolean());
	}

	private boolean requested(String part) {
		return requests.stream().anyMatch(line -> line.contains(part));
	}

	/**
	 * Runs a first start until news.plist is saved, then stores credentials directly when
	 * loggedIn, without the login dialog.
	 */
	private static void saveSite(boolean loggedIn) throws Exception {
		HomeActivity home = start();
		waitFor(() -> new FileHandler(home).fileExists("news.plist"));
		if (loggedIn) new AppPreferences(RuntimeEnvironment.getApplication()).updateUsernamePassword("member", "secret");
	}

	private static HomeActivity start() {
		return Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	static ListView list(BasicActivity activity) {
		return (ListView) activity.findViewById(R.id.listView);
	}

	private static boolean shown(BasicActivity activity, int imageViewId) {
		// A drawable appears only once Picasso has loaded the image.
		return ((ImageView) activity.findViewById(imageViewId)).getDrawable() != null;
	}

	@Test
	public void firstStartDownloadsSavesAndShowsHome() throws Exception {
		HomeActivity home = start();
		waitFor(() -> list(home).getCount() == 2 && new FileHandler(home).fileExists("news.plist") && shown(home, R.id.imageViewBackground));
		assertEquals("News", list(home).getItemAtPosition(0).toString());
		assertTrue(new AppPreferences(home).isSetupDone());
	}

	@Test
	public void laterStartShowsSavedHomeAtOnceAndRefreshesIt() throws Exception {
		saveSite(true);
		FileHandler files = new FileHandler(RuntimeEnvironment.getApplication());
		// Spoils the saved home page, so only a refresh from the server can make it readable
		// again.
		files.saveFile("home.plist", "unreadable");
		start();
		waitFor(() -> files.getScreen("home.plist") != null);
		// No waiting: a later start must list the saved entries at once.
		assertEquals(2, list(start()).getCount());
	}

	@Test
	public void noConnectionAndNoDataTellsTheUser() throws Exception {
		// With the vendor server down before the first start, no page can be fetched and none is
		// saved.
		http.shutdown();
		start();
		waitFor(() -> "Could not load the data. Please check your connection.".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void landingElementOpensItsPage() throws Exception {
		saveSite(true);
		HomeActivity home = start();
		// Entry 0 is the News landing element; entry 1 is the website link.
		shadowOf(list(home)).performItemClick(0);
		Intent news = shadowOf(home).getNextStartedActivity();
		LandingActivity landing = Robolectric.buildActivity(LandingActivity.class, news).setup().get();
		assertEquals("News", landing.getSupportActionBar().getTitle());
		assertEquals("Local News", ((TextView) landing.findViewById(R.id.tvTitle)).getText().toString());
		waitFor(() -> shown(landing, R.id.imageViewBanner) && shown(landing, R.id.imageViewBackground));
		shadowOf(list(landing)).performItemClick(0);
		assertEquals("Meetings", shadowOf(landing).getNextStartedActivity().getStringExtra("title"));
		new FileHandler(home).saveFile("news.plist", "unreadable");
		// An unreadable page gives an empty list rather than a crash.
		assertEquals(0, list(Robolectric.buildActivity(LandingActivity.class, news).setup().get()).getCount());
	}

	@Test
	public void linkElementOpensWebViewWithItsUrlAndName() throws Exception {
		saveSite(true);
		HomeActivity home = start();
		shadowOf(list(home)).performItemClick(1);
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		assertEquals("Website", web.getSupportActionBar().getTitle());
		assertEquals(INFO, shadowOf(web.webView).getLastLoadedUrl());
	}

	@Test
	public void infoMenuOpensInfoPage() throws Exception {
		saveSite(true);
		HomeActivity home = start();
		shadowOf(home).clickMenuItem(R.id.action_info);
		assertEquals(INFO, shadowOf(home).getNextStartedActivity().getStringExtra("url"));
	}

	@Test
	public void homeButtonsOpenPagesAndLogoutForgetsCredentials() throws Exception {
		saveSite(true);
		HomeActivity home = start();
		ArrayList<View> buttons = new ArrayList<>();
		// Results are appended in call order, so index 0 is Calendar and index 1 is Logout.
		home.getWindow().getDecorView().findViewsWithText(buttons, "Calendar", View.FIND_VIEWS_WITH_TEXT);
		home.getWindow().getDecorView().findViewsWithText(buttons, "Logout", View.FIND_VIEWS_WITH_TEXT);
		buttons.get(0).performClick();
		assertEquals("Calendar", shadowOf(home).getNextStartedActivity().getStringExtra("title"));
		buttons.get(1).performClick();
		assertNull(new AppPreferences(home).getUsername());
		assertEquals("Logged Out.", ShadowToast.getTextOfLatestToast());
	}

	private static AlertDialog login(String username) {
		// Fills the latest login dialog, always with password secret, and presses its positive
		// button.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.etUsername)).setText(username);
		((EditText) dialog.findViewById(R.id.etPassword)).setText("secret");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return dialog;
	}

	@Test
	public void loginDialogChecksCredentialsWithMemberServer() throws Exception {
		saveSite(false);
		// The member server's error markup for user bad means wrong credentials; nobody matches no
		// answer and no file, so it gets 404.
		answers.put("username=bad&", "<span class=errortext><b>Incorrect</b></span>");
		HomeActivity home = start();
		AlertDialog wrong = login("bad");
		// The login dialog is expected to be shown again after a rejected attempt.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != wrong);
		assertEquals("Wrong Credentials. Please try again.", ShadowToast.getTextOfLatestToast());
		AlertDialog noAnswer = login("nobody");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != noAnswer);
		assertEquals("Could not authenticate. Please try again.", ShadowToast.getTextOfLatestToast());
		login("member");
		waitFor(() -> "member".equals(new AppPreferences(home).getUsername()));
		assertTrue(requested("/app/user.cfm?siteid=amfa32&action=applogin&username=member&password=" + StringUtils.getMD5("secret") + "&deviceID="));
	}

	@Test
	public void memberNumberIsFetchedOnceAndShown() throws Exception {
		saveSite(true);
		HomeActivity home = start();
		waitFor(() -> "Member#: 4711".equals(String.valueOf(home.getSupportActionBar().getSubtitle())));
		assertEquals("4711", new AppPreferences(home).getMemberNumber());
		// A later start shows the stored number at once, with no wait.
		assertEquals("Member#: 4711", start().getSupportActionBar().getSubtitle());
	}

	@Test
	public void newerVersionOpensInstallPage() throws Exception {
		// Replies without a usable version still have to set versionfetched to Y.
		for (String reply : new String[] {"Not found", "androidversion: none"}) {
			answers.put("/getversion.php", reply);
			HomeActivity unknown = start();
			waitFor(() -> "Y".equals(unknown.versionfetched));
		}
		// Without the answer, the version reply comes from stubs/site and must not count as newer.
		answers.remove("/getversion.php");
		HomeActivity current = start();
		waitFor(() -> requested("/getversion.php?siteid=amfa32"));
		answers.put("/getversion.php", "androidversion:2");
		HomeActivity outdated = start();
		waitFor(() -> shadowOf(outdated).peekNextStartedActivity() != null);
		assertEquals("http://apps.appvendor.example/install_android.php?siteid=amfa32", shadowOf(outdated).getNextStartedActivity().getDataString());
		assertNull(shadowOf(current).getNextStartedActivity());
	}

	@Test
	public void pushTokenIsRegisteredOnce() throws Exception {
		HomeActivity home = start();
		waitFor(() -> new AppPreferences(home).isDeviceRegistered());
		// The token stays the same through the whole run, so it matches what registration sent.
		String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
		// Form fields come in ApiService's order, with the app's package and version name and its
		// stored device id.
		assertTrue(requested("/registerdevice.php regId=" + token + "&packageName=com.quamelia&versionName=1.0&deviceId=" + new AppPreferences(home).getDeviceId()));
		requests.clear();
		start();
		// The version check serves as a sign that startup work ran before checking that no
		// registration was sent.
		waitFor(() -> requested("/getversion.php"));
		assertFalse(requested("/registerdevice.php"));
	}

	@Test
	public void pushMessageIsShown() throws Exception {
		new AppPreferences(RuntimeEnvironment.getApplication()).updateUsernamePassword("member", "secret");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("title", "Meeting tonight");
		// The first message arrives with the starting intent, the second through newIntent while
		// the screen runs.
		Robolectric.buildActivity(HomeActivity.class, intent).setup().newIntent(new Intent().putExtra("title", "Strike vote"));
		ShadowAlertDialog first = shadowOf((AlertDialog) ShadowAlertDialog.getShownDialogs().get(0));
		assertEquals("Message: Meeting tonight", first.getTitle() + ": " + first.getMessage());
		assertEquals("Strike vote", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
