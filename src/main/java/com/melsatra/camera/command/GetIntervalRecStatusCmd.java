/*
 * Queries the interval recording status from the driver without arguments; a null driver gives
 * null, otherwise the boxed int.
 */
package com.melsatra.camera.command;

import com.melsatra.onecamera.OneDriver;

import kotlin.coroutines.jvm.internal.Boxing;
import kotlin.coroutines.Continuation;

/**
 * 获取间隔录制状态
 */
public final class GetIntervalRecStatusCmd implements InstaCmdExe {

    @Override
    public Object exeCmd(OneDriver driver, Continuation $completion) {
        return driver == null ? null : Boxing.boxInt(driver.getIntervalRecStatus());
    }

}
