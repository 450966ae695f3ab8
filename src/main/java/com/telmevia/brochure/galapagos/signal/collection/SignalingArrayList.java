/*
 * Wraps ArrayList so that its overridden add and remove methods and sort notify subscribers:
 * additions go out on the add signal, removals on the remove signal, and a sort that changes the
 * order on the reorder signal. Add and remove payloads are new lists of just the changed elements,
 * while the reorder payload is the list itself. All three signals come from a static factory that
 * must be set before any instance is constructed.
 */
package com.telmevia.brochure.galapagos.signal.collection;

import com.telmevia.brochure.galapagos.signal.Signal;
import com.telmevia.brochure.galapagos.signal.SignalFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.inject.Inject;

import net.jcip.annotations.NotThreadSafe;

/**
 * A List implementation that dispatches signals when its contents change.
 * 
 * SignalingArrayList instances support three signals:
 * 		- addSignal: Dispatched when one or more items are added to the list.
 * 		- removeSignal: Dispatched when one or more items are removed from the list.
 * 		- reorderSignal: Dispatched when a change to list order occurs.
 */
@NotThreadSafe
public class SignalingArrayList<E> extends ArrayList<E> implements SignalingList<E> {
	private static final long serialVersionUID = 4281171889657403472L;
	
	@Inject
	static SignalFactory _signalFactory;
	
	/**
	 * Field initializers run during construction, so _signalFactory must already hold a factory or
	 * creating a list throws NullPointerException.
	 */
	protected final SignalFactory.SignalImpl<List<E>> _addSignal =
		_signalFactory.createSignal();
	protected final SignalFactory.SignalImpl<List<E>> _removeSignal = 
		_signalFactory.createSignal();
	protected final SignalFactory.SignalImpl<List<E>> _reorderSignal =
		_signalFactory.createSignal();
	
	@Override
	public boolean add(E e)
	{
		boolean rv = super.add(e);
		if (rv) {
			// Handlers receive a one-element list holding the added item, not the whole list.
			List<E> dispatched = new ArrayList<E>();
			dispatched.add(e);
			_addSignal.dispatch(dispatched);
		}
		
		return rv;
	}
	
	@Override
	public void add(int index, E e)
	{
		// There is no result to check: ArrayList.add(int, E) either inserts or throws, so the
		// signal follows every successful insert.
		super.add(index, e);
		List<E> dispatched = new ArrayList<E>();
		dispatched.add(e);
		_addSignal.dispatch(dispatched);
	}
	
	@Override
	public boolean addAll(Collection<? extends E> c)
	{
		boolean rv = super.addAll(c);
		if (rv) {
			// The payload is a copy of c, so it keeps the added items if the caller later changes
			// c; an empty c returns false and sends nothing.
			_addSignal.dispatch(new ArrayList<E>(c));
		}
		
		return rv;
	}
	
	@Override
	public boolean addAll(int index, Collection<? extends E> c)
	{
		boolean rv = super.addAll(index, c);
		if (rv) {
			_addSignal.dispatch(new ArrayList<E>(c));
		}
		
		return rv;
	}
	
	@Override
	public void clear() {
		if (!this.isEmpty()) {
			// The clone is taken before clearing so the payload lists the elements that were
			// present; an empty list sends nothing.
			List<E> cloned = (List<E>) this.clone();
			super.clear();
			_removeSignal.dispatch(cloned);
		}
	}
	
	@Override
	public E remove(int index)
	{
		List<E> dispatched = new ArrayList<E>();
		E value = super.remove(index);
		if (value != null) {
			dispatched.add(value);
			_removeSignal.dispatch(dispatched);
		}
		
		return value;
	}
	
	@Override
	public boolean remove(Object o)
	{
		boolean rv = super.remove(o);
		if (rv) {
			List<E> dispatched = new ArrayList<E>();
			// The cast is unchecked; the payload holds the argument, which equals the removed
			// element, and only the first match is removed.
			dispatched.add((E)o);
			_removeSignal.dispatch(dispatched);
		}
		
		return rv;
	}
	
	@Override
	public boolean removeAll(Collection<?> c) {
		List<E> removed = new ArrayList<E>();
		// Matches are gathered before super.removeAll, which deletes them; e.g. list [a, b, a]
		// with c = [a] gives payload [a, a].
		for (E e : this) {
			if (c.contains(e)) {
				removed.add(e);
			}
		}
		boolean rv = super.removeAll(c);
		if (rv) {
			// The payload is the elements actually removed, including every duplicate occurrence.
			_removeSignal.dispatch(removed);
		}
		
		return rv;		
	}
	
	public Signal<List<E>> getAddSignal() { return _addSignal; }
	public Signal<List<E>> getRemoveSignal() { return _removeSignal; }
	public Signal<List<E>> getReorderSignal() { return _reorderSignal; }
	
	public void sort(Comparator<? super E> comparator)
	{
		// The pre-sort snapshot lets equals detect whether anything moved; e.g. sorting [1, 2, 3]
		// ascending leaves it equal and sends nothing.
		List<E> original = (List<E>) this.clone();
		super.sort(comparator);
		if (!this.equals(original)) {
			// Handlers get this live list, so they see its current sorted state.
			_reorderSignal.dispatch(this);
		}
	}
}
