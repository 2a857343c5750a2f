/*
 * Reports a lens that the attributes JSON does not define, keeping the lens name for callers via
 * getLens and a message returned by getMessage.
 */
package com.melsatra.sdk.common.exception;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * 配置的镜头参数在attributes.json文件中没有定义
 */
public class InvalidLensException extends InstaException {
    private final String lens;
    private final String message;

    /**
     * Bit 2 set builds the default from the lens: lens "wide" yields "Lens 'wide' is not defined
     * in attributes JSON".
     */
    public InvalidLensException(String lens, String message, int mask, DefaultConstructorMarker marker) {
        this(lens, (mask & 2) != 0 ? "Lens '" + lens + "' is not defined in attributes JSON" : message);
    }

    public InvalidLensException(String lens, String message) {
        this.lens = lens;
        this.message = message;
    }

    @Override // java.lang.Throwable
    public java.lang.String getMessage() {
        return message;
    }

    public final String getLens() {
        return this.lens;
    }
}
