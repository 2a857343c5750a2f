/*
 * Keeps the user's trip waypoints on a vtm map. A list of WaypointTrip objects is kept in step
 * with the MarkerItems of one itemized layer, which is created on first use, and marker taps are
 * handled here. Waypoints arrive from GPX import, from direct calls, or through a name dialog
 * followed by a description dialog. All of these end in saveWaypoint, which records an undo state,
 * draws the icon-plus-label bitmap, adds the marker and appends the WaypointTrip. Taps look
 * waypoints up by layer index, so the order of the list and of the layer items must match. Moves,
 * deletes, type changes and renames each record an undo state before changing anything.
 */
package com.renvaren.dmd2launcher.Map.TripPlanner;

import android.graphics.Bitmap;

import androidx.appcompat.content.res.AppCompatResources;

import com.renvaren.dmd2launcher.Dialogs.DMDDialog;
import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogOutput;
import com.renvaren.dmd2launcher.Map.GpxManager.DataTypes.GpxWaypoint;
import com.renvaren.dmd2launcher.Map.GpxManager.GpxRecorder.Dialogs.WaypointTypes;
import com.renvaren.dmd2launcher.Map.GpxManager.GpxUtils;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.TripPlanner.DataTypes.WaypointTrip;
import com.renvaren.dmd2launcher.Map.utils.SafeItemizedLayer;
import com.renvaren.dmd2launcher.R;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.core.GeoPoint;
import org.oscim.layers.Layer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.map.Layers;

public class WaypointsManager implements ItemizedLayer.OnItemGestureListener<MarkerInterface> {
    private final MapInstance mapInstance;
    /**
     * Null until the first getWaypointsLayer call. onPointMove, clearPoint and the selection
     * methods use this field directly.
     */
    private ItemizedLayer itemizedLayerContainer;
    /**
     * The one input dialog currently open. Each new dialog closes the previous one first, so at
     * most one is shown.
     */
    private DMDDialog setWaypointName=null;
    /**
     * Entry i describes the marker at layer item index i; onItemSingleTapUp depends on this.
     */
    private List<WaypointTrip> waypoints;


