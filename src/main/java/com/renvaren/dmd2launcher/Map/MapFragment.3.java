package com.renvaren.dmd2launcher.Map;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import com.renvaren.dmd2launcher.Global.Classes.PreferencesInstance;
import com.renvaren.dmd2launcher.Global.Dialogs.DialogConfirmTextOnly;
import com.renvaren.dmd2launcher.Global.LocationManager.FusedLocationService;
import com.renvaren.dmd2launcher.MainActivity;
import com.renvaren.dmd2launcher.Map.FilesBrowser.Interfaces.FileBrowserInterface;
import com.renvaren.dmd2launcher.Map.Interfaces.LongPressInterface;
import com.renvaren.dmd2launcher.Map.Interfaces.MapInterface;
import com.renvaren.dmd2launcher.Map.Managers.BaseLayersManager;
import com.renvaren.dmd2launcher.Map.RTCalcs.CalcThreadInterface;
import com.renvaren.dmd2launcher.OBD.service.OBDSensorInterface;
import com.renvaren.dmd2launcher.R;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;

public class MapFragment extends Fragment implements MapInterface, ItemizedLayer.OnItemGestureListener<MarkerInterface>, CalcThreadInterface , FileBrowserInterface, LongPressInterface,
        OBDSensorInterface {



    BaseLayersManager BaseLayerManager=null;


    Location prevLocation = null;


    //main screen refresh
    private final Handler HalfSecHandler = new Handler(Looper.getMainLooper());// Initiating a new handler
    /**
     * Posted on the main looper so the map and layer calls run on the UI thread.
     */
    private final Runnable HalfSecTimer = this::HalfSecActions;



    //Follow compass
    boolean GotSensor = false;

    //First auto location
    boolean FirstLoc = false;

    boolean useCompassSensor = true;


    private long onCreateTime = 0 ;

    private boolean mapBought = false;

    private DialogConfirmTextOnly dialogBuy = null;

    private void HalfSecActions(){

        // Each tick posts the next one at the end, so once StopTimers is true nothing is reposted
        // and the loop stops until it is started again.
        if(!StopTimers) {

            // Runs only when not bought and more than 3600000 ms (one hour) have passed since
            // onCreateTime.
            if(!mapBought  && (System.currentTimeMillis() - onCreateTime) > (1000*60*60)){

                // The null check keeps a second dialog from opening while one is held.
                if(MapViewUI!=null && dialogBuy == null){

                    String pattern = "dd-MM-yyyy";
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
                    String date = simpleDateFormat.format(new Date());

                    SharedPreferences.Editor editor = PreferencesInstance.getInstance().getEditor(requireContext());
                    // Stores today's date as a day-month-year string under "BUYMAP".
                    editor.putString("BUYMAP",date).apply();

                    dialogBuy = new DialogConfirmTextOnly();
                    dialogBuy.Show(MapViewUI,getLayoutInflater(),
                            getResources().getString(R.string.map_plugin_missing_title),
                            getResources().getString(R.string.map_plugin_missing_message),
                            getResources().getString(R.string.ok),"BUY_MAP");

                    dialogBuy.setListener(this::Action);
                    // Backdating by 5 minutes (300000 ms) makes the one-hour check pass again 55
                    // minutes later instead of 60.
                    onCreateTime = System.currentTimeMillis()-(1000*60*5);

                }
            }

            //Update marked position
            if (MainActivity.CurrentLocation != null && BaseLayerManager!=null) {
                // The first fix only seeds prevLocation and centers the map once, unless the user
                // is dragging.
                if (prevLocation == null) {
                    prevLocation = MainActivity.CurrentLocation;
                    if (!FingerEnabled) {
                        MapInstance.getInstance().AnimateMap(MainActivity.CurrentLocation);
                    }
                } else {

                    // Recenter only on real movement between ticks: the position changed, the step
                    // is under 200 m, it is at least half of minDistance (with minDistance 10 that
                    // is 5 m), and speed reaches both minSpeed and 0.3 m/s.
                    if (((MainActivity.CurrentLocation.getLatitude() != prevLocation.getLatitude()) || (MainActivity.CurrentLocation.getLongitude() != prevLocation.getLongitude())) && (MainActivity.CurrentLocation.distanceTo(prevLocation) < 200) && ((MainActivity.CurrentLocation.distanceTo(prevLocation) >= (FusedLocationService.minDistance/2.0))) && ((MainActivity.CurrentLocation.getSpeed() >= FusedLocationService.minSpeed)) && ((MainActivity.CurrentLocation.getSpeed() >= 0.3))) {
                        //Center map to new location
                        if (!FingerEnabled) {
                            MapInstance.getInstance().AnimateMap(MainActivity.CurrentLocation);
                        }

                    } else if(useCompassSensor){
                        //Heading mode with compass on
                        if((MapInstance.getInstance().FollowLocationState == 2) && GotSensor && MainActivity.CurrentLocation.getSpeed()<FusedLocationService.minSpeed){
                            // Bearing updates are throttled to one per second after the last map
                            // animation.
                            if ((System.currentTimeMillis() - MapInstance.getInstance().LastMapAnimate) > 1000 && !FingerEnabled) {
                                MapInstance.getInstance().AnimateMapBearing(azimuth);
                            }
                        } else {
                            // In follow state 2 the map is centered only once, through FirstLoc.
                            // In other states it recenters on every tick that reaches here.
                            if(!FirstLoc || MapInstance.getInstance().FollowLocationState != 2){
                                FirstLoc = true;
                                if (!FingerEnabled) {
                                    MapInstance.getInstance().AnimateMap(MainActivity.CurrentLocation);
                                }
                            }
                        }

                    }else{
                        if(!FirstLoc || MapInstance.getInstance().FollowLocationState != 2){
                            FirstLoc = true;
                            if (!FingerEnabled) {
                                MapInstance.getInstance().AnimateMap(MainActivity.CurrentLocation);
                            }
                        }
                    }

                    // This is updated on every tick, whichever branch ran, so each step is
                    // measured from the previous tick and not from the last recenter.
                    prevLocation=MainActivity.CurrentLocation;

                }

                if(BaseLayerManager.LocationLayer!=null){
                    // The location layer is turned back on each tick, in case it was disabled.
                    if(!BaseLayerManager.LocationLayer.isEnabled())BaseLayerManager.LocationLayer.setEnabled(true);
                }

                if (MapInstance.getInstance().FollowLocationState != 2) {

                    if (BaseLayerManager.LocationLayer != null) {
                        if (FusedLocationService.Location != null) {
                            // The fused accuracy is preferred, and the circle radius is capped at
                            // 50 m.
                            if (FusedLocationService.Location.getAccuracy() < 50) {
                                BaseLayerManager.LocationLayer.setPosition(MainActivity.CurrentLocation.getLatitude(), MainActivity.CurrentLocation.getLongitude(), FusedLocationService.Location.getAccuracy());
                            } else {
                                BaseLayerManager.LocationLayer.setPosition(MainActivity.CurrentLocation.getLatitude(), MainActivity.CurrentLocation.getLongitude(), 50);
                            }

                        } else {
                            if (MainActivity.CurrentLocation.getAccuracy() < 50) {
                                BaseLayerManager.LocationLayer.setPosition(MainActivity.CurrentLocation.getLatitude(), MainActivity.CurrentLocation.getLongitude(), MainActivity.CurrentLocation.getAccuracy());
                            } else {
                                BaseLayerManager.LocationLayer.setPosition(MainActivity.CurrentLocation.getLatitude(), MainActivity.CurrentLocation.getLongitude(), 50);
                            }
                        }
                    }
                } else {
                    if (BaseLayerManager.LocationLayer != null) {
                        // In follow state 2 a fixed radius of 1 replaces the accuracy.
                        BaseLayerManager.LocationLayer.setPosition(MainActivity.CurrentLocation.getLatitude(), MainActivity.CurrentLocation.getLongitude(), 1);
                    }
                }


            } else {
                //No GPS :(

                if (BaseLayerManager!= null && BaseLayerManager.LocationLayer!=null) {
                    if (FusedLocationService.Location != null) {
                        BaseLayerManager.LocationLayer.setPosition(FusedLocationService.Location.getLatitude(), FusedLocationService.Location.getLongitude(), FusedLocationService.Location.getAccuracy());
                    } else if (FusedLocationService.LastKnownLocation != null) {
                        // Adopting the last known fix makes later ticks take the branch above.
                        // CurrAccuracy is set to the fixed value 901.
                        FusedLocationService.Location = FusedLocationService.LastKnownLocation;
                        FusedLocationService.CurrAccuracy = 901.0f;
                        BaseLayerManager.LocationLayer.setPosition(FusedLocationService.LastKnownLocation.getLatitude(), FusedLocationService.LastKnownLocation.getLongitude(), FusedLocationService.LastKnownLocation.getAccuracy());
                    }

                    if (useCompassSensor && (MapInstance.getInstance().FollowLocationState == 2) && GotSensor) {
                        if ((System.currentTimeMillis() - MapInstance.getInstance().LastMapAnimate) > 1000 && (!FingerEnabled)) {
                            MapInstance.getInstance().AnimateMapBearing(azimuth);
                        }
                    }
                }

            }

            // The refresh interval is 250 ms on CiPad and 500 ms otherwise.
            if (MainActivity.CiPad) {
                HalfSecHandler.postDelayed(HalfSecTimer, 250);
            } else {
                HalfSecHandler.postDelayed(HalfSecTimer, 500);
            }

        }
    }



    //Stop timers
    boolean StopTimers = false;

    ConstraintLayout MapViewUI = null;

    private float azimuth = 0;

    boolean FingerEnabled = false;
}
