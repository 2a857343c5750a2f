/*
 * Shows the current time, full date and weekday in a dashboard widget, refreshing all three every
 * second through a handler loop on the main looper. The host passes a column index and a start
 * size as arguments. A local broadcast with action WIDGETRECEIVER can later resize the widget
 * whose column index matches, or drive its resume and pause. onResume reads the 24-hour preference
 * and starts the loop, and onPause cancels it; the broadcast receiver is registered in onCreate
 * and unregistered in onDestroy.
 */
package com.renvaren.dmd2launcher.Dashboard.WidgetFragments;

import android.annotation.SuppressLint;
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
import com.renvaren.dmd2launcher.MainActivity;
import com.renvaren.dmd2launcher.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ClockWidget extends Fragment {

    /**
     * Inflated once and reused, so later onCreateView calls return the same view with its children
     * already bound.
     */
    View LayoutView=null;
    BroadcastReceiver WidgetReceiver=null;

    /**
     * Compared with element 0 of a broadcast's COLUMN_INDEX_ID list to decide whether a resize is
     * meant for this widget.
     */
    int WidgetColumIndex=0;
    /**
     * Stays 3 if setArguments is never called; a Bundle without WIDGET_STARTSIZE gives 0 from
     * getInt, which onCreateView treats like 1.
     */
    int InitialSize=3;
    boolean tfourclock=false;

    TextView clock_val;
    TextView date_val;
    TextView dayof_week;

    ConstraintLayout bottom;
    ConstraintLayout center;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Only the first call binds views and applies the start size; a cached view keeps whatever
        // visibility was set earlier or by a broadcast.
        if (LayoutView==null) {

            LayoutView = inflater.inflate(R.layout.dashboard_widget_clock, container, false);

            center=LayoutView.findViewById(R.id.center);
            bottom=LayoutView.findViewById(R.id.bottom);
            clock_val = LayoutView.findViewById(R.id.clock_val);
            date_val = LayoutView.findViewById(R.id.date);
            dayof_week = LayoutView.findViewById(R.id.dayof_week);

            // Any value other than 3 or 2, such as 0 from a missing argument, falls through to
            // size 1.
            if (InitialSize==3)
            {
                SetSize(3);
            }
            else if (InitialSize==2)
            {
                SetSize(2);
            }
            else
            {
                SetSize(1);
            }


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

                                // The list carries the target column index and then the new size.
                                // For example, [2, 1] resizes only the widget in column 2 to size
                                // 1. It must hold at least two elements.
                                ArrayList<Integer> Data= intent.getIntegerArrayListExtra("COLUMN_INDEX_ID");
                                if (Data!=null)
                                {
                                    if (Data.get(0)==WidgetColumIndex)
                                    {
                                        //This Intent was launched for This Widget
                                        SetSize(Data.get(1));
                                    }
                                }

                                // One broadcast may carry both a resize and a state; the resize is
                                // applied first.
                                String state=intent.getStringExtra("STATE");
                                if (state!=null)
                                {
                                    // The lifecycle methods are called directly, so the clock loop
                                    // follows the host's RESUME and PAUSE commands as well as the
                                    // fragment's own lifecycle.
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

            // Re-read on every resume, so a changed 24-hour setting shows the next time the widget
            // resumes. The stop flag is cleared before the first tick so that tick re-posts
            // itself.
            tfourclock = PreferencesInstance.getInstance().getPreferences(requireActivity()).getBoolean("24h_clock",false);
            StopTimers=false;;
            OneSecActions();

        }
    }

    @Override
    public void setArguments(@Nullable Bundle args) {
        super.setArguments(args);
        if (args!=null) {
            WidgetColumIndex = args.getInt("WIDGET_COLUMN_INDEX");
            InitialSize = args.getInt("WIDGET_STARTSIZE");
        }
    }

    /**
     * Sizes apply only in landscape: 3 hides both the center and bottom sections, 2 hides only the
     * bottom, and any other value shows both. In portrait both are always visible. Needs center
     * and bottom, which onCreateView binds first.
     */
    private void SetSize(int Size)
    {
        if (!MainActivity.PortraitMode) {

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
        else
        {
            center.setVisibility(View.VISIBLE);
            bottom.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Bound to the main looper so each posted tick can update the TextViews.
     */
    private final Handler OneSecHandler=new Handler(Looper.getMainLooper());
    private final Runnable OneSecTimer = this::OneSecActions;
    /**
     * Read at the end of each tick; once true, the tick does not schedule another.
     */
    boolean StopTimers=false;

    /**
     * Each tick updates the three labels and re-posts itself 1000 ms later, which forms the
     * refresh loop; new formatters are built on every tick. If the views are not bound yet, the
     * labels are skipped but the loop still continues. The time uses Locale.UK: 14:05 renders as
     * 14:05 in 24-hour mode, and otherwise as 02:05 followed by the afternoon marker.
     */
    private void OneSecActions()
    {
        if (clock_val!=null)
        {
            Date date = new Date();
            SimpleDateFormat clock_format;
            if (tfourclock)
            {
                clock_format = new SimpleDateFormat("HH:mm", Locale.UK);
            }
            else
            {
                clock_format = new SimpleDateFormat("hh:mm a", Locale.UK);
            }
            String date_Fromated = clock_format.format(date);

            clock_val.setText(date_Fromated);

            // Uses the device locale: the day is unpadded, followed by the full month name and a
            // four-digit year.
            @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy",Locale.getDefault());
            String formattedDate = sdf.format(new Date());

            date_val.setText(formattedDate);

            @SuppressLint("SimpleDateFormat") SimpleDateFormat week = new SimpleDateFormat("EEEE",Locale.getDefault());
            String today = week.format(new Date());

            dayof_week.setText(today);
        }

        if (!StopTimers)
        {
            OneSecHandler.postDelayed(OneSecTimer,1000);
        }

    }

    @Override
    public void onPause() {

        if (LayoutView!=null && LayoutView.getContext()!=null) {

            // Both steps are needed: removeCallbacks drops the pending tick, and the flag stops
            // any tick that still runs from posting another.
            StopTimers=true;
            OneSecHandler.removeCallbacks(OneSecTimer);
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        try {
            // Pairs with the registration in onCreate. Failures, such as requireActivity throwing
            // when no activity is attached, are only logged.
            LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(WidgetReceiver);
        }catch (Exception e)
        {
            Log.v("DMD",e.toString());
        }
        super.onDestroy();
    }

}
