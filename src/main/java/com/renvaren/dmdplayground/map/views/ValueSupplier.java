/*
 * Adapts an AutoPoiCard to DoubleSupplier by returning AutoPoiCard.getMaxWidth for the held card
 * on every call.
 */
package com.renvaren.dmdplayground.map.views;

import java.util.function.DoubleSupplier;

public final class ValueSupplier implements DoubleSupplier {
    public final AutoPoiCard source;

    public ValueSupplier(AutoPoiCard source) {
        this.source = source;
    }

    @Override
    public final double getAsDouble() {
        return AutoPoiCard.getMaxWidth(source);
    }
}
