/*
 * Runs a two-step map download dialog inside a host ViewGroup: first a grid of continents built
 * from the server's map list, then a list of countries for one continent with a detail panel and
 * action buttons. showContinents inflates the continent view and asks MapListServer for the list.
 * The answer comes back through ListReady, or through error on failure. Choosing a continent calls
 * ShowCountries, which swaps in the country view. Its buttons start, abort, load, unload, update
 * or delete a map through the instance's download manager, source manager and database. Fields
 * shared by every callback hold the current views, the chosen entry and its row position, and
 * close tears the dialog down.
 */
package com.renvaren.dmd2_map.UiBoxes.MapLayers.MapDownloader;

import android.os.StatFs;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2_map.MapInstance;
import com.renvaren.dmd2_map.R;
import com.renvaren.dmd2_map.RoomDB.EntityDownloadedMaps;
import com.renvaren.dmd2_map.UiBoxes.MapLayers.MapLayersInterface;
import com.renvaren.dmd2_utils.Animate;
import com.renvaren.dmd2_utils.Animations.Techniques;
import com.renvaren.dmd2_utils.Animations.YoYo;
import com.renvaren.dmd2_utils.Conversions;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Implements the server-list callback, so MapListServer reports its results into ListReady or
 * error on this object.
 */
public class MapDownloader implements MapListServerInterface {
    private final ViewGroup toAttachBoxes;

    /**
     * Inflated once and kept between visits, so returning from the country view reuses the grid
     * already filled instead of fetching again.
     */
    private View continentInflatedView;
    private GridView ContinentGrid;
    private DialogContinentAdapter continentAdapter;

    /**
     * Holds the same list object that ListReady last received with at least one entry; each
     * continent click filters it again.
     */
    private List<MapDownloaderData> serverMapListCopy;
    /**
     * Inflated fresh on every ShowCountries call and set back to null when going back or closing.
     */
    private View countryInflatedView;
    private ProgressBar loading_spinner;
    private ListView countryList;
    private DialogCountryAdapter countryAdapter;
    private ConstraintLayout dialogBox;

    /**
     * Set by the country list's click listener; every action button reads it, and the delete,
     * update and toggle paths do nothing or return early while it is null.
     */
    private MapDownloaderData selectedCountry = null;
    /**
     * Row index of the last click, which refreshList replays so the detail panel is rebuilt from
     * fresh data.
     */
    private int selectedPosition;

    /**
     * Entries of the chosen continent; it backs countryAdapter and is also walked by refreshList
     * on a background thread.
     */
    private List<MapDownloaderData> countries;

    private AppCompatTextView update_button;
    private AppCompatTextView delete_map_button;
    private AppCompatTextView button_1_text;
    private AppCompatTextView filename_value;
    private AppCompatTextView avg_speed_value;

    /**
     * Source of the inflater, context, download manager, source manager and database that every
     * step here uses.
     */
    private final MapInstance mapInstance;
    private final MapLayersInterface mapLayersInterface;

    public MapDownloader(MapInstance mapInstance,ViewGroup toAttachBoxes,MapLayersInterface mapLayersInterface){
        this.mapInstance=mapInstance;
        this.toAttachBoxes=toAttachBoxes;
        this.mapLayersInterface=mapLayersInterface;
    }


