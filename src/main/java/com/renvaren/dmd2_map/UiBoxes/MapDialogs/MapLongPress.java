/*
 * Shows a small dialog of actions for a point that was long-pressed on the map, and fills it in
 * with a distance and a place description. show inflates the layout once and wires five buttons:
 * navigate, close, search nearby, share and save. It then starts a background thread that computes
 * the straight-line distance from the current fix. The same thread names the place either with the
 * platform Geocoder (when online) or from the nearest way in the loaded offline map files, and
 * posts the text back to the UI thread. The posted result also stores placeName and
 * placeDescription, which saveLocation later passes on. doControllerAction moves a selection index
 * across the same buttons for key input, and closeDialog resets that index.
 */
package com.renvaren.dmd2_map.UiBoxes.MapDialogs;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2_map.GpxManager.GpxUtils;
import com.renvaren.dmd2_map.MapInstance;
import com.renvaren.dmd2_map.R;
import com.renvaren.dmd2_utils.Animate;
import com.renvaren.dmd2_utils.Animations.Techniques;
import com.renvaren.dmd2_utils.Animations.YoYo;
import com.renvaren.dmd2_utils.CheckInternetStatus;
import com.renvaren.dmd2_utils.ControllerManager;
import com.renvaren.dmd2_utils.Conversions;
import com.renvaren.dmd2_utils.Information;

import java.util.List;
import java.util.Locale;

import org.oscim.core.GeoPoint;
import org.oscim.core.MercatorProjection;
import org.oscim.core.Tag;
import org.oscim.core.Tile;
import org.oscim.tiling.OverzoomTileDataSource;
import org.oscim.tiling.source.mapfile.MapDatabase;
import org.oscim.tiling.source.mapfile.MapFileTileSource;
import org.oscim.tiling.source.mapfile.MapReadResult;
import org.oscim.tiling.source.mapfile.Way;

/**
 * Holds one reusable long-press dialog per map. inflatedView being non-null is the single signal
 * that the dialog is attached, and every action closes it before doing its work.
 */
public class MapLongPress {

    /**
     * Root of the inflated layout. It is null while the dialog is closed, and show re-inflates it
     * when it is null.
     */
    private View inflatedView;
    /**
     * Parent the dialog is added to and removed from. It is never replaced after construction.
     */
    private final ViewGroup toAttachBoxes;
    private final MapInstance mapInstance;
    /**
     * Inner box that is hidden right after inflation and faded in after layout.
     */
    private ConstraintLayout dialogBox;
    /**
     * Spinner shown at the start of every show and hidden when the background lookup posts its
     * result.
     */
    private ProgressBar progressBar;
    /**
     * Action buttons. By their listeners: 4 navigates, 5 closes, 3 starts a nearby search, 2
     * shares and 1 saves. They are null until the first show, which is why the controller code
     * checks them before touching backgrounds.
     */
    private ConstraintLayout button_1,button_2,button_3,button_4,button_5;
    private AppCompatTextView dialog_message;
    private AppCompatTextView dialog_distance;
    /**
     * Key-input selection index. It maps to buttons as 1→button_4, 2→button_5, 3→button_1,
     * 4→button_2 and 5→button_3, matching the enter case. It starts and resets at 1, the navigate
     * button.
     */
    private int controllerSelection=1;

    /**
     * Place name from the most recent completed lookup, read by saveLocation. It is written only
     * on the UI thread, by the runnable posted at the end of show.
     */
    private String placeName = "";
    /**
     * Description paired with placeName and written in the same posted runnable. Before any lookup
     * finishes it is an empty string.
     */
    private String placeDescription = "";

    /**
     * Only stores references. No view is created until show is called.
     */
    public MapLongPress(MapInstance mapInstance, ViewGroup toAttachBoxes){
        this.mapInstance=mapInstance;
        this.toAttachBoxes=toAttachBoxes;
    }



