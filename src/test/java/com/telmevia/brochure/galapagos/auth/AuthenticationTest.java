package com.telmevia.brochure.galapagos.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import com.telmevia.brochure.galapagos.LibraryActivity;
import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.R;
import com.telmevia.brochure.galapagos.StandInHost;
import com.telmevia.brochure.galapagos.distribution.DistributionService;
import com.telmevia.brochure.galapagos.library.model.LibraryModel;
import com.telmevia.brochure.galapagos.library.operation.LibraryUpdate;
import com.telmevia.brochure.galapagos.library.operation.Operation;
import com.telmevia.brochure.galapagos.library.operation.OperationState;
import com.telmevia.brochure.galapagos.library.operation.SignIn;

/**
 * Signing in and out from the library menu. The shipped settings name an account and an
 * integrator, so the publisher's sign-in runs: the direct entitlement server's token, traded for a
 * signed-in ticket at the entitlement server (both the stand-in server).
 */
@RunWith(RobolectricTestRunner.class)
public class AuthenticationTest {

	/**
	 * Set by launchLibrary; the controller is kept so a test can pause and resume the screen.
	 */
	private ActivityController<LibraryActivity> _controller;
	private Activity _activity;
	/**
	 * The application-wide library model from the app graph, the same object whose state the
	 * screen's menu reflects.
	 */
	private LibraryModel _library;



	@Test
	public void signInWithAnEmptyFieldShowsItsErrorAndSignsNobodyIn() throws Exception {
		launchLibrary();
		Dialog dialog = openSignIn();

		// With both fields empty, the username error is the one expected, so the username is
		// checked before the password.
		dialog.findViewById(R.id.auth_button_positive).performClick();
		assertEquals(_activity.getString(R.string.authenticationBadUsername), errorText(dialog));

		((EditText) dialog.findViewById(R.id.auth_edit_id)).setText("reader@example.com");
		dialog.findViewById(R.id.auth_button_positive).performClick();
		assertEquals(_activity.getString(R.string.authenticationNoPassword), errorText(dialog));

		// Neither refused click started an operation, and the dialog stays open for another try.
		assertNull(_library.getCurrentStateChangingOperation());
		assertTrue(dialog.isShowing());
		assertFalse(_library.isSignedIn());
	}

	@Test
	public void signInThroughTheDialogSignsInAndTheMenuOffersSignOut() throws Exception {
		launchLibrary();
		Dialog dialog = openSignIn();

		final List<Operation<?>> operations = new CopyOnWriteArrayList<Operation<?>>();
		// Records the current state-changing operation at each change signal; the copy-on-write
		// list lets the test read it while the listener may still be adding.
		_library.getChangedSignal().add(changes -> operations.add(_library.getCurrentStateChangingOperation()));
		((EditText) dialog.findViewById(R.id.auth_edit_id)).setText("reader@example.com");
		((EditText) dialog.findViewById(R.id.auth_edit_password)).setText("secret");
		dialog.findViewById(R.id.auth_button_positive).performClick();

		// The dialog closes and no operation is pending only once the sign-in and its follow-up
		// library update have ended, so all three are awaited together, for up to 20 seconds.
		assertTrue(StandInHost.runUntil(() -> _library.isSignedIn() && !dialog.isShowing()
				&& _library.getCurrentStateChangingOperation() == null, 20000));
		assertEquals("", errorText(dialog));
		assertTrue(authenticateMenuShows(R.string.authenticationTitleSignedIn));
		// the sign-in is followed by a library update for the signed-in user
		assertTrue(operations.get(0) instanceof SignIn);
		// The first recorded LibraryUpdate must have reached COMPLETED; get() throws if no update
		// was ever recorded.
		assertEquals(OperationState.COMPLETED, operations.stream().filter(o -> o instanceof LibraryUpdate).findFirst().get().getState());
	}

