/*
 * Parses a folio's articles one at a time on the operation's thread, in an order centred on the
 * article the reader is looking at. doWork builds a priority queue from the folio's articles and
 * polls it. For each article that can be parsed now it runs an ArticleParse. Articles that cannot
 * are parked in _needToBeInstalled with a signal handler that re-queues them when their download
 * or state-changing operation changes. The handlers share _articleQueue, _needToReprioritize and
 * _currentArticleIndex with the loop under _lock and wake it with notify, and a scroll focus
 * change makes the loop rebuild the queue around the new index.
 */
package com.telmevia.brochure.galapagos.library.operation;

import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.model.Article;
import com.telmevia.brochure.galapagos.model.Folio;
import com.telmevia.brochure.galapagos.model.PropertyChange;
import com.telmevia.brochure.galapagos.model.ScrollPosition;
import com.telmevia.brochure.galapagos.signal.ChangeSignalMessage;
import com.telmevia.brochure.galapagos.signal.Signal;
import com.telmevia.brochure.galapagos.signal.collection.SignalingList;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.PriorityBlockingQueue;

import javax.inject.Inject;

import net.jcip.annotations.GuardedBy;

public class FolioParse extends Operation<FolioParse.Progress> {
	
	@Inject
	OperationFactory _operationFactory;
	
	/**
	 * Monitor guarding the queue reference, the reprioritize flag and the current index; the loop
	 * waits on it when the queue is empty, and the handlers, cancel and suspend notify it.
	 */
	private final Object 						_lock					= new Object();
	@GuardedBy("_lock")
	private boolean 							_needToReprioritize 	= false;
	/**
	 * Null until doWork builds it, and replaced by a new heap on each reprioritization; the
	 * handlers read the field on every dispatch, so they add to whichever heap is current.
	 */
	PriorityBlockingQueue<Article> 				_articleQueue 			= null;
	/**
	 * Articles waiting on a signal before they can be parsed; while it is non-empty the loop keeps
	 * running and blocks even with an empty queue, and the finally block detaches the handlers of
	 * whatever is left.
	 */
	private Set<Article> 						_needToBeInstalled 		= Collections.synchronizedSet(new HashSet<Article>());

    /**
     * Distance from the current article, inclusive, within which articles rank ahead of the rest;
     * with current index 5 the window covers indices 2 to 8.
     */
    private static final int ARTICLE_PRIORITY_WINDOW_SIZE = 3;

	private final Folio							_folio;
	/**
	 * Focus index the queue is ordered around; it starts as the constructor argument and is then
	 * updated by _folioChangeHandler.
	 */
	@GuardedBy("_lock")
	private volatile int						_currentArticleIndex;

	/**
	 * articleIndex is the article to parse first; an out-of-range value falls back to 0 when the
	 * queue is built.
	 */
	public FolioParse(Folio folio, int articleIndex) {
		super(false);
		
		_isPausable = false;
		_isCancelable = true;
		_isDeterminate = true;
		
		_folio = folio;
		_currentArticleIndex = articleIndex;
	}

	@Override
	public void postConstruct() {
		super.postConstruct();
		setOwner(_folio);
	}
	
	public String getFolioId() {
		return _folio.getId();
	}
	
	/**
	 * Only records the new focus and sets the flag; the rebuild itself happens at the top of the
	 * loop's next pass, on the loop's own thread.
	 */
	private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _folioChangeHandler = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {

		@Override
		public void onDispatch(ChangeSignalMessage<ScrollPosition> message) {
			int newCurrentIndex = message.getNewValue().getFocusIndex();
			synchronized (_lock) {
				if (_currentArticleIndex != newCurrentIndex) {
					_needToReprioritize = true;
					_currentArticleIndex = newCurrentIndex;
				}
			}
		}
	};
	
