package com.telmevia.brochure.galapagos.folioview.controller;

import com.telmevia.brochure.galapagos.model.Article;
import com.telmevia.brochure.galapagos.model.Folio;
import com.telmevia.brochure.galapagos.model.ScrollPosition;
import com.telmevia.brochure.galapagos.signal.ChangeSignalMessage;
import com.telmevia.brochure.galapagos.signal.Signal;
import com.telmevia.brochure.galapagos.signal.SignalFactory;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The reading positions of one folio that jumps left behind. When the NavigationController moves
 * the folio to another article (a link or the table of contents), the folio position and the
 * position within the article that was left are saved; going back restores the last one saved.
 */
public class FolioBackStackManager {

    /**
     * One saved jump. The article position is read when the folio leaves the article, so going
     * back restores where the reader was in it, not just which article.
     */
    private static final class SavedPosition {
        final ScrollPosition folioPosition;
        final Article article;
        final ScrollPosition articlePosition;

        SavedPosition(ScrollPosition folioPosition, Article article, ScrollPosition articlePosition) {
            this.folioPosition = folioPosition;
            this.article = article;
            this.articlePosition = articlePosition;
        }
    }

    private final Folio _folio;
    private final Deque<SavedPosition> _savedPositions = new ArrayDeque<SavedPosition>();
    private final SignalFactory.SignalImpl<Void> _newPositionSavedSignal;
    private final SignalFactory.SignalImpl<Void> _navigatedBackSignal;

    private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _positionChangedHandler = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
        @Override
        public void onDispatch(ChangeSignalMessage<ScrollPosition> message) {
            // Only jumps made by a NavigationController that change the focused article are saved.
            // Scrolling within one article, or moves sent by anything else, leave the stack alone.
            ScrollPosition oldPosition = message.getOldValue();
            // The first placement of a right-bound folio moves from BEGINNING to its last
            // article; that is no reading position.
            if (message.getSender() instanceof NavigationController
                    && oldPosition.getFocusIndex() != message.getNewValue().getFocusIndex()
                    && !(oldPosition.equals(ScrollPosition.BEGINNING) && _folio.isRightBinding())) {
                // The article that was left is looked up by the old focus index, before any later
                // scrolling in it can change its position.
                Article article = _folio.getArticles().get(oldPosition.getFocusIndex());
                // The deque is guarded by this object's monitor. The signal is dispatched after
                // the lock is released.
                synchronized (FolioBackStackManager.this) {
                    _savedPositions.push(new SavedPosition(oldPosition, article, article.getScrollPosition()));
                }
                _newPositionSavedSignal.dispatch(null);
            }
        }
    };

    FolioBackStackManager(Folio folio, SignalFactory signalFactory) {
        _folio = folio;
        _newPositionSavedSignal = signalFactory.createSignal();
        _navigatedBackSignal = signalFactory.createSignal();
        _folio.getScrollPositionChangedSignal().add(_positionChangedHandler);
    }

    /**
     * Restores the article position, then the folio position, of the last saved entry. Does
     * nothing when none is saved.
     */
    public void goBackToLastSavedLocation() {
        SavedPosition savedPosition;
        synchronized (this) {
            // push adds at the head and poll takes from it, so the last saved entry comes back
            // first. poll gives null on an empty deque.
            savedPosition = _savedPositions.poll();
        }
        if (savedPosition != null) {
            savedPosition.article.setScrollPosition(savedPosition.articlePosition, this, true);
            // The sender is this manager, not a NavigationController, so the handler saves no new
            // entry for this move.
            _folio.setScrollPosition(savedPosition.folioPosition, this, true);
            _navigatedBackSignal.dispatch(null);
        }
    }

    public synchronized boolean canGoToPreviousReadingPosition() {
        return !_savedPositions.isEmpty();
    }

    public Signal<Void> getNewPositionSavedSignal() {
        return _newPositionSavedSignal;
    }

    public Signal<Void> getNavigatedBackSignal() {
        return _navigatedBackSignal;
    }
}
