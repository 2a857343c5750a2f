/*
 * Shows a compass heading in a dashboard widget by rotating the compass background image, fed from
 * two sources. Accelerometer and magnetometer readings give an azimuth, which a low-pass filter
 * smooths and magnetic declination corrects when a last location is known. Location fixes supply a
 * bearing of movement. Each location-driven rotation holds off sensor-driven ones for three
 * seconds, and both paths end in UpdateRotation, which animates along the shorter arc and sets the
 * degree label. Sensors and the location listener are attached in onResume and detached in
 * onPause, and a tap on the needle toggles a persisted simple style.
 */
package com.renvaren.dmd2launcher.Dashboard.WidgetFragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvaren.dmd2launcher.Global.Classes.PreferencesInstance;
import com.renvaren.dmd2launcher.Global.LocationManager.FusedLocationService;
import com.renvaren.dmd2launcher.Global.LocationManager.LocationInterface;
import com.renvaren.dmd2_utils.Filters.AngleLowPassFilter;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.renvaren.dmd2launcher.R;

public class CompassWidget extends Fragment {

    private SensorManager sensorManager;
    /**
     * A new listener is created and registered on each onResume; onPause unregisters the ones
     * created last.
     */
    SensorEventListener sensorEventListenerAccelrometer;
    SensorEventListener sensorEventListenerMagneticField;

    /**
     * Created together with the view, so its samples persist for as long as the cached layout
     * does.
     */
    AngleLowPassFilter compassFilter;
    View LayoutView=null;
    BroadcastReceiver WidgetReceiver=null;

    //store values from accelerometer
    private float[] floatGravity = new float[3];

    //store values from magnetic sensor
    private float[] floatGeoMagnetic = new float[3];

    //represent Orientation(angles) of the device
    private final float[] floatOrientation = new float[3];

    //rotation in matrix form
    private final float[] floatRotationMatrix = new float[16];

    /**
     * Filled by getRotationMatrix as its second output; only the rotation matrix is read
     * afterwards.
     */
    float []inclinationMatrix = new float[16];

    ImageView compass_back;
    ImageView needle;

    TextView degrees_text;

    /**
     * Angle of the last animation's end, in degrees. It is not wrapped into 0–360, so repeated
     * turns in one direction let it grow past 360, and each new animation still starts exactly
     * where the previous one ended.
     */
    float prev_image_rotation=0;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflated once; the filter and the style chosen here carry over when the view is
        // recreated.
        if (LayoutView==null) {
            LayoutView = inflater.inflate(R.layout.dashboard_widget_compass, container, false);

            needle=LayoutView.findViewById(R.id.needle);
            compass_back=LayoutView.findViewById(R.id.compass_back);
            degrees_text=LayoutView.findViewById(R.id.degrees);

            compassFilter = new AngleLowPassFilter();

            // The simple style hides the degree label and uses the plain background and needle
            // drawables. The stored value is written back unchanged.
            boolean simple=PreferencesInstance.getInstance().getPreferences(requireContext()).getBoolean("CompassSimple",false);

            if (simple)
            {
                simplemode=true;

                degrees_text.setVisibility(View.GONE);
                compass_back.setImageDrawable(((AppCompatResources.getDrawable(requireContext(), R.drawable.ic_compass_background))));
                needle.setImageDrawable((AppCompatResources.getDrawable(requireContext(), R.drawable.ic_needle)));
                needle.setScaleX(1.5f);
                needle.setScaleY(1.5f);
                PreferencesInstance.getInstance().getEditor(requireContext()).putBoolean("CompassSimple",true);
                PreferencesInstance.getInstance().getEditor(requireContext()).apply();
            }


            // A tap plays a zoom-out and a zoom-in on the needle. After 200 ms it flips
            // simplemode, swaps both drawables and the label's visibility, and stores the new
            // choice under CompassSimple so the next inflation starts in that style. Both branches
            // keep the needle at 1.5x scale.
            needle.setOnClickListener(view -> {
                YoYo.with(Techniques.ZoomOut)
                        .duration(100)
                        .repeat(0)
                        .playOn(needle);

                YoYo.with(Techniques.ZoomIn)
                        .duration(100)
                        .repeat(0)
                        .playOn(needle);

                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(()->{

                    if (simplemode) {
                        simplemode = false;
                        degrees_text.setVisibility(View.VISIBLE);
                        compass_back.setImageDrawable(((AppCompatResources.getDrawable(requireContext(), R.drawable.main_widgets_heading_backdraw))));
                        needle.setImageDrawable((AppCompatResources.getDrawable(requireContext(), R.drawable.main_widgets_heading_needle)));
                        needle.setScaleX(1.5f);
                        needle.setScaleY(1.5f);
                        PreferencesInstance.getInstance().getEditor(requireContext()).putBoolean("CompassSimple", false);
                        PreferencesInstance.getInstance().getEditor(requireContext()).apply();

                    } else {

                        simplemode = true;
                        degrees_text.setVisibility(View.GONE);
                        compass_back.setImageDrawable(((AppCompatResources.getDrawable(requireContext(), R.drawable.ic_compass_background))));
                        needle.setImageDrawable((AppCompatResources.getDrawable(requireContext(), R.drawable.ic_needle)));
                        needle.setScaleX(1.5f);
                        needle.setScaleY(1.5f);
                        PreferencesInstance.getInstance().getEditor(requireContext()).putBoolean("CompassSimple", true);
                        PreferencesInstance.getInstance().getEditor(requireContext()).apply();
                    }
                },200);
            });

        }

