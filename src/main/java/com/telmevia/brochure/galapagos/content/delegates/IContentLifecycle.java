package com.telmevia.brochure.galapagos.content.delegates;

import com.telmevia.brochure.galapagos.content.IContent;

public interface IContentLifecycle
{
	/**
	 * Listener used for signaling an entity that content is ready to be displayed.
	 */
	public interface OnReadyToDisplayListener
	{
		/**
		 * Fires for content whose IContentLifecycle's isReadyToDisplay flag becomes
		 * true or false.
		 * @param content that is ready to display
		 * @param readyToDisplay flag being set to true or false
		 */
		void onReadyToDisplay(IContent content, boolean readyToDisplay);
	}
	
	/**
	 * LifecycleState enumeration
	 */
	enum LifecycleState {EXIT_FAR, OUTSIDE, FAR, NEAR, IN_VIEW};
			
	/**
	 * onOutside should be called when the content is no longer enclosed within 
	 * the Near and Far detection bounds.
	 */
	void onOutside();
	
	/**
	 * onFar should be called when the content is enclosed within the Far detection 
	 * rect and outside of the Near detection rect and the subpriority of the load 
	 * is specified.
	 */
	void onFar(int subPriority);
	
	/**
	 * onNear should be called when the content is enclosed within the Near detection 
	 * rect and outside of the View rect and the subpriority of the load is specified.
	 */
	void onNear(int subPriority);
	
	/**
	 * onInView should be called when the content is enclosed within the View rect.
	 */
	void onInView();
	
	/**
	 * onExitFar should be called when the content is removed from the LazyContainerView,
	 * including if the user session ends or a user switch occurs.
	 */
	void onExitFar();
	
	/**
	 * onFocus should be called when the content is on-screen and the application is 
	 * in the foreground.
	 */
	void onFocus();
	
	/**
	 * onUnfocus should be called when either the application is in the background,
	 * or the content is no longer on-screen.
	 */
	void onUnfocus();
	
	/**
	 * Gets the current LifecycleState of the ContentLifecycleDelegate. This state
	 * may determine the priority of applications trying to load the content.
	 * @return LifecycleState
	 */
	LifecycleState getLifecycleState();

	/**
	 * isFocused returns the content's focus state
	 * @return isFocus flag
	 */
	boolean isFocused();

	/**
	 * setReadyToDisplay sets the flag for if the content is ready to be displayed
	 * @param isReadyToDisplay flag for content being ready to display
	 */
	void setReadyToDisplay(boolean isReadyToDisplay);

	/**
	 * Sets the listener notified when the 'ready to display' flag changes.
	 * @param listener to notify
	 */
	void setOnReadyToDisplayListener(OnReadyToDisplayListener listener);

	/**
	 * isReadyToDisplay returns the value of the content's 'ready to display'
	 * @return isReadyToDisplay flag
	 */
	boolean isReadyToDisplay();
}
