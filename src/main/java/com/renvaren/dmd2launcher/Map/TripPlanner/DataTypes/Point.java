/*
 * Represents one waypoint of a trip-planner section. It keeps the waypoint's title and location
 * and the marker item that draws it inside the section's shared itemized layer. Selecting swaps in
 * a red bitmap scaled 1.2 times larger, and this is skipped in quick mode; deselecting restores
 * the normal bitmap. Each swap updates the layer and redraws the map. Moving rewrites both the
 * stored location and the marker's geo point, then hands the point to its section so the routed
 * parts that touch it are recalculated.
 */
package com.renvaren.dmd2launcher.Map.TripPlanner.DataTypes;

import androidx.appcompat.content.res.AppCompatResources;

import com.renvaren.dmd2launcher.Map.GpxManager.GpxUtils;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.TripPlanner.TripPlannerManager;
import com.renvaren.dmd2launcher.R;

import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.backend.canvas.Bitmap;
import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;

public class Point {

    private MarkerSymbol symbol;
    private Section section;
    private String title;
    private GeoPoint location;

    private MapInstance mapInstance;

    private ItemizedLayer itemizedLayerContainer;
    /**
     * The exact marker instance held in itemizedLayerContainer's item list; clearPoint removes it
     * by identity.
     */
    private MarkerItem pinAndTitleMaker;


    public Section getSection() {
        return section;
    }

    public String getTitle() {
        return title;
    }

    public GeoPoint getLocation() {
        return location;
    }

    public Point(MapInstance mapInstance, Section section, ItemizedLayer itemizedLayerContainer, MarkerItem pinAndTitleMaker, MarkerSymbol symbol, String title, GeoPoint location){

        this.mapInstance = mapInstance;
        this.section = section;
        this.itemizedLayerContainer = itemizedLayerContainer;
        this.pinAndTitleMaker = pinAndTitleMaker;
        this.symbol = symbol;
        this.title = title;
        this.location = location;

    }

    public void setSelected() {
        // In quick mode a tap leaves the marker unchanged, so there is no visual highlight.
        if(!mapInstance.getTripPlannerManager().quickMode) {
            Bitmap bitmap = new AndroidBitmap(GpxUtils.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_route_point_red)));
            // Each side is multiplied by the icon scale, 1.2 and the DPI factor, then truncated to
            // int; with both factors at 1, a 40-pixel-wide bitmap becomes 48 pixels.
            bitmap.scaleTo((int) ((double) bitmap.getWidth() * TripPlannerManager.tripPlannerIconScale * 1.2 * MapInstance.DPIDiff), (int) ((double) bitmap.getHeight() * TripPlannerManager.tripPlannerIconScale * 1.2 * MapInstance.DPIDiff)); // target width, height in pixel
            symbol = new MarkerSymbol(bitmap, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);

            pinAndTitleMaker.setMarker(symbol);

            itemizedLayerContainer.update();

            mapInstance.getMapView().map().updateMap();
        }
    }

    public void setNotSelected(){

        Bitmap bitmap = new AndroidBitmap(GpxUtils.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_route_point)));
        bitmap.scaleTo((int)((double)bitmap.getWidth()* TripPlannerManager.tripPlannerIconScale* MapInstance.DPIDiff), (int)((double)bitmap.getHeight()* TripPlannerManager.tripPlannerIconScale* MapInstance.DPIDiff)); // target width, height in pixel
        symbol = new MarkerSymbol(bitmap, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);

        pinAndTitleMaker.setMarker(symbol);

        itemizedLayerContainer.update();
        mapInstance.getMapView().map().updateMap();

    }

    public void onPointMove(GeoPoint geoPoint) {

        location = geoPoint;
        // The marker's geoPoint field is assigned directly, and populate then rebuilds the layer
        // from its item list so the marker draws at the new place.
        pinAndTitleMaker.geoPoint = geoPoint;
        itemizedLayerContainer.populate();
        mapInstance.getMapView().map().updateMap();

        // Section.setSelectedPoint also recalculates every routed part that contains this point,
        // so dragging a waypoint reroutes its neighbouring legs.
        section.setSelectedPoint(this);

    }

    public void clearPoint(){

        // Only the marker is removed here; the Point stays in the section's list until
        // Section.deletePoint removes it.
        itemizedLayerContainer.getItemList().remove(pinAndTitleMaker);
        itemizedLayerContainer.populate();
        mapInstance.getMapView().map().updateMap();

    }
}
