/*
 * Stand-in for the native PDF engine (com.adobe.reader), which cannot be had. It renders nothing of
 * a real PDF: every page comes back as a plain white bitmap of the requested size with a grey
 * frame and diagonal as a visible mark.
 * Here: the viewer that owns the engine's worker thread, on which PageView renders.
 */
package com.adobe.reader;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ARViewer {
	private final ExecutorService _worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "ARViewer worker");
			thread.setDaemon(true);
			return thread;
		}
	});
	private volatile double _dpi = 0.0;

	public ARViewer(Context appContext, PdfLibrary pdfLibrary) {
	}

	public void close() {
		_worker.shutdownNow();
	}

	public void postToWorkerThread(Runnable runnable) {
		if (!_worker.isShutdown()) {
			_worker.execute(runnable);
		}
	}

	/**
	 * The stand-in keeps no page caches, so there is nothing to trim.
	 */
	public void trimCache(ARDocViewManager arDocViewManager) {
	}

	public void setDPI(double dpi) {
		_dpi = dpi;
	}

	public double getDPI() {
		return _dpi;
	}
}
