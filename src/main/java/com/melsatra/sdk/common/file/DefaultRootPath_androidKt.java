/*
 * Gives absolute paths for the app's external cache and files directories, using the Application
 * held by InstaSDK. Each function unwraps the context result first. It then prefers the path
 * Android reports, and builds one from the package name only when none is available.
 */
package com.melsatra.sdk.common.file;

import android.app.Application;
import android.content.Context;

import com.melsatra.sdk.common.InstaSDK;

import java.io.File;

import kotlin.ResultKt;

public final class DefaultRootPath_androidKt {
    public static final String getDefaultCachePath() {
        Object requireContextResult = InstaSDK.INSTANCE.requireContext_d1pmJ48();
        // If the context lookup failed, this rethrows its exception, so the cast below only sees a
        // successful value.
        ResultKt.throwOnFailure(requireContextResult);
        Context context = (Application) requireContextResult;
        // Android returns null here when shared storage is unavailable, which leads to the
        // fallback below.
        File externalCacheDir = context.getExternalCacheDir();
        if (externalCacheDir != null) {
            String absolutePath = externalCacheDir.getAbsolutePath();
            if (absolutePath != null) {
                return absolutePath;
            }
        }
        // Fall back to the conventional app-specific external cache location
        return "/storage/emulated/0/Android/data/" + context.getPackageName() + "/cache";
    }

    public static final String getDefaultFilePath() {
        Object requireContextResult = InstaSDK.INSTANCE.requireContext_d1pmJ48();
        ResultKt.throwOnFailure(requireContextResult);
        Context context = (Application) requireContextResult;
        // Passing null asks for the root of the external files directory rather than a typed
        // subfolder.
        File externalFilesDir = context.getExternalFilesDir(null);
        if (externalFilesDir != null) {
            String absolutePath = externalFilesDir.getAbsolutePath();
            if (absolutePath != null) {
                return absolutePath;
            }
        }
        // Fall back to the conventional app-specific external files location
        return "/storage/emulated/0/Android/data/" + context.getPackageName() + "/files";
    }
}
