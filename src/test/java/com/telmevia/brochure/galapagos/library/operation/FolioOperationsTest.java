/*
 * Drives folio operations from a LibraryActivity that StandInHost launches against its server, and
 * after each step checks folio state, cover content descriptions and operation states. Each test
 * starts from launchLibrary, which waits until the library lists three folios and runs no
 * library-wide operation. It then reaches the folio's CoverView through cover and polls with
 * StandInHost.runUntil until a condition holds. Tests that stop or replace the server restart it
 * in a finally block, so the server is running again even when an assertion fails.
 * tapToPausedDownload pauses a download at its first progress report, and copy builds a changed
 * content folder for the update test.
 */
package com.telmevia.brochure.galapagos.library.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.common.base.Strings;
import com.telmevia.brochure.galapagos.LibraryActivity;
import com.telmevia.brochure.galapagos.folioview.ReaderHost;
import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.R;
import com.telmevia.brochure.galapagos.StandInHost;
import com.telmevia.brochure.galapagos.folioview.FolioActivity;
import com.telmevia.brochure.galapagos.library.CoverView;
import com.telmevia.brochure.galapagos.library.model.LibraryModel;
import com.telmevia.brochure.galapagos.model.Article;
import com.telmevia.brochure.galapagos.model.Folio;
import com.telmevia.brochure.galapagos.standin.StandInServer;
import com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor;

/**
 * The folio operations as the library's covers drive them against the stand-in server: download
 * with pause, resume, cancel and failure, update, archive, and the parse of a downloaded folio.
 */
@RunWith(RobolectricTestRunner.class)
public class FolioOperationsTest {

	/**
	 * Bound for every runUntil and awaitCover wait in this class; each runUntil result is asserted
	 * true, so a condition not met within it fails the test.
	 */
	private static final long TIMEOUT = 60000;

	/**
	 * Receives the changed copy of the server content that the update test serves; JUnit removes
	 * it after each test.
	 */
	@Rule
	public TemporaryFolder _temp = new TemporaryFolder();

	private LibraryActivity _activity;
	private LibraryModel _library;

	@Before
	public void launchLibrary() throws Exception {
		// the device's part: a mounted SD card with free space on it
		ReaderHost.mountStorage();
		_activity = StandInHost.launchLibrary().get();
		_library = MainApplication.getApplication().getApplicationGraph().get(LibraryModel.class);
		// Three folios and no library-wide operation mark the start-up update as finished, so
		// every test begins from a settled library.
		assertTrue(StandInHost.runUntil(() -> _library.getFolios().size() == 3 && _library.getCurrentStateChangingOperation() == null, TIMEOUT));
	}

