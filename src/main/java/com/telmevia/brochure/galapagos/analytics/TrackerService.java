/*
 * Builds analytics TrackEvent objects from app, device and current folio state, then queues them
 * to a background HandlerThread, which dispatches them through a signal to the injected
 * OmnitureTracker. Setup is lazy: the first tracking call reads an analytics account id from
 * settings and caches whether one exists. When it does, that call starts the thread, creates the
 * signal and fills the per-publication fields that getBasicEvent copies into every event. The
 * folio setters hold the current folio and article, which folio-related events read. Activity
 * lifecycle callbacks, registered in the constructor, produce activity events and record whether
 * the folio activity is being recreated for a configuration change.
 */
package com.telmevia.brochure.galapagos.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.configuration.SettingsService;
import com.telmevia.brochure.galapagos.foliomodel.LayoutType;
import com.telmevia.brochure.galapagos.foliomodel.SupportedOrientations;
import com.telmevia.brochure.galapagos.foliomodel.parser.OverlayType;
import com.telmevia.brochure.galapagos.model.Folio;
import com.telmevia.brochure.galapagos.model.Orientation;
import com.telmevia.brochure.galapagos.signal.SignalFactory;
import com.telmevia.brochure.galapagos.utils.ConfigurationUtils;
import com.telmevia.brochure.galapagos.utils.DeviceUtils;
import com.telmevia.brochure.galapagos.utils.NetworkUtils;
import com.telmevia.brochure.galapagos.utils.Version;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 *
 * Foundation TrackingService
 *
 * Builds track events and dispatches them to the registered trackers on a background thread.
 *
 */
@Singleton
public class TrackerService implements Handler.Callback, Application.ActivityLifecycleCallbacks
{
    /**
     * Incoming video times are in milliseconds and integer division truncates them, so 90500 ms
     * becomes 90 seconds.
     */
    private static final int MILLISECONDS_IN_SECOND = 1000;
    /**
     * This is the only message code handleMessage acts on; any other code makes it return false.
     */
    public static final int TRACK_EVENT_MESSAGE = 1;
    private static final String TRACKER_SERVICE_THREAD = "TrackerService Thread";

    /**
     * Tri-state: null until the first check, then cached for the life of this instance, so the
     * settings are read only once.
     */
    private Boolean _analyticsEnabled = null;
    /**
     * The thread and handler are created together on the first enabled call; a non-null _handler
     * is what marks that setup has already run.
     */
    private HandlerThread _thread;
    private Handler _handler;
    /**
     * Created during lazy setup and holds the trackers that receive every dispatched event.
     */
    private SignalFactory.SignalImpl<TrackEvent> _eventSignal;
    /**
     * These injected fields are filled after construction, so they are usable only from the first
     * tracking call onward.
     */
    @Inject SettingsService _settingsService;
    @Inject SignalFactory _signalFactory;
    @Inject OmnitureTracker _defaultTracker;
    @Inject DeviceUtils _deviceUtils;
    @Inject NetworkUtils _networkUtils;

    //------------------------------------------------------------------------------------------------------------
    // Private properties.

    // Account related information.
    private String _publicationId;
    private String _segmentId;
    private String _visitorId;
    private String _reportSuiteId;
    private String _trackerServer;

    // Publication related information.
    private String _appVersion;
    private String _osVersions;
    private String _viewerVersion;
    private AnalyticsMarketPlace _distributionChannel;
    private AnalyticsMarketPlace _marketplace;
    private ViewerType _viewerType;
    private String _charSet;
    private String _currencyCode;

    //Folio related information
    private String _folioId;
    private String _folioName;
    private String _subscriberId;
    private String _subscriberType;
    private String _contentTitle;
    /**
     * Set by trackFolioContentView and read both by folio events and by
     * trackFolioOverlayStartedAtCurrentPosition.
     */
    private int _screenIndex;
    /**
     * Set by setArticleInformation; copied into folio events as the stack id string.
     */
    private int _stackIndex;
    private PurchaseType _entitlementCategory;
    /**
     * Chooses between FOLIO_AD_VIEW and FOLIO_EDIT_VIEW and between adTitle and stackTitle.
     */
    private boolean _isStackAd;
    private LayoutType _folioLayoutType;

    private SupportedOrientations _folioSupportedOrientations;
    /**
     * True from a configuration-changing stop of the folio activity until that activity's next
     * resume.
     */
    private boolean _folioActivityChangingConfiguration;

