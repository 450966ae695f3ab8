package com.telmevia.brochure.galapagos.signal;

/**
 * Signal message carrying both the previous and the new value.
 * @param <T> the associated value type.
 */
public class ChangeSignalMessage<T> extends SignalMessage<T>
{
	private T _oldValue;
	
	/**
	 * The previous value lives here, and the new value is kept as the base class's data, so
	 * getData() and getNewValue() return the same object.
	 */
	public ChangeSignalMessage(T oldValue, T newValue, Object sender) {
		super(newValue, sender);
		_oldValue = oldValue;
	}
	
	public T getNewValue() { return getData(); }
	public T getOldValue() { return _oldValue; }
}
