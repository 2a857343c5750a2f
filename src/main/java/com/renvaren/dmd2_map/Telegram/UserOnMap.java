/*
 * Keeps one named user's position on the map as a marker in a shared ItemizedLayer. The
 * constructor and each updateUserPosition call store the new GeoPoint and time, then post marker
 * work to the main thread. The first successful call draws the shared waypoint view, with the
 * user's name and a person icon, into a bitmap and adds it as a marker; later calls move that
 * marker. clearUserFromMap removes the marker again.
 */
package com.renvaren.dmd2_map.Telegram;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.renvaren.dmd2_map.GpxManager.DataTypes.GpxWaypoint;
import com.renvaren.dmd2_map.GpxManager.GpxUtils;
import com.renvaren.dmd2_map.MapInstance;
import com.renvaren.dmd2_map.R;

import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;

public class UserOnMap {

    private MapInstance mapInstance;
    private String userName;
    private GeoPoint location;
    private long lastUpdateTime;

    private ItemizedLayer waypointItemizedMarkers;
    /**
     * Null until a position update finds the waypoint view ready; after that it is reused, so the
     * bitmap is built once per user.
     */
    private MarkerItem pinAndTitleMaker;

    public UserOnMap(MapInstance mapInstance, String userName, double Lat, double Lon, ItemizedLayer waypointItemizedMarkers){
        this.mapInstance = mapInstance;
        this.userName = userName;
        this.location = new GeoPoint(Lat,Lon);
        this.lastUpdateTime = System.currentTimeMillis();
        this.waypointItemizedMarkers = waypointItemizedMarkers;

        this.updateUserPosition(Lat,Lon);
    }


    public String getUserName() {
        return userName;
    }

    public GeoPoint getLocation() {
        return location;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void updateUserPosition(double Lat, double Lon){
        this.location = new GeoPoint(Lat,Lon);
        this.lastUpdateTime = System.currentTimeMillis();

        // If the waypoint view has no pin icon, no marker is made, but location and time are still
        // updated and the next call tries again.
        if (mapInstance.getWaypointView().findViewById(R.id.pin_icon_img)!=null) {
            // The marker is assigned here, before the posted code runs, so an update that arrives
            // before then takes the move branch instead of creating a second marker.
            if (pinAndTitleMaker==null) {
                Log.v("TelegramBot", "Adding user to map: " + userName);
                pinAndTitleMaker = new MarkerItem(this.userName, "", this.location);
                mapInstance.getMainThreadHandler().post(() -> {

                    AppCompatTextView title = (AppCompatTextView) mapInstance.getWaypointView().findViewById(R.id.title_text);
                    title.setText(getSafeSubstring(userName, 17));
                    title.setVisibility(View.VISIBLE);

                    AppCompatImageView pinIcon = (AppCompatImageView) mapInstance.getWaypointView().findViewById(R.id.pin_icon_img);
                    pinIcon.setVisibility(View.VISIBLE);
                    pinIcon.setImageDrawable(AppCompatResources.getDrawable(mapInstance.getContext(), GpxUtils.ReturnDrawableWaypointUser("sp_person")));

                    // The waypoint view is a single view shared through MapInstance, so its title
                    // and icon are set just before it is drawn into the bitmap.
                    Bitmap auxBitmap = GpxWaypoint.getBitmapFromView(mapInstance.getWaypointView());
                    float widthAux = (float) auxBitmap.getWidth();
                    float heightAux = (float) auxBitmap.getHeight();

                    // Scales by the waypoint size preference, e.g. a 200 by 100 render with size
                    // 0.65 becomes 130 by 65.
                    Bitmap auxBitmapScaled = Bitmap.createScaledBitmap(auxBitmap, (int) (widthAux * mapInstance.getPreferencesManagerMap().getWaypointSize()), (int) (heightAux * mapInstance.getPreferencesManagerMap().getWaypointSize()), false);

                    MarkerSymbol symbol = new MarkerSymbol(new AndroidBitmap(auxBitmapScaled), MarkerSymbol.HotspotPlace.CENTER, true);
                    pinAndTitleMaker.setMarker(symbol);
                    waypointItemizedMarkers.addItem(pinAndTitleMaker);
                    waypointItemizedMarkers.update();

                    mapInstance.getSourceManager().moveLayerToTop(waypointItemizedMarkers);
                });
            }else{
                Log.v("TelegramBot","Updating user location!");
                // The position is copied into a final local so each posted update applies the
                // value from its own call, not whatever location holds when it runs.
                final GeoPoint newLocation = this.location;
                mapInstance.getMainThreadHandler().post(() -> {
                    pinAndTitleMaker.geoPoint = newLocation;
                    // Removing the item, re-adding it and calling update() makes the layer pick up
                    // the changed geoPoint.
                    waypointItemizedMarkers.removeItem(pinAndTitleMaker);
                    waypointItemizedMarkers.addItem(pinAndTitleMaker);
                    waypointItemizedMarkers.update();
                    mapInstance.getSourceManager().moveLayerToTop(waypointItemizedMarkers);
                });
            }
        }else{
            Log.v("TelegramBot","View is null!");
        }
    }


    public void clearUserFromMap(){
        Log.v("TelegramBot","Removing user from map: "+userName);
        // Posted to the main thread like the add and move steps, so it is queued after any of them
        // still pending.
        mapInstance.getMainThreadHandler().post(() -> {
            this.waypointItemizedMarkers.removeItem(pinAndTitleMaker);
            this.waypointItemizedMarkers.update();
        });
    }


    /**
     * Names of maxLength characters or more are cut to maxLength with "..." appended, so with 17
     * both a 17-character and a 30-character name become 20 characters. Null or empty names come
     * back unchanged.
     */
    private String getSafeSubstring(String name, int maxLength){
        if (!TextUtils.isEmpty(name)) {
            if (name.length() >= maxLength) {
                name = name.substring(0, maxLength) + "...";
            }
        }
        return name;
    }
}
