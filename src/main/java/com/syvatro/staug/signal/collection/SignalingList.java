/*
 * Read-only list view offering size, indexing, array copy and iteration, plus signals for added,
 * removed and reordered elements.
 */
package com.syvatro.staug.signal.collection;

import com.syvatro.staug.signal.Signal;

import java.util.List;

public interface SignalingList<E> extends Iterable<E>
{
    int size();
    
     <T> T[] toArray(T[] array)  ;
    
     E get(int i)  ;

    Signal<List<E>> getAddSignal();

    Signal<List<E>> getRemoveSignal();

    Signal<List<E>> getReorderSignal();
}
