package com.telmevia.brochure.galapagos.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.Context;
import android.content.SharedPreferences;

import com.telmevia.brochure.galapagos.MainApplication;

/**
 * UpgradeHelper.upgradeViewer at the application's start: the stored viewer version, and the
 * device re-registration that upgrades from before 29.3 queue.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeHelperTest {

	private final Context _context = MainApplication.getAppContext();

	/** The viewer as an earlier release left it: that release's version and, if any, an entitlement ticket. */
	private String upgradeFrom(String oldVersion, String ticket) {
		// commit writes synchronously, so upgradeViewer reads the values just stored.
		_context.getSharedPreferences("UpgradePrefs", 0).edit().putString("oldViewerVersion", oldVersion).commit();
		_context.getSharedPreferences("EntitlementPrefs", 0).edit().putString("entitlementTicket", ticket).commit();
		MainApplication.getApplication().getApplicationGraph().get(UpgradeHelper.class).upgradeViewer();
		// After the upgrade the stored version is the running viewer's, whatever version was
		// stored before.
		return _context.getSharedPreferences("UpgradePrefs", 0).getString("oldViewerVersion", null);
	}

	private boolean reregisterQueued() {
		return _context.getSharedPreferences("EntitlementPrefs", 0).getBoolean("entitlementReregisterQueued", false);
	}

	@Test
	public void freshInstallAndUpgradesFrom29_3OnStoreTheVersionWithoutReregistering() {
		SharedPreferences upgrade = _context.getSharedPreferences("UpgradePrefs", 0);
		// The application's start has already run upgradeViewer once, storing the running version.
		assertEquals("31.0.1", upgrade.getString("oldViewerVersion", null)); // the fresh install at this test's start
		assertEquals("31.0.1", upgradeFrom("29.3.0", "ticket"));
		// 29.10 counts as newer than 29.3, so the parts are compared as numbers, not as text.
		assertEquals("31.0.1", upgradeFrom("29.10", "ticket"));
		assertFalse(reregisterQueued());
	}

	@Test
	public void upgradeFromBefore29_3QueuesReregistration() {
		// 29.2.9 is older than 29.3, so the device must register again.
		assertEquals("31.0.1", upgradeFrom("29.2.9", "ticket"));
		assertTrue(reregisterQueued());
	}

	@Test
	public void ticketWithoutStoredVersionCountsAsAnOldInstall() {
		// "0.0.0" with a ticket present is treated as an install from before 29.3.
		assertEquals("31.0.1", upgradeFrom("0.0.0", "ticket"));
		assertTrue(reregisterQueued());
	}
}
