/*
 * Mutable record of one analytics event. Public fields carry folio, stack, screen, overlay,
 * purchase, video and device context, and eventTypes holds one or more event kinds in order. The
 * first kind gives the name, and all kinds together give the comma-separated events string. The
 * static helpers copy into a fresh event at three depths: basic device and reporting context, the
 * full content context, and that plus every event type. Fields no helper copies keep their
 * defaults: activity, activityClassName, isChangingConfigurations, videoTimePlayed, units,
 * formattedPrice, folio orientations and layout, productId and both triggering-overlay fields.
 */
package com.telmevia.brochure.galapagos.analytics;

import android.app.Activity;

import com.telmevia.brochure.galapagos.foliomodel.LayoutType;
import com.telmevia.brochure.galapagos.foliomodel.SupportedOrientations;
import com.telmevia.brochure.galapagos.foliomodel.parser.OverlayType;

import java.util.LinkedList;
import java.util.List;

public class TrackEvent {
    /**
     * These constants are separate from the charSet, currencyCode and trackerServer fields below,
     * which start null.
     */
    public static final String CHAR_SET = "UTF-8";
    public static final String CURRENCY_CODE = "USD";

    public static final String TRACKER_SERVER = "dps.sc.omtrdc.net";
    public static final String SECONDARY_REPORT_SUITE_ACCOUNT = "adp.sj.sec";

    public String charSet;
    public String reportSuiteId;
    public String trackerServer;
    public String publicationId;
    public String folioFulfillmentId;
    public String folioName;
    public String stackId;
    public String stackTitle;
    public String screenId;
    public String contentTitle;
    /**
     * Set non-null by the constructor. Callers may clear and refill it, as the overlay monitor
     * does when turning a start into a stop.
     */
    public List<TrackEventType> eventTypes;
    public Activity activity;
    public String activityClassName;
    public String overlayName;
    public OverlayType overlayType;
    public String adTitle;
    public String contentType;
    public PurchaseType purchaseType;
    public String eventContext;
    public String subscriberId;
    public String subscriberType;
    public AnalyticsFolioDownloadErrorType errorType;
    public AnalyticsFolioDownloadPathingState downloadState;
    public boolean isChangingConfigurations;
    public String sharingMode;
    public String videoName;
    /**
     * Starts at -1.0 rather than 0. No helper copies it, so copies also start at -1.0.
     */
    public double videoTimePlayed = -1.0;
    public String url;
    public UrlDestination urlDestination;
    public double videoLength;
    public double videoOffset;
    /**
     * Starts at 1. No helper copies it, so copies also start at 1.
     */
    public int units = 1;
    public String formattedPrice;
    public String price;
    public String currencyCode;
    public AnalyticsMarketPlace marketplace;
    public AnalyticsMarketPlace distributionChannel;
    public String broker;

    public SupportedOrientations folioSupportedOrientations;
    public LayoutType folioLayoutType;
    public AnalyticsOrientation orientation;
    public String visitorId;
    public NetworkStatus networkStatus;
    public ViewerType viewerType;
    public String productId;
    public String viewerVersion;
    public String applicationVersion;
    public String osVersion;
    public String triggeringOverlayId;
    public OverlayType triggeringOverlayType;
    public String segmentId;
    public String startupSource;
    public String pushNotificationId;
    public EngagementType engagementType;
    public String pushNotificationType;
    public String downloadSource;
    public String custom1;
    public String custom2;
    public String custom3;
    public String custom4;
    public String custom5;
    public String custom6;
    public String custom7;
    public String custom8;
    public String custom9;
    public String custom10;

    /**
     * The list starts with exactly the given type. A null type is stored as is, and getName would
     * then throw on it.
     */
    public TrackEvent(TrackEventType eventType) {
        this.eventTypes = new LinkedList<TrackEventType>();
        this.eventTypes.add(eventType);
    }

    public String getName() {
        // Throws IndexOutOfBoundsException if eventTypes has been emptied.
        return eventTypes.get(0).toString();
    }

    public String getEventsString() {
        // comma separated list of event keys
        StringBuffer result = new StringBuffer();
        for(TrackEventType eventType : eventTypes) {
            result.append(eventType.getKey()).append(",");
        }
        // Trims the trailing comma. With keys k1 and k2 the buffer holds "k1,k2," and this returns
        // "k1,k2". An empty list gives substring(0, -1), which throws
        // StringIndexOutOfBoundsException.
        return result.substring(0, result.length() - 1);
    }

