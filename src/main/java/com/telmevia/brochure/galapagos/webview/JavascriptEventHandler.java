/*
 * Callback for touch events that page script reports through the JavaScript bridge.
 */
package com.telmevia.brochure.galapagos.webview;

public interface JavascriptEventHandler
{
	void onJSEvent(String eventType, int x, int y, boolean consumed);
}
