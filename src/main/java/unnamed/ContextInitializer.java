package unnamed;

import android.content.Context;

/**
 * An object that is initialized with a context.
 */

public interface ContextInitializer {

    /**
     * Initialize the object with the context.
     * @param context the context
     */
    void initialize(Context context);
}
