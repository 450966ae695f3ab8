package com.telmevia.brochure.galapagos.analytics;

import com.adobe.adms.measurement.ADMS_Measurement;
import com.adobe.adms.mediameasurement.ADMS_MediaMeasurement;
import com.adobe.adms.mediameasurement.ADMS_MediaMeasurementDelegate;
import com.adobe.adms.mediameasurement.ADMS_MediaState;
import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.signal.Signal;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Hashtable;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Receives every TrackEvent and turns it into measurement calls; also receives media callbacks as
 * the media delegate. The measurement object is created lazily on the first dispatched event, so
 * configuration comes from that event.
 */
@Singleton
public class OmnitureTracker implements Signal.Handler<TrackEvent>, ADMS_MediaMeasurementDelegate {

	public static final String LINK_TYPE_VALUE = "o";

	public static final String OS_TYPE = "Android";

	public static final String ANALYTICS_PREFS = "AnalyticsPrefs";

	public static final String DEFAULT_PLAYER_NAME = "Android Native Player";

	public static final String FOLIOVIEW_ACTIVITY_NAME = "folioview.FolioActivity";

	/**
	 * Highest eVar and prop index used; getEvarsList, setEventData, clearForNextEvent and the
	 * media trackVars list all loop up to and including this value, so every INDEX_ constant must
	 * stay at or below it.
	 */
	public static final int MAX_EVAR_NUMBER = 75;

	public static final int INDEX_EVENT_TYPE = 1;

	public static final int INDEX_APP_VERSION = 2;

	public static final int INDEX_PUBLICATION_ID = 3;

	public static final int INDEX_ISSUE_FULFILLMENT_ID = 4;

	public static final int INDEX_STACK_ID = 5;

	public static final int INDEX_SCREEN_ID = 6;

	public static final int INDEX_CONTENT_TITLE = 7;

	public static final int INDEX_OVERLAY_ID = 8;

	public static final int INDEX_OVERLAY_TYPE = 9;

	public static final int INDEX_ONLINE_STATUS = 10;

	public static final int INDEX_ORIENTATION = 11;

	public static final int INDEX_EVENT_CONTEXT = 12;

	public static final int INDEX_ISSUE_NAME = 14;

	public static final int INDEX_AD_TITLE = 15;

	public static final int INDEX_CONTENT_TYPE = 16;

	public static final int INDEX_STACK_TITLE = 17;

	public static final int INDEX_SEGMENT_ID = 18;

	public static final int INDEX_PURCHASE_TYPE = 19;

	public static final int INDEX_ERROR_TYPE = 20;

	public static final int INDEX_DOWNLOAD_STATE = 21;

	public static final int INDEX_SHARING_MODE = 22;

	public static final int INDEX_DISTRIBUTION_CHANNEL = 25;

	public static final int INDEX_VIDEO_NAME = 26;

	public static final int INDEX_VIEWER_VERSION = 30;

	public static final int INDEX_URL = 31;

	public static final int INDEX_URL_DESTINATION = 32;

	public static final int INDEX_VIEWER_TYPE = 33;

	public static final int INDEX_VIDEO_SEGMENT = 28;

	public static final int INDEX_SUBSCRIBER_ID = 40;

	public static final int INDEX_SUBSCRIBER_TYPE = 41;

	public static final int INDEX_VISITOR_ID = 42;

	// Custom eVars
	public static final int INDEX_CUSTOM_1 = 46;

	public static final int INDEX_CUSTOM_2 = 47;

	public static final int INDEX_CUSTOM_3 = 48;

	public static final int INDEX_CUSTOM_4 = 49;

	public static final int INDEX_CUSTOM_5 = 50;

	/**
	 * The custom eVars are not contiguous: 1 to 5 map to 46 to 50, and 6 to 10 map to 71 to 75.
	 */
	public static final int INDEX_CUSTOM_6 = 71;

	public static final int INDEX_CUSTOM_7 = 72;

	public static final int INDEX_CUSTOM_8 = 73;

	public static final int INDEX_CUSTOM_9 = 74;

