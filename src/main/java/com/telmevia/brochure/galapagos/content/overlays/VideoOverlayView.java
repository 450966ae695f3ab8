/*
 * Shows a video overlay inside an article page, either playing in place through a CustomVideoView
 * with CustomVideoControls when playInContext is set, or handing off to a fullscreen activity. An
 * OverlayLifecycleDelegate drives loading: near and in-view states prepare the view and subscribe
 * to view-model signals, leaving far range unloads it, and losing focus resets playback. Taps,
 * control clicks, bound overlay actions and view-model changes all go through _playDelegate, whose
 * overrides post the matching private method to the UI thread once the base delegate accepts the
 * change. Seek time and playing state live in the shared VideoOverlayViewModel, and the handlers
 * ignore changes that this view's own video view sent. Views, starts, stops, pauses and resumes
 * are reported to the tracker.
 */
package com.telmevia.brochure.galapagos.content.overlays;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.R;
import com.telmevia.brochure.galapagos.analytics.overlays.ITrackableOverlay;
import com.telmevia.brochure.galapagos.analytics.overlays.OverlayTracker;
import com.telmevia.brochure.galapagos.analytics.overlays.VideoOverlayTracker;
import com.telmevia.brochure.galapagos.content.IPlayableContent;
import com.telmevia.brochure.galapagos.content.MediaPlaybackManager;
import com.telmevia.brochure.galapagos.content.delegates.ContentPlayDelegate;
import com.telmevia.brochure.galapagos.content.delegates.IContentLifecycle;
import com.telmevia.brochure.galapagos.content.delegates.IPlayable;
import com.telmevia.brochure.galapagos.content.overlays.binding.IOverlayActionTarget;
import com.telmevia.brochure.galapagos.content.overlays.binding.OverlayBindingActionService;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.foliomodel.Dimension;
import com.telmevia.brochure.galapagos.foliomodel.OnEventOverlayBinding;
import com.telmevia.brochure.galapagos.foliomodel.OverlayAction;
import com.telmevia.brochure.galapagos.foliomodel.PauseOverlayAction;
import com.telmevia.brochure.galapagos.foliomodel.StartOverlayAction;
import com.telmevia.brochure.galapagos.foliomodel.StopOverlayAction;
import com.telmevia.brochure.galapagos.foliomodel.VideoOverlay;
import com.telmevia.brochure.galapagos.folioview.gesture.FolioViewGestureDetector;
import com.telmevia.brochure.galapagos.folioview.gesture.HasOnDoubleTapListener;
import com.telmevia.brochure.galapagos.folioview.gesture.HasOnGestureListener;
import com.telmevia.brochure.galapagos.folioview.gesture.OnGestureListener;
import com.telmevia.brochure.galapagos.folioview.model.ContentViewModel;
import com.telmevia.brochure.galapagos.folioview.model.FolioViewModel;
import com.telmevia.brochure.galapagos.folioview.model.VideoOverlayViewModel;
import com.telmevia.brochure.galapagos.instantviewing.InstantViewingUtils;
import com.telmevia.brochure.galapagos.model.Article;
import com.telmevia.brochure.galapagos.model.Orientation;
import com.telmevia.brochure.galapagos.signal.Signal;
import com.telmevia.brochure.galapagos.signal.SignalFactory;
import com.telmevia.brochure.galapagos.utils.ActivityLifecycleService;
import com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor;
import com.telmevia.brochure.galapagos.utils.concurrent.ThreadUtils;

import javax.inject.Inject;

/**
 * Implements the video view, gesture and action-target callback interfaces itself, so
 * CustomVideoView, the gesture detector and the binding action service call straight back into
 * this instance.
 */
public class VideoOverlayView extends FrameLayout implements IPlayableContent, IOverlayView, IOverlayActionTarget, CustomVideoView.OnFinishedListener, CustomVideoView.OnReadyListener, CustomVideoView.OnErrorListener, HasOnGestureListener, HasOnDoubleTapListener, CustomVideoView.OnPlayStateChangeListener, ITrackableOverlay {

