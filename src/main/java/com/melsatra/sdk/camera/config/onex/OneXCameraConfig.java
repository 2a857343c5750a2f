/*
 * Describes one camera's capabilities and limits to code that queries ICameraConfig: battery
 * thresholds, feature flags, lens naming, multi-video options and sync step size. Most answers are
 * fixed constants. The connection type passed to the constructor is the only state, and only
 * syncOptionMaxStep reads it. isDualStream and getLensName derive their answers from the argument,
 * and a few methods defer to the interface defaults.
 */
package com.melsatra.sdk.camera.config.onex;

import androidx.annotation.NonNull;

import com.melsatra.sdk.camera.config.ICameraConfig;
import com.melsatra.sdk.camera.core.model.ConnectType;
import com.melsatra.sdk.camera.core.model.option.SensorMode;
import com.melsatra.sdk.camera.core.model.photography.ExposureLinkageTier;
import com.melsatra.sdk.camera.core.model.photography.RecordResolution;

import insta360.messages.MultiPhotographyOptionsType;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public final class OneXCameraConfig implements ICameraConfig {

    /**
     * Fixed for the life of the object and read back through getConnectType, which
     * syncOptionMaxStep uses to pick its step limit.
     */
    private final ConnectType connectType;

    public OneXCameraConfig(@NonNull ConnectType connectType) {
        this.connectType = connectType;
    }

    @NonNull
    @Override
    public ConnectType getConnectType() {
        return this.connectType;
    }

    @Override
    public int firmwareUpgradeMinBatteryLevel() {
        // Battery percentage floor for firmware upgrade; capture and the charging box both use 0
        // instead.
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
        // Defers to the ICameraConfig default, so changing that default changes this class too;
        // supportLowPowerMode and proPanelLinksExposureProgram do the same.
        return ICameraConfig.super.supportInnerStorage();
    }

    @Override
    public boolean supportNewRecordInterface() {
        return false;
    }

    @Override
    public boolean supportFetchCameraSensorMode() {
        return false;
    }

    @Override
    public boolean isDualStream(@NonNull RecordResolution resolution) {
        // Matches on width alone: a resolution 5760 wide returns true at any height, and any other
        // width, such as 3840, returns false.
        return resolution.getWidth() == 5760;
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
        // The model argument is ignored; every model gets DISABLED.
        return ExposureLinkageTier.DISABLED;
    }

    @Override
    public boolean proPanelLinksExposureProgram() {
        return ICameraConfig.super.proPanelLinksExposureProgram();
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
        // ALL maps to "Sphere"; every other SensorMode value maps to "Fisheye".
        return sensorMode == SensorMode.ALL ? "Sphere" : "Fisheye";
    }

    @Override
    public List<MultiPhotographyOptionsType> supportMultiVideoOptionsList() {
        // Takes every MultiPhotographyOptionsType constant in declaration order, drops the two
        // excluded values and builds a new list on each call, so a constant added to the enum
        // appears here automatically.
        return Arrays.asList(MultiPhotographyOptionsType.values()).stream()
                .filter(type -> type != MultiPhotographyOptionsType.MULTI_PHOTOGRAPHY_OPTION_UNKNOWN
                        && type != MultiPhotographyOptionsType.MULTI_PHOTOGRAPHY_OPTIONS_TYPE_NUM)
                .collect(Collectors.toList());
    }

    @Override
    public int syncOptionMaxStep() {
        // Over BLE a sync is capped at 16 steps; any other connection type gets Integer.MAX_VALUE,
        // which in practice means no cap.
        return getConnectType() == ConnectType.BLE ? 16 : Integer.MAX_VALUE;
    }
}