	public static final int INDEX_CUSTOM_10 = 75;

    public static final int INDEX_STARTUP_SOURCE = 58;
    public static final int INDEX_PUSH_NOTIFICATION_ID = 59;
    public static final int INDEX_ENGAGEMENT_TYPE = 60;
    public static final int INDEX_PUSH_NOTIFICATION_TYPE = 62;
    public static final int INDEX_DOWNLOAD_SOURCE = 64;

	@Inject
	AnalyticsAppStartCloseMonitor _appStateMonitor;

	@Inject
	AnalyticsOverlayTrackingMonitor _overlayMonitor;

	private CustomAppMeasurement _tracker = null;

	private ADMS_MediaMeasurement _mediaTracker = null;
	// This tracks all the downloads in progress.
	private Hashtable<String, FolioDownloadAnalyticsState> _activeDownloads;

	// Some behaviors need to know if the Folio viewer is shown
	private boolean _folioViewActivityStarted;

	// If the application is closed while the FolioViewActivity is still open
	// we need to make sure we send all the data from the last content view
	// event.
	private TrackEvent _lastContentViewEvent;

	// If we receive an application close event it is possible that the last
	// view event needs to be sent because the FolioActivity is still open. If
	// this is set to true then we need to send the last view event when the
	// activity starts again.
	private boolean _needToSendLastContentViewEvent;

	@Inject
	public OmnitureTracker() {
		_activeDownloads = new Hashtable<String, FolioDownloadAnalyticsState>();
	}

	@Override
	public void onDispatch(TrackEvent event) {
		if (event == null) {
			return;
		}
		// The first event of any type configures the tracker, so it must carry the report suite,
		// server, charset and currency values.
		if ((null == _tracker)) {
			handleOnInit(event);
		}
		// One event can carry several types; each type runs its own handler on the same event
		// object, and handlers may change fields such as downloadState.
		for (TrackEventType eventType : event.eventTypes) {
			switch (eventType) {
			case ACTIVITY_START:
				handleActivityStart(event);
				break;
			case ACTIVITY_STOP:
				handleActivityStop(event);
				break;
			case ACTIVITY_DESTROYED:
				handleActivityDestroyed(event);
				break;
			case ACTIVITY_PAUSE:
				handleActivityPaused(event);
				break;
			case ACTIVITY_RESUME:
				handleActivityResumed(event);
				break;
			case APP_START:
				handleAppStart(event);
				break;
			case APP_CLOSE:
				handleAppClose(event);
				break;
			case FOLIO_CONTENT_VIEW:
				handleFolioContentView(event);
				break;
			case FOLIO_OVERLAY_START:
				handleFolioOverlayStart(event);
				break;
			case FOLIO_OVERLAY_STOP:
				handleFolioOverlayStopped(event);
				break;
			case FOLIO_URL_CLICK:
			case APP_URL_CLICK:
				handleUrlClick(event);
				break;
			case FOLIO_DOWNLOAD_PAUSE:
				handleFolioDownloadPause(event);
				break;
			case FOLIO_DOWNLOAD_START:
				handleFolioDownloadStart(event);
				break;
			case APP_INSTALL:
				handleAppInstall(event);
				break;
			case FOLIO_DOWNLOAD_CANCEL:
				handleFolioDownloadCancelled(event);
				break;
			case FOLIO_PURCHASE_START:
			case FOLIO_PURCHASE_COMPLETE:
				handleFolioPurchaseEvent(event);
				break;
			case FOLIO_DOWNLOAD_RESUME:
				handleFolioDownloadResume(event);
				break;
			case FOLIO_DOWNLOAD_FAIL:
				handleFolioDownloadFail(event);
				break;
			case FOLIO_DOWNLOAD_RECOVERABLE_ERROR:
				handleFolioDownloadRecoverable(event);
				break;
			case FOLIO_DOWNLOAD_COMPLETE:
				handleFolioDownloadComplete(event);
				break;
			case CUSTOM:
			case CUSTOM_EVENT1:
			case CUSTOM_EVENT2:
			case CUSTOM_EVENT3:
			case CUSTOM_EVENT4:
			case CUSTOM_EVENT5:
			case CUSTOM_EVENT6:
			case CUSTOM_EVENT7:
			case CUSTOM_EVENT8:
			case CUSTOM_EVENT9:
			case CUSTOM_EVENT10:
				handleCustomEvent(event);
				break;
			case FOLIO_VIDEO_START:
				handleFolioVideoOverlayStart(event);
				break;
			case FOLIO_VIDEO_STOP:
				handleFolioVideoOverlayStopped(event);
				break;
			case FOLIO_VIDEO_PAUSE:
				handleFolioVideoOverlayPaused(event);
				break;
			case FOLIO_VIDEO_RESUME:
				handleFolioVideoOverlayResumed(event);
				break;
			default:
				break;
			}

		}
	}

