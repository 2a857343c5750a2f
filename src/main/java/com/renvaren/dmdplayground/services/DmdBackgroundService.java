/*
 * Runs the app as a foreground service with an ongoing notification and the location service type.
 * The static start helper starts the service or updates its notification, and the static stop
 * helper ends it. start sends an intent with title and text extras through startForegroundService.
 * onStartCommand then calls promoteToForeground, which creates the channel, builds the
 * notification and calls startForeground. The static flag foregroundStarted is shared by the
 * callers and the service: start sets it once a request is sent, and every path of onStartCommand
 * clears it, so stop can tell whether a start is still pending. Every path of onStartCommand
 * returns START_NOT_STICKY.
 */
package com.renvaren.dmdplayground.services;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.renvaren.dmdplayground.MainActivity;
import com.renvaren.dmdplayground.ResourceIds;
import com.renvaren.dmdplayground.ResourceIds2;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

public class DmdBackgroundService extends Service {
    /**
     * ACTION_START_OR_UPDATE and the two extra keys below are also used by
     * NavigationForegroundService for its own intents, so renaming them changes that service too.
     */
    public static final String ACTION_START_OR_UPDATE = "ACTION_START_OR_UPDATE";
    public static final String ACTION_STOP = "ACTION_STOP";

    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_TEXT  = "text";

    /**
     * The channel id and notification id differ from NavigationForegroundService's, so the two
     * services post separate notifications rather than replacing each other.
     */
    private static final String CHANNEL_ID = "dmd_background";
    private static final int    NOTIF_ID   = 4103;

    private static final String TAG = "DmdBgService";

    /**
     * Per instance: set true only after startForeground returned and never reset, so it tells the
     * stop paths whether this instance has foreground state to leave.
     */
    public boolean isForeground = false;

