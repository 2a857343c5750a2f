/*
 * Holds the map-side state of one loaded GPX file (its tracks, its waypoint marker layer and its
 * display options) and saves option changes to the database, keyed by FilePath. Track and marker
 * layers are added to and removed from the shared map reached through the MapInstance singleton.
 * HideWaypoint and ShowWaypoint swap the marker at an index and record hidden positions in the
 * waypoint-state table. The merge, delete-hidden and direction methods set a field, then update
 * the file's EntityGpxToLoad row or insert one, with writes queued on DbInstance's writer while
 * reads run on the calling thread. Waypoint indices address WayPoints and the mMarkers item list
 * together, so the two must stay in the same order.
 */
package com.renvaren.dmd2launcher.Map.GPX.GPXDataClasses;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import com.renvaren.dmd2launcher.Database.DbInstance;
import com.renvaren.dmd2launcher.Database.entity.EntityGpxToLoad;
import com.renvaren.dmd2launcher.Database.entity.EntityWaypointStates;
import com.renvaren.dmd2launcher.Global.Classes.PreferencesInstance;
import com.renvaren.dmd2launcher.Map.GpxManager.gpxparser.domain.WayPoint;
import com.renvaren.dmd2launcher.MainActivity;
import com.renvaren.dmd2launcher.Map.GPX.GPXFileManager;
import com.renvaren.dmd2launcher.Map.GPX.Tools.GPXTools;
import com.renvaren.dmd2launcher.Map.Interfaces.MapInterface;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.backend.CanvasAdapter;
import org.oscim.backend.canvas.Bitmap;
import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.layers.vector.PathLayer;
import org.oscim.layers.vector.geometries.Style;
import org.oscim.renderer.bucket.TextureItem;

public class GPXFile {

    /**
     * Each track carries a pathLayer, a pathLayerArrow, a visibility flag state and its own color,
     * all used by the methods below.
     */
    public List<GPXTrack> GPXTracks;
    public BoundingBox BoundBox;
    /**
     * Passed as the second constructor argument when MergeVisibleTracks has to create a new
     * EntityGpxToLoad row.
     */
    public boolean State;
    /**
     * Item i of this layer is the marker for WayPoints element i; every index-based method relies
     * on that pairing.
     */
    public ItemizedLayer mMarkers;
    /**
     * Current display order, which is reversed while InvertDirection is true.
     */
    public List<WayPoint> WayPoints;
    /**
     * Copy of WayPoints in file order, taken by InvertDirection before reversing; used to turn a
     * displayed index back into the stored position.
     */
    public List<WayPoint> WayPointsNonInverted;
    public List<WayPoint> HiddenWayPoints;
    public boolean MergedTracks;
    public boolean DeleteHiddenTracks;
    public boolean DeleteHiddenWaypoints;
    public boolean InvertDirection;
    /**
     * Color applied to every visible track while MergedTracks is true.
     */
    public String MergedTrackColor;
    public MapInterface TapInterface;
    /**
     * Matched by equals against the GPX path of database rows to find this file's records.
     */
    public String FilePath;
    /**
     * Reusable view holding title_text and pin_icon_img; ShowWaypoint fills it in and renders it
     * into a marker bitmap.
     */
    public View PinIcon;

    /**
     * The lists start null, so GPXTracks, WayPoints, mMarkers, FilePath and PinIcon must be
     * assigned before the methods that use them; MergeVisibleTracks and UnMergeVisibleTracks
     * iterate GPXTracks without a null check.
     */
    public GPXFile() {
        this.GPXTracks = null;
        this.BoundBox = null;
        this.State = true;
        this.mMarkers = null;
        this.WayPoints = null;
        this.WayPointsNonInverted = null;
        this.HiddenWayPoints = null;
        this.MergedTracks = false;
        this.MergedTrackColor = "Green";
        this.DeleteHiddenTracks = false;
        this.DeleteHiddenWaypoints = false;
        this.InvertDirection = false;
        this.PinIcon = null;
    }


