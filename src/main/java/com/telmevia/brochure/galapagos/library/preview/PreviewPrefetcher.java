package com.telmevia.brochure.galapagos.library.preview;

import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.model.Folio;
import com.telmevia.brochure.galapagos.model.Orientation;
import com.telmevia.brochure.galapagos.signal.SignalFactory;
import com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import net.jcip.annotations.GuardedBy;

/**
 * Fills one preview cache for a list of folios. On a background thread it trims the cache to the
 * folios, then requests from the FolioPreviewProvider every preview that the cache lacks: first
 * those in the overriding orientation for every folio in list order, then those in the other
 * orientation. An orientation whose width is not above 0 is skipped. The requests get ever lower
 * priorities from the generator. Storing the loaded previews in the cache is left to the
 * provider.
 */
class PreviewPrefetcher {

	private final PreviewCache _cache;
	private final FolioPreviewProvider _provider;
	private final PreviewLoadPriority.PreviewLoadPriorityGenerator _priorityGenerator;
	private final int _portraitWidth;
	private final int _landscapeWidth;
	private final List<Folio> _folios;
	private final Orientation _overridingOrientation;
	private final BackgroundExecutor _executor;

	@GuardedBy("this") private boolean _cancelled = false;
	@GuardedBy("this") private FutureTask<Void> _prefetchTask = null;
	/** Every request this prefetcher made, so cancel can withdraw them **/
	@GuardedBy("this") private final List<FolioPreviewProvider.RequestFuture> _futures =
			new ArrayList<FolioPreviewProvider.RequestFuture>();

	/**
	 * The signal factory is accepted to match the dependency factory; this class needs none.
	 */
	PreviewPrefetcher(PreviewCache cache, FolioPreviewProvider provider,
	                  PreviewLoadPriority.PreviewLoadPriorityGenerator priorityGenerator,
	                  int portraitWidth, int landscapeWidth, List<Folio> folios,
	                  Orientation overridingOrientation, SignalFactory signalFactory,
	                  BackgroundExecutor executor) {
		_cache = cache;
		_provider = provider;
		_priorityGenerator = priorityGenerator;
		_portraitWidth = portraitWidth;
		_landscapeWidth = landscapeWidth;
		_folios = folios;
		_overridingOrientation = overridingOrientation;
		_executor = executor;
	}

	/**
	 * Starts prefetching in the background. Does nothing if already started or cancelled.
	 */
	public synchronized void start() {
		// A cancelled prefetcher can never be started; a new instance is needed.
		if (_cancelled || _prefetchTask != null) {
			return;
		}
		_prefetchTask = new FutureTask<Void>(new Callable<Void>() {
			@Override
			public Void call() throws InterruptedException {
				prefetch();
				return null;
			}
		});
		_executor.execute(_prefetchTask);
	}

	/**
	 * Stops prefetching and cancels the requests made so far. May be called at any time, also
	 * more than once and before start.
	 */
	public void cancel() {
		List<FolioPreviewProvider.RequestFuture> futures;
		synchronized (this) {
			_cancelled = true;
			if (_prefetchTask != null) {
				// Interrupts the prefetch thread; prefetch also checks _cancelled under this lock,
				// so a request made before the interrupt lands is still caught.
				_prefetchTask.cancel(true);
			}
			futures = new ArrayList<FolioPreviewProvider.RequestFuture>(_futures);
			_futures.clear();
		}
		// Cancelled outside the lock: cancelling makes the provider withdraw the request at once.
		for (FolioPreviewProvider.RequestFuture future : futures) {
			future.cancel(true);
		}
	}

	private void prefetch() throws InterruptedException {
		// Trims first so previews of folios no longer listed are dropped before any new ones are
		// requested.
		_cache.trimCache(_folios);

		Orientation otherOrientation = _overridingOrientation == Orientation.PORTRAIT ?
		                               Orientation.LANDSCAPE : Orientation.PORTRAIT;
		for (Orientation orientation : new Orientation[] {_overridingOrientation, otherOrientation}) {
			int width = orientation == Orientation.PORTRAIT ? _portraitWidth : _landscapeWidth;
			// A width of 0 or less skips the whole orientation.
			if (width <= 0) {
				continue;
			}
			// Iterates over a copy so that changes to the caller's list cannot break the loop.
			for (Folio folio : new ArrayList<Folio>(_folios)) {
				PreviewDescriptor descriptor = new PreviewDescriptor(folio, orientation, width);
				if (_cache.isCached(descriptor)) {
					continue;
				}
				FolioPreviewProvider.RequestFuture future =
						_provider.getPreviewFuture(descriptor, _priorityGenerator.getNext());
				synchronized (this) {
					// Checked together with the add under one lock: either cancel sees this future
					// in _futures, or the loop stops here without submitting it.
					if (_cancelled) {
						return;
					}
					_futures.add(future);
				}
				// Submitted outside the lock, since a preview found in memory completes the request
				// on this thread.
				_provider.submit(future);
				DpsLog.v(DpsLogCategory.PREVIEW_IMAGES, "[Prefetcher] [%s] Requested.", descriptor);
			}
		}
	}
}
