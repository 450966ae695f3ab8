package com.telmevia.brochure.galapagos.signal;

import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.jcip.annotations.ThreadSafe;

/**
 * Creates signals. Every call returns a new, independent signal.
 */
@Singleton
public class SignalFactory {

	@Inject
	public SignalFactory() {
	}

	public <T> SignalImpl<T> createSignal() {
		return new SignalImpl<T>();
	}

	/**
	 * A signal whose dispatch calls the bound handlers synchronously, on the dispatching thread, in
	 * the order they were added.
	 * <p>
	 * Handlers may be added and removed from any thread, also from inside a handler while a
	 * dispatch is running: a handler removed during a dispatch is not called by it any more, a
	 * handler added during a dispatch is called from the next dispatch on. Adding a handler that is
	 * already bound does nothing.
	 */
	@ThreadSafe
	public static class SignalImpl<T> implements Signal<T> {

		/** A bound handler; each binding is its own object, so removal is by identity. */
		private static final class Binding<T> {
			final Handler<T> handler;
			final boolean once;

			Binding(Handler<T> handler, boolean once) {
				this.handler = handler;
				this.once = once;
			}
		}

		/**
		 * Iteration works on a snapshot of this list, so handlers can be added or removed during a
		 * dispatch without disturbing it.
		 */
		private final CopyOnWriteArrayList<Binding<T>> _bindings = new CopyOnWriteArrayList<Binding<T>>();

		SignalImpl() {
		}

		@Override
		public void add(Handler<T> callback) {
			bind(callback, false);
		}

		@Override
		public void addOnce(Handler<T> callback) {
			bind(callback, true);
		}

		@Override
		public synchronized void remove(Handler<T> callback) {
			// remove and bind are synchronized, so a find followed by an add or remove cannot
			// interleave with another one.
			Binding<T> binding = find(callback);
			if (binding != null) {
				_bindings.remove(binding);
			}
		}

		@Override
		public void removeAll() {
			_bindings.clear();
		}

		/**
		 * Calls every bound handler with the message, which may be null. A handler added with
		 * addOnce is unbound before it is called, so it runs once even when several threads
		 * dispatch at the same time.
		 */
		public void dispatch(T message) {
			// Iterates over a snapshot; the remove/contains checks skip handlers unbound meanwhile.
			for (Binding<T> binding : _bindings) {
				// remove returns true for only one thread, so a once handler is called by exactly
				// one dispatch; contains skips handlers removed after the snapshot.
				if (binding.once ? _bindings.remove(binding) : _bindings.contains(binding)) {
					binding.handler.onDispatch(message);
				}
			}
		}

		private synchronized void bind(Handler<T> callback, boolean once) {
			if (find(callback) == null) {
				_bindings.add(new Binding<T>(callback, once));
			}
		}

		private Binding<T> find(Handler<T> callback) {
			for (Binding<T> binding : _bindings) {
				// Matches by identity, not equals, so two distinct but equal handlers are both
				// bound.
				if (binding.handler == callback) {
					return binding;
				}
			}
			return null;
		}
	}
}
