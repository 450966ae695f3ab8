package com.telmevia.brochure.galapagos;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telmevia.brochure.galapagos.utils.DpsActivity;
import com.telmevia.brochure.galapagos.web.DpsWebChromeClient;
import com.telmevia.brochure.galapagos.web.WebViewUtils;

import javax.inject.Inject;

/**
 * Shows the page given in the extra "url" inside the app. Links open in the same view, and back
 * goes back through its history before leaving.
 */
public class WebViewActivity extends DpsActivity {
    @Inject WebViewUtils _webViewUtils;

    private WebView _webView = null;

    public WebViewActivity() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        _webView = (WebView) findViewById(R.id.web_view);
        _webViewUtils.applyViewerConfig(_webView);
        _webView.setWebChromeClient(new DpsWebChromeClient());
        // A plain WebViewClient keeps followed links inside this view instead of handing them to
        // another app, which is what gives back a history to walk.
        _webView.setWebViewClient(new WebViewClient());
        _webView.loadUrl(getIntent().getStringExtra("url"));
    }

    /**
     * The activity is brought to the front for later pages.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that getIntent() later returns the newest intent rather than the one the
        // activity was first started with.
        setIntent(intent);
        // Only an activity already created gets a new intent, so _webView has been set by
        // onCreate.
        _webView.loadUrl(intent.getStringExtra("url"));
    }

    @Override
    public void onBackPressed() {
        // Back steps through the page history first and leaves the activity only once no page is
        // left to go back to.
        if (_webView.canGoBack()) {
            _webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
