/*
 * Drives FolioActivity as the library opens it, through ReaderHost helpers that download or copy
 * content, send gestures in screen coordinates and sample colours. Navigation is read back from
 * the Folio model: the folio's focus index is the current article, and an article's focus index is
 * its current page. The tests cover horizontal and vertical swipes, the table-of-contents drawer,
 * a navto hyperlink, the back button after a link, up to the library, the HUD hiding by itself,
 * double-tap zoom, and the toasts shown when there is nothing to read.
 */
package com.telmevia.brochure.galapagos.folioview;

import static com.telmevia.brochure.galapagos.folioview.ReaderHost.OVERLAYS_PAGE_1;
import static com.telmevia.brochure.galapagos.folioview.ReaderHost.OVERLAYS_PAGE_2;
import static com.telmevia.brochure.galapagos.folioview.ReaderHost.WELCOME_PAGE;
import static com.telmevia.brochure.galapagos.folioview.ReaderHost.colourAt;
import static com.telmevia.brochure.galapagos.folioview.ReaderHost.doubleTap;
import static com.telmevia.brochure.galapagos.folioview.ReaderHost.pageAt;
import static com.telmevia.brochure.galapagos.folioview.ReaderHost.onScreen;
import static com.telmevia.brochure.galapagos.folioview.ReaderHost.settle;
import static com.telmevia.brochure.galapagos.folioview.ReaderHost.swipe;
import static com.telmevia.brochure.galapagos.folioview.ReaderHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.AfterClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.telmevia.brochure.galapagos.LibraryActivity;
import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.R;
import com.telmevia.brochure.galapagos.StandInHost;
import com.telmevia.brochure.galapagos.library.model.LibraryModel;
import com.telmevia.brochure.galapagos.model.Folio;

