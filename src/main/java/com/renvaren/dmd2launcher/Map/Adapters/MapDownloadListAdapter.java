/*
 * Builds list rows for offline maps. Each row shows either a load switch with a Delete or Update
 * button, or a Download button, depending on whether the map file exists under Path. The switch
 * state is read from the maps-to-load table through DbInstance. findByName runs on the calling
 * thread during getView and in the switch callback, while inserts and updates are queued on the
 * database writer executor. Toggling any switch also sets MapFragment.ReloadMaps.
 */
package com.renvaren.dmd2launcher.Map.Adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.renvaren.dmd2launcher.Database.DbInstance;
import com.renvaren.dmd2launcher.Database.entity.EntityMapsToLoad;
import com.renvaren.dmd2launcher.Map.DataClasses.OfflineMap;
import com.renvaren.dmd2launcher.Map.MapFragment;
import com.renvaren.dmd2launcher.R;

import java.io.File;
import java.util.Date;
import java.util.List;

public class MapDownloadListAdapter extends ArrayAdapter<OfflineMap>
{
    private final Context ActivityCalling;
    private final int mResource;
    /**
     * Path is prepended directly to each map's file name, so it must end with a separator.
     */
    private final String Path;

    public MapDownloadListAdapter(Context context, int resource, OfflineMap[] Maps, String MapPath)
    {
        super(context, resource, Maps);
        ActivityCalling = context;
        Path = MapPath;
        mResource = resource;

    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @Nullable ViewGroup parent) {

        // Recycled rows are reused. A new row is inflated without a parent only when none is
        // given.
        if(convertView == null){
            convertView = View.inflate(this.getContext(), mResource, null);
        }

            ImageView Icon = (ImageView) convertView.findViewById(R.id.map_icon);
            TextView Name = (TextView) convertView.findViewById(R.id.map_name);
            TextView Size = (TextView) convertView.findViewById(R.id.map_size);
            SwitchCompat load = (SwitchCompat) convertView.findViewById(R.id.loadmap);
            ConstraintLayout btn = (ConstraintLayout) convertView.findViewById(R.id.button);
            TextView btntext = (TextView) convertView.findViewById(R.id.button_text);

            OfflineMap temp = getItem(position);
            if(temp != null){
                convertView.setTag(temp);
                Name.setText(temp.getName());
                Size.setText(temp.getSize());
                File file = new File(Path +temp.getFileName());
                //check if file exists
                if(file.exists()){
                    load.setVisibility(View.VISIBLE);
                    // The old listener is cleared before setChecked. Otherwise a recycled row's
                    // previous listener would fire and write a state for a different map.
                    load.setOnCheckedChangeListener(null);
                    load.setChecked( GetMapLoadState(temp.getFileName()));
                    load.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        MapFragment.ReloadMaps = true;
                        // The record is looked up when the switch is toggled. With no record, one
                        // is inserted holding the new state; otherwise the existing record is
                        // updated by its id.
                        EntityMapsToLoad mapsToLoad = GetMapLoadID(temp.getFileName());
                        if(isChecked){
                            if(mapsToLoad == null){
                                DbInstance.getInstance().getDbWriter().execute(() -> {
                                    EntityMapsToLoad load1 = new EntityMapsToLoad(temp.getFileName());
                                    load1.setLoadState(true);
                                    DbInstance.getInstance().getMapsToLoadDb().insert(load1);
                                });
                            }else{
                                DbInstance.getInstance().getDbWriter().execute(() -> DbInstance.getInstance().getMapsToLoadDb().updateState(true,mapsToLoad.getId()));
                            }
                        }else{
                            if(mapsToLoad == null){
                                DbInstance.getInstance().getDbWriter().execute(() -> {
                                    EntityMapsToLoad load1 = new EntityMapsToLoad(temp.getFileName());
                                    load1.setLoadState(false);
                                    DbInstance.getInstance().getMapsToLoadDb().insert(load1);
                                });
                            }else{
                                DbInstance.getInstance().getDbWriter().execute(() -> DbInstance.getInstance().getMapsToLoadDb().updateState(false,mapsToLoad.getId()));
                            }
                        }
                    });
                    // The default for a present file is a red Delete button. Either check below
                    // can turn it into a green Update button.
                    btntext.setText(ActivityCalling.getResources().getString(R.string.delete));
                    btn.setBackground(ContextCompat.getDrawable(ActivityCalling, R.drawable.button_box_red));

                    //check if a new update is available
                    Date lastmod = new Date(file.lastModified());
                    if(temp.getDate() != null) {
                        // For example, a listing date of the 10th against a file last modified on
                        // the 5th marks the map as out of date.
                        if (temp.getDate().after(lastmod)) {
                            btntext.setText(ActivityCalling.getResources().getString(R.string.update));
                            btn.setBackground(ContextCompat.getDrawable(ActivityCalling, R.drawable.button_box_fill_green));
                        }
                    }
                    //check if poi exists
                    File filepoi = new File(Path +temp.getFileName().replace(".map",".poi"));
                    if(!filepoi.exists()) {
                        btntext.setText(ActivityCalling.getResources().getString(R.string.update));
                        btn.setBackground(ContextCompat.getDrawable(ActivityCalling, R.drawable.button_box_fill_green));
                    }
                   
                }else{
                    // With no map file, the switch is hidden and the button offers Download.
                    load.setVisibility(View.GONE);
                    btntext.setText(ActivityCalling.getResources().getString(R.string.download));
                    btn.setBackground(ContextCompat.getDrawable(ActivityCalling, R.drawable.button_box_green));
                }

                // The icon is cleared when the map has none, so a recycled row never keeps the
                // previous map's image.
                if(temp.getIcon() != null){
                    Icon.setImageDrawable(temp.getIcon());
                }else{
                    Icon.setImageDrawable(null);
                }
            }
        return convertView;
    }

    /**
     * Returns the load state of the first record for the name. A null or empty result counts as
     * not loaded.
     */
    private boolean GetMapLoadState(String MapFileName){
        List<EntityMapsToLoad> mapsToLoads= DbInstance.getInstance().getMapsToLoadDb().findByName(MapFileName);
        if(mapsToLoads != null){
            if(mapsToLoads.size() > 0){
                return mapsToLoads.get(0).getLoadState();
            }else{
                return false;
            }
        }else{
            return false;
        }
    }


    /**
     * Returns the first record for the name, or null when there is none, which tells the switch
     * callback to insert rather than update.
     */
    private EntityMapsToLoad GetMapLoadID(String MapFileName){
        List<EntityMapsToLoad> mapsToLoads= DbInstance.getInstance().getMapsToLoadDb().findByName(MapFileName);
        if(mapsToLoads != null){
            if(mapsToLoads.size() > 0){
                return mapsToLoads.get(0);
            }else{
                return null;
            }
        }else{
            return null;
        }
    }

}
