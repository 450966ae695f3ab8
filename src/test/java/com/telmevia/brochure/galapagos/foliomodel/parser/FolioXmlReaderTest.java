/*
 * Feeds a Folio.xml held in memory to the FolioXmlReader taken from the application graph, with a
 * fixed root folder against which relative sources become file URIs. The sample has one raster
 * page and a paginated PDF 1536 wide, which the reader splits into two pages 768 wide; each
 * overlay goes to the page whose span holds its x. With right binding the same pages are laid out
 * in reverse order. Removing the target dimensions or cutting the XML short must raise
 * FolioReaderException.
 */
package com.telmevia.brochure.galapagos.foliomodel.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.graphics.Rect;
import android.net.Uri;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.foliomodel.HyperlinkOverlay;
import com.telmevia.brochure.galapagos.foliomodel.ImageOverlay;
import com.telmevia.brochure.galapagos.foliomodel.LayoutType;
import com.telmevia.brochure.galapagos.foliomodel.PdfAsset;
import com.telmevia.brochure.galapagos.foliomodel.RasterAsset;
import com.telmevia.brochure.galapagos.foliomodel.SupportedOrientations;
import com.telmevia.brochure.galapagos.foliomodel.Tile;
import com.telmevia.brochure.galapagos.model.vo.ArticleDescriptor;

/** Folio.xml of one article: a raster page, a PDF of two pages and overlays on both kinds. */
@RunWith(RobolectricTestRunner.class)
public class FolioXmlReaderTest {

	/**
	 * Sources in the XML are resolved against this folder, and file() builds the expected URIs the
	 * same way.
	 */
	private static final File ROOT = new File("/sdcard/folio/Mixed");

	/**
	 * Page spans along x: the raster at 0 to 768, the two PDF pages at 768 to 1536 and 1536 to
	 * 2304. The link at x 1600 falls on the third page, and the photo at x 40 falls on the first.
	 */
	private static final String ARTICLE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<folio version=\"2.0.0\" id=\"Mixed\" orientation=\"portrait\" targetViewer=\"20.0.0\" lastUpdated=\"2015-01-01T00:00:00Z\">\n"
			+ "  <metadata><title>Mixed pages</title><author>Stand-in</author><hasPhoto>true</hasPhoto></metadata>\n"
			+ "  <targetDimensions><targetDimension wideDimension=\"1024\" narrowDimension=\"768\"/></targetDimensions>\n"
			+ "  <contentStacks><contentStack id=\"Mixed\" layout=\"horizontal\" smoothScrolling=\"never\"><content>\n"
			+ "    <assets>\n"
			+ "      <asset landscape=\"false\">\n"
			+ "        <assetRendition source=\"page1.png\" type=\"raster\" width=\"768\" height=\"1024\" role=\"content\"/>\n"
			+ "        <assetRendition source=\"page1_thumb.png\" type=\"raster\" width=\"96\" height=\"128\" role=\"thumbnail\"/>\n"
			+ "      </asset>\n"
			+ "      <asset landscape=\"false\"><assetRendition source=\"pages.pdf\" type=\"pdf\" width=\"1536\" height=\"1024\" paginated=\"true\"/></asset>\n"
			+ "    </assets>\n"
			+ "    <overlays>\n"
			+ "      <overlay id=\"link\" type=\"hyperlink\"><portraitBounds><rectangle x=\"1600\" y=\"100\" width=\"200\" height=\"50\"/></portraitBounds>\n"
			+ "        <data><url>navto://Other#2</url><upStateURL>link_up.png</upStateURL></data></overlay>\n"
			+ "      <overlay id=\"photo\" type=\"image\"><portraitBounds><rectangle x=\"40\" y=\"40\" width=\"200\" height=\"150\"/></portraitBounds>\n"
			+ "        <data><overlayAsset source=\"image.png\" width=\"200\" height=\"150\"/></data></overlay>\n"
			+ "    </overlays>\n"
			+ "  </content></contentStack></contentStacks>\n"
			+ "</folio>\n";

