/*
 * Stand-in for the media measurement library (com.adobe.adms.mediameasurement), which no registry
 * serves. It sends nothing anywhere: each call is kept in ADMS_Measurement.recordedCalls() (names
 * "media.open", "media.play", ...). It counts the time played between play and stop offsets and
 * calls the delegate back on open ("OPEN") and close ("CLOSE"); it sends no milestones or monitor
 * events.
 */
package com.adobe.adms.mediameasurement;

import com.adobe.adms.measurement.ADMS_Measurement;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class ADMS_MediaMeasurement {
	private static ADMS_MediaMeasurement _sharedInstance = null;

	public Hashtable<String, Object> contextDataMapping;
	public String trackVars;
	public String trackMilestones;
	public boolean segmentByMilestones;
	public ADMS_MediaMeasurementDelegate delegate;

	/** Open media by name, and the offset where play last started for those now playing. */
	private final Map<String, ADMS_MediaState> _states = new HashMap<String, ADMS_MediaState>();
	private final Map<String, Double> _playStarts = new HashMap<String, Double>();

	public static synchronized ADMS_MediaMeasurement sharedInstance() {
		if (_sharedInstance == null) {
			_sharedInstance = new ADMS_MediaMeasurement();
		}
		return _sharedInstance;
	}

	public void open(String name, double length, String playerName) {
		ADMS_MediaState state = new ADMS_MediaState();
		state.name = name;
		synchronized (this) {
			_states.put(name, state);
			_playStarts.remove(name);
		}
		record("media.open", name, "length", length, "playerName", playerName);
		notifyDelegate("OPEN", state);
	}

	public void play(String name, double offset) {
		synchronized (this) {
			if (_states.containsKey(name)) {
				_playStarts.put(name, offset);
			}
		}
		record("media.play", name, "offset", offset, null, null);
	}

	public void stop(String name, double offset) {
		synchronized (this) {
			ADMS_MediaState state = _states.get(name);
			Double start = _playStarts.remove(name);
			if (state != null && start != null && offset > start) {
				state.timePlayed += offset - start;
			}
		}
		record("media.stop", name, "offset", offset, null, null);
	}

	public void close(String name) {
		ADMS_MediaState state;
		synchronized (this) {
			state = _states.remove(name);
			_playStarts.remove(name);
		}
		record("media.close", name, null, null, null, null);
		if (state != null) {
			notifyDelegate("CLOSE", state);
		}
	}

	public void track(String name) {
		record("media.track", name, "contextDataMapping", contextDataMapping, "trackVars", trackVars);
	}

	private void notifyDelegate(String mediaEvent, ADMS_MediaState state) {
		ADMS_MediaMeasurementDelegate d = delegate;
		if (d != null) {
			state.mediaEvent = mediaEvent;
			d.ADMS_MediaMeasurementMonitor(ADMS_Measurement.sharedInstance(null), state);
		}
	}

	private static void record(String call, String name, String key1, Object value1, String key2, Object value2) {
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("name", name);
		if (key1 != null) {
			values.put(key1, value1);
		}
		if (key2 != null) {
			values.put(key2, value2);
		}
		ADMS_Measurement.record(call, values);
	}
}
