/*
 * Shows the control station options screen in an activity. It picks a theme from the app variant,
 * keeps the screen on and hosts the preference fragment. Back or Escape closes the activity.
 */
package com.renvaren.dmd2launcher.ControlStation.Activities;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

import com.renvaren.dmd2launcher.Utils.Screen;
import com.renvaren.dmd2launcher.MainActivity;
import com.renvaren.dmd2launcher.NEW.Utility.StaticMethods;
import com.renvaren.dmd2launcher.R;

public class ControlStationOptions extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme must be applied before super.onCreate so the window and views created
        // afterwards use it.
        if(MainActivity.AppVersionSet == MainActivity.AppVersion.fantic){

            StaticMethods.setTheme(this, false, true,0, 2);
        }else{

            StaticMethods.setTheme(this, false, false,0, 0);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.control_station_activity_options);
        Screen.KeepScreenOn(this);
        // Runs on every onCreate, so a recreated activity replaces the restored fragment with a
        // new one.
        getSupportFragmentManager().beginTransaction().replace(R.id.main, new ControlStationOptionsFrag()).commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and Escape finish and consume the event. Every other key returns false without
        // calling super.onKeyDown.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
                finish();
                return true;
        }

        return false;
    }
}
