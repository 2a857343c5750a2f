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
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.renvaren.dmd2launcher.R;
import com.renvaren.dmdplayground.ResourceIds;

/**
 * Keeps a track recording alive in the background: a location-type foreground service with a
 * notification that shows the recorded distance. GpxRecordingManager starts it when a recording
 * runs and stops it when the recording is saved or dropped.
 */
public class RecordingForegroundService extends Service {

    public static final String ACTION_STOP = "ACTION_STOP";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_TEXT = "text";
    private static final String CHANNEL_ID = "recording_foreground";
    private static final int NOTIF_ID = 4102;
    private static final String TAG = "RecFgService";

    public static volatile boolean serviceAlive;
    public static volatile boolean startPending;

    /**
     * Starts (or updates) the service after the caller's current work, on the main thread, so the
     * recording state it reports is settled. Skipped without location permission; refused by the
     * system while the app is in the background.
     */
    public static void deferStart(Context ctx, String title, String text) {
        Context app = ctx.getApplicationContext();
        startPending = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!startPending) return;
            startPending = false;
            if (ContextCompat.checkSelfPermission(app, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                Log.w(TAG, "Skipping start — location permission not granted");
                return;
            }
            Intent i = new Intent(app, RecordingForegroundService.class);
            i.putExtra(EXTRA_TITLE, title);
            i.putExtra(EXTRA_TEXT, text);
            try {
                app.startForegroundService(i);
            } catch (IllegalStateException e) {
                // Not allowed from the background: the recording goes on in-process.
                Log.w(TAG, "Cannot start the recording service now: " + e.getMessage());
            }
        });
    }

    /** Stops the service and removes its notification; also cancels a start not yet made. */
    public static void requestStop(Context ctx) {
        startPending = false;
        if (!serviceAlive) return;
        Intent stop = new Intent(ctx.getApplicationContext(), RecordingForegroundService.class);
        stop.setAction(ACTION_STOP);
        try {
            ctx.getApplicationContext().startService(stop);
        } catch (IllegalStateException e) {
            Log.w(TAG, "requestStop: service not reachable", e);
        }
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
        if (intent == null || ACTION_STOP.equals(intent.getAction())) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        String title = intent.getStringExtra(EXTRA_TITLE);
        String text = intent.getStringExtra(EXTRA_TEXT);
        if (title == null || title.isEmpty()) title = getString(R.string.recording_service_channel_name);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.recording_service_channel_name), NotificationManager.IMPORTANCE_LOW);
            ch.setSound(null, null);
            nm.createNotificationChannel(ch);
        }
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent pi = open == null ? null : PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification n = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text != null ? text : "")
                .setSmallIcon(ResourceIds.ic_notification)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .setContentIntent(pi)
                .build();
        try {
            startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } catch (RuntimeException e) {
            Log.w(TAG, "startForeground refused; the recording goes on while the app is open", e);
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        serviceAlive = false;
        super.onDestroy();
    }
}
