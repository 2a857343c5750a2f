/*
 * Runs a location-type foreground service with a silent ongoing notification while navigation is
 * active. The static start and stop helpers drive it. start checks location permission and, unless
 * the service is already alive, whether the process is in the foreground. It then sends a start
 * intent using DmdBackgroundService's action and extra keys, and onStartCommand builds the
 * notification and calls startForeground. Two static volatile flags are shared: serviceAlive
 * follows onCreate and onDestroy, and foregroundRequested marks a start intent that was sent but
 * not yet handled. stop sends ACTION_STOP only when one of them is set.
 */
package com.renvaren.dmdplayground.services;

import android.Manifest;
import android.app.ActivityManager;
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

/**
 * Shows a persistent notification while navigation is running and promotes the
 * process to a location-type foreground service.
 *
 * Every failure path is a no-op plus a log line, never a crash; navigation keeps
 * running in-process without the service.
 */
public class NavigationForegroundService extends Service {

    public static final String ACTION_STOP = "ACTION_STOP";

    private static final String CHANNEL_ID = "navigation_foreground";
    private static final int    NOTIF_ID   = 4101;

    private static final String TAG = "NavFgService";

    /** While-in-use location permission (fine or coarse) already granted? */
    public static boolean hasLocationPermission(Context ctx) {
        Context app = ctx.getApplicationContext();
        return ContextCompat.checkSelfPermission(app, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(app, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** True if this process currently has foreground importance. */
    public static boolean isAppForeground() {
        try {
            ActivityManager.RunningAppProcessInfo info =
                    new ActivityManager.RunningAppProcessInfo();
            // getMyMemoryState fills in importance for the calling process. Lower values mean
            // higher importance, so only values at or below IMPORTANCE_FOREGROUND count as
            // foreground; IMPORTANCE_FOREGROUND_SERVICE is larger and does not.
            ActivityManager.getMyMemoryState(info);
            return info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        } catch (Exception ignored) {
            return true; // fail open: if we can't tell, attempt the start and let catches cover it
        }
    }

    /**
     * serviceAlive is true from onCreate until onDestroy. start uses it to skip the eligibility
     * check for a running service.
     */
    public static volatile boolean serviceAlive;
    /**
     * foregroundRequested is raised by start just before sending, cleared if sending throws, and
     * cleared when onStartCommand handles any non-stop intent. The stop branch leaves it
     * unchanged.
     */
    public static volatile boolean foregroundRequested;

    /** Promote the process to foreground with a persistent notification. No-op (log only)
     *  if location permission or foreground-eligibility is missing. */
    public static void start(Context ctx, String title, String text) {
        if (!hasLocationPermission(ctx)) {
            Log.w(TAG, "Skipping start — location permission not granted");
            return;
        }
        // Once the service is alive the foreground check is skipped, so updates are always sent;
        // only a fresh start needs isAppForeground to report foreground.
        if (!serviceAlive && !isAppForeground()) {
            Log.w(TAG, "Skipping start — app not foreground-eligible; nav continues in-process, FGS starts on next foreground");
            return;
        }
        Intent i = new Intent(ctx.getApplicationContext(), NavigationForegroundService.class);
        // onStartCommand never compares this action: it only treats ACTION_STOP specially, so any
        // other intent promotes.
        i.setAction(DmdBackgroundService.ACTION_START_OR_UPDATE);
        i.putExtra(DmdBackgroundService.EXTRA_TITLE, title);
        i.putExtra(DmdBackgroundService.EXTRA_TEXT, text);
        // Raised before the call, so a stop issued right after start still sends ACTION_STOP even
        // though onCreate has not yet set serviceAlive.
        foregroundRequested = true;
        try {
            ctx.getApplicationContext().startForegroundService(i);
        } catch (IllegalStateException e) {
            // No intent was queued, so a later stop returns early unless the service is alive.
            foregroundRequested = false;
            if (e.getClass().getName().contains("ForegroundServiceStartNotAllowedException")) {
                Log.w(TAG, "Cannot start FGS while backgrounded — navigation continues in-process; "
                        + "FGS will start on next foreground transition. " + e.getMessage());
            } else {
                throw e;
            }
        }
    }

    /** Stop the foreground promotion and remove the notification. Also covers a start that
     *  was requested but not yet delivered (foregroundRequested). */
    public static void stop(Context ctx) {
        // With no live service and no pending start there is nothing to stop, and sending an
        // intent would create a new instance.
        if (!serviceAlive && !foregroundRequested) return;
        Intent stop = new Intent(ctx.getApplicationContext(), NavigationForegroundService.class);
        stop.setAction(ACTION_STOP);
        try {
            // Sent through startService, so it is queued behind any pending start intent and
            // handled in onStartCommand.
            ctx.getApplicationContext().startService(stop);
        } catch (IllegalStateException e) {
            Log.w(TAG, "stop: service not running, ignoring", e);
        }
    }

    /**
     * Unlike DmdBackgroundService's notification, this one is marked silent and uses the
     * navigation category.
     */
    public final Notification buildNotification(String title, String text) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent pi = PendingIntent.getActivity(
                this, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(ResourceIds.ic_notification)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setSilent(true)
                .setCategory("navigation")
                .setForegroundServiceBehavior(1)
                .setContentIntent(pi)
                .build();
    }

    public final void createNotificationChannel() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Existing channels are left as they are, so the muted sound and vibration below apply
        // only when the channel is first created.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return;
        NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID,
                getString(ResourceIds2.nav_service_channel_name),
                NotificationManager.IMPORTANCE_LOW
        );
        ch.setDescription(getString(ResourceIds2.nav_service_channel_desc));
        ch.setSound(null, null);
        ch.enableVibration(false);
        nm.createNotificationChannel(ch);
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        serviceAlive = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent != null ? intent.getAction() : null;

        // Checked before the null-intent branch; a null intent gives a null action and falls
        // through. stopSelf(startId) stops the service only if no newer start request has arrived
        // since.
        if (ACTION_STOP.equals(action)) {
            stopForeground(true);
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        // The pending start request has been delivered now.
        foregroundRequested = false;

        if (intent == null) {
            // Process revived without an intent: nothing to promote, stop.
            Log.w(TAG, "onStartCommand with null intent (process revived) — no navigation, stopping");
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        String title = intent.getStringExtra(DmdBackgroundService.EXTRA_TITLE);
        String text  = intent.getStringExtra(DmdBackgroundService.EXTRA_TEXT);
        // A missing or empty title falls back to the app's label. A missing text becomes an empty
        // string.
        if (title == null || title.isEmpty()) {
            title = getApplicationInfo().loadLabel(getPackageManager()).toString();
        }
        if (text == null) text = "";

        // The channel must exist before startForeground is called.
        createNotificationChannel();

        final Notification n = buildNotification(title, text);
        try {
            // The location type is passed from Android 10 on, whereas DmdBackgroundService passes
            // it only from Android 14.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(
                        NOTIF_ID,
                        n,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                );
            } else {
                startForeground(NOTIF_ID, n);
            }
        } catch (SecurityException e) {
            Log.w(TAG, "startForeground skipped — app not foreground-eligible "
                    + "(background/shutdown); nav continues in-process", e);
            stopSelf(startId);
            return START_NOT_STICKY;
        } catch (Exception e) {
            Log.e(TAG, "startForeground failed — nav will still run while app is foreground", e);
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        // With START_NOT_STICKY, the system does not recreate the service with a null intent after
        // the process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so a later start runs the foreground check again and stop sends
        // ACTION_STOP only if a start is pending.
        serviceAlive = false;
        super.onDestroy();
        // Ensure we leave foreground state
        stopForeground(true);
    }
}
