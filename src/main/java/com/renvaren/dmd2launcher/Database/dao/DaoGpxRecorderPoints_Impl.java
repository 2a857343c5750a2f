package com.renvaren.dmd2launcher.Database.dao;

import androidx.room.RoomDatabase;

import java.util.Collections;
import java.util.List;

public final class DaoGpxRecorderPoints_Impl implements DaoGpxRecorderPoints {
  @SuppressWarnings("unused")
  private final RoomDatabase __db;

  public DaoGpxRecorderPoints_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
