/*
 * Shows incoming notifications one at a time in a sliding banner and raises the fall-alert, update
 * and weather displays fed by the listener callbacks. Notifications are read from the head of the
 * notification service manager's pop-up queue and shown in notificationBox. The box is dismissed
 * by a swipe, a tap or a dismiss timer, and each of these leads back to processNotificationQueue
 * so the next queued item can appear. View changes are posted to the main thread, while queue
 * checks run through runInBackgroundQuickSingle. SOS and update state is kept in fields shared
 * between each callback and its dialog answer lambda, so every new alert closes the dialog of its
 * kind before opening another.
 */
package com.renvaren.dmd2launcher.Utility.NotificationListener;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2_dialogs.DMDDialog;
import com.renvaren.dmd2_dialogs.interfaces.dialogOutput;
import com.renvaren.dmd2_utils.Animate;
import com.renvaren.dmd2_utils.CheckInternetStatus;
import com.renvaren.dmd2launcher.Utils.Swipe.SwipeViewTouchListener;
import com.renvaren.dmd2launcher.Menu.MenuEntry;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;

import java.util.Locale;

import org.oscim.core.GeoPoint;

public class NotificationMainActivity implements NotificationInterface, SOSNotificationListener, SystemUpdateListener, WeatherUpdateListener{
    private final ModulesController modulesController;

    private final ConstraintLayout notificationBox;
    private final AppCompatTextView notificationTitle;
    private final AppCompatTextView notificationText;
    private final AppCompatTextView notificationApp;
    private final AppCompatImageView notificationIcon;
    private final AppCompatTextView memory_text;
    private final AppCompatImageView memory_icon;

    /**
     * Runs on the main looper and is used only for the auto-dismiss timer; stop() removes
     * everything it holds.
     */
    private final Handler notificationHandler=new Handler(Looper.getMainLooper());
    /**
     * Posted with the dismiss delay in setNotificationContent; when it runs the box slides out,
     * and the next queued notification is then pulled.
     */
    private final Runnable notificationTimer= this::clearNotification;

    /**
     * Target fired when the box is tapped. It is reset to null when a notification arrives while
     * the box is hidden, and by showNotificationAlert, so tapping an alert banner only dismisses
     * it.
     */
    private PendingIntent pendingIntent;
    /**
     * Used to build a launch intent when pendingIntent turns out to be cancelled.
     */
    private String packageName = "";
    /**
     * Tag of the notification on screen; processNotificationQueue compares the next queued tag
     * with it to decide whether to replace the visible content.
     */
    private String notificationTag;

    //SOS
    private boolean inSOSmode = false;
    /**
     * Set once an alert carried readable coordinates. While both SOS flags are true, further SOS
     * notifications are cancelled instead of shown, until cancelSOS or a dialog answer clears
     * them.
     */
    private boolean inSOSgotCoords = false;
    /**
     * Current fall-alert dialog; it is closed and replaced on each new alert, and closed again by
     * the answer handler.
     */
    private DMDDialog sosDialog = null;

    //System Update
    private String textConfiguration = null;
    /**
     * Kept together with its text when an update notice is held back, and exposed through the
     * getters below.
     */
    private StatusBarNotification mNotificationConfiguration = null;
    private String textSystem = null;
    private StatusBarNotification mNotificationSystem = null;

    /**
     * One dialog per update kind, so a new notice of one kind only replaces a dialog of that same
     * kind.
     */
    private DMDDialog updateConfigurationDialog = null;
    private DMDDialog updateSystemDialog = null;

