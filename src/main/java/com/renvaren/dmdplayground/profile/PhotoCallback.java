package com.renvaren.dmdplayground.profile;

import android.graphics.Bitmap;

/**
 * Callback for the result of loading a profile's photo.
 */
public interface PhotoCallback {

    /**
     * The photo was decoded and is ready for display.
     *
     * @param bitmap the decoded bitmap
     */
    void onLoaded(Bitmap bitmap);

    /**
     * The profile has no usable photo.
     */
    void onEmpty();
}