    /**
     * Resets key selection to the navigate button and detaches the view. Nulling inflatedView
     * makes the next show inflate a fresh layout and makes isVisible return false. Calling it
     * while already closed only resets the index.
     */
    public void closeDialog() {
        controllerSelection=1;
        if(inflatedView != null) {
            toAttachBoxes.removeView(inflatedView);
            inflatedView=null;
        }

    }

    /**
     * True from the first show until closeDialog, regardless of the fade animation's progress.
     */
    public boolean isVisible() {
        return inflatedView!=null;
    }

    /**
     * Opens the dialog for screenPressPoint and starts the asynchronous distance and place lookup.
     * A new thread is started on every call, including repeat calls while the dialog is already
     * showing. The spinner stays visible until that thread's result is posted.
     */
    public void show(GeoPoint screenPressPoint) {
        if(inflatedView == null) {
            // Inflated with attachToRoot false so the layout parameters come from the parent,
            // while the attach step itself happens explicitly below.
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.map_dialog_long_press, toAttachBoxes, false);
            dialogBox = inflatedView.findViewById(R.id.dialog_back);

            // Kept invisible until the post below runs, so the fade-in starts from a laid-out view
            // instead of a blank frame.
            dialogBox.setVisibility(View.INVISIBLE);

            progressBar = inflatedView.findViewById(R.id.loading_spinner);
            progressBar.setVisibility(View.VISIBLE);
            dialog_message = inflatedView.findViewById(R.id.dialog_message);
            dialog_distance = inflatedView.findViewById(R.id.dialog_distance);

            // Each listener below runs its action through Animate.buttonPressCallback, then paints
            // its own button as selected and the other four as unselected. Button 4 uses the
            // left-edge drawable and button 5 the right-edge drawable.
            button_4 = inflatedView.findViewById(R.id.button_4);
            button_4.setOnClickListener(view -> {
                if(screenPressPoint != null) {
                    Animate.buttonPressCallback(() -> navigatePoint(screenPressPoint), button_4);
                }
                button_4.setBackgroundResource(R.drawable.dialog_button_selected_left);
                button_5.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                button_3.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                button_2.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                button_1.setBackgroundResource(R.drawable.dialog_button_unselected_center);
            });

            button_5 = inflatedView.findViewById(R.id.button_5);
            // The close button. It also clears the message text, so stale address text does not
            // show if the same views are reused.
            button_5.setOnClickListener(view -> {
                if(screenPressPoint != null) {
                    Animate.buttonPressCallback(() -> {
                        closeDialog();
                        dialog_message.setText("");
                    }, button_5);
                }
                button_4.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                button_5.setBackgroundResource(R.drawable.dialog_button_selected_right);
                button_3.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                button_2.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                button_1.setBackgroundResource(R.drawable.dialog_button_unselected_center);
            });

            button_3 = inflatedView.findViewById(R.id.button_3);
            button_3.setOnClickListener(view -> {
                if(screenPressPoint != null) {
                    Animate.buttonPressCallback(() -> startPoiSearch(screenPressPoint), button_3);
                }
                button_4.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                button_5.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                button_3.setBackgroundResource(R.drawable.dialog_button_selected_center);
                button_2.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                button_1.setBackgroundResource(R.drawable.dialog_button_unselected_center);
            });

            button_2 = inflatedView.findViewById(R.id.button_2);
            button_2.setOnClickListener(view -> {
                if(screenPressPoint != null) {
                    Animate.buttonPressCallback(() -> sharePoint(screenPressPoint), button_2);
                }
                button_4.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                button_5.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                button_3.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                button_2.setBackgroundResource(R.drawable.dialog_button_selected_center);
                button_1.setBackgroundResource(R.drawable.dialog_button_unselected_center);
            });

            // Save button. The saved name and description are whatever the last posted lookup
            // stored in the fields.
            button_1 = inflatedView.findViewById(R.id.button_1);
            button_1.setOnClickListener(view -> {
                if(screenPressPoint != null) {
                    Animate.buttonPressCallback(() -> saveLocation(screenPressPoint), button_1);
                }
                button_4.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                button_5.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                button_3.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                button_2.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                button_1.setBackgroundResource(R.drawable.dialog_button_selected_center);
            });


            // Removing before adding keeps the view from being added twice, since addView rejects
            // a child that already has a parent. Removing a view that is not a child does nothing.
            toAttachBoxes.removeView(inflatedView);
            toAttachBoxes.addView(inflatedView);
        }else{
            // When the dialog is already open, it is re-added so it sits above any views attached
            // since then. The spinner is shown again because a new lookup is about to start.
            toAttachBoxes.removeView(inflatedView);
            toAttachBoxes.addView(inflatedView);
            progressBar.setVisibility(View.VISIBLE);
        }

