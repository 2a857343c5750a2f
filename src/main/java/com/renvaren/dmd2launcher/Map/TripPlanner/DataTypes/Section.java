/*
 * Models one trip-planner section: an ordered list of waypoints, the routed parts that join
 * consecutive waypoints, and running totals of time and length. All waypoint markers share one
 * itemized layer, which getWaypointInstructions creates on first use. The layer stays disabled
 * until addPoints or setPointsVisible enables it. The section is that layer's tap listener, and a
 * tap's item index is used directly as an index into points, so the marker order must match the
 * points order. Adding, deleting and splitting points keep both lists aligned and create, merge or
 * shorten routed parts. Changes to the totals go through the add/remove methods, which notify the
 * trip planner manager.
 */
package com.renvaren.dmd2launcher.Map.TripPlanner.DataTypes;

import android.util.Log;

import androidx.appcompat.content.res.AppCompatResources;

import com.renvaren.dmd2launcher.Map.GpxManager.GpxUtils;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.TripPlanner.InitActions;
import com.renvaren.dmd2launcher.Map.TripPlanner.TripPlannerManager;
import com.renvaren.dmd2launcher.Map.utils.SafeItemizedLayer;
import com.renvaren.dmd2launcher.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.backend.canvas.Bitmap;
import org.oscim.core.GeoPoint;
import org.oscim.layers.Layer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.map.Layers;

public class Section implements ItemizedLayer.OnItemGestureListener<MarkerInterface> {
    /**
     * Running length total; removeLength does not clamp it, so unlike time it is not held at zero
     * or above.
     */
    private double length;
    /**
     * Running time total: addTime ignores values that are not positive, and removeTime clamps the
     * result at zero.
     */
    private int time;
    /**
     * Created lazily by getPoints. Its order is both the route order and the marker order in
     * itemizedLayerContainer.
     */
    private List<Point> points;
    private ItemizedLayer itemizedLayerContainer;
    /**
     * The waypoint currently highlighted by a tap, or null when none has been chosen or after a
     * deletion.
     */
    private Point selectedPoint = null;
    private final MapInstance mapInstance;
    private String title;
    private String profileName;
    /**
     * Parts in route order, each joining a start and an end Point; created lazily by
     * getRoutedParts.
     */
    private List<RoutedPart> routedParts;

    public String getTitle() {
        return title;
    }

    public double getLength() {
        return length;
    }

    public int getTime() {
        return time;
    }

    public List<Point> getPoints() {
        if(points == null){
            points = new ArrayList<>();
        }

        return points;
    }
    public String getProfilePath(){

        // The directory path and the profile file name are joined directly, with no separator
        // inserted.
        return InitActions.getProfilesPath(mapInstance)+profileName;

    }

    public Section(MapInstance mapInstance, String title){
        this.mapInstance = mapInstance;
        this.title = title;
        profileName = "road-fast-all.brf";
    }

    public void clearSection(){

        // Markers are removed first, then each part's map drawing, and only then are both lists
        // emptied. The totals are zeroed directly, without the update calls that the add/remove
        // methods make.
        if(!getPoints().isEmpty()){
            for (Point point:getPoints()){
                point.clearPoint();
            }
        }
        if(!getRoutedParts().isEmpty()){

            for (RoutedPart part:getRoutedParts()){
                part.removePart();
            }

        }

        getPoints().clear();
        getRoutedParts().clear();

        time = 0;
        length = 0;

    }

    public ItemizedLayer getWaypointInstructions() {

        // Created lazily. The transparent symbol is only the layer's default, because every point
        // sets its own marker. The layer starts disabled and is registered with the source manager
        // once.
        if(itemizedLayerContainer == null) {
            Bitmap bitmap = new AndroidBitmap(GpxUtils.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.transparent)));
            MarkerSymbol symbol = new MarkerSymbol(bitmap, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
            // Passing this makes onItemSingleTapUp and onItemLongPress receive taps on the
            // waypoint markers.
            itemizedLayerContainer = new SafeItemizedLayer(mapInstance.getMapView().map(), new ArrayList<>(), symbol, this);

            itemizedLayerContainer.setEnabled(false);
            mapInstance.getSourceManager().addLayer(itemizedLayerContainer);
        }