        return LayoutView;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (WidgetReceiver==null) {
            WidgetReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent!=null) {
                        String action = intent.getAction();
                        if (action!=null) {
                            if (action.equals("WIDGETRECEIVER")) {

                                // Only the STATE extra is read here. RESUME and PAUSE call the
                                // lifecycle methods directly, so sensors and location updates
                                // follow the host's commands.
                                String state=intent.getStringExtra("STATE");
                                if (state!=null)
                                {
                                    if (state.equals("RESUME"))
                                    {
                                        onResume();
                                    }else if (state.equals("PAUSE")){
                                        onPause();
                                    }

                                }
                            }
                        }
                    }
                }
            };
        }

        IntentFilter intentFilter = new IntentFilter("WIDGETRECEIVER");

        try {
            LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(WidgetReceiver, intentFilter);
        }catch (Exception e)
        {
            Log.v("DMD",e.toString());
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        if (LayoutView!=null && LayoutView.getContext()!=null) {

            // Resets the view's own rotation property; the animated angle is tracked separately in
            // prev_image_rotation.
            if (compass_back != null) {
                compass_back.setRotation(0);
            }

            sensorManager = (SensorManager) requireActivity().getSystemService(Context.SENSOR_SERVICE);
            Sensor accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            Sensor magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

            // Keeps only the latest gravity vector; the heading itself is computed in the magnetic
            // listener.
            sensorEventListenerAccelrometer = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent sensorEvent) {
                    if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
                        floatGravity = sensorEvent.values;
                }
                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) { }
            };


            sensorEventListenerMagneticField = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent sensorEvent) {
                    if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                        floatGeoMagnetic = sensorEvent.values;

                        // floatGravity starts as zeros, so getRotationMatrix returns false, and
                        // nothing rotates, until an accelerometer reading has arrived.
                        if (floatGravity != null) {
                            boolean success = SensorManager.getRotationMatrix(floatRotationMatrix, inclinationMatrix, floatGravity, floatGeoMagnetic);
                            if (success) {
                                if (compass_back != null) {
                                    // Sensor headings are ignored for 3000 ms after each
                                    // location-driven rotation, so the two sources do not drive
                                    // the image at the same time. LastLocUpdate starts at 0, so
                                    // the sensors drive it from the start.
                                    if ((System.currentTimeMillis()-LastLocUpdate)>3000) {
                                        // Maps device Y onto world Z, so the azimuth is measured
                                        // for a device held upright rather than lying flat.
                                        SensorManager.remapCoordinateSystem(floatRotationMatrix,SensorManager.AXIS_X,SensorManager.AXIS_Z,floatRotationMatrix);
                                        SensorManager.getOrientation(floatRotationMatrix, floatOrientation);
                                        // Index 0 of getOrientation's output is the azimuth in
                                        // radians; the filter's average is then converted to
                                        // degrees.
                                        compassFilter.add(floatOrientation[0]);

                                        float headingAngle = (float) Math.toDegrees(compassFilter.average());

                                        if (FusedLocationService.LastPureLocation!=null) {
                                            // Declination at the last known position turns the
                                            // magnetic heading into a true-north heading. Without
                                            // a fix, the magnetic heading is used as it is.
                                            GeomagneticField current_geo_magnectic_field = new GeomagneticField((float) FusedLocationService.LastPureLocation.getLatitude(), (float) FusedLocationService.LastPureLocation.getLongitude(), (float) FusedLocationService.LastPureLocation.getAltitude(), System.currentTimeMillis());
                                            float geo_angle = current_geo_magnectic_field.getDeclination();
                                            headingAngle=headingAngle+geo_angle;
                                        }
                                        // Wraps the heading into 0–360: for example, -30 becomes
                                        // 330 and 370 becomes 10.
                                        headingAngle = (headingAngle + 360) % 360;
                                        // Negated so that the background turns against the
                                        // device's heading; sensor-driven rotations animate over
                                        // 250 ms.
                                        UpdateRotation(1,-headingAngle);
                                    }
                                }
                            }
                        }
                    }
                }
                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {}
            };

            sensorManager.registerListener(sensorEventListenerAccelrometer, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
            sensorManager.registerListener(sensorEventListenerMagneticField, magneticSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }


        // Created once and added again on every resume; onPause removes this same instance.
        if (locationInterface==null)
        {
            locationInterface = location -> {

                if (location!=null)
                {
                    // Fixes from the provider named dummyprovider are skipped completely and never
                    // become PrevLocation.
                    if (!location.getProvider().equals("dummyprovider"))
                    {
                        // The first real fix only seeds PrevLocation. A bearing is shown only when
                        // a later fix lies at least FusedLocationService.minDistance metres from
                        // the previous fix.
                        if (location!=PrevLocation)
                        {
                            if (PrevLocation!=null)
                            {
                                if (PrevLocation.distanceTo(location)>=FusedLocationService.minDistance)
                                {
                                    if (degrees_text!=null)
                                    {
                                        degrees_text.setText(""+(int)location.getBearing());

                                        if (compass_back!=null)
                                        {
                                            LastLocUpdate= System.currentTimeMillis();
                                            UpdateRotation(0,-location.getBearing());
                                        }
                                    }
                                }
                            }
                        }
                        // Updated even when the movement was too small, so distance is measured
                        // between consecutive fixes, not from the last one that rotated the
                        // compass. With a 5 m threshold, for example, steps of 3 m each never
                        // trigger a rotation.
                        PrevLocation=location;
                    }
                }
            };
        }

        FusedLocationService.AddLocationInterface(locationInterface);
    }

    /**
     * who selects the source: 0 means location and gets a 500 ms animation; any other value means
     * sensors and gets 250 ms. fillAfter keeps the image at its final angle. The label shows the
     * truncated negation of value, which is the heading the callers passed in before negating it.
     */
    private void UpdateRotation(int who,float value)
    {
        RotateAnimation rotation = null;
        // Take the shorter way round from the previous angle.
        float target = prev_image_rotation + ((((value - prev_image_rotation) % 360) + 540) % 360) - 180;
        // Worked example with previous angle 350 and value 10: (10-350)%360 = -340, plus 540 gives
        // 200, %360 stays 200, minus 180 gives 20. The target is therefore 370, and the image
        // turns 20° forward instead of 340° back.
        rotation = new RotateAnimation(prev_image_rotation, target, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        if (who==0) {
            rotation.setDuration(500);
        }else {
            rotation.setDuration(250);
        }
        rotation.setFillAfter(true);
        compass_back.startAnimation(rotation);
        prev_image_rotation=target;

        degrees_text.setText(""+(int)-value);

    }

    /**
     * Last non-dummy fix received; used only for the distance check.
     */
    Location PrevLocation=null;

    LocationInterface locationInterface=null;

    /**
     * Epoch milliseconds of the last location-driven rotation; read by the magnetic listener to
     * hold off sensor updates.
     */
    long LastLocUpdate=0;

    /**
     * Current style: set from the stored preference at inflation and flipped by a needle tap.
     */
    boolean simplemode=false;

    @Override
    public void onPause() {

        // Each sensor is unregistered in its own try block, so a failure on one does not skip the
        // other. The location listener is also removed, so no fixes arrive while the widget is
        // paused.
        if (LayoutView!=null && LayoutView.getContext()!=null) {

            try {
                if (sensorManager != null) {
                    sensorManager.unregisterListener(sensorEventListenerAccelrometer);
                }
            } catch (Exception e) {
                Log.v("DMD2", "Exception: "+e.toString());
            }

            try {
                if (sensorManager != null) {
                    sensorManager.unregisterListener(sensorEventListenerMagneticField);
                }
            } catch (Exception e) {
                Log.v("DMD2", "Exception: "+e.toString());
            }

            if (locationInterface!=null)
            {
                FusedLocationService.RemoveLocationInterface(locationInterface);
            }

        }

        super.onPause();
    }


    @Override
    public void onDestroy() {
        try {
            // Pairs with the registration in onCreate; failures are only logged.
            LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(WidgetReceiver);
        }catch (Exception e)
        {
            Log.v("DMD",e.toString());
        }
        super.onDestroy();
    }
}
