package com.telmevia.brochure.galapagos.folioview.controller;

import static com.telmevia.brochure.galapagos.folioview.ReaderHost.colourAt;
import static com.telmevia.brochure.galapagos.folioview.ReaderHost.onScreen;
import static com.telmevia.brochure.galapagos.folioview.ReaderHost.settle;
import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.net.Uri;

import com.telmevia.brochure.galapagos.LibraryActivity;
import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.folioview.FolioActivity;
import com.telmevia.brochure.galapagos.folioview.ReaderHost;
import com.telmevia.brochure.galapagos.folioview.model.FolioViewModel;
import com.telmevia.brochure.galapagos.model.Article;

/** navto:// links to a page of an article: a page number, first or last, and links that lead nowhere. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NavigationControllerTest {

	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();

	@AfterClass
	public static void stopServer() {
		ReaderHost.stopServer();
	}

	@Test
	public void navtoFragmentSelectsPageByNumberOrBoundaryAndBadTargetsAreIgnored() throws Exception {
		LibraryActivity library = ReaderHost.launchLibrary().get();
		FolioActivity activity = ReaderHost.openFolder(library, ReaderHost.copyArticle("RasterIssue/RasterOverlays", _folder.getRoot()));
		NavigationController navigation = MainApplication.getApplication().getApplicationGraph().get(NavigationController.class);
		Article article = MainApplication.getApplication().getApplicationGraph().get(FolioViewModel.class).getCurrentFolio().getArticles().get(0);

		// Each row is a link and the page expected after it: "#last" gives 1, and "#2", "#-1",
		// "#later" and another article's "#0" leave page 1 as it was, while "#0.0" returns to 0.
		String[][] moves = { { "navto://RasterOverlays#1", "1" }, { "navto://rasteroverlays#first", "0" }, { "navto://RasterOverlays#last", "1" },
				{ "navto://RasterOverlays#2", "1" }, { "navto://RasterOverlays#-1", "1" }, { "navto://RasterOverlays#later", "1" },
				{ "navto://Elsewhere#0", "1" }, { "navto://RasterOverlays#0.0", "0" } };
		for (String[] move : moves) {
			navigation.handleNavToUri(Uri.parse(move[0]));
			settle(activity, 500);
			int page = Integer.parseInt(move[1]);
			assertEquals(move[0], page, article.getScrollPosition().getFocusIndex());
			// Article point 700,900 lies in the lower half, where the two pages' colours differ.
			assertEquals(move[0], page == 0 ? ReaderHost.OVERLAYS_PAGE_1 : ReaderHost.OVERLAYS_PAGE_2, colourAt(activity, onScreen(activity, 700, 900)));
		}
	}
}
