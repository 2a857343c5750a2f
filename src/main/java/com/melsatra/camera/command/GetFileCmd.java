/*
 * Passes the GetFile message given at construction to the driver's file request; a null driver
 * yields null, otherwise its int result boxed.
 */
package com.melsatra.camera.command;

import com.melsatra.onecamera.OneDriver;

import insta360.messages.GetFile;

import kotlin.coroutines.jvm.internal.Boxing;
import kotlin.coroutines.Continuation;

/**
 * 获取文件的命令实现
 */
public final class GetFileCmd implements InstaCmdExe {

    private final GetFile mGetFile;

    public GetFileCmd(GetFile mGetFile) {
        this.mGetFile = mGetFile;
    }

    @Override
    public Object exeCmd(OneDriver driver, Continuation $completion) {
        return driver == null ? null : Boxing.boxInt(driver.getFile(mGetFile));
    }
}
