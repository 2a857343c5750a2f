/*
 * Reads whether FlowState is enabled from the driver; the constructor takes no state, and a null
 * driver gives null, otherwise the boxed int.
 */
package com.melsatra.camera.command;

import com.melsatra.onecamera.OneDriver;

import kotlin.coroutines.jvm.internal.Boxing;
import kotlin.coroutines.Continuation;

/**
 * 获取 FlowState 开关状态的命令实现
 */
public final class GetFlowStateCmd implements InstaCmdExe {

    public GetFlowStateCmd() {
    }

    @Override
    public Object exeCmd(OneDriver driver, Continuation $completion) {
        return driver == null ? null : Boxing.boxInt(driver.getFlowStateEnable());
    }
}
