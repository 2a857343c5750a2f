/*
 * Reports an attribute missing from the proto table, keeping the attribute name and a message; the
 * mask constructor can compose that message from the name.
 */
package com.melsatra.sdk.common.exception;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Proto 表中不包含对应的 attribute 属性
 */
public class ProtoLookupException extends InstaException {
    private final String attribute;
    private final String message;

    /**
     * Bit 2 set: attribute "wb" gives "Proto table does not contain 'wb'"; otherwise the given
     * message is stored.
     */
    public ProtoLookupException(String attribute, String message, int mask, DefaultConstructorMarker marker) {
        this(attribute, (mask & 2) != 0 ? "Proto table does not contain '" + attribute + "'" : message);
    }

    public ProtoLookupException(String attribute, String message) {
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
