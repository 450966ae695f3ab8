/*
 * Provides a WebView base for folio content that shares touch input with a central gesture
 * detector and loads its URI on demand for a lifecycle delegate. Each ACTION_DOWN resets gesture
 * state and keeps a copy of the down event. Events then go to the central detector until the
 * target becomes WEBVIEW; at that point the stored down is replayed into WebView ahead of the
 * rest. loadContent, reloadContent, forceNextReload and unloadContent use _hasLoaded so a URL
 * loads once until it is reset, and they report readiness to the delegate. A subclass must assign
 * _lifecycleDelegate before these run.
 */
package com.telmevia.brochure.galapagos.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.content.IContent;
import com.telmevia.brochure.galapagos.content.delegates.IContentLifecycle;
import com.telmevia.brochure.galapagos.content.overlays.MotionEventCache;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.folioview.gesture.FolioViewGestureDetector;
import com.telmevia.brochure.galapagos.folioview.gesture.HasOnDoubleTapListener;
import com.telmevia.brochure.galapagos.folioview.gesture.HasOnGestureListener;
import com.telmevia.brochure.galapagos.folioview.gesture.OnGestureListener;
import com.telmevia.brochure.galapagos.folioview.gesture.VisibilityOverrider;
import com.telmevia.brochure.galapagos.jsapi.JsApiMediator;
import com.telmevia.brochure.galapagos.jsapi.ReadingApiMediator;
import com.telmevia.brochure.galapagos.signal.SignalFactory;
import com.telmevia.brochure.galapagos.utils.NetworkUtils;
import com.telmevia.brochure.galapagos.utils.UriUtils;
import com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor;
import com.telmevia.brochure.galapagos.web.DpsWebChromeClient;
import com.telmevia.brochure.galapagos.web.WebViewUtils;

import javax.inject.Inject;

