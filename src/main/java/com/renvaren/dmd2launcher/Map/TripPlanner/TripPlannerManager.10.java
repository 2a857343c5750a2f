package com.renvaren.dmd2launcher.Map.TripPlanner;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.renvaren.dmd2launcher.Dialogs.DMDDialog;
import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogOutput;
import com.renvaren.dmd2launcher.Map.GpxManager.DataTypes.GpxFile;
import com.renvaren.dmd2launcher.Map.GpxManager.GpxRecorder.Dialogs.WaypointTypes;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.Router.core.Formatter;
import com.renvaren.dmd2launcher.Map.TripPlanner.DataTypes.Point;
import com.renvaren.dmd2launcher.Map.TripPlanner.DataTypes.RoutedPart;
import com.renvaren.dmd2launcher.Map.TripPlanner.DataTypes.Section;
import com.renvaren.dmd2launcher.Map.TripPlanner.DataTypes.WaypointTrip;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Conversions;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.oscim.core.GeoPoint;

public class TripPlannerManager {

    /**
     * Snapshot of the planner sections and waypoints used for undo/redo.
     */
    private static class TripPlannerState {
        private final List<SectionState> sections = new ArrayList<>();
        private final List<WaypointState> waypoints = new ArrayList<>();
    }

    /**
     * Holds only the points that had a location when captured. Segment i runs from point i to
     * point i + 1.
     */
    private static class SectionState {
        private String title;
        private final List<GeoPoint> points = new ArrayList<>();
        private final List<SegmentState> segments = new ArrayList<>();
    }

    /**
     * Keeps the routing mode, profile, length, time and path needed to rebuild one routed part.
     */
    private static class SegmentState {
        private final int mode;
        private final RoutedPart.routingProfiles profile;
        private final double length;
        private final int time;
        private final List<GeoPoint> pathPoints = new ArrayList<>();

        private SegmentState(int mode, RoutedPart.routingProfiles profile, double length, int time) {
            this.mode = mode;
            this.profile = profile;
            this.length = length;
            this.time = time;
        }
    }

    /**
     * location may be null when the waypoint had none when captured. Such entries are not
     * restored.
     */
    private static class WaypointState {
        private final WaypointTypes type;
        private final GeoPoint location;
        private final String title;
        private final String description;

        private WaypointState(WaypointTypes type, GeoPoint location, String title, String description) {
            this.type = type;
            this.location = location;
            this.title = title;
            this.description = description;
        }
    }



    // Undo/redo history stacks - most recent state is at the end
    private final java.util.Deque<TripPlannerState> undoStack = new java.util.ArrayDeque<>();
    private final java.util.Deque<TripPlannerState> redoStack = new java.util.ArrayDeque<>();
    /**
     * Both are true only inside restoreState. While either is set, recordUndoState does nothing.
     */
    private boolean suppressUndoRecording = false;
    private boolean restoringState = false;

    private final MapInstance mapInstance;
    private ConstraintLayout point_options_buttons;
    private ConstraintLayout waypoint_options_buttons;
    private ConstraintLayout tracks_options_buttons;
    private ConstraintLayout right_panel_button_undo;
    private ConstraintLayout right_panel_button_redo;
    private ProgressBar loading_spinner;
    private TextView time;
    private TextView length;


    private DMDDialog saveMode;
    private List<Section> sections;

    private WaypointsManager waypointsManager;
    private TripAutoPOI tripAutoPOI;
    private GpxFile editFile = null;
    /**
     * The edited file's state is saved at the start and written back if the user discards the
     * session.
     */
    private boolean editFileInitState = true;
    private boolean autoPlanningInProgress = false;
    public boolean quickMode = false;

    private DMDDialog finishRoutingDialog = null;
    private DMDDialog setTripName = null;
    public boolean isCalculating = false;
    private Section activeSection = null;
    private int waypointOptionMode = 0;
    private int pointOptionMode = 0;
    private int track_edit_mode = 0;
    private WaypointTrip selectedWaypointTrip = null;
    private Point selectedPoint = null;
    public RoutedPart selectedPart = null;
    private GeoPoint pendingPointForTapLine = null;




