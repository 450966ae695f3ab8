package com.telmevia.brochure.galapagos.content.overlays;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.content.IPlayableContent;
import com.telmevia.brochure.galapagos.content.MediaPlaybackManager;
import com.telmevia.brochure.galapagos.content.delegates.ContentPlayDelegate;
import com.telmevia.brochure.galapagos.content.delegates.IPlayable;
import com.telmevia.brochure.galapagos.content.overlays.binding.IOverlayActionTarget;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.foliomodel.AudioOverlay;
import com.telmevia.brochure.galapagos.foliomodel.OnEventOverlayBinding;
import com.telmevia.brochure.galapagos.foliomodel.OverlayAction;
import com.telmevia.brochure.galapagos.foliomodel.PauseOverlayAction;
import com.telmevia.brochure.galapagos.foliomodel.ResetOverlayAction;
import com.telmevia.brochure.galapagos.foliomodel.StartOverlayAction;
import com.telmevia.brochure.galapagos.foliomodel.StopOverlayAction;
import com.telmevia.brochure.galapagos.instantviewing.InstantViewingUtils;
import com.telmevia.brochure.galapagos.utils.MediaUtils;
import com.telmevia.brochure.galapagos.utils.concurrent.ThreadUtils;

/**
 * Plays the sound of an audio overlay. It is not a view: while it holds the media focus it outlives
 * the AudioOverlayView that made it, and a view built again for the same overlay takes it over.
 *
 * <p>The MediaPlayer is created on the first play and prepared asynchronously. It is released on
 * reset, on release and on errors. The position survives a release, so a later play resumes where
 * the sound was paused. Calls are expected on the UI thread, where the MediaPlayer callbacks and the
 * progress ticks also run.
 */
public class AudioPlayable implements IPlayableContent {

    /**
     * Told the play state and the position in milliseconds out of the duration. The duration is 0
     * until the sound has been prepared once.
     */
    public interface ProgressListener {
        /**
         * maxProgress is the last known duration and stays at 0 until a player has been prepared
         * once.
         */
        void onProgress(boolean isPlaying, int currentProgress, int maxProgress);
    }

    /**
     * Shortest time between two progress ticks, whatever the number of frames.
     */
    private static final int MIN_PROGRESS_INTERVAL_MS = 50;

    private final AudioOverlay _audioOverlay;
    /**
     * The view shows the pause frames while playing, one frame per equal slice of the sound, so
     * one tick per slice is enough. With no pause frames there is nothing to tick for.
     */
    private final int _pauseAssetCount;
    private final ThreadUtils _threadUtils;
    private final MediaUtils _mediaUtils;
    private final MediaPlaybackManager _mediaPlaybackManager;
    private final InstantViewingUtils _instantViewingUtils;
    private final ContentPlayDelegate _playDelegate;

    /**
     * Null before the first play and after every reset, release or error; each play after that
     * makes and prepares a new one.
     */
    private MediaPlayer _mediaPlayer = null;
    /**
     * True only from onPrepared until the player is released. Pause and getCurrentPosition are not
     * valid on a player still preparing, so every player call checks this.
     */
    private boolean _isPrepared = false;
    /**
     * Position in milliseconds kept while there is no prepared player.
     */
    private int _position = 0;
    /**
     * Not cleared by releasePlayer, so progress keeps its scale while no player exists.
     */
    private int _duration = 0;
    /**
     * Read once into a local in notifyProgress, so a change between the null check and the call
     * cannot leave it null.
     */
    private volatile ProgressListener _progressListener = null;

