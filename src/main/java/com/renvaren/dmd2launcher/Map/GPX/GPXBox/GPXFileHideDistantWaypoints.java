/*
 * Shows a sliding panel that hides the waypoints of a GPX file lying farther than 1, 5 or 10 units
 * from every point of the file's enabled tracks. OpenHideDistantWaypoint inflates the layout into
 * the given parent and wires the buttons. It also stores the file and the waypoint flag, which
 * Back and the BACK key later hand to the interface's ViewGPXAdvanced. Each distance button plays
 * a press animation and, 200 ms later, calls HideWaypoints. HideWaypoints hides the buttons, scans
 * on a worker thread and posts the result back to the main thread. Controller turns key names into
 * focus moves and clicks, and does nothing until the panel has been opened.
 */
package com.renvaren.dmd2launcher.Map.GPX.GPXBox;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2launcher.Global.Classes.Controller.ControllerHelperInstance;
import com.renvaren.dmd2launcher.Global.Classes.PreferencesInstance;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.renvaren.dmd2launcher.MainActivity;
import com.renvaren.dmd2launcher.Map.GPX.GPXBox.Interfaces.iGPXBOX;
import com.renvaren.dmd2launcher.Map.GPX.GPXDataClasses.GPXFile;
import com.renvaren.dmd2launcher.Map.GPX.Tools.GPXTools;
import com.renvaren.dmd2launcher.R;

public class GPXFileHideDistantWaypoints {


    /**
     * Null until OpenHideDistantWaypoint runs. Controller treats null as "panel not open", and
     * Close hands this view to CloseMe for removal.
     */
    View InflatedView=null;


    ConstraintLayout back_button;
    ConstraintLayout GPXHideDistant;
    TextView GPXHideDistantContent_desc;

    ConstraintLayout onekm_button;
    ConstraintLayout fivekm_button;
    ConstraintLayout tenkm_waypoints_button;



    TextView progress_result;
    TextView back_button_text;
    TextView onekm_text;
    TextView fivekm_button_text;
    TextView tenkm_button_text;

    /**
     * Received on open and passed back unchanged to ViewGPXAdvanced when returning.
     */
    boolean ShowWaypoints =false;

    private final iGPXBOX SendDataInterface;
    /**
     * Kept on open because the BACK/ZOOMOUT key path in Controller has no file argument of its
     * own.
     */
    GPXFile backgpxfile;
    public GPXFileHideDistantWaypoints( iGPXBOX SendDataInterface){
        this.SendDataInterface=SendDataInterface;
    }

    /**
     * The panel slides out over 300 ms, and the view is removed 20 ms after that, so it stays
     * attached while animating. Passing true also re-enables the controller's bottom menu; Back
     * passes false and leaves it as is.
     */
    public void Close(boolean ControllerSet){

        if (ControllerSet) {
            ControllerHelperInstance.getInstance().DisableBottomMenu(false);
        }
        YoYo.with(Techniques.SlideOutLeft).duration(300).repeat(0).playOn(GPXHideDistant);
        Handler backHandler2 = new Handler(Looper.getMainLooper());
        backHandler2.postDelayed(() -> SendDataInterface.CloseMe(InflatedView), 300+ 20);
    }
    /**
     * Uses the same 320 ms delay as Close, whose removal callback was posted just before, so the
     * advanced view for the file opens as this panel is taken away.
     */
    private void Back(GPXFile gpxfile){
        Close(false);
        Handler backHandler2 = new Handler(Looper.getMainLooper());
        backHandler2.postDelayed(() -> SendDataInterface.ViewGPXAdvanced(gpxfile, ShowWaypoints), 300+ 20);
    }

    /**
     * The layout is inflated with attachToRoot false and then added explicitly, so InflatedView is
     * the panel's own root and not the parent.
     */
    public void OpenHideDistantWaypoint(Activity activity, ViewGroup view, GPXFile gpxFile, boolean showWaypoints) {
        ShowWaypoints=showWaypoints;
        backgpxfile=gpxFile;
        InflatedView = activity.getLayoutInflater().inflate(R.layout.map_box_gpxfile_hide_distwaypoints,view,false);
        view.addView(InflatedView);
        GPXHideDistant = InflatedView.findViewById(R.id.GPXHideDistant);

        back_button = InflatedView.findViewById(R.id.back_button);
        GPXHideDistantContent_desc = InflatedView.findViewById(R.id.GPXHideDistantContent_desc);
        progress_result = InflatedView.findViewById(R.id.progress_result);

        back_button_text = InflatedView.findViewById(R.id.back_button_text);

        onekm_text = InflatedView.findViewById(R.id.onekm_text);
        fivekm_button_text = InflatedView.findViewById(R.id.fivekm_button_text);
        tenkm_button_text = InflatedView.findViewById(R.id.tenkm_button_text);

        onekm_button = InflatedView.findViewById(R.id.onekm_button);
        fivekm_button = InflatedView.findViewById(R.id.fivekm_button);
        tenkm_waypoints_button = InflatedView.findViewById(R.id.tenkm_waypoints_button);



        // Each button zooms out for 100 ms and back in after a 100 ms delay. The action is posted
        // at 200 ms, once both animations have finished. This button passes 1 as the distance.
        onekm_button.setOnClickListener((view1) -> {
            YoYo.with(Techniques.ZoomOut).duration(100).repeat(0).playOn(onekm_button);
            YoYo.with(Techniques.ZoomIn).duration(100).delay(100).repeat(0).playOn(onekm_button);
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> HideWaypoints(activity, gpxFile, 1), 100*2);
        });

