/*
 * Requests the latest capture status using request options fixed at construction; a null driver
 * yields null, otherwise the driver's int reply is boxed into an Integer.
 */
package com.melsatra.camera.command;

import com.melsatra.camera.RequestOptions;
import com.melsatra.onecamera.OneDriver;

import kotlin.coroutines.jvm.internal.Boxing;
import kotlin.coroutines.Continuation;

/**
 * 获取最新的拍摄状态
 */
public final class GetCaptureStatus implements InstaCmdExe {

    private final RequestOptions mRequestOptions;

    public GetCaptureStatus(RequestOptions mRequestOptions) {
        this.mRequestOptions = mRequestOptions;
    }

    @Override
    public Object exeCmd(OneDriver driver, Continuation $completion) {
        return driver == null ? null : Boxing.boxInt(driver.getCaptureStatus(mRequestOptions));

    }
}