    /**
     * Looks up every view once from the controller's main view root; later methods check several
     * of these views for null before using them.
     */
    public NotificationMainActivity(ModulesController notificationManager, Activity activity){

        modulesController = notificationManager;
        notificationBox = modulesController.getMainViewRoot().findViewById(R.id.notification_content);
        notificationTitle = modulesController.getMainViewRoot().findViewById(R.id.notification_title_text);
        notificationText = modulesController.getMainViewRoot().findViewById(R.id.notification_text_lines);
        notificationApp = modulesController.getMainViewRoot().findViewById(R.id.notification_text_app_name);
        notificationIcon = modulesController.getMainViewRoot().findViewById(R.id.notification_icon_drawable);
        memory_text = modulesController.getMainViewRoot().findViewById(R.id.memory_text);
        memory_icon = modulesController.getMainViewRoot().findViewById(R.id.memory_icon);

        modulesController.getSessionLogger().logToFile("Notification Activity Manager -> On Create instance");

        // Both swipe directions hide the box at once with no animation, then check the queue in
        // the background so the next notification can appear.
        SwipeViewTouchListener mNotificationSwipe= new SwipeViewTouchListener( notificationBox,new SwipeViewTouchListener.OnSwipeCallback() {
            @Override
            public void onSwipeLeft(View view) {
                view.setVisibility(View.GONE);
                modulesController.runInBackgroundQuickSingle(NotificationMainActivity.this::processNotificationQueue);
            }

            @Override
            public void onSwipeRight(View view) {
                view.setVisibility(View.GONE);
                modulesController.runInBackgroundQuickSingle(NotificationMainActivity.this::processNotificationQueue);
            }
        },false,false);



        // Listeners are attached on the main thread. The click path keeps the activity so that a
        // cancelled PendingIntent can fall back to starting the app's launcher activity.
        modulesController.getMainThreadHandler().post(()->{
            notificationBox.setOnTouchListener(mNotificationSwipe);
            notificationBox.setOnClickListener(view -> launchNotificationActivity(activity));
        });
    }

    /**
     * Cancels the dismiss timer and any other pending message on notificationHandler; the box is
     * not hidden here.
     */
    public void stop(){
        modulesController.getSessionLogger().logToFile("Notification Activity Manager -> On Stop");
        notificationHandler.removeCallbacks(notificationTimer);
        notificationHandler.removeCallbacksAndMessages(null);
    }

    public boolean isNotificationBoxVisible(){
        return notificationBox != null && notificationBox.getVisibility() == View.VISIBLE;
    }
    /**
     * A hidden box means nothing is on screen, so the old tap target is dropped first. The queue
     * is processed only when the notifications preference is on and the box, title, text, app name
     * and icon views all exist.
     */
    @Override
    public void newNotification(){
        if(notificationBox==null || notificationBox.getVisibility() != View.VISIBLE) {
            pendingIntent=null;
        }

        //Make sure the preference allows showing notifications and the views exist
        if(modulesController.getPreferencesHelper().getNotificationsState() && notificationBox!=null && notificationTitle!=null && notificationText!=null && notificationApp!=null && notificationIcon!=null) {
            processNotificationQueue();
        }

    }

    /**
     * Does nothing when the pop-up queue is empty. With the box hidden, it fills the box from the
     * head of the queue and slides it in. With the box shown, it replaces the content only when
     * grouping by tag is on and the head's tag equals notificationTag. For example, showing tag
     * "chat" with a next tag of "chat" replaces the content; a next tag of "mail" or null stays
     * queued until the box is dismissed.
     */
    public void processNotificationQueue(){
        if (!modulesController.getNotificationServiceManager().notificationPopUpEmpty()) {
            //New notification queue, so if notification is not showing, show it
            if ((notificationBox!=null) && (notificationBox.getVisibility() != View.VISIBLE)) {
                // Posted because this method is also reached from background tasks, and both the
                // view changes and the animation must run on the main thread.
                modulesController.getMainThreadHandler().post(()->{
                    //Set notification background, and proceed to generate the new notification content
                    notificationBox.setBackgroundResource(R.drawable.main_notification_background);
                    setNotificationContentGenerator();
                    //Show box
                    Animate.viewSlideInLeft2(notificationBox);
                });

            } else {
                //If the notification is already being shown, the next one may belong to the same group
                if (modulesController.getPreferencesHelper().getNotificationGroupByTag()) {
                    // A null tag never matches, so only tagged notifications can replace the one
                    // on screen.
                    if((modulesController.getNotificationServiceManager().getNextNotificationPopUp().getTag() != null) && modulesController.getNotificationServiceManager().getNextNotificationPopUp().getTag().equals(notificationTag)){
                        //The notification being shown is of the same group, so replace its content with the latest one
                        modulesController.getMainThreadHandler().post(this::setNotificationContentGenerator);
                    }
                }
            }
        }
    }
    /**
     * Shows the head of the queue only if it exists and has a package name, then removes the head
     * from the queue in the background so the next call sees the following item.
     */
    private void setNotificationContentGenerator(){
        if (modulesController.getNotificationServiceManager().getNextNotificationPopUp() != null && modulesController.getNotificationServiceManager().getNextNotificationPopUp().getPackageName() != null) {
            setNotificationContent(modulesController.getNotificationServiceManager().getNextNotificationPopUp().getPackageName(), modulesController.getNotificationServiceManager().getNextNotificationPopUp().getPendingIntent(), modulesController.getNotificationServiceManager().getNextNotificationPopUp().getAppName(), modulesController.getNotificationServiceManager().getNextNotificationPopUp().getNotificationTitle(), modulesController.getNotificationServiceManager().getNextNotificationPopUp().getNotificationMessage(), modulesController.getNotificationServiceManager().getNextNotificationPopUp().getNotificationIcon(), modulesController.getNotificationServiceManager().getNextNotificationPopUp().getTag());
            modulesController.runInBackgroundQuickSingle(()-> modulesController.getNotificationServiceManager().clearNotificationPopUp(modulesController.getNotificationServiceManager().getNextNotificationPopUp()));
        }
    }

