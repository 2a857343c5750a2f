/*
 * Builds a dashboard of nine slots laid out as three columns of three ConstraintLayout cells. Each
 * slot holds at most one widget fragment, chosen by a numeric widget id, and the slot's visibility
 * and id are stored in preferences under visibility_N and widget_N. onCreateView inflates once and
 * calls setUI, which enters edit mode to wire click listeners and then calls StartGrid to leave
 * edit mode and load every visible slot on the main looper. In edit mode, toggles show or hide a
 * slot, and tapping a cell opens a WidgetSelector whose choice returns through ApplyWidget, is
 * saved, and is loaded through SetWidget, LoadWidgetToView and setFragment. Controller key presses
 * arrive in ReportKeyPress and go either to the left menu or, as local broadcasts, to a focused
 * app shortcuts widget.
 */
package com.renvaren.dmd2launcher.Dashboard;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Space;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvaren.dmd2launcher.Dashboard.Classes.SysWidgetInstance;
import com.renvaren.dmd2launcher.Dashboard.Dialogs.WidgetSelector;
import com.renvaren.dmd2launcher.Dashboard.WidgetFragments.AppShortcutsWidget;
import com.renvaren.dmd2launcher.Dashboard.WidgetFragments.ClockWidget;
import com.renvaren.dmd2launcher.Dashboard.WidgetFragments.CompassWidget;
import com.renvaren.dmd2launcher.Dashboard.WidgetFragments.LogoWidget;
import com.renvaren.dmd2launcher.Dashboard.WidgetFragments.SpeedWidget;
import com.renvaren.dmd2launcher.Dashboard.WidgetFragments.SystemWidget;
import com.renvaren.dmd2launcher.Dashboard.WidgetFragments.TripInfoWidget;
import com.renvaren.dmd2launcher.Global.Classes.Controller.ControllerHelperInstance;
import com.renvaren.dmd2launcher.Global.Classes.Controller.ControllerListener;
import com.renvaren.dmd2launcher.Global.Classes.PreferencesInstance;
import com.renvaren.dmd2launcher.Global.LocationManager.FusedLocationService;
import com.renvaren.dmd2launcher.Global.UIElements.LeftMenu.LeftMenuGenerator;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.renvaren.dmd2launcher.MainActivity;
import com.renvaren.dmd2launcher.Preferences.Activities.Shop;
import com.renvaren.dmd2launcher.R;

import java.util.ArrayList;

/**
 * Slots are numbered 1 to 9: slots 1 to 3 are the left column top to bottom, 4 to 6 the center
 * column and 7 to 9 the right column. Methods that take a column index use 1 to 3, except
 * ToggleUIElements, which takes a column and line from 0 to 2.
 */
public class GridView extends Fragment {

    /**
     * Root view inflated on the first onCreateView call. While it is non-null, later calls return
     * it as is, so the view lookups, the listener wiring and setUI run only once per fragment
     * instance.
     */
    View LayoutView =null;
    /**
     * Static, so it holds the grid root of whichever GridView inflated last. It is the parent
     * passed to the left menu and the widget selector, the layout cloned by every ConstraintSet,
     * and the view whose isLaidOut state gates each deferred widget load.
     */
    public static ConstraintLayout center_cols = null;
    /**
     * Column containers whose ConstraintSet weights ReadjustUi and ExitGridEdit change; their view
     * ids are the keys handed to ConstraintSet.
     */
    public ConstraintLayout center_col_left;
    public ConstraintLayout center_col_center;
    public ConstraintLayout center_col_right;

    /**
     * Left column cells for slots 1, 2 and 3. Each cell's view id is the container that
     * setFragment replaces, so a cell shows one widget fragment at a time.
     */
    public ConstraintLayout col_left_line_1;
    public ConstraintLayout col_left_line_2;
    public ConstraintLayout col_left_line_3;

    /**
     * Edit-mode buttons that hide or show the matching left column cell. The icon is ic_close_grid
     * while the slot is visible and ic_add while it is hidden, as set by ToggleUIElements and
     * LoadEditState.
     */
    public ImageView col_left_line_1_toggle;
    public ImageView col_left_line_2_toggle;
    public ImageView col_left_line_3_toggle;

    /**
     * Spacers between left column cells. Their visibility is recomputed from slots 1 to 3 in
     * ReadjustUi and ExitGridEdit rather than stored. The Add_Widget images are placeholders that
     * CleanAddWidget shows only in edit mode, and only while the slot's stored widget id is 0.
     */
    public Space col1_space_line_1_2;
    public Space col1_space_line_2_3;
    public ImageView Add_Widget_01;
    public ImageView Add_Widget_02;
    public ImageView Add_Widget_03;

    /**
     * Center column cells for slots 4, 5 and 6, handled the same way as the left column.
     */
    public ConstraintLayout col_center_line_1;
    public ConstraintLayout col_center_line_2;
    public ConstraintLayout col_center_line_3;

    public ImageView col_center_line_1_toggle;
    public ImageView col_center_line_2_toggle;
    public ImageView col_center_line_3_toggle;

    public Space col2_space_line_1_2;
    public Space col2_space_line_2_3;
    public ImageView Add_Widget_04;
    public ImageView Add_Widget_05;
    public ImageView Add_Widget_06;

    /**
     * Right column cells for slots 7, 8 and 9, handled the same way as the left column.
     */
    public ConstraintLayout col_right_line_1;
    public ConstraintLayout col_right_line_2;
    public ConstraintLayout col_right_line_3;

    public ImageView col_right_line_1_toggle;
    public ImageView col_right_line_2_toggle;
    public ImageView col_right_line_3_toggle;

    public Space col3_space_line_1_2;
    public Space col3_space_line_2_3;
    public ImageView Add_Widget_07;
    public ImageView Add_Widget_08;
    public ImageView Add_Widget_09;


    /**
     * Spacers between columns. ExitGridEdit hides the first when slots 1 to 3 are all hidden and
     * the second when slots 7 to 9 are all hidden. Only StartGridEdit sets them visible again.
     */
    public Space col1_2_space ;
    public Space col_2_3_space;

    /**
     * Button shown only in edit mode. Its click leaves edit mode without reloading any widget.
     */
    ImageView Edit_Save;

    /**
     * Side menu built in onCreateView; its item selections come back as label strings through
     * LeftMenuSetVal.
     */
    LeftMenuGenerator LeftMenu=null;

    /**
     * Created once in onCreate with ReportKeyPress as its callback, started in onResume and
     * stopped in onPause. WidgetSelector is non-null only between AddWidget and the ApplyWidget
     * callback that removes it.
     */
    ControllerListener controllerListener=null;
    WidgetSelector WidgetSelector=null;

    /**
     * Last transaction used to place a fragment in each slot, assigned in setFragment. Index N
     * pairs with WidgetFragN and with slot N.
     */
    FragmentTransaction TransactionWidget01;
    FragmentTransaction TransactionWidget02;
    FragmentTransaction TransactionWidget03;
    FragmentTransaction TransactionWidget04;
    FragmentTransaction TransactionWidget05;
    FragmentTransaction TransactionWidget06;
    FragmentTransaction TransactionWidget07;
    FragmentTransaction TransactionWidget08;
    FragmentTransaction TransactionWidget09;

    /**
     * hide_odo is reread from preferences on every resume. LaidoutError is set when a slot load
     * finds its view not yet laid out; while it is true, ToggleUIElements, CleanAddWidget and most
     * of ExitGridEdit do nothing, and the next onResume clears it and reruns StartGrid(false).
     */
    boolean hide_odo =false;
    boolean LaidoutError =false;

    /**
     * True while the grid is being edited; CleanAddWidget shows a slot placeholder only while this
     * is set.
     */
    boolean EditMode =true;

    /**
     * Set by CleanAddWidget when some slot holds widget id 2, which LoadWidgetToView maps to
     * AppShortcutsWidget. AppWidgetView is that slot's cell and is the target of the shake
     * animation on focus changes.
     */
    boolean AppWidgetPresent =false;
    View AppWidgetView =null;

    /**
     * When true, controller keys are broadcast to the app shortcuts widget instead of driving the
     * left menu. ENTER, CENTERLONG and ZOOMIN set it; ZOOMOUT and BACK clear it.
     */
    boolean AppWidgetFocus =false;

    /**
     * Fragment now placed in each slot, kept so that setFragment can remove it before placing a
     * replacement and onDestroy can remove it at teardown.
     */
    Fragment WidgetFrag1;
    Fragment WidgetFrag2;
    Fragment WidgetFrag3;

    Fragment WidgetFrag4;
    Fragment WidgetFrag5;
    Fragment WidgetFrag6;

    Fragment WidgetFrag7;
    Fragment WidgetFrag8;
    Fragment WidgetFrag9;

