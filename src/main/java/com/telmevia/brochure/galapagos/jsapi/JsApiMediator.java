package com.telmevia.brochure.galapagos.jsapi;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.utils.Version;
import com.telmevia.brochure.galapagos.utils.concurrent.ThreadUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Mediates communication between the bridge and the various javascript services. This class is partially abstract
 * because it must be instantiated with event types specific to the javascript objects using the bridge. Additional
 * events for specific javascript objects can be added by sub-classing this class.
 * <p>
 * <strong>Usage:</strong>
 * <ul>
 * <li>Create this class with a webview as a parameter.</li>
 * <li>Add a JsApiService to {@link #_services} for every javascript object you want to expose.</li>
 * <li>Register the bridge javascript name with the <a href="http://developer.android.com/reference/android/webkit/WebView.html#addJavascriptInterface(java.lang.Object, java.lang.String)">webview's addJavascriptInterface</a>. It has to be called JS_NAME.</li>
 * </ul>
 * <p>
 * All communication between native code and javascript goes through a parsed JSON string object.
 */
public class JsApiMediator {

	public static final String JS_NAME = "_adobedps_native_bridge";

	// Maximum number of characters in a single input message
	public static int MESSAGE_CHUNK_SIZE = 1024 * 1024;

	/**
	 * A map with key/value pairs consisting of the name of a javascript object (e.g. intent) and the corresponding class
	 * object responsible for translating input/output to/from the object.
	 */
	protected Map<String, JsApiService> _services = new HashMap<String, JsApiService>();

	@Inject
	ThreadUtils _threadUtils;

	private String _bridgeLocation = null;
	private Version _apiVersion = null;
	private String _apiId = null;
	private Boolean _canSendPartialInput = null;

	private WebView _webView = null;

	/**
	 * Constructs a new JsApiMediator, using the specified webview.
	 *
	 * @param webview
	 */
	public JsApiMediator(WebView webview)
	{
		_webView = webview;
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	/**
	 * Receives output from the bridge. All JSON data passed through here gets processed and sent to the correct
	 * javascript object. Note that output can come as either a JSONArray or JSONObject.
	 *
	 * @param jsonData
	 */
	@JavascriptInterface
	public void out(String jsonData)
	{
		try {
			JSONTokener tokener = new JSONTokener(jsonData);
			Object json = tokener.nextValue();

			if(json instanceof JSONArray)
			{
				JSONArray jsonArray = (JSONArray) json;
				for (int i = 0, jsonItemCount = jsonArray.length(); i < jsonItemCount; i++) {
					processJson(jsonArray.getJSONObject(i));
				}
			}
			else if(json instanceof JSONObject)
			{
				processJson((JSONObject) json);
			}
		} catch (JSONException e) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, "Can't parse JSON data from bridge: %s", jsonData);
		}
	}

	public void sendJsonUpdate(JSONObject jsonObject, String jsonPath)
	{
		try {
			jsonObject.put(JsApiService.PATH_KEY, jsonPath);

			JSONArray jsonArray = new JSONArray();
			jsonArray.put(jsonObject);

			sendToBridge(jsonArray, "_update");
		}
		catch (JSONException e) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
		}
	}

	/**
	 * Returns the event type in the object sent by the Galapagos Bridge
	 * to announce that the API can be initialized.
	 * @return a String
	 */
	protected String getJsApiReadyEventType()
	{
		return ""; //$NON-NLS-1$
	}

	/**
	 * Returns the event type in the object sent from the viewer's
	 * JavaScript to execute one or more actions.
	 * @return a String
	 */
	protected String getJsApiActionsEventType()
	{
		return ""; //$NON-NLS-1$
	}

	/**
	 * Initialize all mediator services.
	 */
	private void initializeServices()
	{
		// Activate services and gather their initialization data
		JSONArray initData = new JSONArray();
		for (JsApiService svc : _services.values())
		{
			JSONObject svcInitJson = svc.activate(this);
			if (svcInitJson != null)
				initData.put(svcInitJson);
		}

		sendToBridge(initData, "_initialize");
	}

	/**
	 * Deactivate all mediator services. The web view calls this once it is discarded.
	 */
	public void deactivateServices()
	{
		// Deactivate services and remove this mediator reference from the services.
		for (JsApiService svc : _services.values())
		{
			svc.deactivate(this);
		}
	}

	/**
	 * Process specific events sent from the javascript object.
	 *
	 * @param jsonMessage
	 * @throws JSONException
	 */
	private void processJson(JSONObject jsonMessage) throws JSONException
	{
		JSONObject jsonEvent = jsonMessage.getJSONObject("event");
		String eventType = jsonEvent.getString("type");

		if (eventType.equals("BridgeInitialized")) {
			_bridgeLocation = jsonEvent.getString("bridgeLocation");
		}

		else if (eventType.equals(getJsApiReadyEventType())) {
			_apiVersion = Version.fromString(jsonEvent.getString("version"));
			_apiId = jsonEvent.getString("id");
			DpsLog.v(DpsLogCategory.JS_BRIDGE, "%s: version: %s id: %s", getJsApiReadyEventType(), _apiVersion, _apiId);
			initializeServices();
		}

		else if (eventType.equals(getJsApiActionsEventType())) {
			JSONArray jsApiActionsJsonArray = jsonEvent.getJSONArray("actions");
			for (int i = 0, jsonActionCount = jsApiActionsJsonArray.length(); i < jsonActionCount; i++) {
				JSONObject jsonAction = jsApiActionsJsonArray.getJSONObject(i);
				JsApiAction jsvcAction = new JsApiAction(jsonAction);
				if (_services.containsKey(jsvcAction.getDestination())) {
					_services.get(jsvcAction.getDestination()).processAction(jsvcAction);
				}
			}
		}
	}

	/*
	 * Partial input is accepted by API versions above 1.0.
	 */
	private boolean canSendPartialInput()
	{
		if (_canSendPartialInput == null) {
			_canSendPartialInput = _apiVersion.compareTo(new Version(1, 0)) <= 0 ? false : true;
		}
		return _canSendPartialInput;
	}

	/**
	 * This method communicates data and commands to the javascript object through the bridge.
	 *
	 * @param jsData
	 */
	private void sendToBridge(JSONArray jsData, String command)
	{
		final String jsonText = jsData.toString();
		if (canSendPartialInput()) {
			if (jsonText.length() > MESSAGE_CHUNK_SIZE) {
				// Chunked input is not sent; the whole message goes out below.
			}
		}

		_threadUtils.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				_webView.loadUrl(String.format(Locale.US, "javascript:%s.input(%s,'%s')", _bridgeLocation, jsonText, command)); //$NON-NLS-1$
			}
		});
	}
}
