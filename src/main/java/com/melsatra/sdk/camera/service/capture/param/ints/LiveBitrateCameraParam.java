/*
 * Presents the live-stream bitrate as an integer camera parameter under the key "living_bitrate",
 * backed only by a field in this object. The generic write entry unboxes its argument and forwards
 * to the int overload, which stores it. Reads and fetches both return that stored value wrapped as
 * a success result, so they always agree with the last write.
 */
package com.melsatra.sdk.camera.service.capture.param.ints;

import com.melsatra.sdk.camera.core.DeviceCore;
import com.melsatra.sdk.camera.core.model.FunctionMode;
import com.melsatra.sdk.common.kotlin.KotlinExtKt;

import kotlin.coroutines.jvm.internal.Boxing;
import kotlin.coroutines.Continuation;
import unnamed.Invoker;
import kotlin.Unit;

public final class LiveBitrateCameraParam extends IntCameraParam {

    private int bitrate;

    public LiveBitrateCameraParam(Invoker readInvoker, Invoker writeInvoker) {
        super("living_bitrate", readInvoker, writeInvoker);
        // Reads before any write return this starting value of 8.
        this.bitrate = 8;
    }

    // The bitrate is only kept locally; nothing is sent to the camera.
    public Object writeToCamera_BWLJW6A_2(DeviceCore deviceCore, FunctionMode functionMode, int bitrate, Continuation continuation) {
        this.bitrate = bitrate;
        return KotlinExtKt.success(Unit.INSTANCE);
    }

    @Override
    public Object writeToCamera_BWLJW6A(DeviceCore deviceCore, FunctionMode functionMode, Object bitrate,
            Continuation continuation) {
        // A value that is not a Number fails the cast here.
        return writeToCamera_BWLJW6A_2(deviceCore, functionMode, ((Number) bitrate).intValue(), continuation);
    }

    @Override
    public Object readFormCamera_0E7RQCE(DeviceCore deviceCore, FunctionMode functionMode,
            Continuation continuation) {
        return KotlinExtKt.success(Boxing.boxInt(this.bitrate));
    }

    @Override
    public Object fetchFormCamera_0E7RQCE(DeviceCore deviceCore, FunctionMode functionMode,
            Continuation continuation) {
        return KotlinExtKt.success(Boxing.boxInt(this.bitrate));
    }
}
