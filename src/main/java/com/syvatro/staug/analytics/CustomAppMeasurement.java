/*
 * Forwards each analytics call unchanged to an ADMS_Measurement tracker held by the wrapper; the
 * setters stage values that track or trackLink then send.
 */
package com.syvatro.staug.analytics;

import android.app.Activity;
import android.content.Context;

import com.adobe.adms.measurement.ADMS_Measurement;

import java.util.Hashtable;

public class CustomAppMeasurement {

    private final ADMS_Measurement _tracker;

    /**
     * The tracker comes from the library's sharedInstance accessor for the given context, not from
     * a new object.
     */
    public CustomAppMeasurement(Context context) {
        _tracker = ADMS_Measurement.sharedInstance(context);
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

    public void setAppState(String appState) {
        _tracker.setAppState(appState);
    }

    public void setEvents(String events) {
        _tracker.setEvents(events);
    }

    public void setEvar(int evarIndex, String evarValue) {
        _tracker.setEvar(evarIndex, evarValue);
    }

    public void setProp(int propIndex, String propValue) {
        _tracker.setProp(propIndex, propValue);
    }

    /**
     * Maps to the library's setVisitorID spelling.
     */
    public void setVisitorId(String visitorId) {
        _tracker.setVisitorID(visitorId);
    }

    public void configureMeasurement(String region, String reportSuiteId) {
        _tracker.configureMeasurement(region, reportSuiteId);
    }

    public void setCharSet(String charSet) {
        _tracker.setCharSet(charSet);
    }

    public void setCurrencyCode(String currencyCode) {
        _tracker.setCurrencyCode(currencyCode);
    }

    public void setOfflineTrackingEnabled(boolean offlineTrackingEnabled) {
        _tracker.setOfflineTrackingEnabled(offlineTrackingEnabled);
    }

    /**
     * Sends a hit carrying the products, events, eVars and props set earlier through this wrapper.
     */
    public void track() {
        _tracker.track();
    }

    /**
     * Sends a link hit; both hashtables are passed through as given, with no copying or checks
     * here.
     */
    public void trackLink(String linkUrl, String linkType, String linkName, Hashtable<String, Object> contextData, Hashtable<String, Object> variables) {
        _tracker.trackLink(linkUrl, linkType, linkName, contextData, variables);
    }
}
