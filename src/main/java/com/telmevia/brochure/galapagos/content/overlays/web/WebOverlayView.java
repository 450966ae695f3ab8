/*
 * Shows an article's web overlay as a web view configured from a WebviewOverlay model. The
 * constructor copies the overlay's URI, scaling, background, interaction and trust settings into
 * inherited web view state. It also creates an analytics tracker and builds a lifecycle delegate
 * from the injected factory. Unloading content stops the tracker after the parent has unloaded.
 */
package com.telmevia.brochure.galapagos.content.overlays.web;

import android.annotation.SuppressLint;
import android.content.Context;

import com.telmevia.brochure.galapagos.analytics.overlays.ITrackableOverlay;
import com.telmevia.brochure.galapagos.analytics.overlays.OverlayTracker;
import com.telmevia.brochure.galapagos.content.delegates.ContentLifecycleDelegateFactory;
import com.telmevia.brochure.galapagos.content.overlays.IOverlayDataStore;
import com.telmevia.brochure.galapagos.foliomodel.WebviewOverlay;
import com.telmevia.brochure.galapagos.foliomodel.parser.OverlayType;
import com.telmevia.brochure.galapagos.model.Article;
import com.telmevia.brochure.galapagos.utils.ActivityLifecycleService;
import com.telmevia.brochure.galapagos.webview.DpsAbstractWebView;

import javax.inject.Inject;

@SuppressLint("SetJavaScriptEnabled")
public class WebOverlayView extends DpsAbstractWebView implements ITrackableOverlay {
	
    @Inject
    ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;
	
	private WebviewOverlay _overlay = null;
	private OverlayTracker _tracker;

	public WebviewOverlay getFolioOverlay() {
	    return _overlay;
	}
	
	@Override
	public OverlayTracker getTracker() {
	    return _tracker;
	}

	/**
	 * A null overlay fails in the constructor when overlay.id is read, so after construction this
	 * read is made on a non-null model.
	 */
	public boolean isAutoStart()
	{
	    return _overlay.autoStart;
	}
	
	public WebOverlayView(Context context, Article article, WebviewOverlay overlay, IOverlayDataStore webviewOverlayDataStore, ActivityLifecycleService activityLifecycleService) {
	    super(context, overlay.id);
	    _tracker = new OverlayTracker(overlay, article, OverlayType.WEBVIEW);
		_overlay = overlay;
		_uri = _overlay.uri;
		_scaleContentToFit = _overlay.scaleContentToFit;
		_useTransparentBackground = _overlay.useTransparentBackground;
		_userInteractionEnabled = _overlay.userInteractionEnabled; 
		// The content description is set only when the overlay supplies one; a null leaves the
		// view's default.
		if (_overlay.contentDescriptionForAutomation != null) {
		    setContentDescription(_overlay.contentDescriptionForAutomation);
		}
		// The delegate receives the overlay's auto-start flag and delay along with the inherited
		// background executor.
		_lifecycleDelegate = _contentLifecycleDelegateFactory.createWebOverlayLifecycleDelegate(this, overlay.autoStart, overlay.autoStartDelay, _backgroundExecutor, activityLifecycleService);
        setReadingApiEnabled(_overlay.isTrustedContent);
	}
	
	@Override
	public void unloadContent() {
	    super.unloadContent();
	    _tracker.trackStop();
	}

}
