package com.renvaren.dmdplayground.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HubLocationStoreTest {

    /**
     * A place saved offline waits for upload under a local id, takes its hub id once sent,
     * and a sync drops only the synced places the hub no longer lists.
     */
    @Test
    public void offlinePlaceUploadsAndSyncDropsOnlyStaleHubPlaces() throws Exception {
        HubLocationStore store = new HubLocationStore(RuntimeEnvironment.getApplication());
        Place mine = new Place();
        mine.setTitle("Pass top");
        mine.setLatitude(46.5);
        mine.setLongitude(8.4);
        String localId = store.insertLocal(mine);
        assertTrue(localId.startsWith("local:"));
        assertEquals(1, store.getPendingUploads().size());

        store.upgradeLocalToServer(localId, "s-mine", "acct");
        assertTrue(store.getPendingUploads().isEmpty());
        assertEquals("Pass top", store.getByServerId("s-mine").getTitle());

        store.upsertFromServer(Place.fromJson(new JSONObject()
                .put("id", "s-old").put("title", "Gone ford").put("latitude", 45.0).put("longitude", 7.0)
                .put("updated_at", "2024-05-01T10:00:00Z")));
        store.upsertFromServer(Place.fromJson(new JSONObject()
                .put("id", "s-old").put("title", "Renamed ford").put("updated_at", "2024-05-02T10:00:00Z")));
        assertEquals("Renamed ford", store.getByServerId("s-old").getTitle());
        String pending = store.insertLocal(new Place());

        List<String> removed = store.deleteStaleServerLocations(Collections.singleton("s-keep"));
        assertEquals(Collections.singletonList("s-old"), removed);
        assertNull(store.getByServerId("s-old"));
        // Uploaded without a hub timestamp, and a place never sent, both stay.
        assertNotNull(store.getByServerId("s-mine"));
        assertEquals(pending, store.getPendingUploads().get(0).getId());
        store.close();
    }
}
