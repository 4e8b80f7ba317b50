/*
 * Turns analytics requests posted by the content frame into calls on the injected TrackerService.
 * Each action carries a "method" name plus an "event" object whose "variables" object holds the
 * tracked fields. call reads these and dispatches to purchase start, purchase complete or a
 * numbered custom event, and logs anything else. getInitJson gives the frame only this service's
 * path name, with no update payload. AnalyticsApi$$InjectAdapter builds the instance through the
 * injected constructor, then fills the inherited JsApiService members.
 */
package com.syvatro.staug.jsapi;

import com.syvatro.staug.analytics.PurchaseType;
import com.syvatro.staug.analytics.TrackEventType;
import com.syvatro.staug.analytics.TrackerService;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JavaScript API service analytics api handles analytics related actions the content in the
 * frame sends the viewer to track.
 */
@Singleton
public class AnalyticsApi extends JsApiService
{   
    /**
     * The tracker that receives every event dispatched by call; it is assigned once, in the
     * constructor.
     */
    TrackerService _trackerService;
    
    @Inject
    AnalyticsApi(TrackerService trackerService)
    {
        _trackerService = trackerService;
    }
    
    @Override
    public String getName()
    {
        // This string is also written as the "path" value in getInitJson.
        return "analyticsService";
    }
    
    /**
     * The intital data to push to this api service when content frame is loaded.
     */
    @Override
    protected JSONObject getInitJson()
    {
        // Starts as null so that the method returns null when the JSON cannot be built.
        JSONObject result = null;
        
        try
        {
            // The init payload holds only {"path": "analyticsService"}; unlike the other services,
            // it carries no "update" object.
            result = new JSONObject();
            result.put("path", getName());
        } 
        catch (JSONException e)
        {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            // Reset to null so that a partly built object is not returned.
            result = null;
        }

        return result;
    }
    
