package com.renvaren.dmdplayground.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.MediaStore;

/**
 * Small helpers for cameras. Call hasCamera before offering an
 * {@link android.provider.MediaStore#ACTION_IMAGE_CAPTURE} action.
 */
public abstract class CameraUtils {

    /** True when the device reports a usable camera. No permission is required to ask. */
    public static boolean hasCamera(Context context) {
        if (context == null) return false;
        try {
            PackageManager pm = context.getPackageManager();
            // The cheap feature check runs first; the intent lookup runs only when a camera
            // exists.
            if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) return false;
            // Also require something that can answer the capture intent.
            Intent probe = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Null when no installed app answers the capture intent, even if camera hardware
            // exists.
            return probe.resolveActivity(pm) != null;
        } catch (RuntimeException e) {
            // Package manager failures count as "no camera".
            return false;
        }
    }
}
