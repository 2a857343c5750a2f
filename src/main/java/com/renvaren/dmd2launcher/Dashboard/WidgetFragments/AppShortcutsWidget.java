/*
 * Shows up to six app shortcuts on a dashboard, each slot n backed by the package name stored in
 * shared preferences under "app_n", and moves a highlight across them in response to key commands.
 * Arguments set a column index and a start size; onCreateView inflates the layout once, and
 * SetSize hides rows and labels for sizes 3 and 2. A "WIDGETRECEIVER" local broadcast, listened to
 * from onCreate until onDestroy, resizes the widget whose column index matches and can run
 * onResume or onPause on request. While the fragment is resumed, a "WIDGETKEYS" receiver feeds
 * ReportKeyPress, which tracks the highlighted slot in keymodefocus. createApplications binds each
 * of the six slots to its app or to an add-shortcut placeholder, and onActivityResult saves the
 * slot picked in AppSelector and then rebinds all six.
 */
package com.renvaren.dmd2launcher.Dashboard.WidgetFragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvaren.dmd2launcher.Applications.Activities.AppSelector;
import com.renvaren.dmd2launcher.Applications.AppInfo;
import com.renvaren.dmd2launcher.Applications.AppsListInstance;
import com.renvaren.dmd2launcher.Global.Classes.Controller.ControllerHelperInstance;
import com.renvaren.dmd2launcher.Global.Classes.PreferencesInstance;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.renvaren.dmd2launcher.MainActivity;
import com.renvaren.dmd2launcher.R;

import java.util.ArrayList;

/**
 * Lifecycle order matters here. setArguments must run before onCreateView to fix the start size.
 * onCreate registers the resize receiver before any view exists. Slot binding runs from whichever
 * of onCreate or onResume first sees the inflated view.
 */
public class AppShortcutsWidget extends Fragment {



    /**
     * Cached inflated layout. Non-null means the findViewById fields below have been assigned.
     * createApplications, onResume and onPause skip their work while it is null. Because
     * onCreateView reuses it, the fragment returns one view tree for its whole lifetime.
     */
    private View InflatedView=null;

    /**
     * Request code passed to startActivityForResult when AppSelector is opened. onActivityResult
     * ignores results that carry any other code.
     */
    private static final int REQUEST_CODE_APPLICATION_LIST = 30;
    ConstraintLayout main_grid_view;

    /**
     * Set by onCreate when it runs before the view exists, so that binding the slots is postponed.
     * onResume clears the flag and calls createApplications once, so later resumes do not rebuild
     * the slots.
     */
    boolean NeedsCreateApplications=false;

    /**
     * Created once in onCreate and registered with LocalBroadcastManager for the activity. It
     * stays registered through pause and resume and is removed only in onDestroy.
     */
    BroadcastReceiver WidgetReceiver = null;



    /**
     * Identifies this widget among several on the dashboard. A resize broadcast applies only when
     * the first entry of its COLUMN_INDEX_ID list equals this value. It stays 0 when no argument
     * sets it.
     */
    int WidgetColumIndex=0;
    /**
     * Size applied the first time the view is inflated. The 3 is kept only when setArguments is
     * never called with a bundle, because a bundle without WIDGET_STARTSIZE sets this to 0.
     */
    int InitialSize=3;
    /**
     * Last size passed to SetSize. RIGHT in portrait and DOWN in landscape read it to limit where
     * the highlight can go. At size 3 focus stays on slots 1 and 2. At size 2 it can reach slots 3
     * and 4. At size 1 or below it can reach all six.
     */
    int WidgetColumSize=0;

    /**
     * Built lazily on the first onResume that has a view, then reused. It is registered on every
     * such resume and unregistered on every pause, so key commands reach this widget only between
     * the two.
     */
    BroadcastReceiver KeysReceiver= null;

    /**
     * True while key mode is active. The first non-EXIT key turns it on; EXIT, ENTER, CENTERLONG
     * and onPause turn it off.
     */
    boolean KeyMode=false;
    /**
     * Slot number, 1 to 6, that carries the highlight and that ENTER clicks. It is reset to 1 on
     * EXIT, after ENTER, and each time key mode is entered.
     */
    int keymodefocus=1;


    /**
     * Inflates the layout and looks up its views only on the first call. Later calls return the
     * same cached tree, so the listeners and visibility set on it are kept. The start size is
     * applied here because SetSize needs the looked-up views.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(InflatedView==null) {
            InflatedView = inflater.inflate(R.layout.dashboard_widget_applications, container, false);

            main_grid_view=InflatedView.findViewById(R.id.main_widgets_trip);

            center=InflatedView.findViewById(R.id.center);
            bottom=InflatedView.findViewById(R.id.bottom);

            app1_text = InflatedView.findViewById(R.id.app1_name);
            app2_text = InflatedView.findViewById(R.id.app2_name);
            app3_text = InflatedView.findViewById(R.id.app3_name);
            app4_text = InflatedView.findViewById(R.id.app4_name);
            app5_text = InflatedView.findViewById(R.id.app5_name);
            app6_text = InflatedView.findViewById(R.id.app6_name);

            app1_icon=InflatedView.findViewById(R.id.app1_icon);
            app2_icon=InflatedView.findViewById(R.id.app2_icon);
            app3_icon=InflatedView.findViewById(R.id.app3_icon);
            app4_icon=InflatedView.findViewById(R.id.app4_icon);
            app5_icon=InflatedView.findViewById(R.id.app5_icon);
            app6_icon=InflatedView.findViewById(R.id.app6_icon);

            App2Box=InflatedView.findViewById(R.id.app2_box);
            App4Box=InflatedView.findViewById(R.id.app4_box);
            App6Box=InflatedView.findViewById(R.id.app6_box);

            // Maps the start size onto the three layouts. 3 and 2 pass through. Any other value
            // becomes 1, which shows every row and label; that includes the 0 read from a bundle
            // without the key, or a 5.
            if(InitialSize==3){
                SetSize(3);
            }else if(InitialSize==2){
                SetSize(2);
            }else{
                SetSize(1);
            }

        }



        return InflatedView;
    }

    /**
     * Row containers that SetSize hides: center only at size 3, bottom at sizes 3 and 2.
     */
    ConstraintLayout bottom;
    ConstraintLayout center;

