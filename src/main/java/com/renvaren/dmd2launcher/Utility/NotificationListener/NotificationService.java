/*
 * Forwards notifications posted on the device to an in-app NotificationServiceManager after
 * filtering and classifying them on a private background HandlerThread. Each one is passed on as a
 * general, media, weather, update or SOS event. Outside code registers the manager through the
 * static attachManager/detachManager pair, which holds it weakly so that a service created later
 * still picks it up in onCreate. Once a manager is set, the service registers a media-session
 * listener, replays the currently active notifications after 8 seconds and starts a
 * self-rescheduling emergency-alert poll through AlertFetcher. Current media state is published in
 * public static fields, which the manager reads after newMediaNotification.
 */
package com.renvaren.dmd2launcher.Utility.NotificationListener;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.content.res.AppCompatResources;

import com.renvaren.dmd2launcher.Main;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utility.AlertFetcher;
import com.renvaren.dmd2launcher.Utils.CheckInternetStatus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The system binds this listener service; in-app code reaches the running instance only through
 * the static helpers, which go through sInstance.
 */
public class NotificationService extends NotificationListenerService {

    public static final String TAG = "NotificationService";
    /**
     * Holds the manager registered from outside, possibly before the service exists. The weak
     * reference keeps this static slot from keeping the manager alive, and the AtomicReference
     * makes each swap a single atomic write. It starts as an empty weak reference rather than
     * null.
     */
    private static final AtomicReference<WeakReference<NotificationServiceManager>> sManagerRef =
            new AtomicReference<>(new WeakReference<>(null));
    /**
     * Emergency flag stored alongside the pending manager and applied with it in onCreate. It is
     * volatile so a value written on another thread is visible when the service reads it.
     */
    private static volatile boolean sEmergencyFlag = false;
    /**
     * Set in onCreate and cleared in onDestroy, so the static helpers reach only a live instance,
     * or nothing.
     */
    private static WeakReference<NotificationService> sInstance = new WeakReference<>(null);
    /**
     * Snapshot of the current media, written on the handler thread by processMediaNotification and
     * retrieveMediaSessionInfo. The manager is expected to read these after newMediaNotification.
     * They are plain statics with no synchronization.
     */
    public static String MEDIA_PLAYING_TITLE = null;
    public static String MEDIA_PLAYING_ARTIST = null;
    public static Drawable MEDIA_PLAYING_ALBUM_COVER = null;
    public static Drawable MEDIA_APP_ICON = null;
    public static String MEDIA_PLAYING_PACKAGE_NAME = null;
    /**
     * Installed on the handler thread; it logs the message of any exception that escapes a posted
     * task.
     */
    private final Thread.UncaughtExceptionHandler uncaughtExceptionHandler = (thread, ex) -> Log.v("DMD2", Objects.requireNonNull(ex.getMessage()));
    private NotificationServiceManager notificationServiceManager;
    /**
     * Copied from the manager registration. The alert poll fetches only while it is true.
     */
    private boolean emergencyNotification = false;
    /**
     * Emergency alerts already forwarded, used to drop repeats that have the same title, message
     * and label. It is cleared each time a manager is set, so attaching again re-sends current
     * alerts.
     */
    private List<NotificationData> warningNotifications;
    /**
     * Created lazily by getServiceHandler. Notification processing, media callbacks and alert
     * polling all run as tasks on this one thread, so the mutable fields below are only changed
     * from that thread.
     */
    private HandlerThread mHandlerThread = null;
    private Handler mServiceHandler = null;
    private MediaSessionManager mediaSessionManager = null;
    /**
     * Listener component passed to getActiveSessions and to the session-change listener. The
     * system checks that this component holds notification-listener access.
     */
    private ComponentName MediaSessionListener = null;
    /**
     * Non-null once registered; this also stops setNotificationServiceManager from registering a
     * second listener.
     */
    private MediaSessionManager.OnActiveSessionsChangedListener sessionListener = null;

    private AlertFetcher alertFetcher;
    /**
     * Self-rescheduling alert task. It is kept in a field so it can re-post itself, and so it can
     * be removed when the manager disappears or the service is destroyed.
     */
    private Runnable alertsRunner;
    /**
     * Throttle timestamps in epoch milliseconds: alert fetches need more than 250 s between them,
     * while update and SOS events use a 2 s debounce.
     */
    private long lastAlertFetch = 0;
    private long lastSystemUpdateTime = 0;
    private long lastSOStime = 0;
    /**
     * Set true the first time the first weather source produces a reading and never reset in this
     * class. After that, the second source's readings are ignored for the life of the instance.
     */
    private boolean lastWeatherWasMyRadar = false;
    /**
     * Session controller that currently has the metadata callback registered. While it is
     * non-null, processMediaNotification does nothing and media state comes only from the session
     * path.
     */
    private MediaController controller = null;

