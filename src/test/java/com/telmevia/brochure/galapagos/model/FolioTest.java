/*
 * Builds folios with no server, from FolioDescriptor values passed to the FolioFactory in the
 * application graph, and checks the download, purchase, archive, update and compatibility rules.
 * descriptor sets id F1 at server version 1 with the given free flag, product id and entitlement
 * type; folio turns that descriptor into a Folio.
 */
package com.telmevia.brochure.galapagos.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.library.operation.OperationFactory;
import com.telmevia.brochure.galapagos.model.vo.FolioDescriptor;
import com.telmevia.brochure.galapagos.utils.Version;

/** The rules by which a cover offers a folio for download, purchase, archive or update. */
@RunWith(RobolectricTestRunner.class)
public class FolioTest {

	@Test
	public void onlyFreeOrEntitledFoliosAreDownloadableAndOnlyUnentitledSoldOnesPurchasable() {
		Folio free = folio(true, null, null);
		assertTrue(free.canDownload());
		assertFalse(free.canPurchase());

		Folio sold = folio(false, "issue3", null);
		assertFalse(sold.canDownload());
		assertTrue(sold.canPurchase());

		// An entitlement type makes a sold folio downloadable and removes the purchase offer.
		Folio bought = folio(false, "issue3", "receipt");
		assertTrue(bought.canDownload());
		assertFalse(bought.canPurchase());

		// A folio that is not free and has no product id can be neither downloaded nor purchased.
		Folio notSold = folio(false, null, null);
		assertFalse(notSold.canDownload());
		assertFalse(notSold.canPurchase());

		FolioDescriptor newer = descriptor(true, null, null);
		// A target viewer version of 32.0 makes a folio incompatible, while the free folio, with
		// no target set, stays compatible.
		newer.targetViewerVersion = new Version(32, 0);
		assertFalse(factory().createFolio(newer).isCompatible());
		assertTrue(free.isCompatible());
	}

	@Test
	public void installedFolioIsArchivableAndUpdatableOnlyWhileNoOperationRunsAndTheServerHasAnotherVersion() {
		Folio folio = folio(true, null, null);
		assertFalse(folio.canArchive());
		assertFalse(folio.canUpdate());

		// Each mutator takes modificationKey; installed version 1 equals server version 1, so no
		// update is offered yet.
		folio.setInstalledVersion(folio.modificationKey, 1);
		folio.setInstalled(folio.modificationKey, true);
		assertFalse(folio.canDownload());
		assertTrue(folio.canArchive());
		assertFalse(folio.canUpdate());

		// A descriptor with only serverVersion 2 moves the server version past the installed 1, so
		// an update is offered.
		FolioDescriptor newer = new FolioDescriptor();
		newer.serverVersion = 2;
		folio.updateWith(folio.modificationKey, newer);
		assertTrue(folio.canUpdate());

		// Creating the archive operation, without starting it, is enough to turn off both update
		// and archive.
		MainApplication.getApplication().getApplicationGraph().get(OperationFactory.class).createFolioArchive(folio);
		assertFalse(folio.canUpdate());
		assertFalse(folio.canArchive());
	}

	private static Folio folio(boolean isFree, String productId, String entitlementType) {
		return factory().createFolio(descriptor(isFree, productId, entitlementType));
	}

	private static FolioDescriptor descriptor(boolean isFree, String productId, String entitlementType) {
		FolioDescriptor descriptor = new FolioDescriptor();
		descriptor.id = "F1";
		descriptor.serverVersion = 1;
		descriptor.isFree = isFree;
		descriptor.productId = productId;
		descriptor.entitlementType = entitlementType;
		return descriptor;
	}

	private static FolioFactory factory() {
		return MainApplication.getApplication().getApplicationGraph().get(FolioFactory.class);
	}
}
