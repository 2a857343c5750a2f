/*
 * Opens the roadbook controller settings screen. It applies a theme chosen by app variant, keeps
 * the screen on and places RoadbookControllerSetupFrag into R.id.main. The Back and Escape keys
 * close it.
 */
package com.renvaren.dmd2launcher.Roadbook.Activities;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

import com.renvaren.dmd2launcher.Utils.Screen;
import com.renvaren.dmd2launcher.MainActivity;
import com.renvaren.dmd2launcher.NEW.Utility.StaticMethods;
import com.renvaren.dmd2launcher.R;

public class RoadbookControllerSetup extends AppCompatActivity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the views inflate with
        // it. The fantic variant passes different flags and a final argument of 2 instead of 0.
        if(MainActivity.AppVersionSet== MainActivity.AppVersion.fantic){
            StaticMethods.setTheme(this,false,true,0,2);
        }else{
            StaticMethods.setTheme(this,false,false,0,0);
        }


        super.onCreate(savedInstanceState);

        setContentView(R.layout.roadbook_activity_controller_setup);
        Screen.KeepScreenOn(this);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.main, new RoadbookControllerSetupFrag())
                .commit();

    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only Back and Escape are consumed, and both finish the activity. Other keys return false
        // without going through super.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
                finish();
                return true;
        }
        return false;
    }

}
