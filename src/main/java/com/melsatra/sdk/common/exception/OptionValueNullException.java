/*
 * Reports an options entry left unset, storing its key and a message; both the mask constructor
 * and the single-key constructor build the same default text from the key before reaching the
 * two-argument constructor.
 */
package com.melsatra.sdk.common.exception;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * options参数未设置某项值
 */
public class OptionValueNullException extends InstaException {
    private final String message;
    private final String optionKey;

    public OptionValueNullException(String optionKey, String message, int mask, DefaultConstructorMarker marker) {
        this(optionKey, (mask & 2) != 0 ? "Option '" + optionKey + "' is null" : message);
    }

    /**
     * Key "mode" gives "Option 'mode' is null" without any mask check.
     */
    public OptionValueNullException(String optionKey) {
        this(optionKey, "Option '" + optionKey + "' is null");
    }

    public OptionValueNullException(String optionKey, String message) {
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
