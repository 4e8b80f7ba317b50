/*
 * Read-only map view offering lookups, key and value views and a clone, plus signals that carry
 * lists of added or removed values.
 */
package com.syvatro.staug.signal.collection;

import com.syvatro.staug.signal.Signal;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface SignalingMap<K, V> {
	Signal<List<V>> getAddSignal();

	Signal<List<V>> getRemoveSignal();

	boolean isEmpty();

	Set<K> keySet();

	Collection<V> values();
	
	V get(Object key);
	
	boolean containsKey(Object key);
	
	boolean containsValue(Object value);
	
	Map<K, V> clone();
}
