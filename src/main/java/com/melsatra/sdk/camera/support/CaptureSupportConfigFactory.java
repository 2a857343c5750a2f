/*
 * Chooses the preview support configuration for a connected camera from a runtime snapshot. The
 * create method switches on the snapshot's camera type. For dual-lens models it also checks
 * whether the active media offset marks a panorama lens. For ONE_RS it adds a sensor-type check
 * that separates the 283 sensors from the rest. Every branch builds a new config object from the
 * same two arguments, so nothing is cached between calls, and callers reach the factory through
 * its single INSTANCE.
 */
package com.melsatra.sdk.camera.support;

import com.melsatra.sdk.bridge.shared.preview.ICaptureSupportConfig;
import com.melsatra.sdk.camera.config.ICameraConfig;
import com.melsatra.sdk.camera.core.model.CameraType;
import com.melsatra.sdk.camera.support.device.AcePro2SupportConfig;
import com.melsatra.sdk.camera.support.device.AceProSupportConfig;
import com.melsatra.sdk.camera.support.device.AceSupportConfig;
import com.melsatra.sdk.camera.support.device.Akiko577PanoramaSupportConfig;
import com.melsatra.sdk.camera.support.device.Akiko577SingleLenSupportConfig;
import com.melsatra.sdk.camera.support.device.Go2SupportConfig;
import com.melsatra.sdk.camera.support.device.Go3SSupportConfig;
import com.melsatra.sdk.camera.support.device.Go3SupportConfig;
import com.melsatra.sdk.camera.support.device.GoUltraSupportConfig;
import com.melsatra.sdk.camera.support.device.NanoSSupportConfig;
import com.melsatra.sdk.camera.support.device.OneRS283PanoramaSupportConfig;
import com.melsatra.sdk.camera.support.device.OneRS283SingleLenSupportConfig;
import com.melsatra.sdk.camera.support.device.OneRS577PanoramaSupportConfig;
import com.melsatra.sdk.camera.support.device.OneRS577SingleLenSupportConfig;
import com.melsatra.sdk.camera.support.device.OneX2PanoramaSupportConfig;
import com.melsatra.sdk.camera.support.device.OneX2SingleLenSupportConfig;
import com.melsatra.sdk.camera.support.device.OneXSupportConfig;
import com.melsatra.sdk.camera.support.device.SphereSupportConfig;
import com.melsatra.sdk.camera.support.device.X3PanoramaSupportConfig;
import com.melsatra.sdk.camera.support.device.X3SingleLenSupportConfig;
import com.melsatra.sdk.camera.support.device.X4AirPanoramaSupportConfig;
import com.melsatra.sdk.camera.support.device.X4AirSingleLenSupportConfig;
import com.melsatra.sdk.camera.support.device.X4PanoramaSupportConfig;
import com.melsatra.sdk.camera.support.device.X4SingleLenSupportConfig;
import com.melsatra.sdk.camera.support.device.X5PanoramaSupportConfig;
import com.melsatra.sdk.camera.support.device.X5SingleLenSupportConfig;
import com.melsatra.sdk.camera.support.device.X6PanoramaSupportConfig;
import com.melsatra.sdk.camera.support.device.X6SingleLenSupportConfig;

import insta360.messages.Sensor;

public final class CaptureSupportConfigFactory {
   /**
    * A shared instance that holds no state; the private constructor keeps it the only one.
    */
   public static final CaptureSupportConfigFactory INSTANCE = new CaptureSupportConfigFactory();

   private CaptureSupportConfigFactory() {
   }

   /**
    * Returns true only when the snapshot carries sensor info whose type is PANO_283 or WIDE_283.
    * Missing sensor info or a null type gives false rather than an error, so a ONE_RS snapshot
    * without sensor info is treated as a 577 lens.
    */
   private final boolean isOneRs283Lens(CameraRuntimeSnapshot snapshot) {
      Sensor sensorInfo = snapshot.getSensorInfo();
      boolean result;
      if (sensorInfo != null) {
         Sensor.Type type = sensorInfo.type;
         if (type != null) {
            if (type == Sensor.Type.PANO_283 || type == Sensor.Type.WIDE_283) {
               result = true;
            } else {
               result = false;
            }

            return result;
         }
      }

      result = false;
      return result;
   }

