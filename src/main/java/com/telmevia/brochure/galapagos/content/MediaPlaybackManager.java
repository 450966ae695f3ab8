/*
 * Keeps one static focused playable item and makes sure only that item controls playback. Giving
 * focus to a different item pauses and releases the old item's play delegate, and changing the
 * focused article or pausing a FolioActivity does the same. The constructor injects its own
 * fields, registers for audio-becoming-noisy broadcasts and subscribes handlers to the activity
 * lifecycle signals. The resume and pause handlers add and remove this receiver for media buttons
 * while a FolioActivity is in the foreground. onReceive() then sends media keys and noisy-audio
 * broadcasts to the focused item, but only when that item is an AudioPlayable.
 */
package com.telmevia.brochure.galapagos.content;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.content.delegates.IPlayable;
import com.telmevia.brochure.galapagos.content.overlays.AudioPlayable;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.foliomodel.AudioOverlay;
import com.telmevia.brochure.galapagos.folioview.FolioActivity;
import com.telmevia.brochure.galapagos.signal.Signal;
import com.telmevia.brochure.galapagos.utils.ActivityLifecycleService;
import com.telmevia.brochure.galapagos.utils.MediaUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.jcip.annotations.GuardedBy;

/**
 * A manager responsible for determining the priority of media playback within
 * views. This includes audio and video.
 *         <p/>
 *         Only a single media overlay should be playing at a time: when a new
 *         playable content gets the focus, the previously focused one is
 *         paused and released.
 */
@Singleton
public class MediaPlaybackManager extends BroadcastReceiver
{
    /**
     * This field is static, so every instance shares one focused item, and null means nothing has
     * focus. Every path that replaces or clears it first pauses and releases the old delegate,
     * except reset(), which resets it.
     */
    @GuardedBy("this")
    private static IPlayableContent _focusContent = null;

    private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>()
    {
        @Override
        public void onDispatch(Activity activity)
        {
            if (activity instanceof FolioActivity)
            {
                // Media button events are claimed only while a FolioActivity is resumed, and the
                // pause handler gives them up again.
                _mediaUtils.registerMediaButtonEventReceiver(MediaPlaybackManager.this);
            }
        }
    };

    private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>()
    {
        @Override
        public void onDispatch(Activity activity)
        {
            if (activity instanceof FolioActivity)
            {
                _mediaUtils.unregisterMediaButtonEventReceiver(MediaPlaybackManager.this);
                if (_focusContent != null)
                {
                    _focusContent.getPlayDelegate().pause();
                    _focusContent.getPlayDelegate().release();

                    // On an ordinary pause the item stays focused, even though its delegate is
                    // already released. Focus is dropped only when the activity is finishing.
                    if (activity.isFinishing())
                    {
                        _focusContent = null;
                    }
                }
            }
        }
    };

    private final Signal.Handler<Activity> _activityDestroyedHandler = new Signal.Handler<Activity>()
    {
        @Override
        public void onDispatch(Activity activity)
        {
            if (activity instanceof FolioActivity)
            {
                final FolioActivity folioActivity = (FolioActivity) activity;
                if (folioActivity.isFinishing())
                {

                }
            }
        }
    };

    @Inject
    ActivityLifecycleService _activityLifecycleService;

    @Inject
    MediaUtils _mediaUtils;

    @Inject
    public MediaPlaybackManager()
    {
        // When getApplication() returns null, the fields are not injected here.
        // _activityLifecycleService is then still null at the check below, so no lifecycle
        // handlers are registered, even if injectMembers() sets the fields later.
        if (MainApplication.getApplication() != null) {
            MainApplication.getApplication().getApplicationGraph().inject(this);
            _mediaUtils.registerAudioBecomingNoisyReceiver(this);
        }

        // Each signal is checked for null separately, so a missing signal skips only its own
        // handler.
        if (_activityLifecycleService != null) {
            if (_activityLifecycleService.getActivityResumedSignal() != null) {
                _activityLifecycleService.getActivityResumedSignal().add(_activityResumedHandler);
            }
            if (_activityLifecycleService.getActivityPausedSignal() != null) {
                _activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
            }
            if (_activityLifecycleService.getActivityDestroyedSignal() != null) {
                _activityLifecycleService.getActivityDestroyedSignal().add(_activityDestroyedHandler);
            }
        }
    }