    /**
     * Handles all calls from the content frame that have been sent to this JsApi service.
     */
    @Override
    protected void call(JsApiAction action)
    {
        try
        {
            // getString and getJSONObject throw JSONException when a key is absent, so "method",
            // "event" and "event.variables" are all required. Any missing one jumps to the catch
            // below, and nothing is tracked.
            String method = action.data.getString("method");
            JSONObject event = action.data.getJSONObject("event");
            JSONObject variables = event.getJSONObject("variables");

            // All three reads above happen before the method is examined. So an unsupported method
            // sent without an event object is logged as a missing method, not with the
            // unsupported-method warning.
            if (method.equals("trackPurchaseStart"))
            {
                // optString returns an empty string for an absent key, so every optional variable
                // reaches the tracker as "" rather than null. The fixed "" and null arguments here
                // match the complete branch, except that this call passes "" where that one passes
                // purchasePrice.
                _trackerService.trackFolioPurchaseExtra(TrackEventType.FOLIO_PURCHASE_START,
                    PurchaseType.fromString(variables.optString("entitlementCategory")),
                    variables.optString("productId"), "", variables.optString("folioManifestId"), "", 
                    null, null, variables.optString("screenId"), variables.optString("stackId"), 
                    variables.optString("stackTitle"), variables.optString("customVariable1"), 
                    variables.optString("customVariable2"), variables.optString("customVariable3"),
                    variables.optString("customVariable4"), variables.optString("customVariable5"),
                    variables.optString("customVariable6"), variables.optString("customVariable7"),
                    variables.optString("customVariable8"), variables.optString("customVariable9"),
                    variables.optString("customVariable10"));
            }
            else if (method.equals("trackPurchaseComplete"))
            {
                // Same argument layout as the start branch, with purchasePrice in the sixth slot.
                // For example, variables {"productId":"p1","purchasePrice":"1.99"} give productId
                // "p1", price "1.99" and "" for every other variable.
                _trackerService.trackFolioPurchaseExtra(TrackEventType.FOLIO_PURCHASE_COMPLETE,
                    PurchaseType.fromString(variables.optString("entitlementCategory")),
                    variables.optString("productId"), "", variables.optString("folioManifestId"), 
                    variables.optString("purchasePrice"), null, null, 
                    variables.optString("screenId"), variables.optString("stackId"),
                    variables.optString("stackTitle"), variables.optString("customVariable1"), 
                    variables.optString("customVariable2"), variables.optString("customVariable3"),
                    variables.optString("customVariable4"), variables.optString("customVariable5"),
                    variables.optString("customVariable6"), variables.optString("customVariable7"),
                    variables.optString("customVariable8"), variables.optString("customVariable9"),
                    variables.optString("customVariable10"));
            }
            else if (method.equals("trackCustomEvent"))
            {
                // analyticsEvent is read from the event object, not from variables; optString
                // yields "" when it is absent, and "" maps to no event type.
                TrackEventType trackEventType = getCustomEventType(event.optString("analyticsEvent"));
                
                // An unrecognised name such as "customEvent11" gives null, and the event is
                // dropped without any log entry.
                if (trackEventType != null)
                {
                    // Unlike the purchase calls, this passes no PurchaseType or
                    // entitlementCategory; purchasePrice is forwarded as received.
                    _trackerService.trackCustom(trackEventType, 
                        variables.optString("productId"), variables.optString("folioManifestId"), 
                        variables.optString("purchasePrice"), variables.optString("screenId"), 
                        variables.optString("stackId"), variables.optString("stackTitle"), 
                        variables.optString("customVariable1"), 
                        variables.optString("customVariable2"), variables.optString("customVariable3"),
                        variables.optString("customVariable4"), variables.optString("customVariable5"),
                        variables.optString("customVariable6"), variables.optString("customVariable7"),
                        variables.optString("customVariable8"), variables.optString("customVariable9"),
                        variables.optString("customVariable10"));

                }
            }
            else
            {
                // Reached only when method, event and variables all parsed but the method name
                // matched none of the three branches.
                DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer");
            }
        } 
        catch (JSONException e)
        {
            // Also reached when a value has the wrong type, for example "event" holding a string
            // instead of an object.
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }
    
    /**
     * Returns the custom event type based on the analyticsEvent string being passed.
     */
    private TrackEventType getCustomEventType(String analyticsEvent)
    {
        // Matching is exact and case-sensitive: "customEvent1" maps to CUSTOM_EVENT1, while
        // "CustomEvent1" or "customEvent01" return null. Null input also returns null, and call
        // treats null as nothing to track.
        TrackEventType result = null;
        
        if (analyticsEvent != null)
        {
            if (analyticsEvent.equals("customEvent1"))
            {
                result = TrackEventType.CUSTOM_EVENT1;
            }
            else if (analyticsEvent.equals("customEvent2"))
            {
                result = TrackEventType.CUSTOM_EVENT2;
            }
            else if (analyticsEvent.equals("customEvent3"))
            {
                result = TrackEventType.CUSTOM_EVENT3;
            }
            else if (analyticsEvent.equals("customEvent4"))
            {
                result = TrackEventType.CUSTOM_EVENT4;
            }
            else if (analyticsEvent.equals("customEvent5"))
            {
                result = TrackEventType.CUSTOM_EVENT5;
            }
            else if (analyticsEvent.equals("customEvent6"))
            {
                result = TrackEventType.CUSTOM_EVENT6;
            }
            else if (analyticsEvent.equals("customEvent7"))
            {
                result = TrackEventType.CUSTOM_EVENT7;
            }
            else if (analyticsEvent.equals("customEvent8"))
            {
                result = TrackEventType.CUSTOM_EVENT8;
            }
            else if (analyticsEvent.equals("customEvent9"))
            {
                result = TrackEventType.CUSTOM_EVENT9;
            }
            else if (analyticsEvent.equals("customEvent10"))
            {
                result = TrackEventType.CUSTOM_EVENT10;
            }
        }
        
        return result;
    }
}
