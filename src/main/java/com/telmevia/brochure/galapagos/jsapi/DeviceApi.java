/*
 * Exposes device facts to the JavaScript side under the name "deviceService". getInitJson builds a
 * snapshot holding device id, OS string, device name, purchasing availability, online state and
 * network type. onActivate subscribes a handler to the network-changed signal that pushes fresh
 * online state and network type through sendUpdate. onDeactivate removes that same handler, so it
 * relies on onActivate having run first.
 */
package com.telmevia.brochure.galapagos.jsapi;

import android.net.NetworkInfo;
import android.os.Build;

import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.purchasing.PurchasingServiceFactory;
import com.telmevia.brochure.galapagos.signal.Signal;
import com.telmevia.brochure.galapagos.utils.DeviceUtils;
import com.telmevia.brochure.galapagos.utils.NetworkType;
import com.telmevia.brochure.galapagos.utils.NetworkUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JavaScript API to access data about the native device.
 *
 */
@Singleton
public class DeviceApi extends JsApiService {

	@SuppressWarnings("nls")
	protected static final String
		API_NAME = "deviceService",
		DEVICE_ID_KEY = "deviceId",
		IS_PURCHASING_ENABLED_KEY = "isPurchasingEnabled",
		NETWORK_TYPE_KEY = "networkType",
		IS_ONLINE_KEY = "isOnline",
		OS_KEY = "os",
		DEVICE_NAME_KEY = "deviceName",
		OMNITURE_VISITOR_ID_KEY = "omnitureVisitorId",
		ANDROID_PREFIX = "Android";

	DeviceUtils _deviceUtils;
	PurchasingServiceFactory _purchasingServiceFactory;
	NetworkUtils _networkUtils;
	private Signal.Handler<NetworkInfo> _networkChangeHandler = null;

	@Inject
	DeviceApi(DeviceUtils deviceUtils, NetworkUtils networkUtils, PurchasingServiceFactory purchasingServiceFactory) {
		_deviceUtils = deviceUtils;
		_networkUtils = networkUtils;
		_purchasingServiceFactory = purchasingServiceFactory;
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
			JSONObject data = new JSONObject();

			initJson.put(PATH_KEY, getName());
			data.put(DEVICE_ID_KEY, _deviceUtils.getDeviceId());
			// Joins the prefix and the release string with a space, e.g. release 4.4 gives
			// "Android 4.4".
			data.put(OS_KEY, ANDROID_PREFIX + " " + Build.VERSION.RELEASE);
			data.put(DEVICE_NAME_KEY, _deviceUtils.getDeviceName());
			// True only when the factory returns a non-null purchasing service.
			data.put(IS_PURCHASING_ENABLED_KEY, _purchasingServiceFactory.getPurchasingService() != null);
			data.put(IS_ONLINE_KEY, _networkUtils.isOnline());
			data.put(NETWORK_TYPE_KEY, NetworkType.getNetworkType(_networkUtils.getNetworkInfo()).toString());
			// The visitor id reuses the device id value.
			data.put(OMNITURE_VISITOR_ID_KEY, _deviceUtils.getDeviceId());

			initJson.put(UPDATE_KEY, data);
		}
		catch (JSONException e)
		{
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
			// Any JSON failure yields null rather than a partly built object.
			initJson = null;
		}

		return initJson;
	}

	@Override
	public JSONObject onActivate()
	{
		_networkChangeHandler = new Signal.Handler<NetworkInfo>(){

			@Override
			public void onDispatch(NetworkInfo info) {
				JSONObject updateJSON = new JSONObject();
				JSONObject props = new JSONObject();
				// A null NetworkInfo counts as offline.
				boolean isOnline = info != null && info.isConnected();

				try {
					// When offline, the type is reported as UNKNOWN instead of being derived from
					// the info.
					props.put(NETWORK_TYPE_KEY, isOnline ? NetworkType.getNetworkType(info).toString() : NetworkType.UNKNOWN.toString());
					props.put(IS_ONLINE_KEY, isOnline);
					updateJSON.put(UPDATE_KEY, props);
				} catch (JSONException e) {
					DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
				}

				// Sent even if a put failed, carrying whichever fields were set before the
				// exception.
				sendUpdate(updateJSON);
			}
		};
		// The handler is kept in a field so onDeactivate can remove this exact instance; each
		// activation replaces it with a new one.
		_networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);

		return super.onActivate();
	}

	/** Unhooks the listener that onActivate added, so the next activation adds the only one. */
	@Override
	public void onDeactivate()
	{
		_networkUtils.getNetworkChangedSignal().remove(_networkChangeHandler);
	}
}
