package com.syvatro.staug.analytics;

import android.app.Activity;

import com.syvatro.staug.foliomodel.LayoutType;
import com.syvatro.staug.foliomodel.SupportedOrientations;
import com.syvatro.staug.foliomodel.parser.OverlayType;

import java.util.LinkedList;
import java.util.List;

/** 
 * TrackEvent - encapsulates an event (a number of related event types)
 *              for tracking with Omniture Site Catalyst
 *            - standard model for reporting for the various trackers supported
 * 
 */
public class TrackEvent {
	//
	// the following members are to support Omniture Site Catalyst
	//
	public LayoutType folioLayoutType;          	// layouttype v30
	public SupportedOrientations folioSupportedOrientations; // supportedorientations v16
	public List<TrackEventType> eventTypes; 		// helper for events list
	public String applicationVersion;				// application version v2
	public String	publicationId;					// folioId v3
	public String	viewerVersion;	  				// viewerVersion v4
	public String	contentTitle;	  				// contentTitle v5
	public String	screenId; 						// screenId v6
	public String contentType; 						// type of content (folioPreview, folioContentView) v7
	public AnalyticsOrientation orientation;		// orientation v8
	public String	overlayName; 	  				// overlayName v9
	public OverlayType overlayType;  				// overlayType v10
	public String folioFulfillmentId;  				// folioFulfillmentId v11
	public String stackId; 							// stackId v12
	public AnalyticsMarketPlace distributionChannel;// distributionChannel v13
	public String segmentId;						// segmentId v14
	public String	stackTitle;	  					// stackTitle v15
	public AnalyticsMarketPlace marketplace;		// marketPlace v17  
	public String	folioName;	  					// folioName v19
	public String	adTitle;	  					// adTitle v20
	public ViewerType viewerType;                   // viewerType v21
	public OverlayType triggeringOverlayType; 		// overlay type of the triggering overlay v22
	public String triggeringOverlayId; 				// overlay ID of the triggering overlay v23
	public String currencyCode;                     // currencyCode v25 
	public String	charSet;				        // charSet v26 
	public String	reportSuiteId; 	                // reportSuiteId v27s
	public String	trackerServer; 	                // trackerServer v28s
	public String eventContext; 					// eventContext v29
	public PurchaseType purchaseType; 				// purchaseType v32
	public NetworkStatus networkStatus;  			// networkStatus v33
	public String	subscriberId;	  				// subscriberId v34
	public String subscriberType;  					// subscriberType v35
	public String	osVersion;	  					// osVersion v36
	public AnalyticsFolioDownloadErrorType errorType; // folio download error v37
	public AnalyticsFolioDownloadPathingState downloadState; // folio download state v38
	public String	sharingMode;	  				// sharing mode v39
	public String	videoName;	  					// video name v40
	public double	videoLength; 					// video length v41
	public double	videoOffset; 	 				// video position v42
	/**
	 * -1 is the starting value. Neither duplicate method copies it, so a duplicate always starts
	 * at -1.
	 */
	public double	videoTimePlayed = -1; 			// track the amount of video played v43
	public String	broker;	  						// broker for purchases v44
	public String	price;	  						// price for purchases v45
	public String custom1;                          // custom event 1 v46
	public String custom2;                          // custom event 2 v47
	public String custom3;                          // custom event 3 v48
	public String custom4;                          // custom event 4 v49
	public String custom5;                          // custom event 5 v50
	public String custom6;                          // custom event 6 v96
	public String custom7;                          // custom event 7 v97
	public String custom8;                          // custom event 8 v98
	public String custom9;                          // custom event 9 v99
	public String custom10;                         // custom event 10 v100
	public String	startupSource;					// app startup notation v54
	public String pushNotificationId; 				// folioId associated with notification v56
	public EngagementType engagementType;  			// notification engagement v57
	public String pushNotificationType;  			// notification receipt or open v58
	public String downloadSource; 					// manual or notification v59
	public UrlDestination urlDestination; 			// URL Destination v60
	public String url;								// clicked URL
	public String productId;						// purchased product id
	public String visitorId;						// visitor id
	/**
	 * Starts at 1 and, like videoTimePlayed, is not copied by either duplicate method.
	 */
	public int	units = 1;							// for subscriber transactions
	public Activity activity; 						// the activity that currently 
													// has the foreground
	public String activityClassName; 			    // current activity name
	public boolean isChangingConfigurations;  		// true if this activity is being terminated
													// due to an orientation change

	//
	// basic constructor that will help define the event
	//
	public TrackEvent(TrackEventType eventType) {
		// The list always starts with exactly one type. getName reads the first entry, and
		// getEventsString needs at least one.
		eventTypes = new LinkedList<TrackEventType>();
		eventTypes.add(eventType);
	}

	//
	// convenience getter
	//
	public String getName() {
		// Returns the display name of the first event type, e.g. "App Startup" for APP_START, not
		// its eventX key.
		return eventTypes.get(0).toString();
	}