    /**
     * Takes both layers of each track off the map; null entries in GPXTracks are skipped.
     */
    public void RemoveAllTrackLayersFromMap()
    {
        if(GPXTracks!=null && !GPXTracks.isEmpty()) {
            for (int i = 0; i < GPXTracks.size(); i++) {
                if (GPXTracks.get(i)!=null) {
                    MapInstance.getInstance().mapView.map().layers().remove(GPXTracks.get(i).pathLayer);
                    MapInstance.getInstance().mapView.map().layers().remove(GPXTracks.get(i).pathLayerArrow);
                }
            }
        }
    }

    /**
     * Does not check whether the layers are already present, unlike AddWaypointsLayertoMap, so
     * call it only while they are off the map.
     */
    public void AddAllTrackLayersToMap()
    {
        if(GPXTracks!=null && !GPXTracks.isEmpty()) {
            for (int i = 0; i < GPXTracks.size(); i++) {
                if (GPXTracks.get(i)!=null) {
                    // The arrow layer is added after its path layer, so it sits later in the map's
                    // layer list.
                    MapInstance.getInstance().mapView.map().layers().add(GPXTracks.get(i).pathLayer);
                    MapInstance.getInstance().mapView.map().layers().add(GPXTracks.get(i).pathLayerArrow);
                }
            }
        }
    }

    public void RemoveWaypointsLayerFromMap()
    {
        // An empty marker layer is left alone, neither removed here nor added below.
        if(mMarkers!=null && mMarkers.size()>0) {
            MapInstance.getInstance().mapView.map().layers().remove(mMarkers);
        }
    }
    public void AddWaypointsLayertoMap()
    {
        if(mMarkers!=null && mMarkers.size()>0) {
            // The contains check keeps repeated calls from adding the same layer twice.
            if(!MapInstance.getInstance().mapView.map().layers().contains(mMarkers)) {
                MapInstance.getInstance().mapView.map().layers().add(mMarkers);
            }
        }
    }

    /**
     * Marks the waypoint at display index ID as hidden: it is added to HiddenWayPoints, its marker
     * is replaced by the "invisible" symbol at the same point, and a state-false row is saved for
     * its file-order position.
     */
    public void HideWaypoint(Context activity, int ID) {
        if (mMarkers!=null && mMarkers.size() > 0)
        {
            // Recreating the list when it is empty loses nothing and covers the null case too.
            if (HiddenWayPoints == null || HiddenWayPoints.size() < 1) {
                HiddenWayPoints = new ArrayList<>();
            }

            // The null test guards against a null element only; an ID outside the list still
            // throws from get.
            if (WayPoints!=null && Objects.requireNonNull(WayPoints).get(ID) != null) {
                HiddenWayPoints.add(WayPoints.get(ID));

                // Keeps the existing marker's point, so only the symbol changes.
                MarkerItem item = new MarkerItem(WayPoints.get(ID).getName(),WayPoints.get(ID).getDesc(), mMarkers.getItemList().get(ID).getPoint());


                Bitmap bitmap = new AndroidBitmap(GPXTools.drawableToBitmap(AppCompatResources.getDrawable(
                        activity,GPXTools.ReturnDrawableWaypoint("invisible"))));

                // Icon side is the larger screen dimension divided by 24, e.g. a 1920×1080 screen
                // gives 80 px square.
                int icon_tap_point = (Math.max(MainActivity.Sheight,MainActivity.Swidth)/24);
                bitmap.scaleTo(icon_tap_point,icon_tap_point);
                item.setMarker(new MarkerSymbol(bitmap, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true));

                // Removing and re-adding at the same index keeps the item list aligned with
                // WayPoints.
                mMarkers.removeItem(ID);
                mMarkers.addItem(ID, item);

                // Stored positions use file order. Example: with 5 waypoints inverted, display
                // index 0 maps to k = 4. The first equal element wins, and ID is left unchanged if
                // none matches.
                if(InvertDirection)
                {
                    for (int k = 0; k < WayPointsNonInverted.size(); k++) {
                        if (WayPointsNonInverted.get(k).equals(WayPoints.get(ID))) {
                            ID = k;
                            break;
                        }
                    }
                }

                boolean change_state=false;
                // Scans all rows for one with this file's path and position; a matching row is
                // updated in place, so each position has at most one row written by this method.
                List<EntityWaypointStates> all_waypoints = DbInstance.getInstance().getWaypointsStatesDb().getAllWaypoints();
                if(all_waypoints.size()>0) {
                    for (int a = 0; a < all_waypoints.size(); a++) {
                        if (all_waypoints.get(a).getGPXPath().equals(FilePath) && all_waypoints.get(a).getWaypointPosition() == ID) {
                            long id = all_waypoints.get(a).getId();

                            // The row id is copied into a local so the queued lambda can capture
                            // it.
                            DbInstance.getInstance().getDbWriter().execute(
                                    () -> DbInstance.getInstance().getWaypointsStatesDb().updateState(false, id));

                            change_state = true;
                            break;
                        }
                    }
                }

                // No row was found, so a new one is inserted with the hidden state.
                if(!change_state){
                    EntityWaypointStates waypointStates = new EntityWaypointStates(FilePath);
                    waypointStates.setWaypointPosition(ID);
                    waypointStates.setWaypointState(false);

                    DbInstance.getInstance().getDbWriter().execute(
                            () -> DbInstance.getInstance().getWaypointsStatesDb().insert(waypointStates));

                }
            }
        }
    }