@SuppressLint("SetJavaScriptEnabled")
public abstract class DpsAbstractWebView extends WebView implements VisibilityOverrider, MotionEventCache,
                                                                    IContent, HasOnGestureListener, HasOnDoubleTapListener {
  /**
   * Page that unloadContent loads to clear the current content.
   */
  public static final String RESET_URL = "about:blank";

  /**
   * The injected fields are filled by the application graph in the constructor and are null before
   * that call.
   */
  @Inject protected SignalFactory _signalFactory;
  @Inject protected FolioViewGestureDetector _centralGestureDetector;
  @Inject protected BackgroundExecutor _backgroundExecutor;
  @Inject protected NetworkUtils _networkUtils;
  @Inject WebViewUtils _webViewUtils;

  /**
   * Created in the constructor around this view; it is returned as both the gesture listener and
   * the double-tap listener.
   */
  protected OnGestureListener.SimpleOnGestureListener _localGestureListener = null;
  /**
   * Null until a subclass assigns it; loadContent, unloadContent and onCreateInputConnection
   * dereference it without a check.
   */
  protected IContentLifecycle _lifecycleDelegate = null;

  // When set, content is loaded in overview mode with a wide viewport.
  protected boolean _scaleContentToFit = true;
  /**
   * When set, loadContent clears the background and, on API 15 only, switches to a software layer.
   */
  protected boolean _useTransparentBackground = false;
  /**
   * When false, onTouchEvent rejects every event, so this view gets no part of any gesture.
   */
  protected boolean _userInteractionEnabled = true;

  /**
   * Loaded by loadContent only if UriUtils.isResolvableUri accepts it.
   */
  protected Uri _uri = null;

  /**
   * True once a loadUrl has been issued; while true, loadContent only re-reports readiness.
   */
  protected boolean _hasLoaded = false;
  /**
   * Records whether the stored down has been replayed into WebView for the current gesture; it is
   * reset on each DOWN so the replay happens at most once per gesture.
   */
  protected boolean _hasSentDownToWebView = false;
  protected GestureTarget _gestureTarget = GestureTarget.UNKNOWN;

  /**
   * Both events are private copies from MotionEvent.obtain that this view owns; resetGestureState
   * recycles them unless a retrieve call has already handed them off.
   */
  private MotionEvent _latestDownEvent = null;
  private MotionEvent _latestUpEvent = null;

  public DpsAbstractWebView(Context context, String uuid) {
    super(context);
    // Stays hidden until makeVisible runs, which onPageFinished calls.
    setVisibility(View.INVISIBLE);
    ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);
    // initViews uses _webViewUtils, so it has to run after injection.
    initViews(uuid);

    _localGestureListener = new DpsWebViewGestureListener(this);
  }

  @Override public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
    // While the view is on screen, force it to a software layer.
    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            && IContentLifecycle.LifecycleState.IN_VIEW == _lifecycleDelegate.getLifecycleState()) {
      // The two-argument View overload is used here, not this class's setLayerType(int).
      setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
    return super.onCreateInputConnection(outAttrs);
  }

  @Override public boolean onTouchEvent(MotionEvent motionEvent) {
    if (!_userInteractionEnabled) {
      return false;
    }

    int maskedAction = motionEvent.getActionMasked();

    // Rejecting a DOWN that another view has already claimed means Android sends the rest of this
    // gesture elsewhere.
    if (_centralGestureDetector.isDpsHandlingPointer() && (maskedAction == MotionEvent.ACTION_DOWN)) {
      // Another view is already handling this pointer
      return false;
    }

    if (maskedAction == MotionEvent.ACTION_POINTER_DOWN) {
      // a secondary touch event has occurred; the rest of the gesture
      // is routed to the central gesture detector
      _gestureTarget = GestureTarget.CENTRAL;
    }

    int[] screenLocation = new int[2];
    // Get position of this view relative to the screen.
    getLocationOnScreen(screenLocation);

    // A DOWN claims the shared pointer flag, and UP or CANCEL releases it, so another view can
    // start the next gesture.
    if (maskedAction == MotionEvent.ACTION_DOWN) {
      _centralGestureDetector.setDpsHandlingPointer(true);
      // The down copy is stored before routeEvent, and sendToCentral later rewrites the event in
      // place, so the copy keeps view-local coordinates.
      resetGestureState(motionEvent, screenLocation);
    } else if (maskedAction == MotionEvent.ACTION_UP) {
      // The up copy serves consumeSingleTap or retrieveLatestUpEventForConsumption; if neither
      // takes it, the next DOWN recycles it.
      _centralGestureDetector.setDpsHandlingPointer(false);
      // Keep a copy of the up event for later consumption.
      setLatestUpEvent(MotionEvent.obtain(motionEvent));

    } else if (maskedAction == MotionEvent.ACTION_CANCEL) {
      _centralGestureDetector.setDpsHandlingPointer(false);
    }

    DpsLog.d(DpsLogCategory.WEBVIEW, "TOUCH EVENT [%d] [%f, %f]; RAW:[%f, %f] Action=%d", motionEvent.hashCode(), motionEvent.getX(),
            motionEvent.getY(), motionEvent.getRawX(), motionEvent.getRawY(), maskedAction);
    DpsLog.d(DpsLogCategory.WEBVIEW, "SCROLL DETAILS sX=%d, sY=%d hSE=%d, hSO=%d; hSR=%d; vSE=%d, vSO=%d, vSR=%d", getScrollX(),
            getScrollY(), computeHorizontalScrollExtent(), computeHorizontalScrollOffset(), computeHorizontalScrollRange(),
            computeVerticalScrollExtent(), computeVerticalScrollOffset(), computeVerticalScrollRange());
    DpsLog.d(DpsLogCategory.WEBVIEW, "ABOUT TO SEND TO GT=%s", _gestureTarget);

    // Returning true for every routed event keeps the whole gesture coming to this view, even when
    // WebView itself does not handle the event.
    routeEvent(motionEvent);
    return true;
  }

  /**
   * Hands the stored copy, possibly null, to the caller and clears the field so resetGestureState
   * will not recycle it; the caller then owns it.
   */
  @Override public MotionEvent retrieveLatestDownEventForConsumption() {
    MotionEvent event = getLatestDownEvent();
    setLatestDownEvent(null);
    return event;
  }

  /**
   * Same hand-off as for the down event.
   */
  @Override public MotionEvent retrieveLatestUpEventForConsumption() {
    MotionEvent event = getLatestUpEvent();
    setLatestUpEvent(null);
    return event;
  }

  @Override public OnGestureListener getOnGestureListener() {
    return _localGestureListener;
  }

  @Override public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
    return _localGestureListener;
  }

  @Override public View getView() {
    return this;
  }

  @Override public IContentLifecycle getLifecycleDelegate() {
    return _lifecycleDelegate;
  }

  /**
   * Only the software and hardware types are applied; any other type, such as LAYER_TYPE_NONE,
   * leaves the layer unchanged and returns false.
   */
  @Override public boolean setLayerType(int layerType) {
    boolean success = true;
    switch (layerType) {
      case View.LAYER_TYPE_SOFTWARE:
      case View.LAYER_TYPE_HARDWARE:
        super.setLayerType(layerType, null);
        break;
      default:
        success = false;
    }
    return success;
  }

  @Override public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
    return 0;
  }

  @Override public boolean actingVisible() {
    return true;
  }

  /**
   * Allow classes to inject their own touch events for consumption
   */
  public void consumeTouchEvent(MotionEvent motionEvent) {
    // Calls WebView's own handler directly, skipping this class's routing.
    super.onTouchEvent(motionEvent);
  }

  public void consumeSingleTap() {
    // Replays the stored down and then the stored up, so WebView sees a complete tap.
    consumeTouchEvent(getLatestDownEvent());
    consumeTouchEvent(getLatestUpEvent());
  }

  public void consumeDownEvent() {
    // Skips the replay if routeEvent already sent this gesture's down, so WebView never receives
    // two downs.
    if (!_hasSentDownToWebView) {
      consumeTouchEvent(getLatestDownEvent());
      _hasSentDownToWebView = true;
    }
  }

  public boolean isUserInteractionEnabled() {
    return _userInteractionEnabled;
  }

  public GestureTarget getGestureTarget() {
    return _gestureTarget;
  }

  public void setGestureTarget(GestureTarget gestureTarget) {
    _gestureTarget = gestureTarget;
  }

  public MotionEvent getLatestDownEvent() {
    return _latestDownEvent;
  }

  /**
   * These getters expose the protected compute* scroll metrics to other classes.
   */
  public int getVerticalScrollExtent() {
    return computeVerticalScrollExtent();
  }

  public int getVerticalScrollOffset() {
    return computeVerticalScrollOffset();
  }

  public int getVerticalScrollRange() {
    return computeVerticalScrollRange();
  }

  public int getHorizontalScrollExtent() {
    return computeHorizontalScrollExtent();
  }

  public int getHorizontalScrollOffset() {
    return computeHorizontalScrollOffset();
  }

  public int getHorizontalScrollRange() {
    return computeHorizontalScrollRange();
  }

  public void onPageFinished() {
    makeVisible();
  }

  public boolean loadContent() {
    DpsLog.d(DpsLogCategory.WEBVIEW, "loadContent(). hasLoaded=%s for DpsAbstractWebView: %s", _hasLoaded, _uri);
    // Already loaded: readiness is re-reported and false is returned, with no settings reapplied
    // and no reload.
    if (_hasLoaded) {
      _lifecycleDelegate.setReadyToDisplay(true);
      return false;
    }

    if (_scaleContentToFit) {
      getSettings().setLoadWithOverviewMode(true);
      getSettings().setUseWideViewPort(true);
    }

    if (_useTransparentBackground) {
      setBackgroundColor(Color.TRANSPARENT);
      // Matches API 15 exactly; other versions keep their current layer.
      if (Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 == Build.VERSION.SDK_INT) {
        setLayerType(LAYER_TYPE_SOFTWARE, null);
      }
    }

    // An unresolvable URI loads nothing and leaves _hasLoaded false, so a later call retries;
    // readiness is still reported and true is returned.
    if (UriUtils.isResolvableUri(_uri, _networkUtils)) {
      String url = _uri.toString();
      DpsLog.d(DpsLogCategory.WEBVIEW, "Now loading URL: %s", url);
      loadUrl(url);
      _hasLoaded = true;
    }

    _lifecycleDelegate.setReadyToDisplay(true);
    return true;
  }

  public void reloadContent() {
    DpsLog.d(DpsLogCategory.WEBVIEW, "reloadContent(). hasLoaded=%s for DpsAbstractWebView: %s", _hasLoaded, _uri);
    // Clearing the flag first makes loadContent issue loadUrl again instead of returning early.
    forceNextReload();
    loadContent();
  }

  public void forceNextReload() {
    DpsLog.d(DpsLogCategory.WEBVIEW, "forceNextReload(). hasLoaded=%s for DpsAbstractWebView: %s", _hasLoaded, _uri);
    // Marking content as not loaded will force the next call to loadContent to actually load content, even if
    // loadContent has already been called.
    _hasLoaded = false;
  }

  public void unloadContent() {
    DpsLog.d(DpsLogCategory.WEBVIEW, "unloadContent(). hasLoaded=%s for DpsAbstractWebView: %s", _hasLoaded, _uri);
    // Hides the view, blanks the page and clears the flag so the next loadContent loads again,
    // then reports that the view is not ready.
    setVisibility(View.INVISIBLE);
    loadUrl(RESET_URL);
    _hasLoaded = false;
    _lifecycleDelegate.setReadyToDisplay(false);
  }

  /**
   * Make view visible and report a scroll change at the current scroll position
   */
  void makeVisible() {
    setVisibility(View.VISIBLE);
    // Old and new positions are equal, so listeners get a scroll callback at the current position
    // with no movement.
    onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
  }

  @SuppressLint("NewApi") void initViews(String uuid) {
    _webViewUtils.applyViewerConfig(this);
    if ((Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT)) {
      getSettings().setAllowUniversalAccessFromFileURLs(false);
    }

    DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now adding js interface");
    // Registers a bridge object for page scripts under the overlay name; it carries this view's
    // uuid and turns script events into viewer gestures on this view.
    addJavascriptInterface(new DpsWebViewJavascriptInterface(new JavascriptEventToViewerGesture(this), uuid),
            "_adobedps_native_overlay");
    setWebViewClient(new DpsWebViewClient());
    setWebChromeClient(new DpsWebChromeClient());
  }

  private void setLatestDownEvent(MotionEvent event) {
    _latestDownEvent = event;
  }

  private MotionEvent getLatestUpEvent() {
    return _latestUpEvent;
  }

  private void setLatestUpEvent(MotionEvent event) {
    _latestUpEvent = event;
  }

  protected void setReadingApiEnabled(boolean enabled) {
    if (enabled) {
      // Both branches use the same bridge name, so the latest call decides which object page
      // scripts reach.
      addJavascriptInterface(new ReadingApiMediator(this), "_adobedps_native_bridge");
    } else {
      addJavascriptInterface(new JsApiMediator(this), "_adobedps_native_bridge");
    }
  }

  private void routeEvent(MotionEvent motionEvent) {
    if (_gestureTarget == GestureTarget.CENTRAL) {
      sendToCentral(motionEvent);
    } else if (_gestureTarget == GestureTarget.WEBVIEW) {
      // The first event sent to WebView in a gesture is preceded by the stored down. For example,
      // DOWN goes to central while the target is UNKNOWN; once the target becomes WEBVIEW, the
      // next MOVE causes DOWN and then MOVE to reach WebView.
      if (!_hasSentDownToWebView) {
        super.onTouchEvent(getLatestDownEvent());
        _hasSentDownToWebView = true;
      }
      super.onTouchEvent(motionEvent);
    } else { // GestureTarget.UNKNOWN
      sendToCentral(motionEvent);
    }
  }

  private void sendToCentral(MotionEvent motionEvent) {
    // set raw position relative to the screen (this takes care of sending events after the view has moved)
    motionEvent.setLocation(motionEvent.getRawX(), motionEvent.getRawY());
    // The event is changed in place: a view at screen x=100 touched at local x=20 has raw x=120,
    // so getX becomes 120.
    _centralGestureDetector.onTouchEvent(motionEvent);
  }

  private void resetGestureState(MotionEvent event, int[] screenLocation) {
    // Recycles the previous gesture's up copy unless a caller has already retrieved it.
    MotionEvent latestUpEvent = getLatestUpEvent();
    setLatestUpEvent(null);
    if (latestUpEvent != null) {
      latestUpEvent.recycle();
    }

    // The new copy is stored before the old down is recycled, so the field never points at a
    // recycled event.
    MotionEvent latestOldDownEvent = getLatestDownEvent();
    // Store the new down event for use in consumes and for checks in actions.
    setLatestDownEvent(MotionEvent.obtain(event));
    if (latestOldDownEvent != null) {
      latestOldDownEvent.recycle();
    }

    // Reports the current scroll position again at the start of each gesture.
    onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
    _hasSentDownToWebView = false;
    // Each gesture starts UNKNOWN and goes to the central detector until something calls
    // setGestureTarget or a second pointer arrives.
    _gestureTarget = GestureTarget.UNKNOWN;
  }
}
