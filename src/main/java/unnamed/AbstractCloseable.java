/*
 * Base handle whose close defers to the shared default routine; initialize and submit do nothing.
 */
package unnamed;

public abstract class AbstractCloseable
        implements ResourceHandle {
    @Override
    public void close() {
        ResourceHandle.Defaults.close(this);
    }

    @Override
    public void initialize() {
    }

    @Override
    public void submit(Object object) {
    }
}
