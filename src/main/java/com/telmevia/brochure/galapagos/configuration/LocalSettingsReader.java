package com.telmevia.brochure.galapagos.configuration;

import android.content.Context;
import android.content.res.Resources;

import com.telmevia.brochure.galapagos.R;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.foliomodel.TargetDimension;
import com.telmevia.brochure.galapagos.utils.BaseXmlParser;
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
 * Reads the local settings from application-settings.xml into a map
 *
 */
@Singleton
class LocalSettingsReader {
	private static final String SUPPORTED_RENDITIONS_TAG = "SupportedRenditions";
	private static final String GOOGLEPLAY_TAG = "GooglePlay";
	private static final String AMAZON_TAG = "Amazon";
	private static final String SAMSUNG_TAG = "Samsung";
	private Context _context;

	@Inject
	public LocalSettingsReader(Context context){
		_context = context;
	}

	/**
	 * Parses application-settings.xml
	 * @return A map representing all of the settings specified in the XML file
	 */
	public Map<String, Object> getSettings() {
		// Never returns null. On a missing resource or a parse error, it returns whatever was
		// collected before the failure, possibly nothing.
		HashMap<String, Object> settings = new HashMap<String, Object>();
		try {
			AppSettingsXmlParser.parseAppSettingsXml(_context.getResources().openRawResource(R.raw.application_settings), settings);
		} catch (Resources.NotFoundException e) {
			DpsLog.e(DpsLogCategory.SETTINGS, "Failed to find the application-settings.xml file", e);
		} catch (XmlPullParserException e) {
			DpsLog.e(DpsLogCategory.SETTINGS, "Failed to parse the application-settings.xml file", e);
		} catch (IOException e) {
			DpsLog.e(DpsLogCategory.SETTINGS, "Failed to parse the application-settings.xml file", e);
		}
		return settings;
	}

	/**
	 * Parses application-settings.xml into a map
	 */
	private static class AppSettingsXmlParser extends BaseXmlParser {
		private static final String SETTINGS_TAG = "Settings";
		private static final String MARKETPLACE_TAG = "Marketplace";
		private static final String ANDROID_TAG = "Android";
		private static final String RENDITION_TAG = "Rendition";
		private static final String SHORT_EDGE_TAG = "ShortEdge";
		private static final String LONG_EDGE_TAG = "LongEdge";

		/**
		 * Parses application-settings.xml into a map
		 * @param inputStream InputStream of the XML
		 * @param settings The map in which the settings will be placed
		 * @throws XmlPullParserException
		 * @throws IOException
		 */
		public static void parseAppSettingsXml(InputStream inputStream, Map<String, Object> settings)
				throws XmlPullParserException, IOException {

			XmlPullParser parser = createParser(inputStream);

			// This positions the parser on the root start tag. Settings is ignored only so that
			// the loop steps into its children.
			parser.nextTag();

			try {
				int event = parser.getEventType();
				while (event != XmlPullParser.END_TAG) {
					if (parser.getEventType() == XmlPullParser.START_TAG) {
						String tagName = parser.getName();

						if (SETTINGS_TAG.equals(tagName)) {
							// Ignore
						} else if (ANDROID_TAG.equals(tagName)) {
							// Keys are relative to Android. Android > A > B with text x stores key
							// "A/B" with value "x".
							processAndroidTag(parser, settings);
						} else {
							skipTag(parser);
						}
					}

					event = parser.next();
				}
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (Exception e) {
						//ok
					}
				}
			}
		}

		/**
		 * Parses the Android settings node
		 * @param parser
		 * @param settings
		 * @throws XmlPullParserException
		 * @throws IOException
		 */
		private static void processAndroidTag(XmlPullParser parser, Map<String, Object> settings)
				throws XmlPullParserException, IOException {
			// Move to the next tag
			parser.next();

			// Process all of the sub-tags under the Android tag
			processSubTag(parser, settings, "");
		}

		/**
		 * Parses the sub-tags in the Android settings node
		 * @param parser
		 * @param settings
		 * @param parentTags All of the tags leading up the static settings xml value
		 * @throws XmlPullParserException
		 * @throws IOException
		 */
		private static void processSubTag(XmlPullParser parser, Map<String, Object> settings, String parentTags)
				throws XmlPullParserException, IOException {

			int event = parser.getEventType();
			while (event != XmlPullParser.END_TAG) {
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					String tagName = parser.getName();

					// Handle supported renditions
					if (parentTags.startsWith(SUPPORTED_RENDITIONS_TAG) && tagName.equals(RENDITION_TAG)) {
						// Attributes are read while the parser is still on the Rendition start
						// tag. The text read below moves it past that tag.
						processRenditionTag(parser, settings);
					}

					// Get the value
					String value = readXmlTextNoFail(parser).trim();

					// Detect Marketplace and assign to specific key
					if (parentTags.startsWith(MARKETPLACE_TAG) &&
							(tagName.equals(GOOGLEPLAY_TAG) ||
							tagName.equals(AMAZON_TAG) ||
							tagName.equals(SAMSUNG_TAG))) {
						// Stores the store's tag name, such as "Amazon", under the key
						// Marketplace. startsWith also matches deeper paths, and if several stores
						// are listed the last wins.
						settings.put(MARKETPLACE_TAG, tagName);
					}

					// Non-empty text makes this a leaf keyed by its slash-joined path. Empty text
					// treats the tag as a container, and its children get this tag plus "/" as
					// prefix.
					if (!Strings.isNullOrEmpty(value)) {
						// Value exists, add it to the map
						String tagPath = parentTags.concat(tagName);
						settings.put(tagPath, value);
					} else {
						// Recurse into any sub-tags
						processSubTag(parser, settings, parentTags.concat(tagName + "/"));
					}
				}

				event = parser.next();
			}
		}

		/**
		 * Handles the supported renditions settings
		 * @param parser
		 * @param settings
		 */
		private static void processRenditionTag(XmlPullParser parser, Map<String, Object> settings) {
			String shortEdge = parser.getAttributeValue(null, SHORT_EDGE_TAG);
			String longEdge = parser.getAttributeValue(null, LONG_EDGE_TAG);

			// A rendition missing either attribute, or with a non-integer one, is dropped without
			// logging.
			if (shortEdge == null || longEdge == null) {
				return;
			}
			
			// Parse down to an integer
			Integer shortEdgeInt = Ints.tryParse(shortEdge);
			Integer longEdgeInt = Ints.tryParse(longEdge);

			if (shortEdgeInt == null || longEdgeInt == null) {
				return;
			}

			// Set up a collection to store the renditions
			@SuppressWarnings("unchecked")
			Collection<TargetDimension> renditions = (Collection<TargetDimension>)settings.get(SUPPORTED_RENDITIONS_TAG);
			// All renditions share one list under the key SupportedRenditions, so the map mixes
			// String and Collection values.
			if (renditions == null) {
				renditions = new ArrayList<TargetDimension>();
				settings.put(SUPPORTED_RENDITIONS_TAG, renditions);
			}
			
			// Add a new rendition to the collection
			try {
				// TargetDimension takes the long edge first. If it rejects the sizes, the error is
				// logged and that rendition is left out.
				TargetDimension td = new TargetDimension(longEdgeInt, shortEdgeInt);
				renditions.add(td);
			} catch (IllegalArgumentException e) {
				DpsLog.e(DpsLogCategory.SETTINGS, e);
			}
		}
	}
}
