package com.syvatro.staug.analytics;

import java.util.EnumSet;

/**
 * TrackEventType - enumerator of related events supported by the tracker
 *                - these event types will also define the Omniture Event Variable
 * 
 */
public enum TrackEventType {
	/**
	 * Each constant holds a display name, a short name and the number used in its Omniture key
	 * "eventX". Helper entries have no short name and index 0, so their key is "event0".
	 */
	ANALYTICS_ENABLED("Helper Event", null, 0), 				// analytics is enabled
	APP_INSTALL("App Installation", "AppInstall", 3), 			//"event3"
	APP_START("App Startup", "AppStartup", 1), 					//"event1"
	APP_CLOSE("App Close", "AppClose  ", 5), 					//"event5"
	/**
	 * APP_URL_CLICK and FOLIO_URL_CLICK both map to event31; only FOLIO_URL_CLICK counts as
	 * folio-related.
	 */
	APP_URL_CLICK("URL Clicks", "URLClicks ", 31), 				//"event31"

	FOLIO_PURCHASE_START("Issue Purchase Started", "PurStart  ", 6),		//"event6"
	FOLIO_PURCHASE_COMPLETE("Issue Purchase Completed", "PurComplet", 7), 	//"event7"
	FOLIO_DOWNLOAD_START("Issue Download Started", "DldStart  ", 8), 		//"event8"
	FOLIO_DOWNLOAD_COMPLETE("Issue Download Completed", "DldComplet", 9), 	//"event9"
	FOLIO_DOWNLOAD_FAIL("Issue Download Terminal Error", "DldTermErr", 10), 	//"event10"

	/**
	 * These share index 13 and 14 with FOLIO_AUDIO_START and FOLIO_AUDIO_STOP, so both pairs
	 * produce the same keys.
	 */
	AUDIO_STARTED("Audio Started", "AudioStart", 13),     //"event13"
	AUDIO_STOPPED("Audio Stopped", "AudioStop ", 14),     //"event14"

	FOLIO_DOWNLOAD_RECOVERABLE_ERROR("Issue Download Recoverable Error", "DldRecErr ", 28),	//"event28"
	FOLIO_DOWNLOAD_CANCEL("Issue Download Cancelled", "DldCancel ", 26), 					//"event26"
	FOLIO_DOWNLOAD_HELPER("Issue Download State", "DldState  ", 29), 						//"event29"
	/**
	 * Index 0 gives this event the key "event0", the same key as the helper entries.
	 */
	FOLIO_DOWNLOAD_RESUME("Issue Download Resume", "DldResume ", 0), 	//"event0", 	
	FOLIO_DOWNLOAD_PAUSE("Issue Download Pause (Helper)", "DldPause", 0), 	//"event0"

	FOLIO_LOADED("Helper Event", null, 0), 						// folio that is loaded
	FOLIO_CONTENT_VIEW("Content View", "ContView  ", 2), 		//"event2",
	FOLIO_CONTENT_BROWSE("Content Browse", "ContBrowse", 4), 	//"event4",

	FOLIO_AD_VIEW("Ad View", "AdView    ", 24),   					//"event24"
	FOLIO_EDIT_VIEW("Edit View", "EditView  ", 35), 				//"event35"
	FOLIO_VIDEO_START("Video Started", "VideoStart", 11),     	//"event11"
	FOLIO_VIDEO_RESUME("Video Resume (Helper)", "VideoResum", 0), 	//"event0"

