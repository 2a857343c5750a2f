package com.renvaren.dmdplayground.map.gpx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.renvaren.dmdplayground.MainActivity;
import com.renvaren.dmdplayground.MapScreen;
import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.StringIds;
import com.renvaren.dmdplayground.map.views.ColorPickerPanel;
import com.renvaren.dmdplayground.map.views.GpxFolderView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.utils.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Importing picked GPX files and exporting a route, the library (it keeps, colours, hides and removes them; its
 *  folders show and hide their files together) and a route of the library edited in the planner, from
 *  MainActivity's start. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
public class GpxLibraryStartTest {

    private static final String GPX = "<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\">"
            + "<rte><name>Climb</name><rtept lat=\"45.0\" lon=\"7.0\"/><rtept lat=\"45.1\" lon=\"7.0\"/></rte>"
            + "<trk><name>Ride</name><trkseg><trkpt lat=\"44.0\" lon=\"8.0\"/><trkpt lat=\"44.1\" lon=\"8.1\"/>"
            + "</trkseg></trk></gpx>";

    @Before
    public void skipNativeMapLibrary() throws Exception {
        Parameters.THREADED_INIT = true;
        forgetSharedFileRoots();
    }

    /** FileProvider keeps each authority's roots in a static cache, and Robolectric gives each test its own data
     *  folder: the roots an earlier test of this sandbox cached are dropped before a test shares a file. */
    public static void forgetSharedFileRoots() throws Exception {
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        synchronized (cache.get(null)) {
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        }
    }

    private final List<ActivityController<MainActivity>> started = new ArrayList<>();

    @After
    public void close() {
        for (ActivityController<MainActivity> controller : started) controller.pause().stop().destroy();
    }

