package com.renvaren.dmdplayground.license;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.renvaren.dmdplayground.DMDApplication;
import com.renvaren.dmdplayground.MapScreen;

/**
 * Subscribe UI handler.
 *
 * Opens the in-app Play purchase sheet when available, otherwise the DMD2
 * launcher's subscribe screen, then the Play Store listing (app, then web).
 * The pending-recheck-after-subscribe marker lives here as plain
 * SharedPreferences.
 */
public abstract class LicensePurchaseFlow {

    /**
     * @param context used for getPackageManager(), getPackageName(), and the
     *                Intent launch chain.
     * @return true if a subscription screen was opened.
     */
    public static boolean launchSubscription(Context context) {
        // In-app first: the Play purchase sheet.
        try {
            // The host may be null. Throwable is caught so any failure here moves on to the next
            // option. This path sets no pending-recheck marker.
            MapScreen sheetHost = DMDApplication.getMapScreen();
            if (sheetHost != null && sheetHost.openPlayPurchaseSheet()) {
                Log.d("LicensePurchaseFlow", "Opened in-app Play purchase sheet");
                return true;
            }
        } catch (Throwable t) {
            Log.w("LicensePurchaseFlow", "In-app purchase sheet unavailable: " + t.getMessage());
        }

        // Next: the DMD2 launcher's subscribe UI, targeted by package,
        // unless this app is the launcher itself.
        Intent launchIntent = null;
        // Skipped when this app is the launcher itself, so it never relaunches itself.
        if (!context.getPackageName().equals("com.renvaren.dmd2launcher")) {
            launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.renvaren.dmd2launcher");
        }
        if (launchIntent != null) {
            launchIntent.putExtra("dmd2_show_subscribe", true);
            // FLAG_ACTIVITY_NEW_TASK | CLEAR_TOP | SINGLE_TOP brings the
            // existing task to front rather than spawning a duplicate activity.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            try {
                context.startActivity(launchIntent);
                // The marker is set only after startActivity returns without an exception.
                markPendingRecheck(context);
                Log.d("LicensePurchaseFlow", "Launched DMD2 (com.renvaren.dmd2launcher) with dmd2_show_subscribe");
                return true;
            } catch (Exception e) {
                Log.w("LicensePurchaseFlow", "Failed to launch DMD2: " + e.getMessage());
                // fall through to Play Store
            }
        }

        // Fallback: open the DMD2 Play Store listing.
        try {
            // Needs an app that handles the market: scheme; when none is present, the exception
            // falls through to the web link.
            Intent play = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.renvaren.dmd2launcher"));
            play.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(play);
            markPendingRecheck(context);
            Log.d("LicensePurchaseFlow", "DMD2 not installed — opened Play Store listing");
            return true;
        } catch (Exception e) {
            Log.w("LicensePurchaseFlow", "Play Store launch failed: " + e.getMessage());
        }

        // Last resort: web market link. Marker set the same way as above.
        try {
            Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.renvaren.dmd2launcher"));
            web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(web);
            markPendingRecheck(context);
            return true;
        } catch (Exception e) {
            Log.w("LicensePurchaseFlow", "Web fallback failed: " + e.getMessage());
        }

        // Reached only when every launch attempt threw.
        DMDApplication.showMessage(
                "Install the DMD2 app from the Play Store to manage your subscription.");
        return false;
    }

    /**
     * Returns TRUE if the user just came back from a subscribe tap (the
     * marker was set and has not been consumed yet). Consumes the marker.
     */
    public static boolean consumePendingRecheck(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("dmd_license", Context.MODE_PRIVATE);
        // Read and cleared in one step, so a second call returns false until the marker is set
        // again. This uses the same "dmd_license" file as LicenseChecker.
        boolean pending = prefs.getBoolean("pending_recheck_after_subscribe", false);
        if (pending) {
            prefs.edit().remove("pending_recheck_after_subscribe").apply();
        }
        return pending;
    }

    public static void markPendingRecheck(Context context) {
        context.getSharedPreferences("dmd_license", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("pending_recheck_after_subscribe", true)
                .apply();
    }
}
