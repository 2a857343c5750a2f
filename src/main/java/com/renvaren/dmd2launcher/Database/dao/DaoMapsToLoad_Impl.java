package com.renvaren.dmd2launcher.Database.dao;

import androidx.room.RoomDatabase;

import java.util.Collections;
import java.util.List;

public final class DaoMapsToLoad_Impl implements DaoMapsToLoad {
  @SuppressWarnings("unused")
  private final RoomDatabase __db;

  public DaoMapsToLoad_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
