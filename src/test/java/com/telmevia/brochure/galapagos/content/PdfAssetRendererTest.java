/*
 * Opens a copied PDF article from the library through ReaderHost and samples the colour at one
 * point on screen, so the PDF page has to be laid out and drawn by the full folio view before it
 * can pass. Native graphics mode is what lets real pixels be read back from the rendered views.
 */
package com.telmevia.brochure.galapagos.content;

import static com.telmevia.brochure.galapagos.folioview.ReaderHost.colourAt;
import static com.telmevia.brochure.galapagos.folioview.ReaderHost.onScreen;
import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.telmevia.brochure.galapagos.LibraryActivity;
import com.telmevia.brochure.galapagos.folioview.FolioActivity;
import com.telmevia.brochure.galapagos.folioview.ReaderHost;

/** PDF pages in the folio view, drawn by the PDF engine (its stand-in draws a white page). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfAssetRendererTest {

	/**
	 * Each test gets a fresh folder for the copied article, and JUnit deletes it after the test.
	 */
	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();

	/**
	 * Runs once after every test of the class has finished, so the server that ReaderHost runs is
	 * shared by them all and then stopped.
	 */
	@AfterClass
	public static void stopServer() {
		ReaderHost.stopServer();
	}

	@Test
	public void pdfPageOfAnArticleIsRenderedByThePdfEngine() throws Exception {
		LibraryActivity library = ReaderHost.launchLibrary().get();
		FolioActivity activity = ReaderHost.openFolder(library, ReaderHost.copyArticle("PdfIssue/PdfPage", _folder.getRoot()));
		// The page point (600, 200) goes through onScreen before sampling, and the expected value
		// is a bare 24-bit RGB white.
		assertEquals(0xffffff, colourAt(activity, onScreen(activity, 600, 200)));
	}
}
