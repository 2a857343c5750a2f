/*
 * Reports whether the active network is usable, judged only by its transport type and only when
 * the app holds both INTERNET and ACCESS_NETWORK_STATE. Each method queries ConnectivityManager
 * afresh, and a missing permission, service, active network or capabilities object makes it return
 * false.
 */
package com.renvaren.dmd2launcher.Utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import androidx.core.app.ActivityCompat;

public class CheckInternetStatus {
    /**
     * True only when the active network has a Wi-Fi transport; a network without one returns
     * false.
     */
    public static boolean isConnectedWifi(Context context){
        if ((ActivityCompat.checkSelfPermission(context, Manifest.permission.INTERNET)== PackageManager.PERMISSION_GRANTED)
                && (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED)){
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            Network nw = cm.getActiveNetwork();
            if (nw == null) return false;

            NetworkCapabilities actNw = cm.getNetworkCapabilities(nw);
            if (actNw == null) return false;


            return actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);

        } else {
            return false;
        }
    }

    /**
     * Same permission and null checks as isConnectedWifi, but accepts a Wi-Fi, cellular, Ethernet,
     * VPN or Bluetooth transport; only the transport is checked, not whether traffic actually
     * reaches the internet.
     */
    public static boolean isConnected(Context context){
        if ((ActivityCompat.checkSelfPermission(context, Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED)
                && (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED)) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            Network nw = cm.getActiveNetwork();
            if (nw == null) return false;

            NetworkCapabilities actNw =cm.getNetworkCapabilities(nw);
            if (actNw == null) return false;

            return actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    || actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                    || actNw.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    || actNw.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH);


        } else {
            return false;
        }
    }

}
