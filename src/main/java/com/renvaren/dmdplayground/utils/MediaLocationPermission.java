/*
 * Decides whether to prompt for the media location permission, records in private preferences that
 * the prompt was shown, and, once the permission is held, asks MediaStore for the original file
 * behind a uri so its location metadata is kept.
 */
package com.renvaren.dmdplayground.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

public abstract class MediaLocationPermission {


    /**
     * Returns false as soon as the permission is held; otherwise true until markAsked() stores the
     * "asked" flag.
     */
    public static boolean shouldAskPermission(Context context) {
        if (hasAccessMediaLocation(context)) {
            return false;
        }
        return !getPrefs(context).getBoolean("asked", false);
    }

    public static boolean hasAccessMediaLocation(Context context) {
        // Below Android 10 (Q) this permission doesn't exist, so it is treated as held.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || context.checkSelfPermission(
                android.Manifest.permission.ACCESS_MEDIA_LOCATION)
                == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }





    public static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(
                "media_location_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Upgrades a MediaStore uri to the original (GPS-carrying) file, if we hold the grant.
     */
    public static Uri withOriginalUri(Context context, Uri uri) {
        if (uri == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return uri;
        }
        // Only uris with the "media" authority are MediaStore uris; any other uri is returned
        // unchanged.
        if (!"media".equals(uri.getAuthority())) {
            return uri;
        }
        if (hasAccessMediaLocation(context)) {
            return MediaStore.setRequireOriginal(uri);
        }
        return uri;
    }

    /**
     * Sets the flag that shouldAskPermission() reads.
     */
    public static void markAsked(Context context) {
        getPrefs(context).edit().putBoolean("asked", true).apply();
    }
}