    /**
     * Name labels for the six slots. createApplications fills them, and SetSize shows them only
     * for sizes other than 2 and 3.
     */
    TextView app1_text;
    TextView app2_text;
    TextView app3_text;
    TextView app4_text;
    TextView app5_text;
    TextView app6_text;

    /**
     * Icons serve both as tap targets and as carriers of the key-mode highlight. ReportKeyPress
     * sets or clears the selected background on them and fires their click listeners on ENTER.
     */
    ImageView app1_icon;
    ImageView app2_icon;
    ImageView app3_icon;
    ImageView app4_icon;
    ImageView app5_icon;
    ImageView app6_icon;

    /**
     * Boxes for slots 2, 4 and 6. Every branch of SetSize sets them visible.
     */
    ConstraintLayout App2Box;
    ConstraintLayout App4Box;
    ConstraintLayout App6Box;




    /**
     * Registers the resize and state receiver before the view exists, so a broadcast can arrive
     * before onCreateView has run. Binding the slots needs the view, so it happens here only if
     * the cached view already exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The guard keeps a single receiver object across repeated onCreate calls, so the instance
        // that is registered is the same one onDestroy unregisters.
        if(WidgetReceiver==null) {
            WidgetReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent != null) {
                        String message = intent.getAction();
                        if (message != null) {
                            // The filter already limits delivery to this action; this check also
                            // drops intents that have no action.
                            if (message.equals("WIDGETRECEIVER")) {


                                // Expected as [column index, size]. For example [2, 1] switches
                                // only the widget whose WidgetColumIndex is 2 to size 1, which
                                // shows every row and label. The list needs a second entry
                                // whenever its first entry matches.
                                ArrayList<Integer>ColumnIndex=intent.getIntegerArrayListExtra("COLUMN_INDEX_ID");
                                if(ColumnIndex!=null) {
                                    if (ColumnIndex.get(0) == WidgetColumIndex) {
                                        SetSize(ColumnIndex.get(1));
                                    }
                                }

                                // A single broadcast may carry both extras, in which case the
                                // resize is applied before the state command. RESUME and PAUSE
                                // call this fragment's own lifecycle methods, which start or stop
                                // key handling. Any other value is ignored.
                                String Command=intent.getStringExtra("STATE");
                                if(Command!=null) {
                                    if (Command.equals("RESUME")) {
                                        onResume();
                                    } else if (Command.equals("PAUSE")) {
                                        onPause();
                                    }
                                }
                            }
                        }
                    }
                }
            };
        }

        // Registered here rather than in onResume, so resize and state commands still arrive while
        // the fragment is paused. A failure to register, such as requireActivity throwing when no
        // activity is attached, is only logged.
        IntentFilter MainFilter = new IntentFilter("WIDGETRECEIVER");
        try {
            LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(WidgetReceiver,MainFilter);
        }catch (Exception e){
            Log.v("DMD2",e.toString());
        }

        // Create Applications
        if(InflatedView!=null){
            // The view already exists, so the slots can be bound at once.
            createApplications();
        }else{
            // No view exists yet. onResume runs after onCreateView and does the binding there.
            NeedsCreateApplications=true;
        }
    }

    /**
     * The bundle is copied into two fields and passed to super, so it is handed back on restore.
     * It must arrive before onCreateView for the start size to apply. Missing keys read
     * as 0: column index 0, and a start size that maps to 1.
     */
    @Override
    public void setArguments(@Nullable Bundle args) {
        super.setArguments(args);
        if(args!=null){
            WidgetColumIndex=args.getInt("WIDGET_COLUMN_INDEX");
            InitialSize=args.getInt("WIDGET_STARTSIZE");
        }
    }


    /**
     * Does its work only once a view exists. Each call registers the key receiver again, matched
     * by the unregister in onPause. It can also be reached through a RESUME broadcast.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(InflatedView!=null){
            if(InflatedView.getContext()!=null){

                // The same receiver object is kept so that the unregister in onPause removes
                // exactly what was registered here.
                if(KeysReceiver==null) {
                    KeysReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            if (intent != null) {
                                Bundle extras = intent.getExtras();
                                if (extras != null) {
                                    // Only intents carrying a "command" extra are forwarded. Its
                                    // value is read as a string and becomes the key name that
                                    // ReportKeyPress switches on.
                                    Object text = extras.get("command");
                                    if (text != null) {
                                        String Key = intent.getStringExtra("command");
                                        ReportKeyPress(context, Key);
                                    }
                                }
                            }
                        }
                    };
                }

                IntentFilter KeysFilter = new IntentFilter("WIDGETKEYS");
                try {
                    // An exception here, for example when the fragment is no longer attached, is
                    // logged instead of thrown. The widget then gets no key input until the next
                    // resume.
                    LocalBroadcastManager.getInstance(requireContext()).registerReceiver(KeysReceiver,KeysFilter);
                }catch (Exception e){
                    Log.v("DMD2",e.toString());
                }

                // Finishes the binding that onCreate postponed. The flag is cleared first so the
                // binding happens only once.
                if(NeedsCreateApplications) {
                    NeedsCreateApplications=false;
                    createApplications();
                }


            }
        }
    }

    /**
     * Two-state key handler. Outside key mode, any key other than EXIT only enters key mode: after
     * 510 ms slot 1 is highlighted and the bottom menu is disabled. Inside key mode, arrows move
     * the highlight, ENTER clicks the highlighted icon and leaves, and CENTERLONG leaves without
     * clicking. EXIT leaves key mode in either state. Nothing happens until onCreateView has
     * assigned the icon fields.
     */
    private void ReportKeyPress(Context context, String Command){
        if(app1_icon!=null) {
            // EXIT is matched before KeyMode is consulted, so it can end key mode from any state
            // and does nothing harmful when key mode is already off.
            switch (Command) {
                case "EXIT":
                    KeyMode=false;
                    // Clearing waits 510 ms, the same delay used when entering, before it
                    // re-enables the bottom menu and removes every highlight. The runnable checks
                    // app1_icon again before touching the icons.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        if(app1_icon!=null) {
                            ControllerHelperInstance.getInstance().DisableBottomMenu(false);
                            app1_icon.setBackground(null);
                            app2_icon.setBackground(null);
                            app3_icon.setBackground(null);
                            app4_icon.setBackground(null);
                            app5_icon.setBackground(null);
                            app6_icon.setBackground(null);
                        }
                    }, 510);