	/**
	 * Returns a list of MAX_EVAR_NUMBER + 1 entries indexed by eVar number, with slot 0 unused and
	 * null wherever the event has no value. Enum fields are converted with toString only when they
	 * are non-null.
	 */
	public static ArrayList<String> getEvarsList(TrackEvent event) {
		ArrayList<String> evarValues = new ArrayList<String>();
		// One slot per eVar index, 0 through MAX_EVAR_NUMBER
		for (int i = 0; i <= MAX_EVAR_NUMBER; i++) {
			evarValues.add(i, null);
		}

		evarValues.set(INDEX_EVENT_TYPE, event.getName());
		// For example, version 3.1 on OS 4.4 gives "3.1;Android-4.4".
		evarValues.set(INDEX_APP_VERSION, event.applicationVersion + ";" + OS_TYPE + "-" + event.osVersion);
		evarValues.set(INDEX_PUBLICATION_ID, event.publicationId);
		evarValues.set(INDEX_ISSUE_FULFILLMENT_ID, event.folioFulfillmentId);
		evarValues.set(INDEX_STACK_ID, event.stackId);
		evarValues.set(INDEX_SCREEN_ID, event.screenId);
		evarValues.set(INDEX_CONTENT_TITLE, event.contentTitle);
		evarValues.set(INDEX_OVERLAY_ID, event.overlayName);
		evarValues.set(INDEX_OVERLAY_TYPE, event.overlayType != null ? event.overlayType.toString() : null);
		evarValues.set(INDEX_ONLINE_STATUS, event.networkStatus != null ? event.networkStatus.toString() : null);
		evarValues.set(INDEX_ORIENTATION, event.orientation != null ? event.orientation.toString() : null);
		evarValues.set(INDEX_EVENT_CONTEXT, AnalyticsEventHelper.getEventContext(event));
		evarValues.set(INDEX_ISSUE_NAME, event.folioName);
		evarValues.set(INDEX_AD_TITLE, event.adTitle);

		evarValues.set(INDEX_CONTENT_TYPE, event.contentType);
		evarValues.set(INDEX_STACK_TITLE, event.stackTitle);
		evarValues.set(INDEX_SEGMENT_ID, event.segmentId);
		evarValues.set(INDEX_PURCHASE_TYPE, event.purchaseType != null ? event.purchaseType.toString() : null);
		evarValues.set(INDEX_ERROR_TYPE, event.errorType != null ? event.errorType.toString() : null);
		evarValues.set(INDEX_DOWNLOAD_STATE, event.downloadState != null ? event.downloadState.toString() : null);
		evarValues.set(INDEX_SHARING_MODE, event.sharingMode);
		evarValues.set(INDEX_DISTRIBUTION_CHANNEL, event.distributionChannel != null ? event.distributionChannel.toString() : null);
		evarValues.set(INDEX_VIDEO_NAME, event.videoName);
		evarValues.set(INDEX_VIEWER_VERSION, event.viewerVersion);
		evarValues.set(INDEX_URL, event.url);
		evarValues.set(INDEX_URL_DESTINATION, event.urlDestination != null ? event.urlDestination.toString() : null);
		evarValues.set(INDEX_VIEWER_TYPE, event.viewerType != null ? event.viewerType.toString() : null);
		evarValues.set(INDEX_SUBSCRIBER_ID, event.subscriberId);
		evarValues.set(INDEX_SUBSCRIBER_TYPE, event.subscriberType);
		evarValues.set(INDEX_VISITOR_ID, event.visitorId);

		evarValues.set(INDEX_CUSTOM_1, event.custom1);
		evarValues.set(INDEX_CUSTOM_2, event.custom2);
		evarValues.set(INDEX_CUSTOM_3, event.custom3);
		evarValues.set(INDEX_CUSTOM_4, event.custom4);
		evarValues.set(INDEX_CUSTOM_5, event.custom5);
		evarValues.set(INDEX_CUSTOM_6, event.custom6);
		evarValues.set(INDEX_CUSTOM_7, event.custom7);
		evarValues.set(INDEX_CUSTOM_8, event.custom8);
		evarValues.set(INDEX_CUSTOM_9, event.custom9);
		evarValues.set(INDEX_CUSTOM_10, event.custom10);

		evarValues.set(INDEX_STARTUP_SOURCE, event.startupSource);
		evarValues.set(INDEX_PUSH_NOTIFICATION_ID, event.pushNotificationId);
		evarValues.set(INDEX_ENGAGEMENT_TYPE, event.engagementType != null ? event.engagementType.toString() : null);
		evarValues.set(INDEX_PUSH_NOTIFICATION_TYPE, event.pushNotificationType);
		evarValues.set(INDEX_DOWNLOAD_SOURCE, event.downloadSource);


		return evarValues;
	}

