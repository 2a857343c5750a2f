package com.melsatra.sdk.camera.config;

import com.melsatra.sdk.camera.config.acepro2.AcePro2CameraConfig;
import com.melsatra.sdk.camera.config.onex.OneXCameraConfig;
import com.melsatra.sdk.camera.config.onex2.OneX2CameraConfig;
import com.melsatra.sdk.camera.config.x5.X5CameraConfig;
import com.melsatra.sdk.camera.config.x6.X6CameraConfig;
import com.melsatra.sdk.camera.core.model.CameraType;
import com.melsatra.sdk.camera.core.model.ConnectType;
import com.melsatra.sdk.camera.core.model.option.SensorMode;
import com.melsatra.sdk.camera.core.model.photography.ExposureLinkageTier;
import com.melsatra.sdk.camera.core.model.photography.RecordResolution;

import insta360.messages.MultiPhotographyOptionsType;
import insta360.messages.OptionType;
import insta360.messages.PhotographyOptionType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * What one camera model can do, as the SDK asks it once the camera's type is known. The defaults are the answers
 * of a model that has none of the optional features; each model's config overrides what differs.
 */
public interface ICameraConfig {

    /** The models that have a config, in the order they are matched. */
    static List<CameraType> supportCameraType() {
        return Arrays.asList(CameraType.ONE_X, CameraType.ONE_X2, CameraType.X5, CameraType.X6, CameraType.ACE_PRO_2);
    }

    /** The config of a supported model over the given link, or null for a model without one. */
    static ICameraConfig createCameraConfig(CameraType type, ConnectType connectType) {
        switch (type) {
            case ONE_X: return new OneXCameraConfig(connectType);
            case ONE_X2: return new OneX2CameraConfig(connectType);
            case X5: return new X5CameraConfig(connectType);
            case X6: return new X6CameraConfig(connectType);
            case ACE_PRO_2: return new AcePro2CameraConfig(connectType);
            default: return null;
        }
    }

    ConnectType getConnectType();

    int captureMinBatteryLevel();

    int firmwareUpgradeMinBatteryLevel();

    int firmwareUpgradeMinChargingBoxBatteryLevel();

    boolean hasChargingBox();

    boolean supportDownloadJsonParams();

    boolean supportFetchCameraSensorMode();

    boolean supportBleBroadcastWakeUp();

    boolean supportNewRecordInterface();

    boolean supportShutdown();

    boolean needNotifyWhenCameraRecordOverTimeLimit();

    List<MultiPhotographyOptionsType> supportMultiVideoOptionsList();

    int syncOptionMaxStep();

    boolean supportResetCameraWifi(String ssid);

    String getLensName(SensorMode sensorMode);

    boolean isMergedIntoRS(String optionType);

    /** Every option the camera is asked for when all options are synchronised. */
    default List<OptionType> getAllOptions() {
        return OptionType.Companion.allTypes();
    }

    /** Every photography option, but those the model leaves out. */
    default List<PhotographyOptionType> getAllPhotographyOptions() {
        List<PhotographyOptionType> all = new ArrayList<>();
        for (PhotographyOptionType type : PhotographyOptionType.values()) {
            if (type != PhotographyOptionType.PHOTOGRAPHY_OPTION_UNKNOWN
                    && type != PhotographyOptionType.PHOTO_GRAPHY_OPTIONS_TYPE_NUM
                    && !excludePhotographyOptions().contains(type)) {
                all.add(type);
            }
        }
        return all;
    }

    default List<PhotographyOptionType> excludePhotographyOptions() {
        return Collections.emptyList();
    }

    /** The options fetched together, one request a group; by default all in one group. */
    default List<List<OptionType>> getSyncOptionsGroups() {
        return Collections.singletonList(getAllOptions());
    }

    default List<List<PhotographyOptionType>> getSyncPhotographyOptionsGroups() {
        return Collections.singletonList(getAllPhotographyOptions());
    }

    default ExposureLinkageTier exposureLinkageTier(String optionType) {
        return ExposureLinkageTier.DISABLED;
    }

    default boolean isDualStream(RecordResolution resolution) {
        return false;
    }

    /** Whether the camera keeps the mute switch inverted. */
    default boolean muteNegate() {
        return false;
    }

    default boolean needAuthorization() {
        return false;
    }

    default boolean proPanelLinksExposureProgram() {
        return false;
    }

    default boolean supportAiplPhotoCapture() {
        return false;
    }

    /** Whether the model has inner storage beside its card. */
    default boolean supportInnerStorage() {
        return false;
    }

    /** Whether the model sleeps on a Wi-Fi link unless kept awake. */
    default boolean supportLowPowerMode() {
        return false;
    }

    default boolean supportNewCaptureControlFlow() {
        return false;
    }

    default boolean supportPanoExposureIndividual() {
        return false;
    }

    default boolean supportRepeatOpenStream() {
        return false;
    }
}
