/*
 * Registers one lifecycle callback on the Application that looks at each activity just before it
 * is created. Only onActivityPreCreated does any work, and the platform calls it from API 29 on.
 * For a fresh ProxyBillingActivity with neither extra, it swaps the activity's intent for a copy
 * whose BUY_INTENT is an already-cancelled broadcast PendingIntent. The other callbacks are empty.
 */
package com.renvaren.dmdplayground.license;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Guards against the Play Billing ProxyBillingActivity being started without a
 * purchase or in-app message intent. Such a start gets a cancelled broadcast
 * PendingIntent as its BUY_INTENT, so it ends as a failed purchase.
 */
public final class ProxyActivityGuard implements Application.ActivityLifecycleCallbacks {
    public static boolean registered;

    public static void register(Application app) {
        // A repeat call returns here, so one process registers the callback at most once.
        if (registered) {
            return;
        }
        registered = true;
        app.registerActivityLifecycleCallbacks(new ProxyActivityGuard());
    }

    /**
     * True for a fresh (no saved state) ProxyBillingActivity that carries
     * neither a BUY_INTENT nor an IN_APP_MESSAGE_INTENT.
     */
    public static boolean shouldGuard(String activityClass, boolean hasSavedState,
                               boolean hasBuyIntent, boolean hasInAppIntent) {
        // Matches the exact runtime class name, so subclasses and all other activities are
        // ignored.
        if (!"com.android.billingclient.api.ProxyBillingActivity".equals(activityClass)) {
            return false;
        }
        // A recreated activity is left alone. Example: saved state absent, no extras gives true;
        // adding BUY_INTENT gives false.
        if (hasSavedState) {
            return false;
        }
        return !hasBuyIntent && !hasInAppIntent;
    }

    @Override
    public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
        try {
            Intent intent = activity.getIntent();
            boolean hasBuyIntent = intent != null
                    && intent.getParcelableExtra("BUY_INTENT") != null;
            boolean hasInAppIntent = intent != null
                    && intent.getParcelableExtra("IN_APP_MESSAGE_INTENT") != null;

            if (!shouldGuard(activity.getClass().getName(),
                    savedInstanceState != null, hasBuyIntent, hasInAppIntent)) {
                return;
            }
            // setPackage keeps the broadcast inside this app.
            Intent cancelIntent = new Intent(activity.getPackageName() + ".BILLING_PROXY_GUARD")
                    .setPackage(activity.getPackageName());
            // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with this request code and
            // action, so the cancel below hits a new instance.
            PendingIntent pi = PendingIntent.getBroadcast(activity, 1988, cancelIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            pi.cancel();
            // Works on a copy, or on an empty intent when the activity had none.
            Intent guardedIntent = intent != null ? new Intent(intent) : new Intent();
            // Replace the intent's extras with the cancelled PendingIntent as BUY_INTENT.
            guardedIntent.removeExtra("IN_APP_MESSAGE_INTENT");
            guardedIntent.putExtra("BUY_INTENT", pi);
            // This runs before onCreate, so the proxy reads the guarded intent.
            activity.setIntent(guardedIntent);
            Log.w("BillingProxyGuard", "ProxyBillingActivity started with no purchase intent; "
                    + "ending it as a failed purchase");
        } catch (Throwable error) {
            // Any failure is only logged, and the activity goes on with its intent as it stands.
            Log.w("BillingProxyGuard", "guard failed", error);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
