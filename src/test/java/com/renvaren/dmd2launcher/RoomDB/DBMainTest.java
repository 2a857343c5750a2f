package com.renvaren.dmd2launcher.RoomDB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.room.Room;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DBMainTest {

    @Test
    public void roadbookSessionIsSavedReplacedAndCleared() {
        DBMain db = Room.databaseBuilder(RuntimeEnvironment.getApplication(), DBMain.class, "dmd2_database")
                .addMigrations(DBMain.MIGRATION_1_2).allowMainThreadQueries().build();
        EntityRoadbook session = new EntityRoadbook("Dakar day 1");
        session.setFilePath("/roadbooks/day1.pdf");
        session.setTotalDistance(120.5f);
        session.setIsOpenRally(true);
        db.daoRoadbook().insert(session);
        session.setTotalDistance(130f);
        db.daoRoadbook().insert(session);

        List<EntityRoadbook> all = db.daoRoadbook().getAllRoadbooks();
        assertEquals(1, all.size());
        assertEquals("/roadbooks/day1.pdf", all.get(0).getFilePath());
        assertEquals(130f, all.get(0).getTotalDistance(), 0f);
        assertTrue(all.get(0).getIsOpenRally());

        db.daoRoadbook().deleteAll();
        assertTrue(db.daoRoadbook().getAllRoadbooks().isEmpty());
        db.close();
    }
}
