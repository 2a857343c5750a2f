package com.renvaren.dmdplayground.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HubGeoTest {

    @Test
    public void parsedHubFileCarriesCanonicalRegion() throws Exception {
        HubGpxFile file = HubGpxFile.fromJson(new JSONObject("{\"id\":\"a1\",\"region\":\" south america \"}"));
        assertEquals("South America", file.getRegion());
        HubGpxFile none = HubGpxFile.fromJson(new JSONObject("{\"id\":\"a2\",\"region\":null}"));
        assertEquals("", none.getRegion());
    }

    @Test
    public void regionValueKeepsUnknownRegionsAndDropsBlanks() {
        assertEquals("Patagonia", HubGeo.regionValue(" Patagonia "));
        assertNull(HubGeo.regionValue("   "));
        assertNull(HubGeo.regionValue(JSONObject.NULL));
    }
}
