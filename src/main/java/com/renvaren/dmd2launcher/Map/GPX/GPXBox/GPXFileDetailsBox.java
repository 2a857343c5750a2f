/*
 * Shows a sliding details panel for one loaded GPX file and routes the user's choices back through
 * an iGPXBOX callback. OpenGPXDetails inflates the panel, wires its five buttons, fits the map to
 * the file's bounds and fills one shared list view with either tracks or waypoints. The
 * ShowWaypoints flag records which list is shown and is passed on to the advanced view. Every exit
 * goes through Close, which slides the panel out and asks the callback to remove the view; Back
 * then reopens the file list. Controller lets key strings from an external controller move focus
 * and press buttons.
 */
package com.renvaren.dmd2launcher.Map.GPX.GPXBox;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.shashank.sony.fancytoastlib.FancyToast;
import com.renvaren.dmd2launcher.Database.DbInstance;
import com.renvaren.dmd2launcher.Database.entity.EntityGpxToLoad;
import com.renvaren.dmd2launcher.Global.Classes.Controller.ControllerHelperInstance;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.renvaren.dmd2launcher.Map.GpxManager.gpxparser.domain.WayPoint;
import com.renvaren.dmd2launcher.MainActivity;
import com.renvaren.dmd2launcher.Map.GPX.GPXBox.Adapters.GPXTracksListAdapter;
import com.renvaren.dmd2launcher.Map.GPX.GPXBox.Adapters.GPXWptsListAdapter;
import com.renvaren.dmd2launcher.Map.GPX.GPXBox.Interfaces.iGPXBOX;
import com.renvaren.dmd2launcher.Map.GPX.GPXDataClasses.GPXFile;
import com.renvaren.dmd2launcher.Map.GPX.GPXDataClasses.GPXTrack;
import com.renvaren.dmd2launcher.Map.GPX.GPXFileManager;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.R;

import java.util.ArrayList;
import java.util.List;

import org.oscim.core.BoundingBox;
import org.oscim.core.MapPosition;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.map.Map;

public class GPXFileDetailsBox {

    /**
     * Root of the inflated layout; it is handed to CloseMe so the owner can take it out of the
     * container.
     */
    public View InflatedView =null;

    /**
     * Receives every navigation request from this panel: close, reopen the file list, open a track
     * or waypoint view, open advanced options, and reorganize map layers.
     */
    private final iGPXBOX SendDataInterface;

    /**
     * Animated panel inside InflatedView; stays null until a file has been opened, which
     * Controller and OpenGPXDetails use to tell whether the panel exists.
     */
    public ConstraintLayout GPXDetailsBox;

    private AbsListView gpx_file_tracks_list;
    TextView GPXDetails_title,tracks_waypoints_text;
    ConstraintLayout gpx_details_cancel_button,tracks_waypoints_button,hide_show_button,remove_button,advanced_button;
    TextView hide_show_button_text;

    /**
     * True while the list shows waypoints, false while it shows tracks.
     */
    boolean ShowWaypoints=false;
    /**
     * Set by ToggleGPXState so that the next Close asks the owner to reorder map layers; nothing
     * in this class clears it again.
     */
    boolean NeedsLayerOrganize=false;

    /**
     * Kept so the list click handlers, which only receive adapter arguments, can reach the file
     * being shown.
     */
    GPXFile ActiveGPXFile=null;

    public GPXFileDetailsBox(iGPXBOX sendDataInterface){
        SendDataInterface=sendDataInterface;

    }

    /**
     * Layer reordering runs before the slide-out so the map is consistent when the panel
     * disappears. CloseMe is delayed 320 ms, just past the 300 ms animation, so the view is not
     * removed mid-slide. Pass false when another screen follows, so the bottom menu stays
     * disabled.
     */
    public void Close(boolean EnableBottomMenu){
        if (NeedsLayerOrganize) {
            SendDataInterface.OrganizeMapLayers();

        }
        if (EnableBottomMenu) {
            ControllerHelperInstance.getInstance().DisableBottomMenu(false);
        }
        YoYo.with(Techniques.SlideOutLeft)
                .duration(300)
                .repeat(0)
                .playOn(GPXDetailsBox);

        new Handler(Looper.getMainLooper()).postDelayed(() -> SendDataInterface.CloseMe(InflatedView), 320);
    }

