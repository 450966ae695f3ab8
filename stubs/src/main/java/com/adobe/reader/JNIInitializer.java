/*
 * Stand-in for the native PDF engine (com.adobe.reader), which cannot be had. It renders nothing of
 * a real PDF: every page comes back as a plain white bitmap of the requested size with a grey
 * frame and diagonal as a visible mark.
 * Here: the native library loader; there is no native library, so it always succeeds.
 */
package com.adobe.reader;

public final class JNIInitializer {
	private JNIInitializer() {
	}

	/**
	 * @param soPath path of the native library, unused by the stand-in
	 * @return true
	 */
	public static boolean ensureInit(String soPath) {
		return true;
	}
}
