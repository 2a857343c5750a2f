package com.renvaren.dmdplayground.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Opens the system phone dialer with a number pre-filled; the user
 * still confirms the call in the dialer.
 */
public abstract class PhoneDialer {

    /**
     * @param label optional contact name, passed as an extra.
     */
    public static void dialNumber(Context context, String number, String label) {
        if (context == null || number == null) {
            return;
        }
        //ACTION_DIAL pre-fills but doesn't require CALL_PHONE. Only
        //dial characters are kept.
        String sanitized = number.replaceAll("[^0-9+*#,;]", "");
        // Input with no dial characters left after filtering opens nothing.
        if (sanitized.isEmpty()) {
            return;
        }
        Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", sanitized, null));
        if (label != null && !label.trim().isEmpty()) {
            dialIntent.putExtra("com.dmdnavigation.minilauncher.extra.CALL_LABEL", label.trim());
        }
        //Allows starting from a non-activity context.
        dialIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        //Don't treat the launch as a user-initiated leave of the current activity.
        dialIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        try {
            context.startActivity(dialIntent);
        } catch (Exception ex) {
            Log.w("PhoneDial", "No phone app for this number", ex);
        }
    }
}