    public AudioPlayable(AudioOverlay overlay, int pauseAssetCount, ThreadUtils threadUtils, MediaUtils mediaUtils,
                         MediaPlaybackManager mediaPlaybackManager, InstantViewingUtils instantViewingUtils) {
        _audioOverlay = overlay;
        _pauseAssetCount = pauseAssetCount;
        _threadUtils = threadUtils;
        _mediaUtils = mediaUtils;
        _mediaPlaybackManager = mediaPlaybackManager;
        _instantViewingUtils = instantViewingUtils;

        // The base delegate keeps the state; each override acts only when the state really changed.
        _playDelegate = new ContentPlayDelegate() {
            @Override
            public boolean play() {
                if (super.play()) {
                    // Taking the focus pauses and releases whatever played before.
                    _mediaPlaybackManager.setFocusContent(AudioPlayable.this);
                    startPlayer();
                    notifyProgress();
                    return true;
                }
                return false;
            }

            @Override
            public boolean pause() {
                if (super.pause()) {
                    pausePlayer();
                    notifyProgress();
                    return true;
                }
                return false;
            }

            @Override
            public boolean reset() {
                if (super.reset()) {
                    // The player is dropped before the position is zeroed, so the next play
                    // prepares from the start. onPrepared skips seekTo when the position is 0.
                    releasePlayer();
                    _position = 0;
                    notifyProgress();
                    return true;
                }
                return false;
            }

            /**
             * Frees the player but keeps the state and the position, so the next play prepares a new
             * player and resumes. A sound still playing is paused first.
             */
            @Override
            public void release() {
                super.release();
                // The position is saved by pausePlayer before the player is freed. Freeing first
                // would leave the stale position from the last pause.
                pause();
                releasePlayer();
            }

            @Override
            public boolean changeVolume(float volume) {
                if (super.changeVolume(volume)) {
                    // With no player yet, the volume kept by the delegate is applied when the next
                    // player is made in startPlayer.
                    if (_mediaPlayer != null) {
                        _mediaPlayer.setVolume(volume, volume);
                    }
                    return true;
                }
                return false;
            }
        };
    }

    @Override
    public IPlayable getPlayDelegate() {
        return _playDelegate;
    }

    public AudioOverlay getAudioOverlay() {
        return _audioOverlay;
    }

    /**
     * A new listener is told the current progress at once. Null stops the ticks.
     */
    public void setProgressListener(ProgressListener listener) {
        _progressListener = listener;
        if (listener != null) {
            notifyProgress();
            scheduleProgress();
        }
    }

    /**
     * Start plays, pause pauses, stop and reset rewind. The delegate is left to the caller, which
     * completes it once this returns.
     */
    public void executeAction(OverlayAction action, IOverlayActionTarget.ExecutionDelegate delegate,
                              OnEventOverlayBinding.Type event) {
        if (action instanceof StartOverlayAction) {
            _playDelegate.play();
        } else if (action instanceof PauseOverlayAction) {
            _playDelegate.pause();
        } else if (action instanceof StopOverlayAction || action instanceof ResetOverlayAction) {
            _playDelegate.reset();
        }
    }

    /**
     * Makes and prepares a player when there is none. A prepared player starts at once; one still
     * preparing starts in onPrepared.
     */
    private void startPlayer() {
        if (_mediaPlayer == null) {
            _isPrepared = false;
            _mediaPlayer = _mediaUtils.getMediaPlayer();
            _mediaPlayer.setOnPreparedListener(_preparedListener);
            _mediaPlayer.setOnCompletionListener(_completionListener);
            _mediaPlayer.setOnErrorListener(_errorListener);
            try {
                _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                _mediaPlayer.setDataSource(MainApplication.getAppContext(),
                        _instantViewingUtils.getRemoteUriIfNecessary(_audioOverlay.uri));
                _mediaPlayer.setVolume(_playDelegate.getVolume(), _playDelegate.getVolume());
                // Asynchronous preparation keeps a remote source from blocking the UI thread.
                // Starting waits for onPrepared.
                _mediaPlayer.prepareAsync();
            } catch (Exception e) {
                // Any failure while setting up, such as an unreadable source, ends in the reset
                // state, and the next play tries with a fresh player.
                DpsLog.e(DpsLogCategory.AUDIO, e, "Could not prepare audio overlay %s", _audioOverlay.id);
                // Released explicitly because reset releases the player only when the state really
                // changes.
                releasePlayer();
                _playDelegate.reset();
            }
        } else if (_isPrepared) {
            _mediaPlayer.start();
            scheduleProgress();
        }
    }

