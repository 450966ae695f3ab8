package com.telmevia.brochure.galapagos.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.adobe.adms.measurement.ADMS_Measurement;
import com.telmevia.brochure.galapagos.LibraryActivity;
import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.R;
import com.telmevia.brochure.galapagos.StandInHost;
import com.telmevia.brochure.galapagos.folioview.FolioActivity;
import com.telmevia.brochure.galapagos.folioview.ReaderHost;
import com.telmevia.brochure.galapagos.folioview.model.FolioViewModel;
import com.telmevia.brochure.galapagos.library.FolioOpenController;
import com.telmevia.brochure.galapagos.model.Article;

/** App start, a tracked link, page views and app close reach the analytics stand-in through TrackerService. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();

	@Test
	public void appStartLinkClickPageViewsAndAppCloseReachTheAnalyticsStandIn() throws Exception {
		// The recorded calls are static, so they outlive an earlier test in the same JVM. Clearing
		// them first keeps sent from matching a call left over from that test.
		ADMS_Measurement.clearRecordedCalls();
		ActivityController<LibraryActivity> library = StandInHost.launchLibrary();
		// App Startup is sent asynchronously, so the looper is pumped until it shows up instead of
		// asserting at once.
		assertTrue(StandInHost.runUntil(() -> sent("App Startup") != null, 30000));
		ADMS_Measurement.Call start = sent("App Startup");
		assertEquals("adp.sj.sec,telmeviagalapagostest", start.values.get("reportSuiteIds"));
		assertEquals("dps.sc.omtrdc.net", start.values.get("trackingServer"));

		// The privacy policy menu item opens the link and tracks it as an application URL click.
		shadowOf(library.get()).clickMenuItem(R.id.menu_privacy_policy);
		assertTrue(StandInHost.runUntil(() -> sent("URL Clicks") != null, 30000));
		assertEquals("http://localhost:8089/privacy", sent("URL Clicks").values.get("eVar31"));

		// The reader covers the library; swiping down through an article reports the page that comes into view.
		MainApplication.getApplication().getApplicationGraph().get(FolioOpenController.class)
				.openFolio(ReaderHost.copyArticle("RasterIssue/RasterOverlays", _folder.getRoot()));
		// Robolectric does not move activities through their lifecycle on its own. The library is
		// paused, the reader is built from the intent that openFolio started, and then the library
		// is stopped, in the order a device would use.
		library.pause();
		ActivityController<FolioActivity> reader = Robolectric.buildActivity(FolioActivity.class, shadowOf(library.get()).getNextStartedActivity()).setup();
		library.stop();
		ReaderHost.settle(reader.get(), 500);
		// eVar6 carries the page index. Seeing "0" first proves that the later "1" comes from the
		// swipe.
		assertTrue(StandInHost.runUntil(() -> sent("Content View") != null && "0".equals(sent("Content View").values.get("eVar6")), 30000));
		// The finger moves from y 900 up to y 300 in onScreen's coordinates. That pulls the
		// article on by one page, to focus index 1.
		ReaderHost.swipe(reader.get(), ReaderHost.onScreen(reader.get(), 700, 900), ReaderHost.onScreen(reader.get(), 700, 300));
		Article article = MainApplication.getApplication().getApplicationGraph().get(FolioViewModel.class).getCurrentFolio().getArticles().get(0);
		assertEquals(1, article.getScrollPosition().getFocusIndex());
		assertTrue(StandInHost.runUntil(() -> "1".equals(sent("Content View").values.get("eVar6")), 30000));

		// The reader is paused and stopped, and after that App Close must arrive.
		reader.pause().stop();
		assertTrue(StandInHost.runUntil(() -> sent("App Close") != null, 30000));
	}

	/** The last track or link call the stand-in received under the page name, or null. */
	private static ADMS_Measurement.Call sent(String pageName) {
		// found is overwritten on each match, so the result is the latest call. After the swipe,
		// the second Content View therefore hides the first.
		ADMS_Measurement.Call found = null;
		for (ADMS_Measurement.Call call : ADMS_Measurement.recordedCalls()) {
			// A call counts only if its name starts with "track" and its appState equals the page
			// name. All other recorded calls are skipped.
			if (call.name.startsWith("track") && pageName.equals(call.values.get("appState"))) {
				found = call;
			}
		}
		return found;
	}
}
