/*
 * Screen that hosts the GPX recorder preferences: it picks a theme by app variant, keeps the
 * screen on, loads GpxRecorderSettingsFrag into the main container and closes on Back or Escape.
 */
package com.renvaren.dmd2launcher.Global.LocationManager.GpxRecorder;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

import com.renvaren.dmd2launcher.Utils.Screen;
import com.renvaren.dmd2launcher.MainActivity;
import com.renvaren.dmd2launcher.NEW.Utility.StaticMethods;
import com.renvaren.dmd2launcher.R;

public class GpxRecorderSettings extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so it is in place when the layout is
        // inflated.
        if (MainActivity.AppVersionSet == MainActivity.AppVersion.fantic)
        {
            StaticMethods.setTheme(this, false,true,0,2);
        }else
        {
            StaticMethods.setTheme(this, false, false,0,0);

        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.map_activity_options);
        Screen.KeepScreenOn(this);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.main, new GpxRecorderSettingsFrag())
                .commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Other keys return false without calling super, so they are reported as unhandled.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
            this.finish();
            return true;
        } else
            return false;
    }
}
