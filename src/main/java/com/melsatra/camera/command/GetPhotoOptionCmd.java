/*
 * Fetches photography option values for one function mode and a chosen list of option types; a
 * null driver yields null, otherwise the driver's result is returned unboxed.
 */
package com.melsatra.camera.command;

import com.melsatra.onecamera.OneDriver;

import insta360.messages.PhotographyOptionType;

import java.util.List;

import kotlin.coroutines.Continuation;

/**
 * 获取拍照配置的命令实现
 */
public final class GetPhotoOptionCmd implements InstaCmdExe {

    private final int mFunMode;
    private final List<PhotographyOptionType> mOptions;

    public GetPhotoOptionCmd(int mFunMode, List<? extends PhotographyOptionType> mOptions) {
        this.mFunMode = mFunMode;
        // The cast only narrows the wildcard type; the caller's list reference is kept as given.
        this.mOptions = (List<PhotographyOptionType>) mOptions;
    }

    @Override
    public Object exeCmd(OneDriver driver, Continuation $completion) {
        return driver == null ? null : driver.getPhotographyOptions(mFunMode, mOptions);
    }
}
