/*
 * Drives the roadbook screen. It inflates one layout and reuses it, and shows the roadbook either
 * as a PDF in a PDFView or as a parsed OpenRally GPX list in a RecyclerView. The distance, time
 * and speed instruments are filled from manager callbacks, which are posted to the main thread.
 * Opening runs loadView, onResume, loadSettings, then loadFileByType, which branches to loadPDF or
 * loadOpenRally and ends in RenderComplete or onOpenRallyRenderComplete. openedFile, openFileName
 * and currentMode are shared by loading, saving and scrolling. RoadbookPreferences keeps the
 * position and settings across pauses, and sessions are saved to and loaded from the Room
 * database.
 */
package com.renvaren.dmd2launcher.Roadbook;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.radiobutton.MaterialRadioButton;
import com.google.android.material.slider.Slider;
import com.renvaren.dmd2launcher.Dialogs.DMDDialog;
import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogOutput;
import com.renvaren.dmd2launcher.Home.WidgetData;
import com.renvaren.dmd2launcher.Home.Widgets.Heading;
import com.renvaren.dmd2launcher.Home.Widgets.Indicators.NumericGpsObd;
import com.renvaren.dmd2launcher.Home.Widgets.Widget;
import com.renvaren.dmd2launcher.LocationHandling.interfaces.HeadingInterface;
import com.renvaren.dmd2launcher.LocationHandling.interfaces.LocationUpdateInterface;
import com.renvaren.dmd2launcher.LocationHandling.roadbook.RoadbookInterface;
import com.renvaren.dmd2launcher.Map.GpxManager.DataTypes.GpxFile;
import com.renvaren.dmd2launcher.Map.GpxManager.DataTypes.GpxWaypoint;
import com.renvaren.dmd2launcher.Map.GpxManager.RealTimeOperations.TrackProgressListener;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Roadbook.InstrumentDIalogs.InstrumentRoadbookDialog;
import com.renvaren.dmd2launcher.Roadbook.InstrumentDIalogs.InstrumentSelectDialogInterface;
import com.renvaren.dmd2launcher.Roadbook.InstrumentDIalogs.Partials;
import com.renvaren.dmd2launcher.Roadbook.InstrumentDIalogs.Totals;
import com.renvaren.dmd2launcher.Roadbook.OpenRally.OpenRallyAdapter;
import com.renvaren.dmd2launcher.Roadbook.OpenRally.OpenRallyDetector;
import com.renvaren.dmd2launcher.Roadbook.OpenRally.OpenRallyEntry;
import com.renvaren.dmd2launcher.Roadbook.OpenRally.OpenRallyParser;
import com.renvaren.dmd2launcher.Roadbook.OpenRally.OpenRallyRoadbook;
import com.renvaren.dmd2launcher.Roadbook.SessionManager.SessionDialog;
import com.renvaren.dmd2launcher.Roadbook.SessionManager.SessionInterface;
import com.renvaren.dmd2launcher.Roadbook.Settings.RoadbookSettingsInterface;
import com.renvaren.dmd2launcher.Roadbook.Settings.RoadbookSettingsView;
import com.renvaren.dmd2launcher.RoomDB.EntityRoadbook;
import com.renvaren.dmd2launcher.Utility.PreferencesHelper;
import com.renvaren.dmd2launcher.Utils.Animate;
import com.renvaren.dmd2launcher.Utils.Conversions;
import com.renvaren.dmd2launcher.Utils.RemoteControllerKeys;
import com.renvaren.pdfviewer.PDFView;
import com.renvaren.pdfviewer.listener.OnErrorListener;
import com.renvaren.pdfviewer.listener.OnPageScrollListener;
import com.renvaren.pdfviewer.util.FitPolicy;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.oscim.core.GeoPoint;

/**
 * The interfaces feed the screen from outside. RoadbookInterface supplies distanceTotal,
 * distancePartial and the time and speed callbacks. TrackProgressListener supplies setOnTrack and
 * nextWaypoint. LocationUpdateInterface and HeadingInterface supply updateLocation and
 * notifyHeadingFloat, but this class registers for those two only inside
 * activateOpenRallyWaypointMode.
 */
