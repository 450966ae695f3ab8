/*
 * Lists every analytics event kind, each with a display name that toString returns, a short name,
 * and a numeric index that getKey turns into a key string. Helper entries carry index 0 and
 * sometimes a null short name, so their keys all come out as "event0". A static set picks out the
 * article-level and overlay-level entries that isFolioRelatedEvent reports as folio-related.
 */
package com.telmevia.brochure.galapagos.analytics;

import java.util.EnumSet;

public enum TrackEventType {
    // Application-level events
    APP_INSTALL("App Installation", "AppInstall", 3), // application-level event
    APP_START("App Startup", "AppStartup", 1), // application-level event
    APP_CLOSE("App Close", "AppClose  ", 5), // application-level event
    APP_URL_CLICK("URL Clicks", "URLClicks ", 31), // application-level event
    
    // Folio-level events
    FOLIO_PURCHASE_START("Issue Purchase Started", "PurStart  ", 6), // folio level event
    FOLIO_PURCHASE_COMPLETE("Issue Purchase Completed", "PurComplet", 7), // folio level
                                                                          // event
    FOLIO_DOWNLOAD_START("Issue Download Started", "DldStart  ", 8), // folio level event
    FOLIO_DOWNLOAD_COMPLETE("Issue Download Completed", "DldComplet", 9), // folio level
                                                                          // event
    FOLIO_DOWNLOAD_FAIL("Issue Download Terminal Error", "DldTermErr", 10), // folio level
                                                                            // event
    FOLIO_DOWNLOAD_RECOVERABLE_ERROR("Issue Download Recoverable Error", "DldRecErr ", 28), // folio
                                                                                            // level
                                                                                            // event
    FOLIO_DOWNLOAD_CANCEL("Issue Download Cancelled", "DldCancel ", 26), // folio level event
    FOLIO_DOWNLOAD_HELPER("Issue Download State", "DldState  ", 29), // helper event
    FOLIO_DOWNLOAD_RESUME("Issue Download Resume", "DldResume ", 0), // helper event
    FOLIO_DOWNLOAD_PAUSE("Issue Download Pause (Helper)", "DldPause", 0), // helper event
    /**
     * This entry has no short name, so getShortEventName returns null for it; the same holds for
     * CUSTOM and every ACTIVITY_ entry.
     */
    FOLIO_LOADED("Helper Event", null, 0), // folio helper event
    
    // Article-level events
    FOLIO_CONTENT_VIEW("Content View", "ContView  ", 2), // article-level event
    FOLIO_CONTENT_BROWSE("Content Browse", "ContBrowse", 4), // article-level event
    FOLIO_AD_VIEW("Ad View", "AdView    ", 24), // article-level event
    FOLIO_EDIT_VIEW("Edit View", "EditView  ", 35), // article-level event
    
    // Overlay-level events
    FOLIO_VIDEO_START("Video Started", "VideoStart", 11), // overlay-level event
    FOLIO_VIDEO_RESUME("Video Resume (Helper)", "VideoResum", 0),
    FOLIO_VIDEO_SEGMENT("Video Segment", "VideoSeg  ", 0),
    FOLIO_VIDEO_PAUSE("Video Pause (Helper)", "VideoPause", 0),
    FOLIO_VIDEO_STOP("Video Stopped", "VideoStop", 12), // overlay-level event
    FOLIO_AUDIO_START("Audio Started", "AudioStart", 13), // overlay-level event
    FOLIO_AUDIO_STOP("Audio Stopped", "AudioStop ", 14), // overlay-level event
    FOLIO_OVERLAY_START("Overlay Started", "OverStart", 15), // overlay-level event
    FOLIO_OVERLAY_STOP("Overlay Stopped", "OverStop", 16), // overlay-level event
    FOLIO_URL_CLICK("URL Clicks", "URLClicks", 31), 
    FOLIO_SOCIAL_SHARE("Article Social Share", "SocialShar", 27),

    // Custom Events
    CUSTOM("Helper Event", null, 0),
    /**
     * Custom events 1 to 5 take indexes 46 to 50 and events 6 to 10 take 96 to 100, so
     * CUSTOM_EVENT6.getKey() yields "event96".
     */
    CUSTOM_EVENT1("Custom Event 1", "CustEvent1", 46),
    CUSTOM_EVENT2("Custom Event 2", "CustEvent2", 47),
    CUSTOM_EVENT3("Custom Event 3", "CustEvent3", 48),
    CUSTOM_EVENT4("Custom Event 4", "CustEvent4", 49),
    CUSTOM_EVENT5("Custom Event 5", "CustEvent5", 50),
    CUSTOM_EVENT6("Custom Event 6", "CustEvent6", 96),
    CUSTOM_EVENT7("Custom Event 7", "CustEvent7", 97),
    CUSTOM_EVENT8("Custom Event 8", "CustEvent8", 98),
    CUSTOM_EVENT9("Custom Event 9", "CustEvent9", 99),
    CUSTOM_EVENT10("Custom Event 10", "CustEvent10", 100),
    
    // Activity-level events
    ACTIVITY_START("Helper Start Activity", null, 0),
    ACTIVITY_PAUSE("Helper Pause Activity", null, 0),
    ACTIVITY_RESUME("Helper Resume Activity", null, 0),
    ACTIVITY_STOP("Helper Stop Activity", null, 0),
    ACTIVITY_DESTROYED("Helper Event", null, 0),
    ;

    private final String _name;
    private final String _shortName;
    /**
     * Not unique: several helper entries use 0, and APP_URL_CLICK and FOLIO_URL_CLICK both use 31,
     * so getKey can return the same string for different entries.
     */
    private final int _index;

    /**
     * Holds only article and overlay entries. Download, purchase, FOLIO_LOADED and
     * FOLIO_VIDEO_SEGMENT are left out despite their FOLIO_ prefix. It is initialized after all
     * constants exist, which EnumSet.of needs.
     */
    private static EnumSet<TrackEventType> folioRelatedEvents = EnumSet.of(FOLIO_AD_VIEW,
            FOLIO_AUDIO_START, FOLIO_AUDIO_STOP, FOLIO_CONTENT_BROWSE, FOLIO_CONTENT_VIEW,
            FOLIO_EDIT_VIEW, FOLIO_OVERLAY_START, FOLIO_OVERLAY_STOP, FOLIO_SOCIAL_SHARE,
            FOLIO_URL_CLICK, FOLIO_VIDEO_PAUSE, FOLIO_VIDEO_START, FOLIO_VIDEO_STOP,
            FOLIO_VIDEO_RESUME);

    private TrackEventType(String name, String shortName, int index) {
        this._name = name;
        this._shortName = shortName;
        this._index = index;
    }

    /**
     * A plain membership test against the set above; a null argument gives false rather than an
     * exception.
     */
    public static boolean isFolioRelatedEvent(TrackEventType trackingEvent) {
        return folioRelatedEvents.contains(trackingEvent);
    }

    /**
     * Returns the display name, not the constant name, so valueOf cannot parse this result back
     * into the entry.
     */
    public String toString() {
        return _name;
    }

    public int getIndex() {
        return _index;
    }

    /**
     * Builds the key from the index; for example, FOLIO_PURCHASE_COMPLETE with index 7 gives
     * "event7".
     */
    public String getKey() {
        return "event" + _index;
    }

    /**
     * May return null for helper entries; other short names come back exactly as declared,
     * including any trailing spaces.
     */
    public String getShortEventName() {
        return _shortName;
    }
}
