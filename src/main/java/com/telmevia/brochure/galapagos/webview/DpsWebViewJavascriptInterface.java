/*
 * Object exposed to page JavaScript under JS_NAME; script can reach only its two
 * @JavascriptInterface methods. openInNewWindow routes a URL by scheme: navto and goto go to the
 * NavigationController, file goes to the ExternalIntentHandler, and any other scheme goes to that
 * handler with analytics tagged by the overlay id. Script calls arrive on a WebView thread rather
 * than the main thread, so the navigation calls are posted to the main looper. jsEvent forwards
 * page touch events to the handler given at construction.
 */
package com.telmevia.brochure.galapagos.webview;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.foliomodel.parser.OverlayType;
import com.telmevia.brochure.galapagos.folioview.controller.NavigationController;
import com.telmevia.brochure.galapagos.utils.ExternalIntentHandler;
import com.google.common.base.Strings;

import javax.inject.Inject;

public class DpsWebViewJavascriptInterface
{
	// The JS object name
	public static final String JS_NAME = "_adobedps_native_overlay";

	private JavascriptEventHandler _handler;
	private String _webOverlayId;

	private static final String SCHEME_NAVTO = "navto";
	private static final String SCHEME_GOTO = "goto";
	private static final String SCHEME_FILE = "file";

	@Inject
	NavigationController _navigationController;

	@Inject
	ExternalIntentHandler _externalIntentHandler;

	public DpsWebViewJavascriptInterface(JavascriptEventHandler handler, String webOverlayId)
	{
		MainApplication.getApplication().getApplicationGraph().inject(this);

		// A handler is required because jsEvent calls it unconditionally. The overlay id may be
		// null and is passed through to analytics as is.
		if (handler == null)
		{
			throw new IllegalArgumentException("Handler cannot be null.");
		}
		_handler = handler;

		_webOverlayId = webOverlayId;
	}

	@JavascriptInterface
	public void openInNewWindow(String url)
	{
		// Null or empty URLs are ignored without logging.
		if (!Strings.isNullOrEmpty(url))
		{
			DpsLog.d(DpsLogCategory.WEBVIEW, "Attempt open in new window: %s", url);
			final Uri uri = Uri.parse(url);

			// Schemes match case-insensitively. A URI without a scheme has getScheme null, fails
			// all three matches and reaches the analytics branch.
			if (SCHEME_NAVTO.equalsIgnoreCase(uri.getScheme()))
			{
				new Handler(Looper.getMainLooper()).post(new Runnable()
				{
					@Override
					public void run()
					{
						_navigationController.handleNavToUri(uri);
					}
				});
			}
			else if (SCHEME_GOTO.equalsIgnoreCase(uri.getScheme()))
			{
				new Handler(Looper.getMainLooper()).post(new Runnable()
				{
					@Override
					public void run()
					{
						_navigationController.handleGoToUri(uri);
					}
				});
			}
			else if (SCHEME_FILE.equalsIgnoreCase(uri.getScheme()))
			{
				// Unlike navto and goto, file URIs are handled on the calling thread.
				_externalIntentHandler.handleFileUri(uri);
			}
			else if (!_externalIntentHandler.handleUriWithAnalytics(uri, _webOverlayId, OverlayType.WEBVIEW))
			{
				// Logged only when the intent handler reports false for the URI.
				DpsLog.e(DpsLogCategory.WEBVIEW, "No available activity for %s", url);
			}
		}
	}

	@JavascriptInterface
	public void jsEvent(String eventType, int x, int y, boolean consumed)
	{
		DpsLog.d(DpsLogCategory.JS_BRIDGE, "received event! Type: [%s], Position: [%d, %d], consumed: %s",
			eventType, x, y, consumed);
		// The event type, position and consumed flag pass through unchanged.
		_handler.onJSEvent(eventType, x, y, consumed);
	}
}
