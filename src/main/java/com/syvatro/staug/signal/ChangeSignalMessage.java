/*
 * A signal message for a change: the new value is stored as the message data, and the old value is
 * kept beside it.
 */
package com.syvatro.staug.signal;

public class ChangeSignalMessage<T> extends SignalMessage<T> {
	private T _oldValue;

	public ChangeSignalMessage(T oldValue, T newValue, Object sender) {
		super(newValue, sender);
		_oldValue = oldValue;
	}

	public T getNewValue() {
		return getData();
	}

	public T getOldValue() {
		return _oldValue;
	}
}