	/**
	 * Builds "eVar1,prop1,eVar2,prop2,...,eVar75,prop75" so the media tracker sends every variable
	 * with its calls.
	 */
	private String getListOfAllEvarsAndProps() {
		StringBuffer trackVars = new StringBuffer();
		trackVars.append("eVar1,prop1");

		for (int i = 2; i <= MAX_EVAR_NUMBER; i++) {
			trackVars.append(",eVar");
			trackVars.append(i);
			trackVars.append(",prop");
			trackVars.append(i);
		}
		String result = trackVars.toString();
		return result;
	}

	/**
	 * Each non-empty value is written to both the eVar and the prop of the same number; null or
	 * empty values leave that variable as it already was.
	 */
	private void setEventData(String visitorId, String event, String product, ArrayList<String> evarValues) {
		// These values are attached to every event
		_tracker.setVisitorId(visitorId);
		_tracker.setEvents(event);
		_tracker.setProducts(product);

		for (int i = 1; i <= MAX_EVAR_NUMBER; i++) {
			if (Strings.isNullOrEmpty(evarValues.get(i)) == false) {
				_tracker.setEvar(i, evarValues.get(i));
				_tracker.setProp(i, evarValues.get(i));
			}
		}
	}

	/**
	 * Sends a page-view style track call, then clears the per-event variables so they do not carry
	 * over into the next call.
	 */
	public void trackContentEvent(TrackEvent event) {
		DpsLog.d(DpsLogCategory.ANALYTICS, "Tracking event: %s (for overlay:%s) on stack %s screen %s", event.eventTypes.toString(),
				event.overlayName != null ? event.overlayName : "-", event.stackId, event.screenId);

		ArrayList<String> evarValues = getEvarsList(event);
		String visitorId = event.visitorId;
		String events = event.getEventsString();
		String products = AnalyticsEventHelper.getProductsString(event);
		setEventData(visitorId, events, products, evarValues);

		String pageName = AnalyticsEventHelper.getOmniturePageName(event);
		_tracker.setAppState(pageName);

		// track current page.
		_tracker.track();

		// clear variables whenever an event occurs
		clearForNextEvent();
	}

	/**
	 * Variables that AnalyticsEventHelper marks as persisted are kept across calls; only the
	 * others are reset.
	 */
	private void clearForNextEvent() {
		_tracker.setProducts(null);
		_tracker.setEvents(null);

		for (int i = 1; i <= MAX_EVAR_NUMBER; i++) {
			if (AnalyticsEventHelper.isPersistedData(i) == false) {
				_tracker.setEvar(i, null);
				_tracker.setProp(i, null);
			}
		}
	}

