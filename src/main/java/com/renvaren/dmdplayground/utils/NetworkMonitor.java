package com.renvaren.dmdplayground.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import com.renvaren.dmd2_utils.CheckInternetStatus;

/**
 * Whether the device is online, kept up to date by a default-network callback so that callers on
 * any thread get the answer without a system call.
 */
public final class NetworkMonitor {

    private static volatile Boolean cached;
    private static volatile boolean registered;

    private NetworkMonitor() {}

    private static NetworkCapabilities caps(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return null;
        Network n = cm.getActiveNetwork();
        return n == null ? null : cm.getNetworkCapabilities(n);
    }

    /** The active network has the internet capability. */
    public static boolean checkCallbackInternet(Context context) {
        NetworkCapabilities c = caps(context);
        return c != null && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /** The active network's internet access was validated by the system. */
    public static boolean checkCallbackValidated(Context context) {
        NetworkCapabilities c = caps(context);
        return c != null && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /** The last known online state; the first call reads it and starts following changes. */
    public static boolean hasInternetCached(Context context) {
        Boolean v = cached;
        if (v == null || !registered) {
            v = CheckInternetStatus.isConnected(context);
            cached = v;
            register(context);
        }
        return v;
    }

    private static synchronized void register(Context context) {
        if (registered) return;
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return;
        try {
            cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities c) {
                    cached = c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                }

                @Override
                public void onLost(Network network) {
                    cached = false;
                }
            });
            registered = true;
        } catch (RuntimeException ignored) {
            // Without the callback every call reads the state anew.
        }
    }
}
