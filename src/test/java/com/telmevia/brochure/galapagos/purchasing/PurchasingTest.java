/*
 * Three Robolectric tests drive purchasing from the library screen, and each store reply is a
 * refusal. launchLibrary sets _library from the application graph and waits for the paid folio to
 * be listed and the library to be idle, so every test calls it before any other helper reads
 * _library. Cover taps and direct purchase calls both produce a FolioPurchase. awaitFailedPurchase
 * waits for that operation to fail with a PurchasingException, and assertLocked then checks that
 * the folio stayed unbought. The subscribe test records the library's current operation on every
 * change signal, because a short Subscribe can begin and end between two polls.
 */
package com.telmevia.brochure.galapagos.purchasing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;

import com.google.common.base.Strings;
import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.R;
import com.telmevia.brochure.galapagos.StandInHost;
import com.telmevia.brochure.galapagos.configuration.SettingsService;
import com.telmevia.brochure.galapagos.library.CoverView;
import com.telmevia.brochure.galapagos.library.model.LibraryModel;
import com.telmevia.brochure.galapagos.library.operation.FolioPurchase;
import com.telmevia.brochure.galapagos.library.operation.Operation;
import com.telmevia.brochure.galapagos.library.operation.OperationState;
import com.telmevia.brochure.galapagos.library.operation.Subscribe;
import com.telmevia.brochure.galapagos.library.operation.exceptions.PurchasingException;
import com.telmevia.brochure.galapagos.model.Folio;

