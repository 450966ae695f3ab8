package com.telmevia.brochure.galapagos.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.jsapi.LibraryApiMediator;
import com.telmevia.brochure.galapagos.web.DpsWebChromeClient;
import com.telmevia.brochure.galapagos.web.WebViewUtils;

import javax.inject.Inject;

public class HtmlLibraryView extends WebView
{
	@Inject
	WebViewUtils _webViewUtils;

	private LibraryApiMediator _mediator;

	@SuppressLint("NewApi")
	public HtmlLibraryView(Context context, AttributeSet attrs)
	{
		// Injection happens after the super call, so _webViewUtils is null until the next line and
		// must not be used earlier.
		super(context, attrs);
		
		((MainApplication)context.getApplicationContext()).getApplicationGraph().inject(this);
		
		// Runs before the flag below so that this flag is not overridden by the shared viewer
		// config.
		_webViewUtils.applyViewerConfig(this);
		
		//set the allow universal access flag so the html/js hosted on the device
		//can make cross domain requests
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			getSettings().setAllowUniversalAccessFromFileURLs(true);
		}
	}
	
	/**
	 * Everything here is set once the layout has been inflated, after the constructor has run.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onFinishInflate()
	{
		// register javascript api
		_mediator = new LibraryApiMediator(this);
		addJavascriptInterface(_mediator, "_adobedps_native_bridge");
		
		// load html
		String dpsLibraryHTML = "file:///android_asset/library/index.html";
		loadUrl(dpsLibraryHTML);
		
		//disable long-click
		setOnLongClickListener(new View.OnLongClickListener() 
		{
			@Override
			public boolean onLongClick(View view) {return true;}
		});
		// The listener that consumes the event, together with this flag, stops long presses from
		// reaching the WebView's own handling.
		setLongClickable(false);
		
		setWebViewClient(new WebViewClient()
		{
		    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
		    {
		    	// Load errors are only logged; no fallback page is shown.
		    	DpsLog.e(DpsLogCategory.WEBVIEW, "%s, %d, %s", description, errorCode, failingUrl);
		    }
		});

		DpsWebChromeClient webChromeClient = new DpsWebChromeClient();
		// JavaScript alerts raised by the library page are allowed.
		webChromeClient.setJsAlertsEnabled(true);
		setWebChromeClient(webChromeClient);
	}

	/**
	 * The view leaves the window only when its fragment's view is discarded, so the bridge's
	 * services let go of it here.
	 */
	@Override
	protected void onDetachedFromWindow()
	{
		_mediator.deactivateServices();
		super.onDetachedFromWindow();
	}
}
