/*
 * Drives the main screen's pop-up notification banner, the fall-alert (SOS) and update dialogs,
 * and the weather readout that reuses the memory slot of the status area. Local notifications
 * arrive through the listener callbacks. Mirrored and iOS-forwarded ones arrive as delimited
 * strings through newNotificationRemote and newNotificationiOS. processNotification fills a banner
 * on the main thread, and further arrivals wait in notificationList; they are shown one by one as
 * each banner is swiped away or dismissed by notificationTimer. pendingIntent, activeTag and
 * lastPackageName describe whichever banner is showing and are read when it is tapped. start()
 * registers with the notification service manager and starts the remote server, stop() undoes
 * both, and onDestroy() resets the held state.
 */
package com.renvaren.dmd2launcher.RootView;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2launcher.Dialogs.DMDDialog;
import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogOutput;
import com.renvaren.dmd2launcher.Menu.MenuEntry;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.RemoteNotifications.RemoteNotificationsManager;
import com.renvaren.dmd2launcher.Utility.NotificationListener.NotificationData;
import com.renvaren.dmd2launcher.Utility.NotificationListener.NotificationPopUpInterface;
import com.renvaren.dmd2launcher.Utils.Animate;
import com.renvaren.dmd2launcher.Utils.CheckInternetStatus;
import com.renvaren.dmd2launcher.Utils.Swipe.SwipeViewTouchListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;

import org.oscim.core.GeoPoint;

/**
 * Implements four listener interfaces, so the notification service manager can push pop-ups, SOS
 * alerts, update notices and weather into one object that owns the banner views found in the main
 * view root.
 */
@SuppressWarnings("FieldCanBeLocal")
public class NotificationManagerForMainActivity implements NotificationPopUpInterface, SOSNotificationListener, SystemUpdateListener, WeatherUpdateListener {

    /**
     * Supplies the views, handlers, preferences, dialog manager and worker execution used
     * throughout.
     */
    private final ModulesController modulesController;
    /**
     * Bound to the main looper and used only for the auto-dismiss timer, so
     * removeCallbacksAndMessages(null) on it cancels pending dismissals without touching the
     * controller's own main-thread handler.
     */
    private final Handler notificationHandler = new Handler(Looper.getMainLooper());
    private final ConstraintLayout notificationBox;
    private final AppCompatTextView notificationTitle, notificationText, notificationApp, memory_text;
    private final AppCompatImageView notificationIcon;
    /**
     * One shared Runnable instance, so removeCallbacks(notificationTimer) can find and drop an
     * earlier pending dismissal before a new one is posted; running it calls clearNotification.
     */
    private final Runnable notificationTimer = this::clearNotification;
    private AppCompatImageView memory_icon;
    /**
     * Banners waiting while another one is visible; the head at index 0 is shown next. Created
     * lazily by getNotificationList().
     */
    private List<NotificationData> notificationList;
    /**
     * Action of the banner currently shown, fired when it is tapped; null for remote, iOS and
     * alert banners, whose tap only clears the banner.
     */
    private PendingIntent pendingIntent;
    /**
     * Tag of the shown notification; the value "dmd_emergency_notification_service" makes a tap
     * open a dialog instead of sending the pending intent.
     */
    private String activeTag;
    private RemoteNotificationsManager remoteNotificationsManager;
    /**
     * Creates the manager on the first call and returns the same instance afterwards; stop()
     * checks the field directly, so it never creates one just to stop it.
     */
    public RemoteNotificationsManager getRemoteNotificationsManager()
    {
        if (remoteNotificationsManager==null)
        {
            remoteNotificationsManager = new RemoteNotificationsManager();
        }
        return remoteNotificationsManager;
    }
    //Remote Notification
    String lastNotificationMirrorTitle = "";
    /**
     * Title, text, package and arrival time of the last mirrored notification that was accepted;
     * newNotificationRemote compares against them to drop repeats arriving within 2000 ms.
     */
    String lastNotificationMirrorText = "";
    String lastNotificationMirrorApp= "";
    long lastNotificationMirrorTime = 0;


    /**
     * Package of the shown banner, used to open its app when its pending intent turns out to be
     * cancelled.
     */
    private String lastPackageName = "";
    private DMDDialog alertDialog = null;
    /**
     * SOS state: inSOSmode is set when an alert dialog is raised, and inSOSgotCoords once an alert
     * carried a parsable location. While both are true, further SOS notifications are cancelled
     * without a dialog. cancelSOS() and the ignore or SMS dialog choices reset them.
     */
    private boolean inSOSmode = false;
    private boolean inSOSgotCoords = false;
    private DMDDialog sosDialog = null;
    /**
     * Update notices that notifyUpdate held back instead of showing as a dialog, with their
     * notifications; exposed through the getters below.
     */
    private String textConfiguration = null;
    private StatusBarNotification mNotificationConfiguration = null;
    private String textSystem = null;
    private StatusBarNotification mNotificationSystem = null;
    private DMDDialog updateConfigurationDialog = null;
    private DMDDialog updateSystemDialog = null;
    /**
     * Set once a weather text has been handled; read through isWeatherSet() and cleared by
     * onDestroy().
     */
    private boolean weatherSet = false;
    /**
     * Latest weather task, kept so that a newer weather update can cancel it if it has neither
     * started nor finished.
     */
    private Future<?> notifyWeather = null;

