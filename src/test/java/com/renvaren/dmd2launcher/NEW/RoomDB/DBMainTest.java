package com.renvaren.dmd2launcher.NEW.RoomDB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.room.Room;

import com.renvaren.dmd2launcher.RoomDB.EntityApps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DBMainTest {

    /** The 2022 launcher's notification-app choice is kept per package and read back by the enabled-apps query. */
    @Test
    public void notificationStateIsStoredPerApp() throws Exception {
        DBMain db = Room.databaseBuilder(RuntimeEnvironment.getApplication(), DBMain.class, "dmd2_database").build();
        List<EntityApps> enabled = db.databaseWriteExecutor.submit(() -> {
            EntityApps maps = new EntityApps("com.example.maps");
            maps.setAppLabel("Maps");
            maps.setShowNotification(true);
            db.daoApps().insert(maps);
            db.daoApps().insert(new EntityApps("com.example.music"));
            db.daoApps().updateStateByPackageName("com.example.maps", false);
            db.daoApps().updateStateByPackageName("com.example.music", true);
            return db.daoApps().getEnabledApps();
        }).get();
        assertEquals(1, enabled.size());
        assertEquals("com.example.music", enabled.get(0).getPackageName());
        EntityApps maps = db.databaseWriteExecutor.submit(() -> db.daoApps().findByPackageName("com.example.maps")).get();
        assertEquals("Maps", maps.getAppLabel());
        assertFalse(maps.getShowNotification());
        assertTrue(db.isOpen());
        db.close();
    }
}
