package com.renvaren.dmdplayground.profile;

import java.util.Set;

/** Builds a set of five elements. */
public abstract class SetOf5 {

    /**
     * Passes the five elements, in order, to ImmutableSets.fromArray.
     */
    public static Set of(Object e1, Object e2, Object e3, Object e4, Object e5) {
        return ImmutableSets.fromArray(new Object[] { e1, e2, e3, e4, e5 });
    }
}
