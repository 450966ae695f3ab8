/*
 * Hooks a WebView's page lifecycle to inject bundled JavaScript assets, and decides which URLs the
 * view loads itself. The constructor fills _networkUtils from the application graph, and
 * shouldOverrideUrlLoading needs it. onPageStarted injects the early event-bridge script.
 * onPageFinished injects the full event bridge and the new-window script, then notifies the view;
 * both callbacks skip about:blank. Each injection reads an asset as UTF-8 text and runs it through
 * loadUrl with a javascript: prefix before KitKat, or through evaluateJavascript from KitKat on.
 */
package com.telmevia.brochure.galapagos.webview;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.utils.NetworkUtils;
import com.telmevia.brochure.galapagos.utils.UriUtils;
import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.google.common.io.Closer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.inject.Inject;

public class DpsWebViewClient extends WebViewClient
{
    private static final String EVENT_BRIDGE_JS_LOCATION = "webview/adobe_event_bridge.js";
    private static final String EVENT_BRIDGE_EARLY_JS_LOCATION = "webview/adobe_event_bridge_early.js";
    private static final String NEW_WINDOWS_JS_LOCATION = "webview/adobedps_new_windows.js";

    @Inject
    NetworkUtils _networkUtils;

    /**
     * The application context must be a MainApplication because of the cast; injection here is
     * what makes _networkUtils non-null before any URL is checked.
     */
    public DpsWebViewClient()
    {
        ((MainApplication) MainApplication.getAppContext()).getApplicationGraph().inject(this);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        Uri uri = Uri.parse(url);
        // Returning true stops the WebView from loading the URL itself, so only URIs that UriUtils
        // reports as resolvable load inside the view.
        return !UriUtils.isResolvableUri(uri, _networkUtils); // Do we need to exclude browser visible files too?
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
        if (!url.equals("about:blank"))
        {
            DpsLog.d(DpsLogCategory.WEBVIEW, "onPageStarted for url: %s", url);
            injectJavascriptAsset(view, EVENT_BRIDGE_EARLY_JS_LOCATION);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
        DpsLog.d(DpsLogCategory.WEBVIEW, "onPageFinished for url: %s", url);

        // Now the page is loaded, we can inject the JS code
        if (!url.equals("about:blank"))
        {
            // Both scripts run on every non-blank finish, in this order. The view must be a
            // DpsAbstractWebView, since it is cast to receive onPageFinished after the scripts are
            // queued.
            injectJavascriptAsset(view, EVENT_BRIDGE_JS_LOCATION);
            injectJavascriptAsset(view, NEW_WINDOWS_JS_LOCATION);
            ((DpsAbstractWebView) view).onPageFinished();
        }
    }

    private void injectDebugScript(WebView view, String location)
    {
    }

    @SuppressLint("NewApi")
    private void injectJavascriptAsset(WebView view, String location)
    {
        // The Closer closes the registered asset stream in the finally block whether reading
        // succeeds or fails. An IOException from opening or reading is only logged, so the page
        // goes on without that script.
        Closer closer = Closer.create();
        try
        {
            InputStream stream = closer.register(view.getContext().getAssets().open(location));
            String js = CharStreams.toString(new InputStreamReader(stream, Charsets.UTF_8));
            // evaluateJavascript exists only from KitKat, hence the NewApi suppression; older
            // versions run the script as a javascript: URL instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            {
                view.loadUrl("javascript:" + js);
            }
            else
            {
                view.evaluateJavascript(js, null);
            }
        }
        catch (IOException e)
        {
            DpsLog.e(DpsLogCategory.WEBVIEW, e, "Cannot inject %s", location);
        }
        finally
        {
            try
            {
                closer.close();
            }
            catch (IOException e)
            {
            }
        }
    }
}
