/*
 * Single-method callback that produces a result from a type descriptor and an argument list.
 */
package unnamed;

import java.util.List;

public interface Invoker2 {
    Object invoke(TypeDescriptor type, List arguments);
}
