/*
 * Shows the list of completed map downloads as a panel for the map-layers box. getView inflates
 * the layout once and, on every call, resets the panel to a loading state and posts generateList.
 * generateList reads the downloaded maps on a worker thread, sorts them by country and hands them
 * back to the main thread. There it either fills the ListView through BaseMapLayerViewAdapter or
 * shows the empty-state text. The panel's view fields are written by getView and read by the
 * posted callbacks, so getView must run before generateList can show anything.
 */
package com.renvaren.dmd2_map.UiBoxes.MapLayers.LayersViews;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatTextView;

import com.renvaren.dmd2_map.MapInstance;
import com.renvaren.dmd2_map.R;
import com.renvaren.dmd2_map.RoomDB.EntityDownloadedMaps;
import com.renvaren.dmd2_utils.Animate;

import java.text.Collator;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class BaseMapLayerView extends LayerView {
    private final MapInstance mapInstance;
    private final ViewGroup toAttachView;
    private View inflatedView;
    private ProgressBar loading_spinner;
    private ListView mapsList;
    private AppCompatTextView no_map_yet;

    public BaseMapLayerView(MapInstance mapInstance, ViewGroup toAttachView) {
        this.mapInstance = mapInstance;
        this.toAttachView = toAttachView;
    }
    @Override
    public View getView(){
        // Inflation and the download-button wiring run only once; later calls reuse the same view
        // and fields.
        if (inflatedView==null){
            inflatedView= mapInstance.getLayoutInflater().inflate(R.layout.map_layers_base_map, toAttachView, false);
            AppCompatTextView downloadButton = inflatedView.findViewById(R.id.download_map);
            loading_spinner=inflatedView.findViewById(R.id.loading_spinner);
            mapsList=inflatedView.findViewById(R.id.mapsList);
            no_map_yet=inflatedView.findViewById(R.id.no_map_yet);
            // The panel removes itself from its parent before the layers box switches to the
            // download screen.
            downloadButton.setOnClickListener(v -> Animate.buttonPressCallback(() -> {
                removeView();
                mapInstance.getUiManager().getMapLayersBox().goToMapDownload();
            }, downloadButton));

        }

        // The panel is reset to the spinner on every call, so a reopened panel never shows a stale
        // list while the new query runs.
        loading_spinner.setVisibility(View.VISIBLE);
        mapsList.setVisibility(View.INVISIBLE);
        no_map_yet.setVisibility(View.INVISIBLE);

        // Posting to the view queues the load after the current main-thread work rather than
        // running it inside getView.
        inflatedView.post(this::generateList);

        return inflatedView;
    }

    public void generateList(){

        Handler mainHandler = new Handler(Looper.getMainLooper());


        // Load the completed downloads off the main thread
        Thread generateListThread = new Thread(() -> {
            // The database is queried on this worker thread; the views are touched only inside the
            // main-thread posts below.
            List<EntityDownloadedMaps> mapsList = mapInstance.getDatabase().daoDownloadedMaps().getAllDownloadedCompletedMaps();
            if (mapsList == null || mapsList.isEmpty()) {
                mainHandler.post(() -> {
                    // The local list shadows the ListView field, so the field is reached through
                    // BaseMapLayerView.this; the null check skips the update if getView never ran.
                    if (BaseMapLayerView.this.mapsList != null) {
                        no_map_yet.setVisibility(View.VISIBLE);
                        loading_spinner.setVisibility(View.GONE);
                        BaseMapLayerView.this.mapsList.setVisibility(View.INVISIBLE);
                    }
                });
            }else{
                // A UK collator orders names by language rules rather than raw character codes, so
                // a name starting with Ö sorts among the O names instead of after Z.
                Collator collator = Collator.getInstance(Locale.UK);
                Collections.sort(mapsList, (o1, o2) -> collator.compare(o1.getCountry(), o2.getCountry()));
                mainHandler.post(() -> {

                    if (BaseMapLayerView.this.mapsList!=null){
                        BaseMapLayerViewAdapter itemsAdapter = new BaseMapLayerViewAdapter(mapInstance.getContext(), (R.layout.map_layers_base_map_list_item), mapsList, mapInstance);
                        BaseMapLayerView.this.mapsList.setAdapter(itemsAdapter);
                        loading_spinner.setVisibility(View.GONE);
                        BaseMapLayerView.this.mapsList.setVisibility(View.VISIBLE);
                    }

                });
            }
        });
        generateListThread.start();
    }

    @Override
    public void removeView(){
        if (inflatedView!=null){
            if (toAttachView!=null){
                toAttachView.removeView(inflatedView);
            }
        }
    }
}
