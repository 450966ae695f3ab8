/*
 * Checks WebViewActivity under Robolectric. Built from an intent, the activity loads the "url"
 * extra into its web view with JavaScript on and lets in-page links load in that view. A second
 * intent to the same activity loads the new url. Back steps through the web view's history before
 * it finishes the activity. The shadow web view has no real page history, so the test sets it by
 * hand with setCanGoBack.
 */
package com.telmevia.brochure.galapagos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import android.content.Intent;
import android.webkit.WebView;

/** The in-app web page that the HTML API's dialogService "open" starts, with the extra "url". */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

	@Test
	public void showsTheUrlInAScriptedWebViewAndBackGoesThroughItsHistoryFirst() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
				.putExtra("url", "http://localhost:8089/help.html").addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
		WebViewActivity activity = controller.get();
		WebView webView = (WebView) activity.findViewById(R.id.web_view);
		ShadowWebView shadow = shadowOf(webView);
		assertEquals("http://localhost:8089/help.html", shadow.getLastLoadedUrl());
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		// A false result means the web view loads the link itself instead of handing it elsewhere.
		assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "http://localhost:8089/next.html"));

		// newIntent delivers the copied intent, with its url replaced, to the running activity.
		// The assert below therefore shows the page is reloaded rather than the first url kept.
		controller.newIntent(new Intent(intent).putExtra("url", "http://localhost:8089/other.html"));
		assertEquals("http://localhost:8089/other.html", shadow.getLastLoadedUrl());
		// With canGoBack true, the first back press must call goBack once and leave the activity
		// open. Once it is false, the same press finishes the activity.
		shadow.setCanGoBack(true);
		activity.onBackPressed();
		assertEquals(1, shadow.getGoBackInvocations());
		assertFalse(activity.isFinishing());
		shadow.setCanGoBack(false);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
