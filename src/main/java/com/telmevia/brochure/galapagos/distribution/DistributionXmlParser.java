/*
 * Turns the XML that a publication distribution server returns (folio lists, status replies,
 * entitlement checks, article metadata, tickets and folio manifests) into FolioDescriptor and
 * ArticleDescriptor objects, using the pull parser and read helpers from BaseXmlParser. Each
 * public entry point builds a parser over the stream and moves to the root element. All of them
 * except parseManifestResponse then call checkStatus, which requires a results root whose status
 * is success, before walking its children. Every helper follows one pattern: require its own start
 * tag, loop on next() until the matching end tag, hand known child names to a deeper helper, and
 * skip the rest. The only shared state is the static tag constants and the CONTENT_TAGS set. On
 * failure, some entry points rethrow as DistributionParserException while others log and return
 * null or false.
 */
package com.telmevia.brochure.galapagos.distribution;

import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.foliomodel.LayoutType;
import com.telmevia.brochure.galapagos.foliomodel.SupportedOrientations;
import com.telmevia.brochure.galapagos.foliomodel.TargetDimension;
import com.telmevia.brochure.galapagos.model.DistributionState;
import com.telmevia.brochure.galapagos.model.vo.ArticleDescriptor;
import com.telmevia.brochure.galapagos.model.vo.DownloadPriority;
import com.telmevia.brochure.galapagos.model.vo.FolioDescriptor;
import com.telmevia.brochure.galapagos.utils.BaseXmlParser;
import com.telmevia.brochure.galapagos.utils.Version;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Every member is static, and the private constructor keeps the class from being instantiated. Tag
 * and attribute names are matched with equals, so they are case-sensitive.
 */
public class DistributionXmlParser extends BaseXmlParser {
    private final static String ALWAYS_VALUE = "always";
    private final static String ARTICLES_TAG = "articles";
    private final static String ARTICLE_TAG = "article";

    private final static String AUTHOR_TAG = "author";

    private final static String BROKERS_TAG = "brokers";
    private final static String BROKER_TAG = "broker";

    private final static String CONTENT_STACKS_TAG = "contentStacks";
    private final static String CONTENT_STACK_TAG = "contentStack";
    private final static String COVER_DATE_TAG = "coverDate";

    private final static String DESCRIPTION_TAG = "description";
    private final static String DOWNLOAD_SIZE_ATTR = "downloadSize";
    private final static String DOWNLOAD_PRIORITY_ATTR = "downloadPriority";
    private final static String FILTER_TAG = "filter";
    private final static String FOLIO_TAG = "folio";
    private static final String FORMAT_VERSION_ATTR = "formatVersion";
    private static final String HAS_AUDIO_TAG = "hasAudio";
    private static final String HAS_PHOTO_TAG = "hasPhoto";
    private static final String HAS_SECTIONS_ATTR = "hasSections";
    private static final String HAS_SLIDESHOW_TAG = "hasSlideshow";
    private static final String HAS_VIDEO_TAG = "hasVideo";
    private static final String HIDE_FROM_TOC_TAG = "hideFromTOC";
    private static final String HORIZONTAL_TAG = "horizontal";

    private final static String ID_ATTR = "id";
    private final static String ISSUES_TAG = "issues";
    private final static String ISSUE_NUMBER_TAG = "issueNumber";

    private final static String ISSUE_TAG = "issue";
    private final static String ISSUE_TITLE_TAG = "issueTitle";
    private final static String IS_ADVERTISEMENT_TAG = "isAdvertisement";
    private static final String IS_TRUSTED_CONTENT = "isTrustedContent";
    private static final String KICKER_TAG = "kicker";
    private final static String LANDSCAPE_ASSETS_TAG = "landscapeAssets";
    private final static String LANDSCAPE_VALUE = "landscape";
    private static final String LANDSCAPE_VERSION_ATTR = "landscapeVersion";
    private static final String LAYOUT_TAG = "layout";
    private final static String LIBRARY_PREVIEW_URL_TAG = "libraryPreviewUrl";

    private final static String MAGAZINE_TITLE_TAG = "magazineTitle";
    /**
     * Element name used inside issue lists. It differs in case from MANIFEST_XREF_ATTR below, and
     * because matching is case-sensitive the two spellings are not interchangeable.
     */
    private final static String MANIFEST_XREF_TAG = "manifestXRef";

