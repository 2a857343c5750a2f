/*
 * Abstract bound reference that is also a function type; it only forwards its five constructor
 * arguments.
 */
package unnamed;

public abstract class CallableReferenceBase
        extends BoundReference
        implements FunctionType {
    public CallableReferenceBase(Object object, Class clazz, String string, String string2, int n) {
        super(object, clazz, string, string2, n);
    }
}
