/*
 * Supplies preview settings for a single-lens action camera. Gyro, stitch and stabilization types
 * and the preview stream pair are fixed at construction. File type and fit mode follow the base
 * class's flow-state flag, read on every call. It has no fish-eye padding override of its own.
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

public final class AceProSupportConfig extends CaptureSupportConfig {
   /**
    * This flag and isRotateEnabled are never assigned here, so both getters report false.
    */
   private boolean isGestureEnabledByMode;
   private boolean isRotateEnabled;
   private final PreviewGyroType previewGyroType;
   private final PreviewStitchType previewStitchType;
   private final PreviewStabType previewStabType;
   private final boolean isRotateScreenRatioEnabled;

   public AceProSupportConfig(ICameraConfig config, CameraRuntimeSnapshot snapshot) {
      super(config, snapshot);
      this.previewGyroType = PreviewGyroType.ONE_RS_WIDEANGLE;
      this.previewStitchType = PreviewStitchType.NORMAL;
      this.previewStabType = PreviewStabType.STAB_FREE_FOOTAGE;
      this.isRotateScreenRatioEnabled = true;
   }

   @Override
   public PreviewParams buildPreviewParams(boolean primaryOption, boolean secondaryOption) {
      // The two options are unused. The stream pair is always 1280x960 at 30fps plus 424x240 at
      // 15fps, and the third argument is 0.
      PreviewParams params = this.previewParams(StreamResolution.Companion.getSTREAM_1280_960_30FPS(), StreamResolution.Companion.getSTREAM_424_240_15FPS(), 0);
      return params;
   }

   @Override
   public PreviewFileType getPreviewFileType() {
      PreviewFileType fileType;
      // The result tracks the flow-state flag on each call, so it can change between calls while
      // the fixed fields cannot.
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
      // This mirrors the file-type choice: with flow state on, preview uses FILL alongside
      // UNPANORAMA; with it off, it uses CONTAIN alongside WIDE_ANGLE.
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
