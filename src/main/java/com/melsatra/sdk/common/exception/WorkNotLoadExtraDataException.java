/*
 * Exception raised when extra data is needed before it was loaded; the no-argument form tells the
 * caller to load it first.
 */
package com.melsatra.sdk.common.exception;

import kotlin.jvm.internal.DefaultConstructorMarker;

public class WorkNotLoadExtraDataException extends InstaException {
    private final String message;

    public WorkNotLoadExtraDataException(String str) {
        super();
        this.message = str;
    }

    public WorkNotLoadExtraDataException() {
        this(null, 1, null);
    }

    /**
     * Bit 1 of the mask swaps the given string for the default text, so the null from the
     * no-argument constructor never reaches getMessage.
     */
    public /* synthetic */ WorkNotLoadExtraDataException(String str, int i, DefaultConstructorMarker defaultConstructorMarker) {
        this((i & 1) != 0 ? "Work not loaded extra data,Please call the WorkWrapper.loadExtraData() method first" : str);
    }

    @Override // java.lang.Throwable
    public String getMessage() {
        return this.message;
    }
}
