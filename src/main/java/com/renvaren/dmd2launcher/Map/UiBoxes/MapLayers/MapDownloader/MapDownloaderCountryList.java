/*
 * Builds and drives the country panel of the map downloader. It filters the server map list down
 * to one continent's countries, shows them in a ListView, and mirrors the clicked row's local
 * state in a details area and three action buttons. ShowCountries must run first, since it
 * inflates the views and sets the fields that the other methods read. A row click stores the row
 * in selectedCountry and repaints every label; the button handlers then act on that row through
 * the map instance's source manager, database write executor and downloader manager. Unlicensed
 * users answer a two-button dialog before a download or update is queued, and updateList lets
 * outside code refresh the list and replay the click for the selected row.
 */
package com.renvaren.dmd2launcher.Map.UiBoxes.MapLayers.MapDownloader;

import android.annotation.SuppressLint;
import android.os.StatFs;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2launcher.Dialogs.DMDDialog;
import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogOutput;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.RoomDB.EntityDownloadedMaps;
import com.renvaren.dmd2launcher.Map.UiBoxes.MapLayers.MapLayersInterface;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Animate;
import com.renvaren.dmd2launcher.Utils.Conversions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MapDownloaderCountryList {
    private final MapInstance mapInstance;

    /**
     * The row last clicked in the list, null until the first click. Every button handler reads
     * this field rather than the ListView's own selection.
     */
    private MapDownloaderData selectedCountry = null;
    private DialogCountryAdapter countryAdapter;
    private ListView countryList;
    private AppCompatTextView downloaded_label;
    private AppCompatTextView delete_map_button_text;
    private ConstraintLayout delete_map_button;
    private AppCompatTextView button_1_text;
    private AppCompatTextView load_map_label;
    private AppCompatTextView update_button_text;
    private ConstraintLayout update_button;
    /**
     * Root of the panel; it is replaced on each ShowCountries call, added to toAttachBoxes at the
     * end of that call and removed by close.
     */
    private View countryInflatedView;
    private final ViewGroup toAttachBoxes;
    private final MapLayersInterface mapLayersInterface;
    /**
     * Index of the last clicked row, reused by updateList to replay that click; nothing adjusts it
     * if the adapter's rows move.
     */
    private int selectedPosition;
    /**
     * Tracks at most one confirmation dialog: each new dialog closes the previous one first, and
     * each answer closes the dialog it came from.
     */
    private DMDDialog downloadThrottleDialog=null;

    /**
     * Only stores its collaborators; no views or adapter exist until ShowCountries is called.
     */
    public MapDownloaderCountryList(MapInstance mapInstance, ViewGroup toAttachBoxes, MapLayersInterface mapLayersInterface){
        this.mapInstance = mapInstance;
        this.toAttachBoxes = toAttachBoxes;
        this.mapLayersInterface  = mapLayersInterface;
    }

    public void close(){
        // Detaches the panel and drops the root reference; the selected row, the adapter and the
        // other view fields keep their values.
        toAttachBoxes.removeView(countryInflatedView);
        countryInflatedView=null;
    }

    /**
     * Rebuilds the whole panel on every call, with fresh views, listeners and a new adapter over
     * the filtered list.
     */
    public void ShowCountries(String continent, List<MapDownloaderData>serverMapList) {
        // Inflated with attachToRoot false so the layout takes toAttachBoxes' layout params but is
        // only added at the end, after listeners and the adapter are in place.
        countryInflatedView = mapInstance.getLayoutInflater().inflate(R.layout.map_layers_map_downloader_country, toAttachBoxes, false);

        countryList = countryInflatedView.findViewById(R.id.countriesList);
        ConstraintLayout button_1 = countryInflatedView.findViewById(R.id.button_1);
        button_1_text = countryInflatedView.findViewById(R.id.button_1_text);

        ConstraintLayout button_2 = countryInflatedView.findViewById(R.id.button_2);

        button_1.setOnClickListener(view -> {
            // A press on either button repaints both as a selected/unselected pair; the
            // is_landscape resource picks the left/right drawables, otherwise the top/bottom ones.
            if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                button_1.setBackgroundResource(R.drawable.dialog_button_selected_left);
                button_2.setBackgroundResource(R.drawable.dialog_button_unselected_right);
            } else {
                button_1.setBackgroundResource(R.drawable.dialog_button_selected_top);
                button_2.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
            }
            // The action runs after the press animation and is posted to the main-thread handler,
            // so button1Click runs on the UI thread.
            Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(this::button1Click), button_1);

        });

        button_2.setOnClickListener(view -> {
            if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                button_1.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                button_2.setBackgroundResource(R.drawable.dialog_button_selected_right);
            } else {
                button_1.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                button_2.setBackgroundResource(R.drawable.dialog_button_selected_bottom);
            }
            // The second button hands control back to the continent view through the layers
            // interface; this class does not call close itself here.
            Animate.buttonPressCallback(() ->  mapInstance.getMainThreadHandler().post(mapLayersInterface::returnToContinent), button_2);
        });

        // Keeps the entries whose continent equals the argument exactly and whose country is
        // neither empty nor the literal text "null", in serverMapList order.
        List<MapDownloaderData> countries = new ArrayList<>();
        for (MapDownloaderData data:serverMapList) {
            if(data.getContinent().equals(continent)){
                if(!data.getCountry().isEmpty()){
                    if(!data.getCountry().equals("null"))countries.add(data);
                }
            }
        }

        // These detail views are filled on each row click: the one with id session_date_value
        // shows the date, total_distance_value the formatted size, total_time_value the continent
        // and travel_time_value the file name.
        AppCompatTextView session_date_value = countryInflatedView.findViewById(R.id.session_date_value);
        AppCompatTextView total_distance_value = countryInflatedView.findViewById(R.id.total_distance_value);
        AppCompatTextView total_time_value = countryInflatedView.findViewById(R.id.total_time_value);
        AppCompatTextView travel_time_value = countryInflatedView.findViewById(R.id.travel_time_value);
        // downloaded_label and load_map_label show yes/no for the downloaded and loaded state;
        // during a download downloaded_label shows the queue status instead.
        downloaded_label = countryInflatedView.findViewById(R.id.filename_value);
        load_map_label = countryInflatedView.findViewById(R.id.avg_speed_value);

        delete_map_button = countryInflatedView.findViewById(R.id.delete_roadbook_file);
        delete_map_button_text = countryInflatedView.findViewById(R.id.delete_roadbook_file_text);
        update_button = countryInflatedView.findViewById(R.id.rename_file);
        update_button_text = countryInflatedView.findViewById(R.id.rename_file_text);

        // Does nothing until a fully downloaded row has been selected.
        delete_map_button.setOnClickListener(view -> {
            // The press animation only plays when this guard passes, so a greyed delete button
            // gives no visual feedback at all.
            if (selectedCountry != null && selectedCountry.getLocalEntity() != null && !selectedCountry.getLocalEntity().getDownloading()) {
                Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
                    // The path is a plain concatenation of the map folder and the file name with
                    // no separator inserted; the load and unload branches in button1Click build it
                    // the same way.
                    File local_file = new File(mapInstance.getSourceManager().getMapPath() + selectedCountry.getFileName());
                    mapInstance.getSourceManager().deleteMapFile(local_file, selectedCountry.getLocalEntity());

                    // After deletion the panel is repainted to the same not-downloaded state that
                    // the row click shows for a row without a local entity.
                    TypedValue typed_props = new TypedValue();
                    mapInstance.getContext().getTheme().resolveAttribute(R.attr.TextDark, typed_props, true);

                    delete_map_button_text.setTextColor(typed_props.data);
                    delete_map_button.setBackgroundResource(R.drawable.global_button_round_unselected);
                    button_1_text.setText(mapInstance.getContext().getString(R.string.download));

                    downloaded_label.setText(mapInstance.getContext().getString(R.string.no));
                    load_map_label.setText(mapInstance.getContext().getString(R.string.no));
                    update_button_text.setText(mapInstance.getContext().getString(R.string.map_layers_downloader_no_update_label));

                    TypedValue typed_props_1 = new TypedValue();
                    mapInstance.getContext().getTheme().resolveAttribute(R.attr.TextDark, typed_props_1, true);

                    update_button_text.setTextColor(typed_props_1.data);
                    update_button.setBackgroundResource(R.drawable.global_button_round_unselected);
                    // Clearing the entity makes the row count as never downloaded, so the next
                    // button1Click starts a fresh download instead of a load toggle.
                    selectedCountry.setEntity(null);
                    countryAdapter.notifyDataSetChanged();

                }), delete_map_button);
            }
        });

        // The animation always plays, but updateFile is only called when a row is selected and
        // updateAvailable() reports an update.
        update_button.setOnClickListener(view -> Animate.buttonPressCallback(()-> mapInstance.getMainThreadHandler().post(()->{
            if(selectedCountry != null) {
                if (selectedCountry.updateAvailable()) {
                    updateFile();
                }
            }
        }), update_button));

        countryList.setOnItemClickListener((AdapterView<?> adapterView, View view, int position, long id) -> {
            // Stored before the item is read so updateList can replay this exact click later.
            selectedPosition=position;

            selectedCountry = (MapDownloaderData) adapterView.getItemAtPosition(position);

            session_date_value.setText(selectedCountry.getDate());
            total_distance_value.setText(Conversions.bytes2String(selectedCountry.getSize()));
            total_time_value.setText(selectedCountry.getContinent());
            travel_time_value.setText(selectedCountry.getFileName());


            // Three states are painted from the entity's flags: no entity, an active download
            // (both in this outer branch), or a finished download in the else branch.
            if (selectedCountry.getLocalEntity() == null || selectedCountry.getLocalEntity().getDownloading()) {
                if (selectedCountry.getLocalEntity() != null && selectedCountry.getLocalEntity().getDownloading()) {
                    // A downloading row that is not queued while the queue is empty is shown as
                    // stalled, and button_1 offers resume; any other downloading row shows as in
                    // progress and button_1 offers abort. button1Click later compares this exact
                    // text to choose between resume and abort.
                    if (!mapInstance.getDownloaderManager().isInQueue(selectedCountry) && mapInstance.getDownloaderManager().isQueueEmpty()) {
                        button_1_text.setText(mapInstance.getContext().getString(R.string.map_downloader_error_reason_resume));
                        downloaded_label.setText(mapInstance.getContext().getString(R.string.download_manager_active_download_in_queue));
                        update_button_text.setText(mapInstance.getContext().getString(R.string.download_manager_active_download_in_queue));
                    } else {
                        button_1_text.setText(mapInstance.getContext().getString(R.string.abort_download));
                        downloaded_label.setText(mapInstance.getContext().getString(R.string.download_manager_active_download_downloading));
                        update_button_text.setText(mapInstance.getContext().getString(R.string.download_manager_active_download_downloading));
                    }

                    // While a download is in progress, delete and update are drawn greyed; only
                    // button_1 keeps an action.
                    TypedValue typed_props = new TypedValue();
                    mapInstance.getContext().getTheme().resolveAttribute(R.attr.TextDark, typed_props, true);

                    delete_map_button_text.setTextColor(typed_props.data);
                    delete_map_button.setBackgroundResource(R.drawable.global_button_round_unselected);

                    // The load flag is still shown during a download, since an update keeps the
                    // existing entity and its load setting.
                    if (selectedCountry.getLocalEntity().getLoad()) {
                        load_map_label.setText(mapInstance.getContext().getString(R.string.yes));
                    } else {
                        load_map_label.setText(mapInstance.getContext().getString(R.string.no));
                    }

                    TypedValue typed_props_1 = new TypedValue();
                    mapInstance.getContext().getTheme().resolveAttribute(R.attr.TextDark, typed_props_1, true);

                    update_button_text.setTextColor(typed_props_1.data);
                    update_button.setBackgroundResource(R.drawable.global_button_round_unselected);

                } else {
                    // No entity: the row was never downloaded, so every label reads no and
                    // button_1 offers download.
                    button_1_text.setText(mapInstance.getContext().getString(R.string.download));

                    downloaded_label.setText(mapInstance.getContext().getString(R.string.no));
                    TypedValue typed_props = new TypedValue();
                    mapInstance.getContext().getTheme().resolveAttribute(R.attr.TextDark, typed_props, true);

                    delete_map_button_text.setTextColor(typed_props.data);
                    delete_map_button.setBackgroundResource(R.drawable.global_button_round_unselected);

                    load_map_label.setText(mapInstance.getContext().getString(R.string.no));
                    update_button_text.setText(mapInstance.getContext().getString(R.string.map_layers_downloader_no_update_label));

                    TypedValue typed_props_1 = new TypedValue();
                    mapInstance.getContext().getTheme().resolveAttribute(R.attr.TextDark, typed_props_1, true);

                    update_button_text.setTextColor(typed_props_1.data);
                    update_button.setBackgroundResource(R.drawable.global_button_round_unselected);
                }
            } else {
                // Finished download: delete is drawn active in red with light text, and button_1
                // offers load or unload according to the entity's load flag.
                downloaded_label.setText(mapInstance.getContext().getString(R.string.yes));



                delete_map_button.setBackground(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.global_button_round_red_fill));

                TypedValue typed_props = new TypedValue();
                mapInstance.getContext().getTheme().resolveAttribute(R.attr.TextLight, typed_props, true);
                delete_map_button_text.setTextColor(typed_props.data);


                if (selectedCountry.getLocalEntity().getLoad()) {
                    load_map_label.setText(mapInstance.getContext().getString(R.string.yes));
                    button_1_text.setText(mapInstance.getContext().getString(R.string.unload));
                } else {
                    load_map_label.setText(mapInstance.getContext().getString(R.string.no));
                    button_1_text.setText(mapInstance.getContext().getString(R.string.load));
                }

                // The update button is only highlighted when updateAvailable() is true; its click
                // handler checks the same call again, so a greyed button never starts an update.
                if (selectedCountry.updateAvailable()) {
                    update_button_text.setText(mapInstance.getContext().getString(R.string.update));

                    TypedValue typed_props_1 = new TypedValue();
                    mapInstance.getContext().getTheme().resolveAttribute(R.attr.TextLight, typed_props_1, true);

                    update_button_text.setTextColor(typed_props_1.data);
                    update_button.setBackgroundResource(R.drawable.global_button_round_fill_gradient_accent);

                } else {
                    update_button_text.setText(mapInstance.getContext().getString(R.string.map_layers_downloader_no_update_label));

                    TypedValue typed_props_1 = new TypedValue();
                    mapInstance.getContext().getTheme().resolveAttribute(R.attr.TextDark, typed_props_1, true);

                    update_button_text.setTextColor(typed_props_1.data);
                    update_button.setBackgroundResource(R.drawable.global_button_round_unselected);
                }
            }
        });

        // The adapter gets the filtered list, so positions from click events index into countries,
        // not serverMapList.
        countryAdapter = new DialogCountryAdapter(mapInstance.getContext(), R.layout.map_layers_map_downloader_list_item, countries, mapInstance);
        countryList.setAdapter(countryAdapter);
        // Select the first entry once the list has been laid out
        countryInflatedView.postDelayed(()->{
            // This runs after the addView at the end of the method; performItemClick goes through
            // the same item listener as a real tap, so selectedCountry and selectedPosition become
            // row 0 and the details fill without user input.
            countryList.requestFocusFromTouch();
            countryList.performItemClick(
                    countryList.getAdapter().getView(0, null, null),
                    0,
                    countryList.getItemIdAtPosition(0));
            countryList.getAdapter().getView(0, null, null).setActivated(true);
            countryList.setItemChecked(0, true);
            countryList.setSelectionFromTop(0,0);
        }, 0);

        toAttachBoxes.addView(countryInflatedView);
    }

    /**
     * Marks the selected, already downloaded row as downloading and updating and queues it again.
     * The delete_map_button check makes it a no-op before ShowCountries has built the views; past
     * that check it reads selectedCountry and its local entity without further null checks.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void updateFile() {
        if (delete_map_button != null) {
            // Unlicensed users must confirm through a dialog and the work moves into its callback;
            // licensed users run the same steps at once in the else branch.
            if(!mapInstance.getLicensed()){
                // Closing any earlier dialog first keeps a single dialog on screen and in the
                // field.
                if(downloadThrottleDialog!=null){
                    downloadThrottleDialog.close();
                    downloadThrottleDialog= null;
                }
                dialogOutput resumeResponse = s -> {

                    if(downloadThrottleDialog!=null){
                        downloadThrottleDialog.close();
                        downloadThrottleDialog=null;
                    }
                    // Any answer other than the purchase-key string proceeds with the update; the
                    // purchase answer only opens the purchase dialog.
                    if(s.equals(mapInstance.getContext().getResources().getString(R.string.roadbook_purchase_key))){
                        mapInstance.getModulesController().getMap().startPurchaseDialog();
                    }else {
                        TypedValue typed_props = new TypedValue();
                        mapInstance.getContext().getTheme().resolveAttribute(R.attr.TextDark, typed_props, true);
                        delete_map_button_text.setTextColor(typed_props.data);
                        delete_map_button.setBackgroundResource(R.drawable.global_button_round_unselected);

                        update_button_text.setText(mapInstance.getContext().getString(R.string.download_manager_active_download_downloading));

                        TypedValue typed_props_1 = new TypedValue();
                        mapInstance.getContext().getTheme().resolveAttribute(R.attr.TextDark, typed_props_1, true);

                        update_button_text.setTextColor(typed_props_1.data);
                        update_button.setBackgroundResource(R.drawable.global_button_round_unselected);
                        button_1_text.setText(mapInstance.getContext().getString(R.string.abort_download));
                        // The in-memory flags are set at once so the adapter refresh below draws
                        // the row as downloading before the database write lands.
                        selectedCountry.getLocalEntity().setDownloading(true);
                        selectedCountry.getLocalEntity().setUpdating(true);
                        // Copied into a final local so the background task writes for this row
                        // even if another row is clicked meanwhile.
                        final MapDownloaderData updatingCountry = selectedCountry;
                        // The three DAO updates run in order on the database write executor, keyed
                        // by the local entity id; the stored date becomes the server date before
                        // the new file has arrived.
                        mapInstance.getDatabase().databaseWriteExecutor.execute(() -> {
                            mapInstance.getDatabase().daoDownloadedMaps().updateDate(updatingCountry.getLocalEntity().getId(), updatingCountry.getDate());
                            mapInstance.getDatabase().daoDownloadedMaps().updateDownloading(updatingCountry.getLocalEntity().getId(), true);
                            mapInstance.getDatabase().daoDownloadedMaps().updateUpdating(updatingCountry.getLocalEntity().getId(), true);
                        });
                        if (countryAdapter != null) countryAdapter.notifyDataSetChanged();
                        mapInstance.getDownloaderManager().addNewFile(selectedCountry);
                    }
                };
                // The callback above compares its answer with the same purchase-key string passed
                // here as the second button's text.
                downloadThrottleDialog = mapInstance.getUiManager().getDialogManager().twoButtonDialog(
                        resumeResponse,
                        mapInstance.getContext().getResources().getString(R.string.map_downloader_free_version_title),
                        mapInstance.getContext().getResources().getString(R.string.map_downloader_free_version_message),
                        mapInstance.getContext().getResources().getString(R.string.download),
                        mapInstance.getContext().getResources().getString(R.string.roadbook_purchase_key),
                        AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.ui_maplayers_topo_settings),true
                );
            }else{
                // Licensed path: the same repaint, flag changes, database writes and queueing as
                // the dialog callback, run immediately.
                TypedValue typed_props = new TypedValue();
                mapInstance.getContext().getTheme().resolveAttribute(R.attr.TextDark, typed_props, true);
                delete_map_button_text.setTextColor(typed_props.data);
                delete_map_button.setBackgroundResource(R.drawable.global_button_round_unselected);

                update_button_text.setText(mapInstance.getContext().getString(R.string.download_manager_active_download_downloading));

                TypedValue typed_props_1 = new TypedValue();
                mapInstance.getContext().getTheme().resolveAttribute(R.attr.TextDark, typed_props_1, true);

                update_button_text.setTextColor(typed_props_1.data);
                update_button.setBackgroundResource(R.drawable.global_button_round_unselected);
                button_1_text.setText(mapInstance.getContext().getString(R.string.abort_download));
                selectedCountry.getLocalEntity().setDownloading(true);
                selectedCountry.getLocalEntity().setUpdating(true);
                final MapDownloaderData updatingCountry = selectedCountry;
                mapInstance.getDatabase().databaseWriteExecutor.execute(() -> {
                    mapInstance.getDatabase().daoDownloadedMaps().updateDate(updatingCountry.getLocalEntity().getId(), updatingCountry.getDate());
                    mapInstance.getDatabase().daoDownloadedMaps().updateDownloading(updatingCountry.getLocalEntity().getId(), true);
                    mapInstance.getDatabase().daoDownloadedMaps().updateUpdating(updatingCountry.getLocalEntity().getId(), true);
                });

                if (countryAdapter != null) countryAdapter.notifyDataSetChanged();
                mapInstance.getDownloaderManager().addNewFile(selectedCountry);
            }
        }
    }

    /**
     * Acts on button_1 by the selected row's state: no entity starts a new download, an idle
     * entity toggles loading on the map, and a downloading entity is resumed or aborted. With no
     * row selected it does nothing.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void button1Click() {
        if(selectedCountry!=null) {
            if (selectedCountry.getLocalEntity() == null) {
                // A null map folder means storage is not reachable, so nothing is created or
                // queued.
                if(mapInstance.getSourceManager().getMapPath()==null){
                    Toast.makeText(mapInstance.getContext(), "Cant access storage! Try again.", Toast.LENGTH_LONG).show();
                    return;
                }
                // Require free space of 2.5 times the map size before downloading
                try {
                    StatFs stat = new StatFs(mapInstance.getSourceManager().getMapPath());
                    // Free space is block size times available blocks; e.g. 4096-byte blocks with
                    // 250,000 free give 1,024,000,000 bytes, enough for a 400,000,000-byte map,
                    // whose threshold is 1,000,000,000.
                    long bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();

                    // The long cast truncates the product, so a size of 3 bytes needs 7 free
                    // bytes, not 8.
                    if (bytesAvailable < (long) (selectedCountry.getSize()*2.5)) {
                        Toast.makeText(mapInstance.getContext(),mapInstance.getContext().getString(R.string.map_layers_downloader_not_enough_space), Toast.LENGTH_LONG).show();
                        return;
                    }
                } catch (Exception ignored) {
                    Toast.makeText(mapInstance.getContext(),mapInstance.getContext().getString(R.string.map_layers_downloader_not_enough_space), Toast.LENGTH_LONG).show();
                    return;
                }


                // Same confirmation flow as in updateFile: one tracked dialog, and any answer
                // other than the purchase key starts the download.
                if(!mapInstance.getLicensed()){
                    if(downloadThrottleDialog!=null){
                        downloadThrottleDialog.close();
                        downloadThrottleDialog= null;
                    }
                    dialogOutput resumeResponse = s -> {
                        if(downloadThrottleDialog!=null){
                            downloadThrottleDialog.close();
                            downloadThrottleDialog=null;
                        }
                        if(s.equals(mapInstance.getContext().getResources().getString(R.string.roadbook_purchase_key))){
                            mapInstance.getModulesController().getMap().startPurchaseDialog();
                        }else {
                            button_1_text.setText(mapInstance.getContext().getString(R.string.abort_download));
                            // A new entity is built from the server record as not loaded,
                            // downloading and not updating, with the size stored as text.
                            EntityDownloadedMaps localMapFile = new EntityDownloadedMaps(selectedCountry.getServerId());
                            localMapFile.setLoad(false);
                            localMapFile.setContinent(selectedCountry.getContinent());
                            localMapFile.setCountry(selectedCountry.getCountry());
                            localMapFile.setDate(selectedCountry.getDate());
                            localMapFile.setSize("" + selectedCountry.getSize());
                            localMapFile.setUrl(selectedCountry.getUrl());
                            localMapFile.setDownloading(true);
                            localMapFile.setGrid(selectedCountry.getGrid());
                            localMapFile.setUpdating(false);
                            // The insert runs on the write executor while the entity is attached
                            // to the row at once, so the adapter and later clicks see it before it
                            // is stored in the database.
                            mapInstance.getDatabase().databaseWriteExecutor.execute(() -> mapInstance.getDatabase().daoDownloadedMaps().insert(localMapFile));
                            selectedCountry.setEntity(localMapFile);
                            if (countryAdapter != null) countryAdapter.notifyDataSetChanged();
                            mapInstance.getDownloaderManager().addNewFile(selectedCountry);
                        }
                    };
                    downloadThrottleDialog = mapInstance.getUiManager().getDialogManager().twoButtonDialog(
                            resumeResponse,
                            mapInstance.getContext().getResources().getString(R.string.map_downloader_free_version_title),
                            mapInstance.getContext().getResources().getString(R.string.map_downloader_free_version_message),
                            mapInstance.getContext().getResources().getString(R.string.download),
                            mapInstance.getContext().getResources().getString(R.string.roadbook_purchase_key),
                            AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.ui_maplayers_topo_settings),true
                    );
                }else{
                    // Licensed path: the same entity creation, insert and queueing as the dialog
                    // callback, run immediately.
                    button_1_text.setText(mapInstance.getContext().getString(R.string.abort_download));
                    EntityDownloadedMaps localMapFile = new EntityDownloadedMaps(selectedCountry.getServerId());
                    localMapFile.setLoad(false);
                    localMapFile.setContinent(selectedCountry.getContinent());
                    localMapFile.setCountry(selectedCountry.getCountry());
                    localMapFile.setDate(selectedCountry.getDate());
                    localMapFile.setSize("" + selectedCountry.getSize());
                    localMapFile.setUrl(selectedCountry.getUrl());
                    localMapFile.setDownloading(true);
                    localMapFile.setGrid(selectedCountry.getGrid());
                    localMapFile.setUpdating(false);
                    mapInstance.getDatabase().databaseWriteExecutor.execute(() -> mapInstance.getDatabase().daoDownloadedMaps().insert(localMapFile));
                    selectedCountry.setEntity(localMapFile);
                    if (countryAdapter != null) countryAdapter.notifyDataSetChanged();
                    mapInstance.getDownloaderManager().addNewFile(selectedCountry);
                }

            } else if (!selectedCountry.getLocalEntity().getDownloading()) {
                // Copied so the executor task updates this row's load flag even if the selection
                // changes; this DAO call is keyed by server id, while updateFile uses the local
                // entity id.
                final MapDownloaderData toggledCountry = selectedCountry;
                // Loaded: flip to unloaded in the database, in memory and in the labels, then
                // remove the file from the map; the else branch does the reverse and adds the file
                // with the entity's stored URL.
                if (selectedCountry.getLocalEntity().getLoad()) {
                    button_1_text.setText(mapInstance.getContext().getString(R.string.load));
                    mapInstance.getDatabase().databaseWriteExecutor.execute(() -> mapInstance.getDatabase().daoDownloadedMaps().updateLoad(toggledCountry.getServerId(), false));
                    selectedCountry.getLocalEntity().setLoad(false);
                    load_map_label.setText(mapInstance.getContext().getString(R.string.no));
                    File local_file = new File(mapInstance.getSourceManager().getMapPath() + selectedCountry.getFileName());
                    mapInstance.getSourceManager().unloadFromMap(local_file);
                } else {
                    button_1_text.setText(mapInstance.getContext().getString(R.string.unload));
                    mapInstance.getDatabase().databaseWriteExecutor.execute(() -> mapInstance.getDatabase().daoDownloadedMaps().updateLoad(toggledCountry.getServerId(), true));
                    selectedCountry.getLocalEntity().setLoad(true);
                    load_map_label.setText(mapInstance.getContext().getString(R.string.yes));
                    File local_file = new File(mapInstance.getSourceManager().getMapPath() + selectedCountry.getFileName());
                    mapInstance.getSourceManager().loadAdditionalMap(local_file, selectedCountry.getLocalEntity().getUrl());


                }
            } else {
                // The text set by the row click decides: the resume label re-queues the row, any
                // other text aborts. The label set in the click handler and this comparison must
                // use the same string resource.
                if (button_1_text.getText().equals(mapInstance.getContext().getString(R.string.map_downloader_error_reason_resume))) {

                    button_1_text.setText(mapInstance.getContext().getString(R.string.abort_download));
                    if (countryAdapter != null) countryAdapter.notifyDataSetChanged();
                    // Resuming reuses the existing entity; no database write is made here.
                    mapInstance.getDownloaderManager().addNewFile(selectedCountry);
                } else {
                    button_1_text.setText(mapInstance.getContext().getString(R.string.download));
                    // Abort resets the button text to download and leaves the entity's flags
                    // unchanged within this method.
                    mapInstance.getDownloaderManager().abortDownload(selectedCountry);

                }
            }
        }

    }

    /**
     * Refreshes every row and, when asked, replays the click on the stored position so the details
     * panel repaints for the selected row.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void updateList(MapDownloaderData mapDownloaderData, boolean reclickList) {
        if (countryAdapter != null) countryAdapter.notifyDataSetChanged();

        if(reclickList) {
            if (selectedCountry != null) {
                if (countryList != null) {
                    // Compared by reference: only the very object held in selectedCountry triggers
                    // the replay; any other object just refreshes the rows.
                    if (mapDownloaderData == selectedCountry) {
                        countryList.requestFocusFromTouch();
                        // performItemClick runs the item listener, which reads selectedCountry
                        // again from the adapter at selectedPosition and recomputes every label
                        // and button.
                        countryList.performItemClick(
                                countryList.getAdapter().getView(selectedPosition, null, null),
                                selectedPosition,
                                countryList.getItemIdAtPosition(selectedPosition));
                        countryList.getAdapter().getView(selectedPosition, null, null).setActivated(true);
                        countryList.setItemChecked(selectedPosition, true);
                    }
                }
            }
        }
    }
}
