/*
 * Manages how one GPX track is drawn on the map, using two PathLayers that share the same points:
 * one draws the line and one draws direction arrows. It also holds the track's name, colour,
 * bounds and distance. HideTrack and ShowTrack store the wanted visibility in state. BlinkTrack
 * flashes both layers on a background thread and then restores them to state under the object's
 * lock. The Change methods build a fresh layer with a new Style, copy the old layer's points into
 * it, and put it back at the old layer's index in the MapInstance map's layer list.
 */
package com.renvaren.dmd2launcher.Map.GPX.GPXDataClasses;

import android.app.Activity;
import android.util.Log;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import com.renvaren.dmd2launcher.Global.Classes.PreferencesInstance;
import com.renvaren.dmd2launcher.Map.GPX.Tools.GPXTools;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.R;

import java.util.Objects;

import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.backend.CanvasAdapter;
import org.oscim.backend.canvas.Paint;
import org.oscim.core.BoundingBox;
import org.oscim.event.Gesture;
import org.oscim.event.MotionEvent;
import org.oscim.layers.vector.PathLayer;
import org.oscim.layers.vector.geometries.Style;
import org.oscim.renderer.bucket.TextureItem;

public class GPXTrack {

    /**
     * Replaced by a new object in ChangeColor, ChangeWidth and ChangeTransparency, so the layer's
     * identity changes each time a style is changed.
     */
    public PathLayer pathLayer = null;
    public PathLayer pathLayerArrow = null;
    public String trackname = "";
    public String description = "";
    public String color = null;
    public BoundingBox boundingBox = null;
    public String trackGPXFilePath = null;
    public int trackIndex = 0;
    public double distance = 0;

    /**
     * The visibility the track should have, true meaning shown. BlinkTrack reads it at the start
     * to pick a sequence and again at the end to decide the final visibility.
     */
    public boolean state = true;


    //Animation
    private boolean animating = false;



    /**
     * Neither this nor ShowTrack calls updateMap. They only toggle both layers, or just record the
     * change while a blink is running. They share the object's monitor with the end of BlinkTrack.
     */
    public synchronized void HideTrack(){
        if(!animating){
            pathLayer.setEnabled(false);
            pathLayerArrow.setEnabled(false);
        }
        state = false;
    }

    public synchronized void ShowTrack(){
        if(!animating){
            pathLayer.setEnabled(true);
            pathLayerArrow.setEnabled(true);
        }
        state = true;
    }

