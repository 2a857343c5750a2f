/*
 * Hosts an Android app widget that the user picks for a dashboard position, through the shared
 * SysWidgetInstance and its widget manager. The picked widget id is stored in preferences under
 * "SYSWIDGET_" plus the position. When no id is stored, the fragment asks the manager to let the
 * user choose one and then waits. Each onResume either loads the stored widget or, while waiting,
 * checks whether a choice has been saved yet.
 */
package com.renvaren.dmd2launcher.Dashboard.WidgetFragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvaren.dmd2launcher.Dashboard.Classes.SysWidgetInstance;
import com.renvaren.dmd2launcher.Global.Classes.PreferencesInstance;
import com.renvaren.dmd2launcher.R;

public class SystemWidget extends Fragment {
    ConstraintLayout center,bottom;
    View LayoutView = null;
    BroadcastReceiver WidgetReceiver = null;
    /**
     * Set from setArguments; only positions above 0 host a widget.
     */
    int WidgetPosition = 0;
    /**
     * Set while a pick is in progress, so onResume checks for a stored id instead of starting
     * another pick.
     */
    boolean WaitingForWidget = false;
    /**
     * Id of the widget already added to the body, which stops the same id from being added twice.
     */
    int LoadedWidget = 0;
    public SystemWidget() {}
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (LayoutView == null){
            LayoutView = inflater.inflate(R.layout.dashboard_widget_system, container, false);
            center = LayoutView.findViewById(R.id.center);
            bottom = LayoutView.findViewById(R.id.bottom);
            // Starts the shared widget manager on first use; later fragments reuse it.
            if(SysWidgetInstance.getInstance().WManager==null)SysWidgetInstance.getInstance().StartWidgetManager(requireActivity());
        }
        return LayoutView;

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(WidgetReceiver==null)WidgetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent!=null){
                    String action = intent.getAction();
                    if(action!=null && action.equals("WIDGETRECEIVER")){
                        String state = intent.getStringExtra("STATE");
                        if(state!=null){
                            if(state.equals("RESUME"))onResume();
                            else if(state.equals("PAUSE"))onPause();
                        }
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter("WIDGETRECEIVER");
        try {
            LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(WidgetReceiver, filter);
        }catch (Exception e){
            Log.v("DMD",e.toString());
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        if(LayoutView!=null && LayoutView.getContext()!=null) {
            if(!WaitingForWidget)StartWidgetLogic();
            else {
                // -200 means no stored id; any value of 0 or above means the pick finished.
                int Widgetid = PreferencesInstance.getInstance().getPreferences(requireActivity()).getInt("SYSWIDGET_" + WidgetPosition, -200);
                if(Widgetid>-1){
                    WaitingForWidget = false;
                    // Loading waits while SysWidgetInstance reports that a configuration step is
                    // in progress.
                    if(!SysWidgetInstance.getInstance().ConfigureWidget) StartWidgetLogic();
                }
            }
        }
    }
    private void StartWidgetLogic(){
        int Widget = PreferencesInstance.getInstance().getPreferences(requireActivity()).getInt("SYSWIDGET_" + WidgetPosition, -200);
        if(WidgetPosition>0){
            if(Widget<0){
                WaitingForWidget = true;
                // Records the position the chosen widget belongs to before the selection opens.
                SysWidgetInstance.getInstance().SysWidgetToStore= WidgetPosition;
                SysWidgetInstance.getInstance().WManager.SelectWidget(requireActivity());
            }else{
                WaitingForWidget = false;
                // Only a new id adds a host view; resuming with the same id leaves the body
                // unchanged.
                if(LoadedWidget!=Widget) {
                    LoadedWidget = Widget;
                    ConstraintLayout widget_body = LayoutView.findViewById(R.id.widget_body);
                    widget_body.addView(SysWidgetInstance.getInstance().WManager.HostViewInt(requireActivity(),Widget));
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void setArguments(Bundle bundle) {
        super.setArguments(bundle);
        if(bundle!=null){
            WidgetPosition = bundle.getInt("WIDGET_POSITION");
        }
    }
    @Override
    public void onDestroy() {
        try {
            LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(WidgetReceiver);
        }catch (Exception e){
            Log.v("DMD",e.toString());
        }
        super.onDestroy();
    }
}
