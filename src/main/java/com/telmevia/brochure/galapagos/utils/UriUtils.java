package com.telmevia.brochure.galapagos.utils;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

public final class UriUtils {

	private static final String SCHEME_FILE = ContentResolver.SCHEME_FILE;
	private static final String SCHEME_CONTENT = ContentResolver.SCHEME_CONTENT;
	private static final String SCHEME_HTTP = "http";
	private static final String SCHEME_HTTPS = "https";

	private UriUtils() {
	}

	/**
	 * @return the local file a file URI points to.
	 */
	public static File fileFromUri(Uri uri) {
		// Only the path is taken; the scheme is not checked.
		return new File(uri.getPath());
	}

	/**
	 * @return true if the string is a valid URI with the file scheme.
	 */
	public static boolean isFileUriValid(String uriString) {
		// Validity is decided by java.net.URI, the scheme by android.net.Uri; a valid string is
		// parsed by both.
		return isUriValid(uriString) && SCHEME_FILE.equalsIgnoreCase(stringToAndroidUri(uriString).getScheme());
	}

	/**
	 * @return true if the string parses as a URI that has a scheme; false for null or empty strings.
	 */
	public static boolean isUriValid(String uriString) {
		if (uriString == null || uriString.isEmpty()) {
			return false;
		}
		try {
			// A relative reference such as "folder/page.html" parses but has no scheme, so it
			// counts as invalid; a string with a space throws and is invalid too.
			return stringToJavaUri(uriString).getScheme() != null;
		} catch (URISyntaxException e) {
			return false;
		}
	}

	/**
	 * @return true if the URI uses the http or https scheme.
	 */
	public static boolean isHttpUri(Uri uri) {
		if (uri == null) {
			return false;
		}
		String scheme = uri.getScheme();
		// Case does not matter, so "HTTP" matches; a URI without a scheme matches neither.
		return SCHEME_HTTP.equalsIgnoreCase(scheme) || SCHEME_HTTPS.equalsIgnoreCase(scheme);
	}

	/**
	 * A URI is resolvable when a web view can load it right now: file and content URIs always,
	 * http and https URIs only while the device is online. Anything else (navto, goto, mailto, ...)
	 * is not.
	 */
	public static boolean isResolvableUri(Uri uri, NetworkUtils networkUtils) {
		if (uri == null) {
			return false;
		}
		String scheme = uri.getScheme();
		if (SCHEME_FILE.equalsIgnoreCase(scheme) || SCHEME_CONTENT.equalsIgnoreCase(scheme)) {
			return true;
		}
		// networkUtils is only consulted for http and https URIs.
		return isHttpUri(uri) && networkUtils.isOnline();
	}

	public static Uri stringToAndroidUri(String uriString) {
		return Uri.parse(uriString);
	}

	public static URI stringToJavaUri(String uriString) throws URISyntaxException {
		return new URI(uriString);
	}
}
