/*
 * Drives the continent step of the map download screen. It inflates a continent grid into a host
 * view group, fetches or reuses the server map list, and groups entries by continent with
 * per-continent update counts. A chosen continent is then handed to a country list. showContinents
 * must run before ListReady can fill the grid, since ListReady uses the grid and spinner it sets
 * up. Each arriving list is also passed to the downloader manager to resume downloads. close
 * discards the inflated view and the adapter, so the next showContinents builds them again.
 */
package com.renvaren.dmd2launcher.Map.UiBoxes.MapLayers.MapDownloader;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.UiBoxes.MapLayers.MapLayersInterface;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Animate;
import com.renvaren.dmd2launcher.Utils.CheckInternetStatus;

import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MapDownloader implements MapListServerInterface {

    private final ViewGroup toAttachBoxes;
    private View continentInflatedView;
    private ProgressBar loading_spinner;
    private final MapInstance mapInstance;
    private GridView ContinentGrid;
    /**
     * This list is created once and then cleared and refilled for each server list, so the adapter
     * built over it always sees the current entries.
     */
    private List<MapDownloaderContinentData> mapDownloaderContinentData;

    private MapDownloaderCountryList countryList;
    private DialogContinentAdapter continentAdapter;
    private final MapLayersInterface mapLayersInterface;

    public MapDownloader(MapInstance mapInstance, ViewGroup viewGroup, MapLayersInterface mapLayersInterface) {

        this.mapInstance = mapInstance;
        this.toAttachBoxes =viewGroup;
        this.mapLayersInterface=mapLayersInterface;
    }

    public void showContinents() {
        // Views and listeners are built only on the first call after construction or after close;
        // later calls just re-attach the existing view.
        if(continentInflatedView==null){
            continentInflatedView = mapInstance.getLayoutInflater().inflate(R.layout.map_layers_map_downloader_continent, toAttachBoxes,false);
            loading_spinner = continentInflatedView.findViewById(R.id.loading_spinner);
            loading_spinner.setVisibility(View.VISIBLE);

            ContinentGrid = continentInflatedView.findViewById(R.id.appsGrid);

            ConstraintLayout button_1 = continentInflatedView.findViewById(R.id.button_1);
            ConstraintLayout button_2 = continentInflatedView.findViewById(R.id.button_2);

            button_1.setOnClickListener(view -> {

                // The is_landscape resource chooses between the left/right and the top/bottom
                // background pairs.
                if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                    button_1.setBackgroundResource(R.drawable.dialog_button_selected_left);
                    button_2.setBackgroundResource(R.drawable.dialog_button_unselected_right);

                } else {
                    button_1.setBackgroundResource(R.drawable.dialog_button_selected_top);
                    button_2.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);

                }

                // After the press animation the work is posted to the main thread, and the list is
                // fetched only when none is cached yet.
                Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
                    if(mapInstance.getServerMapList().isEmpty() ) {
                        loading_spinner.setVisibility(View.VISIBLE);
                        MapListServer serverList = new MapListServer();
                        serverList.getServerList(mapInstance,MapDownloader.this);
                    }
                }), button_1);
            });


            button_2.setOnClickListener(view -> {

                if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                    button_1.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                    button_2.setBackgroundResource(R.drawable.dialog_button_selected_right);

                } else {
                    button_1.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                    button_2.setBackgroundResource(R.drawable.dialog_button_selected_bottom);

                }

                Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(mapLayersInterface::returnToRootBox), button_2);
            });

            // A cached list is reused without a network call. With no cache and no connection
            // nothing is fetched, and the spinner stays visible.
            if (mapInstance.getServerMapList().isEmpty()) {
                if (CheckInternetStatus.isConnected(mapInstance.getContext())) {
                    loading_spinner.setVisibility(View.VISIBLE);
                    MapListServer serverList = new MapListServer();
                    serverList.getServerList(mapInstance, this);
                }
            } else {
                ListReady(mapInstance.getServerMapList());
            }


        }
        else{
            // The view is detached first because addView throws IllegalStateException for a view
            // that already has a parent.
            toAttachBoxes.removeView(continentInflatedView);
        }
        toAttachBoxes.addView(continentInflatedView);
    }

    @Override
    public void ListReady(final List<MapDownloaderData> serverMapListReady) {
        // Posting keeps all view and adapter work on the main thread, whatever thread delivers the
        // list. The work is dropped if the map screen or its modules are no longer resumed.
        mapInstance.getMainThreadHandler().post(() -> {

            if (mapInstance!=null && mapInstance.isResumed && mapInstance.getModulesController().isResumed()) {
                // A null or empty list leaves the grid untouched and the spinner visible.
                if (serverMapListReady == null || serverMapListReady.isEmpty()){
                    return;
                }

                // The first non-empty list becomes the shared cache on the map instance; later
                // lists don't replace it.
                if (mapInstance.getServerMapList().isEmpty()) {
                    mapInstance.setMapList(serverMapListReady);
                }

                mapInstance.getDownloaderManager().resumeDownloads(serverMapListReady);

                List<String> continentsList = new ArrayList<>();
                for (MapDownloaderData data : serverMapListReady) {
                    // Blank continents and the literal text null are skipped, and contains keeps
                    // each continent only once. For example, Europe, Asia, Europe yields Europe,
                    // Asia before sorting.
                    if (!data.getContinent().isEmpty() && !data.getContinent().equals("null")) {
                        if (!continentsList.contains(data.getContinent())) {
                            continentsList.add(data.getContinent());
                        }
                    }
                }

                if(mapDownloaderContinentData==null){
                    mapDownloaderContinentData=new ArrayList<>();
                }
                else{
                    mapDownloaderContinentData.clear();
                }

                // Sort before building the entries so the grid shows continents alphabetically
                final Collator coll = Collator.getInstance(Locale.UK);
                continentsList.sort(coll::compare);

                // A continent's badge counts its entries whose local date differs from the server
                // date, so a continent with two outdated maps gets 2.
                for (String cont :continentsList ){
                    int updateCount =0;
                    for (MapDownloaderData data : serverMapListReady) {
                        if(data.getContinent().equals(cont)){
                            if (data.updateAvailable()){
                                updateCount++;
                            }
                        }
                    }
                    mapDownloaderContinentData.add(new MapDownloaderContinentData(cont,updateCount));
                }

                // Notifying is enough because the adapter holds the very list refilled above. A
                // new adapter and click listener are made only when none exists, as after close.
                if(continentAdapter!=null){
                    continentAdapter.notifyDataSetChanged();
                }
                else{
                    continentAdapter = new DialogContinentAdapter(mapInstance.getContext(), R.layout.map_layers_map_downloader_grid_item,mapDownloaderContinentData);
                    ContinentGrid.setAdapter(continentAdapter);

                    // The click listener keeps the list from the call that created it; later calls
                    // only refresh the continent entries.
                    ContinentGrid.setOnItemClickListener((parent, view, position, id) -> {

                        MapDownloaderContinentData continentData = (MapDownloaderContinentData) parent.getItemAtPosition(position);
                        // Opening a continent clears its badge in memory only; the next list
                        // rebuilds every count from the entries.
                        if(continentData.getUpdateCount()>0){
                            continentData.setUpdateCount(0);
                        }
                        continentAdapter.notifyDataSetChanged();
                        ShowCountries(continentData.getName(),serverMapListReady);
                    });
                }

                loading_spinner.setVisibility(View.INVISIBLE);
            }
        });
    }


    @Override
    public void error() {
        // The toast and the return to the root box happen only while the map screen is resumed and
        // has a context.
        if (mapInstance!=null && mapInstance.isResumed) {
            if (mapInstance.getContext()!=null) {
                Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_layers_downloader_cant_connect), Toast.LENGTH_LONG).show();
                mapLayersInterface.returnToRootBox();
            }
        }
    }

    /**
     * Dropping the adapter along with the view makes the next showContinents create a new adapter
     * for the newly inflated grid.
     */
    public void close() {
        if (countryList != null) {
            countryList.close();
            countryList = null;
        }
        if(continentInflatedView!=null){
            toAttachBoxes.removeView(continentInflatedView);
            continentInflatedView=null;
            continentAdapter=null;
        }
    }

    public MapDownloaderCountryList getCountryList() {
        return countryList;
    }


    /**
     * The country list is created on first use and kept across continents, and the continent view
     * is detached from the host before the countries are shown.
     */
    private void ShowCountries(String cont, final List<MapDownloaderData> serverMapList) {
        if (countryList==null){
            countryList = new MapDownloaderCountryList(mapInstance,toAttachBoxes,mapLayersInterface);
        }

        if (continentInflatedView!=null) {
            toAttachBoxes.removeView(continentInflatedView);
        }

        countryList.ShowCountries(cont,serverMapList);

    }

    /**
     * The country list is closed but kept for reuse. The continent view is removed and then
     * re-added, so this call works whether or not the view is still attached.
     */
    public void closeCountry() {
        if (countryList!=null){
            countryList.close();
        }
        if (continentInflatedView!=null) {
            toAttachBoxes.removeView(continentInflatedView);
            toAttachBoxes.addView(continentInflatedView);
        }
    }
}
