/*
 * Draws an overlay of play/pause, fullscreen and seek controls for a CustomVideoView, and hides
 * the overlay after a period without interaction. Play and fullscreen taps are not applied to the
 * video here: they are dispatched as signals for other package code to handle, while seek-bar
 * drags call the video view directly. The video view reports back through ready, progress and
 * play-state listeners, which set the seek bar's range and position and swap the play/pause icon.
 * The SignalFactory must be injected before the signals are created, and the constructors do it in
 * that order.
 */
package com.telmevia.brochure.galapagos.content.overlays;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.R;
import com.telmevia.brochure.galapagos.content.delegates.IPlayable;
import com.telmevia.brochure.galapagos.signal.Signal;
import com.telmevia.brochure.galapagos.signal.SignalFactory;

import javax.inject.Inject;

public class CustomVideoControls extends FrameLayout
        implements SeekBar.OnSeekBarChangeListener, CustomVideoView.OnReadyListener,
        CustomVideoView.OnProgressListener, CustomVideoView.OnPlayStateChangeListener
{

    // ----------------------------------------------------
    // Constants
    // ----------------------------------------------------
    private static final int HIDE_CONTROLS_DELAY = 4000;

    // ----------------------------------------------------
    // Public Types
    // ----------------------------------------------------
    public enum FullscreenState
    {
        YES, NO;
    }

    // ----------------------------------------------------
    // Fields
    // ----------------------------------------------------
    private int _seekToWhenReady = 0;
    /**
     * Set only when a seek-bar drag begins while the video is PLAYING, so onStopTrackingTouch can
     * resume playback; it is cleared after every drag.
     */
    private boolean _wasPlaying;
    private SeekBar _seekBar;
    private ImageButton _togglePlayButton;
    private ImageButton _fullscreenButton;
    private CustomVideoView _videoView;
    /**
     * Only hides the controls; nothing in this class makes them visible again, and
     * setHideTimerEnabled schedules this only while they are VISIBLE.
     */
    private Runnable _hideControlsRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            setVisibility(View.INVISIBLE);
        }
    };
    @Inject
    SignalFactory _signalFactory;
    /**
     * Carries the play state the user asked for, not the current one; the button never starts or
     * pauses playback itself, so a subscriber must act on the signal.
     */
    private final SignalFactory.SignalImpl<IPlayable.PlayState> _togglePlayClickedSignal;
    private final SignalFactory.SignalImpl<Void> _fullscreenClickedSignal;

    // ----------------------------------------------------
    // Constructors
    // ----------------------------------------------------
    public CustomVideoControls(Context context)
    {
        super(context);

        // Injection has to come first, because the signal creation below reads _signalFactory,
        // which stays null until the object graph fills it. This constructor reaches the
        // application through a static accessor; the two-argument one goes through the context.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // Init Signals
        _togglePlayClickedSignal = _signalFactory.createSignal();
        _fullscreenClickedSignal = _signalFactory.createSignal();

        // Init View
        initView();
    }

    public CustomVideoControls(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        ((MainApplication)context.getApplicationContext()).getApplicationGraph().inject(this);

        // Init Signals
        _togglePlayClickedSignal = _signalFactory.createSignal();
        _fullscreenClickedSignal = _signalFactory.createSignal();

        // Init View
        initView();
    }

    private void initView()
    {
        // Inflating with this view as the root attaches the layout's children here, so the
        // findViewById calls below can find them.
        inflate(getContext(), R.layout.video_controls, this);

        // Toggle play button
        _togglePlayButton = (ImageButton)findViewById(R.id.buttonTogglePlay);
        _togglePlayButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Taps made before a video view is attached are ignored and do not restart the
                // hide timer.
                if (_videoView != null)
                {
                    // isPlaying also counts a play request still waiting for preparation, so a tap
                    // during loading dispatches PAUSED.
                    if (_videoView.isPlaying())
                    {
                        _togglePlayClickedSignal.dispatch(IPlayable.PlayState.PAUSED);
                    }
                    else
                    {
                        _togglePlayClickedSignal.dispatch(IPlayable.PlayState.PLAYING);
                    }

                    setHideTimerEnabled(true);
                }
            }
        });

        // Fullscreen button
        _fullscreenButton = (ImageButton)findViewById(R.id.buttonFullscreen);
        _fullscreenButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Toggling fullscreen, and updating the icon through setFullscreenState, are left
                // to whoever subscribes to this payload-less signal.
                _fullscreenClickedSignal.dispatch(null);
                setHideTimerEnabled(true);
            }
        });

        // SeekBar
        _seekBar = (SeekBar)findViewById(R.id.seekBar);
        _seekBar.setOnSeekBarChangeListener(this);
    }

    // ----------------------------------------------------
    // Public Methods
    // ----------------------------------------------------
    public void setCustomVideoView(CustomVideoView videoView)
    {
        // Detaching from the previous view stops it from updating these controls after the switch;
        // the new view must be non-null, because its listeners are added without a check.
        if (_videoView != null)
        {
            _videoView.removeOnReadyListener(this);
            _videoView.removeOnProgressListener(this);
            _videoView.removeOnPlayStateChangeListener(this);
        }

        _videoView = videoView;

        _videoView.addOnReadyListener(this);
        _videoView.addOnProgressListener(this);
        _videoView.addOnPlayStateChangeListener(this);
    }

    public int getSeekBarProgress()
    {
        return _seekBar.getProgress();
    }

    public void setSeekBarProgress(int progress)
    {
        // The value is also kept for onReady, which reapplies it once the real duration becomes
        // the seek bar's maximum. A SeekBar clamps progress to its current maximum, so 5000 set
        // against the default maximum of 100 reads back as 100 until then.
        _seekToWhenReady = progress;
        _seekBar.setProgress(progress);
    }

    public void setHideTimerEnabled(boolean enabled)
    {
        // While the controls are not VISIBLE both branches are skipped, so neither arming nor
        // cancelling takes place.
        if (getVisibility() == View.VISIBLE)
        {
            if (enabled)
            {
                // Removing first makes repeated taps restart a single 4000 ms countdown
                // (HIDE_CONTROLS_DELAY) instead of stacking several pending hides.
                removeCallbacks(_hideControlsRunnable);
                postDelayed(_hideControlsRunnable, HIDE_CONTROLS_DELAY);
            }
            else
            {
                removeCallbacks(_hideControlsRunnable);
            }
        }
    }

    // ----------------------------------------------------
    // Package Methods
    // ----------------------------------------------------
    void setFullscreenState(FullscreenState state)
    {
        if (state == null)
        {
            throw new IllegalArgumentException("State must be non-null!");
        }

        // The icon shows the action on offer: collapse while fullscreen, expand otherwise.
        if (state == FullscreenState.YES)
        {
            _fullscreenButton.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_video_collapse));
        }
        else
        {
            _fullscreenButton.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_video_expand));
        }
    }

    Signal<IPlayable.PlayState> getTogglePlayClickedSignal()
    {
        return _togglePlayClickedSignal;
    }

    Signal<Void> getFullscreenClickedSignal()
    {
        return _fullscreenClickedSignal;
    }

    // ----------------------------------------------------
    // ReadyListener
    // ----------------------------------------------------
    @Override
    public void onReady()
    {
        if (_videoView != null)
        {
            // The maximum becomes the duration in milliseconds, the same unit as the positions
            // passed to onProgress, so positions map directly onto the bar.
            _seekBar.setMax(_videoView.getDuration());
            _seekBar.setProgress(_seekToWhenReady);
        }
    }

    // ----------------------------------------------------
    // ProgressListener
    // ----------------------------------------------------
    @Override
    public void onProgress(int position)
    {
        // Called on the video view's polling interval. A programmatic setProgress reports fromUser
        // as false, so onProgressChanged does not seek in response.
        _seekBar.setProgress(position);
    }

    // ----------------------------------------------------
    // PlayStateChangeListener
    // ----------------------------------------------------
    @Override
    public void onPlayStateChange(CustomVideoView.OnPlayStateChangeListener.Playing playing)
    {
        Resources resources = getResources();

        if (playing == CustomVideoView.OnPlayStateChangeListener.Playing.YES)
        {
            _togglePlayButton.setImageDrawable(resources.getDrawable(R.drawable.ic_video_pause));
        }
        else
        {
            _togglePlayButton.setImageDrawable(resources.getDrawable(R.drawable.ic_video_play));
        }
    }

    // ----------------------------------------------------
    // OnSeekBarChangeListener
    // ----------------------------------------------------
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        if (_videoView != null)
        {
            if (fromUser)
            {
                // prepareIfNeeded is true, so dragging on an unprepared video starts preparing it
                // and keeps the chosen position for when it is ready.
                _videoView.seekTo(_seekBar.getProgress(), true);
                setHideTimerEnabled(true);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
        if (_videoView != null)
        {
            // If the video is playing when the user touches the SeekBar, then pause
            // the video until the user is done messing with the seek position.
            // Note: If the video was playing then we need to keep track of that so we
            // can resume playing the video when the user is done.
            if (_videoView.getState() == CustomVideoView.State.PLAYING)
            {
                _wasPlaying = true;
            }
            // Pausing also cancels a pending play-on-prepared request, even when the video was not
            // PLAYING.
            _videoView.pause();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        if (_videoView != null)
        {
            if (_wasPlaying)
            {
                _videoView.play();
            }
            _wasPlaying = false;
        }
    }
}
