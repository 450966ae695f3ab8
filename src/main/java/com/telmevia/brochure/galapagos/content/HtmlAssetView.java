/*
 * Web view for one HTML asset. The constructor rejects an asset or asset size that is null, points
 * the inherited web view settings at the asset's URI with fit-to-view scaling, an opaque
 * background and user interaction on, and builds its lifecycle delegate from the injected factory.
 * Scaling calls from IScalableContent are accepted and ignored.
 */
package com.telmevia.brochure.galapagos.content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;

import com.telmevia.brochure.galapagos.content.delegates.ContentLifecycleDelegateFactory;
import com.telmevia.brochure.galapagos.foliomodel.Asset;
import com.telmevia.brochure.galapagos.utils.NetworkUtils;
import com.telmevia.brochure.galapagos.webview.DpsAbstractWebView;

import javax.inject.Inject;

/**
 * Web view that displays an HTML asset.
 */
@SuppressLint("SetJavaScriptEnabled")
@SuppressWarnings("deprecation")
public class HtmlAssetView extends DpsAbstractWebView implements IScalableContent {
    /**
     * Identifier passed to the superclass constructor.
     */
    private static final String HTMLARTICLE_ID = "HTMLArticle";    

    private final Asset _asset;
    private final LoadPriority.ContentType _contentType;
    
    @Inject
    NetworkUtils _networkUtils;
    @Inject
    ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;
    
    public HtmlAssetView(Context context, Asset asset, LoadPriority.ContentType contentType, boolean isReadingApiEnabled) {
        super(context, HTMLARTICLE_ID);
        if(asset == null) throw new IllegalArgumentException("Asset is null");
        if(asset.size == null) throw new IllegalArgumentException("Asset size is null");
        
        _asset = asset;
        _contentType = contentType;
        
        // These fields belong to DpsAbstractWebView and configure how it loads and shows the page.
        _uri = _asset.uri;
        _scaleContentToFit = true;
        _useTransparentBackground = false;
        _userInteractionEnabled = true;
        // Requires _contentLifecycleDelegateFactory to be injected by the time this line runs,
        // since it is only used here.
        _lifecycleDelegate = _contentLifecycleDelegateFactory.createHtmlAssetLifecycleDelegate(this, _contentType);
        setReadingApiEnabled(isReadingApiEnabled);
    }

    /**
     * Both scaling calls are accepted and do nothing, so this view keeps its size under viewport
     * scaling.
     */
    @Override
    public void setScalingFactor(float contentScale, float _folioViewScale, Rect viewportRect, boolean forceScale) {        
    }

    @Override
    public void setViewportWhenScaled(Rect viewportRect, boolean forceScale) {
    }
}
