/*
 * Shows a popup for a long-pressed map point, with its road name, its coordinates, its distance
 * from the current location and a crosshair pin at the point. show() builds the view once and
 * reuses it while it stays attached. A background task works out the distance, places the pin and
 * looks up the road name, then posts each text update back to the main thread. Five buttons
 * (navigate, close, POI search, share, save) run after a press animation, and each action calls
 * closeDialog first, which detaches the view and removes the pin layer. doControllerAction moves a
 * highlight across the same buttons from remote-controller keys, using controllerSelection numbers
 * that differ from the button numbers.
 */
package com.renvaren.dmd2launcher.Map.UiBoxes.MapDialogs;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2launcher.Map.GpxManager.GpxUtils;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.utils.RoadNameReverse;
import com.renvaren.dmd2launcher.Map.utils.SafeItemizedLayer;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Animate;
import com.renvaren.dmd2launcher.Utils.Conversions;
import com.renvaren.dmd2launcher.Utils.RemoteControllerKeys;

import java.util.ArrayList;
import java.util.Locale;

import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;

public class MapLongPress {

    /**
     * Holds "lat,lon" with five decimals. It is written only while the view is being built;
     * tapping the message copies it, and the road-name update shows it on the second line.
     */
    private String coordinates="";
    private final MapInstance mapInstance;
    private final ViewGroup toAttachBoxes;

    //onscreen controller
    private int controllerSelection=1;
    /**
     * The controller order from top to bottom is button_1, button_2, button_3, button_4, button_5,
     * matching controllerSelection 3, 4, 5, 1, 2.
     */
    private ConstraintLayout button_1;
    private ConstraintLayout button_2;
    private ConstraintLayout button_3;
    private ConstraintLayout button_4;
    private ConstraintLayout button_5;


    //long press dialog
    private View inflatedView;
    private ProgressBar progressBar;
    /**
     * The single pin currently on pointPin; addPinOnMap removes it before adding a new one.
     */
    private MarkerItem item;
    /**
     * Created lazily by getWaypointItemizedMarkers, which also registers it with the source
     * manager.
     */
    private ItemizedLayer pointPin;
    private ConstraintLayout dialogBox;
    private AppCompatTextView dialog_message;
    private AppCompatTextView dialog_distance;
    public MapLongPress(MapInstance mapInstance, ViewGroup toAttachBoxes){
        this.mapInstance = mapInstance;
        this.toAttachBoxes = toAttachBoxes;

    }

    /**
     * Resets the controller highlight to 1 (button_4) and nulls inflatedView, so the next show
     * inflates and wires a fresh view instead of reusing this one.
     */
    public void closeDialog(){
        controllerSelection=1;
        if(inflatedView!=null){
            toAttachBoxes.removeView(inflatedView);
            inflatedView=null;
        }
        if(pointPin!=null){
            mapInstance.getSourceManager().removeLayer(pointPin);
        }
    }

    /**
     * Tracks attachment through inflatedView, which only closeDialog clears; it does not check the
     * view's own visibility flag.
     */
    public boolean isVisible(){
        return inflatedView != null;
    }

