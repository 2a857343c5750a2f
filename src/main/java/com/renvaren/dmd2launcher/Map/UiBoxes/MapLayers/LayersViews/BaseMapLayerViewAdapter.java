/*
 * Binds each downloaded map to a row with a status icon, a country label and a switch that loads
 * or unloads that map. Rows are recycled through a ViewHolder whose positionSelected is rewritten
 * on every bind, so the single listener created per row always acts on the item currently shown. A
 * user toggle stores the new load flag in the database, then loads or unloads the map file through
 * the source manager and mirrors the flag on the in-memory item.
 */
package com.renvaren.dmd2launcher.Map.UiBoxes.MapLayers.LayersViews;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.RoomDB.EntityDownloadedMaps;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Screen;

import java.io.File;
import java.util.List;

public class BaseMapLayerViewAdapter extends ArrayAdapter<EntityDownloadedMaps> {

    private final int mResource;
    private final List<EntityDownloadedMaps> items;
    private final MapInstance mapInstance;

    public BaseMapLayerViewAdapter(Context context, int resource, List<EntityDownloadedMaps> items, MapInstance mapInstance) {
        super(context, resource, items);
        mResource = resource;
        this.items = items;
        this.mapInstance = mapInstance;
    }
    /**
     * Cached child views of one row, plus the list position that row is currently bound to.
     */
    static class ViewHolder {
        AppCompatTextView countryName;
        AppCompatImageView stateIcon;
        MaterialSwitch enable_switch;
        int positionSelected;
    }


    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        View v = convertView;
        final ViewHolder holder;

        if (v == null) {
            holder = new ViewHolder();
            v = View.inflate(getContext(), mResource, null);

            holder.positionSelected = position;
            holder.countryName = v.findViewById(R.id.app_name);
            holder.stateIcon = v.findViewById(R.id.app_icon);
            holder.enable_switch = v.findViewById(R.id.enable_switch);
            // Created once per inflated row; it reads holder.positionSelected at toggle time
            // rather than capturing position, because the row may since have been rebound to
            // another item.
            holder.enable_switch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                // isPressed is true only while the user is touching the switch, so the setChecked
                // call during binding does not trigger database writes or map loads.
                if (compoundButton.isPressed()) {
                    // The database update runs on the write executor, off the UI thread, and is
                    // issued whether or not the map file is found below.
                    mapInstance.getDatabase().databaseWriteExecutor.execute(() -> mapInstance.getDatabase().daoDownloadedMaps().updateLoad(items.get(holder.positionSelected).getId(),isChecked));

                    // The file name is the last URL segment: a URL ending in maps/france.map gives
                    // france.map; a null URL gives an empty name, so the path checked is the map
                    // path itself.
                    String mapName = items.get(holder.positionSelected).getUrl() !=null ? items.get(holder.positionSelected).getUrl().substring(items.get(holder.positionSelected).getUrl().lastIndexOf('/') + 1).trim() : "";

                    File file = new File(mapInstance.getSourceManager().getMapPath() + mapName);
                    if (file.exists()) {
                        if (isChecked) {
                            mapInstance.getSourceManager().loadAdditionalMap(file,items.get(holder.positionSelected).getUrl());
                            // Updating the item keeps the switch correct when the row is rebound,
                            // since binding reads getLoad.
                            items.get(holder.positionSelected).setLoad(true);
                        } else {
                            mapInstance.getSourceManager().unloadFromMap(file);
                            items.get(holder.positionSelected).setLoad(false);
                        }
                    }
                    else
                    {
                        Toast.makeText(mapInstance.getContext(),mapInstance.getContext().getString(R.string.map_layers_map_base_file_missing), Toast.LENGTH_LONG).show();
                    }
                }
            });
            v.setTag(holder);
        } else
            holder = (ViewHolder) v.getTag();

        // Status is chosen in priority order: update available, then updating, then downloading,
        // otherwise up to date; the updating and downloading states prefix the country with a
        // localized status word and a dash.
        if (items.get(position).getUpdateAvailable())
        {
            holder.countryName.setText(items.get(position).getCountry());
            holder.stateIcon.setImageDrawable(AppCompatResources.getDrawable(v.getContext(),R.drawable.map_layers_downloader_download_update_icon));
        }
        else if (items.get(position).getUpdating())
        {
            holder.countryName.setText(holder.countryName.getContext().getString(R.string.download_manager_active_download_updating) + " - "
                    + items.get(position).getCountry());
            holder.stateIcon.setImageDrawable(AppCompatResources.getDrawable(v.getContext(),R.drawable.map_layers_downloader_download_icon));
        }
        else if (items.get(position).getDownloading())
        {
            holder.countryName.setText(holder.countryName.getContext().getString(R.string.download_manager_active_download_downloading) + " - "
                    + items.get(position).getCountry());
            holder.stateIcon.setImageDrawable(AppCompatResources.getDrawable(v.getContext(),R.drawable.map_layers_downloader_download_icon));
        }
        else
        {
            holder.countryName.setText(items.get(position).getCountry());
            holder.stateIcon.setImageDrawable(AppCompatResources.getDrawable(v.getContext(),R.drawable.map_layers_downloader_download_good_icon));
        }

        holder.positionSelected = position;

        holder.enable_switch.setChecked(items.get(position).getLoad());

        // On ultra-wide landscape screens the label height and the icon bounds are fixed at 60;
        // these setters take pixel values, not dp.
        if (Screen.isUltraWideLandscape(v.getContext()))
        {
            holder.countryName.setHeight(60);
            holder.stateIcon.setMaxHeight(60);
            holder.stateIcon.setMinimumHeight(60);
            holder.stateIcon.setMinimumWidth(60);
            holder.stateIcon.setMaxWidth(60);
        }

        return v;

    }
}
