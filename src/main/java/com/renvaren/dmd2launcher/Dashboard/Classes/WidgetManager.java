/*
 * Wraps the platform widget host for one hosted widget; StartWidgetManager must run first because
 * every other method uses appWidgetManager and appWidgetHost. SelectWidget allocates an id and
 * opens the system picker. The activity passes the picker's result to configureWidget, which opens
 * the widget's own configuration activity when it has one. HostViewInt then builds the view for
 * that id.
 */
package com.renvaren.dmd2launcher.Dashboard.Classes;

import android.app.Activity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Objects;

public class WidgetManager {
    /**
     * Widget ids are allocated under this host id, so ids stored earlier belong to a host with the
     * same value.
     */
    public final int APPWIDGET_HOST_ID = 2048;
    /**
     * Request codes the calling activity matches in onActivityResult to tell the picker result
     * from the configuration result.
     */
    public final int REQUEST_PICK_APPWIDGET = 5987;
    public final int REQUEST_CREATE_APPWIDGET = 5;
    public AppWidgetManager appWidgetManager = null;
    public AppWidgetHost appWidgetHost = null;
    public AppWidgetHostView hostView = null;

    public void StartWidgetManager(Context context){
        appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetHost = new AppWidgetHost(context, APPWIDGET_HOST_ID);
        // The host only receives widget updates while listening.
        appWidgetHost.startListening();
    }


    public void StopWidgetManager(){

        // Skips stopping if StartWidgetManager never ran.
        if(this.appWidgetManager!=null && this.appWidgetHost!=null){
            try{
                this.appWidgetHost.stopListening();
            }catch (Exception e){
                Log.v("DMD2",e.toString());
            }

        }
    }

    public void SelectWidget(Activity AppCompat){
        try{
            // The id is allocated before picking and sent as EXTRA_APPWIDGET_ID, so the chosen
            // provider is bound to it.
            int newId = appWidgetHost.allocateAppWidgetId();
            Intent pickIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_PICK);
            pickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, newId);
            addEmptyData(pickIntent);
            AppCompat.startActivityForResult(pickIntent, REQUEST_PICK_APPWIDGET);
        }catch (Exception e){
            Log.v("DMD2",e.toString());
        }
    }

    /**
     * Empty custom lists mean the picker offers only installed providers.
     */
    void addEmptyData(Intent pickIntent) {
        try{
            ArrayList<AppWidgetProviderInfo> customInfo = new ArrayList<AppWidgetProviderInfo>();
            pickIntent.putParcelableArrayListExtra(AppWidgetManager.EXTRA_CUSTOM_INFO, customInfo);
            ArrayList<Bundle> customExtras = new ArrayList<Bundle>();
            pickIntent.putParcelableArrayListExtra(AppWidgetManager.EXTRA_CUSTOM_EXTRAS, customExtras);
        }catch (Exception e){
            Log.v("DMD2",e.toString());
        }
    }

    public void configureWidget(Activity AppCompat, Intent data) {
        try{
            Bundle extras = data.getExtras();
            // Missing extras throw and are logged below; a missing id gives -1.
            int appWidgetId = Objects.requireNonNull(extras).getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
            // configure names the provider's configuration activity, launched with flags 0 and no
            // options; without one, no configuration step is pending.
            if (appWidgetInfo.configure != null) {

                appWidgetHost.startAppWidgetConfigureActivityForResult(AppCompat, appWidgetId, 0, REQUEST_CREATE_APPWIDGET, null);
            } else {
                SysWidgetInstance.getInstance().ConfigureWidget=false;
            }
        }catch (Exception e){
            Log.v("DMD2",e.toString());
        }
    }

   /**
    * Stores the new view in hostView, replacing any earlier one, and returns it even if
    * setAppWidget fails.
    */
   public AppWidgetHostView HostViewInt(Activity context, int appWidgetId){
       AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
       hostView =appWidgetHost.createView(context.getApplicationContext(), appWidgetId, appWidgetInfo);
       try{
           hostView.setAppWidget(appWidgetId, appWidgetInfo);
       }catch (Exception e){
           Log.v("DMD2",e.toString());
       }

       return hostView;
   }
}
