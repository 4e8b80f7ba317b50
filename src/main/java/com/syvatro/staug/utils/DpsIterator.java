package com.syvatro.staug.utils;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Walks a list outward from a start index: start, start + 1, start - 1, start + 2, start - 2 and
 * so on. A circular walk wraps around the ends and takes every offset below the list size, so it
 * returns items more than once once it has gone around; a non-circular walk skips the indices
 * outside the list and ends when both sides are done.
 */
public class DpsIterator<T> implements Iterator<T> {
  public enum TraversalType {
    /** At each distance the higher index comes before the lower one. */
    OUTWARD_HIGH_INDEX_FIRST
  }

  private final List<T> _list;
  private final int _start;
  private final boolean _circular;
  /** Steps taken so far: step 0 is the start, then 2k-1 is start + k and 2k is start - k. */
  private int _step = 0;
  private int _nextIndex;

  public DpsIterator(List<T> list, int start, TraversalType traversalType, boolean circular) {
    _list = list;
    _start = start;
    _circular = circular;
    // Computed up front, so hasNext and getIndexOfNextItem answer before the first next(); an
    // empty list gives -1 at once.
    _nextIndex = findNextIndex();
  }

  @Override
  public boolean hasNext() {
    return _nextIndex != -1;
  }

  /**
   * @return the list index of the item next() returns, or -1 when there is none
   */
  public int getIndexOfNextItem() {
    return _nextIndex;
  }

  @Override
  public T next() {
    if (_nextIndex == -1) {
      throw new NoSuchElementException();
    }
    T item = _list.get(_nextIndex);
    _step++;
    _nextIndex = findNextIndex();
    return item;
  }

  @Override
  public void remove() {
    throw new UnsupportedOperationException();
  }

  private int findNextIndex() {
    int size = _list.size();
    while (true) {
      int offset = (_step + 1) / 2;
      // A circular walk stops once the offset reaches the size. A non-circular walk stops when
      // both start + offset and start - offset fall outside the list.
      if (size == 0 || offset >= size || (!_circular && _start + offset >= size && _start - offset < 0)) {
        return -1;
      }
      int index = (_step % 2 == 1) ? _start + offset : _start - offset;
      if (_circular) {
        // Also wraps negatives: with size 5 and start 1, step 4 is index -1, which becomes 4.
        return ((index % size) + size) % size;
      } else if (index >= 0 && index < size) {
        return index;
      }
      // Skips an index outside the list and tries the other side at the same or the next distance.
      _step++;
    }
  }
}
