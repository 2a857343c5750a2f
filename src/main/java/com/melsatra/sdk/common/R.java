package com.melsatra.sdk.common;

public final class R {
    private R() {
    }
}
