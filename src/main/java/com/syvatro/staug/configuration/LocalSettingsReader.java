package com.syvatro.staug.configuration;

import android.content.Context;
import android.content.res.Resources;

import com.syvatro.staug.R;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.foliomodel.TargetDimension;
import com.syvatro.staug.utils.BaseXmlParser;
import com.google.common.base.Strings;
import com.google.common.primitives.Ints;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the bundled application_settings resource into a flat map of keys built from slash-joined
 * tag paths.
 */
@Singleton
class LocalSettingsReader {
	private Context _context;
	
	@Inject
	public LocalSettingsReader(Context context) {
		this._context = context;
	}
	
	/**
	 * Returns a map containing the key/value pairs for the settings contained in the application-settings.xml file.
	 */
	public Map<String, Object> getSettings() {
		// A missing resource yields an empty map. A parse failure keeps the entries read before
		// it.
		Map<String, Object> settings = new HashMap<String, Object>();
		
		try {
			InputStream inputStream = _context.getResources().openRawResource(R.raw.application_settings);
			// The parser closes the stream itself.
			AppSettingsXmlParser.parseAppSettingsXml(inputStream, settings);
		} catch (Resources.NotFoundException nfe) {
			DpsLog.e(DpsLogCategory.SETTINGS, "Failed to find the application-settings.xml file", nfe);
		} catch (XmlPullParserException xppe) {
			DpsLog.e(DpsLogCategory.SETTINGS, "Failed to parse the application-settings.xml file", xppe);
		} catch (IOException ioe) {
			DpsLog.e(DpsLogCategory.SETTINGS, "Failed to parse the application-settings.xml file", ioe);
		}
		
		return settings;
	}
	
	private static class AppSettingsXmlParser extends BaseXmlParser {
		public static void parseAppSettingsXml(InputStream inputStream, Map<String, Object> settings) throws XmlPullParserException, IOException {
			XmlPullParser parser = createParser(inputStream);
			parser.nextTag();
			try {
				// <Settings> is entered, <Android> is read, and every other tag is skipped with
				// its children.
				for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_TAG; eventType = parser.next()) {
					if(parser.getEventType() == XmlPullParser.START_TAG) {
						String tagName = parser.getName();
						// The Settings tag is entered, so its children are visited by this loop.
						if(!"Settings".equals(tagName)) {
							if("Android".equals(tagName)) {
								processAndroidTag(parser, settings);
							} else {
								skipTag(parser);
							}
						}
					}
				}
			} finally {
				if(inputStream != null)
				{
					try {
						inputStream.close();
					} catch (Exception e) {}
				}
			}
		}
		
		/**
		 * Keys under <Android> carry no "Android/" prefix. For example,
		 * <Android><Foo><Bar>x</Bar></Foo></Android> yields "Foo/Bar" = "x".
		 */
		private static void processAndroidTag(XmlPullParser parser, Map<String, Object> settings) throws XmlPullParserException, IOException {
			// Move past the <Android> tag.
			parser.next();
			
			// Parse the output subtag.
			processSubTag(parser, settings, "");
		}
		
		/**
		 * Parses the subtag and puts the key/value data into the settings map.
		 */
		private static void processSubTag(XmlPullParser parser, Map<String, Object> settings, String tagNamePrefix) throws XmlPullParserException, IOException {
			// Recursive. Each level runs until its parent's END_TAG, and every deeper level
			// appends "tagName/" to the prefix.
			for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_TAG; eventType = parser.next()) {
				if(parser.getEventType() == XmlPullParser.START_TAG) {
					// Get the start tag name.
					String tagName = parser.getName();
					
					/* At this point first we'll need to see if we're processing output tag and we have a rendition.
					If we do, we'll need to copy this info into our array */
					if (tagNamePrefix.startsWith("SupportedRenditions") && tagName.equals("Rendition")) {
						// Attributes can be read only while on the start tag, so this must run
						// before the text read below moves past it.
						processRenditionTag(parser, settings);
					}
					
					// At this point, we know the next call here is going to read the start tag's text.
					// Force it to be trimmed.
					String text = readXmlTextNoFail(parser).trim();
					
					// If it's a Marketplace tag with a subtag, that means we're using that marketplace.
					if(tagNamePrefix.startsWith("Marketplace") && (tagName.equals("GooglePlay") || tagName.equals("Amazon") || tagName.equals("Samsung")))
					{
						// <Marketplace><Amazon/></Marketplace> sets "Marketplace" to "Amazon". If
						// several are listed, the last one wins.
						settings.put("Marketplace", tagName);
					}
					
					// Did we get text?
					if(!Strings.isNullOrEmpty(text)) {
						// Yes, and we already moved to the tag's end tag.
						settings.put(tagNamePrefix + tagName, text);
					} else {
						// No, so we should process all the subtags.
						processSubTag(parser, settings, tagNamePrefix + tagName + "/");
					}
				}
			}
		}
		
		private static void processRenditionTag(XmlPullParser parser, Map<String, Object> settings) {
			// The rendition is dropped silently when either attribute is missing or is not an
			// integer.
			String shortEdgeText = parser.getAttributeValue(null, "ShortEdge");
			String longEdgeText = parser.getAttributeValue(null, "LongEdge");
			if (shortEdgeText == null || longEdgeText == null) {
				return;
			}

			Integer shortEdge = Ints.tryParse(shortEdgeText);
			Integer longEdge = Ints.tryParse(longEdgeText);
			if (shortEdge == null || longEdge == null) {
				return;
			}

			// We support this rendition, add it to the map.
			Collection<TargetDimension> targetDimensions = (Collection<TargetDimension>) settings.get("SupportedRenditions");
			// The list is created on first use and stored beside string values.
			// "SupportedRenditions" is the one key holding a Collection rather than text.
			if (targetDimensions == null) {
				targetDimensions = new ArrayList<TargetDimension>();
				settings.put("SupportedRenditions", targetDimensions);
			}
			try {
				// The long edge is passed first, although the XML names the short edge first. If
				// the constructor rejects the pair, it is logged and dropped.
				targetDimensions.add(new TargetDimension(longEdge, shortEdge));
			} catch (IllegalArgumentException e) {
				DpsLog.e(DpsLogCategory.SETTINGS, e);
			}
		}
	}
}
