package com.telmevia.brochure.galapagos.jsapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.telmevia.brochure.galapagos.LibraryActivity;
import com.telmevia.brochure.galapagos.folioview.ReaderHost;
import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.R;
import com.telmevia.brochure.galapagos.StandInHost;
import com.telmevia.brochure.galapagos.WebViewActivity;
import com.telmevia.brochure.galapagos.folioview.FolioActivity;
import com.adobe.adms.measurement.ADMS_Measurement;
import com.telmevia.brochure.galapagos.library.model.LibraryModel;
import com.telmevia.brochure.galapagos.model.Folio;

/**
 * The HTML library (assets/library/index.html) and its JavaScript bridge. The shipped app has no
 * such page, so each test adds one to the app's assets, as a publisher's build would; the page's
 * scripts are played by calling the bridge's out() as the web view does, on a thread of its own,
 * and its answers are the javascript: URLs loaded into the web view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LibraryApiMediatorTest.RecordingWebView.class)
public class LibraryApiMediatorTest {

	/** Keeps every URL a web view loads, so each message to the page can be read. */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		static final List<String> LOADED = new ArrayList<String>();

		@Implementation
		@Override
		protected void loadUrl(String url) {
			synchronized (LOADED) {
				LOADED.add(url);
			}
			super.loadUrl(url);
		}
	}

	private LibraryModel _library;
	private static ActivityController<LibraryActivity> _screen;

	@Before
	public void setUp() {
		synchronized (RecordingWebView.LOADED) {
			RecordingWebView.LOADED.clear();
		}
		_library = MainApplication.getApplication().getApplicationGraph().get(LibraryModel.class);
	}

	@Test
	public void htmlLibraryListsShowsDownloadsOpensAndArchivesFolios() throws Exception {
		ReaderHost.mountStorage();
		JsApiMediator bridge = openHtmlLibrary();

		transaction(bridge, "t1", "LibraryUpdateTransaction", "");
		JSONArray added = update("libraryService.folioMap", "PaidIssue").getJSONArray("add");
		assertEquals(3, added.length());
		assertEquals(200, folioJson(added, "RasterIssue").getInt("state"));
		assertEquals("appleStore", folioJson(added, "PaidIssue").getString("broker"));

		transaction(bridge, "t2", "PreviewImageTransaction", ",\"folio\":\"RasterIssue\",\"isPortrait\":true,\"width\":384,\"height\":512");
		JSONObject preview = update("transactionManager._allTransactions['t2']").getJSONObject("update");
		assertEquals(400, preview.getInt("state"));
		assertTrue(new File(preview.getString("previewImageURL")).length() > 0);

		Folio raster = _library.getFolios().get("RasterIssue");
		transaction(bridge, "t3", "DownloadTransaction", ",\"folio\":\"RasterIssue\"");
		assertTrue(raster.isInstalled());
		assertEquals(1000, update("libraryService.folioMap['RasterIssue']", "\"state\":1000").getJSONObject("update").getInt("state"));

		transaction(bridge, "t4", "ViewTransaction", ",\"folio\":\"RasterIssue\"");
		Intent reader = shadowOf(MainApplication.getApplication()).getNextStartedActivity();
		assertEquals(FolioActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals("RasterIssue", reader.getStringExtra("folioId"));

		transaction(bridge, "t5", "ArchiveTransaction", ",\"folio\":\"RasterIssue\"");
		assertFalse(raster.isInstalled());
		assertEquals(200, update("libraryService.folioMap['RasterIssue']", "\"state\":200").getJSONObject("update").getInt("state"));
	}

	/**
	 * Answers go to the bridge location the page named, only after the library API's own ready
	 * event; messages may come one by one or as an array, and what cannot be read or has no
	 * service is passed over.
	 */
	@Test
	public void bridgeAnswersOnlyTheLibraryApiAndPassesOverWhatItCannotRead() throws Exception {
		JsApiMediator bridge = launchHtmlLibrary();
		send(bridge, "[{\"event\":{\"type\":\"BridgeInitialized\",\"bridgeLocation\":\"window.dps\"}},"
				+ "{\"event\":{\"type\":\"ReadingAPIReady\",\"version\":\"2.0\",\"id\":\"r\"}}]");
		send(bridge, "{not json");
		assertEquals(1, RecordingWebView.LOADED.size());

		send(bridge, "{\"event\":{\"type\":\"LibraryAPIReady\",\"version\":\"1.0\",\"id\":\"lib\"}}");
		String init = RecordingWebView.LOADED.get(1);
		assertTrue(init, init.startsWith("javascript:window.dps.input([") && init.endsWith("],'_initialize')"));
		JSONArray services = new JSONArray(init.substring("javascript:window.dps.input(".length(), init.length() - ",'_initialize')".length()));
		List<String> paths = new ArrayList<String>();
		for (int i = 0; i < services.length(); i++) {
			paths.add(services.getJSONObject(i).getString("path"));
		}
		assertEquals(7, paths.size());
		assertTrue(paths.toString(), paths.containsAll(Arrays.asList("authenticationService", "libraryService",
				"transactionManager", "dialogService", "deviceService", "configurationService", "analyticsService")));

		send(bridge, actions("{\"action\":\"call\",\"path\":\"nosuchService.x\",\"data\":{\"method\":\"open\"}}",
				"{\"action\":\"remove\",\"path\":\"dialogService\",\"data\":{\"method\":\"open\",\"url\":\"http://localhost/x\"}}",
				"{\"action\":\"call\",\"path\":\"dialogService\"}"));
		assertEquals(2, RecordingWebView.LOADED.size());
		assertNull(shadowOf(MainApplication.getApplication()).getNextStartedActivity());
	}

	/**
	 * A transaction the library cannot start is removed on the page at once; one that fails
	 * reports its error code before it is removed, and the page, not a native alert, tells the
	 * user; a call for an id the bridge no longer holds is ignored.
	 */
	@Test
	public void refusedAndFailedTransactionsAreRemovedOnThePage() throws Exception {
		JsApiMediator bridge = openHtmlLibrary();
		send(bridge, actions(add("u1", "LibraryUpdateTransaction", ""), start("u1"),
				add("u2", "LibraryUpdateTransaction", ""), add("x1", "NoSuchTransaction", ""),
				add("x2", "DownloadTransaction", ",\"folio\":\"NoSuchIssue\"")));
		assertNotNull(lastContaining("\"remove\":\"u2\""));
		assertNotNull(lastContaining("\"remove\":\"x1\""));
		assertNotNull(lastContaining("\"remove\":\"x2\""));
		waitForRemoval("u1");
		int sent = RecordingWebView.LOADED.size();
		send(bridge, actions(start("u1")));
		assertEquals(sent, RecordingWebView.LOADED.size());

		// A download that fails for want of space is shown paused on the page, with no native alert.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		send(bridge, actions(add("d1", "DownloadTransaction", ",\"folio\":\"RasterIssue\""), start("d1")));
		assertTrue(StandInHost.runUntil(() -> lastContaining("{\"update\":{\"state\":100,\"step\":0},\"path\":\"transactionManager._allTransactions['d1']\"}") != null, 30000));
		assertFalse(StandInHost.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 1000));

		transaction(bridge, "s1", "UserSigninTransaction", "");
		assertEquals(-150, update("transactionManager._allTransactions['s1']").getJSONObject("update").getJSONObject("error").getInt("code"));
		assertFalse(_library.isSignedIn());

		// The store stand-in answers unpaid.
		transaction(bridge, "b1", "PurchaseTransaction", ",\"folio\":\"PaidIssue\"");
		assertEquals(-210, update("transactionManager._allTransactions['b1']").getJSONObject("update").getJSONObject("error").getInt("code"));
		assertEquals(100, update("libraryService.folioMap['PaidIssue']", "\"state\":100").getJSONObject("update").getInt("state"));
	}

	/**
	 * Sign-in and sign-out run as transactions; the authentication service tells the page the new
	 * state with the user's name and token, and displaySignIn opens the native sign-in dialog.
	 */
	@Test
	public void signInAndOutReachTheAuthenticationService() throws Exception {
		JsApiMediator bridge = openHtmlLibrary();
		send(bridge, actions("{\"action\":\"call\",\"path\":\"authenticationService\",\"data\":{\"method\":\"displaySignIn\"}}"));
		LibraryActivity activity = (LibraryActivity) MainApplication.getCurrentActivity();
		assertNotNull(activity.getFragmentManager().findFragmentByTag(LibraryActivity.AUTH_DIALOG_TAG));

		transaction(bridge, "in", "UserSigninTransaction", ",\"username\":\"reader@example.com\",\"password\":\"secret\"");
		JSONObject signedIn = update("authenticationService", "\"isUserAuthenticated\":true").getJSONObject("update");
		assertTrue(signedIn.getBoolean("isUserAuthenticated"));
		assertEquals("reader@example.com", signedIn.getString("userName"));
		assertTrue(signedIn.getString("token").length() > 0);

		transaction(bridge, "out", "UserSignoutTransaction", "");
		assertFalse(update("authenticationService", "\"isUserAuthenticated\":false").getJSONObject("update").getBoolean("isUserAuthenticated"));
	}

	/**
	 * dialogService opens a page in the app's own web view activity or hands it to another app;
	 * configurationService answers canOpenURL under the caller's callback id; deviceService tells
	 * the page when the network goes; analyticsService's custom events reach the tracker.
	 */
	@Test
	public void dialogConfigurationDeviceAndAnalyticsServicesServeThePage() throws Exception {
		JsApiMediator bridge = openHtmlLibrary();
		StandInHost.installBrowser(Uri.parse("http://localhost:8089/privacy"));

		send(bridge, actions(call("dialogService", "\"method\":\"open\",\"url\":\"http://localhost:8089/account/create\"")));
		Intent page = shadowOf(MainApplication.getApplication()).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("http://localhost:8089/account/create", page.getStringExtra("url"));

		send(bridge, actions(call("dialogService", "\"method\":\"openExternal\",\"url\":\"http://localhost:8089/privacy\"")));
		Intent external = shadowOf(MainApplication.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, external.getAction());
		assertEquals("http://localhost:8089/privacy", external.getDataString());

		send(bridge, actions(call("configurationService", "\"method\":\"canOpenURL\",\"url\":\"http://localhost:8089/privacy\",\"callbackId\":\"c1\""),
				call("configurationService", "\"method\":\"canOpenURL\",\"url\":\"nosuchscheme:x\",\"callbackId\":\"c2\"")));
		assertTrue(update("configurationService").getJSONObject("update").toString().contains("\"callbackId\":\"c2\",\"urlCanBeOpened\":false"));
		assertNotNull(lastContaining("{\"callbackId\":\"c1\",\"urlCanBeOpened\":true}"));

		goOffline();
		assertFalse(update("deviceService", "\"isOnline\":false").getJSONObject("update").getBoolean("isOnline"));

		ADMS_Measurement.clearRecordedCalls();
		send(bridge, actions(call("analyticsService", "\"method\":\"trackCustomEvent\",\"event\":{\"analyticsEvent\":\"customEvent3\",\"variables\":{\"stackId\":\"s9\"}}")));
		assertTrue(StandInHost.runUntil(() -> {
			for (ADMS_Measurement.Call call : ADMS_Measurement.recordedCalls()) {
				if (call.name.equals("track") && "Custom Event 3".equals(call.values.get("appState")) && "s9".equals(call.values.get("eVar5"))) {
					return true;
				}
			}
			return false;
		}, 10000));
	}

	/**
	 * A library page whose screen is destroyed leaves the services: a network change then reaches
	 * only the next screen's page, and once, though its ready event activated the services again.
	 */
	@Test
	public void aDestroyedLibraryPageLeavesTheServices() throws Exception {
		openHtmlLibrary();
		_screen.pause().stop().destroy();
		openHtmlLibrary();

		goOffline();
		assertNotNull(update("deviceService", "\"isOnline\":false"));
		int offline = 0;
		synchronized (RecordingWebView.LOADED) {
			for (String url : RecordingWebView.LOADED) {
				offline += url.contains("\"isOnline\":false") ? 1 : 0;
			}
		}
		assertEquals(1, offline);
	}

	/**
	 * Without the library page, a banner page shows atop the native library and gets the same
	 * bridge, which lets the services go when the screen is destroyed.
	 */
	@Test
	public void bannerPageShowsInTheNativeLibraryWithTheBridge() throws Exception {
		addAsset("banner/index.html");
		ActivityController<LibraryActivity> screen = StandInHost.launchLibrary();
		LibraryActivity activity = screen.get();
		assertNull(activity.findViewById(R.id.html_library_view));
		WebView banner = (WebView) activity.findViewById(R.id.entitlement_banner);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals("file:///android_asset/banner/index.html", shadowOf(banner).getLastLoadedUrl());
		JsApiMediator bridge = (JsApiMediator) shadowOf(banner).getJavascriptInterface(JsApiMediator.JS_NAME);
		send(bridge, "{\"event\":{\"type\":\"BridgeInitialized\",\"bridgeLocation\":\"b\"}}");
		send(bridge, "{\"event\":{\"type\":\"LibraryAPIReady\",\"version\":\"2.0\",\"id\":\"banner\"}}");
		assertNotNull(lastContaining("{\"path\":\"authenticationService\",\"update\":{\"isUserAuthenticated\":false}}"));
		// The native library updates itself; its end is awaited so no work outlives the test.
		assertTrue(StandInHost.runUntil(() -> _library.getFolios().size() == 3 && _library.getCurrentStateChangingOperation() == null, 30000));

		screen.pause().stop().destroy();
		_library.signIn("reader@example.com", "secret");
		assertTrue(StandInHost.runUntil(() -> _library.isSignedIn() && _library.getCurrentStateChangingOperation() == null, 20000));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(lastContaining("\"isUserAuthenticated\":true"));
	}

	// ---------------------------------------------------------------------------------------------

	/** Adds a file to the app's assets, packed as the build packs assets. */
	private static void addAsset(String path) throws Exception {
		File apk = File.createTempFile("assets", ".zip");
		apk.deleteOnExit();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
			out.putNextEntry(new ZipEntry("assets/" + path));
			out.write("<html><body></body></html>".getBytes("UTF-8"));
			out.closeEntry();
		}
		RuntimeEnvironment.getApplication().getAssets().addAssetPath(apk.getAbsolutePath());
	}

	/** Launches the library with the HTML page in the assets; returns the bridge its web view holds. */
	private static JsApiMediator launchHtmlLibrary() throws Exception {
		addAsset("library/index.html");
		_screen = StandInHost.launchLibrary();
		WebView view = (WebView) _screen.get().findViewById(R.id.html_library_view);
		assertEquals("file:///android_asset/library/index.html", shadowOf(view).getLastLoadedUrl());
		return (JsApiMediator) shadowOf(view).getJavascriptInterface(JsApiMediator.JS_NAME);
	}

	/** As launchHtmlLibrary, then the page's bridge script starts and the library API announces itself. */
	private static JsApiMediator openHtmlLibrary() throws Exception {
		JsApiMediator bridge = launchHtmlLibrary();
		send(bridge, "{\"event\":{\"type\":\"BridgeInitialized\",\"bridgeLocation\":\"adobeDPS.bridge\"}}");
		send(bridge, "{\"event\":{\"type\":\"LibraryAPIReady\",\"version\":\"2.0\",\"id\":\"lib\"}}");
		return bridge;
	}

	/** The network goes, as the system tells the app, and the main thread runs. */
	private static void goOffline() {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Calls the bridge as the web view does, on a thread of its own, then lets the main thread run. */
	private static void send(final JsApiMediator bridge, final String json) throws Exception {
		Thread thread = new Thread(() -> bridge.out(json), "JavaBridge");
		thread.start();
		thread.join();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String actions(String... actions) {
		return "{\"event\":{\"type\":\"LibraryAPIActions\",\"actions\":[" + String.join(",", actions) + "]}}";
	}

	private static String add(String id, String type, String moreData) {
		return "{\"action\":\"add\",\"path\":\"transactionManager._allTransactions\",\"data\":{\"type\":\"" + type
				+ "\",\"id\":\"" + id + "\"" + moreData + "}}";
	}

	private static String start(String id) {
		return call("transactionManager._allTransactions['" + id + "']", "\"method\":\"start\"");
	}

	private static String call(String path, String data) {
		return "{\"action\":\"call\",\"path\":\"" + path + "\",\"data\":{" + data + "}}";
	}

	/** Adds a transaction on the page, starts it and waits until the page is told to remove it. */
	private static void transaction(JsApiMediator bridge, String id, String type, String moreData) throws Exception {
		send(bridge, actions(add(id, type, moreData), start(id)));
		waitForRemoval(id);
	}

	private static void waitForRemoval(final String id) throws Exception {
		assertTrue("transaction " + id + " not removed",
				StandInHost.runUntil(() -> lastContaining("\"remove\":\"" + id + "\"") != null, 30000));
	}

	/** The last message loaded into the web view that contains the text, or null. */
	private static String lastContaining(String text) {
		synchronized (RecordingWebView.LOADED) {
			for (int i = RecordingWebView.LOADED.size() - 1; i >= 0; i--) {
				if (RecordingWebView.LOADED.get(i).contains(text)) {
					return RecordingWebView.LOADED.get(i);
				}
			}
		}
		return null;
	}

	/** The last '_update' item the page received for the path. */
	private static JSONObject update(String path) throws Exception {
		synchronized (RecordingWebView.LOADED) {
			for (int i = RecordingWebView.LOADED.size() - 1; i >= 0; i--) {
				String url = RecordingWebView.LOADED.get(i);
				if (url.endsWith(",'_update')")) {
					JSONArray items = new JSONArray(url.substring(url.indexOf(".input(") + 7, url.length() - ",'_update')".length()));
					for (int j = items.length() - 1; j >= 0; j--) {
						if (path.equals(items.getJSONObject(j).optString("path"))) {
							return items.getJSONObject(j);
						}
					}
				}
			}
		}
		throw new AssertionError("no update for " + path);
	}

	/** Waits until the last '_update' item the page received for the path holds the text, and returns it. */
	private static JSONObject update(String path, String text) throws Exception {
		assertTrue(path + " never held " + text, StandInHost.runUntil(() -> {
			try {
				return update(path).toString().contains(text);
			} catch (AssertionError none) {
				return false;
			}
		}, 30000));
		return update(path);
	}

	private static JSONObject folioJson(JSONArray folios, String id) throws Exception {
		for (int i = 0; i < folios.length(); i++) {
			if (id.equals(folios.getJSONObject(i).getString("id"))) {
				return folios.getJSONObject(i);
			}
		}
		throw new AssertionError("no folio " + id);
	}
}
