/*
 * Implements the same ICameraConfig capability table for another device model, with the same
 * constructor-held connect type and the same BLE-dependent sync step cap. The lens names end in
 * "01F". Unlike X5CameraConfig, it returns true itself for pro-panel exposure linking, AIPL photo
 * capture, inner storage and low-power mode instead of deferring to the defaults. Everything else
 * either returns a constant or calls ICameraConfig.super.
 */
package com.melsatra.sdk.camera.config.x6;

import com.melsatra.sdk.camera.config.ICameraConfig;
import com.melsatra.sdk.camera.core.model.ConnectType;
import com.melsatra.sdk.camera.core.model.option.SensorMode;
import com.melsatra.sdk.camera.core.model.photography.ExposureLinkageTier;
import com.melsatra.sdk.camera.core.model.photography.RecordResolution;

import insta360.messages.MultiPhotographyOptionsType;
import insta360.messages.OptionType;
import insta360.messages.PhotographyOptionType;

import java.util.List;

import java.util.Collections;

public final class X6CameraConfig implements ICameraConfig {
   /**
    * Fixed at construction, and read only through getConnectType, which syncOptionMaxStep uses.
    */
   private final ConnectType connectType;

   public X6CameraConfig(ConnectType connectType) {
      this.connectType = connectType;
   }

   @Override
   public int captureMinBatteryLevel() {
      return 5;
   }

   @Override
   public List<PhotographyOptionType> excludePhotographyOptions() {
      return ICameraConfig.super.excludePhotographyOptions();
   }

   @Override
   public ExposureLinkageTier exposureLinkageTier(String optionType) {
      return ICameraConfig.super.exposureLinkageTier(optionType);
   }

   @Override
   public int firmwareUpgradeMinBatteryLevel() {
      // This is the same upgrade threshold as X5CameraConfig, and it is well above the capture
      // minimum of 5.
      return 23;
   }

   @Override
   public int firmwareUpgradeMinChargingBoxBatteryLevel() {
      // Zero matches hasChargingBox returning false.
      return 0;
   }

   @Override
   public List<OptionType> getAllOptions() {
      return ICameraConfig.super.getAllOptions();
   }

   @Override
   public List<PhotographyOptionType> getAllPhotographyOptions() {
      return ICameraConfig.super.getAllPhotographyOptions();
   }

   @Override
   public ConnectType getConnectType() {
      return this.connectType;
   }

   @Override
   public String getLensName(SensorMode sensorMode) {
      // Identity comparison, so only SensorMode.ALL gives "Sphere01F". Every other mode, and null,
      // gives "Fisheyes01F".
      if (sensorMode == SensorMode.ALL) {
         return "Sphere01F";
      }
      return "Fisheyes01F";
   }

   @Override
   public List<List<OptionType>> getSyncOptionsGroups() {
      // This defers to the interface default, so any change to the sync groups must be made in
      // ICameraConfig.
      return ICameraConfig.super.getSyncOptionsGroups();
   }

   @Override
   public List<List<PhotographyOptionType>> getSyncPhotographyOptionsGroups() {
      return ICameraConfig.super.getSyncPhotographyOptionsGroups();
   }

   @Override
   public boolean hasChargingBox() {
      return false;
   }

   @Override
   public boolean isDualStream(RecordResolution resolution) {
      return ICameraConfig.super.isDualStream(resolution);
   }

   @Override
   public boolean isMergedIntoRS(String optionType) {
      return false;
   }

   @Override
   public boolean muteNegate() {
      return true;
   }

   @Override
   public boolean needAuthorization() {
      return ICameraConfig.super.needAuthorization();
   }

   @Override
   public boolean needNotifyWhenCameraRecordOverTimeLimit() {
      return true;
   }

   @Override
   public boolean proPanelLinksExposureProgram() {
      // Overrides the default with a hard true, whereas X5CameraConfig keeps the interface's
      // answer.
      return true;
   }

   @Override
   public boolean supportAiplPhotoCapture() {
      return true;
   }

   @Override
   public boolean supportBleBroadcastWakeUp() {
      return true;
   }

   @Override
   public boolean supportDownloadJsonParams() {
      return true;
   }

   @Override
   public boolean supportFetchCameraSensorMode() {
      return true;
   }

   @Override
   public boolean supportInnerStorage() {
      // Hard true here too, where X5CameraConfig defers to the default.
      return true;
   }

   @Override
   public boolean supportLowPowerMode() {
      return true;
   }

   @Override
   public List<MultiPhotographyOptionsType> supportMultiVideoOptionsList() {
      // This is an immutable shared empty list, so callers must not try to modify it.
      return Collections.emptyList();
   }

   @Override
   public boolean supportNewCaptureControlFlow() {
      return true;
   }

   @Override
   public boolean supportNewRecordInterface() {
      return true;
   }

   @Override
   public boolean supportPanoExposureIndividual() {
      return ICameraConfig.super.supportPanoExposureIndividual();
   }

   @Override
   public boolean supportRepeatOpenStream() {
      return ICameraConfig.super.supportRepeatOpenStream();
   }

   @Override
   public boolean supportResetCameraWifi(String ssid) {
      // The ssid argument plays no part in the result.
      return true;
   }

   @Override
   public boolean supportShutdown() {
      return true;
   }

   @Override
   public int syncOptionMaxStep() {
      // For example, BLE gives 16, and any other connect type, including null, gives
      // Integer.MAX_VALUE.
      return this.getConnectType() == ConnectType.BLE ? 16 : Integer.MAX_VALUE;
   }
}
