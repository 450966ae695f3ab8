package com.telmevia.brochure.galapagos.content.overlays;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.analytics.overlays.ITrackableOverlay;
import com.telmevia.brochure.galapagos.analytics.overlays.OverlayStartTracker;
import com.telmevia.brochure.galapagos.analytics.overlays.OverlayTracker;
import com.telmevia.brochure.galapagos.content.delegates.IContentLifecycle;
import com.telmevia.brochure.galapagos.foliomodel.Asset;
import com.telmevia.brochure.galapagos.foliomodel.Dimension;
import com.telmevia.brochure.galapagos.foliomodel.ImageSequenceOverlay;
import com.telmevia.brochure.galapagos.foliomodel.Overlay;
import com.telmevia.brochure.galapagos.foliomodel.parser.OverlayType;
import com.telmevia.brochure.galapagos.folioview.FolioActivity;
import com.telmevia.brochure.galapagos.folioview.gesture.HasOnDoubleTapListener;
import com.telmevia.brochure.galapagos.folioview.gesture.HasOnGestureListener;
import com.telmevia.brochure.galapagos.folioview.gesture.OnGestureListener;
import com.telmevia.brochure.galapagos.model.Article;
import com.telmevia.brochure.galapagos.model.Orientation;
import com.telmevia.brochure.galapagos.signal.Signal;
import com.telmevia.brochure.galapagos.utils.ActivityLifecycleService;
import com.telmevia.brochure.galapagos.utils.BitmapUtils;
import com.telmevia.brochure.galapagos.utils.UiUtils;
import com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor;
import com.telmevia.brochure.galapagos.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

/**
 * The image sequence ("360") overlay: shows one frame of a list of images at a time. A horizontal
 * drag steps through the frames, wrapping round when the overlay is circular. A tap plays or pauses
 * the sequence at the overlay's frame rate, and the overlay may start playing by itself when it
 * comes into view.
 *
 * <p>Frames are decoded on the background executor into at most three rotating buffers, as in
 * AudioOverlayView: the frame on screen, the frame just decoded, and a spare that the next decode
 * reuses. Bitmaps are held only while NEAR or IN_VIEW. Frame and playback state belong to the UI
 * thread.
 */
