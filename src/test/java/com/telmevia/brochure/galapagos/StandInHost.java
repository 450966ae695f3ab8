package com.telmevia.brochure.galapagos;

import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.telmevia.brochure.galapagos.library.CoverView;
import com.telmevia.brochure.galapagos.library.operation.Operation;
import com.telmevia.brochure.galapagos.model.Folio;
import com.telmevia.brochure.galapagos.standin.StandInServer;

/**
 * The host's part for the start command and the tests: the stand-in servers on this machine, the
 * billing stand-in bound for the billing intent as the device would, a browser on the device, a
 * main looper that runs while background work finishes, and a user's eyes on the library's covers.
 */
public final class StandInHost {

	public static final String BILLING_BIND = "com.android.vending.billing.InAppBillingService.BIND";

	/** The paid sample folio's product, which the store lists at a price (buying it never completes). */
	public static final String PAID_PRODUCT_ID = "com.telmevia.brochure.galapagos.issue3";

	private static StandInServer _server;

	private StandInHost() {
	}

	/** Starts the stand-in servers once per JVM, at the port that application_settings names. */
	public static synchronized StandInServer startServer() throws IOException {
		// The server object is created once per JVM, but start runs on every call, so each launch
		// goes through it again.
		if (_server == null) {
			_server = new StandInServer(StandInServer.DEFAULT_PORT);
		}
		_server.start();
		return _server;
	}

	/** Registers the billing stand-in for the billing bind intent, as the device would. */
	public static void registerBilling() {
		// The product is listed before the binding, so the store already offers it at this price
		// when the app first queries billing.
		InAppBillingServiceStandIn.sell(PAID_PRODUCT_ID, "$1.99");
		Application app = RuntimeEnvironment.getApplication();
		// The package must be set on the intent, because the binding is matched against this exact
		// intent.
		Intent intent = new Intent(BILLING_BIND).setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName("com.android.vending", InAppBillingServiceStandIn.class.getName()),
				Robolectric.setupService(InAppBillingServiceStandIn.class).onBind(intent));
	}

	/** A browser on the device that opens the link. */
	public static void installBrowser(Uri link) {
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "com.example.browser";
		browser.activityInfo.name = "com.example.browser.Browser";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, link), browser);
	}

	/** Starts the host's part and launches the library, the launcher activity. */
	public static ActivityController<LibraryActivity> launchLibrary() throws IOException {
		startServer();
		registerBilling();
		return Robolectric.buildActivity(LibraryActivity.class).setup();
	}

	/** Runs the main looper until the condition holds or the time is up; returns the condition. */
	public static boolean runUntil(Callable<Boolean> condition, long timeoutMillis) throws Exception {
		// The condition is checked after the first idle even when the timeout is 0, so runUntil(()
		// -> true, 0) just drains the main looper once.
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return true;
			}
			// The condition is tested before the deadline, so a condition that comes true on the
			// last round still returns true.
			if (System.currentTimeMillis() > end) {
				return false;
			}
			// The sleep gives background threads time to post their results between idles.
			Thread.sleep(20);
		}
	}

	/** The covers that the activity's window shows, in the order of the view tree. */
	public static List<CoverView> covers(Activity activity) {
		List<CoverView> covers = new ArrayList<CoverView>();
		collectCovers(activity.getWindow().getDecorView(), covers);
		return covers;
	}

	private static void collectCovers(View view, List<CoverView> covers) {
		// The search does not descend into a CoverView, so covers nested inside another cover are
		// not collected.
		if (view instanceof CoverView) {
			covers.add((CoverView) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectCovers(((ViewGroup) view).getChildAt(i), covers);
			}
		}
	}

	/** The cover that shows the folio (its magazine title and number start the cover's description), or null. */
	public static CoverView coverOf(Activity activity, Folio folio) {
		String name = folio.getMagazineTitle() + " " + folio.getFolioNumber();
		for (CoverView cover : covers(activity)) {
			// The trailing space keeps "Title 1" from matching a cover described as "Title 12
			// ...".
			if (cover.getContentDescription().equals(name) || cover.getContentDescription().startsWith(name + " ")) {
				return cover;
			}
		}
		return null;
	}

	/** The cover that shows the folio, once the library's grid shows it within the time. */
	public static CoverView awaitCover(Activity activity, Folio folio, long timeoutMillis) throws Exception {
		if (!runUntil(() -> coverOf(activity, folio) != null, timeoutMillis)) {
			throw new AssertionError("No cover shows " + folio.getMagazineTitle() + " " + folio.getFolioNumber());
		}
		// The cover is looked up again because the condition does not keep what it found.
		return coverOf(activity, folio);
	}

	/** Records each state-changing operation that the folio takes on, also one that ends before its start returns. */
	public static List<Operation<?>> operationsOf(Folio folio) {
		List<Operation<?>> operations = new CopyOnWriteArrayList<Operation<?>>();
		// The listener records only changes that happen while an operation is current.
		folio.getChangedSignal().add(changes -> {
			Operation<?> operation = folio.getCurrentStateChangingOperation();
			// One operation fires several changes, so each operation is added once.
			if (operation != null && !operations.contains(operation)) {
				operations.add(operation);
			}
		});
		return operations;
	}
}
