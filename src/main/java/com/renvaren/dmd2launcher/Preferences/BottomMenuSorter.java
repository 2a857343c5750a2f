/*
 * Screen for reordering the eight bottom-menu entries. It reads the key stored for each slot from
 * MenuPosition_0 to MenuPosition_7, falling back to a default order. Each key becomes an icon, a
 * label and an internal key in three parallel lists. The lists go to SorterRecycler, and an
 * ItemTouchHelper built from ItemMoveCallback lets rows be dragged. Back or Escape closes the
 * screen.
 */
package com.renvaren.dmd2launcher.Preferences;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvaren.dmd2launcher.Utils.Screen;
import com.renvaren.dmd2launcher.Global.Classes.PreferencesInstance;
import com.renvaren.dmd2launcher.MainActivity;
import com.renvaren.dmd2launcher.NEW.Utility.StaticMethods;
import com.renvaren.dmd2launcher.Preferences.BottomMenuSorterRecycler.ItemMoveCallback;
import com.renvaren.dmd2launcher.Preferences.BottomMenuSorterRecycler.SorterRecycler;
import com.renvaren.dmd2launcher.R;

import java.util.ArrayList;

public class BottomMenuSorter extends AppCompatActivity {

    RecyclerView recyclerView;
    SorterRecycler mAdapter;

    /**
     * Parallel lists: index i in each one describes the same menu entry. They must only grow
     * together, which AddMenuItem ensures.
     */
    ArrayList<Drawable> Icons;
    ArrayList<String> Labels;
    ArrayList<String> InternalRef;

    /**
     * Appends one entry to all three lists. A key that matches no case adds nothing, so the list
     * gets shorter and later rows move up. A key stored in two slots gives two identical rows.
     */
    private void AddMenuItem(String Menu){

        switch (Menu){
            case "map":
                Labels.add(getResources().getString(R.string.map));
                Icons.add(AppCompatResources.getDrawable(this,R.drawable.main_menu_icon_map));
                InternalRef.add("map");
                break;
            case "obd":
                Labels.add(getResources().getString(R.string.obd_bottom_menu_name));
                Icons.add(AppCompatResources.getDrawable(this,R.drawable.main_menu_icon_obd));
                InternalRef.add("obd");
                break;
            case "exit":
                Labels.add(getResources().getString(R.string.exit));
                Icons.add(AppCompatResources.getDrawable(this,R.drawable.main_menu_icon_exit));
                InternalRef.add("exit");
                break;
            case "apps":
                Labels.add(getResources().getString(R.string.apps));
                Icons.add(AppCompatResources.getDrawable(this,R.drawable.ic_apps));
                InternalRef.add("apps");
                break;
            case "roadbook":
                Labels.add(getResources().getString(R.string.roadbook));
                Icons.add(AppCompatResources.getDrawable(this,R.drawable.ic_roadbook));
                InternalRef.add("roadbook");
                break;

            case "controlstation":
                Labels.add(getResources().getString(R.string.control_station));
                Icons.add(AppCompatResources.getDrawable(this,R.drawable.ic_control_station));
                InternalRef.add("controlstation");
                break;
            case "speedometer":
                Labels.add(getResources().getString(R.string.speedometer));
                Icons.add(AppCompatResources.getDrawable(this,R.drawable.ic_speedo));
                InternalRef.add("speedometer");
                break;
            case "settings":
                Labels.add(getResources().getString(R.string.global_settings));
                Icons.add(AppCompatResources.getDrawable(this,R.drawable.main_menu_icon_settings));
                InternalRef.add("settings");
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Chosen before super.onCreate and setContentView so the theme is in place when the layout
        // is inflated. The fantic app version takes different theme arguments.
        if(MainActivity.AppVersionSet == MainActivity.AppVersion.fantic){
            StaticMethods.setTheme(this,false,true,0,2);
        }else{
            StaticMethods.setTheme(this,false,false,0,0);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.preferences_menu_sorter);
        Screen.KeepScreenOn(this);


        recyclerView = findViewById(R.id.recyclerView);
        // Vertical and not reversed, so slot 0 is the top row.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);

        populateRecyclerView();
    }

    /**
     * Builds fresh lists on each call, so entries are never appended twice to old lists.
     */
    private void populateRecyclerView(){

        Icons = new ArrayList<>();
        Labels = new ArrayList<>();
        InternalRef = new ArrayList<>();

        // With nothing stored, the order is map, apps, controlstation, exit, settings, roadbook,
        // obd, speedometer. A stored value replaces only its own slot.
        AddMenuItem(PreferencesInstance.getInstance().Preferences.getString("MenuPosition_0", "map"));
        AddMenuItem(PreferencesInstance.getInstance().Preferences.getString("MenuPosition_1", "apps"));
        AddMenuItem(PreferencesInstance.getInstance().Preferences.getString("MenuPosition_2", "controlstation"));
        AddMenuItem(PreferencesInstance.getInstance().Preferences.getString("MenuPosition_3", "exit"));
        AddMenuItem(PreferencesInstance.getInstance().Preferences.getString("MenuPosition_4", "settings"));
        AddMenuItem(PreferencesInstance.getInstance().Preferences.getString("MenuPosition_5", "roadbook"));
        AddMenuItem(PreferencesInstance.getInstance().Preferences.getString("MenuPosition_6", "obd"));
        AddMenuItem(PreferencesInstance.getInstance().Preferences.getString("MenuPosition_7", "speedometer"));
        mAdapter = new SorterRecycler(this, Icons,Labels, InternalRef);

        mAdapter.setClickListener((view, position) -> {

        });
        // ItemMoveCallback wraps the adapter so drag gestures caught by ItemTouchHelper reach the
        // adapter that holds the lists.
        ItemMoveCallback callback = new ItemMoveCallback(mAdapter);
        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(recyclerView);
        recyclerView.setAdapter(mAdapter);
    }


    /**
     * Only Back and Escape are consumed. Other keys return false without calling super, so the
     * default Activity key handling is skipped for them.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
                finish();
                return true;
        }
        return false;
    }
}
