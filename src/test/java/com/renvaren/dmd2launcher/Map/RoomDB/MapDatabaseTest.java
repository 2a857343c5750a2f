package com.renvaren.dmd2launcher.Map.RoomDB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.room.Room;
import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapDatabaseTest {

    private DB db;

    @Before
    public void open() {
        db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), DB.class).allowMainThreadQueries().build();
    }

    @After
    public void close() {
        db.close();
    }

    private long place(String title, String serverId) {
        EntityLocations location = new EntityLocations();
        location.setTitle(title);
        location.setServer_id(serverId);
        location.setLatitude(41.5);
        location.setLongitude(-8.25);
        return db.daoEntityLocations().insert(location);
    }

    @Test
    public void locationsKeepTheirSyncState() {
        long kept = place("Cafe", "srv-1");
        long local = place("Camp", "null");
        long deleted = place("Old", "srv-2");

        EntityLocations read = db.daoEntityLocations().getById(kept);
        assertEquals("Cafe", read.getTitle());
        assertEquals(41.5, read.getLatitude(), 0);

        List<EntityLocations> localOnly = db.daoEntityLocations().getLocalOnlyLocations();
        assertEquals(1, localOnly.size());
        assertEquals(local, localOnly.get(0).getId());

        EntityLocations gone = db.daoEntityLocations().getById(deleted);
        gone.setIs_deleted(true);
        gone.setIs_dirty(true);
        db.daoEntityLocations().insert(gone);
        assertEquals(2, db.daoEntityLocations().getAllLocationsNotDeleted().size());

        // A deleted place stays until the server has it: purge only removes deleted rows that are clean.
        db.daoEntityLocations().purgeDeletedSynced();
        assertEquals(3, db.daoEntityLocations().getAllLocations().size());
        db.daoEntityLocations().markSynced(deleted, "srv-2", 5L, 6L);
        assertTrue(db.daoEntityLocations().getDirtyLocations().isEmpty());
        db.daoEntityLocations().purgeDeletedSynced();
        assertNull(db.daoEntityLocations().getById(deleted));
    }

    @Test
    public void gpxRowsAreKeyedByPathAndElement() {
        EntityGpxTrack first = new EntityGpxTrack("/gpx/a.gpx_0");
        first.setPath("/gpx/a.gpx");
        first.setSortorder(1);
        EntityGpxTrack second = new EntityGpxTrack("/gpx/a.gpx_1");
        second.setPath("/gpx/a.gpx");
        EntityGpxTrack other = new EntityGpxTrack("/gpx/b.gpx_0");
        other.setPath("/gpx/b.gpx");
        db.daoEntityGpxTracks().insert(first);
        db.daoEntityGpxTracks().insert(second);
        db.daoEntityGpxTracks().insert(other);

        db.daoEntityGpxTracks().updateShow("/gpx/a.gpx_1", true);
        db.daoEntityGpxTracks().updateColor("/gpx/a.gpx_1", "Red");
        List<EntityGpxTrack> tracks = db.daoEntityGpxTracks().getAllForPath("/gpx/a.gpx");
        assertEquals(2, tracks.size());
        assertEquals("/gpx/a.gpx_1", tracks.get(0).getPathid());
        assertTrue(tracks.get(0).getShow());
        assertEquals("Red", tracks.get(0).getColor());
        assertFalse(tracks.get(1).getShow());

        db.daoEntityGpxTracks().deleteByPath("/gpx/a.gpx");
        assertTrue(db.daoEntityGpxTracks().getAllForPath("/gpx/a.gpx").isEmpty());
        assertEquals(1, db.daoEntityGpxTracks().getAllForPath("/gpx/b.gpx").size());
    }

    @Test
    public void downloadedMapsListOnlyFinishedOnesAsCompleted() {
        EntityDownloadedMaps done = new EntityDownloadedMaps("pt");
        EntityDownloadedMaps loading = new EntityDownloadedMaps("es");
        loading.setDownloading(true);
        db.daoDownloadedMaps().insert(done);
        db.daoDownloadedMaps().insert(loading);
        assertEquals(2, db.daoDownloadedMaps().getAllDownloadedMaps().size());
        assertEquals("pt", db.daoDownloadedMaps().getAllDownloadedCompletedMaps().get(0).getId());
        db.daoDownloadedMaps().updateDownloading("es", false);
        assertEquals(2, db.daoDownloadedMaps().getAllDownloadedCompletedMaps().size());
    }
}