    /**
     * Switching from A to B pauses and releases A, and B becomes the focus. Calling it again with
     * B does nothing. Passing null stops the old item and leaves nothing focused.
     */
    public void setFocusContent(IPlayableContent focusContent, boolean forceFocus)
    {
        if (_focusContent != focusContent)
        {
            if (_focusContent != null)
            {
                _focusContent.getPlayDelegate().pause();
                _focusContent.getPlayDelegate().release();
            }
            _focusContent = focusContent;
        }
    }

    public void setFocusContent(IPlayableContent focusContent)
    {
        setFocusContent(focusContent, false);
    }

    /**
     * Resets the focused delegate instead of releasing it, then clears focus. It does nothing when
     * no item is focused.
     */
    void reset()
    {
        if (_focusContent != null)
        {
            _focusContent.getPlayDelegate().reset();
            _focusContent = null;
        }
    }

    /**
     * Clears focus when the visible article changes, so audio from the previous article does not
     * keep playing.
     */
    public void onFocusArticleChanged()
    {
        if (_focusContent != null)
        {
            _focusContent.getPlayDelegate().pause();
            _focusContent.getPlayDelegate().release();
            _focusContent = null;
        }
    }

    public IPlayableContent getFocusContent()
    {
        return _focusContent;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Broadcasts are ignored unless the focused item is an AudioPlayable, so media keys and
        // noisy-audio events never reach other playable content.
        if (_focusContent != null && _focusContent instanceof AudioPlayable)
        {
            IPlayable playable = _focusContent.getPlayDelegate();
            AudioOverlay audioOverlay = ((AudioPlayable) _focusContent).getAudioOverlay();

            String action = intent.getAction();
            if (Intent.ACTION_MEDIA_BUTTON.equals(action))
            {
                // PAUSE and PLAY act on every key action, including key-up. PLAY_PAUSE acts only
                // on key-down, so one press and release does not toggle twice.
                final KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                final int keyCode = event.getKeyCode();

                switch (keyCode)
                {
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        DpsLog.d(DpsLogCategory.AUDIO, "Received PAUSE key event. Pausing audio. %s", audioOverlay.id);
                        playable.pause();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        // PLAY_PAUSE toggles playback on key-down only. Paused or reset content plays, playing
                        // content pauses, and any other state is ignored.
                        if (event.getAction() != KeyEvent.ACTION_DOWN)
                        {
                            break;
                        }
                        switch (playable.getPlayState())
                        {
                            case PAUSED:
                            case RESET:
                                DpsLog.d(DpsLogCategory.AUDIO, "Received PLAY_PAUSE key event while audio was paused or reset. Playing audio. %s", audioOverlay.id);
                                playable.play();
                                break;
                            case PLAYING:
                                DpsLog.d(DpsLogCategory.AUDIO, "Received PLAY_PAUSE key event while audio was playing. Pausing audio. %s", audioOverlay.id);
                                playable.pause();
                                break;
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        DpsLog.d(DpsLogCategory.AUDIO, "Received PLAY key event. Playing audio. %s", audioOverlay.id);
                        playable.play();
                        break;
                }
            }
            else if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action))
            {
                // The audio is paused in every play state, because output may be moving to the
                // device speaker.
                DpsLog.d(DpsLogCategory.AUDIO, "Received ACTION_AUDIO_BECOMING_NOISY event. Audio output may have changed. Pausing audio. %s", audioOverlay.id);
                playable.pause();
            }
        }
    }
}
