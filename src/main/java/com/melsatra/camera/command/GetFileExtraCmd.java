/*
 * Hands the GetFileExtra message given at construction to the driver's file-extra call; a null
 * driver yields null, otherwise the int reply boxed as an Integer.
 */
package com.melsatra.camera.command;

import com.melsatra.onecamera.OneDriver;

import insta360.messages.GetFileExtra;

import kotlin.coroutines.jvm.internal.Boxing;
import kotlin.coroutines.Continuation;

/**
 * 获取文件额外信息的命令实现
 */
public final class GetFileExtraCmd implements InstaCmdExe {

    private final GetFileExtra getFileExtra;

    public GetFileExtraCmd(GetFileExtra getFileExtra) {
        this.getFileExtra = getFileExtra;
    }

    @Override
    public Object exeCmd(OneDriver driver, Continuation $completion) {
        return driver == null ? null : Boxing.boxInt(driver.getFileExtra(getFileExtra));
    }
}