public class Roadbook implements RoadbookInterface, RoadbookSettingsInterface, TrackProgressListener,
        LocationUpdateInterface, HeadingInterface {

    /**
     * Static, so other code can read the lock state without a reference to this object.
     * setLockState writes it on every call and destroyView puts it back to false.
     */
    public static boolean ROADBOOK_LOCKED = false;
    public static int ROADBOOK_OPEN_PDF = 10000;
    /**
     * Set only by onDestroy. startSessionManager and saveSessionCheckIfExists return at once when
     * it is true, so a poll that is still queued stops rescheduling itself.
     */
    private boolean destroyed = false;
    /**
     * Main-looper handler used to re-run startSessionManager or saveSessionCheckIfExists every
     * 1000 ms while the session list is loading. Each repost first calls
     * removeCallbacksAndMessages(null), so only one poll from these methods is pending at a time.
     */
    private final Handler sessionPollHandler = new Handler(Looper.getMainLooper());
    private final ModulesController modulesController;
    private View layoutView;
    private RoadbookSettingsView roadbookSettingsView;
    /**
     * Final, so it is assigned once in the constructor. It is null when no preferences profile
     * existed at that moment, and unloadCurrentFile checks for that case.
     */
    private final RoadbookPreferences roadbookPreferences;
    /**
     * True once a PDF has rendered (RenderComplete) or an OpenRally roadbook has been set up
     * (onOpenRallyRenderComplete). It gates saving positions in onPause, paper scrolling, colour
     * inversion of the PDF and SaveSession.
     */
    private boolean openedFile = false;


    private AppCompatImageView next_waypoint_heading;
    private AppCompatTextView distance_to_waypoint;
    private AppCompatTextView waypoint_name;
    private AppCompatTextView waypoint_name2;
    private AppCompatImageView inst1_plus;
    private AppCompatImageView inst1_minus;
    private AppCompatImageView inst2_minus;
    private AppCompatImageView inst2_plus;
    private AppCompatImageView lock_icon;
    private AppCompatImageView pause_icon;
    private AppCompatImageView settings_icon;
    private AppCompatImageView open_icon;
    private AppCompatImageView save_icon;
    private AppCompatTextView instrument1_value;
    private AppCompatTextView instrument2_value;
    private AppCompatTextView instrument3_value;
    private AppCompatTextView instrument5_value;
    private ConstraintLayout instrument1_box;
    private ConstraintLayout instrument2_box;
    private ConstraintLayout instrument3_box;
    private ConstraintLayout instrument5_box;
    private ConstraintLayout inst1_plus_minus_space;
    private ConstraintLayout inst2_plus_minus_space;
    private ConstraintLayout next_waypoint_info;
    private ConstraintLayout top_buttons_box;
    private ConstraintLayout top_buttons_box2;
    private ConstraintLayout instrument4_box;
    private ConstraintLayout left_instruments_box;
    private ConstraintLayout roadbook_touch_lock;
    private ConstraintLayout left_instruments;
    private ConstraintLayout stats_content;

    private AppCompatTextView stats_filename_value;
    private AppCompatTextView stats_totaltime_value;
    private AppCompatTextView stats_traveltime_value;
    private AppCompatTextView stats_stoptime_value;
    private AppCompatTextView stats_avgspeed_value;
    private AppCompatTextView stats_maxspeed_value;

    private AppCompatTextView stats_close;
    private AppCompatTextView stats_reset;

    private MaterialRadioButton stats_filename_radioButton;
    private MaterialRadioButton stats_totaltime_radioButton;
    private MaterialRadioButton stats_traveltime_radioButton;
    private MaterialRadioButton stats_stoptime_radioButton;
    private MaterialRadioButton stats_avgspeed_radioButton;
    private MaterialRadioButton stats_maxspeed_radioButton;
    private Space pdf_space_left;

    private Widget headingWidget;
    private NumericGpsObd sensor1NumericGPSObd;
    private NumericGpsObd sensor2NumericGPSObd;
    private NumericGpsObd sensor3NumericGPSObd;

    private ConstraintLayout value_adjust_box;
    private AppCompatTextView value_adjust_title;
    private Slider value_adjust_slider;
    private AppCompatTextView value_adjust_value;
    private AppCompatTextView value_adjust_save;
    private AppCompatTextView value_adjust_close;
    private AppCompatTextView value_adjust_reset;

    /**
     * True between onResume and onPause. setOnTrack, nextWaypoint and onOpenRallyRenderComplete
     * read it so they leave the views alone while the screen is paused.
     */
    private boolean isResumed = false;
    /**
     * The dialog opened by tapping a distance in an OpenRally row. The field is kept so a second
     * tap closes the first dialog before opening a new one.
     */
    private DMDDialog orDistanceDialog = null;

    /**
     * Filled on a worker thread by syncRoadbookSessions. It stays null until the first query has
     * finished, and startSessionManager treats null as "not loaded yet".
     */
    protected List<EntityRoadbook> roadbookSessions = null;
    /**
     * True while a database query started by syncRoadbookSessions is running. The pollers keep
     * waiting until it goes back to false.
     */
    private boolean sessionInSync = false;
    /**
     * Set while checkIfExists loops over roadbookSessions. syncRoadbookSessions starts no new
     * query while it is true, so the list is not replaced during the loop.
     */
    private boolean sessionInIteration = false;
    /**
     * The open session manager dialog, if any. It is cleared by its CloseDialog and loadSession
     * callbacks and removed in onPause and destroyView.
     */
    private SessionDialog sessionDialog;
    /**
     * Full path of the open roadbook, the localized no-file text set in loadView, or "none" after
     * an unload or reset. The text after the last '/' is what the file-name displays show.
     */
    private String openFileName;

    /**
     * Which view holds the roadbook. loadPDF and loadOpenRally set it, and unloadCurrentFile sets
     * it back to PDF.
     */
    private enum RoadbookMode { PDF, OPENRALLY }
    // Stored instrument ids index these: 0 totals, 1 partials, 2 OBD2 (the instrument dialog's order).
    private enum instrumentType { totals, partials, obd_indicator }
    // Instrument 5 ids index these, in the order of the stats radio buttons (0..5).
    private enum infoType { file_name, total_time, travel_time, stop_time, avg_speed, max_speed }
    /**
     * Starts as PDF, so before any OpenRally load the scroll and colour paths use the PDF view.
     */
    private RoadbookMode currentMode = RoadbookMode.PDF;
    private PDFView pdfView;
    private RecyclerView openRallyRecyclerView;
    private OpenRallyAdapter openRallyAdapter;
    private LinearLayoutManager openRallyLayoutManager;
    private OpenRallyRoadbook openRallyRoadbook;
    private ProgressBar loading_spinner;
    /**
     * The open-file or file-already-open dialog. Both openFileDialog and openFile store their
     * dialog here, so opening either one closes the other.
     */
    private DMDDialog openFileDialog = null;
    private DMDDialog fileLoadingDialog = null; // Dialog shown during file load
    private DMDDialog loadSessionDialog = null;
    private DMDDialog saveSessionDialog = null;
    private DMDDialog saveEntryNameDialog = null;
    private DMDDialog sessionCheckDialog = null;
    private DMDDialog loadPDFdialog = null;
    /**
     * False from the start of loadPDF until RenderComplete. The page-scroll listener saves zoom
     * and offsets only when it is true, so scroll events fired during the first layout do not
     * overwrite the stored position that RenderComplete is about to restore.
     */
    private boolean renderComplete = false;
    /**
     * Chooses what the shared value-adjust slider edits. startDistanceCorrection and
     * startScrollAdjustment set it, and the save, close, reset and slider handlers branch on it.
     */
    private correctionTypes correction_type = correctionTypes.distance;
    private DMDDialog resetSessionDialog = null;
    private String nextWaypointTitle="";
    private String nextDistance="";
    private int nextPageEvent=-1;
    /**
     * Last angle given to the track waypoint arrow. nextWaypoint starts its next rotation from it
     * so the arrow turns on from where it stopped.
     */
    float prev_image_rotation=0;

    /**
     * Keeps the controller and builds RoadbookPreferences from the current preferences profile. No
     * view is touched here; views are created only by loadView.
     */
    public Roadbook(ModulesController mc)
    {
        modulesController=mc;
        PreferencesHelper preferencesHelper = mc.getPreferencesHelper();
        // Both the helper and its profile must exist. Otherwise roadbookPreferences stays null and
        // only a warning is logged.
        if (preferencesHelper != null && preferencesHelper.getPreferencesProfile() != null)
        {
            roadbookPreferences = new RoadbookPreferences(preferencesHelper.getPreferencesProfile());
        }
        else
        {
            roadbookPreferences = null;
            android.util.Log.w("Roadbook", "PreferencesHelper not yet available — roadbookPreferences deferred");
        }
    }

    public RoadbookPreferences getRoadbookPreferences() { return roadbookPreferences; }

    /**
     * Returns the current file name, or "none" if it is not set.
     */
    public String getOpenedFilePath()
    {
        // Callers always get a non-null string. Note that openFileName can also hold the localized
        // no-file text rather than "none".
        return openFileName != null ? openFileName : "none";
    }

    /**
     * Returns true if an OpenRally GPX roadbook is currently active.
     */
    public boolean isOpenRallyActive()
    {
        // All three conditions must hold. For example, after onPause sets openRallyRoadbook to
        // null this returns false even though currentMode is still OPENRALLY.
        return openedFile && currentMode == RoadbookMode.OPENRALLY && openRallyRoadbook != null;
    }

    /**
     * Clears all roadbook state without destroying the view.
     */
    public void unloadCurrentFile()
    {
        // Unlike onPause, nothing is saved here. The open file and the counters are dropped at
        // once.
        android.util.Log.i("Roadbook", "unloadCurrentFile() — clearing roadbook state");

        // Deactivate Open Rally mode if active
        if (currentMode == RoadbookMode.OPENRALLY)
        {
            // Runs first, so location and heading listeners are removed and the Heading widget is
            // restored while instrument4_box is still in place.
            deactivateOpenRallyWaypointMode();
        }

        // Hide and clear OpenRally views
        if (openRallyRecyclerView != null)
        {
            openRallyRecyclerView.setVisibility(View.GONE);
            // Detaching the adapter lets the RecyclerView let go of its rows. The adapter and the
            // parsed roadbook are then dropped below.
            openRallyRecyclerView.setAdapter(null);
        }
        openRallyAdapter = null;
        openRallyRoadbook = null;

        // Clear PDF view
        if (pdfView != null)
        {
            // removeAllViews followed by recycle frees the rendered pages. The PDF view itself
            // stays in the layout for the next load.
            pdfView.removeAllViews();
            pdfView.recycle();
        }

        // Reset state
        openedFile = false;
        // SaveSession checks for this "none" value, so after an unload saving reports that there
        // is nothing to save.
        openFileName = "none";
        currentMode = RoadbookMode.PDF;

        // roadbookPreferences can be null when the object was built without a preferences profile,
        // so it is checked here before use.
        if (roadbookPreferences != null)
        {
            roadbookPreferences.setOpenedFile("none");
            roadbookPreferences.setOpenRallyMode(false);
        }

        // Reset stats
        if (modulesController.getLocationDMD() != null
                && modulesController.getLocationDMD().getRoadbookManager() != null)
        {
            // The counters are zeroed one by one, and notifyAllListenerValues comes last, after
            // all of the setters.
            modulesController.getLocationDMD().getRoadbookManager().setTotalDistance(0);
            modulesController.getLocationDMD().getRoadbookManager().setPartialDistance(0);
            modulesController.getLocationDMD().getRoadbookManager().setTotalTime(0);
            modulesController.getLocationDMD().getRoadbookManager().setTravelTime(0);
            modulesController.getLocationDMD().getRoadbookManager().setMaxSpeedLoad(0f);
            modulesController.getLocationDMD().getRoadbookManager().notifyAllListenerValues();
        }
    }

    /**
     * Inflates the layout only on the first call. Later calls reuse the one that unloadView
     * detached, then resume and attach it to the views container again.
     */
    public void loadView() {
        if(layoutView==null) {
            layoutView = modulesController.getInflater().inflate(R.layout.roadbook, (ViewGroup) modulesController.getViewsContainer(), false);

            // The localized no-file text becomes the name shown before any file loads.
            // loadSettings may replace it once a file renders.
            openFileName = modulesController.getContext().getString(R.string.roadbook_filename_no_file);

            // The order of these helpers matters. This first helper finds instrument4_box and the
            // plus/minus spaces, which initInstrumentBoxClickHandlers,
            // initInstrumentBoxLongPressHandlers and initPdfAndOpenRallyViews use later.
            initInstrumentPlusMinusButtons();
            initNextWaypointViews();
            // Must run before initTouchLockAndStatsTheme, which sets backgrounds on
            // left_instruments_box and top_buttons_box found here.
            initInstrumentHideElements();
            initTopMenuButtons();
            initInstrumentBoxClickHandlers();
            initInstrumentBoxLongPressHandlers();
            initTouchLockAndStatsTheme();
            initStatsViews();
            initStatsRadioButtonListeners();
            initStatsCloseAndResetButtons();
            initValueAdjustBox();
            initPdfAndOpenRallyViews();
        }


        // onResume runs before the layout is added to the container. It loads settings and the
        // last file, creates the instrument widgets and registers the roadbook and track
        // listeners.
        onResume();
        ((ViewGroup) modulesController.getViewsContainer()).addView(layoutView);
    }

    // ========================================================================
    // Helper methods to keep loadView() readable
    // ========================================================================

    private void initInstrumentPlusMinusButtons()
    {
        // Besides the plus/minus buttons, this also finds the loading spinner and instrument4_box,
        // which other helpers rely on.
        loading_spinner=layoutView.findViewById(R.id.loading_spinner);
        instrument4_box=layoutView.findViewById(R.id.instrument4_box);
        inst1_plus_minus_space=layoutView.findViewById(R.id.inst1_plus_minus_space);
        inst2_plus_minus_space=layoutView.findViewById(R.id.inst2_plus_minus_space);
        inst1_minus=layoutView.findViewById(R.id.inst1_minus);
        // Each press changes the counter first and then plays the press animation. inst2_minus is
        // null-checked here and in setOnScreenButtons; the other three buttons are not.
        inst1_minus.setOnClickListener(view -> {inst1MinusClick(); Animate.buttonPressAnimate(inst1_minus); });
        inst1_plus=layoutView.findViewById(R.id.inst1_plus);
        inst1_plus.setOnClickListener(view -> {inst1PlusClick(); Animate.buttonPressAnimate(inst1_plus); });
        inst2_minus=layoutView.findViewById(R.id.inst2_minus);
        if(inst2_minus!=null) inst2_minus.setOnClickListener(view -> {inst2MinusClick(); Animate.buttonPressAnimate(inst2_minus); });
        inst2_plus=layoutView.findViewById(R.id.inst2_plus);
        inst2_plus.setOnClickListener(view -> {inst2PlusClick(); Animate.buttonPressAnimate(inst2_plus); });

    }

    // The on-screen - and + buttons step the distance shown in instrument 1 or 2, as the remote keys do.
    private void inst1MinusClick() { stepInstrument(roadbookPreferences.getInstrument1(), false); }

    private void inst1PlusClick() { stepInstrument(roadbookPreferences.getInstrument1(), true); }

    private void inst2MinusClick() { stepInstrument(roadbookPreferences.getInstrument2(), false); }

    private void inst2PlusClick() { stepInstrument(roadbookPreferences.getInstrument2(), true); }

    /**
     * Turns a stored slot id into a counter step. Id 0 (totals) maps to TotalUp or TotalDown, id 1
     * (partials) to PartialUp or PartialDown, and id 2 (OBD2) does nothing. For example, slot 1
     * holding 1 with up=true gives PartialUp, which adds 10 m or 100 m depending on the decimals
     * setting. The id must be 0 to 2, or values() throws.
     */
    private void stepInstrument(int instrument, boolean up)
    {
        // repeatAmount is 0 because the counter steps ignore it. Only the paper actions use it as
        // a duration.
        if (instrumentType.values()[instrument] == instrumentType.totals)
        {
            doControllerAction(up ? controllerAction.TotalUp : controllerAction.TotalDown, 0);
        }
        else if (instrumentType.values()[instrument] == instrumentType.partials)
        {
            doControllerAction(up ? controllerAction.PartialUp : controllerAction.PartialDown, 0);
        }
    }

    /** Shows or hides the next-waypoint panel (hidden in the normal roadbook mode). */
    public void setNextWaypointMode(boolean active)
    {
        // Null-safe, so it can be called before loadView. loadSettings calls it with false on
        // every resume.
        if (next_waypoint_info != null) next_waypoint_info.setVisibility(active ? View.VISIBLE : View.GONE);
    }

    private void initNextWaypointViews()
    {
        next_waypoint_info=layoutView.findViewById(R.id.next_waypoint_info);
        distance_to_waypoint=layoutView.findViewById(R.id.distance_to_waypoint);
        waypoint_name=layoutView.findViewById(R.id.waypoint_name);
        next_waypoint_heading=layoutView.findViewById(R.id.next_waypoint_heading);
        waypoint_name2=layoutView.findViewById(R.id.waypoint_name2);
        // A tap posts goToPageEvent to the main thread once the press animation callback runs.
        if(waypoint_name2!=null) waypoint_name2.setOnClickListener(view -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(this::goToPageEvent), waypoint_name2));
    }

    private void initInstrumentHideElements()
    {
        // hideInstrumentsBox shows and hides left_instruments and pdf_space_left. In the light
        // theme in portrait, initTouchLockAndStatsTheme darkens the box and the top bar.
        left_instruments=layoutView.findViewById(R.id.left_instruments);
        pdf_space_left=layoutView.findViewById(R.id.pdf_space_left);
        left_instruments_box=layoutView.findViewById(R.id.left_instruments_box);
        top_buttons_box=layoutView.findViewById(R.id.top_buttons_box);
    }

    private void initTopMenuButtons()
    {
        // A tap can only lock. When already locked it shows a toast telling the user to
        // long-press, so an accidental tap never unlocks.
        lock_icon=layoutView.findViewById(R.id.lock_icon);
        lock_icon.setOnClickListener(view ->     Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> {

            if(!roadbookPreferences.getIsLocked())
            {
                setLockState(true,false);
            }
            else
            {
                Toast.makeText(modulesController.getContext(), modulesController.getContext().getString(R.string.map_lock_button_long_press_unlock), Toast.LENGTH_LONG).show();
            }
        }), lock_icon));

        // Unlocking is available only by long press. Returning true consumes the event, so the
        // click listener does not fire as well.
        lock_icon.setOnLongClickListener(view -> {

            if(roadbookPreferences.getIsLocked())
            {
                Animate.buttonPressCallback( () ->  setLockState(false,false), lock_icon);
            }

            return true;
        });

        pause_icon=layoutView.findViewById(R.id.pause_icon);
        pause_icon.setOnClickListener(view -> {
            // The condition reduces to "not (menu-lock option on and locked)". For example, option
            // on and locked means a pulse of the lock icon; option off means the action always
            // runs. The settings, open and save buttons use the same test.
            if((roadbookPreferences.isLockDisableMenu() && !roadbookPreferences.getIsLocked()) || !roadbookPreferences.isLockDisableMenu()) {

                // Toggles the stored running flag through setRunStatus, which also updates the
                // odometer state and the icon.
                Animate.buttonPressCallback(() -> setRunStatus(!roadbookPreferences.getIsRunning()), pause_icon);

            }
            else
            {
                Animate.viewPulse(lock_icon);
            }
        });

        settings_icon=layoutView.findViewById(R.id.settings_icon);
        settings_icon.setOnClickListener(view -> {
            if((roadbookPreferences.isLockDisableMenu() && !roadbookPreferences.getIsLocked()) || !roadbookPreferences.isLockDisableMenu())
            {
                Animate.buttonPressCallback(()-> modulesController.getMainThreadHandler().post(() -> {
                    // The map overlay is removed before settings open. The settings view is
                    // created lazily and reused until closeSettings or unloadView drops it.
                    removeMapMode();
                    if(roadbookSettingsView==null)
                    {
                        roadbookSettingsView = new RoadbookSettingsView(modulesController,this);
                    }

                    roadbookSettingsView.loadView();
                }), settings_icon);

            }
            else
            {
                Animate.viewPulse(lock_icon);
            }

        });

        open_icon =layoutView.findViewById(R.id.open_icon);
        open_icon.setOnClickListener(view -> {
            if((roadbookPreferences.isLockDisableMenu() && !roadbookPreferences.getIsLocked()) || !roadbookPreferences.isLockDisableMenu()) {

                Animate.buttonPressCallback(()-> modulesController.getMainThreadHandler().post(this::openFileDialog), open_icon);

            }
            else
            {
                Animate.viewPulse(lock_icon);
            }
        });

        save_icon =layoutView.findViewById(R.id.save_icon);
        save_icon.setOnClickListener(view -> {
            if((roadbookPreferences.isLockDisableMenu() && !roadbookPreferences.getIsLocked()) || !roadbookPreferences.isLockDisableMenu()) {

                // event=false tells SaveSession there is no file to open after saving.
                Animate.buttonPressCallback(()-> SaveSession(false,""), save_icon);
            }
            else
            {
                Animate.viewPulse(lock_icon);
            }
        });
    }

    private void initInstrumentBoxClickHandlers()
    {
        // Instrument 1 box
        instrument1_box=layoutView.findViewById(R.id.instrument1_box);
        instrument1_value=layoutView.findViewById(R.id.instrument1_value);
        // Instrument 1 reacts to taps on its plus/minus space, while the press animation plays on
        // instrument1_box. The instruments-lock rule is the same one used by the menu buttons, but
        // with isLockDisableInstruments.
        inst1_plus_minus_space.setOnClickListener(view -> {
            if((roadbookPreferences.isLockDisableInstruments() && !roadbookPreferences.getIsLocked()) || !roadbookPreferences.isLockDisableInstruments())
            {
                Animate.buttonPressCallback(()-> modulesController.getMainThreadHandler().post(this::instrument1Tap), instrument1_box);
            }
            else
            {
                Animate.viewPulse(lock_icon);
            }
        });

        // Instrument 2 box
        instrument2_box=layoutView.findViewById(R.id.instrument2_box);
        instrument2_value=layoutView.findViewById(R.id.instrument2_value);
        // Same pattern as instrument 1: the plus/minus space takes the tap, the box is animated
        // and instrument2Tap runs on the main thread.
        inst2_plus_minus_space.setOnClickListener(view -> {
            if((roadbookPreferences.isLockDisableInstruments() && !roadbookPreferences.getIsLocked()) || !roadbookPreferences.isLockDisableInstruments())
            {
                Animate.buttonPressCallback(()-> modulesController.getMainThreadHandler().post(this::instrument2Tap), instrument2_box);
            }
            else
            {
                Animate.viewPulse(lock_icon);
            }
        });

        // Instrument 3 box
        instrument3_box=layoutView.findViewById(R.id.instrument3_box);
        instrument3_value=layoutView.findViewById(R.id.instrument3_value);
        // Instrument 3 has no plus/minus space, so the box itself takes the tap.
        instrument3_box.setOnClickListener(view -> {
            if((roadbookPreferences.isLockDisableInstruments() && !roadbookPreferences.getIsLocked()) || !roadbookPreferences.isLockDisableInstruments())
            {
                Animate.buttonPressCallback(()-> modulesController.getMainThreadHandler().post(this::instrument3Tap), instrument3_box);
            }
            else
            {
                Animate.viewPulse(lock_icon);
            }
        });

        // Instrument 5 box
        instrument5_value=layoutView.findViewById(R.id.instrument5_value);
        instrument5_box=layoutView.findViewById(R.id.instrument5_box);
        // Instrument 5 is the info box. A tap slides the stats panel in or out through
        // instrument5Tap.
        instrument5_box.setOnClickListener(view -> {
            if((roadbookPreferences.isLockDisableInstruments() && !roadbookPreferences.getIsLocked()) || !roadbookPreferences.isLockDisableInstruments())
            {
                Animate.buttonPressCallback(()-> modulesController.getMainThreadHandler().post(this::instrument5Tap), instrument5_box);
            }
            else
            {
                Animate.viewPulse(lock_icon);
            }
        });

    }

    /**
     * Long-pressing one of the three instrument areas opens the selection dialog for slot 1, 2 or
     * 3. Instrument 5 has no long-press handler.
     */
    private void initInstrumentBoxLongPressHandlers()
    {
        // Long-press handlers for instrument boxes (open instrument selection)
        inst1_plus_minus_space.setOnLongClickListener(view -> {
            // The lock rule matches the tap handlers. The listener returns true in both branches,
            // so the long press never turns into a click.
            if((roadbookPreferences.isLockDisableInstruments() && !roadbookPreferences.getIsLocked()) || !roadbookPreferences.isLockDisableInstruments())
            {
                selectInstrument(1);
            }
            else
            {
                Animate.viewPulse(lock_icon);
            }
            return true;
        });

        inst2_plus_minus_space.setOnLongClickListener(view -> {
            if((roadbookPreferences.isLockDisableInstruments() && !roadbookPreferences.getIsLocked()) || !roadbookPreferences.isLockDisableInstruments())
            {
                selectInstrument(2);
            }
            else
            {
                Animate.viewPulse(lock_icon);
            }
            return true;
        });

        instrument3_box.setOnLongClickListener(view -> {
            if((roadbookPreferences.isLockDisableInstruments() && !roadbookPreferences.getIsLocked()) || !roadbookPreferences.isLockDisableInstruments())
            {
                selectInstrument(3);
            }
            else
            {
                Animate.viewPulse(lock_icon);
            }
            return true;
        });

    }

    /**
     * Sets up the touch-lock layer and the stats panel theme. It reads left_instruments_box and
     * top_buttons_box, so initInstrumentHideElements must have run first.
     */
    private void initTouchLockAndStatsTheme()
    {
        roadbook_touch_lock=layoutView.findViewById(R.id.roadbook_touch_lock);

        stats_content=layoutView.findViewById(R.id.stats_content);
        // When the theme preference equals 1, the stats overlay gets the light background, and in
        // portrait the left panel and top bar get the dark backing.
        if(modulesController.getPreferencesHelper().getTheme()==1)
        {
            stats_content.setBackgroundResource(R.drawable.roadbook_info_overlay_background_light);

            // R.bool.is_landscape comes from resource qualifiers, so false means the portrait
            // resources are in use.
            if(!modulesController.getContext().getResources().getBoolean( R.bool.is_landscape)) //Is portrait
            {
                left_instruments_box.setBackgroundResource(R.drawable.roadbook_back_dark);
                top_buttons_box.setBackgroundResource(R.drawable.roadbook_back_dark);
            }
        }

        top_buttons_box2=layoutView.findViewById(R.id.top_buttons_box2);

    }

    /**
     * Only looks up the stats views. Their listeners are attached by the next two helpers, so this
     * must run before them.
     */
    private void initStatsViews()
    {

        stats_filename_value=layoutView.findViewById(R.id.stats_filename_value);
        stats_totaltime_value=layoutView.findViewById(R.id.stats_totaltime_value);
        stats_traveltime_value=layoutView.findViewById(R.id.stats_traveltime_value);
        stats_stoptime_value=layoutView.findViewById(R.id.stats_stoptime_value);
        stats_avgspeed_value=layoutView.findViewById(R.id.stats_avgspeed_value);
        stats_maxspeed_value=layoutView.findViewById(R.id.stats_maxspeed_value);
        stats_close=layoutView.findViewById(R.id.stats_close);
        stats_reset=layoutView.findViewById(R.id.stats_reset);

        stats_filename_radioButton=layoutView.findViewById(R.id.stats_filename_radioButton);
        stats_totaltime_radioButton=layoutView.findViewById(R.id.stats_totaltime_radioButton);
        stats_traveltime_radioButton=layoutView.findViewById(R.id.stats_traveltime_radioButton);
        stats_stoptime_radioButton=layoutView.findViewById(R.id.stats_stoptime_radioButton);
        stats_avgspeed_radioButton=layoutView.findViewById(R.id.stats_avgspeed_radioButton);
        stats_maxspeed_radioButton=layoutView.findViewById(R.id.stats_maxspeed_radioButton);
    }

    /**
     * The six radio buttons are kept exclusive by hand, because each click clears the other five.
     * Each one stores its index (0 to 5, in infoType order) as instrument 5.
     */
    private void initStatsRadioButtonListeners()
    {
        stats_filename_radioButton.setOnClickListener(view -> {
            roadbookPreferences.setInstrument5(0);
            stats_filename_radioButton.setChecked(true);
            stats_totaltime_radioButton.setChecked(false);
            stats_traveltime_radioButton.setChecked(false);
            stats_stoptime_radioButton.setChecked(false);
            stats_avgspeed_radioButton.setChecked(false);
            stats_maxspeed_radioButton.setChecked(false);

            // Only the file-name choice writes text at once. For example "/roadbooks/stage1.pdf"
            // shows as "stage1.pdf". The other choices show their value on the next time or speed
            // callback.
            instrument5_value.setText(openFileName.substring(openFileName.lastIndexOf('/')+1).trim());
        });

        // Index 1 selects total time. The text stays as it is until the next totalTime callback
        // writes it.
        stats_totaltime_radioButton.setOnClickListener(view -> {
            roadbookPreferences.setInstrument5(1);
            stats_filename_radioButton.setChecked(false);
            stats_totaltime_radioButton.setChecked(true);
            stats_traveltime_radioButton.setChecked(false);
            stats_stoptime_radioButton.setChecked(false);
            stats_avgspeed_radioButton.setChecked(false);
            stats_maxspeed_radioButton.setChecked(false);

        });

        stats_traveltime_radioButton.setOnClickListener(view -> {
            roadbookPreferences.setInstrument5(2);
            stats_filename_radioButton.setChecked(false);
            stats_totaltime_radioButton.setChecked(false);
            stats_traveltime_radioButton.setChecked(true);
            stats_stoptime_radioButton.setChecked(false);
            stats_avgspeed_radioButton.setChecked(false);
            stats_maxspeed_radioButton.setChecked(false);

        });

        stats_stoptime_radioButton.setOnClickListener(view -> {
            roadbookPreferences.setInstrument5(3);
            stats_filename_radioButton.setChecked(false);
            stats_totaltime_radioButton.setChecked(false);
            stats_traveltime_radioButton.setChecked(false);
            stats_stoptime_radioButton.setChecked(true);
            stats_avgspeed_radioButton.setChecked(false);
            stats_maxspeed_radioButton.setChecked(false);

        });

        stats_avgspeed_radioButton.setOnClickListener(view -> {
            roadbookPreferences.setInstrument5(4);
            stats_filename_radioButton.setChecked(false);
            stats_totaltime_radioButton.setChecked(false);
            stats_traveltime_radioButton.setChecked(false);
            stats_stoptime_radioButton.setChecked(false);
            stats_avgspeed_radioButton.setChecked(true);
            stats_maxspeed_radioButton.setChecked(false);

        });

        stats_maxspeed_radioButton.setOnClickListener(view -> {
            roadbookPreferences.setInstrument5(5);
            stats_filename_radioButton.setChecked(false);
            stats_totaltime_radioButton.setChecked(false);
            stats_traveltime_radioButton.setChecked(false);
            stats_stoptime_radioButton.setChecked(false);
            stats_avgspeed_radioButton.setChecked(false);
            stats_maxspeed_radioButton.setChecked(true);

        });
    }

    private void initStatsCloseAndResetButtons()
    {
        // Close calls instrument5Tap, which toggles the panel, so from the visible state it slides
        // out.
        stats_close.setOnClickListener(view -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(this::instrument5Tap), stats_close));

        // Resetting runs on the main thread through the roadbook manager. The new values arrive
        // through the usual listener callbacks.
        stats_reset.setOnClickListener(view -> Animate.buttonPressCallback(()-> modulesController.getMainThreadHandler().post(() -> modulesController.getLocationDMD().getRoadbookManager().resetStats()), stats_reset));

    }

    /**
     * One slider box serves two settings, chosen by correction_type. The paper scroll amount is
     * written as the slider moves, while the distance factor is written only by saveAdjustment.
     */
    private void initValueAdjustBox()
    {
        value_adjust_box=layoutView.findViewById(R.id.value_adjust_box);
        value_adjust_title=layoutView.findViewById(R.id.value_adjust_title);
        value_adjust_slider=layoutView.findViewById(R.id.value_adjust_slider);
        value_adjust_value=layoutView.findViewById(R.id.value_adjust_value);
        value_adjust_save=layoutView.findViewById(R.id.value_adjust_save);
        value_adjust_close=layoutView.findViewById(R.id.value_adjust_close);
        value_adjust_reset=layoutView.findViewById(R.id.value_adjust_reset);

        // Close puts back initialValue for paper scroll, because the slider already wrote live
        // values. A distance factor was never stored, so closing simply discards it.
        value_adjust_close.setOnClickListener((view) -> Animate.buttonPressCallback(()-> modulesController.getMainThreadHandler().post(() -> {
            if(correction_type==correctionTypes.paper_scroll)
            {
                roadbookPreferences.setScrollAmount(initialValue);
            }
            value_adjust_box.setVisibility(View.GONE);
        }), value_adjust_close));

        value_adjust_save.setOnClickListener((view ) -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(this::saveAdjustment), value_adjust_save));

        // Reset stores 1 at once for the active setting and moves the slider to 1.
        value_adjust_reset.setOnClickListener((view ) -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> {
            if(correction_type==correctionTypes.distance)
            {
                roadbookPreferences.setCorrectionFactor(1f);
            }else if(correction_type==correctionTypes.paper_scroll)
            {
                roadbookPreferences.setScrollAmount(1f);
            }
            value_adjust_slider.setValue(1);
            value_adjust_value.setText("x 1.0");
        }), value_adjust_reset));

        // Tapping the value resets only the slider and its label. Nothing is stored until save.
        value_adjust_value.setOnClickListener((view ) -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> {
            value_adjust_value.setText("1");
            value_adjust_slider.setValue(1);
        }), value_adjust_value));

        // The fromUser check ignores setValue calls made in code, such as the reset buttons and
        // the start methods. Only user drags update the label or the scroll amount.
        value_adjust_slider.addOnChangeListener((slider, value, fromUser) -> {
            if (fromUser){
                value_adjust_value.setText("x " + value);
                if(correction_type==correctionTypes.paper_scroll)
                {
                    roadbookPreferences.setScrollAmount(value);
                }
            }
        });

    }

    private void initPdfAndOpenRallyViews()
    {
        pdfView=layoutView.findViewById(R.id.pdfView);
        openRallyRecyclerView=layoutView.findViewById(R.id.openRallyRecyclerView);

        // A tap on the heading slot asks the menu to switch the map into roadbook mode.
        instrument4_box.setOnClickListener( view -> Animate.buttonPressCallback(()-> modulesController.getMenu().setMapToRoadbookMode(), instrument4_box));
    }

    /**
     * Removes child widgets, pauses and detaches the layout from its container.
     * The layout itself is kept for the next loadView().
     */
    public void unloadView() {
        // The view stays inflated. The child widgets are removed so that onResume and loadSettings
        // build them again, and onPause saves positions and unregisters listeners before the
        // layout leaves the container.
        if (layoutView != null) {
            // Settings are closed first so their view is not left open over a detached roadbook.
            if (roadbookSettingsView != null) {
                roadbookSettingsView.unloadView();
                roadbookSettingsView = null;
            }

            // Remove Widget/OBD child views
            if (headingWidget != null) {
                // Each widget is removed and nulled. The next onResume creates a new Heading, and
                // setOBDSensors creates new sensors.
                headingWidget.removeView();
                headingWidget = null;
            }
            if (sensor1NumericGPSObd != null) {
                sensor1NumericGPSObd.removeView();
                sensor1NumericGPSObd = null;
            }
            if (sensor2NumericGPSObd != null) {
                sensor2NumericGPSObd.removeView();
                sensor2NumericGPSObd = null;
            }
            if (sensor3NumericGPSObd != null) {
                sensor3NumericGPSObd.removeView();
                sensor3NumericGPSObd = null;
            }

            // Pause views
            onPause();

            // Remove this view from container but keep it alive (reused on next loadView)
            ((ViewGroup) modulesController.getViewsContainer()).removeView(layoutView);
        }
    }

    /**
     * Full destruction: releases listeners, dialogs, the PDF view and all view references.
     */
    public void destroyView() {
        // Every step is wrapped in its own try, and the whole method in another, so one failing
        // release does not stop the rest. onPause runs only when resumed, which avoids saving and
        // unregistering twice.
        try {
            if (getIsResume()) onPause();

            // Remove listeners
            if (modulesController != null) {
                try {
                    // Listeners are removed again because onPause is skipped when the screen was
                    // already paused.
                    modulesController.getLocationDMD().getRoadbookManager().interfaceRemoveRoadbookListener(this);
                } catch (Exception e) {
                }
                try {
                    modulesController.getMap().removeTrackProgressListener();
                } catch (Exception e) {
                }
            }

            // Remove dialogs
            if (sessionDialog != null) {
                // sessionDialog is removed and nulled here, the same way as in onPause.
                try { sessionDialog.removeDialog(modulesController); } catch (Exception e) {}
                sessionDialog = null;
            }

            // Release the PDF view
            if (pdfView != null) {
                // pdfView is nulled after recycling, so RollPaper's frame loop and the other null
                // checks stop using it.
                try { pdfView.removeAllViews(); } catch (Exception e) {}
                try { pdfView.recycle(); } catch (Exception e) {}
                pdfView = null;
            }

            // The layout is detached before its references are dropped, in case it is still
            // attached to the container.
            if (layoutView != null) {
                try {
                    ViewGroup parent = (ViewGroup) modulesController.getViewsContainer();
                    if (parent != null) parent.removeView(layoutView);
                } catch (Exception e) {}
            }

            // Stop OpenRally location and heading updates
            if (or_waypointModeActive) {
                // The flag is cleared directly instead of through deactivateOpenRallyWaypointMode,
                // so no Heading widget is built during destruction.
                or_waypointModeActive = false;
                if (modulesController != null && modulesController.getLocationDMD() != null) {
                    try {
                        modulesController.getLocationDMD().interfaceRemoveLocationUpdates(this);
                        modulesController.getLocationDMD().interfaceRemoveHeading(this);
                    } catch (Exception e) {}
                }
            }

            // Remove child widgets
            if (headingWidget != null) {
                // Same removals as unloadView, for the case where destroyView runs without a prior
                // unload.
                try { headingWidget.removeView(); } catch (Exception e) {}
                headingWidget = null;
            }
            if (sensor1NumericGPSObd != null) {
                try { sensor1NumericGPSObd.removeView(); } catch (Exception e) {}
                sensor1NumericGPSObd = null;
            }
            if (sensor2NumericGPSObd != null) {
                try { sensor2NumericGPSObd.removeView(); } catch (Exception e) {}
                sensor2NumericGPSObd = null;
            }
            if (sensor3NumericGPSObd != null) {
                try { sensor3NumericGPSObd.removeView(); } catch (Exception e) {}
                sensor3NumericGPSObd = null;
            }
            if (roadbookSettingsView != null) {
                try { roadbookSettingsView.unloadView(); } catch (Exception e) {}
                roadbookSettingsView = null;
            }

            // Drop all view references
            layoutView         = null;
            // Once layoutView is null, the next loadView inflates a fresh layout and finds all of
            // these views again.
            left_instruments   = null;
            pdf_space_left     = null;
            left_instruments_box = null;
            top_buttons_box    = null;
            top_buttons_box2   = null;
            lock_icon          = null;
            pause_icon         = null;
            settings_icon      = null;
            open_icon          = null;
            save_icon          = null;
            instrument1_box    = null;
            instrument1_value  = null;
            instrument2_box    = null;
            instrument2_value  = null;
            instrument3_box    = null;
            instrument3_value  = null;
            instrument5_box    = null;
            instrument5_value  = null;
            inst1_plus_minus_space = null;
            inst2_plus_minus_space = null;
            inst1_minus        = null;
            inst1_plus         = null;
            inst2_minus        = null;
            inst2_plus         = null;
            roadbook_touch_lock = null;
            stats_content      = null;
            stats_filename_value   = null;
            stats_totaltime_value  = null;
            stats_traveltime_value = null;
            stats_stoptime_value   = null;
            stats_avgspeed_value   = null;
            stats_maxspeed_value   = null;
            stats_close        = null;
            stats_reset        = null;
            stats_filename_radioButton   = null;
            stats_totaltime_radioButton  = null;
            stats_traveltime_radioButton = null;
            stats_stoptime_radioButton   = null;
            stats_avgspeed_radioButton   = null;
            stats_maxspeed_radioButton   = null;
            value_adjust_box   = null;
            value_adjust_title = null;
            value_adjust_slider = null;
            value_adjust_value = null;
            value_adjust_save  = null;
            value_adjust_close = null;
            value_adjust_reset = null;

            // The static flag is cleared so other readers do not see a lock left over from a
            // destroyed screen.
            ROADBOOK_LOCKED = false;
        } catch (Exception e) {}
    }

    public boolean getIsResume() {
        return isResumed;
    }

    /**
     * Called from loadView and again on later resumes. It restores the instrument 4 slot, loads
     * settings and the last file, then registers the roadbook and track progress listeners.
     */
    public void onResume() {
        isResumed=true;

        // onPause nulls openRallyRoadbook, so after a pause this branch usually fails. A Heading
        // is built, and loadSettings reparses the saved OpenRally file; onOpenRallyRenderComplete
        // then activates waypoint mode, which removes that Heading again.
        if (openRallyRoadbook != null && currentMode == RoadbookMode.OPENRALLY)
        {
            // Re-activate OpenRally waypoint mode on resume
            activateOpenRallyWaypointMode();
        }
        else
        {
            if(headingWidget==null) {
                // roadbook_short is the heading layout used in the instrument 4 slot.
                headingWidget = new Heading(modulesController, instrument4_box, Heading.heading_ui_mode.roadbook_short);
                headingWidget.loadView();
            }
            else
            {
                headingWidget.onResume();
            }
        }

        // Runs before the listeners are added, so instrument setup and the file load come before
        // the first distance or time callbacks.
        loadSettings();

        //Add Roadbook Listener from Location handler
        modulesController.getLocationDMD().getRoadbookManager().interfaceAddRoadbookListener(this);
        //Add track progress listener from the map
        modulesController.getMap().addTrackProgressListener(this);
    }

    /**
     * Cancels pending session polling callbacks.
     */
    public void onDestroy() {
        // removeCallbacksAndMessages(null) drops every pending poll. Together with the flag, this
        // stops session polling for good.
        destroyed = true;
        sessionPollHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Leaves the screen consistent for a later onResume. It unregisters listeners, unlocks, saves
     * the scroll position and then frees the roadbook views.
     */
    public void onPause() {
        isResumed = false;
        modulesController.getLocationDMD().getRoadbookManager().interfaceRemoveRoadbookListener(this);
        modulesController.getMap().removeTrackProgressListener();

        // Unlocking with loadingSettigs false shows the bottom menu again unless the trip planner
        // is active. With lock-sync-play on, it also pauses the odometer.
        setLockState(false, false);

        // Dismiss pending session dialog
        if (sessionDialog != null) {
            // The session dialog is removed, because its callbacks refer to this screen.
            sessionDialog.removeDialog(modulesController);
            sessionDialog = null;
        }

        // Unregister OpenRally listeners on pause (will be re-registered on resume)
        if (or_waypointModeActive)
        {
            // The flag and listeners are cleared directly. The OpenRally widget stays, and it is
            // shown again when onResume reactivates waypoint mode.
            or_waypointModeActive = false;
            if (modulesController != null && modulesController.getLocationDMD() != null)
            {
                modulesController.getLocationDMD().interfaceRemoveLocationUpdates(this);
                modulesController.getLocationDMD().interfaceRemoveHeading(this);
            }
        }

        // Pausing each widget keeps it from updating while it is hidden. loadSettings later
        // resumes or rebuilds them.
        if(headingWidget!=null)
        {
            headingWidget.onPause();
        }
        if(sensor1NumericGPSObd!=null)
        {
            sensor1NumericGPSObd.onPause();
        }
        if(sensor2NumericGPSObd!=null)
        {
            sensor2NumericGPSObd.onPause();
        }
        if(sensor3NumericGPSObd!=null)
        {
            sensor3NumericGPSObd.onPause();
        }
        // The position is saved only when a file is open, and before the recycling below, which
        // would lose it.
        if(openedFile)
        {
            if(currentMode == RoadbookMode.OPENRALLY)
            {
                // Save OpenRally scroll position
                if (openRallyLayoutManager != null)
                {
                    // May return -1 (RecyclerView.NO_POSITION) when no row is laid out.
                    // loadOpenRally treats a stored value of 0 or less as the top.
                    int pos = openRallyLayoutManager.findFirstVisibleItemPosition();
                    roadbookPreferences.setOpenRallyEntryIndex(pos);
                }
            }
            else
            {
                // Save PDF position
                roadbookPreferences.setZoom(pdfView.getZoom());
                // RenderComplete applies these saved values again through zoomTo and moveTo when
                // the file is reopened.
                roadbookPreferences.setXPosition(pdfView.getCurrentXOffset());
                roadbookPreferences.setYPosition(pdfView.getCurrentYOffset());
            }
        }

        // Recycle PDFView
        if (pdfView != null)
        {
            // The PDF view is recycled on every pause. loadSettings reloads the file from the
            // stored path on the next resume.
            pdfView.removeAllViews();
            pdfView.recycle();
        }

        // Detach OpenRally adapter
        if (openRallyRecyclerView != null)
        {
            openRallyRecyclerView.setAdapter(null);
        }
        // The parsed OpenRally data is dropped. loadFileByType parses the file again on resume.
        openRallyAdapter = null;
        openRallyRoadbook = null;
    }

    /**
     * Only drops the reference, so the next settings tap builds a fresh RoadbookSettingsView.
     */
    @Override
    public void closeSettings() {
        if (roadbookSettingsView != null)
        {
            roadbookSettingsView = null;
        }
    }

    /**
     * Restores everything held in preferences: the last file, the lock and run state, the
     * instrument 5 choice, the panel visibility, the on-screen buttons and the OBD widgets.
     */
    private void loadSettings(){

        String initOpenFile = roadbookPreferences.getOpenedFile();
        // "none" means no file was open. Any other value is a path and is checked on disk before
        // loading.
        if(!initOpenFile.equals("none"))
        {
            File initOpenFileCheck = new File(initOpenFile);
            if(initOpenFileCheck.exists()) {
                open_icon.setVisibility(View.VISIBLE);
                save_icon.setVisibility(View.VISIBLE);
                // isReopen=true keeps the counters and restores the saved zoom and offsets, or the
                // OpenRally entry index. The stored password is passed in case the PDF is
                // protected.
                loadFileByType(initOpenFile, true, roadbookPreferences.getLastUserPassword());
            }
            else
            {
                // A path that no longer exists is cleared, so later resumes do not try to load it
                // again.
                android.util.Log.w("Roadbook", "Last opened file no longer exists, clearing: " + initOpenFile);
                roadbookPreferences.setOpenedFile("none");
            }
        }

        // loadingSettigs=true skips the bottom-menu toggle. The screen always resumes unlocked,
        // whatever was stored.
        setLockState(false, true);

        // When auto-start is on, the odometer starts on every resume. Otherwise the stored running
        // flag is applied again.
        if(roadbookPreferences.getAutoStart())
        {
            setRunStatus(true);
        }
        else
        {
            setRunStatus(roadbookPreferences.getIsRunning());
        }

        int tempinstrument1=roadbookPreferences.getInstrument5();
        // The stored id must be 0 to 5 to index infoType, or values() throws.
        switch(infoType.values()[tempinstrument1])
        {
            case file_name:
                stats_filename_radioButton.setChecked(true);
                // Only the file-name choice gets text here. The time and speed choices wait for
                // their next callback.
                instrument5_value.setText(openFileName.substring(openFileName.lastIndexOf('/')+1).trim());
                break;
            case total_time:
                stats_totaltime_radioButton.setChecked(true);
                break;
            case travel_time:
                stats_traveltime_radioButton.setChecked(true);
                break;
            case stop_time:
                stats_stoptime_radioButton.setChecked(true);
                break;
            case avg_speed:
                stats_avgspeed_radioButton.setChecked(true);
                break;
            case max_speed:
                stats_maxspeed_radioButton.setChecked(true);
                break;
        }
        hideInstrumentsBox(roadbookPreferences.getHideInstruments());

        // Ensure next_waypoint_info visibility is correct (hidden in normal mode)
        setNextWaypointMode(false);

        // Runs after the instruments are known, because button visibility depends on what slots 1
        // and 2 show.
        setOnScreenButtons();

        // Builds or resumes the OBD widgets for slots set to index 2, and restores the text views
        // of the others.
        setOBDSensors();
    }

    /**
     * The minus and plus buttons are shown only when the slot shows totals or partials and the
     * on-screen buttons option is on. distanceTotal and distancePartial call this on every update,
     * so changes to the option show up on the next distance event.
     */
    private void setOnScreenButtons()
    {

        if(inst1_minus!=null) {
            // Example: slot 1 set to OBD2 (index 2) hides the buttons even when the option is on.
            if((instrumentType.values()[roadbookPreferences.getInstrument1()]==instrumentType.totals || instrumentType.values()[roadbookPreferences.getInstrument1()]==instrumentType.partials )  && roadbookPreferences.getShowOnScreenButtons())
            {
                inst1_minus.setVisibility(View.VISIBLE);
                inst1_plus.setVisibility(View.VISIBLE);
            }
            else
            {
                inst1_minus.setVisibility(View.GONE);
                inst1_plus.setVisibility(View.GONE);
            }
        }

        if(inst2_minus!=null) {
            if((instrumentType.values()[roadbookPreferences.getInstrument2()]==instrumentType.totals || instrumentType.values()[roadbookPreferences.getInstrument2()]==instrumentType.partials )  && roadbookPreferences.getShowOnScreenButtons())
            {
                inst2_minus.setVisibility(View.VISIBLE);
                inst2_plus.setVisibility(View.VISIBLE);
            }
            else
            {
                inst2_minus.setVisibility(View.GONE);
                inst2_plus.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Writes the static flag, the icon, the stored flag and the touch-lock layer.
     * loadingSettigs=true leaves the bottom menu as it is.
     */
    public void setLockState(boolean state, boolean loadingSettigs)
    {
        ROADBOOK_LOCKED = state;
        // With lock-sync-play on, locking starts the odometer and unlocking pauses it, so the two
        // always change together.
        if(state)
        {
            lock_icon.setImageResource(R.drawable.roadbook_top_menu_lock_button_active);

            //Sync Play on Lock
            if(roadbookPreferences.isLockSyncPlay())
            {
                setRunStatus(true);
            }
        }
        else
        {
            lock_icon.setImageResource(R.drawable.roadbook_top_menu_lock_button);

            //Sync Play on Lock
            if(roadbookPreferences.isLockSyncPlay())
            {
                setRunStatus(false);
            }
        }

        // Don't toggle the bottom menu bar while the trip planner is active
        if(!loadingSettigs && !modulesController.getMap().isTripPlannerActive())modulesController.getMenu().setBottomMenuVisibile(!state);

        // Stored before lockPaperScroll runs, because lockPaperScroll reads getIsLocked to decide
        // whether the touch-lock layer shows.
        roadbookPreferences.setLocked(state);

        lockPaperScroll(roadbookPreferences.isLockDisablePaper());
    }

    /**
     * Starts or stops the roadbook manager's counting and stores the flag, so loadSettings can
     * apply it again. The icon is updated only once the view exists.
     */
    public void setRunStatus(boolean state)
    {
        modulesController.getLocationDMD().getRoadbookManager().setRoadbookState(state);
        roadbookPreferences.setRunning(state);

        if(pause_icon!=null) {
            if (state) {
                pause_icon.setImageResource(R.drawable.roadbook_top_menu_play_button_active);
            } else {
                pause_icon.setImageResource(R.drawable.roadbook_top_menu_play_button);
            }
        }
    }

    /**
     * Null-safe, because distance callbacks can arrive after destroyView has nulled the views.
     */
    private void setInstrument1Text(String text){
        if(instrument1_value!=null) instrument1_value.setText(text);
    }

    /**
     * Opens the totals or partials dialog that matches slot 1. An OBD2 slot shows a "no action"
     * toast, while instrument2Tap and instrument3Tap do nothing for OBD2.
     */
    private void instrument1Tap(){

        if(instrumentType.values()[roadbookPreferences.getInstrument1()]==instrumentType.totals)
        {
            Totals totals=new Totals();
            totals.showTotalsDialog(modulesController, roadbookPreferences);
        }
        else if(instrumentType.values()[roadbookPreferences.getInstrument1()]==instrumentType.partials)
        {
            Partials partials=new Partials();
            partials.showPartialsDialog(modulesController, roadbookPreferences);
        }
        else
        {
            Toast.makeText(modulesController.getContext(), modulesController.getContext().getString(R.string.roadbook_error_no_action),Toast.LENGTH_SHORT).show();

        }

    }

    private void setInstrument2Text(String text){
        if(instrument2_value!=null) instrument2_value.setText(text);
    }

    /**
     * Same choice as instrument1Tap but for slot 2. An OBD2 slot gives no feedback.
     */
    private void instrument2Tap(){
        if(instrumentType.values()[roadbookPreferences.getInstrument2()]==instrumentType.totals)
        {
            Totals totals=new Totals();
            totals.showTotalsDialog(modulesController, roadbookPreferences);
        }
        else if(instrumentType.values()[roadbookPreferences.getInstrument2()]==instrumentType.partials)
        {
            Partials partials=new Partials();
            partials.showPartialsDialog(modulesController, roadbookPreferences);
        }
    }

    private void setInstrument3Text(String text)
    {
        if(instrument3_value!=null) instrument3_value.setText(text);
    }

    private void instrument3Tap(){
        if(instrumentType.values()[roadbookPreferences.getInstrument3()]==instrumentType.totals)
        {
            Totals totals=new Totals();
            totals.showTotalsDialog(modulesController, roadbookPreferences);
        }
        else if(instrumentType.values()[roadbookPreferences.getInstrument3()]==instrumentType.partials)
        {
            Partials partials=new Partials();
            partials.showPartialsDialog(modulesController, roadbookPreferences);
        }
    }

    /**
     * Refreshes the file name in the stats panel before it slides in. The visibility of
     * stats_content decides between sliding in and sliding out.
     */
    private void instrument5Tap(){
        if(stats_filename_value!=null && openFileName!=null) stats_filename_value.setText(openFileName.substring(openFileName.lastIndexOf('/')+1).trim());
        if(stats_content.getVisibility()== View.VISIBLE)
        {
            Animate.viewSlideOut(stats_content);
        }
        else
        {
            Animate.viewSlideInRight(stats_content);
        }
    }

    //OpenRally distance adjustment
    private void showOpenRallyDistanceAdjustDialog(float distanceKm, float partialKm)
    {
        // A second row tap replaces the dialog, so only one adjustment dialog is open at a time.
        if (orDistanceDialog != null)
        {
            orDistanceDialog.close();
            orDistanceDialog = null;
        }

        // The manager must exist, because the chosen value is written straight into it.
        if (modulesController.getLocationDMD() == null
                || modulesController.getLocationDMD().getRoadbookManager() == null)
        {
            Toast.makeText(modulesController.getContext(),
                    modulesController.getContext().getString(R.string.roadbook_error_not_ready),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // The adapter gives kilometres, and the manager and Conversions work in metres. For
        // example, 12.5 km becomes 12500 m.
        final float cumMeters = distanceKm * 1000f;
        final float partMeters = partialKm * 1000f;
        final boolean useMiles = modulesController.getPreferencesHelper().getUseMiles();
        // The labels include the formatted number and unit. The callback matches the chosen button
        // by comparing these exact strings.
        final String cumFmt = Conversions.distanceMetersTwoDecimals(cumMeters, useMiles);
        final String partFmt = Conversions.distanceMetersTwoDecimals(partMeters, useMiles);
        final String unit = useMiles ? " mi" : " km";

        String totalLabel   = "Set Total to "   + cumFmt   + unit;
        String partialLabel = "Set Partial to " + partFmt + unit;

        // The callback receives the label of the pressed button. Anything other than the two set
        // labels, such as cancel, only closes the dialog.
        dialogOutput dialogOut = selected ->
        {
            if (orDistanceDialog != null)
            {
                orDistanceDialog.close();
                orDistanceDialog = null;
            }

            if (selected.equals(totalLabel))
            {
                // Divide by correction factor so the displayed total (multiplied by correction)
                // matches cumMeters
                float storedMeters = cumMeters / roadbookPreferences.getCorrectionFactor();
                // Example: 12500 m with a correction factor of 1.1 stores about 11363.6 m.
                // distanceTotal multiplies by 1.1 again and shows 12500 m.
                modulesController.getLocationDMD().getRoadbookManager().setTotalDistance(storedMeters);
                Toast.makeText(modulesController.getContext(),
                        "Total set to " + cumFmt + unit, Toast.LENGTH_SHORT).show();
            }
            else if (selected.equals(partialLabel))
            {
                // Same correction-factor compensation for partials
                float storedMeters = partMeters / roadbookPreferences.getCorrectionFactor();
                // Same compensation for the partial counter, written through setPartialDistance.
                modulesController.getLocationDMD().getRoadbookManager().setPartialDistance(storedMeters);
                Toast.makeText(modulesController.getContext(),
                        "Partial set to " + partFmt + unit, Toast.LENGTH_SHORT).show();
            }
        };

        // The last argument, true, is passed on to the dialog manager in the same way as every
        // other dialog here.
        orDistanceDialog = modulesController.getDialogManager()
                .threeButtonDialog(
                        dialogOut,
                        "Adjust Trip Distance",
                        "Set trip instrument to match this roadbook entry?",
                        totalLabel,
                        partialLabel,
                        modulesController.getContext().getResources().getString(R.string.cancel),
                        AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.menu_icon_roadbook),
                        true);
    }

    /**
     * Manager callbacks may arrive off the main thread, so all view work is posted. Only the first
     * slot set to totals is updated, checked in order 1, 2, 3, through the else-if chain.
     */
    @Override
    public void distanceTotal(float meters) {
        // Dispatch to main thread for view updates
        modulesController.getMainThreadHandler().post(() -> {
        // The raw value is kept in metres. Only the displayed copy is multiplied by the correction
        // factor.
        float corrected = meters;
        // The on-screen buttons are refreshed on every update, so a changed instrument or option
        // shows here without a separate call.
        setOnScreenButtons();
        if(instrumentType.values()[roadbookPreferences.getInstrument1()]==instrumentType.totals)
        {


            // A factor of 0 leaves the distance uncorrected. Example: 5234 m with factor 1.02
            // shows as about 5338.7 m before formatting.
            if(roadbookPreferences.getCorrectionFactor()!=0f) {
                corrected=corrected*roadbookPreferences.getCorrectionFactor();
            }

            // The single-decimal setting for totals selects one or two decimals. The unit comes
            // from the miles preference.
            if(roadbookPreferences.getTotalsSingleDecimal())
            {
                setInstrument1Text(Conversions.distanceMetersOneDecimal(corrected, modulesController.getPreferencesHelper().getUseMiles()));
            }else
            {
                setInstrument1Text(Conversions.distanceMetersTwoDecimals(corrected, modulesController.getPreferencesHelper().getUseMiles()));
            }
        }
        else if(instrumentType.values()[roadbookPreferences.getInstrument2()]==instrumentType.totals)
        {
            if(roadbookPreferences.getCorrectionFactor()!=0f) {
                corrected=corrected*roadbookPreferences.getCorrectionFactor();
            }

            if(roadbookPreferences.getTotalsSingleDecimal())
            {
                setInstrument2Text(Conversions.distanceMetersOneDecimal(corrected, modulesController.getPreferencesHelper().getUseMiles()));
            }else
            {
                setInstrument2Text(Conversions.distanceMetersTwoDecimals(corrected, modulesController.getPreferencesHelper().getUseMiles()));
            }
        }
        else if(instrumentType.values()[roadbookPreferences.getInstrument3()]==instrumentType.totals)
        {
            if(roadbookPreferences.getCorrectionFactor()!=0f) {
                corrected=corrected*roadbookPreferences.getCorrectionFactor();
            }

            if(roadbookPreferences.getTotalsSingleDecimal())
            {
                setInstrument3Text(Conversions.distanceMetersOneDecimal(corrected, modulesController.getPreferencesHelper().getUseMiles()));
            }else
            {
                setInstrument3Text(Conversions.distanceMetersTwoDecimals(corrected, modulesController.getPreferencesHelper().getUseMiles()));
            }
        }
        });
    }

    /**
     * Mirrors distanceTotal for partials, using getPartialsSingleDecimal. The first slot set to
     * partials, checked in order 1, 2, 3, gets the text.
     */
    @Override
    public void distancePartial(float meters) {
        // Dispatch to main thread for view updates
        modulesController.getMainThreadHandler().post(() -> {
        float corrected = meters;
        setOnScreenButtons();
        // Example: slots 1 and 3 both set to partials means only slot 1 is updated, because of the
        // else-if chain.
        if(instrumentType.values()[roadbookPreferences.getInstrument1()]==instrumentType.partials)
        {
            if(roadbookPreferences.getCorrectionFactor()!=0f) {
                corrected=corrected*roadbookPreferences.getCorrectionFactor();
            }
            if(roadbookPreferences.getPartialsSingleDecimal())
            {
                setInstrument1Text(Conversions.distanceMetersOneDecimal(corrected, modulesController.getPreferencesHelper().getUseMiles()));
            }else
            {
                setInstrument1Text(Conversions.distanceMetersTwoDecimals(corrected, modulesController.getPreferencesHelper().getUseMiles()));
            }
        }
        else if(instrumentType.values()[roadbookPreferences.getInstrument2()]==instrumentType.partials)
        {
            if(roadbookPreferences.getCorrectionFactor()!=0f) {
                corrected=corrected*roadbookPreferences.getCorrectionFactor();
            }
            if(roadbookPreferences.getPartialsSingleDecimal())
            {
                setInstrument2Text(Conversions.distanceMetersOneDecimal(corrected, modulesController.getPreferencesHelper().getUseMiles()));
            }else
            {
                setInstrument2Text(Conversions.distanceMetersTwoDecimals(corrected, modulesController.getPreferencesHelper().getUseMiles()));
            }
        }else if(instrumentType.values()[roadbookPreferences.getInstrument3()]==instrumentType.partials)
        {
            if(roadbookPreferences.getCorrectionFactor()!=0f) {
                corrected=corrected*roadbookPreferences.getCorrectionFactor();
            }
            if(roadbookPreferences.getPartialsSingleDecimal())
            {
                setInstrument3Text(Conversions.distanceMetersOneDecimal(corrected, modulesController.getPreferencesHelper().getUseMiles()));
            }else
            {
                setInstrument3Text(Conversions.distanceMetersTwoDecimals(corrected, modulesController.getPreferencesHelper().getUseMiles()));
            }
        }
        });
    }

    /**
     * Opens the instrument selection dialog for slot 1, 2 or 3. After a choice, the callback
     * removes that slot's OBD widget so setOBDSensors builds it again with the new settings or
     * shows the text value.
     */
    public void selectInstrument(int id)
    {

        // instrumentId is the slot the dialog reports back. Removing its sensor forces a new
        // widget even when the slot stays OBD2.
        InstrumentSelectDialogInterface instrumentSelectDialogInterface = instrumentId ->
        {
            if(instrumentId==1) {
                if (sensor1NumericGPSObd != null) {
                    sensor1NumericGPSObd.removeView();
                    sensor1NumericGPSObd = null;
                }
            }
            else if(instrumentId==2) {
                if (sensor2NumericGPSObd != null) {
                    sensor2NumericGPSObd.removeView();
                    sensor2NumericGPSObd = null;
                }
            }else if(instrumentId==3) {
                if (sensor3NumericGPSObd != null) {
                    sensor3NumericGPSObd.removeView();
                    sensor3NumericGPSObd = null;
                }
            }

            // Runs for every slot, so any slot whose instrument changed to or from OBD2 is updated
            // too.
            setOBDSensors();
        };

        // The dialog receives the preferences and the slot id. The constructed object is not
        // stored by this class.
        InstrumentRoadbookDialog instrumentRoadbookDialog = new InstrumentRoadbookDialog(modulesController,
                modulesController.getContext().getString(R.string.roadbook_instrument_select_dialog_title),
                modulesController.getContext().getString(R.string.save),
                modulesController.getContext().getString(R.string.cancel),
                id,
                roadbookPreferences,
                instrumentSelectDialogInterface);
    }

    /**
     * For each of the three slots: OBD2 (index 2) builds a NumericGpsObd in the slot box, or
     * resumes an existing one, and hides the text value. Any other type removes the widget and
     * shows the text value again.
     */
    private void setOBDSensors()
    {


        if(instrumentType.values()[roadbookPreferences.getInstrument1()]==instrumentType.obd_indicator)
        {
            if(sensor1NumericGPSObd==null) {
                // The slot number 1, 2 or 3 is passed with the roadbook panel id, so each widget
                // is tied to its own slot.
                sensor1NumericGPSObd=new NumericGpsObd(modulesController,instrument1_box, WidgetData.WidgetPanels.roadbook,1);
                // The text view is hidden only when the widget is first created. When an existing
                // widget is resumed it stays as it was.
                instrument1_value.setVisibility(View.GONE);
                sensor1NumericGPSObd.loadView();
            }
            else
            {
                sensor1NumericGPSObd.onResume();
            }
        }
        else
        {
            if(sensor1NumericGPSObd!=null) {
                sensor1NumericGPSObd.removeView();
                sensor1NumericGPSObd=null;
            }
            instrument1_value.setVisibility(View.VISIBLE);
        }

        if(instrumentType.values()[roadbookPreferences.getInstrument2()]==instrumentType.obd_indicator)
        {
            if(sensor2NumericGPSObd==null) {
                sensor2NumericGPSObd=new NumericGpsObd(modulesController,instrument2_box, WidgetData.WidgetPanels.roadbook,2);
                instrument2_value.setVisibility(View.GONE);
                sensor2NumericGPSObd.loadView();
            }
            else
            {
                sensor2NumericGPSObd.onResume();
            }
        }
        else
        {
            if(sensor2NumericGPSObd!=null) {
                sensor2NumericGPSObd.removeView();
                sensor2NumericGPSObd=null;
            }
            instrument2_value.setVisibility(View.VISIBLE);
        }

        if(instrumentType.values()[roadbookPreferences.getInstrument3()]==instrumentType.obd_indicator)
        {
            if(sensor3NumericGPSObd==null) {
                sensor3NumericGPSObd=new NumericGpsObd(modulesController,instrument3_box, WidgetData.WidgetPanels.roadbook,3);
                instrument3_value.setVisibility(View.GONE);
                sensor3NumericGPSObd.loadView();
            }
            else
            {
                sensor3NumericGPSObd.onResume();
            }
        }
        else
        {
            if(sensor3NumericGPSObd!=null) {
                sensor3NumericGPSObd.removeView();
                sensor3NumericGPSObd=null;
            }
            if(instrumentType.values()[roadbookPreferences.getInstrument3()]!=instrumentType.obd_indicator) instrument3_value.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Posted to the main thread. Instrument 5 is updated only when it shows total time, while the
     * stats panel row is updated every time.
     */
    @Override
    public void totalTime(String time) {
        // Both views may be null after destroyView, so each write is guarded.
        modulesController.getMainThreadHandler().post(() -> {
            // AppCompatTextView.setText() is NOT thread-safe — must run on main thread
            if(instrument5_value!=null && infoType.values()[roadbookPreferences.getInstrument5()]==infoType.total_time) instrument5_value.setText(time);
            if(stats_totaltime_value!=null) stats_totaltime_value.setText(time);
        });
    }

    @Override
    public void travelTime(String time) {
        modulesController.getMainThreadHandler().post(() -> {
            if(instrument5_value!=null && infoType.values()[roadbookPreferences.getInstrument5()]==infoType.travel_time) instrument5_value.setText(time);
            if(stats_traveltime_value!=null) stats_traveltime_value.setText(time);
        });
    }

    @Override
    public void stopTime(String time) {
        modulesController.getMainThreadHandler().post(() -> {
            if(instrument5_value!=null && infoType.values()[roadbookPreferences.getInstrument5()]==infoType.stop_time) instrument5_value.setText(time);
            if(stats_stoptime_value!=null) stats_stoptime_value.setText(time);
        });
    }

    /**
     * The speed is formatted by Conversions for the unit setting, and a unit label is added, "Mph"
     * or "Km/h". Instrument 5 updates only when it shows max speed; the stats row always updates.
     */
    @Override
    public void maxSpeed(float speed) {
        modulesController.getMainThreadHandler().post(() -> {
            if(instrument5_value!=null && infoType.values()[roadbookPreferences.getInstrument5()]==infoType.max_speed)
            {
                if(modulesController.getPreferencesHelper().getUseMiles())
                {
                    instrument5_value.setText(Conversions.speedFromMeters(speed,modulesController.getPreferencesHelper().getUseMiles())+"Mph");
                }else
                {
                    instrument5_value.setText(Conversions.speedFromMeters(speed,modulesController.getPreferencesHelper().getUseMiles() )+"Km/h");
                }
            }
            if(stats_maxspeed_value!=null) {
                if(modulesController.getPreferencesHelper().getUseMiles())
                {
                    stats_maxspeed_value.setText(Conversions.speedFromMeters(speed,modulesController.getPreferencesHelper().getUseMiles())+"Mph");
                }else
                {
                    stats_maxspeed_value.setText(Conversions.speedFromMeters(speed,modulesController.getPreferencesHelper().getUseMiles() )+"Km/h");
                }
            }
        });
    }
    /**
     * Like maxSpeed, but the integer average goes through speedKmNoLabel.
     */
    @Override
    public void avgSpeed(int speed) {
        modulesController.getMainThreadHandler().post(() -> {
            if(instrument5_value!=null && infoType.values()[roadbookPreferences.getInstrument5()]==infoType.avg_speed)
            {
                if(modulesController.getPreferencesHelper().getUseMiles())
                {
                    instrument5_value.setText(Conversions.speedKmNoLabel(speed,modulesController.getPreferencesHelper().getUseMiles())+"Mph");
                }else
                {
                    instrument5_value.setText(Conversions.speedKmNoLabel(speed,modulesController.getPreferencesHelper().getUseMiles() )+"Km/h");
                }
            }
            if(stats_avgspeed_value!=null) {
                if(modulesController.getPreferencesHelper().getUseMiles())
                {
                    stats_avgspeed_value.setText(Conversions.speedKmNoLabel(speed,modulesController.getPreferencesHelper().getUseMiles())+"Mph");
                }else
                {
                    stats_avgspeed_value.setText(Conversions.speedKmNoLabel(speed,modulesController.getPreferencesHelper().getUseMiles() )+"Km/h");
                }

            }
        });
    }

    /**
     * First choice when opening: new file, saved session or cancel. The dialog result is matched
     * against the localized button texts.
     */
    private void openFileDialog()
    {
        if(openFileDialog!=null)
        {
            openFileDialog.close();
            openFileDialog=null;
        }

        // Refresh the session list
        syncRoadbookSessions();

        // 3-way dialog: New File, Open Session, Cancel
        dialogOutput dialogOut = selected ->
        {
            if(openFileDialog!=null)
            {
                openFileDialog.close();
                openFileDialog=null;
            }

            // "New file" is passed on as the "open_roadbook_file" action to the view model, which
            // handles choosing the file.
            if(selected.equals(modulesController.getContext().getString(R.string.roadbook_open_file_or_session_new_file)))
            {
                // Let the view model handle file selection
                modulesController.getViewModel().doAction("open_roadbook_file");
            }
            else if(selected.equals(modulesController.getContext().getString(R.string.roadbook_open_file_or_session_open_session)))
            {
                startSessionManager();
            }
            // Cancel: do nothing
        };

        openFileDialog = modulesController.getDialogManager().threeButtonDialog(
                dialogOut,
                modulesController.getContext().getString(R.string.roadbook_open_file_or_session_title),
                modulesController.getContext().getString(R.string.roadbook_open_file_or_session_message),
                modulesController.getContext().getString(R.string.roadbook_open_file_or_session_new_file),
                modulesController.getContext().getString(R.string.roadbook_open_file_or_session_open_session),
                modulesController.getContext().getString(R.string.cancel),
                AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.menu_icon_roadbook),
                true);
    }

    /**
     * Entry point for a path chosen from outside. isReopen=false with a file already open asks
     * whether to open the new file, save first or cancel. isReopen=true loads at once with the
     * given password. Both loads pass isReopen=false to loadFileByType, so the counters are reset
     * when rendering ends.
     */
    public void openFile(String path,boolean isReopen, String password)
    {
        android.util.Log.i("Roadbook", "openFile() called — filePath=" + path + ", event=" + isReopen + ", openedFile=" + openedFile);

        if(!isReopen) {

            // Without an open file the new file loads directly. This is also the path every
            // save-first flow ends on, through openFile(path, false, "").
            if (openedFile)
            {
                // Dismiss any open dialog before asking what to do with the current file
                if(openFileDialog!=null)
                {
                    openFileDialog.close();
                    openFileDialog=null;
                }

                // Show file-already-open dialog with 3 options
                dialogOutput dialogOut = selected ->
                {
                    if(openFileDialog!=null)
                    {
                        openFileDialog.close();
                        openFileDialog=null;
                    }

                    // "Open new" loads the path with the last stored password, dropping the
                    // current file without saving it.
                    if(selected.equals(modulesController.getContext().getString(R.string.roadbook_open_new_dialog_open_button)))
                    {
                        // Open New File button — proceed with loading
                        loadFileByType(path, false, roadbookPreferences.getLastUserPassword());
                    }
                    else if(selected.equals(modulesController.getContext().getString(R.string.roadbook_open_new_dialog_save_first_button)))
                    {
                        // Save to DB First — do that, then load
                        SaveSession(true, path);
                    }
                    // Cancel is handled automatically (closes dialog)
                };

                // Stored in openFileDialog, so a later open-file dialog closes this one.
                openFileDialog = modulesController.getDialogManager().threeButtonDialog(
                        dialogOut,
                        modulesController.getContext().getString(R.string.roadbook_open_new_dialog_title),
                        modulesController.getContext().getString(R.string.roadbook_open_new_dialog_message),
                        modulesController.getContext().getString(R.string.roadbook_open_new_dialog_open_button),
                        modulesController.getContext().getString(R.string.roadbook_open_new_dialog_save_first_button),
                        modulesController.getContext().getString(R.string.cancel),
                        AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.menu_icon_roadbook),
                        true);
            }
            else
            {
                loadFileByType(path, false, roadbookPreferences.getLastUserPassword());
            }
        }
        else
        {
            // Load immediately with the given password
            loadFileByType(path, false, password);
        }
    }

    /**
     * Dismiss the file-loading dialog if it is currently showing.
     */
    private void dismissLoadingDialog()
    {
        // Safe to call when no dialog is shown. Every load path calls it when it finishes.
        if (fileLoadingDialog != null)
        {
            fileLoadingDialog.close();
            fileLoadingDialog = null;
        }
    }

    /**
     * Shows the loading dialog, then sends the path to the OpenRally or the PDF loader. isReopen
     * is passed on to say whether saved positions and counters should be kept.
     */
    private void loadFileByType(String path, boolean isReopen, String password)
    {
        android.util.Log.i("Roadbook", "loadFileByType() filePath=" + path + ", isResume=" + isReopen);

        // Show loading dialog while the file loads
        dismissLoadingDialog();
        // A failing dialog only logs a warning; loading still goes on.
        try
        {
            dialogOutput onClick = selected ->
            {
                // Allow dismissing the loading dialog
                dismissLoadingDialog();
            };

            // The "hide" button only closes the dialog. The load continues, and
            // dismissLoadingDialog is called again when it ends.
            fileLoadingDialog = modulesController.getDialogManager().oneButtonDialog(
                    onClick,
                    "Loading...",
                    "Please wait while the roadbook is loading.",
                    modulesController.getContext().getString(R.string.hide),
                    AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.menu_icon_roadbook),
                    true);
        }
        catch (Exception e)
        {
            android.util.Log.w("Roadbook", "Could not show loading dialog: " + e.getMessage());
        }

        // Detect OpenRally GPX
        if (path != null && path.toLowerCase().endsWith(".gpx"))
        {
            // The suffix check is case-insensitive, so "ROUTE.GPX" also gets here. The logs record
            // whether the file exists and its size.
            File gpxFile = new File(path);
            android.util.Log.i("Roadbook", "GPX file detected, checking OpenRally... (exists=" + gpxFile.exists() + ", size=" + gpxFile.length() + ")");
            // Only files the detector accepts take the OpenRally path. Any other file, including a
            // rejected .gpx, goes to loadPDF.
            boolean isRally = OpenRallyDetector.isOpenRallyGpx(gpxFile);
            android.util.Log.i("Roadbook", "OpenRally detection result: " + isRally);
            if (isRally)
            {
                // The return skips the PDF path. The OpenRally load finishes on its own threads.
                loadOpenRally(path, isReopen);
                return;
            }
        }

        android.util.Log.i("Roadbook", "Loading as PDF: " + path);
        loadPDF(path, isReopen, password);
    }

    /**
     * Switches to OpenRally mode, parses the file on a worker thread, then builds the list and the
     * waypoint mode on the main thread. The spinner and loading dialog are cleared on success and
     * on failure.
     */
    private void loadOpenRally(String filePath, boolean isReopen)
    {
        android.util.Log.i("Roadbook", "loadOpenRally() START — filePath=" + filePath + ", isResume=" + isReopen);

        if (loading_spinner != null)
        {
            loading_spinner.setVisibility(View.VISIBLE);
        }

        // The mode is set before parsing, so ScrollAmount and RollPaper already follow the
        // OpenRally path while the parse runs.
        currentMode = RoadbookMode.OPENRALLY;

        // Clear and hide the PDF view before parsing
        if (pdfView != null)
        {
            // The previous PDF is freed and the view hidden, so it does not show behind the list.
            pdfView.recycle();
            pdfView.setVisibility(View.INVISIBLE);
            android.util.Log.i("Roadbook", "Cleared and hid PDFView before OpenRally parse");
        }

        // Parse on background thread, then set up UI on main thread
        modulesController.runMultiThread(() ->
        {
            // A parse error is caught, and the spinner, dialog and toast are handled on the main
            // thread in the catch below.
            try
            {
                android.util.Log.i("Roadbook", "loadOpenRally() background thread — parsing file...");
                OpenRallyParser parser = new OpenRallyParser();
                OpenRallyRoadbook roadbook;
                // try-with-resources closes the stream once parse returns or throws.
                try (FileInputStream fis = new FileInputStream(filePath))
                {
                    roadbook = parser.parse(fis);
                }
                // The source file is recorded on the parsed roadbook once parsing ends.
                roadbook.setSourceFile(new File(filePath));

                android.util.Log.i("Roadbook", "loadOpenRally() parse complete — entries=" +
                        roadbook.getEntryCount() + ", units=" + roadbook.getUnits() +
                        ", totalDistance=" + roadbook.getTotalRouteDistance());

                // Views may be touched only on the main thread, so the fields and the list are set
                // up in this posted block.
                modulesController.getMainThreadHandler().post(() ->
                {
                    android.util.Log.i("Roadbook", "loadOpenRally() main thread — setting up UI");

                    // Store the parsed roadbook
                    openRallyRoadbook = roadbook;

                    // Show and set up RecyclerView
                    if (openRallyRecyclerView != null)
                    {
                        android.util.Log.i("Roadbook", "Showing RecyclerView (id=" +
                                openRallyRecyclerView.getId() + ", w=" + openRallyRecyclerView.getWidth() +
                                ", h=" + openRallyRecyclerView.getHeight() + ")");

                        openRallyRecyclerView.setVisibility(View.VISIBLE);

                        // Respect the app's distance unit preference
                        boolean useMetric = !modulesController.getPreferencesHelper().getUseMiles();
                        // The adapter gets the entries and a metric flag worked out from the miles
                        // preference.
                        openRallyAdapter = new OpenRallyAdapter(roadbook.getEntries(), useMetric);

                        // Wire tap listener: tapping Dist/Part shows adjustment dialog
                        openRallyAdapter.setOnDistanceTapListener((cumKm, partKm) ->
                        {
                            // A tap on a row's distance passes its total and partial kilometres to
                            // the adjustment dialog.
                            showOpenRallyDistanceAdjustDialog(cumKm, partKm);
                        });

                        // A new layout manager is made for each load. onPause and
                        // saveNewSessionEntry read it for the first visible row.
                        openRallyLayoutManager = new LinearLayoutManager(modulesController.getContext());
                        // Prefetch nearby entries
                        openRallyLayoutManager.setInitialPrefetchItemCount(8);

                        // Eight rows are prefetched during layout, ten rows are kept in the view
                        // cache, and fixed size is set.
                        openRallyRecyclerView.setLayoutManager(openRallyLayoutManager);
                        openRallyRecyclerView.setAdapter(openRallyAdapter);
                        openRallyRecyclerView.setHasFixedSize(true);
                        openRallyRecyclerView.setItemViewCacheSize(10);

                        android.util.Log.i("Roadbook", "Adapter set with " + roadbook.getEntryCount() +
                                " items, useMetric=" + useMetric);

                        // Apply night mode
                        if (roadbookPreferences.isColorInverted())
                        {
                            // Night mode is applied only when colour inversion is stored as on.
                            // Otherwise the adapter and background keep their defaults.
                            openRallyAdapter.setNightMode(true);
                            openRallyRecyclerView.setBackgroundColor(Color.parseColor("#1E1E1E"));
                            android.util.Log.i("Roadbook", "Night mode applied to OpenRally view");
                        }

                        // Restore or reset scroll position
                        int scrollTo = 0;
                        // On reopen the saved index is used only when it is above 0 and below the
                        // entry count. Example: index 42 in a 30-entry file, or -1, falls back to
                        // 0.
                        if (isReopen)
                        {
                            scrollTo = roadbookPreferences.getOpenRallyEntryIndex();
                            android.util.Log.i("Roadbook", "Resuming at position " + scrollTo);
                            if (scrollTo > 0 && scrollTo < roadbook.getEntryCount())
                            {
                                openRallyLayoutManager.scrollToPositionWithOffset(scrollTo, 0);
                            }
                            else
                            {
                                scrollTo = 0;
                            }
                        }
                        else
                        {
                            // A new load starts at the top and stores 0, so a later resume does
                            // not jump to an index left from another file.
                            openRallyLayoutManager.scrollToPositionWithOffset(0, 0);
                            roadbookPreferences.setOpenRallyEntryIndex(0);
                        }

                        // Pre-decode bitmaps around the initial position
                        openRallyAdapter.prefetchBitmaps(scrollTo);
                    }
                    else
                    {
                        android.util.Log.e("Roadbook", "openRallyRecyclerView is NULL! Layout not initialized?");
                    }

                    // Runs even when the list view is missing. It marks the file as open, stores
                    // its path and, while resumed, activates waypoint mode.
                    onOpenRallyRenderComplete(filePath, isReopen);
                    
                    // Load GPX on map only if the user preference asks for it
                    if (roadbookPreferences.isOpenRallyLoadOnMap())
                    {
                        // Map loading is optional and guarded. A failure only logs and leaves the
                        // roadbook itself loaded.
                        try
                        {
                            File gpxFile = new File(filePath);
                            if (modulesController.getMap() != null)
                            {
                                android.util.Log.i("Roadbook", "Loading OpenRally GPX on map (user preference)");
                                // userFile is the type passed to the map; the false flag is
                                // forwarded unchanged.
                                modulesController.getMap().loadGpxFile(gpxFile, GpxFile.gpxType.userFile, false);
                            }
                            else
                            {
                                android.util.Log.w("Roadbook", "Map is null, cannot load GPX track");
                            }
                        }
                        catch (Exception e)
                        {
                            android.util.Log.w("Roadbook", "Failed to load OpenRally GPX on map: " + e.getMessage());
                        }
                    }
                    else
                    {
                        android.util.Log.i("Roadbook", "Skipping map load (user chose roadbook only)");
                    }
                    
                    // ALWAYS hide progress spinner AND dismiss loading dialog
                    if (loading_spinner != null)
                    {
                        // Reached after a successful setup, so the spinner and loading dialog go
                        // away even when the map load was skipped or failed.
                        loading_spinner.setVisibility(View.GONE);
                    }
                    dismissLoadingDialog();
                    
                    android.util.Log.i("Roadbook", "loadOpenRally() UI setup COMPLETE");
                });
            }
            catch (Exception e)
            {
                android.util.Log.e("Roadbook", "Error parsing OpenRally GPX: " + e.getMessage(), e);
                // The catch runs on the worker thread, so the spinner, dialog and toast are posted
                // to the main thread.
                modulesController.getMainThreadHandler().post(() ->
                {
                    // ALWAYS hide progress spinner AND dismiss loading dialog on error
                    if (loading_spinner != null)
                    {
                        loading_spinner.setVisibility(View.GONE);
                    }
                    dismissLoadingDialog();

                    Toast.makeText(modulesController.getContext(),
                            "Error loading OpenRally file: " + e.getMessage(),
                            Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Marks an OpenRally file as open, stores its path with OpenRally mode, shows its name in
     * instrument 5 and, for a new load, resets the stats.
     */
    private void onOpenRallyRenderComplete(String fileName, boolean isReopen)
    {
        openedFile = true;
        roadbookPreferences.setOpenedFile(fileName);
        roadbookPreferences.setOpenRallyMode(true);
        openFileName = fileName;

        // Update stats display
        try
        {
            String shortName = new File(fileName).getName();
            if (instrument5_value != null)
            {
                // Unlike RenderComplete, the name is written whatever instrument 5 is set to. The
                // next time or speed callback may replace it.
                instrument5_value.setText(shortName);
            }
        }
        catch (Exception e) { /* ignore */ }

        // Reset stats only for new loads (not resume)
        if (!isReopen)
        {
            // A reopen keeps the restored counters, for example from LoadSession. A new file
            // starts from zero.
            modulesController.getLocationDMD().getRoadbookManager().resetStats();
        }

        android.util.Log.i("Roadbook", "OpenRally roadbook loaded: " + fileName +
                " (" + openRallyRoadbook.getEntryCount() + " entries)");

        // Activate OpenRally-specific waypoint mode (hide Heading, show arrow+distance+counter)
        if (isResumed)
        {
            // When paused, activation waits for onResume, which activates once openRallyRoadbook
            // is set and the mode is OPENRALLY.
            activateOpenRallyWaypointMode();
        }
    }

    /**
     * Direction for RollPaper. down adds to the PDF offset or scrolls the list forward, and up
     * does the reverse.
     */
    private enum paperScrollDirection {down,up}

    /**
     * Reloads every saved session from the database on the worker thread. sessionInSync is true
     * during the query, and no query starts while checkIfExists is looping.
     */
    private void syncRoadbookSessions()
    {
        if(!sessionInIteration) {
            sessionInSync = true;
            modulesController.runMultiThread(() -> {
                // The list is replaced as a whole when the query returns. Readers on the main
                // thread see the old list or the new one.
                roadbookSessions = modulesController.getDatabase().daoRoadbook().getAllRoadbooks();
                sessionInSync = false;
            });
        }
    }

    /**
     * Exact, case-sensitive name match against the loaded list. A null or empty list gives false,
     * so the name is treated as new.
     */
    private boolean checkIfExists(String name)
    {
        if(roadbookSessions == null || roadbookSessions.isEmpty()) return false;

        // Set during the loop so syncRoadbookSessions does not swap the list. Both return paths
        // clear it.
        sessionInIteration=true;

        for(EntityRoadbook roadbook : roadbookSessions)
        {
            if(roadbook.getName().equals(name))
            {
                sessionInIteration=false;
                return true;
            }
        }

        sessionInIteration=false;
        return false;
    }

    /**
     * Opens the session manager once the list is loaded. While a query runs, or before the first
     * one, it shows the spinner or starts a query and calls itself again after 1000 ms.
     */
    private void startSessionManager()
    {
        // Stops the 1000 ms polling chain after onDestroy.
        if (destroyed) return;

        if(sessionInSync)
        {
            // The spinner shows while the query runs and is hidden when the list is ready.
            loading_spinner.setVisibility(View.VISIBLE);
            sessionPollHandler.removeCallbacksAndMessages(null);
            sessionPollHandler.postDelayed(this::startSessionManager, 1000);
            return;
        }

        // A null list means no query has finished yet, so one is started and the check polls
        // again.
        if(roadbookSessions==null)
        {
            syncRoadbookSessions();
            sessionPollHandler.removeCallbacksAndMessages(null);
            sessionPollHandler.postDelayed(this::startSessionManager, 1000);
            return;
        }

        loading_spinner.setVisibility(View.GONE);
        // An empty list gives a toast instead of an empty dialog.
        if(!roadbookSessions.isEmpty()) {

            // Callbacks from the dialog. Closing, loading and resetting each query the sessions
            // again, so the next open shows current data.
            SessionInterface session=new SessionInterface() {
                @Override
                public void resetOpenDBSession() {
                    // "none" means no database session is linked, so SaveSession will ask for a
                    // new name.
                    roadbookPreferences.setOpenedDDSession("none");
                    syncRoadbookSessions();
                }

                @Override
                public void CloseDialog() {
                    sessionDialog=null;
                    syncRoadbookSessions();
                }

                @Override
                public void loadSession(EntityRoadbook roadbook)
                {
                    sessionDialog=null;
                    syncRoadbookSessions();
                    LoadSession(roadbook);
                }

                @Override
                public void viewLocation(EntityRoadbook roadbook) {

                    // Moves the map to the position stored with the session. It is 0,0 when no map
                    // location was known at save time.
                    modulesController.getMap().navigateToLocation(new GeoPoint(roadbook.getLatitude(),roadbook.getLongitude()));
                }

                @Override
                public void replaceActiveDBName(String name) {
                    // Links the given name as the open session. A later overwrite in SaveSession
                    // offers this name.
                    roadbookPreferences.setOpenedDDSession(name);
                }
            };

            // The current session name is passed so the dialog can tell which entry is open.
            sessionDialog=new SessionDialog(modulesController,roadbookSessions,roadbookPreferences.getOpenedDBentry(),session);
        }else
        {
            Toast.makeText(modulesController.getContext(), modulesController.getContext().getString(R.string.roadbook_session_manager_no_sessions_yet),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Restores a saved session after confirmation. The stored preferences and counters are written
     * first, then the file loads with isReopen=true, so RenderComplete or loadOpenRally applies
     * the written position instead of resetting.
     */
    private void LoadSession(EntityRoadbook roadbook)
    {
        File checkFile = new File(roadbook.getFilePath());
        android.util.Log.i("Roadbook", "LoadSession() name=" + roadbook.getName()
                + ", filePath=" + roadbook.getFilePath()
                + ", isOpenRally=" + roadbook.getIsOpenRally()
                + ", fileExists=" + checkFile.exists());
        // A session whose file is gone gives a toast, and nothing is changed.
        if (checkFile.exists())
        {

            if(loadSessionDialog!=null)
            {
                loadSessionDialog.close();
                loadSessionDialog=null;
            }

            dialogOutput onClick = selectedOption ->
            {
                if(loadSessionDialog!=null)
                {
                    loadSessionDialog.close();
                    loadSessionDialog=null;
                }

                // Only the load button acts. Cancel just closes the dialog.
                if(selectedOption.equals(modulesController.getContext().getString(R.string.roadbook_session_load_file)))
                {
                    // The path and session name are stored first so this session becomes the open
                    // one for later saves.
                    roadbookPreferences.setOpenedFile(roadbook.getFilePath());
                    roadbookPreferences.setOpenedDDSession(roadbook.getName());
                    roadbookPreferences.setTotalsSingleDecimal(roadbook.getTotalSingleDecimal());
                    roadbookPreferences.setPartialsSingleDecimal(roadbook.getPartialSingleDecimal());
                    roadbookPreferences.setInstrument1(roadbook.getInstrument1());
                    roadbookPreferences.setInstrument2(roadbook.getInstrument2());
                    roadbookPreferences.setInstrument3(roadbook.getInstrument3());
                    roadbookPreferences.setInstrument5(roadbook.getInstrument5());

                    // Only the position fields of the session's own type are restored: the entry
                    // index for OpenRally, or the offsets and zoom for PDF.
                    if (roadbook.getIsOpenRally())
                    {
                        roadbookPreferences.setOpenRallyMode(true);
                        roadbookPreferences.setOpenRallyEntryIndex(roadbook.getOpenRallyEntryIndex());
                    }
                    else
                    {
                        roadbookPreferences.setOpenRallyMode(false);
                        roadbookPreferences.setXPosition(roadbook.getPositionX());
                        roadbookPreferences.setYPosition(roadbook.getPositionY());
                        roadbookPreferences.setZoom(roadbook.getZoom());
                    }

                    roadbookPreferences.setColorInverted(roadbook.getColorInverted());
                    roadbookPreferences.setCorrectionFactor(roadbook.getDistanceCorrection());
                    // The counters are loaded into the manager before the file, and
                    // notifyAllListenerValues is called once all of them are set.
                    modulesController.getLocationDMD().getRoadbookManager().setTotalDistance(roadbook.getTotalDistance());
                    modulesController.getLocationDMD().getRoadbookManager().setPartialDistance(roadbook.getPartialDistance());
                    modulesController.getLocationDMD().getRoadbookManager().setTotalTime(roadbook.getTotalTime());
                    modulesController.getLocationDMD().getRoadbookManager().setTravelTime(roadbook.getTravelTime());
                    modulesController.getLocationDMD().getRoadbookManager().setMaxSpeedLoad(roadbook.getMaxSpeed());
                    modulesController.getLocationDMD().getRoadbookManager().notifyAllListenerValues();
                    // The last stored password is used, so a protected PDF that was unlocked
                    // before may open without asking.
                    loadFileByType(roadbook.getFilePath(), true, roadbookPreferences.getLastUserPassword());
                }
            };

            loadSessionDialog=modulesController.getDialogManager().twoButtonDialog(onClick,
                    modulesController.getContext().getResources().getString(R.string.roadbook_session_load_confirmation_title),
                    modulesController.getContext().getResources().getString(R.string.roadbook_session_load_confirmation_message),
                    modulesController.getContext().getResources().getString(R.string.roadbook_session_load_file),
                    modulesController.getContext().getResources().getString(R.string.cancel),
                    AppCompatResources.getDrawable(modulesController.getContext(),R.drawable.menu_icon_roadbook), true);


        }
        else
        {
            Toast.makeText(modulesController.getContext(), modulesController.getContext().getString(R.string.roadbook_session_file_does_not_exist),Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Saves the open roadbook as a session. When event is true, path is a file to open afterwards,
     * and every button path, including cancel and errors, ends in openFile(path, false, "").
     */
    private void SaveSession(boolean event, String path)
    {
        // Saving needs a rendered file and a name other than "none". Otherwise a toast is shown
        // and, for event, the pending file opens.
        if(openedFile && !openFileName.equals("none"))
        {
            // The session list is refreshed now so the later name check sees current entries.
            syncRoadbookSessions();

            // With no linked session the user types a name. Otherwise they choose to overwrite the
            // linked entry or add a new one.
            if(roadbookPreferences.getOpenedDBentry().equals("none"))
            {
                saveEntryNameInput(event, path);
            }
            else
            {
                if(saveSessionDialog!=null)
                {
                    saveSessionDialog.close();
                    saveSessionDialog=null;
                }

                dialogOutput onClick = selectedOption ->
                {
                    if(saveSessionDialog!=null)
                    {
                        saveSessionDialog.close();
                        saveSessionDialog=null;
                    }

                    if(selectedOption.equals(modulesController.getContext().getResources().getString(R.string.roadbook_session_save_replace_or_add_new_overwrite)))
                    {
                        // Overwrite passes the linked session name to saveNewSessionEntry, which
                        // builds a new entity under that name.
                        saveNewSessionEntry(roadbookPreferences.getOpenedDBentry(), event, path);
                    }
                    else if(selectedOption.equals(modulesController.getContext().getResources().getString(R.string.roadbook_session_save_replace_or_add_new_new_entry)))
                    {
                        saveEntryNameInput(event, path);
                    }
                    else
                    {
                        // Cancel saves nothing, but still opens the pending file when event is
                        // true.
                        if(event)
                        {
                            openFile(path, false, "");
                        }
                    }

                };

                saveSessionDialog=modulesController.getDialogManager().threeButtonDialog(onClick,
                        modulesController.getContext().getResources().getString(R.string.roadbook_session_save_replace_or_add_new_title),
                        modulesController.getContext().getResources().getString(R.string.roadbook_session_save_replace_or_add_new_message)+": "+roadbookPreferences.getOpenedDBentry(),
                        modulesController.getContext().getResources().getString(R.string.roadbook_session_save_replace_or_add_new_overwrite),
                        modulesController.getContext().getResources().getString(R.string.roadbook_session_save_replace_or_add_new_new_entry),
                        modulesController.getContext().getResources().getString(R.string.cancel),
                        AppCompatResources.getDrawable(modulesController.getContext(),R.drawable.menu_icon_roadbook), true);

            }
        }else
        {
            Toast.makeText(modulesController.getContext(), modulesController.getContext().getString(R.string.roadbook_session_save_nothing_error),Toast.LENGTH_SHORT).show();
            if(event)
            {
                openFile(path, false, "");
            }
        }
    }

    /**
     * Asks for a session name, prefilled with the current date and time. An empty name shows an
     * error; cancel saves nothing; either way, the pending file opens when event is true.
     */
    private void saveEntryNameInput(boolean event, String path)
    {
        if(saveEntryNameDialog!=null)
        {
            saveEntryNameDialog.close();
            saveEntryNameDialog=null;
        }

        dialogOutput onInputComplete = inputText ->
        {
            if(saveEntryNameDialog!=null)
            {
                saveEntryNameDialog.close();
                saveEntryNameDialog=null;
            }

            // The callback gets the typed text or the cancel label. A typed name equal to the
            // localized cancel text is also treated as cancel.
            if(!inputText.equals(modulesController.getContext().getResources().getString(R.string.cancel)))
            {
                if(!inputText.isEmpty())
                {
                    // Non-empty names go through the duplicate check, which may ask to replace or
                    // edit.
                    saveSessionCheckIfExists(inputText, event, path);
                }
                else
                {
                    Toast.makeText(modulesController.getContext(), modulesController.getContext().getString(R.string.roadbook_session_save_input_empty_name_error),Toast.LENGTH_SHORT).show();
                    if(event)
                    {
                        openFile(path, false, "");
                    }
                }
            }
            else
            {
                if(event)
                {
                    openFile(path, false, "");
                }
            }

        };

        String defaultDateaTime;
        // A country code containing "US" gets month-first 12-hour format "MM/dd/yyyy, hh:mm:ss a".
        // Any other country gets day-first 24-hour "dd-MM-yyyy, HH:mm:ss".
        if(!Locale.getDefault().getCountry().contains("US"))
        {
            defaultDateaTime=new SimpleDateFormat("dd-MM-yyyy, HH:mm:ss", java.util.Locale.getDefault()).format(new Date());
        }
        else
        {
            defaultDateaTime=new SimpleDateFormat("MM/dd/yyyy, hh:mm:ss a", java.util.Locale.getDefault()).format(new Date());
        }


        // The prefilled default means saving without typing stores a timestamp name. The trailing
        // flags are passed unchanged to the dialog manager.
        saveEntryNameDialog=modulesController.getDialogManager().inputTwoButtonDialog(onInputComplete,
                modulesController.getContext().getResources().getString(R.string.roadbook_session_save_input_name),
                modulesController.getContext().getResources().getString(R.string.roadbook_session_save_input_name),
                modulesController.getContext().getResources().getString(R.string.save),
                modulesController.getContext().getResources().getString(R.string.cancel),
                defaultDateaTime,AppCompatResources.getDrawable(modulesController.getContext(),R.drawable.menu_icon_roadbook), false, true, true);
    }

    /**
     * Waits for any running session query, polling every 1000 ms, then saves directly when the
     * name is new. Otherwise it asks whether to replace the entry, edit the name or cancel.
     */
    private void saveSessionCheckIfExists(String name, boolean event, String path)
    {
        // Stops the polling chain after onDestroy.
        if (destroyed) return;

        if(sessionInSync)
        {
            loading_spinner.setVisibility(View.VISIBLE);
            sessionPollHandler.removeCallbacksAndMessages(null);
            sessionPollHandler.postDelayed(() -> saveSessionCheckIfExists(name, event, path), 1000);
            return;
        }

        loading_spinner.setVisibility(View.GONE);
        // Runs on the list loaded by the last finished query. The sync started in SaveSession is
        // what makes this list current.
        boolean checkExists=checkIfExists(name);
        if(!checkExists)
        {
            saveNewSessionEntry(name, event, path);
        }
        else
        {

            if(sessionCheckDialog!=null)
            {
                sessionCheckDialog.close();
                sessionCheckDialog=null;
            }

            dialogOutput onSessionCheck = selectedOption ->
            {
                if(sessionCheckDialog!=null)
                {
                    sessionCheckDialog.close();
                    sessionCheckDialog=null;
                }

                // Replace saves under the same name. Edit opens the name prompt again with the
                // same event and path.
                if(selectedOption.equals(modulesController.getContext().getResources().getString(R.string.roadbook_session_save_name_already_exists_replace)))
                {
                    saveNewSessionEntry(name, event, path);
                }
                else if(selectedOption.equals(modulesController.getContext().getResources().getString(R.string.roadbook_session_save_name_already_exists_edit)))
                {
                    saveEntryNameInput(event, path);
                }
                else
                {
                    if(event)
                    {
                        openFile(path, false, "");
                    }
                }
            };

            sessionCheckDialog=modulesController.getDialogManager().threeButtonDialog(onSessionCheck,
                    modulesController.getContext().getResources().getString(R.string.roadbook_session_save_name_already_exists_title),
                    modulesController.getContext().getResources().getString(R.string.roadbook_session_save_name_already_exists_message)+": "+name,
                    modulesController.getContext().getResources().getString(R.string.roadbook_session_save_name_already_exists_replace),
                    modulesController.getContext().getResources().getString(R.string.roadbook_session_save_name_already_exists_edit),
                    modulesController.getContext().getResources().getString(R.string.cancel),
                    AppCompatResources.getDrawable(modulesController.getContext(),R.drawable.menu_icon_roadbook), true);

        }
    }

    /**
     * Builds one EntityRoadbook from the preferences, the current view position and the manager
     * counters, then inserts it on a worker thread. Afterwards it refreshes the list and, for
     * event, opens the pending file.
     */
    private void saveNewSessionEntry(String name, boolean event, String path)
    {
        // The name becomes the linked session first, so the next SaveSession offers to overwrite
        // it.
        roadbookPreferences.setOpenedDDSession(name);

        EntityRoadbook roadbook=new EntityRoadbook(name);
        roadbook.setDate(System.currentTimeMillis());
        // openFileName is stored as the file path. LoadSession checks that this path still exists.
        roadbook.setFilePath(openFileName);

        roadbook.setTotalSingleDecimal(roadbookPreferences.getTotalsSingleDecimal());
        roadbook.setPartialSingleDecimal(roadbookPreferences.getPartialsSingleDecimal());
        roadbook.setInstrument1(roadbookPreferences.getInstrument1());
        roadbook.setInstrument2(roadbookPreferences.getInstrument2());
        roadbook.setInstrument3(roadbookPreferences.getInstrument3());
        roadbook.setInstrument5(roadbookPreferences.getInstrument5());

        // The stored OpenRally mode, not currentMode, decides which position is saved.
        boolean isOpenRally = roadbookPreferences.isOpenRallyMode();
        roadbook.setIsOpenRally(isOpenRally);
        if (isOpenRally)
        {
            // Save OpenRally entry index as "page"
            if(openRallyLayoutManager != null)
            {
                // May be -1 when no row is laid out. loadOpenRally turns such an index into the
                // top on reopen.
                roadbook.setOpenRallyEntryIndex(openRallyLayoutManager.findFirstVisibleItemPosition());
            }
            else
            {
                roadbook.setOpenRallyEntryIndex(roadbookPreferences.getOpenRallyEntryIndex());
            }
            // OpenRally sessions store neutral PDF values (offsets 0, zoom 1), so the fields are
            // always filled.
            roadbook.setPositionX(0f);
            roadbook.setPositionY(0f);
            roadbook.setZoom(1f);
        }
        else
        {
            // The PDF position is read straight from the view. LoadSession later writes it back
            // into preferences for RenderComplete.
            roadbook.setPositionX(pdfView.getCurrentXOffset());
            roadbook.setPositionY(pdfView.getCurrentYOffset());
            roadbook.setZoom(pdfView.getZoom());
            roadbook.setOpenRallyEntryIndex(0);
        }

        roadbook.setColorInverted(roadbookPreferences.isColorInverted());
        roadbook.setDistanceCorrection(roadbookPreferences.getCorrectionFactor());
        roadbook.setTotalDistance(modulesController.getLocationDMD().getRoadbookManager().getTotalDistance());
        roadbook.setPartialDistance(modulesController.getLocationDMD().getRoadbookManager().getPartialDistance());
        roadbook.setTotalTime(modulesController.getLocationDMD().getRoadbookManager().getTotalTime());
        roadbook.setTravelTime(modulesController.getLocationDMD().getRoadbookManager().getTravelTime());

        roadbook.setMaxSpeed(modulesController.getLocationDMD().getRoadbookManager().getMaxSpeed());

        // Without a last map location the session is stored at 0,0.
        if(modulesController.getMap().getLastMapLocation()!=null)
        {
            roadbook.setLatitude(modulesController.getMap().getLastMapLocation().getLatitude());
            roadbook.setLongitude(modulesController.getMap().getLastMapLocation().getLongitude());
        }
        else
        {
            roadbook.setLatitude(0);
            roadbook.setLongitude(0);
        }

        // The insert runs on a worker thread and is not waited for.
        modulesController.runMultiThread(()-> modulesController.getDatabase().daoRoadbook().insert(roadbook));

        syncRoadbookSessions();

        if(event)
        {
            openFile(path, false, "");
        }
    }

    /**
     * Loads a PDF into the PDF view when the layout exists. It leaves OpenRally mode, installs the
     * error and scroll listeners, and ends in RenderComplete. reload=true restores the saved view,
     * while false resets the counters.
     */
    private void loadPDF(String filePath, boolean reload, String password)
    {
        if(layoutView!=null)
        {
            // Mode and the stored OpenRally flag are set together so a later session save records
            // a PDF session.
            currentMode = RoadbookMode.PDF;
            roadbookPreferences.setOpenRallyMode(false);

            // Leave OpenRally waypoint mode if it was active
            deactivateOpenRallyWaypointMode();

            // Hide OpenRally RecyclerView and release its adapter
            if (openRallyRecyclerView != null)
            {
                // The list is hidden and its data dropped, so only the PDF shows.
                openRallyRecyclerView.setVisibility(View.GONE);
                openRallyRecyclerView.setAdapter(null);
            }
            openRallyAdapter = null;
            openRallyRoadbook = null;

            if (pdfView != null)
            {
                pdfView.setVisibility(View.VISIBLE);
            }

            File pdfFile = new File(filePath);
            // Runs for load failures reported by PDFView. The loading dialog is closed first, then
            // the dialog shown depends on whether a password is needed.
            OnErrorListener onError = thr ->
            {
                // Dismiss the loading dialog if showing
                dismissLoadingDialog();

                // A password is detected by the text "Password required" in the error message. Any
                // other error shows the parsing-error dialog.
                if (thr.getMessage() != null && thr.getMessage().contains("Password required"))
                {
                    if(loadPDFdialog!=null)
                    {
                        loadPDFdialog.close();
                        loadPDFdialog=null;
                    }

                    dialogOutput onPasswordEntered = passwordValue ->
                    {
                        if(loadPDFdialog!=null)
                        {
                            loadPDFdialog.close();
                            loadPDFdialog=null;
                        }

                        // Cancel leaves the file unloaded. Any other text is taken as the
                        // password.
                        if(!passwordValue.equals(modulesController.getContext().getResources().getString(R.string.cancel)))
                        {
                            // The password is stored, so later resumes and session loads can open
                            // the file without asking.
                            roadbookPreferences.setLastUserPassword(passwordValue);
                            // The retry passes reload=false, so it is treated as a new load and
                            // RenderComplete resets the counters.
                            loadPDF(filePath, false, passwordValue);
                        }
                    };

                    loadPDFdialog=modulesController.getDialogManager().inputTwoButtonDialog(onPasswordEntered,
                            modulesController.getContext().getResources().getString(R.string.roadbook_password_dialog_title),
                            modulesController.getContext().getResources().getString(R.string.roadbook_password_dialog_message),
                            modulesController.getContext().getResources().getString(R.string.roadbook_password_dialog_unlock),
                            modulesController.getContext().getResources().getString(R.string.cancel),"",
                            AppCompatResources.getDrawable(modulesController.getContext(),R.drawable.menu_icon_roadbook), false, true, true);
                }
                else
                {
                    if(loadPDFdialog!=null)
                    {
                        loadPDFdialog.close();
                        loadPDFdialog=null;
                    }

                    dialogOutput onClick = selectedOption -> {
                        if(loadPDFdialog!=null)
                        {
                            loadPDFdialog.close();
                            loadPDFdialog=null;
                        }
                    };

                    // Non-password errors show a one-button dialog. The file stays unloaded and
                    // openedFile keeps its earlier value.
                    loadPDFdialog = modulesController.getDialogManager().oneButtonDialog(
                            onClick,
                            modulesController.getContext().getString(R.string.roadbook_open_parsing_error_title),
                            modulesController.getContext().getString(R.string.roadbook_open_parsing_error_message),
                            modulesController.getContext().getString(R.string.ok),
                            AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.menu_icon_roadbook), true);

                }
            };

            // Reset before load starts, so scroll events from the first layout are ignored until
            // RenderComplete.
            renderComplete=false;
            // Only persist the view position once rendering has completed
            OnPageScrollListener onPageScrolled = (page, positionOffset) ->
            {
                // Once rendering is done, every scroll writes zoom and both offsets, so the stored
                // position follows the user.
                if (renderComplete)
                {
                    roadbookPreferences.setZoom(pdfView.getZoom());
                    roadbookPreferences.setXPosition(pdfView.getCurrentXOffset());
                    roadbookPreferences.setYPosition(pdfView.getCurrentYOffset());
                }
            };

            try
            {
                // Vertical scrolling, fit to page width, antialiasing on, annotations off.
                // onRender hands over to RenderComplete with the same path and reload flag.
                pdfView.fromFile(pdfFile)
                        .enableSwipe(true)
                        .enableAntialiasing(true)
                        .swipeHorizontal(false)
                        .enableAnnotationRendering(false)
                        .onError(onError)
                        .password(password)
                        .onPageScroll(onPageScrolled)
                        .pageFitPolicy(FitPolicy.WIDTH)
                        .onRender(nbPages -> RenderComplete(filePath,reload))
                        .load();
            }
            catch (Exception e)
            {
                // Only exceptions thrown while setting up the load are caught here. Errors
                // reported during loading go to onError.
                String x = "Error Loading PDF: " + e.getMessage();
                Log.v("ExceptionPDF", x);
            }

        }
    }

    /**
     * Runs when PDFView reports that rendering is done. It marks the file open, applies night
     * mode, restores or resets the view and counters, then enables position saving and closes the
     * loading dialog.
     */
    private void RenderComplete(String fileName, boolean isReopen)
    {
        openedFile=true;
        openFileName=fileName;

        // Instrument 5 gets the file name only when it is set to show it. Example:
        // "/roadbooks/stage1.pdf" shows "stage1.pdf".
        if(infoType.values()[roadbookPreferences.getInstrument5()]==infoType.file_name) instrument5_value.setText(openFileName.substring(openFileName.lastIndexOf('/')+1).trim());

        if(roadbookPreferences.isColorInverted())
        {
            pdfView.setNightMode(true);
        }

        // A reopen restores the stored zoom and offsets and redraws with loadPages. The stored
        // path is already current, so it is not written again.
        if(isReopen){
            pdfView.zoomTo(roadbookPreferences.getZoom());
            pdfView.moveTo(roadbookPreferences.getXPosition(),roadbookPreferences.getYPosition());
            pdfView.loadPages();
        }
        else
        {
            // A new load stores the path for later resumes and sets all counters to zero.
            roadbookPreferences.setOpenedFile(fileName);
            modulesController.getLocationDMD().getRoadbookManager().setTotalDistance(0);
            modulesController.getLocationDMD().getRoadbookManager().setPartialDistance(0);
            modulesController.getLocationDMD().getRoadbookManager().setTotalTime(0);
            modulesController.getLocationDMD().getRoadbookManager().setTravelTime(0);
            modulesController.getLocationDMD().getRoadbookManager().setMaxSpeedLoad(0);
            modulesController.getLocationDMD().getRoadbookManager().notifyAllListenerValues();
        }

        // Set only after the position is restored, so the scroll events caused by moveTo are not
        // saved.
        renderComplete=true;

        // Dismiss loading dialog now that rendering is complete
        dismissLoadingDialog();
    }


    /**
     * Applies night mode to whichever view shows the roadbook. The caller stores the new state.
     * For a PDF, nothing happens until a file has been opened.
     */
    public void invertColors(boolean state){
        if (currentMode == RoadbookMode.OPENRALLY)
        {
            if (openRallyAdapter != null)
            {
                openRallyAdapter.setNightMode(state);
            }
            if (openRallyRecyclerView != null)
            {
                // The OpenRally background switches between two fixed colours to match the
                // adapter's night mode.
                int bg = state ? Color.parseColor("#1E1E1E") : Color.parseColor("#F0F0F0");
                openRallyRecyclerView.setBackgroundColor(bg);
            }
        }
        else if (pdfView != null)
        {
            if (openedFile)
            {
                // invalidate redraws the PDF at once with the new colours.
                pdfView.setNightMode(state);
                pdfView.invalidate();
            }
        }
    }

    //Preventing Paper scroll if scroll locked but still track
    public void lockPaperScroll(boolean state){
        // The touch-lock layer shows only when the screen is locked and the paper-lock option is
        // on. Any other combination hides it.
        if(roadbookPreferences.getIsLocked() && state) {
            if(roadbook_touch_lock!=null) roadbook_touch_lock.setVisibility(View.VISIBLE);
        }
        else
        {
            if(roadbook_touch_lock!=null) roadbook_touch_lock.setVisibility(View.GONE);
        }
    }

    /**
     * Same lock rule as the instrument buttons, for callers outside this class. A refusal also
     * pulses the lock icon.
     */
    public boolean allowClickAction(){
        if((roadbookPreferences.isLockDisableInstruments() && !roadbookPreferences.getIsLocked()) || !roadbookPreferences.isLockDisableInstruments())
        {
            return true;
        }
        else
        {
            Animate.viewPulse(lock_icon);
            return false;
        }
    }

    private enum correctionTypes {none, distance, paper_scroll}
    /**
     * Scroll amount saved when the adjustment opens. Closing restores it, because the slider
     * writes scroll values live.
     */
    private float initialValue;
    /**
     * Opens the slider for the distance correction factor over the range 0.8 to 1.2. The value is
     * stored only when save is pressed.
     */
    public void startDistanceCorrection()
    {
        // Settings are closed so the slider box is not covered by them.
        if(roadbookSettingsView!=null) roadbookSettingsView.unloadView();
        correction_type=correctionTypes.distance;
        value_adjust_box.setVisibility(View.VISIBLE);
        value_adjust_title.setText(modulesController.getContext().getString(R.string.roadbook_adjust_distance_multi));

        value_adjust_slider.setValueFrom(0.8f);
        value_adjust_slider.setValueTo(1.2f);

        // A stored factor outside the slider range is shown as 1, because setting an out-of-range
        // value on the slider is not allowed. Example: 1.5 shows 1, while 1.05 shows 1.05.
        if(roadbookPreferences.getCorrectionFactor()<0.8f || roadbookPreferences.getCorrectionFactor()>1.2f)
        {
            value_adjust_slider.setValue(1);
            value_adjust_value.setText("1");
        }
        else
        {
            value_adjust_slider.setValue(roadbookPreferences.getCorrectionFactor());
            value_adjust_value.setText(""+roadbookPreferences.getCorrectionFactor());
        }

    }


    /**
     * Stores the slider value for whichever setting is being edited and hides the box. For paper
     * scroll the value was already stored by the slider listener.
     */
    private void saveAdjustment()
    {
        if(correction_type==correctionTypes.distance)
        {
            roadbookPreferences.setCorrectionFactor(value_adjust_slider.getValue());
            value_adjust_box.setVisibility(View.GONE);
        }
        else if(correction_type==correctionTypes.paper_scroll)
        {
            roadbookPreferences.setScrollAmount(value_adjust_slider.getValue());
            value_adjust_box.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the slider for the paper scroll amount, 1 to 100. Changes apply live, and close
     * returns to the starting value.
     */
    public void startScrollAdjustment()
    {
        if(roadbookSettingsView!=null) roadbookSettingsView.unloadView();
        // Saved before any slider change, so the close button can restore it.
        initialValue=roadbookPreferences.getScrollAmount();
        correction_type=correctionTypes.paper_scroll;
        value_adjust_box.setVisibility(View.VISIBLE);
        value_adjust_title.setText(modulesController.getContext().getString(R.string.roadbook_controller_scroll_amount_title));

        value_adjust_slider.setValueFrom(1f);
        value_adjust_slider.setValueTo(100f);

        // A stored amount outside 1 to 100 is shown as 50. That value is not stored unless saved
        // or dragged.
        if(roadbookPreferences.getScrollAmount()<1f || roadbookPreferences.getScrollAmount()>100f)
        {
            value_adjust_slider.setValue(50);
            value_adjust_value.setText("50");
        }
        else
        {
            value_adjust_slider.setValue(roadbookPreferences.getScrollAmount());
            value_adjust_value.setText(""+roadbookPreferences.getScrollAmount());
        }

    }

    /**
     * Toggle visibility of the left-side instruments panel.
     */
    public void hideInstrumentsBox(boolean state)
    {
        // The instruments panel and the spacer beside the PDF are hidden or shown together, so the
        // roadbook can take the freed width.
        if(state)
        {
            if(left_instruments!=null) left_instruments.setVisibility(View.GONE);
            if(pdf_space_left!=null) pdf_space_left.setVisibility(View.GONE);
        }
        else
        {
            if(left_instruments!=null) left_instruments.setVisibility(View.VISIBLE);
            if(pdf_space_left!=null) pdf_space_left.setVisibility(View.VISIBLE);
        }
    }

    /**
     * After confirmation, drops the open file and zeroes every counter. The settings view is
     * closed first.
     */
    public void resetSession()
    {
        if(roadbookSettingsView!=null) roadbookSettingsView.unloadView();

        if(resetSessionDialog!=null)
        {
            resetSessionDialog.close();
            resetSessionDialog=null;
        }

        dialogOutput onClick = selectedOption -> {
            if(resetSessionDialog!=null)
            {
                resetSessionDialog.close();
                resetSessionDialog=null;
            }

            // Only the reset button acts. Cancel just closes the dialog.
            if(selectedOption.equals(modulesController.getContext().getString(R.string.roadbook_settings_reset_session_confirm_reset_button)))
            {
                // The file state and counters are cleared only when the PDF view exists, which
                // holds between loadView and destroyView.
                if(pdfView!=null)
                {
                    roadbookPreferences.setOpenedFile("none");
                    openedFile=false;
                    openFileName="none";
                    pdfView.removeAllViews();
                    pdfView.recycle();
                    modulesController.getLocationDMD().getRoadbookManager().setTotalDistance(0);
                    modulesController.getLocationDMD().getRoadbookManager().setPartialDistance(0);
                    modulesController.getLocationDMD().getRoadbookManager().setTotalTime(0);
                    modulesController.getLocationDMD().getRoadbookManager().setTravelTime(0);
                    modulesController.getLocationDMD().getRoadbookManager().setMaxSpeedLoad(0);
                    modulesController.getLocationDMD().getRoadbookManager().notifyAllListenerValues();
                }
            }
        };

        resetSessionDialog=modulesController.getDialogManager().twoButtonDialog(onClick,
                modulesController.getContext().getResources().getString(R.string.roadbook_settings_reset_session_confirm_title),
                modulesController.getContext().getResources().getString(R.string.roadbook_settings_reset_session_confirm_message),
                modulesController.getContext().getResources().getString(R.string.roadbook_settings_reset_session_confirm_reset_button),
                modulesController.getContext().getResources().getString(R.string.cancel),
                AppCompatResources.getDrawable(modulesController.getContext(),R.drawable.menu_icon_roadbook), true);

    }

    public void goToPageEvent()
    {

    }

    /**
     * Actions shared by the remote keys and the on-screen buttons. doControllerAction carries them
     * out.
     */
    private enum controllerAction {PaperUp,PaperDown,TotalUp,TotalDown,PartialUp,PartialDown,ResetTotal,ResetPartial,InvertColors,LockUnlock,PlayPause,Nothing,ShowMap}

    /**
     * Carries out one action. repeatAmount is used only by the paper actions, where RollPaper
     * takes it as the scroll duration in milliseconds.
     */
    private void doControllerAction(controllerAction action, int repeatAmount)
    {
        switch (action)
        {
            case PaperUp:
                RollPaper(ScrollAmount(),paperScrollDirection.up, repeatAmount);
                break;
            case PaperDown:
                RollPaper(ScrollAmount(),paperScrollDirection.down, repeatAmount);
                break;
            // Steps change the last shown digit by one. With one decimal that is 100 m, or
            // 160.9344 m (0.1 mi, since 1 mi is 1609.344 m); with two decimals it is 10 m or
            // 16.09344 m.
            case TotalUp:
                if(roadbookPreferences.getTotalsSingleDecimal())
                {
                    if(modulesController.getPreferencesHelper().getUseMiles())
                    {
                        modulesController.getLocationDMD().getRoadbookManager().setTotalDistance(modulesController.getLocationDMD().getRoadbookManager().getTotalDistance()+160.9344f);
                    }
                    else
                    {
                        modulesController.getLocationDMD().getRoadbookManager().setTotalDistance(modulesController.getLocationDMD().getRoadbookManager().getTotalDistance()+100f);
                    }
                }
                else
                {
                    if(modulesController.getPreferencesHelper().getUseMiles())
                    {
                        modulesController.getLocationDMD().getRoadbookManager().setTotalDistance(modulesController.getLocationDMD().getRoadbookManager().getTotalDistance()+16.09344f);
                    }
                    else
                    {
                        modulesController.getLocationDMD().getRoadbookManager().setTotalDistance(modulesController.getLocationDMD().getRoadbookManager().getTotalDistance()+10f);
                    }
                }
                break;
            // Mirrors TotalUp with subtraction. The value goes straight to setTotalDistance with
            // no bounds check here.
            case TotalDown:

                if(roadbookPreferences.getTotalsSingleDecimal())
                {
                    if(modulesController.getPreferencesHelper().getUseMiles())
                    {
                        modulesController.getLocationDMD().getRoadbookManager().setTotalDistance(modulesController.getLocationDMD().getRoadbookManager().getTotalDistance()-160.9344f);
                    }
                    else
                    {
                        modulesController.getLocationDMD().getRoadbookManager().setTotalDistance(modulesController.getLocationDMD().getRoadbookManager().getTotalDistance()-100f);
                    }
                }
                else
                {
                    if(modulesController.getPreferencesHelper().getUseMiles())
                    {
                        modulesController.getLocationDMD().getRoadbookManager().setTotalDistance(modulesController.getLocationDMD().getRoadbookManager().getTotalDistance()-16.09344f);
                    }
                    else
                    {
                        modulesController.getLocationDMD().getRoadbookManager().setTotalDistance(modulesController.getLocationDMD().getRoadbookManager().getTotalDistance()-10f);
                    }
                }

                break;
            // Same step sizes as totals, but chosen by the partials single-decimal setting.
            case PartialUp:
                if(roadbookPreferences.getPartialsSingleDecimal())
                {
                    if(modulesController.getPreferencesHelper().getUseMiles())
                    {
                        modulesController.getLocationDMD().getRoadbookManager().setPartialDistance(modulesController.getLocationDMD().getRoadbookManager().getPartialDistance()+160.9344f);
                    }
                    else
                    {
                        modulesController.getLocationDMD().getRoadbookManager().setPartialDistance(modulesController.getLocationDMD().getRoadbookManager().getPartialDistance()+100f);
                    }
                }
                else
                {
                    if(modulesController.getPreferencesHelper().getUseMiles())
                    {
                        modulesController.getLocationDMD().getRoadbookManager().setPartialDistance(modulesController.getLocationDMD().getRoadbookManager().getPartialDistance()+16.09344f);
                    }
                    else
                    {
                        modulesController.getLocationDMD().getRoadbookManager().setPartialDistance(modulesController.getLocationDMD().getRoadbookManager().getPartialDistance()+10f);
                    }
                }
                break;
            case PartialDown:
                if(roadbookPreferences.getPartialsSingleDecimal())
                {
                    if(modulesController.getPreferencesHelper().getUseMiles())
                    {
                        modulesController.getLocationDMD().getRoadbookManager().setPartialDistance(modulesController.getLocationDMD().getRoadbookManager().getPartialDistance()-160.9344f);
                    }
                    else
                    {
                        modulesController.getLocationDMD().getRoadbookManager().setPartialDistance(modulesController.getLocationDMD().getRoadbookManager().getPartialDistance()-100f);
                    }
                }
                else
                {
                    if(modulesController.getPreferencesHelper().getUseMiles())
                    {
                        modulesController.getLocationDMD().getRoadbookManager().setPartialDistance(modulesController.getLocationDMD().getRoadbookManager().getPartialDistance()-16.09344f);
                    }
                    else
                    {
                        modulesController.getLocationDMD().getRoadbookManager().setPartialDistance(modulesController.getLocationDMD().getRoadbookManager().getPartialDistance()-10f);
                    }
                }
                break;
            case ResetTotal:
                modulesController.getLocationDMD().getRoadbookManager().setTotalDistance(0);
                break;
            // With scroll-on-partial-reset on, resetting the partial also scrolls the paper down
            // once, using the paper repeat time.
            case ResetPartial:
                modulesController.getLocationDMD().getRoadbookManager().setPartialDistance(0);
                if(roadbookPreferences.isScrollOneClickOnPartialReset())
                {
                    doControllerAction(controllerAction.PaperDown, roadbookPreferences.getPaperRepeatTime());
                }
                break;
            case InvertColors:
                // The display is inverted first to the opposite of the stored state, then the
                // stored state is flipped, so both end up the same.
                invertColors(!roadbookPreferences.isColorInverted());
                roadbookPreferences.setColorInverted(!roadbookPreferences.isColorInverted());
                break;
            // Toggles the lock with loadingSettigs false, so the bottom menu follows the lock.
            case LockUnlock:
                setLockState(!roadbookPreferences.getIsLocked(),false);
                break;
            case PlayPause:
                setRunStatus(!roadbookPreferences.getIsRunning());
                break;
            case Nothing:
                break;
            // Toggles the roadbook mini-map through the menu.
            case ShowMap:
                modulesController.getMenu().toggleRoadbookMap();
                break;
        }
    }



    /**
     * Maps a remote key name to an action posted to the main thread. The return value differs by
     * key: true for paper keys, the key-repeat preference for total and partial steps, and false
     * for all others and for unknown keys. keyType is not read.
     */
    public boolean onKeyPress(String key, RemoteControllerKeys.controllerKeyTypes keyType)
    {
        switch (key){
            // Touch Toggle and Invert Paper Color break out of the switch and so return false.
            case "Touch Toggle":
                modulesController.getMainThreadHandler().post(()-> doControllerAction(controllerAction.LockUnlock, roadbookPreferences.getPaperRepeatTime()));
                break;

            case "Invert Paper Color":
                modulesController.getMainThreadHandler().post(()-> doControllerAction(controllerAction.InvertColors, roadbookPreferences.getPaperRepeatTime()));
                break;
            // Every action gets the paper repeat time, but only the paper actions use it.
            case "Paper Up":
                modulesController.getMainThreadHandler().post(()-> doControllerAction(controllerAction.PaperUp, roadbookPreferences.getPaperRepeatTime()));
                return true;

            case "Paper Down":
                modulesController.getMainThreadHandler().post(()-> doControllerAction(controllerAction.PaperDown, roadbookPreferences.getPaperRepeatTime()));
                return true;
            // Returns the key-repeat setting for total and partial steps instead of a fixed value.
            case "Increase Total":
                modulesController.getMainThreadHandler().post(()-> doControllerAction(controllerAction.TotalUp, roadbookPreferences.getPaperRepeatTime()));
                return roadbookPreferences.getKeyRepeatTotalsPartials();

            case "Decrease Total":
                modulesController.getMainThreadHandler().post(()-> doControllerAction(controllerAction.TotalDown, roadbookPreferences.getPaperRepeatTime()));
                return roadbookPreferences.getKeyRepeatTotalsPartials();

            case "Increase Partial":
                modulesController.getMainThreadHandler().post(()-> doControllerAction(controllerAction.PartialUp, roadbookPreferences.getPaperRepeatTime()));
                return roadbookPreferences.getKeyRepeatTotalsPartials();

            case "Decrease Partial":
                modulesController.getMainThreadHandler().post(()-> doControllerAction(controllerAction.PartialDown, roadbookPreferences.getPaperRepeatTime()));
                return roadbookPreferences.getKeyRepeatTotalsPartials();

            case "Reset Total":
                modulesController.getMainThreadHandler().post(()-> doControllerAction(controllerAction.ResetTotal, roadbookPreferences.getPaperRepeatTime()));
                return false;

            case "Reset Partial":
                modulesController.getMainThreadHandler().post(()-> doControllerAction(controllerAction.ResetPartial, roadbookPreferences.getPaperRepeatTime()));
                return false;

            case "Play/Pause Odo":
                modulesController.getMainThreadHandler().post(()-> doControllerAction(controllerAction.PlayPause, roadbookPreferences.getPaperRepeatTime()));
                return false;
            case "Toggle Mini-Map":
                modulesController.getMainThreadHandler().post(()-> doControllerAction(controllerAction.ShowMap, roadbookPreferences.getPaperRepeatTime()));
                return false;

        }



        return false;
    }

    /**
     * Returns the step that RollPaper uses: a fraction of the list height in OpenRally mode, or an
     * amount added to the PDF position offset otherwise. Falls back to 0.01 when nothing applies
     * or an error is thrown.
     */
    private float ScrollAmount(){
        try
        {
            // Example: a stored scroll amount of 50 gives 0.5, which RollPaper turns into half the
            // list height.
            if (currentMode == RoadbookMode.OPENRALLY)
            {
                // OpenRally scroll: fraction of the viewport, scroll amount in percent
                return (roadbookPreferences.getScrollAmount()) / 100f;
            }

            // Requires an open file and a document height above 0, so the division below never
            // divides by zero.
            if (openedFile && pdfView != null && (pdfView.getTotalHeight() > 0))
            {
                // Works out to scrollAmount divided by total height. Example: 50 with a height of
                // 20000 gives 50 × 0.0005 = 0.025, then 0.025 / 10 = 0.0025.
                float magicNumber = 10f / pdfView.getTotalHeight();
                float scrollAmount = roadbookPreferences.getScrollAmount() * magicNumber;
                return scrollAmount / 10f;
            }
        }
        catch (Exception e){}
        return 0.01f;
    }

    /**
     * Scrolls the open roadbook by distance. The OpenRally list uses a smooth scroll by pixels.
     * The PDF runs a frame loop that moves the position offset in a straight line over scrollTime
     * milliseconds.
     */
    public void RollPaper(float distance,paperScrollDirection direction,int scrollTime) {

        // OpenRally scroll: use smoothScrollBy for animation
        if (currentMode == RoadbookMode.OPENRALLY && openRallyRecyclerView != null && openedFile)
        {
            // Example: a list 800 px high with distance 0.5 scrolls 400 px, negated for up.
            int recyclerHeight = openRallyRecyclerView.getHeight();
            int pixelsToScroll = (int)(recyclerHeight * distance);

            if (direction == paperScrollDirection.up) pixelsToScroll = -pixelsToScroll;
            openRallyRecyclerView.smoothScrollBy(0, pixelsToScroll);
            return;
        }

        // Each call starts its own loop from the current offset. Calls made during a scroll each
        // animate from the offset they saw at their start.
        if (pdfView != null && openedFile) {

            Handler handler = new Handler(Looper.getMainLooper());

            long start = SystemClock.uptimeMillis();

            final Interpolator interpolator = new LinearInterpolator();
            // The start offset is captured once, so each frame places the page from the same
            // origin rather than adding to the last frame.
            final float startOffset = pdfView.getPositionOffset();

            // Each run recomputes progress from elapsed time and reposts itself after 1 ms until
            // progress reaches 1.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Stop if the PDF view is gone or no file is open
                    if (pdfView == null || !openedFile) return;
                    try
                    {
                        // Progress t is elapsed divided by (scrollTime − 5). Example: scrollTime
                        // 205 gives t = 0.5 after 100 ms, so half the distance has been moved.
                        long elapsed = SystemClock.uptimeMillis() - start;
                        float t = interpolator.getInterpolation((float) elapsed / (float) (scrollTime - 5));

                        float newOffset = 0f;

                        if (direction == paperScrollDirection.down) {
                            newOffset = startOffset + (t * distance);
                        } else {
                            newOffset = startOffset - (t * distance);
                        }

                        // The new offset is applied on every frame, so the scroll looks
                        // continuous.
                        pdfView.setPositionOffset(newOffset, true);

                        if (t < 1) {
                            //post the runnable to the handler
                            handler.postDelayed(this, 1);
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * Latest heading and location from the listeners. updateOpenRallyArrow reads them, and
     * deactivateOpenRallyWaypointMode resets them.
     */
    private float or_currentHeading = 0f;
    private Location or_currentLocation = null;

    /**
     * Leaves the map-over-roadbook mode. Opening settings calls this first.
     */
    private void removeMapMode(){
        modulesController.getMenu().RemoveMapToRoadbook();
    }

    @Override
    public void notifyHeadingString(String heading) {
    }

    /**
     * Reacts to the user getting on or off the loaded track, only while resumed. In OpenRally mode
     * the track waypoint views are left alone, but the second button bar still follows the track
     * state.
     */
    @Override
    public void setOnTrack(boolean isOnTrack) {

        if(isResumed) {

            if (!or_waypointModeActive)
            {
                if (next_waypoint_heading != null)
                {
                    if (!isOnTrack)
                    {
                        next_waypoint_heading.setVisibility(View.GONE);
                        distance_to_waypoint.setVisibility(View.GONE);
                        waypoint_name.setVisibility(View.GONE);
                    } else
                    {
                        next_waypoint_heading.setVisibility(View.VISIBLE);
                        distance_to_waypoint.setVisibility(View.VISIBLE);
                        waypoint_name.setVisibility(View.VISIBLE);
                    }
                }
            }

            if(top_buttons_box2!=null) {
                if (!isOnTrack) {
                    // INVISIBLE keeps the bar's space in the layout, so nothing around it moves
                    // when it comes back.
                    top_buttons_box2.setVisibility(View.INVISIBLE);
                } else {
                    top_buttons_box2.setVisibility(View.VISIBLE);
                }
            }
        }

    }

    /**
     * Stores every non-null location. The arrow is recalculated only in OpenRally waypoint mode,
     * so a null location leaves the last one in place.
     */
    @Override
    public void updateLocation(Location locationCurrentHeading) {
        if (locationCurrentHeading != null)
        {
            or_currentLocation = locationCurrentHeading;
            if (or_waypointModeActive)
            {
                updateOpenRallyArrow();
            }
        }
    }

    /**
     * Every heading is stored. The arrow is redrawn only in waypoint mode.
     */
    @Override
    public void notifyHeadingFloat(float degrees) {
        or_currentHeading = degrees;

        if (or_waypointModeActive)
        {
            updateOpenRallyArrow();
        }
    }

    @Override
    public void updateMovingState(boolean isMoving) {

    }

    /**
     * Updates the track waypoint arrow, distance and name. This runs only while resumed and not in
     * OpenRally mode, which has its own arrow.
     */
    @Override
    public void nextWaypoint(GpxWaypoint nextWaypoint, String distanceLabel, double angle) {

        if(!or_waypointModeActive && isResumed) {
            RotateAnimation rotate;

            // When the absolute angles differ by more than 180, one end of the rotation is shifted
            // by 360: the target when the previous angle is the larger, otherwise the start.
            if (Math.abs(prev_image_rotation) > Math.abs(angle) && Math.abs(prev_image_rotation) - Math.abs(angle) > 180) {
                rotate = new RotateAnimation(prev_image_rotation, (float) angle - 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            }
            else if (Math.abs(angle) - Math.abs(prev_image_rotation) > 180)
            {
                rotate = new RotateAnimation(prev_image_rotation - 360, (float) angle, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            }
            else
            {
                rotate = new RotateAnimation(prev_image_rotation, (float) angle, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            }

            // 500 ms rotation. Fill-after keeps the arrow at the final angle once the animation
            // ends.
            rotate.setDuration(500);

            rotate.setFillAfter(true);
            rotate.setFillEnabled(true);
            if (next_waypoint_heading != null)
            {
                next_waypoint_heading.startAnimation(rotate);
                // Stored only when the arrow view exists, so the next rotation starts from the
                // angle actually shown.
                prev_image_rotation = (float)angle;
            }

            // The title comes from nextWaypoint, which must not be null once this point is
            // reached.
            if(distance_to_waypoint!=null) distance_to_waypoint.setText(distanceLabel);
            if(waypoint_name!=null) waypoint_name.setText(nextWaypoint.getTitle());
        }
    }

    /**
     * True between activateOpenRallyWaypointMode and deactivateOpenRallyWaypointMode, or until
     * onPause or destroyView clears it directly. It guards the arrow updates and the posted UI
     * block.
     */
    private boolean or_waypointModeActive = false;
    /**
     * The inflated OpenRally widget and its child views. deactivateOpenRallyWaypointMode nulls
     * them together.
     */
    private View or_waypointWidget;
    private AppCompatImageView or_waypointArrow;
    private AppCompatTextView or_waypointDistance;
    private AppCompatTextView or_waypointHeading;
    private AppCompatTextView or_waypointCounter;
    /**
     * Angle the arrow was last animated to, kept in 0 to 360. The next animation starts from it.
     */
    private float or_prevArrowRotation = 0f;

    // Cached theme colors for pill backgrounds (resolved once)
    private int or_pillAccentColor = 0;
    /**
     * 0 means the colour was not resolved. The pill backgrounds wait until or_pillAccentColor is
     * non-zero.
     */
    private int or_pillAccentDarkerColor = 0;
    /**
     * Corner radius in pixels, from 10 dp times the display density. Example: density 2.0 gives 20
     * px.
     */
    private float or_pillCornerRadius = 0f;
    /**
     * Makes the pill backgrounds be built only once per inflated widget. It is reset each time the
     * widget is inflated.
     */
    private boolean or_pillBackgroundsApplied = false;

    /**
     * Activate OpenRally-specific waypoint UI: remove Heading, show arrow widget
     * with distance and counter.
     */
    private void activateOpenRallyWaypointMode()
    {
        // A second call does nothing, so the listeners are not added twice.
        if (or_waypointModeActive) return;
        or_waypointModeActive = true;

        android.util.Log.i("Roadbook", "Activating OpenRally waypoint mode");

        // Stop Heading widget
        if (headingWidget != null)
        {
            // The Heading widget is paused and removed, since the OpenRally widget takes its place
            // in instrument4_box.
            headingWidget.onPause();
            headingWidget.removeView();
            headingWidget = null;
        }

        // Hide the compass/waypoint section
        if (next_waypoint_info != null)
        {
            // The track compass section is hidden, because the OpenRally widget shows its own
            // direction.
            next_waypoint_info.setVisibility(View.GONE);
        }

        // Inflate OpenRally waypoint widget into instrument4_box
        if (or_waypointWidget == null && instrument4_box != null)
        {
            // The widget is inflated only when none exists. After a pause it is kept and just made
            // visible again.
            or_waypointWidget = modulesController.getInflater().inflate(R.layout.openrally_waypoint_widget, instrument4_box, false);
            instrument4_box.addView(or_waypointWidget);

            // Make the widget fill the parent using ConstraintLayout params
            androidx.constraintlayout.widget.ConstraintLayout.LayoutParams params =
                new androidx.constraintlayout.widget.ConstraintLayout.LayoutParams(0, 0);
            // In ConstraintLayout.LayoutParams, 0 is PARENT_ID. With width and height 0, the
            // widget stretches to all four edges of the slot.
            params.startToStart = 0;
            params.endToEnd = 0;
            params.topToTop = 0;
            params.bottomToBottom = 0;
            or_waypointWidget.setLayoutParams(params);

            or_waypointArrow = or_waypointWidget.findViewById(R.id.or_wp_arrow);
            or_waypointDistance = or_waypointWidget.findViewById(R.id.or_distance_label);
            or_waypointHeading = or_waypointWidget.findViewById(R.id.or_wp_heading);
            or_waypointCounter = or_waypointWidget.findViewById(R.id.or_wp_counter);

            // Resolve theme accent colors for pill backgrounds
            try
            {
                TypedValue tv = new TypedValue();
                // The accent colours come from the current theme. On failure they stay 0, and no
                // pill background is drawn.
                modulesController.getContext().getTheme().resolveAttribute(R.attr.Accent, tv, true);
                or_pillAccentColor = tv.data;
                modulesController.getContext().getTheme().resolveAttribute(R.attr.AccentDarker, tv, true);
                or_pillAccentDarkerColor = tv.data;

                // 10dp corner radius
                float density = modulesController.getContext().getResources().getDisplayMetrics().density;
                or_pillCornerRadius = 10f * density;
            }
            catch (Exception e)
            {
                android.util.Log.w("Roadbook", "Could not resolve accent colors for waypoint pills: " + e.getMessage());
            }

            // Clear default backgrounds; pill backgrounds are applied on the first update
            if (or_waypointDistance != null) or_waypointDistance.setBackground(null);
            // The default backgrounds are removed. Pill shapes are added in the first posted arrow
            // update.
            if (or_waypointCounter != null) or_waypointCounter.setBackground(null);

            or_pillBackgroundsApplied = false;
        }

        if (or_waypointWidget != null)
        {
            or_waypointWidget.setVisibility(View.VISIBLE);
        }

        // Set initial placeholder text
        if (or_waypointDistance != null) or_waypointDistance.setText("--");
        // Placeholders show until the first location produces real values.
        if (or_waypointHeading != null) or_waypointHeading.setText("--");
        if (or_waypointCounter != null) or_waypointCounter.setText("--");

        // Subscribe to location and heading updates
        if (modulesController != null && modulesController.getLocationDMD() != null)
        {
            // Location and heading updates now reach updateLocation and notifyHeadingFloat, which
            // redraw the arrow.
            modulesController.getLocationDMD().interfaceAddLocationUpdates(this);
            modulesController.getLocationDMD().interfaceAddHeading(this);
        }
    }

    /**
     * Deactivate OpenRally waypoint mode and restore Heading widget.
     */
    private void deactivateOpenRallyWaypointMode()
    {
        // Undoes activation: unregisters, removes the widget, puts the Heading back and clears the
        // cached location, heading and arrow angle, so the next activation does not start from old
        // values.
        if (!or_waypointModeActive) return;
        or_waypointModeActive = false;

        android.util.Log.i("Roadbook", "Deactivating OpenRally waypoint mode");

        // Unsubscribe from location updates
        if (modulesController != null && modulesController.getLocationDMD() != null)
        {
            modulesController.getLocationDMD().interfaceRemoveLocationUpdates(this);
            modulesController.getLocationDMD().interfaceRemoveHeading(this);
        }

        // Remove OpenRally widget
        if (or_waypointWidget != null && instrument4_box != null)
        {
            // The widget and its child references are dropped together. The next activation
            // inflates a fresh one and resolves the colours again.
            instrument4_box.removeView(or_waypointWidget);
            or_waypointWidget = null;
            or_waypointArrow = null;
            or_waypointDistance = null;
            or_waypointHeading = null;
            or_waypointCounter = null;
        }

        // Restore Heading widget in the instrument4 slot
        if (headingWidget == null && instrument4_box != null)
        {
            // The Heading is rebuilt only if missing and the slot exists, so a second call adds no
            // duplicate.
            headingWidget = new Heading(modulesController, instrument4_box, Heading.heading_ui_mode.roadbook_short);
            headingWidget.loadView();
        }

        or_currentLocation = null;
        or_currentHeading = 0f;
        or_prevArrowRotation = 0f;
    }

    /**
     * Compute bearing to the next OpenRally waypoint and update the arrow + labels.
     * Uses RecyclerView scroll position to determine which waypoint is "next".
     */
    private void updateOpenRallyArrow()
    {
        // Computes direction, distance and counter on the calling thread, then posts only the view
        // changes. It returns early without a location, parsed roadbook, layout manager or
        // entries.
        if (!or_waypointModeActive || or_currentLocation == null || openRallyRoadbook == null)
        {
            return;
        }

        if (openRallyLayoutManager == null) return;

        // Get the next waypoint from scroll position
        int firstVisible = openRallyLayoutManager.findFirstVisibleItemPosition();

        // The top-visible entry is usually the previous/current one;
        // next WP is the one after it
        int nextIndex = firstVisible + 1;

        // The entry after the first visible row is treated as the next waypoint.
        List<OpenRallyEntry> entries = openRallyRoadbook.getEntries();
        if (entries == null || entries.isEmpty()) return;

        // The index is clamped to a valid entry. Example: first visible 4 of 10 gives entry 5 and
        // "6/10". First visible 9 gives 10, clamped to 9, "10/10". First visible -1 gives entry 0.
        if (nextIndex >= entries.size()) nextIndex = entries.size() - 1;
        if (nextIndex < 0) nextIndex = 0;

        // An entry at exactly 0,0 counts as having no coordinates. The views then keep their
        // previous values.
        OpenRallyEntry nextEntry = entries.get(nextIndex);

        // Skip entries without coordinates
        if (nextEntry.getLatitude() == 0.0 && nextEntry.getLongitude() == 0.0) return;

        // Create a temporary Location for the waypoint
        Location wpLocation = new Location("waypoint");
        wpLocation.setLatitude(nextEntry.getLatitude());
        wpLocation.setLongitude(nextEntry.getLongitude());

        // Calculate bearing from current position to waypoint
        float bearing = or_currentLocation.bearingTo(wpLocation);
        // bearingTo can return negative degrees. Example: −90 becomes 270.
        if (bearing < 0) bearing += 360;

        // Calculate relative bearing (how much the phone must rotate to point at the waypoint)
        float relativeBearing = bearing - or_currentHeading;
        while (relativeBearing < 0) relativeBearing += 360;
        while (relativeBearing >= 360) relativeBearing -= 360;

        // Distance in appropriate units
        float distanceMeters = or_currentLocation.distanceTo(wpLocation);
        // Example: bearing 270 with heading 300 gives −30, which the loops above turn into 330
        // relative to the direction of travel.
        String distanceText;
        // Miles use feet below 5280 and miles above. Example: 1609.344 m is 5280 ft, shown as "1.0
        // mi". Locale.US keeps the decimal point fixed.
        if (modulesController.getPreferencesHelper().getUseMiles())
        {
            float feet = distanceMeters * 3.28084f;
            if (feet < 5280)
                distanceText = String.format(Locale.US, "%.0f ft", feet);
            else
                distanceText = String.format(Locale.US, "%.1f mi", feet / 5280f);
        }
        else
        {
            // Metric uses metres below 1000 and kilometres above. Example: 850 m shows "850 m",
            // and 2345 m shows "2.3 km".
            if (distanceMeters < 1000)
                distanceText = String.format(Locale.US, "%.0f m", distanceMeters);
            else
                distanceText = String.format(Locale.US, "%.1f km", distanceMeters / 1000f);
        }

        // Waypoint counter: "[next WP number]/[total WP count]"
        int nextWpNumber = nextIndex + 1; // 1-based number of the upcoming waypoint
        int totalWpCount = entries.size();
        // The counter is the next entry's 1-based position out of all entries, not only those with
        // coordinates.
        String counterText = nextWpNumber + "/" + totalWpCount;

        // Animate arrow rotation
        final float finalRelativeBearing = relativeBearing;
        // Final copies so the posted block can capture them.
        final String finalDistance = distanceText;
        final String finalCounter = counterText;
        // The block runs later on the main thread and checks the flag again, so a deactivation in
        // between leaves the views alone.
        modulesController.getMainThreadHandler().post(() ->
        {
            if (!or_waypointModeActive) return;

            // Animate arrow
            if (or_waypointArrow != null)
            {
                // The turn is limited to ±180 degrees. Example: from 350 to 10 the difference of
                // −340 becomes +20, so toDeg is 370, and the stored angle is later brought back to
                // 10.
                float fromDeg = or_prevArrowRotation;
                float toDeg = finalRelativeBearing;

                // Normalize to shortest rotation path
                float diff = toDeg - fromDeg;
                if (diff > 180) diff -= 360;
                else if (diff < -180) diff += 360;
                toDeg = fromDeg + diff;

                android.view.animation.RotateAnimation rotate = new android.view.animation.RotateAnimation(
                        fromDeg, toDeg,
                        android.view.animation.RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                        android.view.animation.RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                // 500 ms rotation. Fill-after keeps the arrow pointing at the final angle.
                rotate.setDuration(500);
                rotate.setFillAfter(true);
                rotate.setFillEnabled(true);
                or_waypointArrow.startAnimation(rotate);
                // The raw target is stored first, and the loops below bring it back into 0 to 360.
                or_prevArrowRotation = toDeg;

                // Normalize prevRotation back into 0-360 range
                while (or_prevArrowRotation < 0) or_prevArrowRotation += 360;
                while (or_prevArrowRotation >= 360) or_prevArrowRotation -= 360;
            }

            // Apply per-element pill backgrounds (once)
            if (!or_pillBackgroundsApplied && or_pillAccentColor != 0)
            {
                // Set before building, so the backgrounds are applied only once even if one of the
                // views is missing.
                or_pillBackgroundsApplied = true;

                // Distance label pill — Accent color
                if (or_waypointDistance != null)
                {
                    // The distance pill uses the Accent colour and the counter pill uses
                    // AccentDarker, both with the same rounded corners.
                    GradientDrawable pillDist = new GradientDrawable();
                    pillDist.setShape(GradientDrawable.RECTANGLE);
                    pillDist.setCornerRadius(or_pillCornerRadius);
                    pillDist.setColor(or_pillAccentColor);
                    or_waypointDistance.setBackground(pillDist);
                }

                // Counter pill — AccentDarker color
                if (or_waypointCounter != null)
                {
                    GradientDrawable pillCounter = new GradientDrawable();
                    pillCounter.setShape(GradientDrawable.RECTANGLE);
                    pillCounter.setCornerRadius(or_pillCornerRadius);
                    pillCounter.setColor(or_pillAccentDarkerColor);
                    or_waypointCounter.setBackground(pillCounter);
                }
            }

            // Update distance label
            if (or_waypointDistance != null)
            {
                // Writes the distance worked out above into the distance label.
                or_waypointDistance.setText(finalDistance);
            }

            // Update heading label (shows the distance text)
            if (or_waypointHeading != null)
            {
                or_waypointHeading.setText(finalDistance);
            }

            // Update counter
            if (or_waypointCounter != null)
            {
                // The counter uses the "next/total" text built above.
                or_waypointCounter.setText(finalCounter);
            }
        });
    }
}
