/*
 * Sends work to the Android main thread through one shared Handler bound to the main Looper, or
 * runs it inline when already there.
 */
package com.telmevia.brochure.galapagos.utils.concurrent;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ThreadUtils {

	private static final Handler _uiHandler = new Handler(Looper.getMainLooper());

	@Inject
	public ThreadUtils() {
	}

	public boolean isMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	public void runOnUiThread(Runnable r) {
		// On the main thread r finishes before this method returns; elsewhere it only queues.
		if (Looper.getMainLooper() == Looper.myLooper()) {
			r.run();
		} else {
			_uiHandler.post(r);
		}
	}

	public void postOnUiThread(Runnable r, long delay, boolean removeExisting) {
		if (removeExisting) {
			// This drops every pending post of this same Runnable instance, so repeated calls
			// replace it rather than pile up.
			_uiHandler.removeCallbacks(r);
		}
		if (delay > 0) {
			_uiHandler.postDelayed(r, delay);
		} else {
			_uiHandler.post(r);
		}
	}

	public void post(View v, Runnable runnable) {
		v.post(runnable);
	}
}
