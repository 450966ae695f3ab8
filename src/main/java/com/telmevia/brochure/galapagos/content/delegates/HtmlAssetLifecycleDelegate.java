/*
 * Loads and unloads an HTML asset view as it moves through the lifecycle. Entering Near or In View
 * queues a load, and reaching Outside or Exit Far queues an unload. Losing focus either marks the
 * view to reload next time or unloads it. The base class updates state and load priority first,
 * then the work is posted to the view so it runs later on the view's UI thread.
 */
package com.telmevia.brochure.galapagos.content.delegates;

import com.telmevia.brochure.galapagos.content.HtmlAssetView;
import com.telmevia.brochure.galapagos.content.LoadPriority;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;

public class HtmlAssetLifecycleDelegate extends ContentLifecycleDelegate
{
	private final HtmlAssetView _htmlAssetView;

	private final Object _loadContentLock = new Object();

	private Runnable _loadRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			_htmlAssetView.loadContent();
		}
	};

	private Runnable _unloadRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			_htmlAssetView.unloadContent();
		}
	};

	HtmlAssetLifecycleDelegate(HtmlAssetView view, LoadPriority.ContentType contentType)
	{
		super(view, contentType);
		_htmlAssetView = view;
	}

	@Override
	public void onInView()
	{
		super.onInView();
		DpsLog.d(DpsLogCategory.WEBVIEW, "onInView()");
		loadContent();
	}

	@Override
	public void onNear(int subPriority)
	{
		super.onNear(subPriority);
		DpsLog.d(DpsLogCategory.WEBVIEW, "onNear()");
		loadContent();
	}

	@Override
	public void onOutside()
	{
		super.onOutside();
		DpsLog.d(DpsLogCategory.WEBVIEW, "onOutside()");
		unloadContent();
	}

	@Override
	public void onExitFar()
	{
		super.onExitFar();
		DpsLog.d(DpsLogCategory.WEBVIEW, "onExitFar()");
		unloadContent();
	}

	@Override
	public void onUnfocus()
	{
		super.onUnfocus();
		DpsLog.d(DpsLogCategory.WEBVIEW, "onUnfocus()");

		// if within viewable range reload content next time instead of immediately
		if (_state.ordinal() > LifecycleState.OUTSIDE.ordinal())
		{
			// This branch is reached for FAR, NEAR or IN_VIEW, whose ordinals come after OUTSIDE.
			// OUTSIDE and EXIT_FAR fall through to the unload branch.
			_htmlAssetView.forceNextReload();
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
	 * Cancels any queued load or unload before posting, so only the latest request stays pending.
	 * For example, onNear followed quickly by onOutside leaves only the unload. The lock keeps the
	 * remove and post steps of two threads from interleaving.
	 */
	private void postExclusively(Runnable runnable)
	{
		synchronized (_loadContentLock)
		{
			removeSupercededCallbacks();
			_htmlAssetView.post(runnable);
		}
	}

	private void removeSupercededCallbacks()
	{
		_htmlAssetView.removeCallbacks(_unloadRunnable);
		_htmlAssetView.removeCallbacks(_loadRunnable);
	}
}