    /**
     * Closes without re-enabling the bottom menu and reopens the GPX file list on the same 320 ms
     * delay, after the slide-out has finished.
     */
    private void Back(){
        Close(false);
        new Handler(Looper.getMainLooper()).postDelayed(SendDataInterface::ShowOpenGPX, 320);
    }


    /**
     * A null file acts as a request to close. If a panel exists it closes and re-enables the
     * bottom menu; otherwise only the bottom menu is re-enabled. A non-null file builds a fresh
     * panel, so each call inflates and adds a new view to the container.
     */
    public void OpenGPXDetails(Activity activity, ViewGroup container, GPXFileManager gpxFileManager, GPXFile mGPXFile, boolean showWaypointsOnly){

        if (mGPXFile != null){

            ControllerHelperInstance.getInstance().DisableBottomMenu(true);

            // Inflated with attachToRoot false and then added by hand, so InflatedView holds the
            // layout root rather than the container.
            container.addView(InflatedView = activity.getLayoutInflater().inflate(R.layout.map_box_gpxfiledetails,
                    container,
                    false));



            GPXDetailsBox = InflatedView.findViewById(R.id.GPXDetailsBox);
            // Hidden until the slide-in starts, so the panel does not flash in its final position
            // first.
            GPXDetailsBox.setVisibility(View.GONE);


            gpx_file_tracks_list=InflatedView.findViewById(R.id.GPXDetails_list);
            GPXDetails_title=InflatedView.findViewById(R.id.GPXDetails_title);
            tracks_waypoints_text=InflatedView.findViewById(R.id.tracks_waypoints_text);
            gpx_details_cancel_button=InflatedView.findViewById(R.id.gpx_details_cancel_button);
            tracks_waypoints_button=InflatedView.findViewById(R.id.tracks_waypoints_button);
            hide_show_button=InflatedView.findViewById(R.id.hide_show_button);
            hide_show_button_text=InflatedView.findViewById(R.id.hide_show_button_text);
            remove_button=InflatedView.findViewById(R.id.remove_button);
            advanced_button=InflatedView.findViewById(R.id.advanced_button);

            // A file with no tracks is forced into waypoint mode. The toggle is made INVISIBLE
            // rather than GONE, so the button row keeps its layout.
            if (mGPXFile.GPXTracks != null && mGPXFile.GPXTracks.size() != 0) {
                ShowWaypoints=showWaypointsOnly;
                tracks_waypoints_button.setVisibility(View.VISIBLE);

            }else{
                ShowWaypoints=true;
                tracks_waypoints_button.setVisibility(View.INVISIBLE);
            }

            ActiveGPXFile=mGPXFile;

            // Every button below uses the same press pattern: a 100 ms zoom-out, then a 100 ms
            // zoom-in delayed by 100 ms, then the action at 200 ms once both animations are done.
            remove_button.setOnClickListener(view -> {

                YoYo.with(Techniques.ZoomOut)
                        .duration(100)
                        .repeat(0)
                        .playOn(remove_button);
                YoYo.with(Techniques.ZoomIn)
                        .duration(100)
                        .delay(100)
                        .repeat(0)
                        .playOn(remove_button);
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    RemoveGPX(gpxFileManager, mGPXFile);
                },200);
            });



