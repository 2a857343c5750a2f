/*
 * Signals that the player could not reach a playable state; the no-argument constructor stores
 * "Player not prepared" by routing mask 1 through the mask constructor.
 */
package com.melsatra.sdk.common.exception;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Player无法处于可播放状态
 */
public class PlayerNotPrepareException extends InstaException {
    private final String message;

    public PlayerNotPrepareException() {
        this(null, 1, null);
    }

    /**
     * Bit 1 clear passes the supplied message straight through.
     */
    public PlayerNotPrepareException(String message, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? "Player not prepared" : message);
    }

    public PlayerNotPrepareException(String message) {
        this.message = message;
    }

    @Override // java.lang.Throwable
    public java.lang.String getMessage() {
        return message;
    }
}
