package com.renvaren.dmd2launcher.Map;
import android.graphics.Point;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import com.renvaren.dmd2launcher.Database.DbInstance;
import com.renvaren.dmd2launcher.Database.entity.EntityGpxToLoad;
import com.renvaren.dmd2launcher.Database.entity.EntityTrackStates;
import com.renvaren.dmd2launcher.Global.Classes.Controller.ControllerListener;
import com.renvaren.dmd2launcher.Global.Classes.PreferencesInstance;
import com.renvaren.dmd2launcher.Global.LocationManager.FusedLocationService;
import com.renvaren.dmd2launcher.Global.LocationManager.GpxRecorder.GpxRecorder;
import com.renvaren.dmd2launcher.Global.LocationManager.GpxRecorder.GpxRecordingListener;
import com.renvaren.dmd2launcher.Global.LocationManager.LocationInterface;
import com.renvaren.dmd2launcher.Global.UIElements.LeftMenu.LeftMenuGenerator;
import com.renvaren.dmd2launcher.Libs.OBD.commands.ObdCommand;
import com.renvaren.dmd2launcher.MainActivity;
import com.renvaren.dmd2launcher.Map.Dialogs.LongPressPoint;
import com.renvaren.dmd2launcher.Map.FilesBrowser.Interfaces.FileBrowserInterface;
import com.renvaren.dmd2launcher.Map.GPX.GPXFileManager;
import com.renvaren.dmd2launcher.Map.GPX.GPXHelper;
import com.renvaren.dmd2launcher.Map.GPX.Tools.GPXTools;
import com.renvaren.dmd2launcher.Map.Interfaces.LongPressInterface;
import com.renvaren.dmd2launcher.Map.Interfaces.MapInterface;
import com.renvaren.dmd2launcher.Map.Managers.BaseLayersManager;
import com.renvaren.dmd2launcher.Map.Managers.LayerOrganizer;
import com.renvaren.dmd2launcher.Map.RTCalcs.CalcThreadInterface;
import com.renvaren.dmd2launcher.Map.RTCalcs.CalcThreadLoop;
import com.renvaren.dmd2launcher.OBD.service.OBDSensorInterface;
import com.renvaren.dmd2launcher.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;

/**
 * Map screen fragment. It owns the touch handling, the long-press pin and its layer, the restoring
 * of follow-location and stored GPX state on create, and the teardown of listeners, sensors and
 * OBD commands on pause.
 */
