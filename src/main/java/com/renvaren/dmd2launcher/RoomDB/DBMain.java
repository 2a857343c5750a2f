package com.renvaren.dmd2launcher.RoomDB;

import androidx.annotation.NonNull;
import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

/** The launcher's local database: apps, ignored trouble codes and roadbook sessions (DBMain_Impl). */
@Database(entities = {EntityApps.class, EntityIgnoredDTC.class, EntityRoadbook.class}, version = 2)
public abstract class DBMain extends RoomDatabase {

    public abstract DaoApps daoApps();

    public abstract DaoIgnoredDTC daoIgnoredDTC();

    public abstract DaoRoadbook daoRoadbook();

    /** Version 2 adds the OpenRally columns of the roadbook sessions. */
    public static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE `roadbook` ADD COLUMN `isOpenRally` INTEGER NOT NULL DEFAULT 0");
            database.execSQL("ALTER TABLE `roadbook` ADD COLUMN `openRallyEntryIndex` INTEGER NOT NULL DEFAULT 0");
        }
    };
}