    /**
     * Returns the cached root when one exists, so the grid state and the listeners from the first
     * call carry over when the fragment's view is requested again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (LayoutView==null) {

            // Inflated without attaching to container, since the fragment framework attaches the
            // returned view itself.
            LayoutView = inflater.inflate(R.layout.dashboard_gridview, container, false);

            // Every field looked up here is used without a null check by StartGridEdit, ReadjustUi
            // and ExitGridEdit, so each id must exist in dashboard_gridview.
            center_cols = LayoutView.findViewById(R.id.gridview_main);
            center_col_left = LayoutView.findViewById(R.id.center_col_left);
            center_col_center = LayoutView.findViewById(R.id.center_col_center);
            center_col_right = LayoutView.findViewById(R.id.center_col_right);

            col_left_line_1 = LayoutView.findViewById(R.id.col_left_line_1);
            col_left_line_2 = LayoutView.findViewById(R.id.col_left_line_2);
            col_left_line_3 = LayoutView.findViewById(R.id.col_left_line_3);

            col_left_line_1_toggle = LayoutView.findViewById(R.id.col_left_line_1_toggle);
            col_left_line_2_toggle = LayoutView.findViewById(R.id.col_left_line_2_toggle);
            col_left_line_3_toggle = LayoutView.findViewById(R.id.col_left_line_3_toggle);

            col1_space_line_1_2 = LayoutView.findViewById(R.id.col1_space_line_1_2);
            col1_space_line_2_3 = LayoutView.findViewById(R.id.col1_space_line_2_3);
            Add_Widget_01 = LayoutView.findViewById(R.id.Add_Widget_01);
            Add_Widget_02 = LayoutView.findViewById(R.id.Add_Widget_02);
            Add_Widget_03 = LayoutView.findViewById(R.id.Add_Widget_03);

            col_center_line_1 = LayoutView.findViewById(R.id.col_center_line_1);
            col_center_line_2 = LayoutView.findViewById(R.id.col_center_line_2);
            col_center_line_3 = LayoutView.findViewById(R.id.col_center_line_3);

            col_center_line_1_toggle = LayoutView.findViewById(R.id.col_center_line_1_toggle);
            col_center_line_2_toggle = LayoutView.findViewById(R.id.col_center_line_2_toggle);
            col_center_line_3_toggle = LayoutView.findViewById(R.id.col_center_line_3_toggle);

            col2_space_line_1_2 = LayoutView.findViewById(R.id.col2_space_line_1_2);
            col2_space_line_2_3 = LayoutView.findViewById(R.id.col2_space_line_2_3);

            Add_Widget_04 = LayoutView.findViewById(R.id.Add_Widget_04);
            Add_Widget_05 = LayoutView.findViewById(R.id.Add_Widget_05);
            Add_Widget_06 = LayoutView.findViewById(R.id.Add_Widget_06);

            col_right_line_1 = LayoutView.findViewById(R.id.col_right_line_1);
            col_right_line_2 = LayoutView.findViewById(R.id.col_right_line_2);
            col_right_line_3 = LayoutView.findViewById(R.id.col_right_line_3);

            col_right_line_1_toggle = LayoutView.findViewById(R.id.col_right_line_1_toggle);
            col_right_line_2_toggle = LayoutView.findViewById(R.id.col_right_line_2_toggle);
            col_right_line_3_toggle = LayoutView.findViewById(R.id.col_right_line_3_toggle);

            col3_space_line_1_2 = LayoutView.findViewById(R.id.col3_space_line_1_2);
            col3_space_line_2_3 = LayoutView.findViewById(R.id.col3_space_line_2_3);

            Add_Widget_07 = LayoutView.findViewById(R.id.Add_Widget_07);
            Add_Widget_08 = LayoutView.findViewById(R.id.Add_Widget_08);
            Add_Widget_09 = LayoutView.findViewById(R.id.Add_Widget_09);


            col1_2_space = LayoutView.findViewById(R.id.col1_2_space);
            col_2_3_space = LayoutView.findViewById(R.id.col_2_3_space);

            Edit_Save = LayoutView.findViewById(R.id.edit_save);

            // Plays a 150 ms pulse on the button and, after the same 150 ms delay, leaves edit
            // mode and hides the button, so the layout changes once the pulse has ended. Fragments
            // placed while editing stay in their cells.
            Edit_Save.setOnClickListener(v -> {
                YoYo.with(Techniques.Pulse)
                        .duration(150)
                        .repeat(0)
                        .playOn(Edit_Save);

                Handler OpenHandler = new Handler(Looper.getMainLooper());
                OpenHandler.postDelayed(() -> {
                    ExitGridEdit();
                    Edit_Save.setVisibility(View.GONE);
                }, 150);
            });

            // The menu reports the chosen item's label, and LeftMenuSetVal matches it against the
            // same string resources used below.
            LeftMenu = new LeftMenuGenerator(this::LeftMenuSetVal);

            // Parallel lists: the icon at index i belongs to the label at index i. The order here
            // is the order the menu shows: grid edit, trip reset, plugin shop, hide menu.
            ArrayList<Drawable> icons = new ArrayList<>();
            ArrayList<String> names = new ArrayList<>();

            icons.add(AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_grid_view_icon));
            names.add(requireActivity().getResources().getString(R.string.option_show_grid));

            icons.add(AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_reset));
            names.add(requireActivity().getResources().getString(R.string.reset_trip));

            icons.add(AppCompatResources.getDrawable(requireActivity(), R.drawable.preference_shop));
            names.add(requireActivity().getResources().getString(R.string.plugin_shop));

            icons.add(AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_close_menu));
            names.add(requireActivity().getResources().getString(R.string.hide_menu));

            // The menu is attached to center_cols, which therefore must already be found above.
            LeftMenu.StartLayout(requireActivity(), inflater, center_cols, icons, names);

            // Called last because it touches every view field found above.
            setUI();

        }
        return LayoutView;
    }

    /**
     * Callback from WidgetSelector with the chosen widget id and the slot it is for. The value
     * 99999 in either argument skips saving and loading, but the selector is still removed
     * afterward.
     */
    public void ApplyWidget( int WidgetID, int Position){
        if ( WidgetID != 99999 && Position != 99999) {
            // Reads the system widget id stored for this slot. The default of -200 makes a missing
            // key fail the greater-than -1 test, so only a stored id of 0 or more is released from
            // the app widget host.
            int widgetID = PreferencesInstance.getInstance().getPreferences(requireContext()).getInt("SYSWIDGET_" + Position, -200);
            if (widgetID > -1) {
                SysWidgetInstance.getInstance().getWidgetManager(requireContext()).appWidgetHost.deleteAppWidgetId(widgetID);
            }

            // Writes -200 back, the same value the read above uses as its default, so the slot no
            // longer refers to the released system widget id.
            PreferencesInstance.getInstance().getEditor( requireContext()).putInt("SYSWIDGET_" + Position, -200);
            PreferencesInstance.getInstance().getEditor( requireContext()).apply();

            // Saves the id before loading, because LoadWidgetToView calls CleanAddWidget, which
            // reads the stored id to decide on placeholders and on AppWidgetPresent. Loading first
            // would leave both based on the old id.
            saveWidgetID(Position, WidgetID);
            SetWidget(WidgetID, Position);
        }

        // The selector is removed only once the grid is laid out; otherwise it stays shown and the
        // field keeps its reference.
        if (center_cols.isLaidOut() && WidgetSelector!=null) {
            WidgetSelector.Remove(center_cols);
            WidgetSelector = null;
        }

    }

    /**
     * Creates the controller listener only once per instance, so re-creation of the view does not
     * register a second callback.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (controllerListener==null){
            controllerListener = new ControllerListener();
            controllerListener.setListener(this::ReportKeyPress);
        }
    }
    @Override
    public void onStart() {
        super.onStart();
    }


    /**
     * Matches the menu label against localized resources, so it works in any language the
     * resources supply. Labels other than the three compared here, including the hide-menu entry,
     * cause no action in this method.
     */
    public void LeftMenuSetVal(String value){
        if (value.equals(requireActivity().getResources().getString(R.string.option_show_grid))){
            StartGridEdit();
        } else if (value.equals(requireActivity().getResources().getString(R.string.reset_trip))){
            // Sets a static flag on the location service; clearing the trip happens wherever that
            // service reads the flag.
            FusedLocationService.resetTrip =true;
        } else if (value.equals(requireActivity().getResources().getString(R.string.plugin_shop))){
            startActivity(new Intent(requireActivity(), Shop.class));
        }
    }

    /**
     * Starts key listening while the fragment is resumed, paired with StopListener in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Restores the grid's visibility in case other code hid it while the fragment was paused.
        center_cols.setVisibility(View.VISIBLE);
        LeftMenu.ResumeMenu();
        controllerListener.StartListener(requireActivity());

        hide_odo = PreferencesInstance.getInstance().getPreferences(requireContext()).getBoolean("hide_odo",false);
        // Retries the grid load once when an earlier deferred load found the views not laid out.
        // The flag is cleared first, so a new failure during this StartGrid sets it again for the
        // next resume.
        if (LaidoutError) {
            LaidoutError = false;
            StartGrid(false) ;
        }

    }

    /**
     * Routes controller key names. A focused app shortcuts widget takes priority for the arrow
     * keys. Otherwise UP and DOWN move within a visible left menu or open a hidden one. A null or
     * unknown key does nothing.
     */
    private void ReportKeyPress(String s) {

        if (s!=null){
            if (s.equals("UP")){
                // While the app shortcuts widget has focus, UP goes to it as a local broadcast,
                // and BlockBottomMenu is set on the shared controller helper instance.
                if (AppWidgetPresent && AppWidgetFocus){
                    ControllerHelperInstance.getInstance().BlockBottomMenu =true;
                    SendIntent("UP");

                } else if (LeftMenu!=null && LeftMenu.LeftMenu.getVisibility()==View.VISIBLE) {
                    LeftMenu.BMgoto("UP");

                } else if (LeftMenu!=null  && LeftMenu.LeftMenu.getVisibility()!=View.VISIBLE ){
                    LeftMenu.BMgoto("SHOW");
                }

            } else if (s.equals("DOWN")){
                // Handled the same way as UP, sending DOWN instead.
                if (AppWidgetPresent && AppWidgetFocus){
                    ControllerHelperInstance.getInstance().BlockBottomMenu =true;
                    SendIntent("DOWN");
                } else if (LeftMenu!=null && LeftMenu.LeftMenu.getVisibility()==View.VISIBLE) {
                    LeftMenu.BMgoto("DOWN");
                } else if (LeftMenu!=null  && LeftMenu.LeftMenu.getVisibility()!=View.VISIBLE ){
                    LeftMenu.BMgoto("SHOW");
                }

            } else if (s.equals("LEFT")){
                // LEFT and RIGHT act only while the app shortcuts widget has focus; otherwise they
                // are ignored here.
                if (AppWidgetPresent && AppWidgetFocus){
                    ControllerHelperInstance.getInstance().BlockBottomMenu =true;
                    SendIntent("LEFT");
                }

            } else if (s.equals("RIGHT")){
                if (AppWidgetPresent && AppWidgetFocus){
                    ControllerHelperInstance.getInstance().BlockBottomMenu =true;
                    SendIntent("RIGHT");
                }

            } else if (s.equals("SHOW")){
                // SHOW opens the menu only when it is not already visible, so repeated presses do
                // not re-run the show step.
                if (LeftMenu!=null  && LeftMenu.LeftMenu.getVisibility()!=View.VISIBLE ){
                    LeftMenu.BMgoto("SHOW");
                }

            } else if (s.equals("ENTER")){
                // ENTER activates the highlighted menu entry when the menu is visible. Otherwise,
                // with an app shortcuts widget present, the first ENTER shakes its cell and takes
                // focus, and that press and every later one are forwarded as ENTER.
                if (LeftMenu.LeftMenu.getVisibility()==View.VISIBLE) {
                    LeftMenu.BMgoto("CURRENT");
                } else if ( AppWidgetPresent){

                    if (!AppWidgetFocus) {
                        YoYo.with(Techniques.Shake)
                                .duration(500)
                                .playOn(AppWidgetView);

                        AppWidgetFocus=true;
                    }
                    SendIntent("ENTER");
                }


            } else if (s.equals("CENTERLONG")){
                // CENTERLONG is ignored while the menu is visible. Like ENTER it takes focus if
                // needed, but it also sets BlockBottomMenu before forwarding.
                if ( LeftMenu.LeftMenu.getVisibility()!=View.VISIBLE && AppWidgetPresent ){

                    if (!AppWidgetFocus) {
                        YoYo.with(Techniques.Shake)
                                .duration(500)
                                .playOn(AppWidgetView);
                        AppWidgetFocus=true;
                    }
                    ControllerHelperInstance.getInstance().BlockBottomMenu =true;
                    SendIntent("CENTERLONG");
                }

            } else if (s.equals("ZOOMIN")){
                // ZOOMIN is handled like CENTERLONG: it takes focus if needed, blocks the bottom
                // menu and forwards the key.
                if ( LeftMenu.LeftMenu.getVisibility()!=View.VISIBLE && AppWidgetPresent ){

                    if (!AppWidgetFocus) {
                        YoYo.with(Techniques.Shake)
                                .duration(500)
                                .playOn(AppWidgetView);
                        AppWidgetFocus=true;
                    }
                    ControllerHelperInstance.getInstance().BlockBottomMenu =true;
                    SendIntent("ZOOMIN");
                }

            } else if (s.equals("ZOOMOUT")){

                // ZOOMOUT gives up widget focus first: it clears the flag, shakes the cell and
                // sends EXIT to the widget. Only when no widget has focus does it close a visible
                // menu.
                if ( AppWidgetPresent&& AppWidgetFocus){

                    AppWidgetFocus=false;
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(AppWidgetView);

                    SendIntent("EXIT");

                } else if (LeftMenu!=null && LeftMenu.LeftMenu.getVisibility()==View.VISIBLE) {
                    LeftMenu.BMgoto("EXIT");
                }

            }else if (s.equals("EXIT")){
                // EXIT only closes a visible menu and never touches widget focus.
                if (LeftMenu!=null && LeftMenu.LeftMenu.getVisibility()==View.VISIBLE) {
                    LeftMenu.BMgoto("EXIT");
                }

            } else if (s.equals("BACK")){
                // BACK behaves exactly like ZOOMOUT.
                if ( AppWidgetPresent&& AppWidgetFocus){

                    AppWidgetFocus=false;
                    YoYo.with(Techniques.Shake)
                            .duration(500)
                            .playOn(AppWidgetView);

                    SendIntent("EXIT");
                } else if (LeftMenu!=null && LeftMenu.LeftMenu.getVisibility()==View.VISIBLE) {
                    LeftMenu.BMgoto("EXIT");
                }

            }
        }

    }

    /**
     * Sends the key as the command extra of a WIDGETKEYS broadcast through LocalBroadcastManager,
     * so only receivers registered in this app process receive it.
     */
    private void SendIntent(String SendkeyPress) {

        Intent sendIntent = new Intent("WIDGETKEYS");
        sendIntent.putExtra("command", SendkeyPress);
        LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(sendIntent);
    }

    /**
     * Pauses the menu and stops key listening before the superclass call, mirroring the order of
     * setup in onResume.
     */
    @Override
    public void onPause() {
        LeftMenu.PauseMenu();
        controllerListener.StopListener(requireActivity());
        super.onPause();

    }

    @Override
    public void onStop() {
        super.onStop();

    }

    /**
     * Enters edit mode first so that click listeners, toggle icons and placeholders are set up,
     * then StartGrid leaves edit mode and loads the widgets. MainActivity.AnimateLoad decides
     * whether the loads are staggered.
     */
    private void setUI() {
        StartGridEdit();
        StartGrid(MainActivity.AnimateLoad);
    }

