/*
 * Answers the same ICameraConfig capability queries for another camera, again from fixed constants
 * plus the connection type given to the constructor. Unlike OneXCameraConfig, it reports support
 * for the new record interface and for fetching the sensor mode, and it offers no multi-video
 * options. The connection type is the only state, and only syncOptionMaxStep reads it.
 * supportInnerStorage and supportLowPowerMode fall back to the interface defaults.
 */
package com.melsatra.sdk.camera.config.onex2;

import androidx.annotation.NonNull;

import com.melsatra.sdk.camera.config.ICameraConfig;
import com.melsatra.sdk.camera.core.model.ConnectType;
import com.melsatra.sdk.camera.core.model.option.SensorMode;
import com.melsatra.sdk.camera.core.model.photography.ExposureLinkageTier;

import insta360.messages.MultiPhotographyOptionsType;

import java.util.List;

import java.util.Collections;

public final class OneX2CameraConfig implements ICameraConfig {

    /**
     * Set once in the constructor; syncOptionMaxStep reads it through getConnectType.
     */
    private final ConnectType connectType;

    public OneX2CameraConfig(@NonNull ConnectType connectType) {
        this.connectType = connectType;
    }

    @NonNull
    @Override
    public ConnectType getConnectType() {
        return this.connectType;
    }

    @Override
    public int firmwareUpgradeMinBatteryLevel() {
        // Battery percentage needed before a firmware upgrade; the capture and charging-box
        // thresholds below are 0.
        return 20;
    }

    @Override
    public int captureMinBatteryLevel() {
        return 0;
    }

    @Override
    public int firmwareUpgradeMinChargingBoxBatteryLevel() {
        return 0;
    }

    @Override
    public boolean hasChargingBox() {
        return false;
    }

    @Override
    public boolean supportDownloadJsonParams() {
        return false;
    }

    @Override
    public boolean supportInnerStorage() {
        // Defers to the ICameraConfig default, so a change there changes this class as well.
        return ICameraConfig.super.supportInnerStorage();
    }

    @Override
    public boolean supportNewRecordInterface() {
        // Returns true here, where OneXCameraConfig returns false for this flag and for
        // supportFetchCameraSensorMode.
        return true;
    }

    @Override
    public boolean supportFetchCameraSensorMode() {
        return true;
    }

    @Override
    public boolean isMergedIntoRS(@NonNull String model) {
        return false;
    }

    @Override
    public boolean supportLowPowerMode() {
        return ICameraConfig.super.supportLowPowerMode();
    }

    @Override
    public boolean supportResetCameraWifi(@NonNull String model) {
        return false;
    }

    @Override
    public boolean needNotifyWhenCameraRecordOverTimeLimit() {
        return true;
    }

    @Override
    public ExposureLinkageTier exposureLinkageTier(@NonNull String model) {
        // The model argument is ignored, so every model gets DISABLED.
        return ExposureLinkageTier.DISABLED;
    }

    @Override
    public boolean supportPanoExposureIndividual() {
        return true;
    }

    @Override
    public boolean supportShutdown() {
        return false;
    }

    @Override
    public boolean supportBleBroadcastWakeUp() {
        return true;
    }

    @NonNull
    @Override
    public String getLensName(@NonNull SensorMode sensorMode) {
        // ALL gives "Sphere"; any other SensorMode gives "Fisheye".
        return sensorMode == SensorMode.ALL ? "Sphere" : "Fisheye";
    }

    @Override
    public List<MultiPhotographyOptionsType> supportMultiVideoOptionsList() {
        // Returns the shared immutable empty list, so callers get no multi-video options and
        // cannot add to the result.
        return Collections.emptyList();
    }

    @Override
    public int syncOptionMaxStep() {
        // A BLE connection caps a sync at 16 steps; other connection types get Integer.MAX_VALUE.
        return getConnectType() == ConnectType.BLE ? 16 : Integer.MAX_VALUE;
    }
}
