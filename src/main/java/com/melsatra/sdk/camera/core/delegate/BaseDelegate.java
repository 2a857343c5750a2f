/*
 * Abstract base for delegates: each subclass gets a DeviceContext once at construction and reads
 * it back through the final getContext. Subclasses must implement init, and a release that takes a
 * kotlin Continuation.
 */
package com.melsatra.sdk.camera.core.delegate;

import com.melsatra.sdk.camera.core.DeviceContext;

import kotlin.coroutines.Continuation;

/**
 * 基础委托抽象类，所有 Delegate 的统一接口。
 */
public abstract class BaseDelegate {

    /** 设备运行上下文 */
    private final DeviceContext context;

    public BaseDelegate(DeviceContext context) {
        this.context = context;
    }

    /**
     * 获取设备上下文
     */
    public final DeviceContext getContext() {
        return context;
    }

    /**
     * 初始化 Delegate
     */
    public abstract void init();

    /**
     * 释放资源
     */
    public abstract Object release(Continuation continuation);
}
