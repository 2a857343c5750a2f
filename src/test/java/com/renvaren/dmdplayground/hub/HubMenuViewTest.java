package com.renvaren.dmdplayground.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.renvaren.dmdplayground.MainActivity;
import com.renvaren.dmdplayground.ResourceIds2;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.utils.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Job 41, the hub home: started through the HubLauncher alias, the hub's home page fills the
 *  primary panel and its tiles report which section the rider picked. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
public class HubMenuViewTest {

    @Test
    public void hubLauncherOpensTheHubHomeAndTilesReportTheirSection() {
        // VTM's map view skips its own load of the native library (as in MapModuleTest).
        Parameters.THREADED_INIT = true;
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .setComponent(new ComponentName(app, "com.renvaren.dmdplayground.HubLauncher"));
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup()) {
            HubMenuView home = controller.get().moduleManager.hubMenu;
            assertSame(home.getView(), controller.get().chromeHelper.getPrimaryPanel().getChildAt(0));
            List<String> picked = new ArrayList<>();
            home.setListener(new HubMenuView.HubActionListener() {
                @Override public void onTileClick(String action) { picked.add(action); }
                @Override public void onToggle() { picked.add("toggle"); }
            });
            assertEquals(8, home.tiles.size());
            String events = app.getString(ResourceIds2.hub_tile_events);
            for (HubMenuView.Tile t : home.tiles) {
                if (t.label.getText().toString().equalsIgnoreCase(events)) t.container.performClick();
            }
            home.tiles.get(0).container.performClick();
            assertEquals(java.util.Arrays.asList("events", "gpx"), picked);
        }
    }
}
