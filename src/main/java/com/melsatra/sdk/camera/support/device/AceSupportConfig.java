/*
 * Supplies preview settings for a single-lens action camera. It has constant gyro, stitch and
 * stabilization types and one fixed pair of preview streams. File type and fit mode are recomputed
 * from the base class's flow-state flag on every call. Its values match the other Ace config
 * without edge padding.
 */
package com.melsatra.sdk.camera.support.device;

import com.melsatra.sdk.bridge.shared.preview.PreviewFileType;
import com.melsatra.sdk.bridge.shared.preview.PreviewFitMode;
import com.melsatra.sdk.bridge.shared.preview.PreviewGyroType;
import com.melsatra.sdk.bridge.shared.preview.PreviewStabType;
import com.melsatra.sdk.bridge.shared.preview.PreviewStitchType;
import com.melsatra.sdk.camera.config.ICameraConfig;
import com.melsatra.sdk.camera.core.model.photography.StreamResolution;
import com.melsatra.sdk.camera.service.preview.PreviewParams;
import com.melsatra.sdk.camera.support.CameraRuntimeSnapshot;
import com.melsatra.sdk.camera.support.CaptureSupportConfig;

public final class AceSupportConfig extends CaptureSupportConfig {
   /**
    * Nothing in this class assigns this flag or isRotateEnabled, so both stay at their default of
    * false.
    */
   private boolean isGestureEnabledByMode;
   private boolean isRotateEnabled;
   private final PreviewGyroType previewGyroType;
   private final PreviewStitchType previewStitchType;
   private final PreviewStabType previewStabType;
   private final boolean isRotateScreenRatioEnabled;

   public AceSupportConfig(ICameraConfig config, CameraRuntimeSnapshot snapshot) {
      super(config, snapshot);
      this.previewGyroType = PreviewGyroType.ONE_RS_WIDEANGLE;
      this.previewStitchType = PreviewStitchType.NORMAL;
      this.previewStabType = PreviewStabType.STAB_FREE_FOOTAGE;
      this.isRotateScreenRatioEnabled = true;
   }

   @Override
   public PreviewParams buildPreviewParams(boolean primaryOption, boolean secondaryOption) {
      // Neither boolean option affects the result. The 1280x960 30fps and 424x240 15fps streams
      // are always requested, with 0 passed last.
      PreviewParams params = this.previewParams(StreamResolution.Companion.getSTREAM_1280_960_30FPS(), StreamResolution.Companion.getSTREAM_424_240_15FPS(), 0);
      return params;
   }

   @Override
   public PreviewFileType getPreviewFileType() {
      PreviewFileType fileType;
      // The flow-state flag is checked again on each call, so this result and the fit mode always
      // move together.
      if (this.isFlowStateEnabledForPreview()) {
         fileType = PreviewFileType.UNPANORAMA;
      } else {
         fileType = PreviewFileType.WIDE_ANGLE;
      }

      return fileType;
   }

   @Override
   public PreviewFitMode getPreviewFitMode() {
      PreviewFitMode fitMode;
      // With flow state on, FILL pairs with UNPANORAMA; with it off, CONTAIN pairs with
      // WIDE_ANGLE.
      if (this.isFlowStateEnabledForPreview()) {
         fitMode = PreviewFitMode.FILL;
      } else {
         fitMode = PreviewFitMode.CONTAIN;
      }

      return fitMode;
   }

   @Override
   public PreviewGyroType getPreviewGyroType() {
      return this.previewGyroType;
   }

   @Override
   public PreviewStabType getPreviewStabType() {
      return this.previewStabType;
   }

   @Override
   public PreviewStitchType getPreviewStitchType() {
      return this.previewStitchType;
   }

   @Override
   public boolean isGestureEnabledByMode() {
      return this.isGestureEnabledByMode;
   }

   @Override
   public boolean isRotateEnabled() {
      return this.isRotateEnabled;
   }

   @Override
   public boolean isRotateScreenRatioEnabled() {
      return this.isRotateScreenRatioEnabled;
   }
}
