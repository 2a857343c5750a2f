/*
 * Binds each downloaded map to a list row that shows its country, an update-available or
 * up-to-date icon, and a switch that loads or unloads that map. Rows are recycled through a
 * ViewHolder kept in the row's tag. Each row's switch listener is created once, when the row is
 * first inflated. It finds its map through the holder's positionSelected, which is rebound on
 * every getView call. Turning a switch on or off writes the load flag to the database on its
 * executor, calls the source manager with the map file, and updates the in-memory entity. If the
 * file is not on disk, it shows a toast instead of calling the source manager.
 */
package com.renvaren.dmd2_map.UiBoxes.MapLayers.LayersViews;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.renvaren.dmd2_map.MapInstance;
import com.renvaren.dmd2_map.R;
import com.renvaren.dmd2_map.RoomDB.EntityDownloadedMaps;

import java.io.File;
import java.util.List;

public class BaseMapLayerViewAdapter extends ArrayAdapter<EntityDownloadedMaps> {
    /**
     * Kept as a direct reference to the list passed to the superclass, so changes made through
     * setLoad show up when rows are bound again.
     */
    private final List<EntityDownloadedMaps> items;
    private final MapInstance mapInstance;
    private final int mResource;

    public BaseMapLayerViewAdapter(Context context, int resource, List<EntityDownloadedMaps> applist, MapInstance mapInstance) {
        super(context, resource, applist);
        mResource=resource;
        items = applist;
        this.mapInstance = mapInstance;
    }

    @Override
    public @NonNull View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(getContext(), mResource, null);
            convertView.setTag(holder);

            // Holds the row's current item index; the switch listener reads it at click time, so a
            // recycled row acts on the item it now shows rather than the one it was created for.
            holder.positionSelected=position;
            holder.countryName =  convertView.findViewById(R.id.app_name);
            holder.stateIcon =  convertView.findViewById(R.id.app_icon);
            holder.enable_switch =  convertView.findViewById(R.id.enable_switch);
            holder.enable_switch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // setChecked during binding also fires this listener; only a switch the user is
                // pressing gets through, so rebinding never writes to the database or reloads
                // maps.
                if (buttonView.isPressed()) {
                    // The database update is queued before the file check, so the stored load flag
                    // changes even when the file turns out to be missing.
                    mapInstance.getDatabase().databaseWriteExecutor.execute(() -> mapInstance.getDatabase().daoDownloadedMaps().updateLoad(items.get(holder.positionSelected).getId(), isChecked));
                    String filename = "";
                    if (items.get(holder.positionSelected).getUrl()!=null) {
                        // The file name is the text after the last slash of the URL, so a URL
                        // ending in /maps/c.map gives c.map, which is appended to the source
                        // manager's map path.
                        filename = items.get(holder.positionSelected).getUrl().substring(items.get(holder.positionSelected).getUrl().lastIndexOf('/') + 1).trim();
                    }
                    File mapFile = new File(mapInstance.getSourceManager().getMapPath() + filename);
                    if (mapFile.exists()) {
                        if (isChecked) {
                            mapInstance.getSourceManager().loadAdditionalMap(mapFile);
                            items.get(holder.positionSelected).setLoad(true);
                        } else {
                            mapInstance.getSourceManager().unloadFromMap(mapFile);
                            items.get(holder.positionSelected).setLoad(false);
                        }

                    } else {
                        Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_layers_map_base_file_missing), Toast.LENGTH_LONG).show();
                    }

                }
            });
        } else {
            // A recycled row already has its views and listener, so only the data below is
            // rebound.
            holder = (ViewHolder) convertView.getTag();
        }
        if (items.get(position).getUpdateAvailable()){
            holder.stateIcon.setImageDrawable(AppCompatResources.getDrawable(convertView.getContext(), R.drawable.map_layers_downloader_download_update_icon));
        }else{
            holder.stateIcon.setImageDrawable(AppCompatResources.getDrawable(convertView.getContext(), R.drawable.map_layers_downloader_download_good_icon));
        }

        // Updated before setChecked so that the holder already points at this item whenever the
        // switch state changes.
        holder.positionSelected=position;
        holder.enable_switch.setChecked(items.get(position).getLoad());
        holder.countryName.setText(items.get(position).getCountry());
        return convertView;
    }
    static class ViewHolder {
        int positionSelected;
        AppCompatTextView countryName;
        SwitchMaterial enable_switch;
        AppCompatImageView stateIcon;
    }
}
