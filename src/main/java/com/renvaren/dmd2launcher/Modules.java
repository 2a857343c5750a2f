/*
 * Lazily creates one OBDServiceManager per Modules object, reading auto_connect_start (default
 * false) only on the first call. Later calls return the same manager and ignore their context.
 */
package com.renvaren.dmd2launcher;

import android.content.Context;

import com.renvaren.dmd2launcher.Global.Classes.PreferencesInstance;
import com.renvaren.dmd2launcher.OBD.service.OBDServiceManager;

public class Modules {
    
    private OBDServiceManager obdServiceManager = null;

    public OBDServiceManager getOBDServiceManager(Context context){
        if(obdServiceManager == null){
            obdServiceManager = new OBDServiceManager(context, PreferencesInstance.getInstance().Preferences.getBoolean("auto_connect_start", false));
        }

        return obdServiceManager;
    }

}
