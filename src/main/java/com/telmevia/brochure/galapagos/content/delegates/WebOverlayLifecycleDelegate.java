/*
 * Drives a web overlay's load and unload from lifecycle and auto-start events, on top of the
 * overlay base delegate. When auto-start is on with zero delay, reaching Near or In View queues a
 * load at once. Otherwise In View only marks the overlay ready to display, and loading waits for
 * onAutoStart. Leaving the view hides the keyboard and clears focus, while Outside or Exit Far
 * unloads the content and calls the base resetAutoStart. Loads and unloads are posted to the view,
 * and each one cancels any still pending.
 */
package com.telmevia.brochure.galapagos.content.delegates;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.telmevia.brochure.galapagos.content.overlays.OverlayLifecycleDelegate;
import com.telmevia.brochure.galapagos.content.overlays.web.WebOverlayView;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.utils.ActivityLifecycleService;

import java.util.concurrent.Executor;

public class WebOverlayLifecycleDelegate extends OverlayLifecycleDelegate
{
	private final WebOverlayView _webOverlayView;

	/**
	 * These values are kept here as well as passed to the base, because the overrides below branch
	 * on them. A delay of 0 makes Near and In View load immediately.
	 */
	private final boolean _shouldAutoStart;
	private final int _autoStartDelay;

	private final Object _loadContentLock = new Object();

	private Runnable _loadRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			_webOverlayView.loadContent();
		}
	};

	private Runnable _unloadRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			_webOverlayView.unloadContent();
		}
	};

	WebOverlayLifecycleDelegate(WebOverlayView view, boolean shouldAutoStart,
			int autoStartDelay, Executor workerExecutor, ActivityLifecycleService activityLifecycleService)
	{
		super(view, shouldAutoStart, autoStartDelay, workerExecutor,activityLifecycleService );
		_webOverlayView = view;
		_autoStartDelay = autoStartDelay;
		_shouldAutoStart = shouldAutoStart;
	}

	@Override
	public void onAutoStart()
	{
		super.onAutoStart();
		DpsLog.d(DpsLogCategory.WEBVIEW, "onAutoStart()");

		// With auto-start off, only the base behaviour runs. With it on, the start is tracked with
		// the argument true and a content load is queued.
		if (_shouldAutoStart)
		{
			_webOverlayView.getTracker().trackStart(true);
			loadContent();
		}
	}

	@Override
	public void onInView()
	{
		super.onInView();
		DpsLog.d(DpsLogCategory.WEBVIEW, "onInView()");
		if (_shouldAutoStart && _autoStartDelay == 0)
		{
			loadContent();
		}
		else
		{
			// Without immediate auto-start, the overlay is only flagged ready to display, and the
			// listener hears of it only if the flag changed.
			setReadyToDisplay(true);
		}

	}

	@Override
	public void onNear(int subPriority)
	{
		// Captured before super sets _state to NEAR, so the check below sees the previous state.
		LifecycleState fromState = _state;
		super.onNear(subPriority);
		DpsLog.d(DpsLogCategory.WEBVIEW, "onNear()");

		// when leaving the view, hide the keyboard and clear the overlay's focus
		if (fromState.ordinal() > LifecycleState.NEAR.ordinal())
		{
			// Runs only when coming from IN_VIEW, the one state ordered after NEAR. Moving from
			// IN_VIEW to NEAR hides the soft keyboard for this view's window and drops its focus,
			// while moving from FAR to NEAR skips this.
			InputMethodManager inputManager = (InputMethodManager)_webOverlayView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(_webOverlayView.getWindowToken(), 0);
			_webOverlayView.clearFocus();
		}

		if (_shouldAutoStart && _autoStartDelay == 0)
		{
			loadContent();
		}
	}

	@Override
	public void onOutside()
	{
		LifecycleState fromState = _state;
		super.onOutside();
		DpsLog.d(DpsLogCategory.WEBVIEW, "onOutside()");

		// only unloadContent when coming from the Far, Near or In View range
		if (fromState.ordinal() > LifecycleState.OUTSIDE.ordinal())
		{
			// Only coming from FAR, NEAR or IN_VIEW unloads. From EXIT_FAR or a repeated OUTSIDE
			// nothing is queued, but auto-start is still reset.
			unloadContent();
		}

		resetAutoStart();
	}

	@Override
	public void onExitFar()
	{
		super.onExitFar();
		DpsLog.d(DpsLogCategory.WEBVIEW, "onExitFar()");
		unloadContent();
		resetAutoStart();
	}

	@Override
	public void onUnfocus()
	{
		super.onUnfocus();
		DpsLog.d(DpsLogCategory.WEBVIEW, "onUnfocus()");

		// if within viewable range reload content next time instead of immediately
		if (_state.ordinal() > LifecycleState.OUTSIDE.ordinal() && _shouldAutoStart && _autoStartDelay == 0)
		{
			// Only an overlay with immediate auto-start that is still in range defers its reload.
			// All others, including delayed or non-auto-start overlays in view, unload at once.
			_webOverlayView.forceNextReload();
		}
		else // unload content immediately
		{
			unloadContent();
		}
	}

	private void loadContent()
	{
		postExclusively(_loadRunnable);
	}

	private void unloadContent()
	{
		postExclusively(_unloadRunnable);
	}

	/**
	 * Removes both pending runnables before posting, so at most one of load or unload is queued
	 * and the last request wins. The lock keeps two callers from interleaving their remove and
	 * post steps.
	 */
	private void postExclusively(Runnable runnable)
	{
		synchronized (_loadContentLock)
		{
			removeSupercededCallbacks();
			_webOverlayView.post(runnable);
		}
	}

	private void removeSupercededCallbacks()
	{
		_webOverlayView.removeCallbacks(_unloadRunnable);
		_webOverlayView.removeCallbacks(_loadRunnable);
	}
}
