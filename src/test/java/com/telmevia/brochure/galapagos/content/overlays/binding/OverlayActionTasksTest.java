/*
 * Copies the sample article, rewrites its Folio.xml by plain text substitution to bind new actions
 * to the overlays, opens it in FolioActivity, and drives the overlays with synthesised taps.
 * recordStates listens on the multi-state overlay's property-change signal and logs each state
 * with the wall-clock time it was reported, which lets the tests check the order and timing of an
 * action sequence. The link test moves to the second page first, then checks that a navto link
 * moves within the folio without starting anything, and that an outside link with confirmation
 * starts ACTION_VIEW only after the dialog's positive button.
 */
package com.telmevia.brochure.galapagos.content.overlays.binding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.StandInHost;
import com.telmevia.brochure.galapagos.content.delegates.IContentLifecycle.LifecycleState;
import com.telmevia.brochure.galapagos.content.overlays.IOverlayView;
import com.telmevia.brochure.galapagos.content.overlays.MultiStateOverlayView;
import com.telmevia.brochure.galapagos.folioview.FolioActivity;
import com.telmevia.brochure.galapagos.folioview.controller.NavigationController;
import com.telmevia.brochure.galapagos.signal.Signal;

/**
 * The tasks that a tap on a bound overlay runs, in the sample article with its Folio.xml edited: a
 * button's action sequence, and the open link action of hyperlinks.
 */
@RunWith(RobolectricTestRunner.class)
public class OverlayActionTasksTest {

	/**
	 * The sample button's own action in Folio.xml; the tests search for this text and swap it for
	 * a longer sequence, and also reuse it inside that sequence.
	 */
	private static final String CHANGE_TO_BLUE = "<action type=\"changestate\" target=\"multi-state\" state=\"blue\"/>";

	@Test
	public void buttonRunsItsActionSequenceInOrderWithTheSleep() throws Exception {
		// Expected states: blue from the change, red from the reset, then blue again from
		// nextstate, with a sleep of 2 between each pair.
		Activity reader = openReader(CHANGE_TO_BLUE, "<actiongroup type=\"sequence\">" + CHANGE_TO_BLUE
				+ "<action type=\"sleep\" time=\"2\"/><action type=\"reset\" target=\"multi-state\"/>"
				+ "<action type=\"sleep\" time=\"2\"/><action type=\"nextstate\" target=\"multi-state\"/></actiongroup>");
		final List<String> states = new ArrayList<String>();
		final List<Long> times = new ArrayList<Long>();
		recordStates(reader, states, times);

		// The tap time and the recorded times both come from System.currentTimeMillis, so they can
		// be subtracted.
		long tapped = System.currentTimeMillis();
		tap(reader, (View) find(reader, "state-button"));
		assertTrue(StandInHost.runUntil(() -> states.size() == 3, 30000));
		assertEquals("[blue, red, blue]", states.toString());
		// Two sleeps of 2 lie before the third state, so at least 4000 ms must pass from the tap,
		// which shows each sleep counts in seconds and that the sequence waits for them.
		assertTrue(times.get(2) - tapped >= 4000);
	}

	@Test
	public void slideshowPlayedToItsEndHandsOnToTheNextAction() throws Exception {
		// The slideshow runs from red to the last state, blue, stops there because of stopAtEnd,
		// and only then does the sequence go on to the sleep and the change back to red.
		Activity reader = openReader(CHANGE_TO_BLUE, "<actiongroup type=\"sequence\"><action type=\"playslideshow\""
				+ " target=\"multi-state\" stopAtEnd=\"true\" delay=\"0.5\"/><action type=\"sleep\" time=\"2\"/>"
				+ "<action type=\"changestate\" target=\"multi-state\" state=\"red\"/></actiongroup>");
		final List<String> states = new ArrayList<String>();
		recordStates(reader, states, new ArrayList<Long>());

		tap(reader, (View) find(reader, "state-button"));
		// The slideshow's step is posted with its delay, so the main looper's clock moves on too.
		assertTrue(StandInHost.runUntil(() -> {
			// Each poll advances the main looper by 100 ms, so a slideshow delay of 0.5 needs
			// about five polls per step.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return states.size() == 2;
		}, 30000));
		assertEquals("[blue, red]", states.toString());
	}

