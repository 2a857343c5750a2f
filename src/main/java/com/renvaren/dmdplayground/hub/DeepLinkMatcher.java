package com.renvaren.dmdplayground.hub;

import android.net.Uri;

/** Tells the program's own deep links (the scheme is the app's package name) from any other VIEW data. */
public final class DeepLinkMatcher {
    private DeepLinkMatcher() { }

    /** True when uri is non-null and its scheme is packageName; schemes compare case-insensitively. */
    public static boolean matches(Uri uri, String packageName) {
        return uri != null && packageName != null && packageName.equalsIgnoreCase(uri.getScheme());
    }
}
