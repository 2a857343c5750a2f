/*
 * Signals a JSON parse failure, defaulting its message to "Json parse exception" when built with
 * no arguments through the mask constructor.
 */
package com.melsatra.sdk.common.exception;

import kotlin.jvm.internal.DefaultConstructorMarker;

public class JsonParseException extends InstaException {
    private final String message;

    public JsonParseException() {
        this(null, 1, null);
    }

    /**
     * Bit 1 set replaces the message argument with the fixed default.
     */
    public JsonParseException(String message, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? "Json parse exception" : message);
    }

    public JsonParseException(String message) {
        this.message = message;
    }

    @Override // java.lang.Throwable
    public java.lang.String getMessage() {
        return message;
    }
}
