package com.telmevia.brochure.galapagos;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.telmevia.brochure.galapagos.library.model.LibraryModel;
import com.telmevia.brochure.galapagos.model.Folio;

/**
 * The start command (see README): runs the app in its host, Robolectric. It starts the stand-in
 * servers, registers the billing stand-in, creates the real MainApplication and launches
 * LibraryActivity, lets the library update run, prints what the library shows and saves a
 * screenshot to target/library.png. Not part of the test run (surefire excludes it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = MainApplication.class)
public class Start {

	@Test
	public void start() throws Exception {
		ActivityController<LibraryActivity> controller = StandInHost.launchLibrary();
		final LibraryModel library = MainApplication.getApplication().getApplicationGraph().get(LibraryModel.class);
		// The results of both waits are ignored, so a timeout still prints and saves whatever is
		// shown.
		StandInHost.runUntil(() -> library.getFolios().size() > 0 && library.getCurrentStateChangingOperation() == null, 30000);
		// the grid shows a cover with its preview for each folio
		Map<String, Bitmap> covers = new HashMap<String, Bitmap>();
		StandInHost.runUntil(() -> {
			// The map is cleared each round because collectCovers only adds entries. A null value
			// marks a cover whose preview has not loaded yet.
			covers.clear();
			LibraryActivityTest.collectCovers(controller.get(), covers);
			return covers.size() == library.getFolios().size() && !covers.containsValue(null);
		}, 30000);
		// A folio's state is listed as the first of installed, downloadable or purchasable that
		// holds, otherwise locked.
		for (Folio folio : library.getFolios().values()) {
			System.out.println("COVER " + folio.getId() + " | " + folio.getMagazineTitle() + " #" + folio.getFolioNumber()
					+ " | " + (folio.isFree() ? "free" : "price " + folio.getPrice()) + " | "
					+ (folio.isInstalled() ? "installed" : folio.canDownload() ? "downloadable" : folio.canPurchase() ? "purchasable" : "locked"));
		}
		View root = controller.get().getWindow().getDecorView();
		// The size comes from the laid-out decor view, so the window must have a nonzero width and
		// height here.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/library.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("SCREENSHOT " + png.getAbsolutePath());
	}
}
