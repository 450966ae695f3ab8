/*
 * Shows an audio overlay as a tappable image whose frame follows playback progress, and toggles
 * play or pause on a single tap. The orientation picks the play and pause frame lists. The
 * constructor either reuses the AudioPlayable that already holds media focus for this overlay or
 * creates a new one. The lifecycle delegate turns progress updates on in the NEAR and IN_VIEW
 * states, which attaches the progress listener. That listener picks a frame and queues a
 * background decode, and onDraw then swaps the decoded bitmap in. All decode slots are shared
 * across threads under _decodeLock.
 */
package com.telmevia.brochure.galapagos.content.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.telmevia.brochure.galapagos.content.IPlayableContent;
import com.telmevia.brochure.galapagos.content.MediaPlaybackManager;
import com.telmevia.brochure.galapagos.content.delegates.IContentLifecycle;
import com.telmevia.brochure.galapagos.content.delegates.IPlayable;
import com.telmevia.brochure.galapagos.content.overlays.binding.IOverlayActionTarget;
import com.telmevia.brochure.galapagos.content.overlays.binding.OverlayBindingActionService;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.foliomodel.Asset;
import com.telmevia.brochure.galapagos.foliomodel.AudioOverlay;
import com.telmevia.brochure.galapagos.foliomodel.Dimension;
import com.telmevia.brochure.galapagos.foliomodel.OnEventOverlayBinding;
import com.telmevia.brochure.galapagos.foliomodel.Overlay;
import com.telmevia.brochure.galapagos.foliomodel.OverlayAction;
import com.telmevia.brochure.galapagos.folioview.gesture.HasOnDoubleTapListener;
import com.telmevia.brochure.galapagos.folioview.gesture.HasOnGestureListener;
import com.telmevia.brochure.galapagos.folioview.gesture.OnGestureListener;
import com.telmevia.brochure.galapagos.instantviewing.InstantViewingUtils;
import com.telmevia.brochure.galapagos.model.Article;
import com.telmevia.brochure.galapagos.model.Orientation;
import com.telmevia.brochure.galapagos.utils.ActivityLifecycleService;
import com.telmevia.brochure.galapagos.utils.BitmapUtils;
import com.telmevia.brochure.galapagos.utils.MediaUtils;
import com.telmevia.brochure.galapagos.utils.UiUtils;
import com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor;
import com.telmevia.brochure.galapagos.utils.concurrent.ThreadUtils;

import java.util.List;

public class AudioOverlayView extends View implements IOverlayView, HasOnGestureListener, HasOnDoubleTapListener, IOverlayActionTarget {

	private final Article							_article;
	private final AudioOverlay						_overlay;
	private final OverlayLifecycleDelegate			_lifecycle;
	private final ThreadUtils						_threadUtils;
	private final com.telmevia.brochure.galapagos.image.BitmapFactory	_bitmapFactory;
	private final OnGestureListener.SimpleOnGestureListener	_gestureListener;
	/**
	 * Bytes reported by getMemoryEstimate; computed once from the first pause frame's size.
	 */
	private final int								_memoryEstimate;
	private final BackgroundExecutor				_executor;
	// decode context
	private BitmapFactory.Options					_currentOptions	= null;
	/**
	 * Asset now on screen, compared against new requests to skip redundant decodes.
	 */
	private Asset									_currentAsset	= null;
	/**
	 * Filled by the decode runnable once decoding finishes; while it or _nextAsset is non-null a
	 * swap is pending.
	 */
	private BitmapFactory.Options					_nextOptions	= null;
	/**
	 * Set when a request is queued, before decoding starts.
	 */
	private Asset									_nextAsset		= null;
	private BitmapFactory.Options					_swapOptions	= null;
	/**
	 * Guards every decode slot, _pendingProgressUpdate and the hand-off between the executor
	 * thread and onDraw.
	 */
	private final Object							_decodeLock		= new Object();
	// draw context
	private final Rect								_canvasRect		= new Rect();
	// audio
	private final AudioPlayable						_audioPlayable;
	/**
	 * Latest progress values that arrived while a swap was pending; onDraw replays them after
	 * swapping.
	 */
	private PendingProgressUpdate					_pendingProgressUpdate		= null;
	/**
	 * Keeps auto-start from restarting media that was already paused or playing when this view
	 * took over the playable; cleared on unfocus.
	 */
	private boolean									_preventAutoStart			= false;
	/**
	 * Also read by the decode runnable, which discards its result when this is false.
	 */
	private boolean									_progressUpdatesEnabled		= false;
	/**
	 * Frame lists for the orientation chosen in the constructor; either may be null.
	 */
	private final List<Asset> _playAssets;
	private final List<Asset> _pauseAssets;

