/*
 * Names which view owns the current scroll gesture, as set by the gesture listener.
 */
package com.telmevia.brochure.galapagos.webview;

public enum GestureTarget
{
	WEBVIEW,
	CENTRAL,
	UNKNOWN,
}
