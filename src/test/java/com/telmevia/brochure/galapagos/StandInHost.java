package com.telmevia.brochure.galapagos;

import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.telmevia.brochure.galapagos.standin.StandInServer;

/**
 * The host's part for the start command and the tests: the stand-in servers on this machine, the
 * billing stand-in bound for the billing intent as the device would, and a main looper that runs
 * while background work finishes.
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
		if (_server == null) {
			_server = new StandInServer(StandInServer.DEFAULT_PORT);
		}
		_server.start();
		return _server;
	}

	/** Registers the billing stand-in for the billing bind intent, as the device would. */
	public static void registerBilling() {
		InAppBillingServiceStandIn.sell(PAID_PRODUCT_ID, "$1.99");
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(BILLING_BIND).setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName("com.android.vending", InAppBillingServiceStandIn.class.getName()),
				Robolectric.setupService(InAppBillingServiceStandIn.class).onBind(intent));
	}

	/** Starts the host's part and launches the library, the launcher activity. */
	public static ActivityController<LibraryActivity> launchLibrary() throws IOException {
		startServer();
		registerBilling();
		return Robolectric.buildActivity(LibraryActivity.class).setup();
	}

	/** Runs the main looper until the condition holds or the time is up; returns the condition. */
	public static boolean runUntil(Callable<Boolean> condition, long timeoutMillis) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
	}
}
