/*
 * Activity that shows the speedometer options: it applies a theme chosen by the app version flag,
 * inflates a container layout, keeps the screen on and puts SpeedoOptionsFrag in it as the
 * content; back or escape closes it.
 */
package com.renvaren.dmd2launcher.Speedo.Activities;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

import com.renvaren.dmd2launcher.Utils.Screen;
import com.renvaren.dmd2launcher.MainActivity;
import com.renvaren.dmd2launcher.NEW.Utility.StaticMethods;
import com.renvaren.dmd2launcher.R;

public class SpeedoOptions extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Runs before super.onCreate and setContentView, so any theme it sets is in place when the
        // views are inflated.
        if(MainActivity.AppVersionSet == MainActivity.AppVersion.fantic)
        {
            StaticMethods.setTheme(this,false,true,0,2);
        }
        else
        {
            StaticMethods.setTheme(this,false,false,0,0);
        }
        super.onCreate(savedInstanceState);
        // Display the fragment as the main content.
        setContentView(R.layout.roadbook_activity_controller_setup);
        Screen.KeepScreenOn(this);
        getSupportFragmentManager().beginTransaction().replace(R.id.main, new SpeedoOptionsFrag()).commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys other than back and escape return false, leaving them to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
            finish();
            return true;
        }
        return false;
    }
}
