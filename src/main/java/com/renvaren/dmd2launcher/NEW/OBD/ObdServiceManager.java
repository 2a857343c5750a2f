/*
 * Gives the rest of the app one entry point to the OBD background service: it starts and binds the
 * service, keeps the auto-connect choice and the listener list, and forwards commands, limits and
 * reads. Binding is asynchronous, so binder is the shared state every method checks. It is set in
 * onServiceConnected and cleared in onServiceDisconnected or stopOBDService. The persisted
 * preference is consulted only by appOnResume, while setAutoConnect and connectOBD use the
 * in-memory flag.
 */
package com.renvaren.dmd2launcher.NEW.OBD;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.github.pires.obd.commands.ObdCommand;
import com.renvaren.dmd2launcher.OBD.service.OBDSensorInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns the binding to ObdService and forwards calls to it. While unbound, every forwarding method
 * does nothing or returns a default; listeners are kept and handed on when the service binds.
 */
public class ObdServiceManager {
    /**
     * Wraps the SharedPreferences passed to the constructor. Its stored flag is never copied into
     * autoConnect.
     */
    private final ObdPreferences obdPreferences;

    /**
     * Stays false until setAutoConnect is called, and is pushed to the service on every
     * connection.
     */
    private boolean autoConnect;

    private final Context context;

    /**
     * Stays null until onServiceConnected runs. Every forwarding method also checks getService()
     * before using it.
     */
    private ObdService.LocalBinder binder=null;

    /** The listeners registered so far, handed to the service again whenever it binds. */
    private final List<OBDSensorInterface> obdSensorInterfaces = new ArrayList<>();

    public ObdServiceManager(Context context, SharedPreferences preferences)
    {
        obdPreferences = new ObdPreferences(preferences);
        this.context = context;
    }

    public void setAutoConnect(boolean state)
    {
        autoConnect = state;
        // When bound, the value goes straight to the service. When unbound, true triggers a bind
        // and onServiceConnected delivers the value, while false is only remembered.
        if(binder != null && binder.getService()!=null){
            binder.getService().setAutoConnect(autoConnect);
        }else if(autoConnect)
        {
            bindOBDService();
        }
    }

    public ObdPreferences getObdPreferences() {
        return obdPreferences;
    }

    /**
     * Binds on resume only when the persisted preference is on, whatever the in-memory autoConnect
     * holds.
     */
    public void appOnResume() {
        if(getObdPreferences().getObdAutoConnect())
        {
            bindOBDService();
        }
    }

