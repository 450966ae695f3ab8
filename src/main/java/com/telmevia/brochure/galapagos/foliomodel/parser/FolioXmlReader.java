/*
 * Turns one article's Folio.xml into an ArticleDescriptor in two passes. readContentStack walks
 * the pull parser once and gathers ids, metadata, the target size, page renditions and overlays
 * into a ContentStack; toArticleDescriptor then lays the pages out as tiles and hangs each overlay
 * on the tiles it touches. Each overlay element is first read into a generic body: its structured
 * children, plus a map from setting name to text. finishOverlay turns that body into the model,
 * and containers and slideshows become multi-state or scrollable-frame overlays. The element
 * readers share one cursor rule: each starts on its element's start tag and leaves that element's
 * subtree consumed, so the caller's nextChild loop can go on.
 */
package com.telmevia.brochure.galapagos.foliomodel.parser;

import static com.telmevia.brochure.galapagos.foliomodel.parser.FolioXmlParserConstants.*;

import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.foliomodel.AdOverlay;
import com.telmevia.brochure.galapagos.foliomodel.Asset;
import com.telmevia.brochure.galapagos.foliomodel.AudioOverlay;
import com.telmevia.brochure.galapagos.foliomodel.BaseOverlayAction;
import com.telmevia.brochure.galapagos.foliomodel.BindableOverlay;
import com.telmevia.brochure.galapagos.foliomodel.ButtonOverlay;
import com.telmevia.brochure.galapagos.foliomodel.ChangeStateOverlayAction;
import com.telmevia.brochure.galapagos.foliomodel.Dimension;
import com.telmevia.brochure.galapagos.foliomodel.HorizontalJustification;
import com.telmevia.brochure.galapagos.foliomodel.HtmlAsset;
import com.telmevia.brochure.galapagos.foliomodel.HyperlinkOverlay;
import com.telmevia.brochure.galapagos.foliomodel.IOverlayBinding;
import com.telmevia.brochure.galapagos.foliomodel.ImageOverlay;
import com.telmevia.brochure.galapagos.foliomodel.ImagePanOverlay;
import com.telmevia.brochure.galapagos.foliomodel.ImageSequenceOverlay;
import com.telmevia.brochure.galapagos.foliomodel.LayoutType;
import com.telmevia.brochure.galapagos.foliomodel.MatchOverlayBinding;
import com.telmevia.brochure.galapagos.foliomodel.MultiStateOverlay;
import com.telmevia.brochure.galapagos.foliomodel.NextStateOverlayAction;
import com.telmevia.brochure.galapagos.foliomodel.OnEventOverlayBinding;
import com.telmevia.brochure.galapagos.foliomodel.Overlay;
import com.telmevia.brochure.galapagos.foliomodel.OverlayAction;
import com.telmevia.brochure.galapagos.foliomodel.OverlayActionGroup;
import com.telmevia.brochure.galapagos.foliomodel.OverlayEvent;
import com.telmevia.brochure.galapagos.foliomodel.PanoramaOverlay;
import com.telmevia.brochure.galapagos.foliomodel.PauseOverlayAction;
import com.telmevia.brochure.galapagos.foliomodel.PdfAsset;
import com.telmevia.brochure.galapagos.foliomodel.PlaySlideshowOverlayAction;
import com.telmevia.brochure.galapagos.foliomodel.RasterAsset;
import com.telmevia.brochure.galapagos.foliomodel.ResetOverlayAction;
import com.telmevia.brochure.galapagos.foliomodel.ScalingBehavior;
import com.telmevia.brochure.galapagos.foliomodel.ScrollableFrameOverlay;
import com.telmevia.brochure.galapagos.foliomodel.SetPropertyOverlayAction;
import com.telmevia.brochure.galapagos.foliomodel.SleepOverlayAction;
import com.telmevia.brochure.galapagos.foliomodel.StartOverlayAction;
import com.telmevia.brochure.galapagos.foliomodel.StopOverlayAction;
import com.telmevia.brochure.galapagos.foliomodel.SupportedOrientations;
import com.telmevia.brochure.galapagos.foliomodel.TargetDimension;
import com.telmevia.brochure.galapagos.foliomodel.Tile;
import com.telmevia.brochure.galapagos.foliomodel.VerticalJustification;
import com.telmevia.brochure.galapagos.foliomodel.VideoOverlay;
import com.telmevia.brochure.galapagos.foliomodel.WebviewOverlay;
import com.telmevia.brochure.galapagos.model.vo.ArticleDescriptor;
import com.telmevia.brochure.galapagos.utils.BaseXmlParser;
import com.telmevia.brochure.galapagos.utils.Version;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads one article's Folio.xml (at the root of the article folder) into an ArticleDescriptor with
 * its tiles and overlays. The element structure (full description with an example in
 * stubs/src/server/resources/content/README.md):
 * <pre>
 * folio [id version targetViewer orientation lastUpdated]
 *   metadata: title description author kicker section hideFromTOC isAdvertisement hasAudio hasPhoto
 *             hasVideo hasSlideshow isTrustedContent (text), tags/tag (text), keyValuePair [name value]
 *   targetDimensions/targetDimension [wideDimension narrowDimension]
 *   contentStacks/contentStack [id layout smoothScrolling alwaysDisplayOverlays enableZooming]
 *     content/assets/asset [landscape]                          one page (tile) each, in reading order
 *       assetRendition [source type=raster|pdf|web width height role=content|thumbnail|scrubber paginated]
 *     content/overlays/overlay [id type]                         bounds in article coordinates
 *       portraitBounds|landscapeBounds|bounds / rectangle [x y width height]
 *       data: overlayAsset [source id tag type landscape width height], typed settings (text),
 *             bindings, children/overlay (bounds relative to the parent), states, eventHandling, ...
 *     toc/assetRendition [source]
 * </pre>
 * Relative sources resolve against the article folder; times are seconds; overlays listed first
 * are drawn on top.
 */
@Singleton
public class FolioXmlReader extends BaseXmlParser {

    /**
     * The class has no fields of its own and all parsing happens in static methods over local
     * state, so one injected instance can serve any number of articles.
     */
    @Inject
    public FolioXmlReader() { }

    /**
     * Closes the stream. With a right binding, the pages of a horizontal article run from right to
     * left, so the first page is the last tile.
     */
    public ArticleDescriptor readArticleFolioXml(InputStream in, File articleRoot, boolean isRightBinding)
            throws FolioReaderException {
        // Any failure in either pass is wrapped in one FolioReaderException that names the article
        // folder. RuntimeException is caught as well, so a failed overlay cast or a
        // Float.parseFloat error on a bad number aborts the article the same way a malformed
        // document does.
        try {
            ContentStack stack = readContentStack(createParser(in), articleRoot);
            // isRightBinding only matters together with a horizontal layout; toArticleDescriptor
            // combines the two to decide whether the page order is mirrored.
            return toArticleDescriptor(stack, articleRoot, isRightBinding);
        } catch (XmlPullParserException | IOException | ParseException | RuntimeException e) {
            throw new FolioReaderException("Unable to read the Folio.xml of " + articleRoot, e);
        } finally {
            // The stream is closed here on every path, success or failure, so the caller hands it
            // over and must not read it again. An IOException from close is ignored so that it
            // cannot replace the result or the real error.
            try {
                in.close();
            } catch (IOException ignored) { }
        }
    }

    // =============================================================================================
    // Content stack
    // =============================================================================================