	/**
	 * Sets the variables for a media track call but does not clear them; the caller must call
	 * clearForNextEvent after tracking. Events are set to empty and products are left untouched.
	 */
	private void prepareForVideoEvent(TrackEvent event) {
		ArrayList<String> evarValues = getEvarsList(event);
		String visitorId = event.visitorId;
		_tracker.setVisitorId(visitorId);
		_tracker.setEvents("");
		String pageName = AnalyticsEventHelper.getOmniturePageName(event);
		_tracker.setAppState(pageName);
		for (int i = 1; i <= MAX_EVAR_NUMBER; i++) {
			if (Strings.isNullOrEmpty(evarValues.get(i)) == false) {
				_tracker.setEvar(i, evarValues.get(i));
				_tracker.setProp(i, evarValues.get(i));
			}
		}
	}

	/**
	 * Sends a link-tracking call (type "o") rather than a page view, named after the page name.
	 */
	private void trackApplicationLevelEvent(TrackEvent event) {
		DpsLog.d(DpsLogCategory.ANALYTICS, "Tracking event: %s", event.eventTypes.toString());

		ArrayList<String> evarValues = getEvarsList(event);
		String visitorId = event.visitorId;
		String events = event.getEventsString();
		String products = AnalyticsEventHelper.getProductsString(event);
		setEventData(visitorId, events, products, evarValues);
		// The currency code is taken from the formatted price for completed purchases only. It
		// remains set on the tracker afterwards, because clearForNextEvent does not reset it.
		if (event.eventTypes.contains(TrackEventType.FOLIO_PURCHASE_COMPLETE)) {
			String currencyCode = AnalyticsEventHelper.getCurrencyCodeFromFormattedPrice(event.formattedPrice);
			_tracker.setCurrencyCode(currencyCode);
		}
		String pageName = AnalyticsEventHelper.getOmniturePageName(event);
		_tracker.setAppState(pageName);
		_tracker.trackLink(null, LINK_TYPE_VALUE, pageName, null, null);
		// clear variables whenever an event occurs
		clearForNextEvent();
	}

	private void handleActivityStart(TrackEvent event) {
		// all of the Activity Start Events are routed here
		// only the FolioActivity needs special handling in this class
		if (event.activity != null) {
			_appStateMonitor.monitorActivityStarted(event);
			if (event.activityClassName.equals(FOLIOVIEW_ACTIVITY_NAME)) {
				_folioViewActivityStarted = true;
				// A content view that was pending from an app close is sent again once the folio
				// activity returns. It goes back through onDispatch, so handleFolioContentView
				// stores it again and clears the pending flag.
				if (_needToSendLastContentViewEvent && _lastContentViewEvent != null) {
					// it's possible the network has changed or orientation
					// changed
					AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent(_lastContentViewEvent, event);
					// send it off again
					onDispatch(_lastContentViewEvent);
				}
			}
		}

	}

	// Stops lifecycle tracking for the paused activity.
	private void handleActivityPaused(TrackEvent event) {
		_tracker.stopActivity();
	}

	// Starts lifecycle tracking for the resumed activity.
	private void handleActivityResumed(TrackEvent event) {
		_tracker.startActivity(event.activity);
	}

	private void handleActivityStop(TrackEvent event) {
		_appStateMonitor.monitorActivityStopped(event);
	}

	// Only the destruction of the FolioActivity is handled here
	private void handleActivityDestroyed(TrackEvent event) {
		// A configuration change keeps the last content view, so it can still be sent again after
		// the activity is recreated.
		if (event.activityClassName.equals(FOLIOVIEW_ACTIVITY_NAME)) {
			_needToSendLastContentViewEvent = false;
			_folioViewActivityStarted = false;

			if (event.isChangingConfigurations == false) {
				// it's a legit close - not orientation change etc
				_lastContentViewEvent = null;
				// Folio activity is finished - let the overlay monitor
				// clean up and send its final events
				_overlayMonitor.monitorFolioActivityIsFinishing(event);
			}
		}
	}

