package com.quamelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.quamelia.storage.AppPreferences;
import com.quamelia.storage.FileHandler;
import com.quamelia.utils.StringUtils;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the app, against the vendor server (port 80) and member server (443) answered here. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
	private static final File SITE = new File("stubs/site");
	private static final HeldCertificate CERTIFICATE = new HeldCertificate.Builder()
			.addSubjectAlternativeName("www.union-local.example").build();

	private final MockWebServer http = new MockWebServer();
	private final MockWebServer https = new MockWebServer();
	/** Answers by a part of the request line, before the stub site's files. */
	private final Map<String, String> answers = new ConcurrentHashMap<>();
	private final List<String> requests = new CopyOnWriteArrayList<>();

	@Before
	public void startServers() throws Exception {
		Dispatcher dispatcher = new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				String line = request.getPath() + " " + request.getBody().readUtf8();
				requests.add(line);
				for (Map.Entry<String, String> answer : answers.entrySet()) {
					if (line.contains(answer.getKey())) return new MockResponse().setBody(answer.getValue());
				}
				File file = new File(SITE, request.getPath());
				try {
					return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(file.toPath())));
				} catch (Exception e) {
					return new MockResponse().setResponseCode(404);
				}
			}
		};
		http.setDispatcher(dispatcher);
		https.setDispatcher(dispatcher);
		https.useHttps(new HandshakeCertificates.Builder().heldCertificate(CERTIFICATE).build().sslSocketFactory(), false);
		HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
				.addTrustedCertificate(CERTIFICATE.certificate()).build().sslSocketFactory());
		answers.put("/getversion.php?siteid=amfa32", "androidversion:1");
		answers.put("/registerdevice.php", "registered");
		http.start(InetAddress.getByName("127.0.0.1"), 80);
		https.start(InetAddress.getByName("127.0.0.1"), 443);
	}

	@After
	public void stopServers() throws Exception {
		http.shutdown();
		https.shutdown();
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		assertTrue(condition.getAsBoolean());
	}

	private boolean requested(String part) {
		for (String line : requests) {
			if (line.contains(part)) return true;
		}
		return false;
	}

	/** A later start: the stub site's pages saved, setup done. */
	private void saveSite() throws Exception {
		FileHandler fileHandler = new FileHandler(RuntimeEnvironment.getApplication());
		for (String page : new String[] {"home.plist", "news.plist"}) {
			fileHandler.saveFile(page, new String(Files.readAllBytes(new File(SITE, "clients/amfa32/" + page).toPath()), "UTF-8"));
		}
		new AppPreferences(RuntimeEnvironment.getApplication()).setSetupDone();
	}

	private static void storeCredentials() {
		new AppPreferences(RuntimeEnvironment.getApplication()).updateUsernamePassword("member", "secret");
	}

	private static HomeActivity start() {
		return Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	private static ListView list(BasicActivity activity) {
		return (ListView) activity.findViewById(R.id.listView);
	}

	private static boolean shown(BasicActivity activity, int imageViewId) {
		return ((ImageView) activity.findViewById(imageViewId)).getDrawable() != null;
	}

	private static void click(HomeActivity activity, String word) {
		ArrayList<View> views = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(views, word, View.FIND_VIEWS_WITH_TEXT);
		views.get(0).performClick();
	}

	@Test
	public void firstStartDownloadsSavesAndShowsHome() throws Exception {
		final HomeActivity home = start();
		waitFor(() -> list(home).getCount() == 2 && new FileHandler(home).fileExists("news.plist"));
		assertEquals("News", list(home).getItemAtPosition(0).toString());
		assertTrue(new AppPreferences(home).isSetupDone());
		waitFor(() -> shown(home, R.id.imageViewBackground));
	}

	@Test
	public void laterStartShowsSavedHomeAtOnceAndRefreshesIt() throws Exception {
		saveSite();
		FileHandler fileHandler = new FileHandler(RuntimeEnvironment.getApplication());
		fileHandler.saveFile("home.plist", new String(Files.readAllBytes(new File(SITE, "clients/amfa32/home.plist").toPath()), "UTF-8").replace("Website", "Old"));
		HomeActivity home = start();
		assertEquals("Old", list(home).getItemAtPosition(1).toString());
		waitFor(() -> "Website".equals(fileHandler.getScreen("home.plist").getScreenElements().get(1).getName()));
	}

	@Test
	public void noConnectionAndNoDataTellsTheUser() throws Exception {
		http.shutdown();
		start();
		waitFor(() -> "Could not load the data. Please check your connection.".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void landingElementOpensItsPage() throws Exception {
		saveSite();
		HomeActivity home = start();
		shadowOf(list(home)).performItemClick(0);
		final LandingActivity landing = Robolectric.buildActivity(LandingActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		assertEquals("News", landing.getSupportActionBar().getTitle());
		assertEquals("Local News", ((TextView) landing.findViewById(R.id.tvTitle)).getText().toString());
		waitFor(() -> shown(landing, R.id.imageViewBanner) && shown(landing, R.id.imageViewBackground));
		shadowOf(list(landing)).performItemClick(0);
		assertEquals("Meetings", shadowOf(landing).getNextStartedActivity().getStringExtra("title"));
	}

	@Test
	public void linkElementOpensWebViewWithItsUrlAndName() throws Exception {
		saveSite();
		HomeActivity home = start();
		shadowOf(list(home)).performItemClick(1);
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		assertEquals("Website", web.getSupportActionBar().getTitle());
		assertEquals("http://apps.appvendor.example/info/mobile_info.html", shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void infoMenuOpensInfoPage() throws Exception {
		saveSite();
		HomeActivity home = start();
		shadowOf(home).clickMenuItem(R.id.action_info);
		assertEquals("http://apps.appvendor.example/info/mobile_info.html", shadowOf(home).getNextStartedActivity().getStringExtra("url"));
	}

	@Test
	public void homeButtonsOpenPagesAndLogoutForgetsCredentials() throws Exception {
		saveSite();
		storeCredentials();
		HomeActivity home = start();
		click(home, "Calendar");
		assertEquals("Calendar", shadowOf(home).getNextStartedActivity().getStringExtra("title"));
		click(home, "Logout");
		assertNull(new AppPreferences(home).getUsername());
		assertEquals("Logged Out.", ShadowToast.getTextOfLatestToast());
	}

	private static AlertDialog login(String username, String password) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.etUsername)).setText(username);
		((EditText) dialog.findViewById(R.id.etPassword)).setText(password);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return dialog;
	}

	@Test
	public void loginDialogChecksCredentialsWithMemberServer() throws Exception {
		saveSite();
		answers.put("username=member&password=" + StringUtils.getMD5("secret") + "&", "ok,4711|");
		answers.put("username=bad&", "errortext <b>Incorrect");
		final HomeActivity home = start();
		final AlertDialog wrong = login("bad", "secret");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != wrong);
		assertEquals("Wrong Credentials. Please try again.", ShadowToast.getTextOfLatestToast());
		final AlertDialog noAnswer = login("nobody", "secret");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != noAnswer);
		assertEquals("Could not authenticate. Please try again.", ShadowToast.getTextOfLatestToast());
		login("member", "secret");
		waitFor(() -> "member".equals(new AppPreferences(home).getUsername()));
		assertTrue(requested("/app/user.cfm?siteid=amfa32&action=applogin&username=member&password=" + StringUtils.getMD5("secret") + "&deviceID="));
	}

	@Test
	public void memberNumberIsFetchedOnceAndShown() throws Exception {
		storeCredentials();
		answers.put("username=member&password=" + StringUtils.getMD5("secret"), "Jane Doe,4711|");
		final HomeActivity home = start();
		waitFor(() -> "Member#: 4711".equals(String.valueOf(home.getSupportActionBar().getSubtitle())));
		assertEquals("4711", new AppPreferences(home).getMemberNumber());
		requests.clear();
		assertEquals("Member#: 4711", start().getSupportActionBar().getSubtitle());
	}

	@Test
	public void newerVersionOpensInstallPage() throws Exception {
		saveSite();
		storeCredentials();
		final HomeActivity current = start();
		waitFor(() -> requested("/getversion.php"));
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(current).getNextStartedActivity());
		answers.put("/getversion.php?siteid=amfa32", "androidversion:2");
		final HomeActivity outdated = start();
		waitFor(() -> shadowOf(outdated).peekNextStartedActivity() != null);
		Intent intent = shadowOf(outdated).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://apps.appvendor.example/install_android.php?siteid=amfa32", intent.getDataString());
	}

	@Test
	public void pushTokenIsRegisteredOnce() throws Exception {
		final HomeActivity home = start();
		waitFor(() -> new AppPreferences(home).isDeviceRegistered());
		String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
		assertTrue(requested("/registerdevice.php regId=" + token + "&packageName=com.quamelia&versionName=1.0&deviceId=" + new AppPreferences(home).getDeviceId()));
		requests.clear();
		start();
		waitFor(() -> requested("/clients/amfa32/home.plist"));
		Thread.sleep(200);
		assertTrue(!requested("/registerdevice.php"));
	}

	@Test
	public void pushMessageIsShown() throws Exception {
		storeCredentials();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("title", "Meeting tonight");
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
		assertEquals("Meeting tonight", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals("Message", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		controller.newIntent(new Intent().putExtra("title", "Strike vote"));
		assertEquals("Strike vote", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
