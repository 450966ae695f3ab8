/*
 * Checks which URLs DpsWebViewClient.shouldOverrideUrlLoading takes over (true) and which it lets
 * the web view load (false). Special schemes are always taken over. Local file and content links
 * always load in place. Web links depend on whether NetworkUtils reports the device online.
 */
package com.telmevia.brochure.galapagos.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.webview.DpsWebViewClient;

/**
 * Which links a web view loads itself (DpsWebViewClient asks UriUtils.isResolvableUri) and which
 * it hands on, navto and goto among them.
 */
@RunWith(RobolectricTestRunner.class)
public class UriUtilsTest {

	/**
	 * Online is a connected Wi-Fi network info; offline is null, which NetworkUtils is expected to
	 * treat as having no connection.
	 */
	private static void setOnline(boolean online) {
		MainApplication.getApplication().getApplicationGraph().get(NetworkUtils.class).updateNetworkInfo(online
				? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
				: null);
	}

	@Test
	public void webViewLoadsFileLinksAndOnlineWebLinksAndHandsOnTheRest() {
		DpsWebViewClient client = new DpsWebViewClient();
		setOnline(true);
		assertTrue(client.shouldOverrideUrlLoading(null, "navto://RasterOverlays#1"));
		assertTrue(client.shouldOverrideUrlLoading(null, "goto://ApplicationViewState/library"));
		// Upper-case GOTO is taken over too, so the scheme test ignores case.
		assertTrue(client.shouldOverrideUrlLoading(null, "GOTO://FolioNavigation/lastview"));
		assertTrue(client.shouldOverrideUrlLoading(null, "mailto:reader@example.org"));
		assertFalse(client.shouldOverrideUrlLoading(null, "file:///android_asset/web.html"));
		assertFalse(client.shouldOverrideUrlLoading(null, "content://com.example/page.html"));
		// An upper-case HTTPS link also loads in place while online.
		assertFalse(client.shouldOverrideUrlLoading(null, "HTTPS://localhost:8089/page.html"));
		setOnline(false);
		// The same kind of web link is handed on once offline.
		assertTrue(client.shouldOverrideUrlLoading(null, "http://localhost:8089/page.html"));
		// A file link does not depend on the network.
		assertFalse(client.shouldOverrideUrlLoading(null, "file:///android_asset/web.html"));
	}
}
