package com.telmevia.brochure.galapagos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.BindException;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.widget.ImageView;

import com.telmevia.brochure.galapagos.library.CoverView;
import com.telmevia.brochure.galapagos.library.model.LibraryModel;
import com.telmevia.brochure.galapagos.standin.StandInServer;

/** The library screen from the launcher: start, covers, menu extras, reconnect. */
@RunWith(RobolectricTestRunner.class)
public class LibraryActivityTest {



	private static LibraryModel library() {
		return MainApplication.getApplication().getApplicationGraph().get(LibraryModel.class);
	}

	/** The stand-in's three issues are in the library and no update runs. */
	private static boolean updated() {
		// Both conditions are needed: the folio count alone can already be 3 while an update is
		// still running.
		return library().getFolios().size() == 3 && library().getCurrentStateChangingOperation() == null;
	}

	/** The covers showing a folio, by content description, with the preview bitmap each shows (null while none). */
	static void collectCovers(Activity activity, Map<String, Bitmap> covers) {
		for (CoverView cover : StandInHost.covers(activity)) {
			if (cover.getContentDescription().length() == 0) {
				continue; // an empty place in the last row
			}
			ImageView image = (ImageView) cover.findViewById(R.id.cover_image);
			// A null value marks a cover whose preview is not decoded yet, so callers can wait for
			// containsValue(null) to turn false.
			covers.put(cover.getContentDescription(),
					image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null);
		}
	}

	/** The device's network changes: the system's connectivity broadcast. */
	private static void setNetwork(Context context, boolean connected) {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		// After the broadcast the main looper is idled, so receivers have run before this returns.
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startBuildsTheGraphUpgradesTheViewerAndShowsTheNativeLibrary() throws Exception {
		LibraryActivity activity = StandInHost.launchLibrary().get();
		// Launching records the viewer version under UpgradePrefs.
		assertEquals("31.0.1", activity.getSharedPreferences("UpgradePrefs", 0).getString("oldViewerVersion", null));
		Fragment fragment = activity.getFragmentManager().findFragmentByTag("libraryFragmentTag");
		assertTrue(fragment instanceof NativeLibraryFragment && fragment.isResumed());
		assertEquals(activity, MainApplication.getCurrentActivity());
		assertTrue(StandInHost.runUntil(LibraryActivityTest::updated, 30000));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // previews are decoded into pooled bitmaps, which only native graphics reuses
	public void coversShowNumberStateAndTheServersPreview() throws Exception {
		// This graphics mode runs in a Robolectric sandbox of its own, with its own StandInHost; if the
		// stand-in of the other sandbox already answers on the port, that one serves the same content.
		StandInServer own = null;
		try {
			// BindException means the port already answers; own stays null so the finally does not
			// stop a server this test did not start.
			own = StandInHost.startServer();
		} catch (BindException e) {
			own = null;
		}
		try {
			// Billing is registered before the activity is built; the "$1.99" title depends on the
			// store's price.
			StandInHost.registerBilling();
			LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
			Map<String, Bitmap> covers = new HashMap<String, Bitmap>();
			assertTrue(StandInHost.runUntil(() -> {
				covers.clear();
				collectCovers(activity, covers);
				// Covers are collected afresh on every poll, since they change while the update
				// runs.
				return updated() && covers.size() == 3 && !covers.containsValue(null);
			}, 30000));
			// title = folio number (TitleDisplayProperty is not PublicationName), then Free or the store's price
			int[] colours = { 0xffd03030, 0xff309030, 0xff3030d0 }; // the stand-in's cover.png of issues 1, 2, 3
			for (int number = 1; number <= 3; number++) {
				Bitmap preview = covers.get("Galapagos Stand-in " + number + (number == 3 ? " $1.99" : " Free"));
				assertNotNull(covers.keySet().toString(), preview);
				// Compares the centre pixel, which does not depend on the size the preview is
				// scaled to.
				assertEquals(colours[number - 1], preview.getPixel(preview.getWidth() / 2, preview.getHeight() / 2));
			}
		} finally {
			if (own != null) {
				own.stop();
			}
		}
	}

	@Test
	public void menuOpensThePrivacyPolicyAndShowsAbout() throws Exception {
		LibraryActivity activity = StandInHost.launchLibrary().get();
		Menu menu = shadowOf(activity).getOptionsMenu();
		assertNotNull(menu.findItem(R.id.menu_privacy_policy));
		assertNull(menu.findItem(R.id.menu_update_library));

		// a browser on the device
		Uri privacy = Uri.parse("http://localhost:8089/privacy");
		// An activity must be there to handle the URI for the menu item to start one.
		StandInHost.installBrowser(privacy);

		shadowOf(activity).clickMenuItem(R.id.menu_privacy_policy);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(privacy, opened.getData());

		shadowOf(activity).clickMenuItem(R.id.menu_about);
		assertEquals("Galapagos Brochure\n\n31.0.1.1.d891bc9", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void aStaleLibraryUpdatesOnReconnectAndAFreshOneDoesNot() throws Exception {
		// Starting then stopping leaves nothing answering on the port, so the first update fails.
		StandInHost.startServer().stop();
		try {
			StandInHost.registerBilling();
			LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
			assertTrue(StandInHost.runUntil(() -> library().getCurrentStateChangingOperation() == null, 30000));
			assertTrue(library().getFolios().isEmpty()); // the update failed: stale

			// Going offline first makes the later reconnect a change from disconnected.
			setNetwork(activity, false);
			StandInHost.startServer();
			setNetwork(activity, true);
			assertTrue(StandInHost.runUntil(LibraryActivityTest::updated, 30000));

			setNetwork(activity, false);
			setNetwork(activity, true);
			// Checked right away: setNetwork has already idled the looper, so an update would have
			// started by now.
			assertNull(library().getCurrentStateChangingOperation());
		} finally {
			// Leaves a server running for later tests, even when an assertion above fails.
			StandInHost.startServer();
		}
	}
}