    //------------------------------------------------------------------------------------------------------------
    // Constructors.

    /** Construct a TrackerService instance. */
    @Inject
    public TrackerService()
    {
        // Registering here means lifecycle events reach this instance from construction onward,
        // before any tracking call has run setup.
        MainApplication.getApplication().registerActivityLifecycleCallbacks(this);
    }

    /** Check to see if analytics is enabled and create and init needed classes. */
    private boolean checkAnalyticsEnabledAndInitIfNeeded()
    {
        //Check to see if analytics is enabled.
        if (_analyticsEnabled == null)
            _analyticsEnabled = checkAnalyticsEnabled();

        //If this service isn't enable just return.
        if (_analyticsEnabled == false)
            return false;

        //Make sure that a thread is available to process messages.
        if (_handler == null)
        {
            // The thread is started before getLooper, because HandlerThread returns no looper for
            // a thread that has not started; getLooper then waits until the looper is ready.
            _thread = new HandlerThread(TRACKER_SERVICE_THREAD);
            _thread.start();
            Looper looper = _thread.getLooper();
            // Passing this as the callback routes every message sent through _handler to
            // handleMessage on the background thread.
            _handler = new Handler(looper, this);

            //Create event signal and add the configured trackers.
            _eventSignal = _signalFactory.createSignal();
            // The injected default tracker is the only tracker the shown code adds to the signal.
            _eventSignal.add(_defaultTracker);

            // Runs only inside this branch, so the shared publication fields are filled once, on
            // the first enabled call.
            initTrackerServiceProperties();
        }

        // Returning true tells the caller that _handler and _eventSignal are ready for use.
        return true;
    }

    /** Check to see if analytics is enabled by checking to see if the account id is supplied in the settings. */
    private Boolean checkAnalyticsEnabled()
    {
        // The same key is later used as the report suite id. Any non-null value, even a blank one,
        // enables analytics; a blank value is later trimmed and leaves only the base report suite.
        String accountId = _settingsService.getString("Analytics/AccountId");

        if (accountId == null)
            return false;
        return true;
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        // This runs on the background thread. A message can only exist after setup has run, so
        // this check passes and does no work.
        if (!checkAnalyticsEnabledAndInitIfNeeded())
            return false;

        if (msg.what == TRACK_EVENT_MESSAGE)
        {
            // Every message of this kind queued in this class carries a TrackEvent as obj.
            TrackEvent event = (TrackEvent)msg.obj;
            // The signal hands the event to each tracker that was added to it.
            _eventSignal.dispatch(event);
            return true;
        }

        return false;
    }

    /** Initialize TrackerService properties that will be the same for every tracking event. */
    private void initTrackerServiceProperties()
    {
        //Get marketplace.
        AnalyticsMarketPlace marketplace = AnalyticsMarketPlace.getAnalyticsMarketplace(_settingsService.getMarketplace());

        //Set up publication related information.
        String reportSuiteId = _settingsService.getString("Analytics/AccountId");

        // Surrounding spaces are trimmed. A missing id becomes "", which setReportSuiteId treats
        // as empty, so only the base id is kept.
        if (reportSuiteId != null)
            setReportSuiteId(reportSuiteId.trim());
        else
            setReportSuiteId("");

        // When no segment id is configured, _segmentId stays null and events carry null.
        String segmentId = _settingsService.getString("Analytics/SegmentId");

        if (segmentId != null)
            setSegmentId(segmentId.trim());

        Context context = MainApplication.getAppContext();

        String publicationId = _settingsService.getString("Analytics/PublicationId");
        // With no configured publication id, the app's package name is used instead.
        if (publicationId == null)
            publicationId = context.getPackageName();

        setPublicationId(publicationId.trim());

        PackageManager packageManager = context.getPackageManager();
        // The platform returns the name of the app's installer, or null when none is recorded;
        // that value is mapped to a distribution channel.
        String installerPackage = packageManager.getInstallerPackageName(context.getPackageName());
        AnalyticsMarketPlace distributionChannel = AnalyticsMarketPlace.getDistributionChannel(installerPackage);

        // The viewer type follows ConfigurationUtils' development-build check.
        if (ConfigurationUtils.isDevelopmentBuild(context))
            setViewerType(ViewerType.DEVELOPMENT);
        else
            setViewerType(ViewerType.DISTRIBUTION);

        //Get version info.
        setAppVersion(_deviceUtils.getMarketingVersion());
        setOsVersion(Build.VERSION.RELEASE + "");

        setDistributionChannel(distributionChannel);
        setMarketplace(marketplace);
        setViewerVersion(MainApplication.VIEWER_VERSION);
        // Using the device id as the visitor id gives every event from one device the same
        // visitor.
        setVisitorId(_deviceUtils.getDeviceId());
        // The character set, currency and tracker server are fixed values applied to every event.
        setCharSet("UTF-8");
        setCurrencyCode("USD");

        setTrackerServer("dps.sc.omtrdc.net");
    }

