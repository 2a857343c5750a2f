package com.renvaren.dmd2launcher;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start command of the README for the v3 launcher: Main starts with the project's manifest and
 *  resources, and its first screen and view tree are saved as target/start/main.png and main.txt.
 *  Main is instrumented as in MainTest, so its load of the map library's native part is a no-op. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmd2launcher.Main", qualifiers = "w800dp-h480dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainStartTest {

    @Test
    public void mainStartsAndItsFirstScreenIsSaved() throws Exception {
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            String tree = StartScreen.save(controller.get(), "main");
            assertTrue("the shell's main view is in the tree", tree.contains("#main_view V"));
            assertTrue("the first screen shows something", StartScreen.drawsSomething("main"));
        }
    }
}
