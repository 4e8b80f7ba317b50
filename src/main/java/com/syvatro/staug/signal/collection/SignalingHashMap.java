/*
 * HashMap that dispatches added and removed values through two per-instance signals after the map
 * has changed. The signals come from a static SignalFactory, which must be injected before
 * construction. Bulk operations send one signal for the whole batch.
 */
package com.syvatro.staug.signal.collection;

import com.syvatro.staug.signal.Signal;
import com.syvatro.staug.signal.SignalFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class SignalingHashMap<K, V> extends HashMap<K, V> implements
		SignalingMap<K, V> {
	private static final long serialVersionUID = 6199928296346095212L;

	protected final SignalFactory.SignalImpl<List<V>> _addSignal = _signalFactory.createSignal();
	protected final SignalFactory.SignalImpl<List<V>> _removeSignal = _signalFactory.createSignal();

	@Override
	public void clear() {
		// Values are copied before clearing because the values view empties along with the map.
		List<V> values = new ArrayList<V>(values());
		super.clear();

		if (!values.isEmpty()) {
			_removeSignal.dispatch(values);
		}
	}

	@Override
	public V put(K key, V value) {
		// Replacing a key still sends only an add signal carrying the new value; the old value is
		// returned but not signaled.
		V oldValue = super.put(key, value);

		ArrayList<V> addedValue = new ArrayList<V>();
		addedValue.add(value);
		_addSignal.dispatch(addedValue);

		return oldValue;
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> map) {
		for (java.util.Map.Entry<? extends K, ? extends V> entry : map
				.entrySet()) {
			// Calling super.put bypasses this class's put, so a bulk insert sends one signal
			// instead of one per entry.
			super.put(entry.getKey(), entry.getValue());
		}

		if (!map.isEmpty()) {
			_addSignal.dispatch(new ArrayList<V>(map.values()));
		}
	}

	@Override
	public V remove(Object key) {
		V value = super.remove(key);

		// An absent key, or a key mapped to null, sends nothing.
		if (value != null) {
			ArrayList<V> removedValue = new ArrayList<V>();
			removedValue.add(value);
			_removeSignal.dispatch(removedValue);
		}

		return value;
	}

	public void removeAll(List<? extends K> keys) {
		List<V> removed = new ArrayList<V>();

		for (K key : keys) {
			V value = super.remove(key);

			if (value != null) {
				removed.add(value);
			}
		}

		if (!removed.isEmpty()) {
			_removeSignal.dispatch(removed);
		}

	}

	@Override
	public Signal<List<V>> getAddSignal() {
		return _addSignal;
	}

	@Override
	public Signal<List<V>> getRemoveSignal() {
		return _removeSignal;
	}

	@Override
	public Map<K, V> clone() {
		// Returns a plain HashMap copy, which carries no signals.
		return new HashMap<K, V>(this);
	}

	@Inject static SignalFactory _signalFactory;
}
