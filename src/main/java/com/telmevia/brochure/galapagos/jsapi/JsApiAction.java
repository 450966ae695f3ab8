package com.telmevia.brochure.galapagos.jsapi;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small utility class for sending calls to the JsApiService objects.
 */
public class JsApiAction {
	// An instance of the JS API message
	// Sample:
	// var msg = {
	// 		"action": "call",		// action on the service (e.g. "add", "call")
	// 		"path": "<service>.<specific item>.<item specific action>",	// path whose first part names the service
	// 		"data": { ... }			// data for the specified action
	// };

	private static final Pattern _pathPattern = Pattern.compile("\\."); //$NON-NLS-1$


	/** The action to be performed by the specified JsApiService */
	public final String action;

	/** The sub-path the receiving service should take */
	public final String path;

	/** The data associated with the request */
	public final JSONObject data;

	/**
	 * getString and getJSONObject throw on a missing key, so a constructed action always has
	 * non-null action, path and data.
	 */
	public JsApiAction(JSONObject jsApiActionJson) throws JSONException
	{
		// Note: If this throws, it should probably be caught by the caller.
		action = jsApiActionJson.getString(JsApiService.ACTION_KEY);
		path = jsApiActionJson.getString(JsApiService.PATH_KEY);
		data = jsApiActionJson.getJSONObject(JsApiService.DATA_KEY);
	}

	/**
	 * Gets the destination of the action.
	 * This should be the name of the JsApiService that will handle the action.
	 * @return the destination
	 */
	public String getDestination()
	{
		// The pattern is a regex, hence the escaped dot. "deviceService.a.b" gives
		// "deviceService", and a path without dots is returned whole.
		String[] pathParts = _pathPattern.split(path);
		return pathParts[0];
	}
}
