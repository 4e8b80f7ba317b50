package com.syvatro.staug.utils;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BaseXmlParser
{
	/*
	 * DateFormat that accepts a trailing Zulu marker as well as numeric offsets, e.g.:
	 * 2013-11-15T14:14:56Z    (Zulu offset)
	 * 2013-11-15T14:14:56-0000 (with timezone)
	 * 2013-11-15T14:14:56-00:00 (with timezone)
	 */
	private static final DateFormat _dateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)
	{
		@Override
		public Date parse(String dateStr, ParsePosition pos)
		{
			Date date = null;
			if (dateStr.endsWith("Z"))
			{
				// Example: "2013-11-15T14:14:56Z" becomes "2013-11-15T14:14:56GMT", which the Z
				// pattern letter accepts.
				dateStr = dateStr.substring(0, dateStr.length() - 1) + "GMT";

				date = super.parse(dateStr, pos);
			}
			else
			{
				// Drop the ':' inside a trailing offset such as -00:00
				dateStr = dateStr.replaceFirst(":(?=[0-9]{2}$)", "");

				// Also accept timezones without ':', such as +0000
				date = super.parse(dateStr, pos);
			}
			return date;
		}
	};

	/**
	 * Prepares a pull parser for use, with namespace processing turned off.
	 * @param is the stream to parse
	 * @return the parser with the stream set as its input
	 * @throws XmlPullParserException
	 */

	protected static XmlPullParser createParser(InputStream is) throws XmlPullParserException
	{
		XmlPullParser parser = PullParserFactory.getInstance().buildParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		// A null encoding lets the parser detect it from the stream.
		parser.setInput(is, null);
		return parser;
	}

	/**
	 * Helper for reading a tag, and extracting the text if present. Insures that the next_tag position is place
	 * right after the tag is consumed.
	 * @param parser the parser positioned at the next tag
	 * @return the text, or null if the tag has no text
	 * @throws org.xmlpull.v1.XmlPullParserException
	 * @throws IOException
	 */
	protected static String readXmlText(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		String result = null;
		// An empty element yields END_TAG, not TEXT, so the result stays null and the parser stays
		// on that end tag.
		if (parser.next() == XmlPullParser.TEXT)
		{
			result = parser.getText();
			// This moves to the end tag; mixed content inside the element makes nextTag throw.
			parser.nextTag();
		}
		return result;
	}

	/**
	 * Helper for reading a tag, and WITHOUT BLOWING UP extract the text if present.
	 * Insures that the next_tag position is place right after the tag is consumed.
	 * @param parser the parser positioned at the next tag
	 * @return the String text, or an empty string if there was nothing to read
	 * @throws org.xmlpull.v1.XmlPullParserException
	 * @throws IOException
	 */
	protected static String readXmlTextNoFail(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		String result = readXmlText(parser);
		if (null == result)
		{
			return "";
		}
        return result;
    }

	/**
	 * Helper for reading a tag's text, converting it into an integer
	 * @param parser the parser positioned at the next tag
	 * @return the int value, or 0 if null
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	protected static int readTextAsInt(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		// Absent text gives 0; non-numeric text throws NumberFormatException.
		return convertToInt(readXmlText(parser));
	}

	/**
	 * Helper for reading a tag's text, converting it into a boolean
	 * @param parser the parser positioned at the next tag
	 * @return the boolean value, or false if null
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	protected static boolean readTextAsBoolean(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		return convertToBoolean(readXmlText(parser));
	}

	/**
	 * Helper for reading a tag's text, converting it into an boolean
	 * @param parser the parser positioned at the next tag
	 * @param defValue the default value to use if string isn't in the tag
	 * @return the boolean value
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	protected static boolean readTextAsBoolean(XmlPullParser parser, boolean defValue) throws XmlPullParserException, IOException
	{
		return convertToBoolean(readXmlText(parser), defValue);
	}

	/**
	 * Ignores the rest of the tag. Must be called after the START tag is consumed
	 * @param parser the parser
	 * @throws org.xmlpull.v1.XmlPullParserException
	 * @throws IOException
	 */
	protected static void skipTag(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		// Depth starts at 1 for the already consumed start tag; the loop ends on its matching end
		// tag.
		int depth = 1;
		while (depth != 0)
		{
			switch (parser.next())
			{
				case XmlPullParser.END_TAG:
					depth--;
					break;
				case XmlPullParser.START_TAG:
					depth++;
					break;
			}
		}
	}

	/**
	 * Converts a string into a long
	 * @param value the string that contains a long value
	 * @param defValue the default to use if the string is null
	 * @return the converted value
	 */
	public static long convertToLong(String value, long defValue)
	{
		// Only null falls back to the default; an empty or malformed string throws
		// NumberFormatException.
		return null != value ? Long.parseLong(value) : defValue;
	}

	/**
	 * Converts a string into an int
	 * @param value the string that contains an int value
	 * @param defValue the default to use if the string is null
	 * @return the converted value
	 */
	public static int convertToInt(String value, int defValue)
	{
		return null != value ? Integer.parseInt(value) : defValue;
	}

	/**
	 * Converts a string into an int
	 * @param value the string that contains an int value
	 * @return the converted value
	 */
	public static int convertToInt(String value)
	{
		return convertToInt(value, 0);
	}

	/**
	 * Converts a string into a boolean
	 * @param value the string that contains a boolean value
	 * @return the converted value
	 */
	public static boolean convertToBoolean(String value)
	{
		return convertToBoolean(value, false);
	}

	/**
	 * Converts a string into a boolean
	 * @param value the string that contains a boolean value
	 * @param  defaultValue the default to use if the string is null
	 * @return the converted value
	 */
	public static boolean convertToBoolean(String value, boolean defaultValue)
	{
		// The match is case-sensitive: "TRUE" or "1" gives false, not the default.
		return (null != value) ? value.equals("true") :  defaultValue;
	}

	public static Date parseDateString(String dateString) throws ParseException
    {
    	Date result = null;
    	// Null or empty input returns null rather than throwing.
    	if (null != dateString && !dateString.isEmpty())
    	{
    		synchronized (_dateParser)
    		{
    			result = _dateParser.parse(dateString);
    		}
    	}
    	return result;
    }
}
