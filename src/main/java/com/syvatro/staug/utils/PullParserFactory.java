/*
 * Hands out XML pull parsers from one lazily created, process-wide instance, preferring the
 * platform parser and falling back to a shared XmlPullParserFactory.
 */
package com.syvatro.staug.utils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PullParserFactory {

    private static PullParserFactory _instance = null;

    private XmlPullParserFactory _factory = null;

    private PullParserFactory() {
        try {
            // A creation failure is rethrown unchecked, so getInstance throws, _instance stays
            // null and the next call tries again.
            _factory = XmlPullParserFactory.newInstance();

        } catch (XmlPullParserException e) {
            throw new RuntimeException(e);
        }
    }

    public static synchronized PullParserFactory getInstance() {
        if (_instance == null) {
            _instance = new PullParserFactory();
        }

        return _instance;
    }

    public XmlPullParser buildParser() {
        XmlPullParser parser = null;
        try {
            try {
                // An AssertionError from the platform call is swallowed; parser stays null and the
                // factory supplies one instead.
                parser = android.util.Xml.newPullParser();
            } catch (AssertionError ae) {
                // Ignore
            }

            return (parser == null) ? _factory.newPullParser() : parser;
        } catch (XmlPullParserException e) {
            throw new RuntimeException(e);
        }
    }

}
