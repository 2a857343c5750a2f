/*
 * Reports an attribute that has not been configured, keeping the attribute name for getAttribute
 * and a message for getMessage; the mask constructor can compose that message from the name.
 */
package com.melsatra.sdk.common.exception;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * 对应的 attribute 属性未配置
 */
public class MissingAttributeException extends InstaException {
    private final String attribute;
    private final String message;

    /**
     * Bit 2 set: attribute "iso" gives "Attribute 'iso' has not been configured".
     */
    public MissingAttributeException(String attribute, String message, int mask, DefaultConstructorMarker marker) {
        this(attribute, (mask & 2) != 0 ? "Attribute '" + attribute + "' has not been configured" : message);
    }

    public MissingAttributeException(String attribute, String message) {
        this.attribute = attribute;
        this.message = message;
    }

    public final String getAttribute() {
        return this.attribute;
    }

    @Override // java.lang.Throwable
    public java.lang.String getMessage() {
        return message;
    }
}
