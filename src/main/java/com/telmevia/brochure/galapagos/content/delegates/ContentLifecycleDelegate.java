package com.telmevia.brochure.galapagos.content.delegates;

import com.telmevia.brochure.galapagos.content.IContent;
import com.telmevia.brochure.galapagos.content.LoadPriority;

/**
 * ContentLifecycleDelegate implements the IContentLifecycle interface. Objects
 * that implement IContentLifecycle will need to include a ContentLifecycleDelegate
 * member and delegate the appropriate interface methods to it.
 * 
 * The default behavior for lifecycle methods is to set the current LifecycleState.
 * Derived classes can override this behavior to implement content-specific logic.
 */
public class ContentLifecycleDelegate implements IContentLifecycle
{
	protected final IContent _content;
	protected final LoadPriority.ContentType _contentType;
	protected LoadPriority _loadPriority;
	
	/**
	 * Every delegate starts OUTSIDE, so the first onOutside is a plain state set and the web
	 * overlay subclass skips its unload then.
	 */
	protected LifecycleState _state = LifecycleState.OUTSIDE;
	protected OnReadyToDisplayListener _readyToDisplayListener;
	
	protected boolean _isFocused = false;
	protected boolean _readyToDisplay = false;
	
	public ContentLifecycleDelegate(IContent content, LoadPriority.ContentType contentType)
	{
		_readyToDisplayListener = null;
		_content = content;
		_contentType = contentType;
	}
	
	@Override
	public void onOutside()
	{
		_state = LifecycleState.OUTSIDE;
	}

	@Override
	public void onFar(int subPriority)
	{
		_state = LifecycleState.FAR;
		updateLoadPriority(subPriority);
	}

	@Override
	public void onNear(int subPriority)
	{
		_state = LifecycleState.NEAR;
		updateLoadPriority(subPriority);
	}

	@Override
	public void onInView()
	{
		_state = LifecycleState.IN_VIEW;
		// IN_VIEW always uses sub-priority 0, so all in-view content of one type gets an equal
		// LoadPriority.
		updateLoadPriority(0); // InView takes sub-priority 0
	}

	@Override
	public void onExitFar()
	{
		_state = LifecycleState.EXIT_FAR;
		// Clearing the priority means a later onFar or onNear always builds a fresh LoadPriority.
		_loadPriority = null;
	}
	
	@Override
	public void onFocus()
	{
		_isFocused = true;
	}
	
	@Override
	public void onUnfocus()
	{
		_isFocused = false;
	}

	public synchronized LifecycleState getLifecycleState()
	{
		return _state;
	}
	
	public synchronized boolean isFocused()
	{
		return _isFocused;
	}

	@Override
	public synchronized void setReadyToDisplay(boolean readyToDisplay)
	{
		// The listener fires only on a real change; setting the same value twice raises no event.
		if (_readyToDisplay != readyToDisplay)
		{
			_readyToDisplay = readyToDisplay;

			// raise event if flag is changed
			if (_readyToDisplayListener != null)
			{	
				// The listener runs while this object's monitor is held, so it should not wait on
				// another thread that calls into this delegate.
				_readyToDisplayListener.onReadyToDisplay(_content, readyToDisplay);
			}
		}
	}

	public synchronized LoadPriority getLoadPriority()
	{
		return _loadPriority;
	}
	
	public synchronized void setOnReadyToDisplayListener(OnReadyToDisplayListener listener)
	{
		_readyToDisplayListener = listener;
	}

	@Override
	public synchronized boolean isReadyToDisplay()
	{
		return _readyToDisplay;
	}
	
	/**
	 * The current LifecycleState must already be set before this runs, since the new LoadPriority
	 * captures _state.
	 */
	protected void updateLoadPriority(int subPriority)
	{
		// don't create a new priority if the current one matches
		if (_loadPriority == null || _loadPriority.getContentType() != _contentType || _loadPriority.getLifecycleState() != _state || _loadPriority.getSubPriority() != subPriority)
		{
			_loadPriority = new LoadPriority(_contentType, _state, subPriority);
		}
	}
}