    private final static String MANIFEST_XREF_ATTR = "manifestXref";
    private final static String MD5_ATTR = "md5";
    private final static String MESSAGE_ATTR = "message";
    private final static String NEVER_VALUE = "never";
    private final static String NONCE_ATTR = "downloadCompleteNonce";
    /**
     * Compared against the text of a broker element in folio lists and against the broker
     * attribute of a catalog issue. A match sets isFree to true.
     */
    private final static String NO_CHARGE_STORE_VALUE = "noChargeStore";
    private static final String ORIENTATION_TAG = "orientation";

    private final static String PORTRAIT_ASSETS_TAG = "portraitAssets";
    private final static String PORTRAIT_VALUE = "portrait";
    private static final String PORTRAIT_VERSION_ATTR = "portraitVersion";
    private final static String PRODUCT_ID_ATTR = "productId";
    /**
     * Catalog issues carry the product id under this capitalisation, while folio-list issues use
     * PRODUCT_ID_ATTR.
     */
    private final static String PRODUCT_ID_ATTR_CATALOG = "productID";
    private final static String PUBLICATION_DATE_TAG = "publicationDate";

    private final static String RESULTS_TAG = "results";
    private final static String RIGHT_ATTR = "right";
    private final static String SECTION_TAG = "section";
    private final static String SMOOTH_SCROLLING_TAG = "smoothScrolling";

    private final static String STATE_ATTR = "state";
    private final static String STATE_TAG = "state";
    private static final String STATUS_ATTR = "status";
    private static final String SUBPATH_ATTR = "subpath";
    private static final String SUCCESS_VALUE = "success";
    private static final String TARGET_DIMENSIONS_TAG = "targetDimensions";
    private static final String TARGET_DIMENSION_TAG = "targetDimension";

    private final static String TARGET_VIEWER_ATTR = "targetViewer";
    private final static String TICKET_TAG = "ticket";

    private final static String TITLE_TAG = "title";
    private final static String VERSION_ATTR = "version";
    private final static String VERTICAL_TAG = "vertical";
    /**
     * Applied only by parseIssueTag when an issue has no formatVersion attribute.
     * parseCatalogIssue leaves the field untouched in that case.
     */
    protected final static Version DEFAULT_FORMAT_VERSION = new Version(1, 0, 0);
    /**
     * Decides which children of a metadata article are passed to parseContentElement. Every name
     * added here needs a matching branch there, or the child would not be consumed.
     */
    private static Set<String> CONTENT_TAGS = new HashSet<>();

    static {
        // list the tags we want to parse here
        CONTENT_TAGS.add(AUTHOR_TAG);
        CONTENT_TAGS.add(DESCRIPTION_TAG);
        CONTENT_TAGS.add(HAS_AUDIO_TAG);
        CONTENT_TAGS.add(HAS_PHOTO_TAG);
        CONTENT_TAGS.add(HAS_SLIDESHOW_TAG);
        CONTENT_TAGS.add(HAS_VIDEO_TAG);
        CONTENT_TAGS.add(HIDE_FROM_TOC_TAG);
        CONTENT_TAGS.add(IS_ADVERTISEMENT_TAG);
        CONTENT_TAGS.add(KICKER_TAG);
        CONTENT_TAGS.add(LANDSCAPE_ASSETS_TAG);
        CONTENT_TAGS.add(LAYOUT_TAG);
        CONTENT_TAGS.add(ORIENTATION_TAG);
        CONTENT_TAGS.add(PORTRAIT_ASSETS_TAG);
        CONTENT_TAGS.add(SECTION_TAG);
        CONTENT_TAGS.add(SMOOTH_SCROLLING_TAG);
        CONTENT_TAGS.add(TITLE_TAG);
        CONTENT_TAGS.add(IS_TRUSTED_CONTENT);
    }

    private DistributionXmlParser() {
    }  // noncreatable

