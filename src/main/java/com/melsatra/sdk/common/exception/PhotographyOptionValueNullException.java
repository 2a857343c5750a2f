/*
 * Reports a required photography option that is null, holding the option key for getOptionKey and
 * the message for getMessage.
 */
package com.melsatra.sdk.common.exception;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * options 中必要的某个值为空
 */
public class PhotographyOptionValueNullException extends InstaException {
    private final String message;
    private final String optionKey;

    /**
     * Bit 2 set: key "shutter" yields "Photography option 'shutter' is null"; bit 2 clear keeps
     * the caller's message even when null.
     */
    public PhotographyOptionValueNullException(String optionKey, String message, int mask, DefaultConstructorMarker marker) {
        this(optionKey, (mask & 2) != 0 ? "Photography option '" + optionKey + "' is null" : message);
    }

    public PhotographyOptionValueNullException(String optionKey, String message) {
        this.optionKey = optionKey;
        this.message = message;
    }

    @Override // java.lang.Throwable
    public java.lang.String getMessage() {
        return message;
    }

    public final String getOptionKey() {
        return this.optionKey;
    }
}
