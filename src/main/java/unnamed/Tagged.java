/*
 * Pairs an int key with a non-null Invoker value in final fields; a null value throws at
 * construction.
 */
package unnamed;

public final class Tagged {

    public final int key;
    public final Invoker value;

    public Tagged(final int key, final Invoker value) {
        value.getClass();
        this.key = key;
        this.value = value;
    }


    public final Invoker getValue() {
        return this.value;
    }

    public final int getKey() {
        return this.key;
    }
}