	/**
	 * Reacts only to changes of currentStateChangingOperation. If the article is then installed or
	 * ready, it is queued, detached and the loop woken; otherwise the handler stays attached for
	 * the next change.
	 */
	private final Signal.Handler<List<PropertyChange<Article>>> _changeHandler = new Signal.Handler<List<PropertyChange<Article>>>() {

		@Override
		public void onDispatch(List<PropertyChange<Article>> changes) {
			for (PropertyChange<Article> c : changes) {
				if (c.getPropertyName().equals("currentStateChangingOperation")) {
					
					/*
					 * A subset of the articles that were previously
					 * unparseable may now be parsable.  We determine which ones
					 * and add them to the work queue.
					 */
					
					Article a = c.getChangedObject();
					if (a.isInstalled() || a.isReadyToBeParsed()) {
						synchronized (_lock) {
							_articleQueue.add(a);
							removeSignalHandler(a);
							_lock.notify();
						}
					}					
				}
			}
		}
	};
	
	/**
	 * Attached with addOnce to a PartDownload's removed signal; the article is taken from that
	 * operation's owner.
	 */
	private Signal.Handler<Operation<PartDownload.Progress>> _partDownloadDoneHandler = new Signal.Handler<Operation<PartDownload.Progress>>() {

		@Override
		public void onDispatch(Operation<PartDownload.Progress> arg) {
			Article a = (Article)arg.getOwner();
			// Queued even when the part download failed, so the loop looks at the article again
			// and waits for the section's next download of it.
			synchronized (_lock) {
				_articleQueue.add(a);
				removeSignalHandler(a);
				_lock.notify();
			}
		}
	};

	@Override
	public void doWork() throws Throwable {
		final boolean isRightToLeft = _folio.isRightBinding();
		
		synchronized (_lock) {
			_articleQueue = buildPrioritizedArticleList(_folio.getArticles(), _currentArticleIndex, isRightToLeft);
		}
		// buildPrioritizedArticleList returns null only for a folio with no articles.
		if (_articleQueue == null) {
			DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "Folio parse with no articles is meaningless. Aborting.");
			return;
		}

		try {
			// Attached only once the queue exists, and removed in the finally block.
			_folio.getScrollPositionChangedSignal().add(_folioChangeHandler);			
			DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "LazyFolios: Starting parse of %d articles, current article index = %d", _articleQueue.size(), _currentArticleIndex);	

			// Once the loop has had to wait, the queue is no longer reprioritized
			boolean goingToBlock = false;
			// Runs until nothing is queued and no article is waiting on a signal.
			while (!_articleQueue.isEmpty() || !_needToBeInstalled.isEmpty()) {

				// Called at the start of every pass; the catch below logs CancellationException
				// and SuspensionException before rethrowing them.
				checkForInterruption(true);

				synchronized (_lock) {
					if (_needToReprioritize) {				
						_needToReprioritize = false;
						// Once the loop has blocked, the flag is only cleared, and a queue of zero
						// or one article has nothing to reorder; in both cases continue restarts
						// the pass.
						if (goingToBlock || _articleQueue.size() <= 1) {
							continue;
						}
						DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "LazyFolios: Reprioritizing parse of %d articles, current article index = %d", _articleQueue.size(), _currentArticleIndex);	
						// The new heap holds the same articles, ordered around the new focus
						// index.
						_articleQueue = reprioritizeArticleList(_articleQueue, _currentArticleIndex, isRightToLeft);
					}
				}

				// poll does not block; null means every remaining article is waiting on a signal.
				Article a = _articleQueue.poll();
				if (a == null) {
					goingToBlock = true;
					synchronized (_lock) {
						// Waits while the queue is empty and the operation is still ACTIVE; cancel
						// and suspend notify the lock, so a state change ends the wait and the
						// next pass reaches checkForInterruption.
						while (_articleQueue.size() == 0 && getState().equals(OperationState.ACTIVE)) {
							_lock.wait();
						}
					}
					continue;
				}

				// Already parsed, so the article is dropped.
				if (a.isArticleManifestLoaded()) {
					continue;
				}

				// Parsed now only when the article has its content and a new state-changing
				// operation may start; otherwise it falls through to wait on a signal.
				if (a.isInstalled() || a.isReadyToBeParsed()) {
					if (a.isNewStateChangingOperationAllowed()) {						
						parseArticle(a);
						continue;
					}
				}

