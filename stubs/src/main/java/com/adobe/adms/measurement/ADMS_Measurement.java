/*
 * Stand-in for the analytics measurement library (com.adobe.adms.measurement), which no registry
 * serves. It sends nothing anywhere: every call it receives is kept in a static list that a test
 * can read (recordedCalls) and empty (clearRecordedCalls).
 */
package com.adobe.adms.measurement;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ADMS_Measurement {

	/**
	 * One call received: the method name and its values. For track and trackLink the values are the
	 * variables that a real library would send (appState, events, products, visitorID, eVarN, propN,
	 * reportSuiteIds, trackingServer, ...), and for trackLink also the link fields and the context
	 * data entries under their own keys.
	 */
	public static final class Call {
		public final String name;
		public final Map<String, Object> values;

		Call(String name, Map<String, Object> values) {
			this.name = name;
			this.values = Collections.unmodifiableMap(values);
		}

		@Override
		public String toString() {
			return name + values;
		}
	}

	private static final List<Call> _calls = new ArrayList<Call>();
	private static ADMS_Measurement _sharedInstance = null;

	/** Variables set so far, as a real library would send them with the next track call. */
	private final Map<String, Object> _vars = new TreeMap<String, Object>();

	/** The context is not needed by the stand-in and may be null. */
	public static synchronized ADMS_Measurement sharedInstance(Context context) {
		if (_sharedInstance == null) {
			_sharedInstance = new ADMS_Measurement();
		}
		return _sharedInstance;
	}

	public static List<Call> recordedCalls() {
		synchronized (_calls) {
			return new ArrayList<Call>(_calls);
		}
	}

	public static void clearRecordedCalls() {
		synchronized (_calls) {
			_calls.clear();
		}
	}

	/** Keeps one call; used by this package and the media measurement stand-in. */
	public static void record(String name, Map<String, Object> values) {
		synchronized (_calls) {
			_calls.add(new Call(name, new HashMap<String, Object>(values)));
		}
	}

	/**
	 * Sets (or, for null, clears) one variable and keeps the call under the setter's name.
	 */
	private synchronized void setVar(String method, String name, Object value) {
		if (value == null) {
			_vars.remove(name);
		} else {
			_vars.put(name, value);
		}
		Map<String, Object> values = new HashMap<String, Object>();
		values.put(name, value);
		record(method, values);
	}

	public void startActivity(Activity activity) {
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("activity", activity != null ? activity.getClass().getName() : null);
		record("startActivity", values);
	}

	public void stopActivity() {
		record("stopActivity", new HashMap<String, Object>());
	}

	public void setProducts(String products) {
		setVar("setProducts", "products", products);
	}

	public void setAppState(String appState) {
		setVar("setAppState", "appState", appState);
	}

	public void setEvents(String events) {
		setVar("setEvents", "events", events);
	}

	public void setEvar(int evarNum, String value) {
		setVar("setEvar", "eVar" + evarNum, value);
	}

	public void setProp(int propNum, String value) {
		setVar("setProp", "prop" + propNum, value);
	}

	public void setVisitorID(String visitorID) {
		setVar("setVisitorID", "visitorID", visitorID);
	}

	public void configureMeasurement(String reportSuiteIds, String trackingServer) {
		setVar("configureMeasurement", "reportSuiteIds", reportSuiteIds);
		setVar("configureMeasurement", "trackingServer", trackingServer);
	}

	public void setCharSet(String charSet) {
		setVar("setCharSet", "charSet", charSet);
	}

	public void setCurrencyCode(String currencyCode) {
		setVar("setCurrencyCode", "currencyCode", currencyCode);
	}

	public void setOfflineTrackingEnabled(boolean enabled) {
		setVar("setOfflineTrackingEnabled", "offlineTrackingEnabled", enabled);
	}

	public synchronized void track() {
		record("track", _vars);
	}

	public synchronized void trackLink(String url, String linkType, String linkName, Hashtable<String, Object> vars,
			Hashtable<String, Object> contextData) {
		Map<String, Object> values = new HashMap<String, Object>(_vars);
		if (vars != null) {
			values.putAll(vars);
		}
		if (contextData != null) {
			values.putAll(contextData);
		}
		values.put("linkURL", url);
		values.put("linkType", linkType);
		values.put("linkName", linkName);
		record("trackLink", values);
	}

	/**
	 * Clears the per-hit variables; the configuration (report suites, server, char set, currency,
	 * offline tracking) stays.
	 */
	public synchronized void clearVars() {
		for (String key : new ArrayList<String>(_vars.keySet())) {
			if (key.equals("appState") || key.equals("events") || key.equals("products")
					|| key.startsWith("eVar") || key.startsWith("prop")) {
				_vars.remove(key);
			}
		}
		record("clearVars", new HashMap<String, Object>());
	}
}
