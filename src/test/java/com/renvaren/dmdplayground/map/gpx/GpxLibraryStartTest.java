package com.renvaren.dmdplayground.map.gpx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.renvaren.dmdplayground.MainActivity;
import com.renvaren.dmdplayground.MapScreen;
import com.renvaren.dmdplayground.StringIds;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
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

/** Jobs 22 (import picked GPX files) and 21 (the library keeps them) from MainActivity's start. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
public class GpxLibraryStartTest {

    private static final String GPX = "<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\">"
            + "<rte><name>Climb</name><rtept lat=\"45.0\" lon=\"7.0\"/><rtept lat=\"45.1\" lon=\"7.0\"/></rte>"
            + "<trk><name>Ride</name><trkseg><trkpt lat=\"44.0\" lon=\"8.0\"/><trkpt lat=\"44.1\" lon=\"8.1\"/>"
            + "</trkseg></trk></gpx>";

    @Before
    public void skipNativeMapLibrary() {
        Parameters.THREADED_INIT = true;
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

    @Test
    public void importedFileIsInTheLibraryAndStaysThereAfterARestart() throws Exception {
        MapScreen screen = start();
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "alps.gpx");
        Files.write(picked.toPath(), GPX.getBytes(StandardCharsets.UTF_8));

        screen.importGpxUris(Collections.singletonList(Uri.fromFile(picked)));
        GpxFile imported = null;
        for (int i = 0; i < 100 && imported == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            if (!screen.gpxStore.getAllFiles().isEmpty()) imported = screen.gpxStore.getAllFiles().get(0);
        }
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
}
