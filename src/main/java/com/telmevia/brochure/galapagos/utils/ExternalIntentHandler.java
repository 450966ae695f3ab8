package com.telmevia.brochure.galapagos.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.analytics.TrackerService;
import com.telmevia.brochure.galapagos.analytics.UrlDestination;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.foliomodel.parser.OverlayType;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Allows external intents to be requested through handleIntent(). By creating a chain of command through
 * which the request is propagated, we de-couple the source of the request from the handler of the request. This
 * allows us to use services, e.g. analytics, to act on behalf of the caller.
 */
@Singleton
public class ExternalIntentHandler {

	@Inject
	TrackerService _trackerService;

	/**
	 * Injection happens here rather than through the adapter's constructor path, so
	 * _trackerService is set as soon as the instance exists, even when created with plain new.
	 */
	public ExternalIntentHandler() {
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	/**
	 * Tracking is only a side effect: the URI is opened through handleUri whatever the tracking
	 * outcome, and the return value is that of handleUri alone.
	 */
	public boolean handleUriWithAnalytics( Uri uri, String originatingArticleId, OverlayType overlayType ) {
		// Only HTTP URIs should be sent to the analytics
		if( UriUtils.isHttpUri( uri ) ) {
			// Only track when there is a UI context
			if( MainApplication.getCurrentActivity() != null ) {
				// Records the click as going to the in-device browser even though the actual
				// target app is chosen later by the system.
				_trackerService.trackURLClicks( uri.toString(), UrlDestination.IN_DEVICE_BROWSER, originatingArticleId, overlayType );
			}
		} else {
			// Non-HTTP schemes such as mailto or file are still opened below; they are only left
			// out of analytics.
			DpsLog.d( DpsLogCategory.ANALYTICS, "Not tracking non-HTTP URI of: %s", uri );
		}

		return handleUri( uri );
	}

	public boolean handleUri( Uri uri ) {
		// An implicit ACTION_VIEW intent, so the system picks the target app from the URI scheme.
		Intent intent = new Intent( Intent.ACTION_VIEW, uri );
		return handleIntent( intent );
	}

	/**
	 * Check if the provided URI can be handled by checking if there are compatible apps to
	 * handle the implicit intent created for that URI
	 */
	public boolean canHandleUri( Uri uri ) {
		// Returns false for a null URI or when no activity is in the foreground, without querying
		// the package manager.
		boolean checkHandleUri = false;

		if( uri != null ) {
			Context context = MainApplication.getCurrentActivity();

			if( context != null ) {
				Intent intent = new Intent( Intent.ACTION_VIEW, uri );

				PackageManager pm = context.getPackageManager();
				// Flags 0 means no filtering, so any matching activity counts, including ones not
				// marked as default.
				List<ResolveInfo> activities = pm.queryIntentActivities( intent, 0 );

				checkHandleUri = ( activities != null && !activities.isEmpty() );
			}
		}

		return checkHandleUri;
	}

	/**
	 * Starts the given <code>intent</code> from the current activity if at least one activity can respond to it.
	 */
	public boolean handleIntent(Intent intent) {
		boolean handled = false;

        // Uses the current activity rather than the application context, so the new activity joins
        // the caller's task without needing FLAG_ACTIVITY_NEW_TASK.
        Activity context = MainApplication.getCurrentActivity();

		// Ensure the activity context is NOT null; otherwise, no intent can be handled...
		if ( context == null ) {
			// Returns false here; the intent is dropped, not queued for a later activity.
			DpsLog.e( DpsLogCategory.EXTERNAL_INTENT_HANDLER, "No context available for the external intent: " + intent.getDataString() );
		}
		else {
			handled = handleIntent(intent, context);
		}

		return handled;
	}

	/**
	 * Tries three intents in order and stops at the first one that resolves: an MHTML view in a
	 * specific browser, a specific stock browser activity, then any browsable HTML viewer.
	 */
	public boolean handleFileUri(Uri uri) {
		boolean result = false;

		Intent mhtml = new Intent(Intent.ACTION_VIEW);
		mhtml.setDataAndType(uri, "multipart/related");
		// Pins the target component, so this intent resolves only when that exact activity is
		// installed.
		mhtml.setClassName("com.android.chrome", "com.android.chrome.Main");

		Intent browser = new Intent(Intent.ACTION_VIEW);
		browser.setDataAndType(uri, "text/html");
		browser.setClassName("com.android.browser", "com.android.browser.BrowserActivity");

		// Fallback for devices without an activity that handles MIME multipart.
		Intent generic = new Intent(Intent.ACTION_VIEW);
		generic.setDataAndType(uri, "text/html");
		generic.addCategory(Intent.CATEGORY_BROWSABLE);

		// Short-circuit order matters: a later intent is only tried when the earlier one found no
		// activity.
		if( handleIntent( mhtml ) || handleIntent( browser ) || handleIntent( generic ) ) {
			result = true;
		} else {
			DpsLog.e(DpsLogCategory.WEBVIEW, "No available activity for %s", uri);
		}

		return result;
	}

	/**
	 * Returns true once at least one activity resolves, and the result stays true even when
	 * startActivity then throws ActivityNotFoundException, which is only logged.
	 */
	private boolean handleIntent(Intent intent, Context context) {
		boolean handled = false;

		PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> activities = packageManager.queryIntentActivities( intent, 0 );

		if( activities == null || activities.isEmpty() ) {

			DpsLog.e( DpsLogCategory.EXTERNAL_INTENT_HANDLER, "No activities available that can perform intent: " + intent.getDataString() );
		}
		else {
			try {
				context.startActivity( intent );
			}
			catch( ActivityNotFoundException e ) {

				DpsLog.e( DpsLogCategory.EXTERNAL_INTENT_HANDLER, e );
			}

			handled = true;
		}

		return handled;
	}

}
