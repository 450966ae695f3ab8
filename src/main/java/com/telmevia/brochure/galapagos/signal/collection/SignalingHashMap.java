/*
 * Wraps HashMap so that its overridden mutators notify subscribers: put and putAll send the stored
 * values on the add signal, and remove, removeAll and clear send the removed values on the remove
 * signal. Payloads carry values only, never keys. The signals come from a static factory that must
 * be injected before any map is built.
 */
package com.telmevia.brochure.galapagos.signal.collection;

import com.telmevia.brochure.galapagos.signal.Signal;
import com.telmevia.brochure.galapagos.signal.SignalFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class SignalingHashMap<K, V> extends HashMap<K, V> implements SignalingMap<K, V> {
	
	private static final long serialVersionUID = 6199928296346095212L;

	@Inject
	static SignalFactory _signalFactory;
	
	protected final SignalFactory.SignalImpl<List<V>> _addSignal =
		_signalFactory.createSignal();
	protected final SignalFactory.SignalImpl<List<V>> _removeSignal =
		_signalFactory.createSignal();
	
	@Override
	public void clear()
	{
		// Values are copied before clearing so the payload still holds them afterwards.
		List<V> dispatched = new ArrayList<V>(this.values());
		super.clear();
		if (!dispatched.isEmpty()) {
			_removeSignal.dispatch(dispatched);
		}
	}
	
	@Override
	public V put(K key, V value)
	{
		// The add signal fires on every put, including one that replaces a key's value; the
		// payload is the new value, and the returned old value is not sent.
		V rv = super.put(key, value);
		List<V> dispatched = new ArrayList<V>();
		dispatched.add(value);
		_addSignal.dispatch(dispatched);
		return rv;
	}
	
	@Override
	public void putAll(Map<? extends K, ? extends V> m)
	{
		for (Map.Entry<? extends K, ? extends V> item : m.entrySet()) {
			// super.put avoids one signal per entry; a single dispatch with all of m's values
			// follows.
			super.put(item.getKey(), item.getValue());
		}
		
		if (!m.isEmpty()) {
			_addSignal.dispatch(new ArrayList<V>(m.values()));
		}
	}
	
	@Override
	public V remove(Object key)
	{
		V rv = super.remove(key);
		// A null result means the key was absent or mapped to null; either way no signal is sent.
		if (rv != null) {
			List<V> removed = new ArrayList<V>();
			removed.add(rv);
			_removeSignal.dispatch(removed);
		}
		
		return rv;
	}
	
	public void removeAll(List<? extends K> keys) {
		List<V> removed = new ArrayList<V>();
		// Keys are removed one by one and absent keys add nothing; e.g. keys [k1, missing] with k1
		// mapped to v1 sends [v1].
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
	
	public Signal<List<V>> getAddSignal() {
		return _addSignal;
	}
	
	public Signal<List<V>> getRemoveSignal() {
		return _removeSignal;
	}
	
	@Override
	public Map<K, V> clone() {
		// Returns a plain HashMap copy, so changes to the clone notify nobody.
		return new HashMap<K, V>(this);
	}
}
