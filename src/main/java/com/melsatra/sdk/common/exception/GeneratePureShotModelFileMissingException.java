/*
 * Reports a missing model file for PureShot generation; the mask constructor can build the default
 * message from the model name, and getMessage returns the stored text.
 */
package com.melsatra.sdk.common.exception;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * 模型文件缺失
 */
public class GeneratePureShotModelFileMissingException extends InstaException {
    private final String message;

    /**
     * With bit 2 set, model name "face" gives "face file is missing"; otherwise the given message
     * is kept.
     */
    public GeneratePureShotModelFileMissingException(String modelName, String message, int mask, DefaultConstructorMarker marker) {
        this(modelName, (mask & 2) != 0 ? modelName + " file is missing" : message);
    }

    public GeneratePureShotModelFileMissingException(String modelName, String message) {
        this.message = message;
    }

    @Override // java.lang.Throwable
    public java.lang.String getMessage() {
        return message;
    }
}
