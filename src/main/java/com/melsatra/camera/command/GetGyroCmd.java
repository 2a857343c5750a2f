/*
 * Passes the GetGyro message stored at construction to the driver's gyro call; a null driver
 * yields null, otherwise the driver's result is returned as is, without boxing.
 */
package com.melsatra.camera.command;

import com.melsatra.onecamera.OneDriver;

import insta360.messages.GetGyro;

import kotlin.coroutines.Continuation;

/**
 * 获取陀螺仪信息的命令实现
 */
public final class GetGyroCmd implements InstaCmdExe {

    private final GetGyro mGetGyro;

    public GetGyroCmd(GetGyro mGetGyro) {
        this.mGetGyro = mGetGyro;
    }

    @Override
    public Object exeCmd(OneDriver driver, Continuation $completion) {
        return driver == null ? null : driver.getGyro(mGetGyro);
    }
}
