/*
 * Shows live trip figures from FusedLocationService's static fields in a dashboard widget
 * fragment: distance, average speed, and total, moving and stopped time. onCreateView inflates the
 * layout once and applies the start size. onResume picks km or miles from the "mph" preference and
 * starts OneSecActions, which refreshes every text view and reposts itself each second until
 * onPause sets StopTimers and removes the pending callback. A local broadcast receiver, registered
 * in onCreate and unregistered in onDestroy, lets the sender resize this widget by column index
 * and run its resume or pause logic.
 */
package com.renvaren.dmd2launcher.Dashboard.WidgetFragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvaren.dmd2launcher.Global.Classes.PreferencesInstance;
import com.renvaren.dmd2launcher.Global.LocationManager.FusedLocationService;
import com.renvaren.dmd2launcher.R;

import java.util.ArrayList;
import java.util.Locale;

public class TripInfoWidget extends Fragment {

    /**
     * Kept across view re-creation: onCreateView inflates only while this is null and otherwise
     * returns the same view with the same child references.
     */
    View LayoutView = null;
    BroadcastReceiver WidgetReceiver = null;

    /**
     * Column slot this widget answers to in resize broadcasts, taken from WIDGET_COLUMN_INDEX.
     */
    int WidgetColumIndex = 0;
    /**
     * Start size from WIDGET_STARTSIZE; it stays 3 only if setArguments never runs with a bundle,
     * since a missing key there reads as 0.
     */
    int InitialSize = 3;

    ConstraintLayout center, bottom;
    boolean usemiles = false;


    TextView trip_totaldistance_val, trip_totaldistance_unit_val;
    TextView trip_avgspeed_val, trip_avgspeed_unit_val;
    TextView trip_totaltime_val, trip_traveltime_val, trip_stoptime_val;