/** Reading a folio in FolioActivity, as the library opens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FolioActivityTest {

	/**
	 * Holds the article copied for the HUD test and the empty folder of the failure test.
	 */
	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();

	/**
	 * Runs once after all of the class's tests, so they share the server ReaderHost runs.
	 */
	@AfterClass
	public static void stopServer() {
		ReaderHost.stopServer();
	}

	@Test
	public void downloadedFolioSwipesThroughPagesAndArticlesTocAndNavtoLink() throws Exception {
		LibraryActivity library = ReaderHost.launchLibrary().get();
		// The issue is downloaded before it is opened, so the reader gets articles on disk.
		Folio folio = ReaderHost.download("RasterIssue");
		FolioActivity activity = ReaderHost.open(library, folio);

		// Each page is known by its colour constant, so sampling one point shows which page is on
		// screen.
		assertEquals(WELCOME_PAGE, colourAt(activity, onScreen(activity, 700, 900)));

		// A swipe from right to left moves to the next article, so the folio's focus index becomes
		// 1.
		swipe(activity, onScreen(activity, 700, 500), onScreen(activity, 100, 500));
		assertEquals(1, folio.getScrollPosition().getFocusIndex());
		assertEquals(OVERLAYS_PAGE_1, colourAt(activity, onScreen(activity, 700, 900)));

		// An upward swipe moves through the pages of the current article, so article 1's focus
		// index becomes 1 while the folio stays on that article.
		swipe(activity, onScreen(activity, 700, 900), onScreen(activity, 700, 300));
		assertEquals(1, folio.getArticles().get(1).getScrollPosition().getFocusIndex());
		assertEquals(OVERLAYS_PAGE_2, colourAt(activity, onScreen(activity, 700, 900)));

		shadowOf(activity).clickMenuItem(R.id.toc_button);
		settle(activity, 1000);
		// The table-of-contents list sits directly in the drawer, so its parent is the
		// DrawerLayout.
		DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.toc_listview).getParent();
		assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
		View firstEntry = ((ViewGroup) activity.findViewById(R.id.toc_listview)).getChildAt(0);
		int[] entry = new int[2];
		firstEntry.getLocationOnScreen(entry);
		// Taps the centre of the first entry, which must close the drawer and jump back to article
		// 0.
		tap(activity, new int[] { entry[0] + firstEntry.getWidth() / 2, entry[1] + firstEntry.getHeight() / 2 });
		assertFalse(drawer.isDrawerVisible(Gravity.LEFT));
		assertEquals(0, folio.getScrollPosition().getFocusIndex());
		assertEquals(WELCOME_PAGE, colourAt(activity, onScreen(activity, 700, 900)));

		// The welcome page's hyperlink overlay leads to navto://RasterOverlays.
		tap(activity, onScreen(activity, 384, 840));
		assertEquals(1, folio.getScrollPosition().getFocusIndex());
	}

	@Test
	public void backButtonReturnsFromALinkAndUpGoesToTheLibrary() throws Exception {
		LibraryActivity library = ReaderHost.launchLibrary().get();
		Folio folio = ReaderHost.download("RasterIssue");
		FolioActivity activity = ReaderHost.open(library, folio);
		// The back button appears only after a link has been followed.
		assertFalse(backButtonShown(activity));

		tap(activity, onScreen(activity, 384, 840));
		assertEquals(1, folio.getScrollPosition().getFocusIndex());
		assertTrue(backButtonShown(activity));
		// Back returns to the article the link was followed from and removes the button again.
		shadowOf(activity).clickMenuItem(R.id.back_button);
		settle(activity, 1000);
		assertEquals(0, folio.getScrollPosition().getFocusIndex());
		assertEquals(WELCOME_PAGE, colourAt(activity, onScreen(activity, 700, 900)));
		assertFalse(backButtonShown(activity));

		// Up must start LibraryActivity.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		ReaderHost.startNext(activity, LibraryActivity.class);
	}

	@Test
	public void tapTogglesTheHudWhichHidesByItselfAndDoubleTapZooms() throws Exception {
		LibraryActivity library = ReaderHost.launchLibrary().get();
		FolioActivity activity = ReaderHost.openFolder(library, ReaderHost.copyArticle("RasterIssue/RasterWelcome", _folder.getRoot()));
		assertEquals("Welcome", activity.getActionBar().getTitle());
		assertTrue(activity.getActionBar().isShowing());
		// The HUD shows when the reader opens and hides by itself within 3000 ms; after that, each
		// tap toggles it.
		settle(activity, 3000);
		assertFalse(activity.getActionBar().isShowing());
		tap(activity, onScreen(activity, 384, 300));
		assertTrue(activity.getActionBar().isShowing());
		tap(activity, onScreen(activity, 384, 300));
		assertFalse(activity.getActionBar().isShowing());

		View page = pageAt(activity, onScreen(activity, 384, 300));
		int width = page.getWidth();
		doubleTap(activity, onScreen(activity, 384, 300));
		// A double tap doubles the page's width, within a tolerance of 2 pixels, and the same page
		// stays under the point; a second double tap restores the exact width.
		assertEquals(2 * width, page.getWidth(), 2);
		assertEquals(WELCOME_PAGE, colourAt(activity, onScreen(activity, 384, 300)));
		doubleTap(activity, onScreen(activity, 384, 300));
		assertEquals(width, page.getWidth());
	}

	@Test
	public void folderWithoutArticleOrFolioWithoutArticlesClosesWithAMessage() throws Exception {
		LibraryActivity library = ReaderHost.launchLibrary().get();
		// A folder with no article makes the reader finish at once with the not-found toast.
		FolioActivity empty = ReaderHost.openFolder(library, _folder.newFolder("Empty"));
		assertTrue(empty.isFinishing());
		assertEquals(empty.getString(R.string.toast_folio_not_found_error), ShadowToast.getTextOfLatestToast());

		final LibraryModel model = MainApplication.getApplication().getApplicationGraph().get(LibraryModel.class);
		// PaidIssue appears only after the library model has loaded the folio list, so it is
		// polled first; opened without being downloaded, it finishes with the invalid-articles
		// toast.
		assertTrue(StandInHost.runUntil(() -> model.getFolios().get("PaidIssue") != null, 30000));
		FolioActivity notDownloaded = ReaderHost.open(library, model.getFolios().get("PaidIssue"));
		assertTrue(notDownloaded.isFinishing());
		assertEquals(empty.getString(R.string.toast_invalid_articles_error), ShadowToast.getTextOfLatestToast());
	}

	/** Whether the action bar holds the back button (the bar itself shows with the HUD). */
	private static boolean backButtonShown(FolioActivity activity) {
		// Looks the button up across the whole window, so it answers whether the button exists in
		// the action bar, whether or not the bar is showing.
		return activity.getWindow().getDecorView().findViewById(R.id.back_button) != null;
	}
}
