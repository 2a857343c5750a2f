/*
 * Starts the driver's asynchronous gyro request with the GetGyro message stored at construction.
 * The method returns null whether or not a driver is given, so callers get nothing back through
 * the return value.
 */
package com.melsatra.camera.command;

import com.melsatra.onecamera.OneDriver;

import insta360.messages.GetGyro;

import kotlin.coroutines.jvm.internal.Boxing;
import kotlin.coroutines.Continuation;

/**
 * 异步获取陀螺仪信息的命令实现，结果不经返回值传递
 */
public final class GetGyroSyncCmd implements InstaCmdExe {

    private final GetGyro mGetGyro;

    public GetGyroSyncCmd(GetGyro mGetGyro) {
        this.mGetGyro = mGetGyro;
    }

    @Override
    public Object exeCmd(OneDriver driver, Continuation $completion) {
        if (driver != null) {
            Boxing.boxInt(driver.getGyroAsync(mGetGyro));
        }
        return null;
    }
}
