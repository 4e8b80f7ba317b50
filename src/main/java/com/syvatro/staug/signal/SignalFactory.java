/*
 * Creates signals and implements them. Handlers are registered in a weak map, with a flag saying
 * whether each fires once. Dispatch snapshots the handlers under the signal's lock and drops the
 * once-only ones. It then calls each snapshot handler outside the lock, so a handler may add or
 * remove listeners during dispatch.
 */
package com.syvatro.staug.signal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SignalFactory {

	@Inject
	public SignalFactory() {
	}
	
	public <T> SignalImpl<T> createSignal() {
		return new SignalImpl<T>();
	}
	
	public static class SignalImpl<T> implements Signal<T> {
		/**
		 * Value true marks a once-only handler, and re-adding a handler overwrites its flag. Keys
		 * are weak, so a handler referenced nowhere else can disappear without being removed. Call
		 * order is unspecified.
		 */
		private WeakHashMap<Handler<T>, Boolean> _listeners = new WeakHashMap<Handler<T>, Boolean>();

		private SignalImpl() {
		}

		@Override
		public void add(Handler<T> handler) {
			synchronized (this) {
				_listeners.put(handler, false);
			}
		}

		@Override
		public void addOnce(Handler<T> handler) {
			synchronized (this) {
				_listeners.put(handler, true);
			}
		}

		@Override
		public void remove(Handler<T> handler) {
			synchronized (this) {
				_listeners.remove(handler);
			}
		}

		@Override
		public void removeAll() {
			synchronized (this) {
				_listeners.clear();
			}
		}

		public void dispatch(T o) {
			// Prevent ConcurrentModificationExceptions by creating a copy of
			// the listeners and iterating over the copy.

			List<Handler<T>> copiedHandlers;

			synchronized (this) {
				copiedHandlers = new ArrayList<Handler<T>>();
				Iterator<Map.Entry<Handler<T>, Boolean>> it = _listeners.entrySet()
						.iterator();

				while (it.hasNext()) {
					Map.Entry<Handler<T>, Boolean> entry = it.next();
					copiedHandlers.add(entry.getKey());

					// If the entry was added as only being a "once" dispatch,
					// remove the entry from the list.

					if (entry.getValue()) {
						it.remove();
					}
				}
			}

			for (Handler<T> h : copiedHandlers) {
				h.onDispatch(o);
			}
		}
	}
}
