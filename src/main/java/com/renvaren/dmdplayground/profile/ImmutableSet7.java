/*
 * Builds an unmodifiable seven-element set through ImmutableSets.fromArray; a duplicate argument
 * yields null, and a null one throws.
 */
package com.renvaren.dmdplayground.profile;

import java.util.Set;

public abstract class ImmutableSet7 {
  public static Set of(Object e0, Object e1, Object e2, Object e3, Object e4, Object e5, Object e6) {
    Object[] elements = new Object[] {e0, e1, e2, e3, e4, e5, e6};
    return ImmutableSets.fromArray(elements);
  }
}
