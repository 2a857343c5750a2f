package com.renvaren.dmdplayground.planner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.renvaren.dmdplayground.MainActivity;
import com.renvaren.dmdplayground.MapScreen;
import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxParser;
import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.map.gpx.GpxRoute;
import com.renvaren.dmdplayground.map.gpx.GpxWriter;
import com.renvaren.dmdplayground.map.offline.OfflineMaps;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.GeoPoint;
import org.oscim.utils.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.server.TestServer;

/** Planning a route and reordering its stops through the planner MapScreen creates at MainActivity's start. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
public class RoutePlannerTest {

    private MapScreen screen;
    private RoutePlanner planner;
    private ActivityController<MainActivity> controller;

    @After
    public void close() {
        controller.pause().stop().destroy();
        standin.server.TestServer.stop();
    }

    @Before
    public void startWithRoutingTile() throws Exception {
        // VTM's map view skips its own load of the native library (as in MapModuleTest).
        Parameters.THREADED_INIT = true;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        screen = activity.moduleManager;
        // The routing tile of the area is in the map folder: legs are routed on the device.
        new File(OfflineMaps.getRoutingDir(screen.mapDownloadManager.getMapDirectory()), "E5_N45.rd5").createNewFile();
        planner = screen.routePlanner;
    }

    /** Waits for the router's threads until no leg waits for its route. */
    private void settle() throws InterruptedException {
        for (int i = 0; i < 200 && (planner.router.hasProvisionalSegment() || !planner.activeStrokes.isEmpty()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void planningRoutesTheLegsUndoesAndSavesTheRouteAsGpx() throws Exception {
        // The plan starts on the card of a point of the map (the toolbar's long press): its route button.
        screen.mapModule.moveTo(45.50, 6.00, 15);
        shadowOf(Looper.getMainLooper()).idle();
        screen.mapToolbar.modeButton.performLongClick();
        ViewGroup card = (ViewGroup) screen.pointPanel.getView();
        ((ViewGroup) ((ViewGroup) card.getChildAt(card.getChildCount() - 1)).getChildAt(0)).getChildAt(1).performClick();
        assertSame(screen.chrome.getPrimaryPanel(), planner.getEditorState().getShellView().getParent());
        assertEquals(1, planner.router.size());

        // The next point's card adds it to the plan.
        screen.mapModule.moveTo(45.52, 6.03, 15);
        shadowOf(Looper.getMainLooper()).idle();
        screen.mapToolbar.modeButton.performLongClick();
        screen.pointPanel.waypointButton.performClick();
        assertTrue(screen.pointPanel.waypointAdded);
        planner.addAnchor(new GeoPoint(45.55, 6.05));
        settle();
        assertEquals(3, planner.router.size());
        assertEquals(2, planner.router.getSegments().size());
        assertFalse(planner.router.hasProvisionalSegment());
        // On the map: the line and a numbered pin for each anchor; a tapped pin carries its move/delete bar.
        assertTrue(planner.layer.routeShown);
        assertEquals(3, planner.layer.itemsById.size());
        planner.onPointAction(planner.router.getPoints().get(1).getId());
        assertTrue(planner.layer.isActionsVisible());
        planner.onPointAction(planner.router.getPoints().get(1).getId());
        assertFalse(planner.layer.isActionsVisible());

        planner.undo();
        settle();
        assertEquals(2, planner.router.size());

        GpxFile saved = planner.save();
        assertTrue(screen.gpxStore.getAllFiles().stream().anyMatch(f -> f.getId().equals(saved.getId())));
        assertTrue(saved.getRoutes().get(0).hasCalculatedRoute());
        // As GPX: the route through the two anchors left.
        GpxFile read = GpxParser.parseStream(new ByteArrayInputStream(GpxWriter.toGpxBytes(saved)), "plan");
        GpxRoute route = read.getRoutes().get(0);
        assertEquals(2, route.getPoints().size());
        assertEquals(45.52, route.getPoints().get(1).getLatitude(), 1e-5);

        // Closing gives the map its touches back and takes the panel off.
        View shell = planner.getEditorState().getShellView();
        planner.release();
        assertNull(shell.getParent());
        assertFalse(planner.isEditorActive());
    }

    @Test
    public void reorderingStopsSavesTheShorterOrderAndRoutesItsLegs() throws Exception {
        planner.startNew();
        // Start and destination stay (the kept end); the two stops between are out of order.
        planner.addAnchor(new GeoPoint(45.50, 6.00));
        planner.addAnchor(new GeoPoint(45.70, 6.00));
        planner.addAnchor(new GeoPoint(45.60, 6.00));
        planner.addAnchor(new GeoPoint(45.80, 6.00));
        settle();

        planner.openStopOrder();
        StopOrderPlanner order = planner.stopOrder;
        assertTrue(order.isOpen());
        order.onActionClicked();
        for (int i = 0; i < 100 && order.phase != StopOrderPlanner.PlanPhase.RESULT; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(order.result.changed);
        order.onActionClicked();
        settle();

        List<Double> lats = new ArrayList<>();
        for (PlannerWaypoint w : planner.router.getPoints()) lats.add(w.getLatitude());
        assertEquals(List.of(45.50, 45.60, 45.70, 45.80), lats);
        assertFalse(planner.router.hasProvisionalSegment());
        // The reorder is one step back.
        planner.undo();
        assertEquals(45.70, planner.router.getPoints().get(1).getLatitude(), 1e-9);
    }

    @Test
    public void theSettledPlanIsScannedForBarriersAndItsCrossingsShowAsWarnings() throws Exception {
        // The barrier scan service (the stand-in) finds the fence of its data folder crossed and its gate passed.
        standin.server.StandIn scan = standin.server.TestServer.start();
        planner.startNew();
        planner.addAnchor(new GeoPoint(45.50, 6.00));
        planner.addAnchor(new GeoPoint(45.55, 6.05));
        settle();
        TestServer.await(() -> planner.layer.warningLayer.size() == 2);
        assertEquals(2, planner.layer.warningLayer.size());
        assertTrue(scan.requests.contains("POST hub.routeplanner.example/planner/scan_route_fences.php"));
    }
}