                    // Focus is reset now, not inside the delayed runnable, so a key that arrives
                    // within the 510 ms already starts from slot 1.
                    keymodefocus=1;
                    break;
                default:
                    if(KeyMode) {
                        switch (Command) {
                            // KeyMode is cleared at once. A key pressed during the 510 ms before
                            // the highlight clears therefore starts a new key-mode entry instead
                            // of moving the old highlight.
                            case "ENTER":

                                KeyMode=false;
                                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                    ControllerHelperInstance.getInstance().DisableBottomMenu(false);
                                    app1_icon.setBackground(null);
                                    app2_icon.setBackground(null);
                                    app3_icon.setBackground(null);
                                    app4_icon.setBackground(null);
                                    app5_icon.setBackground(null);
                                    app6_icon.setBackground(null);
                                }, 510);

                                // callOnClick runs whatever listener createApplications attached:
                                // it launches the app for a bound slot, or opens AppSelector for
                                // an empty one. Focus returns to 1 in each branch.
                                if(keymodefocus==1){
                                    app1_icon.callOnClick();
                                    keymodefocus=1;
                                }else if(keymodefocus==2){
                                    app2_icon.callOnClick();
                                    keymodefocus=1;
                                }else if(keymodefocus==3){
                                    app3_icon.callOnClick();
                                    keymodefocus=1;
                                }else if(keymodefocus==4){
                                    app4_icon.callOnClick();
                                    keymodefocus=1;
                                }else if(keymodefocus==5){
                                    app5_icon.callOnClick();
                                    keymodefocus=1;
                                }else if(keymodefocus==6){
                                    app6_icon.callOnClick();
                                    keymodefocus=1;
                                }

                                break;
                            // The moves below treat landscape as three rows, 1 2 / 3 4 / 5 6.
                            // Portrait is treated as two rows: 1 3 5 on top and 2 4 6 below. A
                            // LEFT from a slot on the left edge changes nothing. For example, in
                            // landscape focus 4 becomes 3 while focus 3 stays put; in portrait
                            // focus 6 becomes 4 while 1 and 2 stay put.
                            case "LEFT":

                                // Each move clears the old icon's background and sets the selected
                                // drawable on the new one, so the highlight follows keymodefocus.
                                if(!MainActivity.PortraitMode) {
                                    // LANDSCAPE

                                    if (keymodefocus == 2) {
                                        keymodefocus = 1;
                                        app2_icon.setBackground(null);
                                        app1_icon.setBackground(AppCompatResources.getDrawable(context, R.drawable.app_icon_selected));
                                    } else if (keymodefocus == 4) {
                                        keymodefocus = 3;
                                        app4_icon.setBackground(null);
                                        app3_icon.setBackground(AppCompatResources.getDrawable(context, R.drawable.app_icon_selected));
                                    } else if (keymodefocus == 6) {
                                        keymodefocus = 5;
                                        app6_icon.setBackground(null);
                                        app5_icon.setBackground(AppCompatResources.getDrawable(context, R.drawable.app_icon_selected));
                                    }

                                }else{
                                    // Portrait

                                    if (keymodefocus == 3) {
                                        keymodefocus = 1;
                                        app3_icon.setBackground(null);
                                        app1_icon.setBackground(AppCompatResources.getDrawable(context, R.drawable.app_icon_selected));
                                    } else if (keymodefocus == 4) {
                                        keymodefocus = 2;
                                        app4_icon.setBackground(null);
                                        app2_icon.setBackground(AppCompatResources.getDrawable(context, R.drawable.app_icon_selected));
                                    } else if (keymodefocus == 5) {
                                        keymodefocus = 3;
                                        app5_icon.setBackground(null);
                                        app3_icon.setBackground(AppCompatResources.getDrawable(context, R.drawable.app_icon_selected));
                                    } else if (keymodefocus == 6) {
                                        keymodefocus = 4;
                                        app6_icon.setBackground(null);
                                        app4_icon.setBackground(AppCompatResources.getDrawable(context, R.drawable.app_icon_selected));
                                    }
                                }
                                break;
                            // In landscape, RIGHT moves an odd slot to the even slot beside it,
                            // and 2, 4 and 6 stay put. No size check is made there because the
                            // move stays in the same row.
                            case "RIGHT":

