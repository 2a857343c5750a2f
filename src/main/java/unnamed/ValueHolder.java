/*
 * An Observable giving a value directly or via a Continuation-taking resolve.
 */
package unnamed;

public interface ValueHolder extends Observable {
    Object getValue();

    Object resolve(Continuation continuation);
}