public class ImageSequenceOverlayView extends View implements IOverlayView, ITrackableOverlay, HasOnGestureListener,
        HasOnDoubleTapListener {

    /**
     * Number of bitmaps held at once: current, next and spare.
     */
    private static final int DECODE_BUFFERS = 3;
    /**
     * Fewest pixels of drag per frame step, for sequences with more frames than the overlay is wide
     * in steps of this size.
     */
    private static final int MIN_DRAG_DISTANCE_PER_FRAME = 5;
    /**
     * Used when the overlay gives no positive rate.
     */
    private static final float DEFAULT_FRAMES_PER_SECOND = 16f;

    @Inject
    com.telmevia.brochure.galapagos.image.BitmapFactory _bitmapFactory;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    ThreadUtils _threadUtils;

    private final Article _article;
    private final ImageSequenceOverlay _overlay;
    private final List<Asset> _frames;
    private final int _memoryEstimate;
    private final OverlayStartTracker _tracker;
    private final OverlayLifecycleDelegate _lifecycle;
    private final OnGestureListener.SimpleOnGestureListener _gestureListener;
    private final ActivityLifecycleService _activityLifecycleService;

    // playback, UI thread
    private int _frameIndex = 0;
    private boolean _isPlaying = false;
    /**
     * Passes still to play; negative plays until stopped.
     */
    private int _loopsLeft = -1;

    // decode context, guarded by _decodeLock
    private final Object _decodeLock = new Object();
    private boolean _framesEnabled = false;
    private boolean _decodeInFlight = false;
    private int _requestedFrame = -1;
    private int _decodingFrame = -1;
    private BitmapFactory.Options _currentOptions = null;
    private int _currentFrame = -1;
    private BitmapFactory.Options _nextOptions = null;
    private int _nextFrame = -1;
    private BitmapFactory.Options _swapOptions = null;

    // draw context
    private final Rect _canvasRect = new Rect();

    /**
     * Playing stops when the folio activity pauses; it does not start again by itself on resume.
     * Bound from IN_VIEW, where playing can start, until EXIT_FAR.
     */
    private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity activity) {
            if (activity instanceof FolioActivity) {
                stopPlaying();
            }
        }
    };

    public ImageSequenceOverlayView(Article article, ImageSequenceOverlay overlay, Context context,
                                    Orientation orientation, BitmapUtils bitmapUtils,
                                    ActivityLifecycleService activityLifecycleService) {
        super(context);

        // Injection comes first: the lifecycle delegate below takes the executor.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _article = article;
        _overlay = overlay;
        _activityLifecycleService = activityLifecycleService;

        if (_overlay.contentDescriptionForAutomation != null) {
            setContentDescription(_overlay.contentDescriptionForAutomation);
        }

        List<Asset> assets = orientation == Orientation.LANDSCAPE ? _overlay.landscapeAssets : _overlay.portraitAssets;
        // A copy, so reversing does not reorder the overlay's own list. No assets give an empty
        // sequence.
        List<Asset> frames = assets == null ? new ArrayList<Asset>() : new ArrayList<Asset>(assets);
        if (_overlay.reverseImageOrder) {
            Collections.reverse(frames);
        }
        _frames = frames;

        // Sized from the first frame; a frame with no size gives no estimate.
        int memoryEstimate = 0;
        if (!_frames.isEmpty()) {
            Dimension size = _frames.get(0).size;
            if (size != null) {
                // At most three bitmaps are held, and fewer for short sequences: 2 frames count
                // twice the size of one frame, 40 frames count three times.
                memoryEstimate = Math.min(_frames.size(), DECODE_BUFFERS)
                        * bitmapUtils.getEstimatedBitmapSizeInBytes(size.width, size.height);
            }
        }
        _memoryEstimate = memoryEstimate;

        _tracker = new OverlayStartTracker(overlay, article, OverlayType.IMAGE_SEQUENCE);

        _lifecycle = new OverlayLifecycleDelegate(this, _overlay.autoStart, _overlay.autoStartDelay, _executor,
                activityLifecycleService) {
            @Override
            public void onInView() {
                super.onInView();
                _tracker.trackView();
                // Adding a handler already bound does nothing.
                _activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
                enableFrames(true);
            }

            @Override
            public void onNear(int distance) {
                super.onNear(distance);
                // Near but not in view: playing stops, but frames stay decoded so the overlay is
                // ready when it comes into view.
                stopPlaying();
                enableFrames(true);
            }

            @Override
            public void onFar(int distance) {
                super.onFar(distance);
                stopPlaying();
                enableFrames(false);
            }

            @Override
            public void onOutside() {
                super.onOutside();
                stopPlaying();
                enableFrames(false);
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                stopPlaying();
                enableFrames(false);
                _activityLifecycleService.getActivityPausedSignal().remove(_activityPausedHandler);
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                resetToInitialState();
            }

            /**
             * May run on the executor's thread; playing is always started on the UI thread.
             */
            @Override
            public void onAutoStart() {
                super.onAutoStart();
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startPlaying(true);
                    }
                });
            }
        };

        _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
            private int _dragDistance = 0;
            // null until the first movement that is not diagonal decides the direction for the
            // rest of the gesture: true takes horizontal drags, false leaves vertical ones to the
            // parent.
            private Boolean _consumeScrolls = null;

            @Override
            public boolean onDown(MotionEvent e) {
                // Resets the per-gesture drag state. The gesture is declined when neither swipe
                // nor tap is on, or when the overlay is not in view with frames.
                if ((_overlay.swipeEnabled || _overlay.tapEnabled) && isInteractive()) {
                    _dragDistance = 0;
                    _consumeScrolls = null;
                    return true;
                }
                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (!_overlay.tapEnabled || !isInteractive()) {
                    return false;
                }
                // A tap is a manual start as well, like a drag.
                _lifecycle.manuallyStart();
                if (_isPlaying) {
                    stopPlaying();
                } else {
                    startPlaying(false);
                }
                return true;
            }

            @Override
            public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D delta) {
                // Once the gesture is judged vertical, every later delta of it is left to the
                // parent.
                if (!_overlay.swipeEnabled || !isInteractive() || Boolean.FALSE.equals(_consumeScrolls)) {
                    return null;
                }
                if (_consumeScrolls == null) {
                    // Equal movement on both axes decides nothing. The delta is declined and the
                    // next one is tested again.
                    if (Math.abs(delta.x) > Math.abs(delta.y)) {
                        _consumeScrolls = true;
                        // A drag is a manual start: it stops playing and any pending auto-start.
                        _lifecycle.manuallyStart();
                        stopPlaying();
                        // Tracked as a start that was not automatic.
                        _tracker.trackStart(false);
                    } else {
                        if (Math.abs(delta.y) > Math.abs(delta.x)) {
                            _consumeScrolls = false;
                        }
                        return null;
                    }
                }
                // The whole drag is taken, so enclosing scrollers do not move.
                OnGestureListener.ScrollDescriptor descriptor = new OnGestureListener.ScrollDescriptor();
                descriptor.delta = new OnGestureListener.Vector2D(delta);
                descriptor.consumed = new OnGestureListener.Vector2D(delta);
                return descriptor;
            }

            /**
             * A positive delta (the finger moving left) steps forward. One step per slice of the
             * overlay's width divided by the number of frames, so a drag across the whole overlay
             * turns the sequence round once.
             */
            @Override
            public OnGestureListener.Vector2D doScroll(OnGestureListener.Vector2D delta,
                                                       OnGestureListener.Vector2D offset,
                                                       OnGestureListener.ScrollDescriptor lastScrollDescriptor) {
                _dragDistance += delta.x;
                // One step per slice of the width, but never less than 5 px. Width 600 with 36
                // frames gives 16 px a step; width 100 with 36 frames gives 2, which is raised to
                // 5.
                int distancePerFrame = Math.max(getWidth() / _frames.size(), MIN_DRAG_DISTANCE_PER_FRAME);
                // Integer division rounds toward zero, so the remainder keeps its sign. 40 px at
                // 16 px a step gives 2 steps and leaves 8; -40 gives -2 and leaves -8.
                int steps = _dragDistance / distancePerFrame;
                if (steps != 0) {
                    _dragDistance -= steps * distancePerFrame;
                    stepFrames(steps);
                }
                return delta;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A fling is consumed only after a horizontal drag, so enclosing scrollers do not
                // fling from it.
                return Boolean.TRUE.equals(_consumeScrolls);
            }
        };
    }

    private boolean isInteractive() {
        return !_frames.isEmpty() && _lifecycle.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW;
    }

    //region Playback (UI thread)

    private void startPlaying(boolean autoStarted) {
        // Fewer than two frames have nothing to play, and playing starts only while IN_VIEW.
        if (_isPlaying || _frames.size() < 2 || _lifecycle.getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW) {
            return;
        }
        _isPlaying = true;
        // A loop count of zero or less plays until stopped.
        _loopsLeft = _overlay.loopCount > 0 ? _overlay.loopCount : -1;
        _tracker.trackStart(autoStarted);
        // The first step comes one frame duration after the start.
        _threadUtils.postOnUiThread(_playRunnable, getFrameDurationMs(), true);
    }

    /**
     * The pending step sees the flag and does nothing.
     */
    private void stopPlaying() {
        // Only the flag is cleared; the pending step checks it and does not post itself again.
        _isPlaying = false;
    }

    /**
     * A pass ends on the last frame. After the last pass the sequence stops there when the overlay
     * says so, and otherwise goes on to the first frame and stops.
     */
    private final Runnable _playRunnable = new Runnable() {
        @Override
        public void run() {
            if (!_isPlaying) {
                return;
            }
            int lastFrame = _frames.size() - 1;
            // Playing always wraps from the last frame to the first, even when the overlay is not
            // circular.
            int next = _frameIndex >= lastFrame ? 0 : _frameIndex + 1;
            setFrame(next);

            // Reached one step after the last pass ended without autoPlayStopAtLast, so the
            // sequence stops on the first frame.
            if (_loopsLeft == 0) {
                stopPlaying();
                return;
            }
            // The count drops only on reaching the last frame, and only when it is finite; a
            // negative count is never decremented. With loopCount 2 and 4 frames from frame 0, the
            // steps 1, 2, 3 end the first pass and 0, 1, 2, 3 end the second.
            if (next == lastFrame && _loopsLeft > 0 && --_loopsLeft == 0 && _overlay.autoPlayStopAtLast) {
                stopPlaying();
                return;
            }
            _threadUtils.postOnUiThread(_playRunnable, getFrameDurationMs(), true);
        }
    };

    private int getFrameDurationMs() {
        float framesPerSecond = _overlay.framesPerSecond > 0 ? _overlay.framesPerSecond : DEFAULT_FRAMES_PER_SECOND;
        // 16 fps gives round(62.5) = 63 ms and 30 fps gives 33 ms. The result is at least 1 ms,
        // however high the rate.
        return Math.max(1, Math.round(1000f / framesPerSecond));
    }

    /**
     * Steps by a number of frames, wrapping round on a circular overlay and stopping at the ends
     * otherwise.
     */
    private void stepFrames(int steps) {
        int count = _frames.size();
        int index = _frameIndex + steps;
        if (_overlay.circularViewEnabled) {
            // Wraps negative indices as well: with 36 frames, -1 becomes 35 and 37 becomes 1.
            index = ((index % count) + count) % count;
        } else {
            // Not circular: a drag past either end leaves the frame at that end.
            index = Math.max(0, Math.min(count - 1, index));
        }
        if (index != _frameIndex) {
            setFrame(index);
        }
    }

    private void setFrame(int index) {
        // The frame index moves at once; the bitmap on screen follows when its decode completes.
        _frameIndex = index;
        synchronized (_decodeLock) {
            // Only the latest request is kept. Frames asked for while a decode runs are skipped,
            // and the next decode takes whatever is requested then.
            _requestedFrame = index;
            startDecodeIfNeeded();
        }
    }

    //endregion

    //region Decoding

    /**
     * Frames are on only in NEAR and IN_VIEW. Turning them off recycles every buffered bitmap under
     * the decode lock; a decode still running recycles its own result.
     */
    private void enableFrames(boolean enable) {
        if (enable) {
            boolean wasEnabled;
            synchronized (_decodeLock) {
                // Read and set under the lock, so a repeated enable does not request a frame
                // again.
                wasEnabled = _framesEnabled;
                _framesEnabled = true;
            }
            if (!wasEnabled) {
                if (_frames.isEmpty()) {
                    // With no frames there is nothing to decode, so the overlay is ready at once.
                    _lifecycle.setReadyToDisplay(true);
                } else {
                    // Requests the current frame again, as its bitmap was recycled when frames
                    // were turned off.
                    setFrame(_frameIndex);
                }
            }
        } else {
            synchronized (_decodeLock) {
                // A second disable does nothing.
                if (!_framesEnabled) {
                    return;
                }
                _framesEnabled = false;
                recycle(_nextOptions);
                _nextOptions = null;
                _nextFrame = -1;
                recycle(_currentOptions);
                _currentOptions = null;
                _currentFrame = -1;
                recycle(_swapOptions);
                _swapOptions = null;
            }
            // Outside the lock, as after a decode.
            _lifecycle.setReadyToDisplay(false);
            // Redraws so the recycled frame is no longer shown; onDraw draws nothing without a
            // current bitmap.
            UiUtils.postInvalidateWithCompatibility(this);
        }
    }

    private static void recycle(BitmapFactory.Options options) {
        if (options != null && options.inBitmap != null) {
            options.inBitmap.recycle();
        }
    }

    /**
     * Called with the decode lock held. One decode at a time, and none while a decoded frame waits
     * to be drawn; onDraw asks again once it has taken that frame.
     */
    private void startDecodeIfNeeded() {
        // _requestedFrame is -1 until a frame is set. A request for the frame already shown starts
        // nothing.
        if (_framesEnabled && !_decodeInFlight && _nextOptions == null && _requestedFrame >= 0
                && _requestedFrame != _currentFrame) {
            _decodeInFlight = true;
            // The frame is fixed here, as _requestedFrame may change while the decode runs.
            _decodingFrame = _requestedFrame;
            _executor.execute(_decodeRunnable);
        }
    }

    /**
     * Runs on the background executor. The spare buffer goes to the decoder for reuse and the
     * result waits in _nextOptions for onDraw. The decode runs outside the lock so drawing is not
     * blocked.
     */
    private final Runnable _decodeRunnable = new Runnable() {
        @Override
        public void run() {
            int frame;
            BitmapFactory.Options options;
            synchronized (_decodeLock) {
                // Frames were turned off after this decode was queued. Clearing the flag lets a
                // later enable start a decode.
                if (!_framesEnabled) {
                    _decodeInFlight = false;
                    return;
                }
                frame = _decodingFrame;
                options = _swapOptions;
                _swapOptions = null;
            }
            // Decoded outside the lock with the lifecycle state of this moment.
            options = _bitmapFactory.decodeAssetWithoutBitmapPool(_article, _overlay, _lifecycle.getLifecycleState(),
                    _frames.get(frame), options);

            boolean isDecoded = false;
            synchronized (_decodeLock) {
                _decodeInFlight = false;
                // A result is kept only while frames are on and it holds a bitmap. Anything else
                // is recycled here.
                if (_framesEnabled && options.inBitmap != null) {
                    _nextOptions = options;
                    _nextFrame = frame;
                    isDecoded = true;
                    // Posted from the background thread; onDraw then takes the frame.
                    UiUtils.postInvalidateWithCompatibility(ImageSequenceOverlayView.this);
                } else {
                    recycle(options);
                }
            }
            // Outside the decode lock: the ready listener may call into other views.
            if (isDecoded) {
                _lifecycle.setReadyToDisplay(true);
            }
        }
    };

    @Override
    public void onDraw(Canvas canvas) {
        // Drawing holds the decode lock, so enableFrames(false) cannot recycle the bitmap while it
        // is being drawn.
        synchronized (_decodeLock) {
            if (_nextOptions != null) {
                // The frame that was shown becomes the spare for the next decode.
                _swapOptions = _currentOptions;
                _currentOptions = _nextOptions;
                _currentFrame = _nextFrame;
                _nextOptions = null;
                _nextFrame = -1;
                // Starts the decode of a frame requested while this one waited, since
                // startDecodeIfNeeded starts nothing while a decoded frame is pending.
                startDecodeIfNeeded();
            }

            Bitmap bitmap = _currentOptions != null ? _currentOptions.inBitmap : null;
            if (bitmap != null && _framesEnabled) {
                // Fitted inside the view and centred, keeping the frame's proportions.
                float scale = Math.min((float) getMeasuredWidth() / bitmap.getWidth(),
                        (float) getMeasuredHeight() / bitmap.getHeight());
                int imageWidth = Math.round(bitmap.getWidth() * scale);
                int imageHeight = Math.round(bitmap.getHeight() * scale);
                int leftOffset = (getMeasuredWidth() - imageWidth) / 2;
                int topOffset = (getMeasuredHeight() - imageHeight) / 2;
                _canvasRect.set(leftOffset, topOffset, leftOffset + imageWidth, topOffset + imageHeight);
                canvas.drawBitmap(bitmap, null, _canvasRect, null);
            }
        }
    }

    //endregion

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycle;
    }

    @Override
    public View getView() {
        return this;
    }

    // Disable the view offscreen buffer.
    @Override
    public boolean setLayerType(int layerType) {
        return false;
    }

    /**
     * Bitmaps are held only while NEAR or IN_VIEW.
     */
    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        switch (state) {
            case IN_VIEW:
            case NEAR:
                return _memoryEstimate;
            default:
                return 0;
        }
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    @Override
    public OverlayTracker getTracker() {
        return _tracker;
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
    public void postInitialize() {
    }

    /**
     * Back to the first frame, not playing, with tracking ended.
     */
    @Override
    public void resetToInitialState() {
        stopPlaying();
        _tracker.trackStop();
        if (!_frames.isEmpty()) {
            // With frames off this only records frame 0, which is decoded when frames are turned
            // on.
            setFrame(0);
        }
    }
}
