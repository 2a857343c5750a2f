package com.renvaren.dmdplayground;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.renvaren.dmdplayground.license.ProxyActivityGuard;
import com.renvaren.dmdplayground.map.offline.ManifestFetcher;
import com.renvaren.dmdplayground.utils.AppInitializer;
import com.renvaren.dmdplayground.utils.CrashReporter;
import com.renvaren.dmdplayground.utils.LocaleUtils;
import com.renvaren.dmdplayground.utils.MainThreadFreezeWatchdog;
import com.renvaren.dmdplayground.utils.FontPrefs;
import com.renvaren.dmdplayground.utils.IntegrityChecker;

import java.lang.ref.WeakReference;

/**
 * The v4 program's application: starts the diagnostics, classifies the build, guards the billing
 * proxy activity, and shows the short messages (toasts and popups) that code without a screen of
 * its own hands it, always on the main thread.
 */
public class DMDApplication extends Application {

    private static DMDApplication instance;
    private static final Handler main = new Handler(Looper.getMainLooper());
    /** The resumed activity, for popups; cleared when it pauses. */
    private static WeakReference<android.app.Activity> foreground = new WeakReference<>(null);

    public static DMDApplication getInstance() { return instance; }

    /** The running activity's MapScreen, for code without a screen of its own; null while none runs. */
    private static MapScreen mapScreen;

    public static void setMapScreen(MapScreen screen) { mapScreen = screen; }

    public static MapScreen getMapScreen() { return mapScreen; }

    public static Context getAppContext() { return instance; }

    private static ManifestFetcher manifestFetcher;

    /** The app-wide routing-data manifest (cached in prefs), made on first use; null before onCreate. */
    public static synchronized ManifestFetcher getManifestFetcher() {
        if (manifestFetcher == null && instance != null) manifestFetcher = new ManifestFetcher(instance);
        return manifestFetcher;
    }

    private AppServices services;

    /** The process-wide services, made on first use; null before onCreate. */
    public static synchronized AppServices getServices() {
        if (instance == null) return null;
        if (instance.services == null) instance.services = new AppServices(instance);
        return instance.services;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        CrashReporter.init(this);
        // A main thread that stops answering is reported with every thread's stack.
        MainThreadFreezeWatchdog.install(this);
        // The saved app language, before any activity applies it.
        LocaleUtils.initLocale(this);
        IntegrityChecker.verifyIntegrity(this);
        // The unit's trust (LoRa keys, the DMD licence) is judged from its signatures, not its model alone.
        com.renvaren.dmdplayground.license.DeviceTrust.initContext(this);
        FontPrefs.init(this);
        ProxyActivityGuard.register(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityResumed(android.app.Activity a) { foreground = new WeakReference<>(a); }
            @Override public void onActivityPaused(android.app.Activity a) { if (foreground.get() == a) foreground = new WeakReference<>(null); }
            @Override public void onActivityCreated(android.app.Activity a, android.os.Bundle b) { }
            @Override public void onActivityStarted(android.app.Activity a) { }
            @Override public void onActivityStopped(android.app.Activity a) { }
            @Override public void onActivitySaveInstanceState(android.app.Activity a, android.os.Bundle b) { }
            @Override public void onActivityDestroyed(android.app.Activity a) { }
        });
        AppInitializer.initialize(this);
    }

    private static void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run(); else main.post(r);
    }

    /** A short toast; nothing before the application exists or for an empty text. */
    public static void showToast(String message) {
        DMDApplication app = instance;
        if (app == null || message == null || message.isEmpty()) return;
        onMain(() -> Toast.makeText(app, message, Toast.LENGTH_SHORT).show());
    }

    public static void popToast(String message) { showToast(message); }

    /** "title: message", or just the message when the title is empty. */
    public static void popToast(String title, String message) {
        showToast(title == null || title.isEmpty() ? message : title + ": " + message);
    }

    public static void showMessage(String message) { showToast(message); }
    public static void showMessage(String title, String message) { popToast(title, message); }
    public static void showError(String message) { showToast(message); }
    public static void notifyUser(String title, String message) { popToast(title, message); }

    /** A dialog over the resumed screen; a toast when no screen is showing. */
    public static void showPopup(String title, String message) {
        onMain(() -> {
            android.app.Activity a = foreground.get();
            if (a == null || a.isFinishing()) {
                popToast(title, message);
                return;
            }
            new AlertDialog.Builder(a).setTitle(title).setMessage(message)
                    .setPositiveButton(android.R.string.ok, null).show();
        });
    }

    public static void showNotice(String title, String message) { showPopup(title, message); }
}