    /**
     * Removes each slot's current fragment through a new transaction committed with state loss
     * allowed, so teardown does not throw if the activity state has already been saved.
     */
    @Override
    public void onDestroy() {

        if (WidgetFrag1!=null){
            TransactionWidget01.remove(WidgetFrag1);
            requireActivity().getSupportFragmentManager().beginTransaction().remove(WidgetFrag1).commitAllowingStateLoss();
        }

        if (WidgetFrag2!=null){
            TransactionWidget02.remove(WidgetFrag2);
            requireActivity().getSupportFragmentManager().beginTransaction().remove(WidgetFrag2).commitAllowingStateLoss();
        }

        if (WidgetFrag3!=null){
            TransactionWidget03.remove(WidgetFrag3);
            requireActivity().getSupportFragmentManager().beginTransaction().remove(WidgetFrag3).commitAllowingStateLoss();
        }

        if (WidgetFrag4!=null){
            TransactionWidget04.remove(WidgetFrag4);
            requireActivity().getSupportFragmentManager().beginTransaction().remove(WidgetFrag4).commitAllowingStateLoss();
        }

        if (WidgetFrag5!=null){
            TransactionWidget05.remove(WidgetFrag5);
            requireActivity().getSupportFragmentManager().beginTransaction().remove(WidgetFrag5).commitAllowingStateLoss();
        }

        if (WidgetFrag6!=null){
            TransactionWidget06.remove(WidgetFrag6);
            requireActivity().getSupportFragmentManager().beginTransaction().remove(WidgetFrag6).commitAllowingStateLoss();
        }

        if (WidgetFrag7!=null){
            TransactionWidget07.remove(WidgetFrag7);
            requireActivity().getSupportFragmentManager().beginTransaction().remove(WidgetFrag7).commitAllowingStateLoss();
        }

        if (WidgetFrag8!=null){
            TransactionWidget08.remove(WidgetFrag8);
            requireActivity().getSupportFragmentManager().beginTransaction().remove(WidgetFrag8).commitAllowingStateLoss();
        }

        if (WidgetFrag9!=null){
            TransactionWidget09.remove(WidgetFrag9);
            requireActivity().getSupportFragmentManager().beginTransaction().remove(WidgetFrag9).commitAllowingStateLoss();
        }
        super.onDestroy();
    }


    //Grid state stuff

    private boolean getWidgetVisibility(int VisibilityWidget) {

        //Default state specific to PortraitMode
        if (VisibilityWidget ==1){
            // Returns the stored visibility_N flag for slot N. Only the default, used when the key
            // is missing, depends on the slot and orientation: slots 1, 4 and 7 default to
            // visible, slots 2, 5, 6 and 8 to hidden, and slot 3, slot 9 and any other number to
            // visible only in landscape.
            return PreferencesInstance.getInstance().getPreferences(requireContext()).getBoolean("visibility_"+VisibilityWidget,true);
        } else if (VisibilityWidget ==2) {
            return PreferencesInstance.getInstance().getPreferences(requireContext()).getBoolean("visibility_"+VisibilityWidget,false);

        } else if (VisibilityWidget ==3) {

            // Example: on a fresh install in portrait, visibility_3 is missing, so this returns
            // false; in landscape the same missing key returns true, which adds a third left
            // column widget.
            if (MainActivity.PortraitMode){
                return PreferencesInstance.getInstance().getPreferences(requireContext()).getBoolean("visibility_"+VisibilityWidget,false);
            }else {
                return PreferencesInstance.getInstance().getPreferences(requireContext()).getBoolean("visibility_"+VisibilityWidget,true);
            }

        } else if (VisibilityWidget ==4) {
            return PreferencesInstance.getInstance().getPreferences(requireContext()).getBoolean("visibility_"+VisibilityWidget,true);

        } else if (VisibilityWidget ==5) {
            return PreferencesInstance.getInstance().getPreferences(requireContext()).getBoolean("visibility_"+VisibilityWidget,false);

        } else if (VisibilityWidget ==6) {
            return PreferencesInstance.getInstance().getPreferences(requireContext()).getBoolean("visibility_"+VisibilityWidget,false);

        } else if (VisibilityWidget ==7) {
            return PreferencesInstance.getInstance().getPreferences(requireContext()).getBoolean("visibility_"+VisibilityWidget,true);

        } else if (VisibilityWidget ==8) {
            return PreferencesInstance.getInstance().getPreferences(requireContext()).getBoolean("visibility_"+VisibilityWidget,false);

        } else if (VisibilityWidget ==9) {

            if (MainActivity.PortraitMode){
                return PreferencesInstance.getInstance().getPreferences(requireContext()).getBoolean("visibility_"+VisibilityWidget,false);
            }else {
                return PreferencesInstance.getInstance().getPreferences(requireContext()).getBoolean("visibility_"+VisibilityWidget,true);
            }

        } else {

            if (MainActivity.PortraitMode){
                return PreferencesInstance.getInstance().getPreferences(requireContext()).getBoolean("visibility_"+VisibilityWidget,false);
            }else {
                return PreferencesInstance.getInstance().getPreferences(requireContext()).getBoolean("visibility_"+VisibilityWidget,true);
            }
        }
    }

    /**
     * Writes the visibility flag with commit, so the value is on disk before ToggleUIElements
     * reads it back through getWidgetVisibility.
     */
    private void saveWidgetVisibilityBool(int VisibilityWidget, boolean visibility) {
        PreferencesInstance.getInstance().getEditor( requireContext()).putBoolean("visibility_"+VisibilityWidget, visibility);
        PreferencesInstance.getInstance().getEditor( requireContext()).commit();

    }

    /**
     * Stores the widget id for a slot under widget_N with a synchronous commit. An id of 0 marks
     * the slot empty, which ExitGridEdit and CleanAddWidget test for.
     */
    private void saveWidgetID(int VisibilityWidget, int Widget) {
        PreferencesInstance.getInstance().getEditor( requireContext()).putInt("widget_"+VisibilityWidget, Widget);
        PreferencesInstance.getInstance().getEditor( requireContext()).commit();
    }


    /**
     * Returns the stored widget_N id, or a default that depends on the slot and, for slots 3, 7
     * and 9, on orientation. Ids match the cases in LoadWidgetToView: 0 empty, 1 speed, 2 app
     * shortcuts, 3 trip info, 4 clock, 5 compass, 6 system widget, 7 logo.
     */
    private int getWidgetID(int VisibilityWidget) {

        //Default value specific to PortraitMode
        if (VisibilityWidget ==1){
            // Example with no stored keys. In portrait the visible slots 1, 4 and 7 get ids 1, 2
            // and 3 (speed, app shortcuts, trip info). In landscape the visible slots 1, 3, 4, 7
            // and 9 get ids 1, 3, 2, 7 and 4 (speed, trip info, app shortcuts, logo, clock).
            return PreferencesInstance.getInstance().getPreferences(requireActivity()).getInt("widget_"+VisibilityWidget,1);
        }else if (VisibilityWidget ==2){
            return PreferencesInstance.getInstance().getPreferences(requireActivity()).getInt("widget_"+VisibilityWidget,0);

        }else if (VisibilityWidget ==3){
            if (MainActivity.PortraitMode){
                return PreferencesInstance.getInstance().getPreferences(requireActivity()).getInt("widget_"+VisibilityWidget,0);
            }else {
                return PreferencesInstance.getInstance().getPreferences(requireActivity()).getInt("widget_"+VisibilityWidget,3);
            }

        }else if (VisibilityWidget ==4){
            return PreferencesInstance.getInstance().getPreferences(requireActivity()).getInt("widget_"+VisibilityWidget,2);

        }else if (VisibilityWidget ==5){
            return PreferencesInstance.getInstance().getPreferences(requireActivity()).getInt("widget_"+VisibilityWidget,0);

        }else if (VisibilityWidget ==6){
            return PreferencesInstance.getInstance().getPreferences(requireActivity()).getInt("widget_"+VisibilityWidget,0);

        }else if (VisibilityWidget ==7){

            if (MainActivity.PortraitMode){
                return PreferencesInstance.getInstance().getPreferences(requireActivity()).getInt("widget_"+VisibilityWidget,3);
            }else {
                return PreferencesInstance.getInstance().getPreferences(requireActivity()).getInt("widget_" + VisibilityWidget, 7);
            }
        }else if (VisibilityWidget ==8){
            return PreferencesInstance.getInstance().getPreferences(requireActivity()).getInt("widget_"+VisibilityWidget,0);

        }else if (VisibilityWidget ==9){

            if (MainActivity.PortraitMode){
                return PreferencesInstance.getInstance().getPreferences(requireActivity()).getInt("widget_"+VisibilityWidget,0);
            } else {
                return PreferencesInstance.getInstance().getPreferences(requireActivity()).getInt("widget_"+VisibilityWidget,4);
            }

        } else {
            return PreferencesInstance.getInstance().getPreferences(requireActivity()).getInt("widget_"+VisibilityWidget,0);
        }
    }


    /**
     * Shows every cell, toggle, placeholder and spacer, puts the ic_add_box background on the
     * cells, then wires the listeners and hides again whatever the stored state marks as hidden.
     */
    public void StartGridEdit(){

        // Set before the views change, because LoadEditState ends in ReadjustUi and
        // CleanAddWidget, and CleanAddWidget shows placeholders only while this flag is true.
        EditMode =true;
        col1_2_space.setVisibility(View.VISIBLE);
        col_2_3_space.setVisibility(View.VISIBLE);

        center_col_left.setVisibility(View.VISIBLE);
        center_col_center.setVisibility(View.VISIBLE);
        center_col_right.setVisibility(View.VISIBLE);

        col_left_line_1.setVisibility(View.VISIBLE);
        col_left_line_2.setVisibility(View.VISIBLE);
        col_left_line_3.setVisibility(View.VISIBLE);

        col_left_line_1_toggle.setVisibility(View.VISIBLE);
        col_left_line_2_toggle.setVisibility(View.VISIBLE);
        col_left_line_3_toggle.setVisibility(View.VISIBLE);

        col1_space_line_1_2.setVisibility(View.VISIBLE);
        col1_space_line_2_3.setVisibility(View.VISIBLE);
        Add_Widget_01.setVisibility(View.VISIBLE);
        Add_Widget_02.setVisibility(View.VISIBLE);
        Add_Widget_03.setVisibility(View.VISIBLE);

        col_center_line_1.setVisibility(View.VISIBLE);
        col_center_line_2.setVisibility(View.VISIBLE);
        col_center_line_3.setVisibility(View.VISIBLE);

        col_center_line_1_toggle.setVisibility(View.VISIBLE);
        col_center_line_2_toggle.setVisibility(View.VISIBLE);
        col_center_line_3_toggle.setVisibility(View.VISIBLE);

        col2_space_line_1_2.setVisibility(View.VISIBLE);
        col2_space_line_2_3.setVisibility(View.VISIBLE);
        Add_Widget_04.setVisibility(View.VISIBLE);
        Add_Widget_05.setVisibility(View.VISIBLE);
        Add_Widget_06.setVisibility(View.VISIBLE);

        col_right_line_1.setVisibility(View.VISIBLE);
        col_right_line_2.setVisibility(View.VISIBLE);
        col_right_line_3.setVisibility(View.VISIBLE);

        col_right_line_1_toggle.setVisibility(View.VISIBLE);
        col_right_line_2_toggle.setVisibility(View.VISIBLE);
        col_right_line_3_toggle.setVisibility(View.VISIBLE);

        col3_space_line_1_2.setVisibility(View.VISIBLE);
        col3_space_line_2_3.setVisibility(View.VISIBLE);
        Add_Widget_07.setVisibility(View.VISIBLE);
        Add_Widget_08.setVisibility(View.VISIBLE);
        Add_Widget_09.setVisibility(View.VISIBLE);

        Edit_Save.setVisibility(View.VISIBLE);


        // Each cell gets its own drawable from getDrawable. ExitGridEdit later clears these
        // backgrounds by setting them to null.
        col_left_line_1.setBackground(AppCompatResources.getDrawable(requireActivity(),R.drawable.ic_add_box));
        col_left_line_2.setBackground(AppCompatResources.getDrawable(requireActivity(),R.drawable.ic_add_box));
        col_left_line_3.setBackground(AppCompatResources.getDrawable(requireActivity(),R.drawable.ic_add_box));

        col_center_line_1.setBackground(AppCompatResources.getDrawable(requireActivity(),R.drawable.ic_add_box));
        col_center_line_2.setBackground(AppCompatResources.getDrawable(requireActivity(),R.drawable.ic_add_box));
        col_center_line_3.setBackground(AppCompatResources.getDrawable(requireActivity(),R.drawable.ic_add_box));

        col_right_line_1.setBackground(AppCompatResources.getDrawable(requireActivity(),R.drawable.ic_add_box));
        col_right_line_2.setBackground(AppCompatResources.getDrawable(requireActivity(),R.drawable.ic_add_box));
        col_right_line_3.setBackground(AppCompatResources.getDrawable(requireActivity(),R.drawable.ic_add_box));

        // The listeners are attached before LoadEditState hides any cells, and ExitGridEdit
        // removes the cell listeners again, so every entry into edit mode must go through this
        // method.
        AddGridClickListeners();
        LoadEditState();
    }