	private static ArticleDescriptor read(String xml, boolean isRightBinding) throws FolioReaderException {
		FolioXmlReader reader = MainApplication.getApplication().getApplicationGraph().get(FolioXmlReader.class);
		return reader.readArticleFolioXml(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), ROOT, isRightBinding);
	}

	private static Uri file(String name) {
		return Uri.fromFile(new File(ROOT, name));
	}

	@Test
	public void readsPagesOfRasterAndPaginatedPdfWithTheirOverlays() throws Exception {
		ArticleDescriptor article = read(ARTICLE, false);

		assertEquals("Mixed", article.id);
		assertEquals("Mixed pages", article.title);
		assertEquals("Stand-in", article.author);
		assertEquals(Boolean.TRUE, article.hasPhoto);
		assertEquals(SupportedOrientations.PORTRAIT_ONLY, article.orientations);
		assertEquals(LayoutType.HORIZONTAL, article.portraitLayoutPolicy);
		assertTrue(article.landscapeTiles.isEmpty());

		List<Tile> pages = article.portraitTiles;
		// One raster page plus two PDF pages gives three tiles.
		assertEquals(3, pages.size());
		RasterAsset raster = (RasterAsset) pages.get(0).content;
		assertEquals(file("page1.png"), raster.uri);
		assertEquals(file("page1_thumb.png"), pages.get(0).browseThumbnail.uri);
		assertEquals(new Rect(0, 0, 768, 1024), pages.get(0).bounds);
		for (int page = 1; page <= 2; page++) {
			PdfAsset pdf = (PdfAsset) pages.get(page).content;
			assertEquals(file("pages.pdf"), pdf.uri);
			// pageIndex equals the tile's index, 1 and 2, not the page's place inside the PDF.
			assertEquals(page, pdf.pageIndex);
			assertEquals(768, pdf.size.width);
			// Page 1 gives Rect(768, 0, 1536, 1024) and page 2 gives Rect(1536, 0, 2304, 1024).
			assertEquals(new Rect(768 * page, 0, 768 * (page + 1), 1024), pages.get(page).bounds);
		}

		ImageOverlay photo = (ImageOverlay) pages.get(0).overlays.get(0);
		assertEquals("photo", photo.id);
		assertEquals(file("image.png"), photo.portraitAsset.uri);
		// The middle page, 768 to 1536, holds no overlay.
		assertEquals(Collections.emptyList(), pages.get(1).overlays);
		HyperlinkOverlay link = (HyperlinkOverlay) pages.get(2).overlays.get(0);
		assertEquals(Uri.parse("navto://Other#2"), link.uri);
		assertEquals(file("link_up.png"), link.upStateAssetUri);
		// Bounds stay in article coordinates, not page coordinates: x 1600 plus width 200 gives
		// right 1800, and y 100 plus height 50 gives bottom 150.
		assertEquals(new Rect(1600, 100, 1800, 150), link.portraitBounds);
	}

	@Test
	public void rightBindingRunsHorizontalPagesFromRightToLeftWithTheirOverlays() throws Exception {
		List<Tile> pages = read(ARTICLE, true).portraitTiles;

		// The last PDF page comes first and is laid at 0 to 768; the link overlay moves with its
		// page.
		assertEquals(2, ((PdfAsset) pages.get(0).content).pageIndex);
		assertEquals(new Rect(0, 0, 768, 1024), pages.get(0).bounds);
		assertEquals("link", pages.get(0).overlays.get(0).id);
		assertEquals(file("page1.png"), pages.get(2).content.uri);
		// The raster page, first in the XML, is last here at 1536 to 2304, with the photo overlay.
		assertEquals(new Rect(1536, 0, 2304, 1024), pages.get(2).bounds);
		assertEquals("photo", pages.get(2).overlays.get(0).id);
	}

	@Test
	public void articleWithoutTargetDimensionOrWellFormedXmlIsRejected() {
		// The first input drops targetDimensions with a regex whose dot does not cross line
		// breaks, which works because the element sits on one line; the second keeps only the
		// first 400 characters, which leaves the XML unclosed.
		for (String xml : new String[] { ARTICLE.replaceAll("<targetDimensions>.*</targetDimensions>", ""), ARTICLE.substring(0, 400) }) {
			try {
				read(xml, false);
				fail("read " + xml);
			} catch (FolioReaderException expected) {
				// rejected
			}
		}
	}
}
