package com.renvaren.dmdplayground.profile;

import android.util.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public abstract class ImmutableSets {
  // Returns an unmodifiable set of the elements; a duplicate is reported and yields null.
  public static Set fromArray(Object[] elements) {
    // Presized to the input length. Passing a null array throws at this line.
    Set<Object> set = new HashSet<>(elements.length);
    for (Object element : elements) {
      // A null element throws instead of being logged.
      Objects.requireNonNull(element);
      // add returns false for a duplicate.
      if (!set.add(element)) {
        Log.w("ImmutableSets", "duplicate element: " + element);
        return null;
      }
    }
    return Collections.unmodifiableSet(set);
  }
}
