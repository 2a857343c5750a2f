/*
 * Process-wide holder for one widget manager and two public flags shared across widget selection.
 * getWidgetManager creates and starts a manager lazily, while StartWidgetManager always replaces
 * it. StopWidgetManager stops listening and drops both the manager and the singleton.
 */
package com.renvaren.dmd2launcher.Dashboard.Classes;

import android.content.Context;
import android.util.Log;

public class SysWidgetInstance {
    private static volatile SysWidgetInstance sSoleInstance;

    //private constructor.
    private SysWidgetInstance() {
        if (sSoleInstance != null){//prevent the instance to be created
            throw new RuntimeException( "Use getInstance() method to get the single instance of this class." );
        }
    }

    /**
     * Set and read by callers; configureWidget clears ConfigureWidget when the chosen widget has
     * no configuration activity.
     */
    public int SysWidgetToStore=0;
    public boolean ConfigureWidget = false;

    public static SysWidgetInstance getInstance() {
        if (sSoleInstance == null) { //if there is no instance available... create new one
            synchronized (SysWidgetInstance.class) {
                if (sSoleInstance == null) sSoleInstance = new SysWidgetInstance();
            }
        }

        return sSoleInstance;
    }

    public WidgetManager WManager;


    public WidgetManager getWidgetManager(Context context){
        if(WManager==null){
            WManager = new WidgetManager();
            WManager.StartWidgetManager(context);
        }
        return WManager;
    }

    /**
     * Unlike getWidgetManager this always builds a new manager, and a failure leaves WManager null
     * rather than half-started.
     */
    public void StartWidgetManager(Context context){
        try{
            WManager = new WidgetManager();
            WManager.StartWidgetManager(context);
        }catch (Exception e){
            Log.v("DMD2",e.toString());
            WManager=null;
        }
    }

    /**
     * After this, getInstance yields a new holder with the flags back at 0 and false.
     */
    public void StopWidgetManager(){
        if(sSoleInstance!=null && WManager!=null)
            WManager.StopWidgetManager();

        WManager=null;
        sSoleInstance=null;
    }

}
