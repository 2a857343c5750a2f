/*
 * Holds one waypoint of a GPX file, backed by a Room entity whose show flag is the visibility
 * state, and draws it as a map marker made from a snapshot of a shared waypoint view. loadToMap
 * stores the GpxFile, swaps in a new MarkerItem and posts the view setup and snapshot to the main
 * thread; the symbol and the add to the layer happen only when that post runs. setState persists
 * the flag on the database executor and adds or removes the pin at once. showTitle rebuilds
 * through loadToMap, and setWaypointSize redraws in place on the calling thread.
 */
package com.renvaren.dmd2_map.GpxManager.DataTypes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.renvaren.dmd2_map.GpxManager.GpxUtils;
import com.renvaren.dmd2_map.MapInstance;
import com.renvaren.dmd2_map.R;
import com.renvaren.dmd2_map.RoomDB.EntityGpxWaypoint;

import java.util.Objects;

import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;

public class GpxWaypoint {

    /**
     * The visibility flag lives here; getState reads it each time, so the entity, not a local
     * field, holds the state.
     */
    private final EntityGpxWaypoint entityGpxWaypoint;
    private GpxFile gpxFile;

    private final String title;
    private final String description;
    private final GeoPoint location;
    private final String icon;
    private final boolean premium;
    private final String url;
    private final String buttonLabel;
    private final GpxFile.gpxType type;

    /**
     * Replaced on every loadToMap; its symbol stays null until the posted main-thread work sets
     * it.
     */
    private MarkerItem pinAndTitleMaker;
    private final MapInstance mapInstance;
    private GeoPoint trackPoint;
    private GpxTrack calculatedCloseTrack;
    private double distanceToTrackPoint;
    private double calcDistanceFromMe;


    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public GeoPoint getLocation() {
        return location;
    }

    public String getIcon() {
        return icon;
    }

    public boolean getState() {
        return entityGpxWaypoint.getShow();
    }

    /**
     * The in-memory entity is updated first so getState is right at once; the database write runs
     * later on the executor, keyed by the path id, with the lambda capturing the new value.
     */
    public void setState(boolean state){
        if (state!=getState()){
            entityGpxWaypoint.setShow(state);
            mapInstance.getDatabase().databaseWriteExecutor.execute(() -> {
                mapInstance.getDatabase().daoEntityGpxWaypoints().updateShow(entityGpxWaypoint.getPathid(),state);
            });
            if (state){
                addMarker();
            } else {
                removeMarker();
            }
        }
    }

    public GpxWaypoint(MapInstance mapInstance, EntityGpxWaypoint entityGpxWaypoint, String title, String icon, String description, boolean premium, String url, String buttonLabel, GeoPoint location, GpxFile.gpxType type) {
        this.mapInstance = mapInstance;
        this.entityGpxWaypoint = entityGpxWaypoint;
        this.title = title;
        this.icon = icon;
        this.description = description;
        this.premium = premium;
        this.url = url;
        this.buttonLabel = buttonLabel;
        this.location = location;
        this.type = type;
    }

    public GpxFile getGpxFile() {
        return gpxFile;
    }

    public MarkerItem getMarkerItem(){
        return pinAndTitleMaker;
    }

    /**
     * Unlike addMarker, it does not require a symbol, so a pin that was never rendered can still
     * be taken out.
     */
    private void removeMarker(){
        if (gpxFile!=null){
            if (gpxFile.getWaypointItemizedMarkers()!=null){
                if (pinAndTitleMaker!=null) {
                    gpxFile.getWaypointItemizedMarkers().removeItem(pinAndTitleMaker);
                    gpxFile.getWaypointItemizedMarkers().update();
                }
            }
        }
    }

    private void addMarker(){
        if (gpxFile!=null){
            if (gpxFile.getWaypointItemizedMarkers()!=null){
                // Requiring a symbol means a show request made before the posted rendering has run
                // adds nothing; the posted code adds the pin itself if show is still true at that
                // point.
                if (pinAndTitleMaker!=null && pinAndTitleMaker.getMarker()!=null) {
                    gpxFile.getWaypointItemizedMarkers().addItem(pinAndTitleMaker);
                    gpxFile.getWaypointItemizedMarkers().update();
                }
            }
        }
    }

