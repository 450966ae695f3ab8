package com.telmevia.brochure.galapagos.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.adobe.adms.measurement.ADMS_Measurement;
import com.telmevia.brochure.galapagos.LibraryActivity;
import com.telmevia.brochure.galapagos.R;
import com.telmevia.brochure.galapagos.StandInHost;

/** J18: app start, a tracked link and app close reach the analytics stand-in through TrackerService. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

	@Test
	public void appStartLinkClickAndAppCloseReachTheAnalyticsStandIn() throws Exception {
		ADMS_Measurement.clearRecordedCalls();
		ActivityController<LibraryActivity> library = StandInHost.launchLibrary();
		assertTrue(StandInHost.runUntil(() -> sent("App Startup") != null, 10000));
		ADMS_Measurement.Call start = sent("App Startup");
		assertEquals("adp.sj.sec,telmeviagalapagostest", start.values.get("reportSuiteIds"));
		assertEquals("dps.sc.omtrdc.net", start.values.get("trackingServer"));

		// The privacy policy menu item opens the link and tracks it as an application URL click.
		shadowOf(library.get()).clickMenuItem(R.id.menu_privacy_policy);
		assertTrue(StandInHost.runUntil(() -> sent("URL Clicks") != null, 10000));
		assertEquals("http://localhost:8089/privacy", sent("URL Clicks").values.get("eVar31"));

		library.pause().stop();
		assertTrue(StandInHost.runUntil(() -> sent("App Close") != null, 10000));
	}

	/** The last link call the stand-in received under the page name, or null. */
	private static ADMS_Measurement.Call sent(String pageName) {
		ADMS_Measurement.Call found = null;
		for (ADMS_Measurement.Call call : ADMS_Measurement.recordedCalls()) {
			if (call.name.equals("trackLink") && pageName.equals(call.values.get("linkName"))) {
				found = call;
			}
		}
		return found;
	}
}