				// Parks the article in _needToBeInstalled and attaches the handler that will
				// re-queue it.
				addSignalHandler(a);
				// Check again in case the article became parseable while the handler was being added
				if (a.isInstalled() || a.isReadyToBeParsed()) {
					if (a.isNewStateChangingOperationAllowed()) {						
						removeSignalHandler(a);
						parseArticle(a);
					}
				}

			}
		} 
		catch (Throwable t) {
			if (t instanceof CancellationException) {
				DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "FolioParse operation cancaled.");
			}
			else if (t instanceof Operation.SuspensionException) {
				DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "FolioParse operation suspended.");
			}
			throw t;
		}
		finally {
			// Detaches every handler this run attached, on every exit path, so later signals do
			// not re-queue articles into this finished operation.
			_folio.getScrollPositionChangedSignal().remove(_folioChangeHandler);
			synchronized (_lock) {
				for (Article a : _needToBeInstalled) {
					// The handler kind is chosen the same way addSignalHandler chose it, from the
					// article's current state-changing operation.
					Operation op = a.getCurrentStateChangingOperation();

					if (op instanceof PartDownload) {
						((PartDownload) op).getRemovedSignal().remove(_partDownloadDoneHandler);
					}
					else {
						a.getChangedSignal().remove(_changeHandler);
					}
				}				
				_needToBeInstalled.clear();
			}
		}

		DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "LazyFolios: All done.");

	}
	
	@Override
	public boolean cancel() {
		// Wakes a loop blocked in doWork so it sees the state is no longer ACTIVE instead of
		// waiting for an article.
		boolean canceled = super.cancel();
		if (canceled) {
			synchronized(_lock) {
				_lock.notify();
			}
		}
		return canceled;
	}
	
	@Override
	public boolean suspend() {
		// Same wake-up as in cancel, done after a successful suspend.
		boolean suspended = super.suspend();
		if (suspended) {
			synchronized(_lock) {
				_lock.notify();
			}
		}
		return suspended;
	}
	
	/**
	 * Runs ArticleParse synchronously on this thread. Its failure is rethrown and ends the whole
	 * folio parse, as does an article whose orientations differ from the folio's. Progress is
	 * reported once for each parsed article.
	 */
	private void parseArticle(Article a) throws Throwable {	
		DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "LazyFolios: About to parse %d (%s)", a.getIndex(), a.getId());	
		ArticleParse op = _operationFactory.createArticleParse(a, _folio.isRightBinding());
		op.run();
		Throwable t = op.getThrowable();
		if (t != null) {
			throw t;
		}
		if (_folio.getSupportedOrientations() != a.getOrientations()) {
			throw new IllegalStateException("Folio contains articles that do not support all of the folio's orientations!");
		}	
		updateProgress(new Progress(a));
	}

	/**
	 * A PartDownload in progress is waited on once, through its removed signal; in any other case
	 * the handler listens to every change of the article.
	 */
	private void addSignalHandler(Article a) {
		_needToBeInstalled.add(a);
		Operation op = a.getCurrentStateChangingOperation();
		if (op instanceof PartDownload) {
			((PartDownload) op).getRemovedSignal().addOnce(_partDownloadDoneHandler);				
		}
		else {
			a.getChangedSignal().add(_changeHandler);
		}
	}

	/**
	 * Detaches only the change handler; the PartDownload handler was attached with addOnce.
	 */
	private void removeSignalHandler(Article a) {
		_needToBeInstalled.remove(a);
		a.getChangedSignal().remove(_changeHandler);
	}

	/* 
	 * Order of priority is as follows:
	 * 		1) Current article
	 * 		2) Priority window around the current article (only when the current index is above 0)
	 * 			a) right-to-left: previous before next, then by distance
	 * 			b) left-to-right: next before previous, then by distance
	 * 		3) Remaining articles: later ones before earlier ones
	 * 			a) right-to-left: farther first
	 * 			b) left-to-right: closer first
	 * 
	 */
	static PriorityBlockingQueue<Article> buildPrioritizedArticleList(SignalingList<Article> sl, int currentIndex, boolean isRightToLeft) {

		// An empty list returns null, since a PriorityBlockingQueue needs an initial capacity of
		// at least 1; doWork treats null as nothing to do.
		int numArticles = sl.size();
		if (numArticles < 1) {
			return null;
		}

		// An out-of-range index, such as 12 in a 10-article folio, falls back to 0, which also
		// turns off the priority window.
		if (currentIndex < 0 || currentIndex >= numArticles) {
			currentIndex = 0;
		}

		WindowThenRemainderOrder w = new WindowThenRemainderOrder(currentIndex, isRightToLeft);					
		PriorityBlockingQueue<Article> h = new PriorityBlockingQueue<Article>(numArticles, w);
		for (int i = 0; i < numArticles; ++i) {
			h.add(sl.get(i));
		}
		return h;
	}

	/**
	 * Moves every element into a new heap that uses a comparator for the new focus, leaving
	 * originalQueue empty; doWork calls it only with more than one element, which keeps the
	 * capacity valid.
	 */
	static PriorityBlockingQueue<Article> reprioritizeArticleList(PriorityBlockingQueue<Article> originalQueue, int currentIndex, boolean isRightToLeft) {
		int numArticles = originalQueue.size();
		WindowThenRemainderOrder w = new WindowThenRemainderOrder(currentIndex, isRightToLeft);					
		PriorityBlockingQueue<Article> newHeap = new PriorityBlockingQueue<Article>(numArticles, w);
		originalQueue.drainTo(newHeap);
		return newHeap;
	}

	/**
	 * With current index 5 and articles 0 to 11, left-to-right order is 5, 6, 7, 8, 4, 3, 2, 9,
	 * 10, 11, 1, 0, and right-to-left order is 5, 4, 3, 2, 6, 7, 8, 11, 10, 9, 0, 1.
	 */
	private static final class WindowThenRemainderOrder implements Comparator<Article> {

		final int _initialArticleIndex;
		final boolean _isRightToLeft;

		WindowThenRemainderOrder(int initialArticleIndex, boolean isRightToLeft) {
			_initialArticleIndex = initialArticleIndex;
			_isRightToLeft = isRightToLeft;
		}

		public int compare(Article a, Article b) {
			if (_initialArticleIndex == a.getIndex()) {
				// This is the current article, so we place it first.
				return -1;
			}
			if (_initialArticleIndex == b.getIndex()) {
				return 1;
			}

			int aIndex = a.getIndex();
			int bIndex = b.getIndex();
			int aDist = Math.abs(aIndex - _initialArticleIndex);
			int bDist = Math.abs(bIndex - _initialArticleIndex);

			// The priority window applies only when the current article is not the first
			final boolean a_isAfterCurrentArticle = aIndex > _initialArticleIndex;
			final boolean b_isAfterCurrentArticle = bIndex > _initialArticleIndex;
			final boolean isInPriorityWindow = _initialArticleIndex > 0;				
			final boolean a_isInPriorityWindow = aDist <= ARTICLE_PRIORITY_WINDOW_SIZE;
			final boolean b_isInPriorityWindow = bDist <= ARTICLE_PRIORITY_WINDOW_SIZE;
			if (isInPriorityWindow) {
				if (a_isInPriorityWindow) {
					if (b_isInPriorityWindow) {
						// Both in window
						if (a_isAfterCurrentArticle != b_isAfterCurrentArticle) {
							if (_isRightToLeft) {
								return a_isAfterCurrentArticle ? 1 : -1;
							}
							else {
								return a_isAfterCurrentArticle ? -1 : 1;						}
						}
						if (aDist < bDist) {
							return -1;
						}
						return 1;
					}
					else {
						// b not in window, a is
						return -1;
					}
				}
				else {					
					if (b_isInPriorityWindow) {
						// a not in window, b is
						return 1;
					}
				}
			}

			// Outside the window, articles after the current one come first
			if (a_isAfterCurrentArticle && !b_isAfterCurrentArticle) {
				return -1;
			}
			else if (!a_isAfterCurrentArticle && b_isAfterCurrentArticle) {
				return 1;
			}

			// Either both are after, or both are before
			if (_isRightToLeft) {
				// Right-to-left ranks the farther article first, so with focus 0 the order runs
				// n-1, n-2 down to 1.
				return aDist < bDist ? 1 : -1;
			}
			return aDist < bDist ? -1 : 1;
		}
	}
	
	/**
	 * Progress value reported after each article parse, carrying the article that was just parsed.
	 */
	public static final class Progress {
		
		private Article _article;
		
		Progress(Article article) {
			_article = article;
		}
		
		public Article getArticle() {
			return _article;
		}
	}
}
