/*
 * Reports whether the device has an active network, using the transport types of the active
 * network on API 23 and later and the older NetworkInfo connected flag below that.
 */
package com.renvaren.dmd2_utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

public class CheckStatus {
    public static boolean isConnected(Context context) {
        boolean connected = false;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return false;
        // getActiveNetwork and getNetworkCapabilities exist only from API 23 (M), so older devices
        // take the NetworkInfo branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            Network networks = cm.getActiveNetwork();
            if (networks == null)
                return false;
            NetworkCapabilities nc = cm.getNetworkCapabilities(networks);
            if (nc == null)
                return false;
            // An active network on any other transport, such as Bluetooth, counts as not
            // connected.
            connected = nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
        } else {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork == null)
                return false;
            connected = activeNetwork.isConnected();
        }
        return connected;
    }
}
