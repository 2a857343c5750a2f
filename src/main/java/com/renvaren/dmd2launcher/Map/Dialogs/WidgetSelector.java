/*
 * Shows a list of twelve icon and label rows, starting with an empty choice, that slides in from
 * the left, and reports the picked row back through WidgetSelectorInterface. OpenWidgetSelector
 * inflates the layout into the given parent, remembers which widget slot is being edited, fills
 * the list through WidgetSelectorAdaptor and starts the slide-in. Picking a row or calling
 * CloseBox slides the box out and detaches the view 350 ms later. Only a pick calls ApplyWidget,
 * passing the stored slot and the row position.
 */
package com.renvaren.dmd2launcher.Map.Dialogs;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.renvaren.dmd2launcher.MainActivity;
import com.renvaren.dmd2launcher.Map.Adapters.WidgetSelectorAdaptor;
import com.renvaren.dmd2launcher.Map.Interfaces.WidgetSelectorInterface;
import com.renvaren.dmd2launcher.R;

import java.util.ArrayList;

public class WidgetSelector {

    //CLASS INTERFACE
    private final WidgetSelectorInterface SetWidget;
    /**
     * Slot value from OpenWidgetSelector, handed back unchanged to ApplyWidget.
     */
    int WidgetEdit;

    public ConstraintLayout WidgetSelectorBox;


    public WidgetSelector(WidgetSelectorInterface SetWidget)
    {
        this.SetWidget = SetWidget;
    }

    private AbsListView gpx_file_tracks_list;

    /**
     * Root of the inflated layout; set back to null once it is removed, so the delayed removal
     * runs at most once per opening.
     */
    public View InflatedView = null;

    /**
     * Slides the box out without applying anything; does nothing if the selector was never opened.
     */
    public void CloseBox()
    {
        if(WidgetSelectorBox != null){
            YoYo.with(Techniques.SlideOutLeft)
                    .duration(300)
                    .repeat(0)
                    .playOn(WidgetSelectorBox);

            Handler handler = new Handler(Looper.getMainLooper());
            // Waits 350 ms so the 300 ms slide-out can finish first; the null check stops a second
            // removal if both CloseBox and a row click were triggered.
            handler.postDelayed(() -> {
                if (InflatedView != null){
                    ((ViewGroup)InflatedView.getParent()).removeView(InflatedView);
                    InflatedView = null;
                }
            }, 350);
        }
    }

    public void OpenWidgetSelector(Activity activity,ViewGroup DestinationView,int widget)
    {

        LayoutInflater LInflater = activity.getLayoutInflater();
        InflatedView = LInflater.inflate(R.layout.map_widget_selector, DestinationView, false);
        DestinationView.addView(InflatedView);

        WidgetEdit = widget;

        WidgetSelectorBox = InflatedView.findViewById(R.id.WidgetSelectorBox);
        gpx_file_tracks_list = InflatedView.findViewById(R.id.GPXDetails_list);

        // Kept hidden until the list is filled and the slide-in starts.
        WidgetSelectorBox.setVisibility(View.GONE);

        // Icons and Content are parallel lists, so row i uses index i of each and position i goes
        // to ApplyWidget, making 0 the empty choice. Entries must be added in pairs and in the
        // same order.
        ArrayList<Drawable> Icons = new ArrayList<>();
        ArrayList<String> Content = new ArrayList<>();

        Icons.add(AppCompatResources.getDrawable(activity,R.drawable.ic_empty_small_widget));
        Content.add(activity.getResources().getString(R.string.no_widget_empty));

        Icons.add(AppCompatResources.getDrawable(activity,R.drawable.ic_speedo_small_widget));
        Content.add(activity.getResources().getString(R.string.speed_widget));

        Icons.add(AppCompatResources.getDrawable(activity,R.drawable.ic_altitude_small_widget));
        Content.add(activity.getResources().getString(R.string.altitude_widget));

        Icons.add(AppCompatResources.getDrawable(activity,R.drawable.ic_heading_small_widget));
        Content.add(activity.getResources().getString(R.string.heading_widget));

        Icons.add(AppCompatResources.getDrawable(activity,R.drawable.ic_trip_distance_small_widget));
        Content.add(activity.getResources().getString(R.string.trip_widget));

        Icons.add(AppCompatResources.getDrawable(activity,R.drawable.obd_temperature_small_widget));
        Content.add(activity.getResources().getString(R.string.obd_temperature_widget));

        Icons.add(AppCompatResources.getDrawable(activity,R.drawable.obd_battery_small_widget));
        Content.add(activity.getResources().getString(R.string.obd_bat_widget));

        Icons.add(AppCompatResources.getDrawable(activity,R.drawable.obd_error_small_widget));
        Content.add(activity.getResources().getString(R.string.obd_errors_widget));

        Icons.add(AppCompatResources.getDrawable(activity,R.drawable.obd_widget_icon_rpm));
        Content.add(activity.getResources().getString(R.string.obd_rpm_widget));

        Icons.add(AppCompatResources.getDrawable(activity,R.drawable.obd_widget_icon_fuel));
        Content.add(activity.getResources().getString(R.string.obd_fuel_widget));

        Icons.add(AppCompatResources.getDrawable(activity,R.drawable.obd_widget_icon_gear));
        Content.add(activity.getResources().getString(R.string.obd_gear_widget));

        Icons.add(AppCompatResources.getDrawable(activity,R.drawable.obd_widget_icon_o2_mix));
        Content.add(activity.getResources().getString(R.string.obd_afr_widget));


        getGPXTracksWP().setAdapter(new WidgetSelectorAdaptor(activity,R.layout.map_gpxfile_list_tracks,Icons,Content));
        getGPXTracksWP().setOnItemClickListener(this::onTrackClick);

        YoYo.with(Techniques.SlideInLeft)
                .duration(300)
                .repeat(0)
                .playOn(WidgetSelectorBox);
        WidgetSelectorBox.setVisibility(View.VISIBLE);

        // With isCarpeOn set, the list takes focus so controller keys can move through its rows.
        if(MainActivity.isCarpeOn) gpx_file_tracks_list.requestFocus();
    }


    private AbsListView getGPXTracksWP() {
        return gpx_file_tracks_list;
    }

    /**
     * ApplyWidget runs at once with the tapped position, while the view is only removed after the
     * 350 ms delay.
     */
    private void onTrackClick(AdapterView<?> parent, View view, int position, long id) {

        if(WidgetSelectorBox != null){
            YoYo.with(Techniques.SlideOutLeft)
                    .duration(300)
                    .repeat(0)
                    .playOn(WidgetSelectorBox);

            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> {
                if (InflatedView != null){
                    ((ViewGroup)InflatedView.getParent()).removeView(InflatedView);
                    InflatedView = null;
                }
            }, 350);
        }
        SetWidget.ApplyWidget(WidgetEdit,position);

    }



}