    /**
     * Walks every element in document order. Wrappers (contentStacks, content, assets, overlays,
     * metadata, targetDimensions) are entered; the elements handled here consume their subtree.
     */
    private static ContentStack readContentStack(XmlPullParser parser, File root)
            throws XmlPullParserException, IOException, ParseException {
        // The four lists start empty, so a folio with no assets or overlays still yields empty
        // tile lists rather than null ones.
        ContentStack stack = new ContentStack();
        stack.portraitAssets = new ArrayList<>();
        stack.landscapeAssets = new ArrayList<>();
        stack.portraitOverlays = new ArrayList<>();
        stack.landscapeOverlays = new ArrayList<>();

        // The loop starts from the current event, which for a freshly created parser is the
        // document start. Any element not named below falls to default and is entered, so a listed
        // name is matched at any depth, not only under its usual wrapper. Elements whose readers
        // consume their subtree (overlay, asset, toc, the text leaves) keep their children from
        // being seen again here.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            switch (parser.getName()) {
                case FOLIO_TAG:
                    // A missing version or orientation stays null, while a missing targetViewer
                    // falls back to DEFAULT_TARGET_VIEWER_VERSION.
                    stack.id = attr(parser, ID_ATTR);
                    String version = attr(parser, VERSION_ATTR);
                    stack.formatVersion = (version == null) ? null : Version.fromString(version);
                    String viewer = attr(parser, TARGET_VIEWER_ATTR);
                    stack.targetViewerVersion = (viewer == null) ? DEFAULT_TARGET_VIEWER_VERSION : Version.fromString(viewer);
                    String orientation = attr(parser, ORIENTATION_ATTR);
                    stack.orientation = (orientation == null) ? null : SupportedOrientations.fromString(orientation);
                    stack.lastUpdated = parseDateString(attr(parser, LAST_UPDATED_ATTR));
                    break;
                case CONTENT_STACK_TAG:
                    // This id is later preferred over the folio id for the descriptor. layout and
                    // smoothScrolling change only when present, and the two booleans pass their
                    // current value as the fallback, so missing attributes keep the ContentStack
                    // defaults.
                    stack.contentId = attr(parser, ID_ATTR);
                    String layout = attr(parser, LAYOUT_ATTR);
                    if (layout != null) {
                        stack.layout = LayoutType.fromString(layout);
                    }
                    String smoothScrolling = attr(parser, SMOOTH_SCROLLING_ATTR);
                    if (smoothScrolling != null) {
                        stack.smoothScrolling = SupportedOrientations.fromString(smoothScrolling);
                    }
                    stack.alwaysDisplayOverlays = convertToBoolean(attr(parser, ALWAYS_DISPLAY_OVERLAYS_ATTR), stack.alwaysDisplayOverlays);
                    stack.enableZooming = convertToBoolean(attr(parser, ENABLE_ZOOMING_ATTR), stack.enableZooming);
                    break;
                case TARGET_DIMENSION_TAG:
                    // Only the first targetDimension counts; later ones are ignored. The two
                    // attributes are joined as wide "x" narrow for TargetDimension.fromString; for
                    // example, wideDimension 1024 and narrowDimension 768 give "1024x768".
                    if (stack.targetDimensions == null) {
                        stack.targetDimensions = TargetDimension.fromString(
                                attr(parser, WIDE_DIMENSION_ATTR) + "x" + attr(parser, NARROW_DIMENSION_ATTR));
                    }
                    break;
                case ASSET_TAG:
                    // readContentAsset consumes the asset, so its renditions never reach the
                    // ASSET_RENDITION handling of the toc case.
                    readContentAsset(parser, root, stack);
                    break;
                case OVERLAY_TAG:
                    // readOverlay returns no overlay, one overlay, or several for a slideshow.
                    // Each goes into the portrait list, the landscape list, or both, according to
                    // which bounds it has. Only overlays that are not inside another overlay
                    // arrive here, because nested ones are consumed by readOverlay.
                    for (Overlay overlay : readOverlay(parser, root)) {
                        addByOrientation(overlay, stack.portraitOverlays, stack.landscapeOverlays);
                    }
                    break;
                case TOC_TAG:
                    // Of the toc element's children, only assetRendition is read, and only its
                    // resolved source is kept. If there are several, the last one wins.
                    while (nextChild(parser)) {
                        if (ASSET_RENDITION_TAG.equals(parser.getName())) {
                            stack.toc = readRendition(parser, root).source;
                        } else {
                            skipTag(parser);
                        }
                    }
                    break;
                case TITLE_TAG:
                    // readLeaf returns trimmed text and consumes the element. An empty text ends
                    // up null in the descriptor through emptyToNull.
                    stack.title = readLeaf(parser);
                    break;
                case DESCRIPTION_TAG:
                    stack.description = readLeaf(parser);
                    break;
                case AUTHOR_TAG:
                    stack.author = readLeaf(parser);
                    break;
                case KICKER_TAG:
                    stack.kicker = readLeaf(parser);
                    break;
                case SECTION_TAG:
                    stack.section = readLeaf(parser);
                    break;
                case TAGS_TAG:
                    // Every child of tags adds its text, whatever the child is named, and
                    // duplicates are kept or merged according to the collection stack.tags is.
                    readItems(parser, stack.tags);
                    break;
                case KEY_VALUE_PAIR_TAG:
                    // A repeated name replaces the earlier value. Only keyValuePair elements
                    // outside overlays reach this case; readOverlayBody consumes those inside an
                    // overlay.
                    stack.otherMetadata.put(attr(parser, NAME_ATTR), attr(parser, VALUE_ATTR));
                    break;
                case HIDE_FROM_TOC_TAG:
                    // These flags are replaced by the parsed text, not merged with a fallback.
                    // When an element is absent, the field keeps the ContentStack's own value.
                    stack.hideFromToc = convertToBoolean(readLeaf(parser));
                    break;
                case IS_ADVERTISEMENT_TAG:
                    stack.isAdvertisement = convertToBoolean(readLeaf(parser));
                    break;
                case HAS_AUDIO_TAG:
                    stack.hasAudio = convertToBoolean(readLeaf(parser));
                    break;
                case HAS_PHOTO_TAG:
                    stack.hasPhoto = convertToBoolean(readLeaf(parser));
                    break;
                case HAS_VIDEO_TAG:
                    stack.hasVideo = convertToBoolean(readLeaf(parser));
                    break;
                case HAS_SLIDESHOW_TAG:
                    stack.hasSlideshow = convertToBoolean(readLeaf(parser));
                    break;
                case IS_TRUSTED_CONTENT_TAG:
                    stack.isTrustedContent = convertToBoolean(readLeaf(parser));
                    break;
                case PREVIEWS_TAG:
                case REGIONS_TAG:
                case SECTIONS_TAG:
                    // These sections are skipped whole, so nothing inside them can be matched by
                    // the cases above.
                    skipTag(parser);
                    break;
                // Wrappers and unknown elements land here and are simply entered; the loop then
                // visits their children.
                default:
                    break;
            }
        }
        return stack;
    }

    private static void readContentAsset(XmlPullParser parser, File root, ContentStack stack)
            throws XmlPullParserException, IOException {
        // The landscape attribute is read while the parser is still on the asset's start tag. Once
        // nextChild moves on, this element's attributes can no longer be read.
        boolean landscape = convertToBoolean(attr(parser, LANDSCAPE_ATTR));
        ContentStackAsset asset = new ContentStackAsset();
        while (nextChild(parser)) {
            if (ASSET_RENDITION_TAG.equals(parser.getName())) {
                // The role must be read before readRendition, for the same reason: readRendition
                // leaves the parser past the rendition's start tag.
                String role = attr(parser, ROLE_ATTR);
                AssetRendition rendition = readRendition(parser, root);
                // Thumbnail and scrubber roles fill their own slots, and a missing role counts as
                // content. A rendition with any other role is read but dropped. A repeated role
                // keeps the last rendition.
                if (THUMBNAIL_VALUE.equals(role)) {
                    asset.thumbnail = rendition;
                } else if (SCRUBBER_VALUE.equals(role)) {
                    asset.scrubber = rendition;
                } else if (role == null || CONTENT_VALUE.equals(role)) {
                    asset.content = rendition;
                }
            } else {
                skipTag(parser);
            }
        }
        // Every page asset must have a content rendition; without one the article fails as a
        // whole, through FolioReaderException in readArticleFolioXml.
        if (asset.content == null) {
            throw new XmlPullParserException("asset without a content rendition", parser, null);
        }
        (landscape ? stack.landscapeAssets : stack.portraitAssets).add(asset);
    }

    private static AssetRendition readRendition(XmlPullParser parser, File root)
            throws XmlPullParserException, IOException {
        AssetRendition rendition = new AssetRendition();
        // The source is required and resolved against the article folder. type defaults to RASTER.
        // size stays null unless both width and height are given, and buildTiles then falls back
        // to the target page size.
        rendition.source = resolve(root, required(parser, SOURCE_ATTR));
        String type = attr(parser, TYPE_ATTR);
        rendition.type = (type == null) ? AssetType.RASTER : AssetType.fromString(type);
        rendition.size = readSize(parser);
        rendition.paginated = convertToBoolean(attr(parser, PAGINATED_ATTR));
        // All rendition data is in attributes. The element's children are not read, only passed
        // over so that the caller continues after it.
        skipTag(parser);
        return rendition;
    }

    // =============================================================================================
    // Overlays
    // =============================================================================================

    /**
     * Returns the model overlays for one overlay element: none for a type without a model, and
     * for a slideshow its layout buttons followed by the multi-state overlay.
     */
    private static List<Overlay> readOverlay(XmlPullParser parser, File root)
            throws XmlPullParserException, IOException {
        // Both id and type are required. A missing one aborts the whole article rather than just
        // this overlay.
        String id = required(parser, ID_ATTR);
        String typeName = required(parser, TYPE_ATTR);
        OverlayType type;
        // A type name that OverlayType.fromString rejects becomes APPLICATION. APPLICATION has no
        // case below, so unknown names are logged and skipped like supported names without a model
        // here, instead of failing the article.
        try {
            type = OverlayType.fromString(typeName);
        } catch (IllegalArgumentException e) {
            type = OverlayType.APPLICATION;
        }

        Overlay overlay;
        switch (type) {
            case AD:
                // provider is an attribute, so it must be read now, before the body loop leaves
                // the start tag. A missing provider becomes an empty string.
                AdOverlay ad = new AdOverlay(id);
                ad.provider = Strings.nullToEmpty(attr(parser, PROVIDER_ATTR));
                overlay = ad;
                break;
            case AUDIO: overlay = new AudioOverlay(id); break;
            case BUTTON: overlay = new ButtonOverlay(id); break;
            // Both types share ContainerOverlay while reading. finishOverlay passes type on, so a
            // SCROLLABLE_FRAME is never turned into a multi-state overlay.
            case CONTAINER:
            case SCROLLABLE_FRAME: overlay = new ContainerOverlay(id); break;
            case HYPERLINK: overlay = new HyperlinkOverlay(id); break;
            case IMAGE: overlay = new ImageOverlay(id); break;
            case IMAGE_PAN: overlay = new ImagePanOverlay(id); break;
            case IMAGE_SEQUENCE: overlay = new ImageSequenceOverlay(id); break;
            case PANORAMA: overlay = new PanoramaOverlay(id); break;
            case SLIDESHOW: overlay = new SlideshowOverlay(id); break;
            case VIDEO: overlay = new VideoOverlay(id); break;
            case WEBVIEW: overlay = new WebviewOverlay(id); break;
            // The skipped overlay's subtree is consumed, so the caller resumes after it. The empty
            // list means the caller adds nothing.
            default:
                DpsLog.w(DpsLogCategory.FOLIO_PROCESSING, "Skipping overlay %s of unsupported type %s", id, typeName);
                skipTag(parser);
                return Collections.emptyList();
        }

        // values gathers the plain settings by element name. assets gathers every overlayAsset of
        // both orientations in document order; finishOverlay later sorts them by orientation and
        // tag.
        Map<String, String> values = new HashMap<>();
        List<OverlayAsset> assets = new ArrayList<>();
        readOverlayBody(parser, root, overlay, values, assets);
        return finishOverlay(overlay, type, values, assets, root);
    }

    /**
     * Structured elements go straight into the overlay; any other element is a setting whose text
     * is kept in values under the element name. The data wrapper is read like the overlay itself.
     */
    private static void readOverlayBody(XmlPullParser parser, File root, Overlay overlay, Map<String, String> values,
                                        List<OverlayAsset> assets) throws XmlPullParserException, IOException {
        while (nextChild(parser)) {
            String name = parser.getName();
            switch (name) {
                // The data wrapper's children go through this same switch, into the same overlay,
                // values and assets. The nested call returns on data's end tag, and this loop goes
                // on with the overlay's next child.
                case DATA_TAG:
                    readOverlayBody(parser, root, overlay, values, assets);
                    break;
                case PORTRAIT_BOUNDS_TAG:
                    // readRect returns null when the element has no rectangle child, and then
                    // addByOrientation leaves the overlay out of that orientation.
                    overlay.portraitBounds = readRect(parser);
                    break;
                case LANDSCAPE_BOUNDS_TAG:
                    overlay.landscapeBounds = readRect(parser);
                    break;
                case BOUNDS_TAG:
                    // A plain bounds element sets both orientations. The landscape rectangle is a
                    // separate copy, so an in-place change to one, such as the offset in
                    // buildTiles, does not move the other. When bounds is mixed with
                    // portraitBounds or landscapeBounds, the element read last wins for each
                    // orientation.
                    overlay.portraitBounds = readRect(parser);
                    overlay.landscapeBounds = new Rect(overlay.portraitBounds);
                    break;
                case OVERLAY_ASSET_TAG:
                    assets.add(readOverlayAsset(parser));
                    break;
                case BINDINGS_TAG:
                    // The structured cases cast the overlay to the kind that owns the element. For
                    // example, bindings on an overlay that is not a BindableOverlay throws
                    // ClassCastException, which readArticleFolioXml turns into a
                    // FolioReaderException for the article.
                    readBindings(parser, ((BindableOverlay) overlay).bindings);
                    break;
                case CHILDREN_TAG:
                    // Only overlay elements under children are read, recursively through
                    // readOverlay, so containers nest to any depth. Child bounds are relative to
                    // the parent, and each child is sorted into the parent's orientation lists by
                    // which bounds it has.
                    ContainerOverlay parent = (ContainerOverlay) overlay;
                    while (nextChild(parser)) {
                        if (OVERLAY_TAG.equals(parser.getName())) {
                            for (Overlay child : readOverlay(parser, root)) {
                                addByOrientation(child, parent.portraitChildren, parent.landscapeChildren);
                            }
                        } else {
                            skipTag(parser);
                        }
                    }
                    break;
                case STATES_TAG:
                    // States and event handling only apply to ContainerOverlay, which covers both
                    // the CONTAINER and the SCROLLABLE_FRAME types.
                    readStates(parser, (ContainerOverlay) overlay);
                    break;
                case EVENT_HANDLING_TAG:
                    readEvents(parser, ((ContainerOverlay) overlay).overlayEvents);
                    break;
                case PORTRAIT_LAYOUT_TAG:
                    ((SlideshowOverlay) overlay).portraitLayout = readSlideshowLayout(parser);
                    // Each orientation has its own slideshow layout. A repeated layout element
                    // replaces the earlier one.
                    break;
                case LANDSCAPE_LAYOUT_TAG:
                    ((SlideshowOverlay) overlay).landscapeLayout = readSlideshowLayout(parser);
                    break;
                case INITIAL_VIEWPORT_TAG:
                    ImagePanOverlay pan = (ImagePanOverlay) overlay;
                    // The viewport's own landscape attribute picks the orientation. It must be
                    // read before readRect moves into the child rectangle.
                    if (convertToBoolean(attr(parser, LANDSCAPE_ATTR))) {
                        pan.landscapeInitialViewport = readRect(parser);
                    } else {
                        pan.portraitInitialViewport = readRect(parser);
                    }
                    break;
                case ANCHOR_POINT_TAG:
                    // Each point child replaces the anchor, so the last point wins. Every child,
                    // point or not, is skipped after its attributes are taken.
                    while (nextChild(parser)) {
                        if (POINT_TAG.equals(parser.getName())) {
                            ((ImagePanOverlay) overlay).anchorPoint = new PointF(
                                    convertToFloat(attr(parser, X_ATTR)), convertToFloat(attr(parser, Y_ATTR)));
                        }
                        skipTag(parser);
                    }
                    break;
                case KEYWORD_TAG:
                    ((AdOverlay) overlay).keywords.add(readLeaf(parser));
                    break;
                case BLOCKING_KEYWORD_TAG:
                    ((AdOverlay) overlay).blockingKeywords.add(readLeaf(parser));
                    break;
                case KEY_VALUE_PAIR_TAG:
                    // The automation alt-text key is accepted on any overlay type. Other pairs are
                    // kept only for ads and dropped for every other type. Both attributes are read
                    // before skipTag leaves the element.
                    String key = attr(parser, NAME_ATTR);
                    String value = attr(parser, VALUE_ATTR);
                    if (DPS_INTERNAL_ALT_TEXT_FOR_AUTOMATION.equals(key)) {
                        overlay.contentDescriptionForAutomation = value;
                    } else if (overlay instanceof AdOverlay) {
                        ((AdOverlay) overlay).keyValues.put(key, value);
                    }
                    skipTag(parser);
                    break;
                default:
                    // Any other element is a typed setting. readLeaf trims its text, so <foo> 2.5
                    // </foo> is stored as foo mapped to 2.5. An empty text is not stored, so
                    // finishOverlay keeps the model default. A repeated name keeps the last text.
                    String text = readLeaf(parser);
                    if (!text.isEmpty()) {
                        values.put(name, text);
                    }
                    break;
            }
        }
    }

    private static OverlayAsset readOverlayAsset(XmlPullParser parser) throws XmlPullParserException, IOException {
        OverlayAsset asset = new OverlayAsset();
        // All overlayAsset data is in attributes and is read before skipTag. When type is absent,
        // the field keeps OverlayAsset's initial value. source stays unresolved until
        // finishOverlay resolves it against the article folder.
        asset.id = attr(parser, ID_ATTR);
        asset.tag = attr(parser, TAG_ATTR);
        String type = attr(parser, TYPE_ATTR);
        if (type != null) {
            asset.type = AssetType.fromString(type);
        }
        asset.source = required(parser, SOURCE_ATTR);
        asset.size = readSize(parser);
        // isLandscape decides which orientation's lists the asset goes into. The finishOverlay
        // helpers match on it exactly.
        asset.isLandscape = convertToBoolean(attr(parser, LANDSCAPE_ATTR));
        skipTag(parser);
        return asset;
    }

    /**
     * states [default] / state [id] / item (text: the id of a child shown in that state).
     */
    private static void readStates(XmlPullParser parser, ContainerOverlay container)
            throws XmlPullParserException, IOException {
        // The default state is kept as an id string. toModel looks it up only after all states are
        // built, so it may name a state that comes later in the document.
        container.defaultState = attr(parser, DEFAULT_ATTR);
        while (nextChild(parser)) {
            if (STATE_TAG.equals(parser.getName())) {
                // Item ids keep document order in a LinkedHashSet, and duplicates collapse. A
                // repeated state id replaces the earlier set. readItems takes the text of every
                // child, whatever its name.
                Set<String> childIds = new LinkedHashSet<>();
                container.overlayStates.put(required(parser, ID_ATTR), childIds);
                readItems(parser, childIds);
            } else {
                skipTag(parser);
            }
        }
    }

    private static void readEvents(XmlPullParser parser, List<OverlayEvent> events)
            throws XmlPullParserException, IOException {
        // Only event elements become OverlayEvents, and their data is all in attributes. toModel
        // later uses the handler to choose between state changes and scrolling, and
        // reverseDirection to pick the reversed swipe.
        while (nextChild(parser)) {
            if (EVENT_TAG.equals(parser.getName())) {
                OverlayEvent event = new OverlayEvent();
                event.type = OverlayEvent.Type.fromString(attr(parser, TYPE_ATTR));
                event.handler = OverlayEvent.Handler.fromString(attr(parser, HANDLER_ATTR));
                event.reverseDirection = convertToBoolean(attr(parser, REVERSE_DIRECTION_ATTR));
                events.add(event);
            }
            skipTag(parser);
        }
    }

    private static SlideshowOverlay.Layout readSlideshowLayout(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        // buttons starts empty so that addSlides can iterate over it even when the layout has no
        // buttons element.
        SlideshowOverlay.Layout layout = new SlideshowOverlay.Layout();
        layout.buttons = new ArrayList<>();
        while (nextChild(parser)) {
            String name = parser.getName();
            // Without a rectangle child, displayBounds stays null, and addSlides then fills the
            // whole slideshow area.
            if (DISPLAY_BOUNDS_TAG.equals(name)) {
                layout.displayBounds = readRect(parser);
            } else if (BUTTONS_TAG.equals(name)) {
                while (nextChild(parser)) {
                    if (BUTTON_TAG.equals(parser.getName())) {
                        SlideshowOverlay.Button button = new SlideshowOverlay.Button();
                        // The button's attributes are read before the nested loop moves into its
                        // children. Of those children, only the last bounds is kept, and bounds
                        // stays null when none is given.
                        button.defaultId = attr(parser, DEFAULT_ID_ATTR);
                        button.selectedId = attr(parser, SELECTED_ID_ATTR);
                        button.targetId = attr(parser, TARGET_ID_ATTR);
                        button.stopEnabled = convertToBoolean(attr(parser, STOP_ENABLED_ATTR));
                        while (nextChild(parser)) {
                            if (BOUNDS_TAG.equals(parser.getName())) {
                                button.bounds = readRect(parser);
                            } else {
                                skipTag(parser);
                            }
                        }
                        layout.buttons.add(button);
                    } else {
                        skipTag(parser);
                    }
                }
            } else {
                skipTag(parser);
            }
        }
        return layout;
    }

    // =============================================================================================
    // Bindings and actions
    // =============================================================================================

    /**
     * onevent [type target] holding one action or actiongroup; match [attr value target set to else].
     */
    private static void readBindings(XmlPullParser parser, List<IOverlayBinding> bindings)
            throws XmlPullParserException, IOException {
        while (nextChild(parser)) {
            String name = parser.getName();
            if (ONEVENT_TAG.equals(name)) {
                // The binding type is fixed when the binding is created, from the onevent
                // element's type attribute.
                OnEventOverlayBinding binding = new OnEventOverlayBinding(
                        OnEventOverlayBinding.Type.fromString(attr(parser, TYPE_ATTR)));
                binding.target = attr(parser, TARGET_ATTR);
                // Every child is read as an action, and each one replaces the previous, so only
                // the last child is kept. An onevent with no children leaves action unset.
                while (nextChild(parser)) {
                    binding.action = readAction(parser);
                }
                bindings.add(binding);
            } else if (MATCH_TAG.equals(name)) {
                // A match binding is described entirely by its attributes; its children are not
                // read.
                MatchOverlayBinding match = new MatchOverlayBinding();
                match.attributeToMatch = attr(parser, ATTR_ATTR);
                match.valueToMatch = attr(parser, VALUE_ATTR);
                match.target = attr(parser, TARGET_ATTR);
                match.attributeToSet = attr(parser, SET_ATTR);
                match.valueToSetIfMatch = attr(parser, TO_ATTR);
                match.valueToSetIfNoMatch = attr(parser, ELSE_ATTR);
                bindings.add(match);
                skipTag(parser);
            } else {
                skipTag(parser);
            }
        }
    }

    /**
     * actiongroup [type loopCount] holding actions; action [type target loopCount] with its
     * parameters as attributes (times in seconds).
     */
    private static BaseOverlayAction readAction(XmlPullParser parser) throws XmlPullParserException, IOException {
        // loopCount is read first because groups and plain actions both take it, and 1 is passed
        // as the fallback. A group reads each child with this same method, so groups nest to any
        // depth.
        int loopCount = convertToInt(attr(parser, LOOP_COUNT_ATTR), 1);
        if (ACTION_GROUP_TAG.equals(parser.getName())) {
            OverlayActionGroup group = new OverlayActionGroup(OverlayActionGroup.Type.fromString(attr(parser, TYPE_ATTR)));
            group.loopCount = loopCount;
            group.actions = new ArrayList<>();
            while (nextChild(parser)) {
                group.actions.add(readAction(parser));
            }
            return group;
        }

        // A plain action must have a type. stopAtEnd is read once here but is applied only to the
        // next, previous, play and start actions.
        String type = required(parser, TYPE_ATTR);
        boolean stopAtEnd = convertToBoolean(attr(parser, STOP_AT_END_PARAM));
        OverlayAction action;
        switch (type) {
            case CHANGE_STATE_ACTION:
                ChangeStateOverlayAction changeState = new ChangeStateOverlayAction();
                changeState.state = attr(parser, STATE_PARAM);
                action = changeState;
                break;
            case NEXT_STATE_ACTION:
            case PREVIOUS_STATE_ACTION:
                // One class covers both directions: the flag is true for the next-state action and
                // false for previous-state.
                NextStateOverlayAction nextState = new NextStateOverlayAction(NEXT_STATE_ACTION.equals(type));
                nextState.stopAtEnd = stopAtEnd;
                action = nextState;
                break;
            case PLAY_SLIDESHOW_ACTION:
                PlaySlideshowOverlayAction play = new PlaySlideshowOverlayAction();
                play.stopAtEnd = stopAtEnd;
                // Times in the document are seconds and are converted to milliseconds. A missing
                // delay keeps the action's own initial delayInMs, while a missing transition
                // duration becomes 0.
                play.delayInMs = millis(attr(parser, DELAY_PARAM), play.delayInMs);
                play.reverseDirection = convertToBoolean(attr(parser, REVERSE_DIRECTION_PARAM));
                play.toggle = convertToBoolean(attr(parser, TOGGLE_PARAM));
                play.stateTransitionDurationInMs = millis(attr(parser, STATE_TRANSITION_DURATION_PARAM), 0);
                action = play;
                break;
            case SET_ACTION:
                SetPropertyOverlayAction set = new SetPropertyOverlayAction();
                set.propertyName = attr(parser, ATTR_PARAM);
                set.propertyValue = attr(parser, VALUE_PARAM);
                action = set;
                break;
            case SLEEP_ACTION:
                SleepOverlayAction sleep = new SleepOverlayAction();
                sleep.timeInMs = millis(attr(parser, TIME_PARAM), 0);
                action = sleep;
                break;
            case START_ACTION:
                StartOverlayAction start = new StartOverlayAction();
                start.stopAtEnd = stopAtEnd;
                action = start;
                break;
            case PAUSE_ACTION: action = new PauseOverlayAction(); break;
            case RESET_ACTION: action = new ResetOverlayAction(); break;
            case STOP_ACTION: action = new StopOverlayAction(); break;
            default:
                // An unknown action type fails the whole article, unlike an unknown overlay type,
                // which is skipped.
                throw new XmlPullParserException("Unknown overlay action " + type, parser, null);
        }
        // target and loopCount are set on every plain action after the switch. The action's
        // children are not read, only passed over.
        action.target = attr(parser, TARGET_ATTR);
        action.loopCount = loopCount;
        skipTag(parser);
        return action;
    }

    // =============================================================================================
    // Typed overlay settings
    // =============================================================================================

    private static List<Overlay> finishOverlay(Overlay overlay, OverlayType type, Map<String, String> v,
                                               List<OverlayAsset> assets, File root) {
        // Only ContainerOverlay and SlideshowOverlay are converted into other model types; every
        // other overlay is returned as-is once its typed settings are filled. Each setting passes
        // the field's current value as the fallback, so absent settings keep the model's own
        // defaults.
        if (overlay instanceof ContainerOverlay) {
            ContainerOverlay container = (ContainerOverlay) overlay;
            if (v.containsKey(LAYOUT_POLICY_TAG)) {
                // The layout policy changes only when the setting is present. toModel uses it to
                // choose the snap behaviour.
                container.layoutPolicy = ContainerOverlay.LayoutPolicy.fromString(v.get(LAYOUT_POLICY_TAG));
            }
            container.showScrollIndicators = bool(v, SHOW_SCROLL_INDICATORS_TAG, container.showScrollIndicators);
            container.hiddenUntilTriggered = bool(v, HIDDEN_UNTIL_TRIGGERED_TAG, container.hiddenUntilTriggered);
            container.circularViewEnabled = bool(v, CIRCULAR_VIEW_ENABLED_TAG, container.circularViewEnabled);
            // The duration is written in seconds and stored in milliseconds.
            container.stateTransitionDuration = millis(v.get(STATE_TRANSITION_DURATION_TAG), container.stateTransitionDuration);
            return Collections.singletonList(toModel(container, type == OverlayType.SCROLLABLE_FRAME));
        } else if (overlay instanceof SlideshowOverlay) {
            SlideshowOverlay slideshow = (SlideshowOverlay) overlay;
            // Slideshow assets are keyed by their overlayAsset id for each orientation, and tags
            // are ignored. addSlides later splits them into slides and button images.
            slideshow.portraitAssets = assetMap(assets, root, false);
            slideshow.landscapeAssets = assetMap(assets, root, true);
            slideshow.crossFadeImages = bool(v, CROSS_FADE_IMAGES_TAG, slideshow.crossFadeImages);
            // crossFadeImageDelay, autoStartDelay and autoTransitionDuration stay as float seconds
            // here. toModel(slideshow) converts them to milliseconds.
            slideshow.crossFadeImageDelay = number(v, CROSS_FADE_IMAGES_DELAY_TAG, slideshow.crossFadeImageDelay);
            slideshow.defaultSelected = bool(v, DEFAULT_SELECTED_TAG, slideshow.defaultSelected);
            slideshow.autoStart = bool(v, AUTO_START_TAG, slideshow.autoStart);
            slideshow.autoStartDelay = number(v, AUTO_START_DELAY_TAG, slideshow.autoStartDelay);
            slideshow.loopCount = convertToInt(v.get(LOOP_COUNT_TAG), slideshow.loopCount);
            slideshow.reverseImageOrder = bool(v, REVERSE_IMAGE_ORDER_TAG, slideshow.reverseImageOrder);
            slideshow.tapEnabled = bool(v, TAP_ENABLED_TAG, slideshow.tapEnabled);
            slideshow.swipeEnabled = bool(v, SWIPE_ENABLED_TAG, slideshow.swipeEnabled);
            slideshow.swipeStop = bool(v, SWIPE_STOP_TAG, slideshow.swipeStop);
            slideshow.autoTransitionDuration = number(v, AUTO_TRANSITION_DURATION_TAG, slideshow.autoTransitionDuration);
            slideshow.autoPlayStopAtLast = bool(v, AUTO_PLAY_STOP_AT_LAST_TAG, slideshow.autoPlayStopAtLast);
            // This list holds the generated buttons first and the multi-state overlay last.
            return toModel(slideshow);
        } else if (overlay instanceof ImageOverlay) {
            ImageOverlay image = (ImageOverlay) overlay;
            // Only the first untagged asset of each orientation becomes the image, and only the
            // first asset tagged PDF_THUMBNAIL_TAG becomes its thumbnail; any further matches are
            // ignored.
            image.portraitAsset = first(assets(assets, root, false, null));
            image.landscapeAsset = first(assets(assets, root, true, null));
            image.portraitPdfThumbnail = first(assets(assets, root, false, PDF_THUMBNAIL_TAG));
            image.landscapePdfThumbnail = first(assets(assets, root, true, PDF_THUMBNAIL_TAG));
            // Each justification and the scaling change only when the setting is present, because
            // fromString is not called on a missing value.
            if (v.containsKey(SCALING_BEHAVIOR_TAG)) {
                image.scalingBehavior = ScalingBehavior.fromString(v.get(SCALING_BEHAVIOR_TAG));
            }
            if (v.containsKey(HORIZONTAL_JUSTIFICATION_TAG)) {
                image.horizontalJustification = HorizontalJustification.fromString(v.get(HORIZONTAL_JUSTIFICATION_TAG));
            }
            if (v.containsKey(VERTICAL_JUSTIFICATION_TAG)) {
                image.verticalJustification = VerticalJustification.fromString(v.get(VERTICAL_JUSTIFICATION_TAG));
            }
            image.backgroundColor = color(v, BACKGROUND_COLOR_TAG, BACKGROUND_ALPHA_TAG, image.backgroundColor);
            image.pdfBackgroundColor = color(v, PDF_BACKGROUND_COLOR_TAG, PDF_BACKGROUND_ALPHA_TAG, image.pdfBackgroundColor);
        } else if (overlay instanceof ImagePanOverlay) {
            ImagePanOverlay pan = (ImagePanOverlay) overlay;
            pan.portraitAsset = first(assets(assets, root, false, null));
            pan.landscapeAsset = first(assets(assets, root, true, null));
        } else if (overlay instanceof ImageSequenceOverlay) {
            ImageSequenceOverlay sequence = (ImageSequenceOverlay) overlay;
            // All untagged assets of an orientation become frames, in document order.
            sequence.portraitAssets = assets(assets, root, false, null);
            sequence.landscapeAssets = assets(assets, root, true, null);
            sequence.circularViewEnabled = bool(v, ALLOW_CIRCULAR_SWIPING_TAG, sequence.circularViewEnabled);
            sequence.swipeEnabled = bool(v, SWIPE_ENABLED_TAG, sequence.swipeEnabled);
            sequence.tapEnabled = bool(v, TAP_ENABLED_TAG, sequence.tapEnabled);
            sequence.framesPerSecond = number(v, FRAMES_PER_SECOND_TAG, sequence.framesPerSecond);
            sequence.autoStart = bool(v, AUTO_START_TAG, sequence.autoStart);
            // Here autoStartDelay is converted to milliseconds right away, unlike the slideshow,
            // which keeps it in seconds until toModel.
            sequence.autoStartDelay = millis(v.get(AUTO_START_DELAY_TAG), sequence.autoStartDelay);
            sequence.loopCount = convertToInt(v.get(LOOP_COUNT_TAG), sequence.loopCount);
            sequence.autoPlayStopAtLast = bool(v, AUTO_PLAY_STOP_AT_LAST_TAG, sequence.autoPlayStopAtLast);
            sequence.reverseImageOrder = bool(v, REVERSE_IMAGE_ORDER_TAG, sequence.reverseImageOrder);
        } else if (overlay instanceof HyperlinkOverlay) {
            HyperlinkOverlay link = (HyperlinkOverlay) overlay;
            // resolve keeps a URL that has a scheme and turns a relative path into a file in the
            // article folder. A missing setting leaves the field null.
            link.uri = resolve(root, v.get(URL_TAG));
            link.uriDescription = v.get(URL_DESCRIPTION_TAG);
            link.upStateAssetUri = resolve(root, v.get(UP_STATE_URL_TAG));
            link.downStateAssetUri = resolve(root, v.get(DOWN_STATE_URL_TAG));
            link.requestNavigationConfirmation = bool(v, REQ_NAV_CONFIRM_TAG, link.requestNavigationConfirmation);
            link.openInApplication = bool(v, OPEN_IN_APP_TAG, link.openInApplication);
        } else if (overlay instanceof WebviewOverlay) {
            WebviewOverlay web = (WebviewOverlay) overlay;
            // The web view's address is resolved the same way, so a relative path points to a file
            // in the article folder.
            web.uri = resolve(root, v.get(WEB_VIEW_URL_TAG));
            web.hasSoftBottom = bool(v, HAS_SOFT_BOTTOM_TAG, web.hasSoftBottom);
            web.autoStart = bool(v, AUTO_START_TAG, web.autoStart);
            web.autoStartDelay = millis(v.get(AUTO_START_DELAY_TAG), web.autoStartDelay);
            web.useTransparentBackground = bool(v, USE_TRANSPARENT_BACKGROUND_TAG, web.useTransparentBackground);
            web.userInteractionEnabled = bool(v, USER_INTERACTION_ENABLED_TAG, web.userInteractionEnabled);
            web.scaleContentToFit = bool(v, SCALE_CONTENT_TO_FIT_TAG, web.scaleContentToFit);
            web.isTrustedContent = bool(v, IS_TRUSTED_CONTENT_TAG, web.isTrustedContent);
        } else if (overlay instanceof VideoOverlay) {
            VideoOverlay video = (VideoOverlay) overlay;
            video.uri = resolve(root, v.get(VIDEO_URL_TAG));
            video.playInContext = bool(v, PLAY_IN_CONTEXT_TAG, video.playInContext);
            video.showControlsByDefault = bool(v, SHOW_CONTROLS_BY_DEFAULT_TAG, video.showControlsByDefault);
            video.autoStart = bool(v, AUTO_START_TAG, video.autoStart);
            video.autoStartDelay = millis(v.get(AUTO_START_DELAY_TAG), video.autoStartDelay);
            video.hideWhenFinishedPlaying = bool(v, HIDE_WHEN_FINISHED_PLAYING_TAG, video.hideWhenFinishedPlaying);
            video.allowPause = bool(v, ALLOW_PAUSE_TAG, video.allowPause);
        } else if (overlay instanceof AudioOverlay) {
            AudioOverlay audio = (AudioOverlay) overlay;
            audio.uri = resolve(root, v.get(AUDIO_URL_TAG));
            // Audio controls are chosen by tag, PLAY_VALUE or PAUSE_VALUE, and every matching
            // asset is kept in document order.
            audio.portraitPlayAssets = assets(assets, root, false, PLAY_VALUE);
            audio.portraitPauseAssets = assets(assets, root, false, PAUSE_VALUE);
            audio.landscapePlayAssets = assets(assets, root, true, PLAY_VALUE);
            audio.landscapePauseAssets = assets(assets, root, true, PAUSE_VALUE);
            audio.autoStart = bool(v, AUTO_START_TAG, audio.autoStart);
            audio.autoStartDelay = millis(v.get(AUTO_START_DELAY_TAG), audio.autoStartDelay);
            audio.continuePlayingInBackground = bool(v, CONTINUE_PLAYING_IN_BACKGROUND, audio.continuePlayingInBackground);
        } else if (overlay instanceof ButtonOverlay) {
            ButtonOverlay button = (ButtonOverlay) overlay;
            // Each button state takes the first asset of the orientation tagged with that state's
            // value. A state with no tagged asset stays null.
            button.portraitNormalAsset = first(assets(assets, root, false, NORMAL_VALUE));
            button.portraitDownAsset = first(assets(assets, root, false, DOWN_VALUE));
            button.portraitSelectedAsset = first(assets(assets, root, false, SELECTED_VALUE));
            button.portraitDisabledAsset = first(assets(assets, root, false, DISABLED_VALUE));
            button.landscapeNormalAsset = first(assets(assets, root, true, NORMAL_VALUE));
            button.landscapeDownAsset = first(assets(assets, root, true, DOWN_VALUE));
            button.landscapeSelectedAsset = first(assets(assets, root, true, SELECTED_VALUE));
            button.landscapeDisabledAsset = first(assets(assets, root, true, DISABLED_VALUE));
            button.stateTransitionDuration = millis(v.get(STATE_TRANSITION_DURATION_TAG), button.stateTransitionDuration);
        } else if (overlay instanceof PanoramaOverlay) {
            PanoramaOverlay panorama = (PanoramaOverlay) overlay;
            List<Asset> portrait = assets(assets, root, false, null);
            List<Asset> landscape = assets(assets, root, true, null);
            // At most ASSET_COUNT assets are copied into the arrays the panorama already holds,
            // and extra ones are dropped. When fewer are given, List.toArray sets the slot right
            // after the last copied asset to null.
            portrait.subList(0, Math.min(portrait.size(), PanoramaOverlay.ASSET_COUNT)).toArray(panorama.portraitAssets);
            landscape.subList(0, Math.min(landscape.size(), PanoramaOverlay.ASSET_COUNT)).toArray(panorama.landscapeAssets);
            panorama.upLimit = number(v, UP_LIMIT_TAG, panorama.upLimit);
            panorama.downLimit = number(v, DOWN_LIMIT_TAG, panorama.downLimit);
            panorama.leftLimit = number(v, LEFT_LIMIT_TAG, panorama.leftLimit);
            panorama.rightLimit = number(v, RIGHT_LIMIT_TAG, panorama.rightLimit);
            panorama.rotX = number(v, ROT_X_TAG, panorama.rotX);
            panorama.rotY = number(v, ROT_Y_TAG, panorama.rotY);
            panorama.initialFieldOfView = number(v, FOV_TAG, panorama.initialFieldOfView);
            panorama.minFieldOfView = number(v, FOV_MIN_TAG, panorama.minFieldOfView);
            panorama.maxFieldOfView = number(v, FOV_MAX_TAG, panorama.maxFieldOfView);
            panorama.useRectilinearFieldOfView = bool(v, RFOV_TAG, panorama.useRectilinearFieldOfView);
        } else if (overlay instanceof AdOverlay) {
            ((AdOverlay) overlay).slotName = Strings.nullToEmpty(v.get(SLOTNAME_TAG));
        }
        // Every type without a conversion is returned as a single-element list, so readOverlay can
        // treat all overlays alike.
        return Collections.singletonList(overlay);
    }

    /**
     * A container with states (or with the snap layout, one state per child) becomes a
     * multi-state overlay; otherwise, and always for the "scrollable frame" type, a scrollable
     * frame whose children are placed relative to the frame's initial viewport.
     */
    private static BindableOverlay toModel(ContainerOverlay container, boolean scrollableFrame) {
        BindableOverlay result;
        // For example, a CONTAINER with a states element, or with the SNAP policy, becomes a
        // MultiStateOverlay. A CONTAINER with neither, and any SCROLLABLE_FRAME, becomes a
        // ScrollableFrameOverlay.
        if (!scrollableFrame && (!container.overlayStates.isEmpty()
                || container.layoutPolicy == ContainerOverlay.LayoutPolicy.SNAP)) {
            MultiStateOverlay multiState = new MultiStateOverlay(container.id);
            multiState.hiddenUntilTriggered = container.hiddenUntilTriggered;
            multiState.circularViewEnabled = container.circularViewEnabled;
            multiState.stateTransitionDuration = container.stateTransitionDuration;
            // Under the snap layout without states, each child becomes a state of its own, keyed
            // by its id. A child with bounds in both orientations is put twice under the same key
            // with the same singleton set, which changes nothing.
            if (container.overlayStates.isEmpty()) {
                for (Overlay child : Iterables.concat(container.portraitChildren, container.landscapeChildren)) {
                    container.overlayStates.put(child.id, Collections.singleton(child.id));
                }
            }
            // For each state, the children whose ids are listed are added per orientation. A child
            // listed in several states is added to each of them, and a listed id with no matching
            // child adds nothing. States follow the iteration order of overlayStates.
            for (Map.Entry<String, Set<String>> entry : container.overlayStates.entrySet()) {
                MultiStateOverlay.State state = new MultiStateOverlay.State(entry.getKey(), multiState);
                for (Overlay child : container.portraitChildren) {
                    if (entry.getValue().contains(child.id)) {
                        state.portraitChildren.add(child);
                    }
                }
                for (Overlay child : container.landscapeChildren) {
                    if (entry.getValue().contains(child.id)) {
                        state.landscapeChildren.add(child);
                    }
                }
                multiState.states.put(state.id, state);
            }
            // A default id that names no state gives null, because the lookup is a plain map get.
            multiState.defaultState = (container.defaultState == null) ? null : multiState.states.get(container.defaultState);
            // Only events with the CHANGE_STATE handler count here, and the last one wins. Any
            // type other than HORIZONTAL_SWIPE counts as vertical. With no such event,
            // swipeBehavior keeps MultiStateOverlay's default.
            for (OverlayEvent event : container.overlayEvents) {
                if (event.handler == OverlayEvent.Handler.CHANGE_STATE) {
                    if (event.type == OverlayEvent.Type.HORIZONTAL_SWIPE) {
                        multiState.swipeBehavior = event.reverseDirection
                                ? MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE : MultiStateOverlay.SwipeBehavior.HORIZONTAL;
                    } else {
                        multiState.swipeBehavior = event.reverseDirection
                                ? MultiStateOverlay.SwipeBehavior.VERTICAL_REVERSE : MultiStateOverlay.SwipeBehavior.VERTICAL;
                    }
                }
            }
            result = multiState;
        } else {
            ScrollableFrameOverlay frame = new ScrollableFrameOverlay(container.id);
            frame.showScrollIndicators = container.showScrollIndicators;
            frame.portraitChildren.addAll(container.portraitChildren);
            frame.landscapeChildren.addAll(container.landscapeChildren);
            // Without scroll events the frame scrolls both ways.
            boolean hasScrollEvent = false;
            // Each scroll event enables one axis: a horizontal swipe enables horizontal scrolling,
            // and any other type enables vertical.
            for (OverlayEvent event : container.overlayEvents) {
                if (event.handler == OverlayEvent.Handler.SCROLL) {
                    hasScrollEvent = true;
                    if (event.type == OverlayEvent.Type.HORIZONTAL_SWIPE) {
                        frame.allowHorizontalScroll = true;
                    } else {
                        frame.allowVerticalScroll = true;
                    }
                }
            }
            if (!hasScrollEvent) {
                frame.allowHorizontalScroll = true;
                frame.allowVerticalScroll = true;
            }
            // The scroll area and chunk grid are built only for orientations in which the frame
            // has bounds. They must run after the axes are set, because scrollableBounds clamps
            // axes that cannot scroll.
            if (container.portraitBounds != null) {
                frame.portraitScrollableBounds = scrollableBounds(frame, container.portraitBounds, frame.portraitChildren, false);
                frame.portraitOverlayChunkGrid = chunkGrid(container.portraitBounds, frame.portraitScrollableBounds,
                        frame.portraitChildren, false);
            }
            if (container.landscapeBounds != null) {
                frame.landscapeScrollableBounds = scrollableBounds(frame, container.landscapeBounds, frame.landscapeChildren, true);
                frame.landscapeOverlayChunkGrid = chunkGrid(container.landscapeBounds, frame.landscapeScrollableBounds,
                        frame.landscapeChildren, true);
            }
            result = frame;
        }
        // This is done after both branches, so the container's bounds, automation text and
        // authored bindings carry over whichever model was chosen.
        copyBase(container, result);
        result.bindings.addAll(container.bindings);
        return result;
    }

    /**
     * The frame's viewport (0, 0, width, height) joined with its children, limited to the
     * viewport on an axis that does not scroll.
     */
    private static Rect scrollableBounds(ScrollableFrameOverlay frame, Rect frameBounds, List<Overlay> children,
                                         boolean landscape) {
        // Child bounds are relative to the frame, so the viewport starts at 0, 0. For example, a
        // 300x200 frame with a child at (250,50)-(500,150) gives (0,0)-(500,200). addByOrientation
        // only lists children that have bounds in this orientation, so union never gets null.
        Rect scrollable = new Rect(0, 0, frameBounds.width(), frameBounds.height());
        for (Overlay child : children) {
            scrollable.union(bounds(child, landscape));
        }
        // If horizontal scrolling is off, the example shrinks back to (0,0)-(300,200) and the
        // overflowing child is cut off.
        if (!frame.allowHorizontalScroll) {
            scrollable.left = 0;
            scrollable.right = frameBounds.width();
        }
        if (!frame.allowVerticalScroll) {
            scrollable.top = 0;
            scrollable.bottom = frameBounds.height();
        }
        return scrollable;
    }

    /**
     * One cell per viewport-sized chunk of the scrollable area, listing the children that touch it
     * in document order.
     */
    private static Overlay[][][] chunkGrid(Rect frameBounds, Rect scrollable, List<Overlay> children, boolean landscape) {
        // The cell size is at least 1, which avoids dividing by zero for an empty frame. Dividing
        // with rounding up counts partial chunks: a scrollable width of 700 over a 300-wide frame
        // gives (700+299)/300 = 3 columns.
        int width = Math.max(frameBounds.width(), 1);
        int height = Math.max(frameBounds.height(), 1);
        Overlay[][][] grid = new Overlay[(scrollable.width() + width - 1) / width][(scrollable.height() + height - 1) / height][];
        for (int x = 0; x < grid.length; x++) {
            for (int y = 0; y < grid[x].length; y++) {
                // Chunks are measured from the scrollable area's top-left corner, which can be
                // negative when children reach left of or above the viewport.
                Rect chunk = new Rect(scrollable.left + x * width, scrollable.top + y * height,
                        scrollable.left + (x + 1) * width, scrollable.top + (y + 1) * height);
                List<Overlay> inChunk = new ArrayList<>();
                for (Overlay child : children) {
                    // Android's Rect.intersects needs a real overlap, so a child that only shares
                    // an edge with a chunk is not listed in it.
                    if (Rect.intersects(chunk, bounds(child, landscape))) {
                        inChunk.add(child);
                    }
                }
                // Empty cells hold zero-length arrays, never null.
                grid[x][y] = inChunk.toArray(new Overlay[inChunk.size()]);
            }
        }
        return grid;
    }

    /**
     * A slideshow becomes a multi-state overlay with one image per state, plus one button overlay
     * per layout button that changes to its target state and shows itself selected while that
     * state is current. The buttons come first so they are drawn above the slides.
     */
    private static List<Overlay> toModel(SlideshowOverlay slideshow) {
        List<Overlay> result = new ArrayList<>();
        MultiStateOverlay multiState = new MultiStateOverlay(slideshow.id);
        copyBase(slideshow, multiState);
        // Swiping is horizontal or off. Wrapping around is allowed unless swipeStop is set. The
        // slideshow starts hidden unless defaultSelected is set, and without cross-fade, states
        // change in 0 ms.
        multiState.swipeBehavior = slideshow.swipeEnabled ? MultiStateOverlay.SwipeBehavior.HORIZONTAL : MultiStateOverlay.SwipeBehavior.NONE;
        multiState.circularViewEnabled = !slideshow.swipeStop;
        multiState.hiddenUntilTriggered = !slideshow.defaultSelected;
        multiState.stateTransitionDuration = slideshow.crossFadeImages ? millis(slideshow.crossFadeImageDelay) : 0;
        // Portrait slides are added first and landscape slides second, into states shared by slide
        // id, so an id used in both orientations gets one state with a child for each. Each call
        // adds its buttons to result before multiState, which keeps the buttons first.
        addSlides(multiState, slideshow, false, result);
        addSlides(multiState, slideshow, true, result);

        // A tap moves to the next slide, and swipeStop also stops the tap at the last slide.
        if (slideshow.tapEnabled) {
            NextStateOverlayAction next = new NextStateOverlayAction(true);
            next.target = slideshow.id;
            next.stopAtEnd = slideshow.swipeStop;
            multiState.bindings.add(eventBinding(OnEventOverlayBinding.Type.CLICK, next));
        }
        // Automatic play runs when the slideshow enters view. It takes the same transition
        // duration as the states, and the autoTransitionDuration seconds between slides.
        if (slideshow.autoStart) {
            PlaySlideshowOverlayAction play = new PlaySlideshowOverlayAction();
            play.target = slideshow.id;
            play.loopCount = slideshow.loopCount;
            play.stopAtEnd = slideshow.autoPlayStopAtLast;
            play.delayInMs = millis(slideshow.autoTransitionDuration);
            play.stateTransitionDurationInMs = multiState.stateTransitionDuration;
            BaseOverlayAction action = play;
            // With a positive delay, the play action is wrapped in a sequence that sleeps first.
            // For example, an autoStartDelay of 2 sleeps two seconds, converted by millis, before
            // playing.
            if (slideshow.autoStartDelay > 0) {
                SleepOverlayAction sleep = new SleepOverlayAction();
                sleep.target = slideshow.id;
                sleep.timeInMs = millis(slideshow.autoStartDelay);
                OverlayActionGroup group = new OverlayActionGroup(OverlayActionGroup.Type.SEQUENCE);
                group.actions = new ArrayList<>(Arrays.<BaseOverlayAction>asList(sleep, play));
                action = group;
            }
            multiState.bindings.add(eventBinding(OnEventOverlayBinding.Type.ENTERVIEW, action));
        }
        result.add(multiState);
        return result;
    }

    /**
     * The slides are the assets that no button of the layout uses as its image; the display
     * bounds and the button bounds are relative to the slideshow.
     */
    private static void addSlides(MultiStateOverlay multiState, SlideshowOverlay slideshow, boolean landscape,
                                  List<Overlay> buttonsOut) {
        Rect bounds = landscape ? slideshow.landscapeBounds : slideshow.portraitBounds;
        Map<String, Asset> assets = landscape ? slideshow.landscapeAssets : slideshow.portraitAssets;
        SlideshowOverlay.Layout layout = landscape ? slideshow.landscapeLayout : slideshow.portraitLayout;
        // With no bounds in this orientation, nothing is added for it, not even its buttons.
        if (bounds == null) {
            return;
        }
        List<SlideshowOverlay.Button> buttons = (layout == null)
                ? Collections.<SlideshowOverlay.Button>emptyList() : layout.buttons;
        // With no layout or no displayBounds, the slides fill the slideshow: its bounds moved to
        // 0, 0.
        Rect display = (layout == null || layout.displayBounds == null)
                ? new Rect(0, 0, bounds.width(), bounds.height()) : layout.displayBounds;

        // The images used by the buttons are not slides. For example, with assets a, b, c, p and
        // ps, and one button whose default and selected ids are p and ps, the slides are a, b and
        // c in asset order.
        Set<String> buttonAssetIds = new HashSet<>();
        for (SlideshowOverlay.Button button : buttons) {
            buttonAssetIds.add(button.defaultId);
            buttonAssetIds.add(button.selectedId);
        }
        List<String> slideIds = new ArrayList<>(assets.keySet());
        slideIds.removeAll(buttonAssetIds);
        if (slideshow.reverseImageOrder) {
            Collections.reverse(slideIds);
        }
        for (String slideId : slideIds) {
            // A state that an earlier orientation already created is reused, so both orientations'
            // images for one slide id end up in the same state.
            MultiStateOverlay.State state = multiState.states.get(slideId);
            if (state == null) {
                state = new MultiStateOverlay.State(slideId, multiState);
                multiState.states.put(slideId, state);
            }
            // The image id joins the slideshow id and the slide id, for example "show/a", so
            // generated ids cannot clash with the slideshow's own id.
            ImageOverlay image = new ImageOverlay(slideshow.id + "/" + slideId);
            image.scalingBehavior = ScalingBehavior.ISOMORPHIC;
            if (landscape) {
                image.landscapeBounds = new Rect(display);
                image.landscapeAsset = assets.get(slideId);
                state.landscapeChildren.add(image);
            } else {
                image.portraitBounds = new Rect(display);
                image.portraitAsset = assets.get(slideId);
                state.portraitChildren.add(image);
            }
        }
        // When no default is set yet, the first state becomes the default. That is the first slide
        // of the first orientation that has bounds, since addSlides is the only place defaultState
        // is set.
        if (multiState.defaultState == null && !multiState.states.isEmpty()) {
            multiState.defaultState = multiState.states.values().iterator().next();
        }

        for (int i = 0; i < buttons.size(); i++) {
            SlideshowOverlay.Button layoutButton = buttons.get(i);
            // Button ids carry the orientation and position, for example "show/portraitButton0".
            ButtonOverlay button = new ButtonOverlay(slideshow.id + (landscape ? "/landscapeButton" : "/portraitButton") + i);
            Rect buttonBounds = new Rect(layoutButton.bounds);
            // Generated buttons are top-level overlays, not children of the slideshow, so their
            // slideshow-relative bounds are moved by the slideshow's corner. For example, button
            // bounds (10,10)-(60,40) in a slideshow at (100,200) become (110,210)-(160,240).
            buttonBounds.offset(bounds.left, bounds.top);
            if (landscape) {
                button.landscapeBounds = buttonBounds;
                button.landscapeNormalAsset = assets.get(layoutButton.defaultId);
                // The pressed look reuses the selected image; there is no separate down image in
                // the layout.
                button.landscapeSelectedAsset = button.landscapeDownAsset = assets.get(layoutButton.selectedId);
            } else {
                button.portraitBounds = buttonBounds;
                button.portraitNormalAsset = assets.get(layoutButton.defaultId);
                button.portraitSelectedAsset = button.portraitDownAsset = assets.get(layoutButton.selectedId);
            }
            // A click sends the slideshow to the button's target state.
            ChangeStateOverlayAction change = new ChangeStateOverlayAction();
            change.target = slideshow.id;
            change.state = layoutButton.targetId;
            button.bindings.add(eventBinding(OnEventOverlayBinding.Type.CLICK, change));
            // While the slideshow's state equals the button's target, the button shows as
            // selected; in any other state it does not.
            MatchOverlayBinding match = new MatchOverlayBinding();
            match.target = slideshow.id;
            match.attributeToMatch = MatchOverlayBinding.STATE_ATTRIBUTE;
            match.valueToMatch = layoutButton.targetId;
            match.attributeToSet = MatchOverlayBinding.SELECTED_ATTRIBUTE;
            match.valueToSetIfMatch = MatchOverlayBinding.TRUE_VALUE;
            match.valueToSetIfNoMatch = MatchOverlayBinding.FALSE_VALUE;
            button.bindings.add(match);
            buttonsOut.add(button);
        }
    }

    // =============================================================================================
    // Tiles and descriptor
    // =============================================================================================

    private static ArticleDescriptor toArticleDescriptor(ContentStack stack, File root, boolean isRightBinding)
            throws FolioReaderException {
        TargetDimension target = stack.targetDimensions;
        // A target size is required to lay out pages, so a folio without one fails here.
        if (target == null) {
            throw new FolioReaderException("Folio.xml has no target dimension");
        }
        boolean horizontal = stack.layout == LayoutType.HORIZONTAL;
        // Right binding mirrors the page order only for horizontal articles; vertical articles
        // always read top to bottom.
        boolean reverse = horizontal && isRightBinding;

        ArticleDescriptor descriptor = new ArticleDescriptor();
        // The content stack id wins when present; otherwise the folio id is used.
        descriptor.id = (stack.contentId != null) ? stack.contentId : stack.id;
        descriptor.root = root;
        descriptor.targetDimensions = target;
        descriptor.formatVersion = stack.formatVersion;
        descriptor.targetViewerVersion = stack.targetViewerVersion;
        descriptor.lastUpdated = stack.lastUpdated;
        // Portrait pages are narrow by wide and landscape pages wide by narrow. For example, a
        // target of 1024x768 gives 768x1024 portrait pages and 1024x768 landscape pages.
        descriptor.portraitTiles = buildTiles(stack.portraitAssets, stack.portraitOverlays, false,
                new Dimension(target.narrowDimension, target.wideDimension), horizontal, reverse);
        descriptor.landscapeTiles = buildTiles(stack.landscapeAssets, stack.landscapeOverlays, true,
                new Dimension(target.wideDimension, target.narrowDimension), horizontal, reverse);
        descriptor.portraitLayoutPolicy = stack.layout;
        descriptor.landscapeLayoutPolicy = stack.layout;
        // A missing smoothScrolling attribute matches neither test, so both flags are false.
        descriptor.isPortraitSmoothscrolling = stack.smoothScrolling == SupportedOrientations.BOTH
                || stack.smoothScrolling == SupportedOrientations.PORTRAIT_ONLY;
        descriptor.isLandscapeSmoothscrolling = stack.smoothScrolling == SupportedOrientations.BOTH
                || stack.smoothScrolling == SupportedOrientations.LANDSCAPE_ONLY;
        if (stack.orientation != null) {
            descriptor.orientations = stack.orientation;
        } else {
            // Without an orientation attribute, orientations follow from which tile lists are
            // non-empty, and NONE when both are empty.
            boolean portrait = !descriptor.portraitTiles.isEmpty();
            boolean landscape = !descriptor.landscapeTiles.isEmpty();
            descriptor.orientations = (portrait && landscape) ? SupportedOrientations.BOTH
                    : portrait ? SupportedOrientations.PORTRAIT_ONLY
                    : landscape ? SupportedOrientations.LANDSCAPE_ONLY : SupportedOrientations.NONE;
        }
        descriptor.alwaysDisplayOverlays = stack.alwaysDisplayOverlays;
        descriptor.enableZooming = stack.enableZooming;
        // Only the path of the toc's Uri is stored, which fits the file Uri that resolve makes for
        // a relative source.
        descriptor.tocThumbnail = (stack.toc == null) ? null : stack.toc.getPath();

        // Empty texts are left null so they do not replace the distribution metadata.
        descriptor.title = Strings.emptyToNull(stack.title);
        descriptor.description = Strings.emptyToNull(stack.description);
        descriptor.author = Strings.emptyToNull(stack.author);
        descriptor.kicker = Strings.emptyToNull(stack.kicker);
        descriptor.section = Strings.emptyToNull(stack.section);
        descriptor.hasPhoto = stack.hasPhoto;
        descriptor.hasVideo = stack.hasVideo;
        descriptor.hasAudio = stack.hasAudio;
        descriptor.hasSlideshow = stack.hasSlideshow;
        descriptor.isAdvertisement = stack.isAdvertisement;
        descriptor.hideFromToc = stack.hideFromToc;
        descriptor.isTrustedContent = stack.isTrustedContent;
        // These collections are handed over as they are, so the descriptor and the stack share
        // them.
        descriptor.tags = stack.tags;
        descriptor.intents = stack.intents;
        descriptor.otherMetadata = stack.otherMetadata;
        return descriptor;
    }

    /**
     * Lays the pages out one after the other (top to bottom, or left to right for a horizontal
     * article) at their rendition size, or the orientation's target size when none is given. A
     * paginated PDF gives one tile per target-sized page. When reversed, the pages run from right
     * to left and each overlay moves with the page its left edge lies on. Each overlay is then
     * added to every tile it touches.
     */
    private static List<Tile> buildTiles(List<ContentStackAsset> assets, List<Overlay> overlays, boolean landscape,
                                         Dimension pageSize, boolean horizontal, boolean reverse) {
        // pages and sourceBounds are filled in step, one entry per page in document order, and
        // length grows by each page's extent along the reading axis.
        List<Asset[]> pages = new ArrayList<>();
        List<Rect> sourceBounds = new ArrayList<>();
        int length = 0;
        for (ContentStackAsset asset : assets) {
            AssetRendition content = asset.content;
            // When the rendition gives no size, the page takes the orientation's target size.
            Dimension size = (content.size != null) ? content.size : pageSize;
            int count = 1;
            // A paginated PDF is split into target-sized pages, rounding up. For example, a
            // vertical PDF 3000 high with a 1024-high page gives (3000+1023)/1024 = 3 pages, each
            // 1024 high.
            if (content.paginated && content.type == AssetType.PDF) {
                count = horizontal ? (size.width + pageSize.width - 1) / pageSize.width
                        : (size.height + pageSize.height - 1) / pageSize.height;
                size = pageSize;
            }
            for (int page = 1; page <= count; page++) {
                // The thumbnail and scrubber renditions get the same page index, so PDF thumbnails
                // follow the content page, and they keep their own size.
                pages.add(new Asset[] { toAsset(content, page, size), toAsset(asset.thumbnail, page, null),
                        toAsset(asset.scrubber, page, null) });
                // For example, two vertical pages 1024 and 2048 high give (0,0)-(768,1024) and
                // (0,1024)-(768,3072), and length ends at 3072.
                sourceBounds.add(horizontal ? new Rect(length, 0, length + size.width, size.height)
                        : new Rect(0, length, size.width, length + size.height));
                length += horizontal ? size.width : size.height;
            }
        }

        List<Tile> tiles = new ArrayList<>();
        for (int index = 0; index < pages.size(); index++) {
            // When reversed, tile 0 shows the last page and the bounds are mirrored across length.
            // For three horizontal pages 1024 wide (length 3072), tile 0 gets page 2 at (0)-(1024)
            // and tile 2 gets page 0 at (2048)-(3072).
            int page = reverse ? pages.size() - 1 - index : index;
            Rect source = sourceBounds.get(page);
            Rect bounds = reverse ? new Rect(length - source.right, source.top, length - source.left, source.bottom) : source;
            Asset[] pageAssets = pages.get(page);
            // Tile indexes follow the displayed order, not the document order.
            tiles.add(new Tile(index, pageAssets[0], bounds, pageAssets[1], pageAssets[2]));
        }

        for (Overlay overlay : overlays) {
            Rect bounds = bounds(overlay, landscape);
            // The overlay moves with the last page whose left edge is at or before its own. In the
            // example above, an overlay at left 100 lies on page 0 and is moved by 3072-1024-0 =
            // 2048 to 2148, onto tile 2. An overlay on the middle page moves by 0.
            if (reverse && !pages.isEmpty()) {
                int page = pages.size() - 1;
                while (page > 0 && sourceBounds.get(page).left > bounds.left) {
                    page--;
                }
                Rect source = sourceBounds.get(page);
                // bounds returns the overlay's own rectangle, so this offset moves the overlay
                // itself, not a copy.
                bounds.offset(length - source.right - source.left, 0);
            }
            // An overlay is added to every tile it overlaps, so one that straddles a page break
            // appears on both tiles. Touching only an edge does not count.
            for (Tile tile : tiles) {
                if (Rect.intersects(tile.bounds, bounds)) {
                    tile.overlays.add(overlay);
                }
            }
        }
        return tiles;
    }

    // =============================================================================================
    // Helpers
    // =============================================================================================

    private static Asset toAsset(AssetRendition rendition, int pageIndex, Dimension size) {
        // A missing thumbnail or scrubber rendition leaves a null slot in the tile.
        if (rendition == null) {
            return null;
        }
        // A given size overrides the rendition's own size; buildTiles passes one for content
        // pages.
        return toAsset(rendition.type, rendition.source, pageIndex, (size != null) ? size : rendition.size);
    }

    /**
     * PDF page indexes are 1-based.
     */
    private static Asset toAsset(AssetType type, Uri uri, int pageIndex, Dimension size) {
        // PDF and HTML get their own asset classes; RASTER and any other type become a raster
        // asset.
        switch (type) {
            case PDF:
                return new PdfAsset(uri, pageIndex, size);
            case HTML:
                return new HtmlAsset(uri, size);
            default:
                return new RasterAsset(uri, size);
        }
    }

    /**
     * The overlay assets of one orientation whose tag equals the given one (null for untagged), in
     * document order.
     */
    private static List<Asset> assets(List<OverlayAsset> all, File root, boolean landscape, String tag) {
        List<Asset> result = new ArrayList<>();
        for (OverlayAsset asset : all) {
            // The tag must match exactly, and Objects.equal makes a null tag select only untagged
            // assets. Each asset is resolved against the article folder and uses page 1.
            if (asset.isLandscape == landscape && Objects.equal(asset.tag, tag)) {
                result.add(toAsset(asset.type, resolve(root, asset.source), 1, asset.size));
            }
        }
        return result;
    }

    private static LinkedHashMap<String, Asset> assetMap(List<OverlayAsset> all, File root, boolean landscape) {
        // A repeated id replaces the earlier asset but keeps the first one's place in the order,
        // because LinkedHashMap keeps insertion order.
        LinkedHashMap<String, Asset> result = new LinkedHashMap<>();
        for (OverlayAsset asset : all) {
            if (asset.isLandscape == landscape) {
                result.put(asset.id, toAsset(asset.type, resolve(root, asset.source), 1, asset.size));
            }
        }
        return result;
    }

    private static Asset first(List<Asset> assets) {
        return assets.isEmpty() ? null : assets.get(0);
    }

    private static void addByOrientation(Overlay overlay, List<Overlay> portrait, List<Overlay> landscape) {
        // An overlay with bounds in both orientations goes into both lists; one with neither is
        // dropped.
        if (overlay.portraitBounds != null) {
            portrait.add(overlay);
        }
        if (overlay.landscapeBounds != null) {
            landscape.add(overlay);
        }
    }

    private static Rect bounds(Overlay overlay, boolean landscape) {
        // This is the overlay's own Rect, not a copy, so changes to it change the overlay.
        return landscape ? overlay.landscapeBounds : overlay.portraitBounds;
    }

    private static void copyBase(Overlay from, Overlay to) {
        // The generated overlay shares the source's Rect objects rather than getting copies.
        to.portraitBounds = from.portraitBounds;
        to.landscapeBounds = from.landscapeBounds;
        to.contentDescriptionForAutomation = from.contentDescriptionForAutomation;
    }

    private static OnEventOverlayBinding eventBinding(OnEventOverlayBinding.Type type, BaseOverlayAction action) {
        // The binding gets no target; the action carries its own target.
        OnEventOverlayBinding binding = new OnEventOverlayBinding(type);
        binding.action = action;
        return binding;
    }

    /**
     * A source with a scheme (http, navto, ...) is kept; a relative path is a file in the article
     * folder.
     */
    private static Uri resolve(File root, String source) {
        if (source == null) {
            return null;
        }
        // A source with a scheme is kept as parsed. A relative path such as "images/a.png" becomes
        // a file Uri for root/images/a.png.
        Uri uri = Uri.parse(source);
        return (uri.getScheme() != null) ? uri : Uri.fromFile(new File(root, source));
    }

    /**
     * The color is an integer (decimal, 0x or #) RGB value; the alpha is 0 to 1, opaque when
     * absent.
     */
    private static int color(Map<String, String> values, String colorTag, String alphaTag, int defaultColor) {
        // When the color setting is absent, the default is kept and the alpha setting is not read.
        String rgb = values.get(colorTag);
        if (rgb == null) {
            return defaultColor;
        }
        // The alpha fraction is scaled to 0 to 255; for example, 0.5 gives Math.round(127.5) =
        // 128.
        int alpha = Math.round(convertToFloat(values.get(alphaTag), 1f) * 255);
        // The alpha takes the top byte and the RGB the low three bytes, so "#FF8800" with alpha
        // 0.5 gives 0x80FF8800. Any bits of the decoded value above the RGB are masked off.
        return (alpha << 24) | (Integer.decode(rgb) & 0xFFFFFF);
    }

    private static boolean bool(Map<String, String> values, String tag, boolean defaultValue) {
        // The fallback is passed through to convertToBoolean; callers pass the field's current
        // value.
        return convertToBoolean(values.get(tag), defaultValue);
    }

    private static float number(Map<String, String> values, String tag, float defaultValue) {
        return convertToFloat(values.get(tag), defaultValue);
    }

    private static int millis(String seconds, int defaultValue) {
        // An absent value returns the default. Text that is not a number makes Float.parseFloat
        // throw, which aborts the article.
        return (seconds == null) ? defaultValue : millis(Float.parseFloat(seconds));
    }

    private static int millis(float seconds) {
        // Seconds are multiplied by MILLISECONDS_PER_SECOND and rounded to the nearest whole
        // millisecond.
        return Math.round(seconds * MILLISECONDS_PER_SECOND);
    }

    private static String attr(XmlPullParser parser, String name) {
        return parser.getAttributeValue(null, name);
    }

    private static String required(XmlPullParser parser, String name) throws XmlPullParserException {
        // The error names both the attribute and the element, and the exception carries the
        // parser's position.
        String value = parser.getAttributeValue(null, name);
        if (value == null) {
            throw new XmlPullParserException("Missing attribute " + name + " of " + parser.getName(), parser, null);
        }
        return value;
    }

    private static int intAttr(XmlPullParser parser, String name) {
        // Numbers are read as floats and rounded, so "767.6" gives 768.
        return Math.round(convertToFloat(attr(parser, name)));
    }

    private static Dimension readSize(XmlPullParser parser) {
        // Both width and height must be present; otherwise no size is returned, and callers fall
        // back to another size.
        if (attr(parser, WIDTH_ATTR) == null || attr(parser, HEIGHT_ATTR) == null) {
            return null;
        }
        return new Dimension(intAttr(parser, WIDTH_ATTR), intAttr(parser, HEIGHT_ATTR));
    }

    /**
     * Reads the rectangle [x y width height] inside the current element.
     */
    private static Rect readRect(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Only the last rectangle child is kept, and the result stays null when there is none.
        Rect rect = null;
        while (nextChild(parser)) {
            if (RECTANGLE_TAG.equals(parser.getName())) {
                int x = intAttr(parser, X_ATTR);
                int y = intAttr(parser, Y_ATTR);
                // The attributes are origin plus extent, turned into edges: x 10, y 20, width 100
                // and height 50 give (10,20)-(110,70).
                rect = new Rect(x, y, x + intAttr(parser, WIDTH_ATTR), y + intAttr(parser, HEIGHT_ATTR));
            }
            skipTag(parser);
        }
        return rect;
    }

    /**
     * Adds the text of each child element of the current element.
     */
    private static void readItems(XmlPullParser parser, Collection<String> items)
            throws XmlPullParserException, IOException {
        // Each child's text is added whatever the child is named; nested elements inside an item
        // are passed over by readLeaf.
        while (nextChild(parser)) {
            items.add(readLeaf(parser));
        }
    }

    /**
     * Moves to the next child START_TAG of the current element, or returns false on its END_TAG.
     */
    private static boolean nextChild(XmlPullParser parser) throws XmlPullParserException, IOException {
        int event;
        // Text, comments and other events between children are passed over. Reaching the end of
        // the document here means the XML was cut off, so it throws instead of looping.
        while ((event = parser.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                return true;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unexpected end of document");
            }
        }
        // The first end tag found closes the current element, because every child's subtree has
        // been consumed by the time this is called again.
        return false;
    }

    /**
     * The trimmed text directly inside the current element; nested elements are skipped, and the
     * parser ends on the element's END_TAG.
     */
    private static String readLeaf(XmlPullParser parser) throws XmlPullParserException, IOException {
        StringBuilder text = new StringBuilder();
        // depth counts open elements, starting at 1 for the current one, and only text at depth 1
        // is kept.
        int depth = 1;
        while (depth > 0) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.TEXT:
                    if (depth == 1) {
                        text.append(parser.getText());
                    }
                    break;
                case XmlPullParser.END_DOCUMENT:
                    throw new XmlPullParserException("Unexpected end of document");
                default:
                    break;
            }
        }
        // For example, "<title> A <b>x</b> B </title>" joins " A " and " B " into "A  B", and the
        // nested x is dropped.
        return text.toString().trim();
    }
}
