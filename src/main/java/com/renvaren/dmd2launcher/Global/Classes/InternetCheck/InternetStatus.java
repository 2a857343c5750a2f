/*
 * Polls the active network on the main thread at a fixed interval and reports a connected or
 * not-connected flag to one listener. StartInternetCheck gets the ConnectivityManager once, then
 * StartTimer checks at once and reposts itself every RefreshTime milliseconds. This goes on until
 * StopInternetCheck removes the pending run. The listener must be set before starting, since each
 * poll calls it.
 */
package com.renvaren.dmd2launcher.Global.Classes.InternetCheck;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

public class InternetStatus {

    ConnectivityManager ConnectionManager=null;
    private InternetStatusInterface status;
    public interface InternetStatusInterface {
        void ReportInternetStatus(boolean internetconnected);
    }

    public void setListener(InternetStatusInterface _listener) {
        status=_listener;
    }

    private final Handler Handler = new Handler(Looper.getMainLooper());
    /**
     * Keeping one Runnable lets removeCallbacks find and cancel the pending post.
     */
    private  final Runnable Timer = this::StartTimer;
    int RefreshTime=10000;
    public InternetStatus(){

    }
    /**
     * timer is the poll interval in milliseconds; for example, 5000 checks every five seconds.
     */
    public void StartInternetCheck(Activity activity, int timer){
        this.RefreshTime=timer;

        if(ConnectionManager == null){
            ConnectionManager = (ConnectivityManager) activity.getSystemService (Context.CONNECTIVITY_SERVICE);
        }

        StartTimer();

    }


    private void StartTimer() {


        // From API 23, a network counts as connected when it uses Wi-Fi, cellular or Ethernet
        // transport. This shows a link exists, not that the internet can be reached.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = ConnectionManager.getActiveNetwork();
            NetworkCapabilities capabilities;
            if (network != null) {
                capabilities = ConnectionManager.getNetworkCapabilities(network);
                if (capabilities != null) {
                    if ((capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) || (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) ||(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) {

                        status.ReportInternetStatus(true);
                    }else{
                        status.ReportInternetStatus(false);
                    }
                }else {
                    status.ReportInternetStatus(false);
                }

            }else {
                status.ReportInternetStatus(false);
            }
        }else {
            // Older devices use the NetworkInfo connected state instead.
            NetworkInfo activeNetworkInfo = ConnectionManager.getActiveNetworkInfo();
            boolean isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnected();
            status.ReportInternetStatus(isConnected);
        }
        // Rescheduling at the end keeps the poll going even when the status has not changed.
        Handler.postDelayed(Timer,RefreshTime);
    }

    public void StopInternetCheck(){
        Handler.removeCallbacks(Timer);
    }

}
