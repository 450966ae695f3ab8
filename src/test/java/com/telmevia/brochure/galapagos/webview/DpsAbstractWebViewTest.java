/*
 * Builds a two-page HTML folio in a temporary folder, opens it in FolioActivity, and exercises the
 * first page's web view. Robolectric's WebView runs no engine, so the test calls the client's page
 * callbacks itself and then checks that the page is shown. Links are checked both through the
 * client's shouldOverrideUrlLoading and through the JavaScript bridge's openInNewWindow. A navto
 * link scrolls the article, a web link starts a view intent, and a goto link leaves for the
 * library. findPage walks the view tree depth first to locate the web view that loaded a given
 * file.
 */
package com.telmevia.brochure.galapagos.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.telmevia.brochure.galapagos.LibraryActivity;
import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.StandInHost;
import com.telmevia.brochure.galapagos.content.HtmlAssetView;
import com.telmevia.brochure.galapagos.folioview.FolioActivity;
import com.telmevia.brochure.galapagos.folioview.ReaderHost;
import com.telmevia.brochure.galapagos.model.Article;
import com.telmevia.brochure.galapagos.utils.NetworkUtils;

/** Web content in the folio view: an HTML article's pages, their bridge and their links. */
@RunWith(RobolectricTestRunner.class)
public class DpsAbstractWebViewTest {

	/**
	 * One vertical content stack with two web assets, one.html then two.html, which become the
	 * article's pages 0 and 1.
	 */
	private static final String FOLIO_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<folio version=\"2.0.0\" id=\"HtmlStory\" orientation=\"portrait\" targetViewer=\"20.0.0\">\n"
			+ "  <metadata><title>HTML story</title></metadata>\n"
			+ "  <targetDimensions><targetDimension wideDimension=\"1024\" narrowDimension=\"768\"/></targetDimensions>\n"
			+ "  <contentStacks><contentStack id=\"HtmlStory\" layout=\"vertical\" smoothScrolling=\"never\"><content><assets>\n"
			+ "    <asset landscape=\"false\"><assetRendition source=\"one.html\" type=\"web\" width=\"768\" height=\"1024\"/></asset>\n"
			+ "    <asset landscape=\"false\"><assetRendition source=\"two.html\" type=\"web\" width=\"768\" height=\"1024\"/></asset>\n"
			+ "  </assets></content></contentStack></contentStacks>\n"
			+ "</folio>\n";

	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();

	@Test
	public void htmlArticleLoadsItsPageWhoseLinksNavigateTheFolioOrLeaveIt() throws Exception {
		File article = _folder.newFolder("HtmlStory");
		Files.write(new File(article, "Folio.xml").toPath(), FOLIO_XML.getBytes(StandardCharsets.UTF_8));
		// The link targets index 1 of the same stack, which is the second page, two.html.
		Files.write(new File(article, "one.html").toPath(), "<a href=\"navto://HtmlStory#1\">next</a>".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(article, "two.html").toPath(), "<p>two</p>".getBytes(StandardCharsets.UTF_8));
		LibraryActivity library = StandInHost.launchLibrary().get();
		FolioActivity activity = ReaderHost.openFolder(library, article);
		// The opened folio's only article, whose scroll position shows where navto moved it.
		Article story = MainApplication.getApplication().getApplicationGraph()
				.get(com.telmevia.brochure.galapagos.folioview.model.FolioViewModel.class).getCurrentFolio().getArticles().get(0);

		// Matched by the end of the last loaded URL, so any absolute path prefix to the temporary
		// folder is accepted.
		HtmlAssetView page = findPage(activity.getWindow().getDecorView(), "/HtmlStory/one.html");
		ShadowWebView shadow = shadowOf(page);
		// The page shows once the web engine has loaded it.
		DpsWebViewClient client = (DpsWebViewClient) shadow.getWebViewClient();
		// The page's visibility is set by these callbacks, which the test has to drive itself.
		client.onPageStarted(page, shadow.getLastLoadedUrl(), null);
		client.onPageFinished(page, shadow.getLastLoadedUrl());
		assertEquals(View.VISIBLE, page.getVisibility());

		// A link the page can't load in place goes to the viewer through the bridge.
		assertTrue(client.shouldOverrideUrlLoading(page, "navto://HtmlStory#1"));
		// A file link is loaded in place, even outside the folio.
		assertFalse(client.shouldOverrideUrlLoading(page, "file:///sdcard/page.html"));
		DpsWebViewJavascriptInterface bridge = (DpsWebViewJavascriptInterface) shadow.getJavascriptInterface(DpsWebViewJavascriptInterface.JS_NAME);
		// Going through the bridge routes the link to the viewer, the same as the page's own
		// script would.
		bridge.openInNewWindow("navto://HtmlStory#1");
		ReaderHost.settle(activity, 1000);
		// navto with #1 moves the focus to the second page.
		assertEquals(1, story.getScrollPosition().getFocusIndex());

		// Other links open outside the viewer, when the device can open them.
		Uri link = Uri.parse("http://localhost:8089/elsewhere.html");
		// Without an activity that can handle the link, no view intent could be started.
		StandInHost.installBrowser(link);
		bridge.openInNewWindow(link.toString());
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(link, started.getData());
		boolean online = MainApplication.getApplication().getApplicationGraph().get(NetworkUtils.class).isOnline();
		// A web link loads in place only while online, so the expected answer follows whatever
		// network state is current.
		assertEquals(!online, client.shouldOverrideUrlLoading(page, link.toString()));

		bridge.openInNewWindow("goto://ApplicationViewState/library");
		ReaderHost.settle(activity, 100);
		// The goto library link must start LibraryActivity next.
		ReaderHost.startNext(activity, LibraryActivity.class);
	}

	/** The article page that has loaded the given file. */
	private static HtmlAssetView findPage(View root, String file) {
		HtmlAssetView page = find(root, file);
		if (page == null) {
			// Fails with the file name, so a missing page is easy to tell apart from a wrong one.
			throw new AssertionError("no page has loaded " + file);
		}
		return page;
	}

	private static HtmlAssetView find(View view, String file) {
		// String.valueOf turns a null last URL into "null", so a web view that never loaded
		// anything simply fails to match.
		if (view instanceof HtmlAssetView && String.valueOf(shadowOf((WebView) view).getLastLoadedUrl()).endsWith(file)) {
			return (HtmlAssetView) view;
		}
		if (view instanceof ViewGroup) {
			// Children are searched in order, and the first match found depth first wins.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				HtmlAssetView found = find(((ViewGroup) view).getChildAt(i), file);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
