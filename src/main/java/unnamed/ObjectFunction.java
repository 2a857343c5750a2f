/*
 * Single-method function that maps one object to another.
 */
package unnamed;

public interface ObjectFunction {
    Object apply(Object obj);
}
