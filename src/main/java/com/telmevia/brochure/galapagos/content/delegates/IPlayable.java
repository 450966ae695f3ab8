package com.telmevia.brochure.galapagos.content.delegates;

public interface IPlayable
{
	/**
	 * DUCKING_VOLUME is a reduced level within the same 0 to 1 range that changeVolume accepts.
	 */
	public static final float DUCKING_VOLUME = 0.2f;
	public static final float NORMAL_VOLUME = 1.0f;
			
	/**
	 * Content starts in RESET; reset from PLAYING or PAUSED returns it there.
	 */
	public enum PlayState {RESET,PLAYING,PAUSED};
	
	public interface OnPlayStateChangedListener
	{
		void onPlayStateChange(PlayState playState);
	}

	/**
	 * play plays the content if it is not already playing.
	 * @return boolean flagging if play was successful  
	 */
	boolean play();

	/**
	 * pause pauses the content if it is currently playing
	 * @return boolean flagging if pause was successful
	 */
	boolean pause();

	/**
	 * reset resets the content if it is currently playing or ready to play.
	 * This will place the content into a RESET state.
	 * @return boolean flagging if reset was successful
	 */
	boolean reset();

	/**
	 * Gets the PlayState of the content
	 * @return PlayState
	 */
	PlayState getPlayState();

	/**
	 * Sets a listener to send updates to when the PlayState changes
	 * @param listener to update when PlayState changes
	 */
	void setOnPlayStateChangedListener(OnPlayStateChangedListener listener);

	/**
	 * Set's the volume of the content
	 * @param volume as a value between 0 and 1 inclusive
	 * @return boolean flagging if volume changed
	 */
	boolean changeVolume(float volume);

	/**
	 * Gets the current volume of the content
	 * @return volume between 0 and 1 inclusive
	 */
	float getVolume();

	/**
	 * Release will clean up the content and dispose of any expensive resources
	 */
	void release();
}
