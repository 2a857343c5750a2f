/*
 * Decides whether a camera snapshot reports a panorama lens from its media offset strings. The
 * snapshot overload reads the three offsets and passes them to the string version.
 */
package com.melsatra.sdk.camera.support;

import kotlin.text.StringsKt;

public final class CameraRuntimeSnapshotKt {

   public static final boolean isPanoramaLens(CameraRuntimeSnapshot snapshot) {
      return isPanoramaLensOffset(snapshot.getMediaOffsetV6(), snapshot.getMediaOffsetV3(), snapshot.getMediaOffsetV1());
   }

   // Uses the first non-empty offset (V6, then V3, then V1); panorama offsets start with "2_".
   public static final boolean isPanoramaLensOffset(String mediaOffsetV6, String mediaOffsetV3, String mediaOffsetV1) {
      if (mediaOffsetV6.length() != 0) {
         mediaOffsetV3 = mediaOffsetV6;
      } else if (mediaOffsetV3.length() == 0) {
         mediaOffsetV3 = mediaOffsetV1;
      }

      // The prefix check is case-sensitive. If all three offsets are empty, the empty V1 value is
      // tested and the result is false.
      return StringsKt.startsWith(mediaOffsetV3, "2_", false);
   }
}
