package com.renvaren.dmdplayground.hub;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.renvaren.dmdplayground.ResourceIds2;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The hub home: the Hub's tiles report which section the rider picked. */
@RunWith(RobolectricTestRunner.class)
public class HubMenuViewTest {

    @Test
    public void tilesReportTheirSection() {
        Application app = RuntimeEnvironment.getApplication();
        HubMenuView home = new HubMenuView(app);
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
