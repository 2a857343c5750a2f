/*
 * Requests multi-video data using a function mode, a sensor device mode, a list of
 * multi-photography options and request options, all fixed at construction. The four values are
 * passed to the driver in that order. A null driver yields null, otherwise the driver's int reply
 * is boxed into an Integer.
 */
package com.melsatra.camera.command;

import com.melsatra.camera.RequestOptions;
import com.melsatra.onecamera.OneDriver;

import insta360.messages.MultiPhotographyOptionsType;

import java.util.List;

import kotlin.coroutines.jvm.internal.Boxing;
import kotlin.coroutines.Continuation;

/**
 * 获取多视频的命令实现
 */
public final class GetMultiVideoCmd implements InstaCmdExe {

    private final int functionMode;
    private final int sensorDeviceMode;
    private final List<MultiPhotographyOptionsType> mOptionList;
    private final RequestOptions mRequestOptions;

    public GetMultiVideoCmd(int functionMode, int sensorDeviceMode, List<? extends MultiPhotographyOptionsType> mOptionList, RequestOptions mRequestOptions) {
        this.functionMode = functionMode;
        this.sensorDeviceMode = sensorDeviceMode;
        // The cast only narrows the wildcard type; the caller's list object itself is stored, so
        // later changes the caller makes to it show up at execution.
        this.mOptionList = (List<MultiPhotographyOptionsType>) mOptionList;
        this.mRequestOptions = mRequestOptions;
    }

    @Override
    public Object exeCmd(OneDriver driver, Continuation $completion) {
        return driver == null ? null : Boxing.boxInt(driver.getMultiVideo(
                functionMode,
                sensorDeviceMode,
                mOptionList,
                mRequestOptions));
    }
}