	/** The screen is paused and resumed while the sign-in runs: its end still closes both dialogs. */
	@Test
	public void signInRunningThroughAPauseIsStillAnswered() throws Exception {
		launchLibrary();
		Dialog dialog = openSignIn();

		((EditText) dialog.findViewById(R.id.auth_edit_id)).setText("reader@example.com");
		((EditText) dialog.findViewById(R.id.auth_edit_password)).setText("secret");
		dialog.findViewById(R.id.auth_button_positive).performClick();
		// Pausing and resuming right after the click checks that the running sign-in's end still
		// reaches the resumed screen.
		_controller.pause().resume();

		// Besides the sign-in dialog, the progress dialog fragment, found by its tag, must also be
		// gone.
		assertTrue(StandInHost.runUntil(() -> _library.isSignedIn() && !dialog.isShowing()
				&& _activity.getFragmentManager().findFragmentByTag(AuthenticationFragment.AUTH_PROGRESS_DIALOG_TAG) == null, 20000));
	}

	/** The distribution service's sign-in (the content viewer's) keeps the ticket, but no password, on the device. */
	@Test
	public void distributionSignInStoresNoPassword() throws Exception {
		StandInHost.startServer();
		DistributionService distribution = MainApplication.getApplication().getApplicationGraph().get(DistributionService.class);
		assertTrue(distribution.authenticate("reader@example.com", "secret"));
		assertTrue(distribution.isAuthenticated());
		// Every stored value is searched for the literal password; the ticket may be stored, but
		// the password must not be.
		assertFalse(MainApplication.getAppContext().getSharedPreferences("DistributionPrefs", Context.MODE_PRIVATE).getAll().containsValue("secret"));
	}

	@Test
	public void signOutFromTheMenuSignsOutAtTheServerToo() throws Exception {
		launchLibrary();
		// Signs in through the model rather than the dialog, then waits for the sign-in and its
		// follow-up update to end.
		_library.signIn("reader@example.com", "secret");
		assertTrue(StandInHost.runUntil(() -> _library.isSignedIn() && _library.getCurrentStateChangingOperation() == null, 20000));

		// While signed in, the same menu item signs out instead of opening the dialog.
		shadowOf(_activity).clickMenuItem(R.id.menu_authenticate);
		assertTrue(StandInHost.runUntil(() -> !_library.isSignedIn() && _library.getCurrentStateChangingOperation() == null, 20000));
		assertTrue(authenticateMenuShows(R.string.authenticationTitleSignedOut));

		// the next library update reads the ticket's state from the server: still signed out there
		_library.update();
		// No pending operation means the update has ended, so isSignedIn below reflects what it
		// read.
		assertTrue(StandInHost.runUntil(() -> _library.getCurrentStateChangingOperation() == null, 20000));
		assertFalse(_library.isSignedIn());
	}

	private void launchLibrary() throws Exception {
		_controller = StandInHost.launchLibrary();
		_activity = _controller.get();
		_library = MainApplication.getApplication().getApplicationGraph().get(LibraryModel.class);
		// The first library update must have filled the folio list and finished, within 30
		// seconds.
		assertTrue(StandInHost.runUntil(() -> !_library.getFolios().isEmpty() && _library.getCurrentStateChangingOperation() == null, 30000));
		assertFalse(_library.isSignedIn());
	}

	/** Taps the authenticate menu item while signed out: the sign-in dialog opens. */
	private Dialog openSignIn() throws Exception {
		assertTrue(authenticateMenuShows(R.string.authenticationTitleSignedOut));
		shadowOf(_activity).clickMenuItem(R.id.menu_authenticate);
		// The result is ignored since the condition holds at once; the call only lets the work
		// runUntil drives proceed before the fragment is looked up.
		StandInHost.runUntil(() -> true, 0);
		AuthenticationFragment fragment = (AuthenticationFragment) _activity.getFragmentManager()
				.findFragmentByTag(LibraryActivity.AUTH_DIALOG_TAG);
		assertTrue(fragment.getDialog().isShowing());
		return fragment.getDialog();
	}

	private static String errorText(Dialog dialog) {
		// An empty string means no error is shown, as checked after a successful sign-in.
		return ((TextView) dialog.findViewById(R.id.auth_error_text)).getText().toString();
	}

	/** Waits until the authenticate menu item shows the title. */
	private boolean authenticateMenuShows(int title) throws Exception {
		// Polls the options menu's current title, because it changes only some time after the
		// sign-in state does; returns false after 20 seconds without a match.
		return StandInHost.runUntil(() -> _activity.getString(title)
				.equals(shadowOf(_activity).getOptionsMenu().findItem(R.id.menu_authenticate).getTitle().toString()), 20000);
	}
}
