package com.melsatra.camera.command;

import com.melsatra.onecamera.OneDriver;

import insta360.messages.IntervalRecInfo;

import kotlin.coroutines.jvm.internal.Boxing;
import kotlin.coroutines.Continuation;

/**
 * 获取间隔录制配置
 */
public final class GetIntervalRecCfgCmd implements InstaCmdExe {

    /**
     * Interval recording settings sent with the request; held for the life of the command.
     */
    private final IntervalRecInfo intervalRecInfo;

    public GetIntervalRecCfgCmd(IntervalRecInfo intervalRecInfo) {
        this.intervalRecInfo = intervalRecInfo;
    }

    @Override
    public Object exeCmd(OneDriver driver, Continuation $completion) {
        // A null driver yields null; otherwise the driver's int reply to the stored
        // IntervalRecInfo is boxed into an Integer.
        return driver == null ? null : Boxing.boxInt(driver.getIntervalRecCfg(intervalRecInfo));
    }
}
