/*
 * Supplies preview settings for a single-lens action camera. Gyro, stitch and stabilization types
 * are fixed, and the preview stream pair is fixed too. File type and fit mode follow the base
 * class's flow-state flag and are re-read on every call. Unlike the two other Ace configs shown,
 * it turns on fish-eye edge padding when the camera is in VIDEO_SUPER mode.
 */
package com.melsatra.sdk.camera.support.device;

import com.melsatra.sdk.bridge.shared.preview.PreviewFileType;
import com.melsatra.sdk.bridge.shared.preview.PreviewFitMode;
import com.melsatra.sdk.bridge.shared.preview.PreviewGyroType;
import com.melsatra.sdk.bridge.shared.preview.PreviewStabType;
import com.melsatra.sdk.bridge.shared.preview.PreviewStitchType;
import com.melsatra.sdk.camera.config.ICameraConfig;
import com.melsatra.sdk.camera.core.model.FunctionMode;
import com.melsatra.sdk.camera.core.model.photography.StreamResolution;
import com.melsatra.sdk.camera.service.preview.PreviewParams;
import com.melsatra.sdk.camera.support.CameraRuntimeSnapshot;
import com.melsatra.sdk.camera.support.CaptureSupportConfig;

public final class AcePro2SupportConfig extends CaptureSupportConfig {
   /**
    * Neither this nor isRotateEnabled is assigned in this class, so both keep Java's default of
    * false.
    */
   private boolean isGestureEnabledByMode;
   private boolean isRotateEnabled;
   private final PreviewGyroType previewGyroType;
   private final PreviewStitchType previewStitchType;
   private final PreviewStabType previewStabType;
   private final boolean isRotateScreenRatioEnabled;
   private final boolean isFishEyeEdgePaddingEnabled;

   public AcePro2SupportConfig(ICameraConfig config, CameraRuntimeSnapshot snapshot) {
      super(config, snapshot);
      this.previewGyroType = PreviewGyroType.ONE_RS_WIDEANGLE;
      this.previewStitchType = PreviewStitchType.NORMAL;
      this.previewStabType = PreviewStabType.STAB_FREE_FOOTAGE;
      this.isRotateScreenRatioEnabled = true;
      // The padding flag is read once from the snapshot's function mode. A later mode change only
      // takes effect in a newly created config, since the field is final.
      this.isFishEyeEdgePaddingEnabled = snapshot.getFunctionMode() == FunctionMode.VIDEO_SUPER;
   }

   @Override
   public PreviewParams buildPreviewParams(boolean primaryOption, boolean secondaryOption) {
      // Both option flags are ignored. The preview always asks for the 1280x960 30fps main stream
      // and the 424x240 15fps secondary stream, with 0 as the third argument.
      PreviewParams params = this.previewParams(StreamResolution.Companion.getSTREAM_1280_960_30FPS(), StreamResolution.Companion.getSTREAM_424_240_15FPS(), 0);
      return params;
   }

   @Override
   public PreviewFileType getPreviewFileType() {
      PreviewFileType fileType;
      // The flow-state flag drives both this method and the fit mode, so they change together:
      // UNPANORAMA goes with FILL, and WIDE_ANGLE goes with CONTAIN.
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
   public boolean isFishEyeEdgePaddingEnabled() {
      return this.isFishEyeEdgePaddingEnabled;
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
