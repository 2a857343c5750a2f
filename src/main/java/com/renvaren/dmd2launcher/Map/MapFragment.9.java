package com.renvaren.dmd2launcher.Map;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import com.skydoves.progressview.ProgressView;
import com.renvaren.dmd2launcher.Database.entity.EntityLocations;
import com.renvaren.dmd2launcher.Database.entity.EntityObdErrors;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.renvaren.dmd2launcher.Libs.gpxparser.domain.WayPoint;
import com.renvaren.dmd2launcher.MainActivity;
import com.renvaren.dmd2launcher.Map.FilesBrowser.Interfaces.FileBrowserInterface;
import com.renvaren.dmd2launcher.Map.GPX.GPXFileManager;
import com.renvaren.dmd2launcher.Map.GPX.Tools.GPXTools;
import com.renvaren.dmd2launcher.Map.Interfaces.LongPressInterface;
import com.renvaren.dmd2launcher.Map.Interfaces.MapInterface;
import com.renvaren.dmd2launcher.Map.RTCalcs.CalcThreadInterface;
import com.renvaren.dmd2launcher.OBD.service.OBDSensorInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;

/**
 * This fragment receives waypoint progress, GPX imports, saved-location requests and OBD sensor
 * readings. It writes them into two waypoint panels and four small value widgets.
 */
public class MapFragment extends Fragment implements MapInterface , ItemizedLayer.OnItemGestureListener<MarkerInterface> , CalcThreadInterface, FileBrowserInterface, LongPressInterface , OBDSensorInterface {

    TextView widget_small_1_val;

    ConstraintLayout waypointbody;

    TextView Waypoint1Text;
    TextView Waypoint1MissingText;
    TextView Waypoint1MissingTextUnit;
    ImageView Waypoint1Icon;
    ProgressView Waypoint1ProgressBar;
    ConstraintLayout Waypoint1;

    TextView Waypoint2Text;
    TextView Waypoint2MissingText;
    TextView Waypoint2MissingTextUnit;
    ImageView Waypoint2Icon;
    ProgressView Waypoint2ProgressBar;
    ConstraintLayout Waypoint2;

    boolean ShowWaypoint1  = true;
    boolean ShowWaypoint2  = true;

    private  GPXFileManager GpxFileManager = null;


    /**
     * This is static, so the unit choice is shared by every instance of this fragment.
     */
    public static boolean usemiles = false;
    boolean usefahrenheit  = false;

    private boolean calcFuel = false;


    @Override
    public void NextWaypointData(WayPoint Waypoint1_, double Waypoint1_MissingDistance, double Waypoint1_Total, WayPoint Waypoint2_, double Waypoint2_MissingDistance, double Waypoint2_Total, double WaypointTotalProgress) {
        // Nothing is drawn until both waypoint panels are bound.
        if(Waypoint1!=null && Waypoint2!=null)
        {

            if(ShowWaypoint1 && Waypoint1_!=null)
            {
                // The slide-in only plays when the panel is not already visible, so regular
                // updates do not replay it.
                if(Waypoint1.getVisibility()!=View.VISIBLE)
                {
                    YoYo.with(Techniques.SlideInLeft).duration(250).repeat(0).playOn(Waypoint1);
                    Waypoint1.setVisibility(View.VISIBLE);
                }

                // Double spaces are removed first and underscores then become spaces, so
                // "Gas_Stop" displays as "Gas Stop".
                Waypoint1Text.setText(Waypoint1_.mName.replace("  ","").replace("_"," "));

                String Q="m";
                String D="";
                int V = 0 ;
                if(usemiles)
                {
                    // Meters are converted to whole miles, truncated. If that is under one mile,
                    // the value is shown in feet. For example, 1200 m gives 0.74 mi, so "3937 ft"
                    // is shown, while 2000 m shows "1 Mi".
                    V=(int)((Waypoint1_MissingDistance/1000)*0.621371192);
                    if(V<1)
                    {
                        V=(int)(Waypoint1_MissingDistance*3.2808399);
                        Q="ft";
                        D=""+V;
                    }
                    else
                    {
                        D=""+V;
                        Q="Mi";
                    }
                }
                else
                {
                    // In metric, values under 1000 m are shown in meters. Larger values are
                    // truncated to whole kilometers, so 1500 m shows "1 Km".
                    if(Waypoint1_MissingDistance<1000)
                    {
                        V=(int)Waypoint1_MissingDistance;
                        Q="m";
                        D=""+V;
                    }
                    else
                    {
                        V=(int)(Waypoint1_MissingDistance/1000);
                        Q="Km";
                        D=""+V;
                    }
                }

                Waypoint1MissingText.setText(D);
                Waypoint1MissingTextUnit.setText(Q);
                // Each bar uses its own waypoint's total as the maximum, but both bars take the
                // same overall progress value.
                Waypoint1ProgressBar.setMax((float) (Waypoint1_Total));
                Waypoint1ProgressBar.setProgress((float) WaypointTotalProgress);
                String iconId = "default";
                // A null or empty symbol falls back to the "default" icon.
                if(Waypoint1_.mSym!=null && !Waypoint1_.mSym.equals(""))
                {
                    iconId = Waypoint1_.mSym;
                }
                Waypoint1Icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(), GPXTools.ReturnDrawableWaypoint(iconId)));

            }
            else
            {
                // INVISIBLE keeps the panel's layout space, unlike GONE.
                if(Waypoint1.getVisibility()!=View.INVISIBLE)
                {
                    YoYo.with(Techniques.SlideOutLeft).duration(250).repeat(0).playOn(Waypoint1);
                    // Hiding waits 300 ms so the 250 ms slide-out can finish before the panel
                    // vanishes.
                    new Handler(Looper.getMainLooper())
                            .postDelayed(() -> {

                                // This is checked again because the view field may no longer be
                                // set when the delayed task runs.
                                if(Waypoint1!=null) {
                                    Waypoint1.setVisibility(View.INVISIBLE);
                                }

                            }, 300);
                }
            }

