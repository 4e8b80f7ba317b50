/*
 * ArrayList that reports changes through signals. Each successful add or remove dispatches a list
 * of the affected elements after the underlying list has changed, so handlers see the updated
 * contents. Each instance creates its signals from a static SignalFactory, which static injection
 * must set before any list is built.
 */
package com.syvatro.staug.signal.collection;

import com.syvatro.staug.signal.Signal;
import com.syvatro.staug.signal.SignalFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

public class SignalingArrayList<E> extends ArrayList<E> implements
		SignalingList<E> {
	private static final long serialVersionUID = 4281171889657403472L;

	/**
	 * Field initializers run during construction, so a null _signalFactory at that point throws
	 * NullPointerException.
	 */
	protected final SignalFactory.SignalImpl<List<E>> _addSignal = _signalFactory.createSignal();
	protected final SignalFactory.SignalImpl<List<E>> _removeSignal = _signalFactory.createSignal();
	protected final SignalFactory.SignalImpl<List<E>> _reorderSignal = _signalFactory.createSignal();

	@Override
	public boolean add(E object) {
		boolean changed = false;

		if (super.add(object)) {
			ArrayList<E> data = new ArrayList<E>();
			data.add(object);
			_addSignal.dispatch(data);

			changed = true;
		}

		return changed;
	}

	@Override
	public void add(int index, E object) {
		super.add(index, object);
		
		ArrayList<E> data = new ArrayList<E>();
		data.add(object);
		_addSignal.dispatch(data);
	}

	@Override
	public boolean addAll(Collection<? extends E> collection) {
		boolean changed = false;
	
		if (super.addAll(collection)) {
			// Handlers get a copy of the argument, so later changes to the caller's collection do
			// not reach them.
			_addSignal.dispatch(new ArrayList<E>(collection));
			changed = true;
		}

		return changed;
	}

	@Override
	public boolean addAll(int index, Collection<? extends E> collection) {
		boolean changed = false;
		
		if (super.addAll(index, collection)) {
			_addSignal.dispatch(new ArrayList<E>(collection));
			changed = true;
		}
		
		return changed;
	}

	@Override
	public void clear() {
		if (!isEmpty()) {
			// The snapshot is taken before clearing, because afterwards the removed elements are
			// gone; an already empty list sends nothing.
			List<E> removedData = (List<E>) clone();
		
			super.clear();

			_removeSignal.dispatch(removedData);
		}
	}

	@Override
	public E remove(int index) {
		ArrayList<E> returnData = new ArrayList<E>();
		E removed = super.remove(index);
		
		// A removed null element sends no signal, since a null result is the only way this check
		// can fail after super.remove returns.
		if (removed != null) {
			returnData.add(removed);
			_removeSignal.dispatch(returnData);
		}
		
		return removed;
	}

	@Override
	public boolean remove(Object object) {
		boolean changed = false;
		
		if (super.remove(object)) {
			ArrayList<E> data = new ArrayList<E>();
			
			data.add((E) object);
			_removeSignal.dispatch(data);

			changed = true;
		}

		return changed;
	}

	@Override
	public boolean removeAll(Collection<?> collection) {
		boolean changed = false;
		
		if (super.removeAll(collection)) {
			// The signal carries every element of the argument, whether or not it was in the list.
			_removeSignal.dispatch(new ArrayList<E>((Collection<? extends E>) collection));
			changed = true;
		}

		return changed;
	}

	@Override
	public Signal<List<E>> getAddSignal() {
		return _addSignal;
	}

	@Override
	public Signal<List<E>> getRemoveSignal() {
		return _removeSignal;
	}

	@Override
	public Signal<List<E>> getReorderSignal() {
		return _reorderSignal;
	}

	@Inject static SignalFactory _signalFactory;
}