	@Test
	public void linksNavigateWithinTheFolioOrGoOutAfterConfirmation() throws Exception {
		String confirmLink = "http://localhost/sample/confirm.html";
		Application app = RuntimeEnvironment.getApplication();
		StandInHost.installBrowser(Uri.parse(confirmLink));
		// Three edits: the sample link now points to navto page 0, and a new hyperlink "confirm"
		// that needs confirmation is placed on page 0 at x 40, y 800, 200 by 50, just before the
		// photo overlay.
		final Activity reader = openReader("http://localhost/sample/link.html", "navto://RasterOverlays#0",
				"<overlay id=\"photo\" type=\"image\">", "<overlay id=\"confirm\" type=\"hyperlink\"><portraitBounds>"
				+ "<rectangle x=\"40\" y=\"800\" width=\"200\" height=\"50\"/></portraitBounds><data><url>" + confirmLink
				+ "</url><reqNavConfirm>true</reqNavConfirm></data></overlay><overlay id=\"photo\" type=\"image\">");

		// The link overlay is on the second page, so the reader moves there first and the next
		// line checks that it is in view.
		MainApplication.getApplication().getApplicationGraph().get(NavigationController.class)
				.handleNavToUri(Uri.parse("navto://RasterOverlays#1"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(LifecycleState.IN_VIEW, find(reader, "link").getLifecycleDelegate().getLifecycleState());
		tap(reader, (View) find(reader, "link"));
		// The link has gone out of view and "confirm" has come into view, so the reader has moved
		// to page 0; no activity may have been started by a link inside the folio.
		assertTrue(StandInHost.runUntil(() -> find(reader, "link").getLifecycleDelegate().getLifecycleState() != LifecycleState.IN_VIEW
				&& find(reader, "confirm").getLifecycleDelegate().getLifecycleState() == LifecycleState.IN_VIEW, 30000));
		assertNull(shadowOf(app).getNextStartedActivity());

		tap(reader, (View) find(reader, "confirm"));
		// An outside link that needs confirmation first shows a dialog, and nothing is started
		// until it is answered.
		assertTrue(StandInHost.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 30000));
		assertNull(shadowOf(app).getNextStartedActivity());
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work posted by the click, so the ACTION_VIEW intent is queued before it
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent out = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, out.getAction());
		assertEquals(confirmLink, out.getDataString());
	}

	/**
	 * Opens a copy of the sample article in the reader, its Folio.xml edited by the pairs of text
	 * and replacement given.
	 */
	private static Activity openReader(String... edits) throws Exception {
		// A relative path, so the tests must run from the project's root folder.
		File source = new File("stubs/src/server/resources/content/RasterIssue/RasterOverlays");
		File article = new File(RuntimeEnvironment.getApplication().getFilesDir(), "RasterOverlays");
		article.mkdirs();
		for (File file : source.listFiles()) {
			Files.copy(file.toPath(), new File(article, file.getName()).toPath());
		}
		File manifest = new File(article, "Folio.xml");
		String folioXml = new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8);
		// Edits come in pairs of search text and replacement; replace changes every occurrence of
		// the search text.
		for (int i = 0; i < edits.length; i += 2) {
			// A search text that is no longer in Folio.xml fails here, so an edit can't quietly
			// leave the manifest unchanged.
			assertTrue(edits[i], folioXml.contains(edits[i]));
			folioXml = folioXml.replace(edits[i], edits[i + 1]);
		}
		Files.write(manifest.toPath(), folioXml.getBytes(StandardCharsets.UTF_8));

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FolioActivity.class)
				.putExtra("folio_dir", Uri.fromFile(article));
		final Activity reader = Robolectric.buildActivity(FolioActivity.class, intent).setup().get();
		// Returns only once the gallery exists and the multi-state's shown state has loaded, so a
		// tap can switch states at once.
		assertTrue(StandInHost.runUntil(() -> find(reader, "gallery") != null
				&& find(reader, "multi-state").getLifecycleDelegate().isReadyToDisplay(), 30000));
		return reader;
	}

	/**
	 * Records each state that the multi-state tells its bindings, with the time. A state is told
	 * once its view has loaded; a switch while the shown state still loads is dropped, hence the
	 * sleeps in the sequences, long enough for a load on a busy machine.
	 */
	private static void recordStates(Activity reader, final List<String> states, final List<Long> times) {
		((MultiStateOverlayView) find(reader, "multi-state")).getPropertyChangeSignal().add(
				new Signal.Handler<IBindableOverlayView.PropertyChange>() {
					@Override
					public void onDispatch(IBindableOverlayView.PropertyChange change) {
						// change.value is the id of the state just reported.
						states.add(change.value);
						times.add(System.currentTimeMillis());
					}
				});
	}

	/** A tap at the view's centre, fed to the reader as the screen delivers it. */
	private static void tap(Activity activity, View view) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		// Taps the view's centre: its top-left corner on screen plus half its size.
		float x = location[0] + view.getWidth() / 2f;
		float y = location[1] + view.getHeight() / 2f;
		long time = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/**
	 * Walks breadth-first and returns at the first match without building the whole list; it
	 * returns null when no overlay has that id, and callers use the result directly.
	 */
	private static IOverlayView find(Activity activity, String overlayId) {
		List<View> views = new ArrayList<View>();
		views.add(activity.getWindow().getDecorView());
		for (int i = 0; i < views.size(); i++) {
			View view = views.get(i);
			if (view instanceof IOverlayView && ((IOverlayView) view).getData().id.equals(overlayId)) {
				return (IOverlayView) view;
			}
			if (view instanceof ViewGroup) {
				for (int j = 0; j < ((ViewGroup) view).getChildCount(); j++) {
					views.add(((ViewGroup) view).getChildAt(j));
				}
			}
		}
		return null;
	}
}
