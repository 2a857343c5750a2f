package com.renvaren.dmdplayground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renvaren.dmd2launcher.StartScreen;
import com.renvaren.dmdplayground.views.BottomNavView;

import java.time.Duration;

import org.junit.Test;
import org.oscim.utils.Parameters;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The README's start command for the v4 program: MainActivity starts with the project's manifest and
 *  resources, shows the map tab, and its first screen and view tree are saved as target/start/
 *  mainactivity.png and mainactivity.txt. MainActivity is instrumented, so NativeLibHolder's load of
 *  the map library's native part is a no-op. The program's servers answer through the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityStartTest {

    @Test
    public void mainActivityStartsOnTheMapTabAndItsFirstScreenIsSaved() throws Exception {
        // VTM's map view skips its own load of the native library (as in MapModuleTest).
        Parameters.THREADED_INIT = true;
        // The program's servers answer through their stand-in (stubs/standin/server).
        standin.server.TestServer.start();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            MapScreen screen = controller.get().moduleManager;
            assertEquals(BottomNavView.Tab.MAP, screen.getCurrentTab());
            assertEquals(screen.getMapView(), controller.get().chromeHelper.getPrimaryPanel().getChildAt(0));
            StartScreen.save(controller.get(), "mainactivity");
            assertTrue("the first screen shows something", StartScreen.drawsSomething("mainactivity"));
        } finally {
            standin.server.TestServer.stop();
        }
    }
}
