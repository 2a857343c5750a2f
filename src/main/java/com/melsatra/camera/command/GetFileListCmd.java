/*
 * Sends the GetFileList message captured at construction to the driver's file-list call; a null
 * driver yields null, otherwise the int reply is boxed into an Integer.
 */
package com.melsatra.camera.command;

import com.melsatra.onecamera.OneDriver;

import insta360.messages.GetFileList;

import kotlin.coroutines.jvm.internal.Boxing;
import kotlin.coroutines.Continuation;

/**
 * 获取相机文件列表的命令实现
 */
public final class GetFileListCmd implements InstaCmdExe {

    private final GetFileList mGetFileList;

    public GetFileListCmd(GetFileList mGetFileList) {
        this.mGetFileList = mGetFileList;
    }

    @Override
    public Object exeCmd(OneDriver driver, Continuation $completion) {
        return driver == null ? null : Boxing.boxInt(driver.getFileList(mGetFileList));
    }
}
