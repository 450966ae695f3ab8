/*
 * Plays one video overlay full screen, taking the overlay from the shared FolioViewModel and
 * writing playback position and playing state back to it. onCreate wires the CustomVideoView, its
 * controls and the view model's playing signal; onResume prepares the video, and onReady then
 * seeks to the stored position, sizes the view and may start playback. onPause saves position and
 * state without dispatching, and onDestroy dispatches them once when the activity finishes.
 * Completion, errors, the fullscreen button and a stop signalled from elsewhere all end the
 * activity, while VideoOverlayTracker records start, pause, resume and stop along the way.
 */
package com.telmevia.brochure.galapagos.content.overlays;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.R;
import com.telmevia.brochure.galapagos.analytics.overlays.VideoOverlayTracker;
import com.telmevia.brochure.galapagos.content.MediaPlaybackManager;
import com.telmevia.brochure.galapagos.content.delegates.IPlayable;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.foliomodel.Dimension;
import com.telmevia.brochure.galapagos.foliomodel.VideoOverlay;
import com.telmevia.brochure.galapagos.folioview.model.ContentViewModel;
import com.telmevia.brochure.galapagos.folioview.model.FolioViewModel;
import com.telmevia.brochure.galapagos.folioview.model.VideoOverlayViewModel;
import com.telmevia.brochure.galapagos.instantviewing.InstantViewingUtils;
import com.telmevia.brochure.galapagos.signal.Signal;
import com.telmevia.brochure.galapagos.utils.DeviceUtils;
import com.telmevia.brochure.galapagos.utils.DpsActivity;

import javax.inject.Inject;

public class FullscreenVideoActivity extends DpsActivity implements CustomVideoView.OnReadyListener, CustomVideoView.OnFinishedListener, CustomVideoView.OnErrorListener {
    /**
     * These are filled by the constructor's injection call, so they are already set when onCreate
     * reads them.
     */
    @Inject DeviceUtils _deviceUtils;
    @Inject FolioViewModel _folioViewModel;
    @Inject MediaPlaybackManager _mediaManager;
    @Inject InstantViewingUtils _instantViewingUtils;

    /**
     * This is the overlay shared with the folio view; this activity reads and writes its seek time
     * and playing state.
     */
    private VideoOverlayViewModel _videoViewModel;

    private CustomVideoView _videoView = null;
    private CustomVideoControls _videoControls = null;

    /**
     * Only the first onReady auto-starts a video that does not play in context; later ready
     * callbacks after a resume or rotation play only if the model says it was playing.
     */
    private boolean _isFirstTimeBeingReady = true;
    /**
     * This is set on every resume so the next play press sends a start event; it is cleared when
     * onReady starts playback itself.
     */
    private boolean _needsAnalyticsStartEvent = false;

    private VideoOverlayTracker _tracker;

