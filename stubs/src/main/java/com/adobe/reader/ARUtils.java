/*
 * Stand-in for the native PDF engine (com.adobe.reader), which cannot be had. It renders nothing of
 * a real PDF: every page comes back as a plain white bitmap of the requested size with a grey
 * frame and diagonal as a visible mark.
 * Here: the engine's debug helpers. The stand-in keeps no debug dumps.
 */
package com.adobe.reader;

import android.graphics.Bitmap;

public final class ARUtils {
	private ARUtils() {
	}

	/**
	 * Debug dump of a bitmap; the stand-in engine writes nothing.
	 */
	public static void saveBitmapToSdCard(int index, Bitmap bitmap) {
	}
}