            hide_show_button.setOnClickListener(view -> {

                YoYo.with(Techniques.ZoomOut)
                        .duration(100)
                        .repeat(0)
                        .playOn(hide_show_button);
                YoYo.with(Techniques.ZoomIn)
                        .duration(100)
                        .delay(100)
                        .repeat(0)
                        .playOn(hide_show_button);
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    ToggleGPXState(mGPXFile);
                },200);
            });


            tracks_waypoints_button.setOnClickListener(view ->  {
                YoYo.with(Techniques.ZoomOut)
                        .duration(100)
                        .repeat(0)
                        .playOn(tracks_waypoints_button);
                // This button's zoom-in waits 105 ms rather than 100 ms; its action still fires at
                // 200 ms.
                YoYo.with(Techniques.ZoomIn)
                        .duration(100)
                        .delay(105)
                        .repeat(0)
                        .playOn(tracks_waypoints_button);
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    ShowTracksWaypointToggle(activity, mGPXFile);
                },200);
            });

            advanced_button.setOnClickListener(view ->  {

                YoYo.with(Techniques.ZoomOut)
                        .duration(100)
                        .repeat(0)
                        .playOn(advanced_button);
                YoYo.with(Techniques.ZoomIn)
                        .duration(100)
                        .delay(100)
                        .repeat(0)
                        .playOn(advanced_button);

                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    AdvancedOptions( mGPXFile);
                },200);
            });

            gpx_details_cancel_button.setOnClickListener(view -> {
                YoYo.with(Techniques.ZoomOut)
                        .duration(100)
                        .repeat(0)
                        .playOn(gpx_details_cancel_button);
                YoYo.with(Techniques.ZoomIn)
                        .duration(100)
                        .delay(100)
                        .repeat(0)
                        .playOn(gpx_details_cancel_button);
                new Handler(Looper.getMainLooper()).postDelayed(this::Back, 200);
            });

            YoYo.with(Techniques.SlideInLeft)
                    .duration(300)
                    .repeat(0)
                    .playOn(GPXDetailsBox);
            GPXDetailsBox.setVisibility(View.VISIBLE);

            // Runs after the 300 ms slide-in. Bearing and tilt are reset, and the file's bounding
            // box is fitted into 80% of the map's size; a 1000x600 px map fits the box into
            // 800x480 px, leaving a margin. The move is then animated over 500 ms. It is skipped
            // if the file has no bounds or any part of the map chain is null.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {

                if (mGPXFile.BoundBox!=null && MapInstance.getInstance().mapView!=null && MapInstance.getInstance().mapView.map()!=null && MapInstance.getInstance().mapView.map().getMapPosition()!=null) {
                    MapPosition mapPosition = MapInstance.getInstance().mapView.map().getMapPosition();
                    mapPosition.setBearing(0);
                    mapPosition.setTilt(0);
                    mapPosition.setByBoundingBox(mGPXFile.BoundBox, (int) (MapInstance.getInstance().mapView.map().getWidth() * 0.8), (int) (MapInstance.getInstance().mapView.map().getHeight() * 0.8));

                    MapInstance.getInstance().mapView.map().animator().animateTo(500, mapPosition);
                }

            },300);

            // The toggle label always names the other list, the one a press would switch to.
            if (ShowWaypoints) {


                tracks_waypoints_text.setText(activity.getResources().getString(R.string.tracks));
                GPXDetails_title.setText(activity.getResources().getString(R.string.waypoints));
                ShowWaypointList(activity, mGPXFile);

            }else {

                tracks_waypoints_text.setText(activity.getResources().getString(R.string.waypoints));
                GPXDetails_title.setText(activity.getResources().getString(R.string.tracks));
                ShowFilesList(activity, mGPXFile);

            }

            // State true means the file is currently drawn, so the button offers to hide it.
            if (mGPXFile.State){
                hide_show_button_text.setText(activity.getResources().getString(R.string.set_to_hide_gpx));
            }else{
                hide_show_button_text.setText(activity.getResources().getString(R.string.set_to_visible_gpx));
            }

            // When MainActivity.isCarpeOn is set, the list takes focus so controller input starts
            // there.
            if (MainActivity.isCarpeOn) {
                gpx_file_tracks_list.requestFocus();
            }
        }else if (GPXDetailsBox!=null){
            Close(true);
        }else{
            ControllerHelperInstance.getInstance().DisableBottomMenu(false);
        }


    }



    /**
     * Closes first and opens the advanced view 350 ms later, after the 300 ms slide-out and the
     * 320 ms CloseMe. The current list mode is passed along.
     */
    private void AdvancedOptions(GPXFile mGPXFile){

        Close(false);
        new Handler(Looper.getMainLooper()).postDelayed(() -> SendDataInterface.ViewGPXAdvanced(mGPXFile, ShowWaypoints), 350);

    }


    /**
     * The switch only happens when the file has at least one waypoint, in either direction.
     * Without waypoints, a warning toast is shown and the mode stays as it is.
     */
    private void ShowTracksWaypointToggle(Activity activity, GPXFile mGPXFile){
        if (mGPXFile.WayPoints != null && mGPXFile.WayPoints.size() >= 1) {
            if (ShowWaypoints) {
                ShowWaypoints=false;
                tracks_waypoints_text.setText(activity.getResources().getString(R.string.waypoints));
                GPXDetails_title.setText(activity.getResources().getString(R.string.tracks));
                ShowFilesList(activity, mGPXFile);
            } else {
                ShowWaypoints=true;
                tracks_waypoints_text.setText(activity.getResources().getString(R.string.tracks));
                GPXDetails_title.setText(activity.getResources().getString(R.string.waypoints));
                ShowWaypointList(activity, mGPXFile);
            }
        } else {
            FancyToast.makeText(activity, activity.getString(R.string.track_does_not_contain_waypoints), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
        }

    }


    /**
     * The list is built in one of three ways. MergedTracks folds every visible track into one
     * virtual entry. DeleteHiddenTracks lists visible tracks only. Otherwise the file's own track
     * list is handed to the adapter directly.
     */
    private void ShowFilesList(Activity activity, GPXFile mGPXFile){

        if (mGPXFile.MergedTracks){
            List<GPXTrack> tracks=new ArrayList<>();

            int visibleTrackCount=0;
            boolean addedVirtualTrack=false;
            double totalDistance=0;
            // The virtual track exists only for display. It gets its name, state and color the
            // first time a visible track is seen. With no visible tracks it is still appended,
            // with distance 0, a null bounding box and no name.
            GPXTrack virtualTrack = new GPXTrack();
            BoundingBox boundingBox=null;


            // Visible tracks are combined into one merged entry; hidden ones are listed separately
            for (int i = 0; i < mGPXFile.GPXTracks.size(); i++) {
                if (mGPXFile.GPXTracks.get(i).state){
                    totalDistance+=mGPXFile.GPXTracks.get(i).distance;
                    visibleTrackCount+=1;
                    if (boundingBox==null){
                        BoundingBox firstBox=mGPXFile.GPXTracks.get(i).boundingBox;
                        // The first box is copied rather than referenced, so widening it below
                        // does not change that track's own bounding box.
                        boundingBox=new BoundingBox(firstBox.minLatitudeE6, firstBox.minLongitudeE6,
                                firstBox.maxLatitudeE6, firstBox.maxLongitudeE6);
                    }else{
                        // Each of the four edges is widened on its own. For example, boxes
                        // spanning latitudes 10 to 20 and 15 to 30 merge to 10 to 30.
                        if (mGPXFile.GPXTracks.get(i).boundingBox.maxLatitudeE6>boundingBox.maxLatitudeE6){
                            boundingBox.maxLatitudeE6=mGPXFile.GPXTracks.get(i).boundingBox.maxLatitudeE6;
                        }

                        if (mGPXFile.GPXTracks.get(i).boundingBox.maxLongitudeE6>boundingBox.maxLongitudeE6){
                            boundingBox.maxLongitudeE6=mGPXFile.GPXTracks.get(i).boundingBox.maxLongitudeE6;
                        }

                        if (mGPXFile.GPXTracks.get(i).boundingBox.minLatitudeE6<boundingBox.minLatitudeE6){
                            boundingBox.minLatitudeE6=mGPXFile.GPXTracks.get(i).boundingBox.minLatitudeE6;
                        }

                        if (mGPXFile.GPXTracks.get(i).boundingBox.minLongitudeE6<boundingBox.minLongitudeE6){
                            boundingBox.minLongitudeE6=mGPXFile.GPXTracks.get(i).boundingBox.minLongitudeE6;
                        }
                    }

                    if (!addedVirtualTrack){
                        virtualTrack.trackname=activity.getResources().getString(R.string.merged_track);
                        virtualTrack.state=true;
                        virtualTrack.color=mGPXFile.MergedTrackColor;
                        addedVirtualTrack=true;
                    }
                }else{
                    // Hidden tracks stay in the list as separate rows unless DeleteHiddenTracks
                    // drops them. With tracks A visible at 5 km, B hidden and C visible at 3 km,
                    // the list becomes B and then a merged entry of 8 km counting 2 tracks.
                    if (!mGPXFile.DeleteHiddenTracks){
                        tracks.add(mGPXFile.GPXTracks.get(i));
                    }
                }
            }

            virtualTrack.description=activity.getResources().getString(R.string.this_track_is_the_sum)+
                    " "+visibleTrackCount+" "+activity.getResources().getString(R.string.of_tracks);
            virtualTrack.distance=totalDistance;
            virtualTrack.boundingBox=boundingBox;
            // The merged entry is added last, so it always appears after any hidden tracks.
            tracks.add(virtualTrack);


            GPXTracksListAdapter gpxTracksAdapter=new GPXTracksListAdapter(activity,
                    R.layout.map_gpxfile_list_tracks, tracks, mGPXFile);
            getGPXTracksWP().setAdapter(gpxTracksAdapter);

        }else{

            if (mGPXFile.DeleteHiddenTracks){
                List<GPXTrack> tracks=new ArrayList<>();
                for (int i = 0; i < mGPXFile.GPXTracks.size(); i++) {
                    if (mGPXFile.GPXTracks.get(i).state){
                        tracks.add(mGPXFile.GPXTracks.get(i));
                    }
                }

                GPXTracksListAdapter gpxTracksAdapter=new GPXTracksListAdapter(activity,
                        R.layout.map_gpxfile_list_tracks, tracks,  mGPXFile);
                getGPXTracksWP().setAdapter(gpxTracksAdapter);
            }else{
                GPXTracksListAdapter gpxTracksAdapter=new GPXTracksListAdapter(activity,
                        R.layout.map_gpxfile_list_tracks, mGPXFile.GPXTracks, mGPXFile);
                getGPXTracksWP().setAdapter(gpxTracksAdapter);

            }



        }


        // Set after the adapter in every branch, so a click always opens a track, including the
        // virtual merged one.
        getGPXTracksWP().setOnItemClickListener(this::onTrackClick);
    }

    /**
     * With no waypoints, the list and its click listener are left as they were, and only a warning
     * toast is shown.
     */
    private void ShowWaypointList(Activity activity, GPXFile mGPXFile){

        if (mGPXFile.WayPoints!=null && mGPXFile.WayPoints.size()>=1) {

            if (mGPXFile.DeleteHiddenWaypoints){
                // This layer has no map and only gathers the markers kept. It relies on mMarkers
                // holding markers in the same order as WayPoints, so index i of each list refers
                // to the same point. That keeps the marker and waypoint lists passed to the
                // adapter aligned.
                ItemizedLayer tempItemizedLayer = new ItemizedLayer((Map) null, new ArrayList<>(), (MarkerSymbol) null, null);
                List<WayPoint> cleanwaypoints=new ArrayList<>();
                for (int i = 0; i < mGPXFile.WayPoints.size(); i++) {

                    // A waypoint is dropped when it appears in HiddenWayPoints; its marker at the
                    // same index is dropped with it.
                    if (!mGPXFile.HiddenWayPoints.contains(mGPXFile.WayPoints.get(i))){
                        cleanwaypoints.add(mGPXFile.WayPoints.get(i));
                        tempItemizedLayer.addItem(mGPXFile.mMarkers.getItemList().get(i));
                    }
                }

                GPXWptsListAdapter mGPXWptsListAdapter = new GPXWptsListAdapter(activity,
                        R.layout.map_gpxfile_list_waypoints,
                        tempItemizedLayer.getItemList(),
                        cleanwaypoints,
                        mGPXFile);

                getGPXTracksWP().setAdapter(mGPXWptsListAdapter);


            }else{
                GPXWptsListAdapter mGPXWptsListAdapter = new GPXWptsListAdapter(activity,
                        R.layout.map_gpxfile_list_waypoints,
                        mGPXFile.mMarkers.getItemList(),
                        mGPXFile.WayPoints,
                        mGPXFile);

                getGPXTracksWP().setAdapter(mGPXWptsListAdapter);

            }

            // Set only when waypoints exist, replacing the track click listener if one was
            // installed.
            getGPXTracksWP().setOnItemClickListener(this::onWaypointClick);
        }else{
            FancyToast.makeText(activity,activity.getString(R.string.track_does_not_contain_waypoints), FancyToast.LENGTH_SHORT, FancyToast.WARNING,false).show();
        }
    }

    /**
     * Reads the clicked track from the current adapter, then opens its view 350 ms later, after
     * the panel has closed.
     */
    private void onTrackClick(AdapterView<?> parent, View view, final int position, long id) {

        GPXTrack activeTrack = (GPXTrack) getGPXTracksWP().getItemAtPosition(position);

        Close(false);

        new Handler(Looper.getMainLooper()).postDelayed(() -> SendDataInterface.TrackView(view.getContext(), ActiveGPXFile, activeTrack, true), 350);
    }

    /**
     * The list position is an index into the adapter's marker list. When hidden waypoints are
     * filtered out, that differs from the index in the file's full marker list. The clicked marker
     * is then looked up in mMarkers. Example: waypoints 0 to 3 with 1 hidden; list position 1
     * shows waypoint 2, so position becomes 2. If no match is found, the list position is kept.
     */
    private void onWaypointClick(AdapterView<?> parent, View view, int position, long id) {

        MarkerItem wpt = (MarkerItem) getGPXTracksWP().getItemAtPosition(position);
        if (ActiveGPXFile.DeleteHiddenWaypoints){
            for (int i = 0; i < ActiveGPXFile.mMarkers.size(); i++) {
                if (ActiveGPXFile.mMarkers.getItemList().get(i).equals(wpt)){
                    position=i;
                    break;
                }
            }

        }

        // Copied into an effectively final local because position may be reassigned above and the
        // lambda needs a fixed value.
        int finalPosition = position;
        Close(false);

        new Handler(Looper.getMainLooper()).postDelayed(() -> SendDataInterface.WaypointView(ActiveGPXFile,wpt, finalPosition, true), 350);

    }





    /**
     * Single access point to the shared list view used by both the track and waypoint modes.
     */
    private AbsListView getGPXTracksWP() {
        return (gpx_file_tracks_list);
    }

    /**
     * Removes the file through the manager, then returns to the file list rather than staying on a
     * panel for a removed file.
     */
    private void RemoveGPX(GPXFileManager gpxFileManager, GPXFile mGPXFile){

        gpxFileManager.RemoveGPX(gpxFileManager, mGPXFile, true);
        Back();
    }

    /**
     * Flips the file's visibility on the map and stores the new state for the first saved entry
     * whose path equals the file's path. The lookup reads the whole table on the calling thread,
     * while the update itself runs on the database writer executor. A file with no saved entry
     * changes only in memory. The panel then closes back to the file list, and that Close reorders
     * layers.
     */
    private void ToggleGPXState(GPXFile mGPXFile){
        NeedsLayerOrganize = true;

        if (mGPXFile.State){
            mGPXFile.State = false;
            // Hiding removes both the track layers and the waypoint layer; showing below adds both
            // back.
            mGPXFile.RemoveAllTrackLayersFromMap();
            mGPXFile.RemoveWaypointsLayerFromMap();

            List<EntityGpxToLoad> temp = DbInstance.getInstance().getGpxToLoadDb().getAllGpxToLoad();
            if (temp.size() > 0) {
                for (int i = 0; i < temp.size(); i++) {
                    if (temp.get(i).getGPXPath().equals(mGPXFile.FilePath)) {

                        // Only the id is captured for the writer task, and the loop stops at the
                        // first matching path.
                        long id = temp.get(i).getId();
                        DbInstance.getInstance().getDbWriter().execute(() ->
                                DbInstance.getInstance().getGpxToLoadDb().updateState(false, id)
                        );
                        break;
                    }
                }
            }
        }else{
            mGPXFile.State=true;
            mGPXFile.AddAllTrackLayersToMap();
            mGPXFile.AddWaypointsLayertoMap();

            List<EntityGpxToLoad> temp= DbInstance.getInstance().getGpxToLoadDb().getAllGpxToLoad();
            if (temp.size()>0) {
                for (int i = 0; i < temp.size(); i++) {
                    if (temp.get(i).getGPXPath().equals(mGPXFile.FilePath)) {

                        long id = temp.get(i).getId();
                        DbInstance.getInstance().getDbWriter().execute(() ->
                                DbInstance.getInstance().getGpxToLoadDb().updateState(true,id)
                        );
                        break;
                    }
                }
            }
        }

        Back();

    }



    /**
     * Ignored until a panel has been opened. BACK and ZOOMOUT both return to the file list. RIGHT
     * focuses the toggle button and LEFT focuses the list. ENTER presses whichever button has
     * focus and does nothing if the list has focus.
     */
    public void Controller(String button){

        if (GPXDetailsBox!=null) {
            switch (button) {
                case "BACK":
                case "ZOOMOUT":
                    Back();
                    break;
                case "RIGHT":
                    tracks_waypoints_button.requestFocus();
                    break;
                case "ENTER":
                    if (tracks_waypoints_button.isFocused()){
                        tracks_waypoints_button.callOnClick();
                    }else if (hide_show_button.isFocused()){
                        hide_show_button.callOnClick();
                    }else if (remove_button.isFocused()){
                        remove_button.callOnClick();
                    }else if (advanced_button.isFocused()){
                        advanced_button.callOnClick();
                    }else if (gpx_details_cancel_button.isFocused()){
                        gpx_details_cancel_button.callOnClick();
                    }
                    break;
                // Focus moves down the chain: toggle, hide/show, remove, advanced if visible, then
                // cancel. From cancel or from the list it lands on cancel.
                case "DOWN":
                    if (tracks_waypoints_button.isFocused()){
                        hide_show_button.requestFocus();
                    }else if (hide_show_button.isFocused()){
                        remove_button.requestFocus();
                    }else if (remove_button.isFocused()){
                        if (advanced_button.getVisibility()==View.VISIBLE){
                            advanced_button.requestFocus();
                        }else{
                            gpx_details_cancel_button.requestFocus();
                        }
                    }else if (advanced_button.getVisibility()==View.VISIBLE && advanced_button.isFocused()){
                        gpx_details_cancel_button.requestFocus();
                    }else{
                        gpx_details_cancel_button.requestFocus();
                    }
                    break;
                // UP walks the same chain in reverse, skipping advanced when it is not visible.
                // From the toggle button or from the list it jumps to cancel.
                case "UP":
                    if (hide_show_button.isFocused()){
                        tracks_waypoints_button.requestFocus();
                    }else if (remove_button.isFocused()){
                        hide_show_button.requestFocus();
                    }else if (advanced_button.isFocused()){
                        remove_button.requestFocus();
                    }else if (gpx_details_cancel_button.isFocused()){
                        if (advanced_button.getVisibility()==View.VISIBLE){
                            advanced_button.requestFocus();
                        }else{
                            remove_button.requestFocus();
                        }
                    }else{
                        gpx_details_cancel_button.requestFocus();
                    }
                    break;
                case "LEFT":
                    gpx_file_tracks_list.requestFocus();
                    break;
            }
        }

    }
}
