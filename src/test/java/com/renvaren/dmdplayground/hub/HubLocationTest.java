package com.renvaren.dmdplayground.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A hub location is read from the server with its region, category label and date. */
@RunWith(RobolectricTestRunner.class)
public class HubLocationTest {

    @Test
    public void locationFromHubKeepsCanonicalRegionCategoryAndDate() throws Exception {
        HubLocation loc = HubLocation.fromJson(new JSONObject()
                .put("id", "7").put("title", "Grotta").put("latitude", 45.1).put("longitude", 7.2)
                .put("category", new JSONArray().put("").put("home"))
                .put("region", "  europe ")
                .put("updated_at", "2024-05-01T10:00:00Z"));
        assertEquals("Europe", loc.getRegion());
        assertEquals("home", loc.getFirstCategory());
        assertTrue(HubLocationCategories.isPrivate(loc.getFirstCategory()));
        assertEquals("Home (will not be public)", RuntimeEnvironment.getApplication()
                .getString(HubLocationCategories.labelRes(loc.getFirstCategory())));
        assertEquals(1714557600000L, loc.getUpdatedAtMillis());
    }
}
