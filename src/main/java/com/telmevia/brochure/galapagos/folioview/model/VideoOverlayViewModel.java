package com.telmevia.brochure.galapagos.folioview.model;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.analytics.overlays.VideoOverlayTracker;
import com.telmevia.brochure.galapagos.content.overlays.CustomVideoView;
import com.telmevia.brochure.galapagos.foliomodel.VideoOverlay;
import com.telmevia.brochure.galapagos.model.Article;
import com.telmevia.brochure.galapagos.signal.SignalFactory;

public class VideoOverlayViewModel extends ContentViewModel<VideoOverlay> {

    /**
     * The current backing video seek position.
     */
    private int _seekTime = 0;

    /**
     * Whether or not the video is currently playing.
     */
    private boolean _isPlaying = false;

    /**
     * The last seek time after which playback finished
     */
    private int _finishedPlayingSeekTime = -1;

    /**
     * Field initialisers run after the superclass constructor, so _signalFactory has already been
     * injected here.
     */
    private final SignalFactory.SignalImpl<CustomVideoView> _seekTimeChangedSignal = _signalFactory.createSignal();
    private final SignalFactory.SignalImpl<Object> _isPlayingChangedSignal = _signalFactory.createSignal();

    private VideoOverlayTracker _tracker;

    /**
     * Creates a view model associated with the overlay given.
     * 
     * @param overlay
     *            the overlay associated to the view model
     * @param article
     *            the article that contains the overlay
     */
    public VideoOverlayViewModel(final VideoOverlay overlay, final Article article) {
        super(overlay, article);
        // A second injection pass targets this subclass's members; the base class fields were
        // injected in super.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _tracker = new VideoOverlayTracker(overlay, article);
    }

    /**
     * Retrieves the signal object that other components can register against to be notified when seek time changes.
     * 
     * @return the seek time changed signal
     */
    public SignalFactory.SignalImpl<CustomVideoView> getSeekTimeChangedSignal() {
        return _seekTimeChangedSignal;
    }

    /**
     * Sets the seek time for the video overlay.
     * 
     * @param seekTime
     *            the time to set
     * @param sender
     *            the CustomVideoView originating this event
     * @param dispatchChange
     *            Indicates whether a change dispatch should happen.
     */
    public void setSeekTime(final int seekTime, final CustomVideoView sender, final DispatchChange dispatchChange) {
        // The lock covers only the write; the dispatch below runs without it, so listeners may see
        // a later value if another thread writes in between.
        _writeLock.lock();
        try {
            _seekTime = seekTime;
        } finally {
            _writeLock.unlock();
        }

        // NO lets a caller update the stored time without notifying listeners, for example when
        // the change came from the view itself.
        if (dispatchChange == DispatchChange.YES) {
            // Dispatch change.
            _seekTimeChangedSignal.dispatch(sender);
        }
    }

    /**
     * Gets the seek time for the video overlay.
     * 
     * @return the associated backing seek time
     */
    public int getSeekTime() {
        _readLock.lock();
        try {
            return _seekTime;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Retrieves the signal object that other components can register against to be notified when playing state changes.
     * 
     * @return the is playing changed signal
     */
    public SignalFactory.SignalImpl<Object> getIsPlayingChangedSignal() {
        return _isPlayingChangedSignal;
    }

    /**
     * Sets whether or not the video is playing.
     * 
     * @param isPlaying
     *            the isPlaying value
     * @param sender
     *            the object originating this event
     * @param dispatchChange
     *            Indicates whether a change dispatch should happen.
     */
    public void setPlaying(final boolean isPlaying, final Object sender, final DispatchChange dispatchChange) {
        _writeLock.lock();
        try {
            _isPlaying = isPlaying;
        } finally {
            _writeLock.unlock();
        }

        if (dispatchChange == DispatchChange.YES) {
            _isPlayingChangedSignal.dispatch(sender);
        }
    }

    /**
     * Gets whether or not the video is playing.
     * 
     * @return whether or not the video is playing
     */
    public boolean isPlaying() {
        _readLock.lock();
        try {
            return _isPlaying;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Called when we finish playing a video overlay, then remember the time this happens.
     * 
     * @param seekTime
     *            the seekTime at which the overlay finished playing.
     */
    public void setFinishedSeekTime(final int seekTime) {
        // Written and read without the lock, unlike seek time and playing state.
        _finishedPlayingSeekTime = seekTime;
    }

    /**
     * Retrieves the seek time when the video was finished playing, or -1 if it has not been set.
     * 
     * @return the seek time at which the video has finished playing the last time
     */
    public int getFinishedSeekTime() {
        return _finishedPlayingSeekTime;
    }

    @Override
    public void reset() {
        // Clears playing state and seek time without dispatching either signal, and leaves the
        // finished seek time as it was.
        _writeLock.lock();
        try {
            _isPlaying = false;
            _seekTime = 0;
        } finally {
            _writeLock.unlock();
        }
    }

    /**
     * @return the tracker
     */
    public VideoOverlayTracker getTracker() {
        return _tracker;
    }
}
