/*
 * Binds each loaded GPX file to a list row showing its file name and a show/hide icon. Tapping the
 * icon flips the file's State and adds or removes its track and waypoint layers on the map. It
 * then queues an update of the matching saved load record on the database writer and asks the
 * iGPXBOX callback to reorganize the map layers. The icon is chosen from State both when a row is
 * bound and when it is toggled.
 */
package com.renvaren.dmd2launcher.Map.GPX.GPXBox.Adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;

import com.renvaren.dmd2launcher.Database.DbInstance;
import com.renvaren.dmd2launcher.Database.entity.EntityGpxToLoad;
import com.renvaren.dmd2launcher.Map.GPX.GPXBox.Interfaces.iGPXBOX;
import com.renvaren.dmd2launcher.Map.GPX.GPXDataClasses.GPXFile;
import com.renvaren.dmd2launcher.R;

import java.util.List;

public class GPXFilesListAdapter extends ArrayAdapter<GPXFile> {

    /**
     * Layout id inflated for rows that have no recycled view to reuse.
     */
    private final int mResource;
    /**
     * Callback told to reorder map layers after every toggle.
     */
    iGPXBOX SendDataInterface;


    public GPXFilesListAdapter(Context context, int resource, List<GPXFile> items, iGPXBOX sendDataInterface) {
        super(context, resource, items);
        SendDataInterface = sendDataInterface;
        mResource = resource;
    }

    @Override
    public View getView(final int position, View convertView, @NonNull final ViewGroup parent) {
        if(convertView == null){
            // A recycled row keeps its old view, so every field and listener below must be set
            // again on each bind.
            convertView = View.inflate(getContext(), mResource, null);
        }

        final ImageView mapIcon=  convertView.findViewById(R.id.map_icon);
        TextView mapName= convertView.findViewById(R.id.map_name);
        GPXFile item = getItem(position);


        // The listener is replaced on each bind, so a recycled row acts on the file now at this
        // position, not the one it showed before.
        mapIcon.setOnClickListener(v -> ToggleGPXState(parent.getContext(),item,mapIcon));

        if(item.State){
            mapIcon.setImageDrawable(AppCompatResources.getDrawable(convertView.getContext(),R.drawable.ic_show));
        } else {
            mapIcon.setImageDrawable(AppCompatResources.getDrawable(convertView.getContext(),R.drawable.ic_hide));
        }

        // Keeps only the text after the last slash: "/gpx/route.gpx " gives "route.gpx". With no
        // slash, lastIndexOf returns -1, so the whole path is kept and trimmed.
        mapName.setText(item.FilePath.substring(item.FilePath.lastIndexOf('/') + 1).trim());

        return convertView;
    }

    /**
     * The in-memory State and the map layers change at once; the database write runs later on the
     * writer executor.
     */
    private void ToggleGPXState(Context context,GPXFile gpxfile,ImageView MapIcon){
        if(gpxfile.State){
            gpxfile.State = false;
            MapIcon.setImageDrawable(AppCompatResources.getDrawable(context,R.drawable.ic_hide));
            gpxfile.RemoveAllTrackLayersFromMap();
            gpxfile.RemoveWaypointsLayerFromMap();

            // Saved records are matched by exact path string, and only the first match is updated
            // because of the break.
            List<EntityGpxToLoad> entityGpxToLoads = DbInstance.getInstance().getGpxToLoadDb().getAllGpxToLoad();
            if(entityGpxToLoads.size() >0){
                for (int i = 0; i< entityGpxToLoads.size();i++){
                    if(entityGpxToLoads.get(i).getGPXPath().equals(gpxfile.FilePath)){

                        // The id is copied into a local so the lambda can capture it.
                        long id = entityGpxToLoads.get(i).getId();

                        DbInstance.getInstance().getDbWriter().execute(() -> {
                            DbInstance.getInstance().getGpxToLoadDb().updateState(false,id);
                        });

                        break;
                    }
                }
            }
        }
        else{
            gpxfile.State = true;
            MapIcon.setImageDrawable(AppCompatResources.getDrawable(context,R.drawable.ic_show));
            gpxfile.AddAllTrackLayersToMap();
            gpxfile.AddWaypointsLayertoMap();

            // Same lookup as the hide branch, but it stores true.
            List<EntityGpxToLoad> entityGpxToLoads = DbInstance.getInstance().getGpxToLoadDb().getAllGpxToLoad();
            if(entityGpxToLoads.size() >0){
                for (int i = 0; i< entityGpxToLoads.size();i++){
                    if(entityGpxToLoads.get(i).getGPXPath().equals(gpxfile.FilePath)){

                        long id = entityGpxToLoads.get(i).getId();

                        DbInstance.getInstance().getDbWriter().execute(() -> {
                            DbInstance.getInstance().getGpxToLoadDb().updateState(true,id);
                        });

                        break;
                    }
                }
            }
        }
        // Runs in both branches, even when no saved record matched the path.
        SendDataInterface.OrganizeMapLayers();
    }
}
