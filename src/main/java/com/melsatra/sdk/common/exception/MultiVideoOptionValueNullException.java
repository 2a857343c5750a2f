/*
 * Reports a required option missing from multi-video options, storing the option key for
 * getOptionKey and the message for getMessage.
 */
package com.melsatra.sdk.common.exception;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * 多段视频的options中未提供某选项
 */
public class MultiVideoOptionValueNullException extends InstaException {
    private final String message;
    private final String optionKey;

    /**
     * Bit 2 set builds the message from the key: key "fps" gives "Multi video option 'fps' is
     * null"; with bit 2 clear the given message is used.
     */
    public MultiVideoOptionValueNullException(String optionKey, String message, int mask, DefaultConstructorMarker marker) {
        this(optionKey, (mask & 2) != 0 ? "Multi video option '" + optionKey + "' is null" : message);
    }

    public MultiVideoOptionValueNullException(String optionKey, String message) {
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
