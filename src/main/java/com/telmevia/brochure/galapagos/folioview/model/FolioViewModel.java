package com.telmevia.brochure.galapagos.folioview.model;

import com.telmevia.brochure.galapagos.content.overlays.binding.OverlayBindingActionService;
import com.telmevia.brochure.galapagos.foliomodel.Overlay;
import com.telmevia.brochure.galapagos.foliomodel.SupportedOrientations;
import com.telmevia.brochure.galapagos.foliomodel.VideoOverlay;
import com.telmevia.brochure.galapagos.model.Article;
import com.telmevia.brochure.galapagos.model.Folio;
import com.telmevia.brochure.galapagos.model.Orientation;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * This class is responsible for tracking information that all overlay views need to properly encode state. Things like, current
 * folio, current overlays, current fullscreen state, orientation.
 * 
 */
@Singleton
@ThreadSafe
public class FolioViewModel {

    /**
     * Constant that nothing in this class reads.
     */
    private static final boolean ENABLE_ROTATION = true;

    /**
     * Holds the current folio.
     */
    @GuardedBy("this")
    private volatile Folio _currentFolio = null;

    /**
     * Holds the current folio anchor scale.
     */
    @GuardedBy("this")
    private volatile float _currentFolioAnchorScale = 1;

    /**
     * Holds the current orientation for this Folio
     */
    @GuardedBy("this")
    private volatile Orientation _currentOrientation = null;

    /**
     * Holds all overlay viewmodels for all articles in the folio. These are mapped from Overlay models to ContentViewModels.
     */
    @GuardedBy("_currentOverlays")
    private final Map<Overlay, ContentViewModel<?>> _currentOverlays = new HashMap<Overlay, ContentViewModel<?>>();

    /**
     * Holds the fullscreen video viewmodel.
     */
    @GuardedBy("this")
    private VideoOverlayViewModel _fullscreenVideoOverlay = null;

    /**
     * Service that is told about the current folio.
     */
    private OverlayBindingActionService _bindingService;

    @Inject
    public FolioViewModel(final OverlayBindingActionService boundService) {
        _bindingService = boundService;
    }

    /**
     * Sets the current folio.
     * 
     * @param currentFolio
     *            the currentFolio to set
     */
    public synchronized void setCurrentFolio(final Folio currentFolio) {
        // The binding service is updated before the overlay cache is cleared, and it is updated
        // even when the same folio is set again.
        _bindingService.setCurrentFolio(currentFolio);

        // Lock order here is this, then _currentOverlays; any code that takes both must use the
        // same order to avoid deadlock.
        synchronized (_currentOverlays) {
            // Setting the same folio again keeps the listeners and cached view models; the first
            // folio set, while the current folio is null, also clears nothing.
            if (getCurrentFolio() != null && getCurrentFolio() != currentFolio) {
                // Drops all listeners on the old folio and its articles, so views bound to it stop
                // receiving scroll updates.
                getCurrentFolio().getScrollPositionChangedSignal().removeAll();
                for (Article a : getCurrentFolio().getArticles()) {
                    a.getScrollPositionChangedSignal().removeAll();
                }
                _currentOverlays.clear();
            }
        }

        _currentFolio = currentFolio;
        // The anchor scale resets to 1 on every set, including when the same folio is set again.
        _currentFolioAnchorScale = 1;
    }

    public synchronized Folio getCurrentFolio() {
        return _currentFolio;
    }

    public synchronized void setCurrentFolioAnchorScale(final float currentFolioAnchorScale) {
        _currentFolioAnchorScale = currentFolioAnchorScale;
    }

    public synchronized float getCurrentFolioAnchorScale() {
        return _currentFolioAnchorScale;
    }

    /**
     * @param currentOrientation
     *            the currentOrientation to set
     */
    public synchronized void setCurrentOrientation(final Orientation currentOrientation) {
        _currentOrientation = currentOrientation;
    }

    /**
     * @return the currentOrientation
     */
    public synchronized Orientation getCurrentOrientation() {
        return _currentOrientation;
    }

    /**
     * Retrieves the appropriate view model for the given overlay.
     * 
     * @param overlay
     *            the overlay in question
     * @param article
     *            the article that contains that overlay
     * @return the view model if supported, else null if no such supported overlay type exists.
     */
    public ContentViewModel<?> getOverlay(final Overlay overlay, Article article) {
        // Uses its own monitor rather than this, so overlay lookups do not block while folio
        // getters or setters run.
        ContentViewModel<?> vm = null;
        synchronized (_currentOverlays) {
            vm = _currentOverlays.get(overlay);

            if (vm == null) {
                // Only video overlays get a view model; any other type yields null and is not
                // cached, so the same null comes back on every call.
                if (overlay instanceof VideoOverlay) {
                    // The article passed on first lookup is bound for good; later calls for the
                    // same overlay return the cached model whatever article they pass.
                    vm = new VideoOverlayViewModel((VideoOverlay) overlay, article);
                    _currentOverlays.put(overlay, vm);
                }
            }
        }

        return vm;
    }

    /**
     * Removes given overlay from our cache.
     * 
     * @param overlay
     *            the overlay to remove
     */
    public void removeOverlay(final Overlay overlay) {
        synchronized (_currentOverlays) {
            _currentOverlays.remove(overlay);
        }
    }

    /**
     * Sets backing fullscreen video overlay.
     * 
     * @param videoOverlay
     *            the video overlay to set as fullscreen, if null - no video in fullscreen.
     */
    public synchronized void setFullscreenVideoOverlay(final VideoOverlayViewModel videoOverlay) {
        _fullscreenVideoOverlay = videoOverlay;
    }

    /**
     * Retrieves current fullscreen video overlay we may have.
     * 
     * @return the fullscreen video overlay, or null if there is none
     */
    public synchronized VideoOverlayViewModel getFullscreenVideoOverlay() {

        return _fullscreenVideoOverlay;
    }

    public SupportedOrientations getOrientationToRequest() {
        // Reads the field without locking and throws NullPointerException if no folio has been
        // set.
        return _currentFolio.getSupportedOrientations();
    }

}