/**
 * Buying the paid issue from its cover and subscribing from the library menu, against the store
 * stand-ins, which answer unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchasingTest {

	/**
	 * Key of the paid folio in the library's folio map; launchLibrary waits until this key
	 * appears.
	 */
	private static final String PAID_FOLIO = "PaidIssue";

	/**
	 * Null until launchLibrary runs; the tests and helpers read folios only after that call.
	 */
	private LibraryModel _library;



	@Test
	public void coverTapBuysThroughGooglePlayAndTheCancelledPurchaseLeavesTheIssueLocked() throws Exception {
		Activity activity = launchLibrary();
		Folio paid = _library.getFolios().get(PAID_FOLIO);
		// The price comes from the store's product listing, so a filled price shows that the
		// Google path answered for this product.
		assertEquals("$1.99", paid.getPrice());

		Operation<?> purchase = tapCover(activity, paid);

		// The store's reply is carried in the failure message; a prefix check allows further
		// detail after the response code.
		assertTrue(purchase.getThrowable().getMessage().startsWith("Response: USER_CANCELLED"));
		// Checked after the purchase, to show that default settings route buying through the
		// Google service.
		assertTrue(factory().getPurchasingService() instanceof GooglePurchasingService);
		// a cancelled purchase is no error to tell the user about: the code shows no alert
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertLocked(paid);
	}

	@Test
	public void withTheAmazonMarketplaceAPurchaseGoesThroughAmazonAndFails() throws Exception {
		// The marketplace is written by reflection straight into SettingsService's private
		// _settings map, before launchLibrary, so the launch already sees Amazon, as the next
		// assertion after launch confirms.
		SettingsService settings = MainApplication.getApplication().getApplicationGraph().get(SettingsService.class);
		Field field = SettingsService.class.getDeclaredField("_settings");
		field.setAccessible(true);
		@SuppressWarnings("unchecked")
		Map<String, Object> values = (Map<String, Object>) field.get(settings);
		values.put(SettingsService.MARKETPLACE, "Amazon");

		Activity activity = launchLibrary();
		assertTrue(factory().getPurchasingService() instanceof AmazonPurchasingService);
		// the Amazon stand-in lists no product, so the paid issue has no price and shows no cover
		Folio paid = _library.getFolios().get(PAID_FOLIO);
		assertTrue(Strings.isNullOrEmpty(paid.getPrice()));
		// Waiting for another folio's cover first means the covers have been laid out, so a
		// missing paid cover is not just one that is still loading.
		StandInHost.awaitCover(activity, _library.getFolios().get("RasterIssue"), 20000);
		assertNull(StandInHost.coverOf(activity, paid));

		// the call a cover tap (and the HTML library's purchase transaction) makes
		assertTrue(paid.canPurchase());
		// With no cover to tap, the purchase is started directly; the launched activity must be a
		// PurchasingActivity for this cast to pass.
		Operation<?> purchase = awaitFailedPurchase(paid.purchase((PurchasingActivity) activity));

		assertTrue(purchase.getThrowable().getMessage().startsWith("Response: ERROR"));
		assertLocked(paid);
	}

	@Test
	public void subscribeMenuBuysTheDefaultSubscriptionAndTheUnavailableSkuSubscribesNothing() throws Exception {
		Activity activity = launchLibrary();
		final List<Operation<?>> operations = new CopyOnWriteArrayList<Operation<?>>();
		// The list keeps every operation seen, even a Subscribe that has already finished; a
		// copy-on-write list lets runUntil stream it while the listener appends.
		_library.getChangedSignal().add(changes -> operations.add(_library.getCurrentStateChangingOperation()));

		shadowOf(activity).clickMenuItem(R.id.menu_subscribe);
		// Done once a Subscribe has been seen and the library is idle again, for up to 20 seconds.
		assertTrue(StandInHost.runUntil(() -> operations.stream().anyMatch(o -> o instanceof Subscribe)
				&& _library.getCurrentStateChangingOperation() == null, 20000));

		Operation<?> subscribe = operations.stream().filter(o -> o instanceof Subscribe).findFirst().get();
		// The unavailable SKU ends the operation normally, as COMPLETED rather than FAILED, yet
		// leaves no subscription behind.
		assertEquals(OperationState.COMPLETED, subscribe.getState());
		assertFalse(_library.isCurrentlySubscribed());
		assertTrue(_library.getSubscriptions().isEmpty());
		// The subscribe entry is offered again because the library is still not subscribed.
		assertTrue(StandInHost.runUntil(() -> shadowOf(activity).getOptionsMenu().findItem(R.id.menu_subscribe).isVisible(), 20000));
	}

	private Activity launchLibrary() throws Exception {
		Activity activity = StandInHost.launchLibrary().get();
		_library = MainApplication.getApplication().getApplicationGraph().get(LibraryModel.class);
		// The 30-second limit covers loading the whole library, not just the paid folio.
		assertTrue(StandInHost.runUntil(() -> _library.getFolios().containsKey(PAID_FOLIO)
				&& _library.getCurrentStateChangingOperation() == null, 30000));
		return activity;
	}

	private PurchasingServiceFactory factory() {
		return MainApplication.getApplication().getApplicationGraph().get(PurchasingServiceFactory.class);
	}

	/** Taps the folio's cover and waits for the purchase it starts to fail. */
	private Operation<?> tapCover(Activity activity, Folio folio) throws Exception {
		assertTrue(folio.canPurchase());
		CoverView cover = StandInHost.awaitCover(activity, folio, 20000);
		// the purchase may fail and leave the folio before the tap returns
		List<Operation<?>> started = StandInHost.operationsOf(folio);
		cover.performClick();
		// The first operation recorded on the folio is taken to be the one the tap started.
		return awaitFailedPurchase(started.get(0));
	}

	/**
	 * Returns the same operation so the caller can check the store response in its message.
	 */
	private static Operation<?> awaitFailedPurchase(Operation<?> purchase) throws Exception {
		assertTrue(purchase instanceof FolioPurchase);
		assertTrue(StandInHost.runUntil(() -> purchase.getState() == OperationState.FAILED, 20000));
		assertTrue(purchase.getThrowable() instanceof PurchasingException);
		return purchase;
	}

	/** Not bought: still for sale, no entitlement, nothing downloaded or downloadable. */
	private static void assertLocked(Folio folio) throws Exception {
		// Waits until the folio is idle, so the checks below do not see a state that is still
		// changing.
		assertTrue(StandInHost.runUntil(() -> folio.getCurrentStateChangingOperation() == null, 30000));
		assertTrue(folio.canPurchase());
		assertTrue(Strings.isNullOrEmpty(folio.getEntitlementType()));
		assertFalse(folio.canDownload());
		assertFalse(folio.isInstalled());
	}
}
