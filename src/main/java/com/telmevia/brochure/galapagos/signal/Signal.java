package com.telmevia.brochure.galapagos.signal;

/**
 * @brief Signal is a special kind of event channel which caller can subscribe to.
 * 
 * Signals support a single T-typed message when dispatched. Note that a signal can
 * be thought of as a special sort of observable pattern.
 * 
 * There may be several ways that a caller might choose to subscribe to a signal.
 * These methods enumerate the signal's valid subscription methods.
 */
public interface Signal<T> {

	/**
	 * Bind a handler to a signal to be called when the signal is dispatched.
	 * @param callback callback method
	 */
	void add(Handler<T> callback);
	
	/**
	 * Bind a handler to a signal to be called only once when the signal is
	 * next dispatched.
	 * @param callback callback method
	 */
	void addOnce(Handler<T> callback);
	
	/**
	 * Remove an already-bound handler.
	 * @param callback callback method.
	 */
	void remove(Handler<T> callback);
	
	/**
	 * Remove all bound handlers from this signal. 
	 */
	void removeAll();
	
	/**
	 * @brief Handler for signal dispatches.
	 * 
	 * The message type is determined by the signal's type.
	 */
	static interface Handler<T>
	{
		/**
		 * Called when the handler's associated signal is dispatched.
		 * @param message signaled message
		 */
		void onDispatch(T message);
	}
}
