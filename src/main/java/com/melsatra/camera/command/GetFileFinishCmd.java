/*
 * Ends a file transfer by passing the stored GetFileFinish message to the driver; a null driver
 * yields null, otherwise the driver's int result is returned boxed as an Integer.
 */
package com.melsatra.camera.command;

import com.melsatra.onecamera.OneDriver;

import insta360.messages.GetFileFinish;

import kotlin.coroutines.jvm.internal.Boxing;
import kotlin.coroutines.Continuation;

/**
 * 结束文件获取的命令实现
 */
public final class GetFileFinishCmd implements InstaCmdExe {

    private final GetFileFinish mGetFileFinish;

    public GetFileFinishCmd(GetFileFinish mGetFileFinish) {
        this.mGetFileFinish = mGetFileFinish;
    }

    @Override
    public Object exeCmd(OneDriver driver, Continuation $completion) {
        return driver == null ? null : Boxing.boxInt(driver.getFileFinish(mGetFileFinish));
    }
}