    private MapScreen start() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(controller);
        MapScreen screen = controller.get().moduleManager;
        for (int i = 0; i < 100 && !screen.gpxStore.isCacheLoaded(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return screen;
    }

    private GpxFile importPicked(MapScreen screen) throws Exception {
        return importPicked(screen, Uri.fromFile(write("alps.gpx", GPX)), 1);
    }

    private static File write(String name, String gpx) throws Exception {
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(picked.toPath(), gpx.getBytes(StandardCharsets.UTF_8));
        return picked;
    }

    /** Imports the document; waits until the library holds {@code count} files; the last one. */
    private static GpxFile importPicked(MapScreen screen, Uri picked, int count) throws Exception {
        if (picked != null) screen.importGpxUris(Collections.singletonList(picked));
        for (int i = 0; i < 100 && screen.gpxStore.getAllFiles().size() < count; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<GpxFile> all = screen.gpxStore.getAllFiles();
        return all.size() < count ? null : all.get(count - 1);
    }

    /** A GPX document of one track (no route: the layers button then opens the library). */
    private static String track(String name, double lat) {
        return "<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\"><trk><name>" + name + "</name><trkseg>"
                + "<trkpt lat=\"" + lat + "\" lon=\"8.0\"/><trkpt lat=\"" + (lat + 0.1) + "\" lon=\"8.1\"/></trkseg></trk></gpx>";
    }

    /** The layers button on a map with no route shown opens the GPX library (the folder view). */
    private static GpxFolderView openLibrary(MapScreen screen) {
        screen.mapToolbar.layersButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.folderView.isShown());
        return screen.folderView;
    }

    /** The row (box, name, up button) of the view that reads {@code text}. */
    private static ViewGroup row(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return (ViewGroup) found.get(0).getParent();
    }

    /** The rider taps the drawn route (the map centred on its middle): the route toolbar opens on its file. The line is
     *  drawn off the main thread after the import, so the tap is tried again until it lands (30 s at most). */
    private static void tapTheRoute(MapScreen screen) throws InterruptedException {
        screen.mapModule.moveTo(45.05, 7.0, 12);
        shadowOf(Looper.getMainLooper()).idle();
        View map = screen.mapModule.getMapView();
        for (long end = System.currentTimeMillis() + 30_000L; screen.routeToolbar == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
            long t = SystemClock.uptimeMillis();
            map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, map.getWidth() / 2f, map.getHeight() / 2f, 0));
            map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, map.getWidth() / 2f, map.getHeight() / 2f, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        }
        assertTrue(screen.routeToolbar.isShown());
    }

    /** Taps the last shown view under {@code root} that reads the string. */
    private static void click(View root, int label) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, root.getContext().getString(label), View.FIND_VIEWS_WITH_TEXT);
        found.get(found.size() - 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aTappedRouteLineOpensTheRouteToolbarWhoseExportSharesTheRouteAsGpx() throws Exception {
        MapScreen screen = start();
        GpxFile imported = importPicked(screen);
        tapTheRoute(screen);
        assertEquals(imported.getId(), screen.getSelectedGpxFile().getId());

        click(screen.routeToolbar, R.string.route_toolbar_export);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared document is the route alone: read back through the import's own parser.
        GpxFile shared = GpxParser.parseGpx(RuntimeEnvironment.getApplication(),
                send.getParcelableExtra(Intent.EXTRA_STREAM), "Climb.gpx");
        assertNotNull(shared);
        assertEquals(1, shared.getRoutes().size());
        assertEquals("Climb", shared.getRoutes().get(0).getName());
        assertEquals(2, shared.getRoutes().get(0).getPoints().size());
        assertTrue(shared.getTracks().isEmpty());
    }

    @Test
    public void theRouteToolbarColoursTheFileAndItsDetailsHideAndRemoveIt() throws Exception {
        MapScreen screen = start();
        GpxFile imported = importPicked(screen);
        tapTheRoute(screen);
        // A colour of the toolbar's row: the route is drawn in it and the library keeps it.
        ViewGroup colours = (ViewGroup) screen.routeToolbar.getChildAt(1);
        colours.getChildAt(1).performClick();
        assertEquals(ColorPickerPanel.COLORS[1], screen.gpxStore.findById(imported.getId()).getRoutes().get(0).getUserColor());

        click(screen.routeToolbar, R.string.route_toolbar_details);
        assertNull(screen.routeToolbar);
        assertTrue(screen.routeDetails.isShown());
        // Off the map, kept in the library.
        screen.routeDetails.shownOnMap.performClick();
        assertFalse(screen.gpxStore.findById(imported.getId()).isVisible());
        // Removed after the rider confirms.
        click(screen.routeDetails, R.string.route_details_remove);
        assertNotNull(screen.gpxStore.findById(imported.getId()));
        click(screen.mapPanel(), R.string.route_details_remove);
        assertNull(screen.gpxStore.findById(imported.getId()));
        assertNull(screen.routeDetails);
    }

    @Test
    public void theRouteToolbarsEditOpensTheRouteInThePlanner() throws Exception {
        MapScreen screen = start();
        importPicked(screen);
        tapTheRoute(screen);
        click(screen.routeToolbar, R.string.route_toolbar_edit);
        assertNull(screen.routeToolbar);
        // The planner holds the route's two points as its anchors.
        assertTrue(screen.routePlanner.isEditorActive());
        assertEquals(2, screen.routePlanner.router.size());
        assertEquals(45.1, screen.routePlanner.router.getPoints().get(1).getLatitude(), 1e-9);
    }

    @Test
    public void importedFileIsInTheLibraryAndStaysThereAfterARestart() throws Exception {
        MapScreen screen = start();
        GpxFile imported = importPicked(screen);
        assertNotNull(imported);
        assertEquals("Climb", imported.getRoutes().get(0).getName());
        assertEquals(2, imported.getTracks().get(0).countPoints());
        assertEquals(RuntimeEnvironment.getApplication().getString(StringIds.importSucceeded),
                ShadowToast.getTextOfLatestToast());

        // The rider hides the track; the library keeps the file and its choice for the next start.
        imported.getTracks().get(0).setVisible(false);
        screen.gpxStore.saveFile(imported);
        screen.gpxStore.close();
        assertTrue(screen.gpxStore.ioExecutor.awaitTermination(5, TimeUnit.SECONDS));

        GpxFile back = start().gpxStore.findById(imported.getId());
        assertNotNull(back);
        assertEquals(2, back.getRoutes().get(0).getPoints().size());
        assertFalse(back.getTracks().get(0).isVisible());
    }

    @Test
    public void theLibrarysImportAddsThePickedFileToIt() throws Exception {
        MapScreen screen = start();
        GpxFolderView library = openLibrary(screen);
        click(library, R.string.gpx_folder_import);
        Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // The picker answers with the rider's document.
        Intent picked = new Intent().setData(Uri.fromFile(write("pass.gpx", track("Pass", 44.0))));
        shadowOf(screen.activity).receiveResult(pick, android.app.Activity.RESULT_OK, picked);
        GpxFile file = importPicked(screen, null, 1);
        assertNotNull(file);
        assertNotNull(row(library, file.getName()));
    }

    @Test
    public void aFoldersBoxShowsAndHidesItsFilesTogetherAndAFilesBoxItsOwn() throws Exception {
        MapScreen screen = start();
        GpxFile first = importPicked(screen, Uri.fromFile(write("north.gpx", track("North", 44.0))), 1);
        GpxFile second = importPicked(screen, Uri.fromFile(write("south.gpx", track("South", 43.0))), 2);
        // Both are filed in the hub folder 7 (as the hub sync files them).
        for (GpxFile f : new GpxFile[]{first, second}) {
            f.setFolderId("7");
            screen.gpxStore.saveFile(f);
        }
        GpxFolderView library = openLibrary(screen);
        String folder = screen.activity.getString(R.string.gpx_folder_title, "7");

        row(library, folder).getChildAt(0).performClick();
        assertFalse(screen.gpxStore.findById(first.getId()).isVisible());
        assertFalse(screen.gpxStore.findById(second.getId()).isVisible());
        assertFalse(((android.widget.CheckBox) row(library, first.getName()).getChildAt(0)).isChecked());
        row(library, folder).getChildAt(0).performClick();
        assertTrue(screen.gpxStore.findById(first.getId()).isVisible());
        assertTrue(screen.gpxStore.findById(second.getId()).isVisible());

        row(library, second.getName()).getChildAt(0).performClick();
        assertTrue(screen.gpxStore.findById(first.getId()).isVisible());
        assertFalse(screen.gpxStore.findById(second.getId()).isVisible());
        assertFalse(((android.widget.CheckBox) row(library, folder).getChildAt(0)).isChecked());
    }

    @Test
    public void aFilesUpButtonMovesItUpInTheLibrary() throws Exception {
        MapScreen screen = start();
        GpxFile first = importPicked(screen, Uri.fromFile(write("north.gpx", track("North", 44.0))), 1);
        GpxFile second = importPicked(screen, Uri.fromFile(write("south.gpx", track("South", 43.0))), 2);
        GpxFolderView library = openLibrary(screen);
        ViewGroup secondRow = row(library, second.getName());
        secondRow.getChildAt(secondRow.getChildCount() - 1).performClick();
        assertEquals(java.util.Arrays.asList(second.getId(), first.getId()), screen.gpxStore.getOrderedIds());
        // The view lists them in the library's new order.
        ViewGroup rows = (ViewGroup) row(library, second.getName()).getParent();
        assertEquals(0, rows.indexOfChild(row(library, second.getName())));
    }

    @Test
    public void aFileTappedInTheLibraryIsRemovedByItsDeleteOnceConfirmed() throws Exception {
        MapScreen screen = start();
        GpxFile file = importPicked(screen, Uri.fromFile(write("pass.gpx", track("Pass", 44.0))), 1);
        GpxFolderView library = openLibrary(screen);
        row(library, file.getName()).getChildAt(1).performClick();
        assertEquals(file.getId(), screen.getSelectedGpxFile().getId());
        click(library, R.string.route_toolbar_delete);
        click(screen.mapPanel(), R.string.route_details_remove);
        assertNull(screen.gpxStore.findById(file.getId()));
        ArrayList<View> found = new ArrayList<>();
        library.findViewsWithText(found, file.getName(), View.FIND_VIEWS_WITH_TEXT);
        assertTrue(found.isEmpty());
    }

    @Test
    public void theLibrarysBackClosesItAndItsMenuOpensTheSettingsMenuOnceTheMapIsShown() throws Exception {
        MapScreen screen = start();
        click(openLibrary(screen), R.string.route_toolbar_back);
        assertNull(screen.folderView);

        click(openLibrary(screen), R.string.gpx_folder_menu);
        assertNull(screen.folderView);
        // The menu waits for the map tab, then opens on the retry.
        assertTrue(screen.menuPending);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        assertNotNull(MapScreen.getSettingsView(screen));
        assertFalse(screen.menuPending);
    }
}