	/**
	 * Runs once. The monitors receive this handler before any tracking happens, so callbacks from
	 * them can route back through onDispatch.
	 */
	private void handleOnInit(TrackEvent event) {
		if (_tracker == null) {
			_tracker = new CustomAppMeasurement(MainApplication.getApplication());
			// Now that we are initialized we need to tell the app and overlay
			// monitors to start
			_appStateMonitor.initWithHandler(this);
			_overlayMonitor.initWithHandler(this);

			_tracker.configureMeasurement(event.reportSuiteId, event.trackerServer);

			_tracker.setCharSet(event.charSet);
			_tracker.setCurrencyCode(event.currencyCode);
			_tracker.setOfflineTrackingEnabled(true);

			if (_mediaTracker == null) {
				_mediaTracker = ADMS_MediaMeasurement.sharedInstance();
			}

			// [Media Measurement Configuration]
			Hashtable<String, Object> dict = new Hashtable<String, Object>();
			// mapping of video variables
			dict.put("a.media.name", "eVar26,prop26");
			dict.put("a.media.segment", "eVar28,prop28");
			dict.put("a.contentType", "eVar9,prop9");
			// media context data mapped to events
			dict.put("a.media.timePlayed", "event37");
			dict.put("a.media.view", "event38");
			dict.put("a.media.segmentView", "event36");
			dict.put("a.media.complete", "event39");

			_mediaTracker.contextDataMapping = dict;

			_mediaTracker.trackVars = getListOfAllEvarsAndProps();

			// Fires MILESTONE callbacks at 25, 50 and 75 percent and splits segments at those
			// points.
			_mediaTracker.trackMilestones = "25,50,75";
			_mediaTracker.segmentByMilestones = true;
			_mediaTracker.delegate = this;
		}
	}

	private void handleAppClose(TrackEvent event) {
		// Tell the overlay monitor the app is closing so it can fire any final events
		_overlayMonitor.monitorAppClose(event);
		// send close app event
		trackApplicationLevelEvent(event);
		// for this to happen the FolioViewActivity must still be open
		if (_folioViewActivityStarted) {
			// The close is recorded while the folio view is still open, so the last content view
			// must be sent again when the activity starts.
			_needToSendLastContentViewEvent = true;
		}

	}

	private void handleAppStart(TrackEvent event) {
		trackApplicationLevelEvent(event);
	}

	private void handleAppInstall(TrackEvent event) {
		trackApplicationLevelEvent(event);
	}

	private void handleFolioPurchaseEvent(TrackEvent event) {
		trackApplicationLevelEvent(event);
	}

	private void handleFolioDownloadStart(TrackEvent event) {
		// A repeated start for a download that is already tracked is ignored, so only one
		// USER_STARTED event is sent per download.
		if (_activeDownloads.containsKey(event.folioFulfillmentId) == false) {
			_activeDownloads.put(event.folioFulfillmentId, FolioDownloadAnalyticsState.DOWNLOAD_RUNNING);
			event.downloadState = AnalyticsFolioDownloadPathingState.USER_STARTED;
			trackApplicationLevelEvent(event);
		}
	}

	private void handleFolioDownloadFail(TrackEvent event) {
		// Only send the fail event for a download that is still tracked
		// (running or paused), so no duplicate final events are sent.
		if (_activeDownloads.containsKey(event.folioFulfillmentId)) {
			_activeDownloads.remove(event.folioFulfillmentId);
			// errorType must be non-null here, because its string form decides the pathing state.
			event.downloadState = AnalyticsFolioDownloadPathingState.fromString(event.errorType.toString());
			trackApplicationLevelEvent(event);
			trackFolioDownloadHelper(event, AnalyticsFolioDownloadPathingState.FAILED);
		}
	}

