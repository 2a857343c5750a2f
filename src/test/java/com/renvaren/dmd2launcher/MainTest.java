package com.renvaren.dmd2launcher;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The v3 launcher's start: Main comes up with its shell. Main is instrumented so that its load of the
 *  map library's native part (not built for the JVM) is a no-op, as on a device where it loads. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmd2launcher.Main")
public class MainTest {

    @Test
    public void mainStartsAndShowsItsShell() {
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            assertFalse(main.isFinishing());
            assertNotNull(main.findViewById(R.id.main_view));
        }
    }
}
