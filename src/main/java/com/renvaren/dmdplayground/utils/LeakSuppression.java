package com.renvaren.dmdplayground.utils;

import android.app.Application;

/**
 * Holder class with no behaviour; {@link #apply(Application)} does nothing.
 */
public final class LeakSuppression {
    /**
     * Private, so the class only serves its static method.
     */
    private LeakSuppression() {}

    /** No-op. */
    public static void apply(Application app) {
        // Intentional no-op.
    }
}
