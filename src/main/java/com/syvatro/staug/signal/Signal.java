package com.syvatro.staug.signal;

/**
 * Listener registry for values of type T; dispatching is left to implementations.
 */
public interface Signal<T> {
	/** Adds permanent listener to this signal. */
	void add(Handler<T> handler);

	/** Adds a listener to be dispatched only once. */
	void addOnce(Handler<T> handler);

	/** Removes a listener if it is currently registered. */
	void remove(Handler<T> handler);

	/** Removes all active listeners. */
	void removeAll();

	/** Interface definition which is used to handle a signal dispatch. */
	public interface Handler<T> {
		/**
		 * Handles the signal dispatch.
		 * 
		 * @param o
		 *            The object that was dispatched. Can be used to send any
		 *            object to the dispatch handler.
		 */
		void onDispatch(T o);
	}
}