    /**
     * Reverses HideWaypoint: the waypoint leaves HiddenWayPoints, its marker is redrawn from
     * PinIcon, and its state row is deleted rather than set true, so an absent row means visible.
     */
    public void ShowWaypoint(Context activity, int ID) {
        if (mMarkers!=null && mMarkers.size() > 0 && (WayPoints!=null || HiddenWayPoints.size() > 0))
        {

            if (Objects.requireNonNull(WayPoints).get(ID) != null) {
                HiddenWayPoints.remove(WayPoints.get(ID));

                String pin;
                // A missing or empty symbol name falls back to the "Default" drawable.
                if(WayPoints.get(ID).getSym()!=null && !WayPoints.get(ID).getSym().equals("")) {
                    pin=WayPoints.get(ID).getSym();
                } else {
                    pin="Default";
                }

                // PinIcon is shared by all markers, so its title and image must be set right
                // before it is rendered into this marker's bitmap.
                MarkerItem item = new MarkerItem(WayPoints.get(ID).getName(),WayPoints.get(ID).getDesc(), mMarkers.getItemList().get(ID).getPoint());
                ((TextView)PinIcon.findViewById(R.id.title_text)).setText(WayPoints.get(ID).getName());
                ((ImageView)PinIcon.findViewById(R.id.pin_icon_img)).setImageDrawable(AppCompatResources.getDrawable(activity, GPXTools.ReturnDrawableWaypoint(pin)));

                Bitmap bitmap = new AndroidBitmap(GPXFileManager.getBitmapFromView(PinIcon));
                item.setMarker(new MarkerSymbol(bitmap, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true));

                mMarkers.removeItem(ID);
                mMarkers.addItem(ID, item);

                // Translates the display index to file order, exactly as in HideWaypoint.
                if(InvertDirection)
                {
                    for (int k = 0; k < WayPointsNonInverted.size(); k++) {
                        if (WayPointsNonInverted.get(k).equals(WayPoints.get(ID))) {
                            ID = k;
                            break;
                        }
                    }
                }

                List<EntityWaypointStates> all_waypoints = DbInstance.getInstance().getWaypointsStatesDb().getAllWaypoints();
                if(all_waypoints.size()>0) {
                    for (int a = 0; a < all_waypoints.size(); a++) {
                        if (all_waypoints.get(a).getGPXPath().equals(FilePath) && all_waypoints.get(a).getWaypointPosition() == ID) {
                            long id = all_waypoints.get(a).getId();

                            // Only an existing row is deleted; nothing is inserted when none
                            // matches.
                            DbInstance.getInstance().getDbWriter().execute(
                                    () -> DbInstance.getInstance().getWaypointsStatesDb().deleteById(id));
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Recolors only the tracks whose state is true; hidden tracks keep their own color. The merged
     * flag and color are saved together in one queued task, or in a new row built with State.
     */
    public void MergeVisibleTracks()
    {
        MergedTracks=true;

        // GPXTracks must be non-null here.
        for (int i = 0; i < GPXTracks.size(); i++) {
           if(GPXTracks.get(i).state)
               GPXTracks.get(i).ChangeColor(this,MergedTrackColor);
        }

        boolean created=false;
        List<EntityGpxToLoad> gpx_to_load = DbInstance.getInstance().getGpxToLoadDb().getAllGpxToLoad();
        if(gpx_to_load.size()>0){
            for (int a =0; a<gpx_to_load.size(); a++) {
                if (gpx_to_load.get(a).getGPXPath().equals(FilePath)) {
                    long id = gpx_to_load.get(a).getId();

                    DbInstance.getInstance().getDbWriter().execute(() -> {
                        DbInstance.getInstance().getGpxToLoadDb().updateMergedVisibleTracks(true, id);
                        DbInstance.getInstance().getGpxToLoadDb().updateMergedVisibleTrackColor(MergedTrackColor, id);
                    });
                    created=true;
                    break;
                }
            }
        }

        if(!created){
            EntityGpxToLoad gpxToLoad = new EntityGpxToLoad(FilePath, State);
            gpxToLoad.setMergedVisibleTracks(true);
            gpxToLoad.setMergedTrackColor(MergedTrackColor);
            DbInstance.getInstance().getDbWriter().execute(() -> DbInstance.getInstance().getGpxToLoadDb().insert(gpxToLoad));
        }
    }

    /**
     * Gives each visible track its own color again and clears the saved merged flag. No row is
     * created when none exists, since absence already implies not merged.
     */
    public void UnMergeVisibleTracks()
    {
        MergedTracks=false;

        for (int i = 0; i < GPXTracks.size(); i++) {
            if(GPXTracks.get(i).state)
                GPXTracks.get(i).ChangeColor(this,GPXTracks.get(i).color);
        }

        List<EntityGpxToLoad> gpx_to_load = DbInstance.getInstance().getGpxToLoadDb().getAllGpxToLoad();
        if(gpx_to_load.size()>0){
            for (int a =0; a<gpx_to_load.size(); a++) {
                if (gpx_to_load.get(a).getGPXPath().equals(FilePath)) {
                    long id = gpx_to_load.get(a).getId();
                    DbInstance.getInstance().getDbWriter().execute(
                            () -> DbInstance.getInstance().getGpxToLoadDb().updateMergedVisibleTracks(false, id));
                    break;
                }
            }
        }

    }


    /**
     * Saves the delete-hidden-tracks flag, updating this file's row or inserting a new one built
     * with true as its second argument.
     */
    public void SetDeleteHiddenTracks()
    {
        this.DeleteHiddenTracks=true;

        boolean created=false;
        List<EntityGpxToLoad> gpx_to_load = DbInstance.getInstance().getGpxToLoadDb().getAllGpxToLoad();
        if(gpx_to_load.size()>0) {
            for (int a = 0; a < gpx_to_load.size(); a++) {
                if (gpx_to_load.get(a).getGPXPath().equals(FilePath)) {
                    long id = gpx_to_load.get(a).getId();
                    DbInstance.getInstance().getDbWriter().execute(
                            () -> DbInstance.getInstance().getGpxToLoadDb().updateDeleteHiddenTracks(true, id));
                    created=true;
                    break;
                }
            }
        }

        if(!created){
            EntityGpxToLoad gpxToLoad = new EntityGpxToLoad(FilePath, true);
            gpxToLoad.setDeleteHiddenTracks(true);
            DbInstance.getInstance().getDbWriter().execute(() -> DbInstance.getInstance().getGpxToLoadDb().insert(gpxToLoad));
        }
    }

    /**
     * Clears the flag and writes false only to an existing row.
     */
    public void RemoveDeleteHiddenTracks()
    {
        this.DeleteHiddenTracks=false;

        List<EntityGpxToLoad> gpx_to_load = DbInstance.getInstance().getGpxToLoadDb().getAllGpxToLoad();
        if(gpx_to_load.size()>0){
            for (int a =0; a<gpx_to_load.size(); a++) {
                if (gpx_to_load.get(a).getGPXPath().equals(FilePath)) {
                    long id = gpx_to_load.get(a).getId();
                    DbInstance.getInstance().getDbWriter().execute(
                            () -> DbInstance.getInstance().getGpxToLoadDb().updateDeleteHiddenTracks(false, id));
                    break;
                }
            }
        }

    }

    /**
     * Sets DeleteHiddenWaypoints to true and saves it, inserting a row when this file has none.
     */
    public void HideHiddenWaypoints()
    {
        this.DeleteHiddenWaypoints=true;

        boolean created=false;

        List<EntityGpxToLoad> gpx_to_load = DbInstance.getInstance().getGpxToLoadDb().getAllGpxToLoad();
        if(gpx_to_load.size()>0) {
            for (int a = 0; a < gpx_to_load.size(); a++) {
                if (gpx_to_load.get(a).getGPXPath().equals(FilePath)) {
                    long id = gpx_to_load.get(a).getId();
                    DbInstance.getInstance().getDbWriter().execute(
                            () -> DbInstance.getInstance().getGpxToLoadDb().updateDeleteWaypoints(true, id));
                    created=true;
                    break;
                }
            }
        }

        if(!created){
            EntityGpxToLoad gpxToLoad = new EntityGpxToLoad(FilePath, true);
            gpxToLoad.setDeleteHiddenWaypoints(true);
            DbInstance.getInstance().getDbWriter().execute(() -> DbInstance.getInstance().getGpxToLoadDb().insert(gpxToLoad));
        }
    }

    /**
     * Sets DeleteHiddenWaypoints to false and writes false to this file's row, if one exists.
     */
    public void SetDeleteHiddenWaypoints()
    {
        this.DeleteHiddenWaypoints=false;

        List<EntityGpxToLoad> gpx_to_load = DbInstance.getInstance().getGpxToLoadDb().getAllGpxToLoad();
        if(gpx_to_load.size()>0){
            for (int a =0; a<gpx_to_load.size(); a++) {
                if (gpx_to_load.get(a).getGPXPath().equals(FilePath)) {
                    long id = gpx_to_load.get(a).getId();
                    DbInstance.getInstance().getDbWriter().execute(
                            () -> DbInstance.getInstance().getGpxToLoadDb().updateDeleteWaypoints(false, id));
                    break;
                }
            }
        }
    }

    /**
     * Saves the reverse flag, then reverses the track order and rebuilds each arrow layer with
     * reversed points. It also snapshots and reverses the waypoints and markers together and
     * relabels the new first and last waypoints.
     */
    public void InvertDirection(Context activity)
    {
        this.InvertDirection=true;

        boolean created=false;
        List<EntityGpxToLoad> gpx_to_load = DbInstance.getInstance().getGpxToLoadDb().getAllGpxToLoad();
        if(gpx_to_load!=null) {
            if(!gpx_to_load.isEmpty()) {
                for (int a = 0; a < gpx_to_load.size(); a++) {
                    if (gpx_to_load.get(a).getGPXPath().equals(FilePath)) {
                        long id = gpx_to_load.get(a).getId();
                        DbInstance.getInstance().getDbWriter().execute(
                                () -> DbInstance.getInstance().getGpxToLoadDb().updateReverseDirection(true, id));
                        created = true;
                        break;
                    }
                }
            }
        }

        if(!created){
            EntityGpxToLoad gpxToLoad = new EntityGpxToLoad(FilePath, true);
            gpxToLoad.setReverseDirection(true);
            DbInstance.getInstance().getDbWriter().execute(() -> DbInstance.getInstance().getGpxToLoadDb().insert(gpxToLoad));
        }

        if(GPXTracks!=null) {
            if(!GPXTracks.isEmpty()) {
                Collections.reverse(GPXTracks);

                for (int ind = 0; ind < GPXTracks.size(); ind++) {

                    int index = 0;
                    // Finds the old arrow layer's position. Index 0 also means not found, so a
                    // layer that sat at position 0 or was not on the map is not re-added.
                    for (int i = 0; i < MapInstance.getInstance().mapView.map().layers().size(); i++) {
                        if (MapInstance.getInstance().mapView.map().layers().get(i) == GPXTracks.get(ind).pathLayerArrow) {
                            index = i;
                            break;
                        }
                    }

                    List<GeoPoint> points = GPXTracks.get(ind).pathLayerArrow.getPoints();

                    // Arrow style scales with screen scale and the arrow-size preference (default
                    // 3). With scale 1 and size 3: stipple = (int)(2·1·45)·3 = 270 and stroke
                    // width = 6·3·1 = 18.
                    Style style = Style.builder()
                            .stippleColor(ContextCompat.getColor(activity, R.color.stipple))
                            .stipple((int)(2.0f * CanvasAdapter.getScale() * 45f)*PreferencesInstance.getInstance().Preferences.getInt("gpx_track_arrow_size",3))
                            .strokeWidth(6*PreferencesInstance.getInstance().Preferences.getInt("gpx_track_arrow_size",3) * CanvasAdapter.getScale())
                            .strokeColor(-0x1)
                            .fillColor(0xffffffff)
                            .fillAlpha(0.0f)
                            .generalization(10)
                            .fixed(true)
                            .texture(new TextureItem(AndroidGraphics.drawableToBitmap(Objects.requireNonNull(AppCompatResources.getDrawable(
                                    activity, R.drawable.chevron_big12)))))
                            .randomOffset(false)
                            .build();

                    PathLayer pathLayerArrow = new PathLayer(MapInstance.getInstance().mapView.map(), style);
                    // Reversing the point order makes the new arrow layer run the opposite way
                    // along the track.
                    Collections.reverse(points);
                    pathLayerArrow.setPoints(points);
                    // The new layer keeps the track's visibility.
                    pathLayerArrow.setEnabled(GPXTracks.get(ind).state);

                    // The old layer is removed first, so index then addresses the slot it occupied
                    // and the new layer takes its place in drawing order.
                    MapInstance.getInstance().mapView.map().layers().remove(GPXTracks.get(ind).pathLayerArrow);
                    GPXTracks.get(ind).pathLayerArrow = pathLayerArrow;

                    if (index != 0) {
                        MapInstance.getInstance().mapView.map().layers().add(index, GPXTracks.get(ind).pathLayerArrow);
                    }
                }
            }
        }

        if(WayPoints!=null) {
            if(!WayPoints.isEmpty()) {
                // The snapshot must come before the reversal so WayPointsNonInverted keeps file
                // order; reversing the marker list alongside keeps indices paired.
                WayPointsNonInverted = new ArrayList<>();
                WayPointsNonInverted.addAll(WayPoints);
                Collections.reverse(WayPoints);
                Collections.reverse(mMarkers.getItemList());

                // After reversal the first element gets the start label and the last the end
                // label; with a single waypoint both land on index 0 and the end label wins.
                WayPoints.get(0).setName(activity.getResources().getString(R.string.track_start_title));
                WayPoints.get(0).setDesc(activity.getResources().getString(R.string.track_start_description));
                WayPoints.get(WayPoints.size()-1).setName(activity.getResources().getString(R.string.track_end_title));
                WayPoints.get(WayPoints.size()-1).setDesc(activity.getResources().getString(R.string.track_end_description));
            }
        }

    }


    /**
     * Undoes InvertDirection: writes false to an existing row, reverses the waypoints and markers
     * back and relabels their ends, then rebuilds each arrow layer from its points reversed again.
     * WayPointsNonInverted is kept but only consulted while InvertDirection is true.
     */
    public void RestoreDirection(Context activity)
    {
        this.InvertDirection=false;

        List<EntityGpxToLoad> gpx_to_load = DbInstance.getInstance().getGpxToLoadDb().getAllGpxToLoad();
        if(gpx_to_load!=null) {
            if(!gpx_to_load.isEmpty()) {
                for (int a = 0; a < gpx_to_load.size(); a++) {
                    if (gpx_to_load.get(a).getGPXPath().equals(FilePath)) {
                        long id = gpx_to_load.get(a).getId();
                        DbInstance.getInstance().getDbWriter().execute(
                                () -> DbInstance.getInstance().getGpxToLoadDb().updateReverseDirection(false, id));
                        break;
                    }
                }
            }
        }

        if(WayPoints!=null) {
            if(!WayPoints.isEmpty()) {
                Collections.reverse(WayPoints);
                Collections.reverse(mMarkers.getItemList());

                // The start and end labels are reapplied because the ends have swapped again.
                WayPoints.get(0).setName(activity.getResources().getString(R.string.track_start_title));
                WayPoints.get(0).setDesc(activity.getResources().getString(R.string.track_start_description));
                WayPoints.get(WayPoints.size()-1).setName(activity.getResources().getString(R.string.track_end_title));
                WayPoints.get(WayPoints.size()-1).setDesc(activity.getResources().getString(R.string.track_end_description));
            }
        }

        if(GPXTracks!=null) {
            if(!GPXTracks.isEmpty()) {
                Collections.reverse(GPXTracks);

                // Same rebuild as in InvertDirection; reversing points that were already reversed
                // restores the original drawing direction.
                for (int ind = 0; ind < GPXTracks.size(); ind++) {

                    int index = 0;
                    for (int i = 0; i < MapInstance.getInstance().mapView.map().layers().size(); i++) {
                        if (MapInstance.getInstance().mapView.map().layers().get(i) == GPXTracks.get(ind).pathLayerArrow) {
                            index = i;
                            break;
                        }
                    }

                    List<GeoPoint> points = GPXTracks.get(ind).pathLayerArrow.getPoints();

                    Style style = Style.builder()
                            .stippleColor(ContextCompat.getColor(activity, R.color.stipple))
                            .stipple((int)(2.0f * CanvasAdapter.getScale() * 45f)*PreferencesInstance.getInstance().Preferences.getInt("gpx_track_arrow_size",3))
                            .strokeWidth(6*PreferencesInstance.getInstance().Preferences.getInt("gpx_track_arrow_size",3) * CanvasAdapter.getScale())
                            .strokeColor(-0x1)
                            .fillColor(0xffffffff)
                            .fillAlpha(0.0f)
                            .generalization(10)
                            .fixed(true)
                            .texture(new TextureItem(AndroidGraphics.drawableToBitmap(Objects.requireNonNull(AppCompatResources.getDrawable(
                                    activity, R.drawable.chevron_big12)))))
                            .randomOffset(false)
                            .build();

                    PathLayer pathLayerArrow = new PathLayer(MapInstance.getInstance().mapView.map(), style);
                    Collections.reverse(points);
                    pathLayerArrow.setPoints(points);
                    pathLayerArrow.setEnabled(GPXTracks.get(ind).state);

                    MapInstance.getInstance().mapView.map().layers().remove(GPXTracks.get(ind).pathLayerArrow);
                    GPXTracks.get(ind).pathLayerArrow = pathLayerArrow;

                    // As in InvertDirection, a layer not found in the layer list stays off the
                    // map.
                    if (index != 0) {
                        MapInstance.getInstance().mapView.map().layers().add(index, GPXTracks.get(ind).pathLayerArrow);
                    }
                }
            }
        }
    }
}