    public WaypointsManager(MapInstance mapInstance)
    {
        this.mapInstance=mapInstance;
        itemizedLayerContainer=null;
    }
    public ItemizedLayer getWaypointsLayer() {

        if(itemizedLayerContainer==null) {
            // The layer's default symbol is a transparent image. Every saved item sets its own
            // symbol, so the default never shows for them.
            AndroidBitmap androidBitmapPoint = new AndroidBitmap(GpxUtils.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.transparent)));
            MarkerSymbol markerSymbolPoint = new MarkerSymbol(androidBitmapPoint, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
            // This manager is passed as the gesture listener, so marker taps reach
            // onItemSingleTapUp.
            itemizedLayerContainer = new SafeItemizedLayer(mapInstance.getMapView().map(), new ArrayList<>(), markerSymbolPoint, this);
            mapInstance.getSourceManager().addLayer(itemizedLayerContainer);
        }
        return itemizedLayerContainer;
    }
    public void moveToTop() {
        // Does nothing if the layer was never created or holds no markers.
        if(itemizedLayerContainer!=null&&!itemizedLayerContainer.getItemList().isEmpty())
            moveLayerToTop(itemizedLayerContainer);
    }
    private void moveLayerToTop(Layer layerToMove) {
        if (layerToMove == null || mapInstance == null || mapInstance.getMapView() == null || mapInstance.getMapView().map() == null) return;
        try {
            Layers layers = mapInstance.getMapView().map().layers();
            // The index lookup, remove and add happen in one block locked on the layers object.
            // Removing the layer and adding it again puts it at the end of the list, which vtm
            // draws last, so it appears on top. Any exception is dropped, so a failed reorder
            // never stops the caller.
            synchronized (layers) {
                int index = layers.indexOf(layerToMove);
                if (index < 0) return;
                layers.remove(index);
                layers.add(layerToMove);
            }
        } catch (Exception ignored) {}
    }
    public void clearAll() {
        if(itemizedLayerContainer!=null) {
            itemizedLayerContainer.removeAllItems();
            mapInstance.getSourceManager().removeLayer(itemizedLayerContainer);
        }
        if(waypoints!=null) {
            waypoints.clear();
        }
    }
    public static String cleanToUtf8(String input) {
        if (input == null) return null;
        // In Java, \p{Print} covers printable ASCII only, so the filter also removes accented
        // letters and emojis; tab, newline and carriage return are kept. For example, "Café ☕"
        // becomes "Caf ".
        String withoutEmojis = input.replaceAll("[^\\p{Print}\\t\\n\\r]", "");
        byte[] utf8Bytes = withoutEmojis.getBytes(StandardCharsets.UTF_8);
        return new String(utf8Bytes, StandardCharsets.UTF_8);
    }
    public void addWaypointsFromGPX(List<GpxWaypoint> newWaypoints)
    {
        // Each point's symbol text is mapped to a WaypointTypes value. Each saveWaypoint call
        // records its own undo state, so importing n points records n states.
        for(GpxWaypoint point:newWaypoints)
        {
           saveWaypoint(GpxUtils.getWaypointTypeBySymbolText(point.getIcon()),point.getLocation(),point.getTitle(),point.getDescription());
        }
    }
    public void addWaypoint(WaypointTypes type, GeoPoint location)
    {
        if(setWaypointName!=null) {
            setWaypointName.close();
            setWaypointName=null;
        }
        // Input equal to the localized cancel text counts as a cancel, so typing exactly that word
        // also discards the waypoint. Otherwise the cleaned name is passed on to the description
        // step.
        dialogOutput result = output -> {
            if(setWaypointName!=null) {
                setWaypointName.close();
                setWaypointName=null;
            }
            if(!output.equals(mapInstance.getContext().getString(R.string.cancel)))
                addDescription(type,location,cleanToUtf8(output));
        };
        // The suggested name counts the markers now on the layer: with 3 markers it offers "WPT
        // 4". This call also creates the layer if it does not exist yet.
        setWaypointName=mapInstance.getUiManager().getDialogManager().inputTwoButtonDialog(result,
                mapInstance.getContext().getString(R.string.trip_planner_set_waypoint_name),
                "",
                mapInstance.getContext().getResources().getString(R.string.save),
                mapInstance.getContext().getResources().getString(R.string.cancel),
                "WPT "+(getWaypointsLayer().getItemList().size()+1),
                AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ui_map_button_trip_planner),
                false,
                true,
                true);
    }
    /**
     * Second step of adding a waypoint. Nothing is saved until both the name and the description
     * are confirmed; cancelling either one drops the point.
     */
    private void addDescription(WaypointTypes type, GeoPoint location, String name)
    {
        if(setWaypointName!=null) {
            setWaypointName.close();
            setWaypointName=null;
        }
        dialogOutput result = output -> {
            if(setWaypointName!=null) {
                setWaypointName.close();
                setWaypointName=null;
            }
            if(!output.equals(mapInstance.getContext().getString(R.string.cancel)))
                saveWaypoint(type,location,name,cleanToUtf8(output));
        };
        setWaypointName=mapInstance.getUiManager().getDialogManager().inputTwoButtonDialog(result,
                mapInstance.getContext().getString(R.string.trip_planner_set_waypoint_description),
                "",
                mapInstance.getContext().getResources().getString(R.string.save),
                mapInstance.getContext().getResources().getString(R.string.cancel),
                "",
                AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ui_map_button_trip_planner),
                false,
                true,
                true);
    }
    /**
     * Creates the list on first access and returns the live list, not a copy.
     */
    public List<WaypointTrip> getWaypoints() {
        if(waypoints==null)
            waypoints=new ArrayList<>();

        return waypoints;
    }
    private void saveWaypoint(WaypointTypes type, GeoPoint location, String name, String description)
    {
        // The undo state is taken before the marker is built, so undoing returns to the state
        // without this point.
        mapInstance.getTripPlannerManager().recordUndoState();
        MarkerItem markerItem = new MarkerItem(name, description, location);

        Bitmap inputMarker = GpxUtils.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(),type.getIcon()));
        // The icon is scaled to a square of 95 × DPIScaled pixels and labelled with at most 17
        // characters of the name at 34 × DPIScaled text size. The result is then resized by 0.5 ×
        // tripPlannerIconScale × 1.2. For example, with a scale of 1.0, a 200 px wide label bitmap
        // ends 120 px wide.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(inputMarker, (int) (95.0F* MapInstance.DPIScaled), (int) (95.0F* MapInstance.DPIScaled), true);
        Bitmap bitmapText = GpxUtils.textAsBitmap(mapInstance.getContext(), scaledBitmap, GpxUtils.getSafeSubstring(name,17), 34.0F* MapInstance.DPIScaled);
        Bitmap scaled = Bitmap.createScaledBitmap(bitmapText,(int) (bitmapText.getWidth() *0.5* TripPlannerManager.tripPlannerIconScale*1.2),(int) (bitmapText.getHeight() *0.5* TripPlannerManager.tripPlannerIconScale*1.2),true);
        AndroidBitmap bmd = new AndroidBitmap(scaled);

        MarkerSymbol symbol = new MarkerSymbol( bmd , MarkerSymbol.HotspotPlace.BOTTOM_CENTER,true);
        markerItem.setMarker(symbol);
        getWaypointsLayer().addItem(markerItem);
        getWaypointsLayer().update();
        // The source manager's reorder is used here, not the private moveLayerToTop, so this runs
        // even when the layer was empty before.
        mapInstance.getSourceManager().moveLayerToTop(getWaypointsLayer());
        itemizedLayerContainer.setEnabled(true);
        if(waypoints==null)
            waypoints=new ArrayList<>();
        // Appended after the marker was added to the layer, so both get the same index.
        waypoints.add(new WaypointTrip(markerItem,name,description,type,location));
    }
    public void addWaypointDirect(WaypointTypes type, GeoPoint location, String name, String description) {
        saveWaypoint(type, location, name, description);
    }
    @Override
    public boolean onItemSingleTapUp(int index, MarkerInterface item) {
        // The layer index is used directly as an index into waypoints, which relies on both
        // keeping the same order. Returning false leaves the tap unconsumed.
        mapInstance.getTripPlannerManager().setActiveEditWaypoint(waypoints.get(index));
        return false;
    }
    @Override
    public boolean onItemLongPress(int index, MarkerInterface item) {
        return false;
    }

    /**
     * Redraws the marker at the larger selected size, factor 1.3 instead of 1.2.
     */
    public void setSelected(WaypointTrip point)
    {
        Bitmap inputMarker = GpxUtils.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(),point.getType().getIcon()));
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(inputMarker, (int) (95.0F* MapInstance.DPIScaled), (int) (95.0F* MapInstance.DPIScaled), true);
        Bitmap bitmapText = GpxUtils.textAsBitmap(mapInstance.getContext(), scaledBitmap, GpxUtils.getSafeSubstring(point.getTitle(),17), 34.0F* MapInstance.DPIScaled);
        Bitmap scaled = Bitmap.createScaledBitmap(bitmapText,(int) (bitmapText.getWidth() *0.5* TripPlannerManager.tripPlannerIconScale*1.3),(int) (bitmapText.getHeight() *0.5* TripPlannerManager.tripPlannerIconScale*1.3),true);
        AndroidBitmap bmd = new AndroidBitmap(scaled);
        MarkerSymbol symbol = new MarkerSymbol( bmd , MarkerSymbol.HotspotPlace.BOTTOM_CENTER,true);
        point.getMarkerItem().setMarker(symbol);

        // The index is read before the marker is removed, so the marker can go back into the same
        // slot. That keeps layer order equal to the waypoints list.
        int index = getWaypointsLayer().getItemList().indexOf(point.getMarkerItem());

        getWaypointsLayer().removeItem(point.getMarkerItem());
        if(index>=0)
            getWaypointsLayer().addItem(index, point.getMarkerItem());
        else
            getWaypointsLayer().addItem(point.getMarkerItem());
        getWaypointsLayer().update();
        itemizedLayerContainer.update();
        mapInstance.getMapView().map().updateMap();
    }
    /**
     * Same steps as setSelected, but at factor 1.2, which matches the size saveWaypoint uses.
     */
    public void setNotSelected(WaypointTrip point)
    {
        Bitmap inputMarker = GpxUtils.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(),point.getType().getIcon()));
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(inputMarker, (int) (95.0F* MapInstance.DPIScaled), (int) (95.0F* MapInstance.DPIScaled), true);
        Bitmap bitmapText = GpxUtils.textAsBitmap(mapInstance.getContext(), scaledBitmap, GpxUtils.getSafeSubstring(point.getTitle(),17), 34.0F* MapInstance.DPIScaled);
        Bitmap scaled = Bitmap.createScaledBitmap(bitmapText,(int) (bitmapText.getWidth() *0.5* TripPlannerManager.tripPlannerIconScale*1.2),(int) (bitmapText.getHeight() *0.5* TripPlannerManager.tripPlannerIconScale*1.2),true);
        AndroidBitmap bmd = new AndroidBitmap(scaled);
        MarkerSymbol symbol = new MarkerSymbol( bmd , MarkerSymbol.HotspotPlace.BOTTOM_CENTER,true);
        point.getMarkerItem().setMarker(symbol);

        int index = getWaypointsLayer().getItemList().indexOf(point.getMarkerItem());

        getWaypointsLayer().removeItem(point.getMarkerItem());
        if(index>=0)
            getWaypointsLayer().addItem(index, point.getMarkerItem());
        else
            getWaypointsLayer().addItem(point.getMarkerItem());
        getWaypointsLayer().update();
        itemizedLayerContainer.update();
        mapInstance.getMapView().map().updateMap();
    }
    /**
     * Records undo, updates the stored location, then repopulates the layer and redraws the map.
     */
    public void onPointMove(WaypointTrip point,GeoPoint newLocation) {
        mapInstance.getTripPlannerManager().recordUndoState();
        point.setLocation(newLocation);
        itemizedLayerContainer.populate();
        mapInstance.getMapView().map().updateMap();
    }
    public void clearPoint(WaypointTrip point) {
        mapInstance.getTripPlannerManager().recordUndoState();
        // The marker leaves the layer and the WaypointTrip leaves the list in the same call, so
        // indices stay aligned.
        itemizedLayerContainer.getItemList().remove(point.getMarkerItem());
        itemizedLayerContainer.populate();
        mapInstance.getMapView().map().updateMap();
        waypoints.remove(point);
    }
    /**
     * setSelected redraws the marker with the new type's icon at the selected size.
     */
    public void setNewType(WaypointTrip point, WaypointTypes newType) {
        mapInstance.getTripPlannerManager().recordUndoState();
        point.setWaypointTypes(newType);
        setSelected(point);
    }
    /**
     * A rename opens the name dialog and then the description dialog, each filled with the current
     * value. Cancelling the name skips the description step.
     */
    public void renameWaypoint(WaypointTrip point) {
        if(setWaypointName!=null) {
            setWaypointName.close();
            setWaypointName=null;
        }
        dialogOutput result = output -> {
            if(setWaypointName!=null) {
                setWaypointName.close();
                setWaypointName=null;
            }
            if(!output.equals(mapInstance.getContext().getString(R.string.cancel))) {
                String newName=cleanToUtf8(output);
                // One undo state is recorded before the title changes.
                mapInstance.getTripPlannerManager().recordUndoState();
                point.setTitle(newName);
                renameWaypointDescription(point);
            }
        };
        setWaypointName=mapInstance.getUiManager().getDialogManager().inputTwoButtonDialog(result,
                mapInstance.getContext().getString(R.string.trip_planner_set_waypoint_name),
                "",
                mapInstance.getContext().getResources().getString(R.string.save),
                mapInstance.getContext().getResources().getString(R.string.cancel),
                point.getTitle(),
                AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ui_map_button_trip_planner),
                false,
                true,
                true);
    }
    public void renameWaypointDescription(WaypointTrip point) {
        if(setWaypointName!=null) {
            setWaypointName.close();
            setWaypointName=null;
        }
        dialogOutput result = output -> {
            if(setWaypointName!=null) {
                setWaypointName.close();
                setWaypointName=null;
            }
            if(!output.equals(mapInstance.getContext().getString(R.string.cancel)))
                point.setDescription(cleanToUtf8(output));
        };
        setWaypointName=mapInstance.getUiManager().getDialogManager().inputTwoButtonDialog(result,
                mapInstance.getContext().getString(R.string.trip_planner_set_waypoint_description),
                "",
                mapInstance.getContext().getResources().getString(R.string.save),
                mapInstance.getContext().getResources().getString(R.string.cancel),
                point.getDescription(),
                AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ui_map_button_trip_planner),
                false,
                true,
                true);

        // This runs right after the description dialog opens, not when it returns. The marker is
        // therefore redrawn at normal size with the new title before any description is confirmed.
        setNotSelected(point);
    }


}