	public AudioOverlayView(Context context, Article article, AudioOverlay overlay, Orientation orientation, OverlayBindingActionService overlayBindingActionService, BackgroundExecutor executor, ActivityLifecycleService lifecycleService, ThreadUtils threadUtils, MediaUtils mediaUtils, MediaPlaybackManager mediaPlaybackManager, InstantViewingUtils instantViewingUtils, com.telmevia.brochure.galapagos.image.BitmapFactory bitmapFactory, BitmapUtils bitmapUtils) {
		super(context);

		_article = article;
		_overlay = overlay;
		_threadUtils = threadUtils;
		_bitmapFactory = bitmapFactory;
		_executor = executor;

		setContentDescription(_overlay.contentDescriptionForAutomation);

		switch (orientation) {
			case LANDSCAPE: {
				_playAssets = _overlay.landscapePlayAssets;
				_pauseAssets = _overlay.landscapePauseAssets;
				break;
			}
			case PORTRAIT: {
				_playAssets = _overlay.portraitPlayAssets;
				_pauseAssets = _overlay.portraitPauseAssets;
				break;
			}
			default: {
				// Only LANDSCAPE and PORTRAIT are handled, so the final play and pause lists are
				// always assigned or the constructor throws.
				throw new IllegalArgumentException("Unsupported orientation " + orientation + " for overlay " + _overlay.id);
			}
		}

		if (_pauseAssets == null || _pauseAssets.isEmpty()) {
			_memoryEstimate = 0;
		} else {
			int memoryEstimate = 0;
			Asset firstAsset = _pauseAssets.get(0);
			Dimension size = firstAsset.size;
			if (size != null) {
				// Counts at most two frames, for example five 100x200 pause frames give 2 *
				// getEstimatedBitmapSizeInBytes(100, 200); a first frame without a size gives 0.
				int numberOfImages = Math.min(_pauseAssets.size(), 2);
				memoryEstimate = numberOfImages * bitmapUtils.getEstimatedBitmapSizeInBytes(size.width, size.height);
			}
			_memoryEstimate = memoryEstimate;
		}

		// If media is currently playing and it's for the same asset we're already in, steal it.
		final IPlayableContent focusContent = mediaPlaybackManager.getFocusContent();
		// Reuses the playable only when the focused content is an AudioPlayable for this very
		// overlay instance.
		if (focusContent instanceof AudioPlayable && ((AudioPlayable) focusContent).getAudioOverlay() == _overlay) {
			_audioPlayable = (AudioPlayable) focusContent;
			if (_audioPlayable.getPlayDelegate().getPlayState() != IPlayable.PlayState.RESET) {
				// If we have a paused or playing media already, disable auto-start
				_preventAutoStart = true;
			}
		} else {
			// The pause frame count goes to the new playable, or 0 when there is no pause list.
			_audioPlayable = new AudioPlayable(_overlay, _pauseAssets == null ? 0 : _pauseAssets.size(), threadUtils, mediaUtils, mediaPlaybackManager, instantViewingUtils);
		}

		_lifecycle = new OverlayLifecycleDelegate(this, overlayBindingActionService, _overlay.autoStart, _overlay.autoStartDelay, executor, lifecycleService) {
			@Override
			public boolean isReadyToDisplay() {
				// Nothing has to be preloaded before display, so the overlay always reports ready.
				return true;
			}

			@Override
			public void onInView() {
				super.onInView();
				enableProgressUpdates(true);
			}

			@Override
			public void onNear(int lifecycleHistory) {
				super.onNear(lifecycleHistory);
				enableProgressUpdates(true);
			}

			@Override
			public void onFar(int lifecycleHistory) {
				super.onFar(lifecycleHistory);
				enableProgressUpdates(false);
			}

			@Override
			public void onOutside() {
				super.onOutside();
				enableProgressUpdates(false);
			}

			@Override
			public void onExitFar() {
				super.onExitFar();
				enableProgressUpdates(false);
			}

			@Override
			public void onUnfocus() {
				super.onUnfocus();
				// Once focus is lost, a later auto-start may play again.
				_preventAutoStart = false;
			}

			@Override
			public void onAutoStart() {
				super.onAutoStart();
				if (!_preventAutoStart) {
					// Playback is started on the main thread; from any other thread the call is
					// posted to the UI thread.
					if (!_threadUtils.isMainThread()) {
						_threadUtils.postOnUiThread(new Runnable() {
							@Override
							public void run() {
								_audioPlayable.getPlayDelegate().play();
							}
						}, 0, false);
					} else {
						_audioPlayable.getPlayDelegate().play();
					}
				}
			}
		};

		_gestureListener = new OnGestureListener.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// The gesture is claimed only while the overlay is in view, so taps in other
				// states are left to other handlers.
				if (_lifecycle.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW) {
					return true;
				}
				return false;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (_lifecycle.getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW) {
					return false;
				}
				// Tells the lifecycle a manual start happened before toggling playback.
				_lifecycle.manuallyStart();

				IPlayable audioPlayDelegate = _audioPlayable.getPlayDelegate();
				// RESET and PAUSED start playback and PLAYING pauses it; any other state falls
				// through to the exception.
				switch (audioPlayDelegate.getPlayState()) {
					case RESET:
					case PAUSED: {
						DpsLog.d(DpsLogCategory.AUDIO, "onSingleTapConfirmed: playing audio overlay %s", _overlay.id);
						audioPlayDelegate.play();
						return true;
					}
					case PLAYING: {
						DpsLog.d(DpsLogCategory.AUDIO, "onSingleTapConfirmed: pausing audio overlay %s", _overlay.id);
						audioPlayDelegate.pause();
						return true;
					}
				}
				throw new IllegalStateException("Unhandled play state: " + audioPlayDelegate.getPlayState());
			}
		};
	}

	/**
	 * Idempotent in both directions because of the _progressUpdatesEnabled check. Enabling shows
	 * the view and attaches the listener only when some frame list is non-empty. Disabling hides
	 * the view, detaches the listener and recycles and clears every decode slot.
	 */
	private void enableProgressUpdates(boolean enable) {
		if (enable) {
			if (!_progressUpdatesEnabled) {
				_progressUpdatesEnabled = true;

				setVisibility(View.VISIBLE);

				if ((_playAssets != null && _playAssets.size() > 0) || (_pauseAssets != null && _pauseAssets.size() > 0)) {
					_audioPlayable.setProgressListener(_progressListener);
				}
			}
		} else {
			if (_progressUpdatesEnabled) {
				_progressUpdatesEnabled = false;

				setVisibility(View.INVISIBLE);

				_audioPlayable.setProgressListener(null);
				// The flag is already false, so a decode finishing after this block recycles its
				// own bitmap instead of storing it.
				synchronized (_decodeLock) {
					// reset next
					_nextAsset = null;
					if (_nextOptions != null && _nextOptions.inBitmap != null) {
						_nextOptions.inBitmap.recycle();
						_nextOptions = null;
					}
					_nextOptions = null;

					// reset current
					_currentAsset = null;
					if (_currentOptions != null && _currentOptions.inBitmap != null) {
						_currentOptions.inBitmap.recycle();
						_currentOptions = null;
					}
					_currentOptions = null;

					// reset swap
					if (_swapOptions != null && _swapOptions.inBitmap != null) {
						_swapOptions.inBitmap.recycle();
						_swapOptions = null;
					}
				}
			}
		}
	}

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

	@Override
	public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
		// Memory is counted only in the states where onInView and onNear enable progress updates
		// and frames are held.
		switch (state) {
			case IN_VIEW:
			case NEAR: {
				return _memoryEstimate;
			}
			default: {
				return 0;
			}
		}
	}

	@Override
	public Overlay getData() {
		return _overlay;
	}

	@Override
	public OnGestureListener getOnGestureListener() {
		return _gestureListener;
	}

	@Override
	public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
		// The same listener object serves both gesture roles.
		return _gestureListener;
	}

	@Override
	public void postInitialize() {
	}

	@Override
	public void resetToInitialState() {
	}

	@Override
	public Article getArticle() {
		return _article;
	}

	@Override
	public void executeAction(final OverlayAction action, final IOverlayActionTarget.ExecutionDelegate delegate, final OnEventOverlayBinding.Type triggeringEvent) {
		// The action runs on the UI thread, and the delegate is told it is done only after the
		// playable's executeAction returns.
		_threadUtils.postOnUiThread(new Runnable() {
			@Override
			public void run() {
				AudioOverlayView.this._audioPlayable.executeAction(action, delegate, triggeringEvent);
				delegate.done();
			}
		}, 0, false);
	}

	private final AudioPlayable.ProgressListener	_progressListener	= new AudioPlayable.ProgressListener() {

																	@Override
																	public void onProgress(boolean isPlaying, int currentProgress, int maxProgress) {
																		synchronized (_decodeLock) {
																			// Don't accept new asset requests if there's a swap pending
																			if (_nextAsset == null && _nextOptions == null) {
																				_pendingProgressUpdate = null;
																			} else {
																				if (_pendingProgressUpdate == null) {
																					_pendingProgressUpdate = new PendingProgressUpdate();
																				}
																				_pendingProgressUpdate.isPlaying = isPlaying;
																				_pendingProgressUpdate.currentProgress = currentProgress;
																				_pendingProgressUpdate.maxProgress = maxProgress;
																				return;
																			}

																			// Playing with non-zero progress shows the pause
																			// frames; paused, reset or at zero shows the play
																			// frames.
																			List<Asset> assets = isPlaying && currentProgress != 0 ? _pauseAssets : _playAssets;
																			if (assets == null || assets.isEmpty()) {
																				return;
																			}

																			// Determine asset to use
																			// Pick a progress index
																			// Note that this logic assumes all animations will have the same number of frames (which may not necessarily be true).
																			float progress = 0;
																			// A maxProgress of 0 or less leaves progress at 0,
																			// which avoids dividing by zero.
																			if (maxProgress > 0) {
																				progress = (float) currentProgress / (float) maxProgress;
																			}
																			// Convert to frame index
																			int listIndex = Math.min((int) (assets.size() * progress), assets.size() - 1);
																			// Clamp the range if it happens to go out of bounds
																			listIndex = Math.max(0, listIndex);
																			// Get the asset to display
																			Asset newAsset = assets.get(listIndex);

																			// Skips a decode when the frame is already shown or
																			// already requested.
																			if (newAsset == null || newAsset == _nextAsset || newAsset == _currentAsset) {
																				return;
																			}

																			// Set before the executor runs so the runnable finds
																			// the request.
																			_nextAsset = newAsset;

																			_executor.execute(_decodeRunnable);

																			DpsLog.v(DpsLogCategory.AUDIO, "Updating progress asset. isPlaying=%b, progress=%d/%d, nextAsset=%s", isPlaying, currentProgress, maxProgress, _nextAsset.uri);
																		}
																	}
																};

	/**
	 * Run is synchronized, so overlapping executor runs decode one at a time. Each run takes the
	 * pending request and the swap options under the lock, decodes outside it so onDraw is not
	 * blocked, then publishes the result only if updates are still enabled.
	 */
	private final Runnable					_decodeRunnable		= new Runnable() {
																	@Override
																	public synchronized void run() {
																		// start decode
																		BitmapFactory.Options options;
																		Asset asset;
																		synchronized (_decodeLock) {
																			asset = _nextAsset;
																			if (asset == null) {
																				// no request outstanding
																				return;
																			}
																			options = _swapOptions;
																			// Taking the swap options out of the slot means no
																			// later run or reset handles the same options again.
																			_swapOptions = null;
																		}
																		// May run after the lifecycle has changed, so the
																		// current state is read at decode time.
																		options = _bitmapFactory.decodeAssetWithoutBitmapPool(_article, _overlay, _lifecycle.getLifecycleState(), asset, options);

																		// finish decode
																		synchronized (_decodeLock) {
																			// If updates were disabled during decoding, the
																			// result is dropped and its bitmap recycled.
																			if (_progressUpdatesEnabled) {
																				_nextOptions = options;
																				// post invalidate only while progress updates are enabled
																				// if our request was interrupted, this will be flagged false
																				UiUtils.postInvalidateWithCompatibility(AudioOverlayView.this);
																			} else {
																				// processing of request has been aborted
																				if (options.inBitmap != null) {
																					options.inBitmap.recycle();
																				}
																			}
																		}
																	}
																};

	/**
	 * Runs on the UI thread and performs the slot rotation. The decoded next becomes current, the
	 * old current becomes swap for reuse, and the next slot is cleared.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		Bitmap nextBitmap = null;

		synchronized (_decodeLock) {
			if (_nextOptions != null) {
				// there is a pending decode
				nextBitmap = _nextOptions.inBitmap;

				_swapOptions = _currentOptions;
				_currentOptions = _nextOptions;
				_currentAsset = _nextAsset;

				_nextOptions = null;
				_nextAsset = null;

				// The next slots are now empty, so the replayed update is accepted and may queue
				// the next decode right away.
				if (_pendingProgressUpdate != null) {
					_progressListener.onProgress(_pendingProgressUpdate.isPlaying, _pendingProgressUpdate.currentProgress, _pendingProgressUpdate.maxProgress);
				}
			} else if (_currentOptions != null && _currentOptions.inBitmap != null) {
				nextBitmap = _currentOptions.inBitmap;
			}

			// Draws only while updates are enabled; the bitmap is scaled to fit and centred.
			if (nextBitmap != null && _progressUpdatesEnabled) {
				// draw
				float scale = Math.min((float) getMeasuredWidth() / nextBitmap.getWidth(), (float) getMeasuredHeight() / nextBitmap.getHeight());

				int imageWidth = Math.round(nextBitmap.getWidth() * scale);
				int imageHeight = Math.round(nextBitmap.getHeight() * scale);

				int leftOffset = Math.round((getMeasuredWidth() - imageWidth) / 2);
				int topOffset = Math.round((getMeasuredHeight() - imageHeight) / 2);
				_canvasRect.set(leftOffset, topOffset, leftOffset + imageWidth, topOffset + imageHeight);
				canvas.drawBitmap(nextBitmap, null, _canvasRect, null);
			}
		}
	}

	/**
	 * One instance is reused and overwritten, so only the latest deferred update survives.
	 */
	private class PendingProgressUpdate {
		public boolean	isPlaying;
		public int		currentProgress;
		public int		maxProgress;
	}

}
