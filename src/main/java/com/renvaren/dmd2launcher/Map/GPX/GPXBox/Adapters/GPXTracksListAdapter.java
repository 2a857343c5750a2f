/*
 * Lists the tracks of one GPXFile, with an icon that depends on each track's state and on whether
 * the file merges its tracks. Toggling a track hides or shows it on the map and keeps its state in
 * the track-states table. Records there are keyed by GPX path plus track index; a record is
 * inserted when none exists, otherwise the matching one is updated. Showing a track of a merged
 * file also recolors it to the file's merged color.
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

import com.shashank.sony.fancytoastlib.FancyToast;
import com.renvaren.dmd2launcher.Database.DbInstance;
import com.renvaren.dmd2launcher.Database.entity.EntityTrackStates;
import com.renvaren.dmd2launcher.Map.GPX.GPXDataClasses.GPXFile;
import com.renvaren.dmd2launcher.Map.GPX.GPXDataClasses.GPXTrack;
import com.renvaren.dmd2launcher.R;

import java.util.List;

public class GPXTracksListAdapter extends ArrayAdapter<GPXTrack> {

    private final List<GPXTrack> GPXTracks;
    private final int mResource;
    /**
     * Owning file; its MergedTracks, DeleteHiddenTracks and MergedTrackColor flags steer both row
     * rendering and toggling.
     */
    private final GPXFile gpxfile;

    public GPXTracksListAdapter(Context context,int resource, List<GPXTrack> items, GPXFile _gpxfile) {
        super(context, resource, items);
        GPXTracks = items;
        mResource=resource;
        gpxfile = _gpxfile;
    }

    @Override
    public View getView(final int position, View convertView, @NonNull final ViewGroup parent) {

        if(convertView == null){
            convertView = View.inflate(getContext(), mResource, null);
        }

        final ImageView mapIcon=  convertView.findViewById(R.id.map_icon);
        TextView mapName= convertView.findViewById(R.id.map_name);

        // The item is captured by the click lambdas below, so each listener acts on the track
        // bound at this moment.
        GPXTrack item = getItem(position);

        // Unmerged file: the icon reflects state, and every row gets the toggle. Merged file: a
        // visible track shows the merged icon and has its listener cleared in this branch; only hidden
        // tracks are given the toggle.
        if(!gpxfile.MergedTracks){
            if(item.state){
                mapIcon.setImageDrawable(AppCompatResources.getDrawable(convertView.getContext(),R.drawable.ic_show));
            } else {
                mapIcon.setImageDrawable(AppCompatResources.getDrawable(convertView.getContext(),R.drawable.ic_hide));
            }
            mapIcon.setOnClickListener(v -> ToggleTrackVisibility(item,mapIcon));
        }
        else {
            if(item.state) {
                mapIcon.setImageDrawable(AppCompatResources.getDrawable(convertView.getContext(), R.drawable.ic_merged_track));
                // Clearing the listener does not reset clickability, and a recycled view may still
                // be clickable from an earlier bind, so it is switched off here.
                mapIcon.setOnClickListener(null);
                mapIcon.setClickable(false);
            } else {
                mapIcon.setImageDrawable(AppCompatResources.getDrawable(convertView.getContext(),R.drawable.ic_hide));
                // Setting a listener makes the icon clickable again, which undoes the
                // setClickable(false) left by a previous bind.
                mapIcon.setOnClickListener(v -> ToggleTrackVisibility(item,mapIcon));
            }
        }

        // A null or empty name falls back to the "track" string plus the row position. For
        // example, the fourth row shows that word followed by 3, because position counts from zero
        // and is not trackIndex.
        if(item.trackname != null && !item.trackname.equals("")){
            mapName.setText(item.trackname);
        }
        else {
            mapName.setText(convertView.getContext().getResources().getString(R.string.track) +" "+position);
        }

        return convertView;
    }


    /**
     * Both branches persist first, then change the map and the icon directly without asking the
     * adapter to rebind. The in-memory state is switched by HideTrack or ShowTrack.
     */
    private void ToggleTrackVisibility(GPXTrack track, ImageView TrackIcon){
        boolean foundState= false;
        // Read once before branching; both branches search this snapshot.
        List<EntityTrackStates>savedStates = DbInstance.getInstance().getTracksStatesDb().getAllTracks();
        if(track.state){
            if(savedStates.size() > 0){
                for (int i = 0; i < savedStates.size();i++){
                    // A record matches only if both its path equals the track's file path and its
                    // stored position equals trackIndex.
                    if(savedStates.get(i).getGPXPath().equals(track.trackGPXFilePath)){
                        if(savedStates.get(i).getTrackPosition() == track.trackIndex){
                            foundState = true;
                            long id = savedStates.get(i).getId();
                            DbInstance.getInstance().getDbWriter().execute(() -> {
                                DbInstance.getInstance().getTracksStatesDb().updateState(false,id);
                            });
                            break;
                        }
                    }
                }
            }
            // With no saved record, a new one is inserted holding the current color, so later
            // loads find both the state and the color.
            if(!foundState){
                EntityTrackStates entityTrackStates = new EntityTrackStates(track.trackGPXFilePath);
                entityTrackStates.setTrackPosition(track.trackIndex);
                entityTrackStates.setTrackState(false);
                entityTrackStates.setTrackColor(track.color);
                DbInstance.getInstance().getDbWriter().execute(() -> {
                    DbInstance.getInstance().getTracksStatesDb().insert(entityTrackStates);
                });
            }

            track.HideTrack();
            TrackIcon.setImageDrawable(AppCompatResources.getDrawable(TrackIcon.getContext(), R.drawable.ic_hide));
            // The toast appears only when the file is set to drop hidden tracks.
            if(gpxfile.DeleteHiddenTracks){
                FancyToast.makeText(TrackIcon.getContext(),TrackIcon.getContext().getString(R.string.track_hidden_from_list),FancyToast.LENGTH_SHORT,FancyToast.SUCCESS,false).show();
            }
        }
        else {
            if(savedStates.size() > 0){
                for (int i = 0; i < savedStates.size();i++){
                    if(savedStates.get(i).getGPXPath().equals(track.trackGPXFilePath)){
                        if(savedStates.get(i).getTrackPosition() == track.trackIndex){
                            foundState = true;
                            long id = savedStates.get(i).getId();
                            DbInstance.getInstance().getDbWriter().execute(() -> {
                                DbInstance.getInstance().getTracksStatesDb().updateState(true,id);
                            });
                            break;
                        }
                    }
                }
            }
            if(!foundState){
                EntityTrackStates entityTrackStates = new EntityTrackStates(track.trackGPXFilePath);
                entityTrackStates.setTrackPosition(track.trackIndex);
                entityTrackStates.setTrackState(true);
                entityTrackStates.setTrackColor(track.color);
                DbInstance.getInstance().getDbWriter().execute(() -> {
                    DbInstance.getInstance().getTracksStatesDb().insert(entityTrackStates);
                });
            }

            track.ShowTrack();
            TrackIcon.setImageDrawable(AppCompatResources.getDrawable(TrackIcon.getContext(), R.drawable.ic_show));

            // Recoloring to MergedTrackColor makes the shown track look like the other merged
            // tracks.
            if(gpxfile.MergedTracks){
                track.ChangeColor(gpxfile,gpxfile.MergedTrackColor);
                FancyToast.makeText(TrackIcon.getContext(),TrackIcon.getContext().getString(R.string.track_merged_to_visible_tracks),FancyToast.LENGTH_SHORT,FancyToast.SUCCESS,false).show();
            }
        }
    }
}
