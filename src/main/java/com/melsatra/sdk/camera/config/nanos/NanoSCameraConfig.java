/*
 * Answers capability and threshold queries for one camera through ICameraConfig, holding a single
 * immutable connect type chosen at construction. Many methods call the interface's default
 * implementations explicitly, so their results are whatever those defaults return; the rest return
 * fixed constants. Of the values computed here, only the sync option step limit depends on the
 * connect type. Methods taking a sensor mode or model string reject null first, then return a
 * constant that ignores the argument.
 */
package com.melsatra.sdk.camera.config.nanos;

import com.melsatra.sdk.camera.config.ICameraConfig;
import com.melsatra.sdk.camera.core.model.ConnectType;
import com.melsatra.sdk.camera.core.model.option.SensorMode;
import com.melsatra.sdk.camera.core.model.photography.ExposureLinkageTier;
import com.melsatra.sdk.camera.core.model.photography.RecordResolution;

import insta360.messages.MultiPhotographyOptionsType;
import insta360.messages.OptionType;
import insta360.messages.PhotographyOptionType;

import java.util.List;
import java.util.Objects;

import unnamed.Collections2;

public final class NanoSCameraConfig implements ICameraConfig {

    /**
     * The only state; set once in the constructor and never null afterwards.
     */
    private final ConnectType connectType;

    public NanoSCameraConfig(final ConnectType connectType) {
        // requireNonNull throws NullPointerException on null, so no config exists without a
        // connect type and syncOptionMaxStep can compare it without a null check.
        this.connectType = Objects.requireNonNull(connectType);
    }

    @Override
    public ConnectType getConnectType() {
        return connectType;
    }

    @Override
    public boolean needNotifyWhenCameraRecordOverTimeLimit() {
        return false;
    }

    @Override
    public boolean supportLowPowerMode() {
        // Calling ICameraConfig.super gives the same result as not overriding; the override only
        // makes the delegation explicit.
        return ICameraConfig.super.supportLowPowerMode();
    }

    @Override
    public boolean supportBleBroadcastWakeUp() {
        return ICameraConfig.super.supportBleBroadcastWakeUp();
    }

    @Override
    public boolean hasChargingBox() {
        return false;
    }

    @Override
    public boolean supportFetchCameraSensorMode() {
        return false;
    }

    @Override
    public List<OptionType> getAllOptions() {
        return ICameraConfig.super.getAllOptions();
    }

    @Override
    public boolean muteNegate() {
        return ICameraConfig.super.muteNegate();
    }

    @Override
    public int syncOptionMaxStep() {
        // Reference comparison is valid for enum constants; ConnectType.BLE yields 16, while every
        // other connect type yields Integer.MAX_VALUE.
        if (getConnectType() == ConnectType.BLE) {
            return 16;
        } else {
            return Integer.MAX_VALUE;
        }
    }

    @Override
    public List<List<OptionType>> getSyncOptionsGroups() {
        return ICameraConfig.super.getSyncOptionsGroups();
    }

    @Override
    public boolean needAuthorization() {
        return ICameraConfig.super.needAuthorization();
    }

    @Override
    public boolean supportShutdown() {
        return false;
    }

    @Override
    public boolean isDualStream(RecordResolution recordResolution) {
        return ICameraConfig.super.isDualStream(recordResolution);
    }

    @Override
    public boolean supportPanoExposureIndividual() {
        return ICameraConfig.super.supportPanoExposureIndividual();
    }

    @Override
    public String getLensName(SensorMode sensorMode) {
        // The null check runs even though the argument is otherwise unused; every non-null sensor
        // mode gets an empty lens name.
        Objects.requireNonNull(sensorMode);
        return "";
    }

    @Override
    public boolean supportNewRecordInterface() {
        return true;
    }

    @Override
    public boolean supportNewCaptureControlFlow() {
        return ICameraConfig.super.supportNewCaptureControlFlow();
    }

    @Override
    public List<PhotographyOptionType> getAllPhotographyOptions() {
        return ICameraConfig.super.getAllPhotographyOptions();
    }

    @Override
    public List<PhotographyOptionType> excludePhotographyOptions() {
        return ICameraConfig.super.excludePhotographyOptions();
    }

    @Override
    public List<MultiPhotographyOptionsType> supportMultiVideoOptionsList() {
        // Unlike the surrounding overrides, this list comes from Collections2.multiVideoOptions()
        // rather than from the interface default.
        return Collections2.multiVideoOptions();
    }

    @Override
    public ExposureLinkageTier exposureLinkageTier(String model) {
        // A null model throws; every other model string gets DISABLED.
        Objects.requireNonNull(model);
        return ExposureLinkageTier.DISABLED;
    }

    @Override
    public List<List<PhotographyOptionType>> getSyncPhotographyOptionsGroups() {
        return ICameraConfig.super.getSyncPhotographyOptionsGroups();
    }

    @Override
    public boolean proPanelLinksExposureProgram() {
        return ICameraConfig.super.proPanelLinksExposureProgram();
    }

    @Override
    public boolean supportRepeatOpenStream() {
        return ICameraConfig.super.supportRepeatOpenStream();
    }

    @Override
    public boolean supportDownloadJsonParams() {
        return false;
    }

    @Override
    public boolean supportAiplPhotoCapture() {
        return ICameraConfig.super.supportAiplPhotoCapture();
    }

    @Override
    public boolean supportInnerStorage() {
        return ICameraConfig.super.supportInnerStorage();
    }
    
    @Override
    public int captureMinBatteryLevel() {
        // No minimum battery level is required before capture.
        return 0;
    }
    
    @Override
    public int firmwareUpgradeMinBatteryLevel() {
        // Firmware upgrade needs a battery level of at least 20, the only nonzero threshold here.
        return 20;
    }
    
    @Override
    public int firmwareUpgradeMinChargingBoxBatteryLevel() {
        // Zero, matching hasChargingBox() returning false.
        return 0;
    }

    @Override
    public boolean isMergedIntoRS(String model) {
        // A null model throws; every non-null model returns false.
        Objects.requireNonNull(model);
        return false;
    }

    @Override
    public boolean supportResetCameraWifi(String model) {
        // Same pattern as isMergedIntoRS: a null model throws, and every non-null model returns
        // false.
        Objects.requireNonNull(model);
        return false;
    }
}
