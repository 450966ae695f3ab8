/*
 * Hands out XmlPullParser instances from one lazily created, shared factory; each buildParser call
 * returns a new parser.
 */
package com.telmevia.brochure.galapagos.utils;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PullParserFactory {
    private PullParserFactory() {
        try {
            _factory = XmlPullParserFactory.newInstance();
        } catch (XmlPullParserException e) {
            // A failure to create the factory surfaces as an unchecked exception from getInstance.
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Synchronized so concurrent first calls cannot create two instances.
     */
    public synchronized static PullParserFactory getInstance() {
        if (_instance == null) {
            _instance = new PullParserFactory();
        }
        return _instance;
    }
    
    /**
     * Prefers the platform's parser; only when that throws AssertionError is the xmlpull factory
     * used, and its checked exception is rethrown unchecked.
     */
    public XmlPullParser buildParser() {
        XmlPullParser parser;
		try {
			parser = null;
			try {
				parser = Xml.newPullParser();
			} catch (AssertionError ae) {
				// Xml may be unavailable; fall back to the xmlpull factory below.
			}
			if (parser == null) {
				parser = _factory.newPullParser();
			}
		} catch (XmlPullParserException e) {
			throw new RuntimeException(e);
		}
        
        return parser;
    }
    
    private static PullParserFactory _instance = null;

    private XmlPullParserFactory _factory = null;
}