    private void bindOBDService() {
        // Calls startService only when no live binder exists. A started service keeps running
        // after unbind until it is stopped.
        if((binder == null || binder.getService()==null))
        {
            try{
                context.startService(new Intent(context, ObdService.class));
            }catch (SecurityException ex){
                Log.v("DMD2", "StartService Security Exception: "+ex);
            }
        }
        try{
            // Runs even when already bound. BIND_AUTO_CREATE creates the service if it is not
            // running. Failures are logged and swallowed, leaving binder null.
            context.bindService(new Intent(context, ObdService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        }catch (Exception e){
            Log.v("DMD2", "OBD Binding Exception: "+e);
        }
    }

    public void unbindOBDService()
    {
        // Skipped when no binder is held. binder itself is not cleared here.
        if(binder != null && binder.getService()!=null){
            try{
                context.unbindService(mServiceConnection);
            }catch (Exception e){
                Log.v("DMD2", "unbindFusedService Exception: "+e);
            }
        }
    }

    public void stopOBDService()
    {
        if(binder != null && binder.getService()!=null){
            // Stops the service, then unbinds, then drops the binder so later calls treat the
            // manager as unbound.
            binder.getService().StopService();
            unbindOBDService();
            binder = null;
        }
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast expects ObdService's local binder; any other IBinder type throws
            // ClassCastException.
            binder = ((ObdService.LocalBinder)service);
            // Delivers any auto-connect value and listeners set before the binding arrived.
            binder.getService().setAutoConnect(autoConnect);
            for (OBDSensorInterface obdSensorInterface : obdSensorInterfaces) binder.getService().addOBDSensorInterface(obdSensorInterface);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // After this, forwarding methods return their defaults until the next connection.
            binder = null;
        }
    };

    public boolean isBinded()
    {
        // Checks only the binder, not whether getService() returns a service.
        return binder!=null;
    }

    public void addOBDSensorInterface(OBDSensorInterface obdSensorInterface)
    {
        // contains uses equals, so each listener is stored once. It is still forwarded to the
        // service on every call made while bound.
        if (!obdSensorInterfaces.contains(obdSensorInterface)) obdSensorInterfaces.add(obdSensorInterface);
        if(binder != null && binder.getService()!=null){
            binder.getService().addOBDSensorInterface(obdSensorInterface);
        }
    }

    public void removeOBDSensorInterface(OBDSensorInterface obdSensorInterface)
    {
        // Removed locally even when unbound, so it is not replayed on the next connection.
        obdSensorInterfaces.remove(obdSensorInterface);
        if(binder != null && binder.getService()!=null){
            binder.getService().removeOBDSensorInterface(obdSensorInterface);
        }
    }

    public void addOBDCommand(ObdCommand obdCommand)
    {
        // Commands are not queued: a command added while unbound is dropped, and so is a removal.
        if(binder != null && binder.getService()!=null){
            binder.getService().AddOBDCommand(obdCommand);
        }
    }

    public void removeOBDCommand(ObdCommand obdCommand)
    {
        if(binder != null && binder.getService()!=null){
            binder.getService().RemoveOBDCommand(obdCommand);
        }
    }

    public boolean isOBDConnected()
    {
        if(binder != null && binder.getService()!=null){
            return binder.getService().isOBDConnected();
        }
        return false;
    }

    public void connectOBD()
    {
        if(binder != null && binder.getService()!=null){
            // Requests updates only when not already connected. When unbound, it binds only if
            // autoConnect is true, and otherwise does nothing.
            if(!binder.getService().isOBDConnected()){
                binder.getService().requestOBDUpdates();
            }
        }else if (autoConnect){
            bindOBDService();
        }
    }
    public void setMinTbPosition(int value){
        if(binder != null && binder.getService()!=null) {
            // Writes the service field directly. A value set while unbound is lost and is not
            // replayed on connection.
            binder.getService().minTbPosition = value;
        }
    }
    public void setMaxTbPosition(int value){
        if(binder != null && binder.getService()!=null) {
            binder.getService().maxTbPosition = value;
        }
    }

    public void resetRecordValues()
    {
        if(binder != null && binder.getService()!=null) {
            // Only raises a flag on the service; the reset itself happens there.
            binder.getService().resetRecordValues = true;
        }
    }

    public List<String> getTroubleCodes()
    {
        if(binder != null && binder.getService()!=null) {
            return binder.getService().getDtcErrorsList();
        }
        // Returns null rather than an empty list when unbound.
        return null;
    }


    /**
     * This and the record getters below return zero while unbound, which cannot be told apart from
     * a real zero.
     */
    public int getMaxRPM()
    {
        if(binder != null && binder.getService()!=null) {
            return binder.getService().getMaxRPM();
        }
        return 0;
    }

    public int getMaxThrottlePosition()
    {
        if(binder != null && binder.getService()!=null) {
            return binder.getService().getMaxThrottle();
        }
        return 0;
    }

    public double getMaxLiquidTemp()
    {
        if(binder != null && binder.getService()!=null) {
            return binder.getService().getMaxLiquidTemp();
        }
        return 0;
    }

    public double getMinVoltage()
    {
        if(binder != null && binder.getService()!=null) {
            return binder.getService().getMinVoltage();
        }
        return 0;
    }

    public double getMaxVoltage()
    {
        if(binder != null && binder.getService()!=null) {
            return binder.getService().getMaxVoltage();
        }
        return 0;
    }
}