    /**
     * Looks up the banner and memory-slot views once from the main view root. They are final, so a
     * view missing at this point stays null for the object's lifetime, which the null checks
     * elsewhere allow for. The context passed here is the one later used to launch apps from a
     * tapped banner.
     */
    public NotificationManagerForMainActivity(ModulesController modulesController, Context activity) {
        this.modulesController = modulesController;
        notificationBox = modulesController.getMainViewRoot().findViewById(R.id.notification_content);
        notificationTitle = modulesController.getMainViewRoot().findViewById(R.id.notification_title_text);
        notificationText = modulesController.getMainViewRoot().findViewById(R.id.notification_text_lines);
        notificationApp = modulesController.getMainViewRoot().findViewById(R.id.notification_text_app_name);
        notificationIcon = modulesController.getMainViewRoot().findViewById(R.id.notification_icon_drawable);
        memory_text = modulesController.getMainViewRoot().findViewById(R.id.memory_text);
        memory_icon = modulesController.getMainViewRoot().findViewById(R.id.memory_icon);

        // Either swipe direction asks for the next waiting banner and hides the swiped one at
        // once, rather than animating it out.
        SwipeViewTouchListener swipeViewTouchListener = new SwipeViewTouchListener(notificationBox, new SwipeViewTouchListener.OnSwipeCallback() {
            @Override
            public void onSwipeLeft(View view) {
                showNextNotification();
                view.setVisibility(View.GONE);
            }

            @Override
            public void onSwipeRight(View view) {
                showNextNotification();
                view.setVisibility(View.GONE);
            }
        }, false,false);
        // Listeners are attached through the main-thread handler, since Android views are touched
        // from the UI thread; a tap goes to launchNotificationActivity with the constructor's
        // context.
        modulesController.getMainThreadHandler().post(() -> {
            notificationBox.setOnTouchListener(swipeViewTouchListener);
            notificationBox.setOnClickListener(view -> launchNotificationActivity(activity));
        });

    }
    /**
     * Registers this object for weather, pop-up, SOS and update callbacks, then starts the remote
     * notifications server with this object passed to it.
     */
    public void start()
    {
        Log.v("DMD2","iPhoneConnect - on Start");
        modulesController.getNotificationServiceManager().addWeatherListener(this);
        modulesController.getNotificationServiceManager().addNotificationPopUpListener(this);
        modulesController.getNotificationServiceManager().addSOSListener(this);
        modulesController.getNotificationServiceManager().addOSUpdateListener(this);
        getRemoteNotificationsManager().startServer(modulesController,this);
    }
    /**
     * Counterpart of start(): unregisters the four listeners and drops any pending dismissal. The
     * server is stopped only if the manager was ever created.
     */
    public void stop() {
        modulesController.getNotificationServiceManager().removeNotificationPopUpListener(this);
        modulesController.getNotificationServiceManager().removeSOSListener(this);
        modulesController.getNotificationServiceManager().removeOSUpdateListener(this);
        modulesController.getNotificationServiceManager().removeWeatherListener(this);
        notificationHandler.removeCallbacks(notificationTimer);
        notificationHandler.removeCallbacksAndMessages(null);
        if (remoteNotificationsManager!=null)
        {
            getRemoteNotificationsManager().stopServer();
        }
    }

