/*
 * Wraps a format-storage request for later execution against a driver; a null driver yields null,
 * otherwise the driver's int result is returned boxed as an Integer.
 */
package com.melsatra.camera.command;

import com.melsatra.onecamera.OneDriver;

import insta360.messages.FormatStorage;

import kotlin.coroutines.jvm.internal.Boxing;
import kotlin.coroutines.Continuation;

/**
 * 格式化存储的命令实现
 */
public final class FormatStorageCmd implements InstaCmdExe {

    private final FormatStorage formatStorage;

    public FormatStorageCmd(FormatStorage formatStorage) {
        this.formatStorage = formatStorage;
    }

    @Override
    public Object exeCmd(OneDriver driver, Continuation $completion) {
        return driver == null ? null : Boxing.boxInt(driver.formatStorage(formatStorage));
    }
}