                                if(!MainActivity.PortraitMode) {
                                    // LANDSCAPE

                                    if (keymodefocus == 1) {
                                        keymodefocus = 2;
                                        app1_icon.setBackground(null);
                                        app2_icon.setBackground(AppCompatResources.getDrawable(context, R.drawable.app_icon_selected));
                                    } else if (keymodefocus == 3) {
                                        keymodefocus = 4;
                                        app3_icon.setBackground(null);
                                        app4_icon.setBackground(AppCompatResources.getDrawable(context, R.drawable.app_icon_selected));
                                    } else if (keymodefocus == 5) {
                                        keymodefocus = 6;
                                        app5_icon.setBackground(null);
                                        app6_icon.setBackground(AppCompatResources.getDrawable(context, R.drawable.app_icon_selected));
                                    }

                                }else{
                                    // Portrait

                                    if (keymodefocus == 1) {
                                        // In portrait, RIGHT into slot 3 or 4 is allowed only
                                        // while WidgetColumSize is below 3, and into slot 5 or 6
                                        // only while it is below 2. For example, at size 2 focus 1
                                        // becomes 3, but focus 3 stays at 3.
                                        if (WidgetColumSize < 3) {
                                            keymodefocus = 3;
                                            app1_icon.setBackground(null);
                                            app3_icon.setBackground(AppCompatResources.getDrawable(context, R.drawable.app_icon_selected));
                                        }
                                    } else if (keymodefocus == 2) {
                                        if (WidgetColumSize < 3) {
                                            keymodefocus = 4;
                                            app2_icon.setBackground(null);
                                            app4_icon.setBackground(AppCompatResources.getDrawable(context, R.drawable.app_icon_selected));
                                        }
                                    } else if (keymodefocus == 3) {
                                        if (WidgetColumSize < 2) {
                                            keymodefocus = 5;
                                            app3_icon.setBackground(null);
                                            app5_icon.setBackground(AppCompatResources.getDrawable(context, R.drawable.app_icon_selected));
                                        }
                                    } else if (keymodefocus == 4) {
                                        if (WidgetColumSize < 2) {
                                            keymodefocus = 6;
                                            app4_icon.setBackground(null);
                                            app6_icon.setBackground(AppCompatResources.getDrawable(context, R.drawable.app_icon_selected));
                                        }
                                    }

                                }
                                break;
                            // UP in landscape goes up one row: 5 becomes 3 and 4 becomes 2. In
                            // portrait it moves from the lower slot of a column to the upper one:
                            // 6 becomes 5. Slots already in the top row stay put.
                            case "UP":

                                if(!MainActivity.PortraitMode) {
                                    // LANDSCAPE

                                    if (keymodefocus == 3) {
                                        keymodefocus = 1;
                                        app3_icon.setBackground(null);
                                        app1_icon.setBackground(AppCompatResources.getDrawable(context, R.drawable.app_icon_selected));
                                    } else if (keymodefocus == 4) {
                                        keymodefocus = 2;
                                        app4_icon.setBackground(null);
                                        app2_icon.setBackground(AppCompatResources.getDrawable(context, R.drawable.app_icon_selected));
                                    } else if (keymodefocus == 5) {
                                        keymodefocus = 3;
                                        app5_icon.setBackground(null);
                                        app3_icon.setBackground(AppCompatResources.getDrawable(context, R.drawable.app_icon_selected));
                                    } else if (keymodefocus == 6) {
                                        keymodefocus = 4;
                                        app6_icon.setBackground(null);
                                        app4_icon.setBackground(AppCompatResources.getDrawable(context, R.drawable.app_icon_selected));
                                    }

                                }else{
                                    // Portrait

                                    if (keymodefocus == 2) {
                                        keymodefocus = 1;
                                        app2_icon.setBackground(null);
                                        app1_icon.setBackground(AppCompatResources.getDrawable(context, R.drawable.app_icon_selected));
                                    } else if (keymodefocus == 4) {
                                        keymodefocus = 3;
                                        app4_icon.setBackground(null);
                                        app3_icon.setBackground(AppCompatResources.getDrawable(context, R.drawable.app_icon_selected));
                                    } else if (keymodefocus == 6) {
                                        keymodefocus = 5;
                                        app6_icon.setBackground(null);
                                        app5_icon.setBackground(AppCompatResources.getDrawable(context, R.drawable.app_icon_selected));
                                    }
                                }
                                break;
                            case "DOWN":

