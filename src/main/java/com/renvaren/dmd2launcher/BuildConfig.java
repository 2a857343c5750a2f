package com.renvaren.dmd2launcher;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.renvaren.dmd2launcher";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 300276;
  public static final String VERSION_NAME = "3.00276";
}