    public FullscreenVideoActivity() {
        // Injection runs here, before onCreate, because onCreate immediately reads
        // _folioViewModel.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The overlay shown is whichever one the folio view model currently holds as fullscreen;
        // without one the activity cannot run, so it fails at once.
        _videoViewModel = _folioViewModel.getFullscreenVideoOverlay();
        if (_videoViewModel == null) {
            throw new IllegalStateException("View model did not contain the video overlay");
        }

        _tracker = _videoViewModel.getTracker();
        _videoViewModel.getIsPlayingChangedSignal().add(_isPlayingChangedHandler);

        VideoOverlay fullscreenVideo = _videoViewModel.model;

        setContentView(R.layout.activity_fullscreen_video);

        _videoView = (CustomVideoView)findViewById(R.id.videoView);
        _videoView.setDataUri(_instantViewingUtils.getRemoteUriIfNecessary(fullscreenVideo.uri));
        _videoView.addOnReadyListener(this);
        _videoView.addOnFinishedListener(this);
        _videoView.addOnErrorListener(this);
        _videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Overlays that forbid pausing never show the controls, so a tap does nothing.
                if (_videoViewModel.model.allowPause) {
                    toggleControlVisibility();
                }
            }
        });

        _videoControls = (CustomVideoControls)findViewById(R.id.videoControls);
        _videoControls.setCustomVideoView(_videoView);
        // The controls start hidden and appear on the first tap; in fullscreen state their
        // fullscreen button becomes the exit handled by _fullscreenButtonClickedHandler.
        _videoControls.setVisibility(View.INVISIBLE);
        _videoControls.setFullscreenState(CustomVideoControls.FullscreenState.YES);
        _videoControls.getFullscreenClickedSignal().add(_fullscreenButtonClickedHandler);
        _videoControls.getTogglePlayClickedSignal().add(_togglePlayButtonClickedHandler);

        // A seek time equal to where playback last finished means the video already ran to its
        // end, so the model is reset instead of resuming at the end.
        if (_videoViewModel.getSeekTime() == _videoViewModel.getFinishedSeekTime()) {
            _videoViewModel.reset();
        }
    }

    @Override
    public void onReady() {
        // layoutVideoView needs a prepared view, and this is the first point where the view is
        // prepared.
        layoutVideoView();

        int currentPosition = _videoViewModel.getSeekTime();
        // This restores the position saved in onPause, so a rotation resumes where playback was.
        _videoView.seekTo(currentPosition, true);
        _videoControls.setSeekBarProgress(currentPosition);

        // Playback starts if the model says it was playing, or on the first ready of an overlay
        // that does not play in context. For example, with playInContext false the first ready
        // starts the video, but a later resume with playing false leaves it paused.
        if (_videoViewModel.isPlaying() || (!_videoViewModel.model.playInContext && _isFirstTimeBeingReady)) {
            // Playback started here is tracked below, so a later play press must not send a second
            // start event.
            _needsAnalyticsStartEvent = false;

            // A video that does not play in context begins here and counts as a start; an
            // in-context video continues from the page and counts as a resume.
            if (!_videoViewModel.model.playInContext) {
                _tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
            } else {
                _tracker.trackVideoResume(_videoView.getProgress());
            }

            _videoView.play();
        }

        _isFirstTimeBeingReady = false;
    }

    @Override
    public void onFinishedPlaying() {
        _tracker.trackVideoStop(_videoView.getProgress());
        // This records where playback ended before the model is reset, giving onCreate the
        // finished time it compares against.
        _videoViewModel.setFinishedSeekTime(_videoView.getProgress());
        _videoViewModel.reset();
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Only a prepared view has a meaningful position; updates are not dispatched so that
        // listeners are told once, in onDestroy.
        if (_videoView.isPrepared()) {
            _videoViewModel.setSeekTime(_videoView.getProgress(), _videoView, ContentViewModel.DispatchChange.NO);

            // If we are pausing and we are NOT changing configurations or finishing...
            if (!isChangingConfigurations() && !isFinishing()) {
                // Update the current playing state to be false as default.
                _videoViewModel.setPlaying(false, _videoView, ContentViewModel.DispatchChange.NO);
            }
            // If we're changing configurations or destroying the Activity...
            else {
                // If we're are currently playing, update the state to reflect this
                // so we can rebuild the view with playback on resume.
                _videoViewModel.setPlaying(_videoView.getState() == CustomVideoView.State.PLAYING, _videoView, ContentViewModel.DispatchChange.NO);
            }
        }

        // A pause is tracked only if the video was actually playing.
        if (_videoView.getState() == CustomVideoView.State.PLAYING) {
            _tracker.trackVideoPause(_videoView.getProgress());
            _videoView.pause();
        }

        // This releases the player, which must therefore be prepared again in onResume.
        _videoView.unprepare();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The next play press after a resume may need a start event; onReady clears this flag if
        // it starts playback itself.
        _needsAnalyticsStartEvent = true;
        // Preparing leads to onReady, where the saved position is restored and the view is sized.
        _videoView.prepare();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // If we are ending the activity...
        if (isFinishing()) {
            // Dispatch the final playing state and seek time to listeners.
            _videoViewModel.setPlaying(_videoViewModel.isPlaying(), _videoView, ContentViewModel.DispatchChange.YES);
            // Both values are set to themselves only to dispatch them, because the earlier updates
            // used DispatchChange.NO.
            _videoViewModel.setSeekTime(_videoViewModel.getSeekTime(), _videoView, ContentViewModel.DispatchChange.YES);

            // An in-context video carries on in the page, so only a standalone fullscreen video
            // records a stop here.
            if (!_videoViewModel.model.playInContext) {
                _tracker.trackVideoStop(_videoView.getProgress());
            }
        }

        _videoView.close();
        // This detaches the handler so the view model no longer calls into a destroyed activity.
        _videoViewModel.getIsPlayingChangedSignal().remove(_isPlayingChangedHandler);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Call super first so the display metrics reflect the new configuration
        // when layoutVideoView runs.
        super.onConfigurationChanged(newConfig);
        layoutVideoView();
    }

    @Override
    public void finish() {
        super.finish();

        // Disable the exit transition animation.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Always destroy and recreate the activity when a new intent arrives.
        recreate();
    }

    @Override
    public void onError(MediaPlayer player, int what, int extra) {
        DpsLog.e(DpsLogCategory.VIDEO, "An error occured while rendering fullscreen video (what=%d, extra=%d).", what, extra);
        // An error is handled like reaching the end: a stop is tracked, the model is reset and the
        // activity finishes.
        onFinishedPlaying();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean result = super.dispatchTouchEvent(ev);

        // While the controls are visible, stop the hide timer during a touch and
        // restart it when the touch is released.
        if (_videoControls.getVisibility() == View.VISIBLE) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                _videoControls.setHideTimerEnabled(false);
            } else if (ev.getAction() == MotionEvent.ACTION_UP) {
                _videoControls.setHideTimerEnabled(true);
            }
        }

        return result;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // If we're not changing configurations, like switching to portrait/landscape,
        // and not finishing, record that playback stopped.
        if (!isChangingConfigurations() && !isFinishing()) {
            // Leaving for another app counts as a stop; onPause has already tracked a pause if the
            // video was playing.
            _tracker.trackVideoStop(_videoView.getProgress());
        }
    }

    private Signal.Handler<Void> _fullscreenButtonClickedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void obj) {
            // In fullscreen state the controls' fullscreen button means leaving full screen, so it
            // closes this activity.
            finish();
        }
    };

    private final Signal.Handler<Object> _isPlayingChangedHandler = new Signal.Handler<Object>() {
        @Override
        public void onDispatch(Object sender) {
            // If the change did not come from this handler and the video is no longer
            // playing, close the video and end this activity.
            if (sender != this && !_videoViewModel.isPlaying()) {
                _videoView.close();
                finish();
            }
        }
    };

    private final Signal.Handler<IPlayable.PlayState> _togglePlayButtonClickedHandler = new Signal.Handler<IPlayable.PlayState>() {
        @Override
        public void onDispatch(IPlayable.PlayState playState) {
            if (playState == IPlayable.PlayState.PLAYING) {
                if (_needsAnalyticsStartEvent) {
                    _needsAnalyticsStartEvent = false;
                    // The first play after a resume records a general start and a video start,
                    // then the resume below.
                    _tracker.trackStart(false);
                    _tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
                }

                _tracker.trackVideoResume(_videoView.getProgress());
                _videoView.play();
            } else if (playState == IPlayable.PlayState.PAUSED) {
                _tracker.trackVideoPause(_videoView.getProgress());
                _videoView.pause();
            } else {
                // Only PLAYING and PAUSED are expected from the controls.
                throw new IllegalArgumentException("Unexpected play state: " + playState);
            }
        }
    };

    private void toggleControlVisibility() {
        // Every tap records a start with the tracker, whether it shows or hides the controls.
        _tracker.trackStart(false);

        if (_videoControls.getVisibility() == View.VISIBLE) {
            // Stopping the timer before hiding and starting it after showing keeps the timer
            // running only while the controls are visible.
            _videoControls.setHideTimerEnabled(false);
            _videoControls.setVisibility(View.INVISIBLE);
        } else {
            _videoControls.setVisibility(View.VISIBLE);
            _videoControls.setHideTimerEnabled(true);
        }
    }

    private void layoutVideoView() {
        // The native size is unknown before preparation, so layout waits for onReady.
        if (_videoView == null || !_videoView.isPrepared()) {
            return;
        }

        Dimension nativeVideoSize = _videoView.getNativeVideoSize();
        // The video is fitted inside the screen at its own aspect ratio. For example, a 1920x1080
        // video (ratio 1.78) on a 1280x800 screen (ratio 1.6) is wider than the screen, so it gets
        // width 1280 and height 1280/1.78 = 720.
        float videoAspectRatio = (float)nativeVideoSize.width / nativeVideoSize.height;

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        ViewGroup.LayoutParams params = _videoView.getLayoutParams();

        float screenAspectRatio = (float)screenWidth / screenHeight;

        // If the video is wider than the screen, fit it to the screen width.
        if (videoAspectRatio > screenAspectRatio) {
            params.width = screenWidth;
            params.height = (int)(screenWidth / videoAspectRatio);
        }
        // Otherwise fit it to the screen height.
        else {
            // For example, a 4:3 video (ratio 1.33) on a 1280x800 screen gets height 800 and width
            // 1.33*800, truncated to 1066.
            params.width = (int)(videoAspectRatio * screenHeight);
            params.height = screenHeight;
        }

        _videoView.setLayoutParams(params);
    }
}
