package com.telmevia.brochure.galapagos.folioview;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.nio.file.Files;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.telmevia.brochure.galapagos.LibraryActivity;
import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.R;
import com.telmevia.brochure.galapagos.StandInHost;
import com.telmevia.brochure.galapagos.content.AbstractBitmapView;
import com.telmevia.brochure.galapagos.library.FolioOpenController;
import com.telmevia.brochure.galapagos.library.model.LibraryModel;
import com.telmevia.brochure.galapagos.model.Folio;
import com.telmevia.brochure.galapagos.standin.StandInServer;

/**
 * The reader's host for the tests: the device's storage for downloads, the activity that a
 * request to open a folio starts, and a user's fingers and eyes on the folio view. Points are given
 * in article pixels of the 768 pixel wide portrait folio and put on the screen where the folio view
 * shows them.
 */
public final class ReaderHost {

	/**
	 * Article pixels are scaled from this width. onScreen divides the scroll view's width by it,
	 * so on a 1536 pixel wide view the scale is 2 and article point (700, 900) lands 1400, 1800
	 * from the view's corner.
	 */
	private static final float FOLIO_WIDTH = 768;

	// Colours of the stand-in pages (content/RasterIssue): the welcome page is plain; the pages of
	// the overlay article are dark in their lower halves.
	public static final int WELCOME_PAGE = 0xf0e0c0;
	public static final int OVERLAYS_PAGE_1 = 0x1e3c78;
	public static final int OVERLAYS_PAGE_2 = 0x785028;

	private ReaderHost() {
	}

	/** The stand-in server that this sandbox started, if any. */
	private static StandInServer _server = null;

	/**
	 * StandInHost.launchLibrary for test classes that run in a sandbox of their own (another
	 * graphics mode): a stand-in server that another sandbox of this JVM started keeps serving.
	 * Test classes that use this stop the server after them with stopServer.
	 */
	public static ActivityController<LibraryActivity> launchLibrary() throws IOException {
		// A BindException means another sandbox of this JVM already listens on the port. _server
		// then keeps its earlier value, so stopServer here stops only a server this sandbox
		// started.
		try {
			_server = StandInHost.startServer();
		} catch (BindException e) {
			// Listening already for the other sandbox.
		}
		StandInHost.registerBilling();
		return Robolectric.buildActivity(LibraryActivity.class).setup();
	}

	/** Frees the port for the other sandboxes of this JVM. */
	public static void stopServer() {
		if (_server != null) {
			_server.stop();
			_server = null;
		}
	}

