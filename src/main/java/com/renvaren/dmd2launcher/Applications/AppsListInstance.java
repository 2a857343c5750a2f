/*
 * Builds and caches the list of launchable apps, with up to six favourite packages from shared
 * preferences placed first in slot order and every other app after them. UpdateAppListThread
 * refreshes in the background: it reads the favourites, queries the package manager and stores the
 * result array. Unless forced, it runs at most once per 10 seconds. getAppsList returns that
 * stored array, or builds one on the caller's thread before any refresh has stored one. Stop
 * clears all cached state and the singleton, so the next getInstance starts fresh.
 */
package com.renvaren.dmd2launcher.Applications;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class AppsListInstance {

    /**
     * Volatile so a thread passing the unlocked null check sees a fully constructed instance.
     */
    private static volatile AppsListInstance sSoleInstance;
    /**
     * Package names for favourite slots 1 to 6 in order. While null, loadApplications treats every
     * app as a non-favourite.
     */
    private volatile ArrayList<String> fav_apps=null;

    private AppsListInstance () {
        // Fails if an instance already exists, so only the first getInstance call can construct
        // one.
        if (sSoleInstance != null){//prevent the instance to be created
            throw new RuntimeException( "Use getInstance() method to get the single instance of this class." );
        }
    }

    public static AppsListInstance getInstance() {
        if (sSoleInstance == null) { //if there is no instance available... create new one
            // The second null check under the lock stops two threads that both passed the first
            // check from each creating an instance.
            synchronized (AppsListInstance.class) {
                if (sSoleInstance == null) sSoleInstance = new AppsListInstance();
            }
        }

        return sSoleInstance;
    }

    /**
     * The next getInstance builds a new object with no cached list, and because lastGetAppList is
     * zero its first UpdateAppListThread call always runs.
     */
    public void Stop(){
        apps=null;
        fav_apps=null;
        lastGetAppList = 0;
        sSoleInstance = null;
    }


    /**
     * Milliseconds when the last background refresh finished; 0 means never, so the 10 second
     * check always passes.
     */
    long lastGetAppList = 0;


    public void UpdateAppListThread(Context context, SharedPreferences sharedPreferences, boolean forceUpdate){
        // For example, an unforced call 5000 ms after the last refresh finished is skipped. The
        // timestamp is only written when a thread ends, so calls made while a refresh is still
        // running can start another one.
        if(System.currentTimeMillis()-lastGetAppList >10000 || forceUpdate ){
            Thread getAppList = new Thread(()->{
                // Favourites are read first so loadApplications can pull them to the front.
                GenerateFavApps(sharedPreferences);
                try {
                    apps = loadApplications(context).toArray(new AppInfo[0]);
                }catch (Exception e){
                    Log.v("DMD2",e.toString());
                }
                // Written even when loading threw, so a failed load also waits 10 seconds before
                // the next unforced retry.
                lastGetAppList = System.currentTimeMillis();
            });
            getAppList.start();
        }


    }

    private AppInfo[] apps;
    /**
     * Before a background refresh stores an array, each call queries the package manager again and
     * does not keep the result.
     */
    public AppInfo[] getAppsList(Context context){

        if (apps == null) {
            return loadApplications(context).toArray(new AppInfo[0]);
        }else{
            return apps;
        }

    }


    /**
     * The list always holds six entries, and an unset slot is an empty string that matches no
     * package.
     */
    private void GenerateFavApps(SharedPreferences sharedPreferences) {
        ArrayList<String> list = new ArrayList<String>();

        list.add(getApp(1,sharedPreferences));
        list.add(getApp(2,sharedPreferences));
        list.add(getApp(3,sharedPreferences));
        list.add(getApp(4,sharedPreferences));
        list.add(getApp(5,sharedPreferences));
        list.add(getApp(6,sharedPreferences));
        fav_apps = list;
    }


    /**
     * Queries MAIN/LAUNCHER activities, skipping this app's own package and one fixed package
     * name. An activity whose package fills a favourite slot is kept for that slot; if it matches
     * several slots, the lowest slot wins. Every other activity goes to the general list. If one
     * package has several launcher activities, the last one seen fills its slot.
     */
    private List<AppInfo> loadApplications(final Context context) {
        PackageManager manager = context.getPackageManager();

        Intent mainintent = new Intent(Intent.ACTION_MAIN, null);
        mainintent.addCategory(Intent.CATEGORY_LAUNCHER);


        AppInfo appfav1=null;
        AppInfo appfav2=null;
        AppInfo appfav3=null;
        AppInfo appfav4=null;
        AppInfo appfav5=null;
        AppInfo appfav6=null;

        List<ResolveInfo> availableActivities = manager.queryIntentActivities(mainintent, 0);
        List<AppInfo> tempInstalledPkgsList = new ArrayList<>();
        List<AppInfo> installedPkgsList = new ArrayList<>();

        for(ResolveInfo ri:availableActivities){
            if(!context.getPackageName().equals(ri.activityInfo.packageName)){
                if(!ri.activityInfo.packageName.equals("com.topjohnwu.magisk")){
                    // Each later slot test also checks the size, so a list shorter than six is
                    // never indexed past its end.
                    if(fav_apps!=null && !fav_apps.isEmpty()){
                        if(fav_apps.get(0)!=null && fav_apps.get(0).equals(ri.activityInfo.packageName)){
                            appfav1 = new AppInfo(manager, ri);
                        }else if(fav_apps.size()>1 && fav_apps.get(1)!=null && fav_apps.get(1).equals(ri.activityInfo.packageName)) {
                            appfav2 = new AppInfo(manager, ri);
                        }else if(fav_apps.size()>2 && fav_apps.get(2)!=null && fav_apps.get(2).equals(ri.activityInfo.packageName)){
                            appfav3 = new AppInfo(manager, ri);
                        }else if(fav_apps.size()>3 && fav_apps.get(3)!=null && fav_apps.get(3).equals(ri.activityInfo.packageName)){
                            appfav4 = new AppInfo(manager, ri);
                        }else if(fav_apps.size()>4 && fav_apps.get(4)!=null && fav_apps.get(4).equals(ri.activityInfo.packageName)){
                            appfav5 = new AppInfo(manager, ri);
                        }else if(fav_apps.size()>5 && fav_apps.get(5)!=null && fav_apps.get(5).equals(ri.activityInfo.packageName)){
                            appfav6 = new AppInfo(manager, ri);
                        }else {
                            AppInfo info = new AppInfo(manager, ri);
                            tempInstalledPkgsList.add(info);
                        }
                    }else{
                        AppInfo info = new AppInfo(manager, ri);
                        tempInstalledPkgsList.add(info);
                    }
                }
            }
        }

        // List.sort is only available from API 24; below that the general list keeps the package
        // manager's order.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N)
            tempInstalledPkgsList.sort((Comparator<AppInfo>) (lhs, rhs) -> lhs.getName().compareToIgnoreCase(rhs.getName()));


        // Favourites are added by slot, not by query order, and empty slots are skipped. For
        // example, with only slots 2 and 5 found the result is fav2, fav5, then the sorted rest.
        if(appfav1!=null)
            installedPkgsList.add(appfav1);

        if(appfav2!=null)
            installedPkgsList.add(appfav2);

        if(appfav3!=null)
            installedPkgsList.add(appfav3);

        if(appfav4!=null)
            installedPkgsList.add(appfav4);

        if(appfav5!=null)
            installedPkgsList.add(appfav5);

        if(appfav6!=null)
            installedPkgsList.add(appfav6);

        installedPkgsList.addAll(tempInstalledPkgsList);

        return installedPkgsList;
    }

    private String getApp(int Position, SharedPreferences preference){
        // Keys are app_1 to app_6, and a missing key yields an empty string.
        return preference.getString("app_"+Position,"");
    }
}
