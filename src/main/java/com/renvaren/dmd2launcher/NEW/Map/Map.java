package com.renvaren.dmd2launcher.NEW.Map;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.NEW.ModulesController;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Settings.ItemViewModel;
import com.renvaren.dmd2launcher.Utils.Information;

/**
 * The 2022 start's map: the launcher's one map (Map.MapInstance), shown in this start's map
 * container. The map is built by the launcher's own controller over a small host view (its map,
 * dialogs and unused views and menu slots), so nothing of the map is written twice.
 */
public class Map {
    private final com.renvaren.dmd2launcher.ModulesController mapModules;
    private final com.renvaren.dmd2launcher.Map.Map map;

    public Map(ModulesController modulesController, ViewGroup mapContainer) {
        Context context = modulesController.getContext();
        // The map's native part loads once, as the launcher's start does before its map.
        new com.renvaren.dmd2launcher.Main.NativeHelper();
        View host = modulesController.getInflater().inflate(R.layout.main_2022_map_host, mapContainer, false);
        mapContainer.addView(host);
        SharedPreferences preferences = modulesController.getPreferencesHelper().getPreferences();
        mapModules = new com.renvaren.dmd2launcher.ModulesController(context, new Handler(Looper.getMainLooper()),
                context.getPackageManager(),
                new ViewModelProvider((FragmentActivity) modulesController.getActivity()).get(ItemViewModel.class),
                modulesController.getInflater(), host, modulesController.getFragmentManager(),
                preferences, preferences, Information.getScreenWidth(context));
        map = mapModules.getMap();
    }

    public MapInstance getMapInstance() {
        return map.getMapInstance();
    }

    public void onResume() {
        map.onResumeView();
    }

    public void onPause() {
        map.onPauseView();
    }

    public void onDestroy() {
        mapModules.onDestroy();
    }
}
