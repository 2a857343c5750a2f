/*
 * Static initialize hook whose body is empty, so calls do nothing.
 */
package com.renvaren.dmdplayground.utils;

import android.app.Application;

public abstract class AppInitializer {
    public static void initialize(Application application) {

    }
}