	private void trackFolioDownloadHelper(TrackEvent clonedEvent, AnalyticsFolioDownloadPathingState downloadState) {
		// Sends a copy of the event as a download helper event with the given state
		TrackEvent copy = TrackEvent.duplicateEventWithAllProperties(clonedEvent, TrackEventType.FOLIO_DOWNLOAD_HELPER);
		copy.downloadState = downloadState;

		// The error type is cleared on the copy only for error-derived helper states.
		if (downloadState.equals(AnalyticsFolioDownloadPathingState.FAILED) || downloadState.equals(AnalyticsFolioDownloadPathingState.PAUSED_BY_ERROR)) {
			copy.errorType = null;
		}

		trackApplicationLevelEvent(copy);
	}

	private void handleFolioDownloadResume(TrackEvent event) {
		// Resume adds the download even if it was never tracked, so a later fail or complete for
		// it will be reported.
		_activeDownloads.put(event.folioFulfillmentId, FolioDownloadAnalyticsState.DOWNLOAD_RUNNING);
	}

	private void handleFolioDownloadPause(TrackEvent event) {
		if (_activeDownloads.containsKey(event.folioFulfillmentId)) {
			// Only the first pause is reported; repeated pauses send nothing until a resume or
			// recoverable error changes the state.
			if (_activeDownloads.get(event.folioFulfillmentId) != FolioDownloadAnalyticsState.DOWNLOAD_PAUSED) {
				_activeDownloads.put(event.folioFulfillmentId, FolioDownloadAnalyticsState.DOWNLOAD_PAUSED);
				trackFolioDownloadHelper(event, event.downloadState);
			}
		}
	}

	private void handleFolioDownloadComplete(TrackEvent event) {
		if (_activeDownloads.containsKey(event.folioFulfillmentId)) {
			_activeDownloads.remove(event.folioFulfillmentId);
			event.downloadState = AnalyticsFolioDownloadPathingState.COMPLETED;
			trackApplicationLevelEvent(event);
		}
	}

	private void handleFolioDownloadCancelled(TrackEvent event) {
		// Cancel is always reported, even for downloads that are not tracked.
		_activeDownloads.remove(event.folioFulfillmentId);
		event.downloadState = AnalyticsFolioDownloadPathingState.CANCELLED;
		trackApplicationLevelEvent(event);
	}

	private void handleFolioDownloadRecoverable(TrackEvent event) {
		if (_activeDownloads.containsKey(event.folioFulfillmentId)) {
			_activeDownloads.put(event.folioFulfillmentId, FolioDownloadAnalyticsState.DOWNLOAD_PAUSED);

			event.downloadState = AnalyticsFolioDownloadPathingState.fromString(event.errorType.toString());
			trackApplicationLevelEvent(event);
			trackFolioDownloadHelper(event, AnalyticsFolioDownloadPathingState.PAUSED_BY_ERROR);
		}
	}

	private void handleFolioContentView(TrackEvent event) {
		// if the activity is destroyed we need to remember this view
		// if we need to re-send it we will use this event
		_lastContentViewEvent = event;
		_needToSendLastContentViewEvent = false;
		trackContentEvent(event);
		_overlayMonitor.monitorContentView(event);
	}

	private void handleFolioOverlayStart(TrackEvent event) {
		// We need to check if this event already exists
		if (_overlayMonitor.isOverlayMonitored(event)) {
			return;
		}
		// Don't record Start event for overlays that were triggered by
		// another overlay unless that overlay was user initiated
		if (event.triggeringOverlayId != null && (_overlayMonitor.getEngagementTypeOfTriggeringOverlay(event) != EngagementType.USER_INITIATED)) {
			return;
		}

		trackContentEvent(event);
		_overlayMonitor.monitorOverlayStarted(event);
	}

	private void handleFolioOverlayStopped(TrackEvent event) {
		if (_overlayMonitor.shouldSendOverlayStop(event)) {
			trackContentEvent(event);
		}
		// remove this overlay from the list of overlays that are open
		_overlayMonitor.monitorOverlayStopped(event);
	}

	private void handleUrlClick(TrackEvent event) {
		if (event.eventTypes.contains(TrackEventType.APP_URL_CLICK)) {
			trackApplicationLevelEvent(event);
		} else {
			trackContentEvent(event);
		}
	}

