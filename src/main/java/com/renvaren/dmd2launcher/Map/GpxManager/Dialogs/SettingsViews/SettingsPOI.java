/*
 * Builds the POI settings pane on first request and caches it. The pane has a switch that saves
 * the auto-load-POI-on-track preference and passes the new state to the GPX manager, and a
 * vertical list of the auto-load POIs whose row gestures go to an ItemTouchHelper. getView
 * inflates and wires everything once. removeView only detaches the cached view from its parent, so
 * a later getView returns the same instance with its listeners intact.
 */
package com.renvaren.dmd2launcher.Map.GpxManager.Dialogs.SettingsViews;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.R;

public class SettingsPOI extends SettingsView {

    private final ViewGroup toAttachView;
    private final MapInstance mapInstance;
    private View inflatedView;

    public SettingsPOI(MapInstance mapInstance, ViewGroup toAttachView) {
        this.mapInstance=mapInstance;
        this.toAttachView=toAttachView;
    }

    @Override
    public View getView() {
        if (inflatedView==null){
            // Inflated against toAttachView for layout params only (attachToRoot false), so the
            // caller must add the returned view itself.
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.gpxbox_settings_poi, toAttachView,false);


            MaterialSwitch materialSwitch = inflatedView.findViewById(R.id.enable_poi_load);
            // The checked state is set before the listener is added, so loading the stored value
            // neither writes it back nor calls setPOIState.
            materialSwitch.setChecked(mapInstance.getPreferencesManagerMap().getAutoLoadPoiOnTrack());
            materialSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
                mapInstance.getPreferencesManagerMap().setAutoLoadPoiOnTrack(b);
                mapInstance.getGpxManager().setPOIState(b);
            });

            RecyclerView recyclerView_poi = inflatedView.findViewById(R.id.recyclerView);
            recyclerView_poi.setLayoutManager(new LinearLayoutManager(mapInstance.getContext(), LinearLayoutManager.VERTICAL, false));
            SortRecyclerPOI sortRecyclerPOI=new SortRecyclerPOI(mapInstance, mapInstance.getLocationsManager().getPoiSearchManager().getAutoLoadPOIs());
            SorterMoveCallback sorterMoveCallback = new SorterMoveCallback(sortRecyclerPOI);
            // The same SortRecyclerPOI instance backs both the move callback and the list, so
            // gestures handled by the callback act on the adapter the RecyclerView displays.
            new ItemTouchHelper(sorterMoveCallback).attachToRecyclerView(recyclerView_poi);
            recyclerView_poi.setAdapter(sortRecyclerPOI);

        }
        return inflatedView;
    }

    @Override
    public void removeView() {
        if (inflatedView!=null&&toAttachView!=null){
            toAttachView.removeView(inflatedView);
        }
    }
}