	//
	// populate the event string with the list of event types
	// 
	public String getEventsString() {
		// chain the list of events
		boolean hasPurchase = false;
		// Keys are joined with commas in list order.
		StringBuffer sb = new StringBuffer();
		for (TrackEventType event : eventTypes) {

			// capture the event 
			sb.append(event.getKey());
			sb.append(",");

			// we also want to know if there's a purchase event
			if (event == TrackEventType.FOLIO_PURCHASE_START || event == TrackEventType.FOLIO_PURCHASE_COMPLETE) {
				hasPurchase = true;
			}
		}

		// strip the trailing comma, unless there's purchase, then 
		// we add purchase at the end
		if (!hasPurchase) {
			// Drops the final comma, so APP_START then FOLIO_CONTENT_VIEW gives "event1,event2".
			// An empty list would make the end index -1 and throw.
			return sb.substring(0, sb.length() - 1);
		} 
		else {
			// The trailing comma is kept so "purchase" follows it; FOLIO_PURCHASE_START alone
			// gives "event6,purchase". The word is added once, however many purchase events are
			// listed.
			sb.append("purchase");
		}

		return sb.toString();
	}

	/*
	 *  duplicateEventWithBasicProperties Method: helper method to duplicate only the basic properties for a TrackEvent  
	 */
	public static TrackEvent duplicateEventWithBasicProperties(TrackEvent event, TrackEventType eventType) {
		// The copy holds only the given event type; the source's eventTypes list is not carried
		// over. Field values are assigned by reference.
		TrackEvent newTrackEvent = new TrackEvent(eventType);		
		newTrackEvent.publicationId = event.publicationId;
		newTrackEvent.segmentId = event.segmentId;
		newTrackEvent.visitorId = event.visitorId;
		newTrackEvent.viewerVersion = event.viewerVersion;
		newTrackEvent.applicationVersion = event.applicationVersion;
		newTrackEvent.osVersion = event.osVersion;
		newTrackEvent.orientation = event.orientation;
		newTrackEvent.networkStatus = event.networkStatus;
		newTrackEvent.distributionChannel = event.distributionChannel;
		newTrackEvent.marketplace = event.marketplace;
		newTrackEvent.viewerType = event.viewerType;
		newTrackEvent.currencyCode = event.currencyCode;
		newTrackEvent.charSet = event.charSet;
		newTrackEvent.reportSuiteId = event.reportSuiteId;
		newTrackEvent.trackerServer = event.trackerServer;
     
		return newTrackEvent;
	}

	/*
	 *  duplicateEventWithAllProperties Method: helper method to duplicate all the properties for a TrackEvent  
	 */
	public static TrackEvent duplicateEventWithAllProperties(TrackEvent event, TrackEventType eventType) {
		// Basic fields come from duplicateEventWithBasicProperties first. Not copied here:
		// folioLayoutType, folioSupportedOrientations, triggeringOverlayType, triggeringOverlayId,
		// productId, videoTimePlayed, units, activity, activityClassName and
		// isChangingConfigurations, which keep their defaults.
		TrackEvent newTrackEvent = duplicateEventWithBasicProperties(event, eventType);
		// the remaining list of parameters
		newTrackEvent.folioFulfillmentId = event.folioFulfillmentId;
		newTrackEvent.stackId = event.stackId;
		newTrackEvent.screenId = event.screenId;
		newTrackEvent.contentTitle = event.contentTitle;
		newTrackEvent.overlayName = event.overlayName;
		newTrackEvent.overlayType = event.overlayType;
		newTrackEvent.eventContext = event.eventContext;
		newTrackEvent.folioName = event.folioName;
		newTrackEvent.adTitle = event.adTitle;
		newTrackEvent.contentType = event.contentType;
		newTrackEvent.stackTitle = event.stackTitle;
		newTrackEvent.purchaseType = event.purchaseType;
		newTrackEvent.subscriberId = event.subscriberId;
		newTrackEvent.subscriberType = event.subscriberType;
		newTrackEvent.errorType = event.errorType;
		newTrackEvent.downloadState = event.downloadState;
		newTrackEvent.sharingMode = event.sharingMode;
		newTrackEvent.videoName = event.videoName;
		newTrackEvent.url = event.url;
		newTrackEvent.urlDestination = event.urlDestination;
		newTrackEvent.videoLength = event.videoLength;
		newTrackEvent.videoOffset = event.videoOffset;
		newTrackEvent.broker = event.broker;
		newTrackEvent.price = event.price;
		newTrackEvent.custom1 = event.custom1;
		newTrackEvent.custom2 = event.custom2;
		newTrackEvent.custom3 = event.custom3;
		newTrackEvent.custom4 = event.custom4;
		newTrackEvent.custom5 = event.custom5;
		newTrackEvent.custom6 = event.custom6;
		newTrackEvent.custom7 = event.custom7;
		newTrackEvent.custom8 = event.custom8;
		newTrackEvent.custom9 = event.custom9;
		newTrackEvent.custom10 = event.custom10;
		newTrackEvent.startupSource = event.startupSource;
		newTrackEvent.pushNotificationId = event.pushNotificationId;
		newTrackEvent.engagementType = event.engagementType;
		newTrackEvent.pushNotificationType = event.pushNotificationType;
		newTrackEvent.downloadSource = event.downloadSource;
		
		return newTrackEvent;
	}

}