        fivekm_button.setOnClickListener((view1) -> {
            YoYo.with(Techniques.ZoomOut).duration(100).repeat(0).playOn(fivekm_button);
            YoYo.with(Techniques.ZoomIn).duration(100).delay(100).repeat(0).playOn(fivekm_button);
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> HideWaypoints(activity, gpxFile, 5), 100*2);
        });

        tenkm_waypoints_button.setOnClickListener((view1) -> {
            YoYo.with(Techniques.ZoomOut).duration(100).repeat(0).playOn(tenkm_waypoints_button);
            YoYo.with(Techniques.ZoomIn).duration(100).delay(100).repeat(0).playOn(tenkm_waypoints_button);
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> HideWaypoints(activity, gpxFile, 10), 100*2);
        });



        back_button.setOnClickListener((view1) -> {
            YoYo.with(Techniques.ZoomOut).duration(100).repeat(0).playOn(back_button);
            YoYo.with(Techniques.ZoomIn).duration(100).delay(100).repeat(0).playOn(back_button);
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> Back(gpxFile), 100*2);
        });

        // With the "mph" preference set, the labels read in miles. HideWaypoints checks the same
        // preference, so the 1/5/10 it receives is taken in the unit shown.
        SharedPreferences prefs = PreferencesInstance.getInstance().getPreferences(activity);
        boolean mph = prefs.getBoolean("mph", false);
        if (mph) {
            onekm_text.setText("1 Mi");
            fivekm_button_text.setText("5 Mi");
            tenkm_button_text.setText("10 Mi");
        }

        YoYo.with(Techniques.SlideInLeft)
                .duration(300)
                .repeat(0)
                .playOn(GPXHideDistant);
        GPXHideDistant.setVisibility(View.VISIBLE);
    // With isCarpeOn set, focus starts on the back button so that Controller key handling has a
    // focused view to move from.
    if (MainActivity.isCarpeOn) {
        back_button.requestFocus();
    }

    }

    /**
     * All four buttons are made invisible before the scan, so no second scan and no back action
     * can start while the worker thread runs. They are never made visible again here, except the
     * back button.
     */
    private void HideWaypoints(Context context, GPXFile gpxFile, int distanceInKilometers){
        onekm_button.setVisibility(View.INVISIBLE);
        fivekm_button.setVisibility(View.INVISIBLE);
        tenkm_waypoints_button.setVisibility(View.INVISIBLE);

        back_button.setVisibility(View.INVISIBLE);

        progress_result.setVisibility(View.VISIBLE);
        GPXHideDistantContent_desc.setVisibility(View.INVISIBLE);

        progress_result.setText(context.getResources().getString(R.string.processing_cleaning_waypoints));
        // In miles mode the value is scaled by 1.609344; for example, the 5 button becomes a
        // threshold of 8.04672 for GPXTools.Distance.
        double distance = distanceInKilometers;

        SharedPreferences prefs = PreferencesInstance.getInstance().getPreferences(context);
        boolean mph = prefs.getBoolean("mph", false);
        if (mph) {
            // The selected value is in miles; convert to kilometres
            distance= distance*1.609344;
        }
        // An effectively final copy is needed because the worker lambda captures it.
        final double finalDistance = distance;


        Handler mainHandler = new Handler(Looper.getMainLooper());

        // Each waypoint not already in HiddenWayPoints is kept if any point of a track whose state
        // is true lies closer than finalDistance. Otherwise it is hidden and counted, and this
        // includes the case where no track is enabled. Example: with 3 visible waypoints and one
        // enabled track, if only waypoint 0 is near a track point, waypoints 1 and 2 are hidden
        // and count ends at 2.
        Thread thread = new Thread(() -> {
            int count = 0;
            for(int iwp=0;iwp<gpxFile.WayPoints.size();iwp++) {
                // Skipping waypoints that are already hidden means a later run with a larger
                // radius neither hides nor counts them again.
                if (!gpxFile.HiddenWayPoints.contains(gpxFile.WayPoints.get(iwp))) {
                    boolean found = false;
                    for (int itrack = 0; itrack < gpxFile.GPXTracks.size(); itrack++) {
                        if (gpxFile.GPXTracks.get(itrack).state) {
                            for (int ip = 0; ip < gpxFile.GPXTracks.get(itrack).pathLayer.getPoints().size(); ip++) {
                                double CurDistance = GPXTools.Distance(gpxFile.WayPoints.get(iwp).getLatitude(), gpxFile.WayPoints.get(iwp).getLongitude(), gpxFile.GPXTracks.get(itrack).pathLayer.getPoints().get(ip).getLatitude(), gpxFile.GPXTracks.get(itrack).pathLayer.getPoints().get(ip).getLongitude());
                                // The test is strictly less than, so a track point exactly at the
                                // threshold does not keep the waypoint.
                                if (CurDistance < finalDistance) {
                                    found = true;
                                    break;
                                }
                            }
                            // Once one track has a near point, the remaining tracks are not
                            // examined.
                            if (found) {
                                break;
                            }
                        }
                    }
                    if (!found) {
                        count++;
                        // The waypoint is hidden by index, and the object is then recorded in
                        // HiddenWayPoints; the contains check above reads that list on later runs.
                        gpxFile.HideWaypoint(context, iwp);
                        gpxFile.HiddenWayPoints.add(gpxFile.WayPoints.get(iwp));
                    }
                }

            }
            final int finalCount = count;



            // View changes are posted back to the main looper because the scan runs on a worker
            // thread.
            mainHandler.post(() -> {
                YoYo.with(Techniques.ZoomIn)
                        .duration(250)
                        .repeat(0)
                        .playOn(back_button);
                back_button.setVisibility(View.VISIBLE);

                // A non-zero count is shown in green, with the number between two string
                // resources; zero gives a red "none hidden" message.
                if (finalCount>0){
                    progress_result.setTextColor(Color.GREEN);
                    String resultMessage = context.getResources().getString(R.string.found_and_hidden_waypoint_a)+" "+finalCount+" "+context.getResources().getString(R.string.found_and_hidden_waypoint_b);
                    progress_result.setText(resultMessage);
                } else {
                    progress_result.setTextColor(Color.RED);
                    progress_result.setText(context.getResources().getString(R.string.no_waypoint_was_hidden));
                }
                back_button_text.setText(context.getResources().getString(R.string.back));
                YoYo.with(Techniques.Pulse)
                        .duration(200)
                        .repeat(0)
                        .playOn(progress_result);
                // Focus moves 500 ms later, after the 250 ms ZoomIn on the back button has
                // finished.
                Handler focusHandler = new Handler(Looper.getMainLooper());
                focusHandler.postDelayed(() -> {
                    back_button.requestFocus();
                }, 500);
            });
        });
        thread.start();
    }



    /**
     * Does nothing before the panel is opened. After a scan the distance buttons stay invisible,
     * so UP, LEFT, RIGHT and their ENTER branches no longer act, and only the back button remains
     * reachable.
     */
    public void Controller(String Key) {
        if (InflatedView!=null){
            switch (Key) {
                case "UP": {
                    if (onekm_button.getVisibility()==View.VISIBLE) {
                        onekm_button.requestFocus();
                    }
                    break;
                }
                case "DOWN": {
                    if (back_button.getVisibility()==View.VISIBLE) {
                        back_button.requestFocus();
                    }
                    break;
                }
                // While the back button is visible, BACK and ZOOMOUT both return to the advanced
                // view of the file stored when the panel opened.
                case "BACK":case "ZOOMOUT": {
                    if (back_button.getVisibility()==View.VISIBLE) {
                        Back(backgpxfile);
                    }
                    break;
                }

                // Each visible button is checked in turn, and only the one holding focus is
                // clicked; this runs the same animated listener as a touch would.
                case "ENTER": {
                    if (onekm_button.getVisibility()==View.VISIBLE) {
                        if (onekm_button.isFocused()) {
                            onekm_button.callOnClick();
                        }
                    }
                    if (fivekm_button.getVisibility()==View.VISIBLE) {
                        if (fivekm_button.isFocused()) {
                            fivekm_button.callOnClick();
                        }
                    }
                    if (tenkm_waypoints_button.getVisibility()==View.VISIBLE) {
                        if (tenkm_waypoints_button.isFocused()) {
                            tenkm_waypoints_button.callOnClick();
                        }
                    }
                    if (back_button.getVisibility()==View.VISIBLE) {
                        if (back_button.isFocused()) {
                            back_button.callOnClick();
                        }
                    }
                    break;
                }
                // LEFT and RIGHT step along the row 1 → 5 → 10. At either end, or when focus is
                // elsewhere, nothing moves.
                case "LEFT": {
                    if (fivekm_button.getVisibility()==View.VISIBLE) {
                        if (fivekm_button.isFocused()) {
                            onekm_button.requestFocus();
                            break;
                        }
                    }
                    if (tenkm_waypoints_button.getVisibility() == View.VISIBLE) {
                        if (tenkm_waypoints_button.isFocused()) {
                            fivekm_button.requestFocus();
                            break;
                        }
                    }
                    break;
                }
                case "RIGHT": {
                    if (onekm_button.getVisibility()==View.VISIBLE) {
                        if (onekm_button.isFocused()) {
                            fivekm_button.requestFocus();
                            break;
                        }
                    }
                    if (fivekm_button.getVisibility()==View.VISIBLE) {
                        if (fivekm_button.isFocused()) {
                            tenkm_waypoints_button.requestFocus();
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

}
