/*
 * Forwards each call unchanged to the ADMS_Measurement instance that sharedInstance returns for
 * the given context. The rest of the analytics code talks to this class instead of the library.
 * Values set through the setters are held on that tracker and go out with track or trackLink, and
 * clearVars resets them.
 */
package com.telmevia.brochure.galapagos.analytics;

import android.app.Activity;
import android.content.Context;

import com.adobe.adms.measurement.ADMS_Measurement;

import java.util.Hashtable;

// Thin wrapper around the shared ADMS_Measurement instance
public class CustomAppMeasurement {
    /**
     * Fetched once in the constructor. Wrappers built for the same context obtain it through the
     * same sharedInstance call.
     */
    private final ADMS_Measurement _tracker;

    public CustomAppMeasurement(Context appCtx) {
        // The context is used only to obtain the shared tracker instance.
        _tracker = ADMS_Measurement.sharedInstance(appCtx);
    }

    public void startActivity(Activity activity) {
        _tracker.startActivity(activity);
    }

    public void stopActivity() {
        _tracker.stopActivity();
    }

    public void setProducts(String products) {
        _tracker.setProducts(products);
    }

    public void setAppState(String state) {
        _tracker.setAppState(state);
    }

    public void setEvents(String eventsForTrackingCall) {
        _tracker.setEvents(eventsForTrackingCall);
    }

    public void setEvar(int evarNum, String value) {
        _tracker.setEvar(evarNum, value);
    }

    public void setProp(int propNum, String value) {
        _tracker.setProp(propNum, value);
    }

    public void setVisitorId(String vistorId) {
        _tracker.setVisitorID(vistorId);
    }
    /**
     * Sets the report suite id and tracking server passed in by the caller.
     */
    public void configureMeasurement(String sharedReportSuiteId, String trackingServerId) {
        _tracker.configureMeasurement(sharedReportSuiteId, trackingServerId);
    }

    public void setCharSet(String charSet) {
        _tracker.setCharSet(charSet);
    }

    public void setCurrencyCode(String currencyCode) {
        _tracker.setCurrencyCode(currencyCode);
    }

    public void setOfflineTrackingEnabled(boolean enabled) {
        _tracker.setOfflineTrackingEnabled(enabled);
    }

    /**
     * Sends a tracking call carrying whatever products, events, evars and props are currently set.
     */
    public void track() {
        _tracker.track();
    }

    /**
     * Both tables are handed to the library as given, without copying or checking.
     */
    public void trackLink(String url, String linkType, String linkName,
                          Hashtable<String, Object> dictionaryVariables, Hashtable<String, Object> contextData) {
        _tracker.trackLink(url, linkType, linkName, dictionaryVariables, contextData);
    }

    public void clearVars() {
        _tracker.clearVars();
    }
}
