/*
 * Answers fixed capability questions through the ICameraConfig interface. The connect type given
 * at construction is the only state kept, and only the option-sync step limit depends on it. Every
 * other method returns a constant that ignores its arguments.
 */
package com.melsatra.sdk.camera.config.acepro2;

import com.melsatra.sdk.camera.config.ICameraConfig;
import com.melsatra.sdk.camera.core.model.ConnectType;
import com.melsatra.sdk.camera.core.model.option.SensorMode;

import insta360.messages.MultiPhotographyOptionsType;

import java.util.List;

import java.util.Collections;

public final class AcePro2CameraConfig implements ICameraConfig {

    /**
     * Set once in the constructor; getConnectType and syncOptionMaxStep read it.
     */
    private final ConnectType connectType;

    public AcePro2CameraConfig(ConnectType connectType) {
        this.connectType = connectType;
    }

    @Override
    public boolean supportBleBroadcastWakeUp() {
        return true;
    }

    @Override
    public boolean supportNewCaptureControlFlow() {
        return true;
    }

    @Override
    public boolean supportShutdown() {
        return true;
    }

    @Override
    public boolean supportNewRecordInterface() {
        return true;
    }

    /**
     * Collections.emptyList gives an immutable empty list, so callers can iterate it but cannot
     * add to it.
     */
    @Override
    public List<MultiPhotographyOptionsType> supportMultiVideoOptionsList() {
        return Collections.emptyList();
    }

    @Override
    public boolean needNotifyWhenCameraRecordOverTimeLimit() {
        return false;
    }

    @Override
    public int syncOptionMaxStep() {
        // A BLE connection gets 16; any other connect type, including null, gets 60.
        if (getConnectType() == ConnectType.BLE) {
            return 16;
        } else {
            return 60;
        }
    }

    @Override
    public String getLensName(SensorMode sensorMode) {
        // The same name is returned for every sensor mode, null included.
        return "Iacwa586";
    }

    @Override
    public boolean supportFetchCameraSensorMode() {
        return false;
    }

    @Override
    public boolean supportDownloadJsonParams() {
        return true;
    }

    @Override
    public ConnectType getConnectType() {
        return connectType;
    }

    /**
     * The serial number is ignored, so every camera gets the same answer.
     */
    @Override
    public boolean supportResetCameraWifi(String cameraSN) {
        return true;
    }

    @Override
    public boolean isMergedIntoRS(String cameraSN) {
        return false;
    }

    @Override
    public boolean hasChargingBox() {
        return false;
    }

    @Override
    public int captureMinBatteryLevel() {
        // A minimum of 0 here, while firmware upgrade below requires 20.
        return 0;
    }

    @Override
    public int firmwareUpgradeMinBatteryLevel() {
        return 20;
    }

    @Override
    public int firmwareUpgradeMinChargingBoxBatteryLevel() {
        return 0;
    }
}
