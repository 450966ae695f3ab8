/*
 * Runs library updates against the server that StandInHost starts and checks how the folio list is
 * merged and how a failure is reported. launchAndUpdate launches the library and waits for its
 * first update, and runUpdate starts one more update and returns its final state. changedContent
 * builds a modified copy of the server content in the temporary folder. The merge test swaps the
 * default server for one that serves this copy, and then checks that a request carrying the stored
 * Last-Modified date is answered 304. Both tests restart the default server in a finally block.
 */
package com.telmevia.brochure.galapagos.library.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.StandInHost;
import com.telmevia.brochure.galapagos.configuration.SettingsService;
import com.telmevia.brochure.galapagos.distribution.DistributionService;
import com.telmevia.brochure.galapagos.library.model.LibraryModel;
import com.telmevia.brochure.galapagos.library.operation.exceptions.DistributionException;
import com.telmevia.brochure.galapagos.model.Folio;
import com.telmevia.brochure.galapagos.standin.StandInServer;

/** The library update started by the library screen, merging the issue list, the store and the entitlements. */
@RunWith(RobolectricTestRunner.class)
public class LibraryUpdateTest {

	/**
	 * changedContent copies straight into this folder's root.
	 */
	@Rule
	public TemporaryFolder _temp = new TemporaryFolder();



	private final LibraryModel _library = MainApplication.getApplication().getApplicationGraph().get(LibraryModel.class);

	/** Launches the library and waits for the update its onStart runs. */
	private void launchAndUpdate() throws Exception {
		StandInHost.launchLibrary();
		// Three folios and no library-wide operation mark the first update as done; the launch
		// itself is not waited on.
		assertTrue(StandInHost.runUntil(() -> _library.getFolios().size() == 3 && _library.getCurrentStateChangingOperation() == null, 30000));
	}

	private OperationState runUpdate() throws Exception {
		LibraryUpdate update = _library.update();
		// isDone holds for completed and failed updates alike, so the caller checks the returned
		// state.
		assertTrue(StandInHost.runUntil(update::isDone, 30000));
		return update.getState();
	}

	/** A copy of the stand-in's content: PdfIssue withdrawn, RasterIssue at version 2 under a new magazine title, NewIssue added. */
	private File changedContent() throws IOException {
		// The running server's content is the source; only the copy is changed.
		Path source = StandInHost.startServer().getContentFolder().toPath();
		Path target = _temp.getRoot().toPath();
		try (Stream<Path> paths = Files.walk(source)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				// The walk skips the root itself and every path containing PdfIssue, so that issue
				// drops out of the list; Files.walk visits a directory before its children, so
				// each directory exists before its files are copied into it.
				if (!path.equals(source) && !path.toString().contains("PdfIssue")) {
					Files.copy(path, target.resolve(source.relativize(path).toString()));
				}
			}
		}
		Path raster = target.resolve("RasterIssue/issue.properties");
		String properties = new String(Files.readAllBytes(raster), StandardCharsets.UTF_8);
		Files.write(raster, properties.replace("version=1", "version=2").replace("magazineTitle=Galapagos Stand-in", "magazineTitle=Galapagos Extra")
				.getBytes(StandardCharsets.UTF_8));
		Files.createDirectories(target.resolve("NewIssue"));
		// NewIssue reuses the properties as they were read before the edit, so it keeps version 1
		// and the old title, with issue number 4 and an empty article list.
		Files.write(target.resolve("NewIssue/issue.properties"), properties.replace("issueNumber=1", "issueNumber=4")
				.replace("articles=RasterWelcome,RasterOverlays", "articles=").getBytes(StandardCharsets.UTF_8));
		return target.toFile();
	}

	@Test
	public void updateMergesAChangedIssueListAndAnUnchangedOneAnswers304() throws Exception {
		launchAndUpdate();
		Folio paid = _library.getFolios().get("PaidIssue");
		assertEquals("$1.99", paid.getPrice()); // from the store
		assertTrue(paid.canPurchase() && !paid.canDownload()); // no entitlement
		File content = changedContent();

		// The default server is stopped so that the changed one can take the default port.
		StandInHost.startServer().stop();
		Thread.sleep(1000); // Last-Modified counts whole seconds
		StandInServer changed = new StandInServer(StandInServer.DEFAULT_PORT, content);
		changed.start();
		try {
			assertEquals(OperationState.COMPLETED, runUpdate());
			// PdfIssue is gone, NewIssue has been added, and PaidIssue is kept.
			assertEquals(new HashSet<String>(Arrays.asList("PaidIssue", "RasterIssue", "NewIssue")), _library.getFolios().keySet());
			Folio raster = _library.getFolios().get("RasterIssue");
			assertEquals(2, raster.getCurrentServerVersion());
			assertEquals("Galapagos Extra", raster.getMagazineTitle());
			assertEquals("4", _library.getFolios().get("NewIssue").getFolioNumber());
			// The price that came from the store survives the merge.
			assertEquals("$1.99", _library.getFolios().get("PaidIssue").getPrice());

			// the stored Last-Modified goes back as If-Modified-Since; the unchanged list answers 304
			DistributionService distribution = MainApplication.getApplication().getApplicationGraph().get(DistributionService.class);
			SettingsService settings = MainApplication.getApplication().getApplicationGraph().get(SettingsService.class);
			// A direct call to DistributionService, using the stored date and the renditions from
			// SettingsService.
			assertEquals(304, distribution.getFolios(_library.getServerLastModifiedDate(), settings.getSupportedRenditionsAsServerString()).responseCode);
			// An update answered with 304 still completes, and the merged folios, title and price
			// stay as they were.
			assertEquals(OperationState.COMPLETED, runUpdate());
			assertEquals(3, _library.getFolios().size());
			assertEquals("Galapagos Extra", raster.getMagazineTitle());
			assertEquals("$1.99", _library.getFolios().get("PaidIssue").getPrice());
		} finally {
			changed.stop();
			StandInHost.startServer();
		}
	}

	@Test
	public void aFailedUpdateKeepsTheLibraryWithoutAnAlert() throws Exception {
		launchAndUpdate();
		StandInHost.startServer().stop();
		try {
			LibraryUpdate update = _library.update();
			assertTrue(StandInHost.runUntil(update::isDone, 30000));
			// With the server down, the update fails with a DistributionException, the three
			// folios stay, and no alert dialog appears.
			assertEquals(OperationState.FAILED, update.getState());
			assertTrue(update.getThrowable() instanceof DistributionException);
			assertEquals(3, _library.getFolios().size());
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
		} finally {
			StandInHost.startServer();
		}
	}
}