	private void handleCustomEvent(TrackEvent event) {
		trackContentEvent(event);
	}

	// video methods

	private void handleFolioVideoOverlayStart(TrackEvent event) {
		// we need to check if this event already exists
		if (_overlayMonitor.isOverlayMonitored(event)) {

			// if it does then replace it with the most recent data.
			// This should be used just to update the videoOffset.
			TrackEvent eventFromStart = _overlayMonitor.getVideoOverlayMonitor().updateEventFromStart(event);
			// Uses the data stored from the overlay start, updated by this event, so the length
			// and name match the original open.
			_mediaTracker.open(eventFromStart.overlayName, eventFromStart.videoLength, DEFAULT_PLAYER_NAME);
			// play at the given event offset
			_mediaTracker.play(eventFromStart.overlayName, eventFromStart.videoOffset);
		} else {
			DpsLog.e(DpsLogCategory.ANALYTICS, "Video-Start not tracked. No start event for overlay: %s", event.overlayName);
		}
	}

	private void handleFolioVideoOverlayStopped(TrackEvent event) {
		// we need to check if this event already exists
		if (_overlayMonitor.isOverlayMonitored(event)) {
			// if it does then replace it with the most recent data.
			// This should be used just to update the videoOffset.
			TrackEvent eventFromStart = _overlayMonitor.getVideoOverlayMonitor().updateEventFromStart(event);
			_mediaTracker.stop(eventFromStart.overlayName, eventFromStart.videoOffset);

			_mediaTracker.close(eventFromStart.overlayName);
			_overlayMonitor.monitorOverlayStopped(eventFromStart);
		} else {
			DpsLog.e(DpsLogCategory.ANALYTICS, "Video-Stop not tracked. No start event for overlay: %s", event.overlayName);
		}

	}

	private void handleFolioVideoOverlayPaused(TrackEvent event) {
		// we need to check if this event already exists
		if (_overlayMonitor.isOverlayMonitored(event)) {
			// pause at the given event offset
			_mediaTracker.stop(event.overlayName, event.videoOffset);
		} else {
			DpsLog.e(DpsLogCategory.ANALYTICS, "Video-Pause not tracked. No start event for overlay: %s", event.overlayName);
		}
	}

	private void handleFolioVideoOverlayResumed(TrackEvent event) {
		// we need to check if this event already exists
		if (_overlayMonitor.isOverlayMonitored(event)) {
			// play at the given event offset
			_mediaTracker.play(event.overlayName, event.videoOffset);
		} else {
			DpsLog.e(DpsLogCategory.ANALYTICS, "Video-Resume not tracked. No start event for overlay: %s", event.overlayName);
		}
	}

	// methods below are for video tracking

	@Override
	public void ADMS_MediaMeasurementMonitor(ADMS_Measurement tracker, ADMS_MediaState state) {
		// Periodic MONITOR callbacks are ignored. Other unknown media events leave trackEventType
		// null and only update the played time.
		if (!state.mediaEvent.equals("MONITOR")) {

			TrackEventType trackEventType = null;

			if (state.mediaEvent.equals("OPEN")) {
				trackEventType = TrackEventType.FOLIO_VIDEO_START;
			} else if (state.mediaEvent.equals("MILESTONE")) {
				trackEventType = TrackEventType.FOLIO_VIDEO_SEGMENT;
			} else if (state.mediaEvent.equals("CLOSE")) {
				trackEventType = TrackEventType.FOLIO_VIDEO_STOP;
			}
			TrackEvent event = _overlayMonitor.getVideoOverlayMonitor().getMilestoneVideoEvent(state.name, trackEventType);
			if (event != null) {
				// Only send when the played time changed since the last
				// event for this video.
				if (trackEventType != null) {
					// Sends only when the played time changed, which avoids duplicate calls for
					// the same position. The stored time is updated either way.
					if (event.videoTimePlayed != state.timePlayed) {
						prepareForVideoEvent(event);

						_mediaTracker.track(state.name);

						clearForNextEvent();
					}
				}

				event.videoTimePlayed = state.timePlayed;
			}
		}
	}
}
