/*
 * Wraps an object array in an ArrayIterator through one static factory method.
 */
package unnamed;

import java.util.Iterator;

/**
 * Creates iterators over arrays.
 */
public abstract class ArrayIterators {

    public static final Iterator iterator(final Object array[]) {
        return new ArrayIterator(array);
    }
}