    /** True if the app holds ACCESS_BACKGROUND_LOCATION (Android Q+). */
    public static boolean hasBackgroundLocationPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return true; // not needed before Android Q
        return ContextCompat.checkSelfPermission(
                context.getApplicationContext(),
                Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** True if fine or coarse location permission is granted. */
    public static boolean hasLocationPermission(Context context) {
        // Either permission alone is enough; start drops the request without one, and
        // getIneligibleReason checks it first.
        Context appCtx = context.getApplicationContext();
        return ContextCompat.checkSelfPermission(appCtx, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(appCtx, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Call this to start **or** update the foreground service and its notification.
     */
    public static void start(Context ctx, String title, String text) {
        // Nothing is sent without permission, and foregroundStarted keeps its previous value.
        if (!hasLocationPermission(ctx)) {
            Log.w(TAG, "Skipping start — location permission not granted");
            return;
        }
        Intent i = new Intent(ctx.getApplicationContext(), DmdBackgroundService.class);
        i.setAction(ACTION_START_OR_UPDATE);
        i.putExtra(EXTRA_TITLE, title);
        i.putExtra(EXTRA_TEXT,  text);
        try {
            // A second call while the service runs delivers another start intent, and
            // startForeground with the same NOTIF_ID replaces the title and text in place.
            ctx.getApplicationContext().startForegroundService(i);
            // Set only if startForegroundService returned; onStartCommand clears it once the
            // intent is handled, so it marks a request that was sent but not yet delivered.
            foregroundStarted = true; // mark as started
        } catch (IllegalStateException e) {
            // The exception is matched by class name, so the code holds no direct reference to
            // that type. Any other IllegalStateException reaches the caller, and in both cases
            // foregroundStarted is left unchanged.
            if (e.getClass().getName().contains("ForegroundServiceStartNotAllowedException")) {
                Log.w(TAG, "Cannot start FGS while backgrounded — keep-alive skipped; "
                        + "will retry on next foreground transition. " + e.getMessage());
            } else {
                throw e; // rethrow unexpected ISE
            }
        }
    }

    /**
     * Static and volatile because it is written by callers of start and by onStartCommand. stop
     * only reads it.
     */
    public static volatile boolean foregroundStarted;
    /**
     * Call this to stop the foreground service and its notification.
     */
    public static void stop(Context ctx) {
        // While a start may still be pending, ACTION_STOP is queued behind that start intent, so
        // the service handles the start before the stop.
        if (foregroundStarted) {
            Intent stop = new Intent(ctx.getApplicationContext(), DmdBackgroundService.class);
            stop.setAction(ACTION_STOP);
            try {
                ctx.getApplicationContext().startService(stop);
                return;
            } catch (Exception e) {
                Log.w(TAG, "race-safe stop via ACTION_STOP failed, falling back to stopService: " + e.getMessage());
            }
        }
        // Reached when no start is pending or sending ACTION_STOP threw. Any failure of
        // stopService is only logged.
        Intent i = new Intent(ctx.getApplicationContext(), DmdBackgroundService.class);
        try {
            ctx.getApplicationContext().stopService(i);
        } catch (Exception e) {
            Log.w(TAG, "stop() failed: " + e.getMessage());
        }
    }

    /**
     * Tapping the notification brings the existing MainActivity to the front instead of stacking a
     * new one. Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent.
     */
    public final Notification buildNotification(String title, String text) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent pi = PendingIntent.getActivity(
                this, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        // setOnlyAlertOnce keeps repeated updates from start from alerting again, and setOngoing
        // keeps the notification from being swiped away.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(ResourceIds.ic_notification)
                .setContentIntent(pi)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setCategory("service")
                .setForegroundServiceBehavior(1)
                .build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; clients cannot bind to it.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (intent == null) {
            // Restarted by the system without an intent: promote briefly to satisfy the
            // foreground-start contract, then stop cleanly so no stale notification lingers.
            Log.i(TAG, "Sticky-restart redelivery — promoting + stopping cleanly");
            try {
                promoteToForeground(getString(ResourceIds2.dmd_default_title), getString(ResourceIds2.dmd_default_text));
                isForeground = true;
            } catch (SecurityException e) {
                Log.w(TAG, "Sticky-restart promote failed (no location permission): " + e.getMessage());
            } catch (IllegalStateException e) {
                Log.w(TAG, "Sticky-restart promote refused by the system: " + e.getMessage());
            }
            // If promotion threw, this instance has no foreground state to leave, so
            // stopForeground is skipped.
            if (isForeground) {
                stopForeground(STOP_FOREGROUND_REMOVE);
            }
            foregroundStarted = false;
            stopSelf();
            return START_NOT_STICKY;
        }
        // The stop branch never calls startForeground. stopForeground runs only if this instance
        // was promoted, and stopSelf ends the service either way.
        if (ACTION_STOP.equals(action)) {
            if (isForeground) {
                stopForeground(STOP_FOREGROUND_REMOVE);
            }
            foregroundStarted = false;
            stopSelf();
            return START_NOT_STICKY;
        }

        // An empty extra counts as missing and falls back to the string resources.
        String title = intent.getStringExtra(EXTRA_TITLE);
        String text  = intent.getStringExtra(EXTRA_TEXT);
        if (title == null || title.isEmpty()) title = getString(ResourceIds2.dmd_default_title);
        if (text  == null || text.isEmpty())  text  = getString(ResourceIds2.dmd_default_text);

        try {
            // isForeground is set only after startForeground returns, so a failed promotion leaves
            // it as it was.
            promoteToForeground(title, text);
            isForeground = true;
            foregroundStarted = false; // now foreground is established
            return START_NOT_STICKY;
        } catch (SecurityException e) {
            // getIneligibleReason re-checks the permissions, so the log names which case applies.
            Log.w(TAG, "Cannot promote to FGS — " + getIneligibleReason() + ": " + e.getMessage());
            foregroundStarted = false;
            // Because foregroundStarted is cleared here, a later stop skips the ACTION_STOP route
            // and calls stopService directly.
            stopSelf();
            return START_NOT_STICKY;
        } catch (IllegalStateException e) {
            Log.w(TAG, "Cannot promote to FGS — the system refused a background start: " + e.getMessage());
            foregroundStarted = false;
            stopSelf();
            return START_NOT_STICKY;
        }
    }

    /**
     * Human-readable reason a location-type foreground-service start was rejected,
     * for the warning log lines only.
     */
    public final String getIneligibleReason() {
        // The checks go from most to least basic: no foreground location first, then while-in-use
        // without background location, then only the app's state remains.
        if (!hasLocationPermission(this)) {
            return "foreground location permission revoked";
        }
        if (!hasBackgroundLocationPermission(this)) {
            return "while-in-use only (no ACCESS_BACKGROUND_LOCATION) and app not in a "
                    + "foreground-eligible state — background keep-alive will not run";
        }
        return "app not in a foreground-service-eligible state";
    }

    public final void createNotificationChannel() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Returns early once the channel exists, so the name, description and importance below
        // take effect only on first creation.
        if (nm == null || nm.getNotificationChannel(CHANNEL_ID) != null) return;

        NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID,
                getString(ResourceIds2.dmd_channel_name),
                NotificationManager.IMPORTANCE_LOW
        );
        ch.setDescription(getString(ResourceIds2.dmd_channel_description));
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);
    }

    /** Promote to foreground with the location-capable service type on Android 14+. */
    public final void promoteToForeground(String title, String text) {
        // The channel must exist before startForeground posts a notification on it.
        createNotificationChannel();
        Notification n = buildNotification(title, text);
        // From Android 14 on, the location type is passed explicitly; older releases use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                    NOTIF_ID,
                    n,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            );
        } else {
            startForeground(NOTIF_ID, n);
        }
    }

}
