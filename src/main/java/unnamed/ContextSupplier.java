/*
 * Marker interface: a value provider that adds no methods of its own.
 */
package unnamed;

public interface ContextSupplier
        extends ValueProvider {
}