    private final Article _article;
    private final VideoOverlayViewModel _videoViewModel;
    private final Orientation _orientation;
    /**
     * Taken from the view model once in the constructor and shared by every tracking call below.
     */
    private final VideoOverlayTracker _tracker;

    /**
     * These fields are package-visible so the injection adapter can assign them, and they stay
     * null until the constructor's inject call.
     */
    @Inject SignalFactory _signalFactory;
    @Inject FolioViewGestureDetector _gestureDetector;
    @Inject FolioViewModel _folioViewModel;
    @Inject BackgroundExecutor _executor;
    @Inject MediaPlaybackManager _mediaManager;
    @Inject ThreadUtils _threadUtils;
    @Inject InstantViewingUtils _instantViewingUtils;

    /**
     * Looked up only when playInContext is true; most uses below are guarded by that same flag.
     */
    private CustomVideoView _videoView = null;
    private CustomVideoControls _videoControls = null;
    private View _videoContainer = null;
    /**
     * Keeps prepare from subscribing the handlers twice, since both onNear and onInView call it;
     * unload clears it after unsubscribing.
     */
    private boolean _listeningToViewModel = false;
    private final ContentPlayDelegate _playDelegate;
    /**
     * Holds the delegate of the latest start action. It is finished with done() in
     * onFinishedPlaying, or cancelled by a newer start, by play, by reset or by an error.
     */
    private ExecutionDelegate _currentExecutionDelegate = null;
    /**
     * Set by play and cleared by reset. It decides whether a tap toggles playback or starts it,
     * and whether onReady restores the view model's seek time.
     */
    private boolean _hasPlayedSinceLastReset = false;
    private final OverlayLifecycleDelegate _lifecycleDelegate;
    /**
     * True only while launchFullScreenActivity runs, so that release does not track a stop during
     * the handoff.
     */
    private boolean _launchingFullScreen = false;

