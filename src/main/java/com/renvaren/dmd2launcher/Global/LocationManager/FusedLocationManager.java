/*
 * Binds the app to FusedLocationService and, once connected, makes sure the service is running and
 * receiving location updates. BindLocation checks location permissions and then requests the bind.
 * When Android connects, the ServiceConnection stores the binder and service and calls
 * CheckServiceState, which starts the service and registers updates if either is not yet done.
 * mBound records that a bind was requested, so unbindFusedService only unbinds after one;
 * stopFusedService stops updates and drops both service references.
 */
package com.renvaren.dmd2launcher.Global.LocationManager;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

public class FusedLocationManager {
    /**
     * Set from the binder on connect and cleared on disconnect or stop; null means there is no
     * usable service to call.
     */
    private Service mService = null;
    private FusedLocationService.LocalBinder binder;
    private boolean mBound = false;

    public FusedLocationManager()
    {
        binder = null;
    }

    public boolean BindLocation(Context _context)
    {
        // From Android 6 on, both fine and coarse permission must be granted, and lacking either
        // returns false without binding. Older versions skip both checks.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            if (_context.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION")   != PackageManager.PERMISSION_GRANTED){
                return false;
            }else if (_context.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION")   != PackageManager.PERMISSION_GRANTED)
            {
                return false;
            }

        bindFusedService(_context);
        return true;
    }

    private void bindFusedService(Context _context) {
        try {
            Intent mIntent = new Intent(_context, FusedLocationService.class);
            _context.bindService(mIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
            // Marks a bind as requested once bindService returns without throwing; the connection
            // itself arrives later through onServiceConnected.
            mBound = true;
        }catch (Exception e)
        {
            Log.v("DMD2", "Location Binding Exception: " + e);
        }
    }

    public void unbindFusedService(Context _context) {
        // Unbinding is skipped when no bind has been requested. The fields are left as they are.
        if (mBound) {
            mBound = false;
            try {
                _context.unbindService(mServiceConnection);
            }catch (Exception e)
            {
                Log.v("DMD2", "Location unbindFusedService Exception: " + e);
            }
        }
    }

    public void stopFusedService() {
        // Needs both references, so before a connection or after a disconnect this does nothing.
        if (mService != null && binder != null) {
            ((FusedLocationService) mService).removeLocationUpdates();
            binder = null;
            mService = null;
        }
    }

    private void CheckServiceState()
    {
        if (mService != null && binder != null) {

            if (!((FusedLocationService) mService).ServiceRunningProper){
                ((FusedLocationService) mService).StartServiceProper();
            }

            if (!((FusedLocationService) mService).RegisteredLocation){

                try {
                    ((FusedLocationService) mService).requestLocationUpdates();
                }catch (Exception e)
                {
                    Log.v("DMD2", "Location CheckServiceState Exception: " + e);
                }
            }else
            {
                Log.v("DMD2", "Service is Good");
            }
        }
    }


    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder iservice) {
            binder = (FusedLocationService.LocalBinder) iservice;
            mService = binder.getService();
            // Runs on every connect, so a reconnection re-checks whether the service is started
            // and registered for updates.
            CheckServiceState();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mService=null;
            binder=null;
        }
    };

}
