package com.renvaren.dmdplayground.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Profile sync's merge of the settings a rider changed here over the bundle the HUB returned. */
@RunWith(RobolectricTestRunner.class)
public class PendingEditMergerTest {

    private static JSONObject bundle(String volume, String zoom) throws Exception {
        return new JSONObject("{\"slotId\":1,\"prefs\":{\"audio\":{\"volume\":[\"i\",\"" + volume
                + "\"]},\"map\":{\"zoom\":[\"i\",\"" + zoom + "\"]}}}");
    }

    @Test
    public void aLocalEditIsKeptUnlessTheServerChangedTheSettingLater() throws Exception {
        JSONObject base = bundle("5", "12");
        JSONObject local = bundle("8", "14");
        JSONObject server = bundle("5", "16");   // the server left volume alone and changed zoom
        Map<String, Long> edits = new LinkedHashMap<>();
        edits.put(PendingEditMerger.editKey("audio", "volume"), 1_000L);
        edits.put(PendingEditMerger.editKey("map", "zoom"), 1_000L);

        PendingEditMerger.Result later = PendingEditMerger.merge(server, local, base, edits, 2_000L);
        assertEquals("[\"i\",\"8\"]", later.merged.getJSONObject("prefs").getJSONObject("audio").get("volume").toString());
        assertEquals("[\"i\",\"16\"]", later.merged.getJSONObject("prefs").getJSONObject("map").get("zoom").toString());
        assertEquals("[audio/volume]", later.keptKeys.toString());
        assertEquals("[map/zoom]", later.serverWonKeys.toString());

        // An edit made after the server's write keeps its value too.
        PendingEditMerger.Result earlier = PendingEditMerger.merge(server, local, base, edits, 500L);
        assertEquals("[audio/volume, map/zoom]", earlier.keptKeys.toString());

        // Nothing to keep when the server already holds the local values.
        assertNull(PendingEditMerger.merge(local, local, base, edits, 2_000L).merged);
    }
}