    /**
     * Only rebuilds a waypoint that was already loaded; the new title visibility is applied by
     * regenerating the whole symbol.
     */
    public void showTitle(boolean showTitle){
        if (gpxFile!=null){
            if (gpxFile.getWaypointItemizedMarkers()!=null){
                if (pinAndTitleMaker!=null) {
                    loadToMap(gpxFile,showTitle);
                }
            }
        }
    }


    public void loadToMap(GpxFile gpxFile, boolean showTitle){
        this.gpxFile = gpxFile;
        //Create icon, resize, Set Title
        final Handler handler = new Handler(Looper.getMainLooper());
        // The old pin leaves the layer before the new item replaces it; otherwise the layer would
        // keep an item this object no longer refers to.
        if (pinAndTitleMaker!=null){
            removeMarker();
        }

        pinAndTitleMaker = new MarkerItem(
                title,
                description,
                location
        );
        // Captured so a post left over from an earlier call can tell that it has been superseded.
        final MarkerItem item = pinAndTitleMaker;
        handler.post(() -> {
            // If loadToMap ran again before this post, a newer item exists and this run does
            // nothing, so only the latest call draws and adds its pin.
            if (item != pinAndTitleMaker) return;
            // With no waypoint view, the whole render is skipped and the item stays without a
            // symbol and off the layer.
            if (mapInstance.getWaypointView()!=null) {
                boolean reduced = false;
                if (title!=null) {
                    if (!title.isEmpty()) {
                        // Start and end markers of a track, recognised by their localized titles,
                        // are drawn a quarter smaller.
                        if (title.equals(mapInstance.getContext().getString(R.string.gpx_manager_track_start)) || title.equals(mapInstance.getContext().getString(R.string.gpx_manager_track_end))) {
                            reduced = true;
                        }
                    }
                }

                String titleString = getSafeSubstring(title,17);
                AppCompatTextView titleText = mapInstance.getWaypointView().findViewById(R.id.title_text);
                // The waypoint view is shared, so its text and icon are overwritten here and
                // snapshotted before another waypoint changes them; running on the main looper
                // keeps these posts one after another.
                titleText.setText(titleString);
                if (!showTitle){
                    titleText.setVisibility(View.INVISIBLE);
                } else {
                    titleText.setVisibility(View.VISIBLE);
                }

                //Set icon and resize
                AppCompatImageView imageView = mapInstance.getWaypointView().findViewById(R.id.pin_icon_img);
                Drawable d;
                // User files and recordings use the user icon set, with a null icon mapped to
                // "other"; every other type uses the community set.
                if (Objects.equals(type, GpxFile.gpxType.userFile) || Objects.equals(type,GpxFile.gpxType.recording)){
                    d =  AppCompatResources.getDrawable(mapInstance.getContext(), GpxUtils.ReturnDrawableWaypointUser(Objects.requireNonNullElse(icon, "other")));
                } else {
                    d =  AppCompatResources.getDrawable(mapInstance.getContext(), GpxUtils.ReturnDrawableWaypointCommunity(icon));
                }
                imageView.setImageDrawable(d);



                // The snapshot is taken after the text and icon are set, so both appear in the
                // bitmap.
                Bitmap bitmap = getBitmapFromView(mapInstance.getWaypointView());

                float width = bitmap.getWidth();
                float height = bitmap.getHeight();

                // For example, a 200 by 240 snapshot becomes 150 by 180, and a waypoint size of
                // 1.5 then scales it to 225 by 270.
                if (reduced) {
                    width = width - (width / 4);
                    height = height - (height / 4);
                }

                // Scaled without filtering, unlike the POI pin.
                bitmap = Bitmap.createScaledBitmap(bitmap, (int) (width * mapInstance.getPreferencesManagerMap().getWaypointSize()), (int) (height * mapInstance.getPreferencesManagerMap().getWaypointSize()), false);
                MarkerSymbol symbol = new MarkerSymbol(new AndroidBitmap(bitmap), MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
                pinAndTitleMaker.setMarker(symbol);
                // Added only if the entity still says shown when the post runs.
                if (entityGpxWaypoint.getShow()) {
                    gpxFile.getWaypointItemizedMarkers().addItem(pinAndTitleMaker);
                    gpxFile.getWaypointItemizedMarkers().update();
                }
            }});

    }

    /**
     * Touches the shared view directly instead of posting, so callers need to be on the main
     * thread. Title visibility comes from preferences, and the raw snapshot is scaled by
     * sizeFactor alone, without the quarter reduction that loadToMap gives start and end markers.
     */
    public void setWaypointSize(float sizeFactor){
        if (pinAndTitleMaker!=null){
            String titleString = getSafeSubstring(title,17);
            AppCompatTextView titleText = mapInstance.getWaypointView().findViewById(R.id.title_text);
            titleText.setText(titleString);
            if (!mapInstance.getPreferencesManagerMap().getShowWaypointsTitles()){
                titleText.setVisibility(View.INVISIBLE);
            } else {
                titleText.setVisibility(View.VISIBLE);
            }
            //Set icon and resize
            AppCompatImageView imageView = mapInstance.getWaypointView().findViewById(R.id.pin_icon_img);
            Drawable d;
            if (Objects.equals(type, GpxFile.gpxType.userFile) || Objects.equals(type,GpxFile.gpxType.recording)){
                d =  AppCompatResources.getDrawable(mapInstance.getContext(), GpxUtils.ReturnDrawableWaypointUser(Objects.requireNonNullElse(icon, "other")));
            } else {
                d =  AppCompatResources.getDrawable(mapInstance.getContext(), GpxUtils.ReturnDrawableWaypointCommunity(icon));
            }
            imageView.setImageDrawable(d);

            Bitmap bitmap = getBitmapFromView(mapInstance.getWaypointView());
            bitmap = Bitmap.createScaledBitmap(bitmap, (int) ((float) bitmap.getWidth() * sizeFactor), (int) ((float) bitmap.getHeight() * sizeFactor), false);
            MarkerSymbol symbol = new MarkerSymbol(new AndroidBitmap(bitmap), MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
            pinAndTitleMaker.setMarker(symbol);
            // Removed and then re-added so the layer picks up the new symbol; hidden waypoints are
            // only removed.
            gpxFile.getWaypointItemizedMarkers().removeItem(pinAndTitleMaker);
            if (entityGpxWaypoint.getShow()) {
                gpxFile.getWaypointItemizedMarkers().addItem(pinAndTitleMaker);
            }
            gpxFile.getWaypointItemizedMarkers().update();
        }
    }

    /**
     * Null and empty strings come back unchanged; a string of length 17 or more is cut to its
     * first 17 characters plus three dots, so a 17-character title becomes 20 characters while a
     * 16-character one stays as is.
     */
    private String getSafeSubstring(String str, int length) {
        if (TextUtils.isEmpty(str)) {
            return str;
        }
        if (str.length() >= length){
            return (str.substring(0, length) + "...");
        }
        return str;
    }

    /**
     * Uses the view's measured size, so the view must already be measured; it is laid out at its
     * current bounds and drawn onto a new bitmap. API 26 and newer use a half-float RGBA config,
     * older versions ARGB_4444.
     */
    public static Bitmap getBitmapFromView(View v) {
        Bitmap bitmap;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            bitmap = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.RGBA_F16);
        } else {
            bitmap = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_4444);
        }
        Canvas canvas = new Canvas(bitmap);
        v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
        v.draw(canvas);
        return bitmap;
    }


    /**
     * The track-related values below are stored and returned as callers set them; nothing here
     * computes them.
     */
    public GeoPoint getTrackPoint() {
        return trackPoint;
    }

    public void setCalculatedTrackPoint(GeoPoint trackPoint) {
        this.trackPoint = trackPoint;
    }

    public void setCalculatedCloseTrack(GpxTrack gpxTrack) {
        this.calculatedCloseTrack = gpxTrack;
    }

    public GpxTrack getCalculatedTrack() {
        return this.calculatedCloseTrack;
    }

    public void setCalculatedDistanceToPoint(double distance){
        this.distanceToTrackPoint = distance;
    }

    public double getDistanceToTrackPoint() {
        return distanceToTrackPoint;
    }

    public double getCalcDistanceFromMe() {
        return calcDistanceFromMe;
    }

    public void setCalcDistanceFromMe(double calcDistanceFromMe) {
        this.calcDistanceFromMe = calcDistanceFromMe;
    }

    public GpxFile.gpxType getType(){
        return this.type;
    }
}
