/*
 * Sends the stored GetFileList message to the driver's variant that also lists files still being
 * recorded; a null driver yields null, otherwise the int result is boxed as an Integer.
 */
package com.melsatra.camera.command;

import com.melsatra.onecamera.OneDriver;

import insta360.messages.GetFileList;

import kotlin.coroutines.jvm.internal.Boxing;
import kotlin.coroutines.Continuation;

/**
 * 获取相机文件列表（包含录制中的文件）的命令实现
 */
public final class GetFileListIncludeRecordingCmd implements InstaCmdExe {

    private final GetFileList mGetFileList;

    public GetFileListIncludeRecordingCmd(GetFileList mGetFileList) {
        this.mGetFileList = mGetFileList;
    }

    @Override
    public Object exeCmd(OneDriver driver, Continuation $completion) {
        return driver == null ? null : Boxing.boxInt(driver.getFileListIncludeRecording(mGetFileList));
    }
}