    // Finish the route and either close the planner or prompt the user to save it.
    private void finishRouting() {
        // Don't allow finishing a trip while routing is still running
        if (isCalculating || autoPlanningInProgress) {
            Toast.makeText(mapInstance.getContext(), "Calculating, please wait...", Toast.LENGTH_SHORT).show();
            return;
        }

        // A plan whose first section has one point or none has nothing to save, so the planner
        // just closes.
        if (sections == null || sections.isEmpty() || sections.get(0).getPoints().size() <= 1) {
            close();
            return;
        }

        // Any earlier finish dialog is closed first so that only one is ever open.
        if (finishRoutingDialog != null) {
            finishRoutingDialog.close();
            finishRoutingDialog = null;
        }

        // Quick mode goes straight to saving the planned trip
        if (quickMode) {
            finishRoutingSetName(mapInstance.getContext().getString(R.string.trip_planner_finish_dialog_choose_file_name), mapInstance.getContext().getString(R.string.trip_planner_finish_dialog_choose_file_name_planned));
            return;
        }

        // Regular trip mode asks whether the user wants to save, discard, or cancel the session
        dialogOutput myOutput = res -> {
            if (finishRoutingDialog != null) {
                finishRoutingDialog.close();
                finishRoutingDialog = null;
            }

            // Cancel matches neither branch, so the dialog closes and the session continues
            // unchanged.
            if (res.equals(mapInstance.getContext().getString(R.string.save))) {
                finishRoutingSetName(mapInstance.getContext().getString(R.string.trip_planner_finish_dialog_choose_file_name), mapInstance.getContext().getString(R.string.trip_planner_finish_dialog_choose_file_name_planned));
                return;
            } else if (res.equals(mapInstance.getContext().getString(R.string.trip_planner_finish_dialog_discard))) {
                // Restore the edited file state before leaving the planner
                if (editFile != null) {
                    // Discarding puts the edited file back into the state it had when editing
                    // began.
                    editFile.setState(editFileInitState);
                }
                close();
            }
        };

        finishRoutingDialog = mapInstance.getUiManager().getDialogManager().threeButtonDialog(
                myOutput,
                null,
                mapInstance.getContext().getResources().getString(R.string.trip_planner_finish_dialog_title),
                mapInstance.getContext().getResources().getString(R.string.trip_planner_finish_dialog_message),
                mapInstance.getContext().getResources().getString(R.string.save),
                mapInstance.getContext().getResources().getString(R.string.trip_planner_finish_dialog_discard),
                mapInstance.getContext().getResources().getString(R.string.cancel),
                AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ui_map_button_trip_planner),
                true);
    }

    /**
     * message is the dialog prompt and message2 the base of the proposed file name. Quick mode
     * writes straight to a unique name in ActiveRoute, and other plans go to Imported through a
     * naming dialog.
     */
    private void finishRoutingSetName(String message, String message2) {
        String parentFolder;

        // Quick mode saves into the active route folder, regular trips go to Imported
        if (quickMode){
             parentFolder = mapInstance.getStorageDir() + "/User/GPX/ActiveRoute/";
        }else{
             parentFolder = mapInstance.getStorageDir() + "/User/GPX/Imported/";
        }

        File dir = new File(parentFolder);
        if (!dir.exists()){
            dir.mkdirs();
        }

        // The timestamp has minute resolution, so two saves within the same minute would share a
        // base name.
        String baseName = message2 + "_" + new SimpleDateFormat("yyyy_MM_dd--HH'h'_mm'm'", Locale.getDefault()).format(new Date());
        String finalName = baseName;
        File file = new File(parentFolder + finalName + ".gpx");

        // Keep filenames unique so newly planned trips never overwrite older ones
        if (file.exists()){
            // Counting starts at 1 and is incremented before use, so the first duplicate becomes
            // baseName_02, then baseName_03, and so on.
            int count = 1;

            while (file.exists()) {
                count++;
                finalName = baseName + "_" + String.format("%02d", count);
                file = new File(parentFolder + finalName + ".gpx");
            }
        }


        if (setTripName != null) {
            setTripName.close();
            setTripName = null;
        }

        // Quick mode skips the naming dialog and writes the routed files immediately
        if (quickMode){
            generateGPXfile(file);
            return;
        }

        dialogOutput myOutput = res -> {
            if (setTripName != null) {
                setTripName.close();
                setTripName = null;
            }

            if (res.equals(mapInstance.getContext().getResources().getString(R.string.cancel))) {
                return;
            }

            // Names typed in the dialog always go to the Imported folder, since quick mode
            // returned before the dialog was shown.
            File actualFile = new File(mapInstance.getStorageDir() + "/User/GPX/Imported/" + res + ".gpx");
            // If the chosen name already exists, re-open the dialog with the already-exists message
            if (actualFile.exists()) {
                // The typed name is passed back as the base name, so the prompt reopens suggesting
                // that name plus a timestamp and, if needed, a counter.
                finishRoutingSetName(mapInstance.getContext().getString(R.string.trip_planner_finish_dialog_choose_file_name_already_exists), res);
                return;
            }

            generateGPXfile(actualFile);
        };

        setTripName = mapInstance.getUiManager().getDialogManager().inputTwoButtonDialog(myOutput, message, "", mapInstance.getContext().getResources().getString(R.string.save), mapInstance.getContext().getResources().getString(R.string.cancel), finalName,
                AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ui_map_button_trip_planner), false, true, true);

    }

    /**
     * Closes any open save mode dialog before deciding how to write the file. The planner closes
     * only after a file has been written and loaded.
     */
    private void generateGPXfile(File gpxFile) {
        
        // Generate the GPX file, either with routes or tracks depending on the routing parts
        Log.v("TripPlanner", "generateGPXfile called!");
        if (saveMode != null) {
            saveMode.close();
            saveMode = null;
        }
        // Plans whose parts all use mode 2 skip the save mode dialog and are written as tracks
        boolean allRoutes = true;
        if (sections != null) {
            for (Section section : sections) {
                for (RoutedPart routedPart : section.getRoutedParts()) {
                    if (routedPart.getMode() != 2) {
                        allRoutes = false;
                        break;
                    }
                }
                if (!allRoutes) {
                    break;
                }
            }
        }

        boolean success = false;

        // If writing the track file fails, nothing else happens here and the planner stays open.
        if (allRoutes && !quickMode) {
            success = GpxGenerator.generateFileTracks(gpxFile, sections, getWaypointsManager().getWaypoints());
            if (success) {
                mapInstance.getGpxManager().loadGpx(gpxFile, GpxFile.gpxType.userFile, true, true);
                close();
                return;
            }
        } else {
            if (quickMode){
                success = GpxGenerator.generateFileRoutes(gpxFile, sections, getWaypointsManager().getWaypoints(), false, this);


                if (success) {
                    // In quick mode the previously active route is unloaded first. The new file
                    // then becomes both the active route and the locked progress file.
                    String activeRouteFileName = mapInstance.getPreferencesManagerMap().getActiveGoRoute();
                    if (!activeRouteFileName.isEmpty()) {
                        mapInstance.getGpxManager().deleteGpxByFileName(activeRouteFileName);
                    }
                    mapInstance.getGpxManager().loadGpx(gpxFile, GpxFile.gpxType.userFile, true, true);

                    mapInstance.getPreferencesManagerMap().setActiveGoRoute(gpxFile.getAbsolutePath());
                    mapInstance.getPreferencesManagerMap().setLockedProgressGPXfile(gpxFile.getAbsolutePath());
                    // The indicator is posted to the main thread handler rather than shown
                    // directly from this call.
                    mapInstance.getMainThreadHandler().post(()-> {
                        mapInstance.getUiManager().showGoRouteIndicator();
                    });
                    close();
                }
                // Returns whether or not writing succeeded. On failure the planner stays open and
                // no save mode dialog is offered.
                return;
            }



            // Otherwise let the user choose between saving routes or a track
            dialogOutput myOutput = res -> {
                if (saveMode != null) {
                    saveMode.close();
                    saveMode = null;
                }

                boolean generated = false;

                if (res.equals(mapInstance.getContext().getResources().getString(R.string.trip_planner_save_trip_routes))) {
                    generated = GpxGenerator.generateFileRoutes(gpxFile, sections, getWaypointsManager().getWaypoints(), false, this);

                    if (generated) {
                        mapInstance.getGpxManager().loadGpx(gpxFile, GpxFile.gpxType.userFile, true, true);
                        close();
                    }
                } else if (res.equals(mapInstance.getContext().getResources().getString(R.string.trip_planner_save_trip_track))) {
                    generated = GpxGenerator.generateFileTracks(gpxFile, sections, getWaypointsManager().getWaypoints());
                    if (generated) {
                        mapInstance.getGpxManager().loadGpx(gpxFile, GpxFile.gpxType.userFile, true, true);
                        close();
                    }
                }
            };
            saveMode = mapInstance.getUiManager().getDialogManager().twoButtonDialog(myOutput, mapInstance.getContext().getString(R.string.trip_planner_save_trip_mode_title), mapInstance.getContext().getString(R.string.trip_planner_save_trip_mode_message),
                    mapInstance.getContext().getResources().getString(R.string.trip_planner_save_trip_routes), mapInstance.getContext().getResources().getString(R.string.trip_planner_save_trip_track), AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ui_map_button_trip_planner), true);
        }
    }

    /**
     * Order matters: each call to moveToTop covers the layers moved before it, so waypoints end up
     * above auto POIs, which sit above the sections.
     */
    public void setLayerOrder(){
        // Sections first, then the auto POIs and waypoints on top of them
        if (sections != null && !sections.isEmpty()){
            for (Section section : sections) {
                section.moveToTop();
            }
        }


        if (tripAutoPOI != null){
            tripAutoPOI.moveToTop();
        }

        if (waypointsManager != null){
            waypointsManager.moveToTop();
        }


    }

    public void updateTime() {
        // Aggregate the trip time from the current section model
        if (time == null) {
            return;
        }

        // With no sections the time text is left as it is, whereas updateLength writes "-" in the
        // same case.
        if (sections == null || sections.isEmpty()) {
            return;
        }
        int totaltime = 0;
        for (Section section : sections) {
            totaltime = totaltime + section.getTime();
        }
        final int totalTimeInt = totaltime;

        // Text is set through the main thread handler. The null check is repeated inside because
        // the field is read again when the runnable runs.
        mapInstance.getMainThreadHandler().post(() -> {
            if (time != null) {
                time.setText(Formatter.getFormattedTime2(totalTimeInt));
            }
        });
    }

    public void updateLength() {
        // Aggregate the total distance of all sections
        if (length == null){
            return;
        }

        if (sections == null || sections.isEmpty()) {
            mapInstance.getMainThreadHandler().post(() -> {
                if (length != null) {
                    length.setText("-");
                }
            });


            return;
        }


        double lengthd = 0;
        for (Section section : sections) {
            lengthd = lengthd + section.getLength();
        }


        // A negative total is shown as "-" instead of a formatted distance.
        if (lengthd < 0){
            mapInstance.getMainThreadHandler().post(() -> {
                if (length != null) {
                    length.setText("-");
                }
            });

            return;
        }

        final String lengthString = Conversions.distanceFromMetersToString(lengthd, mapInstance.getPreferencesManagerMap().getUseMiles(), true);
        mapInstance.getMainThreadHandler().post(() -> {
            if (length != null) {
                length.setText(lengthString);
            }
        });
    }




    private void setAutoPlanSpinnerVisible(boolean visible) {
        if (loading_spinner == null) {
            return;
        }
        // A hide request is ignored while routing is running, so ending auto-planning cannot hide
        // the spinner that the routing calculation still needs.
        if (!visible && isCalculating) {
            return;
        }
        loading_spinner.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets the spinner directly, bypassing the guard in setAutoPlanSpinnerVisible. The undo and
     * redo buttons are refreshed because their enabled state depends on isCalculating.
     */
    public void setCalculating(boolean calculating) {
        // A simple mirror of the loading state stored directly on this manager
        this.isCalculating = calculating;
        if (calculating) {
            loading_spinner.setVisibility(View.VISIBLE);
        } else {
            loading_spinner.setVisibility(View.GONE);
        }
        updateUndoRedoButtons();
    }

    public void recordUndoState() {
        // Save the current planner state before a mutation
        if (suppressUndoRecording || restoringState) {
            return;
        }
        // Each new mutation adds one snapshot, drops the oldest from the front once more than 30
        // are held, and clears redo, because a new edit invalidates any undone branch.
        undoStack.addLast(captureState());
        // Cap the history to avoid unbounded memory growth
        while (undoStack.size() > 30) {
            undoStack.removeFirst();
        }
        redoStack.clear();
        updateUndoRedoButtons();
    }

    private void undo() {
        // Undo reuses the capture/restore model so sections and waypoints restore together
        if (isCalculating) {
            Toast.makeText(mapInstance.getContext(), "Calculating, please wait...", Toast.LENGTH_SHORT).show();
            return;
        }
        if (undoStack.isEmpty()) {
            return;
        }
        // The current state is captured before the stack is popped, so it lands on the redo stack
        // and a later redo can return to it. Undo does not go through recordUndoState, so the redo
        // stack is not cleared here.
        TripPlannerState current = captureState();
        redoStack.addLast(current);
        TripPlannerState previous = undoStack.removeLast();
        restoreState(previous);
    }

    private void redo() {
        // Redo simply replays the next stored state and pushes the current one back onto undo
        if (isCalculating) {
            Toast.makeText(mapInstance.getContext(), "Calculating, please wait...", Toast.LENGTH_SHORT).show();
            return;
        }
        if (redoStack.isEmpty()) {
            return;
        }
        TripPlannerState current = captureState();
        undoStack.addLast(current);
        TripPlannerState next = redoStack.removeLast();
        restoreState(next);
    }

    private void resetUndoRedo() {
        undoStack.clear();
        redoStack.clear();
        updateUndoRedoButtons();
    }

    private void updateUndoRedoButtons() {
        if (right_panel_button_undo == null || right_panel_button_redo == null) {
            return;
        }
        // Undo and redo stay disabled while routing runs, matching the refusal in undo() and
        // redo().
        boolean undoEnabled = !undoStack.isEmpty() && !isCalculating;
        boolean redoEnabled = !redoStack.isEmpty() && !isCalculating;
        right_panel_button_undo.setEnabled(undoEnabled);
        right_panel_button_redo.setEnabled(redoEnabled);
        right_panel_button_undo.setAlpha(undoEnabled ? 1.0f : 0.4f);
        right_panel_button_redo.setAlpha(redoEnabled ? 1.0f : 0.4f);
    }

    /**
     * Sections and waypoints are captured together so that a single undo restores both in step.
     */
    private TripPlannerState captureState() {
        // Clone the mutable parts of the planner so restoring one stack entry cannot affect another
        TripPlannerState state = new TripPlannerState();
        if (sections != null) {
            for (Section section : sections) {
                SectionState sectionState = new SectionState();
                sectionState.title = section.getTitle();
                for (Point point : section.getPoints()) {
                    GeoPoint location = point.getLocation();
                    if (location != null) {
                        // Coordinates are copied into new GeoPoints so that later edits to the
                        // live points cannot alter a stored snapshot. Points without a location
                        // are skipped.
                        sectionState.points.add(new GeoPoint(location.getLatitude(), location.getLongitude()));
                    }
                }
                for (RoutedPart routedPart : section.getRoutedParts()) {
                    SegmentState segmentState = new SegmentState(routedPart.getMode(), routedPart.getProfile(), routedPart.getLength(), routedPart.getTime());
                    List<GeoPoint> layerPoints = routedPart.getPathLayerPoints();
                    if (layerPoints != null && !layerPoints.isEmpty()) {
                        for (GeoPoint point : layerPoints) {
                            if (point != null) {
                                // The routed path is stored as well, so that restoring can rebuild
                                // the part from the stored path, length and time.
                                segmentState.pathPoints.add(new GeoPoint(point.getLatitude(), point.getLongitude()));
                            }
                        }
                    }
                    sectionState.segments.add(segmentState);
                }
                state.sections.add(sectionState);
            }
        }
        if (waypointsManager != null) {
            for (WaypointTrip waypoint : waypointsManager.getWaypoints()) {
                GeoPoint location = waypoint.getLocation();
                // Waypoints without a location are still recorded here but are skipped on restore.
                GeoPoint copied = location != null ? new GeoPoint(location.getLatitude(), location.getLongitude()) : null;
                state.waypoints.add(new WaypointState(waypoint.getType(), copied, waypoint.getTitle(), waypoint.getDescription()));
            }
        }
        return state;
    }

    /**
     * A null state leaves the planner empty.
     */
    private void restoreState(TripPlannerState state) {
        // Rebuild the planner models from the snapshot instead of trying to patch individual layers
        restoringState = true;
        suppressUndoRecording = true;
        try {
            clearPlannerData();
            if (state == null) {
                return;
            }
            if (state.sections != null && !state.sections.isEmpty()) {
                sections = new ArrayList<>();
                int index = 0;
                for (SectionState sectionState : state.sections) {
                    index++;
                    // Untitled sections are numbered from 1 in snapshot order.
                    String title = sectionState.title != null ? sectionState.title : "Section " + index;
                    Section section = new Section(mapInstance, title);
                    sections.add(section);
                    // activeSection ends up pointing at the last restored section.
                    activeSection = section;
                    if (sectionState.points != null && !sectionState.points.isEmpty()) {
                        for (GeoPoint point : sectionState.points) {
                            if (point == null) {
                                continue;
                            }
                            section.addPointForRestore(new GeoPoint(point.getLatitude(), point.getLongitude()));
                        }
                        if (sectionState.segments != null && !sectionState.segments.isEmpty()) {
                            List<Point> points = section.getPoints();
                            // Segment i joins restored points i and i+1, so no more than points -
                            // 1 segments can be rebuilt. Points with a null location were dropped
                            // when captured, so the stored segment count can be higher: 4 stored
                            // segments over 3 restored points rebuild only 2, and 0 or 1 points
                            // rebuild none.
                            int maxSegments = Math.min(sectionState.segments.size(), Math.max(points.size() - 1, 0));
                            for (int segIndex = 0; segIndex < maxSegments; segIndex++) {
                                SegmentState segmentState = sectionState.segments.get(segIndex);
                                Point startPoint = points.get(segIndex);
                                Point endPoint = points.get(segIndex + 1);
                                RoutedPart routedPart;
                                // Segments that have a stored path are rebuilt from it together
                                // with the stored length and time. Segments without one are
                                // created from their mode and profile only.
                                if (segmentState.pathPoints != null && !segmentState.pathPoints.isEmpty()) {
                                    List<GeoPoint> layerPoints = new ArrayList<>();
                                    for (GeoPoint point : segmentState.pathPoints) {
                                        if (point != null) {
                                            layerPoints.add(new GeoPoint(point.getLatitude(), point.getLongitude()));
                                        }
                                    }
                                    routedPart = RoutedPart.createFromCache(mapInstance, section, startPoint, endPoint, segmentState.mode, segmentState.profile, layerPoints, segmentState.length, segmentState.time);
                                } else {
                                    routedPart = new RoutedPart(mapInstance, section, startPoint, endPoint, segmentState.mode, segmentState.profile);
                                }
                                section.getRoutedParts().add(routedPart);
                            }
                        }
                        section.setPointsVisible(true);
                    }
                }
            }
            if (state.waypoints != null && !state.waypoints.isEmpty()) {
                // clearPlannerData set the field to null, so the getter is used instead of the
                // field.
                WaypointsManager manager = getWaypointsManager();
                for (WaypointState waypointState : state.waypoints) {
                    if (waypointState.location == null) {
                        continue;
                    }
                    manager.addWaypointDirect(waypointState.type, waypointState.location, waypointState.title, waypointState.description);
                }
            }
            // Totals and layer order are refreshed once, after the whole snapshot has been
            // applied.
            updateTime();
            updateLength();
            setLayerOrder();
        } finally {
            suppressUndoRecording = false;
            restoringState = false;
            updateUndoRedoButtons();
        }
    }

    /**
     * Selections are released before the models are cleared, so no highlighted point, waypoint or
     * part outlives its layer.
     */
    private void clearPlannerData() {
        // Fully tear down the current planner models before applying a snapshot
        pendingPointForTapLine = null;
        if (selectedPoint != null) {
            selectedPoint.setNotSelected();
        }
        if (activeSection != null) {
            activeSection.resetSelectedPoint();
        }
        if (selectedWaypointTrip != null && waypointsManager != null) {
            waypointsManager.setNotSelected(selectedWaypointTrip);
        }
        if (selectedPart != null) {
            selectedPart.setPartNotSelected();
        }
        selectedPoint = null;
        selectedWaypointTrip = null;
        selectedPart = null;
        pointOptionMode = 0;
        waypointOptionMode = 0;
        track_edit_mode = 0;
        if (point_options_buttons != null) {
            // The point options use INVISIBLE and keep their layout space, while the other two
            // panels use GONE.
            point_options_buttons.setVisibility(View.INVISIBLE);
        }
        if (waypoint_options_buttons != null) {
            waypoint_options_buttons.setVisibility(View.GONE);
        }
        if (tracks_options_buttons != null) {
            tracks_options_buttons.setVisibility(View.GONE);
        }
        if (sections != null && !sections.isEmpty()) {
            for (Section section : sections) {
                section.clearSection();
            }
        }
        // The section list and both managers are set to null, so a restore starts from empty
        // models.
        sections = null;
        activeSection = null;
        if (waypointsManager != null) {
            waypointsManager.clearAll();
            waypointsManager = null;
        }
        if (tripAutoPOI != null) {
            tripAutoPOI.cleanAll();
            tripAutoPOI = null;
        }
        if (time != null) {
            time.setText("-");
        }
        if (length != null) {
            length.setText("-");
        }
    }
}
