/*
 * Serves the "dialogService" JavaScript API. Its init JSON carries only the service path. A "call"
 * action with method "open" starts WebViewActivity from the current activity with the given URL.
 * Method "openExternal" passes the parsed URI to ExternalIntentHandler. Any other method, and any
 * data missing a key, is only logged.
 */
package com.telmevia.brochure.galapagos.jsapi;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.WebViewActivity;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.utils.ExternalIntentHandler;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single instance serves every mediator, so the activation flag and the mediator set in
 * JsApiService are shared among them.
 */
@Singleton
public class DialogApi extends JsApiService {

	protected static final String API_NAME = "dialogService";

	ExternalIntentHandler _externalIntentHandler;

	@Inject
	public DialogApi(ExternalIntentHandler externalIntentHandler)
	{
		_externalIntentHandler = externalIntentHandler;
	}

	@Override
	public String getName()
	{
		return API_NAME;
	}

	@Override
	protected JSONObject getInitJson()
	{
		JSONObject initJson = null;
		try
		{
			initJson = new JSONObject();
			// The result is {"path":"dialogService"}.
			initJson.put(PATH_KEY, getName());
		}
		catch (JSONException e)
		{
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
			// A null result makes activate return null, and initializeServices then leaves this
			// service out of the "_initialize" data.
			initJson = null;
		}

		return initJson;
	}

	@Override
	protected void call(JsApiAction action)
	{
		try
		{
			String method = action.data.getString(METHOD_KEY);
			// getString throws when the key is absent, so a message without "url" ends in the
			// catch below even when its method is valid.
			String url = action.data.getString("url");

			if (method.equals("open"))
			{
				openUrl(url);
			}
			else if (method.equals("openExternal"))
			{
				_externalIntentHandler.handleUri(Uri.parse(url));
			}
			else
			{
				DpsLog.w(DpsLogCategory.JS_BRIDGE,
						"Warning: the method received from javascript is not supported by native viewer");
			}
		}
		catch (JSONException e)
		{
			DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
		}
	}


	private void openUrl(String url)
	{
		Activity currentActivity = MainApplication.getCurrentActivity();
		if (currentActivity != null)
		{
			Intent intent = new Intent(currentActivity, WebViewActivity.class);
			intent.putExtra("url", url);
			// REORDER_TO_FRONT brings an existing WebViewActivity in the task to the front instead
			// of stacking another one.
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			currentActivity.startActivity(intent);
		}
		else
		{
			// With no current activity the URL is dropped, and this log is the only trace.
			DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open folio because the currentActivity is null");
		}
	}
}