    public static TrackEvent duplicateEventWithBasicProperties(TrackEvent fromEvent, TrackEventType eventType) {
        // Copies only device, account and reporting context. Folio, stack, screen and overlay
        // fields stay null, and eventTypes holds just eventType. Values are assigned, not cloned.
        TrackEvent duplicateEvent = new TrackEvent(eventType);

        duplicateEvent.publicationId = fromEvent.publicationId;
        duplicateEvent.segmentId = fromEvent.segmentId;
        duplicateEvent.visitorId = fromEvent.visitorId;
        duplicateEvent.viewerVersion = fromEvent.viewerVersion;
        duplicateEvent.applicationVersion = fromEvent.applicationVersion;
        duplicateEvent.osVersion = fromEvent.osVersion;
        duplicateEvent.orientation = fromEvent.orientation;
        duplicateEvent.networkStatus = fromEvent.networkStatus;
        duplicateEvent.distributionChannel = fromEvent.distributionChannel;
        duplicateEvent.marketplace = fromEvent.marketplace;
        duplicateEvent.viewerType = fromEvent.viewerType;
        duplicateEvent.currencyCode = fromEvent.currencyCode;
        duplicateEvent.charSet = fromEvent.charSet;
        duplicateEvent.reportSuiteId = fromEvent.reportSuiteId;
        duplicateEvent.trackerServer = fromEvent.trackerServer;

        return duplicateEvent;
    }

    public static TrackEvent duplicateEventWithAllProperties(TrackEvent fromEvent, TrackEventType eventType) {
        // Adds content, purchase, video, push and custom fields on top of the basic copy.
        // eventTypes still holds only the single given type.
        TrackEvent duplicateEvent = duplicateEventWithBasicProperties(fromEvent, eventType);

        duplicateEvent.folioFulfillmentId = fromEvent.folioFulfillmentId;
        duplicateEvent.stackId = fromEvent.stackId;
        duplicateEvent.screenId = fromEvent.screenId;
        duplicateEvent.contentTitle = fromEvent.contentTitle;
        duplicateEvent.overlayName = fromEvent.overlayName;
        duplicateEvent.overlayType = fromEvent.overlayType;
        duplicateEvent.eventContext = fromEvent.eventContext;
        duplicateEvent.folioName = fromEvent.folioName;
        duplicateEvent.adTitle = fromEvent.adTitle;
        duplicateEvent.contentType = fromEvent.contentType;
        duplicateEvent.stackTitle = fromEvent.stackTitle;
        duplicateEvent.purchaseType = fromEvent.purchaseType;
        duplicateEvent.subscriberId = fromEvent.subscriberId;
        duplicateEvent.subscriberType = fromEvent.subscriberType;
        duplicateEvent.errorType = fromEvent.errorType;
        duplicateEvent.downloadState = fromEvent.downloadState;
        duplicateEvent.sharingMode = fromEvent.sharingMode;
        duplicateEvent.videoName = fromEvent.videoName;
        duplicateEvent.url = fromEvent.url;
        duplicateEvent.urlDestination = fromEvent.urlDestination;
        duplicateEvent.videoLength = fromEvent.videoLength;
        duplicateEvent.videoOffset = fromEvent.videoOffset;
        duplicateEvent.broker = fromEvent.broker;
        duplicateEvent.price = fromEvent.price;
        duplicateEvent.custom1 = fromEvent.custom1;
        duplicateEvent.custom2 = fromEvent.custom2;
        duplicateEvent.custom3 = fromEvent.custom3;
        duplicateEvent.custom4 = fromEvent.custom4;
        duplicateEvent.custom5 = fromEvent.custom5;
        duplicateEvent.custom6 = fromEvent.custom6;
        duplicateEvent.custom7 = fromEvent.custom7;
        duplicateEvent.custom8 = fromEvent.custom8;
        duplicateEvent.custom9 = fromEvent.custom9;
        duplicateEvent.custom10 = fromEvent.custom10;
        duplicateEvent.startupSource = fromEvent.startupSource;
        duplicateEvent.pushNotificationId = fromEvent.pushNotificationId;
        duplicateEvent.engagementType = fromEvent.engagementType;
        duplicateEvent.pushNotificationType = fromEvent.pushNotificationType;
        duplicateEvent.downloadSource = fromEvent.downloadSource;

        return duplicateEvent;
    }

    public static TrackEvent duplicate(TrackEvent fromEvent) {
        // The copy gets its own list in the same order as the source, so [A, B, C] gives [A, B,
        // C], and later changes to one list leave the other alone. A source with empty eventTypes
        // throws here.
        TrackEvent duplicateEvent = duplicateEventWithAllProperties(fromEvent, fromEvent.eventTypes.get(0));
        // copy the remaining event types after the first one
        for (int k = 1; k < fromEvent.eventTypes.size(); k++) {
            duplicateEvent.eventTypes.add(fromEvent.eventTypes.get(k));
        }
        return duplicateEvent;
    }
}