        // Runs after the view has been through layout. It plays a 150 ms fade-in once and then
        // makes the box visible.
        inflatedView.post(() -> {
            YoYo.with(Techniques.FadeIn).duration(150).repeat(0).playOn(dialogBox);
            dialogBox.setVisibility(View.VISIBLE);
        });

        // Bound to the main looper so the result runnable can touch views and fields from the
        // worker thread.
        Handler handler = new Handler(Looper.getMainLooper());
        // Distance, geocoding and map-file reads run off the UI thread. placeName and
        // placeDescription are built on this thread and stored on the UI thread for saveLocation.
        new Thread( () -> {
            // Built locally and handed to the fields on the UI thread below.
            String placeName = "";
            // Stays empty on the online path unless the geocoder returns an address line. On the
            // offline path it is appended to starting from empty.
            String placeDescription = "";
            String message;
            // Text for the main message. If geocoding throws, it stays empty and the dialog shows
            // only the distance line.
            String addressDescription = "";
            // A latitude or longitude of exactly 0 is treated as no fix, so the no-fix message is
            // shown instead of a distance.
            if (mapInstance.location != null && mapInstance.location.getLatitude() != 0 && mapInstance.location.getLongitude()!=0) {
                // Altitude is passed as 0 for both ends, giving a flat straight-line distance in
                // meters. That value is formatted in miles or metric according to the map
                // preferences.
                double l = GpxUtils.Distance(mapInstance.location.getLatitude(), mapInstance.location.getLongitude(), 0, screenPressPoint.getLatitude(), screenPressPoint.getLongitude(), 0);
                message = mapInstance.getContext().getString(R.string.gpx_manager_waypoint_straight_line_distance) + ": " + Conversions.distanceFromMetersToString(l, mapInstance.getPreferencesManagerMap().getUseMiles(), true);
            } else {
                message = mapInstance.getContext().getString(R.string.map_poi_distance_long_press_no_fix);
            }



            // Geocoder is used only when the device is connected and the Play Store check passes.
            // Otherwise the offline map-file lookup below runs.
            if(CheckInternetStatus.isConnected(mapInstance.getContext())&&Information.checkPlayStoreAvailable(mapInstance.getContext())) {
                Geocoder geocoder = new Geocoder(mapInstance.getContext());
                try {
                    // Asks for at most one result. An empty list makes get(0) throw
                    // IndexOutOfBoundsException, which the catch logs, leaving addressDescription,
                    // placeName and placeDescription as they were.
                    List<Address> addressList = geocoder.getFromLocation(screenPressPoint.getLatitude(), screenPressPoint.getLongitude(), 1);
                    if (addressList != null) {
                        Address address = addressList.get(0);
                        // Fallback main text when the address has no first line. The coordinates
                        // are still appended after it.
                        addressDescription = mapInstance.getContext().getString(R.string.reverse_geo_unnamed_road);
                        if(address.getThoroughfare() != null) {
                            placeName = address.getThoroughfare();
                        }
                        if (address.getAddressLine(0) != null) {
                            addressDescription = address.getAddressLine(0);
                            placeDescription = address.getAddressLine(0);
                        }
                        String poiCoordinatesString = mapInstance.getContext().getString(R.string.map_poi_coordinates);
                        // Locale.UK fixes the decimal separator to a dot whatever the device
                        // locale is. For example, 48.85661 becomes "48.8566".
                        String latitude = String.format(Locale.UK,"%.4f",screenPressPoint.getLatitude());
                        String longitude =String.format(Locale.UK,"%.4f",screenPressPoint.getLongitude());
                        addressDescription = addressDescription + "\n" + poiCoordinatesString + ": " + latitude +"," + longitude;
                    }
                }catch (Exception e){
                    // Any geocoder failure is logged and ignored, so the dialog still finishes and
                    // hides the spinner.
                    Log.v("DMD2", e.toString());
                }
            }else{
                // Offline: look up the nearest way in the loaded map files around the pressed point
                long mapSize = MercatorProjection.getMapSize((byte) 19);
                // Converts the point to pixel coordinates in a world map at zoom 19. All tile math
                // below uses that same zoom.
                double pixelLongitude = MercatorProjection.longitudeToPixelX( screenPressPoint.getLongitude(),mapSize);
                double pixelLatitude = MercatorProjection.latitudeToPixelY( screenPressPoint.getLatitude(),mapSize);
                // The offset is a fraction of a pixel at zoom 19. The min and max tiles therefore
                // coincide unless the point lies within that fraction of a tile edge, in which
                // case the neighbouring tile is included.
                double pixelOffset = 0.0001F;
                int tileXMin = (MercatorProjection.pixelXToTileX(pixelLongitude-pixelOffset,(byte) 19));
                int tileYMin = (MercatorProjection.pixelYToTileY(pixelLatitude-pixelOffset,(byte) 19));

                int tileXMax = (MercatorProjection.pixelXToTileX(pixelLongitude+pixelOffset,(byte) 19));
                int tileYMax = (MercatorProjection.pixelYToTileY(pixelLatitude+pixelOffset,(byte) 19));

                // Despite the names, higherTile is the minimum-x, minimum-y corner and lowerTile
                // the maximum corner of the range passed to readLabels.
                Tile higherTile = new Tile(tileXMin,tileYMin,(byte) 19);
                Tile lowerTile = new Tile(tileXMax,tileYMax,(byte) 19);



                // Nearest way found so far across all map files, with its distance in meters.
                // shortestDistance is only meaningful once lowerWay is non-null; while lowerWay is
                // null it stays 0.
                Way lowerWay = null;
                double shortestDistance = 0;

                // Every loaded map file is checked, so the nearest way may come from any file
                // whose bounding box contains the point. Later files only replace the result when
                // they are strictly closer.
                for (MapFileTileSource tileSource : mapInstance.getSourceManager().getMapFileTileSources()) {
                    // Files without map info, a bounding box or a comment are skipped entirely.
                    if(tileSource.getMapInfo()!= null && tileSource.getMapInfo().boundingBox!= null && tileSource.getMapInfo().comment!= null ) {
                        if (tileSource.getMapInfo().boundingBox.contains(screenPressPoint)) {
                            try {
                                // Assumes the tile source's data source is an
                                // OverzoomTileDataSource that wraps a MapDatabase. Any other type
                                // throws ClassCastException, which the empty catch swallows,
                                // skipping that file.
                                MapDatabase mapDatabaseSource = (MapDatabase) ((OverzoomTileDataSource) tileSource.getDataSource()).getDataSource();
                                // Reads the labelled ways for the tile range. Only ways are
                                // examined; POIs in the result are ignored.
                                MapReadResult mapReadResult = mapDatabaseSource.readLabels(higherTile, lowerTile);
                                if(mapReadResult.ways.size()>0){
                                    for (Way way : mapReadResult.ways) {
                                        // The first way seen initialises the minimum. Its distance
                                        // is the smallest distance from the pressed point to any
                                        // of its vertices, across all of its coordinate rings.
                                        if (lowerWay == null) {
                                            lowerWay = way;
                                            Double wayDistance = null;
                                            // The distance is measured to vertices only, not to
                                            // segments between them. A point in the middle of a
                                            // long straight segment can therefore measure far from
                                            // its own road.
                                            for (int i = 0; i < way.geoPoints.length; i++) {
                                                for (int j = 0; j < way.geoPoints[i].length; j++) {
                                                    if (wayDistance == null) {
                                                        wayDistance = GpxUtils.Distance(screenPressPoint.getLatitude(), screenPressPoint.getLongitude(), 0, way.geoPoints[i][j].getLatitude(), way.geoPoints[i][j].getLongitude(), 0);
                                                    } else {
                                                        double distance = GpxUtils.Distance(screenPressPoint.getLatitude(), screenPressPoint.getLongitude(), 0, way.geoPoints[i][j].getLatitude(), way.geoPoints[i][j].getLongitude(), 0);
                                                        if (distance < wayDistance) {
                                                            wayDistance = distance;
                                                        }
                                                    }
                                                }
                                            }
                                            shortestDistance = wayDistance;
                                        } else {
                                            // Same vertex-minimum computation for each later way.
                                            // For example, if the best so far is 40 m and this
                                            // way's closest vertex is 12 m, this way becomes
                                            // lowerWay and shortestDistance becomes 12.
                                            Double wayDistance = null;
                                            for (int i = 0; i < way.geoPoints.length; i++) {
                                                for (int j = 0; j < way.geoPoints[i].length; j++) {
                                                    if (wayDistance == null) {
                                                        wayDistance = GpxUtils.Distance(screenPressPoint.getLatitude(), screenPressPoint.getLongitude(), 0, way.geoPoints[i][j].getLatitude(), way.geoPoints[i][j].getLongitude(), 0);
                                                    } else {
                                                        double distance = GpxUtils.Distance(screenPressPoint.getLatitude(), screenPressPoint.getLongitude(), 0, way.geoPoints[i][j].getLatitude(), way.geoPoints[i][j].getLongitude(), 0);
                                                        if (distance < wayDistance) {
                                                            wayDistance = distance;
                                                        }
                                                    }
                                                }
                                            }
                                            // A strict less-than keeps the earlier way on ties.
                                            if (wayDistance < shortestDistance) {
                                                lowerWay = way;
                                                shortestDistance = wayDistance;
                                            }
                                        }

                                    }
                                }
                            }catch (Exception ex){
                            }
                        }
                    }
                }


                // Tag values of the nearest way. Each stays null if no key matches.
                String resultRoadName=null;
                String resultRef=null;
                String resultSurface = null;
                String resultHighway = null;

                String pointRoadName=null;

                if(lowerWay != null) {
                    // Keys are matched by substring, so "name:en" also sets resultRoadName. When
                    // several keys match, the last one in tag order wins. Semicolons separating
                    // multiple values are shown as " - ".
                    for (Tag localTag : lowerWay.tags) {
                        if (localTag.key.contains("name")) {
                            resultRoadName=localTag.value.replace(";", " - ");
                        }
                        if (localTag.key.contains("ref")) {
                            resultRef=localTag.value.replace(";", " - ");
                        }
                        if (localTag.key.contains("surface")) {
                            resultSurface=localTag.value.replace(";", " - ");
                        }
                        if (localTag.key.contains("highway")) {
                            resultHighway=localTag.value.replace(";", " - ");
                        }
                    }




                    // Builds the display line. Name and ref are joined as "name, ref, ", and
                    // surface and highway are then appended with " - ". For example, a way tagged
                    // only name=Main St and surface=asphalt gives "Main St - asphalt".
                    if(resultRoadName!=null){
                        if(resultRef!= null){
                            pointRoadName =resultRoadName+ ", " +resultRef+ ", " ;
                        }else{
                            pointRoadName =resultRoadName;
                        }
                    }else{
                         if(resultRef!= null){
                            pointRoadName =resultRef;
                        }
                    }

                    // Surface and highway can form the line alone when there is no name or ref. In
                    // that case the line starts with the value itself, not a separator.
                    if(resultSurface != null){
                        pointRoadName = pointRoadName == null ? resultSurface : pointRoadName +" - "+ resultSurface;
                    }

                    if(resultHighway != null){
                        pointRoadName = pointRoadName == null ? resultHighway : pointRoadName +" - "+ resultHighway;
                    }
                }




                // Falls back to the unnamed-road label plus coordinates when no way was found, the
                // way has none of the four tags, or its nearest vertex is more than 50 meters
                // away.
                if(pointRoadName == null|| shortestDistance>50) {
                    placeName = mapInstance.getContext().getString(R.string.reverse_geo_unnamed_road);
                    String poiCoordinatesString = mapInstance.getContext().getString(R.string.map_poi_coordinates);
                    String latitude = String.format(Locale.UK,"%.4f",screenPressPoint.getLatitude());
                    String longitude =String.format(Locale.UK,"%.4f",screenPressPoint.getLongitude());
                    addressDescription = poiCoordinatesString + ": " + latitude +"," + longitude;
                }else{
                    // The saved place name prefers the road name, then the ref, then the
                    // unnamed-road label. The surface and highway values never become the name.
                    if(resultRoadName!=null){
                        placeName = resultRoadName;
                    }else if(resultRef!=null){
                        placeName = resultRef;
                    }else{
                        placeName = mapInstance.getContext().getString(R.string.reverse_geo_unnamed_road);
                    }

                    // placeDescription starts empty for each press and is appended to here.
                    if(resultRef!=null){
                        // Description lines start with a newline and join ref, surface and highway
                        // with " - ". When there is no ref, highway is added only if a surface
                        // exists.
                        placeDescription = placeDescription +"\n"+ resultRef;
                        if(resultSurface!=null){
                            placeDescription = placeDescription +" - "+ resultSurface;
                        }
                        if(resultHighway!=null){
                            placeDescription = placeDescription +" - "+ resultHighway;
                        }
                    } else {
                        if (resultSurface != null) {
                            placeDescription = placeDescription + "\n" + resultSurface;
                            if (resultHighway != null) {
                                placeDescription = placeDescription + " - " + resultHighway;
                            }
                        }
                    }
                    // Puts the road line above the coordinates line in the dialog message.
                    pointRoadName = pointRoadName+"\n";
                    String poiCoordinatesString = mapInstance.getContext().getString(R.string.map_poi_coordinates);
                    String latitude = String.format(Locale.UK,"%.4f",screenPressPoint.getLatitude());
                    String longitude =String.format(Locale.UK,"%.4f",screenPressPoint.getLongitude());
                    addressDescription = pointRoadName+poiCoordinatesString + ": " + latitude +"," + longitude;
                }
            }

            // Effectively-final copies are needed because the posted lambda cannot capture
            // variables that were reassigned above.
            String finalAddressDescription = addressDescription;
            String finalMmessage = message;
            String finalPlaceName = placeName;
            String finalPlaceDescription = placeDescription;
            // Runs on the main thread. It publishes the place fields for saveLocation first, then
            // updates both texts and hides the spinner.
            handler.post(() -> {
                MapLongPress.this.placeName = finalPlaceName;
                MapLongPress.this.placeDescription = finalPlaceDescription;
                dialog_distance.setText(finalMmessage);
                dialog_message.setText(finalAddressDescription);
                progressBar.setVisibility(View.INVISIBLE);
            });
        }).start();
    }



    /**
     * Closes the dialog, then offers the point to other apps as plain text through a chooser with
     * a localized title. The text is a map-query URL built from the raw latitude and longitude in
     * default double formatting.
     */
    private void sharePoint(GeoPoint screenPressPoint) {
        closeDialog();
        String localUri = "https://maps.google.com/?q=" + screenPressPoint.getLatitude() + "," + screenPressPoint.getLongitude();


        Intent localIntent = new Intent();
        localIntent.setAction("android.intent.action.SEND");
        localIntent.putExtra("android.intent.extra.TEXT", localUri);
        localIntent.setType("text/plain");

        // startActivity is called on the map's context. The chooser lets the user pick any app
        // that handles ACTION_SEND with text/plain.
        mapInstance.getContext().startActivity(Intent.createChooser(localIntent,  mapInstance.getContext().getResources().getString(R.string.gpx_manager_waypoint_share_app)));
    }

    /**
     * Closes this dialog before opening the navigation choice for the same point. The
     * NavigateChoiceDialog object is created but no reference is kept.
     */
    private void navigatePoint(GeoPoint screenPressPoint) {
        closeDialog();
        new NavigateChoiceDialog(mapInstance,screenPressPoint);
    }

    /**
     * Hands the point to the UI manager's POI search after closing, so the two dialogs never
     * overlap.
     */
    private void startPoiSearch(GeoPoint screenPressPoint) {
        closeDialog();
        mapInstance.getUiManager().getPoiSearch().toggle(screenPressPoint);
    }

    /**
     * The name and description come from the fields set by the last posted lookup. If the lookup
     * for this press has not posted yet, they still hold the previous press's values, or empty
     * strings on the very first press.
     */
    private void saveLocation(GeoPoint screenPressPoint) {
        closeDialog();
        mapInstance.getUiManager().showSaveLocationDialog(screenPressPoint, placeName,placeDescription);

    }

    /**
     * Moves the selection for directional keys and activates buttons for enter and back. The
     * is_landscape resource decides the layout. In landscape, left and right move within a row; in
     * portrait, only up and down move, and left and right do nothing.
     */
    public void doControllerAction(ControllerManager.controllerKeys key) {
        switch (key){
            // In landscape, up from the bottom row (1 or 2) jumps to 3, i.e. button_1. In
            // portrait, up cycles 2→1→5→4→3; for example, from navigate (1) it lands on 5,
            // highlighting button_3, and it stops at 3.
            case up:
                if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                    if (controllerSelection == 1 || controllerSelection == 2) {
                        controllerSelection = 3;
                        if (button_5 != null) {
                            button_5.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                            button_4.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                            button_1.setBackgroundResource(R.drawable.dialog_button_selected_center);
                        }
                    }
                } else {
                    if (controllerSelection == 2) {
                        controllerSelection = 1;
                        if (button_5 != null) {
                            button_5.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                            button_4.setBackgroundResource(R.drawable.dialog_button_selected_center);
                            button_1.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                            button_2.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                            button_3.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                        }
                    } else if (controllerSelection == 1) {
                        controllerSelection = 5;
                        if (button_3 != null) {
                            button_5.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                            button_4.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                            button_1.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                            button_2.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                            button_3.setBackgroundResource(R.drawable.dialog_button_selected_center);
                        }
                    } else if (controllerSelection == 5) {
                        controllerSelection = 4;
                        if (button_3 != null) {
                            button_5.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                            button_4.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                            button_1.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                            button_2.setBackgroundResource(R.drawable.dialog_button_selected_center);
                            button_3.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                        }
                    } else if (controllerSelection == 4) {
                        controllerSelection = 3;
                        if (button_1 != null) {
                            button_5.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                            button_4.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                            button_1.setBackgroundResource(R.drawable.dialog_button_selected_center);
                            button_2.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                            button_3.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                        }
                    }
                }
                break;
            // In landscape, down from anywhere on the top row (3, 4 or 5) returns to 1, i.e.
            // navigate. In portrait, down cycles 3→4→5→1→2, so repeated presses from save end on
            // the close button and then stop.
            case down:
                if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                    if (controllerSelection == 3 || controllerSelection == 4 || controllerSelection == 5) {
                        controllerSelection = 1;
                        if (button_5 != null) {
                            button_5.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                            button_4.setBackgroundResource(R.drawable.dialog_button_selected_left);
                            button_1.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                            button_2.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                            button_3.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                        }
                    }
                } else {
                    if (controllerSelection == 3) {
                        controllerSelection = 4;
                        if (button_2 != null) {
                            button_5.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                            button_4.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                            button_1.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                            button_2.setBackgroundResource(R.drawable.dialog_button_selected_center);
                            button_3.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                        }
                    } else if (controllerSelection == 4) {
                        controllerSelection = 5;
                        if (button_3 != null) {
                            button_5.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                            button_4.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                            button_1.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                            button_2.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                            button_3.setBackgroundResource(R.drawable.dialog_button_selected_center);
                        }
                    } else if (controllerSelection == 5) {
                        controllerSelection = 1;
                        if (button_4 != null) {
                            button_5.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                            button_4.setBackgroundResource(R.drawable.dialog_button_selected_center);
                            button_1.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                            button_2.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                            button_3.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                        }
                    } else if (controllerSelection == 1) {
                        controllerSelection = 2;
                        if (button_5 != null) {
                            button_5.setBackgroundResource(R.drawable.dialog_button_selected_bottom);
                            button_4.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                            button_1.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                            button_2.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                            button_3.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                        }
                    }
                }
                break;
            // Landscape only. Steps the selection left within a row, 2→1 and 5→4→3, repainting
            // just the two buttons that change.
            case left:
                if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                    if (controllerSelection == 2) {
                        controllerSelection = 1;
                        if (button_5 != null) {
                            button_5.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                            button_4.setBackgroundResource(R.drawable.dialog_button_selected_left);
                        }
                    } else if (controllerSelection == 4) {
                        controllerSelection = 3;
                        if (button_5 != null) {
                            button_2.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                            button_1.setBackgroundResource(R.drawable.dialog_button_selected_center);
                        }
                    } else if (controllerSelection == 5) {
                        controllerSelection = 4;
                        if (button_5 != null) {
                            button_2.setBackgroundResource(R.drawable.dialog_button_selected_center);
                            button_3.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                        }
                    }
                }
                break;
            // Landscape only. Steps the selection right within a row, 1→2 and 3→4→5. Indices
            // already at the right end (2 and 5) are left unchanged.
            case right:
                if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                    if (controllerSelection == 1) {
                        controllerSelection = 2;
                        if (button_5 != null) {
                            button_5.setBackgroundResource(R.drawable.dialog_button_selected_right);
                            button_4.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                        }
                    } else if (controllerSelection == 3) {
                        controllerSelection = 4;
                        if (button_5 != null) {
                            button_2.setBackgroundResource(R.drawable.dialog_button_selected_center);
                            button_1.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                        }
                    } else if (controllerSelection == 4) {
                        controllerSelection = 5;
                        if (button_5 != null) {
                            button_2.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                            button_3.setBackgroundResource(R.drawable.dialog_button_selected_center);
                        }
                    }
                }
                break;
            // Activates the button mapped to the current index through callOnClick. This runs the
            // same listener as a touch, including the highlight update and the button-press
            // animation callback.
            case enter:
                if(controllerSelection == 1 ){
                    if(button_4!= null) {
                        button_4.callOnClick();
                    }
                }else if(controllerSelection == 2){
                    if(button_5!= null) {
                        button_5.callOnClick();
                    }
                }else if(controllerSelection == 3){
                    if(button_1!= null) {
                        button_1.callOnClick();
                    }
                }else if(controllerSelection == 4){
                    if(button_2!= null) {
                        button_2.callOnClick();
                    }
                }else if(controllerSelection == 5){
                    if(button_3!= null) {
                        button_3.callOnClick();
                    }
                }
                break;
            // Back always acts as the close button, whatever is currently selected. It does
            // nothing before the first show, because the buttons are still null.
            case back:
                if( button_5!= null) {
                    button_5.callOnClick();
                }
                break;
            default:
                break;
        }
    }

}