    /**
     * Handles a mirrored notification string of the form title!@&text!@&package; any other part
     * count is ignored. For example, "Hi!@&See you!@&com.example.chat" becomes title "Mirror: Hi",
     * text "See you" and package "com.example.chat".
     */
    public void newNotificationRemote(String fullText)
    {
        // Parsing and the app lookup run through runMultiThread; view changes are posted to the
        // main-thread handler.
        modulesController.runMultiThread(() -> {
            boolean newNotification = false;
            String[] remoteNotification = fullText.split("!@&");
            if (remoteNotification.length == 3) {
                remoteNotification[0] = "Mirror: "+remoteNotification[0];
                // Spaces are stripped from the package, because it is later matched against
                // installed package names with exact equality.
                remoteNotification[2] = remoteNotification[2].replace(" ","");
                // A repeat is dropped only if title, text and package all match the last accepted
                // one and it arrived within 2000 ms. A change in any field, or a gap over 2000 ms,
                // accepts it again and refreshes the stored values.
                if (!remoteNotification[0].equals(lastNotificationMirrorTitle) || !remoteNotification[1].equals(lastNotificationMirrorText) ||
                        !remoteNotification[2].equals(lastNotificationMirrorApp) || System.currentTimeMillis() - lastNotificationMirrorTime > 2000) {
                    newNotification = true;
                    lastNotificationMirrorTitle = remoteNotification[0];
                    lastNotificationMirrorText = remoteNotification[1];
                    lastNotificationMirrorApp = remoteNotification[2];
                    lastNotificationMirrorTime = System.currentTimeMillis();
                }
                if (newNotification) {
                    notificationHandler.removeCallbacks(notificationTimer);
                    // Remote banners get twice the configured dismiss delay, and any earlier
                    // dismissal is dropped first so only one timer is pending; a setting of 5000
                    // gives a 10000 ms delay.
                    notificationHandler.postDelayed(notificationTimer, modulesController.getPreferencesHelper().getNotificationDismissMode() * 2L);
                    // Remote banners carry no action or tag, so a later tap only clears the
                    // banner.
                    pendingIntent = null;
                    activeTag = null;
                    // A visible banner is slid out first; its empty end callback means the queue
                    // is not advanced from here.
                    if (notificationBox != null && notificationBox.getVisibility() == View.VISIBLE) {
                        modulesController.getMainThreadHandler().post(() -> Animate.viewSlideOutLeftCallback(notificationBox, () -> {
                        }));
                    }

                    //parse app
                    String appName = lastNotificationMirrorApp;
                    // Defaults to the phone icon and the raw package name; the loop below swaps in
                    // the installed app's label and icon on the first exact package match.
                    Drawable appIcon = AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.android_phone_icon);
                    if (!modulesController.getApps().getAppsList().isEmpty()) {
                        for (int i = 0; i < modulesController.getApps().getAppsList().size(); i++) {
                            if (modulesController.getApps().getAppsList().get(i).getPackageName().equals(lastNotificationMirrorApp)) {
                                appName = modulesController.getApps().getAppsList().get(i).getLabel();
                                appIcon = modulesController.getApps().getAppsList().get(i).getIcon();
                                break;
                            }
                        }
                    }


                    // The notification is handed to the notification service manager rather than
                    // filled into the banner here.
                    NotificationData notificationData = new NotificationData(null, "Remote Notification", appName,
                            lastNotificationMirrorTitle, lastNotificationMirrorText,
                            appIcon, null, null, System.currentTimeMillis());



                    modulesController.getNotificationServiceManager().addRemoteNotification(notificationData);
                    // 150 ms later, a blue warning blink runs if the remote-blink preference is
                    // on.
                    modulesController.getMainThreadHandler().postDelayed(()->{
                        if (modulesController.getPreferencesHelper().getNotificationRemoteBlink())
                        {
                            modulesController.getViewModel().doAction("show_warning_blink_blue");
                        }
                    },150);
                }
            }
        });
    }

    /**
     * Handles an iOS-forwarded string title!@&message!@&category!@&extra. Only exactly four parts
     * are accepted, and the fourth is never read. With the calls-only preference on, every
     * category except INCOMING_CALL is dropped.
     */
    public void newNotificationiOS(String fullText)
    {
        modulesController.runMultiThread(() -> {

            String[] remoteNotification = fullText.split("!@&");
            if (remoteNotification.length == 4)
            {
                if (!modulesController.getPreferencesHelper().getIOSCallsOnly() || remoteNotification[2].equals("INCOMING_CALL"))
                {
                    notificationHandler.removeCallbacks(notificationTimer);
                    notificationHandler.postDelayed(notificationTimer,modulesController.getPreferencesHelper().getNotificationDismissMode()*2L);
                    pendingIntent = null;
                    activeTag = null;
                    if (notificationBox!=null && notificationBox.getVisibility()==View.VISIBLE)
                    {
                        modulesController.getMainThreadHandler().post(()->{
                            Animate.viewSlideOutLeftCallback(notificationBox,()->{
                                //Do Nothing
                            });
                        });
                    }


                    //parse app

                    Drawable appIcon = AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.iphone_icon);

                    // The category picks the icon. Both call categories use the phone icon, the
                    // listed categories have their own, and anything else keeps the iPhone icon.
                    // For example, "Lunch!@&Noon!@&SCHEDULE!@&x" shows the calendar icon.
                    if (remoteNotification[2].equals("INCOMING_CALL") || remoteNotification[2].equals("MISSED_CALL"))
                    {
                        appIcon = AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.global_icon_phone);

                    }else if (remoteNotification[2].equals("EMAIL"))
                    {
                        appIcon = AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.email_notification_icon);
                    }else  if (remoteNotification[2].equals("NEWS"))
                    {
                        appIcon = AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.news_notification_icon);
                    }else  if (remoteNotification[2].equals("SOCIAL"))
                    {
                        appIcon = AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.social_notification_icon);
                    }else  if (remoteNotification[2].equals("SCHEDULE"))
                    {
                        appIcon = AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.calendar_notification_icon);
                    }else  if (remoteNotification[2].equals("LOCATION"))
                    {
                        appIcon = AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.location_notification_icon);
                    }else  if (remoteNotification[2].equals("ENTERTAINMENT"))
                    {
                        appIcon = AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.play_notification_icon);
                    }

                    // The app name is fixed to "iOS Forward"; title and message come from parts 0
                    // and 1.
                    NotificationData notificationData = new NotificationData(null,"Remote Notification","iOS Forward",remoteNotification[0],remoteNotification[1],appIcon,null,null,System.currentTimeMillis());



                    modulesController.getNotificationServiceManager().addRemoteNotification(notificationData);
                    modulesController.getMainThreadHandler().postDelayed(()->{
                        if (modulesController.getPreferencesHelper().getNotificationRemoteBlink())
                        {
                            modulesController.getViewModel().doAction("show_warning_blink_blue");
                        }
                    },150);


                }

            }

        });
    }

    /**
     * Creates the queue on first use, so callers never see null.
     */
    private List<NotificationData> getNotificationList() {
        if (notificationList == null) {
            notificationList = new ArrayList<>();
        }
        return notificationList;
    }

    /**
     * Shows an incoming notification at once when no banner is visible. Otherwise it is queued,
     * and one the list already holds by equals() is skipped. Nothing happens when notifications
     * are turned off in preferences or any banner view is missing.
     */
    @Override
    public void newNotification(NotificationData notificationData) {
        modulesController.runSingleThread(() -> {
            //Remove Actions
            if (notificationBox == null || notificationBox.getVisibility() != View.VISIBLE) {
                pendingIntent = null;
                activeTag = null;
            }

            if (modulesController.getPreferencesHelper().getNotificationsState() && notificationBox != null && notificationTitle != null && notificationText != null && notificationApp != null && notificationIcon != null) {
                //All Ok run

                if (notificationBox.getVisibility() != View.VISIBLE) {
                    processNotification(notificationData);
                } else {
                    if (!getNotificationList().contains(notificationData)) {
                        getNotificationList().add(notificationData);
                    }
                }
            }
        });
    }

    /**
     * Drops a notification from the waiting queue once it is removed; a banner already on screen
     * is left as it is.
     */
    @Override
    public void notificationRemoved(NotificationData notificationData) {
        modulesController.runSingleThread(() -> {
            if (modulesController.getPreferencesHelper().getNotificationsState() && notificationBox != null && notificationTitle != null && notificationText != null && notificationApp != null && notificationIcon != null) {
                //All Ok run
                getNotificationList().remove(notificationData);
            }
        });
    }

    /**
     * Fills the banner on the main thread and records its action, tag and package for a later tap.
     * A dismiss mode of 0 posts no timer, so the banner stays until something else clears it. Any
     * other value is used as the delay in milliseconds and replaces any earlier pending dismissal.
     */
    public void processNotification(NotificationData notificationData) {

        modulesController.getMainThreadHandler().post(() -> {
            notificationBox.setBackgroundResource(R.drawable.main_notification_background);
            pendingIntent = notificationData.getPendingIntent();
            activeTag = notificationData.getTag();
            notificationIcon.setImageDrawable(notificationData.getNotificationIcon());
            lastPackageName = notificationData.getPackageName();
            notificationTitle.setText(notificationData.getNotificationTitle());
            notificationText.setText(notificationData.getNotificationMessage());
            notificationApp.setText(notificationData.getAppName());
            if (modulesController.getPreferencesHelper().getNotificationDismissMode() != 0) {
                notificationHandler.removeCallbacks(notificationTimer);
                notificationHandler.postDelayed(notificationTimer, modulesController.getPreferencesHelper().getNotificationDismissMode());
            }
            Animate.viewSlideInLeft2(notificationBox);

        });
    }

    /**
     * Shows the head of the queue; an empty queue does nothing, so the banner slot stays empty
     * after the last one.
     */
    public void showNextNotification() {
        modulesController.runSingleThread(() -> {
            if (!getNotificationList().isEmpty()) {
                processNotification(getNotificationList().get(0));
                // processNotification reads the element from its captured reference when the
                // posted work runs, so removing it from the list here does not affect that banner.
                getNotificationList().remove(0);
            }
        });
    }

    /**
     * Slides a visible banner out and, from the animation's end callback, shows the next queued
     * one, so each dismissal reveals the next waiting banner. A banner that is already hidden is
     * left alone, and the queue is not advanced.
     */
    public void clearNotification() {
        modulesController.runSingleThread(() -> {
            if (notificationBox != null) {
                Animate.animationEnd callback = this::showNextNotification;
                if (notificationBox.getVisibility() == View.VISIBLE) {
                    modulesController.getMainThreadHandler().post(()->{
                        Animate.viewSlideOutLeftCallback(notificationBox,callback);
                    });
                }
            }
        });
    }

    /**
     * Clears the banner, then acts on the tapped banner's recorded target. The emergency tag opens
     * a one-button dialog repeating the banner's title, text and icon. Otherwise a recorded
     * pending intent is sent, and with neither the tap only clears the banner.
     */
    public void launchNotificationActivity(Context activity) {
        modulesController.runMultiThread(()->{
            clearNotification();
            if (activeTag!=null && activeTag.equals("dmd_emergency_notification_service"))
            {
                modulesController.getMainThreadHandler().post(()->{
                    // Any earlier emergency dialog is closed first, so only one is open; its
                    // single button just closes it.
                    if (alertDialog != null) {
                        alertDialog.close();
                        alertDialog = null;
                    }
                    dialogOutput callback = choice -> {
                        if (alertDialog != null) {
                            alertDialog.close();
                            alertDialog = null;
                        }
                    };
                    alertDialog = modulesController.getDialogManager().oneButtonDialog(callback, notificationTitle.getText().toString(),
                            notificationText.getText().toString(), modulesController.getContext().getString(R.string.close), notificationIcon.getDrawable(), true);
                });

            } else if (pendingIntent != null) {
                try {
                    pendingIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled pending intent falls back to opening the app of lastPackageName;
                    // nothing happens if that package has no launch intent.
                    Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(lastPackageName);
                    if (launchIntent != null) {
                        activity.startActivity(launchIntent);
                    }
                }
            }
        });
    }


    /**
     * Shows a one-off banner from a drawable resource id. It returns true straight away, before
     * the work runs, so the value says nothing about whether the banner appeared. Type "alert"
     * picks the alert background, and any other value picks the normal one.
     */
    public boolean showNotificationAlert(String type, int icon, String title, String message, String appName) {
        modulesController.runMultiThread(()-> {

            // Uses the configured dismiss delay as it is, not doubled. The action and tag are
            // cleared, so tapping this banner only clears it.
            notificationHandler.removeCallbacks(notificationTimer);
            notificationHandler.postDelayed(notificationTimer, modulesController.getPreferencesHelper().getNotificationDismissMode());
            pendingIntent = null;
            activeTag = null;

            if (notificationBox!=null && notificationBox.getVisibility()==View.VISIBLE)
            {
                modulesController.getMainThreadHandler().post(()->{
                    Animate.viewSlideOutLeftCallback(notificationBox,()->{
                        //Do Nothing
                    });
                });
            }
            // The 150 ms delay puts the new content after the slide-out posted just above, before
            // the banner slides back in.
            modulesController.getMainThreadHandler().postDelayed(() -> {
                {
                    if (notificationBox!=null)
                    {
                        if (type.equals("alert")) {
                            notificationBox.setBackgroundResource(R.drawable.main_notification_background_alert);
                        } else {
                            notificationBox.setBackgroundResource(R.drawable.main_notification_background);
                        }


                        notificationIcon.setImageResource(icon);
                        notificationTitle.setText(title);
                        notificationText.setText(message);
                        notificationApp.setText(appName);
                        Animate.viewSlideInLeft2(notificationBox);
                    }
                }
            }, 150);
        });
        return true;
    }

    /**
     * Resets both SOS flags, so the next SOS notification raises a dialog again.
     */
    public void cancelSOS() {
        inSOSmode = false;
        inSOSgotCoords = false;
    }

    /**
     * Fall-alert handler. While a located SOS is in progress, further alerts are cancelled.
     * Otherwise the alert text loses its FALL-ALERT! prefix, a location link is turned into
     * coordinates where possible, and a two-button dialog replaces any open one.
     */
    @Override
    public void notifySOS(String text, StatusBarNotification notification) {
        modulesController.runMultiThread(()-> {
            if (inSOSmode && inSOSgotCoords) {
                modulesController.getNotificationServiceManager().cancelNotification(notification);
            } else {
                inSOSmode = true;
                // Both forms of the prefix are removed, with and without the trailing space.
                String alertText = text.replace("FALL-ALERT! ", "");
                alertText = alertText.replace("FALL-ALERT!", "");
                boolean coords = false;
                GeoPoint coordinates = null;
                if (alertText.contains("https://")) {
                    try {
                        String tempText = "h" + alertText.substring(alertText.lastIndexOf("https://") + 1);
                        Log.v("DMDDataUsage", "Connection 38");
                        String[] coordsS = tempText.replace("https://maps.google.com/?q=", "").replace(" ", "").split(",");
                        // The link is replaced by a space, and the coordinates are appended with
                        // four decimals in US locale, so the example ends as "Help
                        // 12.5000,3.2500".
                        alertText = alertText.replace(tempText, " ");
                        double lat = Double.parseDouble(coordsS[0]);
                        double lon = Double.parseDouble(coordsS[1]);
                        alertText = alertText + String.format(Locale.US, "%.4f", lat) + "," + String.format(Locale.US, "%.4f", lon);
                        coordinates = new GeoPoint(lat, lon);
                        coords = true;

                    } catch (Exception e) {
                        //Do nothing
                    }
                    // A failure anywhere in the parse, such as no comma or a non-numeric part, is
                    // swallowed and leaves coords false and coordinates null, so the dialog offers
                    // the SMS button.
                    if (coords) {
                        // The first located alert closes a dialog raised by an earlier unlocated
                        // one.
                        if (!inSOSgotCoords)
                        {
                            if (sosDialog!=null)
                            {
                                modulesController.getMainThreadHandler().post(()->{
                                    sosDialog.close();
                                    sosDialog = null;
                                });
                            }
                        }
                        // From here on, new SOS notifications are cancelled until the flags are
                        // reset.
                        inSOSgotCoords = true;

                    }
                }
                // The fall_alert_message string heads the dialog text, with the processed alert
                // text on the next line.
                final String outText = modulesController.getContext().getString(R.string.fall_alert_message) + "\n" + alertText;
                GeoPoint finalCoordinates = coordinates;
                modulesController.getMainThreadHandler().post(()->{
                    if (sosDialog != null) {
                        sosDialog.close();
                        sosDialog = null;
                    }

                    // The positive button reads "show on map" only when coordinates were parsed,
                    // otherwise "open SMS". The callback tells them apart by comparing the chosen
                    // label with these same strings.
                    dialogOutput callback = getDialogOutput(notification, finalCoordinates);
                    String buttonPosText = modulesController.getContext().getResources().getString(R.string.fall_alert_show_on_map);
                    if (finalCoordinates == null) {
                        buttonPosText = modulesController.getContext().getResources().getString(R.string.fall_alert_open_sms);

                    }

                    sosDialog = modulesController.getDialogManager().twoButtonDialog(callback,
                            modulesController.getContext().getString(R.string.fall_alert_title), outText, buttonPosText,
                            modulesController.getContext().getString(R.string.fall_alert_ignore), AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.global_icon_warning), true);


                });


            }
        });
    }

    /**
     * Builds the SOS dialog callback. "Show on map" cancels the notification and opens the map at
     * the coordinates, but only while inSOSgotCoords is set, and it keeps SOS mode on so later
     * alerts are still cancelled. "Open SMS" clears SOS mode and sends the notification's content
     * intent; the notification is cancelled only if sending succeeds. Any other choice cancels the
     * notification and clears SOS mode.
     */
    @NonNull
    private dialogOutput getDialogOutput(StatusBarNotification notification, GeoPoint finalCoordinates) {
        return choice -> {
            if (sosDialog != null) {
                sosDialog.close();
                sosDialog = null;
            }
            if (choice.equals(modulesController.getContext().getString(R.string.fall_alert_show_on_map))) {
                if (inSOSgotCoords) {
                    modulesController.getNotificationServiceManager().cancelNotification(notification);
                    modulesController.getMenu().menuGoToView(MenuEntry.menuViewType.map);
                    modulesController.getMap().startSOSatLocation(finalCoordinates);
                }


            } else if (choice.equals(modulesController.getContext().getString(R.string.fall_alert_open_sms))) {
                inSOSgotCoords = false;
                inSOSmode = false;
                try {
                    notification.getNotification().contentIntent.send();
                    modulesController.getNotificationServiceManager().cancelNotification(notification);
                } catch (Exception e) {
                    //Do Nothing
                }
            } else {
                modulesController.getNotificationServiceManager().cancelNotification(notification);
                inSOSmode = false;
                inSOSgotCoords = false;
            }
        };
    }

    /**
     * These getters return the most recent update notices that notifyUpdate held back; each is
     * null until one has been held.
     */
    public String getTextConfiguration() {
        return textConfiguration;
    }

    public StatusBarNotification getNotificationConfiguration() {
        return mNotificationConfiguration;
    }

    public String getTextSystem() {
        return textSystem;
    }

    public StatusBarNotification getNotificationSystem() {
        return mNotificationSystem;
    }

    /**
     * Update notice handler. An automatic notice is held back in the fields above, not shown, when
     * the last "later" was at most 84000000 / 60 = 1,400,000 ms (about 23 minutes) ago, when auto
     * updates are off, or when the network check fails. Manual notices always get a dialog. Text
     * containing "configuration" or "Configuration" takes the configuration branch; anything else
     * takes the system branch.
     */
    @Override
    public void notifyUpdate(String text, StatusBarNotification notification, boolean manual) {
        modulesController.runMultiThread(()-> {
            // With the wifi-only preference on, only a wifi connection counts; otherwise any
            // connection does.
            boolean internetOk = false;
            if (modulesController.getPreferencesHelper().getCheckUpdateWifi()) {
                if (CheckInternetStatus.isConnectedWifi(modulesController.getContext())) {
                    internetOk = true;
                }
            } else {
                if (CheckInternetStatus.isConnected(modulesController.getContext())) {
                    internetOk = true;
                }
            }
            if (text.contains("configuration") || text.contains("Configuration")) {
                // Both branches read the same "systemUpdateNotif" time, and both dialogs' "later"
                // choice writes it, so postponing either kind postpones both. With no stored
                // value, the default 0 makes the gap huge, so the time condition does not hold the
                // notice back.
                if (!manual && (System.currentTimeMillis() - modulesController.getPreferencesHelper().getPreferencesProfile().getLong("systemUpdateNotif", 0) <= (84000000 / 60) || !modulesController.getPreferencesHelper().getAutoUpdates() || !internetOk)) {
                    textConfiguration = text;
                    mNotificationConfiguration = notification;
                } else {
                    modulesController.getMainThreadHandler().post(() -> {
                        // An open dialog of the same kind is closed first, so only one is shown.
                        if (updateConfigurationDialog != null) {
                            updateConfigurationDialog.close();
                            updateConfigurationDialog =null;
                        }

                        dialogOutput callback = getDialogOutput(notification);
                        updateConfigurationDialog = modulesController.getDialogManager().twoButtonDialog(callback,
                                modulesController.getContext().getString(R.string.dmd_device_update_dialog_title),
                                modulesController.getContext().getString(R.string.dmd_device_update_configuration_dialog_message),
                                modulesController.getContext().getString(R.string.update), modulesController.getContext().getString(R.string.later),
                                AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.global_icon_update), true);

                    });

                }

            } else {
                if (!manual && (System.currentTimeMillis() - modulesController.getPreferencesHelper().getPreferencesProfile().getLong("systemUpdateNotif", 0) <= (84000000 / 60) || !modulesController.getPreferencesHelper().getAutoUpdates() || !internetOk)) {
                    textSystem = text;
                    mNotificationSystem = notification;
                } else {
                    modulesController.getMainThreadHandler().post(() -> {
                        if (updateSystemDialog != null) {
                            updateSystemDialog.close();
                            updateSystemDialog =null;
                        }

                        dialogOutput callback = getOutputSystem(notification);

                        updateSystemDialog = modulesController.getDialogManager().twoButtonDialog(callback,
                                modulesController.getContext().getString(R.string.dmd_device_update_dialog_title), modulesController.getContext().getString(R.string.dmd_device_update_system_dialog_message),
                                modulesController.getContext().getString(R.string.update), modulesController.getContext().getString(R.string.later),
                                AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.global_icon_update), true);

                    });

                }
            }
        });

    }
    /**
     * "Update" sends the notification's content intent, and any failure is ignored. "Later" stores
     * the current time under "systemUpdateNotif", which defers automatic notices of both kinds for
     * the window checked in notifyUpdate.
     */
    @NonNull
    private dialogOutput getOutputSystem(StatusBarNotification notification) {
        return choice -> {

            if (updateSystemDialog != null) {
                updateSystemDialog.close();
                updateSystemDialog = null;
            }

            if (choice.equals(modulesController.getContext().getString(R.string.update))) {
                try {
                    notification.getNotification().contentIntent.send();
                } catch (Exception e) {
                    //Do Nothing
                }
            } else if (choice.equals(modulesController.getContext().getString(R.string.later))) {
                modulesController.getPreferencesHelper().getPreferencesProfile().edit().putLong("systemUpdateNotif", System.currentTimeMillis()).apply();
            }
        };
    }

    /**
     * Same choices as getOutputSystem, but it closes and clears the configuration dialog field.
     */
    @NonNull
    private dialogOutput getDialogOutput(StatusBarNotification notification) {
        return choice -> {

            if (updateConfigurationDialog != null) {
                updateConfigurationDialog.close();
                updateConfigurationDialog = null;
            }

            if (choice.equals(modulesController.getContext().getString(R.string.update))) {
                try {
                    notification.getNotification().contentIntent.send();
                } catch (Exception e) {
                    //Do Nothing
                }

            } else if (choice.equals(modulesController.getContext().getString(R.string.later))) {
                modulesController.getPreferencesHelper().getPreferencesProfile().edit().putLong("systemUpdateNotif", System.currentTimeMillis()).apply();
            }
        };
    }

    public boolean isWeatherSet() {
        return weatherSet;
    }

    /**
     * Shows weather in the memory slot of the status area. A previous task still pending is
     * cancelled without interrupting one that is already running, and only the new Future is kept.
     */
    @Override
    public void notifyWeather(final String text, Drawable bigIcon) {
       if (notifyWeather!=null && !notifyWeather.isCancelled() && !notifyWeather.isDone())
       {
           notifyWeather.cancel(false);
       }

       notifyWeather = modulesController.runMultiThread(()-> {

            // Empty or null weather text leaves the slot and weatherSet untouched.
            if (text == null || text.isEmpty())
            {
                return;
            }
            // When the tpms_show_on_status_bar preference is on and tpms_replace_element is
            // "memory", weather is skipped and the slot is left to that element.
            if (modulesController.getPreferencesHelper().getPreferencesProfile().getBoolean("tpms_show_on_status_bar", false))
            {
                if (modulesController.getPreferencesHelper().getPreferencesProfile().getString("tpms_replace_element", "connection").equals("memory"))
                {
                    return;
                }
            }

            // textTemp is the text with "..." added when it has 14 or more characters. It is used
            // only to decide whether the label needs updating; the label receives text itself.
            String textTemp = text;
            if (text.length() >= 14) {
                textTemp = text + "...";
            }

            weatherSet = true;
            if (memory_text != null && !memory_text.getText().equals(textTemp)) {
                modulesController.getMainThreadHandler().post(() -> {
                    memory_text.setText(text);
                });

            }
            // The icon view is copied to a local, so the posted work keeps its reference even if
            // onDestroy later nulls memory_icon. The drawable is stored as the view's tag and
            // compared by equals(), so an unchanged icon is not set again.
            AppCompatImageView icon = memory_icon;
            if (icon != null && bigIcon != null) {

                if (icon.getTag()==null || !icon.getTag().equals(bigIcon)) {
                    modulesController.getMainThreadHandler().post(() -> {
                        icon.setTag(bigIcon);
                        icon.setImageDrawable(bigIcon);
                    });

                }
            }

       });

    }



    /**
     * Drops every pending callback on the dismissal handler; any Throwable is ignored so teardown
     * continues.
     */
    private void removeAllHandlerCallbacks() {
        try {
            notificationHandler.removeCallbacksAndMessages(null);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Cancels a task that has neither finished nor been cancelled, without interrupting it if it
     * is running.
     */
    private void cancelFuture(Future<?> future) {
        try {
            if (future != null && !future.isDone() && !future.isCancelled()) {
                future.cancel(false);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * The dialog instance is bound when dialog::close is evaluated, so callers can null their
     * field right afterwards and the posted close still reaches the dialog.
     */
    private void dismissDialogIfShowing(DMDDialog dialog) {
        if (dialog == null) {
            return;
        }
        try {
            modulesController.getMainThreadHandler().post(dialog::close);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Empties the banner views on the main thread; the banner's visibility is not changed.
     */
    private void clearNotificationBoxUi() {
        try {
            if (notificationBox == null) {
                return;
            }
            modulesController.getMainThreadHandler().post(() -> {
                try {
                    if (notificationIcon != null) {
                        notificationIcon.setImageDrawable(null);
                        notificationIcon.setTag(null);
                    }
                    if (notificationTitle != null) {
                        notificationTitle.setText(null);
                    }
                    if (notificationText != null) {
                        notificationText.setText(null);
                    }
                    if (notificationApp != null) {
                        notificationApp.setText(null);
                    }
                } catch (Throwable ignored) {
                }
            });
        } catch (Throwable ignored) {
        }
    }
    /**
     * Resets everything this object holds: pending dismissals, the weather task, the queue, all
     * four dialogs, the SOS flags, the banner and memory-slot views, and the recorded tap target.
     * Listener registrations and the remote server are handled by stop().
     */
    public void onDestroy() {
        removeAllHandlerCallbacks();

        cancelFuture(notifyWeather);

        try {
            if (notificationList!=null)
            {
                notificationList.clear();
            }
        } catch (Throwable ignored) {}

        dismissDialogIfShowing(alertDialog);
        alertDialog = null;

        dismissDialogIfShowing(sosDialog);
        sosDialog = null;

        dismissDialogIfShowing(updateConfigurationDialog);
        updateConfigurationDialog = null;

        dismissDialogIfShowing(updateSystemDialog);
        updateSystemDialog = null;


        inSOSmode = false;
        inSOSgotCoords = false;

        clearNotificationBoxUi();

        weatherSet = false;

        pendingIntent = null;
        activeTag = null;
        lastPackageName = "";
        mNotificationConfiguration = null;
        mNotificationSystem = null;
        // These views are also cleared directly, in addition to the posted clear above, and
        // memory_icon is nulled last. A later weather update then skips the icon, because the
        // reference it captures is null.
        notificationTitle.setText(null);
        notificationText.setText(null);
        notificationApp.setText(null);
        notificationIcon.setImageDrawable(null);
        memory_text.setText(null);
        memory_icon.setImageDrawable(null);
        memory_icon=null;


    }


}
