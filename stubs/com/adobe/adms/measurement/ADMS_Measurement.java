// Stand-in for the Adobe Mobile measurement library (ADMS_Measurement of the AppMeasurement SDK
// for Android), which no package registry serves. Written from its callers in this tree
// (analytics.CustomAppMeasurement): it keeps what it is given and sends nothing. Each track() or
// trackLink() call records a Hit with the variables set at that moment, readable through getHits().
package com.adobe.adms.measurement;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class ADMS_Measurement {
	private static ADMS_Measurement _sharedInstance;

	/** What one track() or trackLink() call would have sent. */
	public static class Hit {
		public final String linkUrl;	// null for track()
		public final String linkType;
		public final String linkName;
		public final String appState;
		public final String events;
		public final String products;
		public final Map<Integer, String> evars;
		public final Map<Integer, String> props;
		public final Hashtable<String, Object> contextData;
		public final Hashtable<String, Object> variables;

		private Hit(ADMS_Measurement m, String linkUrl, String linkType, String linkName,
				Hashtable<String, Object> contextData, Hashtable<String, Object> variables) {
			this.linkUrl = linkUrl;
			this.linkType = linkType;
			this.linkName = linkName;
			this.appState = m._appState;
			this.events = m._events;
			this.products = m._products;
			this.evars = Collections.unmodifiableMap(new HashMap<Integer, String>(m._evars));
			this.props = Collections.unmodifiableMap(new HashMap<Integer, String>(m._props));
			this.contextData = contextData;
			this.variables = variables;
		}
	}

	private final List<Hit> _hits = new ArrayList<Hit>();
	private final Map<Integer, String> _evars = new HashMap<Integer, String>();
	private final Map<Integer, String> _props = new HashMap<Integer, String>();
	private String _appState;
	private String _events;
	private String _products;
	private String _visitorID;
	private String _region;
	private String _reportSuiteId;
	private String _charSet;
	private String _currencyCode;
	private boolean _offlineTrackingEnabled;
	private Activity _activity;

	private ADMS_Measurement() {
	}

	public static synchronized ADMS_Measurement sharedInstance(Context context) {
		if (_sharedInstance == null) {
			_sharedInstance = new ADMS_Measurement();
		}
		return _sharedInstance;
	}

	public synchronized void startActivity(Activity activity) {
		_activity = activity;
	}

	public synchronized void stopActivity() {
		_activity = null;
	}

	public synchronized void setProducts(String products) {
		_products = products;
	}

	public synchronized void setAppState(String appState) {
		_appState = appState;
	}

	public synchronized void setEvents(String events) {
		_events = events;
	}

	/** A null value clears the variable. */
	public synchronized void setEvar(int index, String value) {
		put(_evars, index, value);
	}

	public synchronized void setProp(int index, String value) {
		put(_props, index, value);
	}

	public synchronized void setVisitorID(String visitorID) {
		_visitorID = visitorID;
	}

	/** Parameter names as CustomAppMeasurement gives them. */
	public synchronized void configureMeasurement(String region, String reportSuiteId) {
		_region = region;
		_reportSuiteId = reportSuiteId;
	}

	public synchronized void setCharSet(String charSet) {
		_charSet = charSet;
	}

	public synchronized void setCurrencyCode(String currencyCode) {
		_currencyCode = currencyCode;
	}

	public synchronized void setOfflineTrackingEnabled(boolean enabled) {
		_offlineTrackingEnabled = enabled;
	}

	public synchronized void track() {
		_hits.add(new Hit(this, null, null, null, null, null));
	}

	public synchronized void trackLink(String linkUrl, String linkType, String linkName,
			Hashtable<String, Object> contextData, Hashtable<String, Object> variables) {
		_hits.add(new Hit(this, linkUrl, linkType, linkName, contextData, variables));
	}

	//
	// readers for tests: what the stand-in was given
	//

	public synchronized List<Hit> getHits() {
		return new ArrayList<Hit>(_hits);
	}

	public synchronized void clearHits() {
		_hits.clear();
	}

	private static void put(Map<Integer, String> map, int index, String value) {
		if (value == null) {
			map.remove(index);
		} else {
			map.put(index, value);
		}
	}
}
