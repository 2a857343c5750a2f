/*
 * Hosts the map settings fragment in a themed activity that keeps the screen on, and closes on
 * Back or Escape. The theme depends on which app variant is set in MainActivity.
 */
package com.renvaren.dmd2launcher.Map.Activities;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.renvaren.dmd2launcher.Utils.Screen;
import com.renvaren.dmd2launcher.MainActivity;
import com.renvaren.dmd2launcher.NEW.Utility.StaticMethods;
import com.renvaren.dmd2launcher.R;

public class MapOptions extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The theme is chosen before super.onCreate and setContentView so the inflated views use
        // it.
        if(MainActivity.AppVersionSet ==  MainActivity.AppVersion.fantic){
            StaticMethods.setTheme(this,false,true,0,2);
        }else{
            StaticMethods.setTheme(this,false,false,0,0);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_activity_options);
        Screen.KeepScreenOn(this);

        // The fragment is placed into the R.id.main container from the layout set just above.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.main, new MapOptionsFrag())
                .commit();


    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res = false;

        // Back and Escape both finish the activity. Any other key returns false, reporting it as
        // not handled.
        if( keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE){
            this.finish();
            return true;
        }
        return res;
    }
}