    /**
     * Returns at once. The work runs on a new thread for about 1.5 s, in three 500 ms waits. A
     * shown track goes hide, show, hide, then show again if still wanted. A hidden track goes
     * show, hide, show, then hide if still hidden. Each step checks only pathLayer for null before
     * touching both layers.
     */
    public void BlinkTrack(){
        //Hide->Show

        new Thread(() -> {
            animating = true;
            if(state){

                if(pathLayer!=null) {
                    pathLayer.setEnabled(false);
                    pathLayerArrow.setEnabled(false);
                    // The map is redrawn only when both the map view and its map exist. Otherwise
                    // the layer flag changes without a redraw.
                    if(MapInstance.getInstance().mapView!=null && MapInstance.getInstance().mapView.map()!=null) {
                        MapInstance.getInstance().mapView.map().updateMap();
                    }
                }

                // An interrupt is only logged, so the animation goes on with its next step and
                // does not wait the full time.
                try{
                    Thread.sleep(500);
                }catch (Exception e){
                    Log.v("DMD2",e.toString());
                }

                if(pathLayer!=null) {
                    pathLayer.setEnabled(true);
                    pathLayerArrow.setEnabled(true);
                    if(MapInstance.getInstance().mapView!=null && MapInstance.getInstance().mapView.map()!=null) {
                        MapInstance.getInstance().mapView.map().updateMap();
                    }
                }

                try{
                    Thread.sleep(500);
                }catch (Exception e){
                    Log.v("DMD2",e.toString());
                }

                if(pathLayer!=null) {
                    pathLayer.setEnabled(false);
                    pathLayerArrow.setEnabled(false);
                    if(MapInstance.getInstance().mapView!=null && MapInstance.getInstance().mapView.map()!=null) {
                        MapInstance.getInstance().mapView.map().updateMap();
                    }
                }

                try{
                    Thread.sleep(500);
                }catch (Exception e){
                    Log.v("DMD2",e.toString());
                }

                // state is read again here because HideTrack or ShowTrack may have changed it
                // during the animation.
                if(state){
                    if(pathLayer!=null) {
                        pathLayer.setEnabled(true);
                        pathLayerArrow.setEnabled(true);
                        if(MapInstance.getInstance().mapView!=null && MapInstance.getInstance().mapView.map()!=null) {
                            MapInstance.getInstance().mapView.map().updateMap();
                        }
                    }
                }


            }else{
                //show->hide
                if(pathLayer!=null) {
                    pathLayer.setEnabled(true);
                    pathLayerArrow.setEnabled(true);
                    if(MapInstance.getInstance().mapView!=null && MapInstance.getInstance().mapView.map()!=null) {
                        MapInstance.getInstance().mapView.map().updateMap();
                    }
                }

                try{
                    Thread.sleep(500);
                }catch (Exception e){
                    Log.v("DMD2",e.toString());
                }

                if(pathLayer!=null) {
                    pathLayer.setEnabled(false);
                    pathLayerArrow.setEnabled(false);
                    if(MapInstance.getInstance().mapView!=null && MapInstance.getInstance().mapView.map()!=null) {
                        MapInstance.getInstance().mapView.map().updateMap();
                    }
                }

                try{
                    Thread.sleep(500);
                }catch (Exception e){
                    Log.v("DMD2",e.toString());
                }

                if(pathLayer!=null) {
                    pathLayer.setEnabled(true);
                    pathLayerArrow.setEnabled(true);
                    if(MapInstance.getInstance().mapView!=null && MapInstance.getInstance().mapView.map()!=null) {
                        MapInstance.getInstance().mapView.map().updateMap();
                    }
                }

                try{
                    Thread.sleep(500);
                }catch (Exception e){
                    Log.v("DMD2",e.toString());
                }

                if(!state){
                    if(pathLayer!=null) {
                        pathLayer.setEnabled(false);
                        pathLayerArrow.setEnabled(false);
                        if(MapInstance.getInstance().mapView!=null && MapInstance.getInstance().mapView.map()!=null) {
                            MapInstance.getInstance().mapView.map().updateMap();
                        }
                    }
                }

            }
            // Clearing animating and applying state inside the same monitor as HideTrack/ShowTrack
            // means a call made during the animation is reflected in the final visibility.
            synchronized (GPXTrack.this) {
                animating = false;
                if(pathLayer!=null) {
                    pathLayer.setEnabled(state);
                    pathLayerArrow.setEnabled(state);
                    if(MapInstance.getInstance().mapView!=null && MapInstance.getInstance().mapView.map()!=null) {
                        MapInstance.getInstance().mapView.map().updateMap();
                    }
                }
            }
        }).start();
    }