    public void show(final GeoPoint screenPressPoint){
        if(inflatedView ==null){
            // Inflated with attachToRoot false so the layout params come from toAttachBoxes; the
            // view is added to it further down.
            inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.map_dialog_long_press, toAttachBoxes, false);
            dialogBox = inflatedView.findViewById(R.id.dialog_back);
            // Starts hidden and is revealed only by the slide animation posted below.
            dialogBox.setVisibility(View.INVISIBLE);
            progressBar = inflatedView.findViewById(R.id.loading_spinner);
            progressBar.setVisibility(View.VISIBLE);
            dialog_message =  inflatedView.findViewById(R.id.dialog_message);

            if(screenPressPoint!=null) {
                // Locale.US forces a dot decimal separator, so the comma between latitude and
                // longitude stays unambiguous; 48.858370 and 2.294481 become "48.85837,2.29448".
                coordinates =String.format(Locale.US,"%.5f",screenPressPoint.getLatitude()) + "," + String.format(Locale.US,"%.5f",screenPressPoint.getLongitude());

                if (dialog_message != null) {
                    dialog_message.setOnClickListener(v -> {
                        ClipboardManager clipboard = (ClipboardManager) mapInstance.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        if (clipboard != null) {
                            ClipData clip = ClipData.newPlainText("Coordinates copied to clipboard", coordinates);
                            clipboard.setPrimaryClip(clip);
                        }
                    });
                }
            }
            dialog_distance =  inflatedView.findViewById(R.id.dialog_distance);
            button_4 = inflatedView.findViewById(R.id.button_4);
            // Each button handler queues its action after the press animation, then fills its own
            // background and outlines the other four. Handlers may use button_5 and later fields
            // because they run only on click, after all five buttons have been found.
            button_4.setOnClickListener(view ->{
                if(screenPressPoint!=null){
                    Animate.buttonPressCallback(()-> mapInstance.getMainThreadHandler().post(()-> navigatePoint(screenPressPoint)),button_4);

                }
                button_4.setBackgroundResource(R.drawable.global_box_fill_accent);
                button_5.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                button_3.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                button_2.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                button_1.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            });
            button_5 = inflatedView.findViewById(R.id.button_5);
            button_5.setOnClickListener(view ->{
                if(screenPressPoint!=null){
                    // Closing also clears the message, so a reused or rebuilt view does not
                    // briefly show the old road name.
                    Animate.buttonPressCallback(()-> mapInstance.getMainThreadHandler().post(()->{
                        closeDialog();
                        dialog_message.setText("");
                    }),button_5);
                }
                button_4.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                button_5.setBackgroundResource(R.drawable.global_box_fill_accent);
                button_3.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                button_2.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                button_1.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            });
            button_3 = inflatedView.findViewById(R.id.button_3);
            button_3.setOnClickListener(view ->{
                if(screenPressPoint!=null){
                    Animate.buttonPressCallback(()-> mapInstance.getMainThreadHandler().post(()-> startPoiSearch(screenPressPoint)),button_3);
                }
                button_4.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                button_5.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                button_3.setBackgroundResource(R.drawable.global_box_fill_accent);
                button_2.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                button_1.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            });
            button_2 = inflatedView.findViewById(R.id.button_2);
            button_2.setOnClickListener(view ->{
                if(screenPressPoint!=null){
                    Animate.buttonPressCallback(()-> mapInstance.getMainThreadHandler().post(()-> sharePoint(screenPressPoint)),button_2);
                }
                button_4.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                button_5.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                button_3.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                button_2.setBackgroundResource(R.drawable.global_box_fill_accent);
                button_1.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
            });
            button_1 = inflatedView.findViewById(R.id.button_1);
            button_1.setOnClickListener(view ->{
                if(screenPressPoint!=null){
                    Animate.buttonPressCallback(()-> mapInstance.getMainThreadHandler().post(()-> saveLocation(screenPressPoint)),button_1);
                }
                button_4.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                button_5.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                button_3.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                button_2.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                button_1.setBackgroundResource(R.drawable.global_box_fill_accent);
            });

            // The new view has no parent yet, so removeView does nothing here; addView attaches it
            // as the last child, which is drawn on top.
            toAttachBoxes.removeView(inflatedView);
            toAttachBoxes.addView(inflatedView);
        }else{
            // Removing and re-adding an attached view moves it to the end of the child list so it
            // draws above the other boxes.
            toAttachBoxes.removeView(inflatedView);
            toAttachBoxes.addView(inflatedView);
            // The spinner is shown again because the previous background task hid it.
            progressBar.setVisibility(View.VISIBLE);
        }



