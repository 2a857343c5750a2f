package com.renvaren.dmdplayground.hub.liveevent;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.renvaren.dmdplayground.R;

/** The live event's system notifications (a new board post while the rider looks elsewhere): one line each. */
public final class LiveEventNotifier {

    static final String CHANNEL_ID = "live_event";
    private static final int NOTIFICATION_ID = 4901;
    private final Context context;

    public LiveEventNotifier(Context context) {
        this.context = context.getApplicationContext();
    }

    public String format(int resId, Object... args) {
        return context.getString(resId, args);
    }

    public void show(String text) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm == null) return;
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.live_event_title), NotificationManager.IMPORTANCE_DEFAULT));
        }
        nm.notify(NOTIFICATION_ID, new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(context.getString(R.string.live_event_title))
                .setContentText(text)
                .setAutoCancel(true)
                .build());
    }
}
