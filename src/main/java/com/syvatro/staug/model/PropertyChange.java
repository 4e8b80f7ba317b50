package com.syvatro.staug.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One changed property of a model object, dispatched in lists through the object's changed
 * signal. The values are kept as given; null means "no value".
 */
public class PropertyChange<T> {

	private final T _changedObject;
	private final String _propertyName;
	private final Object _oldValue;
	private final Object _newValue;

	public PropertyChange(T changedObject, String propertyName, Object oldValue, Object newValue) {
		_changedObject = changedObject;
		_propertyName = propertyName;
		_oldValue = oldValue;
		_newValue = newValue;
	}

	/**
	 * Returns a mutable list holding this one change, so callers can add calculated changes to it.
	 */
	public static <T> List<PropertyChange<T>> createList(T changedObject, String propertyName, Object oldValue, Object newValue) {
		// An ArrayList rather than a fixed one-element list, because callers append further
		// changes before the list is dispatched.
		List<PropertyChange<T>> list = new ArrayList<PropertyChange<T>>();
		list.add(new PropertyChange<T>(changedObject, propertyName, oldValue, newValue));
		return list;
	}

	public T getChangedObject() {
		return _changedObject;
	}

	public String getPropertyName() {
		return _propertyName;
	}

	public Object getOldValue() {
		return _oldValue;
	}

	public Object getNewValue() {
		return _newValue;
	}

	@Override
	public String toString() {
		// Values go through string concatenation, so a null value prints as "null".
		return "[PropertyChange " + _propertyName + ": " + _oldValue + " -> " + _newValue + "]";
	}
}
