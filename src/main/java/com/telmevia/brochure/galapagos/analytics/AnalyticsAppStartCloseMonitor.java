/*
 * Turns activity start and stop callbacks into APP_START, APP_INSTALL and APP_CLOSE events for one
 * handler. It keeps a list of started activity class names and a flag saying whether the next
 * start opens a new session. Nothing happens until initWithHandler gets a non-null handler. The
 * install event is sent once, on the first session start whose preferences lack the installed
 * flag, and the flag is then stored.
 */
package com.telmevia.brochure.galapagos.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.telmevia.brochure.galapagos.signal.Signal;
import com.telmevia.brochure.galapagos.utils.SharedPreferencesFactory;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This class monitors activity starting and stopping.
 * <p>
 * There is no distinction between App start/close and Activity start/stop. App Start/Close events are
 * dispatched when the first activity is started/all activities are stopped.
 */
@Singleton
public class AnalyticsAppStartCloseMonitor {

    public static final String APP_INSTALLED_PREFERENCES_KEY = "appInstalled";

    /**
     * Doubles as the "initialized" marker: every monitor method returns early while it is null.
     */
    private Signal.Handler<TrackEvent> _handler = null;
    private boolean _shouldDispatchStartupEvent;
    /**
     * Stays null until initWithHandler; a LinkedList keeps duplicates, so an activity started
     * twice must stop twice.
     */
    private List<String> _startedActivities;

    @Inject SharedPreferencesFactory _sharedPreferencesFactory;

    @Inject
    public AnalyticsAppStartCloseMonitor() {
    }

    public void initWithHandler(Signal.Handler<TrackEvent> handler) {
        // initialization happens here rather than in the constructor, and only once
        if (_handler == null) {
            // A null handler leaves the monitor uninitialized, so a later call can still
            // initialize it; once set, later calls keep the current list and flag.
            _handler = handler;
            _startedActivities = new LinkedList<>();
            _shouldDispatchStartupEvent = true;
        }
    }

    public void monitorActivityStarted(TrackEvent startEvent) {
        if (_handler == null) return; // not initialized yet

        // Added before the flag check, so every started activity is counted, not just the one that
        // opens the session.
        _startedActivities.add(startEvent.activityClassName);
        if (_shouldDispatchStartupEvent) {
            startEvent.activity.getCacheDir(); // force loading of cache directory initially
            TrackEvent appStartEvent = TrackEvent.duplicateEventWithBasicProperties(startEvent, TrackEventType.APP_START);
            _handler.onDispatch(appStartEvent);
            if (isFreshInstall()) {
                // APP_START is always dispatched before APP_INSTALL, and only when a session
                // begins.
                TrackEvent appInstallEvent = TrackEvent.duplicateEventWithBasicProperties(startEvent, TrackEventType.APP_INSTALL);
                _handler.onDispatch(appInstallEvent);
                persistInstalledFlag();
            }
            // Cleared so further starts within the same session, e.g. a second activity, send no
            // APP_START.
            _shouldDispatchStartupEvent = false;
        }
    }

    private boolean isFreshInstall() {
        SharedPreferences preferences =
                _sharedPreferencesFactory.getSharedPreferences("AnalyticsPrefs", Context.MODE_PRIVATE);
        // A missing key reads as false, so a device with no stored flag counts as a fresh install.
        return !preferences.getBoolean(APP_INSTALLED_PREFERENCES_KEY, false);
    }

    private void persistInstalledFlag() {
        SharedPreferences preferences =
                _sharedPreferencesFactory.getSharedPreferences("AnalyticsPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(APP_INSTALLED_PREFERENCES_KEY, true);
        // apply() commits asynchronously, so the flag may not be on disk at once, but the
        // in-memory preferences reflect it.
        editor.apply();
    }

    public void monitorActivityStopped(TrackEvent stopEvent) {
        if (_handler == null) return; // not initialized yet
        // remove() drops one matching name and returns false if none is listed, so stops for
        // untracked activities are ignored.
        if (!_startedActivities.remove(stopEvent.activityClassName)) return; // activity was not tracked, just return
        // The name is already removed here. When the only activity rotates, the list empties but
        // no APP_CLOSE is sent, and since the flag stays false, its restart sends no APP_START.
        if (stopEvent.isChangingConfigurations) return;

        int startedActivityCount = _startedActivities.size();
        // E.g. A and B start, A stops leaving [B], then B stops leaving []: APP_CLOSE is sent and
        // the next start opens a new session.
        if (startedActivityCount == 0) {
            TrackEvent appCloseEvent = TrackEvent.duplicateEventWithBasicProperties(stopEvent, TrackEventType.APP_CLOSE);
            _handler.onDispatch(appCloseEvent);
            _shouldDispatchStartupEvent = true;
        }
    }
}
