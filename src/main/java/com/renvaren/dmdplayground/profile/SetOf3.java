package com.renvaren.dmdplayground.profile;

import java.util.Set;

/** Builds a set of three elements. */
public abstract class SetOf3 {

    public static Set of(Object e1, Object e2, Object e3) {
        return ImmutableSets.fromArray(new Object[] { e1, e2, e3 });
    }
}
