/*
 * Records a failed HTTP request's URL and status code alongside a message; when no message is
 * given, the mask constructor composes one from both values, and getters expose each field.
 */
package com.melsatra.sdk.common.exception;

import kotlin.jvm.internal.DefaultConstructorMarker;

public class HttpStatusException extends InstaException {
    private final int code;
    private final String message;
    private final String url;

    /**
     * Bit 4 set means the message was omitted: url "/a" with code 404 gives "[/a] request failed,
     * status:404".
     */
    public HttpStatusException(String url, int code, String message, int mask, DefaultConstructorMarker marker) {
        this(url, code, (mask & 4) != 0 ? "[" + url + "] request failed, status:" + code : message);
    }

    public HttpStatusException(String url, int code, String message) {
        this.url = url;
        this.code = code;
        this.message = message;
    }

    public final int getCode() {
        return this.code;
    }

    @Override // java.lang.Throwable
    public java.lang.String getMessage() {
        return message;
    }

    public final String getUrl() {
        return this.url;
    }
}