    /**
     * Stores the tap target, package and tag together with the visible text, so that tapping and
     * grouping act on what is shown. The dismiss mode is used as a delay in milliseconds. A value
     * of 0 keeps the box until it is swiped or tapped; 5000 hides it five seconds after the latest
     * content, including content replaced by grouping.
     */
    private void setNotificationContent(String packageName, PendingIntent layoutPendingIntent, String appName, String notTitle, String notifText, Drawable b, String tag) {
        pendingIntent = layoutPendingIntent;
        notificationIcon.setImageDrawable(b);
        this.packageName = packageName;
        notificationTitle.setText(notTitle);
        notificationText.setText(notifText);
        notificationApp.setText(appName);
        notificationTag = tag;
        if(modulesController.getPreferencesHelper().getNotificationDismissMode()!=0){
            // Removing the timer first restarts the countdown on each replacement instead of
            // leaving an earlier, shorter timer to fire.
            notificationHandler.removeCallbacks(notificationTimer);
            notificationHandler.postDelayed(notificationTimer,modulesController.getPreferencesHelper().getNotificationDismissMode());
        }

    }

    /**
     * Hides the box before sending. If the PendingIntent was cancelled, it falls back to the
     * launch intent of the stored package, and does nothing if that package has no launcher entry.
     * With pendingIntent null, as after an alert banner, the tap only hides the box.
     */
    public void launchNotificationActivity(Activity activity){
        clearNotification();
        if(pendingIntent!=null){
            modulesController.getSessionLogger().logToFile("Notification Activity Manager -> Launching Notification Activity");
            try {
                pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
                Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
                if(launchIntent!=null) activity.startActivity(launchIntent);
            }
        }

    }

    /**
     * Only a visible box is animated out, and its animation-end callback queues
     * processNotificationQueue so the next pending item shows after the slide-out. If the box is
     * already hidden, nothing is queued.
     */
    public void clearNotification(){
        if(notificationBox!=null) {
            modulesController.getSessionLogger().logToFile("Notification Activity Manager -> Clear Notification");
            Animate.animationEnd callback= () -> modulesController.runInBackgroundQuickSingle(NotificationMainActivity.this::processNotificationQueue);
            if(notificationBox.getVisibility() == View.VISIBLE){
                modulesController.getMainThreadHandler().post(()-> Animate.viewSlideOutLeftCallback(notificationBox, callback));
            }
        }
    }

    /**
     * Shows a locally built banner without using the queue, and returns false without changing
     * anything when the box is missing or already shown. tag must be non-null; "alert" selects the
     * alert background and any other value the normal one. The tag is not stored in
     * notificationTag, and no dismiss timer is started here.
     */
    public boolean showNotificationAlert(String tag, int icon, String title, String text, String appName){
        if((notificationBox!=null) && (notificationBox.getVisibility() != View.VISIBLE)){
            pendingIntent=null;

            if(tag.equals("alert")) notificationBox.setBackgroundResource(R.drawable.main_notification_background_alert);
            else notificationBox.setBackgroundResource(R.drawable.main_notification_background);

            notificationIcon.setImageResource(icon);
            notificationTitle.setText(title);
            notificationText.setText(text);
            notificationApp.setText(appName);
            Animate.viewSlideInLeft2(notificationBox);
            return true;
        }else{
            return false;
        }
    }