    /**
     * Handler and Runnable both run on the main looper, so OneSecActions may touch views directly;
     * the Runnable is held in one field so removeCallbacks can match the queued post.
     */
    private final Handler OneSecHandler = new Handler(Looper.getMainLooper());
    private final Runnable OneSecTimer = this::OneSecActions;
    /**
     * Set by onPause and cleared by onResume; OneSecActions checks it before posting the next
     * tick.
     */
    boolean StopTimers = false;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        if (LayoutView == null) {
             LayoutView = inflater.inflate(R.layout.dashboard_widget_trip, container, false);

            center = LayoutView.findViewById(R.id.center);
            bottom = LayoutView.findViewById(R.id.bottom);

            trip_totaldistance_unit_val = LayoutView.findViewById(R.id.trip_totaldistance_unit_val);
            trip_avgspeed_unit_val = LayoutView.findViewById(R.id.trip_avgspeed_unit_val);

            trip_totaldistance_val = LayoutView.findViewById(R.id.trip_totaldistance_val);
            trip_avgspeed_val = LayoutView.findViewById(R.id.trip_avgspeed_val);
            trip_totaltime_val = LayoutView.findViewById(R.id.trip_totaltime_val);
            trip_traveltime_val = LayoutView.findViewById(R.id.trip_traveltime_val);
            trip_stoptime_val = LayoutView.findViewById(R.id.trip_stoptime_val);

            // Any value other than 2 or 3, including the 0 from a missing argument, falls through
            // to size 1.
            if (InitialSize == 3) {
                SetSize(3);
            } else if (InitialSize == 2) {
                SetSize(2);
            } else {
                SetSize(1);
            }

        }
        return LayoutView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver object is built only once, but the register call below runs on every
        // onCreate.
        if (WidgetReceiver == null) {
            WidgetReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent != null) {
                        String action = intent.getAction();
                        if (action != null) {
                            if (action.equals("WIDGETRECEIVER")) {


                                ArrayList<Integer> IntA = intent.getIntegerArrayListExtra("COLUMN_INDEX_ID");  //Get COLUMN Index, the int refers to the column index NOT full widget index.
                                if (IntA != null) {
                                    // Element 0 is matched against this widget's column index and
                                    // element 1 is the new size, so resize broadcasts meant for
                                    // other columns are ignored.
                                    if (IntA.get(0) == WidgetColumIndex) {
                                        int Size = IntA.get(1);
                                        SetSize(Size);
                                    }
                                }

                                // Lets the sender run this fragment's resume or pause logic
                                // directly; any other STATE value does nothing.
                                String myUri = intent.getStringExtra("STATE");
                                if (myUri != null) {

                                    if (myUri.equals("RESUME")) {
                                        onResume();
                                    } else if (myUri.equals("PAUSE")) {
                                        onPause();
                                    }

                                }
                            }
                        }
                    }
                }


            };
        }
        IntentFilter filter = new IntentFilter("WIDGETRECEIVER");
        // Failures here, such as requireActivity throwing when the fragment is not attached, are
        // only logged, and the widget then gets no broadcast updates.
        try {
            LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(WidgetReceiver, filter);
        } catch (Exception ex) {
            Log.v("DMD", ex.toString());
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // These guards skip unit setup and the timer until onCreateView has built the views, so a
        // RESUME broadcast that arrives earlier does nothing.
        if (LayoutView == null) return;
        if (LayoutView.getContext() == null) return;
        if (trip_totaldistance_unit_val == null) return; //Not even initialized


        StopTimers = false;

        // Read on every resume, so a changed unit setting shows after the next resume.
        usemiles = PreferencesInstance.getInstance().getPreferences(requireActivity()).getBoolean("mph", false);

        if (usemiles) {
            trip_totaldistance_unit_val.setText(requireActivity().getResources().getString(R.string.mi));
            trip_avgspeed_unit_val.setText(requireActivity().getResources().getString(R.string.mph));
        } else {
            trip_totaldistance_unit_val.setText(requireActivity().getResources().getString(R.string.km));
            trip_avgspeed_unit_val.setText(requireActivity().getResources().getString(R.string.kmh));
        }


        // Runs one refresh now; OneSecActions then schedules each following one itself.
        OneSecActions();
    }


    /**
     * travel_distance is treated as kilometres and averagespeed as km/h, and both are converted
     * when usemiles is set. Example: 12.34 km becomes 12.34 × 0.621371192 ≈ 7.668, shown as "7.7",
     * and Locale.US keeps the dot as the decimal separator.
     */
    private void OneSecActions() {

        String Distance_Number;
        if (usemiles) {
            Distance_Number = String.format(Locale.US, "%.1f", FusedLocationService.travel_distance * 0.621371192);
        } else {
            Distance_Number = String.format(Locale.US, "%.1f", FusedLocationService.travel_distance);
        }
        trip_totaldistance_val.setText(Distance_Number);

        // The int cast truncates: in miles, 100 km/h gives 100 / 1.609344 ≈ 62.14, shown as 62.
        // Any result below 0 or above 400 is shown as 0.
        int avgspeed = (int) FusedLocationService.averagespeed;
        if (usemiles) avgspeed = (int) (FusedLocationService.averagespeed / 1.609344);
        if (avgspeed < 0 || avgspeed > 400) avgspeed = 0;
        String Speed_Val = "" + avgspeed;

        trip_avgspeed_val.setText(Speed_Val);

        // Times are whole seconds split into h:m:s. Example: 3725 gives 3725 / 3600 = 1 hour, 125
        // / 60 = 2 minutes and 3725 % 60 = 5 seconds, so "01:02:05"; hours are not wrapped at 24.
        long HOURS = FusedLocationService.travel_total_time / 3600;
        long MINUTES = (FusedLocationService.travel_total_time % 3600) / 60;
        long SECONDS = (FusedLocationService.travel_total_time % 60);
        String timeString = String.format(Locale.UK, "%02d:%02d:%02d", HOURS, MINUTES, SECONDS);
        trip_totaltime_val.setText(timeString);

        HOURS = FusedLocationService.travel_moving_time / 3600;
        MINUTES = (FusedLocationService.travel_moving_time % 3600) / 60;
        SECONDS = (FusedLocationService.travel_moving_time % 60);
        timeString = String.format(Locale.UK, "%02d:%02d:%02d", HOURS, MINUTES, SECONDS);
        trip_traveltime_val.setText(timeString);

        // Stopped time is total minus moving time, e.g. 3725 − 3000 = 725 seconds gives
        // "00:12:05".
        HOURS = (FusedLocationService.travel_total_time - FusedLocationService.travel_moving_time) / 3600;
        MINUTES = ((FusedLocationService.travel_total_time - FusedLocationService.travel_moving_time) % 3600) / 60;
        SECONDS = ((FusedLocationService.travel_total_time - FusedLocationService.travel_moving_time) % 60);
        timeString = String.format(Locale.UK, "%02d:%02d:%02d", HOURS, MINUTES, SECONDS);
        trip_stoptime_val.setText(timeString);


        // This self-posting makes the one-second loop; without it the figures would update only
        // once per resume.
        if (!StopTimers) {
            OneSecHandler.postDelayed(OneSecTimer, 1000);
        }
    }

    @Override
    public void onPause() {

        // Without views, onResume never started the loop, so there is nothing to stop.
        if (LayoutView != null && LayoutView.getContext() != null) {
            StopTimers = true;
            // Removing the queued post stops the loop at once; the flag keeps any refresh that
            // still runs from posting again.
            OneSecHandler.removeCallbacks(OneSecTimer);
        }
        super.onPause();

    }

    /**
     * Values are copied into fields and passed on to Fragment, so they come back on restore.
     * Missing keys read as 0.
     */
    @Override
    public void setArguments(@Nullable Bundle args) {
        super.setArguments(args);
        if (args != null) {
            WidgetColumIndex = args.getInt("WIDGET_COLUMN_INDEX");
            InitialSize = args.getInt("WIDGET_STARTSIZE");
        }
    }

    private void SetSize(int Size) {

        // Size 3 hides both the center and bottom rows, 2 hides only the bottom row, and any other
        // value shows both. center and bottom must already have been found by onCreateView.
        if (Size == 3) {
            center.setVisibility(View.GONE);
            bottom.setVisibility(View.GONE);
        } else if (Size == 2) {
            center.setVisibility(View.VISIBLE);
            bottom.setVisibility(View.GONE);
        } else {
            center.setVisibility(View.VISIBLE);
            bottom.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onDestroy() {
        try {
            // Pairs with the registration in onCreate; errors are only logged, and teardown
            // continues.
            LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(WidgetReceiver);
        } catch (Exception ex) {
            Log.v("DMD", ex.toString());
        }
        super.onDestroy();
    }


}
