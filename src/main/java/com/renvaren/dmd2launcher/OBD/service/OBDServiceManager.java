/*
 * Wraps starting and binding OBDService so callers can talk to it without handling the Android
 * connection themselves. Binding is asynchronous: bindOBDService only requests it, and the binder
 * field is filled later by the ServiceConnection callback. Every forwarding method first checks
 * that the binder and its service exist. If not, it silently drops the call or returns a default
 * (false, 0 or null). Calls made before the connection callback runs therefore have no effect. The
 * autoConnect flag is cached here and pushed to the service once it connects.
 */
package com.renvaren.dmd2launcher.OBD.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.github.pires.obd.commands.ObdCommand;

import java.util.List;

public class OBDServiceManager {

    /**
     * Non-null only between onServiceConnected and either onServiceDisconnected or stopOBDService.
     * isBinded reports exactly this.
     */
    private OBDService.LocalBinder binder = null;
    /**
     * Kept locally so a value set before binding can be applied in onServiceConnected.
     */
    private boolean autoConnect;
    private final Context context;

    /**
     * When bound, the flag goes straight to the service. When unbound and the flag is true,
     * binding starts and the cached value is applied on connect. When unbound and false, the flag
     * is only stored.
     */
    public void setAutoConnect(boolean autoConnect){
        this.autoConnect = autoConnect;
        if(binder != null && binder.getService() != null){
            binder.getService().setAutoConnect(autoConnect);
        }else{
            if(autoConnect){
                bindOBDService();
            }
        }
    }
    public OBDServiceManager(Context context, boolean autoConnect) {
        this.autoConnect = autoConnect;
        this.context = context;
    }

    /**
     * startService runs only when not yet bound, so the service keeps running on its own beyond
     * the binding. A SecurityException from it is logged and binding is still attempted. The
     * binder arrives later through mServiceConnection.
     */
    public void bindOBDService() {
        if(binder == null || binder.getService() == null){
            try{
                context.startService(new Intent(context, OBDService.class));
            }catch (java.lang.SecurityException e){
                Log.v("DMD2", "StartService Security Exception: " + e);
            }
        }
        try{
            context.bindService(new Intent(context, OBDService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        }catch (Exception e){
            Log.v("DMD2", "OBD Binding Exception: " + e);
        }
    }

    /**
     * binder is left set here, because an explicit unbind does not trigger onServiceDisconnected.
     */
    public void unbindOBDService() {
        if(binder != null && binder.getService() != null){
            try {
                context.unbindService(mServiceConnection);
            }catch (Exception e){
                Log.v("DMD2", "unbindFusedService Exception: " + e);
            }
        }
    }

    /**
     * Stops the service, unbinds, then clears binder by hand, since onServiceDisconnected is not
     * called for an explicit unbind.
     */
    public void stopOBDService(){
        if(binder != null && binder.getService() != null){
            binder.getService().StopService();
            try {
                context.unbindService(mServiceConnection);
            }catch (Exception e){
                Log.v("DMD2", "unbindFusedService Exception: " + e);
            }
            binder = null;
        }
    }

    public boolean isBinded() {
        return binder != null;
    }

    /**
     * The same instance must be passed to bindService and unbindService. The cast assumes the
     * service returns its LocalBinder, which holds for a service running in the same process.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            binder = (OBDService.LocalBinder) service;
            binder.getService().setAutoConnect(autoConnect);
        }

        public void onServiceDisconnected(ComponentName arg0) {
            binder = null;
        }
    };

    public void addOBDSensorInterface(OBDSensorInterface obdSensorInterface){
        if(binder != null && binder.getService() != null){
            binder.getService().addOBDSensorInterface(obdSensorInterface);
        }
    }

    public void removeOBDSensorInterface(OBDSensorInterface obdSensorInterface){
        if(binder != null && binder.getService() != null){
            binder.getService().removeOBDSensorInterface(obdSensorInterface);
        }
    }

    public void addOBDCommand(ObdCommand obdCommand){
        if(binder != null && binder.getService() != null){
            binder.getService().AddOBDCommand(obdCommand);
        }
    }

    public void removeOBDCommand(ObdCommand obdCommand){
        if(binder != null && binder.getService() != null){
            binder.getService().RemoveOBDCommand(obdCommand);
        }
    }

    public boolean isOBDConnected(){
        if(binder != null && binder.getService() != null){
            return binder.getService().isOBDConnected();
        }else{
            return false;
        }
    }

    /**
     * Bound and not connected requests OBD updates. Bound and already connected does nothing.
     * Unbound binds only when autoConnect is on.
     */
    public void connectOBD(){
        if(binder != null && binder.getService() != null){
            if(!binder.getService().isOBDConnected()){
                binder.getService().requestOBDUpdates();
            }
        }else{
            if(autoConnect){
                bindOBDService();
            }
        }
    }

    /**
     * Writes the service's field directly. The value is lost if called before binding completes.
     */
    public void setMinTbPosition(int value){
        if(binder != null && binder.getService() != null){
            binder.getService().minTbPosition = value;
        }
    }
    public void setMaxTbPosition(int value){
        if(binder != null && binder.getService() != null){
            binder.getService().maxTbPosition = value;
        }
    }

    /**
     * Only raises a flag on the service; the reset itself is not done here.
     */
    public void resetRecordValues(){
        if(binder != null && binder.getService() != null){
            binder.getService().resetRecordValues = true;
        }
    }

    /**
     * Returns null when unbound, so callers must check for null before iterating.
     */
    public List<String> getTroubleCodes(){
        if(binder != null && binder.getService() != null){
            return binder.getService().getDtcErrorsList();
        }else{
            return null;
        }
    }

    /**
     * Returns 0 when unbound, which cannot be told apart from a real reading of 0. The same holds
     * for the getters below.
     */
    public int getMaxRPM(){
        if(binder != null && binder.getService() != null){
            return binder.getService().getMaxRPM();
        }else{
            return 0;
        }
    }
    public int getMaxThrottlePosition(){
        if(binder != null && binder.getService() != null){
            return binder.getService().getMaxThrottle();
        }else{
            return 0;
        }
    }
    public double getMaxLiquidTemp(){
        if(binder != null && binder.getService() != null){
            return binder.getService().getMaxLiquidTemp();
        }else{
            return 0;
        }
    }
    public double getMinVoltage(){
        if(binder != null && binder.getService() != null){
            return binder.getService().getMinVoltage();
        }else{
            return 0;
        }
    }
    public double getMaxVoltage(){
        if(binder != null && binder.getService() != null){
            return binder.getService().getMaxVoltage();
        }else{
            return 0;
        }
    }
}
