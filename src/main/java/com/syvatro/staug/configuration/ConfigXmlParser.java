package com.syvatro.staug.configuration;

import com.syvatro.staug.configuration.exceptions.ConfigParserException;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.utils.BaseXmlParser;
import com.syvatro.staug.utils.UriUtils;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the viewer-role XML, whose root is <result>, and flattens its <apis> and <endpoints>
 * children into one string map.
 */
@Singleton
class ConfigXmlParser extends BaseXmlParser {
	
	/**
	 * The range of External Signin API versions that we support.
	 */
	private int _minimumSupportedApiVersion = 1;
	/**
	 * Api entries with versions outside 1..2 are never chosen.
	 */
	private int _maximumSupportedApiVersion = 2;
	
	@Inject
	public ConfigXmlParser() {}
	
	/**
	 * Parses the viewer roles XML node.
	 * @param inputStream The input stream of XML.
	 * @return The settings read from the XML.
	 * @throws ConfigParserException Will wrap any occurring exceptions in a ConfigParserException.
	 */
	public Map<String, String> parseViewerRoles(InputStream inputStream) throws ConfigParserException {
		// Sections are merged with putAll, so a later section overwrites keys from an earlier one.
		// For example, an endpoint named external_signin after <apis> replaces the chosen api URL.
		Map<String, String> endpoints = new HashMap<String, String>();
		
		try {
			XmlPullParser parser = createParser(inputStream);
			parser.nextTag();
			// Any other root element throws, and the exception is rethrown as a
			// ConfigParserException.
			parser.require(XmlPullParser.START_TAG, null, "result");
			
			// The loop stops at the first END_TAG at this level, which is the end of <result>.
			while (parser.next() != XmlPullParser.END_TAG) {
				if(parser.getEventType() == XmlPullParser.START_TAG) {
					String tagName = parser.getName();
					if(tagName.equals("apis")) {
						endpoints.putAll(parseApis(parser));
					} else if(tagName.equals("endpoints")) {
						endpoints.putAll(parseEndpoints(parser));
					} else {
						DpsLog.e(DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing viewer roles.", tagName);
						skipTag(parser);
					}
				}
			}
			
		} catch (IOException e) {
			throw new ConfigParserException(e);
		} catch (XmlPullParserException e) {
			throw new ConfigParserException(e);
		} finally {
			// Closes the caller's stream on every path; errors from closing are swallowed.
			if(inputStream != null)
			{
				try {
					inputStream.close();
				} catch (Exception e) {}
			}
		}
		
		return endpoints;
	}
	
	/**
	 * Parses the endpoints section.
	 */
	private Map<String, String> parseEndpoints(XmlPullParser parser) throws XmlPullParserException, IOException {
		Map<String, String> endpoints = new HashMap<String, String>();
		
		parser.require(XmlPullParser.START_TAG, null, "endpoints");
		
		while (parser.next() != XmlPullParser.END_TAG) {
			if(parser.getEventType() == XmlPullParser.START_TAG) {
				// Each child's tag name becomes a key. When a name repeats, the last value wins.
				endpoints.put(parser.getName(), readXmlTextNoFail(parser));
			}
		}
		
		return endpoints;
	}
	
	/**
	 * Parses the apis section.
	 */
	private Map<String, String> parseApis(XmlPullParser parser) throws XmlPullParserException, IOException, ConfigParserException {
		Map<String, String> endpoints = new HashMap<String, String>();
		
		parser.require(XmlPullParser.START_TAG, null, "apis");
		
		String highestAuthURLSeen = null;
		// Starting at 0 means the first api at or above the minimum and within the maximum is
		// taken.
		int highestVersionSeen = 0;
		
		while (parser.next() != XmlPullParser.END_TAG) {
			if(parser.getEventType() == XmlPullParser.START_TAG) {
				String tagName = parser.getName();
				if(tagName.equals("api")) {
					// Read the API version that this is advertising.
					String apiVersionText = parser.getAttributeValue(null, "version");
					
					// Check to see if the API will work for us. If not, skip it.
					int apiVersion = -1;
					// A missing or non-numeric version leaves -1, which is below the minimum, so
					// that api is skipped.
					try {
						apiVersion = Integer.parseInt(apiVersionText);
					} catch (NumberFormatException nfe) {
						DpsLog.w(DpsLogCategory.CONFIG, "Unable to interpret API version of: %s", apiVersionText);
					}
					
					if(_minimumSupportedApiVersion > apiVersion) {
						DpsLog.w(DpsLogCategory.CONFIG, "Received unsupported API version of: %s", apiVersionText);
						skipTag(parser);
						continue;
					}
					
					// Does this have the highest reported version so far? If so, we should use it.
					if (apiVersion > highestVersionSeen && apiVersion <= _maximumSupportedApiVersion)
					{
						// Only a strictly higher version replaces the current choice. For versions
						// 1, 3, 2 in order, 3 is above the maximum and 2 wins. With duplicate
						// versions, the first one wins.
						highestAuthURLSeen = parseApi(parser);
						highestVersionSeen = apiVersion;
					}
					else
					{
						// We're already using a newer version of the API. Let's skip the rest of this API node and move on.
						skipTag(parser);
					}
				} else {
					DpsLog.e(DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing apis.", tagName);
					skipTag(parser);
				}
			}
		}
		
		if(!Strings.isNullOrEmpty(highestAuthURLSeen)) {
			// The version is stored as text, for example "2".
			endpoints.put("external_signin", highestAuthURLSeen);
			endpoints.put("external_signin_version", Integer.toString(highestVersionSeen));
		} else {
			DpsLog.e(DpsLogCategory.CONFIG, "Parsed apis element but was unable to retrieve a serviceAuthUrl.");
		}
		
		return endpoints;
	}
	
	/**
	 * Parses the api section.
	 */
	private static String parseApi(XmlPullParser parser) throws XmlPullParserException, IOException {
		String serviceHost = null;
		String servicePath = null;
		String serviceAuthUrl = null;
		
		parser.require(XmlPullParser.START_TAG, null, "api");
		
		while (parser.next() != XmlPullParser.END_TAG) {
			if(parser.getEventType() == XmlPullParser.START_TAG) {
				String tagName = parser.getName();
				if(tagName.equals("serviceHost")) {
					serviceHost = readXmlTextNoFail(parser);
				} else if(tagName.equals("servicePath")) {
					servicePath = readXmlTextNoFail(parser);
				} else if (tagName.equals("serviceAuthURL")) {
					serviceAuthUrl = readXmlTextNoFail(parser);
				} else {
					DpsLog.e(DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing apis.", tagName);
					skipTag(parser);
				}
			}
		}
		
		// An explicit serviceAuthURL takes precedence. Otherwise host and path are combined, with
		// a missing path treated as empty. With no host, null is returned.
		if(Strings.isNullOrEmpty(serviceAuthUrl) && !Strings.isNullOrEmpty(serviceHost))
		{
			serviceAuthUrl = UriUtils.combinePathParts(serviceHost, Strings.nullToEmpty(servicePath));
		}
		
		return serviceAuthUrl;
	}
}
