/*
 * Keeps play state and volume in memory. play, pause and reset move between RESET, PLAYING and
 * PAUSED, report each real change to one optional listener, and return whether anything changed.
 * None of the methods are synchronized.
 */
package com.telmevia.brochure.galapagos.content.delegates;

public class ContentPlayDelegate implements IPlayable
{
	private PlayState _state;
	private float _volume;
	
	private OnPlayStateChangedListener _listener;
	
	public ContentPlayDelegate()
	{
		_state = PlayState.RESET;
		_volume = NORMAL_VOLUME;
	}

	@Override
	public boolean play()
	{
		boolean wasSuccessful = false;
		
		// if already playing, no-op
		if (_state != PlayState.PLAYING)
		{
			// The state is set before the listener is called, so a listener that reads
			// getPlayState already sees PLAYING.
			_state = PlayState.PLAYING;
			
			if (_listener != null)
			{
				_listener.onPlayStateChange(PlayState.PLAYING);
			}
			
			wasSuccessful = true;
		}
		
		return wasSuccessful;
	}
	
	@Override
	public boolean pause()
	{
		boolean wasSuccessful = false;
		
		// Pause only leaves PLAYING. From RESET or PAUSED it returns false and fires no event, so
		// a reset item is never marked paused.
		if (_state == PlayState.PLAYING)
		{
			_state = PlayState.PAUSED;
			
			if (_listener != null)
			{
				_listener.onPlayStateChange(PlayState.PAUSED);
			}
			
			wasSuccessful = true;
		}
		
		return wasSuccessful;
	}
	
	@Override
	public void release()
	{
		if (_state == PlayState.PLAYING)
		{
		}
	}
	
	@Override
	public boolean reset()
	{
		boolean wasSuccessful = false;
		
		// if already reset, no-op
		if (_state != PlayState.RESET)
		{

			_state = PlayState.RESET;
			
			if (_listener != null)
			{
				_listener.onPlayStateChange(PlayState.RESET);
			}
			
			wasSuccessful = true;
		}
		
		return wasSuccessful;
	}

	@Override
	public PlayState getPlayState()
	{
		return _state;
	}

	@Override
	public void setOnPlayStateChangedListener(OnPlayStateChangedListener listener)
	{
		_listener = listener;
	}

	@Override
	public boolean changeVolume(float volume)
	{
		boolean wasSuccessful = false;
		
		// The range check runs before the equality test, so an out-of-range value always throws.
		// Starting from 1.0, a call with 0.5 returns true, and a second call with 0.5 returns
		// false.
		if (volume < 0f || volume > 1f)
		{
			throw new IllegalArgumentException("Volume must fall within the range of 0 and 1 inclusive.");
		}
		else if (_volume != volume)
		{
			_volume = volume;
			wasSuccessful = true;
		}
		
		return wasSuccessful;
	}
	
	@Override
	public float getVolume()
	{
		return _volume;
	}
}
