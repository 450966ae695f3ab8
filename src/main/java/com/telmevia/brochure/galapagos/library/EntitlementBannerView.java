/*
 * Web view that shows the entitlement banner from a bundled HTML page. At construction it is
 * injected and given the viewer web settings. On inflation it attaches a library API mediator as a
 * JavaScript bridge, loads the page, and turns off scrollbars, long presses, and move and scroll
 * touches. deactivateServices passes the call on to the mediator.
 */
package com.telmevia.brochure.galapagos.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.jsapi.LibraryApiMediator;
import com.telmevia.brochure.galapagos.web.DpsWebChromeClient;
import com.telmevia.brochure.galapagos.web.WebViewUtils;

import javax.inject.Inject;

public class EntitlementBannerView extends WebView {
    @Inject
    WebViewUtils _webViewUtils;

    private LibraryApiMediator _mediator;

    public EntitlementBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);
        // Runs in the constructor, so the settings are in place before onFinishInflate loads the
        // page.
        _webViewUtils.applyViewerConfig(this);
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onFinishInflate() {

        _mediator = new LibraryApiMediator(this);
        // The bridge is added before loadUrl, so the page's scripts can reach it from the first
        // load.
        addJavascriptInterface(_mediator, "_adobedps_native_bridge");
        loadUrl("file:///android_asset/banner/index.html");

        // Disable scrollbars
        this.setHorizontalScrollBarEnabled(false);
        this.setVerticalScrollBarEnabled(false);

        // Disable long clicks to suppress the "copy" and "paste" menu.
        this.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        this.setLongClickable(false);
        setWebChromeClient(new DpsWebChromeClient());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Ignore move and scroll events
        if (event.getAction() != MotionEvent.ACTION_MOVE && event.getAction() != MotionEvent.ACTION_SCROLL) {
            super.onTouchEvent(event);
        }
        // Returns true for every event, so the view consumes the whole touch stream even though
        // move and scroll events are not passed to the web view.
        return true;
    }

    /**
     * Lets the bridge's services go of this banner once the grid that shows it is discarded.
     */
    public void deactivateServices() {
        // Requires onFinishInflate to have run, since that is where _mediator is created.
        _mediator.deactivateServices();
    }
}