            if(ShowWaypoint2 && Waypoint2_!=null)
            {
                if(Waypoint2.getVisibility()!=View.VISIBLE)
                {
                    YoYo.with(Techniques.SlideInLeft).duration(250).repeat(0).playOn(Waypoint2);
                    Waypoint2.setVisibility(View.VISIBLE);
                }

                Waypoint2Text.setText(Waypoint2_.mName.replace("  ","").replace("_"," "));

                String Q="m";
                String D="";
                int V =0;
                if(usemiles)
                {
                    V=(int)((Waypoint2_MissingDistance/1000)*0.621371192);
                    if(V<1)
                    {
                        V=(int)(Waypoint2_MissingDistance*3.2808399);
                        Q="ft";
                        D=""+V;
                    }
                    else
                    {
                        D=""+V;
                        Q="Mi";
                    }
                }
                else
                {
                    if(Waypoint2_MissingDistance<1000)
                    {
                        V=(int)Waypoint2_MissingDistance;
                        Q="m";
                        D=""+V;
                    }
                    else
                    {
                        V=(int)(Waypoint2_MissingDistance/1000);
                        Q="Km";
                        D=""+V;
                    }
                }

                Waypoint2MissingText.setText(D);
                Waypoint2MissingTextUnit.setText(Q);
                Waypoint2ProgressBar.setMax((float) (Waypoint2_Total));
                Waypoint2ProgressBar.setProgress((float) WaypointTotalProgress);
                String iconId = "default";
                if(Waypoint2_.mSym!=null && !Waypoint2_.mSym.equals(""))
                {
                    iconId = Waypoint2_.mSym;
                }
                Waypoint2Icon.setImageDrawable(AppCompatResources.getDrawable(requireContext(),GPXTools.ReturnDrawableWaypoint(iconId)));

            }
            else
            {
                if(Waypoint2.getVisibility()!=View.INVISIBLE)
                {
                    YoYo.with(Techniques.SlideOutLeft).duration(250).repeat(0).playOn(Waypoint2);
                    new Handler(Looper.getMainLooper())
                            .postDelayed(() -> {

                                if(Waypoint2!=null)
                                {
                                    Waypoint2.setVisibility(View.INVISIBLE);
                                }


                            }, 300);
                }
            }
        }
    }

    @Override
    public void LoadGPXFile(File GpxFile) {

        // The target is the app's external files GPX/Imported folder plus the source file name,
        // which is the text after the last "/".
        String FileTarget = requireActivity().getExternalFilesDir(null) + "/GPX/Imported/" + GpxFile.getPath().substring(GpxFile.getPath().lastIndexOf("/") + 1);

        // Any loaded GPX entry with the same target path is removed first, so re-importing a file
        // replaces it instead of adding a duplicate.
        if(GpxFileManager!=null && GpxFileManager.GPXFiles!=null)
        {
            for(int i =0;i<GpxFileManager.GPXFiles.size();i++)
            {
                if(GpxFileManager.GPXFiles.get(i).FilePath.equals(FileTarget))
                {
                    GpxFileManager.RemoveGPX(GpxFileManager,GpxFileManager.GPXFiles.get(i),false);
                }
            }
        }

        // A file that is already inside the import folder is loaded in place. Any other file is
        // first copied there, and copyFile loads the copy.
        if(GpxFile.getPath().contains("/GPX/Imported/"))
        {
            LoadGPX(GpxFile.getPath(),false,true);
        }
        else
        {
            copyFile(GpxFile.getPath(),FileTarget);
        }



    }


    @Override
    public void ViewLocation(EntityLocations Location) {
        // Nothing happens until the shared map view and its map exist.
        if(MapInstance.getInstance()!=null && MapInstance.getInstance().mapView!=null && MapInstance.getInstance().mapView.map()!=null)
        {

            // A location not normally shown on the map gets a temporary marker. The pending flag
            // lets RestorePreviousLocationMode remove it later.
            if(!Location.getShowOnMap())
            {
                pendingUserLocationIcon = true;

                // The GPX manager is created lazily on first need. This method and the two below
                // do so the same way.
                if(GpxFileManager==null)
                {
                    GpxFileManager = new GPXFileManager(this);
                }

                GpxFileManager.loadTempLocation(requireContext(),userLocationListener,Location);

            }

            // Follow mode is turned off and remembered, so following the device does not override
            // the camera move. RestorePreviousLocationMode puts it back.
            if(MapInstance.getInstance().FollowLocationState!=0)
            {
                MapInstance.getInstance().pendingFollowLocation = true;
                MapInstance.getInstance().prevFollowLocationState = MapInstance.getInstance().FollowLocationState;
                SetLocationState(0);
            }

            MapPosition Position = MapInstance.getInstance().mapView.map().getMapPosition();
            // The camera moves north-up and flat at zoom 17 over 1500 ms.
            Position.setBearing(0);
            Position.setTilt(0f);
            Position.setZoom(17d);
            Position.setPosition(new GeoPoint(Location.getLatitude(),Location.getLongitude()));
            MapInstance.getInstance().mapView.map().animator().animateTo(1500,Position);

            getFileBrowser().LocationShow(Location);

        }

    }

    @Override
    public void ReloadUserLocation() {

        if(GpxFileManager==null)
        {
            GpxFileManager = new GPXFileManager(this);
        }


        GpxFileManager.loadUserLocation(requireActivity(),waypointbody, userLocationListener);
    }


    private boolean pendingUserLocationIcon = false;

    @Override
    public void RestorePreviousLocationMode()
    {

        if(pendingUserLocationIcon)
        {
            pendingUserLocationIcon = false;
            if(GpxFileManager==null)
            {
                GpxFileManager = new GPXFileManager(this);
            }

            GpxFileManager.removePendingLocation();


        }

        // The saved follow state is restored even when ViewLocation never changed it.
        SetLocationState(MapInstance.getInstance().prevFollowLocationState);
    }



    private void copyFile(String FileOrigin,String Target) {
        try {
            InputStream in = new FileInputStream(FileOrigin);
            OutputStream out = new FileOutputStream(Target);

            // The file is copied in 1 KB chunks. It is loaded only if the target exists after
            // writing. Any exception is logged and nothing is loaded.
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();

            // write the output file
            out.flush();
            out.close();

            File File = new File(Target);
            if(File.exists())
            {
                LoadGPX(File.getPath(),false,true);
            }


        }  catch (Exception e) {
            Log.e("tag", e.getMessage());
        }
    }

    int Widget1ID = 1;
    int Widget2ID = 0;
    int Widget3ID = 0;
    int Widget4ID = 0;
    TextView widget_small_2_val;
    TextView widget_small_3_val;
    TextView widget_small_4_val;


    int CurrSpeed = 0;

    private List<EntityObdErrors> ignoredDtcErrors;


    /**
     * These are the default gear ratio values that the Speed/RPM quotient is compared against, one
     * per gear.
     */
    private int numberOfGears = 6;
    private double firstRatio = 142.857;
    private double secondRatio = 99.337;
    private double thirdRatio = 73.891;
    private double fourthRatio = 59.760;
    private double fifthRatio = 52.447;
    private double sixthRatio = 48.231;

    private boolean speedFromGPS = true;


    private int obdSpeed = 0;

    @Override
    public void updateRPM(int RPM) {
        // Each widget ID selects a value. 1 is speed, 5 is liquid temperature, 6 is voltage, 7 is
        // the trouble-code count, 8 is RPM, 9 is fuel and 10 is gear. Only the first of the four
        // slots holding the ID is written. The final else can assume slot 4, because the
        // surrounding check guarantees some slot holds it.
        if(Widget1ID==8 || Widget2ID==8 || Widget3ID==8 || Widget4ID==8)
        {
            // Only the first slot's view is null-checked. The four value views are expected to be
            // bound together.
            if(widget_small_1_val!=null) {
                if (Widget1ID == 8) {
                    widget_small_1_val.setText("" + RPM);
                } else if (Widget2ID == 8) {
                    widget_small_2_val.setText("" + RPM);
                } else if (Widget3ID == 8) {
                    widget_small_3_val.setText("" + RPM);

                } else {
                    widget_small_4_val.setText("" + RPM);
                }
            }
        }

        if(Widget1ID==10 || Widget2ID==10 || Widget3ID==10 || Widget4ID==10)
        {
            if(widget_small_1_val!=null)
            {


                // Speed comes from GPS or from the last OBD value, depending on speedFromGPS. With
                // a zero value on either side, the slot shows "-".
                int Speed = speedFromGPS?CurrSpeed:obdSpeed;

                if (RPM > 0 && Speed > 0) {

                    if (previousRotation != -1) {


                        boolean Running = true;
                        boolean AccelerationPedal = false;
                        boolean bigGap = false;
                        boolean increasing = true;


                        // An upward jump counts from 100 rpm, but a drop must exceed 100. A drop
                        // of exactly 100 rpm, or an equal reading, still counts as steady.
                        if (RPM > previousRotation) {
                            int diff = RPM - previousRotation;
                            if (diff >= 100) {
                                Running = false;
                                bigGap = true;
                                AccelerationPedal = true;
                                prevRpmSample1 = -1;
                                prevRpmSample2 = -2;
                            }
                            increasing = true;
                        } else if (RPM < previousRotation) {
                            int diff = previousRotation - RPM;
                            if (diff > 100) {
                                Running = false;
                                AccelerationPedal = false;
                                prevRpmSample1 = -1;
                                prevRpmSample2 = -2;
                                increasing = false;
                            }
                        }





                        // While readings stay steady, the first two are stored as samples and the
                        // third is compared with their average.
                        if(Running && increasing)
                        {
                            if(prevRpmSample1==-1)
                            {
                                prevRpmSample1 = RPM;
                            }
                            else
                            {
                                if(prevRpmSample2==-1)
                                {
                                    prevRpmSample2 = RPM;
                                }
                                else
                                {

                                    // The samples are doubles, so the average keeps its fraction.
                                    // For example, samples 2000 and 2100 give 2050. A reading of
                                    // 2200 differs by 150, which is under 250 and triggers a gear
                                    // estimate. A reading of 2400 differs by 350, which empties
                                    // the slots instead.
                                    double total = (prevRpmSample1+prevRpmSample2)/2;


                                    double diff = 0;

                                    if(total > RPM)
                                    {
                                        AccelerationPedal = false;
                                        diff = total-RPM;
                                    }
                                    else  if(total < RPM)
                                    {
                                        AccelerationPedal = true;
                                        diff = RPM-total;
                                    }

                                    if(diff<250)
                                    {
                                        bigGap = true;
                                    }
                                    else
                                    {
                                        prevRpmSample1 = -1;
                                        prevRpmSample2 = -2;
                                    }


                                }
                            }

                        }



                        // The gear is computed after a jump of 100 rpm or more upward, or after a
                        // steady run whose third reading is within 250 rpm of the two-sample
                        // average. Both sample slots are then emptied so the next estimate starts
                        // over.
                        if(AccelerationPedal || bigGap)
                        {
                            prevRpmSample1 = -1;
                            prevRpmSample2 = -1;

                            // Speed is divided by RPM as doubles, so an integer speed under the
                            // RPM never truncates to zero. Both are above zero here, so there is
                            // no division by zero.
                            double gearRatio = (double)Speed / (double)RPM ;

                            int Gear = 0;
                            double error = 0;

                            double MarginError = 0.003;

                            boolean GearTrobleshooting = false;

                            if(gearRatio > firstRatio)
                            {
                                error = (gearRatio - firstRatio);
                            }
                            else if(gearRatio < firstRatio)
                            {
                                error = (firstRatio - gearRatio);
                            }

                            // A gear matches when the ratio lies within 0.003 of its stored value.
                            // Gears are tried from first to sixth and the first match wins. If
                            // none matches, the widget keeps its last text.
                            if(error<MarginError)
                            {
                                GearTrobleshooting = true;
                                Gear = 1;
                                if (GearTrobleshooting) {
                                    if (Widget1ID == 10) {
                                        widget_small_1_val.setText("" + Gear);
                                    } else if (Widget2ID == 10) {
                                        widget_small_2_val.setText("" + Gear);
                                    } else if (Widget3ID == 10) {
                                        widget_small_3_val.setText("" + Gear);

                                    } else {
                                        widget_small_4_val.setText("" + Gear);
                                    }
                                }

                            }
                            else
                            {
                                error = 0;
                                if(gearRatio > secondRatio)
                                {
                                    error = (gearRatio - secondRatio);
                                }
                                else if(gearRatio < secondRatio)
                                {
                                    error = (secondRatio - gearRatio);
                                }

                                if(error<MarginError)
                                {
                                    GearTrobleshooting = true;
                                    Gear = 2;
                                    if (GearTrobleshooting) {
                                        if (Widget1ID == 10) {
                                            widget_small_1_val.setText("" + Gear);
                                        } else if (Widget2ID == 10) {
                                            widget_small_2_val.setText("" + Gear);
                                        } else if (Widget3ID == 10) {
                                            widget_small_3_val.setText("" + Gear);

                                        } else {
                                            widget_small_4_val.setText("" + Gear);
                                        }
                                    }

                                }
                                else
                                {
                                    error = 0;
                                    if (gearRatio > thirdRatio) {
                                        error = (gearRatio - thirdRatio);
                                    } else if (gearRatio < thirdRatio) {
                                        error = (thirdRatio - gearRatio);
                                    }

                                    if (error < MarginError) {
                                        GearTrobleshooting = true;
                                        Gear = 3;
                                        if (GearTrobleshooting) {
                                            if (Widget1ID == 10) {
                                                widget_small_1_val.setText("" + Gear);
                                            } else if (Widget2ID == 10) {
                                                widget_small_2_val.setText("" + Gear);
                                            } else if (Widget3ID == 10) {
                                                widget_small_3_val.setText("" + Gear);

                                            } else {
                                                widget_small_4_val.setText("" + Gear);
                                            }
                                        }

                                    } else {
                                        error = 0;
                                        if (gearRatio > fourthRatio) {
                                            error = (gearRatio - fourthRatio);
                                        } else if (gearRatio < fourthRatio) {
                                            error = (fourthRatio - gearRatio);
                                        }

                                        if (error < MarginError) {
                                            GearTrobleshooting = true;
                                            Gear = 4;
                                            if (GearTrobleshooting) {
                                                if (Widget1ID == 10) {
                                                    widget_small_1_val.setText("" + Gear);
                                                } else if (Widget2ID == 10) {
                                                    widget_small_2_val.setText("" + Gear);
                                                } else if (Widget3ID == 10) {
                                                    widget_small_3_val.setText("" + Gear);

                                                } else {
                                                    widget_small_4_val.setText("" + Gear);
                                                }
                                            }

                                        } else {
                                            error = 0;
                                            if (gearRatio > fifthRatio) {
                                                error = (gearRatio - fifthRatio);
                                            } else if (gearRatio < fifthRatio) {
                                                error = (fifthRatio - gearRatio);
                                            }

                                            if (error < MarginError) {
                                                GearTrobleshooting = true;
                                                Gear = 5;
                                                if (GearTrobleshooting) {
                                                    if (Widget1ID == 10) {
                                                        widget_small_1_val.setText("" + Gear);
                                                    } else if (Widget2ID == 10) {
                                                        widget_small_2_val.setText("" + Gear);
                                                    } else if (Widget3ID == 10) {
                                                        widget_small_3_val.setText("" + Gear);

                                                    } else {
                                                        widget_small_4_val.setText("" + Gear);
                                                    }
                                                }

                                            } else {
                                                // The sixth ratio is tested only when numberOfGears
                                                // is above 5, so a five-speed setting can never
                                                // report gear 6.
                                                if (numberOfGears > 5) {
                                                    error = 0;
                                                    if (gearRatio > sixthRatio) {
                                                        error = (gearRatio - sixthRatio);
                                                    } else if (gearRatio < sixthRatio) {
                                                        error = (sixthRatio - gearRatio);
                                                    }

                                                    if (error < MarginError) {
                                                        GearTrobleshooting = true;
                                                        Gear = 6;
                                                        if (GearTrobleshooting) {
                                                            if (Widget1ID == 10) {
                                                                widget_small_1_val.setText("" + Gear);
                                                            } else if (Widget2ID == 10) {
                                                                widget_small_2_val.setText("" + Gear);
                                                            } else if (Widget3ID == 10) {
                                                                widget_small_3_val.setText("" + Gear);

                                                            } else {
                                                                widget_small_4_val.setText("" + Gear);
                                                            }
                                                        }

                                                    }

                                                }
                                            }

                                        }

                                    }

                                }
                            }

                        }

                    }

                    // The previous reading is only updated while both RPM and speed are positive.
                    // A stop therefore keeps the last moving reading as the reference.
                    previousRotation = RPM;
                } else {

                    if(Widget1ID == 10)
                    {
                        widget_small_1_val.setText("-");
                    }else if(Widget2ID == 10)
                    {
                        widget_small_2_val.setText("-");
                    }else if(Widget3ID == 10)
                    {
                        widget_small_3_val.setText("-");
                    }else
                    {
                        widget_small_4_val.setText("-");
                    }

                }

            }
        }


    }


    /**
     * A value of -1 means there is no earlier RPM reading yet. The first positive reading only
     * stores itself and shows no gear.
     */
    private int previousRotation = -1;
    /**
     * A value of -1 marks an empty sample slot.
     */
    private double prevRpmSample1 = -1;
    private double prevRpmSample2 = -1;


    @Override
    public void updateLiquidTemperature(double temp) {
        if(Widget1ID==5 || Widget2ID==5 || Widget3ID==5 || Widget4ID==5)
        {
            if(widget_small_1_val!=null) {
                // The input is converted to Fahrenheit as C × 1.8 + 32 and truncated. For example,
                // 88 gives 190.
                int CurrentTemp = (int) temp;
                if (usefahrenheit) {
                    double fahrenheitNumber = temp * 1.8f + 32;

                    CurrentTemp = (int) fahrenheitNumber;
                }

                String s = "" + CurrentTemp;

                if (Widget1ID == 5) {
                    widget_small_1_val.setText(s);
                } else if (Widget2ID == 5) {
                    widget_small_2_val.setText(s);
                } else if (Widget3ID == 5) {
                    widget_small_3_val.setText(s);

                } else {
                    widget_small_4_val.setText(s);
                }
            }
        }
    }

    @Override
    public void updateVoltage(double voltage) {

        if(Widget1ID==6 || Widget2ID==6 || Widget3ID==6 || Widget4ID==6)
        {
            if(widget_small_1_val!=null)
            {

                double W = 0;

                // Voltage is clamped to 0–20 before display.
                if(voltage>20)
                {
                    W = 20;
                }
                else if(voltage<0)
                {
                    W = 0;
                }
                else
                {
                    W = voltage;
                }


                if(Widget1ID==6)
                {
                    // Locale.UK keeps "." as the decimal separator on any device locale. For
                    // example, 14.36 shows "14.4" and 25 shows "20.0".
                    widget_small_1_val.setText(String.format(Locale.UK, "%.1f",W));
                }else if(Widget2ID==6)
                {
                    widget_small_2_val.setText(String.format(Locale.UK, "%.1f",W));
                }else if(Widget3ID==6)
                {
                    widget_small_3_val.setText(String.format(Locale.UK, "%.1f",W));
                }else
                {
                    widget_small_4_val.setText(String.format(Locale.UK, "%.1f",W));
                }

            }

        }

    }

    @Override
    public void updateSpeed(int speed) {
        // The OBD speed is always stored for the gear estimate. It is only drawn when GPS is not
        // the speed source.
        obdSpeed = speed;

        if(!speedFromGPS)
        {
            if(Widget1ID==1 || Widget2ID==1 || Widget3ID==1 || Widget4ID==1)
            {
                if(widget_small_1_val!=null)
                {
                    int Sp = speed;

                    if(usemiles)
                    {
                        // Km/h is converted to mph and truncated, so 100 shows 62.
                        Sp = (int)(Sp*0.6213711922);
                    }

                    String s = ""+Sp;

                    if(Widget1ID==1)
                    {
                        widget_small_1_val.setText(s);
                    }else if(Widget2ID==1)
                    {
                        widget_small_2_val.setText(s);
                    }else if(Widget3ID==1)
                    {
                        widget_small_3_val.setText(s);
                    }else
                    {
                        widget_small_4_val.setText(s);
                    }

                }
            }
        }


    }

    @Override
    public void updateFuel(int fuelValue) {

        if(Widget1ID==9 || Widget2ID==9 || Widget3ID==9 || Widget4ID==9)
        {
            if(widget_small_1_val!=null)
            {
                // The OBD fuel percentage is shown only when calcFuel is off.
                if(!calcFuel)
                {
                    if(Widget1ID==9)
                    {
                        widget_small_1_val.setText(fuelValue+"%");
                    }else if(Widget2ID==9)
                    {
                        widget_small_2_val.setText(fuelValue+"%");
                    }else if(Widget3ID==9)
                    {
                        widget_small_3_val.setText(fuelValue+"%");
                    }else
                    {
                        widget_small_4_val.setText(fuelValue+"%");
                    }

                }

            }

        }

    }

    @Override
    public void updateTroubleCodeAmount(int ErrorNumber) {

        if(widget_small_1_val!=null)
        {
            // A zero or negative count shows "0".
            if(ErrorNumber>0)
            {
                // With an ignore list, the shown count is recomputed from the OBD service's
                // current codes. Each code that exactly matches no ignored entry is counted, and
                // repeated codes count each time. Without an ignore list, the reported number is
                // shown as is.
                if(ignoredDtcErrors!=null && !ignoredDtcErrors.isEmpty())
                {
                    int AmountOfErrors = 0;

                    for(String Error:MainActivity.getModules().getOBDServiceManager(requireContext()).getTroubleCodes())
                    {
                       boolean found = false;
                        for(EntityObdErrors IgnoredError:ignoredDtcErrors)
                        {
                            if(IgnoredError.getErrorToIgnore().equals(Error))
                            {
                                found = true;
                                break;
                            }
                        }

                        if(!found)
                        {
                            AmountOfErrors = AmountOfErrors + 1;
                        }

                    }


                    if(Widget1ID==7 || Widget2ID==7 || Widget3ID==7 || Widget4ID==7)
                    {
                        if(Widget1ID==7)
                        {
                            widget_small_1_val.setText(""+AmountOfErrors);
                        }else if(Widget2ID==7)
                        {
                            widget_small_2_val.setText(""+AmountOfErrors);
                        }else if(Widget3ID==7)
                        {
                            widget_small_3_val.setText(""+AmountOfErrors);
                        }else
                        {
                            widget_small_4_val.setText(""+AmountOfErrors);
                        }
                    }
                }
                else
                {
                    if(Widget1ID==7 || Widget2ID==7 || Widget3ID==7 || Widget4ID==7)
                    {
                        if(Widget1ID==7)
                        {
                            widget_small_1_val.setText(""+ErrorNumber);
                        }else if(Widget2ID==7)
                        {
                            widget_small_2_val.setText(""+ErrorNumber);
                        }else if(Widget3ID==7)
                        {
                            widget_small_3_val.setText(""+ErrorNumber);
                        }else
                        {
                            widget_small_4_val.setText(""+ErrorNumber);
                        }
                    }

                }

            }
            else
            {
                if(Widget1ID==7 || Widget2ID==7 || Widget3ID==7 || Widget4ID==7)
                {
                    if(Widget1ID==7)
                    {
                        widget_small_1_val.setText("0");
                    }else if(Widget2ID==7)
                    {
                        widget_small_2_val.setText("0");
                    }else if(Widget3ID==7)
                    {
                        widget_small_3_val.setText("0");
                    }else
                    {
                        widget_small_4_val.setText("0");
                    }
                }
            }
        }


    }


}
