/*
 * Stand-in for the native PDF engine (com.adobe.reader), which cannot be had. It renders nothing of
 * a real PDF: every page comes back as a plain white bitmap of the requested size with a grey
 * frame and diagonal as a visible mark.
 * Here: the engine's application state, holding its bitmap pool.
 */
package com.adobe.reader;

import android.content.Context;

import javax.inject.Inject;

public final class ARApp {
	/**
	 * The engine's own pool of render bitmaps. The stand-in allocates a new bitmap per page, so
	 * there is nothing to pool; it only counts the documents opened since the last release.
	 */
	public static final class BitmapPool {
		private int _documentCount = 0;

		public synchronized void onNewPDFDocument() {
			_documentCount++;
		}

		public synchronized void releaseResource() {
			_documentCount = 0;
		}
	}

	/** Set by the application's object graph (static injection) and by init. */
	@Inject static Context _appContext;
	private static BitmapPool _bitmapPool = null;

	private ARApp() {
	}

	public static synchronized void init(Context appContext) {
		_appContext = appContext;
		if (_bitmapPool == null) {
			_bitmapPool = new BitmapPool();
		}
	}

	public static synchronized void close() {
		_bitmapPool = null;
	}

	public static synchronized BitmapPool getBitmapPool() {
		return _bitmapPool;
	}
}
