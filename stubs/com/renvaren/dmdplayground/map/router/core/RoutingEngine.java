/*
 * Stand-in for the offline routing engine (a router over .rd5 segment files that no package registry serves), under
 * the names this client uses. It hands the work to the launcher's engine stand-in
 * (com.renvaren.dmd2launcher.Map.Router.core.RoutingEngine): the segment files covering the waypoints must be
 * present, and the waypoints are joined with straight legs (no road routing) that go round the no-go areas.
 */
package com.renvaren.dmdplayground.map.router.core;

import com.renvaren.dmd2launcher.Map.Router.CalculatorInterface;
import com.renvaren.dmd2launcher.Map.Router.core.OsmNodeNamed;
import com.renvaren.dmd2launcher.Map.Router.core.OsmTrack;
import com.renvaren.dmd2launcher.Map.Router.core.RoutingContext;
import com.renvaren.dmdplayground.map.router.RoutingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RoutingEngine {
    public boolean quiet;

    private final com.renvaren.dmd2launcher.Map.Router.core.RoutingEngine engine;
    private final RoutingListener listener;
    private final List<OsmNodeNamed> waypoints;
    private final File segmentDir;
    private volatile RouteResultData result;
    private volatile String errorMessage;

    public RoutingEngine(String outfileBase, String logfileBase, File segmentDir, List waypoints, RoutingParams params,
                         int engineMode, RoutingListener listener, boolean showPreview, boolean verbose) {
        this.listener = listener;
        this.segmentDir = segmentDir;
        this.waypoints = new ArrayList<>(waypoints);
        RoutingContext rc = new RoutingContext();
        rc.localFunction = params.profilePath;
        rc.keyValues = params.keyValues;
        rc.turnInstructionMode = params.turnInstructionMode;
        rc.nogopoints = params.nogoPoints;
        engine = new com.renvaren.dmd2launcher.Map.Router.core.RoutingEngine(outfileBase, logfileBase, segmentDir,
                this.waypoints, rc, new CalculatorInterface() {
                    @Override
                    public void trackReady(boolean deviated) {
                        listener.onFinished(true);
                    }

                    @Override
                    public void getInstructions(OsmTrack track, List<OsmNodeNamed> instructions) {
                        result = new RouteResultData(track);
                        listener.onRouteResult(result, new ArrayList());
                    }

                    @Override
                    public void calculationError(String error) {
                        errorMessage = error;
                        listener.onError(error);
                        listener.onFinished(false);
                    }

                    @Override
                    public void missingSegments() {
                        for (OsmNodeNamed point : RoutingEngine.this.waypoints) {
                            String name = com.renvaren.dmd2launcher.Map.Router.core.RoutingEngine.segmentName(
                                    point.getLongitude(), point.getLatitude());
                            if (segmentDir == null || !new File(segmentDir, name).exists()) {
                                errorMessage = "datafile " + name + " not found";
                                listener.onMissingSegment(name);
                                break;
                            }
                        }
                        listener.onFinished(false);
                    }
                }, engineMode, showPreview, verbose);
    }

    /** Runs the calculation on the calling thread, giving up after maxRunningTime ms. */
    public void doRun(long maxRunningTime) {
        engine.setMaxRunningTime(maxRunningTime);
        engine.run();
    }

    public RouteResultData getResult() {
        return result;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void terminate() {
        engine.terminate();
        if (result == null && errorMessage == null) {
            errorMessage = "terminated";
        }
    }
}