	FOLIO_VIDEO_SEGMENT("Video Segment", "VideoSeg  ", 0),			//"event0"
	FOLIO_VIDEO_PAUSE("Video Pause (Helper)", "VideoPause", 0), 	//"event0"
	FOLIO_VIDEO_STOP("Video Stopped", "VideoStop", 12),     	//"event12"
	FOLIO_AUDIO_START("Audio Started", "AudioStart", 13),     	//"event13"
	FOLIO_AUDIO_STOP("Audio Stopped", "AudioStop ", 14),     	//"event14"
	FOLIO_OVERLAY_START("Overlay Started", "OverStart", 15),      	//"event15"
	FOLIO_OVERLAY_STOP("Overlay Stopped", "OverStop", 16),   		//"event16"
	FOLIO_SOCIAL_SHARE("Article Social Share", "SocialShar", 27), 	//"event27"
	FOLIO_ARTICLE_END_REACHED("End of article reached", "EndArticle", 30), //"event30"
	FOLIO_URL_CLICK("URL Clicks", "URLClicks", 31), 			//"event31"
	// custom event types to track
	CUSTOM("Helper Event", null, 0),
	CUSTOM_EVENT1("Custom Event 1", "CustEvent1", 46),			//"event46"
	CUSTOM_EVENT2("Custom Event 2", "CustEvent2", 47),			//"event47"
	CUSTOM_EVENT3("Custom Event 3", "CustEvent3", 48),			//"event48"
	CUSTOM_EVENT4("Custom Event 4", "CustEvent4", 49),			//"event49"
	CUSTOM_EVENT5("Custom Event 5", "CustEvent5", 50),			//"event50"
	CUSTOM_EVENT6("Custom Event 6", "CustEvent6", 96),			//"event96"
	CUSTOM_EVENT7("Custom Event 7", "CustEvent7", 97),			//"event97"
	CUSTOM_EVENT8("Custom Event 8", "CustEvent8", 98),			//"event98"
	CUSTOM_EVENT9("Custom Event 9", "CustEvent9", 99),			//"event99"
	CUSTOM_EVENT10("Custom Event 10", "CustEvent10", 100),		//"event100"

	// define activity events
	// these events are used to track the current Activity
	// with foreground
	ACTIVITY_START("Helper Start Activity", null, 0), //"event0"
	ACTIVITY_PAUSE("Helper Pause Activity", null, 0), //"event0"
	ACTIVITY_RESUME("Helper Resume Activity", null, 0), //"event0"
	ACTIVITY_STOP("Helper Stop Activity", null, 0), //"event0"
	ACTIVITY_DESTROYED("Helper Event", null, 0);

	//-----------------------------------------------------------------------
	// instance variables
	//-----------------------------------------------------------------------
	private final String _name;  // for analytics purposes
	private final String _shortName;  // short event name
	private final int _index;  // corresponds to the omniture event variable 'eventX' 
	// the folio related events set to help with figuring out current folio
	private static EnumSet<TrackEventType> folioRelatedEvents = EnumSet.of(FOLIO_AD_VIEW,
			FOLIO_AUDIO_START,
			FOLIO_AUDIO_STOP,
			FOLIO_CONTENT_BROWSE,
			FOLIO_CONTENT_VIEW,
			FOLIO_EDIT_VIEW,
			FOLIO_OVERLAY_START,
			FOLIO_OVERLAY_STOP,
			FOLIO_SOCIAL_SHARE,
			FOLIO_URL_CLICK,
			FOLIO_VIDEO_PAUSE,
			FOLIO_VIDEO_START,
			FOLIO_VIDEO_STOP,
			FOLIO_VIDEO_RESUME,
			FOLIO_ARTICLE_END_REACHED);

	//-----------------------------------------------------------------------
	// private constructors
	//-----------------------------------------------------------------------

	/**
	 * constructor
	 */
	private TrackEventType(String name, String shortName, int index) {
		_name = name;
		_shortName = shortName;
		_index = index;
	}

	//-----------------------------------------------------------------------
	// public methods
	//-----------------------------------------------------------------------

	/**
	 * test if event is a folio-related event in the viewer
	 */
	public static boolean isFolioRelatedEvent(TrackEventType event) {
		// Membership is fixed by the static folioRelatedEvents set. Download, purchase and app
		// events are outside it, as are FOLIO_LOADED and FOLIO_VIDEO_SEGMENT. A null event gives
		// false.
		return folioRelatedEvents.contains(event);
	}

	/**
	 * toString Method - implements expected toString method
	 * for this class
	 *
	 */
	@Override
	public String toString() {
		return _name;
	}

	//
	// returns the key name for this event type, which corresponds
	// to the Omniture variable key name, e.g. event10
	//
	public String getKey() {
		// FOLIO_DOWNLOAD_FAIL, for example, gives "event10". TrackEvent.getEventsString joins
		// these keys.
		return "event" + _index;
	}

	// getter for short name
	public String getShortEventName() {
		// Null for the helper entries.
		return _shortName;
	}
}
