/*
 * Keeps an in-memory list of notifications and passes notification events on to registered
 * listeners of six kinds: list, pop-up, media, SOS, system update and weather. Most public methods
 * do their work inside runInSingleThread as a task on the controller's scheduler, so the lazily
 * created lists are read and changed by those tasks rather than on the caller's thread. Once
 * onDestroy sets the destroyed flag, runInSingleThread drops further tasks.
 * onNewGeneralNotification, addRemoteNotification and onNotificationRemoved edit the list, then
 * push a copy to list listeners and, where their rules allow, raise a pop-up. When a notification
 * carries a StatusBarNotification, cancelling it goes to NotificationService instead of editing
 * the list here.
 */
package com.renvaren.dmd2launcher.Utility.NotificationListener;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.RootView.SOSNotificationListener;
import com.renvaren.dmd2launcher.RootView.SystemUpdateListener;
import com.renvaren.dmd2launcher.RootView.WeatherUpdateListener;
import com.renvaren.dmd2launcher.Utility.PermissionsCheck;
import com.renvaren.dmd2launcher.Utils.Information;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class NotificationServiceManager {

    private final Context context;
    private final ScheduledExecutorService quickScheduler;
    private final ModulesController modulesController;

    /**
     * Created on first use by getNotificationList; null until then and again after onDestroy.
     * Index 0 is the front, where recent notifications are inserted.
     */
    private List<NotificationData> notificationList;
    /**
     * Acts as an allow list: onNewGeneralNotification keeps only packages found here, so while
     * this is null or empty, no general notification is accepted.
     */
    private List<String> filteredApps;
    private List<NotificationPopUpInterface> popUpNotificationListeners;
    private List<NotificationListInterface> notificationListListeners;
    private List<MediaUpdateInterface> mediaNotificationListeners;
    private List<SOSNotificationListener> SOSListeners;
    private List<SystemUpdateListener> osUpdateListeners;
    private List<WeatherUpdateListener> weatherListeners;
    /**
     * Volatile because onDestroy sets it on the caller's thread while scheduled tasks read it.
     */
    private volatile boolean destroyed = false;

    /**
     * Written by bindService on the caller's thread and cleared by the unbind task, so it is
     * volatile for both sides to see.
     */
    private volatile boolean isBound=false;

    /**
     * Takes the context and the scheduler from the controller once; no service is attached until
     * bindService is called.
     */
    public NotificationServiceManager(ModulesController modulesController){
        this.modulesController=modulesController;
        this.context=modulesController.getContext();
        this.quickScheduler=modulesController.singleThreadScheduler;
    }

    /**
     * Work is dropped without notice when the manager is destroyed or the scheduler is shut down.
     * destroyed is checked again inside the task because a task queued before onDestroy can still
     * start after it.
     */
    public void runInSingleThread(Runnable runnable, int delayInMilliseconds){
        if(!destroyed && !quickScheduler.isTerminated() && !quickScheduler.isShutdown()) {
            quickScheduler.schedule(()->{
                try{
                    if(!destroyed){
                        runnable.run();
                    }
                }
                catch (Throwable e){
                    StringBuilder stringBuilder = new StringBuilder(String.valueOf(e.getMessage())).append("\n");

                    StackTraceElement[] element = e.getStackTrace();
                    for (StackTraceElement stackTraceElement : element) {
                        stringBuilder.append(stackTraceElement.toString()).append("\n");
                    }
                    Log.e("NotificationServiceManager", stringBuilder.toString());
                }
            }, delayInMilliseconds, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Does nothing on the bike model or without notification access. The emergency pop-up
     * preference defaults to true when unset. isBound becomes true only if attachManager returns
     * without throwing.
     */
    public void bindService(){
        if(!Information.isDMDBikeModel() && PermissionsCheck.isNotificationAccessGranted(context)) {
            try {
                NotificationService.attachManager(this, modulesController.getPreferencesHelper().getPreferencesProfile().getBoolean("notification_emergency_popup",true));
                isBound=true;
            }
            catch (Exception ignored){
            }
        }
    }

    /**
     * The detach runs as a scheduled task, so once destroyed is set it never runs; onDestroy
     * detaches directly for that reason. isBound is cleared even when detach throws.
     */
    public void unbindService(){
        if(!Information.isDMDBikeModel()) {
            runInSingleThread(() -> {
                if (isBound) {
                    try {
                        NotificationService.detachManager();
                    } catch (Exception ignored) {
                    } finally {
                        isBound = false;
                    }
                }
            }, 0);
        }
    }

    /**
     * Duplicates are not checked, so adding one package twice stores it twice. A single remove
     * then leaves one copy allowed.
     */
    public void addFilteredApp(String packageName){
        runInSingleThread(() -> {
            if(filteredApps==null){
                filteredApps=new ArrayList<>();
            }
            filteredApps.add(packageName);
        }, 0);
    }

    /**
     * List.remove(Object) drops only the first matching entry.
     */
    public void removeFilteredApp(String packageName){
        runInSingleThread(() -> {
            if(filteredApps!=null && !filteredApps.isEmpty()) {
                filteredApps.remove(packageName);
            }
        }, 0);
    }

    private List<NotificationData> getNotificationList(){
        if(notificationList==null){
            notificationList =new ArrayList<>();
        }
        return notificationList;
    }

    /**
     * The notification is ignored when null, when its package is not in filteredApps, or when an
     * entry with the same title, message and package already exists.
     */
    public void onNewGeneralNotification(NotificationData notificationData) {
        runInSingleThread(() -> {

            if (notificationData == null) {
                return;
            }
            if (filteredApps == null || filteredApps.isEmpty() || !filteredApps.contains(notificationData.getPackageName())) {
                return;
            }
            if (alreadyGotNotification(notificationData)) {
                return;
            }

            NotificationData old = null;
            boolean newnotification = true;

            // An entry with the same title is only replaced by a newer notification; an older one is dropped
            for (NotificationData datas : getNotificationList()) {
                if (datas.getStatusBarNotification() != null && datas.getStatusBarNotification().getNotification() != null) {
                    if (datas.getNotificationTitle().equals(notificationData.getNotificationTitle())) {
                        newnotification = false;
                        // Only a strictly later post time replaces an entry. If the times are
                        // equal or the new one is older, newnotification stays false and old stays
                        // null, so the list is left unchanged.
                        if (notificationData.getStatusBarNotification() != null && notificationData.getStatusBarNotification().getNotification().when > datas.getStatusBarNotification().getNotification().when) {
                            old = datas;
                            break;
                        }
                    }

                }
            }
            // The replaced entry is moved to the front so the latest version of that title comes
            // first.
            if (old != null) {
                getNotificationList().remove(old);
                getNotificationList().add(0, notificationData);
                notifyNotificationList();
            } else {
                if (newnotification) {
                    // Age decides the position: a notification posted 7000 ms ago (7000 >= 5000)
                    // is appended at the end, while one posted 1200 ms ago is inserted at the
                    // front.
                    if(notificationData.getStatusBarNotification() != null && System.currentTimeMillis() - notificationData.getStatusBarNotification().getNotification().when >= 5000){
                        getNotificationList().add(notificationData);
                        notifyNotificationList();
                    }
                    else{
                        getNotificationList().add(0, notificationData);
                        notifyNotificationList();
                    }
                }
            }
            // This pop-up check runs whether or not the list changed, so a recent notification
            // whose title is already listed can still pop up. Example: posted 1500 ms ago gives
            // 1500 < 2000 and a pop-up; posted 2500 ms ago gives none.
            if(notificationData.getStatusBarNotification()!=null && System.currentTimeMillis() - notificationData.getStatusBarNotification().getNotification().when < 2000) {
                newNotificationPopUp(notificationData);
            }
        },0);
    }

    /**
     * Does not check filteredApps. A new entry is appended at the end; an existing one is
     * replaced. Either way the list is pushed and a pop-up is raised.
     */
    public void addRemoteNotification(NotificationData notificationData) {
        runInSingleThread(() -> {
            if(!alreadyGotNotification(notificationData)) {
                getNotificationList().add(notificationData);
                notifyNotificationList();
                newNotificationPopUp(notificationData);
            }
            else{
                if(notificationList!=null && !notificationList.isEmpty()) {
                    // Matches are collected first and removed after the loop. Every entry sharing
                    // title, package and app name is removed, even if its message differs, and a
                    // single copy of the new data is then appended.
                    List<NotificationData> datas = new ArrayList<>();
                    for (int i = 0; i < getNotificationList().size(); i++) {
                        if (getNotificationList().get(i) != null) {
                            if (getNotificationList().get(i).getNotificationTitle().equals(notificationData.getNotificationTitle())) {
                                if (getNotificationList().get(i).getPackageName().equals(notificationData.getPackageName())) {
                                    if(getNotificationList().get(i).getAppName().equals(notificationData.getAppName())) {
                                        datas.add(getNotificationList().get(i));
                                    }
                                }
                            }
                        }
                    }
                    getNotificationList().removeAll(datas);
                }
                getNotificationList().add(notificationData);
                notifyNotificationList();
                newNotificationPopUp(notificationData);
            }
        },0);
    }

    /**
     * Counts an entry as a duplicate only when title, message and package name all match. A null
     * package on either side never matches, and null entries are skipped. Runs inside the caller's
     * task and is not scheduled itself.
     */
    private boolean alreadyGotNotification(NotificationData notificationData) {
        if(notificationList!=null && !notificationList.isEmpty()) {
            for (int i = 0; i < getNotificationList().size(); i++) {
                if (getNotificationList().get(i)!=null) {
                    if (getNotificationList().get(i).getNotificationTitle().equals(notificationData.getNotificationTitle())) {
                        if (getNotificationList().get(i).getNotificationMessage().equals(notificationData.getNotificationMessage())) {
                            if (getNotificationList().get(i).getPackageName() != null && notificationData.getPackageName() != null) {
                                if (getNotificationList().get(i).getPackageName().equals(notificationData.getPackageName())) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * An entry matches the removed notification when id, group key and post time all agree.
     * Entries without a StatusBarNotification are never removed here.
     */
    public void onNotificationRemoved(StatusBarNotification statusBarNotification) {
        runInSingleThread(() -> {
            List<NotificationData> remove = null;
            for (NotificationData data : getNotificationList()) {
                if (data.getStatusBarNotification() != null) {
                    if (data.getStatusBarNotification().getId() == statusBarNotification.getId() && data.getStatusBarNotification().getGroupKey().equals(statusBarNotification.getGroupKey()) && data.getStatusBarNotification().getNotification().when == statusBarNotification.getNotification().when) {
                        // Each match schedules a separate pop-up removal task, which runs after
                        // this task rather than inside it.
                        removeNotificationPopUp(data);
                        if (remove == null) {
                            remove = new ArrayList<>();
                        }
                        remove.add(data);
                    }
                }
            }
            // Removal happens after the loop, because removing during the for-each would break the
            // iteration. Listeners hear of it only when something matched.
            if (remove != null) {
                getNotificationList().removeAll(remove);
                notifyNotificationList();
            }
        },0);
    }

    /**
     * With a StatusBarNotification, the entry is not removed here; only NotificationService is
     * asked to cancel it. Without one, the entry is removed from the local list at once.
     */
    public void clearNotification(NotificationData notificationData) {
        runInSingleThread(() -> {
            if (notificationData.getStatusBarNotification() != null) {
                NotificationService.cancelFromManager(notificationData);
            } else {
                getNotificationList().remove(notificationData);
                notifyNotificationList();
            }
        },0);
    }

    public void cancelNotification(StatusBarNotification mOsd) {
        runInSingleThread(() -> NotificationService.cancelFromManager(mOsd),0);
    }

    /**
     * Asks NotificationService to cancel each entry but does not empty the list itself. Entries
     * leave it only through later calls such as onNotificationRemoved.
     */
    public void clearNotificationList(){
        runInSingleThread(() -> {
            for (NotificationData data : getNotificationList()) {
                NotificationService.cancelFromManager(data);
            }
        }, 0);
    }

    public void addNotificationPopUpListener(NotificationPopUpInterface notificationPopUpInterface){
        runInSingleThread(() -> {
            if(popUpNotificationListeners==null){
                popUpNotificationListeners=new ArrayList<>();
            }
            popUpNotificationListeners.add(notificationPopUpInterface);
        }, 0);
    }

    public void removeNotificationPopUpListener(NotificationPopUpInterface notificationPopUpInterface){
        runInSingleThread(() -> {
            if(popUpNotificationListeners !=null && !popUpNotificationListeners.isEmpty()){
                popUpNotificationListeners.remove(notificationPopUpInterface);
            }
        }, 0);
    }

    /**
     * Public and scheduled on its own, so calls from inside other tasks queue the pop-up to run
     * after the calling task.
     */
    public void newNotificationPopUp(NotificationData notificationData){
        runInSingleThread(() -> {
            if(popUpNotificationListeners !=null && ! popUpNotificationListeners.isEmpty()) {
                for (NotificationPopUpInterface npui :  popUpNotificationListeners) {
                    npui.newNotification(notificationData);
                }
            }
        }, 0);
    }

    public void removeNotificationPopUp(NotificationData notificationData){
        runInSingleThread(() -> {
            if(popUpNotificationListeners !=null && ! popUpNotificationListeners.isEmpty()) {
                for (NotificationPopUpInterface npui :  popUpNotificationListeners) {
                    npui.notificationRemoved(notificationData);
                }
            }
        }, 0);
    }

    /**
     * After registering, the whole list goes out at once, to this listener and to every listener
     * already registered.
     */
    public void addNotificationListener(NotificationListInterface notificationInterface){
        runInSingleThread(() -> {
            if(notificationListListeners==null){
                notificationListListeners=new ArrayList<>();
            }
            notificationListListeners.add(notificationInterface);
            notifyNotificationList();
        }, 0);
    }

    public void removeNotificationListener(NotificationListInterface notificationInterface){
        runInSingleThread(() -> {
            if(notificationListListeners !=null && !notificationListListeners.isEmpty()){
                notificationListListeners.remove(notificationInterface);
            }
        }, 0);
    }

    /**
     * Not scheduled: it runs inside whichever task calls it, right after that task has changed the
     * list.
     */
    private void notifyNotificationList(){
        if(notificationListListeners !=null && ! notificationListListeners.isEmpty()) {
            // One copy is shared by all listeners, so later edits to the live list do not change
            // what they were given.
            ArrayList<NotificationData> data=new ArrayList<>(getNotificationList());
            for (NotificationListInterface nli : notificationListListeners) {
                nli.notifyUpdatedNotificationList(data);
            }
        }
    }

    public void addMediaNotificationListener(MediaUpdateInterface mediaUpdateInterface){
        runInSingleThread(() -> {
            if(mediaNotificationListeners ==null){
                mediaNotificationListeners =new ArrayList<>();
            }
            mediaNotificationListeners.add(mediaUpdateInterface);
        }, 0);
    }

    public void removeMediaNotificationListener(MediaUpdateInterface mediaUpdateInterface){
        runInSingleThread(() -> {
            if(mediaNotificationListeners !=null && !mediaNotificationListeners.isEmpty()){
                mediaNotificationListeners.remove(mediaUpdateInterface);
            }
        }, 0);
    }

    /**
     * The listener list is walked on the scheduler, but each callback is handed to the
     * controller's runMultiThread, so callbacks do not run inside this task.
     */
    public void newMediaNotification(){
        runInSingleThread(() -> {
            if(mediaNotificationListeners !=null && !mediaNotificationListeners.isEmpty()) {
                for (MediaUpdateInterface mui : mediaNotificationListeners) {
                    modulesController.runMultiThread(mui::newNotification);
                }
            }
        }, 0);
    }

    public void addSOSListener(SOSNotificationListener listener){
        runInSingleThread(() -> {
            if(SOSListeners ==null){
                SOSListeners =new ArrayList<>();
            }
            SOSListeners.add(listener);
        },0);
    }

    public void removeSOSListener(SOSNotificationListener listener){
        runInSingleThread(() -> {
            if(SOSListeners !=null && !SOSListeners.isEmpty()){
                SOSListeners.remove(listener);
            }
        },0);
    }

    /**
     * Same dispatch pattern as media updates. Each listener gets the app name and the
     * StatusBarNotification in its own runMultiThread call.
     */
    public void newSOSNotification(String appName, StatusBarNotification sbn) {
        runInSingleThread(() -> {
            if(SOSListeners !=null && ! SOSListeners.isEmpty()) {
                for (SOSNotificationListener uui : SOSListeners) {
                    modulesController.runMultiThread(() -> uui.notifySOS(appName,sbn));
                }
            }
        },0);
    }

    public void addOSUpdateListener(SystemUpdateListener systemUpdateListener) {
        runInSingleThread(() -> {
            if(osUpdateListeners ==null){
                osUpdateListeners =new ArrayList<>();
            }
            osUpdateListeners.add(systemUpdateListener);
        },0);
    }

    public void removeOSUpdateListener(SystemUpdateListener systemUpdateListener) {
        runInSingleThread(() -> {
            if(osUpdateListeners !=null && !osUpdateListeners.isEmpty()){
                osUpdateListeners.remove(systemUpdateListener);
            }
        },0);
    }

    /**
     * Passes false as the third argument to notifyUpdate for every listener.
     */
    public void newOSUpdateNotification(String packageName, StatusBarNotification sbn) {
        runInSingleThread(() -> {
            if(osUpdateListeners !=null && !osUpdateListeners.isEmpty()) {
                for (SystemUpdateListener uui : osUpdateListeners) {
                    modulesController.runMultiThread(() -> uui.notifyUpdate(packageName,sbn,false));
                }
            }
        },0);
    }

    public void addWeatherListener(WeatherUpdateListener weatherUpdateListener) {
        runInSingleThread(() -> {
            if(weatherListeners ==null){
                weatherListeners =new ArrayList<>();
            }
            weatherListeners.add(weatherUpdateListener);
        },0);
    }

    public void removeWeatherListener(WeatherUpdateListener weatherUpdateListener) {
        runInSingleThread(() -> {
            if(weatherListeners !=null && !weatherListeners.isEmpty()){
                weatherListeners.remove(weatherUpdateListener);
            }
        },0);
    }

    /**
     * weatherInfo and appIcon go to every listener unchanged, each through runMultiThread.
     */
    public void newWeatherNotification(String weatherInfo, Drawable appIcon) {
        runInSingleThread(() -> {
            if(weatherListeners !=null && !weatherListeners.isEmpty()) {
                for (WeatherUpdateListener uui : weatherListeners) {
                    modulesController.runMultiThread(() -> uui.notifyWeather(weatherInfo,appIcon));
                }
            }
        },0);
    }

    /**
     * destroyed is set first, so queued tasks that start later return without running. The lists
     * are then emptied and set to null from the caller's thread.
     */
    public void onDestroy() {
        destroyed=true;
        destroyed=true;
        // Detaches directly instead of through unbindService, whose scheduled task would be
        // skipped now that destroyed is set. isBound is not reset here.
        if(!Information.isDMDBikeModel()) {
            try {
                NotificationService.detachManager();
            } catch (Throwable ignored) {
            }
        }

        // Each list is cleared in its own try block, so a failure clearing one does not stop the
        // rest from being released.
        try {
            if(notificationList!=null){
                notificationList.clear();
            }
        } catch (Exception ignored) {
        }
        // After this, getNotificationList would create a fresh empty list, but only tasks that are
        // skipped once destroyed is set would call it.
        notificationList = null;

        try {
            if(filteredApps!=null){
                filteredApps.clear();
            }
        } catch (Exception ignored) {
        }
        filteredApps=null;

        try {
            if(popUpNotificationListeners!=null){
                popUpNotificationListeners.clear();
            }
        } catch (Exception ignored) {
        }
        popUpNotificationListeners=null;

        try {
            if(notificationListListeners!=null){
                notificationListListeners.clear();
            }
        } catch (Exception ignored) {
        }
        notificationListListeners=null;

        try {
            if(mediaNotificationListeners!=null){
                mediaNotificationListeners.clear();
            }
        } catch (Exception ignored) {
        }
        mediaNotificationListeners=null;


        try {
            if(SOSListeners !=null){
                SOSListeners.clear();
            }
        } catch (Exception ignored) {
        }
        SOSListeners =null;

        try {
            if(osUpdateListeners !=null){
                osUpdateListeners.clear();
            }
        } catch (Exception ignored) {
        }
        osUpdateListeners=null;

        try {
            if(weatherListeners !=null){
                weatherListeners.clear();
            }
        } catch (Exception ignored) {
        }
        weatherListeners=null;
    }
}