    /**
     * Attaches to each toggle a click that calls ToggleUIElements with a zero-based column and
     * line, and to each cell a click that calls AddWidget with its slot number. Every handler
     * first plays a 100 ms ZoomOut and ZoomIn on the view, then acts after 150 ms on the main
     * looper.
     */
    public void AddGridClickListeners(){
        // Only the first toggle is null-checked. All the other views are used as if they were
        // found whenever this one was.
        if (col_left_line_1_toggle!=null) {
            col_left_line_1_toggle.setOnClickListener(v -> {

                // Both animations start on the same view in the same call; the action waits 150
                // ms, longer than either 100 ms animation.
                YoYo.with(Techniques.ZoomOut)
                        .duration(100)
                        .repeat(0)
                        .playOn(col_left_line_1_toggle);

                YoYo.with(Techniques.ZoomIn)
                        .duration(100)
                        .repeat(0)
                        .playOn(col_left_line_1_toggle);

                Handler OpenHandler = new Handler(Looper.getMainLooper());
                OpenHandler.postDelayed(() -> ToggleUIElements(0, 0), 150);

            });

            col_left_line_2_toggle.setOnClickListener(v -> {

                YoYo.with(Techniques.ZoomOut)
                        .duration(100)
                        .repeat(0)
                        .playOn(col_left_line_2_toggle);

                YoYo.with(Techniques.ZoomIn)
                        .duration(100)
                        .repeat(0)
                        .playOn(col_left_line_2_toggle);

                Handler OpenHandler = new Handler(Looper.getMainLooper());
                OpenHandler.postDelayed(() -> ToggleUIElements(0, 1), 150);

            });

            col_left_line_3_toggle.setOnClickListener(v -> {

                YoYo.with(Techniques.ZoomOut)
                        .duration(100)
                        .repeat(0)
                        .playOn(col_left_line_3_toggle);

                YoYo.with(Techniques.ZoomIn)
                        .duration(100)
                        .repeat(0)
                        .playOn(col_left_line_3_toggle);

                Handler OpenHandler = new Handler(Looper.getMainLooper());
                OpenHandler.postDelayed(() -> ToggleUIElements(0, 2), 150);

            });

            col_center_line_1_toggle.setOnClickListener(v -> {

                YoYo.with(Techniques.ZoomOut)
                        .duration(100)
                        .repeat(0)
                        .playOn(col_center_line_1_toggle);

                YoYo.with(Techniques.ZoomIn)
                        .duration(100)
                        .repeat(0)
                        .playOn(col_center_line_1_toggle);

                Handler OpenHandler = new Handler(Looper.getMainLooper());
                OpenHandler.postDelayed(() -> ToggleUIElements(1, 0), 150);

            });

            col_center_line_2_toggle.setOnClickListener(v -> {

                YoYo.with(Techniques.ZoomOut)
                        .duration(100)
                        .repeat(0)
                        .playOn(col_center_line_2_toggle);

                YoYo.with(Techniques.ZoomIn)
                        .duration(100)
                        .repeat(0)
                        .playOn(col_center_line_2_toggle);

                Handler OpenHandler = new Handler(Looper.getMainLooper());
                OpenHandler.postDelayed(() -> ToggleUIElements(1, 1), 150);

            });

            col_center_line_3_toggle.setOnClickListener(v -> {

                YoYo.with(Techniques.ZoomOut)
                        .duration(100)
                        .repeat(0)
                        .playOn(col_center_line_3_toggle);

                YoYo.with(Techniques.ZoomIn)
                        .duration(100)
                        .repeat(0)
                        .playOn(col_center_line_3_toggle);

                Handler OpenHandler = new Handler(Looper.getMainLooper());
                OpenHandler.postDelayed(() -> ToggleUIElements(1, 2), 150);

            });

            col_right_line_1_toggle.setOnClickListener(v -> {

                YoYo.with(Techniques.ZoomOut)
                        .duration(100)
                        .repeat(0)
                        .playOn(col_right_line_1_toggle);

                YoYo.with(Techniques.ZoomIn)
                        .duration(100)
                        .repeat(0)
                        .playOn(col_right_line_1_toggle);

                Handler OpenHandler = new Handler(Looper.getMainLooper());
                OpenHandler.postDelayed(() -> ToggleUIElements(2, 0), 150);

            });

            col_right_line_2_toggle.setOnClickListener(v -> {

                YoYo.with(Techniques.ZoomOut)
                        .duration(100)
                        .repeat(0)
                        .playOn(col_right_line_2_toggle);

                YoYo.with(Techniques.ZoomIn)
                        .duration(100)
                        .repeat(0)
                        .playOn(col_right_line_2_toggle);

                Handler OpenHandler = new Handler(Looper.getMainLooper());
                OpenHandler.postDelayed(() -> ToggleUIElements(2, 1), 150);

            });

            col_right_line_3_toggle.setOnClickListener(v -> {

                YoYo.with(Techniques.ZoomOut)
                        .duration(100)
                        .repeat(0)
                        .playOn(col_right_line_3_toggle);

                YoYo.with(Techniques.ZoomIn)
                        .duration(100)
                        .repeat(0)
                        .playOn(col_right_line_3_toggle);

                Handler OpenHandler = new Handler(Looper.getMainLooper());
                OpenHandler.postDelayed(() -> ToggleUIElements(2, 2), 150);

            });

            // Tapping a cell opens the widget selector for that slot number; the number travels
            // through the selector back into ApplyWidget as Position.
            col_left_line_1.setOnClickListener(v -> {

                YoYo.with(Techniques.ZoomOut)
                        .duration(100)
                        .repeat(0)
                        .playOn(col_left_line_1);

                YoYo.with(Techniques.ZoomIn)
                        .duration(100)
                        .repeat(0)
                        .playOn(col_left_line_1);

                Handler OpenHandler = new Handler(Looper.getMainLooper());
                // Slot numbers continue down each column: the left cells pass 1 to 3, the center
                // cells 4 to 6 and the right cells 7 to 9.
                OpenHandler.postDelayed(() -> AddWidget(1), 150);

            });

            col_left_line_2.setOnClickListener(v -> {

                YoYo.with(Techniques.ZoomOut)
                        .duration(100)
                        .repeat(0)
                        .playOn(col_left_line_2);

                YoYo.with(Techniques.ZoomIn)
                        .duration(100)
                        .repeat(0)
                        .playOn(col_left_line_2);

                Handler OpenHandler = new Handler(Looper.getMainLooper());
                OpenHandler.postDelayed(() -> AddWidget(2), 150);
            });

            col_left_line_3.setOnClickListener(v -> {

                YoYo.with(Techniques.ZoomOut)
                        .duration(100)
                        .repeat(0)
                        .playOn(col_left_line_3);

                YoYo.with(Techniques.ZoomIn)
                        .duration(100)
                        .repeat(0)
                        .playOn(col_left_line_3);

                Handler OpenHandler = new Handler(Looper.getMainLooper());
                OpenHandler.postDelayed(() -> AddWidget(3), 150);

            });

            col_center_line_1.setOnClickListener(v -> {

                YoYo.with(Techniques.ZoomOut)
                        .duration(100)
                        .repeat(0)
                        .playOn(col_center_line_1);

                YoYo.with(Techniques.ZoomIn)
                        .duration(100)
                        .repeat(0)
                        .playOn(col_center_line_1);

                Handler OpenHandler = new Handler(Looper.getMainLooper());
                OpenHandler.postDelayed(() -> AddWidget(4), 150);

            });

            col_center_line_2.setOnClickListener(v -> {

                YoYo.with(Techniques.ZoomOut)
                        .duration(100)
                        .repeat(0)
                        .playOn(col_center_line_2);

                YoYo.with(Techniques.ZoomIn)
                        .duration(100)
                        .repeat(0)
                        .playOn(col_center_line_2);

                Handler OpenHandler = new Handler(Looper.getMainLooper());
                OpenHandler.postDelayed(() -> AddWidget(5), 150);

            });

            col_center_line_3.setOnClickListener(v -> {

                YoYo.with(Techniques.ZoomOut)
                        .duration(100)
                        .repeat(0)
                        .playOn(col_center_line_3);

                YoYo.with(Techniques.ZoomIn)
                        .duration(100)
                        .repeat(0)
                        .playOn(col_center_line_3);

                Handler OpenHandler = new Handler(Looper.getMainLooper());
                OpenHandler.postDelayed(() -> AddWidget(6), 150);

            });

            col_right_line_1.setOnClickListener(v -> {

                YoYo.with(Techniques.ZoomOut)
                        .duration(100)
                        .repeat(0)
                        .playOn(col_right_line_1);

                YoYo.with(Techniques.ZoomIn)
                        .duration(100)
                        .repeat(0)
                        .playOn(col_right_line_1);

                Handler OpenHandler = new Handler(Looper.getMainLooper());
                OpenHandler.postDelayed(() -> AddWidget(7), 150);

            });

            col_right_line_2.setOnClickListener(v -> {

                YoYo.with(Techniques.ZoomOut)
                        .duration(100)
                        .repeat(0)
                        .playOn(col_right_line_2);

                YoYo.with(Techniques.ZoomIn)
                        .duration(100)
                        .repeat(0)
                        .playOn(col_right_line_2);

                Handler OpenHandler = new Handler(Looper.getMainLooper());
                OpenHandler.postDelayed(() -> AddWidget(8), 150);

            });

            col_right_line_3.setOnClickListener(v -> {

                YoYo.with(Techniques.ZoomOut)
                        .duration(100)
                        .repeat(0)
                        .playOn(col_right_line_3);

                YoYo.with(Techniques.ZoomIn)
                        .duration(100)
                        .repeat(0)
                        .playOn(col_right_line_3);

                Handler OpenHandler = new Handler(Looper.getMainLooper());
                OpenHandler.postDelayed(() -> AddWidget(9), 150);

            });
        }
    }

