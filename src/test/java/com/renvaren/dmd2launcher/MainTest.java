package com.renvaren.dmd2launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;

import androidx.recyclerview.widget.RecyclerView;

import com.renvaren.dmd2launcher.Apps.AppData;

import java.time.Duration;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

/** The v3 launcher's start: Main comes up with its shell, and the bottom menu takes a person to each
 *  screen (default order: home, map, roadbook, obd, apps, settings, exit). Main is instrumented so
 *  that its load of the map library's native part (not built for the JVM) is a no-op, as on a device
 *  where it loads. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmd2launcher.Main")
public class MainTest {

    static final int MAP = 1, ROADBOOK = 2, OBD = 3, APPS = 4, SETTINGS = 5, EXIT = 6;

    /** Lets the shell's worker threads post back and the main looper run what they posted. */
    static boolean settle(Supplier<Boolean> done) {
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.get()) return true;
            try { Thread.sleep(40); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        return done.get();
    }

    /** Taps the bottom menu's entry at the position, as a person does. */
    static void tapMenu(Main main, int position) {
        RecyclerView menu = main.findViewById(R.id.ScrollRecycler);
        assertNotNull("bottom menu", menu);
        // The placeholder menu row is narrow under Robolectric: scroll the entry in, as a person swipes.
        settle(() -> menu.getAdapter() != null);
        menu.scrollToPosition(position);
        assertTrue("menu entry laid out", settle(() -> menu.findViewHolderForAdapterPosition(position) != null));
        menu.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Whether the view with the id is on screen inside the shell's container (views or map). */
    static boolean shows(Main main, int container, int id) {
        View v = main.findViewById(container).findViewById(id);
        return v != null && v.isShown();
    }

    @Test
    public void mainStartsAndShowsItsShell() {
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            assertFalse(main.isFinishing());
            assertNotNull(main.findViewById(R.id.main_view));
        }
    }

    @Test
    public void homeLoadsItsSideWidgets() {
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            android.widget.TextView left = main.findViewById(R.id.left_title);
            android.widget.TextView right = main.findViewById(R.id.right_title);
            // The layout's empty titles are filled with the names of the widgets in the default slots.
            assertTrue(settle(() -> left.getText().length() > 0 && right.getText().length() > 0));
        }
    }

    @Test
    public void menuOpensSettings() {
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            tapMenu(main, SETTINGS);
            assertTrue(settle(() -> main.getSupportFragmentManager().findFragmentById(R.id.main) != null));
        }
    }

    @Test
    public void appsListStartsATappedApp() {
        ComponentName nav = new ComponentName("org.example.nav", "org.example.nav.Start");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(nav);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(nav, launcher);
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            tapMenu(main, APPS);
            assertTrue(settle(() -> shows(main, R.id.views_container, R.id.appsGrid)));
            AdapterView<?> grid = main.findViewById(R.id.views_container).findViewById(R.id.appsGrid);
            int[] at = {-1};
            assertTrue("installed app listed", settle(() -> {
                for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
                    if ("org.example.nav".equals(((AppData) grid.getAdapter().getItem(i)).getPackageName())) at[0] = i;
                }
                return at[0] >= 0;
            }));
            grid.performItemClick(null, at[0], at[0]);
            Intent started = shadowOf(main).getNextStartedActivity();
            assertNotNull(started);
            assertEquals("org.example.nav", started.getComponent().getPackageName());
        }
    }

    @Test
    public void menuOpensObdDashboard() {
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            tapMenu(main, OBD);
            assertTrue(settle(() -> shows(main, R.id.views_container, R.id.indicatorRPM_value)));
        }
    }

    @Test
    public void menuOpensRoadbook() {
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            tapMenu(main, ROADBOOK);
            assertTrue(settle(() -> shows(main, R.id.views_container, R.id.left_instruments_box)));
        }
    }

    @Test
    public void menuOpensMap() {
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            // At home the map sits minimized in the left slot (its default), its top buttons hidden.
            assertTrue(settle(() -> !shows(main, R.id.map_container, R.id.TopButtonsBox)));
            tapMenu(main, MAP);
            // The full-screen map comes up with its top buttons.
            assertTrue(settle(() -> shows(main, R.id.map_container, R.id.TopButtonsBox)));
        }
    }
}
