package com.renvaren.dmd2launcher.Database.dao;

import androidx.room.RoomDatabase;

import java.util.Collections;
import java.util.List;

public final class DaoWaypointStates_Impl implements DaoWaypointStates {
  @SuppressWarnings("unused")
  private final RoomDatabase __db;

  public DaoWaypointStates_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