    /**
     * Parses a folio-list response into one descriptor per issue. A non-success status, I/O errors
     * and XML errors are all wrapped in DistributionParserException, and the stream is closed
     * whether or not parsing succeeds.
     */
    public static List<FolioDescriptor> parseFolioCollectionXml(final InputStream xml) throws DistributionParserException {
        List<FolioDescriptor> folioDescriptors = new ArrayList<>();
        try {
            XmlPullParser parser = createParser(xml);
            // nextTag lands on the root start tag, which checkStatus requires as the current
            // event.
            parser.nextTag();

            checkStatus(parser);

            // Each branch must leave the parser on the end tag of the child it handled, so the
            // next call to next() moves past that child; otherwise the loop would stop early on
            // the child's end tag.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String name = parser.getName();
                if (name.equals(ISSUES_TAG)) {
                    // If the response holds more than one issues element, only the last one's
                    // descriptors are returned.
                    folioDescriptors = parseIssuesTag(parser);
                } else {
                    skipTag(parser);
                }
            }
        } catch (IOException e) {
            // A non-success status reaches this point as the IOException thrown by checkStatus.
            throw new DistributionParserException(e);
        } catch (XmlPullParserException e) {
            throw new DistributionParserException(e);
        } finally {
            // Errors while closing are swallowed so they cannot hide the parse result or the
            // exception already being thrown.
            if (xml != null) {
                try {
                    xml.close();
                } catch (Exception e1) {
                }
            }
        }
        return folioDescriptors;
    }

    /**
     * Returns the issues in document order. An issues element with no issue children gives an
     * empty list, not null.
     */
    private static List<FolioDescriptor> parseIssuesTag(XmlPullParser parser)
            throws XmlPullParserException, IOException, DistributionParserException {
        List<FolioDescriptor> folioDescriptors = new ArrayList<>();
        parser.require(XmlPullParser.START_TAG, null, ISSUES_TAG);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals(ISSUE_TAG)) {
                folioDescriptors.add(parseIssueTag(parser));
            } else {
                skipTag(parser);
            }
        }
        return folioDescriptors;
    }

    private static FolioDescriptor parseIssueTag(XmlPullParser parser)
            throws XmlPullParserException, IOException, DistributionParserException {
        FolioDescriptor folioDescriptor = new FolioDescriptor();

        parser.require(XmlPullParser.START_TAG, null, ISSUE_TAG);
        folioDescriptor.id = parser.getAttributeValue(null, ID_ATTR);
        folioDescriptor.productId = parser.getAttributeValue(null, PRODUCT_ID_ATTR);

        final String formatVersion = parser.getAttributeValue(null, FORMAT_VERSION_ATTR);
        // With no formatVersion attribute the descriptor gets 1.0.0. For example,
        // formatVersion="2.1.0" is passed to Version.fromString, while an absent attribute yields
        // DEFAULT_FORMAT_VERSION.
        folioDescriptor.formatVersion = (formatVersion != null) ? Version.fromString(formatVersion) : DEFAULT_FORMAT_VERSION;

        folioDescriptor.hasSections = convertToBoolean(parser.getAttributeValue(null, HAS_SECTIONS_ATTR));

        final String targetViewer = parser.getAttributeValue(null, TARGET_VIEWER_ATTR);
        // targetViewerVersion stays null when the attribute is absent, so readers of it must
        // handle null.
        folioDescriptor.targetViewerVersion = targetViewer != null ? Version.fromString(targetViewer) : null;

        // The version attribute is required: Integer.parseInt throws an unchecked
        // NumberFormatException for a missing or non-numeric value. That exception is not caught
        // here and is not wrapped by parseFolioCollectionXml.
        folioDescriptor.serverVersion = Integer.parseInt(parser.getAttributeValue(null, VERSION_ATTR));
        folioDescriptor.subpath = parser.getAttributeValue(null, SUBPATH_ATTR);

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals(FILTER_TAG)) {
                folioDescriptor.filter = readXmlTextNoFail(parser);
            } else if (name.equals(MAGAZINE_TITLE_TAG)) {
                folioDescriptor.magazineTitle = readXmlTextNoFail(parser);
            } else if (name.equals(ISSUE_TITLE_TAG)) {
                folioDescriptor.issueTitle = readXmlTextNoFail(parser);
            } else if (name.equals(ISSUE_NUMBER_TAG)) {
                folioDescriptor.folioNumber = readXmlTextNoFail(parser);
            } else if (name.equals(PUBLICATION_DATE_TAG)) {
                // A date that fails to parse is only logged. The date field keeps its default and
                // the remaining children are still read.
                String dateString = readXmlTextNoFail(parser);
                try {
                    folioDescriptor.date = parseDateString(dateString);
                } catch (ParseException e) {
                    // we don't care about the date; just log the error and move along
                    DpsLog.w(DpsLogCategory.DISTRIBUTION, e);
                }
            } else if (name.equals(COVER_DATE_TAG)) {
                String dateString = readXmlTextNoFail(parser);
                try {
                    folioDescriptor.coverDate = parseDateString(dateString);
                } catch (ParseException e) {
                    // we don't care about the date; just log the error and move along
                    DpsLog.w(DpsLogCategory.DISTRIBUTION, e);
                }
            } else if (name.equals(TARGET_DIMENSIONS_TAG)) {
                // The result is null when the targetDimensions element has no targetDimension
                // child.
                folioDescriptor.targetDimensions = parseTargetDimensionsTag(parser);
            } else if (name.equals(DESCRIPTION_TAG)) {
                folioDescriptor.description = readXmlTextNoFail(parser);
            } else if (name.equals(MANIFEST_XREF_TAG)) {
                folioDescriptor.issueId = readXmlTextNoFail(parser);
            } else if (name.equals(STATE_TAG)) {
                // The state element's text is mapped through DistributionState.fromString.
                folioDescriptor.distributionState = DistributionState.fromString(readXmlTextNoFail(parser));
            } else if (name.equals(LIBRARY_PREVIEW_URL_TAG)) {
                try {
                    // Both preview versions default to 0 when their attribute is absent. Any
                    // NumberFormatException from the conversion is rethrown as
                    // DistributionParserException, which ends the whole collection parse.
                    folioDescriptor.landscapePreviewVersion = convertToInt(parser.getAttributeValue(null, LANDSCAPE_VERSION_ATTR), 0);
                    folioDescriptor.portraitPreviewVersion = convertToInt(parser.getAttributeValue(null, PORTRAIT_VERSION_ATTR), 0);
                } catch (NumberFormatException e) {
                    throw new DistributionParserException(e);
                }
                // Reading the text moves the parser past this element so the loop can continue.
                // The preview URL itself is not stored.
                readXmlText(parser);
            } else if (name.equals(BROKERS_TAG)) {
                // isFree is true only when the first broker listed is the no-charge store.
                folioDescriptor.isFree = parseBrokersTag(parser);
            } else {
                skipTag(parser);
            }
        }
        return folioDescriptor;
    }

    /**
     * Reports whether the entitlement is free. Only the first broker child is examined; its text
     * is compared with NO_CHARGE_STORE_VALUE, and an empty brokers element gives false.
     */
    private static boolean parseBrokersTag(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, BROKERS_TAG);
        boolean isFree = false; // by default we will assume the entitlement is by purchase
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (!name.equals(BROKER_TAG)) {
                skipTag(parser);
            } else {
                String broker = readXmlTextNoFail(parser);
                // consume until END_TAG
                while (parser.nextTag() != XmlPullParser.END_TAG) {
                    skipTag(parser);
                }

                if (NO_CHARGE_STORE_VALUE.equals(broker)) {
                    isFree = true;
                }

                // The parser already sits on the brokers end tag here. Leaving the loop is
                // required, because another next() would step past that end tag into the parent's
                // content.
                break;
            }
        }
        return isFree;
    }

    /**
     * Returns the dimension named by the first targetDimension child and consumes the rest of the
     * element the same way parseBrokersTag does. It returns null when no such child exists.
     */
    private static TargetDimension parseTargetDimensionsTag(XmlPullParser parser) throws XmlPullParserException, IOException {
        TargetDimension dimension = null;
        parser.require(XmlPullParser.START_TAG, null, TARGET_DIMENSIONS_TAG);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (!name.equals(TARGET_DIMENSION_TAG)) {
                skipTag(parser);
            } else {
                String value = readXmlTextNoFail(parser);
                // consume until END_TAG
                while (parser.nextTag() != XmlPullParser.END_TAG) {
                    skipTag(parser);
                }

                // Conversion happens only after the surrounding element has been fully consumed,
                // so the caller's loop position is correct whatever fromString does.
                dimension = TargetDimension.fromString(value);
                break;
            }
        }
        return dimension;
    }

    /**
     * Checks whether a server response reports success.
     *
     * @param xml The raw server response.
     * @return true if the results tag has a success status, false otherwise.
     */
    public static boolean parseStatusResponse(final InputStream xml) {
        // Only the root element is inspected and the body is never read. A non-success status
        // arrives as an IOException from checkStatus and, like any parse error, is logged and
        // turned into false.
        boolean result = false;
        try {
            XmlPullParser parser = createParser(xml);
            parser.nextTag();

            checkStatus(parser); // will throw if success is not present
            result = true; // if we get here, no exceptions
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
        } catch (XmlPullParserException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
        }

        return result;
    }

    /**
     * Returns the catalog entry for the issue in an entitlement check. When the status is not
     * success, or an I/O or XML error occurs, the error is logged and null is returned. A
     * DistributionParserException raised by parseCatalogIssue still propagates.
     */
    public static EntitlementVerificationResponse parseEntitlementVerificationResponse(final InputStream xml)
            throws DistributionParserException {
        EntitlementVerificationResponse entitlementVerificationResponse = null;
        try {
            XmlPullParser parser = createParser(xml);
            parser.nextTag();

            checkStatus(parser);

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String name = parser.getName();
                if (name.equals(ISSUE_TAG)) {
                    // When several issue elements are present, the last one parsed replaces the
                    // earlier ones.
                    entitlementVerificationResponse = parseCatalogIssue(parser);
                } else {
                    skipTag(parser);
                }
            }

        } catch (IOException e) {
            // This error is logged rather than rethrown, so the caller sees either null or
            // whatever issue was parsed before the failure.
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
        } catch (XmlPullParserException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
        } finally {
            if (xml != null) {
                try {
                    xml.close();
                } catch (IOException e) {
                    DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
                }
            }
        }

        return entitlementVerificationResponse;
    }

    /**
     * Builds a descriptor holding only the article metadata from the articles element. Parse
     * errors are logged and then rethrown as DistributionParserException.
     */
    public static FolioDescriptor parseMetadataResponse(final InputStream metadataXml) throws DistributionParserException {
        FolioDescriptor folioDescriptor = new FolioDescriptor();
        // updateOnly is set before parsing, so even a descriptor whose response has no articles
        // element is marked as a partial update.
        folioDescriptor.updateOnly = true;
        try {
            XmlPullParser parser = createParser(metadataXml);

            parser.nextTag(); // move into the result tag

            checkStatus(parser); // will throw if success is not present

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String name = parser.getName();
                if (name.equals(ARTICLES_TAG)) {
                    // false selects parseMetadataArticle, which reads article content children
                    // instead of catalog attributes.
                    folioDescriptor.articleDescriptors = parseArticles(parser, false);
                } else {
                    skipTag(parser);
                }
            }

        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
            throw new DistributionParserException(e);
        } catch (XmlPullParserException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
            throw new DistributionParserException(e);
        } finally {
            if (metadataXml != null) {
                try {
                    metadataXml.close();
                } catch (Exception ignored) {
                }
            }
        }

        return folioDescriptor;
    }

    /**
     * Returns the text of the ticket element, or null when the successful response has none. With
     * several ticket elements the last one wins.
     */
    public static String parseTicketResponse(final InputStream metadataXml) throws DistributionParserException {
        String ticket = null;

        try {
            XmlPullParser parser = createParser(metadataXml);

            parser.nextTag(); // move into the result tag

            checkStatus(parser); // will throw if success is not present

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String name = parser.getName();
                if (name.equals(TICKET_TAG)) {
                    ticket = readXmlTextNoFail(parser);
                } else {
                    skipTag(parser);
                }
            }

        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
            throw new DistributionParserException(e);
        } catch (XmlPullParserException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
            throw new DistributionParserException(e);
        } finally {
            if (metadataXml != null) {
                try {
                    metadataXml.close();
                } catch (Exception ignored) {
                }
            }
        }

        return ticket;
    }

    /**
     * Parses a folio manifest, which has no results wrapper, so no status is checked. Errors are
     * logged and give null rather than an exception, except a DistributionParserException from the
     * nested helpers.
     */
    public static FolioDescriptor parseManifestResponse(final InputStream manifestXml) throws DistributionParserException {
        FolioDescriptor folioDescriptor = null;
        try {
            XmlPullParser parser = createParser(manifestXml);
            // next() advances one event only, so the folio start tag must be the first event
            // reported. Otherwise the require in parseManifestFolio throws, which is logged here
            // and makes the method return null.
            parser.next(); // skip to the folio tag
            folioDescriptor = parseManifestFolio(parser);
            // Reached only after parseManifestFolio returns, so updateOnly is set just on a
            // successfully parsed descriptor.
            folioDescriptor.updateOnly = true;
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
        } catch (XmlPullParserException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
        } finally {
            if (manifestXml != null) {
                try {
                    manifestXml.close();
                } catch (IOException e) {
                    DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
                }
            }
        }

        return folioDescriptor;
    }

    /**
     * Requires the current event to be the results start tag and checks its status attribute
     * case-insensitively. For example, status="SUCCESS" passes, while status="error" with
     * message="denied" throws an IOException reading "Server response not success: error:denied";
     * an absent status prints as null.
     */
    protected static void checkStatus(final XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, RESULTS_TAG);
        final String status = parser.getAttributeValue(null, STATUS_ATTR);
        final String message = parser.getAttributeValue(null, MESSAGE_ATTR);
        if (status == null || !status.equalsIgnoreCase(SUCCESS_VALUE)) {
            throw new IOException(String.format("Server response not success: %s:%s", status, message));
        }
    }

    /**
     * Builds an entitlement response whose descriptor is filled from the issue's attributes plus
     * its articles child. downloadSize and version default to 0 when conversion falls back.
     */
    private static EntitlementVerificationResponse parseCatalogIssue(XmlPullParser parser)
            throws XmlPullParserException, IOException, DistributionParserException {
        EntitlementVerificationResponse entitlementVerificationResponse = new EntitlementVerificationResponse();
        FolioDescriptor folioDescriptor = new FolioDescriptor();
        entitlementVerificationResponse.folioDescriptor = folioDescriptor;
        parser.require(XmlPullParser.START_TAG, null, ISSUE_TAG);

        folioDescriptor.id = parser.getAttributeValue(null, ID_ATTR);
        folioDescriptor.downloadSize = convertToLong(parser.getAttributeValue(null, DOWNLOAD_SIZE_ATTR), 0L);
        folioDescriptor.serverVersion = convertToInt(parser.getAttributeValue(null, VERSION_ATTR), 0);
        folioDescriptor.productId = parser.getAttributeValue(null, PRODUCT_ID_ATTR_CATALOG);
        folioDescriptor.distributionState = DistributionState.fromString(parser.getAttributeValue(null, STATE_ATTR));
        // The broker attribute name is a literal here rather than one of the constants. isFree is
        // true only for an exact, case-sensitive match.
        folioDescriptor.isFree = NO_CHARGE_STORE_VALUE.equals(parser.getAttributeValue(null, "broker"));
        entitlementVerificationResponse.downloadCompleteNonce = parser.getAttributeValue(null, NONCE_ATTR);
        // Unlike parseIssueTag, no 1.0.0 default is applied, so an absent attribute leaves
        // formatVersion at whatever FolioDescriptor starts with.
        String formatVersion = parser.getAttributeValue(null, FORMAT_VERSION_ATTR);
        if (formatVersion != null) {
            folioDescriptor.formatVersion = Version.fromString(formatVersion);
        }

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String tag = parser.getName();
            if (tag.equals(ARTICLES_TAG)) {
                folioDescriptor.articleDescriptors = parseArticles(parser, true);
            } else {
                skipTag(parser);
            }
        }

        return entitlementVerificationResponse;
    }

    /**
     * fromCatalog picks the article parser: true reads catalog attributes, false reads metadata
     * child elements. Articles are kept in document order, and other children of articles are
     * skipped.
     */
    private static List<ArticleDescriptor> parseArticles(XmlPullParser parser, boolean fromCatalog)
            throws XmlPullParserException, IOException, DistributionParserException {
        List<ArticleDescriptor> articleIds = new ArrayList<>();
        parser.require(XmlPullParser.START_TAG, null, ARTICLES_TAG);

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String tag = parser.getName();
            if (tag.equals(ARTICLE_TAG)) {
                ArticleDescriptor article = fromCatalog ? parseCatalogArticle(parser) : parseMetadataArticle(parser);
                articleIds.add(article);
            } else {
                skipTag(parser);
            }
        }

        return articleIds;
    }

    /**
     * Parses an article tag from a catalog.xml
     */
    private static ArticleDescriptor parseCatalogArticle(XmlPullParser parser)
            throws XmlPullParserException, IOException, DistributionParserException {
        ArticleDescriptor article = new ArticleDescriptor();

        parser.require(XmlPullParser.START_TAG, null, ARTICLE_TAG);
        article.serverId = parser.getAttributeValue(null, ID_ATTR);
        // -1 is the default passed to convertToLong, so a result of -1 is stored as null. An
        // explicit downloadSize="-1" in the XML therefore also ends up null.
        article.downloadSize = convertToLong(parser.getAttributeValue(null, DOWNLOAD_SIZE_ATTR), -1L);
        // prevent invalid value
        if (article.downloadSize == -1) {
            article.downloadSize = null;
        }

        if (parser.getAttributeValue(null, DOWNLOAD_PRIORITY_ATTR) != null) {
            // downloadPriority is left at its default when the attribute is absent.
            article.downloadPriority = DownloadPriority.fromString(parser.getAttributeValue(null, DOWNLOAD_PRIORITY_ATTR));
        }
        article.md5 = parser.getAttributeValue(null, MD5_ATTR);
        article.id = parser.getAttributeValue(null, MANIFEST_XREF_ATTR);
        article.serverVersion = convertToInt(parser.getAttributeValue(null, VERSION_ATTR), 0);
        // nextTag moves to the next tag. For an article element with no children that is its own
        // end tag, which the loop in parseArticles needs in order to continue correctly.
        parser.nextTag();

        // just check for required attributes
        if (article.id == null || article.serverVersion == null || article.serverId == null) {
            // A catalog article lacking its manifestXref or id attribute fails the whole parse
            // instead of being dropped.
            throw new DistributionParserException("Missing required attributes");
        }

        return article;
    }

    /**
     * Parses a metadata article tag and its descendants.
     */
    private static ArticleDescriptor parseMetadataArticle(XmlPullParser parser)
            throws XmlPullParserException, IOException, DistributionParserException {
        ArticleDescriptor article = new ArticleDescriptor();

        parser.require(XmlPullParser.START_TAG, null, ARTICLE_TAG);
        article.id = parser.getAttributeValue(null, ID_ATTR);
        // The version is converted only when non-empty. An absent or empty attribute leaves
        // serverVersion at the ArticleDescriptor default rather than 0.
        String version = parser.getAttributeValue(null, VERSION_ATTR);
        if (!Strings.isNullOrEmpty(version)) {
            article.serverVersion = convertToInt(version, 0);
        }

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String tag = parser.getName();
            if (CONTENT_TAGS.contains(tag)) {
                parseContentElement(article, parser);
            } else {
                // we don't care about this tag
                DpsLog.w(DpsLogCategory.DISTRIBUTION, "Parser encountered unexpected child tag [%s] of article in metadata.", tag);
                // Unexpected children are logged and skipped, so unknown elements never fail the
                // parse.
                skipTag(parser);
            }
        }

        // check for required values
        if (article.id == null) {
            // Only the id attribute is required for a metadata article. All content children are
            // optional.
            throw new DistributionParserException("Missing required attributes");
        }
        return article;
    }

    /**
     * Fills one article field from the child the parser is on. Each branch reads the element's
     * text, which consumes it. A recognised tag whose text matches none of the expected values
     * leaves the fields unchanged.
     */
    private static void parseContentElement(ArticleDescriptor article, XmlPullParser parser)
            throws XmlPullParserException, IOException {
        String tag = parser.getName();
        if (LAYOUT_TAG.equals(tag)) {
            String layout = readXmlTextNoFail(parser);
            // Layout applies the same policy to portrait and landscape; an unrecognised value sets
            // neither.
            if (VERTICAL_TAG.equals(layout)) {
                article.portraitLayoutPolicy = LayoutType.VERTICAL;
                article.landscapeLayoutPolicy = LayoutType.VERTICAL;
            } else if (HORIZONTAL_TAG.equals(layout)) {
                article.portraitLayoutPolicy = LayoutType.HORIZONTAL;
                article.landscapeLayoutPolicy = LayoutType.HORIZONTAL;
            }
        } else if (SMOOTH_SCROLLING_TAG.equals(tag)) {
            String smoothscrolling = readXmlTextNoFail(parser);
            // smoothScrolling maps to two flags: never gives false/false, landscape gives
            // false/true, portrait gives true/false, and always gives true/true (portrait first).
            // Any other value leaves both flags as they were.
            if (NEVER_VALUE.equals(smoothscrolling)) {
                article.isPortraitSmoothscrolling = false;
                article.isLandscapeSmoothscrolling = false;
            } else if (LANDSCAPE_VALUE.equals(smoothscrolling)) {
                article.isPortraitSmoothscrolling = false;
                article.isLandscapeSmoothscrolling = true;
            } else if (PORTRAIT_VALUE.equals(smoothscrolling)) {
                article.isPortraitSmoothscrolling = true;
                article.isLandscapeSmoothscrolling = false;
            } else if (ALWAYS_VALUE.equals(smoothscrolling)) {
                article.isPortraitSmoothscrolling = true;
                article.isLandscapeSmoothscrolling = true;
            }
        } else if (AUTHOR_TAG.equals(tag)) {
            article.author = readXmlTextNoFail(parser);
        } else if (DESCRIPTION_TAG.equals(tag)) {
            article.description = readXmlTextNoFail(parser);
        } else if (HAS_AUDIO_TAG.equals(tag)) {
            article.hasAudio = readTextAsBoolean(parser);
        } else if (HAS_PHOTO_TAG.equals(tag)) {
            article.hasPhoto = readTextAsBoolean(parser);
        } else if (HAS_SLIDESHOW_TAG.equals(tag)) {
            article.hasSlideshow = readTextAsBoolean(parser);
        } else if (HAS_VIDEO_TAG.equals(tag)) {
            article.hasVideo = readTextAsBoolean(parser);
        } else if (HIDE_FROM_TOC_TAG.equals(tag)) {
            article.hideFromToc = readTextAsBoolean(parser);
        } else if (IS_ADVERTISEMENT_TAG.equals(tag)) {
            article.isAdvertisement = readTextAsBoolean(parser);
        } else if (KICKER_TAG.equals(tag)) {
            article.kicker = readXmlTextNoFail(parser);
        } else if (ORIENTATION_TAG.equals(tag)) {
            try {
                // An orientation value that SupportedOrientations.fromString rejects with
                // IllegalArgumentException falls back to BOTH instead of failing.
                article.orientations = SupportedOrientations.fromString(readXmlTextNoFail(parser));
            } catch (IllegalArgumentException e) {
                article.orientations = SupportedOrientations.BOTH;
            }
        } else if (SECTION_TAG.equals(tag)) {
            article.section = readXmlTextNoFail(parser);
        } else if (TITLE_TAG.equals(tag)) {
            article.title = readXmlTextNoFail(parser);
        } else if (LANDSCAPE_ASSETS_TAG.equals(tag)) {
            // The landscape and portrait asset counts are read as integers into the page-count
            // fields.
            article.landscapePages = readTextAsInt(parser);
        } else if (PORTRAIT_ASSETS_TAG.equals(tag)) {
            article.portraitPages = readTextAsInt(parser);
        } else if (IS_TRUSTED_CONTENT.equals(tag)) {
            article.isTrustedContent = readTextAsBoolean(parser);
        }
    }

    /**
     * Reads the manifest's folio root: the binding direction, and the article list taken from
     * contentStacks. Other children are skipped.
     */
    private static FolioDescriptor parseManifestFolio(XmlPullParser parser)
            throws XmlPullParserException, IOException, DistributionParserException {
        FolioDescriptor folioDescriptor = new FolioDescriptor();

        parser.require(XmlPullParser.START_TAG, null, FOLIO_TAG);

        String direction = parser.getAttributeValue(null, "bindingDirection");
        // With no bindingDirection attribute, isRightBinding keeps its default. Only the exact
        // value "right" gives true, and any other value gives false.
        if (direction != null) {
            if (direction.equals(RIGHT_ATTR)) {
                folioDescriptor.isRightBinding = direction.equals(RIGHT_ATTR);
            } else {
                folioDescriptor.isRightBinding = false;
            }
        }

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (name.equals(CONTENT_STACKS_TAG)) {
                folioDescriptor.articleDescriptors = parseContentStacks(parser);
            } else {
                skipTag(parser);
            }
        }
        return folioDescriptor;
    }

    private static List<ArticleDescriptor> parseContentStacks(XmlPullParser parser)
            throws XmlPullParserException, IOException, DistributionParserException {
        List<ArticleDescriptor> articles = new ArrayList<>();

        parser.require(XmlPullParser.START_TAG, null, CONTENT_STACKS_TAG);

        // The index counts only contentStack elements, starting at 0 in document order. Skipped
        // siblings do not advance it, so three stacks with another element between them still get
        // 0, 1 and 2.
        int index = 0;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (name.equals(CONTENT_STACK_TAG)) {
                ArticleDescriptor article = parseContentStack(parser);
                article.index = index++;
                articles.add(article);
            } else {
                skipTag(parser);
            }
        }

        return articles;
    }

    private static ArticleDescriptor parseContentStack(XmlPullParser parser)
            throws XmlPullParserException, IOException, DistributionParserException {
        parser.require(XmlPullParser.START_TAG, null, CONTENT_STACK_TAG);

        ArticleDescriptor articleDescriptor = new ArticleDescriptor();
        // Only the id attribute is kept.
        articleDescriptor.id = parser.getAttributeValue(null, ID_ATTR);
        // just skip until end of content stack for now.
        skipTag(parser);
        return articleDescriptor;
    }
}