    public VideoOverlayView(Context context, Article article, VideoOverlayViewModel videoOverlayViewModel, Orientation orientation, OverlayBindingActionService bindingActionService, ActivityLifecycleService activityLifecycleService) {
        super(context);

        _article = article;
        _videoViewModel = videoOverlayViewModel;
        _orientation = orientation;
        // Must come before initView, which calls _instantViewingUtils, and before the delegates
        // that capture _threadUtils and _executor.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _tracker = _videoViewModel.getTracker();

        // If no bounds exist for the orientation, initView returns early and the controls,
        // container and video view stay null.
        initView();

        if (_videoViewModel.model.contentDescriptionForAutomation != null) {
            setContentDescription(_videoViewModel.model.contentDescriptionForAutomation);
        }

        // Each override first lets the base delegate accept or refuse the state change, then posts
        // the real view work to the UI thread, so callers may be on any thread.
        _playDelegate = new ContentPlayDelegate() {
            @Override
            public boolean play() {
                // A fullscreen-only overlay (playInContext FALSE) proceeds even when the base
                // delegate refuses, so every request can launch the fullscreen activity again.
                if (super.play() || Boolean.FALSE.equals(_videoViewModel.model.playInContext)) {
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            VideoOverlayView.this.play();
                        }
                    });
                    return true;
                }
                return false;
            }

            @Override
            public boolean pause() {
                if (super.pause()) {
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            VideoOverlayView.this.pause();
                        }
                    });
                    return true;
                }
                return false;
            }

            @Override
            public void release() {
                // Unlike the other overrides, release always posts its view work without checking
                // an acceptance result.
                super.release();
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        VideoOverlayView.this.release();
                    }
                });
            }

            @Override
            public boolean reset() {
                if (super.reset()) {
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            VideoOverlayView.this.reset();
                        }
                    });
                    return true;
                }
                return false;
            }

            @Override
            public boolean changeVolume(float volume) {
                return super.changeVolume(volume);
            }
        };

        // The overlay's autoStart flag and delay go to the lifecycle delegate along with the
        // executor; the overrides tie loading and unloading to lifecycle transitions.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, bindingActionService, videoOverlayViewModel.model.autoStart, videoOverlayViewModel.model.autoStartDelay, _executor, activityLifecycleService) {
            @Override
            public void onNear(int timesCalled) {
                super.onNear(timesCalled);
                // Preparing while only near gives the subscriptions and display readiness a head
                // start before the overlay scrolls into view.
                prepare();
            }

            @Override
            public void onInView() {
                super.onInView();
                _tracker.trackView();
                prepare();
            }

            @Override
            public void onAutoStart() {
                // An automatic start is tracked with true and then takes the same play-delegate
                // path as a manual play.
                _tracker.trackStart(true);
                getPlayDelegate().play();
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                unload();
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();

                // Losing focus always rewinds and hides the video through the play delegate.
                getPlayDelegate().reset();

                // Handles this exit edge case:
                // IN_VIEW -> [prefetchNear|unload] -> UNFOCUS
                if (getLifecycleState().ordinal() < IContentLifecycle.LifecycleState.NEAR.ordinal()) {
                    // The ordinal test treats every LifecycleState declared before NEAR as out of
                    // range.
                    unload();
                }
            }
        };

        // A view model that is already marked playing starts playback at once; the posted play()
        // still returns early unless the overlay is IN_VIEW.
        if (_videoViewModel.isPlaying()) {
            getPlayDelegate().play();
        }
    }

    private void initView() {
        Rect bounds;
        // Any orientation other than PORTRAIT uses the landscape bounds.
        if (_orientation == Orientation.PORTRAIT) {
            bounds = _videoViewModel.model.portraitBounds;
        } else {
            bounds = _videoViewModel.model.landscapeBounds;
        }

        if (bounds == null) {
            DpsLog.e(DpsLogCategory.OVERLAYS, "VideoOverlayView: called for non-existent orientation");
            return;
        }

        // Sizes the frame to the authored bounds, for example a 640x360 rect gives 640 by 360
        // layout params.
        setLayoutParams(new LayoutParams(bounds.width(), bounds.height()));

        // Layout relies on it being added here
        inflate(getContext(), R.layout.video_overlay, this);

        _videoControls = (CustomVideoControls) findViewById(R.id.videoControls);

        // The video view, its listeners and the control signals are wired only for in-place
        // playback; fullscreen-only overlays use just the controls and container found below.
        if (_videoViewModel.model.playInContext) {
            _videoView = (CustomVideoView) findViewById(R.id.videoView);
            // The authored URI may be replaced by a remote URI from the instant viewing utilities.
            _videoView.setDataUri(_instantViewingUtils.getRemoteUriIfNecessary(_videoViewModel.model.uri));
            _videoView.addOnFinishedListener(this);
            _videoView.addOnReadyListener(this);
            _videoView.addOnErrorListener(this);
            _videoView.addOnPlayStateChangeListener(this);
            _videoView.setSize(new Dimension(bounds.width(), bounds.height()));

            _videoControls.setCustomVideoView(_videoView);
            _videoControls.getTogglePlayClickedSignal().add(_togglePlayClickedHandler);
            _videoControls.getFullscreenClickedSignal().add(_fullScreenClickedHandler);
            // When the video view creates its media player, this overlay becomes the media
            // manager's focus content.
            _videoView.getCreatingMediaPlayerSignal().add(_creatingMediaPlayerHandler);
        }

        _videoContainer = findViewById(R.id.videoContainer);
        // Both start hidden; playVideo shows the container, and taps show the controls.
        _videoContainer.setVisibility(INVISIBLE);
        _videoControls.setVisibility(INVISIBLE);
    }

    private void prepare() {
        if (_videoViewModel.model.playInContext && !_listeningToViewModel) {
            // Subscribes at most once per load, so seek and play-state changes from other senders
            // of the same model, such as the fullscreen player, reach this view.
            _videoViewModel.getSeekTimeChangedSignal().add(_seekChangedHandler); // A view should only be aware of changes while focused.

            _videoViewModel.getIsPlayingChangedSignal().add(_isPlayingChangedHandler);
            // Subscribe to changes in video view model to start/stop video.
            // This may be different from _videoView.getState() because of focus(e.g. isPlaying == true doesn't mean that we have focus)

            _listeningToViewModel = true;
        }

        // Readiness is set for every overlay, including fullscreen-only ones that never subscribe.
        _lifecycleDelegate.setReadyToDisplay(true);
    }

    /**
     * Reverses prepare: it closes the video view, drops the signal subscriptions if they were
     * added, and withdraws display readiness.
     */
    public void unload() {
        if (_videoViewModel.model.playInContext) {

            _videoView.close();

            if (_listeningToViewModel) {
                _videoViewModel.getSeekTimeChangedSignal().remove(_seekChangedHandler);
                _videoViewModel.getIsPlayingChangedSignal().remove(_isPlayingChangedHandler);
                _listeningToViewModel = false;
            }
        }

        _lifecycleDelegate.setReadyToDisplay(false);
    }



    @Override
    public View getView() {
        return this;
    }

    /**
     * Returns false to report that the layer type was not applied.
     */
    @Override
    public boolean setLayerType(int layerType) {
        // noop; not supported for now
        return false;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState atLevel) {
        // Reports a zero memory estimate for every lifecycle state.
        return 0;
    }

    /**
     * Runs on the UI thread through the play delegate, and does nothing unless the overlay is
     * fully IN_VIEW.
     */
    private void play() {

        if (_lifecycleDelegate.getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW) {
            return;
        }

        _tracker.trackStart(false);

        // ignore consumed start events because playInContext and autoStart can override
        if (_currentExecutionDelegate != null) {
            _currentExecutionDelegate.cancel();
            _currentExecutionDelegate = null;
        }

        // Marks playback as started so later taps toggle instead of restarting, and onReady stops
        // restoring seek time.
        _hasPlayedSinceLastReset = true;

        // Tells the lifecycle delegate that playback was started, alongside any auto start it
        // schedules.
        _lifecycleDelegate.manuallyStart();

        if (_videoViewModel.model.playInContext) {
            playVideo();
        } else {
            launchFullScreenActivity();
        }
    }

    /**
     * Decides whether fullscreen should keep playing. In place: a prepared view that is PLAYING
     * gives true, a prepared paused view gives false, and an unprepared view keeps the model's
     * flag. Fullscreen-only always gives true.
     */
    private void launchFullScreenActivity() {
        boolean shouldPlay = _videoViewModel.isPlaying();
        if (_videoViewModel.model.playInContext) {
            shouldPlay = _videoView.isPrepared() ? _videoView.getState() == CustomVideoView.State.PLAYING : shouldPlay;
            _videoView.pause();
        } else {
            shouldPlay = true;
        }

        // release checks this flag to skip stop tracking while the handoff runs; it is cleared
        // again once startActivity returns.
        _launchingFullScreen = true;

        // Clears this overlay as focus content before the fullscreen player takes over.
        _mediaManager.setFocusContent(null);
        // State is written with DispatchChange.NO so this view's own signal handlers do not react;
        // the folio model then carries the view model to the fullscreen activity.
        _videoViewModel.setPlaying(shouldPlay, _videoView, ContentViewModel.DispatchChange.NO);
        _videoViewModel.setSeekTime(_videoControls.getSeekBarProgress(), _videoView, ContentViewModel.DispatchChange.NO);
        _folioViewModel.setFullscreenVideoOverlay(_videoViewModel);

        Intent intent = new Intent(getContext(), FullscreenVideoActivity.class);
        // REORDER_TO_FRONT brings an already running fullscreen activity to the front instead of
        // stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        getContext().startActivity(intent);

        _launchingFullScreen = false;
    }

    private void playVideo() {
        _videoContainer.setVisibility(VISIBLE);
        // The first start is tracked in onReady once the player is ready; here only replays of an
        // already prepared video are tracked.
        if (_videoView.getState() != CustomVideoView.State.UNPREPARED) { // This will be true for > 2nd time playing the video.
            _tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
        }
        _videoView.play();
    }

    private void pause() {
        if (_videoViewModel.model.playInContext) {
            _videoView.pause();
        }
        // Dispatches with YES so other listeners learn of the pause; this view's own handler
        // ignores it because the sender is _videoView.
        _videoViewModel.setPlaying(false, _videoView, ContentViewModel.DispatchChange.YES);
    }

    private void release() {
        if (_videoViewModel.model.playInContext) {
            // An UNPREPARED view, for example after an error, has no playback to report as
            // stopped.
            if (_videoView.getState() != CustomVideoView.State.UNPREPARED && !_launchingFullScreen) {
                // !UNPREPARED covers the case where video had errors.
                // No stop is tracked while launching full screen.
                _tracker.trackVideoStop(_videoView.getProgress());
            }
            // Releases the player; the video must be prepared again before it can play.
            _videoView.unprepare();
        }
    }

    /**
     * Returns the overlay to its initial state: cancels any pending start action, clears the
     * played flag, rewinds and hides the in-place video, and resets the shared view model.
     */
    private void reset() {
        if (_currentExecutionDelegate != null) {
            _currentExecutionDelegate.cancel();
            _currentExecutionDelegate = null;
        }

        _hasPlayedSinceLastReset = false;
        if (_videoViewModel.model.playInContext) {
            _tracker.trackVideoStop(_videoView.getProgress());
            _videoView.pause();
            _videoView.seekTo(0, false);
            _videoControls.setVisibility(INVISIBLE);
            _videoContainer.setVisibility(INVISIBLE);
        }

        _videoViewModel.reset();
    }

    /**
     * The same listener serves both gesture and double-tap callbacks. onDown holds the controls'
     * auto-hide timer while a finger is down, and onUp restarts it.
     */
    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener () {

        @Override
        public boolean onDown(MotionEvent motionEvent) {
            if (_videoControls.getVisibility() == VISIBLE) {
                _videoControls.setHideTimerEnabled(false);
            }
            return true;
        }

        @Override
        public boolean onUp(MotionEvent motionEvent) {
            if (_videoControls.getVisibility() == VISIBLE) {
                _videoControls.setHideTimerEnabled(true);
            }

            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Any allowPause value other than true, combined with playInContext and autoStart,
            // makes taps do nothing (returns false); other combinations only log a warning and
            // carry on.
            if (_videoViewModel.model.allowPause != true) {
                if (_videoViewModel.model.playInContext && _videoViewModel.model.autoStart) {
                    return false;
                }
                DpsLog.w(DpsLogCategory.VIDEO, "video properties invalid: allowPause == false preconditions not met");
            }

            // Once in-place playback has run since the last reset, a tap toggles either the
            // controls or playback; otherwise it starts playback, which for fullscreen-only
            // overlays launches the activity.
            if (_videoViewModel.model.playInContext && _hasPlayedSinceLastReset) {
                if (_videoViewModel.model.allowPause != true) {
                    if (!(_videoViewModel.model.playInContext && _videoViewModel.model.autoStart)) {
                        DpsLog.w(DpsLogCategory.VIDEO, "Video authoring is incorrect: video does not support allowPause == false");
                    }
                }

                if (Boolean.TRUE.equals(_videoViewModel.model.showControlsByDefault)) {
                    _tracker.trackStart(false);
                    // Flips the controls, for example VISIBLE becomes INVISIBLE, and re-arms the
                    // hide timer only when they end up visible.
                    int newVisibility = (_videoControls.getVisibility() == VISIBLE ? INVISIBLE : VISIBLE);
                    _videoControls.setVisibility(newVisibility);
                    if (_videoControls.getVisibility() == VISIBLE) {
                        _videoControls.setHideTimerEnabled(true);
                    }
                } else {
                    // Without default controls, a tap pauses a PLAYING video and plays it in any
                    // other state.
                    if (_videoView.getState() == CustomVideoView.State.PLAYING) {
                        _playDelegate.pause();
                    } else {
                        _playDelegate.play();
                    }
                }
            } else {
                _playDelegate.play();
            }
            return true;
        }
    };

    @Override
    public VideoOverlay getData() {
        return _videoViewModel.model;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    @Override
    public void resetToInitialState() {
        _playDelegate.reset();
    }

    @Override
    public void postInitialize() {
        // no-op
    }

    @Override
    public void onFinishedPlaying() {
        // Records the finished position as the finished seek time; the seek and toggle handlers
        // compare against it to detect the end of the video.
        if (_videoViewModel.model.playInContext) {
            _tracker.trackVideoStop(_videoView.getProgress());
        }

        _videoViewModel.setFinishedSeekTime(_videoView.getProgress());

        // hideWhenFinishedPlaying rewinds and hides the video; otherwise it stays paused on its
        // last frame.
        if (_videoViewModel.model.hideWhenFinishedPlaying) {
            _playDelegate.reset();
        } else {
            _playDelegate.pause();
        }

        // Finishes a pending start action successfully, unlike the cancel paths elsewhere.
        if(_currentExecutionDelegate != null) {
            _currentExecutionDelegate.done();
            _currentExecutionDelegate = null;
        }
    }

    // On #OnReadyListener Handlers
    @Override
    public void onReady() {
        // Tracks a start only when the ready video is already playing, as on first load or on
        // return from fullscreen.
        if (_videoViewModel.model.playInContext && _videoView.getState() == CustomVideoView.State.READY && _videoView.isPlaying()) {
            // track play event on initial load and resume from full screen
            _tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
        }

        // Before any play since reset, the model's seek time wins: with model seek 5000 and
        // progress 0, the view seeks to 5000.
        if (!_hasPlayedSinceLastReset && _videoViewModel.getSeekTime() != _videoView.getProgress()) {
            _videoView.seekTo(_videoViewModel.getSeekTime(), true);
        }
    }

    // On #OnSeekTimeChangedHandler
    private final Signal.Handler<CustomVideoView> _seekChangedHandler = new Signal.Handler<CustomVideoView>() {
        // Ignores seeks this view's own video sent. Another sender seeking to the finished time on
        // a hide-when-finished overlay resets it; any other seek is mirrored to the video and the
        // seek bar.
        @Override
        public void onDispatch(CustomVideoView sender) {
            if (sender != _videoView) {
                if (Boolean.TRUE.equals(_videoViewModel.model.hideWhenFinishedPlaying) && _videoViewModel.getSeekTime() == _videoViewModel.getFinishedSeekTime()) {
                    _playDelegate.reset();
                } else {
                    int seekTime = _videoViewModel.getSeekTime();
                    _videoView.seekTo(seekTime, true);
                    _videoControls.setSeekBarProgress(seekTime);
                }
            }
        }
    };

    // On #OnIsPlayingChangedHandler
    private final Signal.Handler<Object> _isPlayingChangedHandler = new Signal.Handler<Object>() {
        // Reacts only to other senders. It plays when the model says playing and the video plays
        // in place; every other combination pauses.
        @Override
        public void onDispatch(Object sender) {
            if (sender != _videoView) {
                if (_videoViewModel.isPlaying() && Boolean.TRUE.equals(_videoViewModel.model.playInContext)) {
                    _playDelegate.play();
                } else {
                    _playDelegate.pause();
                }
            }
        }
    };

    // On #TogglePlayClickedHandler
    private final Signal.Handler<IPlayable.PlayState> _togglePlayClickedHandler = new Signal.Handler<IPlayable.PlayState>() {
        // PLAYING means the user asked to play; progress equal to the finished seek time rewinds
        // to 0 first. Any state other than PLAYING or PAUSED throws.
        @Override
        public void onDispatch(IPlayable.PlayState playState) {
            if (playState == IPlayable.PlayState.PLAYING) {
                // If current play time is at the end, back to 0;
                if (_videoView.getProgress() == _videoViewModel.getFinishedSeekTime()) {
                    _videoView.seekTo(0, true);
                }
                _playDelegate.play();
            } else if (playState == IPlayable.PlayState.PAUSED) {
                _playDelegate.pause();
            } else {
                throw new IllegalArgumentException("Unexpected play state: " + playState);
            }
        }
    };

    // On #FullScreenClickedHandler
    private final Signal.Handler<Void> _fullScreenClickedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void empty) {
            // Reuses the fullscreen handoff, which pauses the in-place video and carries its state
            // over.
            launchFullScreenActivity();
        }
    };

    // On #CreatingMediaPlayerHandler (CustomVideoView)
    private final Signal.Handler<CustomVideoView> _creatingMediaPlayerHandler = new Signal.Handler<CustomVideoView>() {
        @Override
        public void onDispatch(CustomVideoView argument) {
            // launchFullScreenActivity clears this focus again with setFocusContent(null).
            _mediaManager.setFocusContent(VideoOverlayView.this);
        }
    };

    /**
     * Runs overlay actions bound to events. Play-state work is posted to this view's message queue
     * so it runs on the UI thread; action types other than start, pause and stop are ignored and
     * their delegate is left untouched.
     */
    @Override
    public void executeAction(OverlayAction action, ExecutionDelegate delegate, OnEventOverlayBinding.Type eventType) {
        if (action instanceof StartOverlayAction) {
            // A start while the in-place video is already playing returns without keeping or
            // finishing the delegate.
            if (_videoViewModel.model.playInContext && _videoView.isPlaying()) {
                return;
            }

            // A newer start replaces the current execution
            if (_currentExecutionDelegate != null) {
                _currentExecutionDelegate.cancel();
            }
            _currentExecutionDelegate = delegate;
            post(new Runnable() {
                @Override
                public void run() {
                    _playDelegate.play();
                }
            });
        }
        else if (action instanceof PauseOverlayAction) {
            post(new Runnable() {
                @Override
                public void run() {
                    _playDelegate.pause();
                }
            });
            // Pause and stop report done immediately, before the posted work runs.
            delegate.done();
        }
        else if (action instanceof StopOverlayAction) {
            post(new Runnable() {
                @Override
                public void run() {
                    _playDelegate.reset();
                }
            });
            delegate.done();
        }
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    @Override
    public OverlayTracker getTracker() {
        return _tracker;
    }

    @Override
    public void onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Video does not play
        DpsLog.e(DpsLogCategory.VIDEO, "An error occurred rendering video overlay (what=%d, extra=%d) (id = %s)", what, extra, _videoViewModel.model.id);

        // Cancel the current execution
        if (_currentExecutionDelegate != null) {
            // A pending start action fails with the error instead of completing.
            _currentExecutionDelegate.cancel();
            _currentExecutionDelegate = null;
        }

        // Release and rewind happen only when the play delegate accepts the pause.
        if (_playDelegate.pause()) {
            _playDelegate.release();
            _videoView.seekTo(0, false); //to ensure that load will actually happen when this.reset is called
        }
    }

    @Override
    public OverlayLifecycleDelegate getLifecycleDelegate() { return _lifecycleDelegate; }

    @Override
    public IPlayable getPlayDelegate() { return _playDelegate; }

    @Override
    public void onPlayStateChange(Playing play) {

        if (_videoViewModel.model.playInContext) {
            // Any state other than NO is tracked as a resume, always with the current progress.
            if (play == Playing.NO) {
                _tracker.trackVideoPause(_videoView.getProgress());
            } else {
                _tracker.trackVideoResume(_videoView.getProgress());
            }
        }
    }
}
