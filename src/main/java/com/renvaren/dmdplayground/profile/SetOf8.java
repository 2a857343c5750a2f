/*
 * Packs eight elements into an array and returns whatever ImmutableSets.fromArray builds from
 * them.
 */
package com.renvaren.dmdplayground.profile;

import java.util.Set;

/** Builds a set of eight elements. */
public abstract class SetOf8 {

    public static Set of(Object e1, Object e2, Object e3, Object e4, Object e5, Object e6,
            Object e7, Object e8) {
        return ImmutableSets.fromArray(new Object[] { e1, e2, e3, e4, e5, e6, e7, e8 });
    }
}
