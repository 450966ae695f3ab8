package com.telmevia.brochure.galapagos.utils;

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

public class BaseXmlParser {

    // =============================================================================================
    // Parsing Methods
    // =============================================================================================

    /**
     * Helper method for all "create" methods.
     * Creates an XmlPullParser with feature "process-namespaces" turned off and sets the input.
     */
    protected static XmlPullParser createParser(InputStream inputStream) throws XmlPullParserException {
        // Namespace processing is turned off, so prefixed names such as "a:b" arrive as plain tag
        // names.
        XmlPullParser parser = PullParserFactory.getInstance().buildParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // A null encoding lets the parser detect it from the XML declaration or the stream.
        parser.setInput(inputStream, null);

        return parser;
    }

    /**
     * Reads the next text value from the parser.
     */
    protected static String readXmlText(XmlPullParser parser) throws XmlPullParserException, IOException {

        String result = null;
        // Returns null unless the next event is TEXT. An empty element such as <a/> yields
        // END_TAG, which is not consumed here.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            // Advances past the closing tag so the caller resumes after the element.
            parser.nextTag();
        }
        return result;
    }

    /**
     * Reads the next text value from the parser, guaranteeing a non-null return value
     *
     * @param parser the parser to read from
     * @return The content of text element, or the empty string "" if the text element is empty.
     */
    protected static String readXmlTextNoFail(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        String result = readXmlText(parser);
        return (result == null) ? "" : result;
    }

    /**
     * Reads the next text value from the parser and converts it to a float
     */
    protected static float readTextAsFloat(XmlPullParser parser)
            throws XmlPullParserException, IOException {

        // A missing value becomes 0. Text that is not a number throws NumberFormatException
        // instead of using the default.
        return convertToFloat(readXmlText(parser));
    }

    /**
     * Reads the next text value from the parser and converts it to a float
     */
    protected static float readTextAsFloat(XmlPullParser parser, float defaultValue)
            throws XmlPullParserException, IOException {

        return convertToFloat(readXmlText(parser), defaultValue);
    }

    /**
     * Reads the next text value from the parser and converts it to a long
     */
    protected static long readTextAsLong(XmlPullParser parser)
            throws XmlPullParserException, IOException {

        return convertToLong(readXmlText(parser));
    }

    /**
     * Reads the next text value from the parser and converts it to a long
     */
    protected static long readTextAsLong(XmlPullParser parser, long defaultValue)
            throws XmlPullParserException, IOException {

        return convertToLong(readXmlText(parser), defaultValue);
    }

    /**
     * Reads the next text value from the parser and converts it to an integer
     */
    protected static int readTextAsInt(XmlPullParser parser)
            throws XmlPullParserException, IOException {

        return convertToInt(readXmlText(parser));
    }

    /**
     * Reads the next text value from the parser and converts it to an integer
     */
    protected static int readTextAsInt(XmlPullParser parser, int defaultValue)
            throws XmlPullParserException, IOException {

        return convertToInt(readXmlText(parser), defaultValue);
    }

    /**
     * Reads the next text value from the parser and converts it to a boolean
     */
    protected static boolean readTextAsBoolean(XmlPullParser parser)
            throws XmlPullParserException, IOException {

        return convertToBoolean(readXmlText(parser));
    }

    /**
     * Reads the next text value from the parser and converts it to a boolean
     */
    protected static boolean readTextAsBoolean(XmlPullParser parser, boolean defaultValue)
            throws XmlPullParserException, IOException {

        return convertToBoolean(readXmlText(parser), defaultValue);
    }

    /**
     * The color must be a plain decimal int. Text like "#FF0000" throws NumberFormatException.
     */
    protected static int readTextAsColor(XmlPullParser parser, int defaultColor)
            throws XmlPullParserException, IOException {

        return convertToInt(readXmlText(parser), defaultColor);
    }

    /**
     * Skip the current tag. Typically this can safely be done like:
     * <p>
     * <pre>
     * if(name == null) {
     *     skipTag(parser);
     * }
     *
     * </pre>
     */
    protected static void skipTag(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Must be called while positioned on a START_TAG. Depth counts nesting, and the loop
        // consumes events up to and including the matching END_TAG.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //  data conversion methods
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public static float convertToFloat(String value, float defaultValue) {

        float result;
        if (value != null) {
            // The default applies only to null. Empty or malformed text throws
            // NumberFormatException, and so do the long and int variants below.
            result = Float.parseFloat(value);
        } else {
            result = defaultValue;
        }

        return result;
    }

    public static float convertToFloat(String value) {
        return convertToFloat(value, 0);
    }

    public static long convertToLong(String value, long defaultValue) {

        long result;
        if (value != null) {
            result = Long.parseLong(value);
        } else {
            result = defaultValue;
        }

        return result;
    }

    public static long convertToLong(String value) {
        return convertToLong(value, 0L);
    }

    public static int convertToInt(String value, int defaultValue) {

        int result;
        if (value != null) {
            result = Integer.parseInt(value);
        } else {
            result = defaultValue;
        }

        return result;
    }

    public static int convertToInt(String value) {
        return convertToInt(value, 0);
    }

    public static boolean convertToBoolean(String value) {
        return convertToBoolean(value, false);
    }

    public static boolean convertToBoolean(String value, boolean defaultValue) {

        boolean result;
        if (value != null) {
            // Case-sensitive: only the exact string "true" is true. "TRUE" or "1" gives false, not
            // the default.
            result = value.equals("true");
        } else {
            result = defaultValue;
        }

        return result;
    }

    public static synchronized Date parseDateString(String strDate) throws ParseException {

        // Null or empty input returns null rather than throwing.
        if (strDate != null && !strDate.isEmpty()) {
            return _dateParser.parse(strDate);
        } else {
            return null;
        }
    }

    /**
     * Guards the parsing format string in a central location.
     * <p>
     * A trailing "Z" is read as GMT, and a colon inside the timezone offset is removed before
     * parsing.
     */
    private static final DateFormat _dateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US) {

        @Override
        public Date parse(String text, ParsePosition pos) {
            // Example: "2014-01-02T03:04:05Z" becomes "...05GMT", which the Z pattern accepts as a
            // general time zone.
            if (text.endsWith("Z")) {
                // GMT special designator means that we have a UTC timezone
                text = text.substring(0, text.length() - 1) + "GMT";
                return super.parse(text, pos);
            }

            // Strips the colon from a trailing offset, e.g. "+05:30" becomes "+0530", the RFC 822
            // form the Z pattern expects.
            text = text.replaceFirst(":(?=[0-9]{2}$)", "");

            return super.parse(text, pos);
        }
    };
}
