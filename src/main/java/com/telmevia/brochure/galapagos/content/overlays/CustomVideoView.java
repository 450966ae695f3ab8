/*
 * Plays a video from a Uri into a TextureView that it creates on demand, wrapping an Android
 * MediaPlayer in a small state machine of UNPREPARED, PREPARING, READY and PLAYING. prepare adds
 * the TextureView; once its SurfaceTexture is available a MediaPlayer is created and prepared
 * asynchronously, and onPrepared moves to READY, restores the saved seek position and starts
 * playback if play was requested earlier. Progress is polled every 300 ms while playing and
 * pushed, along with ready, finish, error and play-state events, to listener lists. unprepare
 * releases the player but keeps a last-frame screenshot drawn over the view, while close tears
 * everything down. Audio focus is requested when playback with an audio track starts and abandoned
 * when PLAYING ends.
 */
package com.telmevia.brochure.galapagos.content.overlays;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.foliomodel.Dimension;
import com.telmevia.brochure.galapagos.signal.Signal;
import com.telmevia.brochure.galapagos.signal.SignalFactory;
import com.telmevia.brochure.galapagos.utils.MediaUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class CustomVideoView extends FrameLayout
        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        TextureView.SurfaceTextureListener, AudioManager.OnAudioFocusChangeListener
{

    // ----------------------------------------------------
    // Constants
    // ----------------------------------------------------
    private static final int PROGRESS_UPDATE_INTERVAL = 300;

    // ----------------------------------------------------
    // Public Types
    // ----------------------------------------------------
    public enum State
    {
        /**
         * PREPARING covers both waiting for the SurfaceTexture and the MediaPlayer's asynchronous
         * preparation; READY means prepared but not playing, including after a pause or
         * completion.
         */
        UNPREPARED, PREPARING, READY, PLAYING;
    }

    public interface OnReadyListener
    {
        public void onReady();
    }

    public interface OnFinishedListener
    {
        public void onFinishedPlaying();
    }

    public interface OnProgressListener
    {
        public void onProgress(int position);
    }

    public interface OnErrorListener
    {
        public void onError(MediaPlayer mp, int what, int extra);
    }

    public interface OnPlayStateChangeListener
    {
        public void onPlayStateChange(Playing playing);

        public enum Playing
        {
            YES, NO;
        }
    }

    // ----------------------------------------------------
    // Fields
    // ----------------------------------------------------
    private TextureView _textureView;
    private MediaPlayer _mediaPlayer;
    private State _state;
    private Uri _dataUri;
    private Dimension _size;
    /**
     * Position in milliseconds that getProgress returns while unprepared and that onPrepared seeks
     * to; seekTo and unprepare update it.
     */
    private int _seekProgress = 0;
    private List<OnReadyListener> _readyListeners;
    private List<OnFinishedListener> _finishedListeners;
    private List<OnProgressListener> _progressListeners;
    private List<OnErrorListener> _errorListeners;
    private List<OnPlayStateChangeListener> _playStateChangeListeners;

    /**
     * Records a play request made before the player is prepared. onPrepared consumes it, pause and
     * a failed player creation clear it, and isPlaying reports it as playing.
     */
    private AtomicBoolean _needsPlayOnPrepared = new AtomicBoolean(false);
    /**
     * Native size cache: it is filled on the first read after preparing and, since nothing resets
     * it, later reads keep that first value.
     */
    private Dimension _videoDimensions = Dimension.NULL;
    /**
     * Last duration read from the player, which getDuration returns while unprepared; it is 0
     * until the first prepared read.
     */
    private int _videoDuration = 0;
    /**
     * Last frame captured by unprepare, drawn over the view by dispatchDraw until play, onPrepared
     * or close recycles it.
     */
    private Bitmap _screenshot = null;

    /**
     * Polls progress. sendProgressUpdate reposts it every PROGRESS_UPDATE_INTERVAL (300 ms) only
     * while PLAYING, so the loop ends on pause or completion.
     */
    private Runnable _progressUpdate = new Runnable()
    {
        public void run()
        {
            sendProgressUpdate();
        };
    };

    @Inject
    SignalFactory _signalFactory;

    @Inject
    MediaUtils _mediaUtils;

    private final AudioManager _audioManager;
    /**
     * Dispatched with this view just before each new MediaPlayer is constructed in
     * createMediaPlayer.
     */
    private final SignalFactory.SignalImpl<CustomVideoView> _creatingMediaPlayerSignal;

    // ----------------------------------------------------
    // Constructors
    // ----------------------------------------------------
    public CustomVideoView(Context context, AttributeSet attrs)
    {
        // Injection must happen before the signal and audio manager setup below, because both read
        // the injected fields.
        super(context, attrs);

        // Inject dependencies
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // Creating MediaPlayer Signal
        _creatingMediaPlayerSignal = _signalFactory.createSignal();

        // Init audio manager
        _audioManager = _mediaUtils.getAudioManager();

        // Init class
        internalInit();

        // Disable click sound effects for this view
        setSoundEffectsEnabled(false);
    }

    private void internalInit()
    {
        // _state starts null, so this first call always assigns UNPREPARED; since neither value is
        // PLAYING, no play-state listener is notified.
        setState(State.UNPREPARED);

        _dataUri = Uri.parse("");
        _size = Dimension.NULL;

        _readyListeners = new ArrayList<OnReadyListener>();
        _finishedListeners = new ArrayList<OnFinishedListener>();
        _progressListeners = new ArrayList<OnProgressListener>();
        _errorListeners = new ArrayList<OnErrorListener>();
        _playStateChangeListeners = new ArrayList<OnPlayStateChangeListener>();
    }

    // ----------------------------------------------------
    // Public Methods
    // ----------------------------------------------------
    public void prepare()
    {
        // Calls in any other state do nothing, so repeated prepare calls cannot start a second
        // preparation.
        if (_state == State.UNPREPARED)
        {
            setState(State.PREPARING);

            // With no TextureView yet, the MediaPlayer is created later from
            // onSurfaceTextureAvailable; with an existing one, its surface is reused at once.
            if (_textureView == null)
            {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                // Create TextureView and add to layout.
                _textureView = new TextureView(getContext());
                _textureView.setLayoutParams(params);
                _textureView.setSurfaceTextureListener(this);

                // Scale the TextureView ever so slightly.
                _textureView.setScaleX(1.00001f);

                // Add TextureView to ViewGroup
                addView(_textureView);
            }
            else
            {
                // Create MediaPlayer with existing SurfaceTexture
                createMediaPlayer(_textureView.getSurfaceTexture());
            }
        }
    }

    /**
     * Reading the position before release stores it in _seekProgress, so a later prepare resumes
     * there. For example, unprepare at 12300 ms makes onPrepared seek back to 12300. Leaving
     * PLAYING notifies NO and abandons audio focus.
     */
    public void unprepare()
    {
        // Update progress
        updateProgress();

        if (_mediaPlayer != null)
        {
            // Capture the last frame as a screenshot.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1 && _textureView.isAvailable())
            {
                // Captured only on API levels above 17 with an available surface; dispatchDraw
                // paints it over the view while no player exists.
                _screenshot = _textureView.getBitmap();
            }

            _mediaPlayer.release();
            _mediaPlayer = null;
        }

        // Set state
        setState(State.UNPREPARED);
    }

    /**
     * Tears down everything prepare built (player, screenshot and TextureView), so the next
     * prepare builds a new TextureView and waits for its surface.
     */
    public void close()
    {
        if (_mediaPlayer != null)
        {
            // Release the MediaPlayer unless the view is already unprepared.
            if (_state != State.UNPREPARED)
            {
                _mediaPlayer.release();
            }

            _mediaPlayer = null;
        }

        if (_screenshot != null)
        {
            _screenshot.recycle();
            _screenshot = null;
        }

        if (_textureView != null)
        {
            _textureView.setKeepScreenOn(false);

            removeView(_textureView);

            _textureView = null;
        }

        // Set state
        setState(State.UNPREPARED);
    }

    public void play()
    {
        // Before preparation, the request is recorded so that onPrepared calls play again once
        // READY.
        if (!isPrepared())
        {
            _needsPlayOnPrepared.set(true);

            // Check the state of the MediaPlayer to see if it needs to be prepared.
            switch (_state)
            {
                case UNPREPARED:
                    // MediaPlayer is not prepared.
                    prepare();
                    // After prepare, control falls through to keep the screen on and post a
                    // progress poll; the PREPARING case returns before both.
                    break;

                case PREPARING:
                    // Still preparing.
                    return;

                default:
                    break;
            }
        }
        else
        {
            // Returning here also avoids posting another progress poll for a video that is already
            // PLAYING.
            if (_state == State.PLAYING)
            {
                // Nothing to do, early out.
                return;
            }

            // Clean up the screenshot.
            if (_screenshot != null)
            {
                _screenshot.recycle();
                _screenshot = null;
            }

            // The setState(PLAYING) that follows requests audio focus if the media has an audio
            // track, and tells play-state listeners.
            _mediaPlayer.start();
            setState(State.PLAYING);
        }

        // Keep device screen on if TextureView needs it.
        _textureView.setKeepScreenOn(true);

        // Kick off the progress updates.
        postDelayed(_progressUpdate, PROGRESS_UPDATE_INTERVAL);
    }

    public void pause()
    {
        // Clearing the flag first means a pause during PREPARING cancels the automatic start in
        // onPrepared.
        _needsPlayOnPrepared.set(false);

        if (_state == State.PLAYING)
        {
            _mediaPlayer.pause();
            _textureView.setKeepScreenOn(false);
            setState(State.READY);
        }
    }

    public void seekTo(int msec, boolean prepareIfNeeded)
    {
        // While unprepared, the position is only stored for onPrepared, and preparation starts
        // only from UNPREPARED when prepareIfNeeded is true. Once prepared, the player seeks now
        // and one progress poll is posted so listeners see the new position.
        if (!isPrepared())
        {
            _seekProgress = msec;

            // Prepare the player only if necessary.
            if (_state == State.UNPREPARED && prepareIfNeeded)
            {
                prepare();
            }
        }
        else
        {
            _mediaPlayer.seekTo(msec);
            post(_progressUpdate);
        }
    }

    /**
     * Listener lists are plain ArrayLists: adding the same listener twice delivers each event
     * twice, and remove drops only one occurrence.
     */
    public void addOnReadyListener(OnReadyListener listener)
    {
        _readyListeners.add(listener);
    }

    public void addOnFinishedListener(OnFinishedListener listener)
    {
        _finishedListeners.add(listener);
    }

    public void addOnProgressListener(OnProgressListener listener)
    {
        _progressListeners.add(listener);
    }

    public void addOnErrorListener(OnErrorListener listener)
    {
        _errorListeners.add(listener);
    }

    public void addOnPlayStateChangeListener(OnPlayStateChangeListener listener)
    {
        _playStateChangeListeners.add(listener);
    }

    public void removeOnReadyListener(OnReadyListener listener)
    {
        _readyListeners.remove(listener);
    }

    public void removeOnFinishedListener(OnFinishedListener listener)
    {
        _finishedListeners.remove(listener);
    }

    public void removeOnProgressListener(OnProgressListener listener)
    {
        _progressListeners.remove(listener);
    }

    public void removeOnErrorListener(OnErrorListener listener)
    {
        _errorListeners.remove(listener);
    }

    public void removeOnPlayStateChangeListener(OnPlayStateChangeListener listener)
    {
        _playStateChangeListeners.remove(listener);
    }

    // ----------------------------------------------------
    // Accessors/Modifiers
    // ----------------------------------------------------
    public int getProgress()
    {
        // Gives the live position only when prepared, and the stored position otherwise, so
        // callers get a value in any state.
        return isPrepared() && _mediaPlayer != null ? _mediaPlayer.getCurrentPosition() : _seekProgress;
    }

    public Uri getDataUri()
    {
        return _dataUri;
    }

    public Dimension getDisplayedVideoSize()
    {
        return _size;
    }

    public Dimension getNativeVideoSize()
    {
        // Dimension.NULL is compared by identity, so the player is queried only once after
        // preparing.
        if (_videoDimensions == Dimension.NULL && isPrepared())
        {
            _videoDimensions = new Dimension(_mediaPlayer.getVideoWidth(),
                    _mediaPlayer.getVideoHeight());
        }

        return _videoDimensions;
    }

    public State getState()
    {
        return _state;
    }

    public int getDuration()
    {
        if (isPrepared())
        {
            _videoDuration = _mediaPlayer.getDuration();
        }

        return _videoDuration;
    }

    public void setDataUri(Uri dataUri)
    {
        _dataUri = dataUri;
    }

    public void setSize(Dimension size)
    {
        _size = size;
    }

    public boolean isPrepared()
    {
        // True only for READY and PLAYING.
        return !(_state == State.UNPREPARED || _state == State.PREPARING);
    }

    public boolean isPlaying()
    {
        // A pending play request counts as playing, so the controls show the video as playing
        // while it is still preparing.
        return _state == State.PLAYING || _needsPlayOnPrepared.get();
    }

    // ----------------------------------------------------
    // Signals
    // ----------------------------------------------------
    Signal<CustomVideoView> getCreatingMediaPlayerSignal()
    {
        return _creatingMediaPlayerSignal;
    }

    // ----------------------------------------------------
    // Vanilla MediaPlayer Behaviour
    // ----------------------------------------------------
    private void sendProgressUpdate()
    {
        updateProgress();

        // Rerun this function to check the progress again if the view is playing a
        // video.
        if (_state == State.PLAYING)
        {
            postDelayed(_progressUpdate, PROGRESS_UPDATE_INTERVAL);
        }
    }

    private void updateProgress()
    {
        // Stores the position before notifying, so unprepare keeps the last live position after
        // the player is gone.
        _seekProgress = getProgress();

        // Dispatch new position to listeners.
        for (OnProgressListener l : _progressListeners)
        {
            l.onProgress(_seekProgress);
        }
    }

    // ----------------------------------------------------
    // OnPreparedListener
    // ----------------------------------------------------
    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // A prepared callback that arrives after the view has returned to UNPREPARED is ignored.
        if (_state != State.UNPREPARED)
        {
            if (_mediaPlayer != mp)
            {
                // No special handling for a player other than the current one.
            }

            // We're done preparing.
            setState(State.READY);

            // Remove bitmap if the MediaPlayer has finished preparing.
            boolean hadScreenshot = false;
            // The stored frame is no longer needed once the player can render frames again.
            if (_screenshot != null)
            {
                hadScreenshot = true;
                _screenshot.recycle();
                _screenshot = null;
            }

            // Seek to previously specified position.
            _mediaPlayer.seekTo(_seekProgress);

            // Update progress to align with MediaPlayer's current position.
            post(_progressUpdate);

            // We recycled the bitmap, force the entire View to be redrawn.
            if (hadScreenshot)
            {
                // Hiding and showing the TextureView forces a redraw, so the recycled screenshot
                // is not drawn again.
                _textureView.setVisibility(View.INVISIBLE);
                _textureView.setVisibility(View.VISIBLE);
            }

            // Notify listeners of ready state.
            for (OnReadyListener l : _readyListeners)
            {
                // Listeners run while the state is READY, so getDuration already reads the
                // player's duration, which the controls' onReady relies on.
                l.onReady();
            }

            // Attempt to play the video now that the MediaPlayer is ready.
            if (_needsPlayOnPrepared.getAndSet(false))
            {
                // getAndSet cleared the flag first, so this play call takes the prepared branch
                // and does not record the request again.
                play();
            }
        }
    }

    // ----------------------------------------------------
    // OnErrorListener
    // ----------------------------------------------------
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        // Acknowledge and forward error.
        for (OnErrorListener l : _errorListeners)
        {
            l.onError(mp, what, extra);
        }
        // Returning true marks the error as handled, so MediaPlayer does not follow it with
        // onCompletion; createMediaPlayer also calls this with a null player.
        return true;
    }

    // ----------------------------------------------------
    // OnCompletionListener
    // ----------------------------------------------------
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // MediaPlayer is done playing, revert to ready state.
        if (isPrepared())
        {
            // Coming from PLAYING, this notifies NO and abandons audio focus; an unprepared view
            // stays UNPREPARED.
            setState(State.READY);
        }

        // Acknowledge completion to listeners.
        for (OnFinishedListener l : _finishedListeners)
        {
            l.onFinishedPlaying();
        }
    }

    // ----------------------------------------------------
    // SurfaceTextureListener
    // ----------------------------------------------------
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
    {
        // createMediaPlayer acts only if the view is not UNPREPARED, so a surface that arrives
        // after unprepare creates no player.
        createMediaPlayer(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
    {
        // Force redraw on API levels below 17.
        if (_textureView != null
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1
                && _textureView.getVisibility() == View.VISIBLE)
        {
            _textureView.setVisibility(View.INVISIBLE);
            _textureView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
    {
        // Returning false keeps the TextureView from releasing the SurfaceTexture.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface)
    {
        // Do nothing.
    }

    // ----------------------------------------------------
    // Internal
    // ----------------------------------------------------
    private void setState(State state)
    {
        // Listeners are notified before _state changes, so getState during a callback still
        // reports the old state. For example, going from PLAYING to READY sends NO while getState
        // still returns PLAYING.
        if (_state != state)
        {
            if (state == State.PLAYING)
            {
                notifyOfPlayStateChange(OnPlayStateChangeListener.Playing.YES);
            }
            else if (_state == State.PLAYING)
            {
                notifyOfPlayStateChange(OnPlayStateChangeListener.Playing.NO);
            }

            _state = state;
        }
    }

    @SuppressLint("NewApi")
    private void notifyOfPlayStateChange(OnPlayStateChangeListener.Playing playing)
    {
        if (playing == OnPlayStateChangeListener.Playing.YES)
        {
            boolean hasAudioTrack = false;

            // getTrackInfo is used only above API 15 (ICE_CREAM_SANDWICH_MR1); earlier versions
            // assume an audio track exists.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            {
                MediaPlayer.TrackInfo[] tracks = _mediaPlayer.getTrackInfo();

                for (MediaPlayer.TrackInfo track : tracks)
                {
                    if (track.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO)
                    {
                        hasAudioTrack = true;
                        break;
                    }
                }
            }
            else
            {
                hasAudioTrack = true;
            }

            // Request audio focus for playback.
            if (hasAudioTrack)
            {
                // The result of the focus request is not checked, and the volume is set back to
                // full, which undoes a ducked level of 0.2.
                _audioManager.requestAudioFocus(this,
                        AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);

                _mediaPlayer.setVolume(1.0f, 1.0f);
            }
        }
        else
        {
            // Relinquish audio focus.
            _audioManager.abandonAudioFocus(this);
        }

        // Notify listeners about playback state change.
        for (OnPlayStateChangeListener l : _playStateChangeListeners)
        {
            l.onPlayStateChange(playing);
        }
    }

    private void createMediaPlayer(SurfaceTexture surfaceTexture)
    {
        try
        {
            // Skipped when the view was unprepared before the surface arrived, or when there is no
            // surface.
            if (_state != State.UNPREPARED && surfaceTexture != null)
            {
                // First indicate to interested parties that we're about to create a new
                // MediaPlayer.
                _creatingMediaPlayerSignal.dispatch(this);

                // Conjure up a MediaPlayer.
                _mediaPlayer = new MediaPlayer();

                // Set listeners.
                _mediaPlayer.setOnCompletionListener(this);
                _mediaPlayer.setOnErrorListener(this);
                _mediaPlayer.setOnPreparedListener(this);

                // Assign data source and SurfaceTexture to the MediaPlayer.
                _mediaPlayer.setDataSource(getContext(), _dataUri);
                _mediaPlayer.setSurface(new Surface(surfaceTexture));
                _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                // Asynchronously prepare the MediaPlayer.
                _mediaPlayer.prepareAsync();
            }
        }
        catch (Exception e)
        {
            // Any failure during setup, such as an unreadable data source, returns the view to
            // UNPREPARED, drops a pending play, and reports MEDIA_ERROR_UNKNOWN to error listeners
            // with no player.
            DpsLog.e(DpsLogCategory.VIDEO, e, "Exception thrown while preparing MediaPlayer");

            _needsPlayOnPrepared.set(false);
            if (_mediaPlayer != null)
            {
                _mediaPlayer.release();
                _mediaPlayer = null;
            }
            setState(State.UNPREPARED);

            onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        // Children, including the TextureView, are drawn first, so the screenshot is then
        // stretched over the whole view and covers them.
        super.dispatchDraw(canvas);

        if (_screenshot != null)
        {
            int width = getWidth();
            int height = getHeight();

            // Fill the screen with the screenshot bitmap.
            Rect bitmapRect = new Rect(0, 0, width, height);
            canvas.drawBitmap(_screenshot, null, bitmapRect, null);
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange)
    {
        // Only regained focus and a transient loss that allows ducking change the volume; other
        // focus changes take no action here.
        switch (focusChange)
        {
            case AudioManager.AUDIOFOCUS_GAIN:
                DpsLog.d(DpsLogCategory.AUDIO, "Gained audio focus. Restoring the audio volume back to normal. %s", _dataUri);
                if (_mediaPlayer != null)
                {
                    _mediaPlayer.setVolume(1.0f, 1.0f);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost focus for a short time, but it's ok to keep playing
                // at an attenuated level
                DpsLog.d(DpsLogCategory.AUDIO, "Temporarily lost audio focus. Decreasing the audio volume until focus is restored. %s", _dataUri);
                if (_mediaPlayer != null)
                {
                    _mediaPlayer.setVolume(0.2f, 0.2f);
                }
                break;
        }
    }
}
