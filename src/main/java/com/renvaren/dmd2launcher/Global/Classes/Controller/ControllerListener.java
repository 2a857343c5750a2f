/*
 * Receives the command strings that ControllerHelperInstance broadcasts on the local "KEYDISPATCH"
 * action and passes each to one registered callback. StartListener registers the receiver and
 * StopListener unregisters it, so calls should be paired on the same app's LocalBroadcastManager.
 */
package com.renvaren.dmd2launcher.Global.Classes.Controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class ControllerListener {
    private ControllerInterface keypress;
    public interface ControllerInterface {
        void ReportKeyPress(String key);
    }

    BroadcastReceiver KeysReceiver=null;

    public void setListener(ControllerInterface _listener) {
        keypress=_listener;
    }

    public void StartListener(Context context){

        // The receiver is built once and reused, so repeated start and stop cycles register the
        // same object.
        if(KeysReceiver==null){
            KeysReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    if(intent!=null){
                        String KeyPress = null;

                        Bundle bundle = intent.getExtras();
                        if (bundle != null) {
                            // Intents without a "command" extra are ignored.
                            if (bundle.get("command") != null) {
                                KeyPress = intent.getStringExtra("command");
                                keypress.ReportKeyPress(KeyPress);
                            }
                        }

                    }

                }
            };
        }

        IntentFilter keys = new IntentFilter("KEYDISPATCH");
        // Registration errors are logged under the "DMD2" tag, not thrown.
        try{
            LocalBroadcastManager.getInstance(context).registerReceiver(KeysReceiver, keys);
        }catch (Exception ex){
            Log.v("DMD2",ex.toString());
        }



    }

    public void StopListener(Context context){
        try{
            LocalBroadcastManager.getInstance(context).unregisterReceiver(KeysReceiver);
        }catch (Exception ex){
            Log.v("DMD2",ex.toString());
        }

    }

}