public class MapFragment extends Fragment implements MapInterface, ItemizedLayer.OnItemGestureListener<MarkerInterface>, CalcThreadInterface,
        FileBrowserInterface, LongPressInterface, OBDSensorInterface{
    ConstraintLayout FollowLocationButton;
    private List<ObdCommand> commands;
    private GpxRecordingListener gpxRecordingListener;
    SensorEventListener sensorEventListenerAccelrometer;
    SensorEventListener sensorEventListenerMagneticField;
    private SensorManager sensorManager;
    ConstraintLayout waypointbody;
    LeftMenuGenerator LeftMenu = null;
    ControllerListener controllerListener = null;
    LocationInterface locationInterface = null;
    BaseLayersManager BaseLayerManager = null;
    LayerOrganizer LayerOrganizer = null;
    GPXHelper GpxHelper = null;
    private GPXFileManager GpxFileManager = null;
    ConstraintLayout MapViewUI = null;
    boolean PendingOnCreate = false;
    private final Handler HalfSecHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one Runnable instance so removeCallbacks in onPause matches what was posted. A fresh
     * method reference would not be equal and would not be removed.
     */
    private final Runnable HalfSecTimer=this::HalfSecActions;
    boolean StopTimers = false;
    boolean FirstLoc = false;
    boolean MapLocked = false;
    public ItemizedLayer mMarkers = null;
    LongPressPoint LongPressBox = null;
    CalcThreadLoop calcthread = null;
    private boolean wasStopped = false;
    boolean TwoFingerEnabled = false;
    boolean FingerEnabled = false;
    /**
     * Time in ms of the last single-finger ACTION_DOWN. Used both for the tap threshold (200 ms)
     * and the long-press threshold (1000 ms).
     */
    long onefingertime = 0L;
    /**
     * Pixel distance the finger has moved since ACTION_DOWN. It is reset to 0 on every down and
     * up.
     */
    double m_distance = 0.0;

    @Override
    public void onPause()
    {
        // Read before the listener is removed and set to null, so the recorder state at the moment
        // of pausing is kept.
        wasStopped = FusedLocationService.getGpxRecorder().getState() == GpxRecorder.state.Stopped;
        FusedLocationService.getGpxRecorder().removeListener(gpxRecordingListener);
        gpxRecordingListener = null;
        if (calcthread!= null)
        {
            calcthread.StopThread();
        }
        try
        {
            if (sensorManager!=null)
                sensorManager.unregisterListener(sensorEventListenerAccelrometer);
        }catch (Exception e){Log.v("DMD2","Exception: "+e.toString());}
        try
        {
            if (sensorManager!=null)
                sensorManager.unregisterListener(sensorEventListenerMagneticField);
        }catch (Exception e){Log.v("DMD2","Exception: "+e.toString());}
        MapLocked = false;
        // Each command is removed from the OBD service one by one, and the list is then dropped so
        // a resume builds it again.
        if (commands!=null && !commands.isEmpty())
        {
            for (ObdCommand cmd : commands)
            {
                MainActivity.getModules().getOBDServiceManager(requireContext()).removeOBDCommand(cmd);
            }
        }
        commands=null;
        MainActivity.getModules().getOBDServiceManager(requireContext()).removeOBDSensorInterface(this);
        // The flag is set as well as removing the callback, so a HalfSecActions run already under
        // way can see that timers are stopped.
        StopTimers = true;
        try
        {
            HalfSecHandler.removeCallbacks(HalfSecTimer);
        }catch (Exception e){Log.v("DMD2","Exception: "+e.toString());}
        if (LeftMenu!=null)
        {
            LeftMenu.PauseMenu();
        }
        if (this.controllerListener!=null)
        {
            controllerListener.StopListener(requireActivity());
        }
        if (this.locationInterface!=null)
        {
            FusedLocationService.RemoveLocationInterface(locationInterface);
        }
        // The map view is hidden and paused before super.onPause, while requireContext still
        // returns a context.
        MapInstance.getInstance().SetMapViewVisibility(false);
        MapInstance.getInstance().PauseMap(requireContext());
        super.onPause();
    }

    @Override
    public void onDestroy() {
        this.BaseLayerManager = null;
        this.controllerListener = null;
        this.LayerOrganizer = null;
        this.GpxHelper = null;

        // These are reset so a recreated fragment runs its first-create and first-location
        // handling again.
        PendingOnCreate = false;
        FirstLoc = false;

        super.onDestroy();
    }

    Point p1;
    Point p2;
    /**
     * Two pointers means a pinch or tilt gesture. Any other count is handled as a single finger
     * for tap and long press.
     */
    void handleTouch(MotionEvent m) {
        int pointerCount = m.getPointerCount();
        if (pointerCount == 2) {
            int action = m.getActionMasked();
            switch (action) {
                case MotionEvent.ACTION_MOVE:
                    TwoFingerEnabled =true;
                    break;
                case MotionEvent.ACTION_UP:
                    if (TwoFingerEnabled) {
                        TwoFingerEnabled = false;
                        // Tilt is checked only in compass-follow mode (state 2). Zoom is checked
                        // after every two-finger gesture.
                        if (MapInstance.getInstance().FollowLocationState==2)
                            MapInstance.getInstance().CheckForManualTiltAdjust();
                        MapInstance.getInstance().CheckForManualZoomAdjust();
                    }
                    m_distance = 0;
            }
        } else {
            int action = m.getActionMasked();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    m_distance = 0;
                    p1 = new Point((int) m.getX(), (int) m.getY());
                    FingerEnabled = true;
                    onefingertime = System.currentTimeMillis();
                    // This runnable is never cancelled. LongPressMapAction decides from the
                    // current state whether the press still counts.
                    Handler handler = new Handler(Looper.getMainLooper());
                    // The 1100 ms delay is more than the 1000 ms threshold, so the press that
                    // posted this passes the elapsed-time check. A runnable left over from an
                    // earlier press fails it if a newer press started less than 1000 ms ago.
                    handler.postDelayed(() -> {

                        LongPressMapAction(MapInstance.getInstance().mapView.map().viewport().fromScreenPoint(m.getX(),m.getY()));
                    }, 1100);
                    break;
                case MotionEvent.ACTION_MOVE:
                    p2 = new Point((int) m.getX(), (int) m.getY());
                    if (FingerEnabled)
                        m_distance = Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2));
                    break;
                case MotionEvent.ACTION_UP:
                    if (TwoFingerEnabled) {
                        TwoFingerEnabled = false;
                        if (MapInstance.getInstance().FollowLocationState==2)
                            MapInstance.getInstance().CheckForManualTiltAdjust();
                        MapInstance.getInstance().CheckForManualZoomAdjust();
                    } else if ((System.currentTimeMillis() - onefingertime) > 200) {
                        MapTouchAction();
                    }
                    m_distance = 0;
                    FingerEnabled = false;
            }
        }
    }

    private void LongPressMapAction(GeoPoint fingerpoint)
    {
        // The finger must still be down, with no second finger, moved under 20 px and held more
        // than 1000 ms.
        if (FingerEnabled && !TwoFingerEnabled && m_distance < 20 && (System.currentTimeMillis() - onefingertime)>1000)
        {
            if (fingerpoint!=null)
            {
                // One pin is reused for all long presses. Only its position changes after the
                // first.
                if (LongPressPin == null) {
                    LongPressPin = new MarkerItem("Long Press Pin", "Long Press Pin", fingerpoint);
                    AndroidBitmap abm = new AndroidBitmap(GPXTools.drawableToBitmap(AppCompatResources.getDrawable(requireActivity(), R.drawable.gpx_pin_other)));
                    MarkerSymbol symbol = new MarkerSymbol(abm, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
                    LongPressPin.setMarker(symbol);
                } else {
                    LongPressPin.geoPoint = fingerpoint;
                }

                if (mMarkers == null) {
                    AndroidBitmap abm = new AndroidBitmap(GPXTools.drawableToBitmap(AppCompatResources.getDrawable(requireActivity(), R.drawable.gpx_pin_other)));
                    MarkerSymbol symbol = new MarkerSymbol(abm, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
                    mMarkers = new ItemizedLayer(MapInstance.getInstance().mapView.map(), new ArrayList<>(), symbol, this);
                }

                // The pin is removed first so the layer never holds it twice.
                if (mMarkers.getItemList().contains(LongPressPin)) {
                    mMarkers.removeItem(LongPressPin);
                }

                mMarkers.addItem(LongPressPin);
                // The layer is removed and added again so it sits at the end of the layer list,
                // above layers added since.
                MapInstance.getInstance().mapView.map().layers().remove(mMarkers);
                MapInstance.getInstance().mapView.map().layers().add(mMarkers);
                MapInstance.getInstance().mapView.map().updateMap();

                if (LongPressBox == null) {
                    LongPressBox = new LongPressPoint(this);
                    LongPressBox.OpenWaypointBox(requireActivity(), MapViewUI, LongPressPin);
                } else {
                    LongPressBox.Close(true);
                    LongPressBox = null;
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(() -> {
                        LongPressBox = new LongPressPoint(MapFragment.this);
                        LongPressBox.OpenWaypointBox(requireActivity(), MapViewUI, LongPressPin);
                    }, 350);
                }
            }

        }
    }

    MarkerItem LongPressPin = null;
    @Override
    public void CancelLongPress()
    {
        // The layer is dropped and set to null, so the next long press creates and adds it afresh.
        if (mMarkers!=null)
        {
            if (mMarkers.getItemList().contains(LongPressPin)) {
                mMarkers.removeItem(LongPressPin);
                MapInstance.getInstance().mapView.map().updateMap();
            }
            MapInstance.getInstance().mapView.map().layers().remove(mMarkers);
            mMarkers = null;
        }

    }

    @Override
    public void SaveLocation(MarkerItem waypoint)
    {
        if (mMarkers!=null)
        {
            if (mMarkers.getItemList().contains(LongPressPin)) {
                mMarkers.removeItem(LongPressPin);
                MapInstance.getInstance().mapView.map().updateMap();
            }
            MapInstance.getInstance().mapView.map().layers().remove(mMarkers);
            mMarkers = null;
        }
        // Only the pin position is passed on. The name and other fields start as empty strings.
        getFileBrowser().saveLocationShow("","",waypoint.geoPoint,"");
    }

    private void LoadOnCreateState()
    {
        // A missing preference defaults to 1. State 1 follows without centering, 2 follows with
        // the compass and centers, and any other value is inactive.
        MapInstance.getInstance().FollowLocationState = PreferencesInstance.getInstance().getPreferences(requireContext()).getInt("FOLLOWLOCATION",1);
        if (MapInstance.getInstance().FollowLocationState==1) {
            FollowLocationButton.setBackground(AppCompatResources.getDrawable(requireActivity(),R.drawable.ic_round_follow_location_active));
            if (BaseLayerManager.LocationLayer!=null) {
                BaseLayerManager.LocationLayer.locationRenderer.setCenter(false);
            }

        } else if (MapInstance.getInstance().FollowLocationState==2) {
            FollowLocationButton.setBackground(AppCompatResources.getDrawable(requireActivity(),R.drawable.ic_round_follow_location_active_compass));
            if (BaseLayerManager.LocationLayer!=null) {
                BaseLayerManager.LocationLayer.locationRenderer.setCenter(true);
            }
        } else {
            FollowLocationButton.setBackground(AppCompatResources.getDrawable(requireActivity(),R.drawable.ic_round_follow_location_inactive));
            if (BaseLayerManager.LocationLayer!=null) {
                BaseLayerManager.LocationLayer.locationRenderer.setCenter(false);
            }
        }
        MapInstance.getInstance().OnCreateActions(requireContext());
        if (MapInstance.getInstance().mapView!=null)
        {
            MapInstance.getInstance().mapView.setOnTouchListener((mView, m) -> {
                handleTouch(m);
                // Returning false lets the map view still handle the event for its own pan, zoom
                // and tilt.
                return false;
            });
        }

        if (GpxFileManager==null)
        {
            GpxFileManager = new GPXFileManager(this);
        }
        if (MapInstance.getInstance().mapView!=null && waypointbody!=null) {
            // Posted so it runs after waypointbody is laid out. Errors are logged so they do not
            // stop the rest of the create steps.
            waypointbody.post(() -> {
                try {
                    GpxFileManager.loadUserLocation(requireActivity(), waypointbody,userLocationListener);
                }catch (Exception e)
                {
                    Log.v("DMD2",e.toString());
                }
            });
        }

        List<EntityGpxToLoad> GpxToLoad = DbInstance.getInstance().getGpxToLoadDb().getAllGpxToLoad();

        if (GpxToLoad!=null && GpxToLoad.size()>0)
        {
            for (int i = 0;i<GpxToLoad.size();i++)
            {
                File GpxPathFile = new File(GpxToLoad.get(i).getGPXPath());
                if (! GpxPathFile.exists()) {
                    // The id is copied into a local so the lambda can capture it. The delete runs
                    // on the DB writer, not on this thread.
                    long id = GpxToLoad.get(i).getId();
                    DbInstance.getInstance().getDbWriter().execute(() -> {
                        DbInstance.getInstance().getGpxToLoadDb().deleteById(id);
                    });
                    // Track states whose path equals MainActivity.GPXFiletoOpen are deleted along
                    // with the entry.
                    List<EntityTrackStates> TrackStatesList = DbInstance.getInstance().getTracksStatesDb().getAllTracks();
                    if (TrackStatesList.size() > 0) {
                        for (int j = 0; j < TrackStatesList.size(); j++) {
                            if (TrackStatesList.get(j).getGPXPath().equals(MainActivity.GPXFiletoOpen)) {
                                long Trackid = TrackStatesList.get(j).getId();
                                DbInstance.getInstance().getDbWriter().execute(() -> {
                                    DbInstance.getInstance().getTracksStatesDb().deleteById(Trackid);
                                });
                            }
                        }
                    }
                } else if (GpxPathFile.exists() && MainActivity.GPXOpenFile && MainActivity.GPXFiletoOpen.equals(GpxToLoad.get(i).getGPXPath())) {
                    long id = GpxToLoad.get(i).getId();
                    DbInstance.getInstance().getDbWriter().execute(() -> {
                        DbInstance.getInstance().getGpxToLoadDb().deleteById(id);
                    });
                    List<EntityTrackStates> TrackStatesList = DbInstance.getInstance().getTracksStatesDb().getAllTracks();
                    if (TrackStatesList.size() > 0) {
                        for (int j = 0; j < TrackStatesList.size(); j++) {
                            if (TrackStatesList.get(j).getGPXPath().equals(MainActivity.GPXFiletoOpen)) {
                                long Trackid = TrackStatesList.get(j).getId();
                                DbInstance.getInstance().getDbWriter().execute(() -> {
                                    DbInstance.getInstance().getTracksStatesDb().deleteById(Trackid);
                                });
                            }
                        }
                    }
                } else {
                    // Any other stored entry whose file exists is loaded with its saved state.
                    LoadGPX(GpxToLoad.get(i).getGPXPath(), true, GpxToLoad.get(i).getGPXState());
                }
            }
        }
    }

}