   /**
    * Builds a fresh config on each call and hands both arguments unchanged to the chosen
    * constructor. Switching on a null camera type throws NullPointerException before any config is
    * built.
    */
   public final ICaptureSupportConfig create(ICameraConfig config, CameraRuntimeSnapshot snapshot) {
      CameraType cameraType = snapshot.getCameraType();
      switch(cameraType) {
         // ONE_R uses the Akiko577 configs and chooses between panorama and single-lens by the
         // "2_" offset prefix.
         case ONE_R:
            if (CameraRuntimeSnapshotKt.isPanoramaLens(snapshot)) {
               return new Akiko577PanoramaSupportConfig(config, snapshot);
            }

            return new Akiko577SingleLenSupportConfig(config, snapshot);
         // These single-config models ignore lens and sensor state entirely.
         case GO_2:
            return new Go2SupportConfig(config, snapshot);
         case GO_3:
            return new Go3SupportConfig(config, snapshot);
         case GO_3S:
            return new Go3SSupportConfig(config, snapshot);
         case GO_ULTRA:
            return new GoUltraSupportConfig(config, snapshot);
         case ACE:
            return new AceSupportConfig(config, snapshot);
         case ACE_PRO:
            return new AceProSupportConfig(config, snapshot);
         case ACE_PRO_2:
            return new AcePro2SupportConfig(config, snapshot);
         // Two independent checks give four outcomes. For example, sensor WIDE_283 with a V6
         // offset starting "2_" gives the 283 panorama config. No sensor info, empty V6 and V3,
         // and a V1 not starting "2_" gives the 577 single-lens config.
         case ONE_RS: {
            boolean oneRs283Lens = isOneRs283Lens(snapshot);
            boolean panoramaLens = CameraRuntimeSnapshotKt.isPanoramaLens(snapshot);
            if (oneRs283Lens && panoramaLens) {
               return new OneRS283PanoramaSupportConfig(config, snapshot);
            } else if (oneRs283Lens) {
               return new OneRS283SingleLenSupportConfig(config, snapshot);
            } else if (panoramaLens) {
               return new OneRS577PanoramaSupportConfig(config, snapshot);
            } else {
               return new OneRS577SingleLenSupportConfig(config, snapshot);
            }
         }
         case ONE_X:
            return new OneXSupportConfig(config, snapshot);
         case SPHERE:
            return new SphereSupportConfig(config, snapshot);
         // From here down, each dual-lens model picks its panorama config when the active offset
         // starts with "2_", and its single-lens config otherwise.
         case ONE_X2:
            if (CameraRuntimeSnapshotKt.isPanoramaLens(snapshot)) {
               return new OneX2PanoramaSupportConfig(config, snapshot);
            }

            return new OneX2SingleLenSupportConfig(config, snapshot);
         case X3:
            if (CameraRuntimeSnapshotKt.isPanoramaLens(snapshot)) {
               return new X3PanoramaSupportConfig(config, snapshot);
            }

            return new X3SingleLenSupportConfig(config, snapshot);
         case X4:
            if (CameraRuntimeSnapshotKt.isPanoramaLens(snapshot)) {
               return new X4PanoramaSupportConfig(config, snapshot);
            }

            return new X4SingleLenSupportConfig(config, snapshot);
         case X4_AIR:
            if (CameraRuntimeSnapshotKt.isPanoramaLens(snapshot)) {
               return new X4AirPanoramaSupportConfig(config, snapshot);
            }

            return new X4AirSingleLenSupportConfig(config, snapshot);
         case X5:
            if (CameraRuntimeSnapshotKt.isPanoramaLens(snapshot)) {
               return new X5PanoramaSupportConfig(config, snapshot);
            }

            return new X5SingleLenSupportConfig(config, snapshot);
         case X6:
            if (CameraRuntimeSnapshotKt.isPanoramaLens(snapshot)) {
               return new X6PanoramaSupportConfig(config, snapshot);
            }

            return new X6SingleLenSupportConfig(config, snapshot);
         // Any camera type without its own case gets the NanoS config, so a newly added type
         // silently falls back to it.
         default:
            return new NanoSSupportConfig(config, snapshot);
      }
   }
}