    /**
     * Rebuilds the line layer in a new colour. Width and alpha come from the gpx_track_width
     * preference (default 4) and the gpx_track_transparency preference (default 0.9). pathColor is
     * used only for this style, and the color field is not changed here.
     */
    public void ChangeColor(GPXFile file, String pathColor) {

        //NEED TO RECREAT TRACK
        int position = 0;
        // Finds the old layer's index by identity. position stays 0 when the layer is first in the
        // list or not found.
        for(int pos =0; pos< MapInstance.getInstance().mapView.map().layers().size(); pos++){
            if(MapInstance.getInstance().mapView.map().layers().get(pos)==pathLayer){
                position = pos;
                break;
            }
        }

        // The old layer is removed before the new one is added, so a position found above refers
        // to a list with that slot now freed. For example, an old layer at index 3 means the new
        // one is inserted back at index 3.
        MapInstance.getInstance().mapView.map().layers().remove(pathLayer);

        // The stroke is the width preference scaled to screen density. For example, 4 at scale 2.0
        // gives a stroke of 8.
        Style style = Style.builder()
                .strokeWidth(PreferencesInstance.getInstance().Preferences.getInt("gpx_track_width",4) * CanvasAdapter.getScale())
                .strokeColor(GPXTools.GetColorInt(pathColor,PreferencesInstance.getInstance().Preferences.getFloat("gpx_track_transparency",90F/100F)))
                .fixed(true)
                .randomOffset(false)
                .generalization(1)
                .cap(Paint.Cap.ROUND)
                .build();

        final GPXTrack track = this;
        // On a tap that hits the drawn path, this layer reports the track to the file's
        // TapInterface and consumes the gesture. Any other gesture passes through.
        PathLayer newPathLayer = new PathLayer(MapInstance.getInstance().mapView.map(), style){
            @Override
            public boolean onGesture(Gesture g, MotionEvent e) {
                if (g instanceof Gesture.Tap) {
                    if (contains(e.getX(), e.getY())) {
                        file.TapInterface.TrackTap(file,track);
                        return true;
                    }
                }
                return false;
            }
        };
        // Points are read from the old layer while pathLayer still refers to it. The field is
        // switched only after insertion.
        newPathLayer.setPoints(pathLayer.getPoints());
        newPathLayer.setEnabled(state);


        // A position of 0 covers both "was first" and "not found". In both cases the new layer is
        // added at the end of the list, above all others.
        if(position!=0){
            MapInstance.getInstance().mapView.map().layers().add(position,newPathLayer);
        }else{
            MapInstance.getInstance().mapView.map().layers().add(newPathLayer);
        }

        pathLayer = newPathLayer;
    }

    /**
     * Same rebuild as ChangeColor, but the width comes from the argument and the colour from the
     * color field, with the transparency preference.
     */
    public void ChangeWidth(GPXFile file, int width) {

        //NEED TO RECREAT TRACK
        int position = 0;
        for(int pos =0; pos< MapInstance.getInstance().mapView.map().layers().size(); pos++){
            if(MapInstance.getInstance().mapView.map().layers().get(pos)==pathLayer){
                position = pos;
                break;
            }
        }

        MapInstance.getInstance().mapView.map().layers().remove(pathLayer);


        Style style = Style.builder()
                .strokeWidth(width * CanvasAdapter.getScale())
                .strokeColor(GPXTools.GetColorInt(color,PreferencesInstance.getInstance().Preferences.getFloat("gpx_track_transparency",90F/100F)))
                .fixed(true)
                .randomOffset(false)
                .generalization(1)
                .cap(Paint.Cap.ROUND)
                .build();

        final GPXTrack track = this;
        PathLayer newPathLayer = new PathLayer(MapInstance.getInstance().mapView.map(), style){
            @Override
            public boolean onGesture(Gesture g, MotionEvent e) {
                if (g instanceof Gesture.Tap) {
                    if (contains(e.getX(), e.getY())) {
                        file.TapInterface.TrackTap(file,track);
                        return true;
                    }
                }
                return false;
            }
        };
        newPathLayer.setPoints(pathLayer.getPoints());

        pathLayer = newPathLayer;

        if(position!=0){
            MapInstance.getInstance().mapView.map().layers().add(position,pathLayer);
        }else{
            MapInstance.getInstance().mapView.map().layers().add(pathLayer);
        }
        pathLayer.setEnabled(state);
    }