	/** The device's storage: mounted, with room for the folios. */
	public static void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Room is counted in blocks: 1 << 20 = 1048576 blocks in all, with 524288 of them free and
		// available.
		ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
	}

	/** Downloads a library folio as the cover tap does and waits until it is installed. */
	public static Folio download(String folioId) throws Exception {
		mountStorage();
		final LibraryModel library = MainApplication.getApplication().getApplicationGraph().get(LibraryModel.class);
		// Waits until the id is listed and no library operation is running. runUntil's result is
		// not checked here, so if the wait runs out, get returns null and download() throws a
		// NullPointerException.
		StandInHost.runUntil(() -> library.getFolios().get(folioId) != null && library.getCurrentStateChangingOperation() == null, 30000);
		final Folio folio = library.getFolios().get(folioId);
		folio.download();
		// Installing goes on after download() returns. The message carries the folio as it was
		// when the wait ended.
		if (!StandInHost.runUntil(() -> folio.isInstalled() && folio.getCurrentStateChangingOperation() == null, 30000)) {
			throw new AssertionError("not installed: " + folio);
		}
		return folio;
	}

	/** Copies an article folder of the stand-in content (e.g. "RasterIssue/RasterWelcome") into a folder. */
	public static File copyArticle(String article, File folder) throws IOException {
		// The path is relative to the working directory. listFiles returns null for a missing
		// folder, so an unknown article ends in a NullPointerException. Files.copy refuses an
		// existing target, so copying one article twice into a folder fails.
		File source = new File("target/test-classes/content/" + article);
		File copy = new File(folder, source.getName());
		copy.mkdirs();
		for (File file : source.listFiles()) {
			Files.copy(file.toPath(), new File(copy, file.getName()).toPath());
		}
		return copy;
	}

	/** Opens a library folio as a cover tap does. */
	public static FolioActivity open(Activity from, Folio folio) {
		MainApplication.getApplication().getApplicationGraph().get(FolioOpenController.class).openFolio(folio);
		return startNext(from, FolioActivity.class);
	}

	/** Opens an article folder as the SD-card browser does. */
	public static FolioActivity openFolder(Activity from, File articleFolder) {
		MainApplication.getApplication().getApplicationGraph().get(FolioOpenController.class).openFolio(articleFolder);
		return startNext(from, FolioActivity.class);
	}

	/** Creates the activity that the given one was last asked to start, as the system would. */
	public static <T extends Activity> T startNext(Activity from, Class<T> type) {
		// This takes the intent off the recorded starts, so each start can be claimed once. A null
		// check comes first because nothing may have been started.
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("expected a start of " + type.getSimpleName() + " but got " + intent);
		}
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		settle(activity, 500);
		return activity;
	}

	/** Lets the given time pass in frames, drawing the window as the screen would. */
	public static void settle(Activity activity, int millis) {
		View root = activity.getWindow().getDecorView();
		// A decor view not yet laid out has a width or height of 0, and createBitmap rejects zero
		// sizes. The canvas keeps its first size for the whole wait.
		Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888));
		long end = SystemClock.uptimeMillis() + millis;
		// Steps of 16 ms are about one frame each. 500 ms takes 32 steps (512 ms), because the
		// last step may pass the end.
		while (SystemClock.uptimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			root.draw(canvas);
		}
	}

	/** Where the folio view shows a point of the article in view. */
	public static int[] onScreen(Activity activity, float articleX, float articleY) {
		// The folio view's first child is the scrolling view whose width is the folio width at the
		// current scale.
		View folioScrollView = ((ViewGroup) activity.findViewById(R.id.folio_view)).getChildAt(0);
		int[] location = new int[2];
		folioScrollView.getLocationOnScreen(location);
		float scale = folioScrollView.getWidth() / FOLIO_WIDTH;
		return new int[] { Math.round(location[0] + articleX * scale), Math.round(location[1] + articleY * scale) };
	}

	/** A finger moving across the screen within a quarter of a second. */
	public static void swipe(Activity activity, int[] from, int[] to) {
		long down = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from[0], from[1], 0));
		// Ten moves 25 ms apart make the quarter second. The integer interpolation puts the last
		// move exactly on "to".
		int steps = 10;
		long time = down;
		for (int i = 1; i <= steps; i++) {
			// The clock advances before each move, so event times stay equal to uptime.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
			time += 25;
			activity.dispatchTouchEvent(MotionEvent.obtain(down, time, MotionEvent.ACTION_MOVE,
					from[0] + (to[0] - from[0]) * i / steps, from[1] + (to[1] - from[1]) * i / steps, 0));
		}
		activity.dispatchTouchEvent(MotionEvent.obtain(down, time, MotionEvent.ACTION_UP, to[0], to[1], 0));
		settle(activity, 1000);
	}

	/** A short tap on the screen. */
	public static void tap(Activity activity, int[] point) {
		long down = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, point[0], point[1], 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, point[0], point[1], 0));
		settle(activity, 1000);
	}

	/** Two taps in quick succession. */
	public static void doubleTap(Activity activity, int[] point) {
		long down = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, point[0], point[1], 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 30, MotionEvent.ACTION_UP, point[0], point[1], 0));
		// The first tap's up is stamped 30 ms ahead of the clock. The second down comes 100 ms
		// after the first down, 70 ms after that up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		long second = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(second, second, MotionEvent.ACTION_DOWN, point[0], point[1], 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(second, second + 30, MotionEvent.ACTION_UP, point[0], point[1], 0));
		settle(activity, 1000);
	}

	/**
	 * The colour that the page shown at a screen point has there (RGB): the topmost page or image
	 * view on screen at the point is drawn on its own, since a crossfade runs on frame times that
	 * the window only gets from a real screen.
	 */
	public static int colourAt(Activity activity, int[] point) {
		View view = pageAt(activity, point);
		// A view of zero width or height would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		// Masking off alpha lets the result equal the RGB constants above.
		return bitmap.getPixel(point[0] - location[0], point[1] - location[1]) & 0xffffff;
	}

	/** The topmost page or image view on screen at the point. */
	public static View pageAt(Activity activity, int[] point) {
		View view = bitmapViewAt(activity.getWindow().getDecorView(), point);
		if (view == null) {
			throw new AssertionError("no page shown at " + point[0] + "," + point[1]);
		}
		return view;
	}

	private static View bitmapViewAt(View view, int[] point) {
		// Only this view's own visibility is checked here. A hidden parent never reaches its
		// children, because it returns first.
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		// The bounds are half-open: a point on the right or bottom edge is outside.
		if (point[0] < location[0] || point[1] < location[1] || point[0] >= location[0] + view.getWidth()
				|| point[1] >= location[1] + view.getHeight()) {
			return null;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// Children are searched last to first, because later children draw over earlier ones.
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				View found = bitmapViewAt(group.getChildAt(i), point);
				if (found != null) {
					return found;
				}
			}
		}
		// The deepest matching bitmap view wins. A group holding none is passed over unless it is
		// a bitmap view itself.
		return view instanceof AbstractBitmapView ? view : null;
	}
}
