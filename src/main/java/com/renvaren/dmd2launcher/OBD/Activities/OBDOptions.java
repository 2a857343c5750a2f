/*
 * Hosts the OBD settings screen. It applies the theme for the app variant, inflates a layout whose
 * R.id.main container is filled with OBDOptionsFrag, and keeps the display on while open. Back or
 * Escape closes it.
 */
package com.renvaren.dmd2launcher.OBD.Activities;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

import com.renvaren.dmd2launcher.Utils.Screen;
import com.renvaren.dmd2launcher.MainActivity;
import com.renvaren.dmd2launcher.NEW.Utility.StaticMethods;
import com.renvaren.dmd2launcher.R;

public class OBDOptions extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is chosen before super.onCreate and setContentView so that the views inflated
        // below are built with it.
        if(MainActivity.AppVersionSet == MainActivity.AppVersion.fantic)
            StaticMethods.setTheme(this,false,true,0,2);
        else
            StaticMethods.setTheme(this,false,false,0,0);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.roadbook_activity_controller_setup);
        Screen.KeepScreenOn(this);

        getSupportFragmentManager()
            .beginTransaction()
            .replace(R.id.main, new OBDOptionsFrag())
            .commit();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only Back and Escape are consumed and finish the activity. Returning false for every
        // other key passes it on to default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) ||
                (keyCode == KeyEvent.KEYCODE_ESCAPE)
        ) {
            finish();
            return true;
        }else
            return false;
    }
}
