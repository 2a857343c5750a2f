/*
 * Reports an unregistered module by name; the mask constructor builds a default message from the
 * name when bit 2 is set, and both values have getters.
 */
package com.melsatra.sdk.common.exception;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * 模块未注册
 */
public class ModuleNotRegisteredException extends InstaException {
    private final String message;
    private final String moduleName;

    /**
     * Module "camera" with bit 2 set yields "The camera module not registered"; a null name is
     * concatenated as "null".
     */
    public ModuleNotRegisteredException(String moduleName, String message, int mask, DefaultConstructorMarker marker) {
        this(moduleName, (mask & 2) != 0 ? "The " + moduleName + " module not registered" : message);
    }

    public ModuleNotRegisteredException(String moduleName, String message) {
        this.moduleName = moduleName;
        this.message = message;
    }

    public final String getModuleName() {
        return this.moduleName;
    }

    @Override // java.lang.Throwable
    public java.lang.String getMessage() {
        return message;
    }
}
