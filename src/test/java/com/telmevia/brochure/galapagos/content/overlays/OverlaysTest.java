/*
 * Opens a copied article in FolioActivity, finds each overlay by walking the whole view tree
 * breadth-first, checks which view class was built for each kind, and then drives them. Taps are
 * built as down and up events sent through the activity, followed by idling the main looper so
 * posted work runs. Conditions that finish later are polled with StandInHost.runUntil. The steps
 * depend on order: the multi-state must be ready before the button is tapped, the reader must move
 * to the second page before the web overlay exists, and started intents are taken from the
 * application's queue in the order they were started.
 */
package com.telmevia.brochure.galapagos.content.overlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.R;
import com.telmevia.brochure.galapagos.folioview.ReaderHost;
import com.telmevia.brochure.galapagos.StandInHost;
import com.telmevia.brochure.galapagos.content.overlays.web.WebOverlayView;
import com.telmevia.brochure.galapagos.folioview.FolioActivity;
import com.telmevia.brochure.galapagos.folioview.controller.NavigationController;
import com.telmevia.brochure.galapagos.folioview.view.ScrollView2D;

/**
 * The sample article with one overlay of each kind opened in the reader; the button changes the
 * multi-state overlay's state, the hyperlink goes out as an ACTION_VIEW intent, and the video's
 * full-screen button opens FullscreenVideoActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class OverlaysTest {

	/**
	 * The URL the hyperlink overlay must send out unchanged, and the one the browser is installed
	 * for.
	 */
	private static final String LINK = "http://localhost/sample/link.html";

	@Test
	public void readerBuildsEveryOverlayAndRunsItsActions() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		StandInHost.installBrowser(Uri.parse(LINK));

		File article = ReaderHost.copyArticle("RasterIssue/RasterOverlays", RuntimeEnvironment.getApplication().getFilesDir());
		// Robolectric's MediaPlayer shadow needs media info for every data source it is given, so
		// the video file's URI is registered with a 5000 ms duration and no preparation delay
		// before the reader builds the video overlay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Uri.fromFile(new File(article, "video.mp4")).toString()),
				new ShadowMediaPlayer.MediaInfo(5000, 0));
		// The reader takes the article folder as a file URI under the "folio_dir" extra.
		Intent intent = new Intent(app, FolioActivity.class).putExtra("folio_dir", Uri.fromFile(article));
		// setup() drives the activity through create, start and resume, so the overlays are built
		// before the first lookup.
		final Activity reader = Robolectric.buildActivity(FolioActivity.class, intent).setup().get();
		// A state is switched only once the state shown has loaded.
		assertTrue(StandInHost.runUntil(() -> find(reader, "gallery") != null
				&& find(reader, "multi-state").getLifecycleDelegate().isReadyToDisplay(), 30000));

		assertTrue(find(reader, "state-button") instanceof ButtonOverlayView);
		assertTrue(find(reader, "link") instanceof ButtonOverlayView);
		assertTrue(find(reader, "sequence") instanceof ImageSequenceOverlayView);
		assertTrue(find(reader, "audio") instanceof AudioOverlayView);
		assertTrue(find(reader, "gallery") instanceof MultiStateOverlayView);
		assertEquals("Sample photo", assetView(reader, "image.png").getContentDescription());
		// Panning and scrolling image overlays place their image two levels below a ScrollView2D,
		// which is why the check goes up two parents.
		assertTrue(assetView(reader, "pan.png").getParent().getParent() instanceof ScrollView2D);
		assertTrue(assetView(reader, "scroll.png").getParent().getParent() instanceof ScrollView2D);

		final MultiStateOverlayView multiState = (MultiStateOverlayView) find(reader, "multi-state");
		final ButtonOverlayView button = (ButtonOverlayView) find(reader, "state-button");
		assertEquals("red", multiState.getCurrentState().id);
		// The state change happens after the tap is handled, so the result is polled below instead
		// of read at once.
		tap(reader, button);
		assertTrue(StandInHost.runUntil(() -> "blue".equals(multiState.getCurrentState().id) && button.isPressed(), 30000));

		// Moves to the article's second page by the same navigation path a navto link takes; the
		// web overlay is looked for only after this and one second of looper time.
		MainApplication.getApplication().getApplicationGraph().get(NavigationController.class)
				.handleNavToUri(Uri.parse("navto://RasterOverlays#1"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		WebOverlayView web = null;
		// Keeps the last WebOverlayView in breadth-first order; if there is none, web stays null
		// and the next line throws.
		for (View view : views(reader)) {
			web = view instanceof WebOverlayView ? (WebOverlayView) view : web;
		}
		assertEquals("web", web.getFolioOverlay().id);
		assertEquals(Uri.fromFile(new File(article, "web.html")).toString(), shadowOf(web).getLastLoadedUrl());

		tap(reader, (View) find(reader, "link"));
		// peekNextStartedActivity leaves the intent in the queue, so getNextStartedActivity below
		// takes this one and the full-screen check later sees only the intent started after it.
		assertTrue(StandInHost.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 30000));
		Intent out = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, out.getAction());
		assertEquals(LINK, out.getDataString());

		VideoOverlayView video = (VideoOverlayView) find(reader, "video");
		// The full-screen button starts the activity during performClick, so its intent is read
		// without waiting.
		video.findViewById(R.id.buttonFullscreen).performClick();
		Intent fullscreen = shadowOf(app).getNextStartedActivity();
		assertEquals(FullscreenVideoActivity.class.getName(), fullscreen.getComponent().getClassName());
		// The started intent is fed to a real FullscreenVideoActivity to prove it carries the same
		// video file the overlay plays.
		Activity player = Robolectric.buildActivity(FullscreenVideoActivity.class, fullscreen).setup().get();
		CustomVideoView videoView = (CustomVideoView) player.findViewById(R.id.videoView);
		assertEquals(Uri.fromFile(new File(article, "video.mp4")), videoView.getDataUri());
	}

	/** A tap at the view's centre, fed to the reader as the screen delivers it. */
	private static void tap(Activity activity, View view) {
		// getLocationOnScreen fills the view's top-left corner; adding half the size gives the
		// centre, e.g. a view at x 40 that is 200 wide is tapped at x 140.
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		float x = location[0] + view.getWidth() / 2f;
		float y = location[1] + view.getHeight() / 2f;
		long time = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		// Down and up at the same point, 50 ms apart, read as a short tap; the 500 ms idle then
		// lets the click handling that the view posts run.
		activity.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/**
	 * Returns the first view in breadth-first order whose overlay id matches, or null; every
	 * IOverlayView in the tree must have non-null data with an id, or the comparison throws.
	 */
	private static IOverlayView find(Activity activity, String overlayId) {
		for (View view : views(activity)) {
			if (view instanceof IOverlayView && ((IOverlayView) view).getData().id.equals(overlayId)) {
				return (IOverlayView) view;
			}
		}
		return null;
	}

	/** The asset view that shows the file of that name. */
	private static View assetView(Activity activity, String fileName) {
		View found = null;
		for (View view : views(activity)) {
			// Matches on the view's toString ending with "/" and the file name, keeping the last
			// such view, and the assertion names the file when none is found.
			found = view.toString().endsWith("/" + fileName) ? view : found;
		}
		assertNotNull(fileName, found);
		return found;
	}

	/**
	 * The list grows while it is walked, which is why an index loop is used; a for-each loop would
	 * throw ConcurrentModificationException when children are added.
	 */
	private static List<View> views(Activity activity) {
		List<View> views = new ArrayList<View>();
		views.add(activity.getWindow().getDecorView());
		for (int i = 0; i < views.size(); i++) {
			if (views.get(i) instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) views.get(i);
				for (int j = 0; j < group.getChildCount(); j++) {
					views.add(group.getChildAt(j));
				}
			}
		}
		return views;
	}
}
