/*
 * Exposes List's query methods, iteration, sort and the three change signals, so holders can read,
 * sort and subscribe; it declares no add, remove, set or clear methods, leaving sort the only
 * mutator it names.
 */
package com.telmevia.brochure.galapagos.signal.collection;

import com.telmevia.brochure.galapagos.signal.Signal;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Constrained interface of List methods, plus signals for content changes.
 */
public interface SignalingList<E> extends Iterable<E> {

	boolean contains(Object arg0);
	boolean containsAll(Collection<?> arg0);
	boolean equals(Object arg0);
	E get(int arg0);
	Signal<List<E>> getAddSignal();
	Signal<List<E>> getRemoveSignal();
	Signal<List<E>> getReorderSignal();
	int hashCode();
	int indexOf(Object arg0);
	boolean isEmpty();
	Iterator<E> iterator();
	int lastIndexOf(Object arg0);
	ListIterator<E> listIterator();
	ListIterator<E> listIterator(int arg0);
	int size();
	/**
	 * In SignalingArrayList this sends on the reorder signal only when the order actually changes.
	 */
	void sort(Comparator<? super E> comparator);
	List<E> subList(int arg0, int arg1);
	Object[] toArray();
	<T> T[] toArray(T[] arg0);

}