    /**
     * Stores the manager for a service that is not yet running and, if one is running, applies it
     * at once. A null manager is stored as empty but leaves the running instance's current manager
     * untouched.
     */
    public static void attachManager(NotificationServiceManager manager, boolean isEmergency) {
        sManagerRef.set(new WeakReference<>(manager));
        sEmergencyFlag = isEmergency;
        NotificationService svc = sInstance.get();
        if (svc != null && manager != null) {
            svc.setNotificationServiceManager(manager, isEmergency);
        }
    }

    /**
     * Clears both the pending and the live manager. Every forwarding path reads
     * notificationServiceManager and skips when it is null, and the alert runner removes itself on
     * its next run. The media listener stays registered.
     */
    public static void detachManager() {
        sManagerRef.set(new WeakReference<>(null));
        sEmergencyFlag = false;
        NotificationService svc = sInstance.get();
        if (svc != null) {
            svc.notificationServiceManager = null;
        }
    }

    /**
     * Cancels the given system notification through the running service by its key. If the
     * key-based call throws, it falls back to the package/tag/id form. The call does nothing when
     * no service is running or sbn is null, and any failure is swallowed.
     */
    public static void cancelFromManager(StatusBarNotification sbn) {
        try {
            NotificationService svc = sInstance.get();
            if (svc != null && sbn != null) {
                try {
                    svc.cancelNotification(sbn.getKey());
                } catch (Throwable t) {
                    svc.cancelNotification(sbn.getPackageName(), sbn.getTag(), sbn.getId());
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Emergency alerts are built with a null StatusBarNotification, so cancelling one of them
     * reaches the null check above and does nothing.
     */
    public static void cancelFromManager(NotificationData data) {
        if (data == null) return;
        cancelFromManager(data.getStatusBarNotification());
    }

    /**
     * Returns the listener binder only for the system's listener bind action; any other intent,
     * including a null one, gets null.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null && NotificationListenerService.SERVICE_INTERFACE.equals(intent.getAction())) {
            return super.onBind(intent);
        } else {
            return null;
        }
    }

    /**
     * Before O_MR1 there is no query for listener access, so access is reported as granted. For
     * example, on API 26 the method returns true whether or not the user has enabled the listener.
     */
    public static boolean notificationAccessGranted(Context context) {

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            return manager.isNotificationListenerAccessGranted(new ComponentName(context, NotificationService.class));
        } else {
            return true;
        }
    }

    @Override
    public void onRebind(Intent intent) {

        super.onRebind(intent);

    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean onUnbind(Intent intent) {
        // Dropping the manager makes handler tasks that are already queued skip their forwarding
        // step. The session listener and metadata callback are then removed so that session events
        // stop arriving.
        notificationServiceManager = null;
        // The listener and callback are removed whenever they are registered.
        if (sessionListener != null || controller != null) {
            if (sessionListener != null && mediaSessionManager != null) {
                mediaSessionManager.removeOnActiveSessionsChangedListener(sessionListener);
                sessionListener = null;
            }
            if(controller != null){
                controller.unregisterCallback(callback);
                controller = null;
            }
        }
        // Same action check as onBind; an unbind for any other intent reports false, so no rebind
        // is requested.
        if (intent != null && NotificationListenerService.SERVICE_INTERFACE.equals(intent.getAction())) {
            return super.onUnbind(intent);
        } else {
            return false;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onDestroy() {
        // Cleared first so the static helpers stop reaching this instance while it is being torn
        // down.
        sInstance = new WeakReference<>(null);
        if (sessionListener != null || controller != null) {
            if (sessionListener != null && mediaSessionManager != null) {
                mediaSessionManager.removeOnActiveSessionsChangedListener(sessionListener);
                sessionListener = null;
            }
            if(controller != null){
                controller.unregisterCallback(callback);
                controller = null;
            }
        }
        try {
            if (mServiceHandler != null) {
                try {
                    // Removes every pending task, including delayed alert runs, the 8 s replay and
                    // media re-reads.
                    mServiceHandler.removeCallbacksAndMessages(null);
                } catch (Exception ignored) {
                }
                if (alertsRunner != null) {
                    try {
                        mServiceHandler.removeCallbacks(alertsRunner);
                    } catch (Exception ignored) {
                    }
                }
            }
            if (mHandlerThread != null) {
                // quitSafely lets messages that are already due finish and drops delayed ones. The
                // join waits at most 200 ms so onDestroy cannot block for long.
                mHandlerThread.quitSafely();
                try {
                    mHandlerThread.join(200);
                } catch (InterruptedException ignored) {
                }
                mHandlerThread = null;
            }
            mServiceHandler = null;
        } catch (Exception e) {
            Log.v("DMD2", e.toString());
        }
        // Only the drawables are released. The title, artist and package strings keep their last
        // values.
        MEDIA_PLAYING_ALBUM_COVER = null;
        MEDIA_APP_ICON = null;
        notificationServiceManager = null;
        super.onDestroy();
    }

    /**
     * Creates the thread and its Handler on first use. Because onDestroy nulls both fields, a call
     * after teardown would start a fresh thread.
     */
    private Handler getServiceHandler() {
        if (mServiceHandler == null) {
            mHandlerThread = new HandlerThread(TAG);
            mHandlerThread.start();
            mHandlerThread.setUncaughtExceptionHandler(uncaughtExceptionHandler);
            mServiceHandler = new Handler(mHandlerThread.getLooper());
        }
        return mServiceHandler;
    }

    /**
     * Resets per-manager state and then schedules work. On the handler thread it registers the
     * session listener once, only if access is granted, followed by a first media read 250 ms
     * later. After 8000 ms it replays the active notifications and starts the alert poll. Each
     * call posts a new replay and a new alert start.
     */
    public void setNotificationServiceManager(NotificationServiceManager notificationServiceManager, boolean emergencyNotification) {
        this.notificationServiceManager = notificationServiceManager;
        this.emergencyNotification = emergencyNotification;
        if (warningNotifications != null) {
            warningNotifications.clear();
        }
        if (alertFetcher != null) {
            alertFetcher.clearCache(getApplicationContext());
        }
        getServiceHandler().post(() -> {
            // addOnActiveSessionsChangedListener throws SecurityException without listener access,
            // hence the access check. The null check keeps the listener registered at most once.
            if (sessionListener == null && notificationAccessGranted(getApplicationContext())) {
                sessionListener = controllers -> retrieveMediaSessionInfo();
                // Passing the service handler delivers session changes on the same thread as all
                // other processing.
                mediaSessionManager.addOnActiveSessionsChangedListener(sessionListener, MediaSessionListener, getServiceHandler());
                getServiceHandler().postDelayed(this::retrieveMediaSessionInfo,250);
            }
        });
        // Replay and alert start wait 8000 ms after the manager is set.
        getServiceHandler().postDelayed(this::getAllActiveNotifications,8000);
        getServiceHandler().postDelayed(this::getAlertNotification,8000);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The handler is created before the pending manager is applied, because
        // onNotificationPosted drops every event while mServiceHandler is null.
        sInstance = new WeakReference<>(this);
        MediaSessionListener = new ComponentName(getApplicationContext(), NotificationService.class);
        mediaSessionManager = (MediaSessionManager) getSystemService(MEDIA_SESSION_SERVICE);
        getServiceHandler();
        // Picks up a manager attached before this instance existed, together with its stored
        // emergency flag.
        WeakReference<NotificationServiceManager> ref = sManagerRef.get();
        NotificationServiceManager pending = ref != null ? ref.get() : null;
        if (pending != null) {
            setNotificationServiceManager(pending, sEmergencyFlag);
        }
    }

    @Override
    public StatusBarNotification[] getActiveNotifications() {
        return super.getActiveNotifications();
    }

    /**
     * Feeds every currently shown notification through onNotificationPosted, so the manager
     * receives them as if they had just been posted. Each one then posts its own processing task.
     * If fetching the list throws, the exception is swallowed and nothing is replayed.
     */
    private void getAllActiveNotifications(){
        getServiceHandler().post(() ->{
            try {
                StatusBarNotification[] notifications = getActiveNotifications();
                for(StatusBarNotification notification:notifications){
                    onNotificationPosted(notification);
                }
            }catch (Exception ignored){
            }
        });
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // The manager is read inside the task, so a detach that happens before the task runs
        // suppresses the callback. Running on the same thread keeps removals ordered after earlier
        // posts.
        getServiceHandler().post(() -> {
            NotificationServiceManager manager = notificationServiceManager;
            if (manager != null) {
                manager.onNotificationRemoved(sbn);
            }
        });

    }

    /**
     * Builds alertsRunner only when a manager is present, then runs it at once. One cycle works as
     * follows: if every condition holds, it fetches, and success reschedules the next run in 8
     * hours. An error retries in 5 s while a manager exists. Failed conditions trigger a recheck
     * in 5 s, and a missing manager removes pending copies, which ends the loop.
     */
    private void getAlertNotification() {
        if (notificationServiceManager != null) {

            alertsRunner = () -> {
                // The fetcher is created on the first run, and its cache is cleared at creation.
                if (alertFetcher == null) {
                    alertFetcher = new AlertFetcher();
                    alertFetcher.clearCache(getApplicationContext());
                }
                // Fetch gate. Example: after a fetch error at time t, the 5 s retries fail the
                // more-than-250 000 ms check until t+250 s has passed, then a new fetch starts.
                if (notificationServiceManager != null
                        && CheckInternetStatus.isConnected(getApplicationContext())
                        && Main.LAST_GOOD_LOCATION != null
                        && (System.currentTimeMillis() - lastAlertFetch) > (250 * 1000)
                        && emergencyNotification) {
                    // The timestamp is taken before the fetch starts, so a failed fetch still
                    // counts toward the 250 s throttle.
                    lastAlertFetch = System.currentTimeMillis();
                    alertFetcher.fetch(getApplicationContext(), Main.LAST_GOOD_LOCATION.getLatitude(), Main.LAST_GOOD_LOCATION.getLongitude(), new AlertFetcher.Listener() {
                        @Override
                        public void onResult(List<AlertFetcher.FeedItem> items, boolean fromCache) {
                            for (AlertFetcher.FeedItem item : items) {
                                // Only items of severity 2 or higher that apply to the current
                                // location are forwarded; any severity above 3 is treated as
                                // extreme.
                                if (item.severity >= 2 &&
                                        item.appliesHere) {
                                    // Removes the colour prefixes, so "Yellow Wind Warning"
                                    // becomes "Wind Warning".
                                    String notificationTitle = item.title.replace("Yellow ", "").replace("Red ", "");
                                    String notificationMessage = item.description;
                                    // When the title repeats the description, the source becomes
                                    // the title and the original title becomes the message, so the
                                    // same text is not shown twice.
                                    if (item.title.equals(item.description)) {
                                        notificationTitle = item.source;
                                        notificationMessage = item.title;
                                    }
                                    String notificationApp;
                                    if (item.severity == 2) {
                                        notificationApp = "Medium Severity Level!";
                                    } else if (item.severity == 3) {
                                        notificationApp = "High Severity Level!";
                                    } else {
                                        notificationApp = "Extreme Severity Level!";
                                    }
                                    // With no description, the message is built from the source
                                    // and level, and the label switches to the generic broadcast
                                    // label, replacing the severity label.
                                    if (item.description == null || item.description.isEmpty()) {
                                        if (item.severity == 2) {
                                            notificationMessage = "Source: " + item.source + "\nMedium severity level emergency warning!";
                                        } else if (item.severity == 3) {
                                            notificationMessage = "Source: " + item.source + "\nHigh severity level emergency warning!";
                                        } else {
                                            notificationMessage = "Source: " + item.source + "\nExtreme severity level emergency warning!";
                                        }
                                        notificationApp = "DMD Emergency Broadcasts";
                                    }
                                    Drawable largeIcon;
                                    // Orange icon for level 2, red for level 3 and above.
                                    if (item.severity == 2) {
                                        largeIcon = AppCompatResources.getDrawable(getApplicationContext(), R.drawable.global_icon_alert_orange);
                                    } else {
                                        largeIcon = AppCompatResources.getDrawable(getApplicationContext(), R.drawable.global_icon_alert_red);
                                    }
                                    // No system notification or intent stands behind these alerts,
                                    // so both are null. The tag is a fixed string and the time is
                                    // the moment of the fetch.
                                    NotificationData nd = new NotificationData(null, "Emergency Alert Services", notificationApp, notificationTitle, notificationMessage, largeIcon, null, "dmd_emergency_notification_service", System.currentTimeMillis());
                                    if (warningNotifications == null) {
                                        warningNotifications = new ArrayList<>();
                                    }
                                    // An item whose title, message and label all match an earlier
                                    // alert is skipped. The skip applies only to that item, and
                                    // the loop goes on with the rest.
                                    if (!warningNotifications.isEmpty()) {
                                        boolean equal = false;
                                        for (NotificationData data : warningNotifications) {
                                            if (data.getNotificationTitle().equals(notificationTitle) && data.getNotificationMessage().equals(notificationMessage) && data.getAppName().equals(notificationApp)) {
                                                equal = true;
                                                break;
                                            }
                                        }
                                        if (equal) {
                                            continue;
                                        }
                                    }
                                    warningNotifications.add(nd);
                                    NotificationServiceManager manager = notificationServiceManager;
                                    if (manager != null) {
                                        manager.addRemoteNotification(nd);
                                    }
                                }
                            }
                            // Runs after every successful result, cached or not. 8 × 3600 × 1000 =
                            // 28 800 000 ms, which fits in an int.
                            getServiceHandler().postDelayed(alertsRunner, 8 * 3600 * 1000);
                        }

                        @Override
                        public void onError(String error) {
                            Log.v("WarningServices", "Error: " + error);
                            // Retries in 5 s only while a manager exists; otherwise the polling
                            // loop ends.
                            if (notificationServiceManager != null) {
                                getServiceHandler().postDelayed(alertsRunner, 5000);
                            } else {
                                getServiceHandler().removeCallbacks(alertsRunner);
                            }
                        }
                    });
                } else if (notificationServiceManager != null) {
                    // Conditions not met (offline, no location, throttled or emergency disabled),
                    // so the runner checks again in 5 s.
                    getServiceHandler().postDelayed(alertsRunner, 5000);
                } else {
                    getServiceHandler().removeCallbacks(alertsRunner);
                }
            };
            // First run on the handler thread, with no delay.
            getServiceHandler().post(alertsRunner);

        }
    }

    /**
     * Registered on the active session's controller in retrieveMediaSessionInfo and called on the
     * service handler. A metadata change schedules a full re-read 500 ms later.
     */
    final private MediaController.Callback callback = new MediaController.Callback() {
        @Override
        public void onMetadataChanged(@Nullable MediaMetadata metadata) {
            super.onMetadataChanged(metadata);
            if (notificationServiceManager != null) {
                getServiceHandler().postDelayed(NotificationService.this::retrieveMediaSessionInfo, 500);
            }
        }
    };

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // Events are dropped, not queued, until both the handler and the manager exist. The 8 s
        // replay in setNotificationServiceManager recovers notifications that were already
        // showing.
        if (mServiceHandler != null && notificationServiceManager != null) {
            getServiceHandler().post(() -> {
                Notification mNotification = sbn.getNotification();
                if (mNotification == null || mNotification.extras == null) return;
                // Excludes any package whose name contains "system", the app's own namespace, and
                // one other namespace.
                if(sbn.getPackageName().contains("system"))return;
                if(sbn.getPackageName().contains("com.renvaren"))return;
                if(sbn.getPackageName().contains("com.carpe_iter."))return;

                Bundle extras = mNotification.extras;
                // Title and text must both be present, non-null and, below, non-empty; otherwise
                // the notification is ignored.
                if (!extras.containsKey(Notification.EXTRA_TEXT) || !extras.containsKey(Notification.EXTRA_TITLE))
                    return;
                if (extras.getCharSequence(Notification.EXTRA_TITLE) == null
                        || extras.getCharSequence(Notification.EXTRA_TEXT) == null)
                    return;

                String title = extras.getCharSequence(Notification.EXTRA_TITLE, "").toString();
                String text = extras.getCharSequence(Notification.EXTRA_TEXT, "").toString();
                String packageName = sbn.getPackageName();

                if (title.isEmpty() || text.isEmpty() || packageName == null) return;

                try {
                    // The first matching rule wins. Update texts from one specific package come
                    // first, then weather from two packages when the title carries a degree sign,
                    // then fall-alert text as SOS. Anything left is split into media or general by
                    // its template.
                    if (packageName.contains("hk.topicon.remotecontrol")) {
                        if (text.contains("new configuration") || text.contains("upgraded")) {
                            processUpdatesNotification(text, sbn);
                            return;
                        }
                    }
                    if (packageName.contains("myradar")) {
                        if (title.contains("°")) {
                            processWeatherNotifications(title, packageName, mNotification);
                            return;
                        }
                    }
                    if (packageName.contains("com.google.android.googlequicksearchbox")) {
                        if (title.contains("°")) {
                            processWeatherNotifications(title, packageName, mNotification);
                            return;
                        }
                    }
                    if (text.contains("FALL-ALERT!")) {
                        processSOSNotification(text, sbn);
                        return;
                    }

                    // A notification with no template key is treated as general.
                    if (!extras.containsKey(Notification.EXTRA_TEMPLATE)) {
                        onNotificationNonMedia(sbn);
                        return;
                    }
                    // When the template key is present but holds null, nothing is forwarded. A
                    // MediaStyle template such as "android.app.Notification$MediaStyle" goes to
                    // the media path.
                    if (extras.getCharSequence(Notification.EXTRA_TEMPLATE) != null) {
                        String notTemplate = extras.getCharSequence(Notification.EXTRA_TEMPLATE, "not_set").toString();
                        if (notTemplate.contains("MediaStyle")) {
                            processMediaNotification(sbn, extras);
                            return;
                        }
                        onNotificationNonMedia(sbn);
                    }
                } catch (Exception e) {
                    Log.v("DMD2", e.toString());
                }
            });
        }
    }

    private void processUpdatesNotification(String text, StatusBarNotification sbn) {
        // Debounce of 2000 ms. For example, an update at t is forwarded, a repeat at t+1.5 s is
        // dropped and one at t+2.5 s is forwarded. The timestamp moves only when an event passes.
        if (System.currentTimeMillis() - lastSystemUpdateTime > 2000) {
            lastSystemUpdateTime = System.currentTimeMillis();
            NotificationServiceManager manager = notificationServiceManager;
            if (manager != null) {
                manager.newOSUpdateNotification(text, sbn);
            }
        }
    }

    private void processSOSNotification(String text, StatusBarNotification sbn) {
        // Same 2000 ms debounce as for updates, tracked with its own timestamp.
        if (System.currentTimeMillis() - lastSOStime > 2000) {
            lastSOStime = System.currentTimeMillis();
            NotificationServiceManager manager = notificationServiceManager;
            if (manager != null) {
                manager.newSOSNotification(text, sbn);
            }
        }
    }

    /**
     * The first source is always used and sets the flag. The second source is used only while the
     * first has never produced a reading.
     */
    private void processWeatherNotifications(String title, String packageName, Notification mNotification) {
        if (packageName.contains("myradar") && title.contains("°")) {
            processWeatherStep2(mNotification);
            lastWeatherWasMyRadar = true;
        } else if (packageName.contains("com.google.android.googlequicksearchbox")) {
            if (title.contains("°") && !lastWeatherWasMyRadar) {
                processWeatherStep2(mNotification);
            }
        }
    }

    /**
     * Sends the text before the first comma of the title, with the large icon, as the weather
     * reading. The icon is loaded only on API 23 and above, so on older versions nothing is
     * forwarded.
     */
    private void processWeatherStep2(Notification mNotification) {
        Bundle extras = mNotification.extras;

        if (mNotification.extras != null) {
            Drawable largeIconDrawable = null;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // If the extra holds something other than an Icon, the cast throws and the
                    // exception is logged, leaving the drawable null so nothing is sent.
                    Icon largeIcon = (Icon) extras.get(Notification.EXTRA_LARGE_ICON);
                    if (largeIcon != null) {
                        largeIconDrawable = largeIcon.loadDrawable(this);
                    }
                }
            } catch (Exception e) {
                Log.v("DMD2", e.toString());
            }
            if (extras.containsKey(Notification.EXTRA_TITLE)) {
                if (extras.getCharSequence(Notification.EXTRA_TITLE) != null) {
                    String notificationTitle = extras.getCharSequence(Notification.EXTRA_TITLE, "").toString();
                    // For example, "21°, Cloudy" becomes "21°".
                    if (notificationTitle.contains(",")) {
                        notificationTitle = notificationTitle.split(",")[0];
                    }

                    if (largeIconDrawable != null && notificationTitle != null) {
                        NotificationServiceManager manager = notificationServiceManager;
                        if (manager != null) {
                            manager.newWeatherNotification(notificationTitle, largeIconDrawable);
                        }
                    }
                }
            }
        }
    }

    /**
     * Fallback used only while no session controller is registered. It takes title and artist from
     * the notification text, the cover from the first active session's album art or else the
     * notification's large icon, and the package and app icon from the notification. The manager
     * is notified when something changed. Any exception ends the pass silently.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void processMediaNotification(StatusBarNotification sbn, Bundle extras) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (controller == null && extras != null) {
                try {
                    MediaMetadata mMetadata;

                    boolean needsNotify = false;

                    if (extras.containsKey(Notification.EXTRA_TITLE)) {
                        if (extras.getCharSequence(Notification.EXTRA_TITLE) != null) {
                            if (!extras.getCharSequence(Notification.EXTRA_TITLE, "")
                                    .toString().isEmpty()) {
                                // needsNotify is set only when the new value differs from the
                                // stored one or the stored one is null.
                                if (MEDIA_PLAYING_TITLE == null || !extras.getCharSequence(Notification.EXTRA_TITLE, "")
                                        .toString().equals(MEDIA_PLAYING_TITLE)) {
                                    MEDIA_PLAYING_TITLE = extras.getCharSequence(Notification.EXTRA_TITLE, "")
                                            .toString();
                                    needsNotify = true;
                                }
                            }
                        }
                    }

                    if (extras.containsKey(Notification.EXTRA_TEXT)) {
                        if (extras.getCharSequence(Notification.EXTRA_TEXT) != null) {
                            if (!extras.getCharSequence(Notification.EXTRA_TEXT, "")
                                    .toString().isEmpty()) {
                                if (MEDIA_PLAYING_ARTIST == null || !extras.getCharSequence(Notification.EXTRA_TEXT, "")
                                        .toString().equals(MEDIA_PLAYING_ARTIST)) {
                                    MEDIA_PLAYING_ARTIST = extras.getCharSequence(Notification.EXTRA_TEXT, "")
                                            .toString();
                                    needsNotify = true;
                                }
                            }
                        }
                    }

                    Drawable albumArt = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Uses the first session in the active list, whichever app owns it, which
                        // may not be the app that posted this notification.
                        if (!mediaSessionManager.getActiveSessions(MediaSessionListener).isEmpty()) {
                            try {
                                MediaController controller = mediaSessionManager.getActiveSessions(MediaSessionListener).get(0);
                                mMetadata = controller.getMetadata();
                                if (mMetadata != null) {
                                    Bitmap albumArtBitmap = mMetadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
                                    if (albumArtBitmap != null) {
                                        albumArt = new BitmapDrawable(getResources(), albumArtBitmap);
                                    }
                                }
                            } catch (Exception e) {
                                Log.v("AlbumArtRetrieve", e.toString());
                            }
                        }
                    }

                    if (albumArt == null) {
                        if (extras.containsKey(Notification.EXTRA_LARGE_ICON)) {
                            if (extras.get(Notification.EXTRA_LARGE_ICON) != null) {
                                try {
                                    Icon largeIcon = (Icon) extras.get(Notification.EXTRA_LARGE_ICON);
                                    // Falling back to the notification's large icon always refreshes the media display
                                    needsNotify = true;
                                    if (largeIcon != null) {
                                        MEDIA_PLAYING_ALBUM_COVER = largeIcon.loadDrawable(this);
                                    }
                                } catch (Exception e) {
                                    Log.v("DMD2", e.toString());
                                }
                            }
                        }
                    } else {
                        MEDIA_PLAYING_ALBUM_COVER = albumArt;
                    }

                    // Package and icon come from the notification, not from the session; an icon
                    // lookup failure keeps the previous icon.
                    MEDIA_PLAYING_PACKAGE_NAME = sbn.getPackageName();
                    try {
                        MEDIA_APP_ICON = getPackageManager().getApplicationIcon(MEDIA_PLAYING_PACKAGE_NAME);
                    } catch (Exception ignored) {
                    }

                    if (needsNotify) {
                        NotificationServiceManager manager = notificationServiceManager;
                        if (manager != null)
                            manager.newMediaNotification();
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Reads the first active session that has metadata, updates the static media fields and
     * notifies the manager if artist or title changed. It is called by the session-change
     * listener, 250 ms after the manager is set, and 500 ms after each metadata callback. Errors
     * are logged and end the pass.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void retrieveMediaSessionInfo() {
        try {
            boolean needsNotify = false;

            for (MediaController mediaController : mediaSessionManager.getActiveSessions(MediaSessionListener)) {

                MediaMetadata mMetadata = mediaController.getMetadata();
                if (mMetadata == null) {
                    continue;
                }

                // An unknown package makes getApplicationIcon throw. The outer catch logs it and
                // ends the pass before any notify.
                MEDIA_PLAYING_PACKAGE_NAME = mediaController.getPackageName();
                MEDIA_APP_ICON = getPackageManager().getApplicationIcon(MEDIA_PLAYING_PACKAGE_NAME);

                if (mMetadata.containsKey(MediaMetadata.METADATA_KEY_ARTIST)) {
                    if (MEDIA_PLAYING_ARTIST == null || !MEDIA_PLAYING_ARTIST.equals(mMetadata.getString(MediaMetadata.METADATA_KEY_ARTIST))) {
                        MEDIA_PLAYING_ARTIST = mMetadata.getString(MediaMetadata.METADATA_KEY_ARTIST);
                        needsNotify = true;
                    }
                }
                if (mMetadata.containsKey(MediaMetadata.METADATA_KEY_TITLE)) {
                    if (MEDIA_PLAYING_TITLE == null || !MEDIA_PLAYING_TITLE.equals(mMetadata.getString(MediaMetadata.METADATA_KEY_TITLE))) {
                        MEDIA_PLAYING_TITLE = mMetadata.getString(MediaMetadata.METADATA_KEY_TITLE);
                        needsNotify = true;
                    }
                }
                // Art is replaced whenever the key is present, but that alone does not set
                // needsNotify; the manager sees new art on the next title or artist change.
                if (mMetadata.containsKey(MediaMetadata.METADATA_KEY_ALBUM_ART)) {
                    MEDIA_PLAYING_ALBUM_COVER = new BitmapDrawable(getResources(), mMetadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART));
                }
                if(MEDIA_PLAYING_ARTIST != null && MEDIA_PLAYING_TITLE != null){
                    // The callback moves only when the session's package differs from the current
                    // controller's. A new session from the same package keeps the old controller
                    // object.
                    if(controller == null || !mediaController.getPackageName().equals(controller.getPackageName())){
                        if (controller != null) {
                            controller.unregisterCallback(callback);
                        }
                        controller = mediaController;
                        mediaController.registerCallback(callback, getServiceHandler());
                    }
                }

                // Only the first session that has metadata is used; sessions without metadata are
                // skipped.
                break;
            }
            if (needsNotify) {
                NotificationServiceManager manager = notificationServiceManager;
                if (manager != null)
                    manager.newMediaNotification();
            }
        } catch (Exception e) {
            Log.v("DMD2Logger", e.toString());
        }
    }

    /**
     * Builds a NotificationData from the title, the text with newlines flattened, the large icon
     * or a default, the app label and the content intent, then forwards it as a general
     * notification. Notifications with an empty title, or whose text contains "messages from" or
     * "new messages", are dropped.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void onNotificationNonMedia(StatusBarNotification sbn) {
        Notification mNotification = sbn.getNotification();
        Bundle extras = mNotification.extras;

        String notificationTitle = "";
        if (extras.getCharSequence(Notification.EXTRA_TITLE) != null) {
            if (!extras.getCharSequence(Notification.EXTRA_TITLE, "").toString().isEmpty()) {
                notificationTitle = extras.getCharSequence(Notification.EXTRA_TITLE, "")
                        .toString();
            }
        }

        String notificationMessage = "";
        if (extras.getCharSequence(Notification.EXTRA_TEXT) != null) {
            if (!extras.getCharSequence(Notification.EXTRA_TEXT, "").toString().isEmpty()) {
                notificationMessage = extras.getCharSequence(Notification.EXTRA_TEXT, "")
                        .toString();
            }
        }

        Drawable largeIconDrawable = null;
        // Large icons are read only on API 23 and above; on older versions the default icon is
        // always used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (extras.containsKey(Notification.EXTRA_LARGE_ICON)) {
                if (extras.get(Notification.EXTRA_LARGE_ICON) != null) {
                    try {
                        Icon largeIcon = (Icon) extras.get(Notification.EXTRA_LARGE_ICON);
                        if (largeIcon != null) {
                            largeIconDrawable = largeIcon.loadDrawable(this);
                        }
                    } catch (Exception e) {
                        Log.v("DMD2", e.toString());
                    }
                }
            }
        }
        // For example, a text of "3 new messages" is dropped even when the title is set.
        if (!notificationTitle.isEmpty() && !notificationMessage.contains("messages from") && !notificationMessage.contains("new messages")) {

            String package_name = sbn.getPackageName();
            String notificationApp;

            PendingIntent intent = null;
            try {
                intent = sbn.getNotification().contentIntent;
            } catch (Exception ignored) {
            }

            try {
                ApplicationInfo info = getPackageManager().getApplicationInfo(sbn.getPackageName(), 0);
                notificationApp = getPackageManager().getApplicationLabel(info).toString();
            } catch (Exception e) {
                // When the package lookup fails, the label is left empty instead of aborting the
                // notification.
                notificationApp = "";
            }

            if (largeIconDrawable == null) {
                largeIconDrawable = AppCompatResources.getDrawable(this, R.drawable.global_dialogs_notification_icon);
            }

            // "Hi\nthere" becomes "Hi there". The original sbn is kept so cancelFromManager can
            // cancel the system notification later, and the tag and post time come from it.
            NotificationData nd = new NotificationData(sbn, package_name, notificationApp, notificationTitle, notificationMessage.replace("\n", " "), largeIconDrawable, intent, sbn.getTag(), sbn.getPostTime());
            NotificationServiceManager manager = notificationServiceManager;
            if (manager != null) {
                manager.onNewGeneralNotification(nd);
            }

        }
    }

    /**
     * Gives direct access to the outer service instance; onBind never returns this binder.
     */
    public class NotificationBinder extends Binder {
        public NotificationService getService() {
            return NotificationService.this;
        }
    }

}
