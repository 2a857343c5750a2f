package com.renvaren.dmdplayground.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Hands a phone number to the default dialer: DIAL only, never CALL.
 * An optional label is passed as an extra for dialers that honour it.
 */
public final class PhoneDial {

    private static final String TAG = "PhoneDial";

    private PhoneDial() { /* no instances. */ }

    /** Optional display-name extra for dialers that support it. */
    public static final String EXTRA_CALL_LABEL =
            "com.dmdnavigation.minilauncher.extra.CALL_LABEL";

    /** Open the dialer with this number pre-filled. */
    public static void dial(Context context, String raw, String contactName) {
        if (context == null || raw == null) return;
        // Keeps digits and the dial-string symbols + * # , ; and drops everything else. Example:
        // "+1 (800) 555-0100" becomes "+18005550100". Input with none of these characters opens
        // nothing.
        String number = raw.replaceAll("[^0-9+*#,;]", "");
        if (number.isEmpty()) return;
        Intent intent = new Intent(Intent.ACTION_DIAL,
                Uri.fromParts("tel", number, null));
        // Best-effort, ignored by dialers that don't support it.
        if (contactName != null && !contactName.trim().isEmpty()) {
            intent.putExtra(EXTRA_CALL_LABEL, contactName.trim());
        }
        // NEW_TASK is required because the context may not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            // No dialer available.
            Log.w(TAG, "No phone app for this number", e);
        }
    }
}