    /**
     * Leaves edit mode and schedules a load for each visible slot. Each load runs on the main
     * looper only if center_cols is laid out at that time; otherwise it sets LaidoutError so that
     * onResume retries.
     */
    public void StartGrid(boolean animate) {

        // Delay for the next scheduled slot. It stays 0 when not animating, so all loads post at
        // once and run after the current main-thread work.
        int animateDelay=0;

        EditMode=false;
        Edit_Save.setVisibility(View.GONE);
        // Called before ExitGridEdit, so the weights set here are then overridden with 0 for any
        // column that has no visible slot.
        ReadjustUi();

        if (animate){
            // Example with animation and visible slots 1, 4 and 7: they load at 600, 1100 and 1600
            // ms. A hidden slot takes no turn, so the next visible slot moves up.
            animateDelay=600;
        }

        ExitGridEdit();


        // Only visible slots are loaded; hidden slots keep whatever ExitGridEdit left in them.
        if (getWidgetVisibility(1)){

            Handler OpenHandler = new Handler(Looper.getMainLooper());
            // The exception catch keeps a failed load from stopping the rest of the main looper;
            // the error is only logged under the DMD2 tag.
            OpenHandler.postDelayed(() -> {
                try {
                    // Checked when the post runs, not when it is scheduled, so a view that is laid
                    // out by then still loads.
                    if (center_cols!=null && center_cols.isLaidOut()) {
                        SetWidget(getWidgetID(1), 1);
                    } else {
                        LaidoutError=true;
                    }
                } catch (Exception e){
                    Log.v("DMD2", e.toString());
                }
            }, animateDelay);

            // The step grows only after a visible slot is scheduled, so each later visible slot
            // starts 500 ms after the one before.
            if (animate) {
                animateDelay = animateDelay + 500;
            }
        }

        if (getWidgetVisibility(2)){

            Handler OpenHandler = new Handler(Looper.getMainLooper());
            OpenHandler.postDelayed(() -> {
                try {
                    if (center_cols!=null && center_cols.isLaidOut()) {
                        SetWidget(getWidgetID(2), 2);
                    } else {
                        LaidoutError=true;
                    }
                } catch (Exception e){
                    Log.v("DMD2", e.toString());
                }
            }, animateDelay);

            if (animate) {
                animateDelay = animateDelay + 500;
            }
        }

        if (getWidgetVisibility(3)){

            Handler OpenHandler = new Handler(Looper.getMainLooper());
            OpenHandler.postDelayed(() -> {
                try {
                    if (center_cols!=null && center_cols.isLaidOut()) {
                        SetWidget(getWidgetID(3), 3);
                    } else {
                        LaidoutError=true;
                    }
                } catch (Exception e){
                    Log.v("DMD2", e.toString());
                }
            }, animateDelay);

            if (animate) {
                animateDelay = animateDelay + 500;
            }
        }

        if (getWidgetVisibility(4)){

            Handler OpenHandler = new Handler(Looper.getMainLooper());
            OpenHandler.postDelayed(() -> {
                try {
                    if (center_cols!=null && center_cols.isLaidOut()) {
                        SetWidget(getWidgetID(4), 4);
                    } else {
                        LaidoutError=true;
                    }
                } catch (Exception e){
                    Log.v("DMD2", e.toString());
                }
            }, animateDelay);

            if (animate) {
                animateDelay = animateDelay + 500;
            }
        }

        if (getWidgetVisibility(5)){

            Handler OpenHandler = new Handler(Looper.getMainLooper());
            OpenHandler.postDelayed(() -> {
                try {
                    if (center_cols!=null && center_cols.isLaidOut()) {
                        SetWidget(getWidgetID(5), 5);
                    } else {
                        LaidoutError=true;
                    }
                } catch (Exception e){
                    Log.v("DMD2", e.toString());
                }
            }, animateDelay);

            if (animate) {
                animateDelay = animateDelay + 500;
            }
        }

        if (getWidgetVisibility(6)){

            Handler OpenHandler = new Handler(Looper.getMainLooper());
            OpenHandler.postDelayed(() -> {
                try {
                    if (center_cols!=null && center_cols.isLaidOut()) {
                        SetWidget(getWidgetID(6), 6);
                    } else {
                        LaidoutError=true;
                    }
                } catch (Exception e){
                    Log.v("DMD2", e.toString());
                }
            }, animateDelay);

            if (animate) {
                animateDelay = animateDelay + 500;
            }
        }

        if (getWidgetVisibility(7)){

            Handler OpenHandler = new Handler(Looper.getMainLooper());
            OpenHandler.postDelayed(() -> {
                try {
                    if (center_cols!=null && center_cols.isLaidOut()) {
                        SetWidget(getWidgetID(7), 7);
                    } else {
                        LaidoutError=true;
                    }
                } catch (Exception e){
                    Log.v("DMD2", e.toString());
                }
            }, animateDelay);

            if (animate) {
                animateDelay = animateDelay + 500;
            }
        }

        if (getWidgetVisibility(8)){

            Handler OpenHandler = new Handler(Looper.getMainLooper());
            OpenHandler.postDelayed(() -> {
                try {
                    if (center_cols!=null && center_cols.isLaidOut()) {
                        SetWidget(getWidgetID(8), 8);
                    } else {
                        LaidoutError=true;
                    }
                } catch (Exception e){
                    Log.v("DMD2", e.toString());
                }
            }, animateDelay);

            if (animate) {
                animateDelay = animateDelay + 500;
            }
        }

        // Slot 9 is scheduled last, so no further delay step follows it.
        if (getWidgetVisibility(9)){

            Handler OpenHandler = new Handler(Looper.getMainLooper());
            OpenHandler.postDelayed(
                    () -> {
                        try {
                            if (center_cols!=null && center_cols.isLaidOut()) {
                                SetWidget(getWidgetID(9), 9);
                            } else {
                                LaidoutError=true;
                            }
                        } catch (Exception e){
                            Log.v("DMD2", e.toString());
                        }
                    }, animateDelay);
        }
    }