    private void pausePlayer() {
        if (_mediaPlayer != null && _isPrepared) {
            if (_mediaPlayer.isPlaying()) {
                _mediaPlayer.pause();
            }
            // Kept so that a player made after a release can seek back here in onPrepared.
            _position = _mediaPlayer.getCurrentPosition();
        }
    }

    private void releasePlayer() {
        if (_mediaPlayer != null) {
            _mediaPlayer.release();
            _mediaPlayer = null;
            _isPrepared = false;
        }
    }

    private int getCurrentProgress() {
        // For example, paused at 12000 ms and then released, this keeps reporting 12000 until a
        // new player is prepared and seeks there.
        return _mediaPlayer != null && _isPrepared ? _mediaPlayer.getCurrentPosition() : _position;
    }

    private void notifyProgress() {
        ProgressListener listener = _progressListener;
        if (listener != null) {
            listener.onProgress(_playDelegate.getPlayState() == IPlayable.PlayState.PLAYING, getCurrentProgress(),
                    _duration);
        }
    }

    /**
     * Ticks only while a prepared sound plays, someone listens and there are pause frames to step
     * through. Posting the same runnable replaces a tick already pending.
     */
    private void scheduleProgress() {
        if (_progressListener != null && _pauseAssetCount > 0 && _duration > 0 && _isPrepared
                && _playDelegate.getPlayState() == IPlayable.PlayState.PLAYING) {
            // For example, a 10000 ms sound with 40 pause frames ticks every 250 ms. With 500
            // pause frames the 20 ms slice is raised to 50 ms.
            int interval = Math.max(_duration / _pauseAssetCount, MIN_PROGRESS_INTERVAL_MS);
            _threadUtils.postOnUiThread(_progressRunnable, interval, true);
        }
    }

    private final Runnable _progressRunnable = new Runnable() {
        @Override
        public void run() {
            // The state may have changed since the tick was posted. Not rescheduling here is what
            // stops the ticks after a pause or reset.
            if (_isPrepared && _playDelegate.getPlayState() == IPlayable.PlayState.PLAYING) {
                notifyProgress();
                scheduleProgress();
            }
        }
    };

    /**
     * Callbacks from a player that has since been released are ignored.
     */
    private final MediaPlayer.OnPreparedListener _preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            if (mediaPlayer != _mediaPlayer) {
                return;
            }
            _isPrepared = true;
            // The duration is known only once the player is prepared. Ticks could not be scheduled
            // before this.
            _duration = mediaPlayer.getDuration();
            if (_position > 0) {
                // Resumes where a released player was paused.
                mediaPlayer.seekTo(_position);
            }
            // The state may have moved on while preparing; only a sound still wanted is started.
            if (_playDelegate.getPlayState() == IPlayable.PlayState.PLAYING) {
                mediaPlayer.start();
                scheduleProgress();
            }
            notifyProgress();
        }
    };

    /**
     * The end of the sound rewinds the overlay to its start.
     */
    private final MediaPlayer.OnCompletionListener _completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            if (mediaPlayer == _mediaPlayer) {
                DpsLog.d(DpsLogCategory.AUDIO, "Audio overlay %s finished playing", _audioOverlay.id);
                // Reset frees the finished player and rewinds the position to 0, so the next play
                // starts from the beginning.
                _playDelegate.reset();
            }
        }
    };

    private final MediaPlayer.OnErrorListener _errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            if (mediaPlayer == _mediaPlayer) {
                DpsLog.e(DpsLogCategory.AUDIO, "Error playing audio overlay %s (what=%d, extra=%d)", _audioOverlay.id,
                        what, extra);
                // Freed before reset for the same reason as in startPlayer: reset does not release
                // when the state is already reset.
                releasePlayer();
                _playDelegate.reset();
            }
            // Handled here, so the player does not also report a completion.
            return true;
        }
    };
}