        return  itemizedLayerContainer;
    }

    /**
     * Does nothing before the layer exists, so calling it on a section with no points creates
     * nothing.
     */
    public void setPointsVisible(boolean status){

        if(itemizedLayerContainer != null){
            itemizedLayerContainer.setEnabled(status);
        }
    }

    // On click for the waypoints of the trip planner sections
    @Override
    public boolean onItemSingleTapUp(int i, MarkerInterface markerInterface) {

        // With nothing selected, the tapped point is highlighted and becomes the manager's active
        // edit point.
        if(selectedPoint == null){
            getPoints().get(i).setSelected();
            selectedPoint = getPoints().get(i);
            mapInstance.getTripPlannerManager().setActiveEditPoint(selectedPoint);
            return true;
        }else if(selectedPoint == getPoints().get(i) && mapInstance.getTripPlannerManager().getPointOptionMode() != 1) {
            selectedPoint.setNotSelected();
            mapInstance.getTripPlannerManager().setActiveEditPoint(null);
            return true;

        }else{
            // Tapping a different point moves the highlight from the old selection to the new one.
            selectedPoint.setNotSelected();
            getPoints().get(i).setSelected();
                         selectedPoint = getPoints().get(i);
            mapInstance.getTripPlannerManager().setActiveEditPoint(selectedPoint);
            return true;
        }
    }
    @Override
    public boolean onItemLongPress(int i, MarkerInterface markerInterface) {
        // Returning false leaves long presses unconsumed.
        return false;
    }

    public void addPoints(List<GeoPoint> geoPoints, int routingMode, RoutedPart.routingProfiles profile){
        for(GeoPoint geoPoint:geoPoints){
            addPoint(geoPoint,routingMode, profile);
        }
        // The layer is enabled once, after every point in the batch has been added.
        getWaypointInstructions().setEnabled(true);
    }

    public void addPoint(GeoPoint geoPoint_p, int routingMode, RoutedPart.routingProfiles profile){
        // routingMode: 1 - do routing
        //              2 - straight line
        addPointInternal(geoPoint_p, routingMode, profile, false);
    }

    // Adds a waypoint without creating a routed part to the previous point.
    public void addPointForRestore(GeoPoint geoPoint_p){
        // The mode and profile passed here are never read, because skipRouting returns before any
        // routing step.
        addPointInternal(geoPoint_p, 1, RoutedPart.routingProfiles.road_fast_all, true);
    }

    private void addPointInternal(GeoPoint geoPoint_p, int routingMode, RoutedPart.routingProfiles profile, boolean skipRouting){
        // Without a context the point is silently not added.
        if(mapInstance.getContext() != null) {
            // The first point is titled "Starting Point"; later ones get the list size plus one,
            // so the third point added is "Point 3".
            String title = "Point " + (getPoints().size() + 1);
            if (getPoints().isEmpty()) {
                title = "Starting Point";
            }

            MarkerItem point = new MarkerItem(title, "", geoPoint_p);
            Bitmap bitmap = new AndroidBitmap(GpxUtils.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_route_point)));
            bitmap.scaleTo((int) ((double) bitmap.getWidth() * TripPlannerManager.tripPlannerIconScale * MapInstance.DPIDiff), (int) ((double) bitmap.getHeight() * TripPlannerManager.tripPlannerIconScale * MapInstance.DPIDiff)); // target width, height in pixel
            MarkerSymbol symbolTemp = new MarkerSymbol(bitmap, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
            point.setMarker(symbolTemp);

            // The item list may be modified concurrently while adding
            try{
                getWaypointInstructions().addItem(point);
                getWaypointInstructions().update();
            }catch (IndexOutOfBoundsException e){
                // After a logged failure, execution continues: the Point is still appended and may
                // still get a routed part.
                Log.w("Section", "ItemizedLayer concurrent modification during addItem", e);
            }
            mapInstance.getSourceManager().moveLayerToTop(getWaypointInstructions());
            getPoints().add(new Point(mapInstance, this, getWaypointInstructions(), point, symbolTemp, title, geoPoint_p));

            // Restored sections get their waypoints only; no RoutedPart is created here.
            if (skipRouting) return;

            // A part is made only from the second point on, joining the previous last point to the
            // new one. A routingMode other than 1 or 2 adds the point with no part.
            if(getPoints().size() > 1){
                if(routingMode == 1){
                    calculatePoints(getPoints().get(getPoints().size()-2),getPoints().get(getPoints().size()-1), profile);
                }else if(routingMode == 2){
                    straightLinePoints(getPoints().get(getPoints().size()-2),getPoints().get(getPoints().size()-1), profile);
                }
            }

        }
    }

    /**
     * Part layers are moved first and the marker layer last, so the markers end up after the route
     * lines in the layer list.
     */
    public void moveToTop() {
        if (routedParts != null && !routedParts.isEmpty()) {
            for (RoutedPart part : routedParts) {
                part.moveToTop();
            }
        }

        // An empty marker layer is not moved.
        if (itemizedLayerContainer != null && !itemizedLayerContainer.getItemList().isEmpty()) {
            moveLayerToTop(itemizedLayerContainer);
        }
    }

    private void moveLayerToTop(Layer layer) {
        if (layer == null || mapInstance == null || mapInstance.getMapView() == null || mapInstance.getMapView().map() == null) {
            return;
        }
        try {
            Layers layers = mapInstance.getMapView().map().layers();
            // Locking on layers makes the lookup, removal and re-add a single step for any other
            // code that locks the same object.
            synchronized (layers) {
                int index = layers.indexOf(layer);
                if (index < 0) {
                    return;
                }

                // Removing by index and then adding appends the layer at the end of the list.
                layers.remove(index);
                layers.add(layer);
            }
        } catch (Exception ignored) {
            // Moving the layer is optional; failures are skipped.
        }
    }

    public List<RoutedPart> getRoutedParts(){
        // An empty list is replaced by a new one, so a caller holding an earlier empty list no
        // longer shares the field.
        if(routedParts == null || routedParts.isEmpty()){
            routedParts = new ArrayList<>();
        }
        return routedParts;
    }

    public void resetSelectedPoint(){
        selectedPoint = null;
    }
    public void deletePoint(Point point){
        point.clearPoint();
        getPoints().remove(point);

        if(routedParts != null) {
            // If there is exactly one part, it is removed whatever point was deleted; with two
            // points A and B and part AB, deleting either point drops AB. Otherwise, the first
            // part is dropped when the deleted point is its start. Either way, the removed part's
            // time and length are subtracted.
            if (routedParts.size() == 1 || (routedParts.size() > 1 && routedParts.get(0).getStartPoint() == point)) {
                routedParts.get(0).removePart();
                removeTime(routedParts.get(0).getTime());
                removeLength(routedParts.get(0).getLength());
                routedParts.remove(0);
            } else if (routedParts.size() > 1) {
                // Parts marked here are skipped for the rest of the loop and removed together
                // afterwards, so indices stay stable while the loop scans.
                List<RoutedPart> toBeRemoved = new ArrayList<>();

                // For points A, B, C, D with parts AB, BC, CD, deleting C works like this. BC ends
                // at C and has a successor, so CD's time and length are subtracted, CD is removed
                // and BC is changed to end at D. CD is then skipped because it is already marked.
                for (int i = 0; i < routedParts.size(); i++) {
                    if (!toBeRemoved.contains(routedParts.get(i))) {
                        if (routedParts.get(i).ContainsPoint(point)) {
                            if (routedParts.get(i).getStartPoint() == point) {
                                // A part starting at the deleted point absorbs the part before it:
                                // that predecessor is removed and its start becomes this part's
                                // start.
                                if (i - 1 > -1) {
                                    removeTime(routedParts.get(i - 1).getTime());
                                    removeLength(routedParts.get(i - 1).getLength());

                                    routedParts.get(i - 1).removePart();
                                    toBeRemoved.add(routedParts.get(i - 1));
                                    // A straight-line part is switched to routed mode (1) when it
                                    // is merged.
                                    if (routedParts.get(i).getMode() == 2) {
                                        routedParts.get(i).setMode(1);
                                    }

                                    routedParts.get(i).changeStartingPoint(routedParts.get(i - 1).getStartPoint());
                                }
                            } else if (routedParts.get(i).getEndPoint() == point) {
                                if (i + 1 < routedParts.size()) {
                                    removeTime(routedParts.get(i + 1).getTime());
                                    removeLength(routedParts.get(i + 1).getLength());
                                    routedParts.get(i + 1).removePart();
                                    toBeRemoved.add(routedParts.get(i + 1));
                                    if (routedParts.get(i).getMode() == 2) {
                                        routedParts.get(i).setMode(1);
                                    }

                                    routedParts.get(i).changeEndPoint(routedParts.get(i + 1).getEndPoint());
                                } else {
                                    removeTime(routedParts.get(i).getTime());
                                    removeLength(routedParts.get(i).getLength());
                                    routedParts.get(i).removePart();
                                    toBeRemoved.add(routedParts.get(i));
                                }
                            }
                        }
                    }
                }

                routedParts.removeAll(toBeRemoved);
            }
        }

        // Any deletion clears the selection.
        selectedPoint = null;
    }

    public void SplitPart(RoutedPart part, GeoPoint geoPoint) {
        if(part == null || part.getEndPoint() == null || getPoints().isEmpty()){
            return;
        }

        // The new point is inserted at the end point's index, so it lands between the part's start
        // and end points in the list.
        int pointIndex = getPoints().indexOf(part.getEndPoint());
        if(pointIndex < 0){
            return;
        }

        // The title uses the end point's index; an end point at index 2 gives "Point 2 (split)".
        String title = "Point " + pointIndex + " (split)";
        if (getPoints().isEmpty()) {
            title = "Starting Point";
        }

        MarkerItem point = new MarkerItem(title, "", geoPoint);
        Bitmap bitmap = new AndroidBitmap(GpxUtils.drawableToBitmap(Objects.requireNonNull(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_route_point))));
        bitmap.scaleTo((int) ((double) bitmap.getWidth() * TripPlannerManager.tripPlannerIconScale * MapInstance.DPIDiff), (int) ((double) bitmap.getHeight() * TripPlannerManager.tripPlannerIconScale * MapInstance.DPIDiff)); // target width, height in pixel
        MarkerSymbol symbolTemp = new MarkerSymbol(bitmap, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
        point.setMarker(symbolTemp);

        // The marker is inserted at the same index as the Point, which keeps tap indices aligned
        // with points.
        getWaypointInstructions().addItem(pointIndex, point);
        getWaypointInstructions().update();
        mapInstance.getSourceManager().moveLayerToTop(getWaypointInstructions());

        Point newPoint = new Point(mapInstance, this, getWaypointInstructions(), point, symbolTemp, title, geoPoint);

        getPoints().add(pointIndex, newPoint);

        // If part is not in the list, indexOf returns -1 and the new part goes in at index 0.
        int indexOfPart = getRoutedParts().indexOf(part);
        // The new part runs from the inserted point to the old end point, with the original mode
        // and profile. The original part is then shortened to end at the inserted point.
        getRoutedParts().add(indexOfPart+1,new RoutedPart(mapInstance,this, newPoint, part.getEndPoint(), part.getMode(), part.getProfile()));
        part.changeEndPoint(newPoint);

    }

    /**
     * Besides storing the selection, this reroutes every part that contains the point;
     * Point.onPointMove calls it after a drag.
     */
    public void setSelectedPoint(Point point){
        selectedPoint = point;
        recalculateOnPoint(point);
    }

    public void recalculateOnPoint(Point point){

        if(routedParts != null && !routedParts.isEmpty()) {
            for (RoutedPart part : routedParts) {
                if (part.ContainsPoint(point)) {
                    part.recalculate();
                }
            }
        }

    }
    /**
     * Mode 1 creates a routed part; the part is appended, so it must join the last two points to
     * keep route order.
     */
    private void calculatePoints(Point point1, Point point2, RoutedPart.routingProfiles profile){

        RoutedPart routedPart = new RoutedPart(mapInstance,this,point1, point2, 1, profile);
        getRoutedParts().add(routedPart);
    }

    private void straightLinePoints(Point point1, Point point2, RoutedPart.routingProfiles profile){

        // Mode 2 creates a straight-line part between the two points.
        RoutedPart routedPart = new RoutedPart(mapInstance,this,point1, point2, 2, profile);
        getRoutedParts().add(routedPart);

    }

    public void addTime(int time){
        // The manager is notified only when time actually grows; removeTime notifies on every
        // call, even for zero.
        if(time >0) {
            this.time += time;
            mapInstance.getTripPlannerManager().updateTime();
        }
    }
    public void removeTime(int time){
        if(time >0) {
            this.time -= time;
            if(this.time < 0){
                this.time = 0;
            }
        }
        mapInstance.getTripPlannerManager().updateTime();
    }

    /**
     * No sign check is made, so a negative argument lowers the total.
     */
    public void addLength(double length){
        this.length += length;
        mapInstance.getTripPlannerManager().updateLength();
    }
    public void removeLength(double length){
        this.length -= length;
        mapInstance.getTripPlannerManager().updateLength();
    }
}