                                if(!MainActivity.PortraitMode) {
                                    // LANDSCAPE

                                    if (keymodefocus == 1) {
                                        // In landscape, DOWN into slot 3 or 4 requires a size
                                        // below 3, and into slot 5 or 6 a size below 2; these are
                                        // the same limits RIGHT applies in portrait. In portrait,
                                        // 1 to 2, 3 to 4 and 5 to 6 need no size check because
                                        // each move stays within a column.
                                        if (WidgetColumSize < 3) {
                                            keymodefocus = 3;
                                            app1_icon.setBackground(null);
                                            app3_icon.setBackground(AppCompatResources.getDrawable(context, R.drawable.app_icon_selected));
                                        }
                                    } else if (keymodefocus == 2) {
                                        if (WidgetColumSize < 3) {
                                            keymodefocus = 4;
                                            app2_icon.setBackground(null);
                                            app4_icon.setBackground(AppCompatResources.getDrawable(context, R.drawable.app_icon_selected));
                                        }
                                    } else if (keymodefocus == 3) {
                                        if (WidgetColumSize < 2) {
                                            keymodefocus = 5;
                                            app3_icon.setBackground(null);
                                            app5_icon.setBackground(AppCompatResources.getDrawable(context, R.drawable.app_icon_selected));
                                        }
                                    } else if (keymodefocus == 4) {
                                        if (WidgetColumSize < 2) {
                                            keymodefocus = 6;
                                            app4_icon.setBackground(null);
                                            app6_icon.setBackground(AppCompatResources.getDrawable(context, R.drawable.app_icon_selected));
                                        }
                                    }

                                }else{
                                    // Portrait

                                    if (keymodefocus == 1) {
                                        keymodefocus = 2;
                                        app1_icon.setBackground(null);
                                        app2_icon.setBackground(AppCompatResources.getDrawable(context, R.drawable.app_icon_selected));
                                    } else if (keymodefocus == 3) {
                                        keymodefocus = 4;
                                        app3_icon.setBackground(null);
                                        app4_icon.setBackground(AppCompatResources.getDrawable(context, R.drawable.app_icon_selected));
                                    } else if (keymodefocus == 5) {
                                        keymodefocus = 6;
                                        app5_icon.setBackground(null);
                                        app6_icon.setBackground(AppCompatResources.getDrawable(context, R.drawable.app_icon_selected));
                                    }
                                }
                                break;
                            // Leaves key mode without clicking. keymodefocus keeps its value here,
                            // but the next entry into key mode resets it to 1.
                            case "CENTERLONG":
                                KeyMode=false;
                                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                    ControllerHelperInstance.getInstance().DisableBottomMenu(false);
                                    app1_icon.setBackground(null);
                                    app2_icon.setBackground(null);
                                    app3_icon.setBackground(null);
                                    app4_icon.setBackground(null);
                                    app5_icon.setBackground(null);
                                    app6_icon.setBackground(null);
                                }, 510);
                                break;
                        }
                    }else{
                        // Entering key mode consumes this key without moving or clicking. KeyMode
                        // and focus are set immediately while the highlight appears 510 ms later,
                        // so an arrow pressed during that delay already moves from slot 1.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            if(app1_icon!=null) {
                                app1_icon.setBackground(AppCompatResources.getDrawable(context, R.drawable.app_icon_selected));
                                ControllerHelperInstance.getInstance().DisableBottomMenu(true);
                            }
                        }, 510);

                        KeyMode=true;
                        keymodefocus=1;
                    }
                    break;
            }
        }

    }

    /**
     * Needs the views looked up in onCreateView. Sizes 3 and 2 hide every label. Size 3 also hides
     * both the center and bottom rows, while size 2 hides only bottom. Any other value shows
     * everything. The size is stored in WidgetColumSize so that key navigation limits itself the
     * same way.
     */
    private void SetSize(int Size){
        WidgetColumSize=Size;
        if(Size==3){

            // Boxes 2, 4 and 6 are set visible in every branch, so switching between sizes never
            // leaves one of them hidden.
            App2Box.setVisibility(View.VISIBLE);
            App4Box.setVisibility(View.VISIBLE);
            App6Box.setVisibility(View.VISIBLE);

            center.setVisibility(View.GONE);
            bottom.setVisibility(View.GONE);

            app1_text.setVisibility(View.GONE);
            app2_text.setVisibility(View.GONE);
            app3_text.setVisibility(View.GONE);
            app4_text.setVisibility(View.GONE);
            app5_text.setVisibility(View.GONE);
            app6_text.setVisibility(View.GONE);

        }else if(Size==2) {
            center.setVisibility(View.VISIBLE);
            bottom.setVisibility(View.GONE);

            App2Box.setVisibility(View.VISIBLE);
            App4Box.setVisibility(View.VISIBLE);
            App6Box.setVisibility(View.VISIBLE);

            app1_text.setVisibility(View.GONE);
            app2_text.setVisibility(View.GONE);
            app3_text.setVisibility(View.GONE);
            app4_text.setVisibility(View.GONE);
            app5_text.setVisibility(View.GONE);
            app6_text.setVisibility(View.GONE);

        }else{

            app1_text.setVisibility(View.VISIBLE);
            app2_text.setVisibility(View.VISIBLE);
            app3_text.setVisibility(View.VISIBLE);
            app4_text.setVisibility(View.VISIBLE);
            app5_text.setVisibility(View.VISIBLE);
            app6_text.setVisibility(View.VISIBLE);

            App2Box.setVisibility(View.VISIBLE);
            App4Box.setVisibility(View.VISIBLE);
            App6Box.setVisibility(View.VISIBLE);

            center.setVisibility(View.VISIBLE);
            bottom.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Binds six slots with the same steps, one block per slot. For slot n it reads "app_n". Three
     * cases leave success false and fall through to the placeholder: an empty value, a package
     * lookup that throws (caught and logged), or a null PackageInfo. A bound slot shows the app's
     * icon and name, launches it on click and opens AppSelector on long click. A placeholder shows
     * an empty label and the add icon, and opens AppSelector on click.
     */
    private void createApplications(){
        if(InflatedView!=null){
            // First box

            ImageView icon1=InflatedView.findViewById(R.id.app1_icon);
            // success decides between the bound view and the placeholder, and it is reset to false
            // before each slot.
            boolean success=false;
            // getApp returns "" for a slot that was never set or was cleared, so no package lookup
            // is attempted.
            if(!getApp(1).equals("")) {
                PackageManager PM = requireActivity().getPackageManager();
                try {
                    // Flags of 0 request no extra package details; only applicationInfo is used,
                    // to build the icon and name.
                    PackageInfo packageInfo = PM.getPackageInfo(getApp(1), 0);
                    if (packageInfo != null) {
                        // The AppInfo built from the PackageManager and applicationInfo supplies
                        // the icon, the label and the package name used by the click listener.
                        final AppInfo app_info = new AppInfo(PM, packageInfo.applicationInfo);
                        icon1.setImageDrawable(app_info.getIcon());
                        final TextView text1 = InflatedView.findViewById(R.id.app1_name);
                        text1.setText(app_info.getName());
                        // On click, the icon pulses for 150 ms and then, after a 150 ms delay
                        // matching the pulse, the app's launch intent is resolved and started. Any
                        // exception from the lookup or the launch is logged instead of thrown.
                        icon1.setOnClickListener(v -> {
                            YoYo.with(Techniques.Pulse).duration(150).repeat(0).playOn(icon1);
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                if (text1 != null) {
                                    try {
                                        PackageManager pm = requireActivity().getPackageManager();
                                        Intent i = pm.getLaunchIntentForPackage(app_info.getPackageName());
                                        startActivity(i);
                                    } catch (Exception e) {
                                        Log.v("DMD2", e.toString());
                                    }
                                }
                            }, 150);
                        });
                        // A long click on a bound slot opens AppSelector for slot 1 with
                        // show_delete set. Returning true consumes the long press, so no ordinary
                        // click follows it.
                        icon1.setOnLongClickListener(v -> {
                            YoYo.with(Techniques.Pulse).duration(150).repeat(0).playOn(icon1);

                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                try {
                                    Intent intent = new Intent(getActivity(), AppSelector.class);
                                    intent.putExtra("application", 1);
                                    intent.putExtra("show_delete",true);
                                    // The result comes back to onActivityResult under request code
                                    // 30, which reads the slot number from the returned
                                    // "application" extra.
                                    startActivityForResult(intent, REQUEST_CODE_APPLICATION_LIST);
                                } catch (Exception e) {
                                    Log.v("DMD2", e.toString());
                                }

                            }, 150);

                            return true;
                        });
                        success = true;
                    }

                } catch (Exception e) {
                    Log.v("DMD2", e.toString());
                }
            }

            // Placeholder for an empty or unresolved slot: the label is emptied and the add icon
            // is shown. Only a click listener is set in this branch.
            if(!success){
                final TextView text1 = InflatedView.findViewById(R.id.app1_name);
                text1.setText("");
                icon1.setImageDrawable(AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_add_app_shortcut));
                icon1.setOnClickListener(v -> {
                    YoYo.with(Techniques.Pulse).duration(150).repeat(0).playOn(icon1);
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        Intent intent= new Intent(getActivity(),AppSelector.class);
                        intent.putExtra("application",1);
                        intent.putExtra("show_delete",true);
                        startActivityForResult(intent,REQUEST_CODE_APPLICATION_LIST);
                    }, 150);
                });
            }


            // 2ND Box
            ImageView icon2=InflatedView.findViewById(R.id.app2_icon);
            // Slots 2 to 6 repeat slot 1 with their own view ids, preference keys and
            // "application" numbers, so a change to one block normally needs the same change in
            // the others.
            success=false;
            if(!getApp(2).equals("")) {
                PackageManager PM = requireActivity().getPackageManager();
                try {
                    PackageInfo packageInfo = PM.getPackageInfo(getApp(2), 0);
                    if (packageInfo != null) {
                        final AppInfo app_info = new AppInfo(PM, packageInfo.applicationInfo);
                        icon2.setImageDrawable(app_info.getIcon());
                        final TextView text1 = InflatedView.findViewById(R.id.app2_name);
                        text1.setText(app_info.getName());
                        icon2.setOnClickListener(v -> {
                            YoYo.with(Techniques.Pulse).duration(150).repeat(0).playOn(icon2);
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                if (text1 != null) {
                                    try {
                                        PackageManager pm = requireActivity().getPackageManager();
                                        Intent i = pm.getLaunchIntentForPackage(app_info.getPackageName());
                                        startActivity(i);
                                    } catch (Exception e) {
                                        Log.v("DMD2", e.toString());
                                    }
                                }
                            }, 150);
                        });
                        icon2.setOnLongClickListener(v -> {
                            YoYo.with(Techniques.Pulse).duration(150).repeat(0).playOn(icon2);

                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                Intent intent= new Intent(getActivity(),AppSelector.class);
                                intent.putExtra("application",2);
                                intent.putExtra("show_delete",true);
                                startActivityForResult(intent,REQUEST_CODE_APPLICATION_LIST);
                            }, 150);

                            return true;
                        });
                        success = true;
                    }

                } catch (Exception e) {
                    Log.v("DMD2", e.toString());
                }
            }

            if(!success){
                final TextView text1 = InflatedView.findViewById(R.id.app2_name);
                text1.setText("");
                icon2.setImageDrawable(AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_add_app_shortcut));
                icon2.setOnClickListener(v -> {
                    YoYo.with(Techniques.Pulse).duration(150).repeat(0).playOn(icon2);
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        Intent intent= new Intent(getActivity(),AppSelector.class);
                        intent.putExtra("application",2);
                        intent.putExtra("show_delete",true);
                        startActivityForResult(intent,REQUEST_CODE_APPLICATION_LIST);
                    }, 150);
                });
            }


            // 3RD Box
            ImageView icon3=InflatedView.findViewById(R.id.app3_icon);
            success=false;
            if(!getApp(3).equals("")) {
                PackageManager PM = requireActivity().getPackageManager();
                try {
                    PackageInfo packageInfo = PM.getPackageInfo(getApp(3), 0);
                    if (packageInfo != null) {
                        final AppInfo app_info = new AppInfo(PM, packageInfo.applicationInfo);
                        icon3.setImageDrawable(app_info.getIcon());
                        final TextView text1 = InflatedView.findViewById(R.id.app3_name);
                        text1.setText(app_info.getName());
                        icon3.setOnClickListener(v -> {
                            YoYo.with(Techniques.Pulse).duration(150).repeat(0).playOn(icon3);
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                if (text1 != null) {
                                    try {
                                        PackageManager pm = requireActivity().getPackageManager();
                                        Intent i = pm.getLaunchIntentForPackage(app_info.getPackageName());
                                        // This slot starts the app through the activity, while the
                                        // other slots call the fragment's startActivity.
                                        requireActivity().startActivity(i);
                                    } catch (Exception e) {
                                        Log.v("DMD2", e.toString());
                                    }
                                }
                            }, 150);
                        });
                        icon3.setOnLongClickListener(v -> {
                            YoYo.with(Techniques.Pulse).duration(150).repeat(0).playOn(icon3);

                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                Intent intent= new Intent(getActivity(),AppSelector.class);
                                intent.putExtra("application",3);
                                intent.putExtra("show_delete",true);
                                startActivityForResult(intent,REQUEST_CODE_APPLICATION_LIST);
                            }, 150);

                            return true;
                        });
                        success = true;
                    }

                } catch (Exception e) {
                    Log.v("DMD2", e.toString());
                }
            }

            if(!success){
                final TextView text1 = InflatedView.findViewById(R.id.app3_name);
                text1.setText("");
                icon3.setImageDrawable(AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_add_app_shortcut));
                icon3.setOnClickListener(v -> {
                    YoYo.with(Techniques.Pulse).duration(150).repeat(0).playOn(icon3);
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        Intent intent= new Intent(getActivity(),AppSelector.class);
                        intent.putExtra("application",3);
                        intent.putExtra("show_delete",true);
                        startActivityForResult(intent,REQUEST_CODE_APPLICATION_LIST);
                    }, 150);
                });
            }


            // 4TH Box
            ImageView icon4=InflatedView.findViewById(R.id.app4_icon);
            success=false;
            if(!getApp(4).equals("")) {
                PackageManager PM = requireActivity().getPackageManager();
                try {
                    PackageInfo packageInfo = PM.getPackageInfo(getApp(4), 0);
                    if (packageInfo != null) {
                        final AppInfo app_info = new AppInfo(PM, packageInfo.applicationInfo);
                        icon4.setImageDrawable(app_info.getIcon());
                        final TextView text1 = InflatedView.findViewById(R.id.app4_name);
                        text1.setText(app_info.getName());
                        icon4.setOnClickListener(v -> {
                            YoYo.with(Techniques.Pulse).duration(150).repeat(0).playOn(icon4);
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                if (text1 != null) {
                                    try {
                                        PackageManager pm = requireActivity().getPackageManager();
                                        Intent i = pm.getLaunchIntentForPackage(app_info.getPackageName());
                                        startActivity(i);
                                    } catch (Exception e) {
                                        Log.v("DMD2", e.toString());
                                    }
                                }
                            }, 150);
                        });
                        icon4.setOnLongClickListener(v -> {
                            YoYo.with(Techniques.Pulse).duration(150).repeat(0).playOn(icon4);

                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                Intent intent= new Intent(getActivity(),AppSelector.class);
                                intent.putExtra("application",4);
                                intent.putExtra("show_delete",true);
                                startActivityForResult(intent,REQUEST_CODE_APPLICATION_LIST);
                            }, 150);

                            return true;
                        });
                        success = true;
                    }

                } catch (Exception e) {
                    Log.v("DMD2", e.toString());
                }
            }

            if(!success){
                final TextView text1 = InflatedView.findViewById(R.id.app4_name);
                text1.setText("");
                icon4.setImageDrawable(AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_add_app_shortcut));
                icon4.setOnClickListener(v -> {
                    YoYo.with(Techniques.Pulse).duration(150).repeat(0).playOn(icon4);
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        Intent intent= new Intent(getActivity(),AppSelector.class);
                        intent.putExtra("application",4);
                        intent.putExtra("show_delete",true);
                        startActivityForResult(intent,REQUEST_CODE_APPLICATION_LIST);
                    }, 150);
                });
            }


            // 5TH Box
            ImageView icon5=InflatedView.findViewById(R.id.app5_icon);
            // Slots 5 and 6 look up their label once, before the branch, and both the bound and
            // placeholder paths use that same reference.
            TextView text1 =InflatedView.findViewById(R.id.app5_name);
            success=false;
            if(!getApp(5).equals("")) {
                PackageManager PM = requireActivity().getPackageManager();
                try {
                    PackageInfo packageInfo = PM.getPackageInfo(getApp(5), 0);
                    if (packageInfo != null) {
                        final AppInfo app_info = new AppInfo(PM, packageInfo.applicationInfo);
                        icon5.setImageDrawable(app_info.getIcon());

                        text1.setText(app_info.getName());
                        icon5.setOnClickListener(v -> {
                            YoYo.with(Techniques.Pulse).duration(150).repeat(0).playOn(icon5);
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                if (icon5 != null) {
                                    try {
                                        PackageManager pm = requireActivity().getPackageManager();
                                        Intent i = pm.getLaunchIntentForPackage(app_info.getPackageName());
                                        startActivity(i);
                                    } catch (Exception e) {
                                        Log.v("DMD2", e.toString());
                                    }
                                }
                            }, 150);
                        });
                        icon5.setOnLongClickListener(v -> {
                            YoYo.with(Techniques.Pulse).duration(150).repeat(0).playOn(icon5);

                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                Intent intent= new Intent(getActivity(),AppSelector.class);
                                intent.putExtra("application",5);
                                intent.putExtra("show_delete",true);
                                startActivityForResult(intent,REQUEST_CODE_APPLICATION_LIST);
                            }, 150);

                            return true;
                        });
                        success = true;
                    }

                } catch (Exception e) {
                    Log.v("DMD2", e.toString());
                }
            }

            if(!success){

                text1.setText("");
                icon5.setImageDrawable(AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_add_app_shortcut));
                icon5.setOnClickListener(v -> {
                    YoYo.with(Techniques.Pulse).duration(150).repeat(0).playOn(icon5);
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        Intent intent= new Intent(getActivity(),AppSelector.class);
                        intent.putExtra("application",5);
                        intent.putExtra("show_delete",true);
                        startActivityForResult(intent,REQUEST_CODE_APPLICATION_LIST);
                    }, 150);
                });
            }



            // 6th Box
            ImageView icon6=InflatedView.findViewById(R.id.app6_icon);
            TextView text2 =InflatedView.findViewById(R.id.app6_name);
            success=false;
            if(!getApp(6).equals("")) {
                PackageManager PM = requireActivity().getPackageManager();
                try {
                    PackageInfo packageInfo = PM.getPackageInfo(getApp(6), 0);
                    if (packageInfo != null) {
                        final AppInfo app_info = new AppInfo(PM, packageInfo.applicationInfo);
                        icon6.setImageDrawable(app_info.getIcon());
                        text2.setText(app_info.getName());
                        icon6.setOnClickListener(v -> {
                            YoYo.with(Techniques.Pulse).duration(150).repeat(0).playOn(icon6);
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                if (icon6 != null) {
                                    try {
                                        PackageManager pm = requireActivity().getPackageManager();
                                        Intent i = pm.getLaunchIntentForPackage(app_info.getPackageName());
                                        startActivity(i);
                                    } catch (Exception e) {
                                        Log.v("DMD2", e.toString());
                                    }
                                }
                            }, 150);
                        });
                        icon6.setOnLongClickListener(v -> {
                            YoYo.with(Techniques.Pulse).duration(150).repeat(0).playOn(icon6);
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                Intent intent= new Intent(getActivity(),AppSelector.class);
                                intent.putExtra("application",6);
                                intent.putExtra("show_delete",true);
                                startActivityForResult(intent,REQUEST_CODE_APPLICATION_LIST);
                            }, 150);

                            return true;
                        });

                        success = true;
                    }

                } catch (Exception e) {
                    Log.v("DMD2", e.toString());
                }
            }

            if(!success){
                text2.setText("");
                icon6.setImageDrawable(AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_add_app_shortcut));
                icon6.setOnClickListener(v -> {
                    YoYo.with(Techniques.Pulse).duration(150).repeat(0).playOn(icon6);
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        Intent intent= new Intent(getActivity(),AppSelector.class);
                        intent.putExtra("application",6);
                        intent.putExtra("show_delete",true);
                        startActivityForResult(intent,REQUEST_CODE_APPLICATION_LIST);
                    }, 150);
                });
            }

        }
    }

    /**
     * Position is the slot number, 1 to 6, that the result named. An empty AppName clears the
     * slot, and getApp then reports it as unset.
     */
    private void saveApp(int Position, String AppName){
        PreferencesInstance.getInstance().getEditor(requireActivity()).putString("app_"+Position,AppName);
        PreferencesInstance.getInstance().getEditor(requireActivity()).commit();
    }
    /**
     * Reads slot Position's package name from the same preferences saveApp writes, returning ""
     * when the key is missing. Callers compare the result with "" to choose between a bound slot
     * and the placeholder.
     */
    private String getApp(int Position){
        SharedPreferences sharedPref = PreferencesInstance.getInstance().getPreferences(requireActivity());
        return sharedPref.getString("app_"+Position,"");
    }
    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Leaves key mode and stops key input while the fragment is in the background; the resize
     * receiver stays registered. Icon backgrounds are cleared at once rather than after the 510 ms
     * delay used elsewhere. keymodefocus is left as it is, because the next entry into key mode
     * resets it.
     */
    @Override
    public void onPause() {

        if(InflatedView!=null) {
            if (InflatedView.getContext() != null) {
                KeyMode=false;
                try{
                    // An exception from the unregister is logged, and it also skips the background
                    // clearing below, which shares the try block.
                    LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(KeysReceiver);

                    app1_icon.setBackground(null);
                    app2_icon.setBackground(null);
                    app3_icon.setBackground(null);
                    app4_icon.setBackground(null);
                    app5_icon.setBackground(null);
                    app6_icon.setBackground(null);
                }catch (Exception e){
                    Log.v("DMD2",e.toString());
                }
            }
        }

        super.onPause();
    }

    /**
     * Removes the receiver registered in onCreate. Failures are logged, such as requireActivity
     * throwing when the fragment no longer has an activity.
     */
    @Override
    public void onDestroy() {
        try {
            LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(WidgetReceiver);
        }catch (Exception e){
            Log.v("DMD2",e.toString());
        }
        super.onDestroy();
    }

    /**
     * Handles AppSelector's result for request code 30 when it returns RESULT_OK with extras.
     * "application" names the slot; "delete" set to true clears the slot, and otherwise
     * "package_name" is saved. For example, a result with application 4 and delete true stores ""
     * under app_4, and the rebuild then shows the placeholder there. After saving, the shared app
     * list is refreshed with its flag set to true and all six slots are rebuilt. Cancelled results
     * change nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_APPLICATION_LIST) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {

                    // The slot number comes from the "application" extra, and getInt returns 0
                    // when that extra is absent.
                    int app= data.getExtras().getInt("application");

                    // containsKey keeps a result without the flag on the save path, so only an
                    // explicit true clears the slot.
                    if(bundle.containsKey("delete") && bundle.getBoolean("delete")){
                        saveApp(app,"");
                    }else{
                        saveApp(app,data.getExtras().getString("package_name"));
                    }

                    // Force update apps
                    AppsListInstance.getInstance().UpdateAppListThread(requireActivity(),PreferencesInstance.getInstance().getPreferences(requireActivity()),true);

                    // Refresh widget
                    createApplications();

                }
            }
        }
    }
}