    //------------------------------------------------------------------------------------------------------------
    // Private Activity-related methods, called from the activity lifecycle callbacks.

    /** Track when an activity is started. */
    private boolean trackActivityStarted(Activity activity)
    {
        // When analytics is disabled, the method returns false before touching _networkUtils or
        // _handler, both of which may be unset.
        if (!checkAnalyticsEnabledAndInitIfNeeded())
            return false;

        //Update network before querying status for this event.
        _networkUtils.updateNetworkInfo();

        // A null activity produces no event, and the method returns false.
        if (activity != null)
        {
            TrackEvent event = getBasicEvent(TrackEventType.ACTIVITY_START);
            event.activity = activity;
            event.activityClassName = activity.getLocalClassName();
            // The event is queued with the Activity itself attached and is dispatched later on the
            // background thread.
            Message msg = _handler.obtainMessage(TRACK_EVENT_MESSAGE, event);
            return _handler.sendMessage(msg);
        }

        return false;
    }

    /** Track when an activity is paused. */
    private boolean trackActivityPaused(Activity activity)
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded())
            return false;

        // Unlike trackActivityStarted, this path has no null check on activity.
        TrackEvent event = getBasicEvent(TrackEventType.ACTIVITY_PAUSE);
        event.activity = activity;
        event.activityClassName = activity.getLocalClassName();

        Message msg = _handler.obtainMessage(TRACK_EVENT_MESSAGE, event);
        return _handler.sendMessage(msg);
    }

    /** Track when an activity is resumed. */
    private boolean trackActivityResumed(Activity activity)
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded())
            return false;

        TrackEvent event = getBasicEvent(TrackEventType.ACTIVITY_RESUME);
        event.activity = activity;
        event.activityClassName = activity.getLocalClassName();

        Message msg = _handler.obtainMessage(TRACK_EVENT_MESSAGE, event);
        return _handler.sendMessage(msg);
    }

    /** Track when an activity is stopped. */
    private boolean trackActivityStopped(String activityClassName, boolean isChangingConfigurations)
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded())
            return false;

        // Stop and destroy events carry only the class name and the configuration-change flag, not
        // the Activity.
        TrackEvent event = getBasicEvent(TrackEventType.ACTIVITY_STOP);
        event.activityClassName = activityClassName;
        event.isChangingConfigurations = isChangingConfigurations;

        Message msg = _handler.obtainMessage(TRACK_EVENT_MESSAGE, event);
        return _handler.sendMessage(msg);
    }

    /** Track when an activity is destroyed. */
    private boolean trackActivityDestroyed(String activityClassName, boolean isChangingConfigurations)
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded())
            return false;

        // The values are read by the lifecycle callback on the calling thread before this method
        // runs.
        TrackEvent event = getBasicEvent(TrackEventType.ACTIVITY_DESTROYED);
        event.activityClassName = activityClassName;
        event.isChangingConfigurations = isChangingConfigurations;

        Message msg = _handler.obtainMessage(TRACK_EVENT_MESSAGE, event);
        return _handler.sendMessage(msg);
    }

    /** Get the analytics orientation for the beginning of the track event. */
    private AnalyticsOrientation getOrientation(Boolean requestFolioOrientation)
    {
        // Rotation is matched as the codes 0 to 3. Any other code, or a default orientation that
        // is neither portrait nor landscape, leaves the result as OTHER.
        int currentRotation = _deviceUtils.getCurrentRotation();
        Orientation defaultOrientation = _deviceUtils.getDefaultOrientation();
        AnalyticsOrientation retVal = AnalyticsOrientation.OTHER;

        //Does the device need special handling for orientation.
        boolean specialCaseDevice = Build.MANUFACTURER.equals("Amazon") && !Build.MODEL.equals("Kindle Fire") && !Build.MODEL.equals("KFOT");

        //Main logic to obtain the orientation to become started with.
        if (defaultOrientation == Orientation.PORTRAIT)
        {
            // On portrait-default devices, code 0 maps to PORTRAIT and code 2 to PORTRAIT_FLIPPED.
            // Codes 1 and 3 map to landscape, depending on the special case.
            switch (currentRotation)
            {
                case 0:
                    retVal = AnalyticsOrientation.PORTRAIT;
                    break;

                case 1:
                    if (specialCaseDevice)
                        retVal = AnalyticsOrientation.LANDSCAPE_FLIPPED;
                    else
                        retVal = AnalyticsOrientation.LANDSCAPE;
                    break;

                case 2:
                    retVal = AnalyticsOrientation.PORTRAIT_FLIPPED;
                    break;

                case 3:
                    if (specialCaseDevice)
                        retVal = AnalyticsOrientation.LANDSCAPE;
                    else
                        retVal = AnalyticsOrientation.LANDSCAPE_FLIPPED;
                    break;
            }
        }
        else if (defaultOrientation == Orientation.LANDSCAPE)
        {
            // On landscape-default devices each code maps one quarter-step over: 0 to LANDSCAPE, 1
            // to PORTRAIT, 2 to LANDSCAPE_FLIPPED and 3 to PORTRAIT_FLIPPED, with no special case.
            switch (currentRotation)
            {
                case 0:
                    retVal = AnalyticsOrientation.LANDSCAPE;
                    break;

                case 1:
                    retVal = AnalyticsOrientation.PORTRAIT;
                    break;

                case 2:
                    retVal = AnalyticsOrientation.LANDSCAPE_FLIPPED;
                    break;

                case 3:
                    retVal = AnalyticsOrientation.PORTRAIT_FLIPPED;
                    break;
            }
        }

        //If folio orientation they wants the orientation request to take into account what is allowed.
        if (requestFolioOrientation)
            retVal = AnalyticsEventHelper.getOrientationForFolio(_folioSupportedOrientations, retVal);

        // For folio events the value has been passed through getOrientationForFolio with the
        // orientations from the last setFolio call, so it can differ from the raw device
        // orientation.
        return retVal;
    }

    /** Send a track event to be process by the registered trackers. */
    private boolean sendTrackEvent(TrackEvent event)
    {
        // Every public track method ends here. The result is Handler.sendMessage's, which is false
        // when the looper is quitting.
        if (!checkAnalyticsEnabledAndInitIfNeeded())
            return false;

        Message msg = _handler.obtainMessage(TRACK_EVENT_MESSAGE, event);
        return _handler.sendMessage(msg);
    }

    /** create a basic TrackEvent populated with the specified event type. */
    TrackEvent getBasicEvent(TrackEventType eventType)
    {
        TrackEvent event = new TrackEvent(eventType);
        // This one flag decides both the folio-adjusted orientation and whether the current folio
        // fields are copied below.
        Boolean requestFolioOrientation = TrackEventType.isFolioRelatedEvent(eventType);

        event.publicationId = _publicationId;
        event.segmentId = _segmentId;
        event.visitorId = _visitorId;
        event.viewerVersion = _viewerVersion;
        event.applicationVersion = _appVersion;
        event.osVersion = _osVersions;
        event.marketplace = _marketplace;
        event.distributionChannel = _distributionChannel;
        event.viewerType = _viewerType;
        event.currencyCode = _currencyCode;
        event.charSet = _charSet;
        event.reportSuiteId = _reportSuiteId;
        event.trackerServer = _trackerServer;
        // Online status is read when the event is built on the caller's thread, not when it is
        // dispatched.
        event.networkStatus = _networkUtils.isOnline() ? NetworkStatus.ONLINE : NetworkStatus.OFFLINE;
        event.orientation = getOrientation(requestFolioOrientation);


        if (requestFolioOrientation)
        {
            // Indices become strings, so a stack index of 3 gives "3". Before any setter runs, the
            // int default 0 gives "0".
            event.stackId = String.valueOf(_stackIndex);
            event.folioFulfillmentId = _folioId;
            event.folioName = _folioName;
            event.screenId = String.valueOf(_screenIndex);
            event.purchaseType = _entitlementCategory;
            event.subscriberId = _subscriberId;
            event.subscriberType = _subscriberType;
            event.contentTitle = _contentTitle;
            event.folioLayoutType = _folioLayoutType;
            event.folioSupportedOrientations = _folioSupportedOrientations;



            // The content title goes into exactly one of adTitle or stackTitle. For ads it already
            // carries the "AD: " prefix added by setArticleInformation.
            if (_isStackAd)
                event.adTitle = _contentTitle;
            else
                event.stackTitle = _contentTitle;
        }

        return event;
    }

    /** This is used as the base event for overlay tracking events. */
    TrackEvent getBasicOverlayEvent(TrackEventType eventType, String overlayName, OverlayType overlayType)
    {
        // Engagement defaults to USER_INITIATED here; trackFolioOverlayStarted overwrites it with
        // its argument.
        TrackEvent event = getBasicEvent(eventType);

        event.overlayName = overlayName;
        event.overlayType = overlayType;
        event.engagementType = EngagementType.USER_INITIATED;

        return event;
    }

    //------------------------------------------------------------------------------------------------------------
    // Public methods.

    /** Set the publication id. */
    public void setPublicationId(String publicationId)
    {
        _publicationId = publicationId;
    }

    /** Set the segment id. */
    public void setSegmentId(String segmentId)
    {
        _segmentId = segmentId;
    }

    /** Set the visitor id. */
    public void setVisitorId(String visitorId)
    {
        _visitorId = visitorId;
    }

    /** Set the viewer version. */
    public void setViewerVersion(Version version)
    {
        // The version is stored as its toString text, so a null version cannot be passed.
        _viewerVersion = version.toString();
    }

    /** Set the app version. */
    public void setAppVersion(String appVersion)
    {
        _appVersion = appVersion;
    }

    /** Set the OS version. */
    public void setOsVersion(String osVersion)
    {
        _osVersions = osVersion;
    }

    /** Set the distribution channel. */
    public void setDistributionChannel(AnalyticsMarketPlace distributionChannel)
    {
        _distributionChannel = distributionChannel;
    }

    /** Set the marketplace. */
    public void setMarketplace(AnalyticsMarketPlace marketplace)
    {
        _marketplace = marketplace;
    }

    public void setViewerType(ViewerType viewerType)
    {
        _viewerType = viewerType;
    }

    public void setCharSet(String charSet)
    {
        _charSet = charSet;
    }

    public void setCurrencyCode(String currencyCode)
    {
        _currencyCode = currencyCode;
    }

    /** Set the report suite id; the given id is appended to the base report suite. */
    public void setReportSuiteId(String reportSuiteId)
    {
        // Each call resets to the fixed base first, so calls never accumulate. "abc" gives the
        // base plus ",abc", and null or "" gives the base alone.
        _reportSuiteId = "adp.sj.sec";

        if (reportSuiteId != null && reportSuiteId.length() > 0)
            _reportSuiteId += "," + reportSuiteId;
    }

    public void setTrackerServer(String trackerServer)
    {
        _trackerServer = trackerServer;
    }

    /**
     * Only folio-level fields change here; the article title, stack index and ad flag keep their
     * values until setArticleInformation is called again.
     */
    public void setFolio(String folioId, String folioName, PurchaseType purchaseType, String subscriberId, String subscriberType, SupportedOrientations folioSupportedOrientations)
    {
        _folioId = folioId;
        _folioName = folioName;
        _entitlementCategory = purchaseType;
        _subscriberId = subscriberId;
        _subscriberType = subscriberType;
        _folioSupportedOrientations = folioSupportedOrientations;
    }

    /** Set the folio article information. */
    public void setArticleInformation(String title, Boolean isStackAd, int stackIndex, LayoutType layoutType)
    {
        // An ad title "Spring" is stored as "AD: Spring"; other titles are stored as given.
        if (isStackAd)
            _contentTitle = "AD: " + title;
        else
            _contentTitle = title;

        _isStackAd = isStackAd;
        _stackIndex = stackIndex;
        _folioLayoutType = layoutType;
    }

    /** Track folio content views for ad and content stacks. */
    public boolean trackFolioContentView(int screenIndex)
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded())
            return false;

        // The index is stored before the event is built, so getBasicEvent copies it as screenId
        // and later overlay calls at the current position reuse it.
        _screenIndex = screenIndex;
        TrackEvent event = getBasicEvent(TrackEventType.FOLIO_CONTENT_VIEW);

        // A second type is added to the event's type list next to FOLIO_CONTENT_VIEW, chosen by
        // the current article's ad flag.
        if (_isStackAd)
            event.eventTypes.add(TrackEventType.FOLIO_AD_VIEW);
        else
            event.eventTypes.add(TrackEventType.FOLIO_EDIT_VIEW);

        return sendTrackEvent(event);
    }

    public boolean trackFolioPurchase(TrackEventType trackEventType, PurchaseType purchaseType, String productId, String folioId, String folioName, String amountPurchased)
    {
        // The thirteen nulls fill screen id, stack id, stack name and the ten custom values.
        return trackFolioPurchaseExtra(trackEventType, purchaseType, productId, folioId, folioName, amountPurchased, null, null, null, null, null, null, null, null, null, null, null, null, null);
    }

    public boolean trackFolioPurchaseExtra(TrackEventType trackEventType, PurchaseType purchaseType, String productId, String folioId, String folioName, String amountPurchased, String screenId,
                                           String stackId, String stackName, String custom1, String custom2, String custom3, String custom4, String custom5, String custom6, String custom7, String custom8, String custom9, String custom10)
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded())
            return false;

        TrackEvent event = getBasicEvent(trackEventType);
        event.purchaseType = purchaseType;
        event.productId = productId;
        // These assignments replace any stack, screen and folio values getBasicEvent copied for
        // folio-related types, even when the new value is null.
        event.screenId = screenId;
        event.stackId = stackId;
        event.stackTitle = stackName;
        event.folioFulfillmentId = folioId;
        event.folioName = folioName;
        event.formattedPrice = amountPurchased;

        event.custom1 = custom1;
        event.custom2 = custom2;
        event.custom3 = custom3;
        event.custom4 = custom4;
        event.custom5 = custom5;
        event.custom6 = custom6;
        event.custom7 = custom7;
        event.custom8 = custom8;
        event.custom9 = custom9;
        event.custom10 = custom10;

        return sendTrackEvent(event);
    }

    public boolean trackCustom(TrackEventType trackEventType, String productId, String folioName, String amountPurchased, String screenId,
                               String stackId, String stackName, String custom1, String custom2, String custom3, String custom4, String custom5, String custom6, String custom7, String custom8, String custom9, String custom10)
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded())
            return false;

        // This works like trackFolioPurchaseExtra, except that purchase type and folio id are left
        // as getBasicEvent set them.
        TrackEvent event = getBasicEvent(trackEventType);
        event.productId = productId;
        event.screenId = screenId;
        event.stackId = stackId;
        event.stackTitle = stackName;
        event.folioName = folioName;
        event.formattedPrice = amountPurchased;

        event.custom1 = custom1;
        event.custom2 = custom2;
        event.custom3 = custom3;
        event.custom4 = custom4;
        event.custom5 = custom5;
        event.custom6 = custom6;
        event.custom7 = custom7;
        event.custom8 = custom8;
        event.custom9 = custom9;
        event.custom10 = custom10;

        return sendTrackEvent(event);
    }

    public boolean trackFolioDownloadStarted(String folioID, String folioName, PurchaseType purchaseType, String subscriberId, String subscriberType)
    {
        // A null or empty folio id yields no event and false; the other arguments are not checked.
        if (!checkAnalyticsEnabledAndInitIfNeeded() || folioID == null || folioID.isEmpty())
            return false;

        TrackEvent event = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_START);
        event.folioFulfillmentId = folioID;
        event.folioName = folioName;
        event.purchaseType = purchaseType;
        event.subscriberId = subscriberId;
        event.subscriberType = subscriberType;

        return sendTrackEvent(event);
    }

    public boolean trackFolioDownloadFailed(Folio folio, AnalyticsFolioDownloadErrorType downloadFailureType)
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded() || folio == null || downloadFailureType == null)
            return false;

        TrackEvent event = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_FAIL);
        event.folioFulfillmentId = folio.getId();
        event.folioName = folio.getIssueId();
        event.errorType = downloadFailureType;
        // The purchase type is derived from the folio's download entitlement type, not from the
        // stored folio state.
        event.purchaseType = PurchaseType.getPurchaseType(folio.getDownloadEntitlementType());
        event.subscriberId = folio.getSubscriberId();
        event.subscriberType = folio.getSubscriberType();

        return sendTrackEvent(event);
    }

    public boolean trackFolioDownloadRecoverableError(Folio folio, AnalyticsFolioDownloadErrorType downloadFailureType)
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded() || folio == null || downloadFailureType == null)
            return false;

        TrackEvent event = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_RECOVERABLE_ERROR);
        event.folioFulfillmentId = folio.getId();
        event.folioName = folio.getIssueId();
        event.errorType = downloadFailureType;
        event.purchaseType = PurchaseType.getPurchaseType(folio.getDownloadEntitlementType());
        event.subscriberId = folio.getSubscriberId();
        event.subscriberType = folio.getSubscriberType();

        return sendTrackEvent(event);
    }

    /**
     * Only the folio id is added; name, purchase and subscriber fields keep whatever getBasicEvent
     * set.
     */
    public boolean trackFolioDownloadResume(String folioID)
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded() || folioID == null || folioID.isEmpty())
            return false;

        TrackEvent event = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_RESUME);
        event.folioFulfillmentId = folioID;

        return sendTrackEvent(event);
    }

    public boolean trackFolioDownloadCancelled(Folio folio)
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded() || folio == null)
            return false;

        TrackEvent event = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_CANCEL);
        event.folioFulfillmentId = folio.getId();
        event.folioName = folio.getIssueId();
        event.purchaseType = PurchaseType.getPurchaseType(folio.getDownloadEntitlementType());
        event.subscriberId = folio.getSubscriberId();
        event.subscriberType = folio.getSubscriberType();

        return sendTrackEvent(event);
    }

    public boolean trackFolioDownloadPause(Folio folio, AnalyticsFolioDownloadPathingState pathingState)
    {
        // The pathing state is not checked and may be stored as null.
        if (!checkAnalyticsEnabledAndInitIfNeeded() || folio == null)
            return false;

        TrackEvent event = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_PAUSE);
        event.folioFulfillmentId = folio.getId();
        event.folioName = folio.getIssueId();
        event.downloadState = pathingState;
        event.purchaseType = PurchaseType.getPurchaseType(folio.getDownloadEntitlementType());
        event.subscriberId = folio.getSubscriberId();
        event.subscriberType = folio.getSubscriberType();

        return sendTrackEvent(event);
    }

    /**
     * The entitlement category is stored as the event's purchase type.
     */
    public boolean trackFolioDownloadCompleted(String folioID, String folioName, PurchaseType entitlementCategory, String subscriberId, String subscriberType)
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded() || folioID == null || folioID.isEmpty())
            return false;

        TrackEvent event = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_COMPLETE);
        event.folioFulfillmentId = folioID;
        event.folioName = folioName;
        event.purchaseType = entitlementCategory;
        event.subscriberId = subscriberId;
        event.subscriberType = subscriberType;

        return sendTrackEvent(event);
    }

    /** Overlay views are not tracked; always returns false. */
    public boolean trackFolioOverlayView(String overlayName, OverlayType overlayType, int stackId, int screenIndex)
    {
        // This still runs lazy setup as a side effect, even though no event is sent.
        if (!checkAnalyticsEnabledAndInitIfNeeded())
            return false;

        return false;
    }

    public boolean trackFolioOverlayStartedAtCurrentPosition(String overlayName, OverlayType overlayType)
    {
        // This uses the stored indices. After setArticleInformation with stack 5 and
        // trackFolioContentView(2), the event carries stack "5" and screen "2".
        return trackFolioOverlayStarted(overlayName, overlayType, _stackIndex, _screenIndex, EngagementType.USER_INITIATED, null, null);
    }

    public boolean trackFolioOverlayStarted(String overlayName, OverlayType overlayType, int stackId, int screenIndex, EngagementType engagementType, String triggeringOverlayId, OverlayType triggeringOverlayType)
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded())
            return false;

        TrackEvent event = getBasicOverlayEvent(TrackEventType.FOLIO_OVERLAY_START, overlayName, overlayType);
        event.stackId = String.valueOf(stackId);
        event.screenId = String.valueOf(screenIndex);
        // This replaces the USER_INITIATED default set by getBasicOverlayEvent.
        event.engagementType = engagementType;
        event.triggeringOverlayId = triggeringOverlayId;
        event.triggeringOverlayType = triggeringOverlayType;

        return sendTrackEvent(event);
    }

    public boolean trackFolioOverlayStopped(String overlayName, OverlayType overlayType)
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded())
            return false;

        TrackEvent event = getBasicOverlayEvent(TrackEventType.FOLIO_OVERLAY_STOP, overlayName, overlayType);
        return sendTrackEvent(event);
    }

    public void trackFolioVideoOverlayStarted(String overlayName, int stackId, int screenIndex, int length, int offsetTime)
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded())
            return;

        TrackEvent event = getBasicOverlayEvent(TrackEventType.FOLIO_VIDEO_START, overlayName, OverlayType.VIDEO);
        event.stackId = String.valueOf(stackId);
        event.screenId = String.valueOf(screenIndex);
        // For example, a length of 125999 ms and an offset of 999 ms become 125 and 0 seconds.
        event.videoLength = length / MILLISECONDS_IN_SECOND;
        event.videoOffset = offsetTime / MILLISECONDS_IN_SECOND;

        sendTrackEvent(event);
    }

    public void trackFolioVideoOverlayStopped(String overlayName, int stackId, int screenIndex, int offsetTime)
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded())
            return;

        TrackEvent event = getBasicOverlayEvent(TrackEventType.FOLIO_VIDEO_STOP, overlayName, OverlayType.VIDEO);
        event.stackId = String.valueOf(stackId);
        event.screenId = String.valueOf(screenIndex);
        event.videoOffset = offsetTime / MILLISECONDS_IN_SECOND;

        sendTrackEvent(event);
    }

    public void trackFolioVideoOverlayPaused(String overlayName, int stackId, int screenIndex, int offsetTime)
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded())
            return;

        TrackEvent event = getBasicOverlayEvent(TrackEventType.FOLIO_VIDEO_PAUSE, overlayName, OverlayType.VIDEO);
        event.stackId = String.valueOf(stackId);
        event.screenId = String.valueOf(screenIndex);
        event.videoOffset = offsetTime / MILLISECONDS_IN_SECOND;

        sendTrackEvent(event);
    }

    public void trackFolioVideoOverlayResumed(String overlayName, int stackId, int screenIndex, int offsetTime)
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded())
            return;

        TrackEvent event = getBasicOverlayEvent(TrackEventType.FOLIO_VIDEO_RESUME, overlayName, OverlayType.VIDEO);
        event.stackId = String.valueOf(stackId);
        event.screenId = String.valueOf(screenIndex);
        event.videoOffset = offsetTime / MILLISECONDS_IN_SECOND;

        sendTrackEvent(event);
    }

    public boolean trackURLClicks(String url, UrlDestination urlType, String overlayName, OverlayType overlayType)
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded())
            return false;

        TrackEventType eventType = TrackEventType.FOLIO_URL_CLICK;
        // An APPLICATION overlay yields APP_URL_CLICK; every other overlay type, including null,
        // yields FOLIO_URL_CLICK.
        if (overlayType == OverlayType.APPLICATION)
            eventType = TrackEventType.APP_URL_CLICK;

        TrackEvent event = getBasicEvent(eventType);
        event.url = url;
        event.urlDestination = urlType;
        event.overlayName = overlayName;
        event.overlayType = overlayType;

        return sendTrackEvent(event);
    }

    /**
     * True only between a configuration-changing stop of the folio activity and its next resume.
     */
    public boolean isFolioActivityRecreatedDueToChangingConfiguration()
    {
        return _folioActivityChangingConfiguration;
    }

    //------------------------------------------------------------------------------------------------------------
    // Activity Lifecycle Callbacks.

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
        // Do nothing for this one.
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
        // The name and flag are read here, in the callback, and passed as values to the tracking
        // method.
        trackActivityDestroyed(activity.getLocalClassName(), activity.isChangingConfigurations());
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
        // When analytics is disabled, pause, resume and start callbacks still arrive but send
        // nothing.
        trackActivityPaused(activity);
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
        trackActivityResumed(activity);
        // The folio activity is recognised by its local class name. Resuming clears the flag,
        // because any recreation has then finished.
        if (activity.getLocalClassName().equals("folioview.FolioActivity"))
            _folioActivityChangingConfiguration = false;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {
        // Do nothing for this one.
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
        trackActivityStarted(activity);
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
        trackActivityStopped(activity.getLocalClassName(), activity.isChangingConfigurations());
        // The flag is set from the stop, so a stop during a configuration change makes
        // isFolioActivityRecreatedDueToChangingConfiguration true until the recreated activity
        // resumes.
        if (activity.getLocalClassName().equals("folioview.FolioActivity"))
            _folioActivityChangingConfiguration = activity.isChangingConfigurations();
    }
}
