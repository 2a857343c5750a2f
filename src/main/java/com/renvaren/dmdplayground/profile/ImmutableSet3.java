/*
 * Builds an unmodifiable set of three elements; a duplicate yields null, and a null element
 * throws.
 */
package com.renvaren.dmdplayground.profile;

import java.util.Set;

public abstract class ImmutableSet3 {
  public static Set of(Object e0, Object e1, Object e2) {
    Object[] elements = new Object[] {e0, e1, e2};
    return ImmutableSets.fromArray(elements);
  }
}
