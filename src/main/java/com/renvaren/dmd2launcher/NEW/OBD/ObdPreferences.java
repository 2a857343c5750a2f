/*
 * Reads and writes the persisted OBD auto-connect flag through the SharedPreferences instance
 * passed in.
 */
package com.renvaren.dmd2launcher.NEW.OBD;

import android.content.SharedPreferences;

public class ObdPreferences {

    private final SharedPreferences preferences;

    public ObdPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }



   public boolean getObdAutoConnect()
   {
       // Returns false when the flag was never saved.
       return preferences.getBoolean("obd_autoconnect", false);
   }

    public void setObdAutoConnect(boolean state)
    {
        // apply() updates memory at once and writes to disk in the background.
        preferences.edit().putBoolean("obd_autoconnect", state).apply();
    }


}