    private void ToggleUIElements(int Column, int Line){

        // Does nothing while LaidoutError is set; neither stored state nor views change until a
        // successful reload clears the flag.
        if (!LaidoutError) {
            if (Column == 0) {
                // Left Column
                if (Line == 0) {
                    // The cell null check guards only that cell; the toggle and the placeholder of
                    // the same slot are used as if they were found as well.
                    if (col_left_line_1 != null) {
                        if (getWidgetVisibility(1)) {

                            // Hiding saves the slot as invisible and its id as 0, so on the next
                            // load or edit pass the slot counts as empty and ExitGridEdit clears
                            // it. Its children are removed directly here.
                            saveWidgetVisibilityBool(1, false);
                            col_left_line_1.setVisibility(View.GONE);
                            col_left_line_1_toggle.setImageDrawable(AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_add));
                            saveWidgetID(1, 0);
                            col_left_line_1.removeAllViews();
                        } else {
                            // Showing only saves visibility and shows the placeholder. The widget
                            // id stays 0 from the earlier hide, or keeps its default if none was
                            // stored, until a widget is chosen for the cell.
                            saveWidgetVisibilityBool(1, true);
                            col_left_line_1.setVisibility(View.VISIBLE);
                            col_left_line_1_toggle.setImageDrawable(AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_close_grid));
                            Add_Widget_01.setVisibility(View.VISIBLE);
                        }
                        // The column index sent here is 1-based, one more than Column, because
                        // SetWidgetSize counts slots by its own column numbering.
                        SetWidgetSize(1);
                    }

                } else if (Line == 1) {
                    if (col_left_line_2 != null) {
                        if (getWidgetVisibility(2)) {
                            col_left_line_2.removeAllViews();
                            saveWidgetVisibilityBool(2, false);
                            col_left_line_2.setVisibility(View.GONE);
                            col_left_line_2_toggle.setImageDrawable(AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_add));
                            saveWidgetID(2, 0);
                        } else {
                            saveWidgetVisibilityBool(2, true);
                            col_left_line_2.setVisibility(View.VISIBLE);
                            col_left_line_2_toggle.setImageDrawable(AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_close_grid));
                            Add_Widget_02.setVisibility(View.VISIBLE);
                        }
                        SetWidgetSize(1);
                    }
                } else if (Line == 2) {

                    if (col_left_line_3 != null) {
                        if (getWidgetVisibility(3)) {
                            col_left_line_3.removeAllViews();
                            saveWidgetVisibilityBool(3, false);
                            col_left_line_3.setVisibility(View.GONE);
                            col_left_line_3_toggle.setImageDrawable(AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_add));
                            saveWidgetID(3, 0);
                        } else {
                            saveWidgetVisibilityBool(3, true);
                            col_left_line_3.setVisibility(View.VISIBLE);
                            col_left_line_3_toggle.setImageDrawable(AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_close_grid));
                            Add_Widget_03.setVisibility(View.VISIBLE);
                        }
                        SetWidgetSize(1);
                    }
                }

            } else if (Column == 1) {
                // Center Column
                if (Line == 0) {
                    if (col_center_line_1 != null) {
                        if (getWidgetVisibility(4)) {
                            col_center_line_1.removeAllViews();
                            saveWidgetVisibilityBool(4, false);
                            col_center_line_1.setVisibility(View.GONE);
                            col_center_line_1_toggle.setImageDrawable(AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_add));
                            saveWidgetID(4, 0);
                        } else {
                            saveWidgetVisibilityBool(4, true);
                            col_center_line_1.setVisibility(View.VISIBLE);
                            col_center_line_1_toggle.setImageDrawable(AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_close_grid));
                            Add_Widget_04.setVisibility(View.VISIBLE);
                        }

                        SetWidgetSize(2);
                    }
                } else if (Line == 1) {

                    if (col_center_line_2 != null) {

                        if (getWidgetVisibility(5)) {
                            col_center_line_2.removeAllViews();
                            saveWidgetVisibilityBool(5, false);
                            col_center_line_2.setVisibility(View.GONE);
                            col_center_line_2_toggle.setImageDrawable(AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_add));
                            saveWidgetID(5, 0);
                        } else {
                            saveWidgetVisibilityBool(5, true);
                            col_center_line_2.setVisibility(View.VISIBLE);
                            col_center_line_2_toggle.setImageDrawable(AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_close_grid));
                            Add_Widget_05.setVisibility(View.VISIBLE);
                        }

                        SetWidgetSize(2);
                    }

                } else if (Line == 2) {

                    if (col_center_line_3 != null) {

                        if (getWidgetVisibility(6)) {

                            col_center_line_3.removeAllViews();
                            saveWidgetVisibilityBool(6, false);
                            col_center_line_3.setVisibility(View.GONE);
                            col_center_line_3_toggle.setImageDrawable(AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_add));
                            saveWidgetID(6, 0);
                        } else {
                            saveWidgetVisibilityBool(6, true);
                            col_center_line_3.setVisibility(View.VISIBLE);
                            col_center_line_3_toggle.setImageDrawable(AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_close_grid));
                            Add_Widget_06.setVisibility(View.VISIBLE);
                        }

                        SetWidgetSize(2);
                    }

                }
            } else if (Column == 2) {
                // Right Column
                if (Line == 0) {
                    if (col_right_line_1 != null) {
                        if (getWidgetVisibility(7)) {
                            col_right_line_1.removeAllViews();
                            saveWidgetVisibilityBool(7, false);
                            col_right_line_1.setVisibility(View.GONE);
                            col_right_line_1_toggle.setImageDrawable(AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_add));
                            saveWidgetID(7, 0);
                        } else {
                            saveWidgetVisibilityBool(7, true);
                            col_right_line_1.setVisibility(View.VISIBLE);
                            col_right_line_1_toggle.setImageDrawable(AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_close_grid));
                            Add_Widget_07.setVisibility(View.VISIBLE);
                        }
                        SetWidgetSize(3);
                    }
                } else if (Line == 1) {
                    if (col_right_line_2 != null) {
                        if (getWidgetVisibility(8)) {
                            col_right_line_2.removeAllViews();
                            saveWidgetVisibilityBool(8, false);
                            col_right_line_2.setVisibility(View.GONE);
                            col_right_line_2_toggle.setImageDrawable(AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_add));
                            saveWidgetID(8, 0);
                        } else {
                            saveWidgetVisibilityBool(8, true);
                            col_right_line_2.setVisibility(View.VISIBLE);
                            col_right_line_2_toggle.setImageDrawable(AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_close_grid));
                            Add_Widget_08.setVisibility(View.VISIBLE);
                        }
                        SetWidgetSize(3);
                    }
                } else if (Line == 2) {
                    if (col_right_line_3 != null) {
                        if (getWidgetVisibility(9)) {
                            col_right_line_3.removeAllViews();
                            saveWidgetVisibilityBool(9, false);
                            col_right_line_3.setVisibility(View.GONE);
                            col_right_line_3_toggle.setImageDrawable(AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_add));
                            saveWidgetID(9, 0);
                        } else {
                            saveWidgetVisibilityBool(9, true);
                            col_right_line_3.setVisibility(View.VISIBLE);
                            col_right_line_3_toggle.setImageDrawable(AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_close_grid));
                            Add_Widget_09.setVisibility(View.VISIBLE);
                        }
                        SetWidgetSize(3);
                    }
                }
            }
            // Recomputed after every toggle so that spacers, column weights and placeholders match
            // the newly saved visibility.
            ReadjustUi();
        }
    }

    /**
     * Derives spacer visibility and column weights from the saved visibility flags, then refreshes
     * placeholders. It is called after every toggle, in LoadEditState and at the start of
     * StartGrid.
     */
    private void ReadjustUi() {

        // With slots a, b and c in a column, the 1-2 spacer ends visible only when a and b are
        // both visible, and the 2-3 spacer only when c is visible and at least one of a or b is.
        // Example: a hidden, b and c visible gives no 1-2 spacer and a visible 2-3 spacer.
        col1_space_line_1_2.setVisibility(View.VISIBLE);
        col1_space_line_2_3.setVisibility(View.VISIBLE);
        if (!getWidgetVisibility(1)) {
            col1_space_line_1_2.setVisibility(View.GONE);
        }
        if (!getWidgetVisibility(2)) {
            col1_space_line_1_2.setVisibility(View.GONE);
        }
        if (!getWidgetVisibility(3)) {
            col1_space_line_2_3.setVisibility(View.GONE);
        }
        if (!getWidgetVisibility(1) && !getWidgetVisibility(2)) {
            col1_space_line_1_2.setVisibility(View.GONE);
            col1_space_line_2_3.setVisibility(View.GONE);
        }

        col2_space_line_1_2.setVisibility(View.VISIBLE);
        col2_space_line_2_3.setVisibility(View.VISIBLE);
        if (!getWidgetVisibility(4)) {
            col2_space_line_1_2.setVisibility(View.GONE);
        }
        if (!getWidgetVisibility(5)) {
            col2_space_line_1_2.setVisibility(View.GONE);
        }
        if (!getWidgetVisibility(6)) {
            col2_space_line_2_3.setVisibility(View.GONE);
        }
        if (!getWidgetVisibility(4) && !getWidgetVisibility(5)) {
            col2_space_line_1_2.setVisibility(View.GONE);
            col2_space_line_2_3.setVisibility(View.GONE);
        }

        col3_space_line_1_2.setVisibility(View.VISIBLE);
        col3_space_line_2_3.setVisibility(View.VISIBLE);
        if (!getWidgetVisibility(7)) {
            col3_space_line_1_2.setVisibility(View.GONE);
        }
        if (!getWidgetVisibility(8)) {
            col3_space_line_1_2.setVisibility(View.GONE);
        }
        if (!getWidgetVisibility(9)) {
            col3_space_line_2_3.setVisibility(View.GONE);
        }
        if (!getWidgetVisibility(7) && !getWidgetVisibility(8)) {
            col3_space_line_1_2.setVisibility(View.GONE);
            col3_space_line_2_3.setVisibility(View.GONE);
        }

        // A column with no visible slot gets weight 15 in portrait or 4 in landscape, and a column
        // with any visible slot gets 94 or 27. Portrait sets the vertical weight and landscape the
        // horizontal weight, since the columns stack differently.
        if (!getWidgetVisibility(1) && !getWidgetVisibility(2) && !getWidgetVisibility(3)) {
            // Each column clones the current constraints, changes one weight and applies it, so
            // the three blocks can run in any order without overwriting each other.
            ConstraintSet set = new ConstraintSet();
            set.clone(center_cols);

            if (MainActivity.PortraitMode) {
                set.setVerticalWeight(center_col_left.getId(), 15);

            } else {
                set.setHorizontalWeight(center_col_left.getId(), 4);
            }
            set.applyTo(center_cols);

        } else {
            ConstraintSet set = new ConstraintSet();
            set.clone(center_cols);
            if (MainActivity.PortraitMode) {
                set.setVerticalWeight(center_col_left.getId(), 94);
            } else {
                set.setHorizontalWeight(center_col_left.getId(), 27);

            }
            set.applyTo(center_cols);
        }

        if (!getWidgetVisibility(4) && !getWidgetVisibility(5) && !getWidgetVisibility(6)) {

            ConstraintSet set = new ConstraintSet();
            set.clone(center_cols);
            if (MainActivity.PortraitMode) {
                set.setVerticalWeight(center_col_center.getId(), 15);
            } else {
                set.setHorizontalWeight(center_col_center.getId(), 4);
            }
            set.applyTo(center_cols);

        } else {

            ConstraintSet set = new ConstraintSet();
            set.clone(center_cols);
            if (MainActivity.PortraitMode) {
                set.setVerticalWeight(center_col_center.getId(), 94);
            } else {
                set.setHorizontalWeight(center_col_center.getId(), 27);
            }
            set.applyTo(center_cols);
        }

        if (!getWidgetVisibility(7) && !getWidgetVisibility(8) && !getWidgetVisibility(9)) {

            ConstraintSet set = new ConstraintSet();
            set.clone(center_cols);

            if (MainActivity.PortraitMode) {
                set.setVerticalWeight(center_col_right.getId(), 15);
            } else {
                set.setHorizontalWeight(center_col_right.getId(), 4);
            }
            set.applyTo(center_cols);

        } else {

            ConstraintSet set = new ConstraintSet();
            set.clone(center_cols);

            if (MainActivity.PortraitMode) {
                set.setVerticalWeight(center_col_right.getId(), 94);
            } else {
                set.setHorizontalWeight(center_col_right.getId(), 27);
            }
            set.applyTo(center_cols);

        }

        // Runs last so that placeholders reflect the same saved state used for the weights.
        CleanAddWidget();
    }

    /**
     * Recomputes the placeholder visibility for each slot and which cell, if any, holds the app
     * shortcuts widget. Skipped entirely while LaidoutError is set, so the AppWidget fields then
     * keep their previous values.
     */
    private void CleanAddWidget(){
        if (!LaidoutError){
            // Reset first so that removing the last app shortcuts widget clears the flag.
            // AppWidgetView itself is not cleared and keeps its last cell.
            AppWidgetPresent =false;

            // A placeholder shows only for an empty slot, id 0, while editing. Outside edit mode
            // every placeholder is hidden whatever the id.
            if (getWidgetID(1)==0 && EditMode){
                Add_Widget_01.setVisibility(View.VISIBLE);
            } else {
                Add_Widget_01.setVisibility(View.GONE);
                // Slots are checked in order 1 to 9, so if several hold id 2 the last one wins.
                // Example: ids 2 in slots 4 and 7 leave AppWidgetView on col_right_line_1.
                if (getWidgetID(1)==2){
                    AppWidgetPresent =true;
                    AppWidgetView = col_left_line_1;
                }
            }

            if (getWidgetID(2)==0 && EditMode){
                Add_Widget_02.setVisibility(View.VISIBLE);
            } else {
                Add_Widget_02.setVisibility(View.GONE);
                if (getWidgetID(2)==2){
                    AppWidgetPresent =true;
                    AppWidgetView = col_left_line_2;
                }
            }

            if (getWidgetID(3)==0 && EditMode){
                Add_Widget_03.setVisibility(View.VISIBLE);
            } else {
                Add_Widget_03.setVisibility(View.GONE);
                if (getWidgetID(3)==2){
                    AppWidgetPresent =true;
                    AppWidgetView = col_left_line_3;
                }
            }

            if (getWidgetID(4)==0 && EditMode){
                Add_Widget_04.setVisibility(View.VISIBLE);
            } else {
                Add_Widget_04.setVisibility(View.GONE);
                if (getWidgetID(4)==2){
                    AppWidgetPresent =true;
                    AppWidgetView = col_center_line_1;

                }
            }

            if (getWidgetID(5)==0 && EditMode){
                Add_Widget_05.setVisibility(View.VISIBLE);
            } else {
                Add_Widget_05.setVisibility(View.GONE);
                if (getWidgetID(5)==2){
                    AppWidgetPresent =true;
                    AppWidgetView = col_center_line_2;
                }
            }

            if (getWidgetID(6)==0 && EditMode){
                Add_Widget_06.setVisibility(View.VISIBLE);
            } else {
                Add_Widget_06.setVisibility(View.GONE);
                if (getWidgetID(6)==2){
                    AppWidgetPresent =true;
                    AppWidgetView = col_center_line_3;
                }
            }

            if (getWidgetID(7)==0 && EditMode){
                Add_Widget_07.setVisibility(View.VISIBLE);
            } else {
                Add_Widget_07.setVisibility(View.GONE);
                if (getWidgetID(7)==2){
                    AppWidgetPresent =true;
                    AppWidgetView = col_right_line_1;
                }
            }

            if (getWidgetID(8)==0 && EditMode){
                Add_Widget_08.setVisibility(View.VISIBLE);
            } else {
                Add_Widget_08.setVisibility(View.GONE);
                if (getWidgetID(8)==2){
                    AppWidgetPresent =true;
                    AppWidgetView = col_right_line_2;
                }
            }

            if (getWidgetID(9)==0 && EditMode){
                Add_Widget_09.setVisibility(View.VISIBLE);
            } else {
                Add_Widget_09.setVisibility(View.GONE);
                if (getWidgetID(9)==2){
                    AppWidgetPresent =true;
                    AppWidgetView = col_right_line_3;
                }
            }
        }
    }


    /**
     * A new selector is made for each tap, and the field replaces any earlier one. The chosen
     * widget id comes back through ApplyWidget with this position.
     */
    private void AddWidget(int position){
        WidgetSelector = new WidgetSelector();
        WidgetSelector.setListener(this::ApplyWidget);
        WidgetSelector.Show(requireContext(),center_cols,getLayoutInflater(),position);
        // Refreshes placeholders now; the slot's stored id does not change until the selector
        // reports a choice.
        CleanAddWidget();
    }


    /**
     * Places frag into the cell view for a slot, first removing that slot's previous fragment. If
     * the view is not attached, has no context or is not laid out, nothing is placed and
     * LaidoutError is set instead.
     */
    private void setFragment(Fragment frag, int Position, Bundle args,  String Tag, View View) {

        // The replace call below needs the container to exist in the activity's view tree, so the
        // method requires a laid-out view with a context.
        if (View!=null && View.getRootView()!=null && View.getContext()!=null && View.isLaidOut()) {

            try {
                if (Position==1){

                    // The old fragment is removed by a separate committed transaction before the
                    // new one is added, so a slot never keeps both.
                    if (TransactionWidget01!=null && WidgetFrag1!=null){
                        TransactionWidget01.remove(WidgetFrag1);
                        requireActivity().getSupportFragmentManager().beginTransaction().remove(WidgetFrag1).commitAllowingStateLoss();
                    }
                    WidgetFrag1=frag;
                    // Null args leave the fragment without arguments; LoadWidgetToView passes null
                    // only for the compass.
                    if (args!=null) {
                        WidgetFrag1.setArguments(args);
                    }
                    // Replaces by container id and pushes onto the back stack under gridN.
                    // Committing with state loss allowed keeps a load after the activity has saved
                    // its state from throwing.
                    TransactionWidget01 = requireActivity().getSupportFragmentManager().beginTransaction();
                    TransactionWidget01.replace(View.getId(), WidgetFrag1, Tag);
                    TransactionWidget01.addToBackStack("grid1");
                    TransactionWidget01.commitAllowingStateLoss();

                } else if (Position==2){

                    if (TransactionWidget02!=null && WidgetFrag2!=null){
                        TransactionWidget02.remove(WidgetFrag2);
                        requireActivity().getSupportFragmentManager().beginTransaction().remove(WidgetFrag2).commitAllowingStateLoss();
                    }
                    WidgetFrag2=frag;
                    if (args!=null) {
                        WidgetFrag2.setArguments(args);
                    }
                    TransactionWidget02 = requireActivity().getSupportFragmentManager().beginTransaction();
                    TransactionWidget02.replace(View.getId(), WidgetFrag2, Tag);
                    TransactionWidget02.addToBackStack("grid2");
                    TransactionWidget02.commitAllowingStateLoss();

                } else if (Position==3){

                    if (TransactionWidget03!=null && WidgetFrag3!=null){
                        TransactionWidget03.remove(WidgetFrag3);
                        requireActivity().getSupportFragmentManager().beginTransaction().remove(WidgetFrag3).commitAllowingStateLoss();
                    }
                    WidgetFrag3=frag;
                    if (args!=null) {
                        WidgetFrag3.setArguments(args);
                    }
                    TransactionWidget03 = requireActivity().getSupportFragmentManager().beginTransaction();
                    TransactionWidget03.replace(View.getId(), WidgetFrag3, Tag);
                    TransactionWidget03.addToBackStack("grid3");
                    TransactionWidget03.commitAllowingStateLoss();

                } else if (Position==4){

                    if (TransactionWidget04!=null && WidgetFrag4!=null){
                        TransactionWidget04.remove(WidgetFrag4);
                        requireActivity().getSupportFragmentManager().beginTransaction().remove(WidgetFrag4).commitAllowingStateLoss();
                    }
                    WidgetFrag4=frag;
                    if (args!=null) {
                        WidgetFrag4.setArguments(args);
                    }
                    TransactionWidget04 = requireActivity().getSupportFragmentManager().beginTransaction();
                    TransactionWidget04.replace(View.getId(), WidgetFrag4, Tag);
                    TransactionWidget04.addToBackStack("grid4");
                    TransactionWidget04.commitAllowingStateLoss();

                } else if (Position==5){

                    if (TransactionWidget05!=null && WidgetFrag5!=null){
                        TransactionWidget05.remove(WidgetFrag5);
                        requireActivity().getSupportFragmentManager().beginTransaction().remove(WidgetFrag5).commitAllowingStateLoss();
                    }
                    WidgetFrag5=frag;
                    if (args!=null) {
                        WidgetFrag5.setArguments(args);
                    }
                    TransactionWidget05 = requireActivity().getSupportFragmentManager().beginTransaction();
                    TransactionWidget05.replace(View.getId(), WidgetFrag5, Tag);
                    TransactionWidget05.addToBackStack("grid5");
                    TransactionWidget05.commitAllowingStateLoss();

                } else if (Position==6){

                    if (TransactionWidget06!=null && WidgetFrag6!=null){
                        TransactionWidget06.remove(WidgetFrag6);
                        requireActivity().getSupportFragmentManager().beginTransaction().remove(WidgetFrag6).commitAllowingStateLoss();
                    }
                    WidgetFrag6=frag;
                    if (args!=null) {
                        WidgetFrag6.setArguments(args);
                    }
                    TransactionWidget06 = requireActivity().getSupportFragmentManager().beginTransaction();
                    TransactionWidget06.replace(View.getId(), WidgetFrag6, Tag);
                    TransactionWidget06.addToBackStack("grid6");
                    TransactionWidget06.commitAllowingStateLoss();

                } else if (Position==7){

                    if (TransactionWidget07!=null && WidgetFrag7!=null){
                        TransactionWidget07.remove(WidgetFrag7);
                        requireActivity().getSupportFragmentManager().beginTransaction().remove(WidgetFrag7).commitAllowingStateLoss();
                    }
                    WidgetFrag7=frag;
                    if (args!=null) {
                        WidgetFrag7.setArguments(args);
                    }
                    TransactionWidget07 = requireActivity().getSupportFragmentManager().beginTransaction();
                    TransactionWidget07.replace(View.getId(), WidgetFrag7, Tag);
                    TransactionWidget07.addToBackStack("grid7");
                    TransactionWidget07.commitAllowingStateLoss();

                } else if (Position==8){

                    if (TransactionWidget08!=null && WidgetFrag8!=null){
                        TransactionWidget08.remove(WidgetFrag8);
                        requireActivity().getSupportFragmentManager().beginTransaction().remove(WidgetFrag8).commitAllowingStateLoss();
                    }
                    WidgetFrag8=frag;
                    if (args!=null) {
                        WidgetFrag8.setArguments(args);
                    }
                    TransactionWidget08 = requireActivity().getSupportFragmentManager().beginTransaction();
                    TransactionWidget08.replace(View.getId(), WidgetFrag8, Tag);
                    TransactionWidget08.addToBackStack("grid8");
                    TransactionWidget08.commitAllowingStateLoss();

                } else if (Position==9){

                    if (TransactionWidget09!=null && WidgetFrag9!=null){
                        TransactionWidget09.remove(WidgetFrag9);
                        requireActivity().getSupportFragmentManager().beginTransaction().remove(WidgetFrag9).commitAllowingStateLoss();
                    }
                    WidgetFrag9=frag;
                    if (args!=null) {
                        WidgetFrag9.setArguments(args);
                    }
                    TransactionWidget09 = requireActivity().getSupportFragmentManager().beginTransaction();
                    TransactionWidget09.replace(View.getId(), WidgetFrag9, Tag);
                    TransactionWidget09.addToBackStack("grid9");
                    TransactionWidget09.commitAllowingStateLoss();
                }
            } catch (Exception e) {
                // Any exception from the fragment manager is logged with the DMD2 tag and not
                // rethrown, leaving the slot's fields as far as they got.
                Log.v("DMD2", "Exception Loading Fragment: " + e);
            }

        } else {
            // Fires when the view is not ready, including when it is null. onResume clears the
            // flag and reruns StartGrid(false).
            LaidoutError=true;
        }
    }

    /**
     * Clears the cell and puts in the fragment that matches widget id, passing its column index
     * and the column's visible count. It then broadcasts the column size and refreshes
     * placeholders. When the view is null or not laid out, it only sets LaidoutError.
     */
    private void LoadWidgetToView(View view, int id, int Column, int Position){
        if (view!=null && view.isLaidOut()){


            // Hidden first and then zoomed in over 500 ms; the post below makes it visible again
            // 100 ms later, during the animation.
            view.setVisibility(View.INVISIBLE);
            YoYo.with(Techniques.ZoomIn)
                    .duration(500)
                    .repeat(0)
                    .delay(0)
                    .playOn(view);

            Handler OpenHandler = new Handler(Looper.getMainLooper());
            OpenHandler.postDelayed(() -> {
                if (view!=null) {
                    view.setVisibility(View.VISIBLE);
                }
            }, 100);


            // The cast holds for every caller, because SetWidget passes only the ConstraintLayout
            // cell fields.
            ConstraintLayout Layout = (ConstraintLayout) view;
            Bundle args;
            // Each case clears the cell's child views before placing a fragment. An id with no
            // case, such as 8, leaves the cell's current children in place and still runs the size
            // and placeholder updates below.
            switch (id) {

                case 1:

                    Layout.removeAllViewsInLayout();
                    args = new Bundle();
                    args.putInt("WIDGET_COLUMN_INDEX", Column);
                    // WIDGET_STARTSIZE is the number of visible slots in this column. Example:
                    // with slots 4 and 6 visible, a center column widget starts with 2.
                    args.putInt("WIDGET_STARTSIZE", getColumnSize(Column));
                    setFragment(new SpeedWidget(), Position, args, "SPEED_WIDGET", view);
                    break;

                case 2:
                    Layout.removeAllViewsInLayout();
                    args = new Bundle();
                    args.putInt("WIDGET_COLUMN_INDEX", Column);
                    args.putInt("WIDGET_STARTSIZE", getColumnSize(Column));
                    setFragment(new AppShortcutsWidget(), Position, args, "WIDGET_APPS", view);

                    break;

                case 3:
                    Layout.removeAllViewsInLayout();
                    args = new Bundle();
                    args.putInt("WIDGET_COLUMN_INDEX", Column);
                    args.putInt("WIDGET_STARTSIZE", getColumnSize(Column));
                    setFragment(new TripInfoWidget(), Position, args, "WIDGET_TRIPINFO", view);
                    break;
                case 4:
                    Layout.removeAllViewsInLayout();
                    args = new Bundle();
                    args.putInt("WIDGET_COLUMN_INDEX", Column);
                    args.putInt("WIDGET_STARTSIZE", getColumnSize(Column));
                    setFragment(new ClockWidget(), Position, args, "WIDGET_DIGICLOCK", view);
                    break;
                case 5:
                    Layout.removeAllViewsInLayout();
                    // The compass gets no arguments, so it receives neither a column index nor a
                    // start size.
                    setFragment(new CompassWidget(), Position, null, "WIDGET_COMPASS", view);
                    break;

                case 6:
                    Layout.removeAllViewsInLayout();
                    args = new Bundle();
                    args.putInt("WIDGET_COLUMN_INDEX", Column);
                    args.putInt("WIDGET_STARTSIZE", getColumnSize(Column));
                    // Only the system widget also receives its slot number; ApplyWidget reads and
                    // resets the matching SYSWIDGET_ key.
                    args.putInt("WIDGET_POSITION", Position);
                    setFragment(new SystemWidget(), Position, args, "WIDGET_SYSWIDGET", view);
                    break;

                case 7:
                    Layout.removeAllViewsInLayout();
                    args = new Bundle();
                    args.putInt("WIDGET_COLUMN_INDEX", Column);
                    args.putInt("WIDGET_STARTSIZE", getColumnSize(Column));
                    setFragment(new LogoWidget(), Position, args, "WIDGET_DIGICLOCK", view);
                    break;

                // Id 0 empties the cell and places no fragment, so the slot's WidgetFrag field
                // keeps the last fragment placed there.
                case 0:
                    Layout.removeAllViewsInLayout();
                    break;

            }
            // Column here is 1-based, which matches what SetWidgetSize expects.
            SetWidgetSize(Column);
            CleanAddWidget();
        } else {
            LaidoutError=true;
        }

    }

    /**
     * Maps a slot to its cell and 1-based column and loads widget id there. Positions outside 1 to
     * 9 match no case and do nothing.
     */
    private void SetWidget(int id, int Position) {
        // The null check on the first left cell stands for the whole grid having been looked up in
        // onCreateView.
        if (col_left_line_1!=null) {
            switch (Position) {
                case 1:
                    if (col_left_line_1 != null) {
                        LoadWidgetToView(col_left_line_1, id, 1, Position);
                    }
                    break;
                case 2:
                    if (col_left_line_2 != null) {
                        LoadWidgetToView(col_left_line_2, id, 1, Position);
                    }
                    break;
                case 3:
                    if (col_left_line_3 != null) {
                        LoadWidgetToView(col_left_line_3, id, 1, Position);
                    }
                    break;

                case 4:
                    if (col_center_line_1 != null) {
                        LoadWidgetToView(col_center_line_1, id, 2, Position);
                    }
                    break;
                case 5:
                    if (col_center_line_2 != null) {
                        LoadWidgetToView(col_center_line_2, id, 2, Position);
                    }
                    break;
                case 6:
                    if (col_center_line_3 != null) {
                        LoadWidgetToView(col_center_line_3, id, 2, Position);
                    }
                    break;
                case 7:
                    if (col_right_line_1 != null) {
                        LoadWidgetToView(col_right_line_1, id, 3, Position);
                    }
                    break;
                case 8:
                    if (col_right_line_2 != null) {
                        LoadWidgetToView(col_right_line_2, id, 3, Position);
                    }
                    break;
                case 9:
                    if (col_right_line_3 != null) {
                        LoadWidgetToView(col_right_line_3, id, 3, Position);
                    }
                    break;
            }
        }
    }


    /**
     * Applies the saved visibility to each cell and sets its toggle icon to match, then refreshes
     * spacers, weights and placeholders. Only the first left cell is null-checked for the whole
     * grid.
     */
    public void LoadEditState(){
        if (col_left_line_1 != null) {
            if (getWidgetVisibility(1)) {
                col_left_line_1.setVisibility(View.VISIBLE);
                col_left_line_1_toggle.setImageDrawable(AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_close_grid));
            } else {
                col_left_line_1.setVisibility(View.GONE);
                col_left_line_1_toggle.setImageDrawable(AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_add));
            }
            if (getWidgetVisibility(2)) {
                col_left_line_2.setVisibility(View.VISIBLE);
                col_left_line_2_toggle.setImageDrawable(AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_close_grid));
            } else {
                col_left_line_2.setVisibility(View.GONE);
                col_left_line_2_toggle.setImageDrawable(AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_add));
            }
            if (getWidgetVisibility(3)) {
                col_left_line_3.setVisibility(View.VISIBLE);
                col_left_line_3_toggle.setImageDrawable(AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_close_grid));
            } else {
                col_left_line_3.setVisibility(View.GONE);
                col_left_line_3_toggle.setImageDrawable(AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_add));
            }

            if (getWidgetVisibility(4)) {
                col_center_line_1.setVisibility(View.VISIBLE);
                col_center_line_1_toggle.setImageDrawable(AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_close_grid));
            } else {
                col_center_line_1.setVisibility(View.GONE);
                col_center_line_1_toggle.setImageDrawable(AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_add));
            }
            if (getWidgetVisibility(5)) {
                col_center_line_2.setVisibility(View.VISIBLE);
                col_center_line_2_toggle.setImageDrawable(AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_close_grid));
            } else {
                col_center_line_2.setVisibility(View.GONE);
                col_center_line_2_toggle.setImageDrawable(AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_add));
            }
            if (getWidgetVisibility(6)) {
                col_center_line_3.setVisibility(View.VISIBLE);
                col_center_line_3_toggle.setImageDrawable(AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_close_grid));
            } else {
                col_center_line_3.setVisibility(View.GONE);
                col_center_line_3_toggle.setImageDrawable(AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_add));
            }

            if (getWidgetVisibility(7)) {
                col_right_line_1.setVisibility(View.VISIBLE);
                col_right_line_1_toggle.setImageDrawable(AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_close_grid));
            } else {
                col_right_line_1.setVisibility(View.GONE);
                col_right_line_1_toggle.setImageDrawable(AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_add));
            }
            if (getWidgetVisibility(8)) {
                col_right_line_2.setVisibility(View.VISIBLE);
                col_right_line_2_toggle.setImageDrawable(AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_close_grid));
            } else {
                col_right_line_2.setVisibility(View.GONE);
                col_right_line_2_toggle.setImageDrawable(AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_add));
            }
            if (getWidgetVisibility(9)) {
                col_right_line_3.setVisibility(View.VISIBLE);
                col_right_line_3_toggle.setImageDrawable(AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_close_grid));
            } else {
                col_right_line_3.setVisibility(View.GONE);
                col_right_line_3_toggle.setImageDrawable(AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_add));
            }

            // Called only inside the null check, so without a looked-up grid neither the
            // visibility nor the layout changes.
            ReadjustUi();
        }
    }

    /**
     * Leaves edit mode: it clears empty or hidden cells, removes the edit backgrounds, cell
     * listeners, toggles and placeholders, then fixes spacers and collapses empty columns. The
     * flag is cleared even when LaidoutError skips the rest.
     */
    private void ExitGridEdit(){

        EditMode =false;

        if (!LaidoutError) {

            // A slot is cleared when its id is 0 or it is hidden. Example: a slot saved visible
            // with id 0 loses its children here, while a visible slot with id 3 keeps its trip
            // info view.
            if (getWidgetID(1) == 0 || !getWidgetVisibility(1)) {
                col_left_line_1.removeAllViewsInLayout();
            }
            if (getWidgetID(2) == 0 || !getWidgetVisibility(2)) {
                col_left_line_2.removeAllViewsInLayout();
            }
            if (getWidgetID(3) == 0 || !getWidgetVisibility(3)) {
                col_left_line_3.removeAllViewsInLayout();
            }

            if (getWidgetID(4) == 0 || !getWidgetVisibility(4)) {
                col_center_line_1.removeAllViewsInLayout();
            }
            if (getWidgetID(5) == 0 || !getWidgetVisibility(5)) {
                col_center_line_2.removeAllViewsInLayout();
            }
            if (getWidgetID(6) == 0 || !getWidgetVisibility(6)) {
                col_center_line_3.removeAllViewsInLayout();
            }

            if (getWidgetID(7) == 0 || !getWidgetVisibility(7)) {
                col_right_line_1.removeAllViewsInLayout();
            }
            if (getWidgetID(8) == 0 || !getWidgetVisibility(8)) {
                col_right_line_2.removeAllViewsInLayout();
            }
            if (getWidgetID(9) == 0 || !getWidgetVisibility(9)) {
                col_right_line_3.removeAllViewsInLayout();
            }

            // The ic_add_box backgrounds from StartGridEdit are removed, so outside edit mode the
            // cells show only their widgets.
            col_left_line_1.setBackground(null);
            col_left_line_2.setBackground(null);
            col_left_line_3.setBackground(null);

            col_center_line_1.setBackground(null);
            col_center_line_2.setBackground(null);
            col_center_line_3.setBackground(null);

            col_right_line_1.setBackground(null);
            col_right_line_2.setBackground(null);
            col_right_line_3.setBackground(null);

            // Removing the cell listeners stops taps from opening the selector. StartGridEdit must
            // run AddGridClickListeners again before editing.
            col_left_line_1.setOnClickListener(null);
            col_left_line_2.setOnClickListener(null);
            col_left_line_3.setOnClickListener(null);

            col_center_line_1.setOnClickListener(null);
            col_center_line_2.setOnClickListener(null);
            col_center_line_3.setOnClickListener(null);

            col_right_line_1.setOnClickListener(null);
            col_right_line_2.setOnClickListener(null);
            col_right_line_3.setOnClickListener(null);

            col_left_line_1_toggle.setVisibility(View.GONE);
            col_left_line_2_toggle.setVisibility(View.GONE);
            col_left_line_3_toggle.setVisibility(View.GONE);

            col_center_line_1_toggle.setVisibility(View.GONE);
            col_center_line_2_toggle.setVisibility(View.GONE);
            col_center_line_3_toggle.setVisibility(View.GONE);

            col_right_line_1_toggle.setVisibility(View.GONE);
            col_right_line_2_toggle.setVisibility(View.GONE);
            col_right_line_3_toggle.setVisibility(View.GONE);

            Add_Widget_01.setVisibility(View.GONE);
            Add_Widget_02.setVisibility(View.GONE);
            Add_Widget_03.setVisibility(View.GONE);

            Add_Widget_04.setVisibility(View.GONE);
            Add_Widget_05.setVisibility(View.GONE);
            Add_Widget_06.setVisibility(View.GONE);

            Add_Widget_07.setVisibility(View.GONE);
            Add_Widget_08.setVisibility(View.GONE);
            Add_Widget_09.setVisibility(View.GONE);


            // Same spacer rule as ReadjustUi, repeated here so that the spacers are right even
            // when this method runs without ReadjustUi, as from the save button.
            col1_space_line_1_2.setVisibility(View.VISIBLE);
            col1_space_line_2_3.setVisibility(View.VISIBLE);
            if (!getWidgetVisibility(1)) {
                col1_space_line_1_2.setVisibility(View.GONE);
            }
            if (!getWidgetVisibility(2)) {
                col1_space_line_1_2.setVisibility(View.GONE);
            }
            if (!getWidgetVisibility(3)) {
                col1_space_line_2_3.setVisibility(View.GONE);
            }
            if (!getWidgetVisibility(1) && !getWidgetVisibility(2)) {
                col1_space_line_1_2.setVisibility(View.GONE);
                col1_space_line_2_3.setVisibility(View.GONE);
            }

            //Col 2
            col2_space_line_1_2.setVisibility(View.VISIBLE);
            col2_space_line_2_3.setVisibility(View.VISIBLE);
            if (!getWidgetVisibility(4)) {
                col2_space_line_1_2.setVisibility(View.GONE);
            }
            if (!getWidgetVisibility(5)) {
                col2_space_line_1_2.setVisibility(View.GONE);
            }
            if (!getWidgetVisibility(6)) {
                col2_space_line_2_3.setVisibility(View.GONE);
            }
            if (!getWidgetVisibility(4) && !getWidgetVisibility(5)) {
                col2_space_line_1_2.setVisibility(View.GONE);
                col2_space_line_2_3.setVisibility(View.GONE);
            }

            //Col3
            col3_space_line_1_2.setVisibility(View.VISIBLE);
            col3_space_line_2_3.setVisibility(View.VISIBLE);
            if (!getWidgetVisibility(7)) {
                col3_space_line_1_2.setVisibility(View.GONE);
            }
            if (!getWidgetVisibility(8)) {
                col3_space_line_1_2.setVisibility(View.GONE);
            }
            if (!getWidgetVisibility(9)) {
                col3_space_line_2_3.setVisibility(View.GONE);
            }
            if (!getWidgetVisibility(7) && !getWidgetVisibility(8)) {
                col3_space_line_1_2.setVisibility(View.GONE);
                col3_space_line_2_3.setVisibility(View.GONE);
            }

            // Automatic Column Resize and adjust theUi to number of widgets

            if (!getWidgetVisibility(1) && !getWidgetVisibility(2) && !getWidgetVisibility(3)) {
                // An empty left column gets weight 0 in both directions, replacing the 15 or 4 set
                // by ReadjustUi, and its spacer toward the center column is hidden.
                ConstraintSet set = new ConstraintSet();
                set.clone(center_cols);
                set.setHorizontalWeight(center_col_left.getId(), 0);
                set.setVerticalWeight(center_col_left.getId(), 0);
                set.applyTo(center_cols);
                col1_2_space.setVisibility(View.GONE);
            }

            // An empty center column gets weight 0 as well, but neither spacer between columns is
            // hidden on its account.
            if (!getWidgetVisibility(4) && !getWidgetVisibility(5) && !getWidgetVisibility(6)) {

                ConstraintSet set = new ConstraintSet();
                set.clone(center_cols);
                set.setHorizontalWeight(center_col_center.getId(), 0);
                set.setVerticalWeight(center_col_center.getId(), 0);
                set.applyTo(center_cols);
            }

            // An empty right column gets weight 0, and its spacer toward the center column is
            // hidden.
            if (!getWidgetVisibility(7) && !getWidgetVisibility(8) && !getWidgetVisibility(9)) {

                ConstraintSet set = new ConstraintSet();
                set.clone(center_cols);
                set.setHorizontalWeight(center_col_right.getId(), 0);
                set.setVerticalWeight(center_col_right.getId(), 0);
                set.applyTo(center_cols);
                col_2_3_space.setVisibility(View.GONE);
            }
        }
    }



    /**
     * Counts the visible slots in a 1-based column; the result is 0 to 3. Example: in column 3
     * with slots 7 and 9 visible, it returns 2. A column index outside 1 to 3 returns the initial
     * 3 unchanged.
     */
    int getColumnSize(int ColumnIndex){

        // 3 is returned only for an unmatched column index, since every matched branch overwrites
        // it with its count.
        int Size=3;
        int WidgetCount=0;

        if (ColumnIndex==1) {
            if (getWidgetVisibility(1)){
                WidgetCount++;
            }
            if (getWidgetVisibility(2)){
                WidgetCount++;
            }
            if (getWidgetVisibility(3)){
                WidgetCount++;
            }
            Size=WidgetCount;
        } else if (ColumnIndex==2) {
            if (getWidgetVisibility(4)){
                WidgetCount++;
            }
            if (getWidgetVisibility(5)){
                WidgetCount++;
            }
            if (getWidgetVisibility(6)){
                WidgetCount++;
            }
            Size=WidgetCount;
        } else if (ColumnIndex==3) {

            if (getWidgetVisibility(7)){
                WidgetCount++;
            }
            if (getWidgetVisibility(8)){
                WidgetCount++;
            }
            if (getWidgetVisibility(9)){
                WidgetCount++;
            }
            Size=WidgetCount;
        }
        return Size;
    }

    /**
     * Broadcasts the number of visible slots in a 1-based column as a WIDGETRECEIVER local
     * broadcast. Any other index sends nothing.
     */
    private void SetWidgetSize(int ColumnIndex) {

        // The intent is built before the branch, but only the three matched branches send it.
        Intent sendIntent = new Intent("WIDGETRECEIVER");
        // Counted the same way as in getColumnSize, but here an unmatched column sends no
        // broadcast instead of reporting 3.
        int size=0;
        if (ColumnIndex==1) {

            if (getWidgetVisibility(1)){
                size++;
            }
            if (getWidgetVisibility(2)){
                size++;
            }
            if (getWidgetVisibility(3)){
                size++;
            }

            // The payload is a two-element list under COLUMN_INDEX_ID: element 0 is the column
            // index and element 1 the count. Example: column 1 with only slot 2 visible sends [1,
            // 1].
            ArrayList<Integer> numbers = new ArrayList<>();
            numbers.add(ColumnIndex);
            numbers.add(size);

            sendIntent.putIntegerArrayListExtra("COLUMN_INDEX_ID",  numbers);
            LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(sendIntent);

        } else if  (ColumnIndex==2) {

            if (getWidgetVisibility(4)){
                size++;
            }
            if (getWidgetVisibility(5)){
                size++;
            }
            if (getWidgetVisibility(6)){
                size++;
            }

            // The center column sends [2, count], counted over slots 4 to 6.
            ArrayList<Integer> numbers = new ArrayList<>();
            numbers.add(ColumnIndex);
            numbers.add(size);

            sendIntent.putIntegerArrayListExtra("COLUMN_INDEX_ID",  numbers);
            LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(sendIntent);

        } else if  (ColumnIndex==3) {

            if (getWidgetVisibility(7)){
                size++;
            }
            if (getWidgetVisibility(8)){
                size++;
            }
            if (getWidgetVisibility(9)){
                size++;
            }

            // The right column sends [3, count], counted over slots 7 to 9.
            ArrayList<Integer> numbers = new ArrayList<>();
            numbers.add(ColumnIndex);
            numbers.add(size);

            sendIntent.putIntegerArrayListExtra("COLUMN_INDEX_ID",  numbers);
            LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(sendIntent);
        }
    }

}
