/*
 * Wraps the AudioManager, which is fetched once from the application context. It registers
 * receivers for media-button and audio-becoming-noisy events, and hands out new MediaPlayer
 * instances. Media-button receivers are identified by the app package plus the receiver's runtime
 * class name.
 */
package com.telmevia.brochure.galapagos.utils;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.telmevia.brochure.galapagos.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MediaUtils {

	private final AudioManager _audioManager;

	@Inject
	public MediaUtils() {
		_audioManager = ( AudioManager )MainApplication.getAppContext().getSystemService( Context.AUDIO_SERVICE );
	}

	public void registerMediaButtonEventReceiver( BroadcastReceiver mediaButtonIntentReceiver ) {
		// The ComponentName comes from the receiver's class, not the instance. So unregistering
		// with any instance of the same class targets the same registration.
		ComponentName broadcastReceiver = new ComponentName( MainApplication.getAppContext().getPackageName(), mediaButtonIntentReceiver.getClass().getName() );
		_audioManager.registerMediaButtonEventReceiver( broadcastReceiver );
	}

	public void unregisterMediaButtonEventReceiver( BroadcastReceiver mediaButtonIntentReceiver ) {
		ComponentName broadcastReceiver = new ComponentName( MainApplication.getAppContext().getPackageName(), mediaButtonIntentReceiver.getClass().getName() );
		_audioManager.unregisterMediaButtonEventReceiver( broadcastReceiver );
	}

	public void registerAudioBecomingNoisyReceiver( BroadcastReceiver audioNoisyReceiver ) {
		// The receiver is registered on the application context, and the filter matches only the
		// AudioManager audio-becoming-noisy action.
		MainApplication.getAppContext().registerReceiver( audioNoisyReceiver, new IntentFilter( AudioManager.ACTION_AUDIO_BECOMING_NOISY ) );
	}

	public AudioManager getAudioManager() {
		return _audioManager;
	}

	public MediaPlayer getMediaPlayer() {
		// Each call creates a new player, and the caller owns it.
		return new MediaPlayer();
	}
}