        // Posting waits until the view is attached and laid out. The slide runs only when the map
        // is resumed; otherwise dialogBox stays invisible.
        inflatedView.post(() -> {
            if(dialogBox !=null){
                if(mapInstance !=null){
                    if(mapInstance.isResumed){
                        Animate.viewSlideOutLeftCallback(dialogBox);
                    }
                }
            }
        });
        // Runs the distance, the pin and the slow road-name lookup off the main thread, and posts
        // each view change back through the main-thread handler.
        mapInstance.runInBackgroundSlowMulti(()-> {
            String distanceString;
            // A location that is null, or has a latitude or longitude of exactly 0, counts as no
            // fix and shows "-". Both altitudes are passed as 0.
            if (mapInstance.location != null && mapInstance.location.getLatitude() != 0 && mapInstance.location.getLongitude() != 0) {
                distanceString = Conversions.distanceFromMetersToString(GpxUtils.Distance(
                        mapInstance.location.getLatitude(), mapInstance.location.getLongitude(), 0,
                        screenPressPoint.getLatitude(), screenPressPoint.getLongitude(), 0),
                        mapInstance.getPreferencesManagerMap().getUseMiles(), true);
            } else {
                distanceString = "-";
            }
            mapInstance.getMainThreadHandler().post(() -> {
                if (dialog_distance != null) {
                    dialog_distance.setText(distanceString);
                }
            });

            // The pin is placed before the road-name lookup, so it appears while the spinner is
            // still running.
            addPinOnMap("", screenPressPoint.getLatitude(), screenPressPoint.getLongitude());


            // The distance text has already been posted by this point, so it can show before this
            // lookup returns.
            String roadName = RoadNameReverse.getRoadName(mapInstance.getContext(), mapInstance.getSourceManager().getMapFileTileSources(), screenPressPoint.getLatitude(), screenPressPoint.getLongitude(), true);
            mapInstance.getMainThreadHandler().post(() -> {
                if (dialog_message != null) {
                    dialog_message.setText(roadName + "\n" + coordinates);
                }
                if (progressBar != null) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            });
        });
    }

    //markers
    private ItemizedLayer getWaypointItemizedMarkers() {
        // The layer is built once with a full-size crosshair as its default symbol; each item
        // added in addPinOnMap sets its own scaled marker.
        if (pointPin == null) {
            AndroidBitmap androidBitmap = new AndroidBitmap(GpxUtils.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_crosshair)));
            MarkerSymbol markerSymbol = new MarkerSymbol(androidBitmap, MarkerSymbol.HotspotPlace.CENTER, true);

            pointPin = new SafeItemizedLayer(mapInstance.getMapView().map(), new ArrayList<>(), markerSymbol, null);
            mapInstance.getSourceManager().addLayer(pointPin);

        }
        return pointPin;
    }
    private void addPinOnMap(String uid, double lat, double lon) {
        // Removing the previous item first keeps at most one pin on the layer across repeated long
        // presses.
        if (item != null) {
            getWaypointItemizedMarkers().removeItem(item);
            getWaypointItemizedMarkers().update();
        }
        Bitmap bitmap = GpxUtils.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_crosshair));
        // The int cast truncates the scaled size: a 48 px crosshair with DPIScaled 1.5 gives 48 *
        // 0.7 * 1.5 = 50.4, so 50 px.
        int newWidth = (int) (bitmap.getWidth() * 0.7 * MapInstance.DPIScaled);
        int newHeight = (int) (bitmap.getHeight() * 0.7 * MapInstance.DPIScaled);
        Bitmap bmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
        // createScaledBitmap can return the source when the size is unchanged. The original is
        // recycled only when a separate copy was made, so the bitmap the marker uses is never
        // recycled.
        if (bmap != bitmap) bitmap.recycle();

        AndroidBitmap androidBitmap = new AndroidBitmap(bmap);
        MarkerSymbol markerSymbol = new MarkerSymbol(androidBitmap, MarkerSymbol.HotspotPlace.CENTER, true);
        item = new MarkerItem(uid, "", new GeoPoint(lat, lon));
        item.setMarker(markerSymbol);


        getWaypointItemizedMarkers().addItem(item);
        getWaypointItemizedMarkers().update();
    }



    private void sharePoint(GeoPoint screenPressPoint) {
        closeDialog();
        String shareAppUrl="https://maps.google.com/?q="+String.valueOf(screenPressPoint.getLatitude())+","+String.valueOf(screenPressPoint.getLongitude());
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareAppUrl);
        sharingIntent.setType("text/plain");

        mapInstance.getMapControls().exitPanningMode();
        // The chooser lets the user pick the receiving app, with a titled list.
        mapInstance.getContext().startActivity(Intent.createChooser(sharingIntent,mapInstance.getContext().getResources().getString(R.string.gpx_manager_waypoint_share_app)));
    }

    /**
     * The NavigateChoiceDialog constructor does all the work, so the new object is not kept.
     */
    private void navigatePoint(GeoPoint screenPressPoint) {
        closeDialog();
        mapInstance.getMapControls().exitPanningMode();
        new NavigateChoiceDialog(mapInstance,screenPressPoint);
    }


    private void startPoiSearch(GeoPoint screenPressPoint) {
        closeDialog();
        mapInstance.getMapControls().exitPanningMode();
        // Passes the pressed point to the POI search manager's toggle.
        mapInstance.getLocationsManager().getPoiSearchManager().toggle(screenPressPoint);
    }

    private void saveLocation(GeoPoint screenPressPoint) {
        closeDialog();
        mapInstance.getMapControls().exitPanningMode();
        // Saves with an empty name and an empty description.
        mapInstance.getLocationsManager().getMyLocationsManager().saveMyLocation(screenPressPoint,"","");
    }

    //controller
    public void doControllerAction(RemoteControllerKeys.controllerKeyTypes keyEvent) {
        // up and down step through controllerSelection, and button_1 clicks the highlighted button
        // through callOnClick, which runs the same handler as a touch.
        switch (keyEvent){
            // Up moves 2→1→5→4→3; at 3 (button_1, the top) nothing changes.
            case up:
                if(controllerSelection==2){
                    controllerSelection=1;
                    if(button_5!=null){
                        button_5.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                        button_4.setBackgroundResource(R.drawable.global_box_fill_accent);
                        button_1.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                        button_2.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                        button_3.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                    }
                }else if(controllerSelection==1){
                    controllerSelection=5;
                    if(button_3!=null){
                        button_5.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                        button_4.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                        button_1.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                        button_2.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                        button_3.setBackgroundResource(R.drawable.global_box_fill_accent);
                    }

                }else if(controllerSelection==5){
                    controllerSelection=4;
                    if(button_3!=null){
                        button_5.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                        button_4.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                        button_1.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                        button_2.setBackgroundResource(R.drawable.global_box_fill_accent);
                        button_3.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                    }

                }else if(controllerSelection==4){
                    controllerSelection=3;
                    if(button_1!=null){
                        button_5.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                        button_4.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                        button_1.setBackgroundResource(R.drawable.global_box_fill_accent);
                        button_2.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                        button_3.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                    }

                }
                break;
            // Down moves 3→4→5→1→2; at 2 (button_5, the bottom) nothing changes.
            case down:
                if(controllerSelection==3){
                    controllerSelection=4;
                    if(button_2!=null){
                        button_5.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                        button_4.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                        button_1.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                        button_2.setBackgroundResource(R.drawable.global_box_fill_accent);
                        button_3.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                    }

                }else if(controllerSelection==4){
                    controllerSelection=5;
                    if(button_3!=null){
                        button_5.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                        button_4.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                        button_1.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                        button_2.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                        button_3.setBackgroundResource(R.drawable.global_box_fill_accent);
                    }

                }else if(controllerSelection==5){
                    controllerSelection=1;
                    if(button_4!=null){
                        button_5.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                        button_4.setBackgroundResource(R.drawable.global_box_fill_accent);
                        button_1.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                        button_2.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                        button_3.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                    }
                }else if(controllerSelection==1){
                    controllerSelection=2;
                    if(button_5!=null) {
                        button_5.setBackgroundResource(R.drawable.global_box_fill_accent);
                        button_4.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                        button_1.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                        button_2.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                        button_3.setBackgroundResource(R.drawable.global_box_contour_thin_accent_darker);
                    }

                }
                break;
            // Maps the selection back to its button: 1→button_4, 2→button_5, 3→button_1,
            // 4→button_2, 5→button_3.
            case button_1:
                if(controllerSelection==1){
                    if(button_4!=null){
                        button_4.callOnClick();
                    }
                }else if(controllerSelection==2){
                    if(button_5!=null){
                        button_5.callOnClick();
                    }
                }else if(controllerSelection==3){
                    if(button_1!=null){
                        button_1.callOnClick();
                    }
                }else if(controllerSelection==4){
                    if(button_2!=null){
                        button_2.callOnClick();
                    }
                }else if(controllerSelection==5){
                    if(button_3!=null){
                        button_3.callOnClick();
                    }
                }

                break;
            // A short or long press of controller button_2 always clicks button_5, whatever is
            // highlighted.
            case button_2:
            case button_2_long:
                if(button_5!=null){
                    button_5.callOnClick();
                }
                break;
        }
    }
}