    public void showContinents() {

        // Runs on every entry, including the return from the country view, before any view is
        // shown.
        mapInstance.getDownloadManager().clearAllDownloadListeners();

        // The view is inflated only on the first call. Later calls detach the existing view first,
        // because addView on a view that still has a parent throws IllegalStateException.
        if(continentInflatedView ==null) {
            ConstraintLayout button_1_continent;
            ConstraintLayout button_2_continent;

            continentInflatedView = mapInstance.getLayoutInflater().inflate(R.layout.map_layers_map_downloader_continent, toAttachBoxes, false);

            dialogBox=continentInflatedView.findViewById(R.id.dialog_box);
            // The box stays hidden until the fade-in below, the spinner shows while loading, and
            // the grid stays invisible until ListReady's delayed task fills it.
            dialogBox.setVisibility(View.INVISIBLE);

            loading_spinner = continentInflatedView.findViewById(R.id.loading_spinner);
            loading_spinner.setVisibility(View.VISIBLE);

            ContinentGrid = continentInflatedView.findViewById(R.id.appsGrid);
            ContinentGrid.setVisibility(View.INVISIBLE);

            button_1_continent=continentInflatedView.findViewById(R.id.button_1);

            button_2_continent=continentInflatedView.findViewById(R.id.button_2);
            // Restyles the button pair so this side looks selected, picking the left/right or
            // top/bottom drawables by orientation. After the press animation it requests the
            // server list again, and the result replaces the grid through ListReady.
            button_1_continent.setOnClickListener(view-> {
                if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
                    button_1_continent.setBackgroundResource(R.drawable.dialog_button_selected_left);
                    button_2_continent.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                }else{
                    button_1_continent.setBackgroundResource(R.drawable.dialog_button_selected_top);
                    button_2_continent.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                }

                Animate.buttonPressCallback(()-> {
                    loading_spinner.setVisibility(View.VISIBLE);
                    MapListServer server = new MapListServer();
                    server.getServerList(mapInstance, MapDownloader.this);

                },view);
            });

            // Restyles the pair with the second side selected, then closes the whole dialog after
            // the press animation.
            button_2_continent.setOnClickListener(view->{
                if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
                    button_1_continent.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                    button_2_continent.setBackgroundResource(R.drawable.dialog_button_selected_right);
                }else{
                    button_1_continent.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                    button_2_continent.setBackgroundResource(R.drawable.dialog_button_selected_bottom);
                }
                Animate.buttonPressCallback(this::close,view);

            });
            // The first fetch happens only when the view is first inflated; later visits keep the
            // grid that is already shown.
            MapListServer server = new MapListServer();
            server.getServerList(mapInstance, MapDownloader.this);
        }else{
            toAttachBoxes.removeView(continentInflatedView);
        }
        // The box is hidden again and shown on the next frame through post, so the 150 ms fade-in
        // runs after the view has been attached and laid out.
        dialogBox.setVisibility(View.INVISIBLE);
        toAttachBoxes.addView(continentInflatedView);
        continentInflatedView.post(  ()-> {
            YoYo.with(Techniques.FadeIn)
                .duration(150)
                .repeat(0)
                .playOn(dialogBox);
            dialogBox.setVisibility(View.VISIBLE);
        });
    }

    /**
     * A null or empty list returns at once, leaving the spinner visible and the grid as it was.
     */
    @Override
    public void ListReady(List<MapDownloaderData> serverMapListReady) {

        if(serverMapListReady==null){
            return;
        }
        if(serverMapListReady.isEmpty()){
            return;
        }

        // Stores the reference itself, so the continent click handler later filters this exact
        // list.
        serverMapListCopy = serverMapListReady;

        // Collects distinct continent names in first-seen order, skipping empty names and the
        // literal text "null". The list is searched with contains, so the cost grows with entries
        // times continents.
        List<String> Continents = new ArrayList<>();
        for(MapDownloaderData data : serverMapListCopy) {
            // When the map instance is flagged destroyed, each loop stops early; the partial
            // result is still handed to the grid.
            if(MapInstance.DESTROYED){
                break;
            }
            if (!data.getContinent().isEmpty()) {
                if (!data.getContinent().equals("null")) {
                    if (!Continents.contains(data.getContinent())) {
                        Continents.add(data.getContinent());
                    }
                }
            }
        }

        // Counts, per continent, the entries that report an available update. For example, if 2 of
        // 5 entries in a continent report one, the continent's count is 2.
        final List<MapDownloaderContinentData> continentsList = new ArrayList<>();
        for (String continent : Continents) {
            if(MapInstance.DESTROYED){
                break;
            }
            int update_count=0;
            for(MapDownloaderData data : serverMapListCopy) {
                if(MapInstance.DESTROYED){
                    break;
                }
                if (data.getContinent().equals(continent)) {
                    if(data.updateAvailable()){
                        update_count++;
                    }
                }
            }
            continentsList.add(new MapDownloaderContinentData(continent,update_count));
        }
        // Sorts continent names with a UK collator, so comparison follows locale rules rather than
        // raw character codes; an accented first letter sorts next to its base letter.
        Collator usCollator = Collator.getInstance(Locale.UK);
        Objects.requireNonNull(usCollator);
        continentsList.sort((a, b) -> usCollator.compare(a.getName(), b.getName()));


        // Detaches the previous adapter so the old grid content is not used while the replacement
        // waits out the delay below.
        if (continentAdapter != null) {
            ContinentGrid.setAdapter(null);
        }

        long DelayVal=100;
        long DifferenceTime= (System.currentTimeMillis()-MapInstance.MapStartTime);
        if(DifferenceTime<10000){
            DelayVal=10000-(System.currentTimeMillis()-MapInstance.MapStartTime);
        }

        // Adapter creation, spinner hiding and click wiring all run inside the delayed task on the
        // grid's thread, after the delay computed above.
        ContinentGrid.postDelayed(()-> {
            continentAdapter = new DialogContinentAdapter(mapInstance.getContext(), R.layout.map_layers_map_downloader_grid_item, continentsList);
            ContinentGrid.setAdapter(continentAdapter);
            loading_spinner.setVisibility(View.INVISIBLE);

            // A continent tap clears its update count in memory only, redraws the grid so the
            // count disappears, and opens the country view over the full stored server list.
            ContinentGrid.setOnItemClickListener((parent, view, position, id) -> {
                final MapDownloaderContinentData selectedcontinent = (MapDownloaderContinentData) parent.getItemAtPosition(position);
                if(selectedcontinent.getUpdateCount()>0){
                    selectedcontinent.setUpdateCount(0);
                }
                continentAdapter.notifyDataSetChanged();
                ShowCountries(selectedcontinent.getName(), serverMapListCopy);
            });

            ContinentGrid.setVisibility(View.VISIBLE);
        },DelayVal);



    }
    /**
     * Rebinds database rows to the current country entries and redraws the list. It returns
     * without work while no country list has been built or the list is empty.
     */
    public void refreshList(){
        new Thread(()->{
            if(countries==null||countries.isEmpty()){
                return;
            }
            // The database query runs on the new background thread rather than the main thread.
            List<EntityDownloadedMaps> entityDownloadedMapsList=mapInstance.getDatabase().daoDownloadedMaps().getAllDownloadedMaps();
            for(MapDownloaderData data : countries){
                if(MapInstance.DESTROYED){
                    break;
                }
                for(EntityDownloadedMaps maps : entityDownloadedMapsList){
                    if(MapInstance.DESTROYED){
                        break;
                    }
                    // The first row whose id equals the entry's server id is attached, then the
                    // inner loop stops. Entries with no matching row keep whatever entity they
                    // already had.
                    if(data.getServerId().equals(maps.getId())){
                        data.setEntity(maps);
                        break;
                    }
                }
            }
            // View work is posted back to the main thread, since views may only be touched there.
            mapInstance.getMainThreadHandler().post(()-> {
                if(countryAdapter!=null){
                    countryAdapter.notifyDataSetChanged();
                    if(selectedCountry!=null){
                        if(countryList.getAdapter()!=null){
                            // performItemClick runs the same listener as a tap, so the detail
                            // panel and buttons are recomputed from the refreshed entity.
                            // setItemChecked marks the row in the list's choice state.
                            if(countryList.getAdapter().getView(selectedPosition, null, null)!=null) {
                                countryList.performItemClick(countryList.getAdapter().getView(selectedPosition, null, null), selectedPosition, countryList.getItemIdAtPosition(selectedPosition));
                                countryList.getAdapter().getView(selectedPosition, null, null).setActivated(true);
                                countryList.setItemChecked(selectedPosition, true);
                            }
                        }
                    }
                }
            });
        }).start();

    }

    /**
     * Replaces the continent view with a newly inflated country view. The continent view stays
     * cached in its field for the way back.
     */
    private void ShowCountries(String continentName,List<MapDownloaderData> serverMapList) {

        toAttachBoxes.removeView(continentInflatedView);
        ConstraintLayout button_1_country;
        ConstraintLayout button_2_country;


        countryInflatedView = mapInstance.getLayoutInflater().inflate(R.layout.map_layers_map_downloader_country,toAttachBoxes,false);

        ConstraintLayout dialog_box_country = countryInflatedView.findViewById(R.id.dialog_box);
        dialog_box_country.setVisibility(View.INVISIBLE);


        countryList = countryInflatedView.findViewById(R.id.countriesList);

        button_1_country=countryInflatedView.findViewById(R.id.button_1);
        button_1_text=countryInflatedView.findViewById(R.id.button_1_text);

        button_2_country=countryInflatedView.findViewById(R.id.button_2);

        // Restyles the pair with the first side selected, then runs button1Click, which downloads,
        // aborts, loads or unloads depending on the entry's state.
        button_1_country.setOnClickListener(view->{
            if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
                button_1_country.setBackgroundResource(R.drawable.dialog_button_selected_left);
                button_2_country.setBackgroundResource(R.drawable.dialog_button_unselected_right);
            }else{
                button_1_country.setBackgroundResource(R.drawable.dialog_button_selected_top);
                button_2_country.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
            }
            Animate.buttonPressCallback(this::button1Click,view);

        });

        // Going back detaches the adapter, removes and forgets the country view, then
        // showContinents reattaches the cached continent view.
        button_2_country.setOnClickListener(view->{
            if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
                button_1_country.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                button_2_country.setBackgroundResource(R.drawable.dialog_button_selected_right);
            }else{
                button_1_country.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                button_2_country.setBackgroundResource(R.drawable.dialog_button_selected_bottom);
            }
            Animate.buttonPressCallback(()-> {
                countryList.setAdapter(null);
                toAttachBoxes.removeView(countryInflatedView);
                countryInflatedView=null;
                showContinents();

                },view);

        });

        // Keeps only entries of this continent whose country is neither empty nor the literal text
        // "null", in server order.
        countries = new ArrayList<>();
        for(MapDownloaderData data : serverMapList){
            if(MapInstance.DESTROYED){
                break;
            }

            if(data.getContinent().equals(continentName)){
                if(!data.getCountry().isEmpty()){
                    if(!data.getCountry().equals("null")){
                        countries.add(data);
                    }
                }
            }
        }

        // The panel reuses text views with generic ids: the click listener fills them with date,
        // formatted size, continent and file name. filename_value shows whether the map is
        // downloaded, and avg_speed_value shows whether it is loaded.
        final AppCompatTextView session_date_value = countryInflatedView.findViewById(R.id.session_date_value);
        final AppCompatTextView total_distance_value =countryInflatedView.findViewById(R.id.total_distance_value);
        final AppCompatTextView total_time_value =countryInflatedView.findViewById(R.id.total_time_value);
        final AppCompatTextView travel_time_value =countryInflatedView.findViewById(R.id.travel_time_value);
        filename_value=countryInflatedView.findViewById(R.id.filename_value);
        avg_speed_value=countryInflatedView.findViewById(R.id.avg_speed_value);
        delete_map_button = countryInflatedView.findViewById(R.id.delete_roadbook_file);
        update_button = countryInflatedView.findViewById(R.id.rename_file);

        // Does anything only when an entry is selected and reports an available update; otherwise
        // the press animation plays with no effect.
        update_button.setOnClickListener(view->
                Animate.buttonPressCallback(()-> {
                    if(selectedCountry!=null) {
                        if(selectedCountry.updateAvailable()){
                            updateFile();
                        }
                    }

                },update_button));


        // Delete is ignored, before any animation, while nothing is selected, the entry has no
        // local entity, or its download is still running.
        delete_map_button.setOnClickListener(view->{

            if(selectedCountry==null||selectedCountry.getLocalEntity()==null||selectedCountry.getLocalEntity().getDownloading()){
                return;
            }

            Animate.buttonPressCallback(()->{

                // The file path is the map directory string with the file name appended. The file
                // goes through the source manager, and the database row is removed on the write
                // executor, off the main thread.
                File maptodelete = new File(mapInstance.getSourceManager().getMapPath()+selectedCountry.getFileName());
                mapInstance.getSourceManager().deleteMapFile(maptodelete,selectedCountry.getLocalEntity());
                mapInstance.getDatabase().databaseWriteExecutor.execute(()-> mapInstance.getDatabase().daoDownloadedMaps().deleteById(selectedCountry.getServerId()));

                // Puts the panel back into the not-downloaded state: a grey delete button, a
                // "download" label, both yes/no fields set to no, and a grey update button. The
                // local entity is then dropped from the entry, and the list is redrawn.
                TypedValue textDark = new TypedValue();
                mapInstance.getContext().getTheme().resolveAttribute(R.attr.TextDark, textDark, true);
                delete_map_button.setTextColor(textDark.data);
                delete_map_button.setBackgroundResource(R.drawable.global_button_round_unselected);

                button_1_text.setText(mapInstance.getContext().getString(R.string.download));
                filename_value.setText(mapInstance.getContext().getString(R.string.no));
                avg_speed_value.setText(mapInstance.getContext().getString(R.string.no));

                selectedCountry.removeEntity();

                update_button.setText(mapInstance.getContext().getString(R.string.map_layers_downloader_no_update_label));
                TypedValue textDark2 = new TypedValue();
                mapInstance.getContext().getTheme().resolveAttribute(R.attr.TextDark, textDark2, true);
                update_button.setTextColor(textDark2.data);
                update_button.setBackgroundResource(R.drawable.global_button_round_unselected);
                countryAdapter.notifyDataSetChanged();

            },delete_map_button);
        });

        // Rebuilds the panel for the tapped row. With no local entity, or one still downloading,
        // the first button reads download or abort, both flags read no, and delete and update are
        // grey. A finished download gets a red delete button, a load or unload label that follows
        // its load flag, and an accented update button only when an update is available.
        countryList.setOnItemClickListener((parent, view, position, id) -> {
            selectedPosition=position;
            selectedCountry = (MapDownloaderData) parent.getItemAtPosition(position);

            session_date_value.setText(selectedCountry.getDate());
            total_distance_value.setText(Conversions.bytes2String(selectedCountry.getSize()));
            total_time_value.setText(selectedCountry.getContinent());
            travel_time_value.setText(selectedCountry.getFileName());

            if(selectedCountry.getLocalEntity()==null||selectedCountry.getLocalEntity().getDownloading()){

                if(selectedCountry.getLocalEntity()!=null) {
                    if (selectedCountry.getLocalEntity().getDownloading()) {
                        button_1_text.setText(mapInstance.getContext().getString(R.string.abort_download));
                    }else{
                        button_1_text.setText(mapInstance.getContext().getString(R.string.download));
                    }
                }else{
                    button_1_text.setText(mapInstance.getContext().getString(R.string.download));
                }

                filename_value.setText(mapInstance.getContext().getString(R.string.no));
                TypedValue textDark = new TypedValue();
                mapInstance.getContext().getTheme().resolveAttribute(R.attr.TextDark, textDark, true);
                delete_map_button.setTextColor(textDark.data);
                delete_map_button.setBackgroundResource(R.drawable.global_button_round_unselected);

                avg_speed_value.setText(mapInstance.getContext().getString(R.string.no));

                update_button.setText(mapInstance.getContext().getString(R.string.map_layers_downloader_no_update_label));
                TypedValue textDark2 = new TypedValue();
                mapInstance.getContext().getTheme().resolveAttribute(R.attr.TextDark, textDark2, true);
                update_button.setTextColor(textDark2.data);
                update_button.setBackgroundResource(R.drawable.global_button_round_unselected);

            }else{

                filename_value.setText(mapInstance.getContext().getString(R.string.yes));
                delete_map_button.setBackground(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.global_button_round_red_fill));
                TypedValue textDark = new TypedValue();
                mapInstance.getContext().getTheme().resolveAttribute(R.attr.TextLight, textDark, true);
                delete_map_button.setTextColor(textDark.data);

                if(selectedCountry.getLocalEntity().getLoad()){
                    avg_speed_value.setText(mapInstance.getContext().getString(R.string.yes));
                    button_1_text.setText(mapInstance.getContext().getString(R.string.unload));
                }else{
                    avg_speed_value.setText(mapInstance.getContext().getString(R.string.no));
                    button_1_text.setText(mapInstance.getContext().getString(R.string.load));
                }

                if(selectedCountry.updateAvailable()){
                    update_button.setText(mapInstance.getContext().getString(R.string.update));
                    TypedValue textDark2 = new TypedValue();
                    mapInstance.getContext().getTheme().resolveAttribute(R.attr.TextLight, textDark2, true);
                    update_button.setTextColor(textDark2.data);
                    update_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);
                }else{
                    update_button.setText(mapInstance.getContext().getString(R.string.map_layers_downloader_no_update_label));
                    TypedValue textDark2 = new TypedValue();
                    mapInstance.getContext().getTheme().resolveAttribute(R.attr.TextDark, textDark2, true);
                    update_button.setTextColor(textDark2.data);
                    update_button.setBackgroundResource(R.drawable.global_button_round_unselected);
                }


            }


        });

        // The adapter wraps the same countries list that refreshList later updates in place.
        countryAdapter = new DialogCountryAdapter(mapInstance.getContext(), R.layout.map_layers_map_downloader_list_item, countries, mapInstance.getDownloadManager());
        countryList.setAdapter(countryAdapter);
        // Posted so it runs after the adapter is attached. It selects row 0 through a simulated
        // click, which fills the detail panel without a tap, and scrolls to the top.
        countryInflatedView.postDelayed(()-> {
            countryList.requestFocusFromTouch();
            countryList.performItemClick(countryList.getAdapter().getView(0, null, null), 0, countryList.getItemIdAtPosition(0));
            countryList.getAdapter().getView(0, null, null).setActivated(true);
            countryList.setItemChecked(0, true);
            countryList.setSelectionFromTop(0, 0);
        },0);

        // Shown with the same attach-then-fade pattern as the continent view.
        toAttachBoxes.addView(countryInflatedView);
        countryInflatedView.post(()->{
            YoYo.with(Techniques.FadeIn)
                    .duration(150)
                    .repeat(0)
                    .playOn(dialog_box_country);
            dialog_box_country.setVisibility(View.VISIBLE);
        });

    }

    /**
     * Acts on the current selection in one of three ways: no local entity starts a download, a
     * finished download toggles its load state, and a running download is aborted.
     */
    private void button1Click() {


        if(selectedCountry==null){
            return;
        }

        if(selectedCountry.getLocalEntity()==null){

            // A null map path shows a toast and changes nothing.
            if(mapInstance.getSourceManager().getMapPath()!=null) {
                boolean spaceavailable=true;
                try {
                    // Free space is block size times available blocks, and it must be at least 1.5
                    // times the map size. Example: 4096-byte blocks × 150000 free blocks =
                    // 614,400,000 bytes, which passes for a 400,000,000-byte map (needs
                    // 600,000,000). Any exception from StatFs is treated as too little space.
                    StatFs stat = new StatFs(mapInstance.getSourceManager().getMapPath());
                    long blockSize = stat.getBlockSizeLong();
                    long availableBlocks = stat.getAvailableBlocksLong();
                    long available_size = blockSize * availableBlocks;
                    if(available_size < (long) (selectedCountry.getSize()  * 1.5)){
                        spaceavailable=false;
                    }
                }catch (Exception e){
                    //Not enough space or unknown
                    spaceavailable=false;
                }

                if(!spaceavailable) {
                    Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_layers_downloader_not_enough_space), Toast.LENGTH_LONG).show();
                    return;
                }

                button_1_text.setText(mapInstance.getContext().getString(R.string.abort_download));
                // The new entity copies the server entry, with load off and downloading on. It is
                // inserted on the write executor but attached to the entry at once, so the list
                // shows the download before the insert finishes.
                EntityDownloadedMaps localEntity = new EntityDownloadedMaps(selectedCountry.getServerId());
                localEntity.setLoad(false);

                localEntity.setContinent(selectedCountry.getContinent());
                localEntity.setCountry(selectedCountry.getCountry());
                localEntity.setDate(selectedCountry.getDate());
                localEntity.setSize(selectedCountry.getSize()+"");
                localEntity.setUrl(selectedCountry.getUrl());

                localEntity.setDownloading(true);
                mapInstance.getDatabase().databaseWriteExecutor.execute(()-> mapInstance.getDatabase().daoDownloadedMaps().insert(localEntity));
                selectedCountry.setEntity(localEntity);
                if(countryAdapter!=null) {
                    countryAdapter.notifyDataSetChanged();
                }

                //Download File
                MapDownloaderData downloaderData = selectedCountry;
                // Routing files are queued first, then the POI file, then the map itself, all
                // under the map's file name. Spaces and newlines are removed from each routing
                // URL; these queued files pass 200 as the last argument, while the map passes its
                // real size.
                if (downloaderData.getCalcFiles() != null) {
                    if(!downloaderData.getCalcFiles().isEmpty()){
                        for (String calcFiles : downloaderData.getCalcFiles()) {
                            if(MapInstance.DESTROYED){
                                break;
                            }
                            String calcUrl = ("https://maps2.mapserver.example/routing/"+calcFiles+".rd5").replace(" ","").replace("\n","");
                            mapInstance.getDownloadManager().addDownloadToQueue(downloaderData.getFileName(),calcUrl,
                                    mapInstance.getSourceManager().getMapRoutingPath()+calcFiles+".rd5","calc",200);
                        }
                    }
                }

                // The POI URL and target path come from the map's URL and full local path by
                // replacing "oam.osm.map" with "oam.osm.poi".
                String poiUrl=downloaderData.getLocalEntity().getUrl().replace("oam.osm.map","oam.osm.poi");
                String poiFileName=(mapInstance.getSourceManager().getMapPath()+downloaderData.getFileName()).replace("oam.osm.map","oam.osm.poi");
                mapInstance.getDownloadManager().addDownloadToQueue(downloaderData.getFileName(),poiUrl
                        ,poiFileName,"poi",200);
                mapInstance.getDownloadManager().addDownloadToQueue(downloaderData.getFileName(),downloaderData.getUrl(),
                        mapInstance.getSourceManager().getMapPath()+downloaderData.getFileName(),"map",downloaderData.getSize());

            }else {
                Toast.makeText(mapInstance.getContext(),"Cant access storage! Try again.",Toast.LENGTH_LONG).show();
            }

        }else{

            if(!selectedCountry.getLocalEntity().getDownloading()) {
                // The entry is captured in a local variable, so the background update writes to
                // the entry chosen at click time even if the selection changes before it runs.
                MapDownloaderData toggledCountry=selectedCountry;

                // Flips the load state in four places: the button label, the database row, the
                // in-memory entity, and the yes/no field. The source manager then adds or removes
                // the file from the map.
                if(selectedCountry.getLocalEntity().getLoad()){
                    button_1_text.setText(mapInstance.getContext().getString(R.string.load));
                    mapInstance.getDatabase().databaseWriteExecutor.execute(()-> mapInstance.getDatabase().daoDownloadedMaps().updateLoad(toggledCountry.getServerId(),false));
                    selectedCountry.getLocalEntity().setLoad(false);
                    avg_speed_value.setText(mapInstance.getContext().getString(R.string.no));
                    File maptoUnload = new File(mapInstance.getSourceManager().getMapPath()+selectedCountry.getFileName());
                    mapInstance.getSourceManager().unloadFromMap(maptoUnload);
                }else{
                    button_1_text.setText(mapInstance.getContext().getString(R.string.unload));
                    mapInstance.getDatabase().databaseWriteExecutor.execute(()-> mapInstance.getDatabase().daoDownloadedMaps().updateLoad(toggledCountry.getServerId(),true));
                    selectedCountry.getLocalEntity().setLoad(true);
                    avg_speed_value.setText(mapInstance.getContext().getString(R.string.yes));
                    File maptoLoad = new File(mapInstance.getSourceManager().getMapPath()+selectedCountry.getFileName());
                    mapInstance.getSourceManager().loadAdditionalMap(maptoLoad);
                }

            }else{
                // Aborting resets the label, stops the transfer keyed by file name and URL, drops
                // the local entity, deletes the row on the write executor, and redraws the list.
                button_1_text.setText(mapInstance.getContext().getString(R.string.download));
                mapInstance.getDownloadManager().abortDownload(selectedCountry.getFileName(),selectedCountry.getUrl());
                selectedCountry.removeEntity();
                mapInstance.getDatabase().databaseWriteExecutor.execute(()-> mapInstance.getDatabase().daoDownloadedMaps().deleteById(selectedCountry.getServerId()));

                if(countryAdapter!=null) {
                    countryAdapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Requeues every file of the selected, already downloaded map. It does nothing until a country
     * view has set delete_map_button, and it expects selectedCountry to have a local entity.
     */
    public void updateFile(){

        if(delete_map_button!=null) {
            TypedValue textDark2 = new TypedValue();
            mapInstance.getContext().getTheme().resolveAttribute(R.attr.TextDark, textDark2, true);
            delete_map_button.setTextColor(textDark2.data);
            delete_map_button.setBackgroundResource(R.drawable.global_button_round_unselected);

            // Both delete and update turn grey, because the entry now counts as downloading.
            update_button.setText(mapInstance.getContext().getString(R.string.map_layers_downloader_no_update_label));

            TypedValue textDark3 = new TypedValue();
            mapInstance.getContext().getTheme().resolveAttribute(R.attr.TextDark, textDark3, true);
            update_button.setTextColor(textDark3.data);
            update_button.setBackgroundResource(R.drawable.global_button_round_unselected);


            button_1_text.setText(mapInstance.getContext().getString(R.string.abort_download));
            selectedCountry.getLocalEntity().setDownloading(true);
            MapDownloaderData downloaderData=selectedCountry;
            // The new server date and the downloading flag are written in one executor task, so
            // they reach the database in that order.
            mapInstance.getDatabase().databaseWriteExecutor.execute(()-> {
                mapInstance.getDatabase().daoDownloadedMaps().updateDate(downloaderData.getLocalEntity().getId(),downloaderData.getDate());
                mapInstance.getDatabase().daoDownloadedMaps().updateDownloading(downloaderData.getLocalEntity().getId(),true);
            });

            if(countryAdapter!=null) {
                countryAdapter.notifyDataSetChanged();
            }

            // Downloads are queued only when the stored entity has a URL; the entity is still
            // marked downloading either way.
            if(downloaderData.getLocalEntity().getUrl()!=null){

                if (downloaderData.getCalcFiles() != null) {
                    if(!downloaderData.getCalcFiles().isEmpty()){
                        for (String calcFiles : downloaderData.getCalcFiles()) {
                            if(MapInstance.DESTROYED){
                                break;
                            }
                            // Null routing names are skipped here, while the rest of the queue
                            // order matches the first download.
                            if(calcFiles!=null) {
                                String calcUrl = ("https://maps2.mapserver.example/routing/" + calcFiles + ".rd5").replace(" ", "").replace("\n", "");
                                mapInstance.getDownloadManager().addDownloadToQueue(downloaderData.getFileName(), calcUrl,
                                        mapInstance.getSourceManager().getMapRoutingPath() + calcFiles + ".rd5", "calc", 200);
                            }
                        }
                    }
                }
                // Here the POI name swap is applied to the file name only, and the map directory
                // is prepended after it.
                mapInstance.getDownloadManager().addDownloadToQueue(downloaderData.getFileName(),
                        downloaderData.getLocalEntity().getUrl().replace("oam.osm.map","oam.osm.poi"),
                        mapInstance.getSourceManager().getMapPath()+downloaderData.getFileName().replace("oam.osm.map","oam.osm.poi"),
                        "poi",200);
                mapInstance.getDownloadManager().addDownloadToQueue(downloaderData.getFileName(),downloaderData.getUrl(),
                        mapInstance.getSourceManager().getMapPath()+downloaderData.getFileName(),"map",downloaderData.getSize());
            }
        }
    }

    /**
     * Called when the server list cannot be fetched: shows a toast and closes the whole dialog.
     */
    @Override
    public void error() {
        Toast.makeText(mapInstance.getContext(),mapInstance.getContext().getString(R.string.map_layers_downloader_cant_connect),Toast.LENGTH_LONG).show();
        close();
    }

    /**
     * Both view references are nulled, so the next showContinents inflates a fresh grid and
     * fetches the list again. closeBox on the layers interface runs only when the continent view
     * existed.
     */
    public void close(){
        if(countryInflatedView !=null) {
            if(countryList!=null) {
                countryList.setAdapter(null);
            }
            countryInflatedView =null;
        }
        if(continentInflatedView !=null){
            toAttachBoxes.removeView(continentInflatedView);
            continentInflatedView =null;
            mapLayersInterface.closeBox();
        }
    }
}