    /**
     * Does nothing when file is null, since the rebuilt layer's tap handler needs file to report
     * taps.
     */
    public void ChangeTransparency(GPXFile file, float transparency) {

        //NEED TO RECREAT TRACK
        if(file!=null) {

            int position = 0;
            for(int pos =0; pos< MapInstance.getInstance().mapView.map().layers().size(); pos++){
                if(MapInstance.getInstance().mapView.map().layers().get(pos)==pathLayer){
                    position = pos;
                    break;
                }
            }

            MapInstance.getInstance().mapView.map().layers().remove(pathLayer);

            Style style = Style.builder()
                    .strokeWidth(PreferencesInstance.getInstance().Preferences.getInt("gpx_track_width",4) * CanvasAdapter.getScale())
                    .strokeColor(GPXTools.GetColorInt(color,transparency))
                    .fixed(true)
                    .randomOffset(false)
                    .generalization(1)
                    .cap(Paint.Cap.ROUND)
                    .build();

            final GPXTrack track = this;
            PathLayer newPathLayer = new PathLayer(MapInstance.getInstance().mapView.map(), style) {
                @Override
                public boolean onGesture(Gesture g, MotionEvent e) {
                    if (g instanceof Gesture.Tap) {
                        if (contains(e.getX(), e.getY())) {
                            file.TapInterface.TrackTap(file, track);
                            return true;
                        }
                    }
                    return false;
                }
            };
            newPathLayer.setPoints(pathLayer.getPoints());
            pathLayer = newPathLayer;
            if(position!=0) {
                MapInstance.getInstance().mapView.map().layers().add(position,pathLayer);
            }else{
                MapInstance.getInstance().mapView.map().layers().add(pathLayer);
            }
            pathLayer.setEnabled(state);
        }
    }

    /**
     * Rebuilds only the arrow layer, with a textured stipple scaled by scaleArrowFactor. The new
     * arrow layer has no tap handler, and the line layer is not touched.
     */
    public void ChangeArrowSize(Activity activity, GPXFile file, int scaleArrowFactor) {
        //NEED TO RECREAT Arrow Layer
        int position = 0;
        for(int pos =0; pos< MapInstance.getInstance().mapView.map().layers().size(); pos++){
            if(MapInstance.getInstance().mapView.map().layers().get(pos)==pathLayerArrow){
                position = pos;
                break;
            }
        }

        MapInstance.getInstance().mapView.map().layers().remove(pathLayerArrow);


        // -1 is opaque white
        Style styleArrow = Style.builder()
                .stippleColor(ContextCompat.getColor(activity, R.color.stipple))
                .stipple((int) (CanvasAdapter.getScale()*2*45) * scaleArrowFactor)
                .strokeWidth(6 * scaleArrowFactor * CanvasAdapter.getScale())
                .strokeColor(-1)
                .fillColor(-1)
                .fillAlpha(0)
                .generalization(10)
                .fixed(true)
                .texture(new TextureItem(AndroidGraphics.drawableToBitmap(Objects.requireNonNull(AppCompatResources.getDrawable(activity, R.drawable.chevron_big12)))))
                .randomOffset(false)
                .build();

        // Built from the old arrow layer's points before the field is replaced, so both layers
        // keep the same geometry.
        PathLayer pathLayerArrowNew = new PathLayer(MapInstance.getInstance().mapView.map(), styleArrow);
        pathLayerArrowNew.setPoints(pathLayerArrow.getPoints());
        pathLayerArrow = pathLayerArrowNew;
        // As in the other rebuilds, a position of 0 sends the new arrow layer to the end of the
        // layer list.
        if(position!=0) {
            MapInstance.getInstance().mapView.map().layers().add(position,pathLayerArrow);
        }else{
            MapInstance.getInstance().mapView.map().layers().add(pathLayerArrow);
        }
        // The new arrow layer takes the current state, so a hidden track stays hidden after
        // resizing.
        pathLayerArrow.setEnabled(state);
    }
}
