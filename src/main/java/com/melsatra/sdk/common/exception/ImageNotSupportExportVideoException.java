/*
 * Raised when an image is asked to export as video; the no-argument constructor passes mask 1 so
 * the default English message replaces the null argument.
 */
package com.melsatra.sdk.common.exception;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * 图片不支持导出视频
 */
public class ImageNotSupportExportVideoException extends InstaException {
    private final String message;

    public ImageNotSupportExportVideoException() {
        this(null, 1, null);
    }

    /**
     * Only bit 1 of mask is checked; any other mask value keeps the given message, even null.
     */
    public ImageNotSupportExportVideoException(String message, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? "The image does not support exporting videos" : message);
    }

    public ImageNotSupportExportVideoException(String message) {
        this.message = message;
    }

    @Override // java.lang.Throwable
    public java.lang.String getMessage() {
        return message;
    }
}
