package com.telmevia.brochure.galapagos.signal.collection;

import com.telmevia.brochure.galapagos.signal.Signal;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Constrained API for a Map which dispatches signals when its contents change.
 * 
 * Instances of SignalingMap support two signals:
 * 		- addSignal: Dispatched when one or more items are added to the map.
 * 		- removeSignal: Dispatched when one or more items are removed from the map.
 */
public interface SignalingMap<K, V> {
	/**
	 * Both signals carry a list of values only. Keys are never included in a dispatch.
	 */
	public Signal<List<V>> getAddSignal();
	public Signal<List<V>> getRemoveSignal();
	
	/**
	 * This returns a plain Map copy with no signals attached.
	 */
	public Map<K, V> clone();
	
	public boolean containsKey(Object key);
	public boolean containsValue(Object value);
	public Set<Map.Entry<K, V>> entrySet();
	public boolean equals(Object o);
	public V get(Object key);
	public int hashCode();
	public boolean isEmpty();
	public Set<K> keySet();
	public int size();
	public Collection<V> values();
}
