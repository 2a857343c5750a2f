package com.renvaren.dmd2launcher.Database.dao;

import androidx.room.RoomDatabase;

import java.util.Collections;
import java.util.List;

public final class DaoGpxRecorderWaypoints_Impl implements DaoGpxRecorderWaypoints {
  @SuppressWarnings("unused")
  private final RoomDatabase __db;

  public DaoGpxRecorderWaypoints_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
