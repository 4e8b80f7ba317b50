package com.syvatro.staug.utils;

import android.util.SparseArray;

import java.util.LinkedHashSet;
import java.util.Set;

public final class CollectionUtils {
  /**
   * A copy of the values, in key order, so the array can be changed while the copy is walked.
   */
  public static <T> Set<T> sparseArrayToSet(SparseArray<T> sparseArray) {
    // A LinkedHashSet keeps the key order; a value held under several keys appears only once.
    Set<T> set = new LinkedHashSet<T>(sparseArray.size());
    for (int i = 0; i < sparseArray.size(); i++) {
      set.add(sparseArray.valueAt(i));
    }
    return set;
  }
}