    /**
     * Clears both SOS flags so that the next SOS notification opens a dialog again; a dialog that
     * is already open is left as it is.
     */
    public void cancelSOS(){
        modulesController.getSessionLogger().logToFile("Notification Activity Manager -> Cancel SOS");
        inSOSmode=false;
        inSOSgotCoords=false;
    }

    /**
     * Once an alert with coordinates is active, repeated SOS notifications are cancelled silently.
     * Otherwise the text is cleaned, coordinates are read from its last link if one can be parsed,
     * and the dialog is opened again.
     */
    @Override
    public void notifySOS(String notification, StatusBarNotification mNotification) {
        if(inSOSmode && inSOSgotCoords) modulesController.getNotificationServiceManager().cancelNotification(mNotification);
        else {

            modulesController.getSessionLogger().logToFile("Notification Activity Manager -> Notify SOS");
            GeoPoint location=null;
            inSOSmode=true;

            // The spaced form is removed first so that its trailing space goes with it; the bare
            // form catches the text when no space follows.
            notification = notification.replace("FALL-ALERT! ", "").replace("FALL-ALERT!","");

            if (notification.contains("https://")) {
                try {
                    String position = "h" + notification.substring(notification.lastIndexOf("https://") + 1);

                    // Removing the prefix and spaces turns "51.5, -0.12" into ["51.5","-0.12"].
                    // Any pieces after a further comma are ignored. A link in another form keeps
                    // its prefix, so parseDouble throws.
                    String [] latlng = position.replace("https://maps.google.com/?q=","").replace(" ","").split(",");
                    notification = notification.replace(position," ");
                    double lat = Double.parseDouble(latlng[0]);
                    double lng = Double.parseDouble(latlng[1]);
                    // The link is replaced by a space, and the coordinates are appended with four
                    // decimals using the UK locale, which keeps a dot as the decimal separator:
                    // 51.50734 becomes "51.5073".
                    notification=notification+String.format(Locale.UK,"%.4f",lat)+","+String.format(Locale.UK,"%.4f",lng);
                    location=new GeoPoint(lat,lng);
                }catch(Exception e){
                    modulesController.getSessionLogger().logToFile("Notification Activity Manager -> SOS Exception: "+e.getMessage());
                }
                if (location!=null)
                {
                    // When the first coordinates arrive while a coordinate-less dialog is open,
                    // that dialog is closed; the post below then opens the new one.
                    if(!inSOSgotCoords && sosDialog!=null){
                        modulesController.getMainThreadHandler().post(()-> {
                            sosDialog.close();
                            sosDialog = null;
                        });
                    }
                    inSOSgotCoords=true;
                }
            }

            final String dialogMessage = modulesController.getContext().getString(R.string.fall_alert_message) +"\n" +notification;
            GeoPoint finalLocation = location;
            // Runs on the main thread, so only one fall-alert dialog is up at a time. The positive
            // button reads "show on map" when coordinates were read and "open SMS" otherwise, and
            // the answer handler matches these same strings.
            modulesController.getMainThreadHandler().post(()-> {
                if(sosDialog!=null) {
                    sosDialog.close();
                    sosDialog = null;
                }
                dialogOutput proceed = getDialogOutput(mNotification, finalLocation);

                String show_on_map = modulesController.getContext().getResources().getString(R.string.fall_alert_show_on_map);
                String open_sms = modulesController.getContext().getResources().getString(R.string.fall_alert_open_sms);

                String fall_alert_positive = show_on_map;
                if(finalLocation==null) fall_alert_positive=open_sms;

                String fall_alert_negative = modulesController.getContext().getString(R.string.fall_alert_ignore);
                String fall_alert_title = modulesController.getContext().getString(R.string.fall_alert_title);

                sosDialog=modulesController.getDialogManager().twoButtonDialog(proceed, fall_alert_title, dialogMessage, fall_alert_positive, fall_alert_negative, AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.global_icon_warning),true);
            });
        }


    }

    /**
     * Matches the answer by button text. The map answer acts only while inSOSgotCoords is still
     * true: it cancels the notification, switches to the map view and starts SOS at the location,
     * and it leaves inSOSmode set so that repeats stay suppressed. The SMS answer clears both
     * flags and fires the notification's content intent. Any other answer cancels the notification
     * and resets both flags.
     */
    private dialogOutput getDialogOutput(StatusBarNotification mNotification, GeoPoint finalLocation) {
        modulesController.getSessionLogger().logToFile("Critical --> Notification Activity Manager -> SOS Dialog Start");
        return response -> {
            if(sosDialog!=null) {
                sosDialog.close();
                sosDialog = null;
            }
            if (response.equals(modulesController.getContext().getString(R.string.fall_alert_show_on_map))) {

                // If cancelSOS ran while the dialog was open, this answer only closes the dialog.
                if (inSOSgotCoords) {
                    modulesController.getNotificationServiceManager().cancelNotification(mNotification);

                    modulesController.getMenu().menuGoToView(MenuEntry.menuViewType.map);
                    modulesController.getMap().getMapInstance().startSOS(finalLocation);
                    return;
                }

            } else if (response.equals(modulesController.getContext().getString(R.string.fall_alert_open_sms))) {
                inSOSgotCoords=false;
                inSOSmode=false;
                try {
                    mNotification.getNotification().contentIntent.send();
                    // The notification is cancelled only when the send did not throw.
                    modulesController.getNotificationServiceManager().cancelNotification(mNotification);
                } catch (Exception e) {
                    modulesController.getSessionLogger().logToFile("Notification Activity Manager -> SOS open message Exception: "+e.getMessage());
                }
            } else {
                modulesController.getNotificationServiceManager().cancelNotification(mNotification);
                inSOSmode=false;
                inSOSgotCoords=false;
            }
        };
    }

    /**
     * Holds the last held-back configuration notice; it stays null until one is held back and is
     * never cleared in this class.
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
     * The connectivity check is Wi-Fi-only or any network, depending on the preference. Text
     * containing "configuration" or "Configuration" goes to the configuration dialog, and any
     * other text goes to the system dialog.
     */
    @Override
    public void notifyUpdate(String notification, StatusBarNotification mNotification, boolean always) {
        boolean isConnected;
        if (modulesController.getPreferencesHelper().getCheckUpdateWifi())
            isConnected = CheckInternetStatus.isConnectedWifi(modulesController.getContext());
        else
            isConnected = CheckInternetStatus.isConnected(modulesController.getContext());

            if (notification.contains("configuration") || notification.contains("Configuration")) {
                modulesController.getSessionLogger().logToFile("Critical --> Notification Activity Manager -> System configuration update");
                // Because && binds tighter than ||, always skips every check. Without it, the
                // dialog needs more than 1,400,000 ms (about 23 minutes) since the last "later",
                // auto-updates on, and a connection. Both update kinds share the
                // "systemUpdateNotif" stamp, so postponing one also postpones the other.
                if ((always) || ((System.currentTimeMillis() - modulesController.getPreferencesHelper().getPreferences().getLong("systemUpdateNotif", 0)) > 1400000L) && modulesController.getPreferencesHelper().getAutoUpdates() && isConnected) {
                    modulesController.getMainThreadHandler().post(() -> {
                        if(updateConfigurationDialog!=null) {
                            updateConfigurationDialog.close();
                            updateConfigurationDialog = null;
                        }
                        // "Update" fires the notice's content intent, and a failure is only
                        // logged. "Later" stamps the current time. Any other response just closes
                        // the dialog.
                        dialogOutput output = response -> {
                            if (updateConfigurationDialog != null) {
                                updateConfigurationDialog.close();
                                updateConfigurationDialog = null;
                            }

                            if (response.equals(modulesController.getContext().getString(R.string.update))) {
                                try {
                                    mNotification.getNotification().contentIntent.send();
                                } catch (Exception e) {
                                    modulesController.getSessionLogger().logToFile("Critical --> Notification Activity Manager -> Configuration update launch Exception: "+e.getMessage());
                                }
                            } else if (response.equals(modulesController.getContext().getString(R.string.later))) {
                                modulesController.getPreferencesHelper().getPreferences().edit().putLong("systemUpdateNotif", System.currentTimeMillis()).apply();
                            }
                        };
                        updateConfigurationDialog = modulesController.getDialogManager().twoButtonDialog(output, modulesController.getContext().getString(R.string.dmd_device_update_dialog_title), modulesController.getContext().getString(R.string.dmd_device_update_configuration_dialog_message), modulesController.getContext().getString(R.string.update), modulesController.getContext().getString(R.string.later), AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.global_icon_update), true);
                    });

                } else {
                    //Keep the notification so it can be shown later
                    modulesController.getSessionLogger().logToFile("Critical --> Notification Activity Manager -> Conditions to show not met");
                    // Each held-back notice overwrites the previous one.
                    textConfiguration = notification;
                    mNotificationConfiguration = mNotification;
                }
            } else {
                modulesController.getSessionLogger().logToFile("Critical --> Notification Activity Manager -> System Update");
                // Uses the same rule and the same shared timestamp as the configuration branch.
                if ((always) || ((System.currentTimeMillis() - modulesController.getPreferencesHelper().getPreferences().getLong("systemUpdateNotif", 0)) > 1400000L) && modulesController.getPreferencesHelper().getAutoUpdates() && isConnected) {
                    modulesController.getMainThreadHandler().post(() -> {
                        if(updateSystemDialog!=null) {
                            updateSystemDialog.close();
                            updateSystemDialog = null;
                        }
                        dialogOutput output = response -> {
                            if (updateSystemDialog != null) {
                                updateSystemDialog.close();
                                updateSystemDialog = null;
                            }

                            if (response.equals(modulesController.getContext().getString(R.string.update))) {
                                try {
                                    mNotification.getNotification().contentIntent.send();
                                } catch (Exception e) {
                                    modulesController.getSessionLogger().logToFile("Critical --> Notification Activity Manager -> System update launch Exception: "+e.getMessage());
                                }
                            } else if (response.equals(modulesController.getContext().getString(R.string.later))) {
                                modulesController.getPreferencesHelper().getPreferences().edit().putLong("systemUpdateNotif", System.currentTimeMillis()).apply();
                            }
                        };
                        updateSystemDialog = modulesController.getDialogManager().twoButtonDialog(output, modulesController.getContext().getString(R.string.dmd_device_update_dialog_title), modulesController.getContext().getString(R.string.dmd_device_update_system_dialog_message), modulesController.getContext().getString(R.string.update), modulesController.getContext().getString(R.string.later), AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.global_icon_update), true);
                    });

                } else {
                    modulesController.getSessionLogger().logToFile("Critical --> Notification Activity Manager -> Conditions to show not met");
                    //Keep the notification so it can be shown later
                    textSystem = notification;
                    mNotificationSystem = mNotification;
                }
            }
    }

    /**
     * Becomes true after the first weather text that is accepted, and is never reset.
     */
    public boolean isWeatherSet(){
        return weatherSet;
    }
    private boolean weatherSet=false;

    /**
     * Null or empty text is ignored. When tpms_show_on_status_bar is on and tpms_replace_element
     * is "memory", the update is dropped and weatherSet stays unchanged.
     */
    @Override
    public void notifyWeather(String weatherText, Drawable weatherIcon) {
        if (weatherText != null && !weatherText.isEmpty()) {
            if(modulesController.getPreferencesHelper().getPreferences().getBoolean("tpms_show_on_status_bar",false) && modulesController.getPreferencesHelper().getPreferences().getString("tpms_replace_element","connection").equals("memory")) return;

            modulesController.getSessionLogger().logToFile("Critical --> Notification Activity Manager -> Weather Update: "+weatherText);
            weatherSet=true;

            // Skips the post when the slot already shows the same text.
            if(memory_text!=null && !memory_text.getText().equals(weatherText))
                modulesController.getMainThreadHandler().post(() -> memory_text.setText(weatherText));

            // The Drawable itself is stored as the view tag, so the icon is set again only when a
            // different Drawable object arrives, because Drawable does not override equals.
            if (memory_icon != null && weatherIcon != null && (memory_icon.getTag() == null || !memory_icon.getTag().equals(weatherIcon))) {
                final Drawable weatherIconFinal = weatherIcon;

                modulesController.getMainThreadHandler().post(() -> {
                    memory_icon.setTag(weatherIconFinal);
                    memory_icon.setImageDrawable(weatherIconFinal);
                });
            }
        }
    }


}
