/*
 * Base type for camera services: subclasses read the device, connection type, su scope and sa0
 * value through final getters they cannot override, and must implement destroy, which takes an ft
 * and returns an Object.
 */
package com.melsatra.sdk.camera.service;

import com.melsatra.sdk.camera.core.DeviceCore;
import com.melsatra.sdk.camera.core.model.ConnectType;

import unnamed.ft;
import unnamed.sa0;
import unnamed.su;

/**
 * Minimal service base class.
 * Holds the device, its connection type, the scope and the destroyed state.
 */
public abstract class CameraService {

    private final DeviceCore camera;
    private final ConnectType connectType;
    private final su scope;
    private final sa0 isDestroyed;

    public CameraService(
            DeviceCore camera,
            ConnectType connectType,
            su scope,
            sa0 isDestroyed
    ) {
        // Each getClass call throws NullPointerException for a null argument, so none of the four
        // fields can ever be null.
        camera.getClass();
        connectType.getClass();
        scope.getClass();
        isDestroyed.getClass();
        this.camera = camera;
        this.connectType = connectType;
        this.scope = scope;
        this.isDestroyed = isDestroyed;
    }

    public final DeviceCore getCamera() {
        return this.camera;
    }

    public final ConnectType getConnectType() {
        return this.connectType;
    }

    public final su getScope() {
        return this.scope;
    }

    public final sa0 isDestroyed() {
        return this.isDestroyed;
    }

    public abstract Object destroy(ft completion);
}
