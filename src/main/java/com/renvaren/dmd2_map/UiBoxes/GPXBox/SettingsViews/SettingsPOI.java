/*
 * Builds the panel for loading POIs along a track. A switch turns auto-loading on and off and
 * reloads the track POIs. Below it, a vertical RecyclerView lists the auto-load POI categories
 * taken from the POI search, and an ItemTouchHelper lets the user reorder that list by dragging.
 * Everything is created once on the first getView.
 */
package com.renvaren.dmd2_map.UiBoxes.GPXBox.SettingsViews;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.renvaren.dmd2_map.MapInstance;
import com.renvaren.dmd2_map.R;

public class SettingsPOI extends SettingsView {
    private final MapInstance mapInstance;
    private final ViewGroup toAttachView;
    private View inflatedView;

    public SettingsPOI(MapInstance mapInstance, ViewGroup toAttachView) {
        this.mapInstance = mapInstance;
        this.toAttachView = toAttachView;
    }

    @Override
    public View getView() {
        if (inflatedView == null) {
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.gpxbox_settings_poi, toAttachView, false);
            SwitchMaterial switchMaterial = inflatedView.findViewById(R.id.enable_poi_load);
            switchMaterial.setChecked(mapInstance.getPreferencesManagerMap().getAutoLoadPoiOnTrack());
            switchMaterial.setOnCheckedChangeListener((compoundButton, b) -> {
                mapInstance.getPreferencesManagerMap().setAutoLoadPoiOnTrack(b);
                // The reload runs on every toggle, so switching off also clears or refreshes the
                // POIs already shown.
                mapInstance.getGpxManager().reloadTrackPOI();
            });
            RecyclerView view = inflatedView.findViewById(R.id.recyclerView);
            view.setLayoutManager(new LinearLayoutManager(mapInstance.getContext(), LinearLayoutManager.VERTICAL, false));
            // The adapter receives the same list object that the POI search returns, not a copy
            // made here.
            SortRecyclerPOI trainingFilesRecycler = new SortRecyclerPOI(
                    mapInstance,
                    mapInstance.getUiManager().getPoiSearch().getAutoLoadPOIs());
            // The move callback is built around this adapter so that drag gestures can act on its
            // items.
            ItemTouchHelper.Callback swipeCallback = new SorterMoveCallback(trainingFilesRecycler);
            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeCallback);
            // The helper is attached to this RecyclerView before the adapter is set; both are done
            // only once, because this block runs only on the first build.
            itemTouchHelper.attachToRecyclerView(view);
            view.setAdapter(trainingFilesRecycler);
        }
        return inflatedView;
    }

    @Override
    public void removeView() {
        // This only detaches from the parent; the view, adapter and touch helper are all kept for
        // the next getView.
        if (inflatedView != null && toAttachView != null) {
            toAttachView.removeView(inflatedView);
        }
    }
}
