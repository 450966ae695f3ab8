/*
 * Stand-in for the native PDF engine (com.adobe.reader), which cannot be had. It renders nothing of
 * a real PDF: every page comes back as a plain white bitmap of the requested size with a grey
 * frame and diagonal as a visible mark.
 * Here: the listener a PdfDocument notifies when a page bitmap is ready.
 */
package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Rect;

public interface IPdfDocumentAdviseSink {
	/**
	 * @param status 0 ok, 5 timed out, 6 cancelled, 7 out of memory, anything else failed
	 * @param pageNum 0-based page number of the request
	 * @param bitmap the page bitmap, or null on failure
	 * @param cropBox the page box in page space; null or empty when unknown
	 */
	void onPageBitmapReady(int status, int pageNum, Bitmap bitmap, Rect cropBox);
}
