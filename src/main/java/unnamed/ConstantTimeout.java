/*
 * Supplies a fixed timeout of 60000 milliseconds, ignoring the context it is built with.
 */
package unnamed;

import android.content.Context;

public final class ConstantTimeout implements TimeoutProvider {
    public ConstantTimeout(Context context) {
        super();
    }

    @Override
    public final Object getTimeoutMillis() {
        return 60000L;
    }
}
