/*
 * Walks the SD-card browser end to end under Robolectric. A folio folder is copied onto external
 * storage, and the browser is started from its click listener in a plain activity. Two list clicks
 * lead down to that folder, and FolioActivity is then started with the folder's Uri. click idles
 * the main looper so the list is filled, finds the entry by file name and clicks it.
 */
package com.telmevia.brochure.galapagos.placeholder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import com.telmevia.brochure.galapagos.folioview.FolioActivity;
import com.telmevia.brochure.galapagos.folioview.ReaderHost;

/** The SD-card browser walks external storage and opens a folio folder in FolioActivity. */
@RunWith(RobolectricTestRunner.class)
public class SdcardBrowserTest {

	@Test
	public void browserDescendsIntoAFolderAndOpensTheFolioFolderInTheViewer() throws Exception {
		File books = new File(Environment.getExternalStorageDirectory(), "Books");
		// The returned folder is the RasterOverlays article placed under Books; its name is what
		// the second click picks.
		File folio = ReaderHost.copyArticle("RasterIssue/RasterOverlays", books);

		// The browser is started by its click listener, from any activity.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		SdCardBrowserClickListener.newInstance(host).onItemClick(null, host.getWindow().getDecorView(), 0, 0);
		// The intent the listener started is the one used to build the browser.
		Intent browserIntent = shadowOf(host).getNextStartedActivity();
		assertEquals(SdcardBrowserActivity.class.getName(), browserIntent.getComponent().getClassName());
		SdcardBrowserActivity browser = Robolectric.buildActivity(SdcardBrowserActivity.class, browserIntent).setup().get();

		// A folder without Folio.xml is entered; a folder with one is opened.
		click(browser, "Books");
		click(browser, "RasterOverlays");
		Intent folioIntent = shadowOf(browser).getNextStartedActivity();
		assertEquals(FolioActivity.class.getName(), folioIntent.getComponent().getClassName());
		// folio_dir carries the opened folder as a file Uri.
		assertEquals(Uri.fromFile(folio), folioIntent.getParcelableExtra("folio_dir"));

		FolioActivity viewer = Robolectric.buildActivity(FolioActivity.class, folioIntent).setup().get();
		// The viewer accepts the folder and does not finish itself during setup.
		assertFalse(viewer.isFinishing());
	}

	private static void click(SdcardBrowserActivity browser, String name) {
		// Idling lets work posted to the main looper run before the adapter is read.
		shadowOf(Looper.getMainLooper()).idle();
		// The browser's content: the path bar, then the list.
		ViewGroup content = (ViewGroup) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
		ListView list = (ListView) content.getChildAt(1);
		// Matches on file name alone; the first match is clicked, and a name with no match fails
		// the test.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((File) list.getAdapter().getItem(i)).getName().equals(name)) {
				// getView builds the row that the click is performed on.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
				return;
			}
		}
		throw new AssertionError(name + " not listed");
	}
}