	@Test
	public void coverTapDownloadsAFreeFolioAndReportsItDone() throws Exception {
		Folio folio = _library.getFolios().get("RasterIssue");
		CoverView cover = cover(folio);
		// Waiting for the Free label makes sure the cover shows the folio as downloadable before
		// it is tapped.
		assertTrue(StandInHost.runUntil(() -> cover.getContentDescription().equals("Galapagos Stand-in 1 Free"), TIMEOUT));
		// Taken before the tap; afterwards its first entry is read as the download that the tap
		// started.
		List<Operation<?>> operations = StandInHost.operationsOf(folio);

		cover.performClick();
		// The download counts as finished once the folio is installed and no state-changing
		// operation is still attached to it.
		assertTrue(StandInHost.runUntil(() -> folio.isInstalled() && folio.getCurrentStateChangingOperation() == null, TIMEOUT));
		FolioDownload download = (FolioDownload) operations.get(0);
		assertEquals(OperationState.COMPLETED, download.getState());
		assertEquals(FolioDownloadProgress.State.COMPLETED, download.getProgress().getState());
		// A completed download reports the folio's whole download size as downloaded.
		assertEquals(folio.getDownloadSize(), download.getProgress().getBytesDownloaded());

		assertTrue(folio.isViewable());
		assertEquals(1, folio.getInstalledVersion());
		// RasterIssue holds two articles, and each must have its Folio.xml and
		// META-INF/ArticleData.json on disk.
		assertEquals(2, folio.getArticles().size());
		for (Article article : folio.getArticles()) {
			assertTrue(article.isInstalled());
			assertTrue(new File(article.getRoot(), "Folio.xml").isFile());
			assertTrue(new File(article.getRoot(), "META-INF/ArticleData.json").isFile());
		}
		// Once the folio is installed, the price suffix drops out of the description.
		assertEquals("Galapagos Stand-in 1", cover.getContentDescription());

		// The completion notification is looked up under id 0.
		Notification notification = shadowOf((NotificationManager) _activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		assertEquals(_activity.getString(R.string.notification_download_complete), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The notification's content intent opens FolioActivity with the folio's id in the folioId
		// extra.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(FolioActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("RasterIssue", open.getStringExtra("folioId"));
	}

	@Test
	public void paidFolioWithoutEntitlementIsNotDownloadedAndCancelMakesItPurchasableAgain() throws Exception {
		Folio folio = _library.getFolios().get("PaidIssue");
		CoverView cover = cover(folio);
		// PaidIssue carries a price and no entitlement, so it is purchasable but not downloadable.
		assertTrue(StandInHost.runUntil(() -> cover.getContentDescription().equals("Galapagos Stand-in 3 $1.99"), TIMEOUT));
		assertTrue(folio.canPurchase());
		assertFalse(folio.canDownload());

		// the cover offers it for purchase only, so the download is asked for directly
		Operation<?> download = folio.download();
		assertTrue(StandInHost.runUntil(() -> download.getState() == OperationState.FAILED, TIMEOUT));
		// Without an entitlement the download ends FAILED with a throwable, and nothing is
		// written: no root folder and no entitlement type.
		assertNotNull(download.getThrowable());
		assertFalse(folio.isInstalled());
		assertFalse(folio.getRoot().exists());
		assertTrue(Strings.isNullOrEmpty(folio.getEntitlementType()));
		// a failed download stays with its folio so that it can be resumed or cancelled
		assertSame(download, folio.getCurrentStateChangingOperation());
		// While the failed download is attached, purchase is not offered.
		assertFalse(folio.canPurchase());

		// Cancelling detaches the operation, resets the installed version to -1 and offers
		// purchase again.
		assertTrue(download.cancel());
		assertEquals(OperationState.CANCELLED, download.getState());
		assertNull(folio.getCurrentStateChangingOperation());
		assertEquals(-1, folio.getInstalledVersion());
		assertTrue(folio.canPurchase());
	}

	@Test
	public void pausedDownloadShowsPausedAndCoverTapResumesIt() throws Exception {
		Folio folio = _library.getFolios().get("PdfIssue");
		CoverView cover = cover(folio);
		Operation<?> download = tapToPausedDownload(folio, cover);
		// A paused download shows the cover_download_paused string after the title and number, in
		// place of a price.
		assertTrue(StandInHost.runUntil(() -> cover.getContentDescription().equals("Galapagos Stand-in 2 " + _activity.getString(R.string.cover_download_paused)), TIMEOUT));
		assertFalse(folio.isInstalled());

		// A tap on the paused cover resumes the same operation, which is then the one that
		// completes.
		cover.performClick();
		assertTrue(StandInHost.runUntil(() -> folio.isInstalled() && folio.getCurrentStateChangingOperation() == null, TIMEOUT));
		assertEquals(OperationState.COMPLETED, download.getState());
	}

	@Test
	public void cancelFromTheCoverMenuResetsTheFolio() throws Exception {
		Folio folio = _library.getFolios().get("RasterIssue");
		CoverView cover = cover(folio);
		Operation<?> download = tapToPausedDownload(folio, cover);

		// Cancel goes through the overflow menu and then a confirmation dialog, whose positive
		// button confirms it.
		cover.findViewById(R.id.cover_overflow_button).performClick();
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menu_cancel, 0);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		assertTrue(StandInHost.runUntil(() -> folio.getCurrentStateChangingOperation() == null, TIMEOUT));
		assertEquals(OperationState.CANCELLED, download.getState());
		assertFalse(folio.isInstalled());
		// A cancelled download removes the folio's root and leaves the folio downloadable again.
		assertFalse(folio.getRoot().exists());
		assertTrue(folio.canDownload());
	}

	@Test
	public void downloadFailingWhileTheServerIsDownResumesFromTheCover() throws Exception {
		Folio folio = _library.getFolios().get("PdfIssue");
		CoverView cover = cover(folio);
		// The server is stopped so that the tapped download cannot reach it.
		StandInHost.startServer().stop();
		try {
			cover.performClick();
			// The download is read straight after performClick, because the tap attaches it before
			// returning.
			Operation<?> download = folio.getCurrentStateChangingOperation();
			assertTrue(StandInHost.runUntil(() -> download.getState() == OperationState.FAILED, TIMEOUT));
			// A failure from an unreachable server is not terminal, so the download stays
			// resumable.
			assertFalse(download.isFailureTerminal());
		} finally {
			StandInHost.startServer();
		}
		// With the server back, a second tap resumes the failed download until it completes.
		cover.performClick();
		assertTrue(StandInHost.runUntil(() -> folio.isInstalled() && folio.getCurrentStateChangingOperation() == null, TIMEOUT));
	}

	@Test
	public void coverTapUpdatesAnInstalledFolioWhoseServerVersionWentUp() throws Exception {
		Folio folio = _library.getFolios().get("RasterIssue");
		CoverView cover = cover(folio);
		cover.performClick();
		assertTrue(StandInHost.runUntil(() -> folio.isInstalled() && folio.getCurrentStateChangingOperation() == null, TIMEOUT));
		// The article objects are kept so that they can be compared with those present after the
		// update.
		Article welcome = article(folio, "RasterWelcome");
		Article overlays = article(folio, "RasterOverlays");

		// the server now has version 2 of the issue, with a new version of its first article
		StandInServer shared = StandInHost.startServer();
		// The running server's content is copied to a temporary folder and changed there, so the
		// shared content folder stays as it was.
		File content = _temp.newFolder("content");
		copy(shared.getContentFolder(), content);
		// The appended lines raise the issue and RasterWelcome to version 2; RasterOverlays keeps
		// its version.
		Files.write(new File(content, "RasterIssue/issue.properties").toPath(), "\nversion=2\nRasterWelcome.version=2\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		// A new file in RasterWelcome lets the test tell the updated article's folder from the old
		// one.
		Files.write(new File(content, "RasterIssue/RasterWelcome/update.txt").toPath(), "version 2".getBytes(StandardCharsets.UTF_8));
		shared.stop();
		// Served on the stopped server's port, so the library reaches the changed content at the
		// same address.
		StandInServer newer = new StandInServer(shared.getPort(), content);
		// Taken before the update tap, so its first entry is the operation that the tap starts.
		List<Operation<?>> operations = StandInHost.operationsOf(folio);
		try {
			newer.start();
			// The library update fetches the new list; after it the folio offers an update and the
			// cover shows cover_update_available.
			_library.update();
			assertTrue(StandInHost.runUntil(() -> folio.canUpdate() && _library.getCurrentStateChangingOperation() == null, TIMEOUT));
			assertTrue(StandInHost.runUntil(() -> cover.getContentDescription().equals("Galapagos Stand-in 1 " + _activity.getString(R.string.cover_update_available)), TIMEOUT));

			cover.performClick();
			assertTrue(StandInHost.runUntil(() -> folio.getInstalledVersion() == 2 && folio.getCurrentStateChangingOperation() == null, TIMEOUT));
		} finally {
			newer.stop();
			StandInHost.startServer();
		}
		// A tap on a folio with an update available starts a FolioUpdate rather than a download.
		assertTrue(operations.get(0) instanceof FolioUpdate);
		assertEquals(OperationState.COMPLETED, operations.get(0).getState());
		assertTrue(folio.isInstalled());
		assertFalse(folio.canUpdate());
		Article updated = article(folio, "RasterWelcome");
		assertEquals(2, updated.getInstalledVersion());
		assertTrue(new File(updated.getRoot(), "update.txt").isFile());
		// The updated article has a new root and the old one is removed, while RasterOverlays,
		// which did not change, keeps both its Article object and its folder.
		assertFalse(welcome.getRoot().exists());
		assertSame(overlays, article(folio, "RasterOverlays"));
		assertTrue(overlays.getRoot().isDirectory());
	}

	@Test
	public void archiveFromTheCoverMenuRemovesTheContentAndTheFolioCanBeDownloadedAgain() throws Exception {
		Folio folio = _library.getFolios().get("PdfIssue");
		CoverView cover = cover(folio);
		cover.performClick();
		assertTrue(StandInHost.runUntil(() -> folio.isInstalled() && folio.getCurrentStateChangingOperation() == null, TIMEOUT));
		// The root is kept so that its removal can be checked after archiving.
		File root = folio.getRoot();
		assertTrue(root.isDirectory());
		List<Operation<?>> operations = StandInHost.operationsOf(folio);

		cover.findViewById(R.id.cover_overflow_button).performClick();
		// The archive runs straight from the menu item, with no dialog to confirm.
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menu_archive, 0);
		assertTrue(StandInHost.runUntil(() -> !folio.isInstalled() && folio.getCurrentStateChangingOperation() == null, TIMEOUT));

		assertTrue(operations.get(0) instanceof FolioArchive);
		assertEquals(OperationState.COMPLETED, operations.get(0).getState());
		assertFalse(folio.isViewable());
		// Archiving returns the folio to its not-installed state: installed version -1,
		// downloadable, and the cover showing Free again.
		assertEquals(-1, folio.getInstalledVersion());
		assertFalse(root.exists());
		assertTrue(folio.canDownload());
		assertTrue(StandInHost.runUntil(() -> cover.getContentDescription().equals("Galapagos Stand-in 2 Free"), TIMEOUT));
	}

	@Test
	public void parsingADownloadedFolioLeavesNoOperationRegisteredWithItsArticles() throws Exception {
		Folio folio = _library.getFolios().get("RasterIssue");
		cover(folio).performClick();
		assertTrue(StandInHost.runUntil(() -> folio.isInstalled() && folio.getCurrentStateChangingOperation() == null, TIMEOUT));

		// as FolioActivity starts it
		FolioParse parse = new FolioParse(folio, 0);
		// Each step is done here by hand: an id, injection from the application graph,
		// postConstruct, then start on a new BackgroundExecutor.
		parse.setId(UUID.randomUUID().toString());
		MainApplication.getApplication().getApplicationGraph().inject(parse);
		parse.postConstruct();
		parse.start(new BackgroundExecutor());
		assertTrue(StandInHost.runUntil(() -> parse.isDone(), TIMEOUT));

		assertEquals(OperationState.COMPLETED, parse.getState());
		for (Article article : folio.getArticles()) {
			assertTrue(article.isArticleManifestLoaded());
			// After the parse, every article's manifest is loaded and no operation stays
			// registered with any article or with the folio.
			assertTrue(article.getCurrentOperations().isEmpty());
		}
		assertTrue(folio.getCurrentOperations().isEmpty());
	}

	/**
	 * Taps the cover to download the folio and pauses the download at its first progress report, as
	 * a pause from the cover's menu would, before it has asked the server anything.
	 */
	private static Operation<?> tapToPausedDownload(Folio folio, CoverView cover) throws Exception {
		AtomicBoolean paused = new AtomicBoolean();
		// On each folio change, if the current operation is a download, a progress listener is
		// added to it.
		folio.getChangedSignal().add(changes -> {
			Operation<?> operation = folio.getCurrentStateChangingOperation();
			if (operation instanceof BaseFolioDownload) {
				((BaseFolioDownload<?>) operation).getProgressSignal().add(download -> {
					// getAndSet lets only the first progress report pause, so later reports do not
					// pause the download again after it is resumed, even if several listeners were
					// added.
					if (!paused.getAndSet(true)) {
						download.pause();
					}
				});
			}
		});
		cover.performClick();
		// Read right after the tap, when the download is already attached.
		Operation<?> download = folio.getCurrentStateChangingOperation();
		assertTrue(StandInHost.runUntil(() -> download.isPaused(), TIMEOUT));
		return download;
	}

	/**
	 * Finds an article by id, and fails the test with an AssertionError if the folio has none.
	 */
	private static Article article(Folio folio, String id) {
		for (Article article : folio.getArticles()) {
			if (id.equals(article.getId())) {
				return article;
			}
		}
		throw new AssertionError(folio + " has no article " + id);
	}

	/**
	 * Copies a directory tree recursively; Files.copy throws if a target file already exists, so
	 * the target folder must be new.
	 */
	private static void copy(File from, File to) throws IOException {
		to.mkdirs();
		for (File file : from.listFiles()) {
			if (file.isDirectory()) {
				copy(file, new File(to, file.getName()));
			} else {
				Files.copy(file.toPath(), new File(to, file.getName()).toPath());
			}
		}
	}

	/** The cover that shows the folio, once the grid shows it. */
	private CoverView cover(Folio folio) throws Exception {
		return StandInHost.awaitCover(_activity, folio, TIMEOUT);
	}
}
